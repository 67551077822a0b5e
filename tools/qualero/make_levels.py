#!/usr/bin/env python3
"""Writes src/main/resources/qualero/levels, the city map of qualero.Main (read by loadLevel).
Run: python3 tools/qualero/make_levels.py

The file is one chunk (u16 BE length, the bytes, then a zero length) read into packedData:
  W, H                      map size in cells (signed bytes)
  W*H layer bytes           row-major: bits 0-5 kind, bit 6 shade (unused here), bit 7 clear
  W*H cell bytes            the overlay: obstacles, actor start cells
  spawn table               u16 size (bytes after the count byte), u8 count, per group: id, n, n x (x, y, dir)
  route table               u16 size (bytes after the count byte + 1), u8 count, per route: id, n,
                            n x (node id, x, y, k, k x successor node id)
Directions: 0 up, 1 right, 2 down, 3 left (directionAngle gives 90, 0, 270, 180 degrees).

The city is a grid of ten streets each way, five cells wide (centre lines at 12 i + 6), with blocks of
buildings (kinds 3-8) between them. Tracks 0-11 are loops around rectangles of blocks; their spawn
group holds the checkpoints in driving order: the start in the middle of the first side, corners and
side midpoints, and the finish card three cells before the start. Route t is the loop the opponents of
track t follow, with a lane choice (two nodes, one per lane) in the middle of every side. Routes 13-15
are the loops of the traffic cars through every crossing, each with a branch straight across. Group 12
is the player's start for free drive. Also: a park with a lake and a flooded dip (water), stretches of oil,
dirt and gravel (less grip), parked cars (kinds 43-46), breakable obstacles (overlay 13-19, a fence of 8s)
and the nine career actors' start cells (overlay 42-50)."""
import os, struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', '..', 'src', 'main', 'resources', 'qualero',
                   'levels')
W = H = 120
ROAD, GRASS, WATER, ICE, DIRT, GRAVEL = 1, 2, 9, 11, 12, 13
UP, RIGHT, DOWN, LEFT = 0, 1, 2, 3


def c(i):
    """Centre line of street i (0-9)."""
    return 12 * i + 6


# track: street rectangle (i0, j0, i1, j1) and clockwise or not; the index is the track id (table 14 column 0)
TRACKS = [((1, 1, 2, 2), True), ((2, 1, 4, 2), False), ((1, 3, 3, 5), True), ((4, 3, 6, 4), False),
          ((5, 5, 7, 7), True), ((0, 0, 3, 3), False), ((6, 1, 8, 3), True), ((2, 6, 4, 8), False),
          ((5, 6, 9, 9), True), ((0, 4, 2, 8), False), ((6, 0, 9, 2), True), ((0, 0, 9, 9), True)]
TRAFFIC = [((0, 0, 9, 9), False), ((2, 2, 7, 7), True), ((1, 5, 8, 8), False)]  # routes 13, 14, 15
PLAYER_START = (c(4) + 4, c(4), RIGHT)  # group 12
# career actors, overlay codes 42-50: rivals 0-4, offer givers 5-7, garage 8 (on the kerb lanes)
ACTORS = [(c(1) + 2, c(7) + 5), (c(8) - 2, c(1) + 6), (c(3) + 6, c(8) + 2), (c(7) + 6, c(5) - 2),
          (c(9) - 2, c(6) + 6), (c(0) + 2, c(2) + 6), (c(5) + 6, c(0) + 2), (c(6) + 2, c(8) + 6),
          (c(4) + 6, c(4) + 2)]


def corners(rect, cw):
    i0, j0, i1, j1 = rect
    tl, tr, br, bl = (c(i0), c(j0)), (c(i1), c(j0)), (c(i1), c(j1)), (c(i0), c(j1))
    return [tl, tr, br, bl] if cw else [tr, tl, bl, br]


def heading(a, b):
    if b[0] > a[0]:
        return RIGHT
    if b[0] < a[0]:
        return LEFT
    return DOWN if b[1] > a[1] else UP


