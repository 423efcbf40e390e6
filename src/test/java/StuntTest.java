import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;

/**
 * Mode 5, the stunts: run (fire), slide down the ramp, fire again to jump. The distance to the
 * obstacle when fire is pressed decides a clean landing (90..106 px) or a failure; a failure
 * counts an attempt and retries. Entered from the practice list (pendingAction 9) or from the
 * level menu of a new game (pendingAction -100: texts, demonstration, then the real attempt).
 */
public class StuntTest {
  /**
   * CLEAN is the top of the 90..106 window, EARLY is above 108 and LATE below 90. jump adds the 8
   * px step to each.
   */
  static final int CLEAN = 106, EARLY = 135, LATE = 80; // see jump()

  @Before
  public void atMainMenu() {
    mainMenu();
  }

  /** Practice list, sub-level 3: an early jump fails and moves the obstacle; the retry lands and the replay leads back to the list. */
  @Test
  public void practiceStuntFailsThenLandsAndReturnsToTheList() {
    // bestMode 3 offers practice rows 1..3.
    RushHourCanvas.bestMode = 3; // as a save that reached the last stunt holds it
    practice(3);
    // Sub-level 3's obstacle is type 20, which moves after a miss, unlike type 18.
    assertEquals(20, obstacle()[0]);
    assertEquals(1, jump(EARLY));
    failedTry(1);
    int x = obstacle()[2] >> 8;
    assertTrue("obstacle placed again at 255..273 px: " + x, x >= 255 && x <= 273);
    // The sprite follows its record to the same px.
    assertEquals(x, RushHourCanvas.sprites[obstacle()[1]].posX >> 8);
    assertEquals(0, jump(CLEAN));
    cleanLanding();
    // Once the replay ends, practice returns to the list with subLevel, attempts and pendingAction
    // reset.
    waitFor(() -> RushHourCanvas.screenState == 9, 60000); // the replay jumps by itself, then the list
    assertEquals(-1, Phone.game.subLevel);
    assertEquals(0, Phone.game.attempts);
    assertEquals(-1, Phone.game.pendingAction);
  }

  /** New game, level-menu row 3: the texts, the demonstration, a missed try, a landing, the results, then mode 4 loads. */
  @Test
  public void storyStuntShowsTheDemoThenScoresAndLoadsTheNextMode() {
    // maxLevelReached 4 offers level-menu rows 1 and 3.
    RushHourCanvas.maxLevelReached = 4; // as a save that reached mode 4 holds it: rows 1 and 3
    newGame();
    while (RushHourCanvas.menuCursor != 3) {
      moveCursor(Phone.RIGHT); // row 2 is skipped
    }
    key(Phone.FIRE, () -> RushHourCanvas.screenState != 10);
    waitFor(() -> RushHourCanvas.screenState == 32, 30000);
    assertEquals(5, RushHourCanvas.gameMode);
    assertEquals(2, Phone.game.subLevel);
    assertEquals(2, obstacle()[0]); // the washerman
    assertEquals(-100, Phone.game.pendingAction);
    key(Phone.SOFT_LEFT, () -> RushHourCanvas.screenState != 32);
    // pausedFlag is set during the demonstration: the keys do not steer the player.
    assertTrue(Phone.game.pausedFlag); // the demonstration: the keys are not the player's
    waitFor(() -> RushHourCanvas.screenState == 30, 60000);
    key(Phone.FIRE, () -> RushHourCanvas.screenState != 30);
    toPlay();
    // No jump at all: the slide runs off the ramp and the try fails.
    key(Phone.FIRE, () -> RushHourCanvas.player.state != 9);
    waitFor(() -> RushHourCanvas.screenState == 27, 30000);
    // cameraStage -1: no jump was judged.
    assertEquals(-1, Phone.game.cameraStage);
    failedTry(1);
    assertEquals(0, jump(CLEAN));
    cleanLanding();
    key(Phone.SOFT_LEFT, () -> RushHourCanvas.screenState != 3); // skip the replay
    waitFor(() -> RushHourCanvas.screenState == 29, 5000);
    // penalty is -100 per attempt: 1000 - 100 = 900.
    assertEquals(-100, Phone.game.penalty);
    assertEquals(900, Phone.game.score); // 1000 - 100 x 1 attempt
    assertEquals(900, Phone.game.progressData[2]); // stored by the skip
    key(Phone.FIRE, () -> RushHourCanvas.screenState != 29);
    assertEquals(4, RushHourCanvas.gameMode); // stunt 2 leads to mode 4
    waitFor(() -> RushHourCanvas.screenState == 24, 30000);
    // menuChoice 8 is Continue in mode 4, as Mode4Test.continueAt uses it.
    assertEquals(8, RushHourCanvas.menuChoice);
  }

