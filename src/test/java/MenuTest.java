import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;
import java.util.Arrays;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/** The menu jobs, driven by keys on one MIDlet; each test starts and ends at the main menu. */
public class MenuTest {
  static int firstState, promptMusicState, titleMusic, menuMusic;

  /**
   * Start-up (job 1) as the user runs it, with music on: each state is waited for in turn (a
   * missing one fails here); the tests below check what was seen on the way.
   */
  @BeforeClass
  public static void startUp() {
    // The jad gives the MIDlet its attributes (MIDlet-Version), as the jar's manifest would.
    String jad = MenuTest.class.getResource("/menus.jad").getPath();
    Thread emulator = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "RH3Midlet", "--propertiesjad", jad}));
    emulator.setDaemon(true);
    emulator.start();
    Phone.waitUntil(() -> Phone.current() instanceof RH3Midlet && ((RH3Midlet) Phone.current()).game != null, 30000);
    Phone.midlet = (RH3Midlet) Phone.current();
    Phone.game = Phone.midlet.game;
    firstState = RushHourCanvas.screenState;
    state(-1);
    state(-2);
    go(Phone.SOFT_LEFT, 1);
    promptMusicState = RushHourCanvas.musicState;
    titleMusic = musicAfter(Player.STARTED);
    go(Phone.FIRE, 2);
    menuMusic = Phone.game.musicPlayer.getState();
  }

  @Test
  public void startUpGoesFromSplashToMainMenu() {
    assertEquals("the splash comes first", 0, firstState);
    assertNotNull("GameUpdater loaded the fonts", Phone.game.fontImages[0]);
    assertNotNull("and the engine", Phone.game.engine);
    assertEquals("Turn the sound on?", Phone.game.getText(46));
    assertEquals("soft left at the prompt is music on", 0, promptMusicState);
  }

  @Test
  public void mainMenuHasContinueOnlyWithASave() {
    menu(-1);
    moveTo(0);
    assertTrue(shows("New game", 82, 3));
    slide(Phone.LEFT);
    assertEquals("8 items without a save", 7, RushHourCanvas.menuCursor);
    assertTrue(shows("Exit", 82, 3));
    menu(3);
    moveTo(0);
    assertTrue(shows("Continue", 82, 3));
    slide(Phone.LEFT);
    assertEquals("9 items with a save", 8, RushHourCanvas.menuCursor);
    assertTrue(shows("Exit", 82, 3));
  }

  @Test
  public void newGameOpensTheLevelMenuAndItsRowStartsALevel() {
    menu(3);
    select(1, -3);
    go(Phone.SOFT_RIGHT, 2);
    assertEquals("No keeps the save", 3, RushHourCanvas.menuChoice);
    select(1, -3);
    go(Phone.SOFT_LEFT, 10);
    assertEquals(-1, RushHourCanvas.menuChoice);
    assertEquals(1, RushHourCanvas.menuCursor);
    go(Phone.FIRE, 16);
    state(32);
    assertEquals(5, RushHourCanvas.gameMode);
    assertEquals(1, Phone.game.subLevel);
    assertEquals(2, RushHourCanvas.menuChoice);
    go(Phone.SOFT_LEFT, 3);
    assertTrue("the demonstration plays", Phone.game.pausedFlag);
    go(Phone.SOFT_LEFT, 30);
    go(Phone.FIRE, 27);
    go(Phone.FIRE, 3);
    quitFromPlay();
  }

  @Test
  public void continueResumesTheSavedLevel() throws Exception {
    menu(3);
    int[] saved = {0, 1, 2500, 1, 90, 200 << 8, 136 << 8, 1, 0};
    System.arraycopy(saved, 0, Phone.game.progressData, 0, saved.length);
    select(0, 16);
    state(3);
    assertEquals(1, RushHourCanvas.gameMode);
    assertEquals(1, Phone.game.lapCount);
    assertEquals(200 << 8, RushHourCanvas.rival.posX);
    assertEquals(2500, Phone.game.score);
    assertEquals("a resume counts as an attempt", 2, Phone.game.attempts);
    DataInputStream in = record();
    in.skipBytes(4);
    assertEquals("saved menuChoice", 3, in.readInt());
    in.skipBytes(4 + 1 + 16 + 5 * 7 + 5 * 4 + 4); // the five default names are 5 letters each
    assertEquals("saved mode", 1, in.readInt());
    assertEquals("saved score", 2500, in.readInt());
    quitFromPlay();
  }

  /** Pause in mode 0 (Continue at menuChoice 1): the mode has no end, pause -> quit leaves it. */
  @Test
  public void pauseMenuResumesShowsHelpAndQuits() throws Exception {
    menu(1);
    RushHourCanvas.musicState = 2;
    String log = logDuring(() -> {
      select(0, 3);
      Phone.waitFrames(40);
    });
    assertEquals(0, RushHourCanvas.gameMode);
    assertFalse(log, log.contains("Exception") || log.contains("EXP"));
    assertEquals("number keys steer in play", 0x200, Phone.game.getKeyBit('2'));
    go(Phone.SOFT_RIGHT, 7);
    // Resume writes objectData[lastObstacleIndex][5] in mode 0, which throws (entry 0 has 2
    // fields) after the state is already back to play: play goes on.
    go(Phone.FIRE, 3);
    Phone.waitFrames(5);
    Display.getDisplay(Phone.midlet).setCurrent(new Form("call")); // the canvas is hidden
    Phone.waitUntil(() -> RushHourCanvas.screenState == 7, 5000);
    Display.getDisplay(Phone.midlet).setCurrent(Phone.game);
    state(7);
    slide(Phone.RIGHT);
    Phone.press(Phone.FIRE);
    assertEquals("music toggled on", 0, RushHourCanvas.musicState);
    slide(Phone.RIGHT);
    go(Phone.FIRE, 23);
    Phone.press(Phone.DOWN);
    assertEquals("help scrolls", 1, RushHourCanvas.menuCursor);
    go(Phone.SOFT_RIGHT, 7);
    slide(Phone.RIGHT);
    go(Phone.FIRE, 28);
    go(Phone.SOFT_RIGHT, 7);
    go(Phone.FIRE, 28);
    go(Phone.SOFT_LEFT, 2);
    assertEquals(-1, RushHourCanvas.gameMode);
  }

  @Test
  public void highScoreTableOpensFromTheMainMenu() {
    menu(-1);
    select(4, 13);
    assertTrue(shows(RushHourCanvas.highScoreNames[0] + " : " + RushHourCanvas.highScores[0], 20, 0));
    go(Phone.SOFT_RIGHT, 2);
    assertEquals(4, RushHourCanvas.menuCursor);
  }

  @Test
  public void textScreensScrollAndGoBack() {
    menu(-1);
    int[][] screens = {{1, 15}, {2, 31}, {5, 12}, {6, 8}};
    for (int[] s : screens) {
      select(s[0], s[1]);
      if (s[1] == 12) {
        assertTrue("About shows the MIDlet-Version", shows("Version 1.0.0", 15 + 3 * 14, 0));
      } else {
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.UP);
        assertEquals("scrolled down 2, up 1", 1, RushHourCanvas.menuCursor);
      }
      go(Phone.SOFT_RIGHT, 2);
      assertEquals(s[0], RushHourCanvas.menuCursor);
    }
  }

  @Test
  public void settingsToggleMusicAndResetScores() throws Exception {
    menu(-1);
    RushHourCanvas.musicState = 0;
    select(3, 14);
    Phone.press(Phone.FIRE);
    assertTrue(shows("Music: Off", 97, 3));
    DataInputStream in = record();
    in.skipBytes(12);
    assertEquals("saved", 2, in.readByte());
    RushHourCanvas.highScoreNames[0] = "ZZZZZ";
    RushHourCanvas.highScores[0] = 9999;
    slide(Phone.RIGHT);
    go(Phone.FIRE, 17);
    go(Phone.SOFT_LEFT, 13);
    assertTrue(shows("ALPHA : 5000", 20, 0));
    go(Phone.SOFT_RIGHT, 2);
  }

  @Test
  public void musicLoopsInPlayOnlyWhileOn() throws Exception {
    assertEquals("title with music on", Player.STARTED, titleMusic);
    assertNotEquals("stopped in the menu", Player.STARTED, menuMusic);
    menu(1);
    RushHourCanvas.musicState = 0;
    select(0, 3);
    Player music = Phone.game.musicPlayer;
    assertEquals("in play with music on", Player.STARTED, musicAfter(Player.STARTED));
    // Run between two frames (on the thread that paints): in play the next frame starts it again.
    int[] afterPauseApp = {0};
    Display.getDisplay(Phone.midlet).callSerially(() -> {
      Phone.midlet.pauseApp();
      afterPauseApp[0] = music.getState();
    });
    Phone.waitUntil(() -> afterPauseApp[0] != 0, 5000);
    assertEquals("stopped by pauseApp", Player.PREFETCHED, afterPauseApp[0]);
    go(Phone.SOFT_RIGHT, 7);
    assertEquals("stopped on pause", Player.PREFETCHED, musicAfter(Player.PREFETCHED));
    slide(Phone.RIGHT);
    Phone.press(Phone.FIRE);
    assertEquals(2, RushHourCanvas.musicState);
    slide(Phone.LEFT);
    go(Phone.FIRE, 3);
    Phone.waitFrames(30);
    assertNotEquals("off in play", Player.STARTED, music.getState());
    quitFromPlay();
  }

  /** Back at the main menu, with the save that menuChoice stands for (-1: none). */
  static void menu(int savedChoice) {
    if (RushHourCanvas.screenState != 2) { // only after a failed test
      Display.getDisplay(Phone.midlet).setCurrent(Phone.game);
      RushHourCanvas.screenState = 2;
    }
    RushHourCanvas.menuChoice = savedChoice;
    state(2);
  }

  /** Presses the key and waits for the screen it leads to. */
  static void go(int key, int screen) {
    Phone.press(key);
    state(screen);
  }

  static void state(int screen) {
    Phone.waitForState(screen, 30000);
  }

  /** The music player's state once it is the one expected, or after 5 s. */
  static int musicAfter(int expected) {
    for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Phone.sleep(20)) {
      if (Phone.game.musicPlayer.getState() == expected) {
        break;
      }
    }
    return Phone.game.musicPlayer.getState();
  }

  static void slide(int key) {
    Phone.press(key);
    Phone.waitUntil(() -> Phone.game.upTimer == 0 && Phone.game.downTimer == 0, 5000);
  }

  static void moveTo(int item) {
    for (int i = 0; i < 9 && RushHourCanvas.menuCursor != item; i++) {
      slide(Phone.RIGHT);
    }
    assertEquals(item, RushHourCanvas.menuCursor);
  }

  /** Picks the item of a slide menu and waits for the screen it opens. */
  static void select(int item, int screen) {
    moveTo(item);
    go(Phone.FIRE, screen);
  }

  static void quitFromPlay() {
    go(Phone.SOFT_RIGHT, 7);
    slide(Phone.LEFT);
    go(Phone.FIRE, 28);
    go(Phone.SOFT_LEFT, 2);
  }

  /** The saved record, read from the test thread. */
  static DataInputStream record() throws Exception {
    RecordStore store = RecordStore.openRecordStore("RushHour06", false);
    byte[] data = store.getRecord(1);
    store.closeRecordStore();
    return new DataInputStream(new ByteArrayInputStream(data));
  }

  /** True if the screen shows the text, centred at row y, as the game's own drawText puts it there. */
  static boolean shows(String text, int y, int font) {
    Image ref = Image.createImage(128, 128);
    Graphics g = ref.getGraphics();
    g.setColor(0);
    g.fillRect(0, 0, 128, 128);
    Phone.game.drawText(g, text, 64, y, 17, 0, font);
    int[] want = new int[128 * 10];
    int[] got = new int[128 * 10];
    ref.getRGB(want, 0, 128, 0, y, 128, 10);
    for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Phone.sleep(50)) {
      DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(got, 0, 128, 0, y, 128, 10);
      if (Arrays.equals(want, got)) {
        return true;
      }
    }
    return false;
  }

  /** What the game (and the emulator, which prints what paint throws) prints while the step runs. */
  static String logDuring(Runnable step) {
    PrintStream out = System.out;
    PrintStream err = System.err;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    System.setOut(new PrintStream(log, true));
    System.setErr(System.out);
    try {
      step.run();
    } finally {
      System.setOut(out);
      System.setErr(err);
    }
    return log.toString();
  }
}
