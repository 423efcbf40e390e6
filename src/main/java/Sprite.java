/*
 * Runs one game object per instance: its position, its animation and its behaviour by kind,
 * covering key-driven characters, opponents, thrown items, pickups and lift towers. Each tick the
 * game calls update, or updateAndDraw, drawMarker or drawIndicator for marker objects. update
 * advances the frame from frameTable through advanceFrame, dispatches on kind to a routine that
 * reads keyBits and other sprites and changes state through setState, then queues the frame to
 * game.engine.addSprite. Objects coordinate through static fields on RushHourCanvas (player,
 * rival, sprites, objectData and claim indices such as spearIndex, stoolIndex, liftIndex,
 * pendingObject and towerIndex) and through this class's static camera divisors, targetSlot and
 * blocked flag. frameTable and kind must be set before any setState call, because every state
 * change reads the frame list for that kind and state.
 */
import javax.microedition.lcdui.Font;

public class Sprite {

    /**
     * Canvas that supplies the engine, the key bits, the screen state and saving. The constructor
     * assigns it last, so nothing the constructor calls before then may use it; setSpriteSet and
     * randomRange do not.
     */
    public RushHourCanvas game;

    //it denotes order of animation playing
    public int cycleIndex = 0;

    //it denotes the which level of vertical are you now
    public int level = 1;

    //descript the a state actually attacked
    public boolean attacked = false;

    /**
     * Index into RushHourCanvas.sprites of the sprite treated as the obstacle after canOvertake
     * refuses a move. updateEnemy, updateSpear, updateStool and updateFrame read its kind to
     * decide whether the obstacle is an opponent to hit or to push away from.
     */
    public int blockerIndex = 0;

    /**
     * Position in the frame list frameTable[kind][state]. advanceFrame keeps it inside the list
     * after each advance, either by holding the last frame or by wrapping to 0.
     */
    public int frameIndex;
    /**
     * Number of update calls since the last setState. setState resets it to 0 and update adds 1
     * before the routine runs, so the first tick in a new state reads 1. Routines use it for waits
     * and for throttles such as stateTicks % scale.
     */
    public int stateTicks;
    /**
     * Ticks spent on the current frame. setState stores -1, so the first advanceFrame raises it to
     * 0 on the start frame, and it returns to 0 on every frame change. Checks of frameTick == 0
     * therefore run once per frame, which is how per-frame movement steps are applied.
     */
    public int frameTick;
    /**
     * Chosen at the end of update after the kind routine has run, because setState clears it. It
     * is read on the next tick's advanceFrame to decide between wrapping to frame 0 and holding
     * the last frame.
     */
    public boolean looping;
    /**
     * Set by advanceFrame once the frame index runs past the last frame, and cleared only by
     * setState. Routines test it to chain into the next state.
     */
    public boolean animDone;
    /**
     * Image set passed to addSprite together with frameSprite. setSpriteSet derives it from kind.
     */
    public int spriteSet;
    /**
     * Selects the frameTable row, the update routine and the looping rules in update.
     */
    public int kind;
    /**
     * State number within the kind. -1 means inactive: update and advanceFrame return at once, and
     * nothing is drawn.
     */
    public int state;
    /**
     * Starts at 100. Opponents lose 4 to 20 per hit, and the player's values are changed by the
     * attacking sprites.
     */
    public int health;
    /**
     * Holds different counters by kind. updateEnemy uses it as the modulus of stateTicks between
     * attack decisions. The spear, stool and frame routines reset it to 0 and count it up as a
     * flight-tick limit.
     */
    public int cooldown;
    /**
     * Sprite id of the current frame, taken from the high 16 bits of the frame entry. A value of
     * -1 hides the sprite.
     */
    public int frameSprite;
    /**
     * Chooses the drawing flip passed to addSprite (0 when facing right, 4 when facing left).
     * Routines turn it into a facingFactor of +1 or -1 that signs every horizontal step.
     */
    public boolean facingRight;
    /**
     * Race group of a kind 12 racer, from objectData[i][4]; it takes part while it equals raceFlag.
     */
    public int group;
    /**
     * Row of this object in RushHourCanvas.objectData, refreshed on each update. Claim indices
     * such as spearIndex, stoolIndex, liftIndex, pendingObject and towerIndex store this row, and
     * sprites[objectData[row][1]] leads back to the sprite.
     */
    public int slot;
    /**
     * Fixed point with 256 units per pixel: posX >> 8 is the pixel column handed to addSprite, and
     * posX >> 11 is the column of an 8-pixel tile in tileMap. Example: 28416 is 111 px.
     */
    public int posX;
    public int posY;
    /**
     * Position of this sprite in RushHourCanvas.sprites. It is passed to canOvertake and copied
     * into game.targetIndex.
     */
    public int spriteIndex;
    /**
     * Length of the frame list for the current state. setState sets it, and advanceFrame compares
     * frameIndex against it.
     */
    public int frameCount;
    public int idleTimer;
    /**
     * Divisor for smoothCameraY. Most player states set it to 5, so the vertical camera closes one
     * fifth of the remaining gap per tick.
     */
    public static int animSpeed = 5;
    /**
     * Divisor for smoothCameraX. It is shared by every sprite, so the value 1 set in player state
     * 20 keeps snapping the camera until another state sets it back to 5.
     */
    public static int slowFactor = 5;
    /**
     * Slot of the opponent that last started an attack or entered close range. updateEnemy
     * compares it with -1 before letting an opponent switch lanes or resume chasing.
     */
    public static int targetSlot;
    /**
     * Set to 20 whenever an opponent in updateEnemy starts a strike.
     */
    public static int hitTimer = 0;
    // each frame entry packs the sprite id in the high 16 bits and the frame delay in the low 16 bits
    public static int frameTable[][][];
    public final int startA = 20,  startB = 21,  endA = 41;
    public final int lockA = 56,  lockB = 71,  endB = 81;
    public final int limitA = 112,  limitB = 142;
    public final int minA = 20,  midA = 40,  midB = 70,  maxA = 80,  maxB = 100,  maxC = 120;
    /**
     * Indexed by player state minus 44, so it covers player states 44 to 53. findBlockingOffset
     * measures each strike's start from it in pixels along the facing, and randomOpenState picks
     * only the states whose entry is 0.
     */
    public static final int[] strikeStart = {0, 0, 0, 0, 30, 30, 0, 0, 7, 24};
    /**
     * Reach in pixels of each player strike, for states 44 to 53 in the same order as strikeStart.
     * findBlockingOffset accepts targets up to 10 px beyond this reach.
     */
    public static final int[] strikeReach = {20, 17, 17, 17, 30, 27, 15, 20, 35, 35};

    /**
     * `kind` picks both the frameTable row and the update routine.
     * setSpriteSet must run after `kind` is set.
     */
    public Sprite(RushHourCanvas game, int x, int y, int kind) {
        // The constructor sets health and level directly and does not call setState, so state
        // stays 0 and frameCount stays 0 until the first setState call.
        health = 100;
        posX = x;
        posY = y;
        level = 1;

        this.kind = kind;
        // Runs before game is assigned, which setSpriteSet allows because it uses only kind.
        setSpriteSet(kind);

        // The 10 to 19 tick spacing between attack decisions in updateEnemy. Both draws here read
        // the same clock, so idleTimer and cooldown are computed from the same millisecond.
        cooldown = randomRange(10, 20);
        idleTimer = randomRange(5, 10);

        // Modes 1 and 2 shorten the attack spacing to 3 or 4 ticks.
        if (RushHourCanvas.gameMode == 1 || RushHourCanvas.gameMode == 2) {
            cooldown = randomRange(3, 5);
        }

        this.game = game;
    }

    /**
     * Returns a value in [min, max - 1] taken from the current millisecond. `max` must exceed `min`:
     * equal bounds divide by zero and throw ArithmeticException. Calls within the same millisecond
     * return the same value, and calls made together are correlated.
     */
    public static int randomRange(int min, int max) {
        // Example: at millisecond 1234567 with min 10 and max 20, 1234567 % 10 is 7, so the result
        // is 17.
        return (int) Math.abs(System.currentTimeMillis() % (max - min)) + min;
    }

    /**
     * Kinds not listed (1, 10, 11, 13 to 17, over 35) keep spriteSet 0, and so does kind 0. The value
     * is passed to addSprite when the sprite is drawn in update().
     */
    public final void setSpriteSet(int kind) {
        // Example: kind 22 gives set 5, kind 33 gives set 10, and kind 2 gives set 2.
        switch (kind) {
            case 0:
                spriteSet = kind;
                break;
            case 2:
                spriteSet = 2;
                break;
            case 3:
                spriteSet = kind;
                break;
            case 4:
                spriteSet = kind;
                break;
            case 5:
                spriteSet = kind;
                break;
            case 6:
                spriteSet = kind;
                break;
            case 7:
                spriteSet = kind;
                break;
            case 8:
                spriteSet = kind;
                break;
            case 9:
                spriteSet = kind;
                break;
            case 12:
                spriteSet = kind;
                break;
            // Kinds 18 to 29 all share image set 5.
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
                spriteSet = 5;
                break;
            // Kinds 30 to 35 all share image set 10.
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
                spriteSet = 10;
                break;
        }
    }

    /**
     * The parameter hides the field, so callers can test any fixed-point x. Both bounds are strict
     * and in pixels: with cameraX 100 and a 240 px screen, pixels 101 to 344 count as on screen.
     */
    public final boolean isOnScreenX(int posX) {
        int referPosX = posX >> 8;
        if (referPosX > game.engine.cameraX && referPosX < (game.engine.cameraX + (RushHourCanvas.screenWidthFixed >> 8) + 5)) {
            return true;
        }
        return false;
    }

    /**
     * Switches to `state` starting at frame `startFrame` and resets all per-state counters. State -1
     * deactivates the sprite and leaves the frame fields untouched, so callers revive a sprite
     * only through a real state.
     */
    public final void setState(int state, int startFrame) {
        // Once kind 4 enters state 18 (its defeat state in updateChase), only -1 is accepted, so
        // later hits cannot restart the defeat animation.
        if (kind == 4 && this.state == 18 && state != -1) {
            return;
        }
        this.state = state;
        // Cleared on every change, including deactivation, so each new state may land its strike
        // once.
        attacked = false;
        if (state == -1) {
            return;
        }
        this.frameIndex = startFrame;
        // Set to -1 so that the first advanceFrame brings it to 0 on startFrame instead of
        // counting a tick of the new frame.
        frameTick = -1;
        looping = false;
        animDone = false;
        stateTicks = 0;
        // Reads the list for this.state, so the frameTable row must have an entry for every state
        // the routines set, or the lookup throws.
        frameCount = frameTable[kind][this.state].length;
        // Kind 8 state 5 takes its first sprite from state 0's list. update advances it with state
        // 0's list as well, while frameCount above still comes from state 5's list.
        if (kind == 8 && this.state == 5) {
            state = 0;
        }
        frameSprite = getFrameSprite(state);
    }

    /**
     * Returns false for the listed pairs and true otherwise. Callers pass a kind as p and a state
     * of that kind as s, and on true they switch the victim into the heavier reaction (player 57,
     * or 11, 17, 6 or 14 for opponents). Example: p 0 with s 45 returns false, so the lighter
     * reaction stays.
     */
    public boolean isAllowedAction(int p, int s) {
        switch (p) {
            case 0:
                switch (s) {
                    case 45:
                    case 47:
                    case 48:
                    case 49:
                    case 50:
                    case 52:
                    case 53:
                        return false;

                    default:
                        return true;
                }
            case 4:
                switch (s) {
                    case 5:
                    case 6:
                    case 8:
                    case 11:
                    case 12:
                        return false;
                    default:
                        return true;
                }
            case 7:
                switch (s) {
                    case 2:
                    case 4:
                        return false;
                    default:
                        return true;
                }
            case 8:
                switch (s) {
                    case 7:
                    case 10:
                        return false;

                    default:
                        return true;
                }
            case 12:
                switch (s) {
                    case 6:
                    case 9:
                    case 10:
                        return false;
                    default:
                        return true;
                }
            default:
                return true;
        }
    }

    public final void update(int spriteIndex, int slot) {
        // Inactive sprites get no tick: stateTicks, frame and drawing all stop until some routine
        // calls setState with a real state.
        if (state == -1) {
            return;
        }
        // Stored before the routine runs, so canOvertake and claim checks see this tick's indices.
        this.slot = slot;
        this.spriteIndex = spriteIndex;
        stateTicks++;

        try {
            // Advancing before the kind routine lets the routine see this tick's frameTick and
            // animDone.
            int stateFlag = state;
            if (kind == 8 && state == 5) {
                stateFlag = 0;
            }
            advanceFrame(0, stateFlag);

            // Kinds without a case here only animate and draw.
            switch (kind) {
                case 0:
                    updateLogic();
                    break;
                case 4:
                    updateChase();
                    break;
                case 7:
                    updateJump();
                    break;
                case 8:
                    updateEnemy();
                    break;
                case 9:
                    updateLauncher();
                    break;
                case 12:
                    updateTarget();
                    break;
                case 19:
                    updateHunt();
                    break;
                case 21:
                    updateSpear();
                    break;
                case 22:
                    updateStool();
                    break;
                case 26:
                    updateBucket();
                    break;
                case 24:
                    updateFrame();
                    break;
                case 25:
                    updateLiftTower();
                    break;
                case 23:
                    syncFacing();
                    break;
                case 27:
                    updateScripted();
                    break;
            }
            // Only kinds 0 and 7 move the camera.
            if (kind == 0 || kind == 7) {
                // Outside the listed kind 0 states, the horizontal view offset snaps to 32 px
                // (8192) when facing right or 96 px (24576) when facing left. The listed states
                // shift viewOffsetX themselves during their animations.
                if (kind == 0 && state != 24 && state != 25 && state != 26 && state != 27 && state != 23 && state != 0 && state != 1 && state != 21 && state != 17 && state != 2 && state != 22 && state != 4 && state != 18 && state != 5 && state != 29 && state != 30 && state != 31 && state != 3 && state != 32 && state != 33 && state != 34 && state != 35 && state != 36 && state != 37 && state != 15 && state != 16) {
                    if (facingRight) {
                        RushHourCanvas.viewOffsetX = 8192;
                    } else {
                        RushHourCanvas.viewOffsetX = 24576;
                    }
                }
                // Runs after the routine has moved the sprite, so the camera eases toward this
                // tick's position.
                smoothCameraX(this.posX, slowFactor);
                smoothCameraY(posY, animSpeed);
            }
            if (!((frameSprite == -1) || (state == -1))) {
                // Coordinates go out in whole pixels, and the flip is 0 for right and 4 for left.
                game.engine.addSprite(this.posX >> 8, posY >> 8, frameSprite, this.spriteSet, facingRight ? 0 : 4, true);
            }
            // Looping is decided after the routine because any setState inside it cleared the
            // flag. The value takes effect on the next tick's advanceFrame.
            switch (kind) {
                case 0:
                    if (state == 7 || state == 6 || state == 18 || state == 20 || state == 26) {
                        looping = true;
                    }
                    break;

                case 2:
                    if (state == 0 || state == 1) {
                        looping = true;
                    }
                    break;

                case 3:
                    if (state == 2 || state == 0) {
                        looping = true;
                    }
                    break;

                case 4:
                    if (state == 2 || state == 3) {
                        looping = true;
                    }
                    break;

                case 7:
                    if (state == 0 || state == 9) {
                        looping = true;
                    }
                    break;

                case 8:
                case 12:
                    if (state == 1 || state == 4) {
                        looping = true;
                    }
                    break;

                case 19:
                    if (state == 0) {
                        looping = true;
                    }
                    break;

                case 26:
                    looping = true;
                    break;
            }
        } catch (Exception e1) {
            System.out.println("in enemy draw " + e1);
        }
    }

    /**
     * posX >> 11 is the 8 px tile column. The allowed columns by raceFlag are 2 to 95, then 10 to
     * 86 for flags 1 and 2, 17 to 78 for flag 3 and 26 to 70 for flag 4, and any other flag never
     * reports off map. Example: raceFlag 3 with posX 32768 gives column 16, which is below 17, so
     * the result is true.
     */
    public boolean isOffMap(int posX) {
        switch (RushHourCanvas.raceFlag) {
            case 0:
                if (posX >> 11 < 2 || posX >> 11 > 95) {
                    return true;
                }
                break;
            case 1:
                if (posX >> 11 < 10 || posX >> 11 > 86) {
                    return true;
                }
                break;
            case 2:
                if (posX >> 11 < 10 || posX >> 11 > 86) {
                    return true;
                }
                break;
            case 3:
                if (posX >> 11 < 17 || posX >> 11 > 78) {
                    return true;
                }
                break;
            case 4:
                if (posX >> 11 < 26 || posX >> 11 > 70) {
                    return true;
                }
                break;
        }
        return false;
    }

