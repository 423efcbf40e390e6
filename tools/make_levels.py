#!/usr/bin/env python3
"""Generates the level resources: the maps /0 /1 /3 /4, their tile sheets
til_0.png .. til_3.png (flat-colour placeholders) and /OBSTACLE_LEVEL_DATA.

Standard library only. Run from anywhere:  python3 tools/make_levels.py
Output goes to src/main/resources/ (jar root).

Everything here is derived from the loaders and the game logic in the Java
sources (RushHourCanvas.loadTileMap / loadObstacleData, Sprite.updateLogic ...).
Line numbers "C1234" / "S1234" refer to RushHourCanvas.java / Sprite.java of
the first commit.

Units: the map and the object file count in 8 px tiles; the game keeps
positions in 8.8 fixed point (tile << 11 == px << 8). Sprite y is the feet.
"""

import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.normpath(os.path.join(HERE, '..', 'src', 'main', 'resources'))

TILE = 8

# ---------------------------------------------------------------------------
# Tile ids. The same id ranges mean the same thing on every sheet, because the
# player logic tests ids (S742, S1013, S925, S1139):
#   0..2   ground: stops a fall (id 0 counts too)
#   3..25  ramp: stepping on it while running (mode 5) starts the slide
#   26..35 slide: keeps a running slide going (3..35 all do)
#   36..   air / background: never tested, free for decoration
# Only mode 5 (map /4) tests tiles at all; the other maps use the same ranges
# so that the sheets read the same way.
# ---------------------------------------------------------------------------
GROUND_A = 0      # lane marking / girder
GROUND = 1        # street, earth
GROUND_B = 2      # pavement, roof top
RAMP = 3          # slide start (3..25)
SLIDE = 27        # slide continue (26..35)
SKY = 36
WALL = 37
WINDOW = 38
SHOP = 39
LAMP = 40
ROOF_EDGE = 41
SHEET_ROWS = 3    # ids 0..47 -> sheets are 128 x 24 px


def category_colour(tid):
    """Fallback colour for ids a sheet does not name, by category."""
    if tid <= 2:
        return (96, 72, 48)
    if tid <= 25:
        return (220, 140, 40)
    if tid <= 35:
        return (240, 200, 60)
    return (120, 170, 220)


# ---------------------------------------------------------------------------
# PNG writer (8-bit RGB, no filter)
# ---------------------------------------------------------------------------
def _chunk(kind, data):
    body = kind + data
    return struct.pack('>I', len(data)) + body + struct.pack('>I', zlib.crc32(body) & 0xffffffff)


def write_png(path, width, height, pixel):
    """pixel(x, y) -> (r, g, b)."""
    raw = bytearray()
    for y in range(height):
        raw.append(0)
        for x in range(width):
            raw.extend(pixel(x, y))
    data = (b'\x89PNG\r\n\x1a\n'
            + _chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + _chunk(b'IDAT', zlib.compress(bytes(raw), 9))
            + _chunk(b'IEND', b''))
    with open(path, 'wb') as f:
        f.write(data)


def darker(c, d=40):
    return tuple(max(0, v - d) for v in c)


def write_sheet(name, tiles):
    """tiles: {id: (colour, style)}. style: flat | top (ground with a light top
    edge) | ramp (diagonal two-tone) | window | grid | post (on a wall)."""
    def pixel(x, y):
        tid = (y >> 3) * 16 + (x >> 3)
        colour, style = tiles.get(tid, (category_colour(tid), 'flat'))
        tx, ty = x & 7, y & 7
        if style == 'top' and ty == 0:
            return tuple(min(255, v + 60) for v in colour)
        if style == 'ramp' and tx + ty >= 7:
            return darker(colour)
        if style == 'window' and 2 <= tx <= 5 and 1 <= ty <= 5:
            return (250, 230, 140)
        if style == 'grid' and (tx == ty or tx == 7 - ty):
            return darker(colour, 50)
        if style == 'post' and not (3 <= tx <= 4):
            return tiles.get(WALL, ((150, 95, 70), 'flat'))[0]
        return colour
    write_png(os.path.join(OUT, name), 128, SHEET_ROWS * TILE, pixel)


