import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Mode 1: the player is the rival (kind 7) and fights the racers (kind 8) through two one-screen
 * laps; the third section is the end scene, whose last page loads mode 2.
 */
public class Mode1Test {
  private static RushHourCanvas g() { return Phone.game; }

  private static int state() { return RushHourCanvas.screenState; }

  private static void press(int key) {
    Phone.hold(key, 120);
    Phone.sleep(60);
  }

  /** To the main menu from start-up or wherever an earlier test left the game. */
  private static void toMenu() {
    Phone.start();
    long end = System.currentTimeMillis() + 40000;
    while (state() != 2 && System.currentTimeMillis() < end) {
      int s = state();
      if (s == -2 || s == 3 || s == 22 || s == 23) {
        press(Phone.SOFT_RIGHT); // sound off; pause; menu
      } else if (s == 1 || s == 27) {
        press(Phone.FIRE);
      } else if (s == 7) {
        press(Phone.LEFT); // pause cursor wraps to the last item, quit
        Phone.sleep(400);
        press(Phone.FIRE);
      } else if (s == 28) {
        press(Phone.SOFT_LEFT);
      } else {
        Phone.sleep(100);
      }
    }
    Phone.waitForState(2, 1000);
  }

  /** Continue from a save at menuChoice (the statics a save holds), as chosen in the main menu. */
  private static void continueFrom(int choice) {
    toMenu();
    RushHourCanvas.menuChoice = choice;
    g().progressData[1] = 5; // progress as saved in the stunt before: mode 5, 300 s left, lap 0
    g().progressData[4] = 300;
    g().progressData[7] = 0;
    Phone.sleep(200);
    while (g().menuCursor != 0) { // item 0 is Continue
      press(Phone.LEFT);
      Phone.sleep(300);
    }
    press(Phone.FIRE);
    Phone.waitForState(3, 20000);
  }

  /** The racer now in play (spawned, not beaten), or null. */
  private static Sprite racer() {
    for (Sprite s : RushHourCanvas.sprites) {
      if (s.kind == 8 && s.state != -1 && s.state != 3 && s.state != 14 && s.posX > -200 << 8) {
        return s;
      }
    }
    return null;
  }

  /**
   * Plays the lap with the keys until it ends (or until stop): keeps the rival mid-screen so
   * racers come into view and reach (an enemy within 10 px of the screen edge cannot be hit),
   * faces the racer and strikes when it is within 33 px. Each strike seen must take 20.
   */
  private static void fight(java.util.function.BooleanSupplier stop) {
    Sprite r = RushHourCanvas.rival;
    int lap = g().lapCount;
    long end = System.currentTimeMillis() + 45000;
    Sprite last = null;
    int lastHealth = 0;
    while (state() == 3 && g().lapCount == lap && !stop.getAsBoolean()) {
      assertTrue("lap " + lap + " not over in time", System.currentTimeMillis() < end);
      Sprite t = racer();
      if (t != null && t == last && t.health < lastHealth) {
        assertEquals("a strike takes 20", lastHealth - 20, t.health);
      }
      last = t;
      lastHealth = t == null ? 0 : t.health;
      if (r.state != 0) {
        Phone.sleep(10);
        continue;
      }
      if (g().racersExhausted || t == null) {
        Phone.hold(Phone.RIGHT, 40);
        continue;
      }
      int cam = g().engine.cameraX, mid = g().engine.minX + 64, x = r.posX >> 8, tx = t.posX >> 8, d = tx - x;
      boolean inView = tx >= cam + 12 && tx <= cam + 116;
      if ((!inView || Math.abs(d) > 40) && Math.abs(x - mid) > 12) {
        Phone.hold(x < mid ? Phone.RIGHT : Phone.LEFT, 40);
      } else if ((d > 0) != r.facingRight) {
        Phone.hold(d > 0 ? Phone.RIGHT : Phone.LEFT, 40);
      } else if (inView && Math.abs(d) <= 33 && t.state != 2 && t.state != 6) {
        Phone.hold(Phone.FIRE, 40);
      } else {
        Phone.sleep(10);
      }
    }
  }

