#!/usr/bin/env python3
"""Generates the placeholder sprite data the game loads:

  /Animations        Sprite.frameTable[kind][state][frame], read by RushHourCanvas.loadAnimations
  /sprPart*          sprite-part sets, read by RushHourCanvas.loadSpriteParts
  *til*.png, car*.png  one flat opaque colour per sheet, large enough for every rect cut from it

Standard library only. Run from anywhere: python3 tools/make_sprites.py
Output goes to src/main/resources next to this tools/ directory.

How the code uses the data (line numbers of the first commit; S = Sprite.java,
C = RushHourCanvas.java, T = TileScroller.java):

* A frame entry is (spriteId << 16) | delay. setState sets frameTick to -1, so the first frame
  of a state lasts delay+1 ticks and later frames `delay` ticks (S3406-3439). Every frame starts
  with frameTick == 0, which the state code uses to run one step or one hit per frame.
* Past the last frame a state holds its last frame (or wraps, for the looping states listed in
  update(), S409-449) and sets animDone, which most states poll to move on. While holding, the
  last frame restarts its tick count every `delay` ticks, so frameTick == 0 recurs on it: a hit
  or trigger frame is therefore never the last frame (it would fire twice).
* A delay whose low byte is 0 freezes the frame for good (isFrameFrozen S3458). No state here
  needs that: states that wait simply hold their last frame, and a frozen frame would never set
  animDone, which almost every state waits for. So every delay is 1, 2 or 3.
* Delay 2 marks a hit frame. The code reads it for player attacks 44..53 (S3517) and the bucket
  catch in 46/47 (S2908), rival attacks 2..6 (S3494) and boss attacks 5..12 (S1992). Everywhere
  else (fighters, launcher, player object use) the trigger is a frame index; those frames also
  get delay 2 here, only as a readable marker (no code reads the delay there).
* spriteId is a frame of the sprite-part set that the kind draws from (Sprite.setSpeed S150):
  kind 0 -> set 0 (LEE), 2 -> WASHERMAN, 4 -> KANJI, 7 -> CARTER, 8 -> FIGHTERS, 9 -> LING,
  12 -> FIGHTERS2, 18..29 -> set 5 (OBSTACLES); kinds 18 and 20 always draw OBSTACLES frames 34
  and 73 (S2808, S2815). Kinds 30..35 are never drawn.
* Sprite position is the feet: a landing snaps posY to the top of the ground tile row (S742),
  so body parts are drawn above it (dy = -height) and centred on x (dx = -width/2).
* A leaf part is drawn at x+dx when facing right and mirrored to [x-dx-w, x-dx) when facing
  left (T419-530), so dx is simply the left edge in facing-right coordinates.
* Several player/rival states move the sprite in one jump when the animation ends (e.g. state
  21: posX += 95 px). Their frames slide the figure progressively toward that spot (`move`
  below), so the jump is invisible: the last frame already shows the figure where the next
  state's first frame puts it.
"""

import math
import os
import re
import struct
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
RES = os.path.join(ROOT, "src", "main", "resources")

HIT = 2     # delay that marks a hit frame
FAST = 1    # one tick per frame
SLOW = 3    # three ticks per frame


# ------------------------------------------------------------------------------------------
# Sprite-part sets
# ------------------------------------------------------------------------------------------

def code_names():
    """Set number -> (sprPart file, [png files]) as RushHourCanvas.loadLevelGraphics loads them
    (C4021-4128): each `engine.loadImage("/x.png", n)` and `loadSpriteParts("/sprPartY", n)`.
    Read from the source so the generated names always match the loader."""
    src = open(os.path.join(ROOT, "src", "main", "java", "RushHourCanvas.java")).read()
    parts = dict((int(n), f) for f, n in re.findall(r'loadSpriteParts\("/([^"]+)",\s*(\d+)\)', src))
    images = {}
    for f, n in re.findall(r'loadImage\("/([^"]+)",\s*(\d+)\)', src):
        images.setdefault(int(n), set()).add(f)
    missing = [n for n in (0, 2, 4, 5, 6, 7, 8, 9, 12, 13, 17, 18, 19, 20, 21) if n not in parts]
    missing += [n for n in (0, 1, 2, 4, 5, 6, 7, 8, 9, 12, 13, 17, 18, 19, 20, 21, 22) if n not in images]
    if missing:
        raise SystemExit("loadLevelGraphics no longer names files for sets %s" % missing)
    return parts, images


PART_FILES, SHEET_FILES = code_names()
ALT_SHEET = {0: 1, 5: 22}   # sheets drawn for a rect with srcX's high bit set (T426-432); unused here


