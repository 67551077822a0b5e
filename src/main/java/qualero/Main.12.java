package qualero;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.World;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

import unnamed.AiCar;
import unnamed.Cell;
import unnamed.Clock;

public class Main extends MIDlet implements PlayerListener, Runnable {
	public static int frameRate = 60;
	public static final Object lock = new Object();
	
	public static Graphics graphics;
	
	public static int screenWidth;
	public static int screenHeight;
	public static int gameMode;
	public static int gameState;
	private static final int[] lapTimes = new int[228];
	public static final byte[] packedData;
	public static int bytePos;
	private static boolean flagI;
	private static boolean flagJ;
	private static boolean flagK;
	private static boolean flagL;
	public String label;
	
	public static int clipHeight;
	public static int bestTime2;
	private static int funds;
	private static String cachedTimeText;
	public static AiCar player;
	public static String statusMessage;
	public static StringBuffer textBuffer;
	public static final Clock clock;
	public static int centerY;
	public static AiCar[] actors;
	public static boolean buttonsReady;
	public static byte stateByte;
	public static byte[] actorFlags;
	public static int[] highScores;
	public static int carIndex;
	public static AiCar[] activePlayers;
	public static int activeCount;
	public static Cell[] cards;
	public static int bonusCount;
	public static int chainCount;
	public static int colCount;
	public static int cameraMode;
	public static int cameraX;
	public static int cameraY;
	public static int bitSet;
	
	private static int scrollY;
	private static boolean rendererReady;
	
	private static Graphics3D graphics3D;
	
	private static World mainWorld;
	private static World backWorld;
	private static Background background;
	
	private static Camera[] cameras;
	private static Group[] carRoots;
	private static Group[] shadowGroups;
	private static Group[] lightGroups;
	
	private static Group[][] boneGroups;
	private static Group[][] wheelGroups;
	private static Group[][] wheelTrimGroups;
	
	private static Group[] carNodes;
	private static int loadedCar;
	private static int loadedPaint;
	private static int errorState;
	private static int spoilerIndex;
	private static int lastSteerTime;
	private static int steerSpeed;
	
	
	private static boolean carInScene;
	
	private static String[] rankLines;
	private static char[] charBuffer;
	private static byte[] frontProfile;
	private static byte[] backProfile;
	
	private static int indexEx;
	
	private static int indexEy;
	
	
	private static int indexEz;
	
	private static int indexEA;
	
	private static int indexEB;
	
	private static void drawMarkers() {
		if (buttonsReady) {
			for (int n = 0; n < 9; ++n) {
				final AiCar car;
				car = Main.actors[n];
				int n2 = 0;
				if (n <= 4) {
					n2 = 16711680;
				} else if (n <= 7) {
					n2 = 255;
				} else if (n == 8) {
					n2 = 65280;
				}
				
				// Actors 0–4 are red and are marked only while their flag is 0. Actors 5–7 are
				// blue and actor 8 is green; the last two groups are always marked.
				if (n >= 5 || Main.actorFlags[n] == 0) {
					drawOffscreenMarker(car, n2, false);
				}
			}
		}
		
		if (Main.chainCount != -1) {
			// Index 0 of activePlayers is skipped.
			for (int n3 = 1; n3 < Main.activeCount; ++n3) {
				drawOffscreenMarker(Main.activePlayers[n3], 16711680, false);
			}
			
			if (Main.player.lap != 0) {
				// lap must be between 1 and bonusCount, or the cards index falls outside the
				// array.
				drawOffscreenMarker(Main.cards[Main.bonusCount - Main.player.lap], 65280, true);
			}
		}
	}
	
