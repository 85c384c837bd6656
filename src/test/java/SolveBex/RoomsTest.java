/*
 * Tests the shop and ghost rooms, each from a new world-0 game with the hero walked into a door
 * until stageType changes. Items for sale are actors on team 4. A price is found by turning an
 * item's column into an index into game.prices.
 */
package SolveBex;

import static javax.microedition.lcdui.Canvas.FIRE;
import static javax.microedition.lcdui.Canvas.LEFT;
import static javax.microedition.lcdui.Canvas.RIGHT;
import static javax.microedition.lcdui.Canvas.UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.GameCanvas;

public class RoomsTest {
  @BeforeClass
  public static void startMidlet() throws Exception {
    Emulator.start();
  }

  /**
   * Each call builds a new Vector, so a snapshot taken before a jump keeps its members after the
   * game removes the item bought.
   */
  private static Vector items(GameCanvas game) {
    Vector items = new Vector();
    for (int i = 0; i < game.actors.size(); i++) {
      GameCanvas.PalthenaEntity actor = (GameCanvas.PalthenaEntity) game.actors.elementAt(i);
      if (actor.team == 4) items.addElement(actor);
    }
    return items;
  }

  /** stageType 1 is a shop, 2 a ghost room. */
  private static Emulator.Condition inRoom(final GameCanvas game, final int stageType) {
    return new Emulator.Condition() {
      public boolean holds() {
        return game.stageType == stageType;
      }
    };
  }

  /**
   * Holds UP for 16 frames, then lets 40 frames pass so the hero lands before anything is checked.
   */
  private static void jump() throws Exception {
    Emulator.press(UP);
    Emulator.frames(16);
    Emulator.release();
    Emulator.frames(40);
  }

  @Test
  public void shopSellsOnlyForEnoughGold() throws Exception {
    GameCanvas game = Emulator.newGame(0);
    // the shop door stands at the right end of the first floor
    Emulator.hold(RIGHT, 200, inRoom(game, 1));
    Emulator.frames(40);
    assertEquals(3, items(game).size());
    assertEquals(3, game.prices.length);
    assertTrue(game.prices[0] > 0 && game.prices[1] > 0 && game.prices[2] > 0);

    // the hero jumps into the item above it: with no gold it stays
    assertEquals(0, game.gold);
    jump();
    assertEquals(3, items(game).size());

    game.gold = 500;
    Vector before = items(game);
    jump();
    Vector after = items(game);
    assertEquals(2, after.size());
    for (int i = 0; i < before.size(); i++) {
      GameCanvas.PalthenaEntity item = (GameCanvas.PalthenaEntity) before.elementAt(i);
      // An item gone after the jump was the one bought. (posX/16 - 1)/2 turns columns 1, 3 and 5
      // into slots 0, 1 and 2; posX 48 gives column 3 and slot 1, so gold must be 500 less that
      // price.
      if (!after.contains(item))
        assertEquals(500 - game.prices[(item.posX / 16 - 1) / 2], game.gold);
    }
  }

  @Test
  public void shopOffersCrystalsForWhatTheHeroAlreadyHas() throws Exception {
    GameCanvas game = Emulator.newGame(0);
    // With these set, no item of kind 14 or 9 is on sale, and a kind-10 item costs 20.
    game.hasDoubleShot = true;
    game.helperCount = 3;
    Emulator.hold(RIGHT, 200, inRoom(game, 1));
    Emulator.frames(40);
    Vector items = items(game);
    assertEquals(3, items.size());
    for (int i = 0; i < items.size(); i++) {
      GameCanvas.PalthenaEntity item = (GameCanvas.PalthenaEntity) items.elementAt(i);
      assertTrue(item.kind != 14 && item.kind != 9);
      if (item.kind == 10)
        assertEquals(20, game.prices[(item.posX / 16 - 1) / 2]);
    }
  }

  @Test
  public void ghostRoomSpendsCrystalsAndFreesTheGhost() throws Exception {
    GameCanvas game = Emulator.newGame(0);
    // the ghost door stands left of the start
    Emulator.hold(LEFT, 100, inRoom(game, 2));
    Emulator.frames(40);
    // The ghost's hp is read before any crystals go, since freeing it must take exactly that many
    // from the 30 given.
    int hp = game.bossHp[game.bossId - game.spriteBase];
    game.crystals = 30;

    Emulator.press(LEFT);
    Emulator.frames(8);
    Emulator.release();
    // once freed, the ghost room counts as a shop
    Emulator.hold(FIRE, 1000, inRoom(game, 1));
    assertEquals(0, game.bossHp[game.bossId - game.spriteBase]);
    assertEquals(30 - hp, game.crystals);
    assertEquals(4, game.lives);
  }
}