  /** The job: from stunt 1's results through the briefing, both laps and the end scene to mode 2. */
  @Test
  public void storyRunWinsBothLapsAndTheEndSceneLoadsMode2() {
    continueFrom(2); // a save at stunt 1
    Phone.waitUntil(() -> RushHourCanvas.player.state == 9, 10000);
    Phone.sleep(300);
    press(Phone.FIRE); // run, slide, jump cleanly
    Phone.waitUntil(() -> RushHourCanvas.player.state == 19 && (RushHourCanvas.objectData[RushHourCanvas.activeObstacleIndex][2]
        >> 8) - (RushHourCanvas.player.posX >> 8) <= 106, 10000);
    press(Phone.FIRE);
    Phone.waitUntil(() -> {
      if (state() == 27) {
        press(Phone.FIRE); // the remark on the landing
      } else if (state() == 3 && g().pausedFlag) {
        press(Phone.SOFT_LEFT); // skip the replay
      }
      return state() == 29;
    }, 40000);
    Phone.sleep(100);
    int score = g().score;
    press(Phone.SOFT_LEFT);
    Phone.waitForState(24, 20000);
    assertEquals(1, RushHourCanvas.gameMode);
    assertEquals(3, RushHourCanvas.menuChoice);
    for (int page = 0; page < 3; page++) { // briefing, texts 65..67
      assertEquals(page, g().stateTimer);
      assertFalse(g().getText(65 + page).isEmpty());
      press(Phone.FIRE);
    }
    Phone.waitForState(3, 2000);
    assertEquals(100, RushHourCanvas.rival.health); // the HUD bar
    assertEquals(score, g().score);
    int time = g().remainingTime;
    fight(() -> false);
    assertEquals(1, g().lapCount);
    fight(() -> false);
    assertEquals(2, g().lapCount);
    assertTrue("timer runs", g().remainingTime < time);

    // End scene (state 24, section 2): text 68, the rival walks onto the bonus, 69, 70.
    assertEquals(24, state());
    Phone.waitUntil(() -> g().stateTimer == 1 && g().letterboxHeight <= 0, 5000); // bars open
    press(Phone.FIRE);
    Phone.waitUntil(() -> g().stateTimer == 3, 15000);
    assertEquals(15, RushHourCanvas.rival.state);
    assertEquals(RushHourCanvas.bonus.posX, RushHourCanvas.rival.posX);
    press(Phone.FIRE);
    Phone.waitUntil(() -> g().stateTimer == 4, 1000);
    press(Phone.SOFT_LEFT);
    assertEquals(16, state());
    assertEquals(2, RushHourCanvas.gameMode);
    assertEquals(4, RushHourCanvas.menuChoice);
    Phone.waitUntil(() -> state() == 3 || state() == 27, 20000); // mode 2 plays (its tutorial)
    assertNotNull(RushHourCanvas.player);
    assertEquals(0, g().lapCount);
  }

  /** Loss: racers strike 5 at a time until the rival falls; 22 offers a retry or the menu. */
  @Test
  public void beatenRivalGetsTheRetryQuestion() {
    continueFrom(3);
    Sprite r = RushHourCanvas.rival;
    for (int retry = 0; retry < 2; retry++) {
      int attempts = g().attempts;
      int lastHealth = r.health;
      assertEquals(100, lastHealth);
      while (state() == 3) { // no keys: the racers win
        if (r.health < lastHealth) {
          assertEquals("a racer's strike takes 5", lastHealth - 5, r.health);
          lastHealth = r.health;
        }
        Phone.sleep(5);
      }
      assertTrue(r.health <= 0);
      assertEquals(11, r.state);
      Phone.waitForState(22, 1000);
      assertEquals(120, RushHourCanvas.cutsceneIndex);
      if (retry == 0) {
        press(Phone.SOFT_LEFT); // retry: the mode reloads at the same lap
        Phone.waitForState(3, 20000);
        r = RushHourCanvas.rival;
        assertEquals(1, RushHourCanvas.gameMode);
        assertEquals(0, g().lapCount);
        assertEquals(attempts + 1, g().attempts);
      } else {
        press(Phone.SOFT_RIGHT);
        Phone.waitForState(2, 2000);
      }
    }
  }

  /** Lanes, and the lap end: only with every racer beaten and the rival at the section end. */
  @Test
  public void lapEndsOnlyWhenRacersAreBeatenAndTheSectionEndIsReached() {
    continueFrom(3);
    Sprite r = RushHourCanvas.rival;
    assertEquals(136, r.posY >> 8); // lane 1; down is refused there
    press(Phone.DOWN);
    Phone.sleep(300);
    assertEquals(136, r.posY >> 8);
    press(Phone.UP);
    Phone.waitUntil(() -> r.state == 0 && r.posY >> 8 == 120, 2000);
    press('8');
    Phone.waitUntil(() -> r.state == 0 && r.posY >> 8 == 136, 2000);

    // Racer 1 enters 128 px away or more as racer 0 falls; the rival runs right before it arrives:
    // the section end stops it and, with a racer left, the lap goes on.
    fight(() -> RushHourCanvas.spawnIndex == 2);
    Phone.waitUntil(() -> {
      Phone.hold(Phone.RIGHT, 40);
      assertTrue(r.posX >> 8 <= g().engine.sectionEnd - 15);
      return r.posX >> 8 == g().engine.sectionEnd - 15;
    }, 3000);
    assertEquals(0, g().lapCount);
    assertEquals(0, g().fadeTimer);
    assertFalse(g().racersExhausted);

    // Both racers beaten (5 strikes of 20 each): the lap goes on until the rival walks to the end.
    fight(() -> g().racersExhausted);
    Phone.sleep(1000);
    assertEquals(0, g().lapCount);
    assertTrue(r.posX >> 8 < g().engine.sectionEnd - 17);
    fight(() -> false);
    assertEquals(1, g().lapCount);
    assertEquals(1, g().progressData[7]); // saved
    assertEquals(128, g().engine.minX);
    assertEquals(256, g().engine.sectionEnd);
    assertEquals(128 + 28, r.posX >> 8);
    assertFalse(g().racersExhausted);
  }
}