  /** The landing windows on the fixed obstacle (type 18 at 264 px): too early, too late, then clean. */
  @Test
  public void distanceAtTheJumpDecidesTheLanding() {
    RushHourCanvas.bestMode = 3;
    practice(1);
    assertEquals(18, obstacle()[0]);
    assertEquals(264, obstacle()[2] >> 8);
    assertEquals(1, jump(EARLY)); // >= 108 px
    failedTry(1);
    assertEquals(2, jump(LATE)); // < 90 px
    failedTry(2);
    assertEquals(264, obstacle()[2] >> 8); // type 18 keeps its place
    assertEquals(0, jump(CLEAN)); // 90..106 px
    cleanLanding();
  }

  // ---- helpers ----

  static int[] obstacle() {
    return RushHourCanvas.objectData[RushHourCanvas.activeObstacleIndex];
  }

  /**
   * Runs, and during the slide presses fire once the next slide step (8 px) is at most d px
   * before the obstacle, so that a press one step late still falls in the same window. Returns
   * cameraStage: 0 clean, 1 too early, 2 too late.
   */
  static int jump(int d) {
    key(Phone.FIRE, () -> RushHourCanvas.player.state != 9);
    waitFor(() -> RushHourCanvas.player.state == 19
        && (obstacle()[2] >> 8) - (RushHourCanvas.player.posX >> 8) - 8 <= d, 10000);
    key(Phone.FIRE, () -> RushHourCanvas.player.state != 19);
    return Phone.game.cameraStage;
  }

  /** The failure text (113..115), then the retry: attempts counted, back in play. */
  static void failedTry(int attempts) {
    waitFor(() -> RushHourCanvas.screenState == 27, 30000);
    int cut = RushHourCanvas.cutsceneIndex;
    assertTrue("failure text " + cut, cut >= 113 && cut <= 115);
    key(Phone.FIRE, () -> RushHourCanvas.screenState != 27);
    waitFor(() -> RushHourCanvas.screenState == 3 && RushHourCanvas.player.state == 9, 10000);
    assertEquals(attempts, Phone.game.attempts);
    assertEquals(-1, Phone.game.cameraStage);
  }

  /** The success text (109..111), then the loading bars (20) and the replay in play with the bars. */
  static void cleanLanding() {
    waitFor(() -> RushHourCanvas.screenState == 27, 30000);
    int cut = RushHourCanvas.cutsceneIndex;
    assertTrue("success text " + cut, cut >= 109 && cut <= 111);
    key(Phone.FIRE, () -> RushHourCanvas.screenState != 27);
    waitFor(() -> RushHourCanvas.screenState == 3, 15000);
    assertTrue(Phone.game.pausedFlag);
  }

  /** From the main menu: New game, the practice row of the level menu, then the sub-level row. */
  static void practice(int sub) {
    newGame();
    // At most 6 moves; row 4 is the practice row.
    for (int i = 0; i < 6 && RushHourCanvas.menuCursor != 4; i++) {
      moveCursor(Phone.RIGHT);
    }
    key(Phone.FIRE, () -> RushHourCanvas.screenState != 10);
    waitFor(() -> RushHourCanvas.screenState == 9, 5000);
    for (int i = 0; i < 6 && RushHourCanvas.menuCursor != sub; i++) {
      moveCursor(Phone.RIGHT);
    }
    key(Phone.FIRE, () -> RushHourCanvas.screenState != 9);
    assertEquals(9, Phone.game.pendingAction);
    assertEquals(sub, Phone.game.subLevel);
    waitFor(() -> RushHourCanvas.screenState == 30, 30000);
    key(Phone.FIRE, () -> RushHourCanvas.screenState != 30);
    toPlay();
  }