# ---------------------------------------------------------------------------
# Map writer: s16 columns, s16 rows, columns*rows bytes row-major (C4171-4189)
# ---------------------------------------------------------------------------
def new_map(cols, rows, fill):
    return [[fill] * cols for _ in range(rows)]


def write_map(name, grid):
    rows, cols = len(grid), len(grid[0])
    # The camera clamp needs at least 18 x 18 tiles (144 px scroll buffer, T205).
    assert cols >= 18 and rows >= 18
    data = struct.pack('>hh', cols, rows) + bytes(t & 0xff for row in grid for t in row)
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def fill(grid, c0, c1, r0, r1, tid):
    """Fills columns c0..c1 and rows r0..r1 (inclusive)."""
    for r in range(r0, r1 + 1):
        for c in range(c0, c1 + 1):
            grid[r][c] = tid


# ---------------------------------------------------------------------------
# Map /4, mode 5 (stunts), tile sheet til_2
# ---------------------------------------------------------------------------
# How the stunt moves (S760-1000, S1000-1300, C2706-2780):
# * The player is put at (40, 120) px standing (state 9); fire starts the run
#   (state 20) that steps 10 px per animation frame: x = 50, 60, 70 ...
#   Each step tests the tile at row y>>3 = 15, column x>>3.
# * A step onto ids 3..25 starts the slide (state 19): every tick x += 8 px,
#   y += 2 px, i.e. one tile row down per 4 tiles across. The slide ends
#   (state 22) once the tile under (x, y) leaves 3..35.
# * Fire during the slide compares d = |x - obstacle x| (px):
#     90 <= d < 107            clean landing
#     d >= 108 / 111 / 112     too early (types 18 / 2 / 20): fail
#     anything else            too late: fail
# * Every outcome that survives ends with a fall (states 6 / 26, 8 px a step)
#   that only stops on ids 0..2; the fall starts at these px positions
#   (X = obstacle x; obstacle y is 136 px for all types here):
#     type 18 clean (X-31, 262), replay (X-31, 260), early (X-31, 224)
#     type 2  clean (X+7, 247),  early (X+8, 224)
#     type 20 clean (X+34, 255), early (X+17, 226), late (X+33, 217)
#     slide off the end without fire: (end x + 2, end y + 96)
#   so one street surface on row 33 (264 px) below x 224..310 catches all.
# * The replay (win, and the story demonstration) re-runs from x 40 and snaps
#   to the obstacle once |x - X| < 100 (attachToObstacle C2709): the slide
#   must reach X - 99. Types 2 and 20 sit at X = 264 + (-9..9) px (C3424).
RUN_ROW = 15            # the player's feet at 120 px = top of row 15
RAMP_COL = 13           # first ramp column: the run step x = 110 is column 13
RAMP_LAST = 26          # slide positions 118..214 px lie on columns 14..26
STREET_ROW = 33         # 264 px: below every fall start (max 262)
OBSTACLE_TILE = (33, 17)  # (264, 136) px: middle of the 255..273 range
MAP4_COLS, MAP4_ROWS = 48, 40


def ramp_row(col):
    """Tile row the slide crosses in this column: x0 = 110 px and y0 = 120
    px, 8 px across and 2 px down per tick -> down one row every 4 columns."""
    return RUN_ROW + (col - RAMP_COL) // 4


def build_map4():
    g = new_map(MAP4_COLS, MAP4_ROWS, SKY)
    # Roof the player stands and runs on: row 15, columns 0..12 (ids 0..2 are
    # outside 3..25, so the run goes on over them). The building below is air.
    fill(g, 0, RAMP_COL - 1, RUN_ROW, RUN_ROW, GROUND_B)
    fill(g, 0, RAMP_LAST, RUN_ROW + 1, STREET_ROW - 1, WALL)
    for r in range(RUN_ROW + 2, STREET_ROW - 1, 3):
        for c in range(1, RAMP_COL - 1, 3):
            g[r][c] = WINDOW
    # Sloped roof = the ramp. The path row gets a ramp id (3: starts/continues
    # the slide), the row under it a slide id (27) as a one-row safety margin.
    for c in range(RAMP_COL, RAMP_LAST + 1):
        r = ramp_row(c)
        fill(g, c, c, 0, r - 1, SKY)
        g[r][c] = RAMP
        g[r + 1][c] = SLIDE
    # Column 27 onwards is open air: the slide ends at x = 222 px (column 27)
    # and every jump falls past the obstacle onto the street.
    fill(g, 0, MAP4_COLS - 1, STREET_ROW, MAP4_ROWS - 1, GROUND)
    fill(g, 0, MAP4_COLS - 1, STREET_ROW, STREET_ROW, GROUND_B)   # kerb line
    return g


