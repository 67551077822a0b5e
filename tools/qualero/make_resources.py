#!/usr/bin/env python3
"""Writes the binary resources of qualero.Main into src/main/resources/qualero: db, fnt, outfits,
images, audio, the string files and the two splash images. All art is blank placeholder (one plain
colour per image), all text a placeholder naming its page. Run: python3 tools/qualero/make_resources.py
Byte layouts follow the reading code (loadTables, loadFonts, loadSpriteTables, loadNextImage,
loadClipTable, loadPageIndex/readPageStep, loadSplashImages)."""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', '..', 'src', 'main', 'resources', 'qualero')
HEAD = b'\0\0\0'  # every file but the splash images starts with 3 skipped bytes
u8, u16 = (lambda v: struct.pack('>B', v & 255)), (lambda v: struct.pack('>H', v & 65535))


def png(w, h, rgb):
    """A 1-bit indexed PNG of one colour, PLTE right after IHDR."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    rows = (b'\0' + b'\0' * ((w + 7) // 8)) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 1, 3, 0, 0, 0))
            + chunk(b'PLTE', rgb.to_bytes(3, 'big')) + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


# ---- sprites: (ids, width, height, anchor, colour, where the code lays them out) --------------------------
PAINT = [0xCC2222, 0x2244CC, 0xDDCC22, 0x22AA44, 0xEEEEEE]  # table 15, also the car and texture colours
SPRITES = [
    ([0], 6, 9, 20, 0xFFFFFF, 'font 0 glyph cell (HUD, soft keys)'),
    ([1], 5, 7, 20, 0xFFFFFF, 'font 1 glyph cell (labels, loading caption)'),
    ([2], 7, 11, 20, 0xFFFFFF, 'font 2 glyph cell (titles, header rect height 15)'),
    ([6], 24, 22, 3, 0xFFCC00, 'drawHeader: centred at (12,11) in rect 24x23'),
    ([7], 14, 9, 20, 0x555555, 'drawRaceHud: empty boost slot, 14 px pitch, rect height 9'),
    ([8], 14, 9, 20, 0x33CCFF, 'drawRaceHud: filled boost slot'),
    ([9], 9, 11, 36, 0xFFFFFF, 'gauge row end mark in rect 9x11, bottom left'),
    ([13], 16, 8, 33, 0xFFFFFF, 'list marker at bottom centre'),
    ([14], 120, 60, 3, 0xCC3333, 'paintSplash: centred at (120,160)'),
    ([15], 16, 8, 17, 0xFFFFFF, 'list marker at top centre'),
    (list(range(16, 58)), 32, 32, 20, None, 'ground cells drawCell/drawCellShape, 32 px grid'),
    ([59], 40, 40, 20, 0x8A8A8A, 'wall top, 40 px layer'),
    ([60], 48, 48, 20, 0x9A9A9A, 'wall top, 48 px layer'),
    (list(range(61, 81)), 20, 20, 3, None, 'cars: model*5+paint, centred on the car'),
    ([81, 82, 83], 20, 20, 3, 0xE0E0E0, 'special and parked cars (classes 9-11), centred'),
    (list(range(84, 91)), 16, 16, 3, 0xFFAA33, 'Cell effects 13-19 (debris, bump, boost), centred'),
    (list(range(92, 99)), 24, 24, 3, 0xC08040, 'obstacles 13-19 at the cell centre'),
    (list(range(99, 119)), 32, 32, 20, None, 'garage paint textures slot*5+paint (power of two)'),
    (list(range(120, 130)), 16, 16, 3, 0x40A040, 'decor on overlay cells 51-60'),
    (list(range(130, 136)), 8, 8, 3, 0x999999, 'debris along wall edges'),
    ([136], 16, 16, 20, 0xFFFF99, 'drawBeam: 16 px segments'),
    ([137], 6, 6, 3, 0xFFFFCC, 'lamp group 0'), ([138], 6, 6, 3, 0xFFFFFF, 'lamp group 1'),
    ([139], 6, 6, 3, 0xFF3333, 'lamp group 2 (brake lights)'),
    ([140], 12, 12, 3, 0xFFFFFF, 'tile icon'), ([141], 12, 12, 3, 0xFFFF00, 'direction icon, highlighted'),
    ([142], 12, 12, 3, 0x888800, 'direction icon'),
    ([143], 32, 32, 3, 0x33AA33, 'garage actor, centred'),
    ([144], 24, 24, 3, 0xDDDDDD, 'Cell checkpoint cards, inside the 32 px ring'),
    ([145], 16, 10, 3, 0xFFFF66, 'Cell score popups'),
    ([146], 48, 48, 24, 0xFFFF00, 'countdown at the top right of the race view'),
    ([147], 4, 4, 20, 0x999999, 'ground specks'),
]
DELAY = {i: 0x9E for i in range(84, 91)}  # 300 ms (bit 7: tens): an effect lives one run of its animation
GROUND = {16: 0x3C7A3C, 17: 0x346A34, 18: 0x505050, 19: 0x484848, 22: 0x2050A0, 23: 0x1C4890}


def sprite_colour(i, colour):
    if colour is not None:
        return colour
    if 61 <= i <= 80:
        return PAINT[(i - 61) % 5]
    if 99 <= i <= 118:
        return PAINT[(i - 99) % 5]
    return GROUND.get(i, 0x6E6E6E if i % 2 == 0 else 0x626262)


def write_sprites():
    images, index, records = [], {}, []
    for ids, w, h, anchor, colour, _ in SPRITES:
        for i in ids:
            key = (w, h, sprite_colour(i, colour))
            if key not in index:
                index[key] = len(images)
                images.append(key)
            # definition: anchor, delay (0: frame 0 always), dx, dy, cell w/h 0 (whole image), frame count
            records.append(u16(i) + u16(7) + bytes([anchor, DELAY.get(i, 0), 0, 0, 0, 0, 0]) + u16(1) + u16(index[key]))
    # no palettes; image headers: [2] palette 0 (raw PNG), [3-4] block key = own block
    outfits = HEAD + u16(len(records)) + b''.join(records) + u16(0) + u16(len(images))
    outfits += b''.join(b'\0\0\0' + u16(n) for n in range(len(images)))
    blocks = b''.join(b'\0' + u16(len(p)) + p for p in (png(*k) for k in images))
    put('outfits', outfits)
    put('images', b'\0' * 5 + blocks)


def write_fonts():
    glyphs = bytes([0] * 223 + [255] * 223)  # every char 33..255 is frame 0; no shadow glyphs
    fonts = []
    for sprite, pitch, space in ((0, 7, 4), (1, 6, 3), (2, 8, 4)):
        # type 1 bitmap, pitch, width of chars < 33, y offset, ascent and descent extra, shadow dy,
        # glyph sprite, has shadow, shadow sprite, per-char widths, glyph map
        fonts.append(bytes([1, pitch, space, 0, 0, 0, 0, sprite, 0, sprite, 0, 0]))
    put('fnt', HEAD + u8(1) + u16(len(glyphs)) + glyphs + u8(3) + b''.join(u16(len(f)) + f for f in fonts))


# ---- strings: pages 0..227, "#<page>" plus the tokens the code substitutes -------------------------------
TOKENS = {140: 3, 145: 6, 146: 2, 149: 2, 155: 2, 157: 2, 158: 2}
TOKENS.update({p: 1 for p in [98, 99, 100, 101, 102, 141, 142, 143, 147, 150, 151, 152, 153, 154]})
ONLY_1 = list(range(126, 140)) + [156, 159]  # these templates get token 1 only
LINES = {178: 60, 179: 30}  # help and about: numbered placeholder lines ('|' breaks), so the box pages them


def page_text(n):
    if n in LINES:
        return '|'.join('#%d.%d' % (n, i + 1) for i in range(LINES[n]))
    if n in ONLY_1:
        return '#%d {1}' % n
    return ' '.join(['#%d' % n] + ['{%d}' % k for k in range(TOKENS.get(n, 0))])


def write_strings():
    body = b''
    for n in range(228):
        utf = page_text(n).encode('utf-8')
        body += u16(n) + u16(2 + len(utf)) + u16(len(utf)) + utf
    for lang in ('en', 'de', 'es', 'fr', 'it'):
        put(lang, HEAD + u16(228) + body)


def write_audio():
    track = bytes([0, 0x90, 60, 64, 0x60, 0x80, 60, 0, 0, 0xFF, 0x2F, 0])  # one note, end of track
    midi = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track
    # per slot: present, cached, flags (bit 0 repeating), parent -1 = own data, then the data
    put('audio', HEAD + u8(11) + (b'\1\0\0\xff' + u16(len(midi)) + midi) * 11)


def write_splash():
    put('splash.png', png(120, 120, 0x203060))
    put('splash.png2', png(120, 120, 0x602030))


def write_models():
    """The garage's 3D cars /qualero/car<slot>.m3g: the M3G file identifier alone, a blank model (the stand-in
    Loader in stubs/ reads nothing and gives the groups loadCarModel looks up by user id)."""
    for slot in range(4):
        put('car%d.m3g' % slot, bytes([0xAB]) + b'JSR184' + bytes([0xBB, 0x0D, 0x0A, 0x1A, 0x0A]))


# ---- db ---------------------------------------------------------------------------------------------------
def table(widths, rows):
    out = u8(len(widths)) + bytes(widths) + u16(len(rows))
    for row in rows:
        for w, v in zip(widths, row):
            out += (v & (1 << 8 * w) - 1).to_bytes(w, 'big')
    return out


def col(values, width=4):
    return table([width], [[v] for v in values])


# ---- scene machine (tables 0-4), numbers as the dispatchers in Main.java give them ---------------------
# codes: -1 UP, -2 LEFT, -5 RIGHT, -6 DOWN, -8 FIRE (unmapped), 49 timeout, 51 worker done, 60 startup done
# results: 0 unhandled, -1 exit, -2 run the selected list item, -3 handled, -4 back, >=103 DEFERRED[r-103]
# soft-key slot of a command (table 1): 0 left, 5 left and FIRE, 1 right, 3 right fallback, 2 list entry
SLOT = {0: 5, 1: 5, 2: 5, 3: 1, 4: 5, 5: 0, 6: 1, 7: 5, 8: 1, 9: 5, 10: 5, 11: 1, 12: 1, 13: 1, 14: 5, 47: 5, 48: 1}
SLOT.update({c: 2 for c in range(15, 43)})  # 15-42 are list entries
LOADING = 2  # wait screen with the loading bar and its caption (paintHudWaiting)
TEXT, DIALOG = 0, 3  # Board slots: 0 the big text box, 3 the middle box
# scene: once, enter, leave, frame = actions; repaint; worker task; timeout ms; panel = (kind, slot, text id)
# panel kind 1 = Board text (text id t > 0 shows page 65 + t), kind 2 = value list
SCENES = {
    101: dict(timeout=1),                                   # boot: times out at once
    102: dict(enter=64),                                    # language list
    95: dict(leave=63, repaint=1, task=3),                  # splash; task 3 loads fonts, sprites, texts, save
    LOADING: dict(once=1, enter=7, frame=10, repaint=1),    # initGame; load the menu groups (worker 14 posts 51)
    # music: the main menu plays the title clip (action 28), the menus it opens action 27: the menu clip, or the
    # results clip after a race that was won or lost (hasResults); only clips the loading has read can play
    6: dict(enter=28, repaint=1),                           # main menu
    7: dict(enter=27, frame=5, repaint=1),                  # options: LEFT/RIGHT on the volume row
    8: dict(panel=(1, DIALOG, 1)),                          # exit? (page 66)
    13: dict(panel=(1, DIALOG, 2)),                         # clear best times? (page 67)
    22: dict(panel=(1, DIALOG, 3)),                         # clear all progress? (page 68)
    44: dict(enter=27, repaint=1),                          # career: new, continue
    21: dict(panel=(1, TEXT, 113)),                         # help text (page 178); 54 is a career text (getStringValue)
    55: dict(panel=(1, TEXT, 114)),                         # about text (page 179)
    79: dict(panel=(2, 0, 0)), 84: dict(enter=27, panel=(2, 0, 0)), 96: dict(panel=(2, 0, 0)),  # quick race lists
    87: dict(enter=27, repaint=1),                          # help and about
}
ROWS = [  # scene, code, condition, action, result
    (101, 49, 0, 0, 103),
    (102, -1, 0, 67, -3), (102, -6, 0, 66, -3), (102, 47, 0, 65, 95), (102, 48, 0, 0, -1),
    (95, 60, 0, 0, LOADING),
    (LOADING, 51, 0, 0, 6),
    (6, 4, 0, 0, -2), (6, 15, 0, 0, 44), (6, 16, 0, 0, 84), (6, 17, 0, 0, 7), (6, 18, 0, 0, 87), (6, 666, 0, 0, -3),
    (6, 42, 0, 0, 8),
    (8, 2, 0, 0, -1), (8, 3, 0, 0, -4),
    (7, 4, 0, 0, -2), (7, 6, 0, 0, -4), (7, 37, 0, 3, -3), (7, 38, 0, 4, -3), (7, 40, 0, 0, 13), (7, 41, 0, 0, 22),
    (13, 2, 0, 15, -3), (13, 3, 0, 0, -4), (13, 51, 0, 0, -4),   # task 5 clears best times, saves, posts 51
    (22, 2, 0, 17, -3), (22, 3, 0, 0, -4), (22, 51, 0, 0, -4),   # task 8 clears all progress, saves, posts 51
    (87, 4, 0, 0, -2), (87, 6, 0, 0, -4), (87, 19, 0, 0, 21), (87, 20, 0, 0, 55),
    (21, 7, 0, 0, -4), (55, 0, 0, 0, -4),   # the box offers command 1 (next page) until its last page
    (44, 4, 0, 0, -2), (44, 6, 0, 0, -4),                        # new and continue: the career block below
]
DEFERRED = [
    [(25, 0, 102), (0, 65, 95)],  # 103: no saved language -> language list, else set it and go on
]

# ---- quick race (issue 11): modes 84 -> mode text 43 -> tracks 79 -> cars 96 -> loading 12 (task 6 performTurn
# loads the map and starts the stage, posts 51) -> countdown 49 (3 s) -> race 42 (action 21 per frame; command 12
# the mini map 100, which stops the game clock while shown; command 5 gives up: action 62 loseRound, the result
# says not completed) -> race over 52 -> finishing 50 (action 22 per frame,
# after 1.5 s code 53 for a quick race) -> unlock the track's reward (condition 6, action 57) -> a best time is
# stored and saved (condition 3, action 16: task 7 posts 51 from the wait screen 57) -> result 69 -> main menu
RACE_START, COUNTDOWN, RACE, FINISHING, SAVING, RESULT, MINIMAP = 12, 49, 42, 50, 57, 69, 100
SCENES.update({
    43: dict(panel=(1, 2, 0)),                              # mode description (modeDescription)
    RACE_START: dict(repaint=1, task=6),
    COUNTDOWN: dict(repaint=1, timeout=3000),
    RACE: dict(frame=21, repaint=1),
    MINIMAP: dict(enter=23, leave=24, repaint=1),
    FINISHING: dict(frame=22, repaint=1),
    SAVING: dict(repaint=1),
    RESULT: dict(enter=27, panel=(1, 2, 0), repaint=1),     # resultText: time and best, or not completed
})
QUICK_RESULT = 103 + len(DEFERRED)
DEFERRED += [[(6, 57, QUICK_RESULT + 1), (0, 0, QUICK_RESULT + 1)],  # unlock the reward track and car
             [(3, 16, SAVING), (0, 0, RESULT)]]                      # store and save a best time
ROWS += [
    (84, 4, 0, 0, 43), (84, 6, 0, 0, -4), (43, 1, 0, 0, 79), (43, 13, 0, 0, -4),
    (79, 4, 0, 0, 96), (79, 6, 0, 0, -4), (96, 4, 0, 0, RACE_START), (96, 6, 0, 0, -4),
    (RACE_START, 51, 0, 0, COUNTDOWN), (COUNTDOWN, 49, 0, 0, RACE),
    (RACE, 52, 0, 0, FINISHING), (RACE, 12, 0, 0, MINIMAP), (MINIMAP, 50, 0, 0, -4), (RACE, 5, 0, 62, RESULT),
    (FINISHING, 53, 0, 0, QUICK_RESULT), (SAVING, 51, 0, 0, RESULT), (RESULT, 6, 0, 0, 6),
]

# ---- career (issue 12): career menu 44: new (21, action 47: task 10 resets the career) or continue (22, shown
# with a saved career, action 48: task 9) -> wait 14 -> map 16 (enter 26 takes the actors off, task 12 stopAll
# loads the map, places the actors, posts 51) -> the goal dialog 92 once the score passes the top rival (condition 7,
# action 56 marks it shown), else free drive 42 (action 21 per frame, the HUD shows score and money). Driving into
# an actor raises 57 (rivals 0-4), 56 (offer givers 5-7) or 55 (the garage cell). Rival 34: the name and rating
# above commands 23 (race for money), 24 (for his car: condition 22, action 44 loadPlayerPick) and 25 (the ranks,
# 38). The bet 75 (action 41 initPlayerStats before the rival menu) if the rival is willing (condition 18), else
# his answer 77. Accepted: too little money 36; doubled (78, action 42) while condition 20 and 19 allow; the bet
# is paid in (action 43 settleBet) before the race. Pink slip 83 needs a second car (condition 21, else 37).
# Offer 32 (action 61 initLevel: track, opponents, prize). The race: wait 25 (task 6 performTurn saves, loads the
# map, starts the stage; its 51 runs action 26: the actors stay off the map while racing) -> countdown 49 -> 42 ->
# 52 -> finishing 50 -> 58 first / 59 other (the money and score counted up) -> the pink slip won 93 (drive it:
# action 45) or lost 94 (action 46) -> map 16. Garage 68 (wait 18: enter action 40 turns the 3D view on, task 13
# resetCar loads /qualero/car<slot>.m3g; action 37 per frame turns it with LEFT/RIGHT or 4/6): cars 70 (action
# 35), buy 76 -> price 33 (condition 14, action 32), sell 35 (condition 15, action 31), paint 72 -> price 71
# (condition 16, action 33), upgrade 74 (condition 13, action 34), the ranks 54, save (action 49: task 11, wait
# 20), leave (39, action 36). Each change reloads the 3D car (action 60). Free drive's command 5 asks 45 to quit:
# wait 23 (action 11: task 4 quitRace saves) -> main menu.
CAREER_WAIT, MAP, GARAGE_WAIT, GARAGE_SAVE, QUIT_WAIT, RACE_WAIT = 14, 16, 18, 20, 23, 25
SCENES.update({
    CAREER_WAIT: dict(repaint=1), MAP: dict(enter=26, task=12, repaint=1), GARAGE_WAIT: dict(enter=40, task=13, repaint=1),
    GARAGE_SAVE: dict(repaint=1), QUIT_WAIT: dict(enter=11, leave=26, repaint=1), RACE_WAIT: dict(repaint=1, task=6),
    32: dict(panel=(1, DIALOG, 0)), 33: dict(panel=(1, DIALOG, 0)), 35: dict(panel=(1, DIALOG, 0)),  # offer, buy, sell
    34: dict(repaint=1), 38: dict(panel=(1, 2, 0)), 75: dict(panel=(1, 2, 0)), 77: dict(panel=(1, 2, 0)),  # rival
    36: dict(panel=(1, 2, 4)), 37: dict(panel=(1, 2, 5)), 78: dict(panel=(1, 2, 6)), 83: dict(panel=(1, 2, 7)),
    58: dict(enter=27, repaint=1), 59: dict(enter=27, repaint=1, timeout=5000),  # results: action 27 (music above)
    93: dict(panel=(1, 2, 8)), 94: dict(panel=(1, 2, 9)),
    92: dict(panel=(1, DIALOG, 10)), 45: dict(panel=(1, DIALOG, 11)),         # goal, quit? (pages 65 + text id)
    68: dict(frame=37, repaint=1), 54: dict(panel=(1, TEXT, 0), repaint=1), 71: dict(panel=(1, DIALOG, 0)),
    70: dict(panel=(2, 0, 0)), 72: dict(panel=(2, 0, 0)), 74: dict(panel=(2, 0, 0)), 76: dict(panel=(2, 0, 0)),
})
for s in (32, 34, 36, 37, 38, 75, 77, 78, 83):  # the offer, the rival and his answers stop the game clock while shown
    SCENES[s].update(enter=23, leave=24)          # (as the mini map), so isTimedOut's 1.5 s grace counts driving only
D_GOAL, D_BET, D_ACCEPT, D_DOUBLE, D_PINK, D_AFTER, D_GARAGE, D_GIVE_UP = range(103 + len(DEFERRED), 111 + len(DEFERRED))
DEFERRED += [
    [(7, 0, 92), (0, 0, RACE)],                          # the goal, else free drive
    [(18, 0, 75), (0, 0, 77)],                           # a willing rival bets, else he says why not
    [(0x80 | 23, 0, 36), (20, 0, D_DOUBLE), (0, 43, RACE_WAIT)],
    [(19, 0, 78), (0, 43, RACE_WAIT)],
    [(21, 43, RACE_WAIT), (0, 0, 37)],
    [(24, 0, 93), (8, 46, 94), (0, 0, MAP)],
    [(0, 60, 68)],                                       # the 3D car shows the change
    [(9, 0, 45), (11, 62, 59), (0, 62, RESULT)],         # command 5: quit the career; give up a race
]
ROWS[ROWS.index((RACE, 5, 0, 62, RESULT))] = (RACE, 5, 0, 0, D_GIVE_UP)
ROWS += [
    (44, 21, 0, 47, CAREER_WAIT), (44, 22, 5, 48, CAREER_WAIT), (CAREER_WAIT, 51, 0, 0, MAP), (MAP, 51, 0, 0, D_GOAL),
    (92, 2, 0, 56, RACE), (92, 3, 0, 56, QUIT_WAIT), (45, 2, 0, 0, QUIT_WAIT), (45, 3, 0, 0, RACE), (QUIT_WAIT, 51, 0, 0, 6),
    (RACE, 57, 0, 41, 34), (RACE, 56, 0, 61, 32), (RACE, 55, 0, 0, GARAGE_WAIT),
    (34, 4, 0, 0, -2), (34, 6, 0, 0, RACE), (34, 23, 0, 0, D_BET), (34, 24, 22, 44, 83), (34, 25, 0, 0, 38),
    (38, 0, 0, 0, 34), (77, 2, 0, 0, RACE), (77, 3, 0, 0, RACE), (36, 0, 0, 0, RACE), (37, 0, 0, 0, RACE),
    (75, 2, 0, 0, D_ACCEPT), (75, 3, 0, 0, RACE), (78, 2, 0, 42, 75), (78, 3, 0, 43, RACE_WAIT),
    (83, 2, 0, 0, D_PINK), (83, 3, 0, 0, RACE), (32, 0, 0, 0, RACE_WAIT),
    (RACE_WAIT, 51, 0, 26, COUNTDOWN), (FINISHING, 58, 0, 0, 58), (FINISHING, 59, 0, 0, 59),
    (58, 0, 0, 0, D_AFTER), (59, 49, 0, 0, D_AFTER), (93, 2, 0, 45, MAP), (93, 3, 0, 0, MAP), (94, 0, 0, 0, MAP),
    (GARAGE_WAIT, 51, 0, 0, 68), (68, 4, 0, 0, -2), (68, 26, 0, 0, 70), (68, 27, 17, 0, 76), (68, 28, 15, 0, 35),
    (68, 29, 0, 0, 72), (68, 30, 0, 0, 74), (68, 31, 0, 0, 54), (68, 36, 0, 49, GARAGE_SAVE), (68, 39, 0, 36, MAP),
    (GARAGE_SAVE, 51, 0, 0, 68), (54, 0, 0, 0, 68), (70, 4, 0, 35, D_GARAGE), (70, 6, 0, 0, 68),
    (76, 9, 14, 0, 33), (76, 6, 0, 0, 68), (33, 10, 0, 32, D_GARAGE), (33, 11, 0, 0, 76), (35, 0, 0, 31, D_GARAGE),
    (72, 9, 16, 0, 71), (72, 6, 0, 0, 68), (71, 2, 0, 33, D_GARAGE), (71, 3, 0, 0, 72),
    (74, 4, 13, 34, D_GARAGE), (74, 6, 0, 0, 68),
]


def state_tables():
    t0 = []
    for s in range(103):
        d = dict(once=0, enter=0, leave=0, frame=0, repaint=0, task=255, timeout=0, panel=(0, 0, 0))
        d.update(SCENES.get(s, {}))
        kind, slot, text = d['panel']
        t0.append([d['once'] << 24 | d['enter'] << 16 | d['leave'] << 8 | d['frame'],
                   d['timeout'] << 16 | d['task'] << 8 | d['repaint'], text << 16 | slot << 8 | kind])
    t2, t3 = [], []
    for entries in DEFERRED:
        t2.append(len(t3))
        t3 += [cond | act << 8 | res << 16 for cond, act, res in entries]
    t4 = [[s | code << 16, cond | act << 8 | res << 16] for s, code, cond, act, res in ROWS]
    return [table([4, 4, 4], t0), col([SLOT.get(c, 0) for c in range(49)], 1), col(t2), col(t3), table([4, 4], t4)]


def game_tables():
    """Tables 8-17 (8 is unused). Units: fixed point 4096 = 1.0, 1536 per pixel; speeds are squared."""
    t9 = [[2000, 4096, 12288, 6144]] * 18  # obstacle code-2: break limit, mass, margin, elasticity
    # car models 0-3: price, upgrade %, paint cost, width, length, steer force, steer speed scale, mass,
    # grip, brake, top speed, low speed limit, acceleration, cruise acceleration, lamp distance/2, lamp spread
    t10 = [[10000 + 12000 * m, 100, 500, 18432, 33792, 36, 4000, 4096, 600, 400, 28000 + 2000 * m, 4000,
            400 + 20 * m, 300, 5, 20] for m in range(4)]
    t11 = [[2000]] * 6  # upgrade kinds 0-5: base price
    t12 = [[100 * (i + 1), 1000 * (i + 1), 2 * i + 1, i % 4] for i in range(5)]  # rivals: rating, bet, profile, dir
    t13 = [[m, m + 1, m] for m in range(3)]  # offer actors: car model, paint, facing dir
    rewards = [1, 2, 4, 5, 6, 7, 8, 9, 10, 11, -1, -1]
    # tracks/rival stages: track, opponents, type, rewards (finishing track r unlocks track r+3 and a car)
    t14 = [[r, 1, r % 5, r + 3 if r < 9 else 0, rewards[r]] for r in range(12)]
    t14 += [[k % 12, 1 + k % 3, 1 + k % 4, min(3 + k, 11), rewards[k]] for k in range(12)]  # offer stages
    # car profiles: model, 6 upgrade levels (level 2 is the number of boosts, so every car has one), paint
    t16 = [[i // 3] + [i % 3] * 2 + [1 + i % 3] + [i % 3] * 3 + [i % 5] for i in range(12)]
    t17 = [[4 + k, 18432, 36864, 5, 20] for k in range(3)]  # special cars: model, width, length, lamps
    return [col([]), table([4] * 4, t9), table([4] * 16, t10), col([r[0] for r in t11]), table([4] * 4, t12),
            table([1] * 3, t13), table([1] * 5, t14), col(PAINT), table([1] * 8, t16), table([4] * 5, t17)]


def write_db():
    tables = state_tables()
    tables += [col([1] * 228), col([1] * 288), col([1] * 11)]  # 5-7 load masks: all in group 0 (always)
    tables += game_tables()
    put('db', HEAD + u8(len(tables)) + b''.join(tables))


def put(name, data):
    assert len(data) <= 32078 or name == 'images', name  # one read into packedData
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    write_sprites(); write_fonts(); write_strings(); write_audio(); write_splash(); write_db(); write_models()
