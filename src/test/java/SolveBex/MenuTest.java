/*
 * Tests the title screen and the main menu on one MIDlet started for the class. backToTitle shows
 * the title before each test, so openMenu always starts from there with START. The title checks
 * read pixels from frames painted offscreen. The menu checks cover the item labels, the sound
 * toggle, the text screens and both ways back to the title.
 */
package SolveBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.MainMenu;
import unnamed.TitleCanvas;

public class MenuTest {
  static SolveBex_2 app;

  @BeforeClass
  public static void startMidlet() throws Exception {
    app = Emulator.start();
  }

  @Before
  public void backToTitle() {
    app.showTitle();
  }

  private static MainMenu openMenu() throws Exception {
    Emulator.command(Emulator.current(), "START");
    return (MainMenu) Emulator.current();
  }

  @Test
  public void titleScreenAsksForItsTuneAndWavesThePrompt() throws Exception {
    TitleCanvas title = (TitleCanvas) Emulator.current();
    assertEquals("/overture7.mid", app.currentMusic);
    assertTrue(app.musicLoop);
    // The render loop keeps painting the title: the prompt scrolls down.
    Thread.sleep(300);
    assertTrue(title.scrollY > 0);

    // Once the prompt has come down, its letters stand at different heights on the wave.
    Image image = Emulator.frames(90);
    assertEquals(170, title.scrollY);
    int[] pixels = new int[image.getWidth() * image.getHeight()];
    image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
    int textX = title.getWidth() / 2 - 40;
    // The first column lies 2 pixels into the letter at textX, the second 2 pixels into the letter
    // ten 8-pixel cells to its right. Different top rows mean the wave lifts them differently.
    int firstTop = top(pixels, image.getWidth(), textX + 2), lastTop = top(pixels, image.getWidth(), textX + 10 * 8 + 2);
    assertTrue(firstTop >= 0 && lastTop >= 0);
    assertTrue(firstTop != lastTop);
  }

  /**
   * Scans one column from the top, ignoring alpha, and returns the first row in the prompt's
   * colour 0xe6e6e6, or -1 when no row has it.
   */
  private static int top(int[] pixels, int width, int x) {
    for (int y = 0; y < pixels.length / width; y++)
      if ((pixels[x + y * width] & 0xffffff) == 0xe6e6e6) return y;
    return -1;
  }

  @Test
  public void startOpensTheMainMenu() throws Exception {
    MainMenu menu = openMenu();
    String[] items = {"NEW GAME", "SOUND: ON", "AUTOFIRE: OFF", "STORY", "HELP", "ABOUT", "QUIT GAME"};
    assertEquals(items.length, menu.size());
    for (int i = 0; i < items.length; i++)
      assertEquals(items[i], menu.getString(i));
  }

  @Test
  public void soundTurnsOffAndOnAgain() throws Exception {
    openMenu();
    Emulator.select("SOUND: ON");
    assertFalse(app.soundEnabled);
    assertNull(app.player);
    assertEquals("SOUND: OFF", ((List) Emulator.current()).getString(1));

    Emulator.select("SOUND: OFF");
    assertTrue(app.soundEnabled);
    assertEquals("/overture7.mid", app.currentMusic);
    assertNotNull(app.player);
    assertEquals("SOUND: ON", ((List) Emulator.current()).getString(1));
  }

  @Test
  public void textScreensGoBackToTheMenuWithOk() throws Exception {
    String[] items = {"STORY", "HELP", "ABOUT"};
    openMenu();
    for (int i = 0; i < items.length; i++) {
      Emulator.select(items[i]);
      Form text = (Form) Emulator.current();
      assertEquals(items[i] + ":", text.getTitle());
      assertEquals(1, text.size());
      Emulator.command(text, "OK");
      assertTrue(Emulator.current() instanceof MainMenu);
    }
  }

  @Test
  public void quitGameAndBackReturnToTheTitle() throws Exception {
    openMenu();
    Emulator.select("QUIT GAME");
    assertTrue(Emulator.current() instanceof TitleCanvas);
    // A second START from the title reopens the menu, whose BACK command must also return to the
    // title.
    Emulator.command(openMenu(), "BACK");
    assertTrue(Emulator.current() instanceof TitleCanvas);
  }
}