  /** Through the "Ready" dialog (93) when it shows, into play with the player standing. */
  static void toPlay() {
    waitFor(() -> RushHourCanvas.screenState == 3 || RushHourCanvas.screenState == 27, 10000);
    if (RushHourCanvas.screenState == 27) {
      key(Phone.FIRE, () -> RushHourCanvas.screenState != 27);
    }
    waitFor(() -> RushHourCanvas.screenState == 3 && RushHourCanvas.player.state == 9, 10000);
  }

  /** Main menu -> level menu (10), through the overwrite question when a save exists. */
  static void newGame() {
    // With no save (menuChoice < 0) New game is item 0, otherwise item 1.
    int item = RushHourCanvas.menuChoice < 0 ? 0 : 1;
    for (int i = 0; i < 9 && RushHourCanvas.menuCursor != item; i++) {
      moveCursor(Phone.RIGHT);
    }
    key(Phone.FIRE, () -> RushHourCanvas.screenState != 2);
    // When a save exists, -3 asks to overwrite it, and SOFT_LEFT answers yes.
    if (RushHourCanvas.screenState == -3) {
      key(Phone.SOFT_LEFT, () -> RushHourCanvas.screenState != -3);
    }
    waitFor(() -> RushHourCanvas.screenState == 10, 5000);
  }

  static void moveCursor(int code) {
    int from = RushHourCanvas.menuCursor;
    key(code, () -> RushHourCanvas.menuCursor != from);
    // The menu slides; the next key is taken only once both slide timers are 0.
    waitFor(() -> Phone.game.downTimer == 0 && Phone.game.upTimer == 0, 3000);
  }

  /** Brings the game to the main menu from wherever an earlier test left it. */
  static void mainMenu() {
    if (Phone.game == null) {
      Phone.start();
      waitFor(() -> RushHourCanvas.screenState == -2, 60000);
      key(Phone.SOFT_RIGHT, () -> RushHourCanvas.screenState != -2);
      waitFor(() -> RushHourCanvas.screenState == 1, 5000);
      key(Phone.FIRE, () -> RushHourCanvas.screenState != 1);
    }
    long end = System.currentTimeMillis() + 90000;
    while (RushHourCanvas.screenState != 2 && System.currentTimeMillis() < end) {
      int s = RushHourCanvas.screenState;
      BooleanSupplier left = () -> RushHourCanvas.screenState != s;
      if (s == 9 || s == 10 || s == -3) {
        key(Phone.SOFT_RIGHT, left);
      } else if (s == 3 && (Phone.game.pausedFlag || Phone.game.crashing)) {
        key(Phone.SOFT_LEFT, left); // a replay: skip it
      } else if (s == 3) {
        key(Phone.SOFT_RIGHT, left); // pause
      } else if (s == 7) {
        // The pause menu's quit is item 3.
        while (RushHourCanvas.menuCursor != 3) {
          moveCursor(Phone.LEFT);
        }
        key(Phone.FIRE, left); // quit
      } else if (s == 28) {
        key(Phone.SOFT_LEFT, left);
      } else if (s == 24 || s == 27 || s == 29 || s == 30 || s == 32) {
        // Fire passes briefing pages, dialogs, results and texts, calling the canvas directly.
        Phone.game.keyPressed(Phone.FIRE); // briefing pages, dialogs, results
        Phone.sleep(200);
        Phone.game.keyReleased(Phone.FIRE);
      }
      Phone.sleep(100);
    }
    waitFor(() -> RushHourCanvas.screenState == 2, 1000);
  }

  /** Holds a key until the game has acted on it (pressing again if a frame dropped it). */
  static void key(int code, BooleanSupplier done) {
    long end = System.currentTimeMillis() + 10000;
    while (!done.getAsBoolean()) {
      assertTrue("key " + code + " not taken in state " + RushHourCanvas.screenState, System.currentTimeMillis() < end);
      // A paint can clear a key given straight to the canvas. So it is pressed again every 300 ms
      // (15 x 20 ms) until done holds, or fails after 10 s.
      Phone.game.keyPressed(code);
      for (int t = 0; t < 15 && !done.getAsBoolean(); t++) {
        Phone.sleep(20);
      }
    }
    Phone.game.keyReleased(code);
  }

  static void waitFor(BooleanSupplier condition, long millis) {
    Phone.waitUntil(condition, millis);
  }
}