    public final void updateLogic() {
        try {
            // Computed once from the facing at entry. States 2 and 5 recompute it after turning,
            // and later steps in this call use the stale value otherwise.
            int facingFactor = this.facingRight ? 1 : -1;
            Sprite.animSpeed = 5;
            // Checked each tick before input handling so that the section exit can force the right
            // key.
            handleTouch(this.posX, RushHourCanvas.player);
            // During the early stage, real input is replaced by scripted keys keyed to
            // game.stepCounter.
            if (this.game.isEarlyStage()) {
                // The real fire bit is read before keyBits is wiped, so the script's pauses can
                // wait for the player to press fire.
                boolean firePressed = (this.game.keyBits & game.bitFireOrNum5) != 0;
                // The script counter pauses while the player is in an interaction state such as
                // climbing or changing level.
                if (!isEngagedWith(RushHourCanvas.player)) {
                    this.game.stepCounter++;
                }
                this.game.keyBits = 0;
                if (this.game.lapCount == 0) {
                    // The first 19 ticks of the script send no keys.
                    if (this.game.stepCounter >= 20) {
                        if (this.game.stepCounter < 21) {
                            this.game.keyBits = game.bitUpOrNum2;
                        } else if (this.game.stepCounter < 41) {
                            // At tick 26 the script shows cutscene 128 and jumps to 40. At 40 it
                            // waits: without fire it drops to 39, and the next increment brings it
                            // back to 40, so it holds there until fire is pressed.
                            if (this.game.stepCounter == 26) {
                                RushHourCanvas.cutsceneIndex = 128;
                                this.game.stepCounter = 40;
                            }
                            if (this.game.stepCounter == 40) {
                                if (firePressed) {
                                    this.game.keyBits = game.bitFireOrNum5;
                                    this.game.stepCounter++;
                                } else {
                                    this.game.stepCounter--;
                                }
                            }
                        } else if (this.game.stepCounter < 56) {
                            // Ticks 41 to 55 hold the right key.
                            this.game.keyBits = game.bitRightOrNum6;
                        } else if (this.game.stepCounter < 71) {
                            if (this.game.stepCounter == 70) {
                                this.facingRight = !this.facingRight;
                            }
                        } else if (this.game.stepCounter < 81) {
                            if (this.game.stepCounter == 80) {
                                // At 80 the racer listed second in racerIndices is started in
                                // state 4 and the down key is sent.
                                RushHourCanvas.sprites[RushHourCanvas.objectData[RushHourCanvas.racerIndices[1]][1]].setState(4, 0);
                                this.game.keyBits = game.bitDownOrNum8;
                            }
                        } else if (this.game.stepCounter < 112) {
                            // At 86 the script jumps to 111 with cutscene 129 and holds there
                            // until fire, in the same way as at 40.
                            if (this.game.stepCounter == 86) {
                                this.game.stepCounter = 111;
                                RushHourCanvas.cutsceneIndex = 129;
                            }
                            if (this.game.stepCounter == 111) {
                                if (firePressed) {
                                    this.game.keyBits = game.bitFireOrNum5;
                                    this.game.stepCounter++;
                                } else {
                                    this.game.stepCounter--;
                                }
                            }
                        } else if (this.game.stepCounter >= 142) {
                            if (this.game.stepCounter == 142) {
                                this.facingRight = !this.facingRight;
                            }
                            this.game.racersExhausted = true;
                            if (this.game.stepCounter > 142) {
                                this.game.keyBits = game.bitRightOrNum6;
                            }
                        }
                    }
                } else if (this.game.stepCounter >= 20) {
                    if (this.game.stepCounter < 40) {
                        if (this.game.stepCounter == 25) {
                            this.game.stepCounter = 39;
                            RushHourCanvas.cutsceneIndex = 130;
                        }
                        if (this.game.stepCounter == 39) {
                            if (firePressed) {
                                this.game.stepCounter++;
                                this.game.keyBits = game.bitFireOrNum5;
                            } else {
                                this.game.stepCounter--;
                            }
                        }
                    } else if (this.game.stepCounter < 70) {
                        if (this.game.stepCounter == 69) {
                            this.facingRight = !this.facingRight;
                        }
                    } else if (this.game.stepCounter < 80) {
                        if (this.game.stepCounter == 75) {
                            this.game.keyBits = game.bitUpOrNum2;
                            RushHourCanvas.sprites[RushHourCanvas.objectData[RushHourCanvas.racerIndices[1]][1]].setState(4, 0);
                        }
                    } else if (this.game.stepCounter < 100) {
                        if (this.game.stepCounter == 85) {
                            this.game.stepCounter = 99;
                            RushHourCanvas.cutsceneIndex = 131;
                        }
                        if (this.game.stepCounter == 99) {
                            if (firePressed) {
                                this.game.stepCounter++;
                                this.game.keyBits = game.bitFireOrNum5;
                            } else {
                                this.game.stepCounter--;
                            }
                        }
                    } else if (this.game.stepCounter < 120) {
                        if (this.game.stepCounter == 119) {
                            this.facingRight = !this.facingRight;
                            this.game.racersExhausted = true;
                        }
                    } else {
                        // From 120 on, right is held.
                        this.game.keyBits = game.bitRightOrNum6;
                    }
                }
                try {
                    // Slows each tutorial tick by 50 ms.
                    Thread.sleep(50L);
                } catch (Exception exception1) {
                }
            }
            // While boosted the player always faces right, and all input except fire or 5 is
            // dropped.
            if (this.game.isFinalStage()) {
                this.facingRight = true;
                if ((this.game.keyBits & game.bitFireOrNum5) == 0) {
                    this.game.clearKeys();
                }
            }
            if (RushHourCanvas.gameMode == 4) {
                // Energy rises by 1 on ticks whose millisecond is a multiple of 4, and stops at
                // 100.
                if (System.currentTimeMillis() % 4L == 0L && game.energy < 100) {
                    game.energy++;
                }
                // Leaving the map in mode 4 starts state 61, whose end deactivates the sprite and
                // sets screen state 22. The sprite faces right when it is past the map's middle
                // column.
                if (isOffMap(posX) && state != 61) {
                    facingRight = posX >> 8 > game.engine.mapWidth >> 1;
                    setState(61, 0);
                }
            }
            // Probes the spot 18 px ahead and then restores posX, so the shared blocked flag
            // reflects what is directly in front. Only true is written here.
            posX += facingFactor * 18 << 8;
            if (!RushHourCanvas.canOvertake(this.kind, this.spriteIndex)) {
                blocked = true;
            }
            posX -= facingFactor * 18 << 8;
            // Many of these states are fixed animations: on each new frame they nudge the view
            // offset, and when the animation ends they move posX and posY by the distance it
            // covered and add the same amount to the view offset, so the camera does not jump when
            // the next state starts.
            switch (state) {
                case 0:
                    // States 0, 1, 17 and 2 chain in that order, and state 2 ends in the fall
                    // state 6.
                    if (frameTick == 0) {
                        RushHourCanvas.viewOffsetY -= 2048;
                    }
                    if (animDone) {
                        setState(1, 0);
                    }
                    break;
                case 1:
                case 2:
                    animSpeed = 5;
                    // Each frame lifts the camera target 5 px. State 2 also shifts it 14 px
                    // sideways.
                    if (frameTick == 0) {
                        if (state == 2) {
                            RushHourCanvas.viewOffsetX += 3584;
                        }
                        RushHourCanvas.viewOffsetY -= 1280;
                    }
                    if (animDone) {
                        // State 1 does not move the sprite. It hands over to 17, which leads on to
                        // state 2.
                        if (state == 1) {
                            setState(17, 0);
                            break;
                        }
                        if (state == 2) {
                            facingRight = !facingRight;
                            facingFactor = facingRight ? 1 : -1;
                        }
                        // Moves 36 px along the facing and 124 px down (31744) after the
                        // animation, then falls in state 6.
                        posX += facingFactor * 36 << 8;
                        posY += 31744;
                        RushHourCanvas.viewOffsetX += facingFactor * 36 << 8;
                        RushHourCanvas.viewOffsetY += 31744;
                        setState(6, 0);
                        game.updateViewOffsets();
                    }
                    break;
                case 3:
                    animSpeed = 5;
                    if (frameTick == 0 && frameIndex < 8) {
                        RushHourCanvas.viewOffsetY -= 4608;
                    }
                    if (animDone) {
                        // Moves 7 px along the facing and 111 px down (28416), then falls.
                        posX += facingFactor * 1792;
                        posY += 28416;
                        RushHourCanvas.viewOffsetX += facingFactor * 1792;
                        RushHourCanvas.viewOffsetY += 28416;
                        setState(6, 0);
                    }
                    break;
                case 4:
                    if (frameTick == 0) {
                        RushHourCanvas.viewOffsetY -= 4608;
                    }
                    if (animDone) {
                        setState(18, 0);
                    }
                    break;
                case 5:
                    if (frameTick == 0) {
                        RushHourCanvas.viewOffsetX += 3840;
                        RushHourCanvas.viewOffsetY -= 2048;
                    }
                    if (animDone) {
                        // The state is always 5 in this case, so the sprite always turns before
                        // moving 80 px (20480) and 220 px down (56320).
                        if (state == 5) {
                            facingRight = !facingRight;
                            facingFactor = facingRight ? 1 : -1;
                        }
                        posX += facingFactor * 20480;
                        posY += 56320;
                        RushHourCanvas.viewOffsetX += facingFactor * 20480;
                        RushHourCanvas.viewOffsetY += 56320;
                        setState(6, 0);
                        game.updateViewOffsets();
                    }
                    break;
                case 6: //Falling Down
                {
                    slowFactor = 5;
                    animSpeed = 5;
                    // Falls 8 px (one tile) per tick.
                    posY += 2048;
                    // Tile index = row * mapStride + column, with 8 px tiles.
                    int p = game.engine.mapStride * (posY >> 11) + (posX >> 11);

                    // Tile codes 0 to 2 count as ground.
                    if ((game.engine.tileMap[p] & 0xff) >= 0 && (game.engine.tileMap[p] & 0xff) <= 2) {
                        // Snaps to the top of the tile row that was hit. Example: posY 205400 lies
                        // in row 100, so it becomes 204800.
                        posY = (p / game.engine.mapStride) << 11;
                        setState(28, 0);
                    }
                }
                break;
                case 9:
                {
                    // At a screen edge while facing outward, fire is swallowed and the tick ends
                    // here.
                    if (isBeyondRange(this.posX, facingRight)) {
                        if ((game.keyBits & game.bitFireOrNum5) != 0) {
                            game.clearKeys();
                            return;
                        }
                    }
                    slowFactor = 5;
                    animSpeed = 5;
                    // Outside modes 2 and 4, only mode 5 reacts to input here, and every such mode
                    // ends the case at the break below.
                    if (RushHourCanvas.gameMode != 2 && RushHourCanvas.gameMode != 4) {
                        if (RushHourCanvas.gameMode == 5) {
                            // Mode 5: fire starts the dash state 20 until skipIntroFlag is set by
                            // a landing.
                            if ((game.keyBits & game.bitFireOrNum5) != 0 && !game.skipIntroFlag) {
                                setState(20, 0);
                            }
                            if (game.skipIntroFlag) {
                                try {
                                    Thread.sleep(500L);
                                } catch (Exception exception2) {
                                }
                                // cameraStage comes from the slide landing in state 19. 0 picks
                                // cutscene 109 to 111 and screen state 20; otherwise cutscene 113
                                // to 115 and screen state 18.
                                if (game.cameraStage == 0) {
                                    RushHourCanvas.cutsceneIndex = 109 + randomRange(0, 3);
                                    RushHourCanvas.dialogIcon = RushHourCanvas.cutsceneIndex == 112 ? 2 : -1;
                                    game.setScreenState(20);
                                } else {
                                    RushHourCanvas.cutsceneIndex = 113 + randomRange(0, 3);
                                    // 113 or 114 show dialog icon 2, and 115 shows none.
                                    RushHourCanvas.dialogIcon = RushHourCanvas.cutsceneIndex < 115 ? 2 : -1;
                                    game.setScreenState(18);
                                }
                            }
                            // After a crash, the tick waits half a second and switches to screen
                            // state 18.
                            if (game.crashing) {
                                try {
                                    Thread.sleep(500L);
                                } catch (Exception exception3) {
                                }
                                game.setScreenState(18);
                            }
                        }
                        break;
                    }
                    if (RushHourCanvas.gameMode == 2) {
                        // Mode 2 has two levels, 0 and 1. Down at level 0 drops 16 px and plays
                        // 65, and up at level 1 plays 64, whose end lowers the level and raises
                        // the sprite 16 px.
                        if ((game.keyBits & game.bitDownOrNum8) != 0 && level < 1) {
                            level++;
                            posY += 4096;
                            setState(65, 0);
                        } else if ((game.keyBits & game.bitUpOrNum2) != 0 && level > 0) {
                            setState(64, 0);
                        }
                    }
                    if ((game.keyBits & game.bitFireOrNum5) != 0) {
                        // Fire tries the claimed objects in a fixed order (spear, stool, lift,
                        // pending object), taking the first one with a positive index when blocked
                        // is false. Spear and stool also need the same level as
                        // objectData[index][4], and the lift needs tile row 15. Each snaps posX a
                        // fixed distance behind the object so the pick-up animation lines up.
                        if (RushHourCanvas.gameMode == 2 && !game.isFinalStage()) {
                            if (RushHourCanvas.spearIndex > 0 && !blocked && level == RushHourCanvas.objectData[RushHourCanvas.spearIndex][4]) {
                                attacked = false;
                                posX = RushHourCanvas.sprites[RushHourCanvas.objectData[RushHourCanvas.spearIndex][1]].posX - facingFactor * 8448;
                                setState(38, 0);
                                return;
                            }
                            if (RushHourCanvas.stoolIndex > 0 && !blocked && level == RushHourCanvas.objectData[RushHourCanvas.stoolIndex][4]) {
                                attacked = false;
                                posX = RushHourCanvas.sprites[RushHourCanvas.objectData[RushHourCanvas.stoolIndex][1]].posX - facingFactor * 9472;
                                setState(39, 0);
                                return;
                            }
                            if (RushHourCanvas.liftIndex > 0 && !blocked && posY >> 11 == 15) {
                                attacked = false;
                                posX = RushHourCanvas.sprites[RushHourCanvas.objectData[RushHourCanvas.liftIndex][1]].posX - facingFactor * 4096;
                                setState(42, 0);
                                return;
                            }
                            // The climb saves posY, because state 66 lifts the sprite 148 px and
                            // state 67 restores it.
                            if (RushHourCanvas.pendingObject > 0 && !blocked) {
                                attacked = false;
                                posX = RushHourCanvas.sprites[RushHourCanvas.objectData[RushHourCanvas.pendingObject][1]].posX - facingFactor * 5888;
                                RushHourCanvas.savedPosY = posY;
                                setState(66, 0);
                                return;
                            }
                            RushHourCanvas.cueTimer = -1;
                            attacked = false;
                            // With no claimed object, fire plays one of the open strikes 44, 45,
                            // 46, 47, 50 or 51.
                            setState(randomOpenState(), 0);
                            game.clearKeys();
                        } else if (RushHourCanvas.gameMode == 4) {
                            // Mode 4 cycles through strikes 44 to 51. After 51, cycleIndex reaches
                            // 8 and resets to 0.
                            setState(44 + cycleIndex++, 0);
                            if (cycleIndex > 7) {
                                cycleIndex = 0;
                            }
                            game.clearKeys();
                        }
                    }
                    // Key 0 at a claimed tower in mode 4: when the tower's column 6 is 0, the
                    // sprite lines up 13 px right of objectData[tower][2], less 12 px along the
                    // facing, and starts the tower's state 1 unless it is already running.
                    // Otherwise the claim is dropped.
                    if ((game.keyBits & game.bitNum0) != 0 && RushHourCanvas.gameMode == 4) {
                        if (RushHourCanvas.towerIndex > 0 && !blocked) {
                            if (RushHourCanvas.objectData[RushHourCanvas.towerIndex][6] == 0) {
                                if (RushHourCanvas.sprites[RushHourCanvas.objectData[RushHourCanvas.towerIndex][1]].state != 1) {
                                    posX = RushHourCanvas.objectData[RushHourCanvas.towerIndex][2] + 3328 - facingFactor * 3072;
                                    RushHourCanvas.sprites[RushHourCanvas.objectData[RushHourCanvas.towerIndex][1]].setState(1, 0);
                                }
                                break;
                            }
                            RushHourCanvas.towerIndex = -1;
                        }
                        break;
                    }
                    // Up in mode 4 plays state 56, which moves 56 px and checks the map edge when
                    // it ends.
                    if ((game.keyBits & game.bitUpOrNum2) != 0 && RushHourCanvas.gameMode == 4) {
                        setState(56, 0);
                        break;
                    }
                    // Keys 7 and 9 need more than 10 energy and cost 20, so energy can drop below
                    // zero. Example: 11 becomes -9.
                    if ((game.keyBits & game.bitNum7) != 0 && RushHourCanvas.canSpecial() && game.energy > 10) {
                        attacked = false;
                        setState(52, 0);
                        game.energy -= 20;
                        game.clearKeys();
                        break;
                    }
                    if ((game.keyBits & game.bitNum9) != 0 && RushHourCanvas.canSpecial() && game.energy > 10) {
                        attacked = false;
                        setState(53, 0);
                        game.energy -= 20;
                        game.clearKeys();
                        break;
                    }
                    // Left and right act only while the player sprite is in state 9 or 40. The
                    // first press only turns and clears keys, and a press in the current direction
                    // starts walking in state 40.
                    if ((game.keyBits & game.bitLeftOrNum4) != 0) {
                        if (RushHourCanvas.player.state != 9 && RushHourCanvas.player.state != 40) {
                            break;
                        }
                        if (facingRight) {
                            facingRight = false;
                            game.keyBits = 0;
                            break;
                        }
                        setState(40, 0);
                        break;
                    }
                    if ((game.keyBits & game.bitRightOrNum6) != 0) {
                        if (RushHourCanvas.player.state != 9 && RushHourCanvas.player.state != 40) {
                            break;
                        }
                        if (!facingRight) {
                            facingRight = true;
                            game.keyBits = 0;
                            break;
                        }
                        setState(40, 0);
                    }
                }
                break;
                case 18:
                    slowFactor = 5;
                    animSpeed = 5;
                    if (animDone) {
                        setState(5, 0);
                    }
                    break;
                case 19:
                {
                    // Slides 8 px along the facing and 2 px down per tick. Leaving tile codes 3 to
                    // 35 ends the slide in state 22.
                    posX += 2 * facingFactor * 1024;
                    posY += 512;
                    int q = game.engine.mapStride * (posY >> 11) + (posX >> 11);
                    if ((game.engine.tileMap[q] & 0xff) < 3 || (game.engine.tileMap[q] & 0xff) > 35) {
                        setState(22, 0);
                    }
                    if ((game.keyBits & game.bitFireOrNum5) != 0) {
                        // Reads the obstacle last registered through updateAndDraw or drawMarker.
                        // Column 0 is its type and columns 2 and 3 its position.
                        int objectType = RushHourCanvas.objectData[RushHourCanvas.activeObstacleIndex][0];
                        int objectPosX = RushHourCanvas.objectData[RushHourCanvas.activeObstacleIndex][2];
                        int objectPosY = RushHourCanvas.objectData[RushHourCanvas.activeObstacleIndex][3];
                        //cek agar horizontal di wilayah hit box
                        int diff = Math.abs(posX - objectPosX);
                        // Each obstacle type has three bands by horizontal distance, and each band
                        // snaps the sprite to a fixed offset, sets cameraStage (1 far, 0 middle, 2
                        // near) and plays its own jump. Example: type 2 with diff 25000 (about 98
                        // px) lies between 90 and 107 px, so the sprite goes 89 px before the
                        // object and plays state 32. Diff values from 107 to 110 px fall to the
                        // near band.
                        switch (objectType) {
                            case 2:
                                if (diff >= 28416) {
                                    posX = objectPosX - 28416;
                                    posY = objectPosY - 2304;
                                    game.cameraStage = 1;
                                    setState(33, 0);
                                } else if ((diff >= 23040) && (diff < 27392)) {
                                    posX = objectPosX - 22784;
                                    posY = objectPosY;
                                    game.cameraStage = 0;
                                    setState(32, 0);
                                    game.cameraSwitchPending = true;
                                } else {
                                    posX = objectPosX - 19712;
                                    posY = objectPosY + 256;
                                    game.cameraStage = 2;
                                    setState(34, 0);
                                }
                                break;
                            case 18:
                                if (diff >= 27648) {
                                    posX = objectPosX - 27648;
                                    posY = objectPosY - 768;
                                    game.cameraStage = 1;
                                    setState(24, 0);
                                } else if ((diff >= 23040) && (diff < 27392)) {
                                    posX = objectPosX - 23040;
                                    posY = objectPosY + 512;
                                    game.cameraStage = 0;
                                    setState(21, 0);
                                } else {
                                    posX = objectPosX - 18176;
                                    posY = objectPosY + 1792;
                                    game.cameraStage = 2;
                                    setState(25, 0);
                                }
                                break;
                            case 20:
                                if (diff >= 28672) {
                                    posX = objectPosX - 28672;
                                    posY = objectPosY - 1024;
                                    game.cameraStage = 1;
                                    setState(36, 0);
                                } else if ((diff >= 23040) && (diff < 27392)) {
                                    posX = objectPosX - 22784;
                                    posY = objectPosY;
                                    game.cameraStage = 0;
                                    setState(35, 0);
                                } else {
                                    posX = objectPosX - 17920;
                                    posY = objectPosY + 1792;
                                    game.cameraStage = 2;
                                    setState(37, 0);
                                }
                                break;
                        }
                    }
                }
                break;
                case 20:
                    // A divisor of 1 makes the camera follow the dash with no easing.
                    slowFactor = 1;
                    if (frameTick == 0) {
                        // Steps 10 px per frame, and the step is undone when canOvertake refuses
                        // the new spot.
                        posX += facingFactor * 2560;
                        if (!RushHourCanvas.canOvertake(this.kind, this.spriteIndex)) {
                            posX -= facingFactor * 2560;
                        }
                        if (RushHourCanvas.gameMode == 5) {
                            // In mode 5, reaching tile codes 3 to 25 starts the slide state 19.
                            int p = game.engine.mapStride * (posY >> 11) + (posX >> 11);
                            if ((game.engine.tileMap[p] & 0xff) >= 3 && (game.engine.tileMap[p] & 0xff) <= 25) {
                                setState(19, 0);
                            }
                        }
                    }
                    // Outside mode 5, the dash returns to standing once it ends with no direction
                    // held.
                    if (RushHourCanvas.gameMode != 5 && animDone) {
                        if ((game.keyBits & game.bitRightOrNum6) == 0 &&
                                (game.keyBits & game.bitLeftOrNum4) == 0) {
                            setState(9, 0);
                        }
                    }
                    break;
                case 10:
                    if ((game.keyBits & game.bitUpOrNum2) != 0) {
                        setState(9, 0);
                    }
                    break;
                case 40:
                    // Walking steps 5 px per frame when the spot is free. At the end, holding the
                    // facing direction continues into the dash.
                    if (frameTick == 0 && RushHourCanvas.canOvertake(this.kind, this.spriteIndex)) {
                        posX += facingFactor * 5 << 8;
                    }
                    if (animDone) {
                        if ((game.keyBits & game.bitRightOrNum6) != 0 && facingRight) {
                            setState(20, 0);
                            break;
                        }
                        if ((game.keyBits & game.bitLeftOrNum4) != 0 && !facingRight) {
                            setState(20, 0);
                            break;
                        }
                        setState(9, 0);
                    }
                    break;
                // Strikes and hit reactions return to standing once their animation ends.
                case 11:
                case 12:
                case 13:
                case 14:
                case 50:
                case 51:
                case 52:
                case 57:
                case 58:
                case 59:
                case 44:
                case 45:
                case 46:
                case 47:
                    if (animDone) {
                        setState(9, 0);
                    }
                    break;
                case 15:
                    if (animDone) {
                        setState(16, 0);
                    }
                    break;
                case 16:
                    // The camera target rises 40 px per frame, and at the end the sprite moves 31
                    // px forward and 119 px down, then falls.
                    if (frameTick == 0) {
                        RushHourCanvas.viewOffsetX -= facingFactor * 10 << 8;
                        RushHourCanvas.viewOffsetY -= 10240;
                    }
                    if (animDone) {
                        posX += facingFactor * 31 << 8;
                        posY += 30464;
                        RushHourCanvas.viewOffsetX += facingFactor * 31 << 8;
                        RushHourCanvas.viewOffsetY += 30464;
                        setState(6, 0);
                        game.updateViewOffsets();
                    }
                    break;
                case 17:
                    slowFactor = 5;
                    animSpeed = 5;
                    if (animDone) {
                        setState(2, 0);
                    }
                    break;
                case 21:
                    animSpeed = 5;
                    slowFactor = 5;
                    if (frameTick == 0) {
                        // At the end the sprite moves 95 px forward and restarts the state 0
                        // chain.
                        RushHourCanvas.viewOffsetX -= facingFactor * 8 << 8;
                    }
                    if (animDone) {
                        posX += facingFactor * 95 << 8;
                        RushHourCanvas.viewOffsetX += facingFactor * 95 << 8;
                        setState(0, 0);
                    }
                    break;
                case 22:
                    animSpeed = 5;
                    slowFactor = 5;
                    // The camera target rises 35 px per frame, and at the end the sprite moves 2
                    // px forward and 96 px down, then falls in state 26.
                    if (frameTick == 0) {
                        RushHourCanvas.viewOffsetY -= 8960;
                    }
                    if (animDone) {
                        posX += facingFactor * 512;
                        posY += 24576;
                        RushHourCanvas.viewOffsetX += facingFactor * 512;
                        RushHourCanvas.viewOffsetY += 24576;
                        setState(26, 0);
                        game.updateViewOffsets();
                    }
                    break;
                case 24:
                    if (frameTick == 0) {
                        RushHourCanvas.viewOffsetX -= facingFactor * 5 << 8;
                        if (frameIndex > 6) {
                            RushHourCanvas.viewOffsetY -= 3840;
                        }
                    }
                    if (animDone) {
                        // Moves 77 px right and 91 px down after the animation, and the camera
                        // offset follows by the same amount.
                        posX += 19712;
                        posY += 23296;
                        RushHourCanvas.viewOffsetX += 19712;
                        RushHourCanvas.viewOffsetY += 23296;
                        setState(26, 0);
                    }
                    break;
                case 26:
                    animSpeed = 5;
                    slowFactor = 5;
                    // Falls 8 px per frame and lands on tile codes 0 to 2, snapping to the row top
                    // as in state 6.
                    if (frameTick == 0) {
                        RushHourCanvas.viewOffsetY -= 1024;
                        posY += 2048;
                        int p = game.engine.mapStride * (posY >> 11) + (posX >> 11);
                        if ((game.engine.tileMap[p] & 0xff) >= 0 && (game.engine.tileMap[p] & 0xff) <= 2) {
                            posY = (p / game.engine.mapStride) << 11;
                            setState(27, 0);
                        }
                    }
                    break;
                case 27:
                    if (frameTick == 0) {
                        RushHourCanvas.viewOffsetX -= facingFactor * 2 << 8;
                    }
                    if (animDone) {
                        setState(23, 0);
                    }
                    break;

                case 28:
                    animSpeed = 5;
                    slowFactor = 5;
                    if (animDone) {
                        // Landing always leaves the sprite facing right.
                        if (!facingRight) {
                            facingRight = !facingRight;
                        }
                        // skipIntroFlag is set only after a landing without a crash. State 9 in
                        // mode 5 reads it to choose the closing cutscene.
                        if (!game.crashing) {
                            game.skipIntroFlag = true;
                        }
                        setState(9, 0);
                        game.updateViewOffsets();
                    }
                    break;
                case 32:
                    animSpeed = 5;
                    slowFactor = 5;
                    if (frameTick == 0) {
                        RushHourCanvas.viewOffsetX -= facingFactor * 10 << 8;
                    }
                    if (animDone) {
                    }
                    break;

                case 33:
                    animSpeed = 5;
                    slowFactor = 5;
                    if (frameTick == 0) {
                        RushHourCanvas.viewOffsetX -= facingFactor * 5 << 8;
                        if (frameIndex > 6) {
                            RushHourCanvas.viewOffsetY -= 2048;
                        }
                    }
                    if (animDone) {
                        posX += facingFactor * 119 << 8;
                        // Moves 119 px forward and 97 px down, then falls.
                        posY += 24832;
                        RushHourCanvas.viewOffsetX += facingFactor * 119 << 8;
                        RushHourCanvas.viewOffsetY += 24832;
                        setState(26, 0);
                    }
                    break;

                case 25:
                    if (frameTick == 0) {
                        RushHourCanvas.viewOffsetX -= facingFactor * 2 << 8;
                        if (frameIndex > 6) {
                            RushHourCanvas.viewOffsetY -= 2560;
                        }
                    }
                    if (animDone) {
                        // Deactivates the sprite and forces an immediate repaint, so the last
                        // frame is shown before the half-second pause and the switch to screen
                        // state 18.
                        setState(-1, 0);
                        game.repaint();
                        game.serviceRepaints();
                        if (!game.crashing) {
                            game.skipIntroFlag = true;
                        }
                        try {
                            Thread.sleep(500L);
                        } catch (Exception exception2) {
                        }
                        RushHourCanvas.cutsceneIndex = 113 + randomRange(0, 3);
                        RushHourCanvas.dialogIcon = RushHourCanvas.cutsceneIndex < 115 ? 2 : -1;
                        game.setScreenState(18);
                    }
                    break;


                case 23:
                    animSpeed = 5;
                    slowFactor = 5;
                    // Pins the vertical view offset at 80 px for the whole animation.
                    RushHourCanvas.viewOffsetY = 20480;
                    if (animDone) {
                        if (!game.crashing) {
                            game.skipIntroFlag = true;
                        }
                        setState(9, 0);
                        game.updateViewOffsets();
                    }
                    break;

                case 34:
                    animSpeed = 5;
                    slowFactor = 5;
                    if (frameTick == 0) {
                        RushHourCanvas.viewOffsetX -= facingFactor * 2 << 8;
                        if (frameIndex > 6) {
                            RushHourCanvas.viewOffsetY -= 2560;
                        }
                    }
                    if (animDone) {
                        // Ends the same way as state 25.
                        setState(-1, 0);
                        game.repaint();
                        game.serviceRepaints();
                        if (!game.crashing) {
                            game.skipIntroFlag = true;
                        }
                        try {
                            Thread.sleep(500L);
                        } catch (Exception exception4) {
                        }
                        RushHourCanvas.cutsceneIndex = 113 + randomRange(0, 3);
                        RushHourCanvas.dialogIcon = RushHourCanvas.cutsceneIndex < 115 ? 2 : -1;
                        game.setScreenState(18);
                    }
                    break;
                case 35:
                    animSpeed = 5;
                    slowFactor = 5;
                    if (frameTick == 0) {
                        RushHourCanvas.viewOffsetX -= facingFactor * 9 << 8;
                        RushHourCanvas.viewOffsetY -= 512;
                    }
                    if (animDone) {
                        // Moves 92 px forward, then plays state 15.
                        posX += facingFactor * 92 << 8;
                        RushHourCanvas.viewOffsetX += facingFactor * 92 << 8;
                        setState(15, 0);
                    }
                    break;
                case 36:
                    animSpeed = 5;
                    slowFactor = 5;
                    if (frameTick == 0) {
                        RushHourCanvas.viewOffsetX -= facingFactor * 8 << 8;
                        if (frameIndex > 6) {
                            RushHourCanvas.viewOffsetY -= 3840;
                        }
                    }
                    if (animDone) {
                        // Moves 129 px forward and 94 px down, then falls.
                        posX += facingFactor * 129 << 8;
                        posY += 24064;
                        RushHourCanvas.viewOffsetX += facingFactor * 129 << 8;
                        RushHourCanvas.viewOffsetY += 24064;
                        setState(26, 0);
                    }
                    break;
                case 37:
                    animSpeed = 5;
                    slowFactor = 5;
                    if (frameTick == 0) {
                        RushHourCanvas.viewOffsetX -= facingFactor * 9 << 8;
                        if (frameIndex > 6) {
                            RushHourCanvas.viewOffsetY -= 3840;
                        }
                    }
                    if (animDone) {
                        // Moves 103 px forward and 74 px down, then falls.
                        posX += facingFactor * 103 << 8;
                        posY += 18944;
                        RushHourCanvas.viewOffsetX += facingFactor * 103 << 8;
                        RushHourCanvas.viewOffsetY += 18944;
                        setState(26, 0);
                    }
                    break;
                case 38:
                    if (frameIndex == 1) {
                        // On frame 1 the claimed spear row and the row after it are both started
                        // in state 1.
                        RushHourCanvas.sprites[RushHourCanvas.objectData[RushHourCanvas.spearIndex][1]].setState(1, 0);
                        RushHourCanvas.sprites[RushHourCanvas.objectData[RushHourCanvas.spearIndex + 1][1]].setState(1, 0);
                    }
                    if (animDone) {
                        // Dropping the claim lets another spear be claimed.
                        RushHourCanvas.spearIndex = -1;
                        setState(9, 0);
                    }
                    break;

                case 39:
                    if (frameIndex == 1) {
                        RushHourCanvas.sprites[RushHourCanvas.objectData[RushHourCanvas.stoolIndex][1]].setState(1, 0);
                    }
                    if (animDone) {
                        RushHourCanvas.stoolIndex = -1;
                        setState(9, 0);
                    }
                    break;

                case 42:
                    // On the first tick of frame 4, the lift moves 16 px back against the facing
                    // and 36 px down and starts its state 1. At the end the player moves 18 px
                    // forward.
                    if (frameIndex == 4) {
                        if (frameTick == 0) {
                            RushHourCanvas.sprites[RushHourCanvas.objectData[RushHourCanvas.liftIndex][1]].posX -= (facingFactor * 4096);
                            RushHourCanvas.sprites[RushHourCanvas.objectData[RushHourCanvas.liftIndex][1]].posY += 9216;
                            RushHourCanvas.sprites[RushHourCanvas.objectData[RushHourCanvas.liftIndex][1]].setState(1, 0);
                        }
                    }
                    if (animDone) {
                        RushHourCanvas.liftIndex = -1;
                        this.posX += facingFactor * 4608;
                        setState(9, 0);
                    }
                    break;
                case 48:
                case 49:
                    if (animDone) {
                        // Moves 31 px forward after the strike.
                        posX += facingFactor * 7936;
                        setState(9, 0);
                    }
                    break;
                case 53:
                    if (animDone) {
                        // Moves 25 px forward after the strike.
                        posX += facingFactor * 6400;
                        setState(9, 0);
                    }
                    break;
                case 55:
                    if (health > 0) {
                        // While alive, the sprite stays down (100 - health) / 5 ticks. Example:
                        // health 40 waits until stateTicks passes 12, then state 60 gets up.
                        if (animDone && stateTicks > (100 - health) / 5) {
                            if (RushHourCanvas.gameMode == 4) {
                                // The isOffMap argument moves posX 41 px backward. It
                                // is undone only when that spot is still on the map; otherwise
                                // health goes to 0 and the defeat branch runs on later ticks.
                                if (!isOffMap(posX -= facingFactor * 41 << 8)) {
                                    posX += facingFactor * 41 << 8;
                                    setState(60, 0);
                                } else {
                                    health = 0;
                                }
                            } else {
                                setState(60, 0);
                            }
                        }
                    } else if (animDone && stateTicks > 10) {
                        game.stopMusic();
                        if (RushHourCanvas.boss != null) {
                            if (RushHourCanvas.boss.health > 0) {
                                RushHourCanvas.screenState = 22;
                            } else {
                                game.computeScore();
                                RushHourCanvas.screenState = 25;
                            }
                        } else {
                            RushHourCanvas.screenState = 22;
                        }
                    }
                    if (game.isFinalStage()) {
                        // In the final stage the camera target and the left bound both move 7 px
                        // left each tick: (256 * 7) >> 8 is 7.
                        RushHourCanvas.cameraTargetX -= 1792;
                        game.engine.minX -= ((1 << 8) * (28 / 4)) >> 8;
                    }
                    break;
                case 56:
                    if (animDone) {
                        // Moves 56 px forward, then leaves through state 61 if that spot is off
                        // the map.
                        posX += facingFactor * 14336;
                        if (isOffMap(this.posX)) {
                            setState(61, 0);
                        } else {
                            setState(9, 0);
                        }
                    }
                    break;
                case 61:
                    if (animDone) {
                        setState(-1, 0);
                        game.stopMusic();
                        RushHourCanvas.screenState = 22;
                    }
                    break;
                case 60:
                    if (animDone) {
                        setState(9, 0);
                    }
                    break;
                case 62:
                    // Starts the animation at frame 2. When it ends, the player is deactivated and
                    // the claimed tower is set to state 3, which moves the player to the
                    // destination.
                    if (this.frameIndex == 0) {
                        this.frameIndex = 2;
                    }
                    if (animDone) {
                        setState(-1, 0);
                        RushHourCanvas.sprites[RushHourCanvas.objectData[RushHourCanvas.towerIndex][1]].setState(3, 0);
                    }
                    break;
                case 63:
                    if (animDone) {
                        setState(9, 0);
                        // After a tower trip, introState 1 restarts the race clock. raceFlag 4
                        // starts it 30 s into the race and faces left.
                        if (RushHourCanvas.introState == 1) {
                            RushHourCanvas.introState = 0;
                            if (RushHourCanvas.raceFlag == 4) {
                                this.facingRight = false;
                                RushHourCanvas.startedAtMillis = (System.currentTimeMillis() - 30000L);
                            } else {
                                RushHourCanvas.startedAtMillis = (System.currentTimeMillis());
                            }

                        }
                        // towerIndex now names the arrival tower row, which state 4 releases.
                        RushHourCanvas.sprites[RushHourCanvas.objectData[RushHourCanvas.towerIndex][1]].setState(4, 0);
                    }
                    break;
                case 64: //Lower the Vertical
                    if (animDone) {
                        this.level--;
                        // Raises the sprite 16 px, matching the 16 px drop done when going down.
                        posY -= 2 << 11;
                        setState(9, 0);
                    }
                    break;
                case 65:
                    if (animDone) {
                        setState(9, 0);
                    }
                    break;
                case 66:
                    if (animDone) {
                        // Moves 23 px forward, records posY and lifts the sprite 148 px over the
                        // pending object, then starts the object's state 1.
                        posX += facingFactor * 5888;
                        RushHourCanvas.savedPosY = this.posY;
                        this.posY -= 148 << 8;
                        RushHourCanvas.sprites[RushHourCanvas.objectData[RushHourCanvas.pendingObject][1]].setState(1, 0);
                        setState(67, 0);
                    }
                    break;
                case 67:
                    if (animDone) {
                        // Moves 43 px forward, restores the height saved by state 66 and releases
                        // the object.
                        this.posX += facingFactor * 43 << 8;
                        this.posY = RushHourCanvas.savedPosY;
                        RushHourCanvas.pendingObject = -1;
                        setState(9, 0);
                    }
                    break;
            }
            // Bounds are given in pixels and clamp shifts them. lowerScreen lets the player pass
            // 15 px beyond sectionEnd, which is needed to reach the 17 px exit zone that handleTouch
            // checks.
            this.posX = clamp(this.posX, game.engine.minX + 15, game.racersExhausted ? game.engine.sectionEnd + 15 : game.engine.sectionEnd - 15);
        } catch (Exception exception) {

            log(exception + " in drawing lee...");
        }
    }

