/*
 * An implicit List that serves as the main or in-game menu, with entries built from the game's
 * inGame, sound and autofire state. Selecting an entry dispatches on its caption text to toggle a
 * setting in place, open a MessageForm text screen, or hand control back to the game object.
 * screenState is 100 while the menu itself shows and 120 once a text screen has been opened, and
 * the back command uses it to decide whether to leave.
 */
package unnamed;

import SolveBex.SolveBex_2;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class MainMenu
extends List
implements CommandListener
{
	public Command backCommand=null;
	private int screenState = 100;
	private SolveBex_2 game;
	public boolean inGame;
		
	/**
	 * Entry order is fixed, with new game or resume at index 0, sound at 1 and autofire at 2;
	 * commandAction relies on those indices when it replaces a toggled caption.
	 */
	private void buildMenu() 
	{	
		Vector entries = new Vector();
		if (!inGame)
			entries.addElement ("NEW GAME");		
		else			
			entries.addElement ("RESUME");
		
		if (game.soundEnabled)
			entries.addElement ("SOUND: ON");
		else 
			entries.addElement ("SOUND: OFF");
		
		if (game.autofire)
			entries.addElement ("AUTOFIRE: ON");
		else
			entries.addElement ("AUTOFIRE: OFF");
		entries.addElement ("STORY");
		entries.addElement ("HELP");
		entries.addElement ("ABOUT");
		entries.addElement ("QUIT GAME");
		
		String [] menuData = new String [entries.size()];
		for (int i=0;i<entries.size();i++)
			menuData [i] = (String) entries.elementAt (i);
		
		// The field starts at 100, so the menu is filled when this runs from the constructor.
		if (screenState == 100)
		{
			setMenu ("Main Menu", menuData, "BACK");
		}
	}		

	private void showHelp ()
	{
		screenState = 120;
		String contents = "CONTROLS:\n[left/right]: move\n" +
					"[up]: jump/plane\n[down]: jump forward\n[fire]: use weapons";
		MessageForm next = new MessageForm (game, contents, inGame);
		next.setTitle ("HELP:");		
		game.setScreen (next);
	}

	private void showStory ()
	{
		screenState = 120;
		String contents = "You are Pit, the loyal guardian of " +
			"Parthena, the goddess of Light. You have been trapped into a time warp " +
			"which sent you back to 1000 years ago, when Medusa ruled for a brief time the Sky Palace.\n" +
			"You have to fight Medusa's enemies in 4 days and defeat her in Sky Palace.\n" +
			"Remember to follow the hints from Parthena.";
		MessageForm next = new MessageForm (game, contents, inGame);
		next.setTitle ("STORY:");		
		game.setScreen (next);
	}	

	private void showAbout ()
	{
		screenState = 120;
		String contents = "Parthena's Castle\nBluefield Games 2006";
		MessageForm next = new MessageForm (game, contents, inGame);
		next.setTitle ("ABOUT:");		
		game.setScreen (next);
	}
		
	/**
	 * Items are cleared by deleting index 0 once per existing item, since each delete shifts the
	 * rest down. The old back command is removed and a new one is added only when a caption is
	 * given, so null leaves the list with no back command.
	 */
	private void setMenu (String title, String [] menuData, String backCaption)
	{
		setTitle (title);		
		int elements = size();
		for (int i=0;i<elements;i++)
			delete (0);
			
		if (backCommand!=null)
			removeCommand (backCommand);
		
		for (int i=0;i<menuData.length;i++)
		{
			append (menuData [i], null);
		}
		
		if (backCaption!=null)
		{
			backCommand = new Command (backCaption, Command.BACK, 1);		
			addCommand (backCommand);
		}
	}
		
	public final void commandAction (Command c, Displayable d)
	{
		if (c == backCommand)
		{
			// Back from the menu itself resumes play when inGame and otherwise returns to the
			// title; from state 120 it only resets the state.
			if (screenState==100)
			{
				if (inGame)
					game.resumeGame();
				else
					game.showTitle ();
			}
			else 
			{				
				screenState=100;
			}
		}
		if (c == SELECT_COMMAND)
		{
			// Dispatch matches caption text exactly, so any caption changed in buildMenu must be
			// changed here too.
			String caption = getString (getSelectedIndex());
			if (caption.equals ("NEW GAME"))
			{
				setTitle ("LOADING...");
				removeCommand (backCommand);
				deleteAll();
				game.showGameScreen();
				return;
			}
			
			if (caption.equals ("RESUME"))
			{
				game.resumeGame();
				return;
			}
			
			if (caption.equals ("AUTOFIRE: ON"))
			{
				game.autofire = false;
				set (2, "AUTOFIRE: OFF", null);
				return;
			}
			
			if (caption.equals ("AUTOFIRE: OFF"))
			{
				game.autofire = true;
				set (2, "AUTOFIRE: ON", null);
				return;
			}
			
			if (caption.equals ("SOUND: ON"))
			{
				game.stopMusic ();
				game.soundEnabled = false;
				set (1, "SOUND: OFF", null);
				
				return;
			}
			
			if (caption.equals ("SOUND: OFF"))
			{
				game.soundEnabled = true;				
				// The song name is saved and the field blanked before the same song is requested
				// again with the stored loop setting.
				String currentSong = game.currentMusic;
				game.currentMusic = "";
				game.playMusic (currentSong, game.musicLoop);				
				set (1, "SOUND: ON", null);
				return;
			}
						
			if (caption.equals ("HELP"))
			{
				showHelp ();
				return;
			}
			
			if (caption.equals ("STORY"))
			{
				showStory ();
				return;
			}
			
			if (caption.equals ("ABOUT"))
			{
				showAbout ();
				return;
			}
			
			if (caption.equals ("QUIT GAME"))
			{
				game.showTitle();
				return;
			}
		}
	}	
		
	public MainMenu (SolveBex_2 game, boolean inGame)
	{	
		super ("", Choice.IMPLICIT);	
		this.inGame = inGame;
		this.game = game;
		buildMenu ();
		setCommandListener (this);		
	}

}
