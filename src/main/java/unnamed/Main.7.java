/*
 * Loads a level from a binary record, spawns the player's vehicle, moves the camera and turns
 * actor contacts into score, effects and game-ending events, with palette and volume helpers
 * alongside. loadLevel is the main path: it clears the per-level flags, builds the resource key,
 * parses the record into terrain, actors and markers, then links the actors and calls initCamera.
 * initCamera builds the vehicle from allocSlot handles, settles it with repeated ticks and records
 * cameraBias. From then on setOrigin and moveTowards keep the camera at ground height plus that
 * bias. All state is held in static fields shared with the rest of the class.
 */
package unnamed;

import java.io.DataInputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

// Part of the class Main: the level loader, camera and input helpers, the actor
// update logic, and some palette and blend routines. Members used here but not
// declared here are declared in the other parts of the class.
public class Main extends MIDlet implements PlayerListener, Runnable {
	public static GameState canvas;
	public static Display display;
	public static final Object lock = new Object();
	public static Graphics graphics;

	public static int screenHeight;

	public static int scrollX;
	public static int scrollY;

	public static final Object[] slotObjects = new Object[6];
	public static final int[] slotValues = new int[6];
	public static final int[] boardCells = new int[91];

	public static int[] counters;
	public static final byte[] recordBuffer;
	public static DataInputStream inputStream;
	public static int loadCounter;
	public static int loadTotal;
	public static int stateValue;
	public static int stateStep;
	public static int stateTimer;
	public static String statusText;
	public static int statusCode;
	public static int[] keyStates;
	public String titleText;
	public static int[] scoreTable;
	public static int frameIndex;
	public static StringBuffer logBuffer;
	public static int resultCode;
	public static int[] edgeXs;
	public static int[] edgeYs;
	public static Actor[] sprites;
	public static int spriteCount;
	public static int[] layerIds;
	public static int[] itemFlags;
	public static boolean[] itemActive;
	public static int[] itemX;
	public static int[] itemY;
	public static int[] itemLinks;
	public static int[] bounceXs;
	public static int[] bounceYs;
	public static int[] itemVelX;
	public static int[] itemVelY;
	public static int[] itemMass;
	public static int[] itemState;
	/**
	 * Filled by initTables with 128 entries, each shifted right by 8 from the 24-bit rotation
	 * state.
	 */
	public static int[] sinLookup;
	/**
	 * Offset from the ground height at the vehicle's X to its Y, measured once in initCamera; the
	 * camera functions add it to evalSegmentAt.
	 */
	public static int cameraBias;
	public static int cameraBase;
	/**
	 * Counts up by 60 per moveTowards call, is capped at the move's duration and goes back to 0
	 * when the move ends or setOrigin runs.
	 */
	public static int cameraTimer;
	public static int cameraX;
	public static int halfWidth;
	public static int cameraTargetX;
	public static int cameraTargetY;
	/**
	 * Holds the point coordinates until buildEdges has used them, then the scaled column heights.
	 */
	public static short[] soundIds;
	public static byte[] byteTable;
	public static int columnCount;
	public static int[] eventKeys;
	public static int[] eventFlags;
	/**
	 * Next free index in eventKeys and eventFlags; resetCounters sets it back to zero at the start
	 * of each level.
	 */
	public static int eventCount;
	public static boolean hasPickups;
	public static boolean hasEnergyItems;
	public static boolean hasEndLink;
	public static int effectSlotA;
	public static int effectSlotB;
	/**
	 * effectSlotA is the vehicle's root handle from allocSlot; updateActor's main contact logic
	 * runs only for this index or pairSlot.
	 */
	public static int activeIndex;
	public static int actionCount;
	/**
	 * actionCode is -1 and hudText is null when nothing is pending; updateActor cases 18–21 and 26
	 * set actionCode to the actor's mode and hudText to "0".
	 */
	public static int actionCode;
	public static String hudText;
	public static boolean drifting;
	public static boolean sliding;
	public static boolean dragging;
	public static int bestCount;
	public static int bestIndex;
	public static int baseLine;
	public static int bestScore3;
	public static int dragMax;
	public static boolean dragging2;
	public static int focusActorIndex;
	public static boolean hasHint;
	public static boolean hasHazard;
	public static int cameraOffsetY;
	public static int pairSlot;
	public static int pendingCount;
	public static int pendingIndex;
	public static boolean paused;
	public static boolean soundEnabled;
	public static int retryCount;
	public static boolean vibrationEnabled;
	public static boolean menuVisible;
	public static byte[] saveData;
	public static int menuIndex;
	public static int menuCount;
	public static int menuOffset;
	public static int menuTop;
	public static int menuTimer;
	public static boolean levelFinished;
	public static int lapCount;
	public static int lapTime;
	public static int lastEventTime;
	public static int bestLapTime;
	public static int combos;
	public static int drainCount;
	public static boolean forceInput;
	public static int gameMode;
	public static int boardType;
	public static int levelIndex;
	public static boolean pendingTrigger;
	public static boolean pairEnabled;
	public static int pairCount;
	public static int maxLevel;
	public static String levelName;
	private static int cachedLevel;
	public static boolean canDrop;
	public static int bannerStep;
	public static int bannerTime;
	public static int bannerSpeed;
	public static int bannerAlpha;
	public static int iconA;
	public static int iconB;
	public static int fogColor;
	public static int iconD;
	public static int iconE;
	public static int iconF;
	public static int iconG;
	public static int carX;
	public static int carY;
	public static int carAngle;
	public static int iconK;
	public static int boxH;
	public static int boxI;
	public static boolean boxDirty;
	public static boolean instanceFlag;

