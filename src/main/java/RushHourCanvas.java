/*
 * Runs the whole game on one full-screen canvas. A thread started by the constructor repaints and
 * then waits out a minimum frame time, and paint dispatches on the static screenState to the
 * menus, help pages, loading, dialogs, score screens and the in-game frame built by drawGame. The
 * key callbacks turn the latest key into one bit in keyBits, which the current screen tests and
 * then clears. loadLevel reads a level into the static objectData, sprites and sortOrder tables
 * that the Sprite objects are updated through, and it calls setupSection for the current lap.
 * drawLoadingScreen then picks the first screen of play. Positions are 8-bit fixed point, and
 * progress, settings and high scores go through progressData into one record store record via
 * saveOrLoad.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class RushHourCanvas
  extends FullCanvas
  implements Runnable
{
  /**
   * Starts true and is cleared only by saveOrLoad(0), when a stored record has a maxLevelReached
   * other than -1.
   */
  public boolean saveMissing = true;
  public Image introImage;
  public Image logoImage;
  public Image logoTopImage;
  public Image logoBottomImage;
  public Image[] fontImages;
  /**
   * Screen to resume when the pause menu (state 7) is confirmed. hideNotify and checkPause set it
   * to 3 or 19, and state 7 sets it back to -1 after use.
   */
  public static int returnState = -1;
  private byte[] textData;
  /**
   * Every menu uses this as the selected item, and drawWrappedText uses it as the first visible
   * line, which that method clamps. Its meaning changes from screen to screen, so most transitions
   * reset it.
   */
  public static int menuCursor = 0;
  /**
   * Main-menu item that submenus return to on soft right. drawMenu in mode 1 also shows it as the
   * heading, one lower when the continue entry is present.
   */
  public static int savedMenuItem = 0;
  public int animFrame = 0;
  private int unusedCounter = 0;
  /**
   * Name entry steps through indices 1 to 26 of this set. Index 0 is the placeholder letter, which
   * is turned into a space when the name is committed.
   */
  private String letterSet = "-ABCDEFGHIJKLMNOPQRSTUVWXYZ";
  
  /**
   * Five-letter name being typed in state 26. nameCursor is the edited position, and letterChoice
   * is the index into letterSet last written there (0 after the cursor moves).
   */
  private StringBuffer nameBuffer;
  private int nameCursor;
  private int letterChoice;
  /**
   * Set when play resumes saved progress, from the menu's continue entry or from state 22.
   * loadLevel then keeps lapCount and raceFlag, and drawLoadingScreen restores progressData once
   * loading ends and then clears the flag.
   */
  private boolean continuingSave = false;
  /**
   * 0 means music plays, and startMusic does nothing for any other value. The menus toggle it
   * between 0 and 2, and run sets it to 2 after three re-prefetch attempts. getText appends text
   * 35 + musicState to option texts 38 and 41.
   */
  public static byte musicState = 2;
  public long startTime = System.currentTimeMillis();
  /**
   * Five scores in descending order, paired by index with highScoreNames. findRank and
   * shiftHighScores keep that order, and saveOrLoad persists both arrays.
   */
  public static int[] highScores;
  public static String[] highScoreNames;
  private Image titleImage = null;
  /**
   * Key codes as FullCanvas delivers them: negative values for the soft keys and the navigation
   * pad, and ASCII codes for the digits, star and hash.
   */
  public final int keySoftRight = -7;
  public final int keySoftLeft = -6;
  public final int keyFire = -5;
  public final int keyUp = -1;
  public final int keyDown = -2;
  public final int keyLeft = -3;
  public final int keyRight = -4;
  public final int keyChar0 = 48;
  public final int keyChar1 = 49;
  public final int keyChar2 = 50;
  public final int keyChar3 = 51;
  public final int keyChar4 = 52;
  public final int keyChar5 = 53;
  public final int keyChar6 = 54;
  public final int keyChar7 = 55;
  public final int keyChar8 = 56;
  public final int keyChar9 = 57;
  public final int keyStar = 42;
  public final int keyHash = 35;
  // bits stored in keyBits by getKeyBit
  public final int bitUp = 1;
  public final int bitDown = 2;
  public final int bitLeft = 4;
  public final int bitRight = 8;
  public final int bitFire = 16;
  public final int bitSoftRight = 32;
  public final int bitSoftLeft = 64;
  public final int bitNum0 = 128;
  public final int bitNum1 = 256;
  public final int bitNum2 = 512;
  public final int bitNum3 = 1024;
  public final int bitNum4 = 2048;
  public final int bitNum5 = 4096;
  public final int bitNum6 = 8192;
  public final int bitNum7 = 16384;
  public final int bitNum8 = 32768;
  public final int bitNum9 = 65536;
  public final int bitStar = 131072;
  public final int bitHash = 262144;
  // direction bit combined with the matching number key bit
  public final int bitUpOrNum2 = 513;
  public final int bitDownOrNum8 = 32770;
  public final int bitLeftOrNum4 = 2052;
  public final int bitRightOrNum6 = 8200;
  public final int bitFireOrNum5 = 4112;
  public RH3Midlet midlet;
  public TileScroller engine;
  // screen size in 8-bit fixed point
  public static int screenWidthFixed;
  /**
   * The constructor sets both screen sizes to 32768, which is 128 pixels after >> 8. The code
   * derives the centre with >> 9 (64), a quarter with >> 10 (32) and the size in 8-pixel tiles
   * with >> 11 (16).
   */
  public static int screenHeightFixed;
  /**
   * Incremented once per paint. The loading dots advance on its even values, and setScreenState
   * resets it.
   */
  public static int frameTick;
  /**
   * Chooses which tile map, graphics and object records loadLevel reads, and steers most per-frame
   * logic. Values 0 to 5 occur, loadLevel turns 3 into 4, and -1 marks that no game is in
   * progress.
   */
  public static int gameMode = 4;
  /**
   * Highest gameMode up to 4 that has been loaded or finished, or -1 with no save. It sets how
   * many entries the level menu shows and how far drawMenuBackground lets the cursor go
   * (lastItem).
   */
  public static int maxLevelReached = 0;
  /**
   * Chapter that the continue entry resumes. While negative, the main menu shows items 1 to 8 with
   * no continue entry; otherwise item 0 continues and the other items move down by one. It goes up
   * by one after each finished chapter.
   */
  public static int menuChoice = 0;
  /**
   * Highest subLevel chosen or finished, or -1 before any. It bounds the cursor of chapter select
   * (state 9) and lets the level menu reach item 4; state 25 raises a value of 2 to 3.
   */
  public static int bestMode = -1;
  /**
   * Maps level-menu cursor 0 to 3 to the chapter stored in menuChoice. Cursor 3 plays subLevel 2,
   * the same as cursor 2.
   */
  public static final int[] levelMenuChoices = { 0, 2, 5, 7 };
  /**
   * Holds one key at a time: keyPressed replaces it instead of OR-ing into it, and keyReleased or
   * clearKeys empties it.
   */
  public int keyBits;
  public short[] unused = new short[91];
  public short unusedShort = 0;
  /**
   * Sprite slot whose health bar drawHud shows on the right. drawGame resets it to -1 on each
   * running frame before the sprites update.
   */
  public int targetIndex = -1;
  /**
   * Screen fade in modes 1 and 2, counted down by 3 per frame in drawGame. The HUD and the
   * countdown box stay hidden while it is nonzero.
   */
  public int fadeTimer = 0;
  /**
   * Shown as a red bar energy / 3 pixels long in mode 4 once raceFlag is 4. loadLevel refills it
   * to 100.
   */
  public int energy = 100;
  public int stepCounter = 0;
  /**
   * Role references set by loadObstacleData from the object type: 0 is the player, 4 the boss, 7
   * the rival, 9 the bonus, and 8 or 12 the racer read most recently. player, boss and rival are
   * reset to null at the start of each load.
   */
  public static Sprite player;
  public static Sprite boss;
  public static Sprite rival;
  public static Sprite lastRacer;
  public static Sprite bonus;
  /**
   * Sprite slots for the level, allocated by the type 100 record. objectData[i][1] gives the slot
   * of object i.
   */
  public static Sprite[] sprites;
  /**
   * Number of records in objectData and sortOrder for the loaded level.
   */
  public static short objectCount = 0;
  public static byte unusedF3 = 100;
  /**
   * One record per level object: [0] type, [1] sprite slot, [2] and [3] x and y in fixed point.
   * Section types add [4] a variant byte, [5] the phase and [6] the subPhase the object belongs
   * to. In mode 4, [6] of objects 1 to 7 serves as a flag that drawGame clears and storeProgress
   * saves.
   */
  public static int[][] objectData;
  /**
   * Object indices in drawing order, rebuilt by sortObjects on each running frame.
   */
  public static int[] sortOrder;
  /**
   * Selects the branch of paint. Negative values are start-up screens, 3 is play, and 16 and 33
   * are loading.
   */
  public static int screenState = 0;
  public boolean running;
  /**
   * Start of the current frame. run and drawGame busy-yield until frameDelay or sleepMillis has
   * passed since this time.
   */
  public static long frameStartMillis;
  public static long frameDelay=15L;
  /**
   * Camera top-left in fixed point: the followed sprite's position minus viewOffsetX and
   * viewOffsetY. engine.setPosition and scrollTo receive it >> 8, in pixels.
   */
  public static int cameraTargetX;
  public static int cameraTargetY;
  public static int scrollStepX;
  public static int scrollStepY;
  /**
   * Fixed-point distance from the camera's left and top edges to the followed sprite; 22528 is 88
   * pixels. updateViewOffsets and resetPlayerPosition set them per mode.
   */
  public static int viewOffsetX = 22528;
  public static int viewOffsetY = 16384;
  /**
   * Seconds left in the level. tickTimer takes one off per elapsed second, and computeScore pays
   * 10 points for each one left.
   */
  public int remainingTime = 0;
  public long lastSecondMark = 0L;
  /**
   * Seconds given to remainingTime by resetCountdown at the start of each level.
   */
  public int levelSeconds = 300;
  /**
   * Set by computeScore when a mode 4 level ends and gameMode is moved to 5. Continuing from state
   * 22 moves gameMode back by one and clears the flag.
   */
  public boolean bonusLapPending = false;
  /**
   * Base points for a finished level, added by computeScore, by state 18 and by the mode 5 stop
   * screen in drawGame.
   */
  public int levelPoints = 1000;
  public int timeBonus = 0;
  public int penalty = 0;
  /**
   * Retries in the current level. State 18 and restoreProgress each add one, every attempt costs
   * 100 points, and finishing or picking a chapter resets it.
   */
  public int attempts = 0;
  public int score = 0;
  /**
   * Timing statics in milliseconds. raceStartMillis marks the start of play, totalPausedMillis
   * sums pauses measured from pauseStartMillis to lastPauseMillis, and runMillis is the run time
   * computeScore derives. raceStartMillis and totalPausedMillis are also saved to the record
   * store.
   */
  public static long raceStartMillis;
  public static long elapsedMillis;
  public static long pauseStartMillis;
  public static long totalPausedMillis;
  public static long lastPauseMillis;
  public static long runMillis;
  public static long startedAtMillis=0;
  /**
   * High-score slot that findRank gives for the current score, or -1 when the score does not rank.
   */
  public int rankIndex = -1;
  /**
   * Text id of the pending dialog. A value above 0 during play makes state 3 switch to dialog
   * screen 27, which clears or advances it. loadLevel sets it to -1.
   */
  public static int cutsceneIndex = 0;
  /**
   * Column of the 16-pixel icon strip shown beside a dialog. drawDialog draws an icon only for
   * values above 0, and -1 means none.
   */
  public static int dialogIcon = -1;
  /**
   * Mode 4 dialog trigger. loadLevel sets it to 0, and drawGame moves it to 1 or 2 when it queues
   * a dialog, so those checks run only while it is 0.
   */
  public static byte introState = 1;
  public static int unusedU = 0;
  public static int unusedS;
  public long levelStartMillis;
  public static int unusedAv;
  /**
   * Set to -1 at the start of drawGame. A mode 5 frame with the player in state 19 sets it to 125,
   * which lets drawCountdownBox draw on that frame.
   */
  public static int cueTimer = -1;
  /**
   * Number of sprite part sets; loadLevelGraphics uses set indices up to 22.
   */
  public static int SPRITE_TYPES = 23;
  public int[] partFrameCounts = new int[SPRITE_TYPES];
  /**
   * Section index in modes 1 and 2, which loadLevel passes to setupSection. isFinalStage,
   * isEarlyStage and the early start positions read it, and storeProgress saves it in
   * progressData[7].
   */
  public int lapCount = 0;
  /**
   * Together with subPhase, names the active section. Objects whose [5] and [6] match are placed
   * by placeSectionObjects and updated by drawGame.
   */
  public byte phase = 0;
  public byte subPhase;
  private byte levelIndex = 0;
  private short unusedD5 = 0;
  private int[] unusedArray = new int[9];
  public final byte cfgSeven = 7;
  public final byte cfgEight = 8;
  public final byte cfgNine = 9;
  public final byte cfgZeroA = 0;
  public final byte cfgOneA = 1;
  public final byte cfgTwo = 2;
  private final byte cfgSix = 6;
  public final byte cfgTwentyFive = 25;
  private final byte cfgThirty = 30;
  private final byte cfgZeroB = 0;
  public final byte cfgOneB = 1;
  /**
   * Object whose [5] is zeroed when play resumes from the pause menu or from a dialog in modes 0
   * and 3.
   */
  public short lastObstacleIndex = 0;
  private final byte cfgFortyA = 40;
  private final byte cfgFortyB = 40;
  public int unusedD2 = 0;
  public int unusedC = 0;
  private byte unusedI3 = 0;
  private byte unusedQ = 0;
  private byte unusedZ2 = 0;
  private short[] unusedShortArray = new short[10];
  private byte unusedT = 0;
  private byte unusedK2 = 0;
  private byte unusedE2 = 0;
  private byte unusedJ3 = 0;
  private byte unusedJ = 0;
  /**
   * Image drawn in the mode 4 HUD through a 40 by 21 clip, shifted upward by an amount chosen by
   * raceFlag, with a green marker over it.
   */
  public Image eiffelIcon;
  /**
   * Slot 7 holds the current level's cutscene picture, loaded in loadLevel and dropped by
   * releaseLevelImages. Slot 8 holds the icon strip used by drawIcon.
   */
  public Image[] icons;
  /**
   * Shared random source. nextInt() % 10 gives -9 to 9, the jitter used for obstacle positions.
   */
  public Random random;
  /**
   * Object indices set during play outside this class. setupSection resets them to -1 at the start
   * of each section in modes 1 and 2.
   */
  public static int spearIndex = -1;
  public static int stoolIndex = -1;
  public static int liftIndex = -1;
  public static int pendingObject = -1;
  public static int towerIndex = -1;
  /**
   * Written by the tower ride in Sprite (the tower last used, its side, the stage row and column of
   * the destination, a lift counter and the saved player y of a lift); nothing reads them back
   * except savedPosY.
   */
  public static int lastTower = -1;
  public static int towerSide;
  public static int liftCounter;
  public static int stageRow;
  public static int stageColumn;
  public static int savedPosY;
  private boolean unusedK3 = true;
  private boolean introPending = true;
  private boolean unusedD6 = true;
  private boolean showFinishFlag = true;
  /**
   * Object the player deals with in mode 5. resetPlayerPosition restores its sprite's first
   * animation, and attachToObstacle and drawGame read its type and position, so it must be a valid
   * index once play has started there.
   */
  public static int activeObstacleIndex = -1;
  public static int unusedO2;
  /**
   * Stage of the mode 4 level, from 0 to 4. It selects which type 12 racers and type 25 objects
   * update and offsets the HUD image and its marker; at 4 it enables canSpecial and the boss bar.
   * It is saved in progressData[7].
   */
  public static byte raceFlag = 0;
  public static int introFrames = 0;
  public static byte hintState = 0;
  public static byte unusedP3 = 0;
  public Calendar calendar;
  public boolean hiddenFlag = false;
  /**
   * In mode 5, set when the player is to be carried past an obstacle. drawGame clears it on the
   * animation frame where it moves the player and the camera.
   */
  public boolean cameraSwitchPending;
  public boolean skipIntroFlag;
  /**
   * Height in pixels of the black bars drawn at the top and bottom of the screen during
   * transitions. The HUD and the countdown box stay hidden while it is nonzero.
   */
  public static byte letterboxHeight = 0;
  public String statusText = "OK";
  /**
   * loadingDots advances every other frame and wraps from above 8 back to -1, and each wrap adds
   * one to loadingCycles. Its parity picks two or three dots, and three cycles end a loading or
   * transition screen.
   */
  public int loadingDots = -1;
  public int loadingCycles = 0;
  /**
   * Starts equal to screenState. paint compares the two so that transition work runs once per
   * change.
   */
  public int previousScreenState = screenState;
  public boolean saveOnExit = true;
  public int unusedN = 0;
  public static int unusedAz = 0;
  public static int unusedAP = 0;
  /**
   * Screen the pause menu last resumed, which state 33 returns to.
   */
  public int lastReturnState = 1;
  /**
   * Frames since entering the title or play. Music starts once it passes 10, and run retries
   * prefetching once it passes 5.
   */
  public int idleTimer = 0;
  public Player musicPlayer;
  /**
   * True while musicPlayer has been prepared but not started. startMusic starts the player only
   * then and clears the flag; stopMusic stops it only while the flag is false and then sets it
   * again.
   */
  public boolean musicPending = false;
  /**
   * Per-screen counter whose meaning depends on screenState. It counts frames on timed screens,
   * the page on state 24 and in drawTutorial, and load progress on states 16 and 33; most
   * transitions set it back to 0.
   */
  public int stateTimer = 0;
  public long sleepMillis;
  /**
   * Reset to 0 on each running frame by drawGame. The mode 4 HUD image and letterbox are drawn
   * only while it is 0.
   */
  public byte hudPhase = 0;
  public byte musicRetryCount = 0;
  public int loadStep = 0;
  /**
   * drawTutorial sets it to 1 and paint resets it to 0 at the start of each frame. While it is 1,
   * drawWrappedText draws its scroll arrows at y 26, above the tutorial text, instead of at the
   * bottom.
   */
  public byte compactLayout = 0;
  /**
   * Chapter within mode 5, 0 to 3, or -1 for none. It chooses the obstacle types and graphics in
   * loadObstacleData and loadLevelGraphics, and the intro text in state 32.
   */
  public byte subLevel = -1;
  /**
   * 0 when the mode 5 stop ends the chapter. resetPlayerPosition sets -1 on a normal reset, which
   * makes state 18 treat the stop as a failed attempt.
   */
  public byte cameraStage = -1;
  /**
   * What ending a mode 5 chapter leads to. -1 shows the scores (state 29), 9 returns to chapter
   * select, and -100 shows text screen 30 first; the last two set it back to -1.
   */
  public byte pendingAction = -1;
  /**
   * In mode 5, pausedFlag holds the player at an obstacle and crashing marks the interaction
   * animation. While either is set during play, keyPressed accepts only the soft keys and the
   * pause menu cannot open.
   */
  public boolean pausedFlag = false;
  public boolean crashing = false;
  public static final int halfWidthFixed = screenWidthFixed >> 1 << 8;
  /**
   * Object indices of the type 8 and 12 records in file order, up to nine. racerCount says how
   * many are filled.
   */
  public static int[] racerIndices;
  /**
   * How many racers initRacers places at once; the rest wait off the map for spawnNextRacer.
   */
  public static int initialRacers = 1;
  /**
   * Next racerIndices entry that spawnNextRacer brings in. When it reaches racerCount,
   * racersExhausted is set and the HUD blinks an arrow.
   */
  public static int spawnIndex=0;
  public static int racerCount = 0;
  public boolean racersExhausted = false;
  public static int projectileIndex = 0;
  public static int aimIndex = 0;
  public static int type28Index = 0;
  public static int type29Index = 0;
  public static int launcherIndex = 0;
  /**
   * Absolute x of each object placed in the current section, with obstacleCount entries filled.
   * getRacerSpawnX uses it to avoid spawning a racer into an object just ahead.
   */
  public int[] obstaclePositions;
  public int obstacleCount;
  /**
   * Start pixel positions for the two early-stage racers: lap 0 uses slots 0 and 1, lap 1 slots 2
   * and 3. The x values are added to engine.minX.
   */
  public int[] startXs = { 120, -20, 75, -20 };
  public int[] startYs = { 120, 136, 136, 120 };
  public int lastKey;
  public byte keyHoldA = 0;
  public byte keyHoldB = 0;
  /**
   * Pixel widths of the glyphs for character codes from 32 upward, one entry per glyph in the font
   * images. getCharWidth adds 1 pixel of spacing to each.
   */
  public static final byte[] charWidths = { 5, 1, 3, 7, 6, 3, 5, 1, 3, 3, 5, 5, 1, 4, 1, 3, 4, 3, 4, 4, 4, 4, 4, 5, 4, 4, 3, 1, 3, 3, 4, 3, 7, 4, 4, 4, 4, 4, 4, 4, 4, 1, 4, 5, 4, 6, 5, 4, 4, 5, 4, 4, 3, 4, 4, 7, 4, 5, 5, 3, 3, 3, 5, 4, 2, 4, 4, 4, 4, 4, 4, 4, 4, 1, 3, 4, 1, 6, 4, 4, 4, 4, 3, 4, 4, 4, 4, 6, 4, 4, 5 };
  public int loadPhase = 0;
  public final int unusedLimit = 6;
  public String unusedString = "";
  /**
   * Counter that drawMenuBackground steps each frame and wraps after it passes 10. The menu
   * animation steps run on its even values.
   */
  public int blinkTimer = 0;
  public int bounceFrame = 0;
  public int pulseFrame = 0;
  /**
   * Slide animation of the menu carousel. A left or right press sets one timer to 5, and
   * drawMenuBackground counts it down on alternate frames, moving menuCursor when downTimer
   * reaches 3 or upTimer reaches 2. Selections on the main menu wait until both are 0.
   */
  public int downTimer = 0;
  public int upTimer = 0;
  /**
   * Saved game state, written by storeProgress and read by restoreProgress. [1] gameMode, [2]
   * score, [3] attempts, [4] remainingTime, [5] and [6] the followed sprite's position, [7]
   * lapCount or raceFlag. [8] holds a sprite level; in mode 4, [8] to [14] hold object flags and
   * [15] to [18] racer states.
   */
  public int[] progressData = new int[19];
  /**
   * Health values from the previous HUD frame. A drop since then fills the icon red for one frame.
   */
  public int previousRivalHealth = 100;
  public int previousTargetHealth = 100;
  /**
   * Buckets that have reached the player in the final stage, caught or not.
   */
  public int hitCount = 0;
  public GameUpdater loader;
  public int unusedX = 0;
  
  /**
   * Called by startLevel and on each confirm on state 24, so the countdown is full when play
   * starts.
   */
  public void resetCountdown(){remainingTime = levelSeconds;}

  /**
   * drawGame calls this only while screenState is 3. A gap of more than a second between calls
   * still removes just one second. The first call after launch removes one at once, because
   * lastSecondMark starts at 0.
   */
  public void tickTimer() {
    if (System.currentTimeMillis() - lastSecondMark > 1000L) {
      lastSecondMark = System.currentTimeMillis();
      remainingTime--;
    }
  }

  /**
   * Scores a finished level as levelPoints + remainingTime * 10 - attempts * 100, floored at 0. For
   * example, 1000 + 30 s * 10 - 2 * 100 = 1100 is added to score. runMillis excludes time spent
   * paused (totalPausedMillis).
   */
  public void computeScore() {
    elapsedMillis = System.currentTimeMillis();
    runMillis = elapsedMillis - raceStartMillis - totalPausedMillis;
    // bonusOverride is 0 here, so the first branch runs and timeBonus is remainingTime * 10.
    int bonusOverride = 0;
    if (bonusOverride == 0) {
      timeBonus = remainingTime * 10;
    } else {
      timeBonus = bonusOverride * 10;
    }
    // A countdown that ran past zero gives a negative bonus; -5 seconds would give -50, which is
    // clamped to 0.
    if (timeBonus < 0) {
      timeBonus = 0;
    }
    // Stored negative so the score screens can show it as a deduction and the sum can add it
    // directly.
    penalty = attempts * -100;
    score += levelPoints + timeBonus + penalty;
    if (score < 0) {
      score = 0;
    }
    // Only mode 4 moves on to 5 here. State 25 then sees gameMode above 4 and goes to high-score
    // entry, and state 22 can undo the step through bonusLapPending.
    if (gameMode == 4) {
      bonusLapPending = true;
      gameMode++;
    }
  }

  /**
   * Widths of a level's sections, in screens. Mode 1 has three one-screen sections; every other
   * mode has seven sections, 1, 1, 2, 3, 2, 3 and 1 screens wide. setupSection also copies each
   * width into phase.
   */
  public short[] getSectionLayout(int mode) {
    if (mode == 1) {
      return new short[]{1, 1, 1};
    }
    return new short[]{1, 1, 2, 3, 2, 3, 1};
  }

  /**
   * Limits the scroll range of modes 1 and 2 to one section, places the followed sprite at its
   * start and selects the objects that belong to it; other modes get the whole map. It ends by
   * resetting the racers and moving the camera and, when save is true, writing progress to the
   * record store.
   */
  public void setupSection(int section, boolean save) {
    try {
      if (gameMode != 1 && gameMode != 2) {
        if (gameMode == 4) {
          engine.minX = 0;
          engine.sectionEnd = engine.mapWidth;
        } else {
          engine.minX = 0;
          engine.sectionEnd = engine.mapWidth;
        }
      } else {
        towerIndex = -1;
        pendingObject = -1;
        liftIndex = -1;
        stoolIndex = -1;
        spearIndex = -1;
        short[] layout = getSectionLayout(gameMode);
        engine.minX = 0;
        engine.sectionEnd = 0;
        // minX is the pixel sum of the earlier section widths. Mode 1 counts every earlier
        // section. Mode 2 skips sections 0 and 1 and adds nothing past section 4, so its sections
        // 0 and 1 both start at 0. Example, mode 2 section 3: only i = 2 adds 2 * 128, so minX is
        // 256.
        for (int i = 0; i < section; i++) {
          if (i <= 4 && (i >= 2 || gameMode != 2)) {
            engine.minX += layout[i] * (screenWidthFixed >> 8);
          }
        }
        // Continuing the example, sectionEnd is 256 + 3 * 128 = 640. Mode 2 section 6 starts at
        // 896 (2 + 3 + 2 screens) and would end at 1024, which is clamped to the map width when
        // that is smaller.
        engine.sectionEnd = engine.minX + layout[section] * (screenWidthFixed >> 8);
        if (engine.sectionEnd > engine.mapWidth) {
          engine.sectionEnd = engine.mapWidth;
        }
        // A key still held from the previous section would otherwise act on the first frame of
        // this one.
        keyBits = 0;
        if (gameMode == 1) {
          // Shift binds looser than +, so this is (minX + 28) << 8: 28 pixels into the section, in
          // fixed point.
          rival.posX = engine.minX + 28 << 8;
          // All three mode 1 sections are one screen wide, so each of them gets phase 1 and
          // subPhase 0.
          phase = (byte) layout[section];
          subPhase = 0;
          rival.setState(0, 0);
          // From the third section on, the bars are half closed and play goes through briefing
          // screen 24. There drawTutorial runs when lapCount is above 1.
          if (section > 1) {
            letterboxHeight = (byte) (screenHeightFixed >> 9);
            stateTimer = 0;
            menuCursor = 0;
            screenState = 24;
          }
          cameraTargetX = rival.posX - viewOffsetX;
          cameraTargetY = rival.posY - viewOffsetY;
        } else if (gameMode == 2) {
          stepCounter = 0;
          // The player starts 20 pixels into the section, in animation 9, the same idle state that
          // resetPlayerPosition uses.
          player.posX = engine.minX + 20 << 8;
          player.setState(9, 0);
          // When section equals lapCount, as in loadLevel, the seven mode 2 sections get distinct
          // phase and subPhase pairs: (1,2), (1,3), (2,0), (3,0), (2,1), (3,1) and, for the final
          // section 6, (1,1). The final stage also puts the player at y 136 pixels.
          if (isFinalStage()) {
            player.posY = 34816;
            phase = (byte) layout[section];
            subPhase = 1;
          } else if (layout[section] == 1) {
            phase = (byte) layout[section];
            subPhase = section == 0 ? (byte) 2 : (byte) 3;
          } else {
            phase = (byte) layout[section];
            if (section < 4) {
              subPhase = 0;
            } else {
              subPhase = 1;
            }
          }
          // Needs phase and subPhase from just above, because it picks objects by them.
          placeSectionObjects();
          cameraTargetX = player.posX - viewOffsetX;
          cameraTargetY = player.posY - viewOffsetY;
        }
        // initRacers reads the player's or the rival's row, so it runs after they are placed.
        initRacers();
        engine.setPosition(cameraTargetX >> 8, cameraTargetY >> 8);
        // storeProgress fills progressData first, and then saveOrLoad(1) writes the record.
        if (save) {
          storeProgress();
          saveOrLoad((byte) 1);
        }
      }
    } catch (Exception e) {
      log("in loading screen");
    }
  }

  /**
   * Brings the current section's objects to life. Each record from index 2 to objectCount -
   * racerCount - 3 whose phase and subPhase match gets its first animation again and an absolute
   * x: its stored offset plus minX. objectData[i][2] keeps the offset, so a second call does not
   * move objects twice. Every record in that range needs at least seven entries, because [5] and
   * [6] are read.
   */
  public void placeSectionObjects() {
    // obstacleCount restarts with the rebuilt array, which holds this section's positions only.
    obstaclePositions = new int[objectCount - (racerCount + 3)];
    obstacleCount = 0;
    for (int i = 2; i < objectCount - (racerCount + 2); i++) {
      if (objectData[i][5] == phase && objectData[i][6] == subPhase) {
        sprites[objectData[i][1]].setState(getInitialAnimation(objectData[i][0]), 0);
        sprites[objectData[i][1]].posX = objectData[i][2] + (engine.minX << 8);
        try {
          obstaclePositions[obstacleCount] = sprites[objectData[i][1]].posX;
          obstacleCount++;
        } catch (Exception e) {
          log(new StringBuffer().append("Exception here!!!  ").append(e).toString());
        }
      }
    }
  }

  /**
   * Fixes the screen at 128 by 128 pixels and fills the default high scores before loading the
   * saved record, so stored names and scores replace the defaults and a missing record keeps them.
   * The images, calendar, random source, music track 0, saved settings and frame thread follow in
   * one try block; a failure there skips every later step, including starting the thread.
   */
  public RushHourCanvas(RH3Midlet midlet) {
    this.midlet = midlet;
    screenWidthFixed = 32768;
    screenHeightFixed = 32768;
    highScoreNames = new String[5];
    highScores = new int[5];
    resetHighScores();
    try {
      introImage = Image.createImage("/ig.png");
      eiffelIcon = Image.createImage(1, 1);
      titleImage = Image.createImage("/title.png");
      calendar = Calendar.getInstance();
      screenState = 0;
      random = new Random();
      // Must be true before the thread starts, or run would exit at once.
      running = true;
      loadMusic(0);
      saveOrLoad((byte) 0);
      setFullScreenMode(true);
      new Thread(this).start();
    } catch (Exception e) {}
  }

  /**
   * Frame loop. repaint plus serviceRepaints paints synchronously, then the thread yields until
   * frameDelay has passed since frameStartMillis. drawGame resets frameStartMillis and waits on
   * its own, so during play this wait is normally already over. The rest of the loop retries music
   * preparation.
   */
  public void run() {
    while (running) {
      try {
        frameStartMillis = System.currentTimeMillis();
        repaint();
        serviceRepaints();
        while (System.currentTimeMillis() - frameStartMillis < frameDelay) {
          Thread.yield();
        }
        // Music is re-prefetched only on the title (1) or in game (3), with music on, after more
        // than 5 idle frames, and only while the player is in the REALIZED state.
        if (screenState != 3 && screenState != 1 || idleTimer <= 5 || musicState != 0 || musicPlayer == null
            || musicPlayer.getState() != Player.REALIZED) {
          continue;
        }
        // Each retry realizes and prefetches the player again and marks it pending so startMusic
        // can start it. After the third retry, musicRetryCount is reset and musicState set to 2,
        // which turns music off.
        loadStep = 6;
        hiddenFlag = false;
        musicPending = true;
        musicRetryCount++;
        try {
          musicPlayer.realize();
          musicPlayer.prefetch();
          Thread.sleep(10L);
        } catch (Exception e) {}
        if (musicRetryCount > 2) {
          musicRetryCount = 0;
          musicState = 2;
        }
      } catch (Exception e) {}
    }
  }

  /**
   * Going to the background during play (3) or from the resume bridge (19) opens the pause menu
   * with that screen as returnState. It also records pauseStartMillis, so the hidden time is left
   * out of the run time on resume. Keys are cleared so a key held at that moment is not seen on
   * return.
   */
  public void hideNotify() {
    idleTimer = 0;
    if (screenState == 3) {
      hiddenFlag = true;
      pauseStartMillis = System.currentTimeMillis();
      returnState = 3;
      screenState = 7;
      menuCursor = 0;
      keyHoldA = 0;
      keyHoldB = 0;
    } else if (screenState == 19) {
      pauseStartMillis = System.currentTimeMillis();
      returnState = 19;
      screenState = 7;
      menuCursor = 0;
    } else if (screenState == 0 || screenState == -1 || screenState == -2) {
      hiddenFlag = true;
    }
    hiddenFlag = true;
    clearKeys();
  }

  /**
   * Same redirection when the canvas comes back. If hideNotify has already switched to state 7,
   * neither branch matches; pauseStartMillis is not touched here.
   */
  public void showNotify() {
    if (screenState == 3) {
      returnState = 3;
      screenState = 7;
      menuCursor = 0;
    } else if (screenState == 19) {
      returnState = 19;
      screenState = 7;
      menuCursor = 0;
    }
  }

  public void clearKeys() {
    keyBits = 0;
  }

  /**
   * Runs once per frame from run. On each change of screenState it stops music when leaving play
   * or entering dialog 27 and prepares the restart when entering play. It also clears keys so the
   * press that changed screens is not read again by the new one.
   */
  public void paint(Graphics graphics) {
    if (screenState != previousScreenState) {
      if (previousScreenState == 3) {
        if (musicPlayer != null && musicPlayer.getState() == Player.STARTED) {
          stopMusic();
        }
      } else if (screenState == 27 && musicPlayer != null && musicPlayer.getState() == Player.STARTED) {
        stopMusic();
      }
      if (screenState == 3) {
        musicRetryCount = 0;
        idleTimer = 0;
      }
      previousScreenState = screenState;
      clearKeys();
    }
    // Reset on every frame; only drawTutorial raises it, for the rest of that frame.
    compactLayout = 0;
    frameTick++;
    switch (screenState) {
      // Confirmation screen. Soft left opens the level menu and soft right returns
      // to the main menu.
      case -3:
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidthFixed >> 8, screenHeightFixed >> 8);
        drawWrappedText(graphics, getText(33), (screenWidthFixed >> 8) - (screenWidthFixed >> 10), 5, 55, 0);
        drawText(graphics, getText(24), 5, (screenHeightFixed >> 8) - 10, 20, 0, 0);
        drawText(graphics, getText(25), (screenWidthFixed >> 8) - 15, (screenHeightFixed >> 8) - 10, 20, 0, 0);
        if ((keyBits & bitSoftLeft) != 0) {
          screenState = 10;
          // menuChoice -1 removes the continue entry, so the new game starts from the level menu
          // on item 1.
          menuChoice = -1;
          stateTimer = 0;
          menuCursor = 1;
        }
        if ((keyBits & bitSoftRight) != 0) {
          screenState = 2;
          menuCursor = savedMenuItem;
        }
        clearKeys();
        break;
      // Music question after the start-up text. Soft left turns music on (musicState 0), soft
      // right leaves it off (2), and both lead to title screen 1.
      case -2:
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidthFixed >> 8, screenHeightFixed >> 8);
        drawWrappedText(graphics, getText(46), (screenWidthFixed >> 8) - 10, 10, (screenHeightFixed >> 10) + 20, 0);
        drawText(graphics, getText(24), 5, (screenHeightFixed >> 8) - 10, 20, 0, 0);
        drawText(graphics, getText(25), (screenWidthFixed >> 8) - 15, (screenHeightFixed >> 8) - 10, 20, 0, 0);
        if ((keyBits & bitSoftLeft) != 0) {
          idleTimer = 0;
          musicState = 0;
          screenState = 1;
        }
        if ((keyBits & bitSoftRight) != 0) {
          try {
            introImage = Image.createImage("/title.png");
          } catch (Exception e) {}
          musicState = 2;
          screenState = 1;
        }
        clearKeys();
        stateTimer = 0;
        break;
      // Scrolls wrapped text up 2 pixels per frame from the bottom edge. After about 120 frames it
      // moves on to music question -2.
      case -1:
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidthFixed >> 8, screenHeightFixed >> 8);
        drawWrappedText(graphics, getText(107), (screenWidthFixed >> 8) - (screenWidthFixed >> 10), 20,
            (screenHeightFixed >> 8) - stateTimer * 2, 0);
        if (stateTimer++ > 120) {
          stateTimer = 0;
          screenState = -2;
        }
        clearKeys();
        break;
      // Start-up screen. At stateTimer 0 a GameUpdater is built with this canvas. Up to frame 100
      // the intro image shows above eight boxes with (stateTimer >> 3) - 4 of them filled, so 4
      // boxes at 64 and all 8 from 96. logoImage, which only loadResources sets, follows until
      // frame 140.
      case 0:
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidthFixed >> 8, screenHeightFixed >> 8);
        graphics.setClip(0, 0, screenWidthFixed >> 8, screenHeightFixed >> 8);
        if (stateTimer > 100) {
          graphics.drawImage(logoImage, screenWidthFixed >> 9, (screenHeightFixed >> 10) - 20, 17);
          if (stateTimer > 140) {
            stateTimer = 0;
            screenState = -1;
          }
        } else {
          graphics.drawImage(introImage, screenWidthFixed >> 9, (screenHeightFixed >> 10) - 20, 17);
          graphics.setColor(16777215);
          for (int i = 0; i < 8; i++) {
            graphics.drawRect(29 + i * 8, 102, 7, 7);
          }
          graphics.setColor(16711680);
          for (int i = 0; i < (stateTimer >> 3) - 4; i++) {
            graphics.fillRect(30 + i * 8, 103, 5, 5);
          }
          try {
            if (stateTimer == 0) {
              loader = new GameUpdater(this);
              loader = null;
            }
          } catch (Exception e) {
            System.out.println(new StringBuffer().append("EEEE ").append(e).toString());
          }
        }
        stateTimer++;
        clearKeys();
        break;
      // Title screen. Music starts after more than 10 frames. Leaving it releases the intro and
      // logo images and asks for garbage collection before the menus.
      case 1:
        if (idleTimer++ > 10) {
          startMusic();
        }
        stateTimer++;
        graphics.drawImage(titleImage, 0, 0, 20);
        drawText(graphics, getText(29), 5, (screenHeightFixed >> 8) - 10, 20, 0, 0);
        if ((keyBits & bitSoftLeft) != 0 || (keyBits & bitFire) != 0) {
          clearKeys();
          stopMusic();
          screenState = 2;
          introImage = null;
          logoImage = null;
          System.gc();
          stateTimer = 0;
        }
        clearKeys();
        break;
      // Main menu, drawn as a one-item carousel by drawMenu: item texts 1 to 8 without a continue
      // entry, 0 to 8 with one. Left and right only start the slide, and a selection is taken once
      // downTimer and upTimer are both back at 0.
      case 2:
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidthFixed >> 8, screenHeightFixed >> 8);
        drawMenuBackground(graphics);
        if (menuChoice < 0) {
          drawMenu(graphics, 1, 8, 17, 0);
        } else {
          drawMenu(graphics, 0, 8, 17, 0);
        }
        drawText(graphics, getText(22), 5, (screenHeightFixed >> 8) - 10, 20, 0, 0);
        if ((keyBits & bitLeft) != 0) {
          clearKeys();
          if (upTimer == 0) {
            upTimer = 5;
          }
        }
        if ((keyBits & bitRight) != 0) {
          clearKeys();
          if (downTimer == 0) {
            downTimer = 5;
          }
        }
        if (((keyBits & bitSoftLeft) != 0 || (keyBits & bitFire) != 0) && downTimer == 0 && upTimer == 0) {
          continuingSave = false;
          // Without a saved chapter, the cursor maps straight to its screen. Each choice records
          // savedMenuItem so that soft right on the submenu comes back to it, and item 7 saves
          // before the exit question.
          if (menuChoice < 0) {
            switch (menuCursor) {
              case 0:
                menuCursor = 1;
                savedMenuItem = 0;
                screenState = 10;
                break;
              case 1:
                menuCursor = 0;
                savedMenuItem = 1;
                screenState = 15;
                break;
              case 2:
                menuCursor = 0;
                savedMenuItem = 2;
                screenState = 31;
                break;
              case 3:
                menuCursor = 0;
                savedMenuItem = 3;
                screenState = 14;
                break;
              case 4:
                menuCursor = 0;
                savedMenuItem = 4;
                screenState = 13;
                break;
              case 5:
                menuCursor = 0;
                savedMenuItem = 5;
                screenState = 12;
                break;
              case 6:
                menuCursor = 0;
                savedMenuItem = 6;
                screenState = 8;
                break;
              case 7:
                menuCursor = 0;
                savedMenuItem = 7;
                saveOrLoad((byte) 1);
                saveOnExit = false;
                screenState = 11;
                break;
              default:
                break;
            }
            stateTimer = 0;
          } else {
            // With a saved chapter, item 0 is continue and the other items are the same choices
            // moved down by one.
            switch (menuCursor) {
              case 0:
                // continuingSave makes loading restore progressData. Chapters 0, 2, 5 and 7 are
                // mode 5 with subLevel 0, 1, 2 and 2; 1 is mode 0, 3 mode 1, 4 mode 2, 6 mode 3
                // and 8 mode 4. A saved lapCount or raceFlag is used for modes 2 and 4 only when
                // the stored mode matches; mode 1 takes progressData[7] as it is.
                continuingSave = true;
                gameMode = menuChoice;
                switch (menuChoice) {
                  case 0:
                    subLevel = 0;
                    gameMode = 5;
                    break;
                  case 1:
                    gameMode = 0;
                    break;
                  case 2:
                    subLevel = 1;
                    gameMode = 5;
                    break;
                  case 3:
                    gameMode = 1;
                    lapCount = progressData[7];
                    break;
                  case 4:
                    gameMode = 2;
                    if (progressData[1] != gameMode) {
                      lapCount = 0;
                      progressData[7] = 0;
                      break;
                    }
                    lapCount = progressData[7];
                    break;
                  case 5:
                    subLevel = 2;
                    gameMode = 5;
                    break;
                  case 6:
                    gameMode = 3;
                    break;
                  case 7:
                    subLevel = 2;
                    gameMode = 5;
                    break;
                  case 8:
                    gameMode = 4;
                    if (progressData[1] != gameMode) {
                      raceFlag = 0;
                      progressData[7] = 0;
                      break;
                    }
                    raceFlag = (byte) progressData[7];
                    break;
                  default:
                    break;
                }
                screenState = 16;
                break;
              case 1:
                // Starting a new game while a save exists asks for confirmation first, in state
                // -3.
                if (menuChoice >= 0) {
                  savedMenuItem = 0;
                  screenState = -3;
                  break;
                }
                menuCursor = 1;
                savedMenuItem = 1;
                screenState = 10;
                break;
              case 2:
                menuCursor = 0;
                savedMenuItem = 2;
                screenState = 15;
                break;
              case 3:
                menuCursor = 0;
                savedMenuItem = 3;
                screenState = 31;
                break;
              case 4:
                menuCursor = 0;
                savedMenuItem = 4;
                screenState = 14;
                break;
              case 5:
                menuCursor = 0;
                savedMenuItem = 5;
                screenState = 13;
                break;
              case 6:
                menuCursor = 0;
                savedMenuItem = 6;
                screenState = 12;
                break;
              case 7:
                menuCursor = 0;
                savedMenuItem = 7;
                screenState = 8;
                break;
              case 8:
                menuCursor = 0;
                savedMenuItem = 8;
                saveOnExit = false;
                screenState = 11;
                break;
              default:
                break;
            }
            stateTimer = 0;
          }
        }
        clearKeys();
        break;
      // Play. A pending dialog (cutsceneIndex above 0) switches to state 27 for the next frame
      // instead of drawing the HUD. The soft-key label box is drawn only while the player is free
      // and no fade or bars cover the screen.
      case 3:
        drawGame(graphics);
        if (cutsceneIndex > 0 && screenState != 22) {
          screenState = 27;
        } else if (fadeTimer == 0 && letterboxHeight == 0) {
          drawHud(graphics);
        }
        if (!pausedFlag && !crashing && fadeTimer == 0 && letterboxHeight == 0) {
          graphics.setColor(0);
          graphics.fillRect((screenWidthFixed >> 8) - 32, (screenHeightFixed >> 8) - 10, 32, 9);
          drawText(graphics, getText(28), (screenWidthFixed >> 8) - 30, (screenHeightFixed >> 8) - 10 + 3, 20, 0, 0);
        }
        break;
      // Pause menu, items 40 to 43: resume, music, help and quit. Unlike the main menu, a press
      // acts even while the carousel is still sliding.
      case 7:
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidthFixed >> 8, screenHeightFixed >> 8);
        drawMenuBackground(graphics);
        drawMenu(graphics, 40, 43, 17, 0);
        drawText(graphics, getText(22), 5, (screenHeightFixed >> 8) - 10, 20, 0, 0);
        if ((keyBits & bitLeft) != 0) {
          clearKeys();
          if (upTimer == 0) {
            upTimer = 5;
          }
        }
        if ((keyBits & bitRight) != 0) {
          clearKeys();
          if (downTimer == 0) {
            downTimer = 5;
          }
        }
        if ((keyBits & bitSoftLeft) == 0 && (keyBits & bitFire) == 0) {
          break;
        }
        clearKeys();
        switch (menuCursor) {
          case 0:
            // Time spent paused is added to totalPausedMillis so that computeScore subtracts it from
            // the run time.
            lastPauseMillis = System.currentTimeMillis();
            totalPausedMillis += lastPauseMillis - pauseStartMillis;
            // Returns to the paused screen (3 or 19) and clears the pause bookkeeping.
            // musicPending and the zeroed counters let startMusic start again after 10 frames.
            screenState = returnState;
            keyHoldA = 0;
            keyHoldB = 0;
            if (gameMode == 0 || gameMode == 3) {
              objectData[lastObstacleIndex][5] = 0;
            }
            lastReturnState = returnState;
            returnState = -1;
            stateTimer = 0;
            savedMenuItem = menuCursor;
            if (screenState != 19) {
              stateTimer = 0;
            }
            menuCursor = 0;
            idleTimer = 0;
            musicRetryCount = 0;
            musicPending = true;
            break;
          case 1:
            // Toggles between on and off: 0 becomes 1 and is raised to 2, and 2 becomes 3 and
            // wraps to 0.
            musicState++;
            if (musicState == 1) {
              musicState = 2;
            }
            if (musicState > 2) {
              musicState = 0;
            }
            break;
          case 2:
            // Help opened from the pause menu uses state 23, which returns here instead of to the
            // main menu.
            screenState = 23;
            savedMenuItem = menuCursor;
            stateTimer = 0;
            menuCursor = 0;
            break;
          case 3:
            screenState = 28;
            savedMenuItem = menuCursor;
            stateTimer = 0;
            menuCursor = 0;
            break;
          default:
            break;
        }
        break;
      // Text page. Up and down scroll it by changing menuCursor, and soft right returns to the
      // main-menu item it came from.
      case 8:
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidthFixed >> 8, screenHeightFixed >> 8);
        drawText(graphics, getText(7), screenWidthFixed >> 9, 2, 17, 0, 1);
        drawWrappedText(graphics, getText(19), (screenWidthFixed >> 8) - (screenWidthFixed >> 10), 6, 15, 0);
        drawText(graphics, getText(23), (screenWidthFixed >> 8) - 30, (screenHeightFixed >> 8) - 10, 20, 0, 0);
        // Up and down scroll the wrapped text. drawWrappedText clamps menuCursor to the valid
        // range.
        if ((keyBits & bitUpOrNum2) != 0) {
          menuCursor--;
        }
        if ((keyBits & bitDownOrNum8) != 0) {
          menuCursor++;
        }
        if ((keyBits & bitSoftRight) != 0) {
          screenState = 2;
          stateTimer = 0;
          menuCursor = savedMenuItem;
        }
        clearKeys();
        break;
      // Chapter select for mode 5, reached from the level menu, with items 15 to 18. pendingAction
      // 9 makes the end of the chapter come back here.
      case 9:
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidthFixed >> 8, screenHeightFixed >> 8);
        drawText(graphics, getText(14), screenWidthFixed >> 9, 10, 17, 0, 0);
        drawMenuBackground(graphics);
        drawMenu(graphics, 1, 8, 17, 1);
        drawMenu(graphics, 15, 18, 17, 0);
        drawText(graphics, getText(22), 5, (screenHeightFixed >> 8) - 10, 20, 0, 0);
        drawText(graphics, getText(23), (screenWidthFixed >> 8) - 30, (screenHeightFixed >> 8) - 10, 20, 0, 0);
        if ((keyBits & bitLeft) != 0) {
          clearKeys();
          if (upTimer == 0) {
            upTimer = 5;
          }
        }
        if ((keyBits & bitRight) != 0) {
          clearKeys();
          if (downTimer == 0) {
            downTimer = 5;
          }
        }
        if ((keyBits & bitSoftLeft) != 0 || (keyBits & bitFire) != 0) {
          clearKeys();
          // The cursor becomes subLevel directly; drawMenuBackground keeps it between 1 and
          // bestMode.
          subLevel = (byte) menuCursor;
          gameMode = 5;
          stateTimer = 0;
          menuCursor = 1;
          attempts = 0;
          pendingAction = 9;
          screenState = 16;
        }
        if ((keyBits & bitSoftRight) != 0) {
          clearKeys();
          screenState = 2;
          stateTimer = 0;
          menuCursor = savedMenuItem;
        }
        break;
      // Level menu, items 10 to 10 + lastItem. lastItem follows maxLevelReached: -1 gives 1, 0 and
      // 1 stay as they are, and higher values give one less, so maxLevelReached 3 shows items 10
      // to 12. Cursor 0 to 3 starts a chapter, and any higher value opens chapter select 9.
      case 10:
        {
          graphics.setColor(0);
          graphics.fillRect(0, 0, screenWidthFixed >> 8, screenHeightFixed >> 8);
          drawText(graphics, getText(9), screenWidthFixed >> 9, 10, 17, 0, 0);
          drawMenuBackground(graphics);
          drawMenu(graphics, 1, 8, 17, 1);
          int lastItem;
          if (maxLevelReached < 0) {
            lastItem = 1;
          } else if (maxLevelReached < 2) {
            lastItem = maxLevelReached;
          } else {
            lastItem = maxLevelReached - 1;
          }
          drawMenu(graphics, 10, 10 + lastItem, 17, 0);
          drawText(graphics, getText(22), 5, (screenHeightFixed >> 8) - 10, 20, 0, 0);
          drawText(graphics, getText(23), (screenWidthFixed >> 8) - 30, (screenHeightFixed >> 8) - 10, 20, 0, 0);
          if ((keyBits & bitLeft) != 0) {
            clearKeys();
            if (upTimer == 0) {
              upTimer = 5;
            }
          }
          if ((keyBits & bitRight) != 0) {
            clearKeys();
            if (downTimer == 0) {
              downTimer = 5;
            }
          }
          if ((keyBits & bitSoftLeft) != 0 || (keyBits & bitFire) != 0) {
            // Cursor 3 plays subLevel 2 like cursor 2 but stores chapter 7 in menuChoice.
            // pendingAction -100 makes the end of loading lead to the chapter intro text (state
            // 32).
            if (menuCursor < 4) {
              System.out.println(menuCursor);
              if (menuCursor != 3) {
                subLevel = (byte) menuCursor;
                menuChoice = levelMenuChoices[menuCursor];
              } else {
                subLevel = 2;
                menuChoice = levelMenuChoices[menuCursor];
              }
              if (subLevel > bestMode) {
                bestMode = subLevel;
              }
              gameMode = 5;
              pendingAction = -100;
              stateTimer = 0;
              menuCursor = 0;
              attempts = 0;
              screenState = 16;
            } else {
              screenState = 9;
              menuCursor = 1;
              stateTimer = 0;
            }
            // A new start from this menu clears both the score and the saved score.
            score = 0;
            progressData[2] = score;
            clearKeys();
          }
          if ((keyBits & bitSoftRight) != 0) {
            clearKeys();
            screenState = 2;
            stateTimer = 0;
            menuCursor = savedMenuItem;
          }
          break;
        }
      // Exit question; soft left leaves through midlet.quit.
      case 11:
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidthFixed >> 8, screenHeightFixed >> 8);
        drawText(graphics, getText(32), screenWidthFixed >> 9, screenHeightFixed >> 9, 17, 0, 0);
        drawText(graphics, getText(24), 5, (screenHeightFixed >> 8) - 10, 20, 0, 0);
        drawText(graphics, getText(25), (screenWidthFixed >> 8) - 15, (screenHeightFixed >> 8) - 10, 20, 0, 0);
        if ((keyBits & bitSoftLeft) != 0) {
          saveOnExit = false;
          midlet.quit();
        }
        if ((keyBits & bitSoftRight) != 0) {
          screenState = 2;
          stateTimer = 0;
          menuCursor = savedMenuItem;
        }
        clearKeys();
        break;
      // About page, scrolled like the help pages.
      case 12:
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidthFixed >> 8, screenHeightFixed >> 8);
        drawText(graphics, getText(6), screenWidthFixed >> 9, 5, 17, 0, 1);
        drawWrappedText(graphics, getText(21), (screenWidthFixed >> 8) - (screenWidthFixed >> 10), 6, 15, 0);
        drawText(graphics, getText(23), (screenWidthFixed >> 8) - 30, (screenHeightFixed >> 8) - 10, 20, 0, 0);
        if ((keyBits & bitUpOrNum2) != 0) {
          menuCursor--;
        }
        if ((keyBits & bitDownOrNum8) != 0) {
          menuCursor++;
        }
        if ((keyBits & bitSoftRight) != 0) {
          screenState = 2;
          stateTimer = 0;
          menuCursor = savedMenuItem;
        }
        clearKeys();
        break;
      // High-score table, one line per entry, 15 pixels apart from y 20.
      case 13:
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidthFixed >> 8, screenHeightFixed >> 8);
        drawText(graphics, getText(5), screenWidthFixed >> 9, 5, 17, 0, 1);
        for (int i = 0; i < highScores.length; i++) {
          drawText(graphics, new StringBuffer().append(highScoreNames[i]).append(" : ").append(highScores[i]).toString(),
              screenWidthFixed >> 9, 20 + i * 15, 17, 0, 0);
        }
        drawText(graphics, getText(23), (screenWidthFixed >> 8) - 30, (screenHeightFixed >> 8) - 10, 20, 0, 0);
        if ((keyBits & bitSoftRight) != 0) {
          screenState = 2;
          stateTimer = 0;
          menuCursor = savedMenuItem;
        }
        clearKeys();
        break;
      // Options, items 38 and 39: the music toggle and the score reset. Every confirm saves the
      // settings at once, even when it only opens the reset question.
      case 14:
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidthFixed >> 8, screenHeightFixed >> 8);
        drawMenuBackground(graphics);
        drawMenu(graphics, 1, 8, 17, 1);
        drawMenu(graphics, 38, 39, 17, 0);
        drawText(graphics, getText(22), 5, (screenHeightFixed >> 8) - 10, 20, 0, 0);
        drawText(graphics, getText(23), (screenWidthFixed >> 8) - 30, (screenHeightFixed >> 8) - 10, 20, 0, 0);
        if ((keyBits & bitLeft) != 0 && upTimer == 0) {
          upTimer = 5;
        }
        if ((keyBits & bitRight) != 0 && downTimer == 0) {
          downTimer = 5;
        }
        if ((keyBits & bitSoftLeft) != 0 || (keyBits & bitFire) != 0) {
          if (menuCursor == 0) {
            musicState++;
            if (musicState == 1) {
              musicState = 2;
            }
            if (musicState > 2) {
              musicState = 0;
            }
          } else if (menuCursor == 1) {
            screenState = 17;
            stateTimer = 0;
          }
          saveOrLoad((byte) 1);
        }
        if ((keyBits & bitSoftRight) != 0) {
          screenState = 2;
          stateTimer = 0;
          menuCursor = savedMenuItem;
        }
        clearKeys();
        break;
      case 15:
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidthFixed >> 8, screenHeightFixed >> 8);
        drawText(graphics, getText(2), screenWidthFixed >> 9, 5, 17, 0, 1);
        drawWrappedText(graphics, getText(20), (screenWidthFixed >> 8) - (screenWidthFixed >> 10), 6, 15, 0);
        drawText(graphics, getText(23), (screenWidthFixed >> 8) - 30, (screenHeightFixed >> 8) - 10, 20, 0, 0);
        if ((keyBits & bitUpOrNum2) != 0) {
          menuCursor--;
        }
        if ((keyBits & bitDownOrNum8) != 0) {
          menuCursor++;
        }
        if ((keyBits & bitSoftRight) != 0) {
          menuCursor = savedMenuItem;
          screenState = 2;
          stateTimer = 0;
        }
        clearKeys();
        break;
      // Loading. A GameUpdater is built once, on the frame where stateTimer is 0; setting
      // stateTimer to 1 keeps it from being built again. drawLoadingScreen then animates and picks
      // the next screen, and keyPressed ignores keys in this state.
      case 16:
        clearKeys();
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidthFixed >> 8, screenHeightFixed >> 8);
        if (stateTimer == 0) {
          loader = new GameUpdater(this);
          loader = null;
          stateTimer = 1;
        }
        drawLoadingScreen(graphics);
        clearKeys();
        break;
      // Score reset question; yes restores the defaults, saves them and shows the table.
      case 17:
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidthFixed >> 8, screenHeightFixed >> 8);
        drawText(graphics, getText(32), screenWidthFixed >> 9, screenHeightFixed >> 9, 17, 0, 0);
        drawText(graphics, getText(24), 5, (screenHeightFixed >> 8) - 10, 20, 0, 0);
        drawText(graphics, getText(25), (screenWidthFixed >> 8) - 15, (screenHeightFixed >> 8) - 10, 20, 0, 0);
        if ((keyBits & bitSoftLeft) != 0) {
          resetHighScores();
          screenState = 13;
          menuCursor = 0;
          stateTimer = 0;
          saveOrLoad((byte) 1);
        }
        if ((keyBits & bitSoftRight) != 0) {
          screenState = 14;
          stateTimer = 0;
        }
        clearKeys();
        break;
      // Closing transition. The bars grow 4 pixels per frame until each is at least 66 pixels (64
      // + 2) and they meet. A dialog in range 113 to 116 interrupts it through state 27, which
      // sends play back here afterwards.
      case 18:
        if (cutsceneIndex >= 113 && cutsceneIndex <= 116) {
          screenState = 27;
        }
        if (letterboxHeight < (screenHeightFixed >> 9) + 2) {
          letterboxHeight += 4;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidthFixed >> 8, letterboxHeight);
        graphics.fillRect(0, (screenHeightFixed >> 8) - letterboxHeight, screenWidthFixed >> 8, letterboxHeight);
        if (letterboxHeight >= (screenHeightFixed >> 9) + 2) {
          if (crashing) {
            crashing = false;
          }
          graphics.setColor(16777215);
          // cameraStage 0 means the chapter is finished, and pendingAction picks what follows; any
          // other value counts as a failed attempt.
          if (cameraStage == 0) {
            resetPlayerPosition();
            letterboxHeight = (byte) ((screenHeightFixed >> 9) + 2);
            stateTimer = 0;
            if (pendingAction == -1) {
              // Finished without the time bonus: levelPoints minus 100 per attempt, floored at 0.
              penalty = attempts * -100;
              score += levelPoints + penalty;
              if (score < 0) {
                score = 0;
              }
              screenState = 29;
            } else if (pendingAction == 9) {
              attempts = 0;
              screenState = 9;
              menuCursor = 1;
              pendingAction = -1;
              subLevel = -1;
            } else if (pendingAction == -100) {
              attempts = 0;
              pendingAction = -1;
              resetPlayerPosition();
              drawGame(graphics);
              graphics.setColor(0);
              graphics.fillRect(0, 0, screenWidthFixed >> 8, screenHeightFixed >> 8);
              screenState = 30;
            }
          } else {
            resetPlayerPosition();
            letterboxHeight = (byte) ((screenHeightFixed >> 9) + 2);
            stateTimer = 0;
            // A failed attempt moves the obstacle, unless it is type 18, to x 264 plus -9 to 9
            // pixels (255 to 273) and stores that x. It then counts the attempt and saves before
            // bridge state 19 resumes play.
            if (objectData[activeObstacleIndex][0] != 18) {
              sprites[objectData[activeObstacleIndex][1]].posX = 264 + random.nextInt() % 10 << 8;
              objectData[activeObstacleIndex][2] = sprites[objectData[activeObstacleIndex][1]].posX;
            }
            drawGame(graphics);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidthFixed >> 8, screenHeightFixed >> 8);
            attempts++;
            storeProgress();
            saveOrLoad((byte) 1);
            resetPlayerPosition();
            screenState = 19;
          }
          clearKeys();
        }
        break;
      // Bridge back to play. It clears the bars and the key-hold counters and enters state 3 on
      // the next frame without drawing this one.
      case 19:
        letterboxHeight = 0;
        stateTimer = 0;
        screenState = 3;
        keyHoldA = 0;
        keyHoldB = 0;
        clearKeys();
        break;
      // Opening transition with loading dots. The bars grow to at least 65 pixels, then the dots
      // run three cycles of about 20 frames each before play resumes. A dialog in range 109 to 112
      // interrupts it the same way as in state 18.
      case 20:
        if (cutsceneIndex >= 109 && cutsceneIndex <= 112) {
          screenState = 27;
        }
        if (letterboxHeight < (screenHeightFixed >> 9) + 1) {
          letterboxHeight += 4;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidthFixed >> 8, letterboxHeight);
        graphics.fillRect(0, (screenHeightFixed >> 8) - letterboxHeight, screenWidthFixed >> 8, letterboxHeight);
        if (letterboxHeight >= (screenHeightFixed >> 9) + 1) {
          if (frameTick % 2 == 0) {
            loadingDots++;
          }
          graphics.setClip(0, 0, screenWidthFixed >> 8, screenHeightFixed >> 8);
          graphics.setColor(14381346);
          graphics.setFont(Font.getFont(0, 0, 8));
          graphics.drawString(loadingDots % 2 == 0 ? "Loading .." : "Loading ...", (screenWidthFixed >> 9) - 20,
              screenHeightFixed >> 8 >> 1, 20);
          graphics.setClip(0, 0, getWidth() >> 1, getHeight() >> 1);
          if (loadingDots > 8) {
            loadingDots = -1;
            loadingCycles++;
          }
          if (loadingCycles == 3) {
            loadingCycles = 0;
            stateTimer = 0;
            resetPlayerPosition();
            screenState = 3;
            keyHoldA = 0;
            keyHoldB = 0;
          }
        }
        clearKeys();
        break;
      // Instant transition: a single step adds 65 pixels, so the bars close and are cleared on the
      // same frame. Play then resumes with the tower sprite in animation 2.
      case 21:
        hintState = 1;
        if (letterboxHeight < (screenHeightFixed >> 9) + 1) {
          letterboxHeight += (screenHeightFixed >> 9) + 1;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidthFixed >> 8, letterboxHeight);
        graphics.fillRect(0, (screenHeightFixed >> 8) - letterboxHeight, screenWidthFixed >> 8, letterboxHeight);
        if (letterboxHeight >= (screenHeightFixed >> 9) + 1) {
          introFrames = 0;
          letterboxHeight = 0;
          // towerIndex must point to a valid object here, or indexing objectData fails.
          sprites[objectData[towerIndex][1]].setState(2, 0);
          screenState = 3;
          keyHoldA = 0;
          keyHoldB = 0;
          clearKeys();
        }
        break;
      // Continue question after a level. It shows the pending dialog text with its icon, if there
      // is one, and then text 50. Yes reloads with continuingSave and undoes computeScore's step
      // from mode 4 to 5; no returns to the main menu.
      case 22:
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidthFixed >> 8, screenHeightFixed >> 8);
        if (cutsceneIndex > 0) {
          drawIcon(graphics, 5, (screenHeightFixed >> 9) - 20, dialogIcon);
          drawWrappedText(graphics, getText(cutsceneIndex), (screenWidthFixed >> 8) - 65, 6, (screenHeightFixed >> 9) - 40, 0);
          drawText(graphics, getText(50), screenWidthFixed >> 9, (screenHeightFixed >> 8) - 30, 17, 0, 0);
        } else {
          drawText(graphics, getText(50), screenWidthFixed >> 9, screenHeightFixed >> 9, 17, 0, 0);
        }
        drawText(graphics, getText(24), 5, (screenHeightFixed >> 8) - 10, 20, 0, 0);
        drawText(graphics, getText(25), (screenWidthFixed >> 8) - 15, (screenHeightFixed >> 8) - 10, 20, 0, 0);
        if ((keyBits & bitSoftLeft) != 0) {
          cutsceneIndex = 0;
          dialogIcon = -1;
          stateTimer = 0;
          menuCursor = 0;
          if (bonusLapPending) {
            bonusLapPending = false;
            gameMode--;
          }
          continuingSave = true;
          screenState = 16;
        }
        if ((keyBits & bitSoftRight) != 0) {
          cutsceneIndex = 0;
          dialogIcon = -1;
          screenState = 2;
          stateTimer = 0;
          menuCursor = savedMenuItem;
        }
        clearKeys();
        break;
      // Shared help page. State 31 was opened from the main menu and returns there; state 23 was
      // opened from the pause menu and returns to it.
      case 23:
      case 31:
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidthFixed >> 8, screenHeightFixed >> 8);
        drawText(graphics, getText(42), screenWidthFixed >> 9, 5, 17, 0, 1);
        drawWrappedText(graphics, getText(108), (screenWidthFixed >> 8) - (screenWidthFixed >> 10), 6, 15, 0);
        drawText(graphics, getText(23), (screenWidthFixed >> 8) - 30, (screenHeightFixed >> 8) - 10, 20, 0, 0);
        if ((keyBits & bitUpOrNum2) != 0) {
          menuCursor--;
        }
        if ((keyBits & bitDownOrNum8) != 0) {
          menuCursor++;
        }
        if ((keyBits & bitSoftRight) != 0) {
          if (screenState == 31) {
            menuCursor = savedMenuItem;
            screenState = 2;
          } else if (screenState == 23) {
            screenState = 7;
            menuCursor = savedMenuItem;
          }
          stateTimer = 0;
        }
        clearKeys();
        break;
      // Briefing before play; mode 1 with lapCount above 1 runs drawTutorial instead. Otherwise
      // stateTimer is the page: mode 1 shows texts 65 to 67 and mode 4 texts 77 to 79, one per
      // confirm, and the confirm on the last page starts play. Mode 0 goes through three pages
      // with no page text.
      case 24:
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidthFixed >> 8, screenHeightFixed >> 8);
        compactLayout = 0;
        if (gameMode == 1 && lapCount > 1) {
          drawTutorial(graphics);
        } else {
          graphics.drawImage(icons[7], screenWidthFixed >> 9, 4, 17);
          switch (gameMode) {
            case 1:
              drawWrappedText(graphics, getText(65 + stateTimer), screenWidthFixed >> 8, 3, 80, 0);
              break;
            case 4:
              drawWrappedText(graphics, getText(77 + stateTimer), screenWidthFixed >> 8, 3, 80, 0);
              break;
            default:
              break;
          }
          drawText(graphics, getText(29), 5, (screenHeightFixed >> 8) - 10, 20, 0, 0);
          if ((keyBits & bitUpOrNum2) != 0) {
            menuCursor--;
          }
          if ((keyBits & bitDownOrNum8) != 0) {
            menuCursor++;
          }
          if ((keyBits & bitSoftLeft) != 0 || (keyBits & bitFire) != 0) {
            long now = System.currentTimeMillis();
            switch (gameMode) {
              case 0:
              case 1:
              case 4:
                if (stateTimer < 2) {
                  stateTimer++;
                  break;
                }
                raceStartMillis = now;
                break;
              case 3:
                if (stateTimer < 5) {
                  stateTimer++;
                  break;
                }
                raceStartMillis = now;
                break;
              default:
                break;
            }
            // Start-up runs only when the start time was just set, on this press.
            if (raceStartMillis == now) {
              startLevel();
              storeProgress();
              saveOrLoad((byte) 1);
            }
            clearKeys();
            resetCountdown();
          }
        }
        clearKeys();
        break;
      // Level score breakdown filled in by computeScore. Confirming clears the level timing. After
      // mode 4 (gameMode is then 5), a ranking score goes to name entry and any other to the main
      // menu; earlier modes record progress and move on to the next chapter.
      case 25:
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidthFixed >> 8, screenHeightFixed >> 8);
        drawText(graphics, getText(53), screenWidthFixed >> 9, 5, 17, 0, 0);
        drawText(graphics, getText(54), screenWidthFixed >> 9, 20, 17, 0, 0);
        drawScoreLine(graphics, getText(56), levelPoints, 40);
        drawScoreLine(graphics, getText(55), timeBonus, 50);
        drawScoreLine(graphics, getText(57), penalty, 60);
        graphics.setColor(16777215);
        graphics.drawLine(0, 70, getWidth(), 70);
        graphics.drawLine(0, 85, getWidth(), 85);
        drawScoreLine(graphics, getText(58), score, 75);
        drawText(graphics, getText(29), 5, (screenHeightFixed >> 8) - 10, 20, 0, 0);
        if ((keyBits & bitSoftLeft) != 0 || (keyBits & bitFire) != 0) {
          penalty = 0;
          attempts = 0;
          totalPausedMillis = 0L;
          runMillis = 0L;
          lastPauseMillis = 0L;
          pauseStartMillis = 0L;
          elapsedMillis = 0L;
          raceStartMillis = 0L;
          timeBonus = 0;
          stateTimer = 0;
          menuCursor = 0;
          if (gameMode > 4) {
            menuChoice = -1;
            rankIndex = findRank();
            if (rankIndex != -1) {
              letterChoice = -1;
              nameCursor = 0;
              nameBuffer = new StringBuffer("-----");
              screenState = 26;
              gameMode = 5;
            } else {
              screenState = 2;
            }
          } else {
            // subLevel follows the finished mode: 0 and 1 keep their number, 3 and 4 become 2 and
            // 3, and mode 2 leaves it unchanged. bestMode then takes the higher value, with 2
            // raised to 3.
            if (gameMode < 2) {
              subLevel = (byte) gameMode;
            } else if (gameMode > 2) {
              subLevel = (byte) (gameMode - 1);
            }
            if (subLevel > bestMode) {
              bestMode = subLevel;
            }
            if (bestMode == 2) {
              bestMode = 3;
            }
            if (maxLevelReached < gameMode) {
              maxLevelReached = gameMode;
            }
            // Every mode except 2 continues into a mode 5 chapter with its intro text
            // (pendingAction -100); mode 2 reloads itself.
            if (gameMode != 2) {
              gameMode = 5;
              stateTimer = 0;
              menuCursor = 0;
              pendingAction = -100;
              screenState = 16;
            } else {
              screenState = 16;
            }
            // Moves the continue entry on to the next chapter.
            menuChoice++;
          }
        }
        clearKeys();
        break;
      // Name entry for a new high score. Up and down cycle through letters 1 to 26 of letterSet
      // with wrap-around, and left and right move between the five places, also wrapping. After a
      // move letterChoice is 0, so the first up gives index 26 and the first down index 1.
      case 26:
        {
          graphics.setColor(0);
          graphics.fillRect(0, 0, screenWidthFixed >> 8, screenHeightFixed >> 8);
          drawMenuBackground(graphics);
          drawText(graphics, getText(59), screenWidthFixed >> 9, 50, 17, 0, 0);
          drawText(graphics, getText(22), 5, (screenHeightFixed >> 8) - 10, 20, 0, 0);
          // The arrows are drawn below and above the edited place, 10 pixels per place, centred on
          // the letter at x 40 + 10 * place.
          short arrowX = (short) (35 + nameCursor * 10);
          int arrowY = 77;
          graphics.setColor(65280);
          for (int i = 2; i < 5; i++) {
            graphics.drawLine(arrowX + i, arrowY + i, arrowX + (9 - i), arrowY + i);
          }
          short upArrowY = (short) (arrowY - 15);
          graphics.setColor(65280);
          for (int i = 2; i < 5; i++) {
            graphics.drawLine(arrowX + i, upArrowY + (4 - i), arrowX + (9 - i), upArrowY + (4 - i));
          }
          for (int i = 0; i < nameBuffer.length(); i++) {
            if (i != nameCursor) {
              drawText(graphics, new StringBuffer().append("").append(nameBuffer.charAt(i)).toString(), 40 + i * 10, 70,
                  17, 0, 0);
            }
            drawText(graphics, new StringBuffer().append("").append(nameBuffer.charAt(nameCursor)).toString(),
                40 + nameCursor * 10, 70, 17, 0, 0);
          }
          if ((keyBits & bitUpOrNum2) != 0) {
            if (letterChoice > 1) {
              letterChoice--;
            } else {
              letterChoice = letterSet.length() - 1;
            }
            nameBuffer.setCharAt(nameCursor, letterSet.charAt(letterChoice));
          }
          if ((keyBits & bitDownOrNum8) != 0) {
            if (letterChoice < letterSet.length() - 1) {
              letterChoice++;
            } else {
              letterChoice = 1;
            }
            nameBuffer.setCharAt(nameCursor, letterSet.charAt(letterChoice));
          }
          if ((keyBits & bitLeftOrNum4) != 0) {
            letterChoice = 0;
            if (nameCursor > 0) {
              nameCursor--;
            } else {
              nameCursor = nameBuffer.length() - 1;
            }
          }
          if ((keyBits & bitRightOrNum6) != 0) {
            letterChoice = 0;
            if (nameCursor < nameBuffer.length() - 1) {
              nameCursor++;
            } else {
              nameCursor = 0;
            }
          }
          if ((keyBits & bitSoftLeft) != 0 || (keyBits & bitFire) != 0) {
            // Lower entries move down one place first, dropping the last one, and unchanged
            // placeholders become spaces.
            shiftHighScores();
            for (int i = 0; i < nameBuffer.length(); i++) {
              if (nameBuffer.charAt(i) == '-') {
                nameBuffer.setCharAt(i, ' ');
              }
            }
            highScoreNames[rankIndex] = new String(nameBuffer);
            highScores[rankIndex] = score;
            score = 0;
            stateTimer = 0;
            menuCursor = 0;
            screenState = 13;
          }
          clearKeys();
          break;
        }
      // Dialog over the engine's current view. Confirming either steps a text chain or leaves:
      // mode 3 turns 99 into 100 and steps 101 to 103 up by one, and mode 4 turns 91 into 92. In
      // mode 5, 93 leads to bridge 19, 109 to 112 back to state 20, and 113 to 116 back to 18;
      // every other case returns to play.
      case 27:
        engine.paint(graphics, 0, 0);
        drawDialog(graphics, cutsceneIndex, dialogIcon);
        if ((keyBits & bitUpOrNum2) != 0) {
          menuCursor--;
        }
        if ((keyBits & bitDownOrNum8) != 0) {
          menuCursor++;
        }
        if ((keyBits & bitSoftLeft) != 0 || (keyBits & bitFire) != 0) {
          menuCursor = 0;
          if (gameMode == 3 && cutsceneIndex == 99) {
            cutsceneIndex = 100;
            dialogIcon = 3;
          } else if (gameMode == 3 && cutsceneIndex > 100 && cutsceneIndex <= 103) {
            cutsceneIndex++;
            dialogIcon = cutsceneIndex == 103 ? 2 : 3;
          } else if (gameMode == 4 && cutsceneIndex == 91) {
            cutsceneIndex++;
            dialogIcon = 5;
          } else if (gameMode == 5) {
            if (cutsceneIndex == 93) {
              cutsceneIndex = 0;
              screenState = 19;
            } else if (cutsceneIndex >= 109 && cutsceneIndex <= 112) {
              cutsceneIndex = 0;
              dialogIcon = -1;
              screenState = 20;
            } else if (cutsceneIndex >= 113 && cutsceneIndex <= 116) {
              cutsceneIndex = 0;
              dialogIcon = -1;
              screenState = 18;
            } else {
              cutsceneIndex = 0;
              dialogIcon = -1;
              screenState = 3;
            }
          } else {
            cutsceneIndex = 0;
            dialogIcon = -1;
            screenState = 3;
          }
          keyHoldA = 0;
          keyHoldB = 0;
          if (gameMode == 0 || gameMode == 3) {
            objectData[lastObstacleIndex][5] = 0;
          }
        }
        clearKeys();
        break;
      // Quit-to-menu question from the pause menu. Yes sets gameMode to -1; no returns to the
      // pause menu on its last item.
      case 28:
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidthFixed >> 8, screenHeightFixed >> 8);
        drawText(graphics, getText(32), screenWidthFixed >> 9, screenHeightFixed >> 9, 17, 0, 0);
        drawText(graphics, getText(24), 5, (screenHeightFixed >> 8) - 10, 20, 0, 0);
        drawText(graphics, getText(25), (screenWidthFixed >> 8) - 15, (screenHeightFixed >> 8) - 10, 20, 0, 0);
        if ((keyBits & bitSoftLeft) != 0) {
          screenState = 2;
          gameMode = -1;
          savedMenuItem = menuCursor;
          stateTimer = 0;
          menuCursor = 0;
        }
        if ((keyBits & bitSoftRight) != 0) {
          screenState = 7;
          stateTimer = 0;
          menuCursor = 0;
          menuCursor = savedMenuItem;
        }
        clearKeys();
        break;
      // Result of a mode 5 chapter, scored in state 18 or in drawGame. Confirming loads the next
      // level: subLevel 0 and 1 load modes 0 and 1, and subLevel 2 and 3 load modes 4 and 5.
      // menuChoice moves on to the next chapter.
      case 29:
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidthFixed >> 8, screenHeightFixed >> 8);
        drawText(graphics, getText(53), screenWidthFixed >> 9, 10, 17, 0, 0);
        drawText(graphics, getText(106), screenWidthFixed >> 9, 25, 17, 0, 0);
        drawScoreLine(graphics, getText(105), levelPoints, 40);
        drawScoreLine(graphics, getText(57), penalty, 55);
        graphics.setColor(16777215);
        graphics.drawLine(0, 65, getWidth(), 65);
        graphics.drawLine(0, 90, getWidth(), 90);
        drawScoreLine(graphics, getText(58), score, 75);
        drawText(graphics, getText(29), 5, (screenHeightFixed >> 8) - 10, 20, 0, 0);
        if ((keyBits & bitSoftLeft) != 0 || (keyBits & bitFire) != 0) {
          resetPlayerPosition();
          letterboxHeight = (byte) (screenHeightFixed >> 9);
          stateTimer = 0;
          attempts = 0;
          if (subLevel < 2) {
            gameMode = subLevel;
          } else {
            gameMode = subLevel + 2;
          }
          menuCursor = 0;
          screenState = 16;
          subLevel = -1;
          menuChoice++;
        }
        clearKeys();
        break;
      // Text shown before a mode 5 chapter. On the first confirm after loading it queues dialog
      // 93, which state 27 turns into bridge 19.
      case 30:
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidthFixed >> 8, screenHeightFixed >> 8);
        drawText(graphics, getText(132), screenWidthFixed >> 9, 5, 17, 0, 0);
        drawWrappedText(graphics, getText(133), (screenWidthFixed >> 8) - 5, 7, 15, 0);
        drawText(graphics, getText(29), 5, (screenHeightFixed >> 8) - 10, 20, 0, 0);
        if ((keyBits & bitUpOrNum2) != 0) {
          menuCursor--;
        }
        if ((keyBits & bitDownOrNum8) != 0) {
          menuCursor++;
        }
        if ((keyBits & bitSoftLeft) != 0 || (keyBits & bitFire) != 0) {
          menuCursor = 0;
          stateTimer = 0;
          resetPlayerPosition();
          if (showFinishFlag) {
            cutsceneIndex = 93;
            showFinishFlag = false;
          }
          screenState = 19;
          clearKeys();
        }
        clearKeys();
        break;
      // Chapter intro, text 121 + subLevel, used for pendingAction -100. Confirming starts play
      // with the player held (cameraStage 0 and pausedFlag), so drawGame's stop branch opens the
      // bars and attaches the player to the obstacle.
      case 32:
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidthFixed >> 8, screenHeightFixed >> 8);
        drawText(graphics, getText(14), screenWidthFixed >> 9, 5, 17, 0, 0);
        drawWrappedText(graphics, getText(121 + subLevel), (screenWidthFixed >> 8) - 5, 7, 15, 0);
        drawText(graphics, getText(29), 5, (screenHeightFixed >> 8) - 10, 20, 0, 0);
        if ((keyBits & bitUpOrNum2) != 0) {
          menuCursor--;
        }
        if ((keyBits & bitDownOrNum8) != 0) {
          menuCursor++;
        }
        if ((keyBits & bitSoftLeft) != 0 || (keyBits & bitFire) != 0) {
          cameraStage = 0;
          pausedFlag = true;
          screenState = 3;
        }
        clearKeys();
        break;
      // Reload that ends by returning to lastReturnState. A GameUpdater is built once, and the
      // screen goes back once stateTimer passes 50.
      case 33:
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidthFixed >> 8, screenHeightFixed >> 8);
        if (stateTimer == 0) {
          loader = new GameUpdater(this);
          loader = null;
          stateTimer = 1;
        }
        if (stateTimer > 50) {
          screenState = lastReturnState;
        }
        drawLoadingScreen(graphics);
        clearKeys();
        break;
      default:
        break;
    }
  }

  /**
   * Creates an endlessly looping MIDI player from the resource named after the track number plus
   * ".mid"; any track above 4 uses 0. With no pending player it builds a new one, otherwise it
   * releases the old one first. Either way musicPending ends true, meaning prepared and waiting
   * for startMusic; failures are dropped without a message.
   */
  public void loadMusic(int track) {
    if (track == 5) {
      track = 0;
    }
    try {
      if (track > 4) {
        track = 0;
      }
      if (!musicPending) {
        InputStream stream = getClass()
            .getResourceAsStream(new StringBuffer().append("").append(track).append(".mid").toString());
        musicPlayer = Manager.createPlayer(stream, "audio/midi");
        musicPlayer.realize();
        musicPlayer.prefetch();
        musicPlayer.setLoopCount(-1);
        musicPending = true;
        hiddenFlag = false;
        stream.close();
        musicRetryCount = 0;
      } else {
        musicPlayer.deallocate();
        musicPlayer.close();
        musicPlayer = null;
        InputStream stream = getClass()
            .getResourceAsStream(new StringBuffer().append("").append(track).append(".mid").toString());
        musicPlayer = Manager.createPlayer(stream, "audio/midi");
        musicPlayer.realize();
        musicPlayer.setLoopCount(-1);
        musicPlayer.prefetch();
        musicPending = true;
        hiddenFlag = false;
        stream.close();
        musicRetryCount = 0;
      }
    } catch (Exception e) {}
  }

  /**
   * Stops only a player that startMusic started (musicPending false) and that is not merely
   * realized. Marking it pending again lets startMusic resume it.
   */
  public final void stopMusic() {
    try {
      if (musicPlayer != null && !musicPending && musicPlayer.getState() != Player.REALIZED) {
        musicPlayer.stop();
        musicPending = true;
      }
    } catch (Exception e) {
      log(new StringBuffer().append(" ERROR Stopping the sound Player ").append(e).toString());
    }
  }

  /**
   * Starts the prepared player while music is on. Clearing musicPending first keeps the repeated
   * calls from the frame code from restarting it.
   */
  public void startMusic() {
    if (musicState != 0) {
      return;
    }
    try {
      if (musicPending) {
        musicPending = false;
        hiddenFlag = false;
        try {
          Thread.sleep(10L);
        } catch (Exception e) {}
        musicPlayer.setLoopCount(-1);
        musicPlayer.start();
      }
    } catch (Exception e) {}
  }

  /**
   * Enters play. Mode 5 first half-closes the bars and resets the player. Then the countdown, the
   * start times and the pause marks are reset, the camera is placed and screenState is set to 3;
   * runMillis and raceStartMillis both get the current time.
   */
  public void startLevel() {
    if (gameMode == 5) {
      letterboxHeight = (byte) (screenHeightFixed >> 9);
      stateTimer = 0;
      resetPlayerPosition();
    }
    showFinishFlag = true;
    resetCountdown();
    startedAtMillis = System.currentTimeMillis();
    lastPauseMillis = 0L;
    pauseStartMillis = 0L;
    elapsedMillis = 0L;
    keyHoldA = 0;
    keyHoldB = 0;
    screenState = 3;
    engine.setPosition(cameraTargetX >> 8, cameraTargetY >> 8);
    stateTimer = 0;
    menuCursor = 0;
    levelStartMillis = System.currentTimeMillis();
    runMillis = raceStartMillis = System.currentTimeMillis();
  }

  /**
   * Called between load steps. The synchronous repaint lets the loading screen draw during
   * loading, and each increment counts toward the 50 that drawLoadingScreen waits for.
   */
  public final void advanceLoading() {
    stateTimer++;
    repaint();
    serviceRepaints();
  }

  /**
   * Draws the label left-aligned at x 10 and the value right-aligned at x 98, on the same row y.
   */
  public void drawScoreLine(Graphics graphics, String label, int value, int y) {
    drawText(graphics, label.substring(label.length()), 10, y, 24, 0, 0);
    drawText(graphics, label.substring(0, label.length()), 10, y, 20, 0, 0);
    drawText(graphics, new StringBuffer().append("").append(value).toString(), (screenWidthFixed >> 8) - 30, y, 24, 0, 0);
  }

  /**
   * Loading animation and exit. Once stateTimer passes 6, this also raises it by one per frame up
   * to 50; after that the dots advance every other frame. After three dot cycles it picks the next
   * screen: saved progress resumes, mode 5 goes to its intro (32) or text screen (30), mode 2 goes
   * straight to play, and other modes go to briefing 24.
   */
  public final void drawLoadingScreen(Graphics graphics) {
    if (stateTimer < 50 && stateTimer > 6) {
      stateTimer++;
      clearKeys();
    }
    if (frameTick % 2 == 0 && stateTimer >= 50) {
      loadingDots++;
    }
    graphics.setClip(0, 0, screenWidthFixed >> 8, screenHeightFixed >> 8);
    graphics.setColor(14381346);
    graphics.setFont(Font.getFont(0, 0, 8));
    graphics.drawString(loadingDots % 2 == 0 ? "Loading .." : "Loading ...", (screenWidthFixed >> 9) - 20,
        screenHeightFixed >> 8 >> 1, 20);
    if (loadingDots > 8) {
      loadingDots = -1;
      loadingCycles++;
    }
    if (loadingCycles == 3) {
      loadingCycles = 0;
      if (stateTimer >= 50) {
        // Continuing restores saved progress after startLevel has reset the timers, then saves
        // again. Mode 5 first opens the bridge state 19.
        if (continuingSave) {
          startLevel();
          continuingSave = false;
          restoreProgress();
          if (gameMode != 5) {
            screenState = 3;
          } else {
            drawGame(graphics);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidthFixed >> 8, screenHeightFixed >> 8);
            screenState = 19;
          }
          storeProgress();
          saveOrLoad((byte) 1);
        } else if (gameMode == 5) {
          engine.setPosition(cameraTargetX >> 8, cameraTargetY >> 8);
          drawGame(graphics);
          graphics.setColor(0);
          graphics.fillRect(0, 0, screenWidthFixed >> 8, screenHeightFixed >> 8);
          letterboxHeight = (byte) (screenHeightFixed >> 9);
          stateTimer = 0;
          resetPlayerPosition();
          // Dialog 93 is queued once per start, except on the chapter-intro path (-100).
          if (showFinishFlag && pendingAction != -100) {
            cutsceneIndex = 93;
            showFinishFlag = false;
          }
          if (pendingAction == -100) {
            screenState = 32;
          } else {
            screenState = 30;
          }
          try {
            Thread.sleep(100L);
          } catch (Exception e) {}
        } else if (gameMode == 2) {
          screenState = 3;
          engine.setPosition(cameraTargetX >> 8, cameraTargetY >> 8);
        } else {
          stateTimer = 0;
          menuCursor = 0;
          letterboxHeight = 0;
          // A screen that has already moved to play stays there; otherwise the briefing opens.
          if (screenState != 3) {
            screenState = 24;
          }
        }
      }
    }
    clearKeys();
  }

  // depth sort of the drawing order by sprite y
  public final void sortObjects() {
    int trace = 0;
    try {
      // Identity order on every call; modes 0, 3 and 5 draw in record order.
      for (int i = 0; i < objectCount; i++) {
        sortOrder[i] = i;
      }
      trace = 1;
      if (gameMode == 0 || gameMode == 3 || gameMode == 5) {
        return;
      }
      // Insertion sort by depth, smallest first, so lower sprites (larger y) are drawn later. Kind
      // 8 is given one unit less, so it draws before a sprite at the same y. Kind 19, and kind 0
      // when the player's isHoldingTarget check passes on the moving entry, get 136 pixels added,
      // which puts them after the others.
      for (int i = 1; i < objectCount; i++) {
        int current = sortOrder[i];
        int j;
        for (j = i; j > 0; j--) {
          trace = 3;
          Sprite sprite = sprites[(byte) objectData[current][1]];
          trace = 31;
          byte otherSlot = (byte) objectData[sortOrder[j - 1]][1];
          trace = 4;
          if (otherSlot >= objectCount - 1) {
            break;
          }
          Sprite other = sprites[otherSlot];
          trace = 5;
          int depth = sprite.posY;
          int otherDepth = other.posY;
          if (sprite.kind == 8) {
            depth--;
          }
          if (other.kind == 8) {
            otherDepth--;
          }
          if (sprite.kind == 19) {
            depth += 34816;
          }
          if (other.kind == 19) {
            otherDepth += 34816;
          }
          if (player != null) {
            if (player.isHoldingTarget(player) && sprite.kind == 0) {
              depth += 34816;
            }
            if (other.kind == 0) {
              otherDepth += 34816;
            }
          }
          if (depth > otherDepth) {
            break;
          }
          sortOrder[j] = sortOrder[j - 1];
        }
        sortOrder[j] = current;
      }
      trace = 7;
    } catch (Exception e) {
      log(new StringBuffer().append(e).append("    << in  ").append(trace).toString());
    }
  }

  /**
   * In-game frame, called by paint during play and by several transition screens. It advances the
   * countdown and the music during play, scrolls the camera, opens the pause menu on soft right
   * and updates objects in sortOrder by type before engine.paint. It then adds fades, the mode 4
   * HUD image, mode 5 obstacle handling and the countdown box, and finally waits out the frame
   * time.
   */
  public final void drawGame(Graphics graphics) {
    loadStep = 0;
    try {
      // Cleared on each frame; drawCountdownBox skips drawing when the sprite code sets it.
      Sprite.blocked = false;
      frameStartMillis = System.currentTimeMillis();
      cueTimer = -1;
      if (screenState == 3) {
        tickTimer();
        if (idleTimer++ > 10) {
          loadStep = 5;
          startMusic();
        }
      }
      try {
        if (gameMode == 2) {
          if (player.state == 55) {
            // Player state 55 in mode 2 shifts the view 46 pixels against the direction the player
            // faces.
            engine.scrollTo((cameraTargetX >> 8) + 46 * (player.facingRight ? -1 : 1), cameraTargetY >> 8);
          } else {
            engine.scrollTo(cameraTargetX >> 8, cameraTargetY >> 8);
          }
        } else {
          engine.scrollTo(cameraTargetX >> 8, cameraTargetY >> 8);
        }
      } catch (Exception e) {
        log(new StringBuffer().append("Exp in scrollTo ").append(e).append("     ").append(cameraTargetX >> 8)
            .append("     ").append(cameraTargetY >> 8).toString());
      }
      if (screenState != 24) {
        // Briefing 24 reaches this through drawTutorial, and soft right there must not open the
        // pause menu.
        checkPause();
      }
      if (running) {
        // Sprite.hitTimer counts frames down, and at 0 Sprite.targetSlot is released.
        if (Sprite.hitTimer > 0) {
          Sprite.hitTimer--;
        }
        if (Sprite.hitTimer == 0) {
          Sprite.targetSlot = -1;
        }
        targetIndex = -1;
        hudPhase = 0;
        int trace = 0;
        try {
          trace = 1;
          if (gameMode == 4) {
            // Mode 4 dialogs. raceFlag 4 queues 91 at once. Otherwise a check runs after more than
            // 2,000,000 ms (about 33 minutes) of unpaused time since startedAtMillis and picks the
            // text from raceFlag and the flags in objectData[1..7][6]. Matching flags are cleared
            // so those texts show once, and introState leaves 0 so the check does not run again.
            if (introState == 0 && raceFlag == 4) {
              introState = 2;
              cutsceneIndex = 91;
              dialogIcon = 3;
            } else if (introState == 0 && System.currentTimeMillis() - (startedAtMillis + totalPausedMillis) > 2000000L) {
              introState = 1;
              if (raceFlag == 4 && player.state == 9) {
                introState = 2;
                cutsceneIndex = 91;
                dialogIcon = 3;
              } else if (objectData[1][6] == 1 && raceFlag == 0) {
                objectData[1][6] = 0;
                objectData[5][6] = 0;
                cutsceneIndex = 82;
                dialogIcon = 3;
              } else if (objectData[1][6] == 1 && raceFlag != 0) {
                cutsceneIndex = 87;
                dialogIcon = 3;
              } else if (objectData[6][6] == 1 && raceFlag == 2) {
                objectData[6][6] = 0;
                objectData[4][6] = 0;
                cutsceneIndex = 83;
                dialogIcon = 3;
              } else if (objectData[6][6] == 1 && raceFlag != 2) {
                cutsceneIndex = 89;
                dialogIcon = 3;
              } else if (objectData[3][6] == 1 && raceFlag == 1) {
                objectData[3][6] = 0;
                objectData[7][6] = 0;
                cutsceneIndex = 82;
                dialogIcon = 3;
              } else if (objectData[3][6] == 1 && raceFlag != 1) {
                cutsceneIndex = 88;
                dialogIcon = 3;
              } else if (objectData[2][6] == 1 && raceFlag == 3) {
                objectData[2][6] = 0;
                cutsceneIndex = 84;
                dialogIcon = 3;
              } else if (objectData[2][6] == 1 && raceFlag != 3) {
                cutsceneIndex = 90;
                dialogIcon = 3;
              } else if (objectData[2][6] == 0 && raceFlag != 0 && raceFlag != 4) {
                cutsceneIndex = 87;
                dialogIcon = 3;
              }
            }
          }
          trace = 2;
          sortObjects();
          trace = 3;
          for (int i = 0; i < objectCount; i++) {
            int objectIndex = sortOrder[i];
            int type = objectData[objectIndex][0];
            // In modes 1 and 2, objects that fail isObjectVisible are skipped; other modes process
            // every object.
            if (isObjectVisible(objectIndex) || gameMode != 2 && gameMode != 1) {
              switch (type) {
                case 0:
                case 4:
                case 7:
                case 25:
                case 27:
                case 28:
                case 29:
                  {
                    trace = 5000;
                    byte slot = (byte) objectData[objectIndex][1];
                    if (type == 25) {
                      // Type 25 objects act only at the raceFlag stage stored in their [5].
                      if (raceFlag == objectData[objectIndex][5]) {
                        sprites[slot].update(slot, objectIndex);
                      }
                    } else {
                      sprites[slot].update(slot, objectIndex);
                    }
                    trace = 5001;
                    break;
                  }
                case 2:
                  {
                    byte slot = (byte) objectData[objectIndex][1];
                    sprites[slot].updateAndDraw(objectIndex);
                    break;
                  }
                case 8:
                  trace = 300;
                  // Racers (type 8) stop in the final stage, and types 9 and 26 act only there.
                  if (!isFinalStage()) {
                    byte slot = (byte) objectData[objectIndex][1];
                    sprites[slot].update(slot, objectIndex);
                  }
                  trace = 301;
                  break;
                case 9:
                case 26:
                  if (isFinalStage()) {
                    byte slot = (byte) objectData[objectIndex][1];
                    sprites[slot].update(slot, objectIndex);
                  }
                  break;
                case 12:
                  trace = 3000;
                  // Type 12 racers act only when their group in [4] matches raceFlag.
                  if (objectData[objectIndex][4] == raceFlag) {
                    byte slot = (byte) objectData[objectIndex][1];
                    sprites[slot].update(slot, objectIndex);
                  }
                  trace = 3001;
                  break;
                case 18:
                  {
                    byte slot = (byte) objectData[objectIndex][1];
                    sprites[slot].drawMarker(objectIndex);
                    break;
                  }
                case 19:
                case 21:
                case 22:
                case 23:
                  // Section objects act only in their own phase and subPhase. Type 24 acts
                  // regardless in mode 4, where its records carry no section fields.
                  if (objectData[objectIndex][5] == phase && objectData[objectIndex][6] == subPhase) {
                    byte slot = (byte) objectData[objectIndex][1];
                    sprites[slot].update(slot, objectIndex);
                  }
                  break;
                case 20:
                  {
                    byte slot = (byte) objectData[objectIndex][1];
                    sprites[slot].drawIndicator(objectIndex);
                    break;
                  }
                case 24:
                  if (objectData[objectIndex][5] == phase && objectData[objectIndex][6] == subPhase || gameMode == 4) {
                    byte slot = (byte) objectData[objectIndex][1];
                    sprites[slot].update(slot, objectIndex);
                  }
                  break;
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                  if (!pausedFlag && !crashing) {}
                  break;
                default:
                  break;
              }
            }
          }
          trace = 4;
        } catch (Exception e) {
          if (unusedT > 9) {
            unusedT = 0;
          }
          log(new StringBuffer().append(" EXP in drawObs ").append(e).append("  >><<  ").append(trace).toString());
        }
        // Mode 5 adds 75 ms to each frame while the player moves freely, unless menuChoice is 8.
        if (gameMode == 5 && !pausedFlag && !crashing && menuChoice != 8) {
          try {
            Thread.sleep(75L);
          } catch (Exception e) {}
        }
        engine.paint(graphics, 0, 0);
        // The first final-stage frame of mode 2 without a fade queues dialog 85, and introPending
        // keeps it from repeating.
        if (isFinalStage() && introPending && gameMode == 2 && fadeTimer == 0) {
          cutsceneIndex = 85;
          introPending = false;
        }
        if ((gameMode == 2 || gameMode == 1) && fadeTimer > 0) {
          // fadeTimer counts down from 60 by 3. fade rises as 60 - fadeTimer up to 30, then falls
          // with fadeTimer. Each unit is 2 pixels (32768 / 30 = 1092, >> 9 = 2), so at fade 30
          // each bar is 60 pixels, and while the decremented timer is 28 to 35 the whole screen is
          // black.
          int fade = fadeTimer;
          if (fadeTimer > 30) {
            fade = 60 - fadeTimer;
          }
          fadeTimer -= 3;
          graphics.setColor(0);
          graphics.fillRect(0, 0, screenWidthFixed >> 8, fade * (screenHeightFixed / 30 >> 9));
          graphics.fillRect(0, (screenHeightFixed >> 8) - fade * (screenHeightFixed / 30 >> 9), screenWidthFixed >> 8,
              screenHeightFixed >> 8);
          if (fadeTimer > 27 && fadeTimer < 36) {
            graphics.fillRect(0, 0, screenWidthFixed >> 8, screenHeightFixed >> 8);
          }
        }
        // Mode 4 HUD image: a 40 by 21 window of eiffelIcon, with its y offset and a 4-pixel green
        // dot chosen by raceFlag. At stage 4 the dot lands at y -10, above the screen.
        if (gameMode == 4 && hudPhase == 0) {
          graphics.setColor(0, 255, 0);
          switch (raceFlag) {
            case 1:
              graphics.setClip(0, 0, 40, 21);
              graphics.drawImage(eiffelIcon, 0, -43, 20);
              graphics.setClip(0, 0, screenWidthFixed >> 8, screenHeightFixed >> 8);
              graphics.fillRect(19, 3, 4, 4);
              break;
            case 2:
              graphics.setClip(0, 0, 40, 21);
              graphics.drawImage(eiffelIcon, 0, -30, 20);
              graphics.setClip(0, 0, screenWidthFixed >> 8, screenHeightFixed >> 8);
              graphics.fillRect(19, 14, 4, 4);
              break;
            case 3:
              graphics.setClip(0, 0, 40, 21);
              graphics.drawImage(eiffelIcon, 0, -20, 20);
              graphics.setClip(0, 0, screenWidthFixed >> 8, screenHeightFixed >> 8);
              graphics.fillRect(19, 1, 4, 4);
              break;
            case 4:
              graphics.setClip(0, 0, 40, 21);
              graphics.drawImage(eiffelIcon, 0, -20, 20);
              graphics.setClip(0, 0, screenWidthFixed >> 8, screenHeightFixed >> 8);
              graphics.fillRect(19, -10, 4, 4);
              break;
            default:
              graphics.setClip(0, 0, 40, 21);
              graphics.drawImage(eiffelIcon, 0, -56, 20);
              graphics.setClip(0, 0, screenWidthFixed >> 8, screenHeightFixed >> 8);
              graphics.fillRect(19, 4, 4, 4);
              break;
          }
          // In mode 4, once the bars have started they grow 30 pixels per frame until they reach
          // 105 or more. They are drawn with fixed 176 by 208 extents instead of the screen
          // fields.
          if (letterboxHeight > 0 && letterboxHeight < 105) {
            letterboxHeight += 30;
          }
          if (letterboxHeight > 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, letterboxHeight);
            graphics.fillRect(0, 208 - letterboxHeight, 176, letterboxHeight);
          }
        }
        if (gameMode == 5) {
          // Mode 5 free play. Text 127 shows while the player stands in state 9; in state 19,
          // cueTimer is set so that drawCountdownBox draws on this frame.
          if (screenState == 3 && player.state == 9 && !pausedFlag && !crashing && !skipIntroFlag) {
            drawText(graphics, getText(127), screenWidthFixed >> 9, 10, 17, 0, 0);
          }
          if (screenState == 3 && player.state == 19 && !pausedFlag && !crashing && !skipIntroFlag) {
            cueTimer = 125;
          }
          byte direction = (byte) (player.facingRight ? 1 : -1);
          // During an obstacle interaction the player waits for a given animation frame, then
          // moves in the facing direction. The camera offset moves by the same amount so the view
          // does not jump. Type 2 moves 89 pixels at state 32, frame 5; type 3 moves 120 pixels
          // forward (15 << 11) and 56 up (14336) at state 29, frame 7.
          if (cameraSwitchPending || crashing) {
            switch (getSpriteType(objectData[activeObstacleIndex][0])) {
              case 2:
                if (player.state == 32 && player.frameIndex == 5) {
                  player.posX += direction * 89 << 8;
                  viewOffsetX += direction * 89 << 8;
                  player.setState(3, 0);
                  sprites[objectData[activeObstacleIndex][1]].setState(1, 0);
                  cameraSwitchPending = false;
                }
                break;
              case 3:
                if (player.state == 29 && player.frameIndex == 7) {
                  player.posX += direction * 15 << 11;
                  player.posY -= 14336;
                  viewOffsetX += direction * 15 << 11;
                  viewOffsetY -= 14336;
                  player.setState(4, 0);
                  sprites[objectData[activeObstacleIndex][1]].setState(1, 0);
                  cameraSwitchPending = false;
                  break;
                }
                if (player.state == 30 && player.frameIndex == 11) {
                  sprites[objectData[activeObstacleIndex][1]].setState(5, 0);
                  cameraSwitchPending = false;
                  break;
                }
                if (player.state == 31 && player.frameIndex == 10) {
                  sprites[objectData[activeObstacleIndex][1]].setState(6, 0);
                  cameraSwitchPending = false;
                }
                break;
              default:
                break;
            }
          }
          // Stopped at an obstacle: the bars open 4 pixels per frame and stay at least 12 pixels
          // high at the top and 20 at the bottom. Once they are open and the player is not
          // crashing, attachToObstacle starts the interaction. Soft left ends the chapter with the
          // same three outcomes as state 18, saving first when pendingAction is -1.
          if (pausedFlag || crashing) {
            if (letterboxHeight > 0) {
              letterboxHeight -= 4;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidthFixed >> 8, letterboxHeight < 12 ? 12 : letterboxHeight);
            graphics.fillRect(0, (screenHeightFixed >> 8) - (letterboxHeight < 30 ? 20 : letterboxHeight),
                screenWidthFixed >> 8, letterboxHeight < 30 ? 20 : letterboxHeight);
            if (letterboxHeight <= 0 && !crashing) {
              attachToObstacle();
            }
            if (pendingAction != -100) {
              drawText(graphics, getText(61), screenWidthFixed >> 9, 2, 17, 0, 0);
            }
            drawText(graphics, getText(47), 5, (screenHeightFixed >> 8) - 10, 20, 0, 0);
            if ((keyBits & bitSoftLeft) != 0) {
              resetPlayerPosition();
              letterboxHeight = (byte) (screenHeightFixed >> 9);
              stateTimer = 0;
              if (pendingAction == -1) {
                penalty = attempts * -100;
                score += levelPoints + penalty;
                if (score < 0) {
                  score = 0;
                }
                storeProgress();
                saveOrLoad((byte) 1);
                screenState = 29;
              } else if (pendingAction == 9) {
                attempts = 0;
                screenState = 9;
                menuCursor = 1;
                pendingAction = -1;
                subLevel = -1;
              } else if (pendingAction == -100) {
                attempts = 0;
                pendingAction = -1;
                resetPlayerPosition();
                drawGame(graphics);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidthFixed >> 8, screenHeightFixed >> 8);
                screenState = 30;
              }
            }
            clearKeys();
          }
        }
        drawCountdownBox(graphics);
        // Frames last at least 100 ms while the player is stopped in mode 5, otherwise frameDelay.
        if (gameMode == 5 && (pausedFlag || crashing)) {
          sleepMillis = 100L;
        } else {
          sleepMillis = frameDelay;
        }
        while (System.currentTimeMillis() - frameStartMillis < sleepMillis) {
          Thread.yield();
        }
      }
    } catch (Exception e) {
      log(new StringBuffer().append("EXP in ingame paint ").append(e).toString());
    }
  }

  /**
   * Draws a boxed "5" centred at x 64 with its top at y 19, on frames where cueTimer was set and
   * no fade, bars or Sprite.blocked apply.
   */
  public void drawCountdownBox(Graphics graphics) {
    if (Sprite.blocked) {
      return;
    }
    if (cueTimer < 0) {
      return;
    }
    if (fadeTimer == 0 && letterboxHeight == 0) {
      graphics.setColor(0);
      graphics.fillRect((screenWidthFixed >> 9) - 5, (screenHeightFixed >> 10) - 10 - 3, 10, 18);
      graphics.setColor(16777215);
      graphics.drawRect((screenWidthFixed >> 9) - 5, (screenHeightFixed >> 10) - 10 - 3, 10, 18);
      graphics.setFont(Font.getFont(0, 0, 8));
      graphics.setColor(16764006);
      graphics.drawString("5", (screenWidthFixed >> 9) + 1, (screenHeightFixed >> 10) - 10, 17);
    }
  }

  /**
   * The special action is allowed only at the last stage of mode 4.
   */
  public static boolean canSpecial() {
    if (gameMode == 4 && raceFlag == 4) {
      return true;
    }
    return false;
  }

  /**
   * True in mode 1 once lapCount is above 1, or in the seventh and last section of mode 2
   * (lapCount 6).
   */
  public final boolean isFinalStage() {
    if (gameMode == 1 && lapCount > 1 || gameMode == 2 && lapCount == 6) {
      return true;
    }
    return false;
  }

  /**
   * True in the first two sections of mode 2, where initRacers uses the fixed start positions and
   * spawnNextRacer adds no racers.
   */
  public final boolean isEarlyStage() {
    return gameMode == 2 && lapCount < 2;
  }

  /**
   * Scripted mode 1 scene, run from briefing 24, with stateTimer as the step. The bars open 4
   * pixels per frame while the rival waits at y 136 facing right. Then come text 68, the rival's
   * walk to the bonus, and texts 69 and 70, and the last confirm loads mode 2. Each frame lasts at
   * least 100 ms.
   */
  public final void drawTutorial(Graphics graphics) {
    compactLayout = 1;
    frameStartMillis = System.currentTimeMillis();
    drawGame(graphics);
    if (letterboxHeight > 0) {
      letterboxHeight -= 4;
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidthFixed >> 8, letterboxHeight < 25 ? 25 : letterboxHeight);
      graphics.fillRect(0, (screenHeightFixed >> 8) - (letterboxHeight < 20 ? 20 : letterboxHeight), screenWidthFixed >> 8,
          letterboxHeight < 20 ? 20 : letterboxHeight);
      rival.posY = 34816;
      rival.facingRight = true;
      stateTimer = 1;
    } else {
      if (stateTimer == 1) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidthFixed >> 8, 35);
        drawIcon(graphics, 2, 5, 3);
        graphics.setColor(16777215);
        graphics.drawRect(2, 5, 22, 16);
        drawWrappedText(graphics, getText(68), (screenWidthFixed >> 8) - 50, 2, 3, 0);
        drawText(graphics, getText(29), 5, (screenHeightFixed >> 8) - 10, 20, 0, 0);
        if ((keyBits & bitUpOrNum2) != 0) {
          menuCursor--;
        }
        if ((keyBits & bitDownOrNum8) != 0) {
          menuCursor++;
        }
        if ((keyBits & bitSoftLeft) != 0 || (keyBits & bitFire) != 0) {
          stateTimer = 2;
          menuCursor = 0;
          clearKeys();
        }
      }
      if (stateTimer == 2) {
        if (rival.state == 0) {
          rival.setState(9, 0);
        }
        // Within 18 pixels (4608) of the bonus, the rival snaps onto it and both change animation.
        // After the snap the difference is 0, which keeps this from running again.
        if (bonus.posX - rival.posX < 4608 && bonus.posX - rival.posX != 0) {
          rival.posX = bonus.posX;
          rival.setState(15, 0);
          bonus.setState(5, 0);
        }
        // The sleep stalls painting for one second before the next text.
        if (rival.animDone) {
          try {
            Thread.sleep(1000L);
          } catch (Exception e) {}
          stateTimer = 3;
          menuCursor = 0;
        }
      }
      if (stateTimer == 3) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidthFixed >> 8, 35);
        drawIcon(graphics, 2, 5, 3);
        graphics.setColor(16777215);
        graphics.drawRect(2, 5, 16, 16);
        drawWrappedText(graphics, getText(69), (screenWidthFixed >> 8) - 50, 2, 3, 0);
        drawText(graphics, getText(29), 5, (screenHeightFixed >> 8) - 10, 20, 0, 0);
        if ((keyBits & bitUpOrNum2) != 0) {
          menuCursor--;
        }
        if ((keyBits & bitDownOrNum8) != 0) {
          menuCursor++;
        }
        if ((keyBits & bitSoftLeft) != 0 || (keyBits & bitFire) != 0) {
          stateTimer = 4;
          menuCursor = 0;
          clearKeys();
        }
      }
      if (stateTimer == 4) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidthFixed >> 8, 35);
        drawIcon(graphics, 2, 5, 2);
        graphics.setColor(16777215);
        graphics.drawRect(2, 5, 16, 16);
        drawWrappedText(graphics, getText(70), (screenWidthFixed >> 8) - 50, 2, 3, 0);
        drawText(graphics, getText(29), 5, (screenHeightFixed >> 8) - 10, 20, 0, 0);
        if ((keyBits & bitUpOrNum2) != 0) {
          menuCursor--;
        }
        if ((keyBits & bitDownOrNum8) != 0) {
          menuCursor++;
        }
        if ((keyBits & bitSoftLeft) != 0 || (keyBits & bitFire) != 0) {
          stateTimer = 0;
          menuCursor = 0;
          menuChoice++;
          screenState = 16;
          gameMode = 2;
          clearKeys();
        }
      }
    }
    while (System.currentTimeMillis() - frameStartMillis < 100L) {
      Thread.yield();
    }
  }

  /**
   * Starts the interaction when the player is within 100 pixels (25600) of the active obstacle and
   * cameraStage is 0. The player is placed on the obstacle's y, 89 pixels (22784) before types 2
   * and 20 or 90 pixels (23040) before type 18, in the matching animation, and crashing takes over
   * from pausedFlag.
   */
  public final void attachToObstacle() {
    if (player.state == 9) {
      player.setState(20, 0);
    }
    int type = objectData[activeObstacleIndex][0];
    int obstacleX = objectData[activeObstacleIndex][2];
    int obstacleY = objectData[activeObstacleIndex][3];
    int distance = Math.abs(player.posX - obstacleX);
    switch (type) {
      case 2:
        if (distance < 25600 && cameraStage == 0) {
          player.posX = obstacleX - 22784;
          player.posY = obstacleY;
          player.setState(32, 0);
          crashing = true;
          pausedFlag = false;
        }
        break;
      case 18:
        if (distance < 25600 && cameraStage == 0) {
          player.posX = obstacleX - 23040;
          player.posY = obstacleY;
          player.setState(21, 0);
          crashing = true;
          pausedFlag = false;
        }
        break;
      case 20:
        if (distance < 25600 && cameraStage == 0) {
          player.posX = obstacleX - 22784;
          player.posY = obstacleY;
          player.setState(35, 0);
          crashing = true;
          pausedFlag = false;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Puts the player at pixel (40, 120) facing right, with view offsets (32, 80), so the camera
   * top-left is (8, 40), and restores the active obstacle's animation. A normal reset clears the
   * stop flags. After skipIntroFlag, or on the chapter-intro path (-100), that flag is cleared
   * instead and cameraStage 0 keeps the player held.
   */
  public final void resetPlayerPosition() {
    player.posX = 10240;
    player.posY = 30720;
    player.facingRight = true;
    if (activeObstacleIndex > -1) {
      sprites[objectData[activeObstacleIndex][1]].setState(getInitialAnimation(objectData[activeObstacleIndex][0]), 0);
    }
    viewOffsetX = 8192;
    viewOffsetY = 20480;
    cameraTargetX = player.posX - viewOffsetX;
    cameraTargetY = player.posY - viewOffsetY;
    player.setState(9, 0);
    engine.setPosition(cameraTargetX >> 8, cameraTargetY >> 8);
    updateViewOffsets();
    if (!skipIntroFlag && pendingAction != -100) {
      cameraStage = -1;
      crashing = false;
      pausedFlag = false;
    } else {
      skipIntroFlag = false;
      if (cameraStage == 0) {
        pausedFlag = true;
      }
    }
  }

  /**
   * Changes screen with keys and frameTick cleared; paint's own transition code still runs on the
   * next frame.
   */
  public final void setScreenState(int state) {
    screenState = state;
    keyBits = 0;
    frameTick = 0;
  }

  // false when another sprite blocks the sprite at index in the direction it faces
  public static final boolean canOvertake(int type, int index) {
    // reach is this sprite's extent in fixed point (3072 is 12 pixels, 3328 is 13). A blocker is a
    // sprite of kind 0, 7, 4 or 12, or of kind 8 outside states 3, 12 and 14, whose reach plus
    // this one covers the horizontal gap and that is within 10 pixels (2560) vertically. Example:
    // type 0 with a kind 4 sprite 20 pixels ahead is blocked, since 12 + 13 = 25.
    int reach = 0;
    int otherReach = 0;
    switch (type) {
      case 0:
        reach = 3072;
        break;
      case 4:
      case 8:
      case 12:
      case 21:
      case 22:
      case 24:
        reach = 3328;
        break;
      case 7:
        reach = 3072;
        break;
      default:
        break;
    }
    // Scans from the last slot down, skipping hidden sprites and, in mode 4, kind 12 sprites of
    // other groups. The first blocker found is stored in blockerIndex.
    for (int i = sprites.length - 1; i >= 0; i--) {
      if (index != sprites[i].spriteIndex && sprites[i].state != -1
          && (gameMode != 4 || sprites[i].kind != 12 || sprites[i].group == raceFlag)) {
        int blocking = 0;
        switch (sprites[i].kind) {
          case 0:
          case 7:
            otherReach = 3072;
            blocking = 1;
            break;
          case 4:
          case 12:
            otherReach = 3328;
            blocking = 1;
            break;
          case 8:
            {
              if (sprites[i].state != 3) {
                if (sprites[i].state != 12) {
                  if (sprites[i].state != 14) {
                    otherReach = 3328;
                    blocking = 1;
                  }
                }
              }
              break;
            }
          default:
            break;
        }
        int hit = 0;
        // Types 0 and 7, and type 8 when its sprite is of kind 0, 7 or 8, test whether the other
        // sprite lies on the side they face. Types 21, 22 and 24 test whether the other sprite
        // faces them, through isFacing. For types 4 and 12 no branch sets hit, so the result is
        // true.
        if (type != 7 && type != 0) {
          if (type == 8 && (sprites[index].kind == 7 || sprites[index].kind == 0 || sprites[index].kind == 8)) {
            if (blocking != 0 && sprites[index].facingRight == sprites[i].posX - sprites[index].posX > 0
                && Math.abs(sprites[index].posX - sprites[i].posX) <= otherReach + reach
                && Math.abs(sprites[index].posY - sprites[i].posY) <= 2560) {
              hit = 1;
            }
          } else if ((type == 21 || type == 22 || type == 24) && blocking != 0 && sprites[i].isFacing(sprites[index].posX)
              && Math.abs(sprites[index].posX - sprites[i].posX) <= otherReach + reach
              && Math.abs(sprites[index].posY - sprites[i].posY) <= 2560) {
            hit = 1;
          }
        } else if (blocking != 0 && (type == 7 && sprites[index].facingRight == sprites[i].posX - sprites[index].posX > 0
            || type == 0 && sprites[index].facingRight == sprites[i].posX - sprites[index].posX > 0)
            && Math.abs(sprites[index].posX - sprites[i].posX) <= otherReach + reach
            && Math.abs(sprites[index].posY - sprites[i].posY) <= 2560) {
          hit = 1;
        }
        if (hit != 0) {
          sprites[index].blockerIndex = i;
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Modes 1 and 2: x is one third of the screen (10922, about 42 pixels) and y 90 pixels. Mode 4:
   * the same x with y 80. Mode 5: x 96 and y 80. Other modes keep their values.
   */
  public final void updateViewOffsets() {
    if (gameMode != 1 && gameMode != 2) {
      if (gameMode == 4) {
        viewOffsetX = screenWidthFixed / 3;
        viewOffsetY = 20480;
      } else if (gameMode == 5) {
        viewOffsetX = 24576;
        viewOffsetY = 20480;
      }
    } else {
      viewOffsetX = screenWidthFixed / 3;
      viewOffsetY = 23040;
    }
  }

  /**
   * Each listed type maps to itself; any other type, such as -100 or 100, maps to 0.
   */
  public final int getSpriteType(int type) {
    int spriteType = 0;
    switch (type) {
      case 0:
      case 4:
      case 7:
      case 8:
      case 9:
      case 12:
      case 19:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
      case 32:
      case 33:
      case 34:
      case 35:
        spriteType = type;
        break;
      case 2:
        spriteType = 2;
        break;
      case 3:
        spriteType = 3;
        break;
      case 13:
        spriteType = 13;
        break;
      case 14:
        spriteType = 14;
        break;
      case 18:
        spriteType = 18;
        break;
      case 20:
        spriteType = 20;
        break;
      default:
        break;
    }
    return spriteType;
  }

  /**
   * Soft right opens the pause menu from play unless the player is held or crashing, and the press
   * is consumed.
   */
  public final void checkPause() {
    if ((keyBits & bitSoftRight) != 0 && !pausedFlag && !crashing) {
      pauseStartMillis = System.currentTimeMillis();
      menuCursor = 0;
      returnState = 3;
      screenState = 7;
      keyBits = 0;
    }
  }

  /**
   * Types -100 and -4 are hidden. Types 19, 21, 23 and 24 are visible when their pixel x, widened
   * by 11, 9, 12 and 12 pixels, overlaps the range from engine.cameraX to cameraX + 160. Other
   * types are visible.
   */
  public final boolean isObjectVisible(int objectIndex) {
    boolean visible = true;
    int type = objectData[objectIndex][0];
    switch (type) {
      case -100:
      case -4:
        visible = false;
        break;
      case 0:
      case 7:
      case 8:
      case 9:
        visible = true;
        break;
      case 19:
        {
          int screenX = sprites[objectData[objectIndex][1]].posX >> 8;
          if (screenX + 11 >= engine.cameraX && screenX - 11 <= engine.cameraX + 160) {
            break;
          }
          visible = false;
          break;
        }
      case 21:
        {
          int screenX = sprites[objectData[objectIndex][1]].posX >> 8;
          if (screenX + 9 >= engine.cameraX && screenX - 9 <= engine.cameraX + 160) {
            break;
          }
          visible = false;
          break;
        }
      case 23:
        {
          int screenX = sprites[objectData[objectIndex][1]].posX >> 8;
          if (screenX + 12 >= engine.cameraX && screenX - 12 <= engine.cameraX + 160) {
            break;
          }
          visible = false;
          break;
        }
      case 24:
        {
          int screenX = sprites[objectData[objectIndex][1]].posX >> 8;
          if (screenX + 12 >= engine.cameraX && screenX - 12 <= engine.cameraX + 160) {
            break;
          }
          visible = false;
          break;
        }
      default:
        break;
    }
    return visible;
  }

  /**
   * Type 0 starts in animation 6, and every other type in animation 0.
   */
  public final int getInitialAnimation(int type) {
    int animation = 0;
    switch (type) {
      case 0:
        animation = 6;
        break;
      case 2:
        animation = 0;
        break;
      case 3:
        animation = 0;
        break;
      case 4:
        animation = 0;
        break;
      case 18:
        animation = 0;
        break;
      case 19:
        animation = 0;
        break;
      case 20:
        animation = 0;
        break;
      case 21:
        animation = 0;
        break;
      case 22:
        animation = 0;
        break;
      case 23:
        animation = 0;
        break;
      case 24:
        animation = 0;
        break;
      case 25:
        animation = 0;
        break;
      case 30:
      case 31:
      case 32:
      case 33:
      case 34:
      case 35:
        animation = 0;
        break;
      default:
        break;
    }
    return animation;
  }

  /**
   * Reads the animation table into Sprite.frameTable: an unsigned byte count of animations; for
   * each animation, an unsigned byte count of frames; for each frame, an unsigned byte count of
   * ints followed by those ints. A read failure leaves the table partly filled and is only
   * printed.
   */
  public final void loadAnimations(String path) {
    try {
      DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
      int animationCount = stream.readUnsignedByte();
      Sprite.frameTable = new int[animationCount][][];
      for (int i = 0; i < animationCount; i++) {
        int frameCount = stream.readUnsignedByte();
        Sprite.frameTable[i] = new int[frameCount][];
        for (int j = 0; j < frameCount; j++) {
          int valueCount = stream.readUnsignedByte();
          Sprite.frameTable[i][j] = new int[valueCount];
          for (int k = 0; k < valueCount; k++) {
            Sprite.frameTable[i][j][k] = stream.readInt();
          }
        }
      }
      stream.close();
    } catch (Exception e) {
      System.out.println(new StringBuffer().append(path).append(" Exception in loadAnimations ").append(e).toString());
    }
  }

  /**
   * Stores in spriteOffsets[set][frame] the height of each frame: the distance of its highest part
   * above the origin plus the bottom of its lowest part, with the origin always included. Example:
   * parts at y -20 with height 8 and at y 0 with height 12 give 20 + 12 = 32. Heights above 127
   * wrap negative in the byte.
   */
  public final void computeFrameHeights(int set) {
    short minY = 0;
    int maxY = 0;
    // Fixed frame counts per set, used instead of partFrameCounts, so the set's spriteData must
    // hold at least this many frames.
    int[] frameCounts = {339, 0, 28, 11, 95, 73, 41, 112, -1, 20, 6, 0, 0};
    engine.spriteOffsets[set] = new byte[frameCounts[set]];
    int frameCount = frameCounts[set];
    for (int frame = 0; frame < frameCount; frame++) {
      for (int part = 0; part < engine.spriteData[set][frame].length / 3; part++) {
        int partSet = set;
        int partIndex = engine.spriteData[set][frame][part * 3 + 0];
        // Part indices of 500 and above refer to this set after 500 is subtracted. Values from
        // -2000 to -2999 refer to set 5, with index |value| - 2000. Other negative values are
        // skipped.
        if (partIndex >= 500) {
          partIndex -= 500;
        } else if (partIndex <= -2000 && partIndex > -3000) {
          partIndex = Math.abs(partIndex) - 2000;
          partSet = 5;
        } else if (partIndex < 0) {
          continue;
        }
        short offsetY = engine.spriteData[set][frame][part * 3 + 1];
        if (offsetY < minY) {
          minY = offsetY;
        }
        int bottom = offsetY + TileScroller.spriteInfo[partSet][partIndex * 4 + 2];
        if (bottom > maxY) {
          maxY = bottom;
        }
      }
      engine.spriteOffsets[set][frame] = (byte) (Math.abs(minY) + maxY);
      maxY = 0;
      minY = 0;
    }
  }

  /**
   * Reads one sprite part set: a short frame count; for each frame a short part count and three
   * shorts per part; then a short rectangle count and four shorts per rectangle, each cut to a
   * byte in spriteInfo. computeFrameHeights reads a part's first short as its rectangle index and
   * its second as its y offset, and rectangle byte 2 as the height.
   */
  public final void loadSpriteParts(String path, int set) {
    try {
      DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
      short frameCount = (short) (partFrameCounts[set] = stream.readShort());
      engine.spriteData[set] = new short[frameCount][4];
      for (int i = 0; i < partFrameCounts[set]; i++) {
        short partCount = stream.readShort();
        engine.spriteData[set][i] = new short[partCount * 3];
        for (int j = 0; j < partCount * 3; j++) {
          engine.spriteData[set][i][j] = stream.readShort();
        }
      }
      short rectCount = stream.readShort();
      TileScroller.spriteInfo[set] = new byte[rectCount * 4];
      for (int i = 0; i < rectCount * 4; i++) {
        TileScroller.spriteInfo[set][i] = (byte) stream.readShort();
      }
      stream.close();
    } catch (Exception e) {
      System.out.println(new StringBuffer().append(path).append(" Exception in sprparr ").append(e).toString());
    }
    log("loaded sprapr  ................");
  }

  /**
   * Returns, in fixed point, an x one to two screen widths (Sprite.randomRange over 128 to 256
   * pixels) to the left or right of the player, or of the rival in modes without a player.
   */
  public int getSpawnX(boolean left) {
    Sprite anchor = player == null ? rival : player;
    if (left) {
      return (anchor.posX >> 8) - Sprite.randomRange(screenWidthFixed >> 8, (screenWidthFixed >> 8) * 2) << 8;
    }
    return (anchor.posX >> 8) + Sprite.randomRange(screenWidthFixed >> 8, (screenWidthFixed >> 8) * 2) << 8;
  }

  /**
   * With a rival, racers come in from the left when the anchor is in the right half of the view,
   * and from the right otherwise. Without one, an object no more than 20 pixels (5120) ahead of
   * the anchor brings the racer in from the side the anchor faces.
   */
  public int getRacerSpawnX(int lap, int racer) {
    Sprite anchor = player == null ? rival : player;
    if (rival != null) {
      return getSpawnX(anchor.posX - (engine.cameraX << 8) > screenWidthFixed >> 1);
    }
    for (int i = 0; i < obstacleCount; i++) {
      if ((anchor.facingRight && obstaclePositions[i] > anchor.posX || !anchor.facingRight && obstaclePositions[i] < anchor.posX)
          && Math.abs(anchor.posX - obstaclePositions[i]) < 5120) {
        return getSpawnX(anchor.posX > obstaclePositions[i]);
      }
    }
    return getSpawnX(anchor.posX - (engine.cameraX << 8) > screenWidthFixed >> 1);
  }

  /**
   * Brings in the next waiting racer at full health in animation 5, at the player's y unless
   * isEngagedWith holds, or at the rival's y when there is no player.
   */
  public void spawnNextRacer() {
    if (isEarlyStage()) {
      return;
    }
    if (spawnIndex >= racerCount) {
      racersExhausted = true;
      return;
    }
    Sprite racer = sprites[objectData[racerIndices[spawnIndex]][1]];
    racer.setState(5, 0);
    if (player != null) {
      if (!player.isEngagedWith(player)) {
        racer.posY = player.posY;
      }
    } else {
      racer.posY = rival.posY;
    }
    racer.posX = getRacerSpawnX(lapCount, spawnIndex);
    spawnIndex++;
    racer.health = 100;
  }

  /**
   * Sets every racer record to type 8 and health 100, including those read as type 12. The first
   * initialRacers go off-screen right of the anchor in animation 5, at the rival's y or else the
   * player's, and the rest wait 1000 pixels left (-256000) in animation 3. Early stages park them
   * all, then place the first two at startXs/startYs slot lapCount * 2 + i.
   */
  public void initRacers() {
    spawnIndex = 0;
    for (int i = 0; i < racerCount; i++) {
      int animation = 5;
      int spawnX = getSpawnX(false);
      int spawnY = 34816;
      if (player != null) {
        spawnY = player.posY;
      }
      if (rival != null) {
        spawnY = rival.posY;
      }
      if (i >= initialRacers || isEarlyStage()) {
        animation = 3;
        spawnX = -256000;
      }
      objectData[racerIndices[i]][0] = 8;
      sprites[objectData[racerIndices[i]][1]].setState(animation, 0);
      sprites[objectData[racerIndices[i]][1]].posX = spawnX;
      sprites[objectData[racerIndices[i]][1]].posY = spawnY;
      sprites[objectData[racerIndices[i]][1]].health = 100;
    }
    spawnIndex += initialRacers;
    if (isEarlyStage()) {
      for (int i = 0; i < 2; i++) {
        int slot = lapCount * 2 + i;
        sprites[objectData[racerIndices[i]][1]].setState(5, 0);
        sprites[objectData[racerIndices[i]][1]].posX = engine.minX + startXs[slot] << 8;
        sprites[objectData[racerIndices[i]][1]].posY = startYs[slot] << 8;
        sprites[objectData[racerIndices[i]][1]].health = 100;
        log(new StringBuffer().append("YYYYY    ").append(sprites[objectData[racerIndices[i]][1]].posY >> 8).toString());
      }
    }
  }

  /**
   * Builds the level's objects from /OBSTACLE_LEVEL_DATA: a short count, then for each object a
   * short type and type-specific fields. Coordinates stored in 8-pixel units become fixed point
   * through << 11, so 5 becomes 10240, which is 40 pixels. The type 100 record allocates sprites,
   * so it has to come before any record that creates a sprite.
   */
  public final void loadObstacleData() {
    try {
      DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/OBSTACLE_LEVEL_DATA"));
      racerIndices = new int[9];
      rival = null;
      player = null;
      boss = null;
      // the file starts with a table of level offsets
      stream.skipBytes(gameMode * 2);
      // Reading the entry at gameMode * 2 has already moved past it, so this skip lands 2 bytes
      // after the stored offset.
      stream.skipBytes(stream.readShort() - gameMode * 2);
      objectCount = stream.readShort();
      objectData = new int[objectCount][];
      sortOrder = new int[objectCount];
      for (int i = 0; i < objectCount; i++) {
        sortOrder[i] = i;
      }
      short spriteCount = 0;
      int racers = 0;
      racerCount = racers;
      racersExhausted = false;
      for (int index = 0; index < objectCount; index++) {
        short type = stream.readShort();
        switch (type) {
          // Placeholder object at (0, 0) with sprite type 0.
          case -100:
            {
              objectData[index] = new int[4];
              objectData[index][1] = spriteCount;
              sprites[spriteCount] = new Sprite(this, objectData[index][2], objectData[index][3], getSpriteType(type));
              objectData[index][0] = type;
              spriteCount++;
              break;
            }
          case 0:
          case 4:
          case 7:
          case 8:
          case 9:
          case 12:
            {
              if (type == 8 || type == 12) {
                // Racer records go into racerIndices in file order; at most nine fit.
                racerIndices[racers] = index;
                racers++;
                racerCount = racers;
              }
              int hasPosition = 0;
              objectData[index] = new int[4];
              if (type == 12) {
                objectData[index] = new int[5];
              }
              objectData[index][1] = spriteCount;
              if (type == 0 || type == 7 || type == 8 || type == 12 || type == 4 || type == 9) {
                objectData[index][2] = stream.readUnsignedByte() << 11;
                objectData[index][3] = stream.readShort() << 11;
                hasPosition = 1;
              }
              sprites[spriteCount] = new Sprite(this, objectData[index][2], objectData[index][3], getSpriteType(type));
              objectData[index][0] = type;
              // Every type in this case has read a position, so the animation byte from the file
              // is used.
              sprites[spriteCount].setState(hasPosition != 0 ? stream.readUnsignedByte() : getInitialAnimation(type), 0);
              if (type == 12) {
                objectData[index][4] = stream.readByte();
                sprites[spriteCount].group = objectData[index][4];
              }
              if (type == 0) {
                player = sprites[spriteCount];
                player.facingRight = true;
              } else if (type == 4) {
                boss = sprites[spriteCount];
              } else if (type == 7) {
                rival = sprites[spriteCount];
                rival.facingRight = true;
              } else if (type != 8 && type != 12) {
                if (type == 9) {
                  launcherIndex = index;
                  bonus = sprites[spriteCount];
                  bonus.facingRight = false;
                }
              } else {
                lastRacer = sprites[spriteCount];
                lastRacer.facingRight = true;
              }
              spriteCount++;
              break;
            }
          case 2:
          case 3:
          case 18:
          case 20:
            {
              objectData[index] = new int[4];
              objectData[index][1] = spriteCount;
              // The type in the file only selects this layout; subLevel decides the obstacle: type
              // 18 for 0 and 1, type 2 for 2 and type 20 for 3. Chapters 2 and 3 read the position
              // and then replace it with x 255 to 273 pixels at y 136.
              switch (subLevel) {
                case 0:
                  type = 18;
                  objectData[index][2] = stream.readUnsignedByte() << 11;
                  objectData[index][3] = stream.readUnsignedByte() << 11;
                  break;
                case 1:
                  type = 18;
                  objectData[index][2] = stream.readUnsignedByte() << 11;
                  objectData[index][3] = stream.readUnsignedByte() << 11;
                  break;
                case 2:
                  type = 2;
                  objectData[index][2] = stream.readUnsignedByte() << 11;
                  objectData[index][3] = stream.readUnsignedByte() << 11;
                  objectData[index][2] = 264 + random.nextInt() % 10 << 8;
                  objectData[index][3] = 34816;
                  break;
                case 3:
                  type = 20;
                  objectData[index][2] = stream.readUnsignedByte() << 11;
                  objectData[index][3] = stream.readUnsignedByte() << 11;
                  objectData[index][2] = 264 + random.nextInt() % 10 << 8;
                  objectData[index][3] = 34816;
                  break;
                default:
                  break;
              }
              sprites[spriteCount] = new Sprite(this, objectData[index][2], objectData[index][3], getSpriteType(type));
              objectData[index][0] = type;
              sprites[spriteCount].setState(getInitialAnimation(type), 0);
              sprites[spriteCount].facingRight = true;
              spriteCount++;
              break;
            }
          case 19:
            {
              objectData[index] = new int[7];
              objectData[index][1] = spriteCount;
              objectData[index][2] = stream.readShort() << 11;
              objectData[index][4] = stream.readUnsignedByte();
              // The variant byte puts it at y -24 pixels (-6144) or y -8 pixels (-2048).
              if (objectData[index][4] == 0) {
                objectData[index][3] = -6144;
              } else {
                objectData[index][3] = -2048;
              }
              objectData[index][5] = stream.readUnsignedByte();
              objectData[index][6] = stream.readUnsignedByte();
              objectData[index][0] = type;
              sprites[spriteCount] = new Sprite(this, objectData[index][2], objectData[index][3], getSpriteType(type));
              sprites[spriteCount].setState(getInitialAnimation(type), 0);
              sprites[spriteCount].facingRight = false;
              spriteCount++;
              break;
            }
          case 21:
            {
              objectData[index] = new int[7];
              objectData[index][1] = spriteCount;
              objectData[index][2] = stream.readShort() << 11;
              // y is 118 pixels.
              objectData[index][3] = 30208;
              objectData[index][4] = stream.readUnsignedByte();
              objectData[index][5] = stream.readUnsignedByte();
              objectData[index][6] = stream.readUnsignedByte();
              objectData[index][0] = type;
              sprites[spriteCount] = new Sprite(this, objectData[index][2], objectData[index][3], getSpriteType(type));
              sprites[spriteCount].setState(0, 0);
              sprites[spriteCount].facingRight = true;
              spriteCount++;
              break;
            }
          case 22:
            {
              objectData[index] = new int[7];
              objectData[index][1] = spriteCount;
              objectData[index][2] = stream.readShort() << 11;
              objectData[index][4] = stream.readUnsignedByte();
              // Variant 0 sits at y 120 and any other at 136, each then raised by 1 pixel.
              if (objectData[index][4] == 0) {
                objectData[index][3] = 30720;
              } else {
                objectData[index][3] = 34816;
              }
              objectData[index][3] -= 256;
              objectData[index][5] = stream.readUnsignedByte();
              objectData[index][6] = stream.readUnsignedByte();
              objectData[index][0] = type;
              sprites[spriteCount] = new Sprite(this, objectData[index][2], objectData[index][3], getSpriteType(type));
              sprites[spriteCount].setState(0, 0);
              sprites[spriteCount].facingRight = true;
              spriteCount++;
              break;
            }
          case 23:
            {
              objectData[index] = new int[7];
              objectData[index][1] = spriteCount;
              objectData[index][2] = stream.readShort() << 11;
              objectData[index][3] = 30208;
              objectData[index][4] = stream.readUnsignedByte();
              objectData[index][5] = stream.readUnsignedByte();
              objectData[index][6] = stream.readUnsignedByte();
              objectData[index][0] = type;
              sprites[spriteCount] = new Sprite(this, objectData[index][2], objectData[index][3], getSpriteType(type));
              sprites[spriteCount].setState(0, 0);
              sprites[spriteCount].facingRight = true;
              spriteCount++;
              break;
            }
          case 24:
            {
              objectData[index] = new int[7];
              objectData[index][1] = spriteCount;
              // Outside mode 4 it is a section object at y 88; in mode 4 it has a plain position
              // and starts in animation 4.
              if (gameMode != 4) {
                objectData[index][2] = stream.readShort() << 11;
                objectData[index][3] = 22528;
                objectData[index][4] = stream.readUnsignedByte();
                objectData[index][5] = stream.readUnsignedByte();
                objectData[index][6] = stream.readUnsignedByte();
              } else {
                objectData[index][2] = stream.readShort() << 11;
                objectData[index][3] = stream.readShort() << 11;
              }
              objectData[index][0] = type;
              sprites[spriteCount] = new Sprite(this, objectData[index][2], objectData[index][3], getSpriteType(type));
              sprites[spriteCount].setState(0, 0);
              sprites[spriteCount].facingRight = true;
              if (gameMode == 4) {
                sprites[spriteCount].setState(4, 0);
              }
              spriteCount++;
              break;
            }
          case 25:
            {
              objectData[index] = new int[7];
              objectData[index][1] = spriteCount;
              objectData[index][2] = stream.readShort() << 11;
              objectData[index][3] = stream.readShort() << 11;
              objectData[index][4] = stream.readShort();
              objectData[index][5] = stream.readShort();
              objectData[index][6] = stream.readShort();
              objectData[index][0] = type;
              sprites[spriteCount] = new Sprite(this, objectData[index][2], objectData[index][3], getSpriteType(type));
              sprites[spriteCount].setState(0, 0);
              sprites[spriteCount].facingRight = true;
              spriteCount++;
              break;
            }
          case 26:
            {
              objectData[index] = new int[4];
              objectData[index][1] = spriteCount;
              // Fixed at x 30 pixels left of the screen width (98 pixels) and hidden (state -1)
              // until used; projectileIndex points at it.
              objectData[index][2] = screenWidthFixed - 7680;
              objectData[index][3] = stream.readUnsignedByte() << 11;
              sprites[spriteCount] = new Sprite(this, objectData[index][2], objectData[index][3], getSpriteType(type));
              objectData[index][0] = type;
              projectileIndex = index;
              sprites[spriteCount].setState(-1, 0);
              sprites[spriteCount].facingRight = false;
              spriteCount++;
              break;
            }
          case 27:
          case 28:
          case 29:
            {
              objectData[index] = new int[4];
              objectData[index][1] = spriteCount;
              // Parked hidden at (-240, -240) pixels, with their indices kept for the code that
              // activates them.
              objectData[index][2] = -61440;
              objectData[index][3] = -61440;
              sprites[spriteCount] = new Sprite(this, objectData[index][2], objectData[index][3], getSpriteType(type));
              objectData[index][0] = type;
              sprites[spriteCount].setState(-1, 0);
              if (type == 27) {
                aimIndex = index;
              } else if (type == 28) {
                type28Index = index;
              } else if (type == 29) {
                type29Index = index;
              }
              sprites[spriteCount].facingRight = false;
              spriteCount++;
              break;
            }
          case 30:
          case 31:
          case 32:
          case 33:
          case 34:
          case 35:
            {
              objectData[index] = new int[4];
              objectData[index][1] = spriteCount;
              objectData[index][2] = stream.readUnsignedByte() << 11;
              objectData[index][3] = stream.readUnsignedByte() << 11;
              objectData[index][0] = type;
              sprites[spriteCount] = new Sprite(this, objectData[index][2], objectData[index][3], getSpriteType(type));
              // Facing comes from a byte, with 1 meaning right.
              sprites[spriteCount].state = 0;
              sprites[spriteCount].facingRight = stream.readByte() == 1;
              spriteCount++;
              break;
            }
          case 100:
            {
              // Sizes the sprite array for the level.
              objectData[index] = new int[2];
              objectData[index][0] = type;
              byte size = stream.readByte();
              objectData[index][1] = size;
              sprites = new Sprite[size];
              break;
            }
          default:
            break;
        }
      }
      stream.close();
    } catch (Exception e) {
      log(new StringBuffer().append("EXP in loadObstacleData ").append(e).toString());
    }
  }

  public final void log(String message) {
    System.out.println(message);
  }

  /**
   * Loading screen 16 ignores keys. During play with the player held or crashing, only the soft
   * keys register. The new bit replaces keyBits, so only the latest key counts.
   */
  public void keyPressed(int keyCode) {
    if (screenState == 16) {
      return;
    }
    if (!crashing && !pausedFlag || screenState != 3 || keyCode == keySoftRight || keyCode == keySoftLeft) {
      lastKey = keyCode;
      keyBits = getKeyBit(keyCode);
      return;
    }
  }

  /**
   * Repeats reach only play and the scrolling text screens. Fire, 5, 7 and 9 do not repeat, and
   * keyPressed's rule for a held player applies here too.
   */
  public void keyRepeated(int keyCode) {
    if (screenState != 3 && screenState != 8 && screenState != 12 && screenState != 15 && screenState != 23
        && screenState != 31 && screenState != 30) {
      return;
    }
    if (keyCode != keyFire && keyCode != keyChar5 && keyCode != keyChar7 && keyCode != keyChar9) {
      if (!crashing && !pausedFlag || screenState != 3 || keyCode == keySoftRight || keyCode == keySoftLeft) {
        keyBits = getKeyBit(keyCode);
        return;
      }
      return;
    }
  }

  /**
   * Any release clears every key and the hold counters, even while another key is still down.
   */
  public void keyReleased(int keyCode) {
    keyHoldA = 0;
    keyHoldB = 0;
    keyBits = 0;
  }

  /**
   * Digits 2, 4, 6 and 8 give their bits only during play, so the combined direction masks respond
   * to them only there and menus use the pad alone. Key code 58 maps to the next bit, 524288.
   */
  public int getKeyBit(int keyCode) {
    switch (keyCode) {
      case keySoftRight:
        return bitSoftRight;
      case keySoftLeft:
        return bitSoftLeft;
      case keyFire:
        return bitFire;
      case keyRight:
        return bitRight;
      case keyLeft:
        return bitLeft;
      case keyDown:
        return bitDown;
      case keyUp:
        return bitUp;
      case keyHash:
        return bitHash;
      case keyStar:
        return bitStar;
      case keyChar0:
        return bitNum0;
      case keyChar1:
        return bitNum1;
      case keyChar2:
        return screenState == 3 ? bitNum2 : 0;
      case keyChar3:
        return bitNum3;
      case keyChar4:
        return screenState == 3 ? bitNum4 : 0;
      case keyChar5:
        return bitNum5;
      case keyChar6:
        return screenState == 3 ? bitNum6 : 0;
      case keyChar7:
        return bitNum7;
      case keyChar8:
        return screenState == 3 ? bitNum8 : 0;
      case keyChar9:
        return bitNum9;
      case 58:
        return 524288;
      default:
        return 0;
    }
  }

  /**
   * Reads a big-endian 16-bit value, skips one more byte and keeps value - 1 bytes in textData, so
   * textData starts 3 bytes into the file. A failure leaves textData null, and getText then
   * throws.
   */
  private void loadTexts(String path) {
    try {
      DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
      int length = ((stream.read() & 0xff) << 8) + (stream.read() & 0xff) - 1;
      stream.read();
      textData = new byte[length];
      stream.readFully(textData);
      stream.close();
    } catch (Exception e) {
      log("Error Loading Texts");
    }
  }

  // texts start with an offset table of big-endian shorts, each entry is a length followed by the bytes
  public String getText(int id) {
    // The table offsets count from the start of the file, so 3 is subtracted to index textData,
    // whose first 3 file bytes loadTexts dropped. Ids 38 and 41 get ": " and text 35 + musicState
    // appended, so those option labels show the current music setting.
    int offset = ((textData[2 * id] & 0xff) << 8) + (textData[2 * id + 1] & 0xff) - 3;
    int length = ((textData[offset] & 0xff) << 8) + (textData[offset + 1] & 0xff);
    String text = new String(textData, offset + 2, length);
    if (id != 38 && id != 41) {
      return text;
    }
    return new StringBuffer().append(text).append(": ").append(getText(35 + musicState)).toString();
  }

  /**
   * The glyph index is ch - 32. char arithmetic is unsigned, so characters below 32 wrap to large
   * values and, like characters past the table, get 5 pixels. Known glyphs get their table width
   * plus 1 pixel of spacing.
   */
  public int getCharWidth(char ch, boolean drawing, int font) {
    char glyph = (char) (ch - 32);
    if (glyph >= '\0' && glyph < charWidths.length) {
      return charWidths[glyph] + 1;
    }
    return 5;
  }

  /**
   * Sums getCharWidth, spacing included, so the result matches how far drawText advances.
   */
  public int getStringWidth(String text, int font) {
    int width = 0;
    char[] chars = text.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      width += getCharWidth(chars[i], false, font);
    }
    return width;
  }

  /**
   * Draws a string from the bitmap font, cutting out each glyph with a 10 by 10 clip and
   * offsetting the font image by the glyph's column and row. Anchor 24 right-aligns to x with a
   * 2-pixel margin, 17 centres, and anything else starts at x. Font 0 uses fontImages[0] and other
   * values fontImages[2]. Spaces and control characters only advance, and the clip is reset to the
   * full screen at the end.
   */
  public void drawText(Graphics graphics, String text, int x, int y, int anchor, int style, int font) {
    int clipWidth = 10;
    int clipHeight = 10;
    int width = getStringWidth(text, font);
    if (anchor == 24) {
      x = x - width - 2;
    } else if (anchor == 17) {
      x -= width >> 1;
    }
    char[] chars = text.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      char ch = chars[i];
      if (ch > ' ') {
        graphics.setClip(x, y, clipWidth, clipHeight);
        // the font image holds 13 glyphs of 10x10 per row
        if (font == 0) {
          // Example: 'A' is glyph 33, column 33 % 13 = 7 and row 2, so the image is drawn at (x -
          // 70, y - 20).
          graphics.drawImage(fontImages[0], x - (ch - 32) % 13 * 10, y - (ch - 32) / 13 * 10, 20);
        } else {
          graphics.drawImage(fontImages[2], x - (ch - 32) % 13 * 10, y - (ch - 32) / 13 * 10, 20);
        }
      }
      x += getCharWidth(ch, true, font);
    }
    graphics.setClip(0, 0, screenWidthFixed >> 8, screenHeightFixed >> 8);
  }

  /**
   * Word-wraps text to maxWidth pixels and draws maxLines lines, centred and 14 pixels apart, from
   * y, starting at line menuCursor. Green arrows show when lines remain above or below. The first
   * pass records each line's width and, in breaks, the index of the separator that ends it; the
   * second pass draws the visible slice.
   */
  public void drawWrappedText(Graphics graphics, String text, int maxWidth, int maxLines, int y, int font) {
    maxLines--;
    int lastLine = -1;
    char[] chars = text.toCharArray();
    int length = text.length();
    int[] breaks = new int[length * 7 / maxWidth + 50];
    int[] lineWidths = new int[breaks.length - 1];
    breaks[0] = -1;
    int lineScale = 1;
    int wordWidth = 0;
    // '^' forces a line break
    for (int i = 0; i < length; i++) {
      // A word is measured up to a space, a '^' or the last character. It joins the current line
      // if line plus word plus separator fit within maxWidth, otherwise it starts a new line.
      int charWidth = getCharWidth(chars[i], false, font);
      if (chars[i] != ' ' && chars[i] != '^') {
        wordWidth += charWidth;
      }
      if (i == length - 1 || chars[i] == ' ' || chars[i] == '^') {
        if (lastLine != -1 && lineWidths[lastLine] + wordWidth + charWidth <= maxWidth) {
          lineWidths[lastLine] += charWidth;
        } else {
          lastLine++;
        }
        lineWidths[lastLine] += wordWidth;
        // The last character stays on its line; a separator does not.
        breaks[lastLine + 1] = i == length - 1 ? i + 1 : i;
        wordWidth = 0;
        if (chars[i] == '^') {
          chars[i] = ' ';
          lastLine++;
        }
      }
    }
    StringBuffer buffer = new StringBuffer(0);
    // The scroll range is 0 to lastLine - maxLines, and 0 when everything fits. Example: 10 lines
    // (lastLine 9) with 6 visible (maxLines 5 after the decrement) allow 0 to 4.
    if (menuCursor < 0) {
      menuCursor = 0;
    }
    if (lastLine > maxLines) {
      if (menuCursor >= lastLine - maxLines) {
        menuCursor = lastLine - maxLines;
      }
    } else {
      menuCursor = 0;
    }
    for (int line = menuCursor; line <= menuCursor + maxLines; line++) {
      if (line < lastLine + 1 && line > -1) {
        buffer.setLength(0);
        buffer.insert(0, text.substring(breaks[line] + 1, breaks[line + 1]));
        if (buffer.length() > 0) {
          // A leading '~', and then a leading '`', is dropped before drawing.
          if (buffer.charAt(0) == '~') {
            buffer = buffer.deleteCharAt(0);
          }
          if (buffer.charAt(0) == '`') {
            buffer = buffer.deleteCharAt(0);
          }
          if (screenState == 12) {
            // '#' in the about text is replaced with the MIDlet version
            int index = buffer.toString().indexOf(35);
            if (index > -1) {
              buffer = buffer.deleteCharAt(index);
              buffer.append(midlet.getAppProperty("MIDlet-Version"));
            }
          }
          drawText(graphics, buffer.toString().trim(), screenWidthFixed >> 9, y + (line - menuCursor) * (lineScale * 14), 17,
              0, 0);
        }
      }
    }
    // Down arrow right of centre while lines remain below, up arrow left of centre while lines
    // remain above; compactLayout moves both to y 26.
    if (menuCursor < lastLine - maxLines) {
      short arrowX = (short) ((screenWidthFixed >> 9) + 5);
      short arrowY = (short) ((screenHeightFixed >> 8) - 10);
      if (compactLayout == 1) {
        arrowY = 26;
      }
      graphics.setColor(65280);
      for (int i = 0; i < 5; i++) {
        graphics.drawLine(arrowX + i, arrowY + i, arrowX + (9 - i), arrowY + i);
      }
    }
    if (menuCursor > 0) {
      short arrowX = (short) ((screenWidthFixed >> 9) - 5);
      short arrowY = (short) ((screenHeightFixed >> 8) - 10);
      if (compactLayout == 1) {
        arrowY = 26;
      }
      graphics.setColor(65280);
      for (int i = 0; i < 5; i++) {
        graphics.drawLine(arrowX + i, arrowY + (4 - i), arrowX + (9 - i), arrowY + (4 - i));
      }
    }
  }

  /**
   * Draws the carousel item of a menu whose texts start at first. Mode 0 draws the item under
   * menuCursor at the centre, or at x 23, 13, 89, 43 and 23 as downTimer runs from 5 to 1 (upTimer
   * in reverse), which animates the slide. Mode 1 draws the parent menu's chosen item. Main and
   * pause menus sit at y 82, submenus at y 97, with font 3 selecting fontImages[2].
   */
  private void drawMenu(Graphics graphics, int first, int last, int anchor, int mode) {
    animFrame = (animFrame + 1) % 16;
    int textY;
    if (first != 1 && first != 40 && first != 0) {
      textY = 97;
    } else {
      textY = 82;
    }
    if (mode == 0) {
      if (downTimer == 0 && upTimer == 0) {
        drawText(graphics, getText(first + menuCursor), screenWidthFixed >> 9, textY, 17, 0, 3);
      } else if (downTimer == 5) {
        drawText(graphics, getText(first + menuCursor), 23, textY, 17, 0, 3);
      } else if (downTimer == 4) {
        drawText(graphics, getText(first + menuCursor), 13, textY, 17, 0, 3);
      } else if (downTimer == 3) {
        drawText(graphics, getText(first + menuCursor), 89, textY, 17, 0, 3);
      } else if (downTimer == 2) {
        drawText(graphics, getText(first + menuCursor), 43, textY, 17, 0, 3);
      } else if (downTimer == 1) {
        drawText(graphics, getText(first + menuCursor), 23, textY, 17, 0, 3);
      }
      if (upTimer == 1) {
        drawText(graphics, getText(first + menuCursor), 23, textY, 17, 0, 3);
      } else if (upTimer == 2) {
        drawText(graphics, getText(first + menuCursor), 13, textY, 17, 0, 3);
      } else if (upTimer == 3) {
        drawText(graphics, getText(first + menuCursor), 89, textY, 17, 0, 3);
      } else if (upTimer == 4) {
        drawText(graphics, getText(first + menuCursor), 43, textY, 17, 0, 3);
      } else if (upTimer == 5) {
        drawText(graphics, getText(first + menuCursor), 23, textY, 17, 0, 3);
      }
    } else {
      drawText(graphics, getText(first + (menuChoice < 0 ? savedMenuItem : savedMenuItem - 1)), screenWidthFixed >> 9, textY,
          17, 0, 3);
    }
    short arrowX = (short) ((screenWidthFixed >> 9) + 10);
    short arrowY = (short) ((screenHeightFixed >> 8) - 21);
    graphics.setColor(65280);
    for (int i = 0; i < 5; i++) {
      graphics.drawLine(arrowX + i, arrowY + i, arrowX + i, arrowY + (9 - i));
    }
    short leftArrowX = (short) (arrowX - 15);
    for (int i = 0; i < 5; i++) {
      graphics.drawLine(leftArrowX + (4 - i), arrowY + (9 - i), leftArrowX + (4 - i), arrowY + i);
    }
  }

  /**
   * Creates the TileScroller once. Buffer sizes are in 8-pixel tiles: 16 by 16 for the 128-pixel
   * screen.
   */
  public final void loadEngine() {
    try {
      if (engine == null) {
        engine = new TileScroller(this);
        engine.createBuffers(screenWidthFixed >> 11, screenHeightFixed >> 11);
      }
    } catch (Exception e) {
      log(new StringBuffer().append("Exception ein loadEngine ").append(e).toString());
    }
  }

  public final void loadAllAnimations() {
    loadAnimations("/Animations");
  }

  /**
   * Loads the sprite images and part sets each mode needs into fixed set numbers.
   * computeFrameHeights runs for sets 0, 5, 6 and 7 after their parts are in. Mode 5 picks its
   * second set by subLevel.
   */
  public final void loadLevelGraphics(int level) {
    switch (gameMode) {
      case 0:
        engine.loadImage("/ferrari_til.png", 13);
        loadSpriteParts("/sprPartFERRARI", 13);
        engine.loadImage("/car1.png", 18);
        loadSpriteParts("/sprPartcar1", 18);
        engine.loadImage("/car2.png", 19);
        loadSpriteParts("/sprPartcar2", 19);
        engine.loadImage("/car5.png", 20);
        loadSpriteParts("/sprPartcar5", 20);
        engine.loadImage("/car7.png", 21);
        loadSpriteParts("/sprPartcar7", 21);
        engine.loadImage("/people_til.png", 17);
        loadSpriteParts("/sprPartpeople", 17);
        break;
      case 1:
        engine.loadImage("/elements_til_1.png", 5);
        engine.loadImage("/elements_til_2.png", 22);
        loadSpriteParts("/sprPartOBSTACLES", 5);
        computeFrameHeights(5);
        engine.loadImage("/cartertil.png", 7);
        loadSpriteParts("/sprPartCARTER", 7);
        computeFrameHeights(7);
        engine.loadImage("/fightertil.png", 8);
        loadSpriteParts("/sprPartFIGHTERS", 8);
        engine.loadImage("/lingtil.png", 9);
        loadSpriteParts("/sprPartLING", 9);
        engine.loadImage("/effectstil.png", 6);
        loadSpriteParts("/sprPartSPECIAL_EFFECTS", 6);
        computeFrameHeights(6);
        break;
      case 2:
        engine.loadImage("/lee_til1.png", 0);
        engine.loadImage("/lee_til2.png", 1);
        loadSpriteParts("/sprPartLEE", 0);
        computeFrameHeights(0);
        engine.loadImage("/elements_til_1.png", 5);
        engine.loadImage("/elements_til_2.png", 22);
        loadSpriteParts("/sprPartOBSTACLES", 5);
        computeFrameHeights(5);
        engine.loadImage("/fightertil.png", 8);
        loadSpriteParts("/sprPartFIGHTERS", 8);
        engine.loadImage("/lingtil.png", 9);
        loadSpriteParts("/sprPartLING", 9);
        engine.loadImage("/effectstil.png", 6);
        loadSpriteParts("/sprPartSPECIAL_EFFECTS", 6);
        computeFrameHeights(6);
        break;
      case 3:
        engine.loadImage("/ferrari_til.png", 13);
        loadSpriteParts("/sprPartFERRARI", 13);
        engine.loadImage("/car1.png", 18);
        loadSpriteParts("/sprPartcar1", 18);
        engine.loadImage("/car2.png", 19);
        loadSpriteParts("/sprPartcar2", 19);
        engine.loadImage("/car5.png", 20);
        loadSpriteParts("/sprPartcar5", 20);
        engine.loadImage("/car7.png", 21);
        loadSpriteParts("/sprPartcar7", 21);
        engine.loadImage("/people_til.png", 17);
        loadSpriteParts("/sprPartpeople", 17);
        break;
      case 4:
        engine.loadImage("/lee_til1.png", 0);
        engine.loadImage("/lee_til2.png", 1);
        loadSpriteParts("/sprPartLEE", 0);
        computeFrameHeights(0);
        engine.loadImage("/kanjitil.png", 4);
        loadSpriteParts("/sprPartKANJI", 4);
        engine.loadImage("/elements_til_1.png", 5);
        engine.loadImage("/elements_til_2.png", 22);
        loadSpriteParts("/sprPartOBSTACLES", 5);
        computeFrameHeights(5);
        engine.loadImage("/fighter2til.png", 12);
        loadSpriteParts("/sprPartFIGHTERS2", 12);
        engine.loadImage("/effectstil.png", 6);
        loadSpriteParts("/sprPartSPECIAL_EFFECTS", 6);
        computeFrameHeights(6);
        break;
      case 5:
        engine.loadImage("/lee_til1.png", 0);
        engine.loadImage("/lee_til2.png", 1);
        loadSpriteParts("/sprPartLEE", 0);
        log("leeLoaded ");
        computeFrameHeights(0);
        switch (subLevel) {
          case 0:
          case 1:
          case 3:
            engine.loadImage("/elements_til_1.png", 5);
            engine.loadImage("/elements_til_2.png", 22);
            loadSpriteParts("/sprPartOBSTACLES", 5);
            computeFrameHeights(5);
            break;
          case 2:
            engine.loadImage("/washermantil.png", 2);
            loadSpriteParts("/sprPartWASHERMAN", 2);
            break;
          default:
            break;
        }
        engine.loadImage("/effectstil.png", 6);
        loadSpriteParts("/sprPartSPECIAL_EFFECTS", 6);
        computeFrameHeights(6);
        break;
      default:
        break;
    }
  }

  /**
   * Drops the previous level's sprite images, tile sheet and cutscene picture and asks for garbage
   * collection before new ones are loaded. icons must already exist from loadResources.
   */
  public final void releaseLevelImages() {
    engine.spriteImages = null;
    System.gc();
    engine.tileSheet = null;
    icons[7] = null;
    System.gc();
  }

  /**
   * Loads the tile sheet /til_N.png and the map resource /M for the mode: modes 1 and 2 share 1,
   * mode 4 uses 3, mode 5 uses map 4 with sheet 2, and mode 0 uses 0. The map is a short column
   * count, a short row count and one byte per tile. Sizes in pixels are the counts times 8, so 200
   * columns give 1600 pixels.
   */
  private void loadTileMap() {
    try {
      int tileSet = gameMode;
      int mapId = gameMode;
      switch (gameMode) {
        case 1:
        case 2:
          tileSet = 1;
          mapId = 1;
          break;
        case 4:
          mapId = 3;
          tileSet = 3;
          break;
        case 5:
          mapId = 4;
          tileSet = 2;
          break;
        default:
          break;
      }
      engine.loadTileImage(new StringBuffer().append("/til_").append(tileSet).append(".png").toString());
      DataInputStream stream = new DataInputStream(getClass()
          .getResourceAsStream(new StringBuffer().append("/").append(mapId).toString()));
      short columns = stream.readShort();
      short rows = stream.readShort();
      engine.mapStride = columns;
      engine.mapRows = rows;
      if (engine.tileMap != null) {
        engine.tileMap = null;
      }
      System.gc();
      engine.tileMap = new byte[columns * rows];
      engine.mapWidth = columns << 3;
      engine.mapHeight = rows << 3;
      int tileCount = columns * rows;
      for (int i = 0; i < tileCount; i++) {
        engine.tileMap[i] = stream.readByte();
      }
      stream.close();
    } catch (Exception e) {
      System.out.println(new StringBuffer().append(" Exception in here ").append(e).toString());
    }
  }

  /**
   * Low 32 bits of the clock, made non-negative. drawHud blinks with (value / 2) % 2, which
   * changes every 2 ms.
   */
  public static final int currentTimeAbs() {
    return Math.abs((int) System.currentTimeMillis());
  }

  /**
   * Loads the shared assets: the logo, the engine, the animations, fonts into slots 0 and 2, the
   * texts, the HUD image, the icon strip into icons[8] and the two menu logo parts. A failure
   * skips the rest of the list.
   */
  public void loadResources() {
    try {
      logoImage = Image.createImage("/newlinelogo.png");
      loadEngine();
      loadAllAnimations();
      fontImages = new Image[6];
      fontImages[0] = Image.createImage("/font0.png");
      fontImages[2] = Image.createImage("/font2.png");
      loadTexts("/english");
      eiffelIcon = Image.createImage("/eiffeltowericon.png");
      icons = new Image[20];
      icons[8] = Image.createImage("/icons.png");
      logoTopImage = Image.createImage("/rh3logo_01.png");
      logoBottomImage = Image.createImage("/rh3logo_02.png");
    } catch (Exception e) {
      System.out.println(new StringBuffer().append("Exception in initial loading  ").append(e).toString());
    }
  }

  /**
   * Loads the level for the current gameMode step by step, with advanceLoading in between: release
   * the old images, then the map, graphics and objects, then setupSection for lapCount, the
   * cutscene picture, maxLevelReached, the camera and a save. trace tells the log line which step
   * failed.
   */
  public void loadLevel() {
    // Mode 3 is loaded as mode 4.
    if (gameMode == 3) {
      gameMode = 4;
    }
    idleTimer = 0;
    int trace = 0;
    try {
      releaseLevelImages();
      stepCounter = 0;
      trace = 1;
      advanceLoading();
      energy = 100;
      fadeTimer = 0;
      // A fresh start begins at section 0 and stage 0; continuing keeps what the menu set.
      if (!continuingSave) {
        lapCount = 0;
        raceFlag = 0;
      }
      trace = 2;
      loadPhase = 2;
      totalPausedMillis = 0L;
      cutsceneIndex = -1;
      loadTileMap();
      trace = 3;
      advanceLoading();
      loadLevelGraphics(gameMode);
      trace = 4;
      advanceLoading();
      levelIndex = -1;
      trace = 5;
      advanceLoading();
      loadObstacleData();
      setupSection(lapCount, false);
      trace = 6;
      advanceLoading();
      int cutscene = gameMode;
      switch (gameMode) {
        case 0:
          cutscene = 1;
          break;
        case 1:
          cutscene = 2;
          break;
        case 2:
          cutscene = -1;
          break;
        case 3:
          cutscene = 3;
          break;
        case 4:
          cutscene = 4;
          break;
        case 5:
          cutscene = -1;
          break;
        default:
          break;
      }
      // Modes 0, 1 and 4 load /cutscene01, 02 or 04 into icons[7], which briefing 24 draws.
      if (cutscene != -1) {
        icons[7] = Image.createImage(new StringBuffer().append("/cutscene0").append(cutscene).append(".png").toString());
      }
      trace = 6;
      // Loading any mode up to 4 counts as reaching it, and without a save the menu gets at least
      // one level.
      if (gameMode <= 4 && maxLevelReached < gameMode) {
        maxLevelReached = gameMode;
      } else if (maxLevelReached < 0) {
        maxLevelReached = 1;
      }
      updateViewOffsets();
      advanceLoading();
      // Mode-specific camera: mode 1 follows the rival and the other modes the player; mode 4 also
      // starts its dialog clock.
      if (gameMode == 1) {
        viewOffsetY = 23040;
        cameraTargetX = rival.posX - viewOffsetX;
        cameraTargetY = rival.posY - viewOffsetY;
      } else if (gameMode == 2) {
        viewOffsetY = 23040;
        cameraTargetX = player.posX - viewOffsetX;
        cameraTargetY = player.posY - viewOffsetY;
      } else if (gameMode == 4) {
        viewOffsetY = 20480;
        cameraTargetX = player.posX - viewOffsetX;
        cameraTargetY = player.posY - viewOffsetY;
        introState = 0;
        startedAtMillis = System.currentTimeMillis();
      } else if (gameMode == 5) {
        viewOffsetX = 8192;
        viewOffsetY = 20480;
        cameraTargetX = player.posX - viewOffsetX;
        cameraTargetY = player.posY - viewOffsetY;
      }
      trace = 11;
      saveOrLoad((byte) 1);
      advanceLoading();
    } catch (Exception e) {
      log(new StringBuffer().append(e).append(" line_no ").append(trace).toString());
    }
  }

  /**
   * Clears the screen, draws the logo and drives the menu carousel. On even blinkTimer values,
   * downTimer and upTimer count down and the cursor moves at 3 or 2, with wrap-around rules per
   * screen. A full slide of 5 steps takes about 10 frames.
   */
  public void drawMenuBackground(Graphics graphics) {
    graphics.setColor(0);
    graphics.setClip(0, 0, screenWidthFixed >> 8, screenHeightFixed >> 8);
    graphics.fillRect(0, 0, screenWidthFixed >> 8, screenHeightFixed >> 8);
    if (pulseFrame++ > 2) {
      pulseFrame = 0;
    }
    int lastItem;
    if (maxLevelReached < 0) {
      lastItem = 1;
    } else if (maxLevelReached < 2) {
      lastItem = maxLevelReached;
    } else {
      lastItem = maxLevelReached - 1;
    }
    if (blinkTimer % 2 == 0) {
      bounceFrame++;
      if (bounceFrame > 6) {
        bounceFrame = 0;
      }
      // Down wrap: the main menu cycles 0 to 8 with a continue entry or 0 to 7 without. The level
      // menu goes past lastItem to 4 when bestMode is set, then back to 1. Chapter select goes
      // past bestMode to 1, and options past 1 and pause past 3 go to 0. Level-menu item 2 is
      // stepped over.
      if (downTimer > 0) {
        downTimer--;
        if (downTimer == 3) {
          menuCursor++;
          if (screenState == 2) {
            if (menuChoice >= 0) {
              if (menuCursor > 8) {
                menuCursor = 0;
              }
            } else if (menuCursor > 7) {
              menuCursor = 0;
            }
          } else if (screenState == 10 && menuCursor > lastItem) {
            if (bestMode >= 0 && menuCursor > lastItem) {
              if (menuCursor > 4) {
                menuCursor = 1;
              } else {
                menuCursor = 4;
              }
            } else if (menuCursor > lastItem) {
              menuCursor = 1;
            }
          } else if (screenState == 9 && menuCursor > bestMode) {
            menuCursor = 1;
          } else if (screenState == 14 && menuCursor > 1) {
            menuCursor = 0;
          } else if (screenState == 7 && menuCursor > 3) {
            menuCursor = 0;
          }
          if (screenState == 10 && menuCursor == 2) {
            menuCursor = 3;
          }
        }
      }
      // Up wrap mirrors the down rules. The level menu goes from below 1 to 4 when bestMode is
      // set, else to lastItem, and from 4 down to lastItem; chapter select goes from below 1 to
      // bestMode.
      if (upTimer > 0) {
        upTimer--;
        if (upTimer == 2) {
          menuCursor--;
          if (screenState == 2) {
            if (menuChoice >= 0) {
              if (menuCursor < 0) {
                menuCursor = 8;
              }
            } else if (menuCursor < 0) {
              menuCursor = 7;
            }
          } else if (screenState == 10) {
            if (bestMode >= 0 && menuCursor < 1) {
              menuCursor = 4;
            } else if (bestMode >= 0 && menuCursor > lastItem) {
              menuCursor = lastItem < 0 ? 1 : lastItem;
            } else if (menuCursor < 1) {
              menuCursor = lastItem < 0 ? 1 : lastItem;
            }
          } else if (screenState == 9 && menuCursor < 1) {
            menuCursor = bestMode < 0 ? 1 : bestMode;
          } else if (screenState == 14 && menuCursor < 0) {
            menuCursor = 1;
          } else if (screenState == 7 && menuCursor < 0) {
            menuCursor = 3;
          }
        }
        if (screenState == 10 && menuCursor == 2) {
          menuCursor = 1;
        }
      }
    }
    graphics.drawImage(logoTopImage, 5, 5, 20);
    graphics.drawImage(logoBottomImage, 55, 36, 20);
    if (blinkTimer++ > 10) {
      blinkTimer = 0;
    }
  }

  // mode 0 loads the saved record, mode 1 writes it
  public void saveOrLoad(byte mode) {
    // Record layout, the same in both directions: maxLevelReached, menuChoice and bestMode as
    // ints, musicState as a byte, totalPausedMillis and raceStartMillis as longs, five UTF names,
    // five int scores and then the 19 progressData ints. A field added on one side must be added
    // on the other at the same place, or loading misreads every field after it.
    try {
      RecordStore store = RecordStore.openRecordStore("RushHour06", true);
      if (mode == 0) {
        if (store.getNumRecords() > 0) {
          byte[] record = store.getRecord(1);
          if (record != null) {
            ByteArrayInputStream stream = new ByteArrayInputStream(record);
            DataInputStream dataStream = new DataInputStream(stream);
            maxLevelReached = dataStream.readInt();
            menuChoice = dataStream.readInt();
            bestMode = dataStream.readInt();
            musicState = dataStream.readByte();
            totalPausedMillis = dataStream.readLong();
            raceStartMillis = dataStream.readLong();
            for (byte i = 0; i < highScoreNames.length; i++) {
              highScoreNames[i] = dataStream.readUTF();
            }
            for (byte i = 0; i < highScores.length; i++) {
              highScores[i] = dataStream.readInt();
            }
            for (byte i = 0; i < progressData.length; i++) {
              progressData[i] = dataStream.readInt();
            }
            dataStream.close();
            stream.close();
            if (maxLevelReached != -1) {
              saveMissing = false;
            }
          }
        } else {
          // No record yet: fresh defaults with no game, level or chapter.
          score = 0;
          gameMode = -1;
          maxLevelReached = -1;
          menuChoice = -1;
          bestMode = -1;
        }
      } else if (mode == 1) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(stream);
        dataStream.writeInt(maxLevelReached);
        dataStream.writeInt(menuChoice);
        dataStream.writeInt(bestMode);
        dataStream.writeByte(musicState);
        dataStream.writeLong(totalPausedMillis);
        dataStream.writeLong(raceStartMillis);
        for (byte i = 0; i < highScoreNames.length; i++) {
          dataStream.writeUTF(highScoreNames[i]);
        }
        for (byte i = 0; i < highScores.length; i++) {
          dataStream.writeInt(highScores[i]);
        }
        for (byte i = 0; i < progressData.length; i++) {
          dataStream.writeInt(progressData[i]);
        }
        byte[] bytes = stream.toByteArray();
        dataStream.close();
        stream.close();
        // The first write adds the record, and later writes replace record 1.
        if (store.getNumRecords() == 0) {
          store.addRecord(bytes, 0, bytes.length);
        } else {
          store.setRecord(1, bytes, 0, bytes.length);
        }
      }
      store.closeRecordStore();
    } catch (Exception e) {
      log(new StringBuffer().append(e).append("  mmm").toString());
    }
  }

  /**
   * Copies the current progress into progressData for saving. Modes 1 and 2 store the followed
   * sprite (the rival in mode 1, the player in mode 2) and its level. Mode 4 stores the player,
   * raceFlag, the flags of objects 1 to 7 and the states of the first four racers, so it needs at
   * least four.
   */
  public void storeProgress() {
    progressData[1] = gameMode;
    progressData[2] = score;
    progressData[3] = attempts;
    progressData[4] = remainingTime;
    if (gameMode == 2 || gameMode == 1) {
      progressData[7] = lapCount;
      progressData[5] = gameMode == 1 ? rival.posX : player.posX;
      progressData[6] = gameMode == 1 ? rival.posY : player.posY;
      progressData[8] = gameMode == 1 ? rival.level : player.level;
    }
    if (gameMode == 4) {
      progressData[5] = player.posX;
      progressData[6] = player.posY;
      progressData[7] = raceFlag;
      for (int i = 0; i < 7; i++) {
        progressData[8 + i] = objectData[1 + i][6];
      }
      for (int i = 0; i < 4; i++) {
        Sprite racer = sprites[objectData[racerIndices[i]][1]];
        progressData[15 + i] = racer.state;
      }
    }
  }

  /**
   * Restores score and time, and resuming counts as one more attempt. Positions and stage data
   * come back only when the saved mode equals gameMode; in mode 2 a mismatch restarts at section
   * 0. In mode 4 a racer saved in state -1 stays hidden and the others restart in state 0, then
   * the player is set idle and the camera moved.
   */
  public void restoreProgress() {
    score = progressData[2];
    attempts = progressData[3] + 1;
    remainingTime = progressData[4];
    if (progressData[1] != gameMode) {
      if (gameMode == 2) {
        lapCount = 0;
      }
      log("curreprt Data");
      return;
    }
    if (gameMode == 2) {
      player.posX = progressData[5];
      player.posY = progressData[6];
      player.level = progressData[8];
    }
    if (gameMode == 1) {
      rival.posX = progressData[5];
      rival.posY = progressData[6];
      rival.level = progressData[8];
    }
    if (gameMode == 4) {
      player.posX = progressData[5];
      player.posY = progressData[6];
      raceFlag = (byte) progressData[7];
      for (int i = 0; i < 7; i++) {
        objectData[1 + i][6] = progressData[8 + i];
      }
      for (int i = 0; i < 4; i++) {
        Sprite racer = sprites[objectData[racerIndices[i]][1]];
        if (progressData[15 + i] != -1) {
          racer.setState(0, 0);
        } else {
          racer.setState(-1, 0);
        }
      }
      cameraTargetX = player.posX - viewOffsetX;
      cameraTargetY = player.posY - viewOffsetY;
      player.setState(9, 0);
      engine.setPosition(cameraTargetX >> 8, cameraTargetY >> 8);
    }
  }

  /**
   * Returns the first slot with a lower score, so ties rank below. Example: with the default
   * table, 2500 ranks at index 2.
   */
  private int findRank() {
    for (int i = 0; i < highScores.length; i++) {
      if (score > highScores[i]) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Moves the entries from rankIndex on down one place, dropping the last, so that slot can be
   * overwritten. Example: rankIndex 2 copies entry 3 to 4, then entry 2 to 3.
   */
  private void shiftHighScores() {
    for (int i = highScores.length - 1; i > rankIndex; i--) {
      highScores[i] = highScores[i - 1];
      highScoreNames[i] = highScoreNames[i - 1];
    }
  }

  /**
   * The strip holds 16-pixel icons side by side; icon n is shown by offsetting the image 16 * n
   * pixels to the left under a 16 by 16 clip.
   */
  private void drawIcon(Graphics graphics, int x, int y, int icon) {
    graphics.setClip(x, y, 16, 16);
    graphics.drawImage(icons[8], x - 16 * icon, y, 20);
    graphics.setClip(0, 0, screenWidthFixed >> 8, screenHeightFixed >> 8);
  }

  /**
   * Health bars health / 3 pixels long (33 at full health) next to 16-pixel icons; an icon flashes
   * red on frames where its health dropped since the last frame. Mode 1 tracks the rival and modes
   * 2 and 4 the player. The right side shows the current target, or the boss at mode 4 stage 4; in
   * modes 1 and 2 it blinks an arrow once all racers have spawned.
   */
  private void drawHud(Graphics graphics) {
    switch (gameMode) {
      case 1:
        drawIcon(graphics, 4, 2, 3);
        if (previousRivalHealth - rival.health > 0) {
          graphics.setColor(16711680);
          graphics.fillRect(4, 2, 16, 16);
        }
        graphics.setColor(0, 255, 0);
        graphics.fillRect(20, 10, rival.health / 3, 2);
        if (racersExhausted && fadeTimer == 0 && !isEarlyStage()) {
          if (currentTimeAbs() / 2 % 2 == 0) {
            short arrowX = (short) ((screenWidthFixed >> 8) - 20);
            short arrowY = (short) ((screenHeightFixed >> 8) - 65);
            graphics.setColor(65280);
            for (int i = 0; i < 5; i++) {
              graphics.drawLine(arrowX + i, arrowY + i, arrowX + i, arrowY + (9 - i));
            }
          }
        } else if (targetIndex > -1) {
          drawIcon(graphics, (screenWidthFixed >> 8) - 19, 2, 0);
          if (previousTargetHealth - sprites[targetIndex].health > 0) {
            graphics.setColor(16711680);
            graphics.fillRect((screenWidthFixed >> 8) - 19, 2, 16, 16);
          }
          graphics.setColor(0, 255, 0);
          graphics.fillRect((screenWidthFixed >> 8) - 19 - sprites[targetIndex].health / 3, 10,
              sprites[targetIndex].health / 3, 2);
          previousTargetHealth = sprites[targetIndex].health;
        }
        previousRivalHealth = rival.health;
        break;
      case 2:
        drawIcon(graphics, 4, 2, 2);
        if (previousRivalHealth - player.health > 0) {
          graphics.setColor(16711680);
          graphics.fillRect(4, 2, 16, 16);
        }
        graphics.setColor(0, 255, 0);
        graphics.fillRect(20, 10, player.health / 3, 2);
        if (racersExhausted && fadeTimer == 0) {
          if (currentTimeAbs() / 2 % 2 == 0) {
            short arrowX = (short) ((screenWidthFixed >> 8) - 20);
            short arrowY = (short) ((screenHeightFixed >> 8) - 65);
            graphics.setColor(65280);
            for (int i = 0; i < 5; i++) {
              graphics.drawLine(arrowX + i, arrowY + i, arrowX + i, arrowY + (9 - i));
            }
          }
        } else if (targetIndex > -1) {
          if (isFinalStage()) {
            drawIcon(graphics, (screenWidthFixed >> 8) - 19, 2, 4);
          } else {
            drawIcon(graphics, (screenWidthFixed >> 8) - 19, 2, 0);
          }
          if (previousTargetHealth - sprites[targetIndex].health > 0) {
            graphics.setColor(16711680);
            graphics.fillRect((screenWidthFixed >> 8) - 19, 2, 16, 16);
          }
          graphics.setColor(0, 255, 0);
          graphics.fillRect((screenWidthFixed >> 8) - 19 - sprites[targetIndex].health / 3, 10,
              sprites[targetIndex].health / 3, 2);
          previousTargetHealth = sprites[targetIndex].health;
        }
        previousRivalHealth = player.health;
        break;
      case 4:
        drawIcon(graphics, 4, (screenHeightFixed >> 8) - 16 - 20, 2);
        if (previousRivalHealth - player.health > 0) {
          graphics.setColor(16711680);
          graphics.fillRect(4, (screenHeightFixed >> 8) - 16 - 20, 16, 16);
        }
        graphics.setColor(0, 255, 0);
        graphics.fillRect(20, (screenHeightFixed >> 8) - 16 - 13, player.health / 3, 2);
        if (raceFlag == 4) {
          graphics.setColor(255, 0, 0);
          graphics.fillRect(20, (screenHeightFixed >> 8) - 14 - 12, energy / 3, 2);
          drawIcon(graphics, (screenWidthFixed >> 8) - 16, (screenHeightFixed >> 8) - 16 - 20, 5);
          if (previousTargetHealth - boss.health > 0) {
            graphics.setColor(16711680);
            graphics.fillRect((screenWidthFixed >> 8) - 16, (screenHeightFixed >> 8) - 16 - 20, 16, 16);
          }
          graphics.setColor(0, 255, 0);
          graphics.fillRect((screenWidthFixed >> 8) - 16 - boss.health / 3, (screenHeightFixed >> 8) - 16 - 13,
              boss.health / 3, 2);
          previousTargetHealth = boss.health;
        } else if (targetIndex > -1) {
          drawIcon(graphics, (screenWidthFixed >> 8) - 16, (screenHeightFixed >> 8) - 16 - 20, 1);
          if (previousTargetHealth - sprites[targetIndex].health > 0) {
            graphics.setColor(16711680);
            graphics.fillRect((screenWidthFixed >> 8) - 16, (screenHeightFixed >> 8) - 16 - 20, 16, 16);
          }
          graphics.setColor(0, 255, 0);
          graphics.fillRect((screenWidthFixed >> 8) - 16 - sprites[targetIndex].health / 3,
              (screenHeightFixed >> 8) - 16 - 13, sprites[targetIndex].health / 3, 2);
          previousTargetHealth = sprites[targetIndex].health;
        }
        previousRivalHealth = player.health;
        break;
      default:
        break;
    }
  }

  /**
   * Draws a 64-pixel box at the bottom, from y 74 on the 128-pixel screen, with two lines of
   * wrapped text. When there is an icon the text area is narrower.
   */
  private void drawDialog(Graphics graphics, int textId, int icon) {
    graphics.setColor(0);
    graphics.fillRect(0, (screenHeightFixed >> 8) - 64 + 10, screenWidthFixed >> 8, 64);
    graphics.setColor(16777215);
    graphics.drawRect(1, (screenHeightFixed >> 8) - 64 + 10, (screenWidthFixed >> 8) - 2, 62);
    if (icon > 0) {
      drawIcon(graphics, 4, (screenHeightFixed >> 8) - 50 + 10, icon);
      graphics.setColor(16777215);
      graphics.drawRect(4, (screenHeightFixed >> 8) - 50 + 10, 16, 16);
      drawWrappedText(graphics, getText(textId), (screenWidthFixed >> 8) - 65 + 10, 2, (screenHeightFixed >> 8) - 50 + 10, 0);
    } else {
      drawWrappedText(graphics, getText(textId), (screenWidthFixed >> 8) - 10, 2, (screenHeightFixed >> 8) - 50 + 10, 0);
    }
    drawText(graphics, getText(29), 5, (screenHeightFixed >> 8) - 10, 20, 0, 0);
  }

  /**
   * Default table in descending order, as findRank expects.
   */
  private void resetHighScores() {
    highScoreNames[0] = "ALPHA";
    highScoreNames[1] = "BRAVO";
    highScoreNames[2] = "CHASE";
    highScoreNames[3] = "DELTA";
    highScoreNames[4] = "EAGLE";
    highScores[0] = 5000;
    highScores[1] = 3000;
    highScores[2] = 2000;
    highScores[3] = 1000;
    highScores[4] = 500;
  }
}