    /**
     * When the exit is open and myPlayer is not in an interaction state, reaching within 16 px of
     * sectionEnd forces the right key. This method only starts fadeTimer at 60, and the lap change
     * runs on the tick where fadeTimer reads 30.
     */
    public void handleTouch(int currentPosX, Sprite myPlayer) {
        if (game.racersExhausted) {
            if (Math.abs((currentPosX >> 8) - game.engine.sectionEnd) < 17 && !isEngagedWith(myPlayer)) {
                game.keyBits = game.bitRightOrNum6;
                if (game.fadeTimer == 0) {
                    game.fadeTimer = 60;
                }
                if (game.fadeTimer == 30) {
                    // Advances the lap, stores and saves progress, loads the next section and
                    // closes the exit again.
                    game.lapCount++;
                    game.storeProgress();
                    game.saveOrLoad((byte) 1);
                    game.setupSection(game.lapCount, true);
                    game.racersExhausted = false;
                }
            }
        }
    }

    public final void updateAndDraw(int p) {
        // Registers this object, so a player slide in state 19 measures its distance from it.
        RushHourCanvas.activeObstacleIndex = p;
        advanceFrame(0, state);
        // State 1 plays once and then rests in state 2.
        switch (state) {
            case 1:
                if (animDone) {
                    setState(2, 0);
                }
                break;
        }
        if ((frameSprite == -1) || (state != -1)) {
            // Always uses image set 2.
            game.engine.addSprite(posX >> 8, posY >> 8, frameSprite, 2, facingRight ? 0 : 4, true);
        }
    }