    public static final void initTables() {
		// The table is filled by iteration, so an entry depends on every earlier step. Because cos
		// starts at 1 << 24 and results are shifted right by 8, the first entry is 0 and values
		// stay within about 65536.
		sinLookup = new int[128];
		// Rotates a fixed-point vector step by step to fill the table.
		long sin = 0L;
		long cos = 16777216L;
		long decay = 1263L;
		long step = 205882L;
		for (int index = 0; index < 128; index++) {
			// The sin update must use the cos from before this step, so it is saved first.
			// Updating in place with the new cos would skew the rotation.
			long prevCos = cos;
			sinLookup[index] = (int) (sin >> 8);
			// Each step rotates by step and also scales down by decay, so the vector shrinks
			// slowly as the index grows.
			cos -= (decay * cos >> 24) + (step * sin >> 24);
			sin += (step * prevCos >> 24) - (decay * sin >> 24);
		}

                edgeXs = new int[380];
                edgeYs = new int[380];
		sprites = new Actor[80];
		for (int index = 0; index < 80; index++) {
			sprites[index] = new Actor();
		}
		layerIds = new int[32];
		for (int index = 0; index < 32; index++) {
			layerIds[index] = 0;
		}
		// Actor kinds 2 through 10 and kind 30 get layer 22 and all others stay 0. loadLevel reads
		// this table by actor kind.
		for (int index = 2; index < 11; index++) {
			layerIds[index] = 22;
		}
		layerIds[30] = 22;
    }

    public static final void initState() {
		resetCamera();
		clearCounters();
		clearSlots();
    }

    public static final void scheduleTick(int index) {
		updateSlots(index);
    }

