import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;
import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Mode 4 (the tower; mode 3 is played as it): fighters, checkpoints that open lifts, rides up the
 * stages, the boss, results, name entry, table. Each test continues from a save it arranges.
 */
public class Mode4Test {
  /** The px the player may stand in, per raceFlag (isOffMap's columns 2-95, 10-86, 10-86, 17-78, 26-70). */
  static final int[][] FLOOR = {{16, 767}, {80, 695}, {80, 695}, {136, 631}, {208, 567}};

  /**
   * From chapter 3's stunt save to the table: the four stages, the boss, the results and name
   * entry, each step checked on the live game state.
   */
  @Test
  public void storyClimbsTheTowerBeatsTheBossAndEntersTheTable() throws Exception {
    toMenu();
    RushHourCanvas.menuChoice = 7; // a save at chapter 3's stunt: its clean landing leads to mode 4
    Phone.press(Phone.FIRE);
    Phone.waitUntil(() -> RushHourCanvas.screenState == 3 && RushHourCanvas.player.state == 9, 30000);
    Phone.sleep(300);
    Phone.press(Phone.FIRE); // run, slide, and jump 90..106 px before the obstacle
    // The slide (state 19) is awaited until the obstacle is at most 114 px ahead. That is 106 px
    // for a clean landing plus the 8 px slide step, as StuntTest.jump waits.
    Phone.waitUntil(() -> RushHourCanvas.player.state == 19
        && (RushHourCanvas.objectData[RushHourCanvas.activeObstacleIndex][2] >> 8) - px(RushHourCanvas.player) <= 114, 5000);
    Phone.press(Phone.FIRE);
    // Up to 60 s for the landing, the replay and the results to reach the briefing (24). Only
    // dialogs and results need fire; the rest passes alone.
    for (long end = System.currentTimeMillis() + 60000; RushHourCanvas.screenState != 24 && System.currentTimeMillis() < end; ) {
      Phone.sleep(300);
      if (RushHourCanvas.screenState == 27 || RushHourCanvas.screenState == 29) Phone.press(Phone.FIRE); // remark, results
    }
    Phone.waitForState(24, 1000);
    assertEquals(4, RushHourCanvas.gameMode);
    // The score before mode 4. The boss's defeat must add exactly 1000 plus the time bonus to it.
    int score = Phone.game.score;
    for (int page = 0; page < 3; page++) { // the briefing: texts 77 + page
      // stateTimer counts the briefing pages from 0.
      assertEquals(page, Phone.game.stateTimer);
      Phone.press(Phone.FIRE);
    }
    Phone.waitForState(3, 3000);
    assertEquals(0, RushHourCanvas.raceFlag);
    // Stages 0, 2, 1, 3: the fighter, the checkpoint text, the two lifts it opens, the stage after.
    int[][] plan = {{10, 82, 1, 5, 2}, {12, 83, 6, 4, 1}, {11, 82, 3, 7, 3}, {13, 84, 2, 2, 4}};
    for (int[] s : plan) {
      assertEquals(1, RushHourCanvas.objectData[s[2]][6]);
      fight(sp(s[0]));
      assertEquals(-1, sp(s[0]).state); // beaten the third time
      dialogs(s[1]);
      // Both lifts read 0: the checkpoint opened them.
      assertEquals(0, RushHourCanvas.objectData[s[2]][6] + RushHourCanvas.objectData[s[3]][6]);
      ride(s[2]);
      assertEquals(s[4], RushHourCanvas.raceFlag);
      // progressData[7] is the stage, as continueAt writes it.
      assertEquals(s[4], savedProgress(7)); // the ride saved the stage
    }
    dialogs(91, 92);
    fight(RushHourCanvas.boss);
    Phone.waitForState(25, 10000);
    assertEquals(5, RushHourCanvas.gameMode);
    assertTrue(Phone.game.bonusLapPending);
    assertTrue(Phone.game.remainingTime < 300 && Phone.game.timeBonus > 0);
    // score is raised here, so the table check below sees the final score.
    assertEquals(score += 1000 + Phone.game.timeBonus, Phone.game.score);
    Phone.press(Phone.FIRE); // the story ends: a ranking score goes to name entry
    Phone.waitForState(26, 3000);
    assertEquals(-1, RushHourCanvas.menuChoice);
    for (int k : new int[] {Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.DOWN, Phone.FIRE}) {
      Phone.press(k); // "AB" (the first press shows the blank)
    }
    Phone.waitForState(13, 3000);
    // Names are padded to five characters. A name not found gives index -1, and the lookup throws.
    assertEquals(score, RushHourCanvas.highScores[Arrays.asList(RushHourCanvas.highScoreNames).indexOf("AB   ")]);
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitForState(2, 3000);
  }