# ---------------------------------------------------------------------------
# Map /1, modes 1 and 2, tile sheet til_1
# ---------------------------------------------------------------------------
# Actors walk on two lanes: lane 0 with the feet at 120 px (top of row 15)
# and lane 1 at 136 px (top of row 17): racer starts C296-297, stool y
# C3494, final stage y C445, lane step 16 px S798/S2229-2236. Tiles are never tested here.
# Width: mode 2 section starts are 0, 0, 0, 256, 640, 896, 896 px and the
# section widths 1,1,2,3,2,3,1 screens (C376-419), so section 5 spans
# 896..1280 px -> 160 columns. Lamp posts mark those section borders.
MAP1_COLS, MAP1_ROWS = 160, 24
SECTION_BORDERS_PX = (256, 640, 896, 1024, 1280)


def build_map1():
    g = new_map(MAP1_COLS, MAP1_ROWS, SKY)
    tops = (5, 3, 7, 4, 6, 2, 5, 3)          # building roof rows, per block
    for c in range(MAP1_COLS):
        block = c // 12
        top = tops[block % len(tops)]
        g[top][c] = ROOF_EDGE
        fill(g, c, c, top + 1, 13, WALL)
        if c % 12 not in (0, 11):
            for r in range(top + 2, 13, 2):
                if c % 2 == 1:
                    g[r][c] = WINDOW
        g[14][c] = SHOP
    fill(g, 0, MAP1_COLS - 1, 15, 16, GROUND_B)   # pavement: lane 0 (120 px)
    fill(g, 0, MAP1_COLS - 1, 17, 21, GROUND)     # road: lane 1 (136 px)
    for c in range(0, MAP1_COLS, 4):
        g[19][c] = GROUND_A                       # lane marking
        g[19][c + 1] = GROUND_A
    fill(g, 0, MAP1_COLS - 1, 22, 23, GROUND_B)   # far kerb
    for px in SECTION_BORDERS_PX:
        c = min(px // TILE, MAP1_COLS - 1)
        fill(g, c, c, 9, 14, LAMP)
    return g


# ---------------------------------------------------------------------------
# Map /3, mode 4 (and 3), tile sheet til_3: a tower with four floors
# ---------------------------------------------------------------------------
# The tower ride puts the player on these floors (S3316-3366) and isOffMap
# (S462-492) gives the walkable columns per stage (raceFlag):
#   stage 0: ground, y 704 px (row 88), columns 2..95
#   stage 1 and 2: first floor, y 528 px (row 66), columns 10..86
#   stage 3: second floor, y 352 px (row 44), columns 17..78
#   stage 4: top (boss), y 176 px (row 22), columns 26..70
# Camera lead is 80 px above the feet, so 704 px needs >= 94 rows.
MAP3_COLS, MAP3_ROWS = 96, 96
FLOORS = {0: (88, 2, 95), 1: (66, 10, 86), 2: (66, 10, 86), 3: (44, 17, 78), 4: (22, 26, 70)}


def build_map3():
    g = new_map(MAP3_COLS, MAP3_ROWS, SKY)
    # Legs: straight lines through the floor ends, two tiles thick.
    left = [(22, 26), (44, 17), (66, 10), (88, 3)]
    right = [(22, 70), (44, 78), (66, 86), (88, 93)]

    def leg_col(points, row):
        for (r0, c0), (r1, c1) in zip(points, points[1:]):
            if r0 <= row <= r1:
                return c0 + (c1 - c0) * (row - r0) // (r1 - r0)
        return None

    for r in range(22, 88):
        lc, rc = leg_col(left, r), leg_col(right, r)
        fill(g, lc + 2, rc - 2, r, r, WINDOW)     # lattice seen through
        fill(g, lc, lc + 1, r, r, WALL)
        fill(g, rc - 1, rc, r, r, WALL)
    fill(g, 46, 50, 4, 21, SHOP)                  # spire above the top floor
    for stage in (1, 3, 4):                       # floors: girder rows
        row, c0, c1 = FLOORS[stage]
        fill(g, c0, c1, row, row + 1, GROUND_A)
    fill(g, 0, MAP3_COLS - 1, 88, 88, GROUND_B)   # ground: grass line
    fill(g, 0, MAP3_COLS - 1, 89, MAP3_ROWS - 1, GROUND)
    return g


# ---------------------------------------------------------------------------
# Map /0, mode 0 (nothing in mode 0 tests tiles): a short street, 40 x 20
# ---------------------------------------------------------------------------
def build_map0():
    g = new_map(40, 20, SKY)
    fill(g, 0, 39, 4, 13, WALL)
    for r in range(5, 13, 2):
        for c in range(1, 40, 2):
            g[r][c] = WINDOW
    fill(g, 0, 39, 14, 14, SHOP)
    fill(g, 0, 39, 15, 16, GROUND_B)              # pavement, feet at 120 px
    fill(g, 0, 39, 17, 19, GROUND)                # road
    for c in range(0, 40, 4):
        g[18][c] = GROUND_A
    return g


# ---------------------------------------------------------------------------
# /OBSTACLE_LEVEL_DATA records (loadObstacleData C3283-3662), big-endian
# ---------------------------------------------------------------------------
def r_size(n):                       # type 100: s8 size of sprites[]
    return struct.pack('>hb', 100, n)


def r_actor(t, x, y, state, group=None):   # 0/4/7/8/9/12: u8 x, s16 y, u8 state
    b = struct.pack('>hBhB', t, x, y, state)
    if t == 12:                       # + s8 group (stage it fights in)
        b += struct.pack('>b', group)
    return b


def r_obstacle(t, x, y):             # 2/3/18/20: u8 x, u8 y
    return struct.pack('>hBB', t, x, y)


def r_section(t, x, lane, phase, sub):     # 19/21/22/23 (and 24 outside mode 4)
    return struct.pack('>hhBBB', t, x, lane, phase, sub)


def r_refill(x, y):                  # 24 in mode 4: s16 x, s16 y
    return struct.pack('>hhh', 24, x, y)


def r_tower(x, y, dest, stage, locked):   # 25: five s16
    return struct.pack('>hhhhhh', 25, x, y, dest, stage, locked)


def r_bucket(y):                     # 26: u8 y (x is fixed by the loader)
    return struct.pack('>hB', 26, y)


def r_hidden(t):                     # 27/28/29: no fields
    return struct.pack('>h', t)


def r_prop(t, x, y, facing):         # 30..35: u8 x, u8 y, s8 facing
    return struct.pack('>hBBb', t, x, y, facing)


SPRITE_FREE_TYPES = (100,)


def block(records):
    """records: list of (type, bytes). Entry 0 must be type 100 and its size
    must equal the number of sprite records exactly: isPathClear (C2815)
    walks the whole sprites[] array, so a spare (null) slot would throw."""
    sprites = sum(1 for t, _ in records if t not in SPRITE_FREE_TYPES)
    assert records[0][0] == 100
    body = r_size(sprites) + b''.join(b for _, b in records[1:])
    return struct.pack('>h', len(records)) + body


# Lanes (feet) in tiles: 15 = 120 px (lane 0), 17 = 136 px (lane 1).
LANE0, LANE1 = 15, 17


def mode0():
    # Mode 0 only loads and runs: three street props, types 30..35, which are
    # never updated nor drawn (C2345). No player: a type-0 sprite draws from
    # the Lee sheet (set 0), which mode 0 does not load (C4024-4036).
    return [
        (100, None),
        (30, r_prop(30, 12, LANE1, 1)),
        (31, r_prop(31, 26, 18, 0)),
        (35, r_prop(35, 32, LANE0, 0)),
    ]


def mode1():
    # The player controls the rival (type 7). setupSection puts it at
    # sectionStart + 28 px; it starts on lane 1 (Sprite.level starts at 1,
    # and "down" is refused there, S2130), so y = 136 px.
    # Racers: initRacers moves them next to the rival, file x/y don't matter;
    # each defeat brings the next one; after the last, the lap can end.
    # Bonus (type 9): in the end scene (section 2, C2602) the rival is put at
    # 256 + 28 = 284 px, y 136, and walks right until within 18 px of it, so
    # it stands a bit to the right on lane 1.
    return [
        (100, None),
        (7, r_actor(7, 3, LANE1, 0)),
        (8, r_actor(8, 0, LANE1, 3)),
        (8, r_actor(8, 0, LANE1, 3)),
        (9, r_actor(9, 43, LANE1, 0)),          # 344 px
    ]


def mode2():
    # Order fixed by placeSectionObjects (C483-500): entry 0 = 100, entry 1 =
    # player, then only 7-field section objects, then exactly two other
    # entries (launcher 9, bucket 26), then the racers last.
    # A section object is shown only in the section whose (phase, subPhase)
    # it carries (C405-455), at sectionStart + its x:
    #   lap 0 (1,2) start 0     lap 1 (1,3) start 0     lap 2 (2,0) start 0
    #   lap 3 (3,0) start 256   lap 4 (2,1) start 640   lap 5 (3,1) start 896
    #   lap 6 (1,1) = final stage (bucket catch): no objects, fire only
    # Use rules: the player starts each lap at sectionStart + 20 px.
    #   frame 24: y 88 px, used only from lane 0 (row 15, S822), thrown at
    #             124 px so it hits lane-0 enemies; claim when 20..28 px ahead
    #   stool 22: on its lane; claim when 30..45 px ahead, flies on its lane
    #   spear 21: y 118 px, flies at 118 px, so it only hits lane 0 (the
    #             hit test allows 10 px, C2857): lane 0 spears only. Entry
    #             spear+1 is set to state 1 on use (S1312): a type 23 (the
    #             holder) follows every spear, in the same section.
    #   hanger 19: hangs above the street (y -24 / -8 px); the player lifts
    #             148 px to it and a hit from there defeats at once.
    sec = [
        # lap 0 tutorial: at step 40 the script has moved the player up to
        # lane 0 at x 20 and presses fire: the frame 28 px ahead is claimed,
        # thrown and hits racer 0 waiting at 120 px on lane 0 (C296-297).
        (24, r_section(24, 6, 0, 1, 2)),
        # lap 1 tutorial: fire at step 39, player on lane 1 at x 20: the
        # stool 36 px ahead flies along lane 1 into racer 0 at 75 px.
        (22, r_section(22, 7, 1, 1, 3)),
        # lap 2, 0..256 px
        (21, r_section(21, 10, 0, 2, 0)),
        (23, r_section(23, 10, 0, 2, 0)),
        (22, r_section(22, 20, 1, 2, 0)),
        (19, r_section(19, 28, 0, 2, 0)),
        # lap 3, 256..640 px
        (24, r_section(24, 8, 0, 3, 0)),
        (22, r_section(22, 18, 0, 3, 0)),
        (19, r_section(19, 28, 1, 3, 0)),
        (21, r_section(21, 38, 0, 3, 0)),
        (23, r_section(23, 38, 0, 3, 0)),
        # lap 4, 640..896 px
        (21, r_section(21, 8, 0, 2, 1)),
        (23, r_section(23, 8, 0, 2, 1)),
        (19, r_section(19, 18, 1, 2, 1)),
        (22, r_section(22, 26, 1, 2, 1)),
        # lap 5, 896..1280 px
        (22, r_section(22, 8, 1, 3, 1)),
        (24, r_section(24, 18, 0, 3, 1)),
        (21, r_section(21, 30, 0, 3, 1)),
        (23, r_section(23, 30, 0, 3, 1)),
        (19, r_section(19, 40, 0, 3, 1)),
    ]
    # Final stage (lap 6): player at 896 + 20 px, y 136, facing right. The
    # launcher stands 84 px ahead on lane 1 (1000 px, on screen: the camera
    # is clamped to 896..1024); the bucket starts at its x, so it crosses the
    # 25..55 px catch window (S3010) on every throw.
    racers = [(8, r_actor(8, 0, LANE1, 3)) for _ in range(3)]
    return ([(100, None), (0, r_actor(0, 2, LANE1, 9))] + sec
            + [(9, r_actor(9, 125, LANE1, 0)), (26, r_bucket(LANE1))] + racers)


# Mode 4 tower plan. The ride sets the player by destination d (S3316-3366):
DEST = {0: (200, 704, 0), 1: (568, 704, 0), 2: (264, 528, 1), 3: (504, 528, 1),
        4: (264, 528, 2), 5: (504, 528, 2), 6: (296, 352, 3), 7: (384, 176, 4)}
# and then animates entry d+1 as the arrival tower (C1434), which only runs
# while raceFlag == its stage: so entry d+1 must be a tower of d's stage.
# The checkpoints (C2208-2257) unlock, in this order of stages:
#   stage 0 -> entries 1, 5;  stage 2 -> 6, 4;  stage 1 -> 3, 7;  stage 3 -> 2
# so the way up is 0 -> 2 -> 1 -> 3 -> 4 (boss):
#   entry 1 (stage 0) rides to d4 (stage 2), arriving at entry 5
#   entry 6 (stage 2) rides to d3 (stage 1), arriving at entry 4
#   entry 3 (stage 1) rides to d6 (stage 3), arriving at entry 7
#   entry 2 (stage 3) rides to d7 (stage 4), arriving at entry 8
# and the partner unlocked with each one is the arrival tower of the ride,
# which leads back down one step (5 -> d0 at entry 1, 4 -> d5 at entry 6,
# 7 -> d2 at entry 3). Entry 8 stays locked: no way back from the boss.
# Each arrival tower stands 8 px left of its destination so the player
# appears at its door (a ride starts with the player at tower x + 1 px).
# All start locked ([6] = 1): only checkpoints open them.
TOWERS = [
    # entry: (x tile, y tile, destination, stage)
    (24, 88, 4, 0),   # 1: ground, at d0 (200 px)
    (64, 44, 7, 3),   # 2: second floor, 512 px, up to the top
    (32, 66, 6, 1),   # 3: first floor, at d2 (264 px)
    (62, 66, 5, 1),   # 4: first floor, at d3 (504 px)
    (32, 66, 0, 2),   # 5: first floor, at d4 (264 px)
    (62, 66, 3, 2),   # 6: first floor, at d5 (504 px)
    (36, 44, 2, 3),   # 7: second floor, at d6 (296 px)
    (47, 22, 6, 4),   # 8: top, at d7 (384 px)
]


def mode4(with_refill=True):
    # Entries 1..7 must be towers (their [6] is saved and read by the
    # checkpoints) and entry 8 is the boss-floor arrival.
    recs = [(100, None)]
    recs += [(25, r_tower(x, y, d, s, 1)) for x, y, d, s in TOWERS]
    # Player on the ground (y 704 px), left of tower 1, inside columns 2..95.
    recs.append((0, r_actor(0, 10, 88, 9)))
    # One fighter per stage 0..3 (group = stage), standing on that floor: a
    # kind-12 fighter acts only within 10 px of the player's y (S1647).
    # Beating it three times opens the stage's checkpoint (S1837). storeProgress
    # needs four of them (C4527). Each stands near its floor's middle: a fight
    # drifts (attacks 48/49 step 31 px, respawns come a screen away) and a
    # player carried past isOffMap's columns loses.
    recs += [
        (12, r_actor(12, 50, 88, 0, 0)),   # ground, 400 px
        (12, r_actor(12, 40, 66, 0, 1)),   # first floor, 320 px (arrival at 504)
        (12, r_actor(12, 56, 66, 0, 2)),   # first floor, 448 px (arrival at 264)
        (12, r_actor(12, 48, 44, 0, 3)),   # second floor, 384 px (arrival at 296)
    ]
    recs.append((27, r_hidden(27)))        # the fighters' thrown object (aimIndex)
    # Boss on the top floor, left of the arrival at 384 px (the arrival turns
    # the player to face left, S1436), inside columns 26..70.
    recs.append((4, r_actor(4, 32, 22, 0)))
    if with_refill:
        # Health refills: on the first floor between the two tower pairs, and on
        # the second floor beside the lift to the top, before the boss.
        recs.append((24, r_refill(48, 66)))
        recs.append((24, r_refill(60, 44)))
    return recs


def mode5():
    # One player and exactly one obstacle entry: the loader turns its type
    # into 18 / 2 / 20 by sub-level and places 2 and 20 at 255..273 px,
    # 136 px itself; type 18 keeps these tiles (264, 136 px), the middle of
    # that range, so every sub-level has the same geometry (see build_map4).
    return [
        (100, None),
        (0, r_actor(0, 5, RUN_ROW, 9)),            # (40, 120) px, as C2755
        (18, r_obstacle(18, *OBSTACLE_TILE)),
    ]


def write_objects():
    # Mode 3 is always loaded as mode 4 (C4234); its block is mode 4's
    # without the type 24, whose field layout is the only one that depends on
    # the mode, so it would parse under either number.
    blocks = [block(mode0()), block(mode1()), block(mode2()),
              block(mode4(with_refill=False)), block(mode4()), block(mode5())]
    # Offset table: the loader skips 2*mode bytes, reads v, then skips
    # v - 2*mode more bytes: the block is read from byte v + 2.
    table_size = 2 * len(blocks)
    offsets, pos = [], table_size
    for b in blocks:
        offsets.append(pos - 2)
        pos += len(b)
    data = struct.pack('>%dh' % len(blocks), *offsets) + b''.join(blocks)
    with open(os.path.join(OUT, 'OBSTACLE_LEVEL_DATA'), 'wb') as f:
        f.write(data)


# ---------------------------------------------------------------------------
# Tile sheets: flat colours, one look per category
# ---------------------------------------------------------------------------
def write_sheets():
    street = {
        GROUND_A: ((235, 235, 235), 'flat'),     # lane marking
        GROUND: ((70, 70, 78), 'flat'),          # asphalt
        GROUND_B: ((170, 165, 150), 'top'),      # pavement
        SKY: ((140, 190, 235), 'flat'),
        WALL: ((150, 95, 70), 'flat'),
        WINDOW: ((150, 95, 70), 'window'),
        SHOP: ((90, 60, 50), 'window'),
        LAMP: ((40, 40, 40), 'post'),
        ROOF_EDGE: ((100, 60, 45), 'top'),
    }
    write_sheet('til_0.png', street)
    write_sheet('til_1.png', street)
    write_sheet('til_2.png', {
        0: ((110, 80, 50), 'top'),
        GROUND: ((75, 75, 85), 'flat'),          # street (landing)
        GROUND_B: ((120, 120, 130), 'top'),      # roof / kerb
        RAMP: ((230, 120, 30), 'ramp'),          # slope: starts the slide
        SLIDE: ((245, 200, 40), 'ramp'),         # slope underside: slide goes on
        SKY: ((150, 200, 240), 'flat'),
        WALL: ((170, 150, 120), 'flat'),
        WINDOW: ((170, 150, 120), 'window'),
    })
    write_sheet('til_3.png', {
        GROUND_A: ((120, 85, 50), 'top'),        # floor girder
        GROUND: ((95, 70, 45), 'flat'),          # earth
        GROUND_B: ((70, 150, 60), 'top'),        # grass line
        SKY: ((160, 205, 240), 'flat'),
        WALL: ((90, 60, 40), 'grid'),            # legs
        WINDOW: ((175, 200, 225), 'grid'),       # lattice seen through
        SHOP: ((110, 75, 45), 'grid'),           # spire
    })


def main():
    os.makedirs(OUT, exist_ok=True)
    write_map('0', build_map0())
    write_map('1', build_map1())
    write_map('3', build_map3())
    write_map('4', build_map4())
    write_sheets()
    write_objects()
    for name in ('0', '1', '3', '4', 'til_0.png', 'til_1.png', 'til_2.png', 'til_3.png',
                 'OBSTACLE_LEVEL_DATA'):
        print('%-20s %6d bytes' % (name, os.path.getsize(os.path.join(OUT, name))))


if __name__ == '__main__':
    main()