    public short getRangeIndexA(int distX) {
        // Looks up the first eight entries of rangeTableA. updateChase adds 5 to a matching index
        // to pick a strike state.
        return findClosestIndex(distX, rangeLimit, rangeTableA);
    }

    /**
     * False for 18 and 13, so updateChase ignores hits while its sprite is in its defeat state or
     * its dash.
     */
    public static boolean isGroundState(int state) {
        switch (state) {
            case 18:
            case 13:
                return false;
        }
        return true;
    }

    public short getRangeIndexB(int distX) {
        // Looks up all five entries of heightTable. updateTarget adds 6 to a matching index to
        // pick a strike state from 6 to 10.
        return findClosestIndex(distX, heightLimit, heightTable);
    }

    /**
     * False only in state 3, which is updateTarget's defeat state, so a defeated target takes no
     * hits and is not recorded in targetIndex.
     */
    public static boolean canFire(int state) {
        switch (state) {
            case 3:
                return false;
        }
        return true;
    }

    /**
     * Looks up |distX| in pixels against the first lastIndex + 1 entries of the table. Returns -2
     * if |distX| is beyond every entry, and -3 if it is below every entry or the player is in
     * state 61. Otherwise it returns an index whose entry lies within 4 px, or -1 if none does.
     * Several matches pick one by clock. Example with rangeTableA and 37 px: indices 2, 5 and 6
     * match, and randomRange(0, 2) returns only index 2 or 5.
     */
    public short findClosestIndex(int distX, int lastIndex, short table[]) {
        int lastMatch = -1;
        short matches[] = new short[lastIndex];
        // Compares whole pixels, so differences below 256 fixed units are ignored.
        distX = Math.abs(distX >> 8);
        short tableMax = 0, tableMin = 100;

        for (short i = 0; i <= lastIndex; i++) {
            //check nearest value
            if (table[i] > tableMax) {
                tableMax = table[i];
            }
            if (table[i] < tableMin) {
                tableMin = table[i];
            }

            if (Math.abs(distX - table[i]) < 5) {
                lastMatch++;
                matches[lastMatch] = i;
            }
        }
        // Checked after the scan, so the player's state 61 overrides every table result.
        if (RushHourCanvas.player.state == 61) {
            return -3;
        }

        if (distX > tableMax) {
            return -2;
        }
        if (distX < tableMin) {
            return -3;
        }

        if (lastMatch == -1) {//could not find any
            return (-1);
        } else if (lastMatch == 0) {//find one
            return (matches[0]);
        } else {//random find
            // Example with heightTable and 27 px: indices 0, 1, 2 and 3 match, lastMatch is 3, and
            // only indices 0 to 2 can be returned.
            return (matches[randomRange(0, lastMatch)]);
        }
    }

    /**
     * Last index read from heightTable, so all five entries take part.
     */
    public short heightLimit = 4;
    public short[] heightTable = {25, 28, 30, 25, 42};
    /**
     * Knock-back in pixels for updateTarget strikes, indexed by state minus 6. Example: state 7
     * pushes the player 10 px.
     */
    public short[] stepTable = {4, 10, 5, 0, 0};

    /**
     * Last index read from rangeTableA, so all eight entries take part.
     */
    public short rangeLimit = 7;
    /**
     * Distances in pixels at which updateChase strikes. Entry i starts strike state i + 5.
     */
    public short[] rangeTableA = {31, 32, 38, 50, 43, 36, 36, 58};
    /**
     * Knock-back in pixels for updateChase strikes, indexed by state minus 5.
     */
    public short[] rangeTableB = {4, 4, 2, 50, 5, 10, 7, 40};

    /**
     * Attack routines check the victim's state against this list before landing a hit, so no
     * damage lands while the victim is in a listed state.
     */
    public static boolean isWalkable(int state) {
        switch (state) {
            case 51:
            case 60:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 62:
            case 63:
            case 53:
            case 52:
            case 48:
            case 49:
                return false;
        }
        return true;
    }

    public final void updateTarget() {
        // Stays idle while more than 10 px away from the player vertically, unless it is in its
        // defeat state.
        if (Math.abs(this.posY - RushHourCanvas.player.posY) > 2560 && this.state != 3) {
            return;
        }
        int facingFactor = facingRight ? 1 : -1;
        int distX = (RushHourCanvas.player.posX - this.posX);
        if (state == 0) {
            // Turns toward the player only while standing.
            facingRight = distX > 0;
        }
        short rangeValB = getRangeIndexB(distX);
        // -1 means no player strike reaches this sprite this tick. Any other value is a push
        // distance, including 0.
        int dmg = findBlockingOffset(posX, RushHourCanvas.player.frameIndex);
        if ((dmg != -1) && (canFire(state)) && !RushHourCanvas.player.attacked) {
            // Each landed strike costs 10 health, plays reaction 2 or the heavier 11, and at zero
            // plays defeat 3, which replaces the reaction.
            health -= 10;
            setState(2, 0);
            if (isAllowedAction(0, RushHourCanvas.player.state)) {
                setState(11, 0);
            }
            if (health <= 0) {
                health = 0;
                setState(3, 0);
            }
            // Moves by the push distance from findBlockingOffset. A negative value moves the
            // sprite right.
            posX -= dmg;
        }

        if (isOffMap(this.posX) && this.state != 3 && this.state != -1) {
            health = 0;
            setState(3, 0);
        }

        // Within one screen width and 20 px vertically, this sprite becomes game.targetIndex.
        if (Math.abs(distX) < RushHourCanvas.screenWidthFixed && Math.abs(posY - RushHourCanvas.player.posY) < 5120 && canFire(state)) {
            game.targetIndex = spriteIndex;
        }
        if (cooldown > 0) {
            cooldown--;
        }


        switch (state) {
            case 0:
                if (RushHourCanvas.player.state == 55) {
                    return;
                }
                if (!isWalkable(RushHourCanvas.player.state)) {
                    return;
                }

                // Attack pace slows as health drops: scale is (100 - health) / 10 + 1, so at
                // health 100 it may strike every tick and at health 45 every sixth tick.
                if (rangeValB > -1) {//close enough to player
                    targetSlot = slot;
                    rangeValB += 6;
                    int scale = (100 - health) / 10 + 1;
                    if (stateTicks % scale == 0) {
                        setState(rangeValB, 0);
                    }
                } else if (rangeValB == -3) {
                    setState(12, 0);
                } else if (isOnScreenX(this.posX) && (RushHourCanvas.player.state == 9 || RushHourCanvas.player.state == 40 || RushHourCanvas.player.state == 20)) {
                    if (RushHourCanvas.sprites[RushHourCanvas.objectData[RushHourCanvas.aimIndex][1]].state == -1) {
                        if (((System.currentTimeMillis() % 2) & 1) == 1 && System.currentTimeMillis() - game.levelStartMillis > 10000) {
                            setState(10, 0);
                            break;
                        }
                        setState(1, 0);
                    }
                } else {
                    setState(1, 0);
                }
                break;

            case 1:
                if (rangeValB > -1) {
                    rangeValB += 6;
                    setState(rangeValB, 0);
                } else if (rangeValB > -1) {
                    setState(0, 0);
                } else if (rangeValB == -3) {
                    setState(12, 0);
                }
                if (frameTick == 0) {
                    // Approaches 2 px per frame.
                    posX += facingFactor * 2 << 8;
                }
                if (animDone) {
                }
                break;

            case 2:
                if (animDone) {
                    setState(0, 0);
                }
                break;

            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                // The strike lands on the first tick of frame 2, and only if the player stands in
                // front.
                if (frameIndex == 2 && frameTick == 0) {
                    if (isWalkable(RushHourCanvas.player.state)) {
                        boolean hit = false;
                        if (facingRight && RushHourCanvas.player.posX > posX) {
                            hit = true;
                        }
                        if (!facingRight && RushHourCanvas.player.posX < posX) {
                            hit = true;
                        }
                        if (hit && rangeValB > -1) {//Successful hit
                            RushHourCanvas.player.health -= 4;

                            // State 10 or a finishing blow knocks the player down in state 55,
                            // facing this sprite.
                            if (state == 10 || RushHourCanvas.player.health <= 0) {
                                RushHourCanvas.player.setState(55, 0);
                                RushHourCanvas.player.facingRight = !this.facingRight;
                            } else {
                                RushHourCanvas.player.setState(11, 0);
                                if (isAllowedAction(12, state)) {
                                    RushHourCanvas.player.setState(57, 0);
                                }
                            }
                            // Pushes the player away by the stepTable distance, in whole pixels.
                            RushHourCanvas.player.posX += stepTable[state - 6] * (distX > 0 ? 1 : -1) << 8;
                        }
                        // Marks the strike frame as used, hit or miss, until the next setState.
                        attacked = true;
                    }
                }
                if (animDone) {
                    setState(0, 0);
                }
                break;

            case 11:
                if (animDone) {
                    setState(0, 0);
                }
                break;

            case 12:
                if (rangeValB > -1) {
                    rangeValB += 6;
                    if (RushHourCanvas.player.state != 55) {
                        setState(rangeValB, 0);
                    }
                } else if (rangeValB > -1) {
                    setState(0, 0);
                }
                // -2 means the player is beyond every table entry, so the sprite stops backing
                // away.
                if (rangeValB == -2) {
                    setState(0, 0);
                }
                if (frameTick == 0) {
                    // Backs away 2 px per frame.
                    this.posX -= (facingFactor * 2) << 8;
                }
                if (animDone) {
                    setState(0, 0);
                }
                break;

            case 3:
                // The camera offset moves 15 px per tick while the defeat animation plays.
                RushHourCanvas.viewOffsetX += 3840;
                // Off the map the sprite sinks 8 px per tick, and on it the sprite slides back 4
                // px per frame.
                if (isOffMap(this.posX)) {
                    this.posY += 2048;
                } else if (frameTick == 0 && !animDone) {
                    this.posX -= (facingFactor * 4) << 8;
                }
                if (animDone) {
                    // The sprite returns after its first and second defeats, with level going from
                    // 1 to 2 and then 3. The third defeat brings level to 4 and ends it for good.
                    level++;
                    if (level < 4) {
                        // The respawn side follows currentTimeAbs() / 15 parity and switches sides if
                        // the chosen spot is off the map.
                        if ((RushHourCanvas.currentTimeAbs() / 15 & 1) == 0) {
                            if (!isOffMap(RushHourCanvas.player.posX + RushHourCanvas.screenWidthFixed)) {
                                this.posX = RushHourCanvas.player.posX + RushHourCanvas.screenWidthFixed;
                            } else {
                                this.posX = RushHourCanvas.player.posX - RushHourCanvas.screenWidthFixed;
                            }
                        } else {
                            if (!isOffMap(RushHourCanvas.player.posX - RushHourCanvas.screenWidthFixed)) {
                                this.posX = RushHourCanvas.player.posX - RushHourCanvas.screenWidthFixed;
                            } else {
                                this.posX = RushHourCanvas.player.posX + RushHourCanvas.screenWidthFixed;
                            }
                        }
                        // The respawned sprite takes the player's height and full health.
                        this.posY = RushHourCanvas.player.posY;
                        setState(0, 0);
                        health = 100;
                        break;
                    }
                    // Moves the race start back by 2,000,000 ms plus the paused time, then removes
                    // the sprite.
                    RushHourCanvas.startedAtMillis = System.currentTimeMillis() - 2000000L - RushHourCanvas.totalPausedMillis - 1L;
                    setState(-1, 0);
                }
                break;

            case 13:
                if (frameIndex == 2 && frameTick == 0) {
                    // On frame 2 the aimIndex object is placed on this sprite and started in state
                    // 0.
                    Sprite hammer = RushHourCanvas.sprites[RushHourCanvas.objectData[RushHourCanvas.aimIndex][1]];
                    hammer.posX = posX;
                    hammer.posY = posY;
                    hammer.setState(0, 0);
                    hammer.facingRight = facingRight;
                }
                if (animDone) {
                    setState(0, 0);
                }
                break;

            case 14:
                if (frameIndex == 4 && frameTick == 0) {
                    Sprite hammer = RushHourCanvas.sprites[RushHourCanvas.objectData[RushHourCanvas.aimIndex][1]];
                    // On frame 4 the object appears 47 px ahead and 43 px up, in state 2.
                    hammer.posX = posX + (facingFactor * 47 << 8);
                    hammer.posY = posY - (43 << 8);
                    hammer.setState(2, 0);
                    hammer.facingRight = facingRight;

                }
                if (animDone) {
                    setState(0, 0);
                }
                break;

            case 15:
                if (frameIndex == 2 && frameTick == 0) {
                    Sprite enemy = RushHourCanvas.sprites[RushHourCanvas.objectData[RushHourCanvas.aimIndex][1]];
                    // On frame 2 the object appears 12 px ahead, in state 3.
                    enemy.posX = posX + (facingFactor * 12 << 8);
                    enemy.posY = posY;
                    enemy.setState(3, 0);
                    enemy.facingRight = facingRight;
                }
                if (animDone) {
                    setState(0, 0);
                }
                break;
        }
    }

