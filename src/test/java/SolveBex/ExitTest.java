/*
 * Starts the MIDlet, chooses EXIT on the title, and checks that MicroEmulator's bridge no longer
 * holds it and that its player is null.
 */
package SolveBex;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
  @Test
  public void exitOnTheTitleEndsTheMidlet() throws Exception {
    SolveBex_2 app = Emulator.start();
    Emulator.command(Emulator.current(), "EXIT");
    assertNull(MIDletBridge.getMIDletContext(app));
    assertTrue(MIDletBridge.getCurrentMIDlet() != app);
    assertNull(app.player);
  }
}
