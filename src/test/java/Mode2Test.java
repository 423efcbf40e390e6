import static org.junit.Assert.*;

import java.util.*;
import org.junit.Test;

/**
 * Mode 2 (map /1, the player is kind 0): laps 0 and 1 are a scripted tutorial, laps 2-5 are
 * fought against the racers with the section objects, lap 6 is the bucket fight against the
 * launcher, whose defeat leads through the results (25) to stunt 2.
 */
public class Mode2Test {
  private static RushHourCanvas g() {
    return Phone.game;
  }

  private static int state() {
    return RushHourCanvas.screenState;
  }

  private static Sprite sprite(int entry) {
    return RushHourCanvas.sprites[RushHourCanvas.objectData[entry][1]];
  }

  private static int px(Sprite s) { // fixed point to pixels
    return s.posX >> 8;
  }

  private static void hold(int key, long millis) {
    Phone.hold(key, millis);
    Phone.sleep(40);
  }

  /** To the main menu from wherever an earlier test left the game (play, pause, retry, stunt 2). */
  private static void toMenu() {
    if (g() == null) {
      Phone.toMainMenu(false);
      return;
    }
    long end = System.currentTimeMillis() + 40000;
    while (state() != 2 && System.currentTimeMillis() < end) {
      int s = state();
      if (s == 3 && g().pausedFlag || s == 25 || s == 32 || s == 30 || s == 28) {
        Phone.press(Phone.SOFT_LEFT); // results, stunt 2's texts and demonstration; quit confirmed
      } else if (s == 3 || s == 22) {
        Phone.press(Phone.SOFT_RIGHT);
      } else if (s == 27) {
        Phone.press(Phone.FIRE);
      } else if (s == 7) {
        Phone.press(Phone.LEFT); // the pause cursor wraps to its last item, quit
        Phone.sleep(400);
        Phone.press(Phone.FIRE);
      } else {
        Phone.sleep(100);
      }
    }
    Phone.waitForState(2, 1000);
  }

  /**
   * Continue with the statics a save holds at this lap: lap 0 from the save written when mode 1's
   * end scene loads mode 2 (saved mode 1: the lap is not kept), later laps from a lap change.
   */
  private static void continueAt(int lap) {
    toMenu();
    RushHourCanvas.menuChoice = 4;
    int[] p = g().progressData;
    p[1] = lap == 0 ? 1 : 2; // saved mode
    p[2] = p[3] = 0; // score, attempts
    p[4] = 300; // seconds left
    p[5] = new int[] {0, 0, 0, 256, 640, 896, 896}[lap] + 20 << 8; // section start + 20 px
    p[6] = 136 << 8; // lane 1
    p[7] = lap;
    p[8] = 1;
    Phone.sleep(200);
    while (RushHourCanvas.menuCursor != 0) { // item 0 is Continue
      Phone.press(Phone.LEFT);
      Phone.sleep(300);
    }
    Phone.press(Phone.FIRE);
    Phone.waitUntil(() -> state() == 3 || state() == 27, 20000);
    assertEquals(2, RushHourCanvas.gameMode);
    assertEquals(lap, g().lapCount);
    Phone.sleep(300); // the first frame of play clears the keys
    if (lap == 6 && state() == 27) { // lap 6 opens with dialog 85, once a run
      assertEquals(85, RushHourCanvas.cutsceneIndex);
      Phone.press(Phone.FIRE);
      Phone.waitForState(3, 2000);
    }
  }

  /** The racer in play (spawned, not beaten), or null. */
  private static Sprite racer() {
    for (int i = 0; i < RushHourCanvas.racerCount; i++) {
      Sprite s = sprite(RushHourCanvas.racerIndices[i]);
      if (s.state != -1 && s.state != 3 && s.state != 12 && s.state != 14 && s.posX > 0) {
        return s;
      }
    }
    return null;
  }