class PartSet:
    """One /sprPart* file: frames (lists of parts (rectId, dx, dy)) and rects (x, y, w, h)."""

    def __init__(self, number, min_frames, rects, reserved=()):
        self.number = number          # sprite-part set number (setSpeed / loadLevelGraphics)
        self.name = PART_FILES[number]
        self.min_frames = min_frames  # frames the code needs at least
        self.rect_names = list(rects)
        self.rects = [rects[n] for n in self.rect_names]
        self.frames = []
        self.reserved = dict(reserved)   # frame index -> parts, fixed by the code

    def rect(self, name):
        return self.rect_names.index(name)

    def add(self, parts):
        """Appends a frame and returns its index, skipping indices the code reserves."""
        while len(self.frames) in self.reserved:
            self.frames.append(self.reserved[len(self.frames)])
        self.frames.append(parts)
        return len(self.frames) - 1

    def finish(self, filler):
        """Pads to min_frames (and past every reserved index) with filler frames."""
        last = max([self.min_frames - 1] + list(self.reserved))
        while len(self.frames) <= last:
            i = len(self.frames)
            self.frames.append(self.reserved.get(i, filler))

    def sheet_size(self):
        w = max(x + rw for x, y, rw, rh in self.rects)
        h = max(y + rh for x, y, rw, rh in self.rects)
        return max(w, 8), max(h, 8)

    def to_bytes(self):
        out = struct.pack(">h", len(self.frames))
        for parts in self.frames:
            out += struct.pack(">h", len(parts))
            for rid, dx, dy in parts:
                out += struct.pack(">hhh", rid, dx, dy)
        out += struct.pack(">h", len(self.rects))
        for r in self.rects:
            out += struct.pack(">hhhh", *r)
        return out