    public final void updateChase() {
        // Acts only in race 4, but update still animates and draws it everywhere.
        if (RushHourCanvas.raceFlag != 4) {
            return;
        }
        int facingFactor = this.facingRight ? 1 : -1;
        int distX = (RushHourCanvas.player.posX - this.posX);
        if (state == 0) {
            facingRight = distX > 0;
        }
        short rangeValA = getRangeIndexA(distX);
        int dmg = findBlockingOffset(posX, RushHourCanvas.player.frameIndex);
        if ((dmg != -1) && (isGroundState(state)) && !RushHourCanvas.player.attacked) {
            // Each landed strike costs 4 health and plays reaction 16, or 17 when isAllowedAction
            // allows the heavier one.
            health -= 4;
            setState(16, 0);
            if (isAllowedAction(0, RushHourCanvas.player.state)) {
                setState(17, 0);
            }
            posX -= dmg;
        }

        // Off the map or out of health, the sprite enters defeat state 18 once, and setState then
        // locks it there.
        if ((isOffMap(this.posX) || this.health <= 0) && this.state != 18) {
            health = 0;
            setState(18, 0);
        }

        switch (state) {
            case 0:
                if (!isWalkable(RushHourCanvas.player.state)) {
                    return;
                }
                // Waits 5 ticks after each return to standing.
                if (stateTicks < 5) {
                    return;
                }

                if (rangeValA > -1) {
                    rangeValA += 5;
                    // scale is (100 - health) / 10 + 2, so at full health it strikes every second
                    // eligible tick.
                    int scale = (100 - health) / 10 + 2;
                    if (stateTicks % scale == 0) {
                        setState(rangeValA, 0);
                    }
                    // In the closest band (strike 5), on every fifth tick, with the spot 74 px
                    // ahead on the map and health above 30, it dashes in state 13 instead.
                    if (stateTicks % 5 == 0 && rangeValA == 5 && !isOffMap(posX + facingFactor * 18944) && health > 30) {
                        setState(13, 0);
                    }
                } else if (rangeValA == -3) {
                    setState(3, 0);
                } else {
                    setState(2, 0);
                }
                // Dashes forward when the spot 40 px behind it is off the map, which moves it away
                // from the map edge.
                if ((isOffMap(posX - 10240) && facingRight)
                        || (isOffMap(posX + 10240) && !facingRight)) {
                    setState(13, 0);
                }
                break;

            case 1:
                if (animDone) {
                    setState(0, 0);
                }
                break;

            case 2:
                if (rangeValA > -1) {
                    rangeValA += 5;
                    setState(rangeValA, 0);
                } else if (rangeValA == -3) {
                    setState(3, 0);
                }
                if (frameTick == 0) {
                    // Approaches 4 px per frame.
                    posX += (facingFactor * 4) << 8;
                }
                if (animDone) {
                }
                break;

            case 3:
                if (rangeValA > -1) {
                    rangeValA += 5;
                    setState(rangeValA, 0);
                }
                if (rangeValA == -2) {
                    setState(0, 0);
                }
                if (frameTick == 0) {
                    // Backs away 4 px per frame.
                    this.posX -= (facingFactor * 4) << 8;
                }
                if (animDone) {
                    setState(0, 0);
                }
                break;

            case 4:
                if (frameTick == 0) {
                    this.posX += (facingFactor * 5) << 8;
                }
                if (animDone) {
                    setState(0, 0);
                }
                break;

            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                boolean hit = false;
                if (facingRight && RushHourCanvas.player.posX > posX) {
                    hit = true;
                }
                if (!facingRight && RushHourCanvas.player.posX < posX) {
                    hit = true;
                }

                // Strikes land only on the first tick of a frame whose delay is 2.
                if ((frameTable[4][state][frameIndex] & 0xffff) == 2 && frameTick == 0) {
                    if (isWalkable(RushHourCanvas.player.state) && hit) {
                        // Strike 5 always gives the light reaction. Other strikes give it on odd
                        // clock readings and knock the player down in state 55 otherwise.
                        if ((state == 5 || ((System.currentTimeMillis() % 4) & 1) == 1) && health > 0) {
                            RushHourCanvas.player.setState(11, 0);
                            if (isAllowedAction(4, state)) {
                                RushHourCanvas.player.setState(57, 0);
                            }
                        } else {
                            RushHourCanvas.player.setState(55, 0);
                            RushHourCanvas.player.facingRight = !this.facingRight;
                        }
                        RushHourCanvas.player.health -= 4;
                        // Knock-back is rangeTableB's pixel value, pushed away from this sprite.
                        RushHourCanvas.player.posX += rangeTableB[state - 5] * (distX > 0 ? 1 : -1) << 8;
                        attacked = true;
                    }
                }
                if (animDone) {
                    setState(0, 0);
                } else if (state == 8) {
                    if (frameTick == 0) {
                        posX += (facingFactor * 3) << 8;
                    }
                } else if (state == 12) {
                    if (frameTick == 0) {
                        posX += (facingFactor * 8) << 8;
                    }
                }
                break;

            case 13:
                if (frameTick == 0) {
                    // Dashes 6 px per frame.
                    posX += (facingFactor * 6) << 8;
                }
                if (animDone) {
                    setState(0, 0);
                }
                break;

            case 14:
                if (animDone) {
                    setState(0, 0);
                }
                break;

            case 15:
                if (animDone) {
                    setState(0, 0);
                }
                break;

            case 16:
                if (animDone) {
                    if (frameTick == 0) {
                        posX -= (facingFactor * 1) << 8;
                    }
                    setState(0, 0);
                }
                break;

            case 17:
                if (frameTick == 0) {
                    posX -= (facingFactor * 1) << 8;
                }
                if (animDone) {
                    setState(0, 0);
                }
                break;

            case 18:
                // Off the map the sprite sinks 7 px per tick, and on it the sprite slides back 5
                // px per frame.
                if (isOffMap(this.posX)) {
                    this.posY += 7 << 8;
                } else if (frameTick == 0 && !animDone) {
                    this.posX -= (facingFactor * 5) << 8;
                }
                // After the animation plus 5 ticks, the race ends with the score on screen state
                // 25.
                if (animDone && stateTicks > 5) {
                    game.stopMusic();
                    game.computeScore();
                    RushHourCanvas.screenState = 25;
                    setState(-1, 0);
                }
                break;
        }

        try {
            // Each call blocks the calling thread for 30 ms.
            Thread.sleep(30L);
        } catch (Exception e) {
        }
    }

    /**
     * True when facing right within 20 px of the screen's right edge, or facing left within 20 px
     * of its left edge. The camera position is in pixels, so it is shifted into fixed point before
     * comparing.
     */
    public boolean isBeyondRange(int posX, boolean facing) {
        if (posX >= (game.engine.cameraX << 8) + 5120 || facing) {
            if (posX <= (game.engine.cameraX << 8) + RushHourCanvas.screenWidthFixed - 5120 || !facing) {
                return false;
            }
        }
        return true;
    }

    public final void updateJump() {
        int facingFactor = facingRight ? 1 : -1;
        // The same exit handling as the player, measured against the rival's interaction states.
        handleTouch(this.posX, RushHourCanvas.rival);
        switch (state) {
            case 0:
                RushHourCanvas.viewOffsetX = 22528;
                if (isBeyondRange(this.posX, facingRight) && (game.keyBits & game.bitFireOrNum5) != 0) {
                    game.clearKeys();
                    return;
                }
                // Screen state 24 ignores every key. Down and up switch between levels 0 and 1
                // through states 13 and 12, each moving 16 px.
                if ((game.keyBits & game.bitDownOrNum8) != 0 && level < 1 && RushHourCanvas.screenState != 24) {
                    game.keyBits = 0;
                    setState(13, 0);
                    break;
                }
                if ((game.keyBits & game.bitUpOrNum2) != 0 && level > 0 && RushHourCanvas.screenState != 24) {
                    game.keyBits = 0;
                    setState(12, 0);
                    break;
                }
                if ((game.keyBits & game.bitFireOrNum5) != 0 && RushHourCanvas.screenState != 24) {
                    game.clearKeys();
                    attacked = false;
                    // Fire cycles strikes 2 to 6. After 6, cycleIndex reaches 5 and resets to 0.
                    setState(2 + cycleIndex++, 0);
                    if (cycleIndex > 4) {
                        cycleIndex = 0;
                    }
                    break;
                }
                // A press against the facing only turns. A press in the facing direction walks
                // when the way is free.
                if ((game.keyBits & game.bitLeftOrNum4) != 0 && RushHourCanvas.screenState != 24) {
                    if (facingRight) {
                        facingRight = false;
                    } else {
                        if (RushHourCanvas.canOvertake(this.kind, this.spriteIndex)) {
                            setState(9, 0);
                        }
                    }
                    break;
                }
                if ((game.keyBits & game.bitRightOrNum6) != 0 && RushHourCanvas.screenState != 24) {
                    if (!facingRight) {
                        facingRight = true;
                    } else if (RushHourCanvas.canOvertake(this.kind, this.spriteIndex)) {
                        setState(9, 0);
                    }
                }
                break;
            case 1:
                if ((game.keyBits & game.bitUpOrNum2) != 0) {
                    setState(0, 0);
                }
                break;
            case 2:
                if (animDone) {
                    setState(0, 0);
                }
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                if (animDone) {
                    setState(0, 0);
                }
                break;
            case 8:
                if (frameTick == 0) {
                    posX += (facingFactor * 5) << 8;
                }
                if (animDone) {
                    setState(0, 0);
                }
                break;
            case 9:
                if (!RushHourCanvas.canOvertake(this.kind, this.spriteIndex)) {
                    setState(0, 0);
                } else if (frameTick == 0) {
                    // Walks 3 px per frame, and continues into the run state 14 while the facing
                    // direction is held.
                    posX += (facingFactor * 3) << 8;
                }
                if (animDone) {
                    if ((game.keyBits & game.bitRightOrNum6) != 0 && facingRight && RushHourCanvas.screenState != 24) {
                        setState(14, 0);
                        break;
                    }
                    if ((game.keyBits & game.bitLeftOrNum4) != 0 && !facingRight && RushHourCanvas.screenState != 24) {
                        setState(14, 0);
                        break;
                    }
                    setState(0, 0);
                }
                break;
            case 10:
                if (animDone) {
                    posX += (facingFactor * 8) << 8;
                    setState(0, 0);
                }
                break;
            case 11:
                // After the defeat animation plus 20 ticks, cutscene 120 plays and screen state 22
                // follows.
                if (animDone && stateTicks > 20) {
                    RushHourCanvas.cutsceneIndex = 120;
                    RushHourCanvas.dialogIcon = 2;
                    game.stopMusic();
                    RushHourCanvas.screenState = 22;
                }
                break;
            case 12:
                if (animDone) {
                    level--;
                    posY -= 2 << 11;
                    setState(0, 0);
                }
                break;
            case 13:
                if (animDone) {
                    level++;
                    posY += 2 << 11;
                    setState(0, 0);
                }
                break;
            case 14:
                if (!RushHourCanvas.canOvertake(this.kind, this.spriteIndex)) {
                    setState(0, 0);
                } else if (frameTick == 0) {
                    // Runs 9 px per frame and stops when the way is blocked.
                    posX += facingFactor * 2304;
                }
                if (animDone) {
                    if ((game.keyBits & game.bitRightOrNum6) != 0 && facingRight && RushHourCanvas.screenState != 24) {
                        setState(14, 0);
                        break;
                    }
                    if ((game.keyBits & game.bitLeftOrNum4) != 0 && !facingRight && RushHourCanvas.screenState != 24) {
                        setState(14, 0);
                        break;
                    }
                    setState(0, 0);
                }
                break;
            case 15:
                if (animDone) {
                }
                break;
        }
        // Every call leaves the horizontal offset at 32 px or 96 px by facing, whatever state 0
        // set.
        RushHourCanvas.viewOffsetX = facingRight ? 8192 : 24576;
        // Uses the same bounds as the player, including the wider right bound once the exit is
        // open.
        this.posX = clamp(this.posX, game.engine.minX + 15, game.racersExhausted ? game.engine.sectionEnd + 15 : game.engine.sectionEnd - 15);
    }