  @Test
  public void bossTakesFourAHitSpecialsCostEnergyAndLossesAskRetry() {
    // Stage 4 at x 384 px, near the middle (387) of its floor, 208..567.
    continueAt(6, 4, 384, 176); // menuChoice 6 loads mode 3, which is played as mode 4
    dialogs(91, 92);
    Sprite boss = RushHourCanvas.boss;
    Sprite p = RushHourCanvas.player;
    fightUntil(boss, true, () -> boss.health < 100);
    // One blow takes 4 of the boss's 100.
    assertEquals(96, boss.health);
    for (int[] special : new int[][] {{'7', 52}, {'9', 53}}) { // each costs 20 energy
      for (int i = 0; i < 5 && p.state != special[1]; i++) { // pressed again if the boss knocks first
        Phone.waitUntil(() -> p.state == 9, 5000);
        int energy = Phone.game.energy;
        display().keyPressed(special[0]);
        Phone.waitUntil(() -> p.state != 9, 1000);
        // If the boss knocks first, the state is not the special and nothing was spent, so nothing
        // is checked.
        assertTrue(p.state != special[1] || energy - Phone.game.energy >= 17); // less a tick's refill
        display().keyReleased(special[0]);
      }
      assertEquals(special[1], p.state);
    }
    // With hit false the player only turns and hops, never fires.
    fightUntil(boss, false, () -> RushHourCanvas.screenState != 3); // no blows back: the boss wins
    assertTrue(p.health <= 0);
    Phone.waitForState(22, 1000); // the boss lives: the retry question
    int attempts = Phone.game.attempts;
    Phone.press(Phone.SOFT_LEFT); // retry: the saved stage again, one more attempt
    Phone.waitForState(3, 20000);
    // The retry reloads stage 4 and restores both healths to 100.
    assertArrayEquals(new int[] {4, 4, attempts + 1, 100, 100}, new int[] {RushHourCanvas.gameMode, RushHourCanvas.raceFlag,
        Phone.game.attempts, RushHourCanvas.player.health, RushHourCanvas.boss.health});
    dialogs(91, 92);
    // Stands at 527..557 px facing right, so the hop ends at 583..613 px, past the floor's last
    // px, 567.
    walkTo(FLOOR[4][1] - 40, FLOOR[4][1] - 10, true);
    Phone.press(Phone.UP); // hop 56 px, off the top floor's right end
    Phone.waitForState(22, 5000);
    assertEquals(-1, RushHourCanvas.player.state); // the fall (61) played out
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitForState(2, 3000);
    // FLOOR is isOffMap's columns at 8 px each: column 26 starts at 208 px, and column 70 ends at
    // 70 * 8 + 7 = 567.
    for (byte stage = 0; stage < 5; stage++) { // isOffMap, at the menu: each stage's first and last px
      RushHourCanvas.raceFlag = stage; // (ends at 4, as it was)
      int[] f = FLOOR[stage];
      // Positions are in 1/256 px, hence px << 8.
      assertArrayEquals(new boolean[] {true, false, false, true}, new boolean[] {offMap(f[0] - 1), offMap(f[0]), offMap(f[1]), offMap(f[1] + 1)});
    }
  }

  @Test
  public void liftsRideOnlyWhenOpenAndCheckpointsOpenThem() throws Exception {
    // Stage 0 at 120, 704 px, with fighters 0 and 2 already beaten.
    continueAt(8, 0, 120, 704, 0, 2);
    Phone.press('7'); // specials are for the boss fight only
    assertEquals(9, RushHourCanvas.player.state);
    atTower(1);
    Phone.press('0'); // locked: nothing happens
    Phone.sleep(300);
    assertEquals(0, RushHourCanvas.raceFlag);
    assertEquals(9, RushHourCanvas.player.state);
    // Moving the start time back makes the game count that much more play at once.
    RushHourCanvas.startedAtMillis -= 2000000L; // 2,000,000 ms of play pass: the checkpoint
    dialogs(82);
    // Lifts 1 and 5 open; the others stay shut.
    assertArrayEquals(new int[] {0, 1, 1, 1, 0, 1, 1}, towerLocks());
    RushHourCanvas.startedAtMillis -= 2000000L; // it fires once until a ride re-arms it
    Phone.sleep(300);
    assertEquals(3, RushHourCanvas.screenState);
    ride(1); // destination 4: the first floor (264, 528) as stage 2, out at lift 5
    assertArrayEquals(new int[] {2, 264, 528}, where());
    ride(5); // destination 0: the ground (200, 704), stage 0, out at lift 1
    assertArrayEquals(new int[] {0, 200, 704}, where());
    assertEquals(0, savedProgress(7));
    RushHourCanvas.startedAtMillis -= 2000000L; // stage 2's lift is still shut: a hint, no unlock
    dialogs(89);
    assertArrayEquals(new int[] {0, 1, 1, 1, 0, 1, 1}, towerLocks());
  }

