package unnamed;

/**
 * A level prop or a particle. Props fill Main.sprites, one per prop in ascending x, and keep the
 * kind, position and subtype that loadLevel gives them. Particles are spawned by the static effect
 * factories into the pool Main.effectActors; drawAll moves and draws them once per frame with
 * Main's particle painters and frees each one when its life is over.
 *
 * The subtype (typeCode) is the level's direction byte shifted left by 4; its value above the
 * low nibble is 0 for a plain prop, 1 for a hazard (must be hit in mode 1), 2 for a bonus type
 * (must be avoided in mode 1), 3 for a start type and 4 for an end type (stop before it).
 */
public final class Actor {
    private static final int POOL_SIZE = 40;
    /**
     * Painters: free slot, drawSprite, drawRing, drawShadow, drawObject, drawParticles.
     */
    private static final int FREE = -1;
    private static final int SPRITE = 0;
    private static final int RING = 1;
    private static final int SHADOW = 2;
    private static final int OBJECT = 3;
    private static final int STARS = 4;
    /**
     * Pull on falling particles in world units per second squared, about 300 pixels.
     */
    private static final int GRAVITY = 111600;
    /**
     * Prop kind, -1 once the prop is consumed or switched off.
     */
    public int kind;
    /**
     * World position; y grows upward.
     */
    public int x;
    public int y;
    /**
     * Reach of a prop in world units; 0 makes it a vertical trigger line.
     */
    public int radius;
    public int typeCode;
    /**
     * Challenge class of a prop (tileClass), -1 for none; drawn as the countdown icon type.
     */
    public int challengeClass;
    /**
     * Index of the next prop whose challengeClass is not -1, or -1.
     */
    public int nextChallengeIndex;
    private boolean active;
    /**
     * Particle direction in 512ths of a turn, for sin and cos.
     */
    public int angle;
    public int scale;
    /**
     * drawObject bits: 1 fiery trail, 2 square, 4 wobbling line.
     */
    public int flags;
    /**
     * Packed position of the last frame for the trail; 0 means none yet.
     */
    public int trail;
    private int painter = FREE;
    private int sprite;
    private int born;
    private int life;
    private int age;
    private int startX;
    private int startY;
    /**
     * World units per second.
     */
    private int speedX;
    private int speedY;
    private boolean falling;
    private int count;
    private int seed;

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final boolean isActive() {
        return active;
    }

    /**
     * Share of the particle's life that has passed, 0 at birth and 256 at the end.
     */
    public final int lifeProgress() {
        return age;
    }

    public static final boolean isHazardType(int code) {
        return code >> 4 == 1;
    }

    public static final boolean isBonusType(int code) {
        return code >> 4 == 2;
    }

    public static final boolean isStartType(int code) {
        return code >> 4 == 3;
    }

    public static final boolean isEndType(int code) {
        return code >> 4 == 4;
    }

    /**
     * Takes a free particle from the pool, which is built on first use, or null when all are
     * alive.
     */
    private static final Actor spawn(int painter, int x, int y, int life) {
        Actor[] pool;
        if ((pool = Main.effectActors) == null) {
            pool = Main.effectActors = new Actor[POOL_SIZE];
            for (int i = 0; i < POOL_SIZE; ++i) {
                pool[i] = new Actor();
            }
        }
        for (int i = 0; i < POOL_SIZE; ++i) {
            Actor a;
            if ((a = pool[i]).painter == FREE) {
                a.painter = painter;
                a.x = a.startX = x;
                a.y = a.startY = y;
                a.born = Main.getTickCount();
                a.life = life;
                a.age = 0;
                a.speedX = a.speedY = 0;
                a.falling = false;
                a.angle = 0;
                a.scale = 0;
                a.flags = 0;
                a.trail = 0;
                return a;
            }
        }
        return null;
    }

    /**
     * count pieces of sprite, evenly spread around angle, each flying out speed * 4 pixels over
     * one second.
     */
    public static final void emitBurst(int x, int y, int angle, int sprite, int count, int speed) {
        for (int i = 0; i < count; ++i) {
            Actor a;
            if ((a = spawn(SPRITE, x, y, 1000)) != null) {
                a.sprite = sprite;
                a.angle = angle + i * 512 / count;
                a.scale = speed << 2;
            }
        }
    }

