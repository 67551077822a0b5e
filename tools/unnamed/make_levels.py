#!/usr/bin/env python3
"""Writes the 27 scene files unnamed.Main.loadLevel reads, "movie-<board>-level-<cell>", into
src/main/resources/unnamed (loadLevel's resource name has no leading '/', so it resolves inside the
package folder). Each scene is the plainest working one: a short spline track of gentle hills, its
22-px tile columns, a start and a finish, and on most scenes a few props of the kinds modes other
than 1 spawn (boxes, crates, glass, nitro cans, an explosion) plus some decorations.

Byte layout (big-endian; loadLevel scales every coordinate by 1.375 into screen px, y down):
  s8 point count, u16 column count, s8 prop count, s8 decoration count;
  per point u16 x, u16 y; u16 first column height, then one s8 per further column
  (height[i] = height[i-1] - delta); one byte per two columns of tile types (high nibble first;
  7 is water); per prop s8 kind, u16 x, u16 y and, for kinds 2-5 and 22, an s8 direction
  (subtype = direction << 4: 0 plain, 1 must hit, 2 must avoid, 3 start and 4 end of a stop);
  per decoration u16 x, u16 y, u8 type (low nibble) | 0x10 for the front layer.
Props are stored in ascending x and the start (kind 0) comes first: the vehicle is placed one
unit right of and above it. Run: python3 tools/unnamed/make_levels.py
"""
import math
import os

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', '..', 'src', 'main', 'resources', 'unnamed')
SCALE = 1.375          # level unit -> px (loadLevel's t = 90112 / 65536)
COLUMN = 22            # px per tile column
BASE = 230             # ground level in px
START_X = 66           # px
START, FINISH, BOX, CRATE, GLASS = range(5)
SMALL_CAN, BIG_CAN, BLAST_UP, BLAST_DIAG, BLAST_FWD = range(6, 11)


def u16(v):
    assert 0 <= v < 65536, v
    return v.to_bytes(2, 'big')


def s8(v):
    assert -128 <= v < 128, v
    return (v & 255).to_bytes(1, 'big')


def lv(px):
    """px -> level units, so that the loader's truncating scale gives back px (or 1 px less)."""
    return int(math.ceil(px / SCALE))


def px(v):
    return (90112 * v) >> 16


def catmull(p0, p1, p2, p3, t):
    return (p1 * (2 * t ** 3 - 3 * t ** 2 + 1) + (p2 - p0) / 2 * (t ** 3 - 2 * t ** 2 + t)
            + p2 * (3 * t ** 2 - 2 * t ** 3) + (p3 - p1) / 2 * (t ** 3 - t ** 2))


def samples(points):
    """The polyline buildEdges makes of the points: six samples per segment, the last point never."""
    n = len(points)
    out = []
    for i in range(n - 1):
        a, b, c, d = (points[max(0, i - 1)], points[i], points[i + 1], points[min(n - 1, i + 2)])
        for s in range(6):
            t = s / 6
            out.append((catmull(a[0], b[0], c[0], d[0], t), catmull(a[1], b[1], c[1], d[1], t)))
    return out


def surface(poly, x):
    for (x0, y0), (x1, y1) in zip(poly, poly[1:]):
        if x0 <= x <= x1:
            return y0 + (y1 - y0) * (x - x0) / (x1 - x0)
    return poly[-1][1]