	/**
	 * Distances are squared, so the thresholds are 800² and 480²; farther targets get smaller
	 * markers (4, 8 or 12 pixels). Edge bits: 8 left, 2 right, 1 top, 4 bottom.
	 */
	private static void drawOffscreenMarker(final Cell cell, final int n, final boolean b) {
		final int tiles = toTiles(fixedWhole(cell.position));
		final int tiles2 = toTiles(fixedFraction(cell.position));
		final int tiles3 = toTiles(fixedWhole(Main.player.position));
		final int tiles4 = toTiles(fixedFraction(Main.player.position));
		
		final int distance;
		int n2;
		if ((distance = (tiles - tiles3) * (tiles - tiles3) + (tiles2 - tiles4) * (tiles2 - tiles4)) >= 640000) {
			n2 = 4;
		} else if (distance >= 230400) {
			n2 = 8;
		} else {
			n2 = 12;
		}
		
		final int n3 = 6 - n2 >> 1;
		int n4 = tiles;
		int n5 = tiles2;
		int n6 = 0;
		
		if (tiles < Main.cameraX + n3) {
			n6 = 8;
			n4 = Main.cameraX + n3;
		}
		
		if (tiles > Main.cameraX + 236 - 0 - n2 - n3) {
			n6 |= 2;
			n4 = Main.cameraX + 236 - 0 - 6 + n3;
		}
		
		if (tiles2 < Main.cameraY + n3) {
			n6 |= 1;
			n5 = Main.cameraY + n3;
		}
		
		if (tiles2 > Main.cameraY + 271 - 0 - n2 - n3) {
			n6 |= 4;
			n5 = Main.cameraY + 271 - 0 - 6 + n3;
		}
		
		// A marker is drawn only when the target was clamped to an edge, that is, when it is
		// outside the view.
		if (n6 != 0) {
			// With b set, a target closer than 480 blinks, showing while (frameTime >> 7) is even.
			if (!b || distance >= 230400 || (distance < 230400 && (getFrameTime() >> 7) % 2 == 0)) {
				Main.graphics.setColor(n);
				fillRect(Main.graphics, n4, n5, n2, n2);
			}
		}
	}
	
	/**
	 * Positions wrap at 288 by 320. The segment is joined to the end point only when both points
	 * are within 32 pixels and in the same 32-pixel cell; otherwise a short jittered scratch is
	 * drawn at the start point.
	 */
	public static final void drawTrail(final int n, final long n2, final long n3) {
		int n4 = toTiles(fixedWhole(n2)) % 288;
		int n5 = toTiles(fixedFraction(n2)) % 320;
		int n6 = toTiles(fixedWhole(n3)) % 288;
		int n7 = toTiles(fixedFraction(n3)) % 320;
		long n8;
		if (absInt(n4 - n6) <= 32 && absInt(n5 - n7) <= 32) {
			if (n4 / 32 == n6 / 32 && n5 / 32 == n7 / 32) {
				n8 = n3;
			} else {
				n8 = 0L;
			}
		} else {
			n8 = 0L;
		}
		
		final Graphics backGraphics;
		if ((backGraphics = getBackGraphics()) != null) {
			backGraphics.setColor(n);
			
			for (int n9 = 0; n9 < 3; ++n9) {
				final int nextRandom = nextRandom(3);
				final int nextRandom2 = nextRandom(3);
				
				if (n8 != 0L) {
					// Each stroke is drawn twice, one pixel apart, to make it two pixels thick.
					drawLine(backGraphics, n4 + nextRandom, n5 + nextRandom2, n6, n7);
					drawLine(backGraphics, n4 + nextRandom + 1, n5 + nextRandom2 + 1, n6 + 1, n7 + 1);
				} else {
					final int nextRandom3 = nextRandom(3);
					final int nextRandom4 = nextRandom(3);
					
					drawLine(backGraphics, n4 + nextRandom, n5 + nextRandom2, n4 + nextRandom3, n5 + nextRandom4);
					drawLine(backGraphics, n4 + nextRandom + 1, n5 + nextRandom2 + 1, n4 + nextRandom3 + 1, n5 + nextRandom4 + 1);
				}
			}
		}
	}
	
	public static final void drawRaceView(boolean b) {
		drawPackedRect(1013628010557L);
		
		final int value = getValue();
		final int savedValue = getSavedValue();

		// These steps keep the selected row inside a three-row window, then pull the window back
		// so it does not pass the last row. Example: value 5 with scrollY 1 gives scrollY 3,
		// showing rows 3 to 5.
		if ( value < Main.scrollY) {
			scrollY = value;
		}
		
		if (value >= Main.scrollY + 3) {
			scrollY = value - 3 + 1;
		}
		
		if (Main.scrollY + 3 > savedValue) {
			scrollY = maxInt(0, savedValue - 3);
		}
		
		final int minInt = minInt(3, getSavedValue());
		for (int i = 0; i < minInt; ++i) {
			drawRow(i + Main.scrollY, i, b);
		}
		
		// The scale arrows appear only when rows are hidden above or below the window.
		if (scrollY > 0) {
			drawUpperScale();
		}
	
		if (scrollY < getSavedValue() - 3) {
			drawLowerScale();
		}
		
		popTransform();
	}
	