    /**
     * Applies the effect of actor slot (kind, position and typeCode taken from actor) when it is
     * reached by the handle index. For effectSlotA it always returns true. For pairSlot it returns
     * true only for kinds 2–4, and for any other index it returns false.
     */
    public static final boolean updateActor(Actor actor, int slot,int index) {
		int kind = actor.kind;
		int posX = actor.posX;
		int posY = actor.posY;

		int typeCode = actor.typeCode;
		// In mode 1 the actor's typeCode is checked before its kind, and the kind switch below
		// still runs afterwards. For example, a bonus type with kind 5 calls endGame(2) and then
		// reaches the default case.
		if (gameMode == 1 && index == effectSlotA) {
			if (Actor.isStartType(typeCode)) {
				clearPending();
				endGame(12);
			} else if (Actor.isEndType(typeCode)) {
				clearPending();
				endGame(11);
			} else if (Actor.isBonusType(typeCode)) {
				if (kind == 5) {
					endGame(2);
				} else {
					endGame(1);
				}
			} else if (Actor.isHazardType(typeCode)) {
				// In mode 1 loadLevel places a kind-32 companion directly after each hazard actor,
				// so slot + 1 is that companion and setting its kind to -1 turns it off.
				Actor next = sprites[slot + 1];
				next.kind = -1;
				Actor.setFrame(posX,27);
			}
		}

		if (index == effectSlotA) {
			switch (kind) {
			case 0:
				if (gameMode == 1) {
				Actor.setFrame(posX,27);
				}
				return true;
			case 1:
				if (gameMode == 1) {
					Actor.setFrame(posX,27);
				}
				// Kind 1 ends only the round while canDrop is false. Otherwise it ends the game
				// with code 5.
				if (!canDrop) {
					endRound();
				} else {
					endGame(5);
				}
				return true;
			case 2:
				addProgress(5);
				addScore(250);
				Actor.setBox(posX,posY, 0, 6, 10, 10);
				break;
			case 3:
				addProgress(2);
				addScore(100);
				Actor.setBox(posX,posY, 0, 1, 5, 10);
				break;
			case 4:
				addProgress(7);
				addScore(500);
				Actor.setRing(posX,posY, 5, 0, 70, 6);
				break;
			case 6:
				Actor.setFlagged(posX,posY, false);
				addEnergy(8);
				addScore(750);
				return true;
			case 7:
				Actor.setFlagged(posX,posY, true);
				addEnergy(48);
				addScore(2500);
				return true;
			case 8:
				addProgress(2);
				addScore(175);
				Actor.setTrail(posX,posY, 13, 5, toRadians(0), toRadians(90),
						10, 100);
				// Cases 8–10 add a fixed push to the vehicle root's bounce values: Y only for 8, X
				// and Y equally for 9, X only for 10.
				bounceYs[effectSlotA] = bounceYs[effectSlotA] + 20480;
				break;
			case 9:
				addProgress(2);
				addScore(175);
				Actor.setTrail(posX,posY, 13, 5, toRadians(45),
						toRadians(90), 10, 100);
				bounceXs[effectSlotA] = bounceXs[effectSlotA] + 14391;
				bounceYs[effectSlotA] = bounceYs[effectSlotA] + 14391;
				break;
			case 10:
				addProgress(2);
				addScore(175);
				Actor.setTrail(posX,posY, 13, 5, toRadians(90),
						toRadians(90), 10, 100);
				bounceXs[effectSlotA] = bounceXs[effectSlotA] + 20480;
				break;
			case 16:
				startSession(true);
				return true;
			case 17:
				startSession(false);
				return true;
			case 18:
				actionCode = actor.mode;
				hudText = "0";
				hasHint = true;
				cameraOffsetY = slotOffsetOf(effectSlotA);
				boxI = 0;
				boxH = 32768;
				return true;
			case 19:
				actionCode = actor.mode;
				hudText = "0";
				hasHazard = true;
				cameraOffsetY = slotOffsetOf(effectSlotA);
				boxI = 0;
				boxH = 32768;
				return true;
			case 20:
				actionCode = actor.mode;
				hudText = "0";
				// Searches forward from the next slot for the first kind-25 actor. If there is
				// none, only actionCode and hudText change.
				for (int index1 = slot + 1; index1 < spriteCount; index1++) {
					if (sprites[index1].kind != 25) {
						continue;
					}
					bestScore3 = posY;
					dragMax = posY;
					focusActorIndex = index1;
					dragging2 = true;

					boxI = 0;
					// The vertical distance to the kind-25 actor is passed through roundUnit,
					// shifted left by 16 and divided by 360 to give boxH, and boxI restarts at 0.
					boxH = (roundUnit(sprites[index1].posY - bestScore3) << 16) / 360;
					break;
				}

				return true;
			case 21:
				actionCode = actor.mode;
				hudText = "0";
				for (int index1 = slot + 1; index1 < spriteCount; index1++) {
					if (sprites[index1].kind != 25) {
						continue;
					}
					baseLine = posX;
					focusActorIndex = index1;

					boxI = 0;
					// Same as case 20, but it uses horizontal distance and anchors baseLine
					// instead of bestScore3 and dragMax.
					boxH = (roundUnit(sprites[index1].posX - baseLine) << 16) / 360;
					break;
				}
				return true;
			case 22:
				return true;
			case 23:
				clearPairActive();
				return true;
			case 24:
				finishRound2();
				return true;
			case 26:
				actionCode = actor.mode;
				hudText = "0";
				// The first start or end type found ends the search, so a later one of the other
				// type is never considered. A start sets bestCount and lastEventTime, and an end
				// sets bestIndex.
				for (int index1 = slot + 1; index1 < spriteCount; index1++) {
					int code = sprites[index1].typeCode;
					if (Actor.isStartType(code)) {
						bestCount = posX;
						focusActorIndex = index1;
						lastEventTime = sprites[index1].posX;
						break;
					} else if (Actor.isEndType(code)) {
						bestIndex = posX;
						focusActorIndex = index1;
						break;
					}
				}
				return true;
			case 27:
				activatePair();
				return true;
			case 32:
				endGame(8);
				return true;
			default:
				return true;
			}
			return true;
                } else if (index == pairSlot) {
			switch (kind) {
			case 1:
				endGame(7);
				return false;
			case 2:
				Actor.setBox(posX,posY, 0, 6, 10, 10);
				return true;
			case 3:
				Actor.setBox(posX,posY, 0, 1, 5, 10);
				return true;
			case 4:
				Actor.setRing(posX,posY, 5, 0, 70, 6);
				return true;
			default:
				return false;
			}
		}
		return false;
    }

