/*
 * Title screen that starts the looping overture and draws the title image centred. "PRESS START"
 * scrolls down and waves letter by letter on each paint. START opens the main menu, and EXIT quits
 * the app.
 */
package unnamed;

import SolveBex.SolveBex_2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TitleCanvas
extends Canvas
implements CommandListener
{
  public SolveBex_2 app;
  public Image titleImage;
  public Command startCommand, exitCommand;
  public int wavePhase = 0;
  public int scrollY = 0;
  public String promptText = "PRESS START";

  public TitleCanvas(SolveBex_2 app)
  {
    app.playMusic("/overture7.mid", true);
    this.startCommand = new Command("START", Command.SCREEN, 0);
    this.exitCommand = new Command("EXIT", Command.EXIT, 0);
    addCommand(this.startCommand);
    addCommand(this.exitCommand);
    setCommandListener(this);
    this.app = app;
    try {
      // If the image cannot be loaded, the exception is swallowed and titleImage stays null.
      this.titleImage = Image.createImage("/titlep.png");
    } catch (Exception e) {
    }
  }

  public final void paint(Graphics g) {
    int i = 0;
    this.app.frameDrawn = false;
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, getWidth(), getHeight());
    g.drawImage(this.titleImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);

    int textX = getWidth() / 2 - 40;
    // The text starts 128 px above the centre and moves 2 px per paint until scrollY reaches 170.
    // That leaves it at 128 - 170 = 42 px below the centre.
    int textY = getHeight() / 2 - 128 + this.scrollY;
    if (this.scrollY < 170) {
      this.scrollY += 2;
    }
    // draw the prompt one letter at a time on a sine wave
    while (i < 11) {
      String letter = String.valueOf(this.promptText.charAt(i));
      // Index wraps with % 360. Each letter sits 15 steps further along, and wavePhase grows by
      // one per letter, so by 11 per paint.
      int charY = textY + 8 * GameUtil.sineTable[((this.wavePhase++) + i * 15) % 360] / 10000;
      GameUtil.font.drawText(g, letter, textX + i * 8, charY, true);
      i++;
    }
  }

  public final void commandAction(Command command, Displayable displayable) {
    // EXIT is checked first and returns, so quit runs alone.
    if (command == this.exitCommand) {
      this.app.quit();
      return;
    }
    if (command == this.startCommand)
      this.app.showMainMenu();
  }
}
