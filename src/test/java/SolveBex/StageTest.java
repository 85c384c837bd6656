package SolveBex;

import static javax.microedition.lcdui.Canvas.FIRE;
import static javax.microedition.lcdui.Canvas.RIGHT;
import static javax.microedition.lcdui.Canvas.UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.GameCanvas;

public class StageTest {
  @BeforeClass
  public static void startMidlet() throws Exception {
    Emulator.start();
  }

  private static int monsters(GameCanvas game) {
    int count = 0;
    for (int i = 0; i < game.actors.size(); i++) {
      GameCanvas.PalthenaEntity actor = (GameCanvas.PalthenaEntity) game.actors.elementAt(i);
      if (actor.team == 0 || actor.team == 7) count++;
    }
    return count;
  }

  @Test
  public void theFirstStagePlays() throws Exception {
    final GameCanvas game = Emulator.newGame(0);
    Emulator.frames(10);
    // standing on the floor, row 77 of map.bin
    assertEquals(1208, game.hero.posY);
    int clock = game.timeLeft;

    Emulator.press(RIGHT);
    Emulator.frames(20);
    Emulator.release();
    assertTrue(game.hero.posX > 32);
    assertEquals(1208, game.hero.posY);

    // a jump lands on the one-way platform above, row 73
    Emulator.press(UP);
    Emulator.frames(20);
    Emulator.release();
    Emulator.frames(40);
    assertEquals(1144, game.hero.posY);

    Emulator.press(FIRE);
    Emulator.frames(2);
    Emulator.release();
    assertTrue(game.shotCount > 0);

    assertEquals(0, monsters(game));
    Emulator.press(UP);
    Emulator.until(600, new Emulator.Condition() {
      public boolean holds() {
        return monsters(game) > 0;
      }
    });
    Emulator.release();
    assertTrue(game.hero.posY < 1144);
    assertTrue(game.timeLeft < clock);
  }

  @Test
  public void autofireShootsWithNoKeyHeld() throws Exception {
    GameCanvas game = Emulator.newGame(0);
    Emulator.command(game, "MENU");
    Emulator.select("AUTOFIRE: OFF");
    Emulator.select("RESUME");
    Emulator.frames(3);
    assertTrue(game.shotCount > 0);

    Emulator.command(game, "MENU");
    Emulator.select("AUTOFIRE: ON");
    Emulator.select("RESUME");
    // The key that chose RESUME is let go on the game screen.
    Emulator.release();
    Emulator.frames(20);
    for (int i = 0; i < 40; i++) {
      Emulator.frames(1);
      assertEquals(0, game.shotCount);
    }
  }

  @Test
  public void menuInPlayResumesTheSameGame() throws Exception {
    GameCanvas game = Emulator.newGame(0);
    Emulator.press(RIGHT);
    Emulator.frames(20);
    Emulator.release();
    Emulator.frames(10);
    int x = game.hero.posX;

    Emulator.command(game, "MENU");
    List menu = (List) Emulator.current();
    assertEquals("RESUME", menu.getString(0));
    Emulator.select("RESUME");
    assertSame(game, Emulator.current());
    assertEquals(x, game.hero.posX);
    Emulator.press(RIGHT);
    Emulator.frames(10);
    assertTrue(game.hero.posX > x);
  }
}