    public static boolean isRunning2() {
        return true;
    }

    public static void startMusic() {
        setPlaying(true);
    }

    public static void stopMusic() {
        setPlaying(false);
    }

    /**
     * Switches the volume between 0 and 3. Unmuting in state 7 calls enterStateZero, and muting
     * releases the active player. In both cases it then marks dirty and sets instanceFlag.
     */
    public final void endStep() {
        int i;
        if((i = getVolume()) == 0)
        {
            setVolume(3);
            if(getCurrentState() == 7)
                enterStateZero();
        } else
        {
            setVolume(0);
            releaseActivePlayer();
        }
        markDirty(false);
        instanceFlag = true;
    }

    public final void handleMove() {
        int i;
        // Acts only on a nonzero horizontal direction while the current entry's rank is 25.
        if((i = dirX(getDirectionBits())) != 0 && rankOf(getCurrentIndex()) == 25)
        {
            int j;
            // Cycles the volume through 0–4 with wrap-around, so 4 + 1 becomes 0 and 0 - 1 becomes
            // 4.
            if((j = getVolume() + i) >= 5)
                j = 0;
            if(j < 0)
                j = 4;
            setVolume(j);
            releaseActivePlayer();
            if(getCurrentState() == 7 && j != 0)
                enterStateZero();
            clearPressed();
            markDirty(false);
            instanceFlag = true;
        }
    }

    /**
     * Writes the volume as one byte and returns the next offset. applyFrameByte reads it back, so
     * the two must stay in step at the same offset.
     */
    public static int writeFrameByte(byte[] buffer, int offset) {
        int i = offset;
        buffer[i++] = (byte) getVolume();
        return i;
    }

    public static int applyFrameByte(byte[] buffer, int offset) {
        setVolume(buffer[offset++]);
        return offset;
    }

    public static final void initPalette() {
        boxDirty = true;
        bannerStep = 8772;
        bannerTime = 3359846;
        bannerSpeed = 7838122;
        bannerAlpha = 4478327;

        iconA = 0;
        iconB = 4214896;
        fogColor = 4478327;
        iconD = 2241365;
        iconE = 1122884;
        iconF = 1122884;
        iconG = 4403;
    }

