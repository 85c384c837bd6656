/*
 * Tests play on the first stage of world 0, each from a new game on the MIDlet shared by the
 * class: walking, jumping, shooting, monsters appearing, autofire, the in-game menu, walkers and
 * coins, and pausing. monsters counts actors on teams 0 and 7. waitFor paints up to 600 frames
 * until an actor of the given kind is in play.
 */
package SolveBex;

import static javax.microedition.lcdui.Canvas.FIRE;
import static javax.microedition.lcdui.Canvas.RIGHT;
import static javax.microedition.lcdui.Canvas.UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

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

  /** The first actor of this kind, once one is in play. */
  private static GameCanvas.PalthenaEntity waitFor(final GameCanvas game, final int kind) throws Exception {
    // The array carries the match out of the anonymous condition, and the loop stops at the first
    // one found, so later actors of the same kind are ignored.
    final GameCanvas.PalthenaEntity[] found = new GameCanvas.PalthenaEntity[1];
    Emulator.until(600, new Emulator.Condition() {
      public boolean holds() {
        for (int i = 0; i < game.actors.size() && found[0] == null; i++)
          if (((GameCanvas.PalthenaEntity) game.actors.elementAt(i)).kind == kind)
            found[0] = (GameCanvas.PalthenaEntity) game.actors.elementAt(i);
        return found[0] != null;
      }
    });
    return found[0];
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
    // The jump rises 64 pixels, four 16-pixel rows, from 1208 to 1144, and the hero stays on the
    // platform there.
    assertEquals(1144, game.hero.posY);

    Emulator.press(FIRE);
    Emulator.frames(2);
    Emulator.release();
    assertTrue(game.shotCount > 0);

    assertEquals(0, monsters(game));
    // Holding UP climbs on until a monster appears, which must take the hero above the platform
    // and run the clock down.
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
    // Choosing AUTOFIRE: OFF turns autofire on, so shots appear within three frames with no key
    // held.
    Emulator.select("RESUME");
    Emulator.frames(3);
    assertTrue(game.shotCount > 0);

    Emulator.command(game, "MENU");
    Emulator.select("AUTOFIRE: ON");
    Emulator.select("RESUME");
    // The key that chose RESUME is let go on the game screen.
    Emulator.release();
    // Twenty frames let the shots already fired leave, so shotCount must then stay at zero for 40
    // frames.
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

  @Test
  public void aShotWalkerLeavesOneCoin() throws Exception {
    GameCanvas game = Emulator.newGame(0);
    Emulator.press(UP);
    GameCanvas.PalthenaEntity walker = waitFor(game, 24);
    Emulator.release();
    Emulator.frames(60);
    walker.posX = game.hero.posX + 20;
    walker.posY = game.hero.posY;
    Emulator.press(FIRE);
    GameCanvas.PalthenaEntity coin = waitFor(game, 12);
    Emulator.release();
    // the coin joins the actors once
    game.actors.removeElement(coin);
    // removeElement takes out only the first match, so contains being false proves the coin was in
    // the list once.
    assertFalse(game.actors.contains(coin));
  }

  @Test
  public void aWalkerFarFromTheHeroSetsOffTowardHim() throws Exception {
    final GameCanvas game = Emulator.newGame(0);
    Emulator.press(UP);
    final GameCanvas.PalthenaEntity pot = waitFor(game, 6);
    Emulator.release();
    Emulator.frames(60);
    // a pot near the right edge of the view, 136 pixels from the hero
    pot.posX = game.hero.posX + 136;
    pot.posY = game.hero.posY - 32;
    // A rising childCount means the pot released a walker. As the last actor, that walker must
    // face -1, toward the hero on its left.
    final int released = pot.childCount;
    Emulator.until(200, new Emulator.Condition() {
      public boolean holds() {
        return pot.childCount > released;
      }
    });
    GameCanvas.PalthenaEntity walker = (GameCanvas.PalthenaEntity) game.actors.lastElement();
    assertSame(pot, walker.parent);
    assertEquals(-1, walker.facing);
  }

  @Test
  public void pauseAndResumeGoOnWithTheGame() throws Exception {
    GameCanvas game = Emulator.newGame(0);
    MIDletAccess access = MIDletBridge.getMIDletAccess(Emulator.app);
    access.pauseApp();
    access.startApp();
    assertSame(game, Emulator.current());
    assertSame(game, Emulator.app.gameScreen);
    // Counts threads that have SolveBex_2.run on their stack: exactly one means pausing and
    // starting again kept a single loop running.
    int loops = 0;
    for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
      for (StackTraceElement frame : stack)
        if (frame.getClassName().equals("SolveBex.SolveBex_2") && frame.getMethodName().equals("run"))
          loops++;
    assertEquals(1, loops);
  }
}
