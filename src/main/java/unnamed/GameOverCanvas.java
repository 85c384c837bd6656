/*
 * Shows a black result screen with GAME OVER, or GAME COMPLETED! when won is true. The app's score
 * is drawn 20 px below it, both centred. An END command sends the app back to the title screen
 * through showTitle.
 */
package unnamed;

import SolveBex.SolveBex_2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameOverCanvas
extends Canvas
implements CommandListener
{
  private Command endCommand;
  public SolveBex_2 app;
  public boolean won;

  public GameOverCanvas(SolveBex_2 app, boolean won) {
    this.app = app;
    this.won = won;
    setCommandListener(this);
    // Choosing it returns to the title screen.
    this.endCommand = new Command("END", Command.EXIT, 0);
    addCommand(this.endCommand);
  }

  public final void paint(Graphics g) {
    // Clearing this tells the app's repaint loop that paint ran, so it does not flag a slow frame.
    this.app.frameDrawn = false;
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, getWidth(), getHeight());
    String message = "GAME OVER";
    if (this.won)
      message = "GAME COMPLETED!";
    g.setColor(200, 200, 200);
    GameUtil.drawText(g, message, getWidth() / 2, getHeight() / 2, true);
    GameUtil.drawText(g, "SCORE: " + this.app.score, getWidth() / 2, getHeight() / 2 + 20, true);
  }

  public final void commandAction(Command command, Displayable displayable) {
    // The command is checked by reference, so only this canvas's own END command counts.
    if (command == this.endCommand)
      this.app.showTitle();
  }
}