    /**
     * Loads 15 values from table slot + 11 into the banner, icon, car and fog fields, all with one
     * shade column. Row order does not follow field order; for example carX is row 8 and fogColor
     * row 10.
     */
    public static final void setColors(int slot, int segment) {
        int table = slot + 11;
        int shade;
        // For non-negative segment, 0–2 gives shade 0, 3–5 gives shade 1 and 6 or more gives shade
        // 2.
        if (segment / 3 == 0) {
            shade = 0;
        } else if (segment / 6 == 0) {
            shade = 1;
        } else {
            shade = 2;
        }
        bannerStep = getTableValue(table, 0, shade);
        bannerTime = getTableValue(table, 1, shade);
        bannerSpeed = getTableValue(table, 2, shade);
        bannerAlpha = getTableValue(table, 3, shade);
        iconA = getTableValue(table, 4, shade);
        iconB = getTableValue(table, 5, shade);
        iconD = getTableValue(table, 6, shade);
        iconF = getTableValue(table, 7, shade);
        carX = getTableValue(table, 8, shade);
        carAngle = getTableValue(table, 9, shade);
        fogColor = getTableValue(table, 10, shade);
        iconE = getTableValue(table, 11, shade);
        iconG = getTableValue(table, 12, shade);
        carY = getTableValue(table, 13, shade);
        iconK = getTableValue(table, 14, shade);
    }

    /**
     * The four blend helpers read row color of table 8 + aux and differ only in column: Low 0, Aux
     * 1, Mid 2, High 3.
     */
    public static final int blendLow(int aux, int color) {
        return getTableValue(8 + aux, color, 0);
    }

    public static final int blendMid(int aux, int color) {
        return getTableValue(8 + aux, color, 2);
    }

    public static final int blendHigh(int aux, int color) {
        return getTableValue(8 + aux, color, 3);
    }

    public static final int blendAux(int aux, int color) {
        return getTableValue(8 + aux, color, 1);
    }

    public static final int scaleBy14(int value) {
        return getTableValue(14, value, 0);
    }


    /**
     * Places the camera at value without easing and makes it the start point for the next
     * moveTowards.
     */
    public static void setOrigin(int value) {
        cameraBase = value;
        cameraTimer = 0;
        updateCamera(cameraBase, evalSegmentAt(0, cameraBase) + cameraBias);
    }

    /**
     * Eases the camera from cameraBase to point over 2000 plus 10 times the whole-unit distance.
     * For example, a distance of 100 gives 3000, which takes 50 calls at 60 each. It returns true
     * on the call that arrives, after making point the new base.
     */
    public static boolean moveTowards(int point) {
        int time = 2000 + 10 * fixedToInt(absValue(point - cameraBase));
        cameraTimer = minOf(cameraTimer + 60, time);
        // The angle runs from -90 to 90 as the timer fills, so t moves from its low end to its
        // high end with slow ends. 4096 - t and t are the weights of the two endpoints.
        int t = 2048 + mulSin2((cameraTimer * 180) / time - 90, 2048);
        int position = fixedMul(cameraBase, 4096 - t) + fixedMul(point, t);
        updateCamera(position, evalSegmentAt(0, position) + cameraBias);
        if (cameraTimer == time) {
            cameraTimer = 0;
            cameraBase = point;
            return true;
        }
        return false;
    }

    public static void setViewport(int x, int width, int targetX, int targetY) {
        cameraX = x;
        halfWidth = width / 2;
        cameraTargetX = targetX;
        cameraTargetY = targetY;
    }

    /**
     * baseSpeed is used as an item index. The speed is cameraTargetX plus cameraTargetY times the
     * gap from the camera to that item's position plus bounce, and the result is scaled by
     * elapsed.
     */
    public static void stepCamera(int elapsed, int baseSpeed) {
        int targetSpeed = cameraTargetX + fixedMul(cameraTargetY, itemX[baseSpeed] - cameraTargetX + bounceXs[baseSpeed] - cameraX);
        cameraX = cameraX + fixedMul(targetSpeed, elapsed);
    }

    /**
     * Centres the view on cameraX, so an item at the camera's X maps to halfWidth.
     */
    public static int screenXOf(int handle) {
        return (itemX[handle] - cameraX) + halfWidth;
    }

    public static int leftEdge() {
        return distanceX(cameraX - halfWidth);
    }

    public static int rightEdge() {
        return distanceX(cameraX + halfWidth);
    }