	private static final void drawHorizon() {
		final int n = 14894336;
		final int n2 = 16759298;

		final int n3;
		final int shift;
		// n3 runs from -479 to 0. The blend weight rises and falls as a triangle over a 240-unit
		// half cycle: -100 gives 104, -300 gives 176.
		if ((n3 = -(getFrameTime() / 10) % 480) < -476) {
			shift = 4 - (480 + n3);
		} else if (n3 < -236) {
			shift = 476 + n3;
		} else {
			shift = 4 - n3;
		}
		drawPackedRectFill(1022202806277L, blendColor(240, shift, n, n2));
		
		drawPackedRect(2534296993136653L);
		
		final int n4;
		if (n3 < -467) {
			n4 = 13 - (480 + n3);
		} else if (n3 < -227) {
			n4 = 467 + n3;
		} else {
			n4 = 13 - n3;
		}
		
		graphics.setColor(blendColor(240, n4, n, n2));

		for (int i = 0; i < 5; ++i) {
			drawLine(graphics, 0, i, Main.screenWidth, Main.screenHeight - (5 - i));
		}
		
		popTransform();
		
		drawPackedRect(4786131180650501L);
		
		int n5;
		// Wrapping n5 keeps the first gradient band on screen while the second band follows 240
		// further on.
		if (n3 < -240) {
			n5 = n3 + 480;
		} else {
			n5 = n3;
		}
		
		for (int j = 0; j < 5; ++j) {
			drawGradientLine(n5, j, n5 + 240, j, n, n2);
			drawGradientLine(n3 + 240, j, n3 + 480, j, n2, n);
		}
		
		popTransform();
	}
	
	private static final void drawRow(int value, final int n, final boolean b) {
		
		final boolean b2 = value == getValue();
		
		drawPackedRectAt(1017922977810L, 0, n * 18);
		
		if (!b || b2) {
			final int sceneIntValue = sceneIntValue(value);
			final int i = sceneIntValue & 0xf0000000;
		
			if (b2) {
				drawHorizon();
			}
			
			if (i != 0) {
				drawFuelGauge(sceneIntValue);
			}
			
			drawPackedRect(7600859469971470L);
			drawText(0, sceneStringValue(value), 36);
			
			popTransform();
		}
		
		popTransform();
	}
	
	public static final void drawSpeedometer(final boolean b) {
		final Graphics graphics = Main.graphics;
		// Row i is 1 + 2i wide and centred, forming a triangle. The inner fill is 4 pixels
		// narrower, leaving a dark edge, and b flips the triangle vertically.
		for (int n = 0, i = 0; i < screenHeight; ++i,n += 2) {
			int n2 = screenWidth / 2 - i;
			int n3 = 1 + n;
			graphics.setColor(0);
			fillRect(Main.graphics, n2, b ? i : screenHeight - i, n3, 1);
			
			if (i != screenHeight - 1) {
				if ((n3 = 1 + (n - 4)) > 0) {
					n2 = screenWidth / 2 - (i - 2);
					graphics.setColor(11658501);
					fillRect(Main.graphics, n2, b ? i : screenHeight - i, n3, 1);
				}
			}
		}
	}
	
	public static final void drawBars(final boolean b) {
		final Graphics graphics;
		(graphics = Main.graphics).setColor(11658501);
		// Column i is 1 + 2i tall and centred vertically; b mirrors it left to right.
		for (int n = 0, i = 0; i < screenWidth; ++i, n += 2) {
			fillRect(Main.graphics, b ? i : screenWidth - i - 1, screenHeight / 2 - i, 1, 1 + n);
		}
	}
	
	public static final void drawGauge() {
		drawPackedRect(1970891773116431L);
		drawBars(true);
		popTransform();
		drawPackedRect(63613911672750095L);
		drawBars(false);
		popTransform();
	}
	
	private static final void drawUpperScale() {
		drawPackedRect(62207017825927176L);
		drawSpeedometer(true);
		popTransform();
	}
	
	private static final void drawLowerScale() {
		drawPackedRect(62207176739717128L);
		drawSpeedometer(false);
		popTransform();
	}
	