    public final void updateHunt() {
        // 1 when the object sits at -2048 (8 px above zero) and 0 otherwise. It is compared with
        // the player's level.
        int facingB = (this.posY == -(1 << 11)) ? 1 : 0;
        switch (state) {
            case 0:

                if (RushHourCanvas.gameMode == 2) {

                    int facingMulti = RushHourCanvas.player.facingRight ? 1 : -1;
                    // Signed distance along the player's facing, positive when the object is ahead
                    // of the player.
                    int absDistance = ((this.posX - (11 * facingMulti)) * facingMulti) - (RushHourCanvas.player.posX * facingMulti);

                    if (RushHourCanvas.pendingObject == slot) {
                        // The claim is dropped when the player comes within 25 px.
                        if (Math.abs(RushHourCanvas.player.posX - this.posX) < 25 * 256 && isPlayerActive()) {
                            RushHourCanvas.pendingObject = -1;
                        }
                    }
                    // Claims the object when it lies up to 25 px ahead of the player on the same
                    // level and no other object is claimed.
                    if (RushHourCanvas.pendingObject < 0) {
                        if ((absDistance <= 6400 && absDistance > 0) && isPlayerActive() && RushHourCanvas.player.level == facingB) {
                            RushHourCanvas.pendingObject = slot;
                        }
                    }
                    // The claim is dropped when the player faces away from the object.
                    if (RushHourCanvas.pendingObject == slot && RushHourCanvas.player.facingRight != RushHourCanvas.player.posX - this.posX < 0) {
                        RushHourCanvas.pendingObject = -1;
                    }
                    // Shows the cue for any claimed object while the player is on this object's
                    // level.
                    if (RushHourCanvas.pendingObject > 0 && RushHourCanvas.player.level == facingB) {
                        RushHourCanvas.cueTimer = 125;
                    }
                }
                break;

            case 1:
                // Playing the climb, the object mirrors the player's facing and releases the claim
                // when done.
                this.facingRight = RushHourCanvas.player.facingRight;
                if (animDone) {
                    RushHourCanvas.pendingObject = -1;
                    setState(0, 0);
                }
                break;
        }
    }

    public static int clamp(int i, int minPx, int maxPx) {
        // Example: with minPx 15 and i 1000, the lower bound is 3840, so 3840 is returned.
        int minFixed = minPx << 8;
        int maxFixed = maxPx << 8;

        if (i < minFixed) {
            return minFixed;
        }
        if (i > maxFixed) {
            return maxFixed;
        }
        return i;
    }

    /**
     * Used by updateEnemy to stop an opponent in state 3 or 12 from becoming game.targetIndex.
     */
    public static boolean isAerial(int state) {
        return state == 3 || state == 12;
    }

    /**
     * False for the hurt state 2 and the defeat states 3, 12 and 14, so updateEnemy neither takes
     * hits nor separates sprites while in them.
     */
    public static boolean isNotDangerous(int state) {
        return state != 3 && state != 12 && state != 2 && state != 14;
    }

    /**
     * Standing and strikes 7 and 8 are exempt from the close-range push in updateEnemy.
     */
    public static boolean isMelee(int state) {
        return state == 7 || state == 8 || state == 0;
    }

    public boolean isPlayerActive() {
        // The victim is the rival in mode 1 and the player otherwise. Its knock-down state counts
        // as inactive.
        if (RushHourCanvas.gameMode == 1) {
            return (RushHourCanvas.rival.state != 11);
        }
        return RushHourCanvas.player.state != 55;
    }

    public boolean isHoldingTarget(Sprite target) {
        if (target.state == 66) {
            return true;
        }
        if (target.state == 67) {
            return true;
        }
        return false;
    }

    /**
     * True when this sprite faces toward the pixel position x (fixed point).
     */
    public boolean isFacing(int x) {
        return facingRight ? x > posX : x < posX;
    }

