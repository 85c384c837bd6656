/*
 * A Form with an empty title that shows one appended message. The form listens to its own commands
 * and calls showMainMenu when OK is chosen.
 */
package unnamed;

import SolveBex.SolveBex_2;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Text screen with a single OK command that returns to the main menu.
 */
public final class MessageForm
extends Form
implements CommandListener
{
  public SolveBex_2 app;
  public boolean inGame;
  public Command okCommand;

  public MessageForm(SolveBex_2 app, String message, boolean inGame)
  {
    super("");
    this.app = app;
    this.inGame = inGame;
    // The BACK type only guides where the device places the command. commandAction matches it by
    // reference.
    this.okCommand = new Command("OK", Command.BACK, 1);
    addCommand(this.okCommand);
    setCommandListener(this);
    append(message);
  }

  public final void commandAction(Command command, Displayable screen)
  {
    if (command == this.okCommand)
      this.app.showMainMenu();
  }
}
