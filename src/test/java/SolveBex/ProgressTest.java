package SolveBex;

import static javax.microedition.lcdui.Canvas.FIRE;
import static javax.microedition.lcdui.Canvas.RIGHT;
import static javax.microedition.lcdui.Canvas.UP;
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

  /** Walks into the exit door and on until the condition holds. */
  private static void intoTheExit(GameCanvas game, Emulator.Condition until) throws Exception {
    Emulator.besideExit(game);
    Emulator.press(RIGHT);
    Emulator.until(60, until);
    Emulator.release();
  }

  private static Emulator.Condition tally(final GameCanvas game) {
    return new Emulator.Condition() {
      public boolean holds() {
        return game.activeState == 21;
      }
    };
  }

  @Test
  public void exitDoorLeadsThroughTheTallyToTheNextMap() throws Exception {
    GameCanvas game = Emulator.newGame(0);
    intoTheExit(game, tally(game));
    // the tally room, where the time left turns into points
    assertEquals(10, game.tileMap.mapWidth);
    assertEquals(1, game.subLevel);
    int score = Emulator.app.score;
    Emulator.until(300, Emulator.playing(game));
    assertTrue(Emulator.app.score > score);
    // map3.bin, and the hero on its start floor
    assertEquals(126, game.tileMap.mapHeight);
    Emulator.frames(10);
    assertEquals(32, game.hero.posX);
    assertEquals(1976, game.hero.posY);
    assertEquals(99, game.timeLeft);
  }

  /** From subLevel 3's exit door into the gatekeeper room, once the gatekeeper is down. */
  private static GameCanvas toGatekeeper(int world) throws Exception {
    final GameCanvas game = Emulator.newGame(world);
    game.subLevel = 2;
    intoTheExit(game, tally(game));
    Emulator.until(300, Emulator.playing(game));
    assertEquals(3, game.subLevel);

    intoTheExit(game, new Emulator.Condition() {
      public boolean holds() {
        return game.boss != null;
      }
    });
    assertEquals("GATEKEEPER ZONE", game.message);
    // the gatekeeper comes down once the egg has gone
    Emulator.until(300, new Emulator.Condition() {
      public boolean holds() {
        return game.activeState == 0;
      }
    });
    return game;
  }

  /** Jumps and fires until the gatekeeper, left one hit point, falls; the next world loads. */
  private static void defeat(final GameCanvas game) throws Exception {
    final int world = game.world;
    game.boss.hp = 1;
    Emulator.press(UP);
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

  @Test
  public void gatekeepersFallAndTheNextWorldBegins() throws Exception {
    GameCanvas game = toGatekeeper(0);
    assertEquals(667, game.boss.kind);
    defeat(game);
    game = toGatekeeper(4);
    assertEquals(669, game.boss.kind);
    defeat(game);
  }

  @Test
  public void worldTwoGatekeeperFightsWithItsSegments() throws Exception {
    final GameCanvas game = toGatekeeper(2);
    assertEquals(668, game.boss.kind);
    int segments = 0;
    for (int i = 0; i < game.actors.size(); i++) {
      GameCanvas.PalthenaEntity actor = (GameCanvas.PalthenaEntity) game.actors.elementAt(i);
      if (actor.kind == 32) segments++;
    }
    assertEquals(10, segments);
    // it fires at the hero
    Emulator.until(64, new Emulator.Condition() {
      public boolean holds() {
        for (int i = 0; i < game.actors.size(); i++)
          if (((GameCanvas.PalthenaEntity) game.actors.elementAt(i)).kind == 26) return true;
        return false;
      }
    });
    defeat(game);
  }
}