  /**
   * objectData[entry][1] is the entry's index into sprites.
   */
  static Sprite sp(int entry) { return RushHourCanvas.sprites[RushHourCanvas.objectData[entry][1]]; }
  /**
   * posX keeps 8 fraction bits: 384 px is 98304.
   */
  static int px(Sprite s) { return s.posX >> 8; }
  static boolean offMap(int px) { return RushHourCanvas.player.isOffMap(px << 8); }
  static int[] towerLocks() { return IntStream.rangeClosed(1, 7).map(i -> RushHourCanvas.objectData[i][6]).toArray(); }
  static DisplayAccess display() { return MIDletBridge.getMIDletAccess(Phone.midlet).getDisplayAccess(); }
  /** raceFlag and the player's x and y (px) */
  static int[] where() { return new int[] {RushHourCanvas.raceFlag, px(RushHourCanvas.player), RushHourCanvas.player.posY >> 8}; }

  /** To the main menu with the cursor on its first item, from wherever an earlier test stopped. */
  static void toMenu() {
    // Only the first test in the JVM starts the MIDlet; later ones find it running.
    if (Phone.game == null) Phone.toMainMenu(false);
    // At most 20 steps of 300 ms. Play is paused and quit, and the retry question and the table
    // are left with SOFT_RIGHT. Anything else is passed with fire.
    for (int i = 0; i < 20 && RushHourCanvas.screenState != 2; i++, Phone.sleep(300)) {
      int s = RushHourCanvas.screenState;
      if (s == 3) {
        pauseToMenu();
      } else {
        Phone.press(s == 22 || s == 13 ? Phone.SOFT_RIGHT : Phone.FIRE); // retry question, table: back
      }
    }
    Phone.waitForState(2, 5000);
    // Up to 9 LEFT presses bring the menu's cursor to item 0.
    for (int i = 0; i < 9 && RushHourCanvas.menuCursor != 0; i++) {
      Phone.press(Phone.LEFT);
      Phone.sleep(300); // the menu slides
    }
  }

  /** Pause, its last item (quit), yes. */
  static void pauseToMenu() {
    // Each step is a key, then the state it must reach: the pause menu (7), LEFT to its last item,
    // the quit question (28), then the main menu (2).
    for (int[] step : new int[][] {{Phone.SOFT_RIGHT, 7}, {Phone.LEFT, 7}, {Phone.FIRE, 28}, {Phone.SOFT_LEFT, 2}}) {
      Phone.press(step[0]);
      Phone.sleep(200);
      Phone.waitForState(step[1], 3000);
    }
  }

  /** Continue (menuChoice 8, or 6: mode 3) from a mode-4 save: stage, player px, lifts locked, fighters beaten. */
  static void continueAt(int choice, int stage, int x, int y, int... beaten) {
    toMenu();
    int[] progress = Phone.game.progressData;
    // The 19 ints: [1] the mode (4), [5] and [6] x and y in 1/256 px, [7] the stage, [8..14] 1 for
    // each lift shut, [15..18] 0 for each fighter still standing.
    System.arraycopy(new int[] {0, 4, 0, 0, 300, x << 8, y << 8, stage, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0}, 0, progress, 0, 19);
    // -1 marks fighter b beaten; sp(...).state reads -1 once a fighter is.
    for (int b : beaten) progress[15 + b] = -1; // racer b is the fighter of stage b
    RushHourCanvas.menuChoice = choice;
    Phone.press(Phone.FIRE);
    Phone.waitForState(3, 20000);
    assertArrayEquals(new int[] {4, stage}, new int[] {RushHourCanvas.gameMode, RushHourCanvas.raceFlag});
  }

  /** progressData[i] as the record store holds it (the last 19 ints of record 1). */
  static int savedProgress(int i) throws Exception {
    RecordStore store = RecordStore.openRecordStore("RushHour06", false);
    byte[] r = store.getRecord(1);
    store.closeRecordStore();
    // The record ends with the 19 ints, 4 big-endian bytes each, 76 bytes in all. So index 7
    // starts 48 bytes before the end.
    return ByteBuffer.wrap(r).getInt(r.length - 76 + 4 * i);
  }