	private static final void drawFuelGauge(final int n) {
		// top nibble: gauge kind and segment count, next nibble: filled segments, rest: color
		final int n2 = n & 0xf0000000;
		int count = n2 >> 28;
		int n3 = (n & 0xf000000) >> 24;
		int n4 = n & 0xffffff;
		// Top nibble 2 means a single segment with a fixed colour, plus sprite 9 when the second
		// nibble is not zero.
		if (n2 == 536870912) {
			count = 1;
			n4 = 2576797;
		}
		final Graphics graphics = Main.graphics;
		drawPackedRect(47007373380091911L);
		graphics.setColor(1249810);
		
		// Top nibble 8 makes the value negative, so it is compared with MIN_VALUE. It draws one
		// 35-pixel bar inside a border.
		if (n2 == Integer.MIN_VALUE) {
			fillRect(Main.graphics, 0, 0, 37, screenHeight);
			graphics.setColor(n4);
			fillRect(Main.graphics, 1, 0, 35, screenHeight);
		} else {
			fillRect(Main.graphics, 0, 0, 1 + count * 9, screenHeight);
			
	
			// Segments are 8 pixels wide on a 9-pixel pitch. Once i reaches the filled count,
			// every later segment takes the empty colour. Example: count 3 with 2 filled gives a
			// 28-pixel frame and an empty third segment.
			for (int i = 0; i < count; ++i) {
				if (i >= n3 && n2 != 536870912) {
					n4 = 2576797;
				}
				
				graphics.setColor(n4);
				fillRect(Main.graphics, 1 + i * 9, 0, 8, screenHeight);
			}
		}
		
		popTransform();
		if (n2 == 536870912 && n3 != 0) {
			drawPackedRect(47288831175098379L);
			drawSprite(Main.graphics, 9, 0, screenHeight);
			popTransform();
		}
	}
	
	
	public static final void initRenderer() {
		// Loops until Graphics3D.getInstance succeeds, collecting garbage before each try. It
		// never returns if no instance is ever available.
		while (true) {
			System.gc();
			try {
				Main.graphics3D = Graphics3D.getInstance();
				Main.graphics3D.resetLights();
			} catch (Throwable t) {}
			if (Main.graphics3D != null) {
				break;
			}
		}
		
		Main.mainWorld = new World();
		Main.backWorld = new World();
		setupBackground(Main.mainWorld);
		setupBackground(Main.backWorld);
		
		System.gc();
	}
	
