/*
 * Plays a world-0 game through two time-ups on the MIDlet that startMidlet starts once for the
 * class. The first time-up sends the reaper and costs a life, and the stage restarts. The second
 * comes on the last life and leads to the lost end screen, which END leaves for the title.
 */
package SolveBex;

import static javax.microedition.lcdui.Canvas.RIGHT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.GameCanvas;
import unnamed.GameOverCanvas;
import unnamed.TitleCanvas;

public class DeathTest {
  @BeforeClass
  public static void startMidlet() throws Exception {
    Emulator.start();
  }

  @Test
  public void timeUpBringsTheReaperAndTheLastLifeEndsTheGame() throws Exception {
    final GameCanvas game = Emulator.newGame(0);
    // away from the start, where the restart puts the hero back
    Emulator.press(RIGHT);
    Emulator.frames(20);
    Emulator.release();
    // With timeLeft at 1 the clock runs out within the 41 frames until allows, and a positive
    // reaperTimer marks the time-up.
    game.timeLeft = 1;
    Emulator.until(41, new Emulator.Condition() {
      public boolean holds() {
        return game.reaperTimer > 0;
      }
    });
    assertEquals("TIME UP!", game.message);
    // the reaper reaches the hero, and the stage starts again with one life less
    Emulator.until(400, new Emulator.Condition() {
      public boolean holds() {
        return game.lives == 2;
      }
    });
    Emulator.until(300, Emulator.playing(game));
    Emulator.frames(10);
    // The hero walked right before the time-up, so posX 32 proves the restart put him back on the
    // start floor, with the clock reset to 99.
    assertEquals(32, game.hero.posX);
    assertEquals(1208, game.hero.posY);
    assertEquals(99, game.timeLeft);

    game.lives = 1;
    game.timeLeft = 1;
    Emulator.until(600, new Emulator.Condition() {
      public boolean holds() {
        return Emulator.app.endScreen != null;
      }
    });
    GameOverCanvas end = (GameOverCanvas) Emulator.current();
    assertFalse(end.won);
    assertEquals("/go.mid", Emulator.app.currentMusic);
    Emulator.frames(1);
    Emulator.command(end, "END");
    assertTrue(Emulator.current() instanceof TitleCanvas);
  }
}
