/*
 * Fights two guardians, each left one hit point so a single hit decides the fight. In world 1 the
 * win must include a frame where the mirror sent the arrow back. In world 7 the fall starts the
 * ending and the won end screen.
 */
package SolveBex;

import static javax.microedition.lcdui.Canvas.DOWN;
import static javax.microedition.lcdui.Canvas.FIRE;
import static javax.microedition.lcdui.Canvas.UP;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.GameCanvas;
import unnamed.GameOverCanvas;

public class SkyTest {
  @BeforeClass
  public static void startMidlet() throws Exception {
    Emulator.start();
  }

  @Test
  public void mirrorSendsTheArrowBackAtTheGuardian() throws Exception {
    final GameCanvas game = Emulator.newGame(1);
    game.guardian.hp = 1;
    // up into the lanes the mirrors fly in, then fire at them
    Emulator.press(UP);
    Emulator.frames(20);
    Emulator.release();
    Emulator.press(FIRE);
    // An array lets the anonymous condition record the flag, and |= keeps it once set, since
    // beamTimer can fall back to zero before activeState reaches 20.
    final boolean[] sentBack = {false};
    Emulator.until(3000, new Emulator.Condition() {
      public boolean holds() {
        sentBack[0] |= game.beamTimer > 0;
        return game.activeState == 20;
      }
    });
    Emulator.release();
    assertTrue(sentBack[0]);
    Emulator.until(300, new Emulator.Condition() {
      public boolean holds() {
        return game.world == 2;
      }
    });
  }

  @Test
  public void lastGuardianFallsAndTheEndingRuns() throws Exception {
    final GameCanvas game = Emulator.newGame(7);
    // world 7 scrolls to its left end, where the guardian waits
    Emulator.until(2500, new Emulator.Condition() {
      public boolean holds() {
        return game.scrollDone;
      }
    });
    game.guardian.hp = 1;
    Emulator.until(2000, new Emulator.Condition() {
      public boolean holds() {
        // the hero keeps level with the guardian and fires
        Emulator.release();
        // release in the line above lets go of every key each frame, so UP and DOWN never stay
        // held together, and within 4 pixels of level neither is pressed.
        if (game.hero.posY > game.guardian.posY + 4) Emulator.press(UP);
        if (game.hero.posY < game.guardian.posY - 4) Emulator.press(DOWN);
        Emulator.press(FIRE);
        return game.activeState == 12;
      }
    });
    Emulator.release();
    Emulator.until(4000, new Emulator.Condition() {
      public boolean holds() {
        return Emulator.app.currentScreen == null && Emulator.app.endScreen != null;
      }
    });
    GameOverCanvas end = (GameOverCanvas) Emulator.current();
    assertTrue(end.won);
    assertTrue(Emulator.app.score >= 5000);
  }
}
