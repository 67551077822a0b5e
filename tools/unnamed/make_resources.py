#!/usr/bin/env python3
"""Writes the resources unnamed.Main reads into src/main/resources, in the byte layouts of its
reading code (loadTables, loadFonts, loadFrames, loadNextImage, loadAudioTable, readOffsets,
loadLogoImages). All art is a blank placeholder of one plain colour; all text names its index.
Run: python3 tools/unnamed/make_resources.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', '..', 'src', 'main', 'resources')


def be(v, w):
    """Big-endian, w bytes; the reader keeps the sign of the first byte only."""
    return (v & ((1 << 8 * w) - 1)).to_bytes(w, 'big') if w else b''


def u16(v):
    return be(v, 2)


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


# ---------------------------------------------------------------- state machine (/db tables 0-4)
# Table 0, one row per state 0..69: per-tick, leave, entry and once actions; repaint flag, entry
# effect (thread slot, 255 none), timeout in ms; type (1 text box entry, 2 list), entry slot, label
# (0 = the state's mode string, n = string 87 + n).
STATES = {}


def state(n, tick=0, leave=0, enter=0, once=0, repaint=0, effect=255, timeout=0, type=0, slot=0, label=0):
    STATES[n] = (tick | leave << 8 | enter << 16 | once << 24,
                 repaint | effect << 8 | timeout << 16,
                 type | slot << 8 | label << 16)


# Table 1: soft-key slot of each command: 2 list item; 5 left soft key and FIRE; 1 right soft key.
# 0 ok, 1 next page (GameMenu), 3/4 yes/no, 5 no, 6 select, 8 back, 9/10/13/61 right keys.
CMD_SLOT = dict.fromkeys(range(70), 2)
CMD_SLOT.update(dict.fromkeys((0, 1, 3, 6, 11, 14, 17, 18, 19, 60), 5))
CMD_SLOT.update(dict.fromkeys((4, 5, 8, 9, 10, 13, 61), 1))

# Game actions arrive as negative commands.
UP, DOWN, LEFT, RIGHT = -1, -6, -2, -5
TIMEOUT, KEY, LOADED, STEP_DONE = 62, 63, 65, 68
BACK, EXIT, SELECTED, HANDLED = -4, -1, -2, -3

# Table 4 rows: (state, command, condition, action, transition); >= 70 is a group of GROUPS.
KEYS = []
# Groups for tables 2/3: each a list of (condition, action, transition), the last always passing.
GROUPS = []


def key(s, cmd, trans=0, act=0, cond=0):
    KEYS.append((s, cmd, cond, act, trans))


def group(*rows):
    GROUPS.append(rows)
    return 69 + len(GROUPS)


def handled(s, *keys_actions):
    for k, a in keys_actions:
        key(s, k, HANDLED, a)


# Start: state 20 asks for a language while none is set (condition 20), then the logo (19) runs the
# load sequence (effect 1), which posts 65; state 3 loads strings, sprites, music and the settings
# record (action 4, posts 68), state 10 the palette and sky buffer the menus draw (action 7);
# state 8 asks for sound; state 1 is the main menu.
state(20, timeout=1)
key(20, TIMEOUT, group((20, 0, 68), (0, 0, 19)))
state(68, enter=64)                                       # language list
handled(68, (UP, 67), (LEFT, 67), (DOWN, 66), (RIGHT, 66))
key(68, 6, 19, 65)
key(68, 8, EXIT)
state(19, repaint=1, effect=1, leave=63)                  # logo
key(19, LOADED, 3)
state(3, tick=4, repaint=1)                               # loading notice
key(3, STEP_DONE, 10)
state(10, tick=7, repaint=1)
key(10, STEP_DONE, 8)
key(8, 3, 1, 17)                                          # sound prompt: on / off
key(8, 4, 1, 18)
state(1, enter=48, once=15)                               # main menu: link properties, title music
key(1, 6, SELECTED)
key(1, 10, 61)
key(1, 22, 2)                                             # play: choose the mode, then the board
key(1, 23, 7)                                             # options
key(1, 24, 30)                                            # help
key(1, 26, 6)                                             # about
key(1, 27, 61)                                            # exit prompt
key(1, 30, 69, cond=5)                                    # more games, when the JAD enables it
key(61, 3, EXIT)
key(61, 4, BACK)
# Options: volume row 25 (LEFT/RIGHT per tick, select toggles sound), 28 asks to reset progress.
state(7, tick=2)
key(7, 6, SELECTED)
key(7, 8, BACK)
key(7, 25, HANDLED, 1)
key(7, 28, 58)
key(7, 29, cond=129)                                      # hidden: nothing in the code says what it does
key(58, 3, BACK, 8)
key(58, 4, BACK)
# Text boxes (entry slot 0, label = the state's mode string): help 30, about 6, link status 69
# (entering it launches the link, action 9).
for s in (30, 6, 69):
    state(s, type=1, enter=9 if s == 69 else 0)
    handled(s, (UP, 0), (DOWN, 0))
key(30, KEY, BACK)
key(6, 0, BACK, cond=3)
key(6, 8, BACK)
key(69, 0, BACK, 15)
# Board: tables and sky (5), records, tiles and palette (6), then the 3x3 board (54); its back
# key names the main menu, since the return target of 54 is the loading state.
state(5, tick=5, repaint=1)
key(5, STEP_DONE, 9)
state(9, tick=6, repaint=1)
key(9, STEP_DONE, 54)
state(54, tick=50, repaint=1)
handled(54, (LEFT, 51), (RIGHT, 52), (UP, 53), (DOWN, 54))
key(54, 8, 44)
# Board list 63: the three boards (commands 39-41, labels = the board captions 79-81); the
# selected row is the board (action 56), then the board loaders 5 and 9.
key(63, 6, SELECTED)
key(63, 8, BACK)
for b in range(3):
    key(63, 39 + b, 5, 56)
# Board menu 44 (BACK on the board): board grade 52, overall rank 53, another board 63, main
# menu 1, options 7; item 34 stays hidden until something uses it (condition 1 negated).
key(44, 6, SELECTED)
key(44, 8, 54)
key(44, 42, 52)
key(44, 43, 53)
key(44, 44, 63)
key(44, 45, 1)
key(44, 23, 7)
key(44, 34, 31)                                           # replay of the stored run
for s in (52, 53):                                        # grade and rank texts
    state(s, type=1)
    handled(s, (UP, 0), (DOWN, 0))
    key(s, 0, BACK, cond=3)
    key(s, 9, BACK)
# Starting a cell (FIRE on the board): a locked cell shows alert 64, a mode-1 cell that already
# has its result alert 21 (condition 7 negated); both go back on any key or after 2 s.
key(54, 6, group((6, 0, 64), (7 | 128, 0, 21), (0, 0, 22)))
for s in (64, 21):
    state(s, timeout=2000)
    key(s, KEY, BACK)
    key(s, TIMEOUT, BACK)
# Scene loading: 22 loads the tables, the sky and the scene's graphics (applyLayout; leaving it
# copies the cursor into the level index); 14 parses the scene file (loadLevel), counts the run
# afresh (resetCounters2) and, leaving, resets the run (resetState).
state(22, tick=5, leave=5, repaint=1)
key(22, STEP_DONE, 14)
state(14, enter=19, once=45, leave=20, repaint=1, timeout=1)
key(14, TIMEOUT, 13)
# Clapper and preview: 13 slides the clapper panel in (tickUp posts 68); 12 is the scene preview,
# the camera easing to each described prop (checkCheckpoint posts 68) with its description in the
# entry; FIRE goes on to the next prop and the right key skips the rest. Back at the start prop
# (condition 10) the clapper holds 2.5 s (27: startGame2 starts the scene music, stepStateMachine
# holds, slides out and posts 68), then the run starts.
state(13, enter=23, tick=24, repaint=1)
key(13, STEP_DONE, 12, 27)
state(12, type=1, tick=28, repaint=1)
PREVIEW_NEXT = group((10, 0, 27), (0, 27, 12))
key(12, STEP_DONE, PREVIEW_NEXT)
key(12, 11, PREVIEW_NEXT)
key(12, 13, 27)
state(27, type=1, enter=3, tick=21, repaint=1)
key(27, STEP_DONE, 56)
# Live play 56: recording on while it runs, one physics frame per tick (updateGameFrame). The run
# ends with 66 (cleared) or 64 (failed): the result is stored (action 55) and the frozen scene
# shows with the score (46 cleared, 40 failed) until FIRE or the right key opens the results 51;
# from there the board loader 9 saves the record and redraws the tiles (action 49) for the board.
state(56, enter=31, tick=36, leave=32, repaint=1)
handled(56, (UP, 0), (DOWN, 0), (LEFT, 0), (RIGHT, 0))
key(56, 66, 46, 55)
key(56, 64, 40, 55)
state(46, enter=14, repaint=1)                            # cleared: track 4 (requestStateFour)
key(46, 18, 51)
key(46, 9, 51)
state(40, enter=13, repaint=1)                            # failed: track 5 (requestStateFive)
key(40, 19, 51)
key(40, 9, 51)
state(51, type=1)
handled(51, (UP, 0), (DOWN, 0))
key(51, 0, 45, 49, cond=3)
key(51, 9, 45, 49)


# Stunt mode and replay (issue 9). Play opens the game-mode list 2 (a value list of the four modes,
# labels 94-97, cursor bitmapScale); choosing a row makes it the mode of the runs (action 57
# selectMode), then the board list 63. Mode 1 is the stunt mode (challenges, rival, helicopter).
state(2, type=2)
key(2, 6, 63, 57)
key(2, 8, BACK)
# A run's inputs are recorded in 56 (actions 31/32). Leaving the results, 45 keeps them: settings and
# replay record are saved (handleResume, tasks 1 and 4), then the board loader 9 as before.
state(45, tick=41, repaint=1)
key(45, STEP_DONE, 9)
# Board menu item 34: 31 loads the stored replay (handleOptions, task 8: steps, board, cell, mode);
# with no steps stored it goes back. 32 loads the scene's tables and sky (applyLayout; saveCounters
# keeps the achievements shown in the results) and, leaving, rebuilds the scene (resetRun). 57 plays
# the steps through the same physics (updateFrame2, achievements counted afresh by resetCounters2)
# until command 67, then restores the achievements and returns to the board; the run's own end
# commands (64/66) replay too and are only taken.
state(31, tick=44, repaint=1)
key(31, STEP_DONE, group((11, 0, 32), (0, 0, 44)))
state(32, tick=5, enter=46, leave=33, repaint=1)
key(32, STEP_DONE, 57)
state(57, enter=45, tick=35, leave=34, repaint=1)
handled(57, (64, 0), (66, 0))
key(57, 67, 9, 47)


def state_tables():
    t0 = [list(STATES.get(s, (0, 255 << 8, 0))) for s in range(70)]
    t1 = [[CMD_SLOT[c]] for c in range(70)]
    t2, t3 = [], []
    for rows in GROUPS:
        t2.append([len(t3)])
        t3 += [[c | a << 8 | t << 16] for c, a, t in rows]
    t4 = [[s & 0xFFFF | c << 16, c2 | a << 8 | t << 16] for s, c, c2, a, t in KEYS]
    return [([4, 4, 4], t0), ([1], t1), ([1], t2), ([4], t3), ([4, 4], t4)]


# ---------------------------------------------------------------- game data (/db tables 5-14)
def game_tables():
    t5 = [[-1]] * 183            # strings: load mask, -1 = every mask bit
    t6 = [[-1]] * 84             # sprite objects
    t7 = [[-1]] * 6              # audio slots
    # Per board, per cell: scene id (load bit 256 << id, music slot 1 + id), target score (mode 1,
    # and the gold medal of mode 2), silver and bronze targets of mode 2.
    stages = [[[board, t, t * 7 // 10, t * 4 // 10] for t in [500 + 250 * cell for cell in range(9)]]
              for board in range(3)]
    # Per board 15 colours: sky top, sky, horizon, cloud shade, cloud light, hill layers 1-5 fill,
    # layers 1-5 edge; columns = shade for cell rows 0-2, 3-5, 6-8 (each darker).
    pal = [[0x2255AA, 0x5588CC, 0xBBDDFF, 0x8899AA, 0xFFFFFF, 0x99BB77, 0x77AA55, 0x558833, 0x447722, 0x336611,
            0xBBDD99, 0x99CC77, 0x77AA55, 0x669944, 0x558833],
           [0x223344, 0x445566, 0x8899AA, 0x556677, 0xAABBCC, 0x667766, 0x556655, 0x445544, 0x334433, 0x223322,
            0x889988, 0x778877, 0x667766, 0x556655, 0x445544],
           [0x6688BB, 0x99AACC, 0xDDEEFF, 0xAABBCC, 0xFFFFFF, 0xDDDDEE, 0xCCCCDD, 0xBBBBCC, 0xAAAABB, 0x9999AA,
            0xFFFFFF, 0xEEEEFF, 0xDDDDEE, 0xCCCCDD, 0xBBBBCC]]

    def shade(c, k):
        return sum(((c >> s & 255) * (4 - k) // 4) << s for s in (0, 8, 16))
    colours = [[[shade(c, k) for k in range(3)] for c in p] for p in pal]
    return ([([1], t5), ([1], t6), ([1], t7)] + [([1, 2, 2, 2], s) for s in stages]
            + [([4, 4, 4], c) for c in colours] + [([1], [])])


def db():
    out = bytearray(b'\0\0\0')
    tables = state_tables() + game_tables()
    out.append(len(tables))
    for widths, rows in tables:
        out += bytes([len(widths)]) + bytes(widths) + u16(len(rows))
        for row in rows:
            for v, w in zip(row, widths):
                out += be(v, w)
    assert len(out) <= 22358
    return bytes(out)


# ---------------------------------------------------------------- sprite objects (/outfits, /images)
# Anchors: 0 top-left, 3 centre, 17 top-centre, 33 bottom-centre, 40 bottom-right.
OBJECTS = {}      # id -> (width, height, anchor, colour); colour None = widget with no frames


def obj(ids, w, h, anchor, colour):
    for i in ids:
        OBJECTS[i] = (w, h, anchor, colour)


obj([0], 200, 60, 3, 0xE0A030)          # title picture above the main menu (drawCenteredText)
obj([1], 7, 10, 0, 0xFFFFFF)            # font 0 glyph sheet
obj([2], 5, 8, 0, 0xFFFFFF)             # font 1 glyph sheet
obj([3], 7, 3, 0, 0xFFFFFF)             # font 0 accents
obj([4], 5, 3, 0, 0xFFFFFF)             # font 1 accents
obj([5], 13, 170, 0, 0xFFFF66)          # score digit strip, 17 px per digit
obj([6, 7], 14, 14, 0, None)            # list icon box (drawWidget types 6, 7)
obj([8, 9], 40, 14, 0, None)            # volume bars (types 8, 9)
obj([10], 120, 100, 40, 0x806040)       # picture in the corner of menu screens (drawOverlay2)
obj([11], 10, 10, 3, 0xFFCC00)          # list cursor
obj([12], 12, 14, 3, 0x33CC33)          # board badge: lock, fail, pass; result dots
obj([13], 24, 24, 17, 0xFF3333)         # lost-prop mark above the car
obj([14], 52, 52, 3, 0xFFE000)          # board cursor
obj([15], 36, 8, 0, None)               # damage bar (type 15)
obj([16], 16, 16, 3, 0x222222)          # wheel
obj([17, 18, 19], 12, 12, 3, 0xCC2222)  # vehicle bodies of types 0, 1, 2
obj([20], 10, 10, 3, 0xFFCC99)          # rider
obj([21], 8, 8, 0, 0xFF8800)            # spark
obj([22], 8, 8, 3, 0x4444FF)            # extra part of body 18
obj([23], 80, 100, 40, 0x333333)        # clapperboard
obj([24], 16, 8, 0, 0xEEEEEE)           # clapper stripe
obj([25], 11, 8, 0, 0xEEEEEE)           # clapper top
obj([26], 10, 17, 0, 0x33AAFF)          # nitro bar segment
obj([27, 28], 22, 22, 3, 0xAA7733)      # props: box, crate
obj([29], 22, 22, 3, 0xAADDFF)          # glass
obj([30], 22, 22, 3, 0x777777)
obj([31, 32], 22, 22, 3, 0x33AAFF)      # nitro cans
obj([33], 22, 22, 3, 0xFF4400)          # explosion
obj([34], 20, 22, 17, 0xCCCC00)         # ladder end
obj([35], 19, 19, 17, 0x333333)         # challenge icon
obj([36], 28, 22, 0, 0x336688)          # water tile
for theme, c in enumerate((0x669933, 0x556644, 0xEEEEFF)):
    obj([37 + 4 * theme + t for t in (0, 1)], 28, 22, 0, c)   # ground tiles, types 0-1 (4)
    obj([37 + 4 * theme + t for t in (2, 3)], 28, 44, 0, c)   # types 2-3 (5, 6), filled lower
obj(range(49, 59), 22, 22, 33, 0x447722)                     # decorations
obj(range(59, 82), 24, 12, 33, 0x335522)                     # hill tops and scenery
obj([63, 64, 65] + list(range(74, 82)), 16, 24, 33, 0x335522)
obj([82, 83], 8, 8, 0, 0x808080)                             # not drawn


def outfits_and_images():
    out = bytearray(b'\0\0\0') + u16(84)
    images = []
    for i in range(84):
        w, h, anchor, colour = OBJECTS[i]
        # 7-byte block: anchor, ticks per frame, dx, dy, cell width, cell height, frame count;
        # then the object's image indices.
        out += u16(i) + u16(7) + bytes([anchor, 1, 0, 0, w, h, colour is not None])
        if colour is None:
            out += u16(0)
        else:
            out += u16(1) + u16(len(images))
            images.append((w, h, colour))
    out += u16(len(images))      # palettes: transparent entry 0, the colour at 1
    for w, h, c in images:
        out += u16(2) + b'\0\0\0' + be(c, 3)
    out += u16(len(images))      # per image: palette, transform, group
    for n in range(len(images)):
        out += u16(n) + b'\0' + u16(n)
    img = bytearray(b'\0' * 5)   # one type-2 record per group: w, h, palette indices
    for w, h, c in images:
        assert 93 + 6 + w * h + h <= 22358
        img += b'\2' + u16(w) + u16(h) + b'\1' * (w * h)
    return bytes(out), bytes(img)


# ---------------------------------------------------------------- fonts (/fnt)
def fnt():
    table = b'\0' * 223           # chars 33..255 -> frame 0 of the glyph sheet (a filled cell)
    fonts = []
    for glyphs, accents in ((1, 3), (2, 4)):
        w = OBJECTS[glyphs][0]
        # type 1 (bitmap), advance = cell + 1 px gap, blank width, y offset, baseline extra,
        # line-height extra, accent offset, glyph object, accents off, accent object,
        # not proportional, glyph table 0.
        fonts.append(bytes([1, w + 1, w, 0, 1, 2, 0, glyphs, 0, accents, 0, 0]))
    out = b'\0\0\0\1' + u16(len(table)) + table + bytes([len(fonts)])
    return out + b''.join(u16(len(f)) + f for f in fonts)


# ---------------------------------------------------------------- strings (/en /de /es /fr /it)
# Arguments the code substitutes with replaceArgument ("{0}"): 93 version, 121/122 challenge
# distance, 180 score still missing.
ARGS = {93: ' {0}', 121: ' {0}', 122: ' {0}', 180: ' {0}'}
# The help (7) and about (93) texts fill three pages of their text boxes: lines ('|') that
# name the index and the line.
ARGS[7] = ''.join('|#7.%d' % n for n in range(1, 60))
ARGS[93] += ''.join('|#93.%d' % n for n in range(1, 60))


def strings():
    out = bytearray(b'\0\0\0') + u16(183)
    for i in range(183):
        s = ('#%d' % i + ARGS.get(i, '')).encode('utf-8')
        out += u16(i) + u16(len(s) + 2) + u16(len(s)) + s
    return bytes(out)


# ---------------------------------------------------------------- music (/audio)
MIDI = (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
        + b'MTrk' + struct.pack('>I', 12) + bytes([0, 0x90, 60, 64, 96, 0x80, 60, 0, 0, 0xFF, 0x2F, 0]))


def audio():
    out = bytearray(b'\0\0\0\6')
    # Slot 0 title music and 1-3 scene music loop; 4 and 5 play once.
    for slot in range(6):
        loop = slot < 4
        out += bytes([1, loop, loop, 0xFF]) + u16(len(MIDI)) + MIDI
    return bytes(out)


# ---------------------------------------------------------------- logo frames
def png(w, h, rgb):
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    rows = (b'\0' + be(rgb, 3) * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


def main():
    os.makedirs(OUT, exist_ok=True)
    write('db', db())
    write('fnt', fnt())
    outfits, images = outfits_and_images()
    write('outfits', outfits)
    write('images', images)
    for lang in 'en,de,es,fr,it'.split(','):
        write(lang, strings())
    write('audio', audio())
    write('logo.png', png(160, 120, 0x3366AA))
    write('logo.png2', png(160, 120, 0xAA6633))


if __name__ == '__main__':
    main()