def body_rects(w, h):
    """Rects for a humanoid of body size w x h, all cut from the sheet's top-left corner (the
    sheet is one flat colour, so the source position does not matter)."""
    return {
        "body": (0, 0, w, h),                       # standing
        "stride": (0, 0, w + 2, h - 1),             # walking / running, a little wider
        "crouch": (0, 0, w + 2, h * 2 // 3),        # crouched, landing, hurt
        "air": (0, 0, w - 2, h - 4),                # tucked in the air
        "lying": (0, 0, h, max(6, h // 3)),          # knocked down, defeated
        "fist": (0, 0, max(6, w // 2), max(4, h // 8)),  # the striking hand or foot
    }


def pose_parts(ps, pose, ox, oy):
    """Parts of one pose of a humanoid set, shifted ox px forward and oy px down."""
    def part(name, dx, dy):
        return (ps.rect(name), dx + ox, dy + oy)
    bw, bh = ps.rects[ps.rect("body")][2:4]
    if pose == "strike":            # body plus the fist reaching forward at chest height
        fw, fh = ps.rects[ps.rect("fist")][2:4]
        return [part("body", -bw // 2, -bh), part("fist", bw // 2, -bh * 2 // 3 - fh // 2)]
    if pose == "hurt":              # body pushed back a little
        return [part("body", -bw // 2 - 3, -bh)]
    if pose == "stand":
        return [part("body", -bw // 2, -bh)]
    x, y, w, h = ps.rects[ps.rect(pose)]
    lift = 8 if pose == "air" else 0
    return [part(pose, -w // 2, -h - lift)]


def simple_parts(ps, rect, anchor="feet", ground=0):
    """An object drawn as one rect, standing on its position ('feet'), centred on it
    ('centre'), or standing `ground` px below it ('below')."""
    x, y, w, h = ps.rects[ps.rect(rect)]
    if anchor == "centre":
        return [(ps.rect(rect), -w // 2, -h // 2)]
    if anchor == "below":
        return [(ps.rect(rect), -w // 2, ground - h)]
    return [(ps.rect(rect), -w // 2, -h)]


# ------------------------------------------------------------------------------------------
# Animation specs
# ------------------------------------------------------------------------------------------

class A:
    """One state's animation.

    n       frame count
    delay   delay of the ordinary frames (1 or 3)
    hits    frame indices that get delay 2 and the 'strike' pose (see module doc)
    pose    pose name, or a list with one pose per frame; `alt` alternates with it
    move    (forward px, down px) reached on the last frame, for states that jump at the end
    arc     px the figure rises mid-animation (a hop)
    base    constant (forward px, down px) offset of every frame
    delays  explicit per-frame delays (overrides delay/hits)
    same_as state whose sprite ids this state reuses (kind 8 state 5 -> state 0)
    """

    def __init__(self, n, delay=SLOW, hits=(), pose="stand", alt=None, move=(0, 0), arc=0,
                 base=(0, 0), delays=None, same_as=None, hit_pose="strike"):
        self.n, self.delay, self.hits, self.pose, self.alt = n, delay, tuple(hits), pose, alt
        self.move, self.arc, self.base, self.delays = move, arc, base, delays
        self.same_as, self.hit_pose = same_as, hit_pose

    def frame_delay(self, k):
        if self.delays:
            return self.delays[k]
        return HIT if k in self.hits else self.delay

    def frame_pose(self, k):
        if k in self.hits:
            return self.hit_pose
        if isinstance(self.pose, list):
            return self.pose[k]
        if self.alt and k % 2 == 1:
            return self.alt
        return self.pose

    def frame_offset(self, k):
        f = (k + 1) / self.n
        ox = self.base[0] + round(self.move[0] * f)
        oy = self.base[1] + round(self.move[1] * f) - round(self.arc * math.sin(math.pi * f))
        return ox, oy


# ---- kind 0: the player (mode 2, 4, 5), set 0 LEE ---------------------------------------
# updateLogic S497-1487. Every state 0..67 exists (the state numbers run through a switch and
# several come from C). What each state's logic waits for:
PLAYER = {
    # mode-5 clean landing on obstacle type 18: 21 -> 0 -> 1 -> 17 -> 2 -> 6 (fall) -> 28 -> 9
    0: A(4),                                   # animDone -> 1 (pans the camera each frame)
    1: A(4, pose="crouch"),                    # animDone -> 17
    2: A(4, pose="air", move=(-36, 124)),      # animDone: turn, jump 36 px (new facing) and 124 px down -> 6
    3: A(9, FAST, pose="air", move=(7, 111)),  # washerman win after 32: pans while frame < 8; animDone -> 6
    4: A(4, pose="air"),                       # (type-3 crash, dead) animDone -> 18
    5: A(4, pose="air", move=(-80, 220)),      # animDone: turn, jump -> 6
    6: A(2, FAST, pose="air"),                 # falling, loops; a ground tile -> 28
    7: A(2),                                   # listed as looping in update(); never entered
    8: A(1),                                   # not entered
    9: A(2),                                   # idle: input only, holds its last frame
    10: A(1),                                  # up -> 9; not entered
    11: A(3, pose="hurt"),                     # light hit reaction: animDone -> 9
    12: A(3, pose="hurt"),                     # hit by bucket state 3: animDone -> 9
    13: A(3, pose="hurt"),                     # animDone -> 9
    14: A(3, pose="hurt"),                     # animDone -> 9
    15: A(4, pose="crouch"),                   # type-20 win after 35: animDone -> 16
    16: A(4, pose="air", move=(31, 119)),      # animDone: jump -> 6
    17: A(3, pose="crouch"),                   # animDone -> 2
    18: A(3, pose="air"),                      # loops; animDone -> 5 (type-3 crash, dead)
    19: A(2, FAST, pose="crouch"),             # slide on ramp tiles; ends on tiles, not frames
    20: A(4, FAST, pose="stride", alt="stand"),  # run, loops: 10 px on each frame's first tick;
                                               # mode 5 checks for the ramp on the same tick
    21: A(8, FAST, pose="air", move=(95, 0)),  # type-18 clean jump: animDone -> +95 px -> 0
    22: A(4, FAST, pose="air", move=(2, 96)),  # slide ran out: animDone -> +96 px down -> 26
    23: A(4, pose="crouch"),                   # got up after a failed jump: animDone -> 9 (outcome)
    24: A(10, FAST, pose="air", move=(77, 91)),  # type-18 jump too far: frame > 6 pans; -> 26
    25: A(10, FAST, pose="air"),               # type-18 jump too short: animDone -> hidden, retry
    26: A(2, FAST, pose="air"),                # falls 8 px per frame start, loops; ground -> 27
    27: A(3, pose="crouch"),                   # animDone -> 23
    28: A(3, pose="crouch"),                   # landing: animDone -> 9 (sets the stunt outcome)
    29: A(9, FAST, pose="air"),                # C2463 waits for frame 7 (type 3, dead code)
    30: A(13, FAST, pose="air"),               # C2473 waits for frame 11 (dead code)
    31: A(12, FAST, pose="air"),               # C2478 waits for frame 10 (dead code)
    32: A(8, FAST, pose="air", move=(119, 0)),  # washerman clean landing: C2454 switches to 3 on
                                               # frame 5 (+89 px), so frame 5 sits at 89 px
    33: A(10, FAST, pose="air", move=(119, 97)),  # type-2 jump too far: frame > 6 pans; -> 26
    34: A(10, FAST, pose="air"),               # type-2 too short: animDone -> hidden, retry
    35: A(8, FAST, pose="air", move=(92, 0)),  # type-20 clean jump: animDone -> +92 px -> 15
    36: A(10, FAST, pose="air", move=(129, 94)),  # type-20 too far: -> 26
    37: A(10, FAST, pose="air", move=(103, 74)),  # type-20 too short: -> 26
    38: A(4, delays=[SLOW, FAST, SLOW, SLOW], pose=["stand", "strike", "strike", "stand"]),
    #   throw the spear: frame 1 (one tick) starts the spear and its partner; animDone -> 9
    39: A(4, delays=[SLOW, FAST, SLOW, SLOW], pose=["stand", "strike", "strike", "stand"]),
    #   kick the stool: frame 1 starts it; animDone -> 9
    40: A(2, pose="stride", alt="stand"),      # walk: 5 px per frame; animDone -> 20 if held, else 9
    41: A(1),                                  # not entered
    42: A(6, hits=(4,), pose="crouch", move=(18, 0)),  # throw the frame: frame 4 (first tick)
                                               # moves and starts it; animDone -> +18 px -> 9
    43: A(1),                                  # not entered
    # attacks: one hit frame (delay 2, not the last) unless noted; animDone -> 9
    44: A(4, hits=(1,)),
    45: A(4, hits=(1,)),
    46: A(4, hits=(2,)),                       # also the catch of a bucket in state 3 (never thrown)
    47: A(5, hits=(0, 1, 2, 3)),               # the bucket catch (lap 6): the bucket enters 18..45 px
                                               # away at 3..5 px/tick and must be 13..23 px away on
                                               # a hit tick; hits on ticks 0,2,4,6 cover that
    48: A(4, hits=(2,), move=(31, 0)),         # animDone -> +31 px -> 9
    49: A(4, hits=(2,), move=(31, 0)),
    50: A(4, hits=(1,)),
    51: A(4, hits=(2,)),
    52: A(5, hits=(2,)),                       # special (boss fight)
    53: A(5, hits=(2,), move=(25, 0)),         # special: animDone -> +25 px -> 9
    54: A(1),                                  # not entered
    55: A(5, pose=["hurt", "crouch", "lying", "lying", "lying"]),  # knocked down: animDone (and a
                                               # health-dependent wait) -> 60, or the defeat
    56: A(5, move=(56, 0), arc=12, pose="air"),  # hop (mode 4): animDone -> +56 px -> 9 or 61
    57: A(4, pose="hurt"),                     # strong hit; S2669 starts it at frame 1 (needs >= 2)
    58: A(3, pose="hurt"),
    59: A(3, pose="hurt"),
    60: A(4, pose=["lying", "crouch", "crouch", "stand"]),  # get up: animDone -> 9
    61: A(5, pose="air"),                      # left the stage: animDone -> hidden, screen 22
    62: A(5, pose="crouch"),                   # into the tower: S1440 jumps from frame 0 to 2
                                               # (needs >= 3); animDone -> hidden, tower state 3
    63: A(4, pose="crouch"),                   # out of the tower: animDone -> 9, tower state 4
    64: A(3, pose="air", move=(0, -16)),       # back to lane 0: animDone -> 16 px up -> 9
    65: A(3, pose="crouch"),                   # to lane 1 (moved at the start): animDone -> 9
    66: A(5, pose="air", move=(23, 0)),        # grab the object: animDone -> +23 px, posY -148 px -> 67
    67: A(6, FAST, pose=["strike"] * 5 + ["stand"], move=(43, 0), base=(0, 148)),
    #   swing: live on every frame's first tick (reach > 15 px from frame 2); drawn 148 px below
    #   posY, which 66 raised; animDone -> +43 px, posY restored -> 9
}

# ---- kind 7: the rival (mode 1), set 7 CARTER -------------------------------------------
# updateJump S2120-2267; C sets 0, 9, 15; enemies set 7 and 11.
RIVAL = {
    0: A(2),                                   # idle, loops: input
    1: A(1),                                   # up -> 0; not entered
    2: A(4, hits=(1,)),                        # attacks 2..6 in turn: hit frame, animDone -> 0
    3: A(4, hits=(1,)),
    4: A(4, hits=(2,)),
    5: A(4, hits=(1,)),
    6: A(5, hits=(2,)),
    7: A(3, pose="hurt"),                      # hit by a fighter: animDone -> 0
    8: A(3, pose="stride"),                    # 5 px per frame; animDone -> 0 (not entered)
    9: A(4, FAST, pose="stride", alt="stand"),  # walk, loops: 3 px per frame; animDone -> 14 or 0
    10: A(3, move=(8, 0)),                     # animDone -> +8 px -> 0 (not entered)
    11: A(5, pose=["hurt", "crouch", "lying", "lying", "lying"]),  # defeated: animDone and 20
                                               # ticks -> screen 22
    12: A(3, pose="air", move=(0, -16)),       # lane up: animDone -> 16 px up -> 0
    13: A(3, pose="air", move=(0, 16)),        # lane down: animDone -> 16 px down -> 0
    14: A(4, FAST, pose="stride", alt="stand"),  # run: 9 px per frame; animDone -> 14 or 0
    15: A(4, pose=["crouch", "strike", "strike", "stand"]),  # lands on the bonus in the mode-1
                                               # ending; C2647 waits for animDone
}

# ---- kind 8: fighters (modes 1, 2), set 8 FIGHTERS --------------------------------------
# updateEnemy S2427-2631; C sets 0, 3 (parked), 5 (spawned); spear/frame set 3, stool 12.
FIGHTER = {
    0: A(2),                                   # idle: attacks or walks on a stateTicks rhythm
    1: A(4, pose="stride", alt="stand"),       # walk, loops: 4 px per frame; stops within 25 px
    2: A(3, pose="hurt"),                      # hit: pushed 3 px per frame; animDone -> 0 (or 12)
    3: A(5, pose=["hurt", "crouch", "lying", "lying", "lying"]),  # defeated: animDone, >10 ticks
                                               # -> next racer, hidden
    4: A(4, pose="stride", alt="stand"),       # tutorial approach, loops
    5: A(2, same_as=0),                        # waiting: frame count from state 5, sprites from
                                               # state 0 (S241-247), so state 0 has as many frames
    6: A(4, pose="hurt"),                      # strong hit: like 2
    7: A(4, hits=(2,)),                        # attacks 7..10: hit on frame 2's first tick
    8: A(4, hits=(2,)),
    9: A(4, hits=(2,)),
    10: A(5, hits=(2,)),
    11: A(3, pose="hurt"),                     # animDone -> 0 (not entered)
    12: A(5, pose=["hurt", "crouch", "lying", "lying", "lying"]),  # struck by the stool: defeat
    13: A(1),                                  # pushed apart: leaves on stateTicks % 50
    14: A(5, pose=["hurt", "crouch", "lying", "lying", "lying"]),  # strong defeat: like 3
}

# ---- kind 12: fighters 2 (mode 4), set 12 FIGHTERS2 -------------------------------------
# updateTarget S1661-1882. Attacks 6..10 come from getRangeIndexB + 6. 13..15 throw the kind-27
# object but nothing enters them (the data file's start state could).
FIGHTER2 = {
    0: A(2),                                   # idle: attack, walk (1), back off (12) or attack 10
    1: A(4, pose="stride", alt="stand"),       # walk, loops: 2 px per frame
    2: A(3, pose="hurt"),                      # hit: animDone -> 0
    3: A(6, pose=["hurt", "crouch", "lying", "lying", "lying", "lying"]),  # defeated: slides back
                                               # 4 px per frame; animDone -> respawn (x2), then hidden
    4: A(4, pose="stride", alt="stand"),       # loops; not entered in mode 4
    5: A(2),                                   # not entered in mode 4 (initRacers runs in 1/2 only)
    6: A(4, hits=(2,)),                        # attacks 6..10: hit on frame 2's first tick
    7: A(4, hits=(2,)),
    8: A(4, hits=(2,)),
    9: A(4, hits=(2,)),
    10: A(5, hits=(2,)),
    11: A(4, pose="hurt"),                     # strong hit: animDone -> 0
    12: A(3, pose="stride"),                   # back off 2 px per frame: animDone -> 0
    13: A(4, hits=(2,)),                       # frame 2 throws (kind 27 state 0); animDone -> 0
    14: A(6, hits=(4,)),                       # frame 4 throws (kind 27 state 2)
    15: A(4, hits=(2,)),                       # frame 2 throws (kind 27 state 3)
}

# ---- kind 4: the boss (mode 4, stage 4), set 4 KANJI ------------------------------------
# updateChase S1888-2100. Attacks 5..12 from getRangeIndexA + 5 connect on their delay-2 frame.
BOSS = {
    0: A(2),                                   # idle: waits 5 ticks, then attacks, dashes or walks
    1: A(3),                                   # animDone -> 0 (not entered)
    2: A(4, pose="stride", alt="stand"),       # walk in, loops: 4 px per frame
    3: A(4, pose="stride", alt="stand"),       # back off, loops: animDone -> 0
    4: A(3, pose="stride"),                    # 5 px per frame: animDone -> 0 (not entered)
    5: A(4, hits=(1,)),                        # attacks: one delay-2 frame each, animDone -> 0
    6: A(4, hits=(2,)),
    7: A(5, hits=(2,)),
    8: A(5, hits=(3,), pose="stride"),         # steps 3 px per frame
    9: A(4, hits=(2,)),
    10: A(5, hits=(2,)),
    11: A(5, hits=(3,)),
    12: A(5, hits=(3,), pose="stride"),        # lunges 8 px per frame
    13: A(4, FAST, pose="stride", alt="air"),  # dash 6 px per frame, cannot be hit: -> 0
    14: A(3),                                  # animDone -> 0 (not entered)
    15: A(3),
    16: A(3, pose="hurt"),                     # hit: animDone -> 0
    17: A(4, pose="hurt"),                     # strong hit: animDone -> 0
    18: A(6, pose=["hurt", "crouch", "lying", "lying", "lying", "lying"]),  # defeated: animDone
                                               # and > 5 ticks -> score screen (the mode-4 win)
}

# ---- kind 9: the launcher (mode 2 lap 6; mode-1 bonus), set 9 LING ----------------------
# updateLauncher S2742-2802; C2645 sets 5; the returning bucket sets 3 and 4.
LAUNCHER = {
    0: A(2),                                   # idle: throws on a stateTicks rhythm
    1: A(6, hits=(3,)),                        # throw: frame 3's first tick launches the bucket;
    2: A(6, hits=(3,)),                        # animDone -> 0
    3: A(3, pose="hurt"),                      # hit by its bucket: animDone -> 0
    4: A(5, pose=["hurt", "crouch", "lying", "lying", "lying"]),  # defeated: animDone, >5 ticks
                                               # -> score screen (the mode-2 win)
    5: A(3, pose="crouch"),                    # mode-1 ending, the rival lands on it: -> 0
}

# ---- kind 2: the washerman (mode 5, stunt 2), set 2 WASHERMAN ---------------------------
# Drawn by updateAndDraw (S1514-1529), which never loops: 1 runs once, then 2 holds.
WASHERMAN = {
    0: A(2, alt="stride"),                     # working
    1: A(6, pose=["hurt", "hurt", "crouch", "crouch", "lying", "lying"]),  # hit by the landing
                                               # (C2458): animDone -> 2
    2: A(2, pose="lying"),                     # holds
}

# ---- objects, set 5 OBSTACLES -------------------------------------------------------------
# Each entry: state -> (frames, delay, rect, anchor). Object logic:
OBJECTS = {
    # kind 19, updateHunt: 0 claims (loops), 1 (started by player 66) animDone -> 0.
    # Stored 148 px up (y -24/-8 px) like the raised player, so drawn 144 px below its position.
    19: {0: (2, SLOW, "hang", "below"), 1: (4, SLOW, "hang", "below")},
    # kind 21 spear, updateSpear: 0 claims, 1 (player 38 frame 1) animDone -> 2, 2 flies.
    21: {0: (1, SLOW, "spear", "feet"), 1: (3, SLOW, "spear", "feet"), 2: (2, FAST, "spear", "feet")},
    # kind 22 stool, updateStool: same pattern as the spear (player 39).
    22: {0: (1, SLOW, "stool", "feet"), 1: (3, SLOW, "stool", "feet"), 2: (2, FAST, "stool", "feet")},
    # kind 23, the spear's partner (entry spearIndex+1), syncFacing: 1 animDone -> 2.
    23: {0: (1, SLOW, "rack", "feet"), 1: (3, SLOW, "rack", "feet"), 2: (1, SLOW, "rack", "feet")},
    # kind 24, updateFrame: 0 claims, 1 (player 42 frame 4) animDone -> 3 flies, 4 = health
    # refill (mode 4 start state). 2 is never entered.
    24: {0: (1, SLOW, "frame", "feet"), 1: (3, SLOW, "frame", "feet"), 2: (1, SLOW, "frame", "feet"),
         3: (2, FAST, "frame", "feet"), 4: (2, SLOW, "refill", "feet")},
    # kind 25 tower, updateLiftTower: 1 ('0' key) animDone -> player 62; 2 (C1434) animDone ->
    # player 63; 3 (player 62 end) animDone -> move to the destination; 4 animDone -> 0.
    25: {0: (1, SLOW, "tower", "feet"), 1: (4, SLOW, "tower_open", "feet"),
         2: (4, SLOW, "tower_open", "feet"), 3: (4, SLOW, "tower_open", "feet"),
         4: (4, SLOW, "tower_open", "feet")},
    # kind 26 bucket, updateBucket: always looping; 1..3 thrown, 4..5 returning; 0 not entered.
    26: {s: (2, FAST, "bucket", "centre") for s in range(6)},
    # kind 27, updateScripted: 0 animDone -> 1 animDone -> strike, hidden; 2 and 5 act at once;
    # 3 animDone -> 4; 4 strikes once its animation is done.
    27: {0: (3, SLOW, "hammer", "feet"), 1: (4, SLOW, "hammer", "feet"), 2: (1, SLOW, "hammer", "feet"),
         3: (3, SLOW, "hammer", "feet"), 4: (3, SLOW, "hammer", "feet"), 5: (1, SLOW, "hammer", "feet")},
    # kinds 28, 29: placed hidden and never given a state; one frame in case.
    28: {0: (1, SLOW, "hammer", "feet")},
    29: {0: (1, SLOW, "hammer", "feet")},
}
VEHICLE_FRAME = 34   # kind 18 (stunts 0, 1) always draws OBSTACLES frame 34 (drawMarker S2808)
MARKER_FRAME = 73    # kind 20 (stunt 3) always draws OBSTACLES frame 73 (drawIndicator S2815)

KIND_COUNT = 36      # kinds 0..35: the code needs 0..27; 28..35 get a state 0 in case


# ------------------------------------------------------------------------------------------
# Sets and sheets
# ------------------------------------------------------------------------------------------

def people_set(number, min_frames, w=16, h=32):
    return PartSet(number, min_frames, body_rects(w, h))


def build():
    # minimum frame counts: frameCounts in computeFrameHeights (C3119)
    lee = people_set(0, 339)              # player
    carter = people_set(7, 112)           # rival
    fighters = people_set(8, 0)           # no computeFrameHeights: as many as the table uses
    fighters2 = people_set(12, 0)
    kanji = people_set(4, 95, 20, 40)     # boss, a bigger figure
    ling = people_set(9, 20)              # launcher
    washer = people_set(2, 28)            # washerman

    obstacle_rects = {
        "spear": (0, 0, 24, 4), "stool": (0, 0, 12, 12), "rack": (0, 0, 8, 16),
        "frame": (0, 0, 16, 12), "refill": (0, 0, 10, 10), "hang": (0, 0, 12, 16),
        "tower": (0, 0, 26, 48), "tower_open": (0, 0, 26, 40), "bucket": (0, 0, 10, 10),
        "hammer": (0, 0, 12, 12), "vehicle": (0, 0, 64, 24), "marker": (0, 0, 40, 40),
    }
    obst = PartSet(5, 74, obstacle_rects)  # computeFrameHeights reads 73; kind 20 draws frame 73
    obst.reserved = {VEHICLE_FRAME: simple_parts(obst, "vehicle"),
                     MARKER_FRAME: simple_parts(obst, "marker")}

    effects = PartSet(6, 41, {"spark": (0, 0, 6, 6), "small": (0, 0, 4, 4)})  # frameCounts[6]
    for i in range(41):
        effects.add([(i % 2, -3 + (i % 2), -3 + (i % 2))])

    # Mode 0 sets: loaded, never drawn (no kind uses sets 13, 17..21).
    mode0 = [
        PartSet(13, 8, {"car": (0, 0, 48, 20), "low": (0, 0, 48, 16)}),   # the player's car
        PartSet(18, 4, {"car": (0, 0, 40, 20)}),
        PartSet(19, 4, {"car": (0, 0, 40, 20)}),
        PartSet(20, 4, {"car": (0, 0, 40, 24)}),
        PartSet(21, 4, {"car": (0, 0, 44, 20)}),
        PartSet(17, 8, {"walker": (0, 0, 8, 16), "step": (0, 0, 9, 15)}),  # pedestrians
    ]
    for ps in mode0:
        for i in range(ps.min_frames):
            rid = i % len(ps.rects)
            x, y, w, h = ps.rects[rid]
            ps.add([(rid, -w // 2, -h)])

    # --- frameTable -----------------------------------------------------------------------
    table = [[] for _ in range(KIND_COUNT)]

    def humanoid(kind, ps, spec):
        states = []
        for s in range(max(spec) + 1):
            a = spec.get(s)
            if a is None:
                raise SystemExit("kind %d state %d has no animation" % (kind, s))
            if a.same_as is not None:
                src = states[a.same_as]
                entries = [(src[k] >> 16 << 16) | a.frame_delay(k) for k in range(a.n)]
            else:
                entries = []
                for k in range(a.n):
                    ox, oy = a.frame_offset(k)
                    sid = ps.add(pose_parts(ps, a.frame_pose(k), ox, oy))
                    entries.append((sid << 16) | a.frame_delay(k))
            states.append(entries)
        table[kind] = states

    humanoid(0, lee, PLAYER)
    humanoid(7, carter, RIVAL)
    humanoid(8, fighters, FIGHTER)
    humanoid(12, fighters2, FIGHTER2)
    humanoid(4, kanji, BOSS)
    humanoid(9, ling, LAUNCHER)
    humanoid(2, washer, WASHERMAN)

    for kind, spec in OBJECTS.items():
        states = []
        for s in range(max(spec) + 1):
            n, delay, rect, anchor = spec[s]
            entries = []
            for k in range(n):
                parts = simple_parts(obst, rect, anchor, ground=144)
                if n > 1 and k % 2 == 1:          # a 1 px bob so the frames differ
                    parts = [(r, dx, dy - 1) for r, dx, dy in parts]
                entries.append((obst.add(parts) << 16) | delay)
            states.append(entries)
        table[kind] = states

    table[18] = [[(VEHICLE_FRAME << 16) | SLOW]]   # only state 0; drawMarker advances it
    table[20] = [[(MARKER_FRAME << 16) | SLOW]]    # only state 0; never advanced
    for kind in range(30, 36):                      # never updated or drawn (set 10 is never loaded)
        table[kind] = [[(0 << 16) | SLOW]]

    sets = [lee, carter, fighters, fighters2, kanji, ling, washer, obst, effects] + mode0
    for ps in sets:
        first = ps.frames[0] if ps.frames else None
        ps.finish(first)
    return table, sets


# ------------------------------------------------------------------------------------------
# Output
# ------------------------------------------------------------------------------------------

def animations_bytes(table):
    out = struct.pack(">B", len(table))
    for states in table:
        out += struct.pack(">B", len(states))
        for entries in states:
            out += struct.pack(">B", len(entries))
            for e in entries:
                out += struct.pack(">i", e)
    return out


def png_bytes(w, h, rgb):
    def chunk(kind, data):
        c = kind + data
        return struct.pack(">I", len(data)) + c + struct.pack(">I", zlib.crc32(c) & 0xffffffff)
    row = b"\x00" + bytes(rgb) * w
    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * h, 9))
            + chunk(b"IEND", b""))


# One colour per sheet (by loadImage slot), so the actors can be told apart on screen.
COLOURS = {
    0: (40, 90, 230),      # player: blue
    1: (110, 150, 240),    # alternate player sheet (no rect uses it)
    5: (200, 120, 40),     # objects: orange-brown
    22: (230, 170, 90),    # alternate object sheet (no rect uses it)
    7: (40, 170, 60),      # rival: green
    8: (210, 40, 40),      # fighters: red
    12: (160, 50, 170),    # fighters 2: purple
    9: (230, 210, 40),     # launcher: yellow
    6: (250, 250, 250),    # effects: white
    4: (60, 60, 60),       # boss: dark grey
    2: (40, 200, 210),     # washerman: cyan
    13: (255, 90, 0),      # mode-0 sets, never drawn
    18: (120, 120, 200),
    19: (120, 200, 120),
    20: (200, 200, 120),
    21: (200, 120, 200),
    17: (160, 110, 70),
}


def main():
    table, sets = build()
    os.makedirs(RES, exist_ok=True)
    with open(os.path.join(RES, "Animations"), "wb") as f:
        f.write(animations_bytes(table))
    written = ["Animations"]
    for ps in sets:
        with open(os.path.join(RES, ps.name), "wb") as f:
            f.write(ps.to_bytes())
        written.append("%s (%d frames, %d rects)" % (ps.name, len(ps.frames), len(ps.rects)))
        w, h = ps.sheet_size()
        for slot in [ps.number] + ([ALT_SHEET[ps.number]] if ps.number in ALT_SHEET else []):
            for sheet in sorted(SHEET_FILES[slot]):
                with open(os.path.join(RES, sheet), "wb") as f:
                    f.write(png_bytes(w, h, COLOURS[slot]))
                written.append("%s %dx%d" % (sheet, w, h))
    for line in written:
        print(line)


if __name__ == "__main__":
    main()
