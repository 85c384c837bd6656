package SolveBex;

import static javax.microedition.lcdui.Canvas.FIRE;
import static javax.microedition.lcdui.Canvas.RIGHT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.GameCanvas;

public class ProgressTest {
  @BeforeClass
  public static void startMidlet() throws Exception {
    Emulator.start();
  }

  /** Walks into the exit door and waits until the tally room has passed. */
  private static void leaveByTheExit(final GameCanvas game) throws Exception {
    Emulator.besideExit(game);
    Emulator.press(RIGHT);
    Emulator.until(60, new Emulator.Condition() {
      public boolean holds() {
        return game.activeState == 21;
      }
    });
    Emulator.release();
    Emulator.until(300, new Emulator.Condition() {
      public boolean holds() {
        return game.activeState == 0 && game.transitionTimer == 0;
      }
    });
  }

  @Test
  public void exitDoorLeadsThroughTheTallyToTheNextMap() throws Exception {
    final GameCanvas game = Emulator.newGame(0);
    Emulator.besideExit(game);
    Emulator.press(RIGHT);
    Emulator.until(60, new Emulator.Condition() {
      public boolean holds() {
        return game.activeState == 21;
      }
    });
    Emulator.release();
    // the tally room, where the time left turns into points
    assertEquals(10, game.tileMap.mapWidth);
    assertEquals(1, game.subLevel);
    int score = Emulator.app.score;
    Emulator.until(300, new Emulator.Condition() {
      public boolean holds() {
        return game.activeState == 0 && game.transitionTimer == 0;
      }
    });
    assertTrue(Emulator.app.score > score);
    // map3.bin, and the hero on its start floor
    assertEquals(126, game.tileMap.mapHeight);
    Emulator.frames(10);
    assertEquals(32, game.hero.posX);
    assertEquals(1976, game.hero.posY);
    assertEquals(99, game.timeLeft);
  }

  @Test
  public void gatekeepersFallAndTheNextWorldBegins() throws Exception {
    int[] worlds = {0, 4};
    for (int w = 0; w < worlds.length; w++) {
      final int world = worlds[w];
      final GameCanvas game = Emulator.newGame(world);
      game.subLevel = 2;
      leaveByTheExit(game);
      assertEquals(3, game.subLevel);

      Emulator.besideExit(game);
      Emulator.press(RIGHT);
      Emulator.until(60, new Emulator.Condition() {
        public boolean holds() {
          return game.boss != null;
        }
      });
      Emulator.release();
      assertEquals("GATEKEEPER ZONE", game.message);
      assertEquals(world == 0 ? 667 : 669, game.boss.kind);
      // the gatekeeper comes down once the egg has gone
      Emulator.until(300, new Emulator.Condition() {
        public boolean holds() {
          return game.activeState == 0;
        }
      });

      game.boss.hp = 1;
      Emulator.press(FIRE);
      Emulator.until(3000, new Emulator.Condition() {
        public boolean holds() {
          return game.activeState == 20;
        }
      });
      Emulator.release();
      Emulator.until(600, new Emulator.Condition() {
        public boolean holds() {
          return game.world == world + 1;
        }
      });
    }
  }
}
