/*
 * Boots the MIDlet to its main menu once, before any test, and every test then works on that one
 * running game. Tests set RushHourCanvas's static fields and the game's own fields directly, call
 * its methods or press keys through Phone, and check the fields that result. A test inherits what
 * earlier tests left: scores, the record store, the menu cursor and screen state, so most tests
 * first set the fields they read. Screen moves go through MenuTest's helpers.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the menu jobs rest on, checked on a running MIDlet at its main menu. */
public class RulesTest {
  @BeforeClass
  public static void start() {
    Phone.toMainMenu(false);
  }

  @Test
  public void saveRecordRestoresProgressSettingsAndScoresAndNoRecordMeansNoSave() throws Exception {
    RushHourCanvas game = Phone.game;
    RushHourCanvas.maxLevelReached = 4;
    RushHourCanvas.menuChoice = 8;
    RushHourCanvas.bestMode = 3;
    RushHourCanvas.musicState = 0;
    RushHourCanvas.highScoreNames[4] = "FOXES";
    RushHourCanvas.highScores[4] = 444;
    for (int i = 0; i < game.progressData.length; i++) {
      game.progressData[i] = i * 11;
    }
    // Saves with 1 and loads with 0. Between the two, every field gets a value that differs from
    // the saved one, so each assert proves the value came back from the record.
    game.saveOrLoad((byte) 1);
    RushHourCanvas.maxLevelReached = RushHourCanvas.menuChoice = RushHourCanvas.bestMode = -1;
    RushHourCanvas.musicState = 2;
    RushHourCanvas.highScoreNames[4] = "";
    RushHourCanvas.highScores[4] = 0;
    game.progressData = new int[19];
    game.saveOrLoad((byte) 0);
    assertEquals(4, RushHourCanvas.maxLevelReached);
    assertEquals(8, RushHourCanvas.menuChoice);
    assertEquals(3, RushHourCanvas.bestMode);
    assertEquals(0, RushHourCanvas.musicState);
    assertEquals("FOXES", RushHourCanvas.highScoreNames[4]);
    assertEquals(444, RushHourCanvas.highScores[4]);
    // The last of the 19 progress slots: 18 x 11 = 198.
    assertEquals(18 * 11, game.progressData[18]);
    assertFalse(game.saveMissing);

    // The save above must have left the store in place, since deleteRecordStore throws when it is
    // absent. Loading with no store must reset the three fields to -1.
    RecordStore.deleteRecordStore("RushHour06");
    game.saveOrLoad((byte) 0);
    assertEquals(-1, RushHourCanvas.menuChoice);
    assertEquals(-1, RushHourCanvas.maxLevelReached);
    assertEquals(-1, RushHourCanvas.bestMode);
  }

  /** A finished run (state 25 after mode 4) ranks strictly above an equal score; the table shifts down. */
  @Test
  public void highScoreRankAndTableShift() {
    // A descending table. A score of 500 ties the last entry, and 3000 ties index 1.
    System.arraycopy(new int[] {5000, 3000, 2000, 1000, 500}, 0, RushHourCanvas.highScores, 0, 5);
    System.arraycopy(new String[] {"ALPHA", "BRAVO", "CHASE", "DELTA", "EAGLE"}, 0, RushHourCanvas.highScoreNames, 0, 5);
    Phone.game.score = 500;
    endRun();
    MenuTest.state(2);
    assertEquals("a tie with the last entry does not rank", -1, Phone.game.rankIndex);
    Phone.game.score = 3000;
    endRun();
    MenuTest.state(26);
    // 3000 ties BRAVO at index 1 and goes in below it, at 2. CHASE and DELTA shift down one place
    // and EAGLE drops off the end.
    assertEquals("a tie ranks below the entry it ties", 2, Phone.game.rankIndex);
    MenuTest.go(Phone.FIRE, 13);
    assertArrayEquals(new int[] {5000, 3000, 3000, 2000, 1000}, RushHourCanvas.highScores);
    assertArrayEquals(new String[] {"ALPHA", "BRAVO", "     ", "CHASE", "DELTA"}, RushHourCanvas.highScoreNames);
    MenuTest.go(Phone.SOFT_RIGHT, 2);
  }

  /**
   * Forces the end-of-run screen directly, waits until it is current, then confirms with fire.
   */
  private static void endRun() {
    RushHourCanvas.gameMode = 5;
    RushHourCanvas.screenState = 25;
    MenuTest.state(25);
    Phone.press(Phone.FIRE);
  }