  /**
   * Lap 6: waits for the next bucket and holds fire while it is `from`..`to` px away, until it is
   * caught or strikes; returns its state then (4 or 5 caught, -1 struck).
   */
  private static int nextBucket(int from, int to) {
    Sprite b = sprite(RushHourCanvas.projectileIndex);
    Phone.waitUntil(() -> b.state == 1 || b.state == 2, 10000);
    while (b.state == 1 || b.state == 2) {
      int d = px(b) - px(RushHourCanvas.player);
      if (d >= from && d <= to && g().keyBits == 0) {
        g().keyPressed(Phone.FIRE);
      } else if (d < from) {
        g().keyReleased(Phone.FIRE);
      }
      Phone.sleep(2);
    }
    int result = b.state;
    g().keyReleased(Phone.FIRE);
    Phone.waitUntil(() -> b.state == -1 || state() != 3, 5000); // back at the launcher
    return result;
  }

  /** The job, first part: the two tutorial laps run through with fire at their dialogs. */
  @Test
  public void tutorialLapsRunThroughWithFireAtTheDialogs() {
    continueAt(0);
    List<Integer> dialogs = new ArrayList<>();
    List<Integer> waits = Arrays.asList(39, 40, 110, 111, 38, 98, 99); // the script's wait steps
    long end = System.currentTimeMillis() + 60000;
    while (g().lapCount < 2) {
      assertTrue("tutorial stuck at step " + g().stepCounter, System.currentTimeMillis() < end);
      if (state() == 27) {
        if (dialogs.isEmpty() || dialogs.get(dialogs.size() - 1) != RushHourCanvas.cutsceneIndex) {
          dialogs.add(RushHourCanvas.cutsceneIndex);
        }
        Phone.sleep(100); // its first frame clears the keys
        Phone.press(Phone.FIRE);
      } else if (state() == 3 && waits.contains(g().stepCounter)) {
        Phone.press(Phone.FIRE); // one pressed during the script's sleep goes to the player: again
        Phone.sleep(100);
      } else {
        Phone.sleep(20);
      }
    }
    assertEquals(Arrays.asList(128, 129, 130, 131), dialogs);
    assertEquals(2, g().progressData[7]); // saved at the lap change
    assertEquals(256, g().engine.sectionEnd);
    assertEquals(20, px(RushHourCanvas.player));
  }

  /**
   * Laps 2-5 (lap 2 here): the spear, thrown from lane 0, beats a racer and sends its rack along;
   * the others are fought with the keys; the lap ends at the section end, only once every racer is
   * beaten, and the next lap starts, saved.
   */
  @Test
  public void racersAndObjectsBeatenThenTheLapEndsAtTheSectionEnd() {
    continueAt(2);
    Sprite p = RushHourCanvas.player;
    Phone.press(Phone.UP); // spears fly at lane 0's height
    Phone.waitUntil(() -> p.level == 0 && p.state == 9, 2000);
    while (RushHourCanvas.spearIndex < 0) { // up to the spear, until it is claimed
      hold(Phone.RIGHT, 30);
      Phone.waitUntil(() -> p.state == 9, 2000);
    }
    int spear = RushHourCanvas.spearIndex;
    Sprite first = sprite(RushHourCanvas.racerIndices[0]);
    // Thrown once the racer comes in front of the player, at the spear's height and within reach.
    // A press that comes while the player is being hit is not a throw: the player presses again.
    for (int i = 0; i < 5 && sprite(spear).state == 0; i++) {
      Phone.waitUntil(() -> px(first) > px(p) && px(first) < px(sprite(spear)) + 80
          && Math.abs(first.posY - sprite(spear).posY) <= 2560 && first.state != 3 && p.state == 9, 20000);
      Phone.press(Phone.FIRE);
    }
    Phone.waitUntil(() -> first.state == 3, 5000); // struck by the spear in flight
    assertNotEquals(0, sprite(spear + 1).state); // the rack went too (entry spear + 1)

    // The others: while any stands the lap goes on, and the section end holds the player 15 px
    // short of it (inside the 17 px of the lap end).
    int end = g().engine.sectionEnd;
    long until = System.currentTimeMillis() + 60000;
    while (!g().racersExhausted) {
      assertTrue("racers not beaten in time", System.currentTimeMillis() < until);
      assertEquals(2, g().lapCount);
      assertTrue(px(p) <= end - 15);
      Sprite r = racer();
      if (p.state != 9 && p.state != 40 && p.state != 20 || r == null) {
        Phone.sleep(5);
      } else if (px(r) < px(p) - 40 && px(p) < end - 15) {
        hold(Phone.RIGHT, 60); // a racer from behind: on to the end meanwhile
      } else if ((px(r) > px(p)) != p.facingRight) {
        Phone.press(px(r) > px(p) ? Phone.RIGHT : Phone.LEFT);
      } else if (Math.abs(px(r) - px(p)) <= 34) {
        Phone.press(Phone.FIRE);
      } else {
        Phone.sleep(5);
      }
    }
    // All beaten: the lap ends once the player is within 17 px of the section end.
    Phone.waitUntil(() -> p.state == 9, 3000);
    if (px(p) < end - 17) {
      Phone.sleep(500);
      assertEquals(2, g().lapCount);
    }
    while (g().lapCount == 2) {
      assertTrue("lap 2 not over in time", System.currentTimeMillis() < until);
      hold(Phone.RIGHT, 100);
    }
    assertEquals(3, g().progressData[7]);
    assertEquals(256, g().engine.minX);
    assertEquals(640, g().engine.sectionEnd);
    assertEquals(276, px(p));
  }

