#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources: placeholder art, silent sounds, strings and stages.

Run from anywhere: python3 tools/gen_data.py
Formats (all little-endian inside the archives): see the code that reads them, the archive loaders in
src/main/java/Game.java (readEntry, decompressLzma, loadChunk) and the sheet loader in src/main/java/SpriteSheet.java.
Art is plain one-colour rectangles (the sheet format's own filled-rectangle modules) and one-colour bitmaps
where the code builds images (fonts, tiles, the PNG backgrounds).
"""
import lzma
import math
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# ---------------------------------------------------------------------------------------------- containers


def archive(entries):
    """One-block archive: header, offset table, then each entry as 1 skipped pad byte + payload; LZMA-alone
    with the exact size in the header, behind a 4-byte big-endian length."""
    head = struct.pack('<HHH', len(entries), 1, 0)
    offsets, pos = [], len(head) + 4 * (len(entries) + 1)
    for e in entries:
        offsets.append(pos)
        pos += 1 + len(e)
    offsets.append(pos)
    raw = head + struct.pack('<%dI' % len(offsets), *offsets) + b''.join(b'\0' + e for e in entries)
    packed = lzma.compress(raw, format=lzma.FORMAT_ALONE)
    packed = packed[:5] + struct.pack('<Q', len(raw)) + packed[13:]
    return struct.pack('>I', len(packed)) + packed


def png(w, h, rgb):
    """Indexed one-colour PNG laid out IHDR, PLTE, tRNS, IDAT, IEND (the order whole-PNG sheets patch)."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    rows = b''.join(b'\0' + bytes((w + 7) // 8) for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 1, 3, 0, 0, 0))
            + chunk(b'PLTE', rgb.to_bytes(3, 'big')) + chunk(b'tRNS', b'\xff')
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


# ---------------------------------------------------------------------------------------------- sprite sheets

RECT, BITMAP = 0xFE, 0x00   # module markers: filled rectangle, bitmap


def argb1555(rgb):
    return 0x8000 | (rgb >> 19 & 31) << 10 | (rgb >> 11 & 31) << 5 | (rgb >> 3 & 31)


def sheet(modules, frames, anims=(), palettes=None, boxes=False):
    """modules: (marker, colour, w, h); frames: lists of parts (module, dx, dy), each frame stored as its own
    run of parts; anims: lists of (frame, delay) steps; palettes: lists of RGB colours for the bitmap
    modules, whose pixels are all index = the module's position among the bitmaps; boxes: one hit box per
    frame equal to its first part's rectangle."""
    flags = 0x1 | 0x100 | (0x10000 if anims else 0) | (0x01000000 if palettes else 0)
    out = bytearray(b'\0\0') + struct.pack('<I', flags) + struct.pack('<H', len(modules))
    for marker, colour, w, h in modules:
        colour_bytes = struct.pack('<I', 0xFF000000 | colour) if marker == RECT else b''
        out += bytes([marker]) + colour_bytes + bytes([w, h])
    parts, box_data, index = bytearray(), bytearray(), bytearray()
    for frame in frames:
        index += struct.pack('<BBHb', len(frame), 0, len(parts) // 4, 1 if boxes else 0)
        for module, dx, dy in frame:
            parts += struct.pack('<BbbB', module, dx, dy, 0)
        if boxes:
            module, dx, dy = frame[0]
            box_data += struct.pack('<bbBB', dx, dy, modules[module][2], modules[module][3])
    out += struct.pack('<H', len(parts) // 4) + parts + struct.pack('<H', len(box_data) // 4) + box_data
    out += struct.pack('<H', len(frames)) + index
    if anims:
        steps, table = bytearray(), bytearray()
        for anim in anims:
            table += struct.pack('<BBH', len(anim), 0, len(steps) // 5)
            for frame, delay in anim:
                steps += struct.pack('<BBbbB', frame, delay, 0, 0, 0)
        out += struct.pack('<H', len(steps) // 5) + steps + struct.pack('<H', len(anims)) + table
    if palettes:
        out += struct.pack('<HBB', 0x5515, len(palettes), len(palettes[0]))
        for palette in palettes:
            out += struct.pack('<%dH' % len(palette), *map(argb1555, palette))
        out += struct.pack('<H', 0x5602)  # encoding: one byte per pixel, the palette index
        bitmap = 0
        for marker, _, w, h in modules:
            if marker == RECT:
                out += struct.pack('<H', 0)
            else:
                out += struct.pack('<H', w * h) + bytes([bitmap]) * (w * h)
                bitmap += 1
    return bytes(out)


def png_sheet(w, h, rgb):
    """Whole-PNG sheet: the PNG, then one palette block (PLTE data + CRC, tRNS data + CRC)."""
    image = png(w, h, rgb)
    plte, trns = image[41:41 + 3 + 4], image[56:56 + 1 + 4]
    return b'\0\0' + struct.pack('<IH', 0x20000000, len(image)) + image + bytes([1, 1]) + plte + trns


def font(advance, width, height, colours):
    """256 glyph frames: frame 0 (space) is the invisible advance rectangle alone; every other glyph is the
    advance rectangle (the first part sets the advance) plus a one-colour box, shorter for lowercase ASCII.
    The bitmaps let the palettes colour the text (menus highlight with palette 1)."""
    short = height * 2 // 3
    modules = [(RECT, 0, advance, 0), (BITMAP, 0, width, height), (BITMAP, 0, width, short)]
    frames = [[(0, 0, 0)]] + [[(0, 0, 0), (2, 0, height - short) if ord('a') - 32 <= f <= ord('z') - 32
                               else (1, 0, 0)] for f in range(1, 256)]
    return sheet(modules, frames, palettes=[[c, c] for c in colours])


# The interface sheet /2: composite frame -> (colour, dx, dy, w, h); every other frame is a small marker.
GUI = {
    0: (0xF0C040, -6, -6, 12, 12),    # depth-stage gauge marker (kind-4 HUD, state 0)
    2: (0x40B040, 4, 8, 44, 64),      # dialog portrait, panel 3
    8: (0x3060F0, 4, 8, 44, 64),      # dialog portrait, panel 1 / switch banner
    9: (0xE08030, 4, 8, 44, 64),      # dialog portrait, panel 2 / switch banner
    10: (0xF0C040, 0, -4, 8, 8),      # percentage icon in the stage details
    12: (0xF0F0F0, 0, 0, 4, 8),       # health bar end marker
    13: (0xFFD020, -6, -6, 12, 12),   # collectible counter icon
    17: (0x203060, 0, 0, 240, 30),    # header bar behind screen titles
    18: (0x203060, 0, -20, 70, 20),   # left soft key background
    19: (0x203060, -70, -20, 70, 20),  # right soft key background
    24: (0xF0F0F0, -4, -4, 8, 8),     # dialog "next page" marker
    25: (0x3060F0, 2, 2, 40, 36),     # HUD portrait, first character (anim 7)
    26: (0x30D0E0, 2, 2, 40, 36),     # HUD portrait, second character (anim 12)
    40: (0x203060, -24, -24, 24, 24),  # HUD corner element
}
GUI_ANIM = {7: 25, 12: 26}


def gui_sheet():
    """41 frames of one filled rectangle each; anims 0..24 show frame = anim (7 and 12: the HUD portraits)."""
    rects = [GUI.get(f, (0xF0C040, -5, -5, 10, 10)) for f in range(41)]
    modules = [(RECT, c, w, h) for c, _, _, w, h in rects]
    frames = [[(f, dx, dy)] for f, (_, dx, dy, _, _) in enumerate(rects)]
    return sheet(modules, frames, [[(GUI_ANIM.get(a, a), 4)] for a in range(25)])


# The actor sheets /3: sheet -> (colour, w, h), the size of what the sheet stands for; others are effects.
PLAYER, PARTNER, ENEMY, PICKUP = 0x3060F0, 0x30D0E0, 0xE02020, 0xFFD020
ACTORS = {
    0: (PLAYER, 20, 40), 1: (PICKUP, 12, 12), 4: (0x40E040, 12, 12), 5: (0xFF60C0, 12, 12),
    7: (0x20A060, 12, 48), 8: (0xFFFFFF, 24, 48), 13: (PARTNER, 20, 40), 16: (0xA0A0A0, 16, 16),
    19: (0x804040, 16, 4), 22: (PLAYER, 32, 32), 23: (0xE07020, 24, 40), 25: (0xFF60C0, 12, 12),
    26: (0xB04020, 32, 32), 27: (ENEMY, 24, 40), 28: (0x8B5A2B, 48, 12), 34: (0x900000, 48, 64),
}
EFFECT = (0xF0F0A0, 8, 8)
DOT = 255   # sheet 13's aiming-trail dot (anim 53); sheet 28's frames 1 and 2 are the depth parallax bands
BANDS = {1: [(0x506080, -20, -50, 130, 50), (0x506080, 100, -50, 160, 50)],
         2: [(0x405070, -20, -24, 130, 24), (0x405070, 100, -24, 160, 24)]}


def actor_sheet(index):
    """256 frames anchored bottom-centre (the actor's feet), 256 one-step anims a -> frame a; anims 44 and
    53 have four steps."""
    colour, w, h = ACTORS.get(index, EFFECT)
    modules, frames = [(RECT, colour, w, h)], [[(0, -(w // 2), -h)] for _ in range(256)]
    if index == 13:
        modules.append((RECT, colour, 4, 4))
        frames[DOT] = [(1, -2, -2)]
    if index == 28:
        for f, rects in BANDS.items():
            frames[f] = []
            for c, dx, dy, bw, bh in rects:
                frames[f].append((len(modules), dx, dy))
                modules.append((RECT, c, bw, bh))
    anims = [[(a, 3)] * (4 if a in (44, 53) else 1) for a in range(256)]
    if index == 13:
        anims[53] = [(DOT, 3)] * 4
    return sheet(modules, frames, anims, boxes=True)


def backdrop(rgb):
    """/4: anim 0 -> frame 0, one colour over 327 x 320 px (wider than the screen, so it scrolls a little)."""
    rects = [(rgb, x, y, w, h) for x, w in ((0, 255), (127, 200)) for y, h in ((0, 160), (127, 193))]
    return sheet([(RECT, c, w, h) for c, _, _, w, h in rects],
                 [[(i, dx, dy) for i, (_, dx, dy, _, _) in enumerate(rects)]], [[(0, 8)]])


def tiles(colours):
    """/15: 24x24 one-colour bitmap tiles; palette 1 is a darker copy of palette 0 (stage 3 uses it)."""
    dark = [(c >> 1) & 0x7F7F7F for c in colours]
    return sheet([(BITMAP, 0, 24, 24)] * len(colours), [], palettes=[colours, dark])


# ---------------------------------------------------------------------------------------------- strings (/14)
# Text is plain ASCII; '^' breaks a line, '{' '}' highlight, so they appear only on purpose.

UI = [  # bank 0, by id
    'Main menu', 'New game', 'Continue', 'Select stage', 'Options', 'High scores', 'Help', 'About', 'Exit',
    'Press 5 to start', 'Stage', 'Paused', 'Resume', 'Restart stage', 'Are you sure?', 'Yes', 'No', 'OK',
    'Back', 'Change', 'Skip', 'Enable sound?', 'On', 'Off', 'Sound', 'Loading', 'Please wait',
    'Restart the stage?', 'More games', 'Easy', 'Normal', 'Hard',
    'Finish the last stage on Easy to unlock Normal.', 'Finish the last stage on Normal to unlock Hard.',
    'Extras', 'Time attack', 'Survival',
    'Run through a stage before the time limit runs out.',
    'Hold out against endless waves of enemies for as long as you can.',
    'Press # to switch',
    'Loading the game...',
    'Collect the gold boxes and reach the exit of every stage.',
    'Once your partner joins you, press # to switch between the two.',
    'Placeholder art and sound',
    'Erase all saved data?',
    'Game over',
    'Controls', 'Game modes',
    # help pages of 'Controls' (13)
    'Left and right arrows, or 4 and 6, walk.',
    'Up arrow or 2 jumps, high enough to climb a step two blocks tall.',
    '5 or fire attacks whatever is in front of you.',
    'Once your partner has joined you, # switches between the two characters.',
    'While your partner aims, a dotted line shows the aim.',
    'The right soft key pauses: resume, restart, options, help or back to the main menu.',
    'In menus the arrows choose, 5 or the left soft key selects and the right soft key goes back.',
    'The bar at the top left is your health. Green boxes refill some of it.',
    'Gold boxes are collectibles. The results show how many of them you found.',
    'Touch a green post to set a checkpoint. If you fall, you start again there.',
    'Pink boxes are upgrade pieces. Every three of them make your health bar longer.',
    'A message box appears where a tip can help you. Tips can be turned off in the options.',
    'In the run stages you head into the screen: steer left and right and jump over what is in the way.',
    # help pages of 'Game modes' (8)
    'New game: play the nine stages in order on the difficulty you choose.',
    'Continue: carry on from the stage you reached last time.',
    'Select stage: replay any stage you have already reached.',
    'Finishing the last stage unlocks the next difficulty.',
    'Time attack: finish a stage before the time limit. Collect 80% of a stage to unlock it here.',
    'Survival: unlocked once every collectible of every stage is found.',
    'High scores: the best score, time and collection of every stage and mode.',
    'Options: sound on or off, tips on or off, and erasing the saved data.',
    'Opening the games page...',
    'Enemies', 'Items', 'Collected', 'Time', 'Enemies left', 'Score', 'Menu', 'Partner', 'Hero',
    'Difficulty', 'Reset data', 'Record', 'Completed', 'Not completed', 'Time limit', 'Best time', 'Locked',
    'Tips', 'Select', 'EN', 'More games (wait)', 'More games',
]

ABOUT = ['A platform adventure in nine stages.^^VersionX.X.X^^Art and sound are placeholders.']

STAGES = [  # bank 2: names 0-3,5,7-10, intros = name + 11, 22 survival; 4/15 and 6/17 are the run-stage overlays
    'Courtyard', 'Lower Halls', 'The Bridge Run', 'Guard Hall', 'Run ahead', 'Cisterns', 'Run again',
    'The Tunnel Run', 'Old Library', 'Night Gardens', 'The Tower',
    'Learn to walk, jump and fight. Collect the gold boxes and reach the gate at the far end.',
    'Your partner waits near the entrance. Find the upgrade piece and the way out.',
    'Run across the bridge. Steer left and right and jump over what blocks the way.',
    'The guard captain holds this hall. Defeat him to open the way to the exit.',
    'Steer with left and right, jump with up or 2. Keep going until the end of the run.',
    'Wade through the old water halls. Watch out for the guards.',
    'Steer with left and right, jump with up or 2. The tunnel is faster than the bridge.',
    'Run through the tunnel. Steer left and right and jump over what blocks the way.',
    'Climb through the shelves of the old library.',
    'Cross the gardens by night. An upgrade piece is hidden here.',
    'The last climb. Reach the top of the tower.',
    'Survive as long as you can. Enemies keep coming from every side.',
]

HINTS = [  # bank 3: 0 = the hint box shown inside a hint zone
    'Walk with the arrows or 4 and 6. Up or 2 jumps onto the step ahead; 5 or fire attacks.',
]

DIALOGUE = [  # banks 4..12, one per stage; the digit is the panel: 1 hero (bottom), 2 partner, 3 other (top)
    ['1The gate is open. Time to go.', '3Someone is watching from the far end.', '1Then I had better hurry.'],
    ['2Wait for me! I am coming with you.', '1Stay close, and press # when you want to lead.'],
    ['2The bridge is falling apart!', '1Keep running and do not look back.'],
    ['3None shall pass this hall.', '1We will see about that.'],
    ['1The water is rising.', '2Then let us not stay long.'],
    ['2Another run? Faster this time.', '1Straight ahead!'],
    ['1So many books, and no time to read.', '2Up the shelves, then.'],
    ['2Look, something glints in the garden.', '1An upgrade piece. Let us take it.'],
    ['3You have come far, but the tower is mine.', '1Not for long.'],
]


def bank(strings):
    data = [s.encode('utf-8') for s in strings]
    return struct.pack('<I%dH' % len(data), len(data), *map(len, data)) + b''.join(data)


def string_archive():
    return archive([bank(UI), bank(ABOUT), bank(STAGES), bank(HINTS)] + [bank(d) for d in DIALOGUE])


# ---------------------------------------------------------------------------------------------- stages (/5../13)
TILE, ROWS, GROUND = 24, 20, 12   # tile size; ordinary stages are 20 rows with the ground from row 12 down
# Solid columns at each side: the view, centred on the player without clamping during a character switch,
# must stay inside the map (drawTile quits the game on a cell outside it), so the map reaches 160 px below
# the ground and the player keeps 120 px from either end.
MARGIN = 6
SOLID = 20

# Kinds (see the Actor contract): 0 player, 1 collectible, 4 item, 5 upgrade piece, 7 checkpoint, 8 exit zone,
# 9 script zone, 10 hint zone, 11 arena zone, 12 run-stage anchor, 13 partner, 27/53 enemies, 34 boss,
# 37 run-stage player, 57 survival spawn point, 70 sheet tag.
STAGE_MAPS = {  # stage: (width, steps as (first column, last column, height in tiles))
    0: (56, [(14, 16, 1), (22, 25, 2), (34, 35, 1), (44, 47, 2)]),
    1: (54, [(12, 13, 1), (20, 22, 2), (30, 33, 1), (42, 44, 2)]),
    3: (60, [(10, 11, 1), (18, 20, 2), (26, 27, 1)]),
    4: (52, [(10, 12, 1), (19, 20, 2), (33, 36, 1), (41, 42, 2)]),
    6: (50, [(9, 10, 2), (17, 19, 1), (28, 31, 2), (38, 39, 1)]),
    7: (56, [(11, 14, 1), (21, 22, 2), (32, 34, 1), (45, 47, 2)]),
    8: (58, [(8, 9, 1), (16, 18, 2), (27, 29, 1), (36, 38, 2), (48, 49, 1)]),
}
# Actors by column (x = centre of the column, y = the surface there): (kind, column, v4, v5, zone w, zone h)
STAGE_ACTORS = {
    0: [(0, 2, 0), (0, 3, 1), (13, 4), (10, 6, 0, 0, 120, 96), (1, 9), (9, 12, 1, 0, 48, 144), (1, 15), (1, 19),
        (57, 8), (57, 20), (57, 30), (57, 40), (57, 50), (27, 20), (1, 24), (7, 28), (1, 30), (4, 32),
        (27, 38), (1, 40), (1, 46), (8, 53, 0, 0, 48, 96)],
    1: [(0, 2, 0), (13, 4), (9, 7, 1, 0, 48, 144), (1, 10), (1, 13), (53, 17), (5, 21, 0), (7, 26), (1, 31),
        (27, 37), (1, 40), (1, 43), (8, 51, 0, 0, 48, 96)],
    3: [(0, 2, 0), (13, 4), (1, 8), (1, 11), (1, 19), (1, 24), (7, 28), (9, 31, 1, 0, 48, 144),
        (11, 42, 0, 0, 384, 240), (27, 38), (34, 45, 0, 0), (1, 52), (8, 57, 0, 0, 48, 96)],
    4: [(0, 2, 0), (13, 4), (9, 5, 1, 0, 48, 144), (1, 8), (1, 11), (27, 16), (1, 20), (7, 25), (53, 30), (1, 35),
        (5, 42, 0), (27, 45), (8, 49, 0, 0, 48, 96)],
    6: [(0, 2, 0), (13, 4), (9, 5, 1, 0, 48, 144), (1, 9), (53, 14), (1, 18), (7, 24), (1, 29), (27, 34), (1, 39),
        (27, 43), (8, 47, 0, 0, 48, 96)],
    7: [(0, 2, 0), (13, 4), (9, 5, 1, 0, 48, 144), (1, 12), (27, 17), (1, 22), (7, 27), (1, 33), (53, 39), (5, 46, 0),
        (27, 50), (8, 53, 0, 0, 48, 96)],
    8: [(0, 2, 0), (13, 4), (9, 5, 1, 0, 48, 144), (1, 9), (27, 13), (1, 17), (53, 22), (1, 28), (7, 32), (27, 34),
        (1, 37), (53, 43), (1, 49), (27, 52), (8, 55, 0, 0, 48, 96)],
}
# Run stages 2 and 5: the 288 px wide band, player and anchor in its middle, collectibles either side.
RUN_WIDTH, RUN_ROWS = 12, 15
RUN_ACTORS = [(37, 144, 300, 0), (12, 144, 300, 0), (70, 0, 0, 0), (1, 72, 300, 0), (1, 216, 300, 0)]

# /15 tile sets: (layer-0 colours: surface, fill), (layer-1 colours: decoration); entry = 2 * set + layer
TILE_SETS = [([0x808890, 0x505860], [0x9098A0]),   # 0: stone (stages 4, 6)
             ([0x40A040, 0x6B4A2B], [0xE0E0F0]),   # 1: grass and earth (stages 0, 1, 3)
             ([0x7050A0, 0x403060], [0xB0A0D0])]   # 2: night (stages 7, 8)


def record(kind, x, y, v4=0, v5=0, w=0, h=0):
    return struct.pack('<b8h', 8, kind, x, y, 0, v4, v5, w, h)


def script(sid, events):
    """One script: events are (type, steps), steps are (frame, ops) and ops are (opcode, s16 args...)."""
    out = struct.pack('<Hbxx', sid, len(events))
    for kind, steps in events:
        out += struct.pack('<bxH', kind, len(steps))
        for frame, ops in steps:
            out += struct.pack('<Hb', frame, len(ops))
            for op, *args in ops:
                out += struct.pack('<b%dh' % len(args), op, *args)
    return out


CAMERA, NO_ACTOR, MOVE_VIEW, DIALOG = 1, 0, 11, 105


def dialog_script(lines):
    """Script 1: at tick 1 show the stage's dialogue lines 0..lines-1 (op 105, mode 0)."""
    return script(1, [(NO_ACTOR, [(1, [(DIALOG, 0, 0, lines - 1)])])])


def intro_script(width):
    """Stage 0's script 1: the camera pans to the far side and back, then a three-line dialogue."""
    far, top = width * TILE - 240, ROWS * TILE - 320
    return script(1, [(CAMERA, [(40, [(MOVE_VIEW, far, top)]), (80, [(MOVE_VIEW, 216 + MARGIN * TILE, top)])]),
                      (NO_ACTOR, [(84, [(DIALOG, 0, 0, 2)])])])


def stage_entries(stage):
    """The 11 entries: records, collision, size, (unused), tile layer 0, size, flips 0, tile layer 1, size,
    flips 1, scripts. Tile and flip layers carry one extra row (the camera shake can reach row H)."""
    if stage in (2, 5):
        w, h = RUN_WIDTH, RUN_ROWS
        solid = [[False] * w for _ in range(h)]
        records = b''.join(record(kind, x, y, v4) for kind, x, y, v4 in RUN_ACTORS)
    else:
        w, steps = STAGE_MAPS[stage]
        w, h = w + 2 * MARGIN, ROWS
        solid = [[row >= GROUND or not MARGIN <= col < w - MARGIN
                  or any(a <= col - MARGIN <= b and row >= GROUND - k for a, b, k in steps)
                  for col in range(w)] for row in range(h)]
        surface = [next(row for row in range(h) if solid[row][col]) * TILE for col in range(w)]
        records = b''.join(record(kind, (col + MARGIN) * TILE + TILE // 2, surface[col + MARGIN], *rest)
                           for kind, col, *rest in STAGE_ACTORS[stage])
    collision = bytes(SOLID if solid[r][c] else 0 for r in range(h) for c in range(w))
    layer0 = bytes(0xFF if not solid[r][c] else 0 if r == 0 or not solid[r - 1][c] else 1
                   for r in range(h) for c in range(w)) + b'\xff' * w
    layer1 = bytes(0 if stage not in (2, 5) and r == 2 and c % 9 == 4 else 0xFF
                   for r in range(h) for c in range(w)) + b'\xff' * w
    flips = bytes((w * (h + 1) + 3) // 4)
    size = struct.pack('<HH', w, h)
    scripts = (b'\x01' + (intro_script(w) if stage == 0 else dialog_script(len(DIALOGUE[stage])))
               if any(a[0] == 9 for a in STAGE_ACTORS.get(stage, [])) else b'\x00')
    return [records, collision, size, b'', layer0, size, flips, layer1, size, flips, scripts]


# ---------------------------------------------------------------------------------------------- table and sounds


def cosine_table():
    """/16: 256 x s32, 8.8 fixed point, cosine-phased (t[0] = 256, t[64] = 0)."""
    return struct.pack('<256i', *(round(256 * math.cos(2 * math.pi * i / 256)) for i in range(256)))


def silent_midi():
    """One track: a zero-velocity note, then end of track 96 ticks later."""
    track = bytes([0x00, 0x90, 0x3C, 0x00, 0x60, 0xFF, 0x2F, 0x00])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def silent_wav(rate=8000, ms=50):
    """8-bit mono PCM at the mid level (128 = silence)."""
    samples = b'\x80' * (rate * ms // 1000)
    fmt = struct.pack('<HHIIHH', 1, 1, rate, rate, 1, 8)
    return (b'RIFF' + struct.pack('<I', 4 + 8 + len(fmt) + 8 + len(samples)) + b'WAVE'
            + b'fmt ' + struct.pack('<I', len(fmt)) + fmt + b'data' + struct.pack('<I', len(samples)) + samples)


# ---------------------------------------------------------------------------------------------- output


def files():
    yield 'logo.png', png(120, 60, 0x808080)
    yield 'u.png', png(100, 100, 0x3060F0)
    yield '1', archive([font(9, 5, 9, [0xFFFFFF, 0xFFE040, 0x909090]), font(6, 4, 8, [0xF0F0F0, 0xFFE040]),
                        png_sheet(240, 320, 0x182040), png_sheet(200, 80, 0x3060F0)])
    yield '2', archive([gui_sheet()])
    yield '3', archive([actor_sheet(i) for i in range(52)])
    yield '4', archive([backdrop(0x6080B0), backdrop(0x202848)])
    for stage in range(9):
        yield str(5 + stage), archive(stage_entries(stage))
    yield '14', string_archive()
    yield '15', archive([tiles(colours) for s in TILE_SETS for colours in s])
    yield '16', archive([cosine_table()])
    yield '17', archive([silent_midi()] * 18 + [silent_wav()] * 19)


def main():
    os.makedirs(OUT, exist_ok=True)
    for name, data in files():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
        print('%-9s %6d bytes' % (name, len(data)))


if __name__ == '__main__':
    main()