    /**
     * Returns false only when findEntry finds an entry and that entry is open. A missing entry
     * counts as true.
     */
    public static boolean hasRemainingLevel() {
        GameMenu menu;
        if ((menu = findEntry()) != null) {
            if (!GameMenu.isOpen()) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    public static void loadLevel() {
        // Per-level flags and state are reset before parsing, so nothing from the last level
        // carries over.
        releaseActivePlayer();
        resetCounters();
        String key;
        readResource(key = buildLevelKey());
        int offset = 0;
        // Every coordinate is multiplied by t and shifted right by 16, which scales it by 1.375.
        // For example, 100 becomes 137 after truncation.
        int t = 90112;
        initState();
        byte[] data = Main.recordBuffer;
        // Header layout: point count byte, 16-bit column count, actor count byte, marker count
        // byte. Multi-byte values are big-endian and unsigned.
        byte pointCount = data[offset++];
        columnCount = (0xff00 & data[offset++] << 8) | (0xff & data[offset++]);
        byte actorCount = data[offset++];
        byte markerCount = data[offset++];

        for (int i = 0; i < pointCount; i++) {
            int posX = (0xff00 & data[offset++] << 8) | (0xff & data[offset++]);
            int posY = (0xff00 & data[offset++] << 8) | (0xff & data[offset++]);
            soundIds[i] = (short) (t * posX >> 16);
            soundIds[pointCount + i] = (short) (t * posY >> 16);
        }

        // soundIds is reused for the column heights just below, so buildEdges must read the points
        // before they are overwritten.
        buildEdges(pointCount, soundIds);
        int value = (0xff00 & data[offset++] << 8) | (0xff & data[offset++]);
        soundIds[0] = (short) value;
        // Each column after the first is the previous one minus a signed delta byte. For example,
        // 100 with deltas 3 and -2 gives 100, 97, 99.
        for (int i = 1; i < columnCount; i++) {
            byte delta = data[offset++];
            soundIds[i] = (short) (soundIds[i - 1] - delta);
        }

        for (int i = 0; i < columnCount; i++) {
            soundIds[i] = (short) (t * soundIds[i] >> 16);
        }

        // Two 4-bit values are packed into each byte.
        for (int i = 0; i < columnCount; i++) {
            byte span = data[offset++];
            // The high nibble goes to the even column and the low nibble to the next. With an odd
            // column count, the low nibble of the last byte is skipped.
            byteTable[i] = (byte) ((0xff & span) >> 4 & 0xf);
            if (i + 1 < columnCount) {
                byteTable[i + 1] = (byte) (span & 0xf);
                i++;
            }
        }

        for (int i = 0; i < actorCount; i++) {
            byte kind = data[offset++];
            if (isPickupType(kind)) {
                hasPickups = true;
            } else if (kind == 7 || kind == 6) {
                hasEnergyItems = true;
            }
            int posX = (0xff00 & data[offset++] << 8) | (0xff & data[offset++]);
            int posY = (0xff00 & data[offset++] << 8) | (0xff & data[offset++]);
            int direction = 0;
            // Only these kinds carry an extra direction byte, shifted left by 4. Every other kind
            // uses direction 0, so the record must omit the byte for them.
            if (kind == 5 || kind == 3 || kind == 2 || kind == 4 || kind == 22) {
                direction = data[offset++] << 4;
            }
            boolean solid = isSolidTile(kind, direction);
            int pickupType = tileClass(kind, direction);

            // Outside mode 1, enemy kinds are read but not spawned, so the offset still moves past
            // their bytes.
            if (gameMode == 1 || !isEnemyType(kind)) {
                if (gameMode == 1 && Actor.isHazardType(direction)) {
                    // A hazard in mode 1 gets 1.5 times its layer and a kind-32 companion 22 units
                    // to its right. updateActor relies on this companion being the very next
                    // sprite.
                    addSprite(kind, 3 * layerIds[kind] / 2, t * posX >> 16, t * posY >> 16, direction, solid, pickupType);
                    addSprite(32, 0, (t * posX >> 16) + 22, t * posY >> 16, 0, false, -1);
                } else {
                    addSprite(kind, layerIds[kind], t * posX >> 16, t * posY >> 16, direction, solid, pickupType);
                }
            }
        }

        for (int i = 0; i < markerCount; i++) {
            int posX = (0xff00 & data[offset++] << 8) | (0xff & data[offset++]);
            int posY = (0xff00 & data[offset++] << 8) | (0xff & data[offset++]);
            byte typeAndFlags = data[offset++];
            // Bit 0x10 of the marker byte is the flag and the low nibble is the type. Bits 5–7 are
            // ignored.
            boolean flagged = (typeAndFlags & 0x10) != 0;
            int type = typeAndFlags & 0xf;
            addEvent(type, t * posX >> 16, t * posY >> 16, flagged);
        }

        // Linking must follow all addSprite calls, and initCamera needs the first sprite's
        // position.
        linkActors();
        initCamera();
        initGame2();
        triggerPending();
    }

    public static final void linkActors() {
        // Each active actor (mode not -1) points to the next active one, or to -1 if it is the
        // last.
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i].mode != -1) {
                sprites[i].nextIndex = nextActiveIndex(i + 1);
                if (sprites[i].mode == 7) {
                    int j = i + 1;
                    // A mode-7 actor becomes mode 6 when an end type appears before any start
                    // type. Inactive sprites are not skipped in this search.
                    for (; j < spriteCount; j++) {
                        if (Actor.isEndType(sprites[j].typeCode)) {
                            sprites[i].mode = 6;
                            hasEndLink = true;
                            break;
                        } else if (Actor.isStartType(sprites[j].typeCode)) {
                            break;
                        }
                    }
                }
            }
        }
    }

    public static final int nextActiveIndex(int start) {
        for (int i = start; i < spriteCount; i++) {
            if (sprites[i].mode != -1) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Kinds 0, 1, 11–21, 23, 24 and 26 are always solid. Kinds 2–5 and 22 are solid only with a
     * nonzero direction.
     */
    public static final boolean isSolidTile(int kind, int direction) {
        boolean flag = false;
        if (kind == 0 || kind == 1 || kind == 23 || kind == 24 || kind == 26
                || kind >= 11 && kind <= 21) {
            flag = true;
        } else if ((kind >= 2 && kind <= 5 || kind == 22) && direction != 0) {
            flag = true;
        }
        return flag;
    }

    /**
     * Kinds 2–5 whose direction is neither hazard nor bonus, and all unlisted kinds, get -1. Kinds
     * 18–21 map to 2–5.
     */
    public static final int tileClass(int kind, int direction) {
        int tileClass = -1;
        if (kind == 0 || kind == 1) {
            tileClass = 8;
        } else if (kind >= 2 && kind <= 5) {
            if (Actor.isHazardType(direction)) {
                tileClass = 0;
            } else if (Actor.isBonusType(direction)) {
                tileClass = 1;
            }
        } else if (kind >= 18 && kind <= 21) {
            tileClass = 2 + (kind - 18);
        } else if (kind == 26) {
            tileClass = 7;
        } else {
            tileClass = -1;
        }
        return tileClass;
    }

    public static final boolean isEnemyType(int kind) {
        if (kind == 5 || kind >= 11 && kind <= 29) {
            return true;
        } else {
            return false;
        }
    }

    public static final boolean isPickupType(int kind) {
        // True only for kinds 2, 3, 8, 9 and 10.
        if (kind >= 2 && kind <= 10 && (kind < 4 || kind > 7)) {
            return true;
        } else {
            return false;
        }
    }

    public static final void resetCounters() {
        eventCount = 0;
        hasPickups = false;
        hasEnergyItems = false;
        hasEndLink = false;
    }

    /**
     * Keys pack x into the high 16 bits, so y must lie in 0–65535 to leave x intact. The flag adds
     * 64, and the byte cast keeps only the low 8 bits. It returns the index that was used.
     */
    public static final int addEvent(int flagBits, int x, int y, boolean flag) {
        int slot = eventCount;
        eventKeys[slot] = (x << 16) | y;
        eventFlags[slot] = (byte)(flagBits | (flag ? 64 : 0));
        return eventCount++;
    }

    private static final String buildLevelKey() {
        // Reuses the shared logBuffer. For example, board 2 and level 5 give "movie-2-level-5".
        StringBuffer logBuffer = Main.logBuffer;
        logBuffer.setLength(0);
        logBuffer.append("movie-");
        logBuffer.append(String.valueOf(boardType));
        logBuffer.append("-level-");
        logBuffer.append(String.valueOf(levelIndex));
        return logBuffer.toString();
    }

    public static final void clearPending() {
        actionCode = -1;
        hudText = null;
    }

    public static final void initCamera() {
        levelFinished = false;
        drifting = false;
        sliding = false;
        dragging = false;

        actionCount = 0;
        clearPending();
        // The vehicle spawns 4096 past the first sprite on both axes, so a level needs at least
        // one sprite.
        int x = sprites[0].posX + 4096;
        int y = sprites[0].posY + 4096;

        // Level set 2 uses the B-C-D construction and all others use A-A-B. Both keep the root in
        // effectSlotA.
        if (maxLevel != 2) {
            effectSlotA = createSpriteA(x, y);
            effectSlotB = makeItemA(effectSlotA);
            activeIndex = makeItemB(effectSlotA);
        } else {
            effectSlotA = createSpriteB(x, y);
            effectSlotB = makeItemC(effectSlotA);
            activeIndex = makeItemD(effectSlotA);
        }
        // Runs 20 fixed ticks so the vehicle settles before cameraBias is measured.
        for (int j = 0; j < 20; j++) {
            scheduleTick(fixedDivInt(60, 1000));
        }

        cameraBias = itemY[effectSlotA]
                - evalSegmentAt(0, itemX[effectSlotA]);

        setViewport(x, intToFixed(50), intToFixed(15), fixedDivInt(25, 100));
        stepPhysics();
    }

    public static final int createSpriteA(int x, int y) {
        // The root is created with -1 as its parent and the spawn coordinates. Each call after
        // that attaches to the returned handle k1.
        int k1 = allocSlot(4, -1, intToFixed(1000), fixedDivInt(13, 10), x, y);
        allocSlot(2, k1, 0, intToFixed(1), fixedDivInt(-30, 10), fixedDivInt(3, 10));
        allocSlot(2, k1, 0, intToFixed(1), fixedDivInt(23, 10), fixedDivInt(3, 10));
		return k1;
    }

    public static final int makeItemA(int s1) {
		return allocSlot(3, s1, intToFixed(100), fixedDivInt(3, 4),
                fixedDivInt(-17, 8), -4200);
    }

    public static final int makeItemB(int s1) {
		return allocSlot(3, s1, intToFixed(100), fixedDivInt(3, 4),
                fixedDivInt(13, 8), intToFixed(-1));
    }

    public static final int createSpriteB(int x, int y) {
		int k1 = allocSlot(4, -1, intToFixed(1000), fixedDivInt(5, 3), x, y);
		allocSlot(2, k1, 0, fixedDivInt(4, 3), fixedDivInt(-29, 10), fixedDivInt(-2, 10));
		allocSlot(2, k1, 0, fixedDivInt(4, 3), fixedDivInt(25, 10), fixedDivInt(2, 10));
		return k1;
    }

    public static final int makeItemC(int s1) {
        return allocSlot(3, s1, intToFixed(100), fixedDivInt(3, 4),
                fixedDivInt(-20, 8), fixedDivInt(-15, 10));
    }

    public static final int makeItemD(int s1) {
        return allocSlot(3, s1, intToFixed(100), fixedDivInt(3, 4),
                fixedDivInt(15, 8), fixedDivInt(-15, 10));

    }

    public static final void updateInput() {
        boolean boost;
        boolean back;
        // Boost needs drainCount above zero as well as the key check.
        boost = drainCount > 0 && checkFlagH();
        back = checkFlagD(false);
        if (back && bestCount < 0) {
            combos++;
        }
        // k and j are each -1, 0 or 1. When both keys of a pair are down they cancel to 0.
        int k = (checkFlagE(false) ? 1 : 0) - (back ? 1 : 0);
        int j = (checkFlagF(false) ? 1 : 0) - (checkFlagG(false) ? 1 : 0);
        handleInput(k, j, boost);
        recordIfActive(k, j, forceInput);
    }

}
