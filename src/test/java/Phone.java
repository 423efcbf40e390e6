import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts RH3Midlet in MicroEmulator's headless mode, in this JVM, and presses the
 * phone's keys on its canvas. One MIDlet a JVM: each test class runs in its own JVM.
 */
final class Phone {
  /**
   * Game key codes as the emulator sends them. Number keys pass as their characters ('0', '7').
   */
  static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

  static RH3Midlet midlet;
  static RushHourCanvas game;

  private Phone() {}

  /** Starts the MIDlet once a JVM and waits for its canvas. */
  static synchronized RushHourCanvas start() {
    if (game != null) {
      return game;
    }
    // Daemon, so the emulator does not keep the JVM alive after the tests.
    Thread emulator = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "RH3Midlet"}));
    emulator.setDaemon(true);
    emulator.start();
    // The MIDlet shows before its canvas field is set, so both are awaited, for up to 60 s.
    waitUntil(() -> MIDletBridge.getCurrentMIDlet() instanceof RH3Midlet
        && ((RH3Midlet) MIDletBridge.getCurrentMIDlet()).game != null, 60000);
    midlet = (RH3Midlet) MIDletBridge.getCurrentMIDlet();
    game = midlet.game;
    return game;
  }

  static MIDlet current() {
    return MIDletBridge.getCurrentMIDlet();
  }

  /**
   * Holds a key for a few frames, then lets it go. Keys go through the emulator's event queue,
   * between paints, as a user's do: a direct call would race the paint, which clears keys.
   */
  static void press(int keyCode) {
    display().keyPressed(keyCode);
    // 120 ms and two painted frames, so the frame loop reads the key at least once, even on a slow
    // machine.
    sleep(120);
    waitFrames(2);
    display().keyReleased(keyCode);
    sleep(60);
  }

  /** Holds a key for the given time, as a player holds an arrow to walk. */
  static void hold(int keyCode, long millis) {
    display().keyPressed(keyCode);
    sleep(millis);
    display().keyReleased(keyCode);
  }

  private static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
  }

  static void press(int keyCode, int times) {
    for (int i = 0; i < times; i++) {
      press(keyCode);
    }
  }

  /** Waits until the screen state is the one asked for; fails the test after the timeout. */
  static void waitForState(int state, long millis) {
    waitUntil(() -> RushHourCanvas.screenState == state, millis);
    // The first frame of a new state clears the keys: a press must come after it.
    sleep(100);
    waitFrames(1);
  }

  /** Waits until the frame loop has painted this many more frames, however slow the machine. */
  static void waitFrames(int frames) {
    for (int i = 0; i < frames; i++) {
      // frameTick only has to change, so a wrap does not matter.
      int seen = RushHourCanvas.frameTick;
      waitUntil(() -> RushHourCanvas.frameTick != seen, 10000);
    }
  }

  static void waitUntil(java.util.function.BooleanSupplier condition, long millis) {
    long end = System.currentTimeMillis() + millis;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        // The message gives the screen state at the timeout.
        throw new AssertionError("timed out in screen state " + RushHourCanvas.screenState);
      }
      sleep(20);
    }
  }

  static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  /** From start-up through the splash, the scrolling text, the sound prompt and the title. */
  static void toMainMenu(boolean music) {
    start();
    // -2 is the sound prompt: SOFT_LEFT with music, SOFT_RIGHT without.
    waitForState(-2, 60000);
    press(music ? SOFT_LEFT : SOFT_RIGHT);
    waitForState(1, 5000);
    press(FIRE);
    waitForState(2, 5000);
  }
}
