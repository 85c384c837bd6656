package SolveBex;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.GameCanvas;
import unnamed.TileMap;

/**
 * Test helper: starts the MIDlet in MicroEmulator's Headless host inside the test JVM and drives
 * its screens through their own command and key handlers. Each test class runs in its own JVM.
 */
final class Emulator {
  interface Condition {
    boolean holds();
  }

  static SolveBex_2 app;
  private static Image screen;

  static SolveBex_2 start() throws Exception {
    new Thread(new Runnable() {
      public void run() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "SolveBex.SolveBex_2"});
      }
    }).start();
    for (int i = 0; i < 200 && !(current() instanceof Canvas); i++)
      Thread.sleep(50);
    return app;
  }

  /** The screen shown, once the screen changes already asked for have been carried out. */
  static Displayable current() throws InterruptedException {
    if (!(MIDletBridge.getCurrentMIDlet() instanceof SolveBex_2)) return null;
    app = (SolveBex_2) MIDletBridge.getCurrentMIDlet();
    final Object done = new Object();
    synchronized (done) {
      Display.getDisplay(app).callSerially(new Runnable() {
        public void run() {
          synchronized (done) {
            done.notify();
          }
        }
      });
      done.wait(2000);
    }
    return Display.getDisplay(app).getCurrent();
  }

  /** Chooses the command with this label, as the soft key does. */
  static void command(Displayable screen, String label) throws Exception {
    Method commands = Displayable.class.getDeclaredMethod("getCommands");
    commands.setAccessible(true);
    Vector list = (Vector) commands.invoke(screen);
    for (int i = 0; i < list.size(); i++) {
      Command c = (Command) list.elementAt(i);
      if (c.getLabel().equals(label)) {
        ((CommandListener) screen).commandAction(c, screen);
        return;
      }
    }
    throw new AssertionError("no command " + label + " on " + screen);
  }

  /** Selects a menu item, as the fire key on a List does. */
  static void select(String item) throws InterruptedException {
    List menu = (List) current();
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getString(i).equals(item)) {
        menu.setSelectedIndex(i, true);
        ((CommandListener) menu).commandAction(List.SELECT_COMMAND, menu);
        return;
      }
    }
    throw new AssertionError("no item " + item + " in " + menu.getTitle());
  }

  /**
   * Paints the current screen n times onto an offscreen image, as the render loop does. The
   * render loop is held off by clearing its target, so that only the test paints.
   */
  static Image frames(int n) throws Exception {
    Canvas canvas = (Canvas) current();
    if (app.currentScreen != null) {
      app.currentScreen = null;
      Thread.sleep(60);
    }
    if (screen == null)
      screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
    Method paint = canvas.getClass().getMethod("paint", Graphics.class);
    for (int i = 0; i < n; i++)
      paint.invoke(canvas, screen.getGraphics());
    return screen;
  }

  /** Paints frames until the condition holds, at most max of them. */
  static void until(int max, Condition condition) throws Exception {
    for (int i = 0; i < max && !condition.holds(); i++)
      frames(1);
    assertTrue("not reached in " + max + " frames", condition.holds());
  }

  /** NEW GAME from the title; the intermission then loads the given world. Returns in play. */
  static GameCanvas newGame(int world) throws Exception {
    app.showTitle();
    command(current(), "START");
    select("NEW GAME");
    GameCanvas game = (GameCanvas) current();
    game.world = (char) world;
    until(400, playing(game));
    return game;
  }

  /** Holds once no scene, transition or input lock runs: the player has the hero. */
  static Condition playing(final GameCanvas game) {
    return new Condition() {
      public boolean holds() {
        return game.activeState == 0 && game.transitionTimer == 0 && game.lockTimer == 0;
      }
    };
  }

  static void press(int gameAction) {
    app.gameScreen.keyPressed(app.gameScreen.getKeyCode(gameAction));
  }

  /**
   * Holds the key until the condition holds, pressing it again each frame, as forced walks may let
   * go of it.
   */
  static void hold(final int gameAction, int max, final Condition until) throws Exception {
    until(max, new Condition() {
      public boolean holds() {
        press(gameAction);
        return until.holds();
      }
    });
    release();
  }

  /** Releasing any key lets go of all of them. */
  static void release() {
    app.gameScreen.keyReleased(0);
  }

  /** Stands the hero on the floor left of the exit door: the door near the top right. */
  static void besideExit(GameCanvas game) {
    TileMap map = game.tileMap;
    for (int row = 0; row < 10; row++)
      for (int col = map.mapWidth - 7; col < map.mapWidth; col++)
        if (map.tileTypes[map.mapData[col + row * map.mapWidth]] == 17) {
          game.hero.posX = col * 16 - 16;
          game.hero.posY = row * 16 + 8;
          return;
        }
    throw new AssertionError("no exit door");
  }
}