    /**
     * A ring of the given scale (256 is full size) with count pieces of sprite thrown out half
     * that many pixels around angle.
     */
    public static final void emitRing(int x, int y, int count, int angle, int scale, int sprite) {
        Actor a;
        if ((a = spawn(RING, x, y, 500)) != null) {
            a.scale = scale;
        }
        for (int i = 0; i < count; ++i) {
            if ((a = spawn(SPRITE, x, y, 1000)) != null) {
                a.sprite = sprite;
                a.angle = angle + i * 512 / count;
                a.scale = scale >> 1;
            }
        }
    }

    /**
     * Stars bursting from a picked up can; the big can gives twice as many.
     */
    public static final void emitStars(int x, int y, boolean big) {
        Actor a;
        if ((a = spawn(STARS, x, y, 600)) != null) {
            a.count = big ? 12 : 6;
            a.seed = Clock.nextRandom();
        }
    }

    /**
     * An explosion: sprite plays in place while count sparks with fiery trails fly out within
     * spread of angle at speed pixels per tenth of a second; life is in hundredths of a second.
     */
    public static final void emitExplosion(int x, int y, int sprite, int count, int angle, int spread, int speed, int life) {
        Actor a;
        if ((a = spawn(SPRITE, x, y, life * 10)) != null) {
            a.sprite = sprite;
        }
        for (int i = 0; i < count; ++i) {
            if ((a = spawn(OBJECT, x, y, life * 10)) != null) {
                a.flags = 1;
                a.scale = 4096;
                a.angle = angle - spread / 2 + (count > 1 ? i * spread / (count - 1) : spread / 2);
                a.speedX = Main.sin(a.angle) * speed / 64 * 3720 >> 10;
                a.speedY = Main.cos(a.angle) * speed / 64 * 3720 >> 10;
                a.falling = true;
            }
        }
    }

    /**
     * A ripple at world x and screen y that marks a resolved prop.
     */
    public static final void emitRipple(int x, int y) {
        spawn(SHADOW, x, y, 500);
    }

    /**
     * One droplet thrown up from the water, falling back with small squares.
     */
    public static final void emitDust(int x, int y) {
        Actor a;
        if ((a = spawn(OBJECT, x, y, 600)) != null) {
            a.flags = 2;
            a.scale = 4096;
            a.speedX = Clock.nextRandom() % 11160;
            a.speedY = 18600 + (Clock.nextRandom() & 0x7FFF);
            a.falling = true;
        }
    }

    /**
     * Ages, moves and draws every live particle, and frees those whose life is over. It draws
     * through Main.screenGraphics relative to the camera, so it runs inside the scene frame.
     */
    public static final void drawAll() {
        Actor[] pool;
        if ((pool = Main.effectActors) == null) {
            return;
        }
        int now = Main.getTickCount();
        for (int i = 0; i < POOL_SIZE; ++i) {
            Actor a;
            if ((a = pool[i]).painter == FREE) {
                continue;
            }
            int t = now - a.born;
            if (t >= a.life) {
                a.painter = FREE;
                continue;
            }
            a.age = (t << 8) / a.life;
            a.x = a.startX + a.speedX / 100 * t / 10;
            a.y = a.startY + a.speedY / 100 * t / 10;
            if (a.falling) {
                a.y -= GRAVITY / 1000 * t / 2 * t / 1000;
            }
            switch (a.painter) {
            case SPRITE:
                Main.drawSprite(a, a.sprite);
                break;
            case RING:
                Main.drawRing(a);
                break;
            case SHADOW:
                Main.drawShadow(a);
                break;
            case OBJECT:
                Main.drawObject(a);
                break;
            default:
                Main.drawParticles(0xFFE040, Main.worldToScreenX(a.x), Main.worldToScreenY(a.y), a.count, 2, a.seed, 48, a.age);
            }
        }
    }
}