    /**
     * True while a kind 0 or kind 7 target is climbing, changing level, picking up or at a tower.
     * Opponents then hold their attacks, and the tutorial counter pauses.
     */
    public boolean isEngagedWith(Sprite target) {
        int targetState = target.state;
        switch (target.kind) {
            case 0:
                if (targetState == 66 || targetState == 67 || targetState == 65 || targetState == 64 ||
                        targetState == 38 || targetState == 39 || targetState == 42 || targetState == 62 ||
                        targetState == 63) {
                    return true;
                }
                break;
            case 7:
                if (targetState == 12 || targetState == 13) {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * True makes one hit in updateEnemy drop health to 0: never in mode 1, in mode 2 only during
     * the target's state 67, and always otherwise.
     */
    public boolean canRetreat(int t) {
        if (RushHourCanvas.gameMode == 1) {
            return false;
        }
        if (RushHourCanvas.gameMode == 2) {
            return t == 67;
        }
        return true;
    }

    public final void updateEnemy() {
        try {
            Sprite target;
            if (RushHourCanvas.gameMode == 1) {
                target = RushHourCanvas.rival;
            } else {
                target = RushHourCanvas.player;
            }
            // Mode 4 counts every opponent as in lane. Otherwise heights must match, and a target
            // at or above -2048 has 148 px (37888) added back, the lift applied in state 66.
            boolean sameLane = RushHourCanvas.gameMode == 4 || this.posY == (target.posY <= -2048 ? target.posY + 37888 : target.posY);
            int facingFactor = facingRight ? 1 : -1;
            int dmg = findBlockingOffset(posX, target.frameIndex);
            int screenX = posX >> 8;
            boolean offScreen;
            // Counts as off screen when the pixel column is more than 10 px inside either screen
            // edge's outer side, that is outside cameraX + 10 to cameraX - 10 + screen width.
            if (screenX >= game.engine.cameraX + 10) {
                offScreen = screenX > game.engine.cameraX - 10 + (RushHourCanvas.screenWidthFixed >> 8);
            } else {
                offScreen = true;
            }
            // target.attacked is set at once, so one strike frame hurts at most one opponent.
            if (dmg != -1 && isNotDangerous(this.state) && sameLane && !target.attacked && !offScreen) {
                target.attacked = true;
                health -= 20;
                if (RushHourCanvas.gameMode == 2) {
                    health -= 5;
                }
                if (canRetreat(target.state)) {
                    health = 0;
                }
                // In mode 1 the push doubles at a screen edge and halves elsewhere. Other modes
                // push three times as far at an edge.
                if (RushHourCanvas.gameMode == 1) {
                    if (isBeyondRange(target.posX, target.facingRight)) {
                        posX += dmg * 2;
                    } else {
                        posX += dmg / 2;
                    }
                } else if (isBeyondRange(target.posX, target.facingRight)) {
                    posX -= dmg * 3;
                } else {
                    posX -= dmg;
                }
                setState(2, 0);
                if (isAllowedAction(RushHourCanvas.gameMode == 1 ? 7 : 0, target.state)) {
                    setState(6, 0);
                }
                if (health <= 0) {
                    setState(3, 0);
                    if (isAllowedAction(RushHourCanvas.gameMode == 1 ? 7 : 0, target.state)) {
                        setState(14, 0);
                    }
                }
            }
            int distX = (target.posX - posX) >> 8;
            // An opponent more than a screen width plus 20 px away and at another height respawns
            // at getRacerSpawnX(0, 0) on the target's height.
            if (RushHourCanvas.player != null && Math.abs(posX - target.posX) > RushHourCanvas.screenWidthFixed + 5120 && isNotDangerous(this.state) && this.posY != target.posY) {
                posX = game.getRacerSpawnX(0, 0);
                this.posY = target.posY;
            }
            if (Math.abs(distX) < (RushHourCanvas.screenWidthFixed >> 8) / 2 && isOnScreenX(posX) && !isAerial(this.state)) {
                game.targetIndex = spriteIndex;
            }
            // Opponents closer than 15 px are pushed apart to 25 px. Example: distX 10 moves the
            // sprite 15 px away from the target.
            if (Math.abs(distX) < 15 && isNotDangerous(this.state) && !isMelee(this.state)) {
                int push = distX > 0 ? -1 : 1;
                int overlap = 25 - Math.abs(distX);
                posX += push * (overlap << 8);
            } else if (!RushHourCanvas.canOvertake(kind, spriteIndex) && (RushHourCanvas.sprites[blockerIndex].kind == 8 || RushHourCanvas.sprites[blockerIndex].kind == 12)) {
                int gap = (RushHourCanvas.sprites[blockerIndex].posX - posX) >> 8;
                if (Math.abs(gap) < 7) {
                    int push = gap > 0 ? -1 : 1;
                    int overlap = 12 - Math.abs(gap);
                    posX += push * (overlap << 8);
                    setState(13, 0);
                }
            }
            switch (this.state) {
                case 0:
                {
                    if (!isEngagedWith(target)) {
                        // Decides every cooldown ticks: within 28 px it picks strike 7 to 10 by
                        // the clock, otherwise it walks.
                        if (stateTicks % cooldown == 0 && sameLane && isPlayerActive()) {
                            if (Math.abs(posX - target.posX) <= 7168) {
                                hitTimer = 20;
                                targetSlot = slot;
                                setState(7 + (int) (System.currentTimeMillis() % 4L), 0);
                            } else {
                                setState(1, 0);
                            }
                        } else if (!sameLane) {
                            level = target.level;
                            this.posY = target.posY;
                        } else if (!sameLane && targetSlot == -1) {
                            level = target.level;
                            this.posY = target.posY;
                        }
                    }
                    // In mode 2, while the target climbs over an object (66 or 67), the sprite
                    // faces opposite the target's facing. Otherwise it faces the target.
                    facingRight = RushHourCanvas.gameMode == 2 && (target.state == 66 || target.state == 67) ? !target.facingRight : target.posX > posX;
                    return;
                }
                case 1:
                case 4:
                {
                    // Walks 4 px per frame, or 3 px in mode 2.
                    int step = 1024;
                    if (RushHourCanvas.gameMode == 2) {
                        step = 768;
                    }
                    if (this.state == 4) {
                        // In state 4 during the early stage, the sprite pauses in state 5 within
                        // 60 px and stops within 30 px.
                        if (game.isEarlyStage() && Math.abs(posX - target.posX) <= 15360) {
                            setState(5, 0);
                        }
                        if (Math.abs(posX - target.posX) <= 7680) {
                            setState(0, 0);
                        }
                    }
                    if (!sameLane && !game.isEarlyStage()) {
                        level = target.level;
                        this.posY = target.posY;
                        setState(0, 0);
                    }
                    // Moves only when the way is free or the obstacle is another kind 8.
                    if ((RushHourCanvas.canOvertake(kind, spriteIndex) || RushHourCanvas.sprites[blockerIndex].kind == 8) && frameTick == 0) {
                        if (this.state == 1) {
                            step = 1024;
                            if (RushHourCanvas.gameMode == 2) {
                                step = 768;
                            }
                        }
                        posX += facingFactor * step;
                    }
                    // Stops within 25 px.
                    if (Math.abs(posX - target.posX) <= 6400) {
                        setState(0, 0);
                    }
                    return;
                }
                case 2:
                case 6:
                    if (animDone) {
                        // Bit 1 of the clock decides, in mode 4, whether a hurt opponent falls in
                        // state 12.
                        int roll = (int) (System.currentTimeMillis() & 2L);
                        if (RushHourCanvas.gameMode == 4 && roll != 0) {
                            setState(12, 0);
                            return;
                        }
                        setState(0, 0);
                        return;
                    }
                    if (frameTick == 0) {
                        // While hurt, the sprite drifts 3 px per frame away from the target.
                        posX += 3 * (posX > target.posX ? 256 : -256);
                    }
                    return;
                case 3:
                case 14:
                    health = 0;
                    // After the animation plus 10 ticks, the next racer spawns, this object row is
                    // marked with type -100 and the sprite is removed.
                    if (animDone && posX != -256000 && stateTicks > 10) {
                        game.spawnNextRacer();
                        RushHourCanvas.objectData[slot][0] = -100;
                        setState(-1, 0);
                    }
                    return;
                case 5:
                {
                    facingRight = RushHourCanvas.gameMode == 2 && (target.state == 66 || target.state == 67) ? !target.facingRight : target.posX > posX;
                    if (game.isEarlyStage()) {
                        break;
                    }
                    // Outside the early stage, the sprite resumes chasing once more than 40 px
                    // away with no opponent recorded in targetSlot.
                    if (Math.abs(posX - target.posX) > 10240 && targetSlot == -1) {
                        setState(4, 0);
                    }
                    return;
                }
                case 7:
                case 8:
                case 9:
                case 10:
                    // Strikes land on the first tick of frame 2, in lane, while the target is not
                    // in an interaction state.
                    if (frameIndex == 2 && frameTick == 0 && sameLane && !isEngagedWith(target)) {
                        target.health -= 5;
                        if (RushHourCanvas.gameMode == 1) {
                            if (target.health <= 0) {
                                target.setState(11, 0);
                                target.facingRight = !facingRight;
                            } else {
                                target.setState(7, 0);
                            }
                        } else if (target.health <= 0) {
                            target.setState(55, 0);
                            target.facingRight = !facingRight;
                        } else {
                            target.setState(11, 0);
                            if (isAllowedAction(8, this.state)) {
                                target.setState(57, 0);
                            }
                        }
                        // Pushes the target 8 px away.
                        target.posX += target.posX > posX ? 2048 : -2048;
                    }
                    if (animDone) {
                        setState(0, 0);
                    }
                    return;
                case 11:
                    if (animDone) {
                        setState(0, 0);
                    }
                    return;
                case 12:
                    health = 0;
                    if (animDone && stateTicks > 10) {
                        game.spawnNextRacer();
                        setState(-1, 0);
                    }
                    return;
                case 13:
                    // Blocked opponents wait until stateTicks reaches a multiple of 50.
                    if (stateTicks % 50 == 0) {
                        setState(0, 0);
                    }
                    return;
                default:
                    return;
            }
            return;
        } catch (Exception e) {
            System.out.println("Exception in here " + e + "  ENEMY_STATE :" + this.state + "  >> ");
            return;
        }
    }

    public final void updateScripted() {
        // progress marker reported by the error log
        int step = 0;
        try {
            Sprite target = RushHourCanvas.player;
            switch (state) {
                case 0:
                    if (animDone) {
                        setState(1, 0);
                    }
                    break;
                case 1:
                    if (animDone) {
                        int facingFactor = facingRight ? 1 : -1;
                        // The strike point lies 90 px ahead. The player must be within 50 px
                        // vertically and within 30 px of that point.
                        int reach = this.posX + 23040 * facingFactor;
                        step = 1;
                        if (Math.abs(this.posY - target.posY) < 12800 && Math.abs(reach - target.posX) < 7680) {
                            if (isWalkable(RushHourCanvas.player.state)) {
                                step = 2;
                                // At 20 to 30 px from the point with health of at least 30, the
                                // player takes 20 damage and plays 57 from frame 1. Otherwise the
                                // player is knocked out at once.
                                if (Math.abs(reach - target.posX) >= 5120 && target.health >= 30) {
                                    target.health -= 20;
                                    target.setState(57, 1);
                                    step = 5;
                                } else {
                                    step = 3;
                                    target.facingRight = !facingRight;
                                    target.health = 0;
                                    target.setState(55, 0);
                                    step = 4;
                                }
                            }
                        }
                        // Removes the sprite and parks it at -240 px on both axes.
                        setState(-1, 0);
                        this.posX = -61440;
                        this.posY = -61440;
                        step = 6;
                    }
                    break;
                case 2:
                    // Placed 12 px right of the target, the sprite strikes once and ends through
                    // state 5.
                    this.posX = target.posX + 3072;
                    if (!facingRight && target.posX < this.posX || facingRight && target.posX > this.posX) {
                        if (isWalkable(RushHourCanvas.player.state)) {
                            target.health -= 20;
                            target.setState(57, 0);
                            if (target.health <= 0) {
                                target.setState(55, 0);
                            }
                        }
                    }
                    setState(5, 0);
                    break;
                case 3:
                    if (animDone) {
                        setState(4, 0);
                        // Hides the sprite after the first animation while state 4 plays.
                        frameSprite = -1;
                    }
                    break;
                case 4:
                    if (animDone) {
                        int facingFactor = facingRight ? 1 : -1;
                        int reach = this.posX + RushHourCanvas.screenWidthFixed * facingFactor;
                        if (Math.abs(this.posY - target.posY) < 12800) {
                            // Hits a player standing between this sprite and one screen width
                            // ahead of it.
                            if (isWalkable(RushHourCanvas.player.state) && (target.posX > reach && target.posX < this.posX || target.posX < reach && target.posX > this.posX)) {
                                target.facingRight = !facingRight;
                                target.health -= 20;
                                target.setState(57, 0);
                                if (target.health <= 0) {
                                    target.setState(55, 0);
                                }
                            }
                        }
                    }
                    break;
                case 5:
                    if (!animDone) {
                    }
                    setState(-1, 0);
                    break;
            }
        } catch (Exception e) {
            log(e + " gfgf  " + state + " >< " + step);
        }
    }

    public final void updateLauncher() {
        // Always records itself as game.targetIndex.
        game.targetIndex = spriteIndex;
        switch (state) {
            case 0:
                if (RushHourCanvas.gameMode != 1) {
                    if (RushHourCanvas.player.health > 0) {
                        // At player health 100 it fires every 20 ticks, and more often as health
                        // drops; below 5, every tick.
                        int interval = Math.max(RushHourCanvas.player.health / 5, 1);
                        if (stateTicks % interval == 0) {
                            // Throws only while its projectile is idle. The first throw before any
                            // catch is always style 1, and later throws pick 1 or 2 by clock bit
                            // 0.
                            if (RushHourCanvas.sprites[RushHourCanvas.objectData[RushHourCanvas.projectileIndex][1]].state == -1) {
                                if (game.hitCount == 0) {
                                    setState(1, 0);
                                    break;
                                }
                                setState(1 + (int) (System.currentTimeMillis() & 0xfL & 1L), 0);
                            }
                        }
                    }
                }
                break;
            case 1:
            case 2:
                if (animDone) {
                    setState(0, 0);
                    break;
                }
                // On the first tick of frame 3, the projectile starts 48 px above this sprite in
                // the style of this throw.
                if (frameTick == 0 && frameIndex == 3) {
                    Sprite projectile = RushHourCanvas.sprites[RushHourCanvas.objectData[RushHourCanvas.projectileIndex][1]];
                    projectile.posX = posX;
                    projectile.posY = posY - 12288;
                    projectile.setState(1, 0);
                    if (state == 2) {
                        projectile.setState(2, 0);
                        break;
                    }
                    if (System.currentTimeMillis() / 2L % 2L == 0L) {
                        projectile.setState(1, 0);
                    }
                }
                break;
            case 3:
            case 5:
                if (animDone) {
                    setState(0, 0);
                }
                break;
            case 4:
                // Defeat waits 5 ticks after the animation, then computes the score, advances
                // gameMode and switches to screen state 25.
                if (animDone && health <= 0 && stateTicks > 5) {
                    game.stopMusic();
                    game.computeScore();
                    RushHourCanvas.gameMode++;
                    RushHourCanvas.screenState = 25;
                }
                break;
        }
    }

    public final void drawMarker(int objectIndex) {
        // Animates but always draws sprite 34 from image set 5.
        advanceFrame(0, state);
        RushHourCanvas.activeObstacleIndex = objectIndex;
        if (frameSprite == -1 || state != -1) {
            game.engine.addSprite(posX >> 8, posY >> 8, 34, 5, facingRight ? 0 : 4, true);
        }
    }

    public final void drawIndicator(int objectIndex) {
        // Does not advance any animation, and always draws sprite 73 from image set 5.
        RushHourCanvas.activeObstacleIndex = objectIndex;
        if (frameSprite == -1 || state != -1) {
            game.engine.addSprite(posX >> 8, posY >> 8, 73, 5, facingRight ? 0 : 4, true);
        }
    }

    public final void updateSpear() {
        switch (state) {
            case 0:
                if (RushHourCanvas.gameMode == 2) {
                    int facingMulti = RushHourCanvas.player.facingRight ? 1 : -1;
                    // Signed distance along the player's facing, with the object taken 8 px back
                    // toward the player.
                    int relative = (posX - (facingMulti * 8 << 8)) * facingMulti;
                    int absDistance = relative - RushHourCanvas.player.posX * facingMulti;
                    // The claim is dropped when the player comes within 28 px.
                    if (Math.abs(RushHourCanvas.player.posX - posX) < 7168 && isPlayerActive()) {
                        RushHourCanvas.spearIndex = -1;
                    }
                    // Claims the spear when it lies up to 33 px ahead with no spear claimed, and
                    // shows the cue when the player is on its level.
                    if (RushHourCanvas.spearIndex < 0 && absDistance <= 8448 && absDistance > 0 && isPlayerActive()) {
                        RushHourCanvas.spearIndex = slot;
                        if (RushHourCanvas.player.level == RushHourCanvas.objectData[RushHourCanvas.spearIndex][4]) {
                            RushHourCanvas.cueTimer = 125;
                        }
                    }
                    if (RushHourCanvas.spearIndex == slot) {
                        // The claim is dropped when the player faces away.
                        if (RushHourCanvas.player.facingRight != RushHourCanvas.player.posX - posX < 0) {
                            RushHourCanvas.spearIndex = -1;
                        }
                    }
                }
                break;
            case 1:
                this.facingRight = RushHourCanvas.player.facingRight;
                if (animDone) {
                    RushHourCanvas.spearIndex = -1;
                    // Reset so the flight below can count its ticks.
                    cooldown = 0;
                    setState(2, 0);
                }
                break;
            case 2:
                // Flies 10 px per tick in the player's facing.
                posX += (this.facingRight ? 1 : -1) * 10 << 8;
                if (!RushHourCanvas.canOvertake(kind, spriteIndex)) {
                    boolean hitsEnemy = false;
                    try {
                        // A kind 8 obstacle is defeated and the spear vanishes. Any other obstacle
                        // stops the spear where it is.
                        if (RushHourCanvas.sprites[blockerIndex].kind == 8) {
                            hitsEnemy = true;
                        }
                    } catch (Exception e) {
                    }
                    if (hitsEnemy) {
                        RushHourCanvas.sprites[blockerIndex].setState(3, 0);
                        setState(-1, 0);
                    }
                    break;
                }
                // Keeps flying while short of the camera target plus one screen width, for up to
                // 18 ticks (cooldown 0 to 17), then vanishes.
                if (posX < RushHourCanvas.cameraTargetX + RushHourCanvas.screenWidthFixed && cooldown++ <= 17) {
                    break;
                }
                RushHourCanvas.spearIndex = -1;
                setState(-1, 0);
                break;
        }
    }

    public final void syncFacing() {
        switch (state) {
            case 1:
                facingRight = RushHourCanvas.player.facingRight;
                if (animDone) {
                    setState(2, 0);
                }
                break;
        }
    }

    public boolean isNear(int first, int second) {
        // Within 5 px.
        return Math.abs(first - second) < 1280;
    }

    public int checkCatch(int x, int y, Sprite target, int bucketState) {
        // Only on the player's strike frame (delay 2). Offsets are added to the player's x without
        // regard to facing.
        if ((frameTable[0][target.state][target.frameIndex] & 0xffff) == 2) {
            switch (target.state) {
                case 46:
                    // Pose 46 catches a style 3 projectile near 20 px right of the player, places
                    // it 26 px right and 30 px up, and sends it back as style 5.
                    if (bucketState == 3 && isNear(x, target.posX + 5120)) {
                        posX = target.posX + 6656;
                        posY = target.posY - 7680;
                        return 5;
                    }
                    break;
                case 47:
                    // Pose 47 catches style 1 or 2 near 18 px right of the player and sends it
                    // back as style 4.
                    if (bucketState == 2 && isNear(x, target.posX + 4608)) {
                        posX = target.posX + 4608;
                        posY = target.posY - 7680;
                        return 4;
                    }
                    if (bucketState == 1 && isNear(x, target.posX + 4608)) {
                        posX = target.posX + 4608;
                        posY = target.posY - 7680;
                        return 4;
                    }
                    break;
            }
        }
        return -1;
    }

    public final void updateBucket() {
        try {
            boolean thrown = false;
            boolean returning = false;
            switch (state) {
                case 1:
                    // Style 1 moves 3 px left per tick. It rises 2 px for ticks 1 to 5, rises 1 px
                    // for ticks 6 to 9, falls 1 px for ticks 10 to 14, falls 2 px up to tick 29,
                    // then falls 4 px.
                    posX -= 768;
                    if (stateTicks < 6) {
                        this.posY -= 512;
                    } else if (stateTicks < 10) {
                        this.posY -= 256;
                    } else if (stateTicks < 15) {
                        this.posY += 256;
                    } else if (stateTicks < 30) {
                        this.posY += 512;
                    } else {
                        this.posY += 1024;
                    }
                    thrown = true;
                    break;
                case 2:
                    // Style 2 moves 5 px left per tick, rises for 4 ticks and then drops.
                    posX -= 1280;
                    if (stateTicks < 5) {
                        this.posY -= 512;
                    } else if (stateTicks < 8) {
                        this.posY += 256;
                    } else {
                        this.posY += 768;
                    }
                    thrown = true;
                    break;
                case 3:
                    // Style 3 moves 4 px left per tick and only drops.
                    posX -= 1024;
                    if (stateTicks < 5) {
                    }
                    if (stateTicks < 8) {
                        this.posY += 256;
                    } else {
                        this.posY += 512;
                    }
                    thrown = true;
                    break;
                case 4:
                    // Returned projectiles move right 8 or 9 px per tick and rise.
                    posX += 2048;
                    if (stateTicks > 4) {
                        this.posY -= 512;
                    }
                    returning = true;
                    break;
                case 5:
                    posX += 2304;
                    this.posY -= 768;
                    returning = true;
                    break;
            }
            if (returning) {
                Sprite catcher = RushHourCanvas.sprites[RushHourCanvas.objectData[RushHourCanvas.launcherIndex][1]];
                // A returned projectile within 15 px of the launcher disappears. The launcher
                // takes 10 damage and plays hurt 3, or defeat 4 once its health is gone.
                if (Math.abs(catcher.posX - posX) < 3840) {
                    setState(-1, 0);
                    catcher.setState(3, 0);
                    catcher.health -= 10;
                    if (catcher.health <= 0) {
                        catcher.setState(4, 0);
                    }
                }
            }
            if (thrown) {
                Sprite target = RushHourCanvas.player;
                int landing = checkCatch(posX, this.posY, target, state);
                // Before the first catch or hit, text 127 is drawn at the screen centre on every
                // tick of the flight.
                if (game.hitCount < 1) {
                    game.drawText(game.engine.viewGraphics, game.getText(127), RushHourCanvas.screenWidthFixed >> 9, RushHourCanvas.screenHeightFixed >> 9, 17, 0, 0);
                } else if (Math.abs(posX - target.posX) < 14080 && Math.abs(posX - target.posX) > 6400) {
                    boolean firing = (game.keyBits & game.bitFireOrNum5) != 0;
                    if (Math.abs(posX - target.posX) > 4608 && firing) {
                        RushHourCanvas.player.attacked = true;
                    }
                    if (RushHourCanvas.player.attacked) {
                        if (RushHourCanvas.player.state == 9) {
                            if (state == 2) {
                                if (Math.abs(posX - target.posX) < 11520 && Math.abs(posX - target.posX) > 4608) {
                                    RushHourCanvas.player.setState(47, 0);
                                }
                            } else if (state == 1 && Math.abs(posX - target.posX) < 7680 && Math.abs(posX - target.posX) > 4608) {
                                RushHourCanvas.player.setState(47, 0);
                            }
                        }
                    }
                    // Draws a boxed 5 key hint at the screen centre, using one text colour inside
                    // the catch window and another outside it.
                    if (game.fadeTimer == 0) {
                        if (RushHourCanvas.hintState == 0) {
                            game.engine.viewGraphics.setColor(0);
                            game.engine.viewGraphics.fillRect((RushHourCanvas.screenWidthFixed >> 9) - 5, (RushHourCanvas.screenHeightFixed >> 10) - 10 - 3, 10, 18);
                            game.engine.viewGraphics.setColor(16777215);
                            game.engine.viewGraphics.drawRect((RushHourCanvas.screenWidthFixed >> 9) - 5, (RushHourCanvas.screenHeightFixed >> 10) - 10 - 3, 10, 18);
                            game.engine.viewGraphics.setFont(Font.getFont(0, 0, 8));
                            game.engine.viewGraphics.setColor(16764006);
                            game.engine.viewGraphics.drawString("5", (RushHourCanvas.screenWidthFixed >> 9) + 1, (RushHourCanvas.screenHeightFixed >> 10) - 10, 17);
                        }
                    }
                } else {
                    RushHourCanvas.player.attacked = false;
                    if (game.fadeTimer == 0) {
                        if (RushHourCanvas.hintState == 0) {
                            game.engine.viewGraphics.setColor(0);
                            game.engine.viewGraphics.fillRect((RushHourCanvas.screenWidthFixed >> 9) - 5, (RushHourCanvas.screenHeightFixed >> 10) - 10 - 3, 10, 18);
                            game.engine.viewGraphics.setColor(16777215);
                            game.engine.viewGraphics.drawRect((RushHourCanvas.screenWidthFixed >> 9) - 5, (RushHourCanvas.screenHeightFixed >> 10) - 10 - 3, 10, 18);
                            game.engine.viewGraphics.setFont(Font.getFont(0, 0, 8));
                            game.engine.viewGraphics.setColor(16720384);
                            game.engine.viewGraphics.drawString("5", (RushHourCanvas.screenWidthFixed >> 9) + 1, (RushHourCanvas.screenHeightFixed >> 10) - 10, 17);
                        }
                    }
                }
                // A catch counts in hitCount and turns the projectile back toward the launcher.
                if (landing > -1) {
                    game.hitCount++;
                    setState(landing, 0);
                } else if (Math.abs(target.posX - posX) < 2048) {
                    game.hitCount++;
                    target.health -= 5;
                    target.setState(11, 0);
                    if (state == 2) {
                        target.setState(57, 0);
                    }
                    if (state == 3) {
                        target.setState(12, 0);
                    }
                    if (target.health <= 0) {
                        target.setState(55, 0);
                        setState(-1, 0);
                    }
                    setState(-1, 0);
                }
            }
        } catch (Exception e) {
            log("in drawbucket ...");
        }
    }

    public final void updateStool() {
        try {
            switch (state) {
                case 0:
                    if (RushHourCanvas.gameMode == 2) {
                        int facingMulti = RushHourCanvas.player.facingRight ? 1 : -1;
                        int relative = (posX - (facingMulti * 8 << 8)) * facingMulti;
                        int absDistance = relative - RushHourCanvas.player.posX * facingMulti;
                        // The stool claim is dropped within 30 px and taken up to 37 px ahead,
                        // otherwise as for the spear.
                        if (Math.abs(RushHourCanvas.player.posX - posX) < 7680 && isPlayerActive()) {
                            RushHourCanvas.stoolIndex = -1;
                        }
                        if (RushHourCanvas.stoolIndex < 0 && absDistance <= 9472 && absDistance > 0 && isPlayerActive()) {
                            RushHourCanvas.stoolIndex = slot;
                            if (RushHourCanvas.player.level == RushHourCanvas.objectData[RushHourCanvas.stoolIndex][4]) {
                                RushHourCanvas.cueTimer = 125;
                            }
                        }
                        if (RushHourCanvas.stoolIndex == slot) {
                            if (RushHourCanvas.player.facingRight != RushHourCanvas.player.posX - posX < 0) {
                                RushHourCanvas.stoolIndex = -1;
                            }
                        }
                    }
                    break;
                case 1:
                    this.facingRight = RushHourCanvas.player.facingRight;
                    if (animDone) {
                        cooldown = 0;
                        RushHourCanvas.stoolIndex = -1;
                        setState(2, 0);
                    }
                    break;
                case 2:
                    // Flies 10 px per tick. A kind 8 obstacle falls in state 12, and the stool
                    // keeps flying past other obstacles.
                    posX += (this.facingRight ? 1 : -1) * 10 << 8;
                    if (!RushHourCanvas.canOvertake(kind, spriteIndex)) {
                        boolean hitsEnemy = false;
                        try {
                            if (RushHourCanvas.sprites[blockerIndex].kind == 8) {
                                hitsEnemy = true;
                            }
                        } catch (Exception e) {
                        }
                        if (hitsEnemy) {
                            RushHourCanvas.sprites[blockerIndex].setState(12, 0);
                            setState(-1, 0);
                        }
                    }
                    // Flies while short of the camera target plus one screen width, for up to 18
                    // ticks, then vanishes.
                    if (posX < RushHourCanvas.cameraTargetX + RushHourCanvas.screenWidthFixed && cooldown++ <= 17) {
                        break;
                    }
                    RushHourCanvas.stoolIndex = -1;
                    setState(-1, 0);
                    break;
            }
        } catch (Exception e) {
            log(e + " in drawstool...");
        }
    }

    public final void updateFrame() {
        try {
            switch (state) {
                case 0:
                    if (RushHourCanvas.gameMode == 2) {
                        int facingMulti = RushHourCanvas.player.facingRight ? 1 : -1;
                        int relative = (this.posX - (facingMulti * 8 << 8)) * facingMulti;
                        int absDistance = relative - RushHourCanvas.player.posX * facingMulti;
                        // The lift claim is dropped within 20 px and taken up to 20 px ahead,
                        // otherwise as for the spear.
                        if (Math.abs(RushHourCanvas.player.posX - this.posX) < 5120 && isPlayerActive()) {
                            RushHourCanvas.liftIndex = -1;
                        }
                        if (RushHourCanvas.liftIndex < 0 && absDistance <= 5120 && absDistance > 0 && isPlayerActive()) {
                            RushHourCanvas.liftIndex = slot;
                            if (RushHourCanvas.player.level == RushHourCanvas.objectData[RushHourCanvas.liftIndex][4]) {
                                RushHourCanvas.cueTimer = 125;
                            }
                        }
                    }
                    break;
                case 1:
                    facingRight = RushHourCanvas.player.facingRight;
                    if (animDone) {
                        RushHourCanvas.liftIndex = -1;
                        // When thrown, the object reappears 35 px in front of the player and flies
                        // in state 3.
                        this.posX = RushHourCanvas.player.posX + (RushHourCanvas.player.facingRight ? 1 : -1) * 8960;
                        cooldown = 0;
                        setState(3, 0);
                    }
                    break;
                case 3:
                    // Flies 10 px per tick and defeats a kind 8 obstacle, until it passes the
                    // camera target plus one screen width.
                    this.posX += (facingRight ? 1 : -1) * 10 << 8;
                    if (!RushHourCanvas.canOvertake(kind, spriteIndex)) {
                        boolean hitsEnemy = false;
                        try {
                            if (RushHourCanvas.sprites[blockerIndex].kind == 8) {
                                hitsEnemy = true;
                            }
                        } catch (Exception e) {
                        }
                        if (hitsEnemy) {
                            setState(-1, 0);
                            RushHourCanvas.sprites[blockerIndex].setState(3, 0);
                        }
                    }
                    if (this.posX >= RushHourCanvas.cameraTargetX + RushHourCanvas.screenWidthFixed) {
                        RushHourCanvas.liftIndex = -1;
                        setState(-1, 0);
                    }
                    break;
                case 4:
                    // Column 4 counts ticks since the last use. While it runs, the sprite is
                    // hidden again every tick, because advanceFrame would restore the frame. From
                    // 1 it reaches 100 after 99 ticks, then resets and restarts the animation.
                    if (RushHourCanvas.objectData[slot][4] > 0) {
                        RushHourCanvas.objectData[slot][4]++;
                        if (RushHourCanvas.objectData[slot][4] == 100) {
                            RushHourCanvas.objectData[slot][4] = 0;
                            setState(4, 0);
                            break;
                        }
                        frameSprite = -1;
                        break;
                    }
                    // A player within 20 px on both axes and below full health is restored to 100
                    // and starts the count.
                    if (Math.abs(this.posX - RushHourCanvas.player.posX) < 5120) {
                        if (Math.abs(this.posY - RushHourCanvas.player.posY) < 5120 && isPlayerActive()) {
                            if (RushHourCanvas.player.health < 100) {
                                RushHourCanvas.player.health = 100;
                                RushHourCanvas.objectData[slot][4] = 1;
                            }
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            log("in drawframe ..." + e);
        }
    }

    public final void updateLiftTower() {
        // progress marker reported by the error log
        int step = 0;
        try {
            int facingMulti = RushHourCanvas.player.facingRight ? 1 : -1;
            // Acts only in the race named by column 5 of its row.
            if (RushHourCanvas.raceFlag == RushHourCanvas.objectData[slot][5]) {
                step = 1;
                switch (state) {
                    case 0:
                    {
                        step = 2;
                        // Signed distance along the player's facing, measured from 10 px right of
                        // the tower less 8 px toward the player.
                        int relative = (this.posX + 2560 - (facingMulti * 8 << 8)) * facingMulti;
                        int absDistance = relative - RushHourCanvas.player.posX * facingMulti;
                        // The claim is dropped while the player stands or dashes 80 to 160 px
                        // away.
                        if (Math.abs(RushHourCanvas.player.posX - this.posX) > 20480) {
                            if (Math.abs(RushHourCanvas.player.posX - this.posX) < 40960) {
                                if (RushHourCanvas.player.state != 9) {
                                    if (RushHourCanvas.player.state == 20) {
                                        RushHourCanvas.towerIndex = -1;
                                    }
                                } else {
                                    RushHourCanvas.towerIndex = -1;
                                }
                            }
                        }
                        // Claims the tower when the player stands or dashes up to 40 px before it,
                        // and draws text 51 or 52 by column 6.
                        if (absDistance <= 10240 && absDistance > 0 && (RushHourCanvas.player.state == 9 || RushHourCanvas.player.state == 20)) {
                            game.hudPhase = 1;
                            RushHourCanvas.towerIndex = slot;
                            if (RushHourCanvas.objectData[RushHourCanvas.towerIndex][6] == 1) {
                                game.drawWrappedText(game.engine.viewGraphics, game.getText(51), (RushHourCanvas.screenWidthFixed >> 8) - 65, 2, 4, 0);
                            } else if (RushHourCanvas.objectData[RushHourCanvas.towerIndex][6] == 0) {
                                game.drawWrappedText(game.engine.viewGraphics, game.getText(52), RushHourCanvas.screenWidthFixed >> 8, 3, 4, 0);
                            }
                        }
                        step = 3;
                        break;
                    }
                    case 1:
                        step = 12;
                        // Entered through the player's key 0. When done, the tower hides and the
                        // player plays 62, whose end starts this tower's state 3.
                        if (animDone) {
                            setState(-1, 0);
                            RushHourCanvas.player.setState(62, 0);
                        }
                        step = 13;
                        break;
                    case 2:
                        step = 10;
                        if (animDone) {
                            setState(-1, 0);
                            // Shifts a left-facing player 8 px right before it plays the arrival
                            // state 63.
                            if (!RushHourCanvas.player.facingRight) {
                                RushHourCanvas.player.posX += 2048;
                            }
                            RushHourCanvas.player.setState(63, 0);
                        }
                        step = 11;
                        break;
                    case 3:
                        step = 4;
                        if (RushHourCanvas.hintState == 0) {
                            RushHourCanvas.hintState = 1;
                        }
                        if (animDone) {
                            RushHourCanvas.liftCounter = 0;
                            // Towers 1 to 4 set towerSide 1, towers 5 to 7 set 0, and any other
                            // index leaves it.
                            if (RushHourCanvas.towerIndex == 1) {
                                RushHourCanvas.towerSide = 1;
                            } else if (RushHourCanvas.towerIndex == 2) {
                                RushHourCanvas.towerSide = 1;
                            } else if (RushHourCanvas.towerIndex == 3) {
                                RushHourCanvas.towerSide = 1;
                            } else if (RushHourCanvas.towerIndex == 4) {
                                RushHourCanvas.towerSide = 1;
                            } else if (RushHourCanvas.towerIndex == 5) {
                                RushHourCanvas.towerSide = 0;
                            } else if (RushHourCanvas.towerIndex == 6) {
                                RushHourCanvas.towerSide = 0;
                            } else if (RushHourCanvas.towerIndex == 7) {
                                RushHourCanvas.towerSide = 0;
                            }
                            setState(0, 0);
                            RushHourCanvas.lastTower = RushHourCanvas.towerIndex;
                            RushHourCanvas.introFrames = 0;
                            RushHourCanvas.screenState = 21;
                            step = 45;
                            // Column 4 of the tower's row names the destination, which sets the
                            // player's fixed spawn point, race flag and stage cell. Example:
                            // destination 2 puts the player at 264 px by 528 px in race 1.
                            int destination = RushHourCanvas.objectData[RushHourCanvas.towerIndex][4];
                            if (destination == 0) {
                                RushHourCanvas.player.posX = 51200;
                                RushHourCanvas.player.posY = 180224;
                                RushHourCanvas.raceFlag = 0;
                                RushHourCanvas.stageRow = 2;
                                RushHourCanvas.stageColumn = 2;
                            } else if (destination == 1) {
                                RushHourCanvas.player.posX = 145408;
                                RushHourCanvas.player.posY = 180224;
                                RushHourCanvas.raceFlag = 0;
                                RushHourCanvas.stageRow = 4;
                                RushHourCanvas.stageColumn = 4;
                            } else if (destination == 2) {
                                RushHourCanvas.player.posX = 67584;
                                RushHourCanvas.player.posY = 135168;
                                RushHourCanvas.raceFlag = 1;
                                RushHourCanvas.stageRow = 2;
                                RushHourCanvas.stageColumn = 3;
                            } else if (destination == 3) {
                                RushHourCanvas.player.posX = 129024;
                                RushHourCanvas.player.posY = 135168;
                                RushHourCanvas.raceFlag = 1;
                                RushHourCanvas.stageRow = 1;
                                RushHourCanvas.stageColumn = 2;
                            } else if (destination == 4) {
                                RushHourCanvas.player.posX = 67584;
                                RushHourCanvas.player.posY = 135168;
                                RushHourCanvas.raceFlag = 2;
                                RushHourCanvas.stageRow = 2;
                                RushHourCanvas.stageColumn = 0;
                            } else if (destination == 5) {
                                RushHourCanvas.player.posX = 129024;
                                RushHourCanvas.player.posY = 135168;
                                RushHourCanvas.raceFlag = 2;
                                RushHourCanvas.stageRow = 1;
                                RushHourCanvas.stageColumn = 1;
                            } else if (destination == 6) {
                                RushHourCanvas.player.posX = 75776;
                                RushHourCanvas.player.posY = 90112;
                                RushHourCanvas.raceFlag = 3;
                                RushHourCanvas.stageRow = 2;
                                RushHourCanvas.stageColumn = 1;
                            } else if (destination == 7) {
                                RushHourCanvas.player.posX = 98304;
                                RushHourCanvas.player.posY = 45056;
                                RushHourCanvas.raceFlag = 4;
                                RushHourCanvas.stageRow = 4;
                                RushHourCanvas.stageColumn = 0;
                            }
                            step = 50;
                            // The scroll is derived after the player has moved, so the camera
                            // starts on the new spot.
                            RushHourCanvas.cameraTargetX = RushHourCanvas.player.posX - RushHourCanvas.viewOffsetX;
                            RushHourCanvas.cameraTargetY = RushHourCanvas.player.posY - RushHourCanvas.viewOffsetY;
                            step = 51;
                            step = 52;
                            // towerIndex now points at the arrival tower, row destination + 1,
                            // which the player's state 63 starts and state 4 of that tower
                            // releases.
                            RushHourCanvas.towerIndex = RushHourCanvas.objectData[RushHourCanvas.towerIndex][4] + 1;
                            try {
                                game.engine.setPosition(RushHourCanvas.cameraTargetX >> 8, RushHourCanvas.cameraTargetY >> 8);
                            } catch (Exception e1) {
                                log("moveto " + e1);
                            }
                            // Progress is stored and saved after every trip.
                            game.storeProgress();
                            game.saveOrLoad((byte) 1);
                        }
                        step = 7;
                        break;
                    case 4:
                        step = 8;
                        if (animDone) {
                            // When the arrival animation ends, the tower returns to waiting and
                            // the claim is cleared.
                            setState(0, 0);
                            RushHourCanvas.towerIndex = -1;
                        }
                        step = 9;
                        break;
                }
            }
        } catch (Exception e) {
            log("in draw lift tower ..." + e + "  ...  " + step);
        }
    }

    /**
     * Advances the animation of `animState` and returns the sprite id to draw, or -1 when
     * inactive. With step 0 it waits out the current frame's delay; any other step jumps that many
     * frames at once. Past the last frame it either holds the last frame or wraps to 0 (see
     * `looping`), and animDone is set in both cases.
     */
    public final int advanceFrame(int step, int animState) {
        if (state == -1) {
            return -1;
        }
        if (step == 0) {
            // Values below -1 stall the animation and hide the sprite.
            if (frameTick < -1) {
                return -1;
            }
            frameTick++;
            // Example: with delay 3, frameTick reads 0, 1 and 2 on the frame, and the fourth tick
            // advances it. Frames whose low byte is 0 never advance.
            if (isFrameFrozen() || frameTick < getFrameDelay(animState)) {
                return frameSprite;
            }
            frameTick = 0;
            step = 1;
        }
        frameIndex += step;
        if (frameIndex >= frameCount) {
            frameTick = 0;
            if (!looping) {
                // Non-looping animations hold the last frame.
                frameIndex--;
            } else {
                frameIndex = 0;
            }
            animDone = true;
        }
        frameSprite = getFrameSprite(animState);
        return frameSprite;
    }

    public final int getFrameDelay(int animState) {
        // Reads the low 16 bits of the entry at the current frameIndex in the given state's list.
        return frameTable[kind][animState][frameIndex] & 0xffff;
    }

    public final int getFrameSprite(int animState) {
        // Reads the high 16 bits of the entry at the current frameIndex in the given state's list.
        return frameTable[kind][animState][frameIndex] >> 16 & 0xffff;
    }

    public final boolean isFrameFrozen() {
        // Reads the list for this.state, not a passed state.
        return (frameTable[kind][state][frameIndex] & 0xff) == 0;
    }

    public int randomOpenState() {
        int pick;
        do {
            // Draws indices 0 to 8. The loop ends because several indices have strikeStart 0, so
            // only 0 to 3, 6 and 7 can come back.
            pick = randomRange(0, strikeStart.length - 1);
        } while (strikeStart[pick] != 0);
        return pick + 44;
    }

    /**
     * Returns -1 when no strike reaches x. Otherwise it returns a push distance in fixed point
     * that the caller subtracts from (or, in mode 1, adds to) its posX.
     */
    public static final int findBlockingOffset(int x, int frameIdx) {
        boolean active = false;
        if (RushHourCanvas.gameMode == 1) {
            switch (RushHourCanvas.rival.state) {
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    // The rival's strike frames are those with delay 2, on their first tick.
                    if ((frameTable[7][RushHourCanvas.rival.state][frameIdx] & 0xffff) == 2 && RushHourCanvas.rival.frameTick == 0) {
                        active = true;
                    }
                    break;
            }
            if ((RushHourCanvas.rival.facingRight && x > RushHourCanvas.rival.posX || !RushHourCanvas.rival.facingRight && x < RushHourCanvas.rival.posX) && Math.abs(RushHourCanvas.rival.posX - x) <= 8960 && active) {
                // A strike reaches up to 35 px in front of the rival.
                return 35 - (RushHourCanvas.rival.posX - x);
            }
        } else if (RushHourCanvas.gameMode == 2 || RushHourCanvas.gameMode == 4) {
            Sprite player = RushHourCanvas.player;
            switch (player.state) {
                case 44:
                case 45:
                case 46:
                case 47:
                case 48:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                    // The player's strikes 44 to 53 count on the first tick of a delay 2 frame,
                    // and the climb state 67 on the first tick of every frame.
                    if ((frameTable[0][player.state][frameIdx] & 0xffff) == 2 && player.frameTick == 0) {
                        active = true;
                    }
                    break;
                case 67:
                    if (player.frameTick == 0) {
                        active = true;
                    }
                    break;
            }
            // During the climb, objects no more than 23 px behind are hit with push 0: within 15
            // px at any frame, or 15 to 49 px after frame 1.
            if (player.state == 67 && (player.facingRight ? 1 : -1) * (x - player.posX) > -5888) {
                if (Math.abs(player.posX - x) <= 12544 && Math.abs(player.posX - x) > 3840 && frameIdx > 1 && active) {
                    return 0;
                }
                if (Math.abs(player.posX - x) <= 3840 && active) {
                    return 0;
                }
            } else {
                boolean ahead = player.facingRight && x > player.posX;
                boolean behind = !player.facingRight && x < player.posX;
                if (active && (ahead || behind)) {
                    int dir = player.facingRight ? 1 : -1;
                    // strikeEnd is where the strike starts, strikeStart pixels along the facing.
                    int strikeEnd = (dir * strikeStart[player.state - 44] << 8) + player.posX;
                    int reach = dir * strikeReach[player.state - 44] << 8;
                    if (ahead) {
                        // Example: player at 0 facing right in state 48, with start and reach both
                        // 30 px, and x at 40 px. 40 is within reach plus 10 px, so it returns
                        // 10240 - 7680 - 5120 = -2560, and the caller moves 10 px right.
                        if (x - (player.posX + reach) <= 2560) {
                            return x - strikeEnd - 5120;
                        }
                    } else if (behind && player.posX + reach - x <= 2560) {
                        return 5120 - (strikeEnd - x);
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Moves cameraTargetX 1/divisor of the way toward `x - viewOffsetX`. For a gap of 5120 with divisor
     * 5 the step is 1024 (4 px). Integer division leaves a remainder smaller than the divisor, and
     * a divisor of 1 snaps the camera at once. The divisor must not be 0.
     */
    public static final void smoothCameraX(int x, int divisor) {
        RushHourCanvas.scrollStepX = (x - RushHourCanvas.cameraTargetX - RushHourCanvas.viewOffsetX) / divisor;
        RushHourCanvas.cameraTargetX += RushHourCanvas.scrollStepX;
    }

    public static final void smoothCameraY(int y, int divisor) {
        // The same easing as smoothCameraX on the y axis, with viewOffsetY and scrollStepY, and
        // the same rule that the divisor must not be 0.
        RushHourCanvas.scrollStepY = (y - RushHourCanvas.cameraTargetY - RushHourCanvas.viewOffsetY) / divisor;
        RushHourCanvas.cameraTargetY += RushHourCanvas.scrollStepY;
    }

    public static final void log(String s) {
        System.out.println(s);
    }

    /**
     * Set by updateLogic when the spot 18 px ahead is refused. State 9 interactions with spears,
     * stools, lifts, pending objects and towers run only while it is false.
     */
    public static boolean blocked = false;

}
