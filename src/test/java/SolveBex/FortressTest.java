package SolveBex;

import static javax.microedition.lcdui.Canvas.LEFT;
import static javax.microedition.lcdui.Canvas.RIGHT;
import static javax.microedition.lcdui.Canvas.UP;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.GameCanvas;

public class FortressTest {
  @BeforeClass
  public static void startMidlet() throws Exception {
    Emulator.start();
  }

  /** Right along the platform to the open shaft, and down it to the floor. */
  private static void downTheShaft(final GameCanvas game) throws Exception {
    Emulator.hold(RIGHT, 1500, new Emulator.Condition() {
      public boolean holds() {
        return game.hero.posY > 400;
      }
    });
  }

  /** subLevel counts the seals taken. */
  private static Emulator.Condition seals(final GameCanvas game, final int taken) {
    return new Emulator.Condition() {
      public boolean holds() {
        return game.subLevel == taken;
      }
    };
  }

  @Test
  public void threeSealsLeadToTheLastWorld() throws Exception {
    final GameCanvas game = Emulator.newGame(6);
    Emulator.frames(60);
    // the first seal lies on the floor, left of the shaft
    downTheShaft(game);
    Emulator.hold(LEFT, 1500, seals(game, 1));
    // up the platforms, then left to the second seal on the top one
    Emulator.hold(UP, 1500, new Emulator.Condition() {
      public boolean holds() {
        return game.hero.posY == 120;
      }
    });
    Emulator.hold(LEFT, 1500, seals(game, 2));
    // and down again to the third, where the first one was
    downTheShaft(game);
    Emulator.hold(LEFT, 1500, new Emulator.Condition() {
      public boolean holds() {
        return game.activeState == 33;
      }
    });
    assertEquals("ALL SEALS OBTAINED!", game.message);
    Emulator.until(1000, new Emulator.Condition() {
      public boolean holds() {
        return game.world == 7;
      }
    });
  }
}