def scene(board, cell):
    """Returns (points, tile types, props, decorations) in px for one scene."""
    length = 1300 + 110 * cell + 90 * board                  # start to finish
    end = length + 330                                       # the track runs on past the finish
    step = 110
    xs = list(range(0, end + step, step))
    # Gentle hills from a few sines, flat around the start and the finish; amplitude by board.
    amp = (18, 24, 30)[board] + 2 * cell

    def hill(x):
        if x < START_X + 150 or x > length - 60:
            return 0
        return amp * (math.sin(x / 170.0 + cell) * 0.6 + math.sin(x / 95.0 + board) * 0.4)
    points = [(x, BASE - round(hill(x))) for x in xs]
    # A ramp on scenes past the first row: a rise of 40 px that falls away steeply behind it.
    if cell >= 3:
        k = len(points) // 2
        points[k] = (points[k][0], points[k][1] - 40)
        points[k + 1] = (points[k + 1][0], points[k + 1][1] + 25)
    points = [(lv(x), lv(y)) for x, y in points]
    poly = samples([(px(x), px(y)) for x, y in points])
    columns = end // COLUMN + 2
    types = [(i // 3) & 1 for i in range(columns)]
    # Board 1 has a short stretch of water columns on its last row of scenes, below the track.
    heights = [surface(poly, COLUMN * i + COLUMN // 2) for i in range(columns)]
    if board == 1 and cell >= 6:
        w = columns * 2 // 3
        for i in (w, w + 1):
            types[i] = 7
            heights[i] += 6
    props = [(START, START_X, surface(poly, START_X))]
    if cell > 0:
        kinds = [BOX, SMALL_CAN, CRATE, GLASS, (BLAST_UP, BLAST_DIAG, BLAST_FWD)[board], BIG_CAN, BOX]
        count = min(len(kinds), 2 + cell)
        for n in range(count):
            x = START_X + 260 + n * (length - START_X - 400) // max(1, count - 1)
            kind = kinds[n]
            lift = 22 if kind in (SMALL_CAN, BIG_CAN) else 11
            props.append((kind, x, surface(poly, x) - lift))
    props.append((FINISH, length, surface(poly, length)))
    decorations = []
    if cell % 3 != 1:
        for n in range(3 + cell // 3):
            x = 150 + n * (end - 200) // (3 + cell // 3)
            decorations.append((x, surface(poly, x) + 4, n % 4 | (0x10 if n % 3 == 2 else 0)))
    return points, types, heights, props, decorations


# ---------------------------------------------------------------- stunt mode (issue 9)
# Props only mode 1 spawns (loadLevel skips kinds 5 and 11-29 in other modes, and reads the
# direction of kinds 2-5 and 22 only for mode 1's rules), added to the scenes above in their
# plainest working form. Directions: 1 must hit (mode 1 adds a kind-32 line 22 px behind it that
# ends the run with code 8 when crossed), 2 must avoid (code 1, kind 5: 2), 3 the mark of a stop
# challenge (touching it or passing it: code 12).
MARK, RIVAL_ANGRY, RIVAL, HELI_DROPS, HELI_LADDER = 5, 14, 15, 16, 17
BACKFLIP, FRONTFLIP, HEIGHT_JUMP, LONG_JUMP, STOP_RIVAL, END_DROPS, TARGET, STOP_ON_MARK, START_RIVAL = (
    18, 19, 20, 21, 23, 24, 25, 26, 27)
MUST_HIT, MUST_AVOID, MARK_START = 1, 2, 3


def stunts(board, cell, points, props):
    """Adds the scene's stunt props: per cell a list of (kind, x, height above the ground, direction).
    x is px from the start of the track, or from the finish when negative, or from the ramp's lip
    (scenes of cells 3-8, see scene) when given as 'lip+n'. Challenge lines (kinds 16-21, 23, 24,
    26, 27) have no radius: they trigger when the car passes their x; the flip, height and long
    jump lines sit just past the lip, so the car crosses them in the air."""
    poly = samples([(px(x), px(y)) for x, y in points])
    finish = props[-1][1]
    lip = points[len(points) // 2][0] * SCALE + 30
    table = {
        0: [(BOX, 420, 11, MUST_HIT), (STOP_ON_MARK, -600, 0), (MARK, -260, 11, MARK_START)],
        1: [(START_RIVAL, 430, 0), (RIVAL, 470, 0), (GLASS, 760, 80, MUST_AVOID), (STOP_RIVAL, 1000, 0)],
        2: [(HELI_DROPS, 100, 0), (END_DROPS, -150, 0)],
        3: [(BACKFLIP, 'lip+40', 0)],
        4: [(FRONTFLIP, 'lip+40', 0)],
        5: [(HEIGHT_JUMP, 'lip+40', 0), (TARGET, 'lip+160', 55)],
        6: [(LONG_JUMP, 'lip+40', 0), (TARGET, 'lip+260', 0)],
        7: [(HELI_LADDER, 150, 0)],
        8: [(RIVAL_ANGRY, 380, 0), (START_RIVAL, 400, 0), (CRATE, 700, 11, MUST_HIT)],
    }
    added = []
    for kind, x, height, *direction in table[cell]:
        if isinstance(x, str):
            x = round(lip + int(x[4:]))
        elif x < 0:
            x = finish + x
        added.append((kind, x, round(surface(poly, x) - height)) + tuple(direction))
    return [props[0]] + sorted(props[1:] + added, key=lambda p: p[1])


def encode(points, types, heights, props, decorations):
    out = bytearray(s8(len(points)) + u16(len(types)) + s8(len(props)) + s8(len(decorations)))
    for x, y in points:
        out += u16(x) + u16(y)
    levels = [lv(h) for h in heights]
    out += u16(levels[0])
    for a, b in zip(levels, levels[1:]):
        out += s8(a - b)
    for i in range(0, len(types), 2):
        out.append(types[i] << 4 | (types[i + 1] if i + 1 < len(types) else 0))
    for kind, x, y, *direction in props:
        out += s8(kind) + u16(lv(x)) + u16(lv(y))
        if kind in (2, 3, 4, 5, 22):
            out += s8(direction[0] if direction else 0)
    for x, y, flags in decorations:
        out += u16(lv(x)) + u16(lv(y)) + bytes([flags])
    return bytes(out)


def main():
    os.makedirs(OUT, exist_ok=True)
    for board in range(3):
        for cell in range(9):
            points, types, heights, props, decorations = scene(board, cell)
            props = stunts(board, cell, points, props)
            assert len(points) <= 64 and 6 * (len(points) - 1) <= 380 and 2 <= len(types) <= 425
            assert len(props) <= 80 and len(decorations) <= 50
            assert [p[1] for p in props] == sorted(p[1] for p in props) and props[0][0] == START
            with open(os.path.join(OUT, 'movie-%d-level-%d' % (board, cell)), 'wb') as f:
                f.write(encode(points, types, heights, props, decorations))


if __name__ == '__main__':
    main()
