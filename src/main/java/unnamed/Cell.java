package unnamed;

import qualero.Main;

/**
 * An object on the map: a car (AiCar), a checkpoint card, an effect or a score popup. A spawned
 * cell sits in Main's entity list, sorted by layer, and in the chain of the map cell under its
 * position. Types 0–7 are cars, 8–11 cards (8 + direction), 13–19 effects and 20–25 popups (the
 * points they show).
 */
public class Cell {
    public Main game;
    public int type;
    /**
     * position and velocity are packed x << 32 | y vectors in fixed point, 49152 to a tile.
     */
    public long position;
    public long velocity;
    /**
     * Only active cells are drawn, updated as cars and collided.
     */
    public boolean active;
    /**
     * Set by moving cars, which go on a later layer than cards and parked sprites.
     */
    public boolean deferred;
    /**
     * True while the cell is in the entity list and in a map cell's chain.
     */
    public boolean spawned;
    public int checkpointIndex;
    public int variant;
    /**
     * slotId is -(slot + 1) in Main's entity slots. cellLink is the slot id of the next cell in the
     * same map cell (< 0), or the tile type under the chain (>= 0).
     */
    public byte slotId;
    public byte cellLink;
    /**
     * The map cell whose chain holds this cell. It follows the position through enterTile.
     */
    private int chainX;
    private int chainY;
    private Cell next;
    private Cell previous;
    private boolean highlighted;
    private int spawnTime;

    public Cell(Main game, int type) {
        this.game = game;
        this.type = type;
    }

    /**
     * Game time in ms; it stands still while the game clock is stopped.
     */
    public static int now() {
        return Main.clock.time;
    }

    public int getX() {
        return Main.vectorX(position);
    }

    public int getY() {
        return Main.vectorY(position);
    }

    public final int tileX() {
        return Main.toTile(getX());
    }

    public final int tileY() {
        return Main.toTile(getY());
    }

    public final int getChainX() {
        return chainX;
    }

    public final int getChainY() {
        return chainY;
    }

    /**
     * Moves this cell into the chain of map cell (x, y). moveEntity is given a position in the old
     * cell, and getChainX() and getChainY() already tell the new one.
     */
    public final void enterTile(int x, int y) {
        if (x != chainX || y != chainY) {
            long oldPosition = Main.cellCenter(chainX, chainY);
            chainX = x;
            chainY = y;
            Main.moveEntity(this, oldPosition);
        }
    }

    public final Cell getNext() {
        return next;
    }

    public final Cell getPrevious() {
        return previous;
    }

    public static void link(Cell first, Cell second) {
        if (first != null) { first.next = second; }
        if (second != null) { second.previous = first; }
    }

    public final Cell getNextInCell() {
        if (cellLink < 0) { return Main.getEntityBySlot(cellLink); }
        return null;
    }

    /**
     * The last cell of a chain holds the tile type of the map cell.
     */
    public final byte getTileType() {
        Cell cell;
        for (cell = this; cell.cellLink < 0; cell = Main.getEntityBySlot(cell.cellLink)) { }
        return cell.cellLink;
    }

    /**
     * Cards lie under the cars, and effects and popups over them.
     */
    public int getLayer() {
        if (type >= 13) { return 2; }
        if (deferred) { return 1; }
        return 0;
    }

    /**
     * Effects and popups may be dropped to make room for a new cell.
     */
    public boolean isDisposable() {
        return type >= 13;
    }

    /**
     * The first position spawns the cell in the chain of the map cell under it. Later ones leave
     * the chain to enterTile.
     */
    public final void setPosition(long position) {
        this.position = position;
        if (!spawned) {
            chainX = tileX();
            chainY = tileY();
            Main.addEntity(this);
        }
    }

    /**
     * Places the cell at the centre of map cell (x, y).
     */
    public final void setCell(int x, int y) {
        setPosition(Main.cellCenter(x, y));
        enterTile(x, y);
    }

    /**
     * Places the cell at the fixed-point point (x, y), the values getX() and getY() give.
     */
    public final void setOrigin(int x, int y) {
        setPosition(Main.packVector(x, y));
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public final void remove() {
        if (spawned) { Main.removeEntity(this); }
    }

    public void onAdded() {
        spawned = true;
        active = true;
        spawnTime = now();
    }

    public void onRemoved() {
        spawned = false;
        active = false;
    }

    /**
     * A card tells Main when a car comes next to it. Effects drift with their velocity, and effects
     * and popups go once their time is up.
     */
    public void update() {
        if (type >= 8 && type <= 11) {
            Main.onPlayerArrived(this);
            return;
        }
        if (velocity != 0L) {
            long moved;
            if (Main.isOnMap(moved = Main.addVectors(position, velocity))) {
                setPosition(moved);
                enterTile(tileX(), tileY());
            } else {
                velocity = 0L;
            }
        }
        if (now() - spawnTime > lifetime()) { remove(); }
    }

    /**
     * An effect lasts one run of its sprite animation; a popup lasts 1000 ms.
     */
    private int lifetime() {
        if (type >= 20) { return 1000; }
        return Main.animationDuration(sprite());
    }

    /**
     * Cards use the frames of sprite 144 by direction, popups those of sprite 145 by points, and
     * effects 13–19 sprites 84–90.
     */
    private int sprite() {
        if (type >= 8 && type <= 11) { return 144; }
        if (type >= 20) { return 145; }
        return 84 + type - 13;
    }

    /**
     * The highlighted card is the next one to reach: it turns inside a green ring.
     */
    public void draw() {
        if (type >= 8 && type <= 11) {
            if (highlighted) {
                Main.drawSpinner(this, sprite(), type - 8, 65280, 8, 60);
            } else {
                Main.drawEntity(this, sprite(), type - 8);
            }
        } else if (type >= 20) {
            Main.drawEntity(this, sprite(), type - 20);
        } else {
            Main.drawEntity(this, sprite(), now() - spawnTime);
        }
    }

    /**
     * True when cell (x, y) lies in the view, widened by margin cells on every side.
     */
    public static boolean isOnScreen(int x, int y, int margin) {
        if (x >= Main.firstCol - margin && x <= Main.lastCol + margin && y >= Main.firstRow - margin
                && y <= Main.lastRow + margin) { return true; }
        return false;
    }

    public static void playEffect(Main game, int kind, long position) {
        playEffect(game, kind, position, 0L);
    }

    public static void playEffect(Main game, int kind, long position, long velocity) {
        Cell effect = new Cell(game, kind);
        effect.velocity = velocity;
        effect.setPosition(position);
    }

    /**
     * Kinds 8–11 make a checkpoint card with number index; the caller places it. Kinds 20–25 make a
     * popup at the cell whose slot id is index.
     */
    public static Cell spawn(Main game, int kind, int index) {
        Cell cell = new Cell(game, kind);
        cell.variant = kind;
        if (kind >= 20) {
            cell.setPosition(Main.getEntityBySlot((byte) index).position);
        } else {
            cell.checkpointIndex = index;
        }
        return cell;
    }
}
