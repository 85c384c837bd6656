/*
 * Runs the MIDlet: it owns the display, the music player and a background thread that asks the
 * current canvas to repaint about every 25 ms. The other screens call back into it to switch
 * screens (title, main menu, game, end screen, resume, quit). They also share state through its
 * public fields: canvases clear frameDrawn in paint, the end screen reads score, and playMusic
 * keeps soundEnabled, currentMusic and musicLoop in step. startApp has to run first, because it
 * starts the loop and shows the title, and the title sets the screen size that clearScreen uses.
 */
package SolveBex;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.GameOverCanvas;
import unnamed.MainMenu;
import unnamed.TitleCanvas;

    public class SolveBex_2 extends MIDlet
    implements Runnable {

  /**
   * When false, playMusic only records the requested track and loop flag and plays nothing.
   */
  public boolean  soundEnabled = true;
  public boolean  autofire = false;
  
  /**
   * Counts loop passes since lastSecondMillis and goes back to 0 once more than 1000 ms have
   * passed.
   */
  private int     frameCount = 0;
  public int      screenWidth, screenHeight;
  public int      gameWidth = 160,
                  gameHeight = 144;
  /**
   * Field initialisers run in order, so this takes gameWidth's value of 160.
   */
  public int      displayWidth = gameWidth;
  public int      displayHeight = 128;
  public boolean  continueGame = false;
  
  public MainMenu mainMenu;
  
  /**
   * run repaints whatever this holds, and casts it to Canvas, so only Canvas objects should pass
   * through showScreen. setScreen changes the display without touching this field.
   */
  public Displayable currentScreen = null;
  
  public int score = 0;
  
  public GameCanvas    gameScreen = null;
  public GameOverCanvas endScreen = null;

  public Player player;
  public String currentMusic = "";
  public boolean musicLoop = false;
  
  /**
   * frameDrawn is set before each repaint request, and a canvas's paint clears it. If it is still
   * set at the next pass, the last paint has not run yet, and slowFrame is raised.
   */
  public boolean slowFrame = false;
  public boolean frameDrawn = false;
  
  private long lastSecondMillis = 0;
  /**
   * Guards the one-time thread start and title in startApp.
   */
  private boolean started = false;

 
  public SolveBex_2() {
    currentMusic = "";
  }

  /**
   * Loops forever. Each pass sleeps for what is left of 25 ms. For example, a pass that took 10 ms
   * sleeps 15, giving about 40 passes a second.
   */
  public void run() {
    while(true) {
      long begin = System.currentTimeMillis();
      
      if (currentScreen != null) {
        if (frameDrawn) slowFrame = true;
        frameDrawn = true;
        ((Canvas) currentScreen).repaint();
      }

      // The first pass sees lastSecondMillis = 0, so it resets at once and starts a fresh
      // one-second window.
      if (System.currentTimeMillis() - lastSecondMillis > 1000) {
        lastSecondMillis = System.currentTimeMillis();
        frameCount = 0;
      }
      else
        frameCount++;

      // This is the time this pass took, not the current time.
      long now = System.currentTimeMillis() - begin;
      if (now < 25)
      try {
        Thread.sleep(25 - now);
      } catch (InterruptedException e) { }

    }
  }

  /**
   * Clearing currentScreen first stops the loop from repainting the old canvas while the new one
   * is built. Each call makes a fresh GameCanvas, so any earlier game is dropped.
   */
  public final void showGameScreen()
  {
    currentScreen = null;
    gameScreen = new GameCanvas(this);
    gameScreen.resetGame();
    showScreen(gameScreen);
  }
  
  /**
   * The end screen uses setScreen, so currentScreen still names the game canvas. The end music
   * plays once unless soundless is true.
   */
  public final void showEndScreen(boolean won, boolean soundless)
  {
    if (!soundless)
      playMusic("/go.mid", false);
    endScreen = new GameOverCanvas(this, won);
    setScreen(endScreen);
  }
  
  // main application start
  public void startApp() {
    // startApp runs again when the MIDlet resumes from pause; only the first start begins the
    // render loop and shows the title, so a game in progress is kept.
    if (!started) {
      started = true;
      (new Thread(this)).start();
    
      showTitle();
    }

    // Runs on every start or resume, after the first-start block, to make an existing game canvas
    // redraw itself.
    if (gameScreen != null)
    {
      gameScreen.needsRedraw = true;
      gameScreen.flashTimer = 1;
    }
  }
  
  public final void showMainMenu()
  {
    // The menu gets continueGame at creation, so a later change to the flag needs a new menu.
    mainMenu = new MainMenu(this, this.continueGame);
    setScreen(this.mainMenu);

    if (gameScreen != null)
    {
      gameScreen.needsRedraw = true;
      gameScreen.flashTimer = 1;
    }
  }
  
  public final void resumeGame()
  {
    continueGame = false;

    // With no game canvas, showScreen(null) returns and the display stays as it is.
    if (gameScreen != null) {
      gameScreen.flashTimer = 1;
      gameScreen.needsRedraw = true;
    }
    showScreen(gameScreen);
  }
  
  public final void showTitle()
  {
    // Drops any game in progress. screenWidth and screenHeight are read only after the title
    // canvas is shown, so they are 0 until the first showTitle.
    gameScreen = null;
    continueGame = false;

    Canvas canvas = new TitleCanvas(this);
    showScreen(canvas);
 
    screenWidth = canvas.getWidth();
    screenHeight = canvas.getHeight();
  }

  public void pauseApp() {
  }

  public final void setScreen(Displayable d) {
    Display.getDisplay(this).setCurrent(d);
   }

  public final void showScreen(Displayable d) {
    if (d == null) return;

    currentScreen = d;
    Display.getDisplay(this).setCurrent(d);
  }
  
  /**
   * Music is stopped and repainting halted before destroyApp ends the MIDlet.
   */
  public final void quit() {
      stopMusic();
      currentScreen = null;
      destroyApp(true);
  }

  public void destroyApp(boolean unconditional) {
      notifyDestroyed();
  }

  /**
   * Order matters: the stream is opened before the old player is closed, and the new player is
   * looped (999999999 plays) and then started. Every failure is swallowed, and currentMusic is
   * still updated, so the same resource is not tried again.
   */
  public final void playMusic(String resource, boolean loop) {
    if (resource == "") return;
    if (resource == null) return;
    
    if (!soundEnabled)
    {
      currentMusic = resource;
      musicLoop = loop;
      return;
    }

    // This compares references. The same string literal is interned, so a repeated call with that
    // literal returns here without restarting the track.
    if (resource == currentMusic) return;
    
    InputStream midiStream = null;
    
    try {
      midiStream = getClass().getResourceAsStream(resource);
    }
    catch (Exception e) { }
    
    try {
      stopMusic();
    }
    catch (Exception e) { }

    try {
      if (midiStream != null)
        player =  Manager.createPlayer(midiStream, "audio/midi");
    } catch (IOException ex) {
    } catch (MediaException mex) { }
    // A stream that no player took is closed here.
    if (player == null && midiStream != null)
      try { midiStream.close(); } catch (IOException e) { }

    try {
      if (loop) {
        player.setLoopCount(999999999);
      }
      player.start();
    } catch (Exception e) { }

    currentMusic = resource;
    musicLoop = loop;
  }
  
  /**
   * Fills the area measured from the title canvas, not the size of the Graphics target.
   */
  public final void clearScreen(Graphics g) {
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, screenWidth, screenHeight);
  }

  /**
   * Setting the field to null lets playMusic and later calls see that no player is active.
   */
  public final void stopMusic() {
    if (player != null) {
      player.close();
    }
    player = null;
  }

    
}