  /** The job, second part: lap 6 won by ten catches; the results (25) go on to stunt 2. */
  @Test
  public void bucketFightWonThroughTheResultsToStuntTwo() {
    continueAt(6);
    Sprite launcher = sprite(RushHourCanvas.launcherIndex);
    while (launcher.health > 0) {
      nextBucket(25, 55);
    }
    Phone.waitForState(25, 2000);
    assertEquals(3, RushHourCanvas.gameMode);
    assertEquals(-100, g().penalty); // one attempt: the Continue
    assertTrue(g().timeBonus > 0);
    assertEquals(1000 + g().timeBonus - 100, g().score);
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitForState(32, 20000); // stunt 2's instructions
    assertEquals(5, RushHourCanvas.gameMode);
    assertEquals(2, g().subLevel);
    assertEquals(5, RushHourCanvas.menuChoice);
    assertEquals(-100, g().pendingAction);
  }

  /**
   * Catch rules: none before the first strike, none outside 25..55 px; a return costs 10. Under 5
   * health buckets still come.
   */
  @Test
  public void bucketIsCaughtOnlyInTheWindowAndItsReturnCostsTheLauncherTen() {
    continueAt(6);
    Sprite launcher = sprite(RushHourCanvas.launcherIndex);
    if (g().hitCount == 0) { // the first bucket of a run strikes whatever (hitCount is never reset)
      assertEquals(-1, nextBucket(25, 55));
      assertEquals(95, RushHourCanvas.player.health);
    }
    int health = RushHourCanvas.player.health;
    assertEquals(-1, nextBucket(60, 90)); // fire let go before the window: no catch
    assertEquals(health - 5, RushHourCanvas.player.health);
    assertEquals(100, launcher.health);
    assertEquals(4, nextBucket(25, 55)); // caught (player state 47) and sent back
    assertEquals(90, launcher.health);
    assertEquals(health - 5, RushHourCanvas.player.health);
    RushHourCanvas.player.health = 4; // under 5 the launcher throws every tick
    assertEquals(-1, nextBucket(60, 90));
    Phone.waitForState(22, 5000);
  }

  /** Loss: buckets strike 5 each; at 0 the player falls (55) to 22, and retry reloads lap 6. */
  @Test
  public void uncaughtBucketsBeatThePlayerAndRetryRestartsTheLap() {
    continueAt(6);
    Sprite p = RushHourCanvas.player;
    int last = 100;
    assertEquals(last, p.health);
    while (state() == 3) {
      if (p.health < last) {
        assertEquals(last - 5, p.health);
        last = p.health;
      }
      Phone.sleep(2);
    }
    Phone.waitForState(22, 1000);
    assertEquals(0, p.health);
    assertEquals(55, p.state);
    int attempts = g().attempts;
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitForState(3, 20000);
    assertEquals(6, g().lapCount);
    assertEquals(attempts + 1, g().attempts);
    assertEquals(100, RushHourCanvas.player.health);
    assertEquals(100, sprite(RushHourCanvas.launcherIndex).health);
    assertEquals(916, px(RushHourCanvas.player));
  }
}