def toward(a, b, n):
    """The point n cells from a toward b (same street)."""
    return (a[0] + n * (b[0] > a[0]) - n * (b[0] < a[0]), a[1] + n * (b[1] > a[1]) - n * (b[1] < a[1]))


def mid(a, b):
    return ((a[0] + b[0]) // 2, (a[1] + b[1]) // 2)


def checkpoints(rect, cw):
    """Start (mid first side), then per corner the corner and the next side's middle, then the finish."""
    k = corners(rect, cw)
    start = mid(k[0], k[1])
    cards = [(start, heading(k[0], k[1]))]
    for n in range(1, 5):
        a, b = k[n % 4], k[(n + 1) % 4]
        cards.append((a, heading(a, b)))
        if n < 4:
            cards.append((mid(a, b), heading(a, b)))
    cards.append((toward(start, k[0], 3), heading(k[0], k[1])))
    return [(x, y, d) for (x, y), d in cards]


def lanes(a, b):
    """The two lane points (one cell either side of the centre line) in the middle of side a-b."""
    m = mid(a, b)
    if a[1] == b[1]:
        return [(m[0], m[1] - 1), (m[0], m[1] + 1)]
    return [(m[0] - 1, m[1]), (m[0] + 1, m[1])]


def route(rect, cw):
    """Node 0 is the corner ahead of the start; each side is corner -> (lane a | lane b) -> next corner."""
    k = corners(rect, cw)
    order = [k[(n + 1) % 4] for n in range(4)]
    nodes = []  # (x, y, successors)
    for n, a in enumerate(order):
        b = order[(n + 1) % 4]
        first = 3 * n
        after = 3 * (n + 1) % 12
        nodes.append((a[0], a[1], [first + 1, first + 2]))
        for lane in lanes(a, b):
            nodes.append((lane[0], lane[1], [after]))
    return nodes


def traffic_route(rect, cw):
    """Every crossing along the loop in driving order; from the crossing in the middle of the first side a
    branch runs straight across the loop and joins it again on the opposite side."""
    k = corners(rect, cw)
    loop = []
    for n in range(4):
        a, b = k[n], k[(n + 1) % 4]
        p = a
        while p != b:
            loop.append(p)
            p = toward(p, b, 12)
    top = loop[len(loop) // 4 // 2 if rect[2] - rect[0] > 1 else 0]
    i_m, (j0, j1) = (top[0] - 6) // 12, (rect[1], rect[3])
    across = [(top[0], c(j)) for j in range(j0 + 1, j1)]
    nodes = [(x, y, [(i + 1) % len(loop)]) for i, (x, y) in enumerate(loop)]
    nodes[loop.index(top)][2].append(len(loop))
    for n, (x, y) in enumerate(across):
        nodes.append((x, y, [len(loop) + n + 1 if n + 1 < len(across) else loop.index((top[0], c(j1)))]))
    return nodes


def build_map():
    layer = [[0] * W for _ in range(H)]
    cell = [[0] * W for _ in range(H)]
    for y in range(H):
        for x in range(W):
            on_x = any(abs(x - c(i)) <= 2 for i in range(10))
            on_y = any(abs(y - c(j)) <= 2 for j in range(10))
            if on_x or on_y:
                layer[y][x] = ROAD
            else:
                layer[y][x] = 3 + ((x // 12) * 3 + (y // 12)) % 6  # buildings, one kind per block
    # the outer ring of the map is solid
    for y in range(H):
        for x in range(W):
            if x < 3 or y < 3 or x > W - 3 or y > H - 3:
                layer[y][x] = 3
    # a park with a lake in the block between streets 4-5 (x) and 2-3 (y): grass, water inside
    for y in range(c(2) + 3, c(3) - 2):
        for x in range(c(4) + 3, c(5) - 2):
            layer[y][x] = WATER if c(2) + 4 < y < c(3) - 4 and c(4) + 4 < x < c(5) - 4 else GRASS
    # a flooded dip on street 2 between streets 6 and 7 (y), the kerb half of the road
    for y in range(c(6) + 5, c(6) + 8):
        for x in range(c(2), c(2) + 3):
            layer[y][x] = WATER
    # slippery stretches: oil (grip 1/2), dirt and gravel (grip 3/4)
    for x in range(c(1) + 4, c(1) + 7):
        for y in range(c(2) - 2, c(2) + 3):
            layer[y][x] = ICE
    for y in range(c(4) + 4, c(4) + 8):
        for x in range(c(3) - 2, c(3) + 3):
            layer[y][x] = DIRT
    for x in range(c(6) + 3, c(6) + 9):
        for y in range(c(7) - 2, c(7) + 3):
            layer[y][x] = GRAVEL
    # parked cars on the kerb lane of street 0 (y) and street 9 (x): horizontal pairs 43|44 (44 left
    # of 43), vertical pairs 45/46 (46 above 45)
    for x in (c(3) + 3, c(6) + 4):
        layer[c(0) - 2][x], layer[c(0) - 2][x - 1] = 43, 44
    for y in (c(4) + 4, c(7) + 3):
        layer[y][c(9) + 2], layer[y - 1][c(9) + 2] = 45, 46
    # breakable obstacles 13-19 on the kerb lanes, away from the checkpoints
    for n, (x, y) in enumerate([(c(1) + 3, c(1) - 2), (c(3) + 2, c(3) + 9), (c(5) - 2, c(6) + 3),
                                (c(7) + 9, c(9) + 2), (c(0) + 2, c(6) + 3), (c(8) + 3, c(0) + 2),
                                (c(6) - 2, c(2) + 9), (c(2) + 2, c(4) + 3), (c(4) + 9, c(7) - 2)]):
        cell[y][x] = 13 + n % 7
    # a fence of chain breakables across the park's gate
    for x in range(c(4) + 5, c(4) + 8):
        cell[c(2) + 3][x] = 8
    for n, (x, y) in enumerate(ACTORS):
        cell[y][x] = 42 + n
    return layer, cell


def spawn_table():
    groups = [checkpoints(rect, cw) for rect, cw in TRACKS] + [[PLAYER_START]]
    body = b''.join(bytes([g, len(e)]) + b''.join(struct.pack('>bbb', *p) for p in e) for g, e in enumerate(groups))
    return struct.pack('>HB', len(body), len(groups)) + body


def route_table():
    routes = {t: route(rect, cw) for t, (rect, cw) in enumerate(TRACKS)}
    routes[12] = route(*TRACKS[0])  # not used by any track, present so that every id below the count has one
    for n, (rect, cw) in enumerate(TRAFFIC):
        routes[13 + n] = traffic_route(rect, cw)
    body = b''
    for r in range(16):
        nodes = routes[r]
        body += bytes([r, len(nodes)])
        for i, (x, y, succ) in enumerate(nodes):
            body += bytes([i, x, y, len(succ)]) + bytes(succ)
    return struct.pack('>HB', len(body) + 1, 16) + body  # parseRoutes copies size - 1 bytes


def check(layer, cell):
    for g, (rect, cw) in enumerate(TRACKS):
        for x, y, d in checkpoints(rect, cw):
            assert layer[y][x] == ROAD or layer[y][x] in (ICE, DIRT, GRAVEL), (g, x, y)
            for yy in range(y - 1, y + 2):  # tryFindSpot needs the 3x3 cells free of walls and obstacles
                for xx in range(x - 1, x + 2):
                    assert layer[yy][xx] in (ROAD, ICE, DIRT, GRAVEL) and not 2 <= cell[yy][xx] <= 19, (g, xx, yy)
    assert all(v not in (1, 8) for v in cell[H - 1])  # the overlay's last row is read past its end for 1 and 8


def main():
    layer, cell = build_map()
    check(layer, cell)
    data = bytes([W, H]) + bytes(v for row in layer for v in row) + bytes(v for row in cell for v in row)
    data += spawn_table() + route_table()
    assert len(data) <= 32078, len(data)  # one read into packedData
    with open(OUT, 'wb') as f:
        f.write(struct.pack('>H', len(data)) + data + struct.pack('>H', 0))


if __name__ == '__main__':
    main()