	public static final void enableRenderer() {
		if (!Main.rendererReady) {
			try {
				// -1 cannot match any real car, paint or part, so the next attach loads
				// everything.
				Main.loadedCar = -1;
				Main.loadedPaint = -1;
				Main.errorState = -1;
				Main.spoilerIndex = -1;
				Main.carInScene = false;
				Main.rendererReady = true;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	public static final void releaseRenderer() {
		if (Main.rendererReady) {
			detachCarFromWorld();
			removeWheels();
			removeSpoiler();
			removeShadow();
			clearCarRefs();
			Main.loadedCar = -1;
			Main.rendererReady = false;
			System.gc();
		}
	}
	
	private static void clearCarRefs() {
		for (int i = 0; i < 4; ++i) {
			Main.cameras[i] = null;
			Main.carRoots[i] = null;
			Main.boneGroups[i][0] = null;
			Main.boneGroups[i][1] = null;
			Main.wheelGroups[i][0] = null;
			Main.wheelGroups[i][1] = null;
			Main.wheelTrimGroups[i][0] = null;
			Main.wheelTrimGroups[i][1] = null;
			Main.lightGroups[i] = null;
			Main.shadowGroups[i] = null;
			System.gc();
		}
	}
	
	/**
	 * Each car has five skins: car 0 starts at 99, car 3 at 114. Any other carIndex gives 0.
	 */
	public static final int getCarSkinId() {
		final byte slotField = getSlotField(7);
		if (Main.carIndex == 0) {
			return 99 + slotField;
		}

		if (Main.carIndex == 1) {
			return 104 + slotField;
		}

		if (Main.carIndex == 2) {
			return 109 + slotField;
		}

		if (Main.carIndex == 3) {
			return 114 + slotField;
		}

		return 0;
	}
	
	private static String buildCarPath(final int n) {
		resetTextBuffer("/qualero/car");
		Main.textBuffer.append(n);
		Main.textBuffer.append(".m3g");
		return Main.textBuffer.toString();
	}
	
	private static void loadCarModel() throws IOException {
		if (Main.carRoots[Main.carIndex] == null) {
			System.gc();
			final int resourceLen;
			final int n2;
			// move the loaded bytes to the end of the buffer so the loader can read them from offset n2
			if ((n2 = Main.packedData.length - (resourceLen = readResourceBytes(buildCarPath(Main.carIndex)))) != 0) {
				for (int i = 0; i < resourceLen; ++i) {
					final byte[] packedData = Main.packedData;
					final int n = packedData.length - 1 - i;
					packedData[n] = packedData[resourceLen - 1 - i];
				}
			}
			
			// Loader.load parses from offset n2 to the end of the array. When the file fills the
			// whole buffer, n2 is 0 and the move above is skipped.
			final Object3D[] array = Loader.load(Main.packedData, n2);
			for (int j = 0; j < array.length; ++j) {
				final int userID;
				// The user IDs stored in the model file decide which slot each root object fills;
				// objects with other IDs are ignored. The group with ID 100 must have a Camera as
				// child 0, or the cast throws.
				switch (userID = array[j].getUserID()) {
					case 100: {
						Main.cameras[Main.carIndex] = (Camera)((Group)array[j]).getChild(0);
						Main.carNodes[Main.carIndex] = (Group)array[j];
						break;
					}
					
					case 200: {
						Main.lightGroups[Main.carIndex] = (Group)array[j];
						break;
					}
					
					case 550: {
						Main.wheelGroups[Main.carIndex][0] = (Group)array[j];
						break;
					}
					
					case 551: {
						Main.wheelGroups[Main.carIndex][1] = (Group)array[j];
						break;
					}
					
					case 555: {
						Main.carRoots[Main.carIndex] = (Group)array[j];
						break;
					}
					
					case 560: {
						Main.wheelTrimGroups[Main.carIndex][0] = (Group)array[j];
						break;
					}
					
					case 561: {
						Main.wheelTrimGroups[Main.carIndex][1] = (Group)array[j];
						break;
					}
					
					case 660: {
						Main.boneGroups[Main.carIndex][0] = (Group)array[j];
						break;
					}

					case 661: {
						Main.boneGroups[Main.carIndex][1] = (Group)array[j];
						break;
					}
					
					case 999: {
						Main.shadowGroups[Main.carIndex] = (Group)array[j];
						break;
					}
					
					default:
						break;
				}
				
			}
		}
		System.gc();
	}
	
	private static void detachCarFromWorld() {
		if (Main.carInScene) {
			((Group)Main.mainWorld).removeChild(Main.carRoots[Main.loadedCar]);
			((Group)Main.mainWorld).removeChild(Main.lightGroups[Main.loadedCar]);
			((Group)Main.mainWorld).removeChild(Main.carNodes[Main.loadedCar]);
			Main.carInScene = false;
		}
		System.gc();
	}
	
	/**
	 * Parts are detached using the old loadedCar before clearCarRefs drops the references.
	 * loadedCar is updated last, so the remove helpers still refer to the previous car. Slot
	 * fields 3 and 4 index two-element arrays, so they must be 0 or 1. The spoiler group is added
	 * without a null check, so the model must contain it.
	 */
	private static void attachCar() throws IOException {
		if (Main.loadedCar != Main.carIndex) {
			if (Main.loadedCar >= 0 && Main.carRoots[Main.loadedCar] != null) {
				detachCarFromWorld();
				removeWheels();
				removeSpoiler();
				removeShadow();
			}
			clearCarRefs();
			loadCarModel();
			
			Main.loadedPaint = -1;
			Main.errorState = getSlotField(3);
			Main.spoilerIndex = getSlotField(4);
			
			if (Main.wheelGroups[Main.carIndex][Main.errorState] != null) {
				Main.carRoots[Main.carIndex].addChild(Main.wheelGroups[Main.carIndex][Main.errorState]);
			}
			if (Main.wheelTrimGroups[Main.carIndex][Main.errorState] != null) {
				Main.carRoots[Main.carIndex].addChild(Main.wheelTrimGroups[Main.carIndex][Main.errorState]);
			}
			Main.carRoots[Main.carIndex].addChild(Main.boneGroups[Main.carIndex][Main.spoilerIndex]);
			((Group)Main.backWorld).addChild((Node)shadowGroups[carIndex]);
			Main.graphics3D.resetLights();
			((Group)Main.mainWorld).addChild((Node)carRoots[carIndex]);
			Main.carInScene = true;
			((Node)Main.carRoots[Main.carIndex]).setRenderingEnable(true);
			Main.loadedCar = Main.carIndex;
		}
	}
	
	private static void setupBackground(final World world) {
		(Main.background = new Background()).setColor(16777215);
		Main.background.setColorClearEnable(false);
		world.setBackground((Background)Main.background);
	}
	
	public static final void renderScene() {
		if (!Main.rendererReady) {
			return;
		}
		// The light group and the camera-holding node are added for this render only and removed
		// again. M3G lets a node have a single parent, so they must leave backWorld before the
		// second pass can add them to mainWorld.
		try {
			((Group)Main.backWorld).addChild(Main.lightGroups[Main.carIndex]);
			((Group)Main.backWorld).addChild((Node)Main.carNodes[Main.carIndex]);
			Main.cameras[Main.carIndex].setPerspective(45.0f, 1.1538461f, 0.01f, 1000.0f);
			Main.backWorld.setActiveCamera((Camera)Main.cameras[Main.carIndex]);
			Main.graphics3D.bindTarget((Object)Main.graphics, true, 14);
			Main.graphics3D.setViewport(0, 0, Main.screenWidth, Main.screenHeight);
			Main.graphics3D.render((World)Main.backWorld);
			((Group)Main.backWorld).removeChild((Node)Main.carNodes[Main.carIndex]);
			((Group)Main.backWorld).removeChild(Main.lightGroups[Main.carIndex]);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// Releasing in finally keeps the target from staying bound after a failed render,
			// which would make the next bindTarget throw.
			Main.graphics3D.releaseTarget();
		}
		try {
			((Group)Main.mainWorld).addChild(Main.lightGroups[Main.carIndex]);
			((Group)Main.mainWorld).addChild((Node)Main.carNodes[Main.carIndex]);
			Main.cameras[Main.carIndex].setPerspective(45.0f, 1.1538461f, 0.01f, 1000.0f);
			Main.mainWorld.setActiveCamera((Camera)Main.cameras[Main.carIndex]);
			Main.graphics3D.bindTarget((Object)Main.graphics, true, 14);
			Main.graphics3D.setViewport(0, 0, Main.screenWidth, Main.screenHeight);
			Main.graphics3D.render((World)Main.mainWorld);
			((Group)Main.mainWorld).removeChild((Node)Main.carNodes[Main.carIndex]);
			((Group)Main.mainWorld).removeChild(Main.lightGroups[Main.carIndex]);
		} catch (Exception ex2) {
			ex2.printStackTrace();
		} finally {
			Main.graphics3D.releaseTarget();
		}
	}
	
	/**
	 * The very first call only records the time (lastSteerTime is 0), so the car does not turn by
	 * the whole clock value. Speed builds by 4000 per call below 20000 in magnitude and by 2000
	 * above that, drifts toward zero by 3000 without input, and is clamped to ±60000.
	 */
	public static void updateSteering() {
		if (Main.lastSteerTime != 0) {
			final int directionMask = getDirectionMask();
			boolean b = false;
			if ((directionMask & 0x2) != 0 || isKeyHeld(54)) {
				if (Main.steerSpeed < 20000) {
					Main.steerSpeed += 4000;
				} else {
					Main.steerSpeed += 2000;
				}
				b = true;
			}
			
			if ((directionMask & 0x8) != 0 || isKeyHeld(52)) {
				if (Main.steerSpeed > -20000) {
					Main.steerSpeed -= 4000;
				} else {
					Main.steerSpeed -= 2000;
				}
				b = true;
			}
			
			if (!b) {
				Main.steerSpeed += signOf(Main.steerSpeed) * -3000;
			}
			if (Main.steerSpeed < -60000) {
				Main.steerSpeed = -60000;
			} else if (Main.steerSpeed > 60000) {
				Main.steerSpeed = 60000;
			}
			
			// The angle in degrees is elapsed time times speed divided by 10^6. Example: 50 time
			// units at 60000 give 3 degrees; the integer division drops anything under one degree.
			final int n = (getFrameTime() - Main.lastSteerTime) * Main.steerSpeed / 1000 / 1000;
			((Transformable)Main.carRoots[Main.loadedCar]).postRotate(n, 0.0f, 1.0f, 0.0f);
			((Transformable)Main.shadowGroups[Main.loadedCar]).postRotate(n, 0.0f, 1.0f, 0.0f);
		}
		Main.lastSteerTime = getFrameTime();
	}
	
	public static final void resetCar() {
		try {
			attachCar();
			applyTexture(getSlotField(7));
			nextWheelSet(getSlotField(3));
			nextSpoiler(getSlotField(4));
			Main.lastSteerTime = 0;
			Main.steerSpeed = 0;
			System.gc();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private static void applyTexture(final int n) throws IOException {
		if (n != Main.loadedPaint) {
			final Image image;
			final Image2D image2D;
			// The sprite index follows the same rule as getCarSkinId, with five paints per car:
			// car 2, paint 1 gives 110. Format 99 is Image2D.RGB.
			image2D = new Image2D(99, image = getSpriteImage(99 + Main.carIndex * 5 + n, 0));

			System.gc();
			if (Main.wheelGroups[Main.loadedCar][0] != null) {
				replaceTexture(Main.wheelGroups[Main.loadedCar][0], image2D);
			} else if (Main.wheelGroups[Main.loadedCar][1] != null) {
				replaceTexture(Main.wheelGroups[Main.loadedCar][1], image2D);
			}
			
			if (Main.wheelTrimGroups[Main.loadedCar][0] != null) {
			replaceTexture(Main.wheelTrimGroups[Main.loadedCar][0], image2D);
			} else if (Main.wheelTrimGroups[Main.loadedCar][1] != null) {
				replaceTexture(Main.wheelTrimGroups[Main.loadedCar][1], image2D);
			}
			Main.loadedPaint = n;
		}
	}
	
	/**
	 * This searches depth-first and replaces only the first texture found on unit 0, then stops.
	 * It returns whether any texture was replaced.
	 */
	private static boolean replaceTexture(final Group group, final Image2D texture2D) {
	
		final int childCount = group.getChildCount();

		for (int i = 0; i < childCount; ++i) {
			final Node child;
			if ((child = group.getChild(i)) instanceof Mesh) {
				final Mesh mesh;
				final int submeshCount = (mesh = (Mesh)child).getSubmeshCount();
				for (int j = 0; j < submeshCount; ++j) {
					final Texture2D texture;
					
					final Appearance appearance = mesh.getAppearance(j);
					if (appearance != null && (texture = appearance.getTexture(0)) != null) {
						texture.setImage(texture2D);
						return true;
					}
				}
			} else if (child instanceof Group) {
				if (replaceTexture((Group)child, texture2D)) {
					return true;
				}
			}
		}
		return false;
	}
	
	private static void removeWheels() {
		if (Main.wheelGroups[Main.loadedCar][Main.errorState] != null) {
			Main.carRoots[Main.loadedCar].removeChild(Main.wheelGroups[Main.loadedCar][Main.errorState]);
		}
		if (Main.wheelTrimGroups[Main.loadedCar][Main.errorState] != null) {
			Main.carRoots[Main.loadedCar].removeChild(Main.wheelTrimGroups[Main.loadedCar][Main.errorState]);
		}
	}
	
	private static void removeSpoiler() {
		Main.carRoots[Main.loadedCar].removeChild(Main.boneGroups[Main.loadedCar][Main.spoilerIndex]);
	}
	
	private static void removeShadow() {
		((Group)Main.backWorld).removeChild((Node)shadowGroups[loadedCar]);
	}
	
	private static void nextWheelSet(final int errorState) {
		if (errorState != Main.errorState) {
			removeWheels();
			++Main.errorState;
			if (Main.wheelGroups[Main.loadedCar][Main.errorState] != null) {
				Main.carRoots[Main.loadedCar].addChild(Main.wheelGroups[Main.loadedCar][Main.errorState]);
			}
			if (Main.wheelTrimGroups[Main.loadedCar][Main.errorState] != null) {
				Main.carRoots[Main.loadedCar].addChild(Main.wheelTrimGroups[Main.loadedCar][Main.errorState]);
			}
			Main.errorState = errorState;
		}
	}
	
	private static void nextSpoiler(final int spoilerIndex) {
		if (spoilerIndex != Main.spoilerIndex) {
			removeSpoiler();
			++Main.spoilerIndex;
			Main.carRoots[Main.loadedCar].addChild(Main.boneGroups[Main.loadedCar][Main.spoilerIndex]);
			Main.spoilerIndex = spoilerIndex;
		}
	}
	
	public static String getRankText() {
		return buildRankText();
	}
	
	public static String getRankTextAlt() {
		return buildRankText();
	}
	
	public static String getRankTextOther() {
		return buildRankText();
	}
	
	/**
	 * n counts high scores below the current score. The table is read as ascending, so n is the
	 * insertion point. Example: scores 10,20,30,40,50 with a score of 25 give n = 2, and the rows
	 * are 10,20,25,30,40,50.
	 */
	private static final String buildRankText() {
		int n = 0;
		for (int i = 0; i < 5 && Main.highScores[i] < getScore(); ++i) {
			++n;
		}
		
		for (int j = 0; j < 6; ++j) {
			resetTextBuffer(getPageName(146));
			if (n == j) {
				replaceTokens(Main.textBuffer, 0, getPageName(218));
				replaceTokens(Main.textBuffer, 1, String.valueOf(getScore()));
			} else {
				int n2 = j;
				if (n < j) {
					--n2;
				}
				replaceTokens(Main.textBuffer, 0, getPageName(199 + n2));
				replaceTokens(Main.textBuffer, 1, String.valueOf(Main.highScores[n2]));
			}
			Main.rankLines[j] = Main.textBuffer.toString();
		}
		
		resetTextBuffer(getPageName(145));
		// Rows are inserted in reverse, so the highest score comes first in the text.
		for (int k = 0; k < 6; ++k) {
			replaceTokens(Main.textBuffer, k, Main.rankLines[5 - k]);
		}
		return Main.textBuffer.toString();
	}
	
	public static final void drawMenuBackground() {
		drawPackedRect(15728707L);
		drawGradientBackground(true, 0, 3158064);
		popTransform();
		drawBackground();
	}
	
	public static final void drawGradientA() {
		drawPackedRect(287778537619L);
		drawGradientBackground(true, 3158064, 5395026);
		popTransform();
		
		drawPackedRect(919138730005L);
		drawGradientBackground(true, 5395026, 5131854);
		popTransform();
	}
	
	public static final void drawMenuItemA() {
		drawPackedRect(287778537640L);
		fillScreen(0);
		popTransform();
	}
	
	public static final void drawMenuItemB() {
		drawPackedRect(1009333043263L);
		fillScreen(0);
		popTransform();
	}
	
	public static final void drawTitle(final boolean b) {
		drawPackedRect(1009333043263L);
		drawGradientBackground(true, 5131854, 0);
		popTransform();
		if (b) {
			drawPackedRect(1009333043263L);
			graphics.setColor(0);
			for (int i = 0; i < 12; ++i) {
				drawLine(graphics, 0, i, 17 - i, i);
			}
			popTransform();
		}
	}
	
	public static final void drawGradientB() {
		drawPackedRect(919138730005L);
		drawGradientBackground(true, 5131854, 5395026);
		popTransform();
		
		drawPackedRect(1009333043263L);
		drawGradientBackground(true, 5131854, 0);
		popTransform();
	}
	
	public static final void drawOverlayText() {
		if (Main.statusMessage != null) {
			drawPackedRect(1407503747580024L);
			drawWrappedText(Main.graphics, 0, 0, screenWidth, screenHeight, Main.statusMessage, 0, 1, 17);
			popTransform();
		}
	}
	
	public static final void drawHud() {
		drawPackedRect(287778537524L);
		drawGradientBackground(true, 3158064, 5395026);
		popTransform();
		
		drawPackedRect(287778537524L);
		// 0x333333 grey. The back layer scrolls slower than the front one (time/13 against
		// time/5).
		drawProfile(Main.backProfile, '3' << 16 | ('3' << 8 | '3'), getFrameTime() / 13);
		drawProfile(Main.frontProfile, 0, getFrameTime() / 5);
		popTransform();
	}
	
	private static final void drawProfile(final byte[] array, final int n, final int n2) {
		final Graphics graphics = Main.graphics;
		graphics.setColor(n);
		// Pairs of bytes give width and height, both scaled by screenWidth/256, so the array needs
		// at least 20 entries. A block that crosses the right edge is drawn again one screen width
		// to the left, so the strip wraps without a gap.
		int n3 = (Main.screenWidth * (256 - n2 % 255) >> 8);
		int n4 = 0;

		for (int i = 0; i < 10; ++i) {
			final int n5 = Main.screenWidth * array[n4++] >> 8;
			final int n6 = Main.screenWidth * array[n4++] >> 8;
			final int n7 = Main.screenHeight - n6;
			if (n3 < Main.screenWidth) {
				fillRect(Main.graphics, n3, n7, n5, n6);
			}
			if (n3 + n5 > Main.screenWidth) {
				fillRect(Main.graphics, n3 - Main.screenWidth, n7, n5, n6);
			}
			n3 += n5;
		}
	}
	
	public static final void drawLeftMarker() {
		drawPackedRect(17195598055L);
		drawSprite(Main.graphics, 15, Main.screenWidth / 2, 0);
		popTransform();
	}
	
	public static final void drawRightMarker() {
		drawPackedRect(42965401825L);
		drawSprite(Main.graphics, 13, Main.screenWidth / 2, Main.screenHeight);
		popTransform();
	}
	
	public static final void drawRenderedFrame() {
		drawPackedRect(115979845840L);		
		renderScene();
		popTransform();
	}
	
	public static final void drawString(final String s) {
		drawPackedRect(1407387783528466L);
		drawText(2, s, 36);
		popTransform();
	}
}