  @Test
  public void scoreIsBasePlusTimeBonusMinusRetriesClampedAtZero() {
    RushHourCanvas game = Phone.game;
    RushHourCanvas.gameMode = 1;
    game.score = 0;
    game.remainingTime = 30;
    game.attempts = 2;
    game.computeScore();
    // Worked: 1000 base + 30 s x 10 time bonus - 2 attempts x 100 = 1100.
    assertEquals(1000 + 300 - 200, game.score);
    game.score = 0;
    game.remainingTime = -5;
    game.attempts = 0;
    game.computeScore();
    assertEquals("no negative time bonus", 1000, game.score);
    game.score = 0;
    // remainingTime stays at -5, so this gives 1000 - 20 x 100 = -1000, which clamps to 0.
    game.attempts = 20;
    game.computeScore();
    assertEquals("never below 0", 0, game.score);
    RushHourCanvas.gameMode = 4;
    // Scoring in mode 4 also switches to mode 5 and sets the bonus flag.
    game.computeScore();
    assertEquals("a mode 4 win ends the run", 5, RushHourCanvas.gameMode);
    assertTrue(game.bonusLapPending);
  }

  @Test
  public void textsGetTheMusicSuffixAndBreakLinesAtCaret() {
    RushHourCanvas game = Phone.game;
    RushHourCanvas.musicState = 0;
    assertEquals("Music: On", game.getText(38));
    RushHourCanvas.musicState = 2;
    assertEquals("Music: Off", game.getText(41));
    assertEquals("Reset scores", game.getText(39));
    // Wrapped text clamps the scroll line to the last page: 8 lines in pages of 6 stop at 2.
    Image page = Image.createImage(128, 128);
    RushHourCanvas.menuCursor = 9;
    game.drawWrappedText(page.getGraphics(), "A^B^C^D^E^F^G^H", 118, 6, 15, 0);
    assertEquals(2, RushHourCanvas.menuCursor);
    // Without carets the line count drops to one, so the scroll line is reset to 0 rather than
    // clamped.
    game.drawWrappedText(page.getGraphics(), "A B C D E F G H", 118, 6, 15, 0);
    assertEquals("one line, no scrolling", 0, RushHourCanvas.menuCursor);
  }

  @Test
  public void levelMenuRowsFollowProgress() {
    RushHourCanvas.menuChoice = -1;
    MenuTest.moveTo(0);
    MenuTest.go(Phone.FIRE, 10);
    // Which rows the cursor visits depends on maxLevelReached and bestMode. With both at -1, right
    // from row 0 reaches row 1.
    progress(-1, -1);
    assertRows(Phone.RIGHT, 1, 1);
    progress(0, -1);
    assertRows(Phone.LEFT, 0, 0);
    assertRows(Phone.RIGHT, 1, 1);
    progress(4, 3);
    // With maxLevelReached 4 and bestMode 3, right from row 1 visits 3, then 4, then wraps to 1,
    // skipping rows 0 and 2. Left retraces the same path.
    assertRows(Phone.RIGHT, 3, 4, 1);
    assertRows(Phone.LEFT, 4, 3, 1);
    MenuTest.slide(Phone.LEFT);
    // The menu opened here, state 9, has its own rows: right visits 2, 3, then wraps to 1.
    MenuTest.go(Phone.FIRE, 9);
    assertRows(Phone.RIGHT, 2, 3, 1);
    MenuTest.go(Phone.SOFT_RIGHT, 2);
  }

  private static void progress(int maxLevelReached, int bestMode) {
    RushHourCanvas.maxLevelReached = maxLevelReached;
    RushHourCanvas.bestMode = bestMode;
  }

  private static void assertRows(int key, int... rows) {
    for (int row : rows) {
      MenuTest.slide(key);
      assertEquals(row, RushHourCanvas.menuCursor);
    }
  }

  @Test
  public void keysMapToBitsAndNumberKeysAreOffOutsidePlay() {
    RushHourCanvas game = Phone.game;
    assertEquals(0x20, game.getKeyBit(Phone.SOFT_RIGHT));
    assertEquals(0x40, game.getKeyBit(Phone.SOFT_LEFT));
    assertEquals(0x10, game.getKeyBit(Phone.FIRE));
    assertEquals(1, game.getKeyBit(Phone.UP));
    assertEquals(2, game.getKeyBit(Phone.DOWN));
    assertEquals(4, game.getKeyBit(Phone.LEFT));
    assertEquals(8, game.getKeyBit(Phone.RIGHT));
    // The test runs at the main menu, where '5' still maps but the other number keys give 0.
    assertEquals(0x1000, game.getKeyBit('5'));
    for (char c : "2468".toCharArray()) {
      assertEquals("outside play " + c, 0, game.getKeyBit(c));
    }
  }

  @Test
  public void aKeyTheGameDoesNotMapDoesNothing() {
    int cursor = RushHourCanvas.menuCursor;
    Phone.press('x');
    assertEquals(2, RushHourCanvas.screenState);
    assertEquals(cursor, RushHourCanvas.menuCursor);
  }
}
