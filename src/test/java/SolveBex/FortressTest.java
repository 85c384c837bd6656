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

  /** Holds the key until the condition holds; forced walks after a seal may let go of it. */
  private static void walk(final int action, final Emulator.Condition until) throws Exception {
    Emulator.until(1500, new Emulator.Condition() {
      public boolean holds() {
        Emulator.press(action);
        return until.holds();
      }
    });
    Emulator.release();
  }

  @Test
  public void threeSealsLeadToTheLastWorld() throws Exception {
    final GameCanvas game = Emulator.newGame(6);
    Emulator.frames(60);
    // down the open shaft at the right to the floor, then left to the first seal
    walk(RIGHT, new Emulator.Condition() {
      public boolean holds() {
        return game.hero.posY > 400;
      }
    });
    walk(LEFT, new Emulator.Condition() {
      public boolean holds() {
        return game.subLevel == 1;
      }
    });
    // up the platforms, then left to the second seal on the top one
    walk(UP, new Emulator.Condition() {
      public boolean holds() {
        return game.hero.posY == 120;
      }
    });
    walk(LEFT, new Emulator.Condition() {
      public boolean holds() {
        return game.subLevel == 2;
      }
    });
    // and down again to the third, where the first one was
    walk(RIGHT, new Emulator.Condition() {
      public boolean holds() {
        return game.hero.posY > 400;
      }
    });
    walk(LEFT, new Emulator.Condition() {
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
