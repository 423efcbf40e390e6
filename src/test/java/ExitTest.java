import static org.junit.Assert.*;

import java.io.DataInputStream;
import org.junit.Test;

/** Exit (job 11) on a fresh MIDlet with no save: it ends the MIDlet, so it has a JVM of its own. */
public class ExitTest {
  @Test
  public void exitAsksThenQuitsAndKeepsTheSave() throws Exception {
    Phone.toMainMenu(false);
    assertEquals("no save yet", -1, RushHourCanvas.menuChoice);
    MenuTest.slide(Phone.LEFT);
    MenuTest.go(Phone.FIRE, 11);
    MenuTest.go(Phone.SOFT_RIGHT, 2);
    assertEquals("No goes back to Exit", 7, RushHourCanvas.menuCursor);
    MenuTest.go(Phone.FIRE, 11);
    Phone.game.keyPressed(Phone.SOFT_LEFT);
    Phone.waitUntil(() -> Phone.current() != Phone.midlet, 10000);
    assertFalse("the frame loop stops", Phone.game.running);
    DataInputStream saved = MenuTest.record();
    assertEquals("maxLevelReached", -1, saved.readInt());
    assertEquals("menuChoice", -1, saved.readInt());
    assertEquals("bestMode", -1, saved.readInt());
    assertEquals("music off, as chosen at start", 2, saved.readByte());
  }
}