  /** Waits for each dialog text in turn and closes it with fire. */
  static void dialogs(int... texts) {
    for (int text : texts) {
      Phone.waitUntil(() -> RushHourCanvas.screenState == 27 && RushHourCanvas.cutsceneIndex == text, 10000);
      Phone.sleep(150);
      Phone.press(Phone.FIRE);
      // Waits for the dialog to close, so that a following text with the same index is not taken
      // for this one.
      Phone.waitUntil(() -> RushHourCanvas.screenState != 27 || RushHourCanvas.cutsceneIndex != text, 3000);
    }
  }


  /** Walks until the player stands still in [lo, hi] px facing the given way. */
  static void walkTo(int lo, int hi, boolean right) {
    Sprite p = RushHourCanvas.player;
    long end = System.currentTimeMillis() + 20000;
    // Stops as soon as play (state 3) is left.
    while ((px(p) < lo || px(p) > hi || p.facingRight != right || p.state != 9) && RushHourCanvas.screenState == 3) {
      assertTrue("walk to " + lo, System.currentTimeMillis() < end);
      int far = Math.max(lo - px(p), px(p) - hi);
      if (p.state != 9) {
        Phone.sleep(20);
      } else {
        // Away from the range it takes 300 ms strides when more than 60 px off, and 30 ms steps
        // when near. Inside the range, a 30 ms tap turns the player the given way.
        Phone.hold(far > 0 ? (px(p) < lo ? Phone.RIGHT : Phone.LEFT) : right ? Phone.RIGHT : Phone.LEFT, far > 60 ? 300 : 30);
        Phone.sleep(40);
      }
    }
  }

  /** Stands facing the lift, close enough for its prompt (it claims towerIndex). */
  static void atTower(int entry) {
    walkTo(px(sp(entry)) - 30, px(sp(entry)) - 5, true);
    // The prompt claims towerIndex only within reach, and ride relies on it.
    Phone.waitUntil(() -> RushHourCanvas.towerIndex == entry, 2000);
  }

  /** Rides the lift with '0' and waits until the player steps out at the arrival lift (destination + 1). */
  static void ride(int entry) {
    atTower(entry);
    // The arrival lift is the entry after the destination in objectData[entry][4].
    int arrival = RushHourCanvas.objectData[entry][4] + 1;
    Phone.press('0');
    Phone.waitUntil(() -> RushHourCanvas.towerIndex == arrival, 10000);
    Phone.waitUntil(() -> RushHourCanvas.screenState == 3 && RushHourCanvas.player.state == 9, 10000);
  }

  static void fight(Sprite f) {
    // Ends when the fighter reads -1 or 18, or when play ends.
    fightUntil(f, true, () -> f.state == -1 || f.state == 18 || RushHourCanvas.screenState != 3);
  }

  /** Fights as a player would: hops away from the floor's ends, faces the enemy, closes in and hits fire (if hit). */
  static void fightUntil(Sprite f, boolean hit, BooleanSupplier done) {
    Sprite p = RushHourCanvas.player;
    long end = System.currentTimeMillis() + 60000;
    while (!done.getAsBoolean()) {
      assertTrue("fight", System.currentTimeMillis() < end);
      int dx = px(f) - px(p);
      // For stage 4, mid is 387 and the end margin is 99. Outside 288..486 px the player first
      // hops back.
      int mid = (FLOOR[RushHourCanvas.raceFlag][0] + FLOOR[RushHourCanvas.raceFlag][1]) / 2;
      // Acts only from states 9, 40 and 20; in any other state a move is still playing out.
      if (p.state != 9 && p.state != 40 && p.state != 20) {
        Phone.sleep(10);
      } else if (Math.abs(px(p) - mid) > mid - FLOOR[RushHourCanvas.raceFlag][0] - 80) { // near an end
        // Facing away from the middle, the player turns to it; facing it, the player hops (UP).
        Phone.hold(p.facingRight != px(p) < mid ? (px(p) < mid ? Phone.RIGHT : Phone.LEFT) : Phone.UP, 30); // hop back
      } else if (p.facingRight != dx > 0 || hit) {
        // Turns to the enemy and walks until within 30 px, then hits; without hit it only turns.
        Phone.hold(p.facingRight != dx > 0 || Math.abs(dx) > 30 ? (dx > 0 ? Phone.RIGHT : Phone.LEFT) : Phone.FIRE, 30);
      } else {
        Phone.sleep(10);
      }
    }
  }
}
