import com.nokia.mid.ui.DeviceControl;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import com.nokia.mid.ui.DirectUtils;
import java.util.Random;
import java.io.DataOutputStream;

public final class GameScreen extends GameCanvas implements Runnable {
	private static int[] crcTable;
	private static int[] paletteColors;
	private static int pngLength;
	private static byte[] ihdrTag = "IHDR".getBytes();
	private static byte[] chunkTypePlte = "PLTE".getBytes();
	private static byte[] trnsChunk = "tRNS".getBytes();
	private static final int OCCUPIED_NODE_COST = 10000;
	private static final int BORDER_GAP = 12;
	private static final int FP_SHIFT = 10;
	private static final int HALFH = 110; // screen half height
	private static final int HALFW = 88;  // screen half width
	private static final int IMG_BORDER_DL = 130;
	private static final int IMG_BORDER_DR = 131;
	private static final int IMG_BORDER_L = 135;
	private static final int IMG_BORDER_U = 134;
	private static final int IMG_BORDER_UL = 132;
	private static final int IMG_BORDER_UR = 133;
	private static final int IMG_WINDOW_CORNER = 71;
	private static final int IMG_WINDOW_EDGE = 72;
	private static final int IMG_WINDOW_MID = 73;
	private static final int MAX_UNITS = 5;
	private static final int SCRH = 220; // screen height
	private static final int SCRW = 176; // screen width
	private static final int STATE_DEAD = 6;
	private static final int TS = 12;  // Visual grid size
	private static byte[] iendTag = "IEND".getBytes();
	private static byte[] idatTag = "IDAT".getBytes();
	private static byte[] imageBuffer = new byte[323774];
	private static int colorType;
	private static boolean sizeSwapped;
	private static int rawFrameWidth;
	private static int frameHeight;
	private static byte[] untransformedPixels = new byte[323774];
	private static int rawPixelStart;
	private static Image[] images = new Image[1886];
	private static int[] frameOps = new int[1835];
	private static int rawPixelBytes;
	private static int soundStartTime = 0;
	private static int soundPriority = 0;
	private static int soundLength = 0;
	private static int soundLoops = 1;
	private static boolean[] soundsLoaded;
	private static int currentSound;
	private static byte[][] soundData;
	private static PlayerListener playerListener = new PlayerEventListener();
	private static int textColor;
	private static Player player;
	private static VolumeControl volumeControl;
	private static boolean soundInitialized = false;
	private static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	private static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	private static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
	private static Font systemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static int lastFontKey = -1;
	private static int fontSetFrame = -1;
	private static Graphics fontGraphics = null;
	private static int currentTime;
	private static int clipX;
	private static int clipY;
	private static int clipW;
	private static int clipH;
	private static int clockUpdateCount;
	private static int elapsedTime;
	private static int frameDelta;
	private static boolean blinkVisible;
	private static int blinkTimer;
	private static int rawTime;
	private static int previousTime;
	private static int frameSampleCount;
	private static int averageDelta;
	private static int startTime;
	private static byte[] saveData;
	private static int[] frameTimes = new int[4];
	private static byte[] byteTable;
	private static short[] shortTable;
	private static boolean stringsLoaded;
	private static int[] intTable;
	private static boolean progressEnabled;
	private static byte defaultVolume;
	private static boolean loadingPopupPending;
	private static int loadingPopupFrame;
	private static boolean firstRun = true;
	private static DataInputStream dataStream;
	private static String[] strings = new String[235 - 30];
	private static int[] keyQueueCodes = new int[20];
	private static boolean[] keysDown = new boolean[91 + 20];
	private static boolean[] keyQueuePressed = new boolean[20];
	private static ByteArrayOutputStream byteSink;
	private static DataOutputStream dataSink;
	private static ByteArrayInputStream byteSource;
	private static int keyQueueLength = 0;
  // ----- graphics buffers
	private static Image backBuffer;
	private static boolean keyPending;
	private static Graphics graphics;
	private static Graphics drawTarget;
	private static DataInputStream dataInput;
	private static boolean confirmOpen;
	private static Graphics screenGraphics;
	private static boolean repaintRequested = false;
	private static boolean paintDone;
    //paint done flag
	private static boolean levelLoaded;
	private static boolean inGame;
	private static boolean showLoadingScreen;
	public static boolean hidden;
	private static boolean needsRedraw;
	private static MainMidlet midlet;
	public static Thread gameThread;
	private static boolean menuTransitionPending;
	private static boolean introShowing;
	private static GameScreen instance;
	private static int textScrollPos;
	private static int lastKeyTimestamp;
	private static short[][] spriteFrames;
	private static Object keyLock = new Object();
	private static boolean idleWait;
	private static boolean initDone;
	private static boolean sessionInitialized;
	private static int pendingItem;
	private static String currentText;
	private static int[] menuStack = new int[5];
	private static int[] cursorStack = new int[5];
	private static int[] rowItems = new int[10];
	private static int pendingMenu;
	private static int menuTop;
	private static int cursor;
	private static int itemCount;
	private static int menuType;
	private static int firstVisible;
	private static int visibleCount;
	private static int textScrollMode;
	private static int lastHint;
	private static int cursorY;
	private static int confirmChoice;
	private static int softKeyMask;
	private static int scrollDuration;
	private static int flingSpeed;
	private static int scrollStart;
	private static int scrollStartTime;
	private static int scrollDistance;
	private static int flingTime;
	private static int scrollModeBeforeDialog;
	private static int savedTextScrollMode;
	private static String pendingText;
	private static short[] wordRuns = new short[900];
	private static short[] lineBreaks = new short[150];
	private static short[] imageRuns = new short[80];
	private static int collectibleCount;
	private static Collectible[] collectibles;
	private static int textOriginX;
	private static int textOriginY;
	private static int textFontStyle;
	private static int[] keyValues = new int[8];
	private static int curtainOffset;
	private static int curtainLeft;
	private static int curtainRight;
	private static short[] markSpans = new short[150];
	private static short[] sineTable;
	private static boolean curtainRetracting;
	private static int curtainStartTime;
	private static int wordRunsLength;
	private static int imageRunsLength;
	private static int islandIndex;
	private static int pageCount;
	private static int markSpansLength;
	private static int lineBreakCount;
	private static int viewHeight;
	private static int textBoxY;
	private static int textBoxHeight;
	private static int textBoxX;
	private static int textBoxWidth;
	private static int layoutHeight;
	private static int savedWidth;
	private static Random random;
	private static int closestPointX;
	private static int closestPointY;
	private static int viewPageCount;
	private static int lastPageIndex;
	private static int savedFontStyle;
	private static int savedMaxWidth;
	private static int savedViewHeight;
	private static String savedText;
	private static boolean wrapText;
	private static int pageIndex;
	private static int maxLineWidth;
	private static int tileWidth;
	private static int menuCurtainTime;
	private static int tileHeight;
	private static boolean menuCurtainsShown;
	private static int hitX;
	private static int hitY;
	private static int loadingDots;
	private static int menuOpenTime;
	private static int selItem;
	private static int selAnimStart;
	private static int prevOpenedMenu;
	private static int levelRow;
	private static int levelCol;
	private static int loadingDotsTime;
	private static int lastOpenedMenu;
	private static boolean cursorMoved;
	private static int selTopFrom;
	private static boolean redraw;
	private static int selTopTo;
	private static int selBottomFrom;
	private static int selBottomTo;
	private static int selHalfWidthFrom;
	private static int selHalfWidthTo;
	private static boolean boxesLoaded;
	private static int shakeAmount;
	private static int introStart;
	private static int[] introCloudX;
	private static int[] introCloudY;
	private static int[] introCloudSeed;
	private static int[] dropX;
	private static int[] dropY;
	private static int[] dropTime;
	private static int dropCount;
	private static int heroX;
	private static int gravityY;
	private static int heroY;
	private static Particle particles[];
	private static ActorEntry emitters[];
	private static int particleCount;
	private static int emitterCount;
	private static int gridCols;
	private static int gridRows;
	private static int messageLines;
	private static int messageTitleId;
	private static int messageTextId;
	private static int messageCursor;
	private static boolean messageConfirmed;
	private static int messageSource;
	private static boolean hideHud;
	private static Level[] levels;
	private static int nextDropTime;
	private static boolean showMapOnMain;
	private static boolean titleSoundPlayed;
	private static int deselectTime;
	private static int backdropShiftY;
	private static int backdropShiftFrom;
	private static int cameraTime;
	private static int prevPos;
	private static boolean bgObjectsReady;
	private static int panelX;
	private static boolean unlocksComputed;
	private static int panelY;
	private static int panelWidth;
	private static int messagePanelHeight;
	private static int panelTextX;
	private static int panelTextY;
	private static int panelTextWidth;
	private static int panelTextHeight;
	private static boolean pauseActive;
	private static int pauseStartTime;
	private static boolean[] islandUnlocked;
	private static boolean[] starSoundPlayed;
	private static int starsRevealTime;
	private static int resultState;
	private static boolean starsSoundMuted;
	private static boolean bonusSoundMuted;
	private static SlotState[] slots;
	private static int actionTimer;
	private static int cameraX;
	private static int cameraY;
	private static int[] flyoverPoints;
	private static int pathLength;
	private static int pathIndex;
	private static int pathStep;
	private static int pathStartTime;
	private static int flyoverAX;
	private static int flyoverAY;
	private static int flyoverBX;
	private static int flyoverBY;
	private static int flyoverCX;
	private static int flyoverCY;
	private static int levelOutcome;
	private static int levelClock;
	private static int phase;
	private static int previousPhase;
	private static int phaseStartTime;
	private static int resultStateTime;
	private static int phaseStartClock;
	private static boolean buildPhaseActive;
	private static boolean simulationStarted;
	private static int previousPage;
	private static int completedLevelCount;
	private static int scrollDelta;
	private static int[] bgObjectX;
	private static int[] bgObjectY;
	private static int[] bgObjectLayer;
	private static int carouselAngle;
	private static int currentPage;
	private static int carouselX;
	private static int pageChangeTime;
	private static boolean pageTextReady;
	private static boolean pageUnlocked;
	private static int pageScrollX;
	private static boolean messageVisible;
	private static int messageStartTime;
	private static int carouselFromX;
	private static int carouselY;
	private static int carouselFromY;
	private static int carouselZ;
	private static int carouselFromZ;
	private static int carouselRadius;
	private static int carouselFromRadius;
	private static int carouselHeight;
	private static int carouselFromHeight;
	private static int horizonY;
	private static int horizonFromY;
	private static int selectedIsland;
	private static int lastVibrateTime;
	private static int lastCenter;
	private static int carouselFromAngle;
	private static int carouselTurnElapsed;
	private static int carouselTurnStart;
	private static int arrowFlashTimer;
	private static boolean leftHeld;
	private static boolean rightHeld;
	private static boolean wasMoving;
	private static boolean carouselTurning;
	private static int[] levelCompletion;
	private static int unlockingIsland;
	private static int menuMode;
	private static int modeStartTime;
	private static int baseTick;
	private static int carouselTurnDuration;
	private static int cursorCol;
	private static int cursorRow;
	private static int moveTick;
	private static int hintTick;
	private static int gridX;
	private static int gridY;
	private static int cursorDrawX;
	private static int cursorDrawY;
	private static int curX;
	private static int curY;
	private static int animTick;
	private static boolean messageWasVisible;
	private static int solvedCount;
	private static int perfectCount;
	private static int selX;
	private static int selY;
	private static boolean hadSolvedCard;
	private static boolean cardRevealPending;
	private static boolean hasLeftHint;
	private static int boardState;
	private static int stateTick;
	private static int turnTick;
	private static boolean showUnlock;
	private static boolean showUnlockAgain;
	private static int trayScrollY;
 //time of last menu cursor movement (anti-double-fire guard)
	private static boolean missionsLoaded;
	private static byte missionDefaults[];
	private static byte[] missionRecords;
	private static int markerRadius;
	private static int markerFromRadius;
	private static int markerFromAngle;
	private static int markerMode;
	private static int markerSpinAngle;
	private static int markerModeTime;
	private static boolean slotsReady;
	private static EffectSlot effects[];
	private static int cellList[];
	private static int targetX;
	private static int targetY;
	private static int[] occupancy;
	private static int[] tileTypes;
	private static int[] terrainRects;
	private static int terrainRectCount;
	private static int tileTypeCount;
	private static int rayTileX;
	private static int rayTileY;
	private static int nodeA;
	private static int nodeB;
	private static int levelEndTime;
	private static boolean terrainRectsAllocated;
	private static int cameraDragX;
	private static int cameraDragY;
	private static int parallaxData[];
	private static int stepAccumulator;
	private static byte levelMaps[][];
	private static int homeViewX;
	private static int savedCameraX;
	private static int homeViewY;
	private static int savedCameraY;
	private static int panTargetX;
	private static int lastAddTime;
	private static int panTargetY;
	private static int easeStartTime;
	private static int lastRemoveTime;
	private static boolean cameraEasing;
	private static int loadedIsland;
    /** Image index of the first tile image. */
	private static int tileImageBase;
	private static int buildAction;
	private static int spawnDelay;
	private static int roundTimer;
	private static int runStartTime;
	private static int sticksUsed;
	private static boolean dialogActive;
	private static int dialogType;
	private static NodeState[] nodeStates;
	private static LinkState[] linkStates;
	private static int tutorialStep;
	private static int parallaxLayerCount;
	private static boolean hintArrowShown;
	private static int drawnUnit;
	private static boolean slotsShown;
	private static int collectedCount;
	private static int slotsToggleTime;
	private static int scrollStepTime;
	private static boolean boardReady;
	private static int scrollSpeedX;
	private static int scrollSpeedY;
	private static boolean exitLevelPending;
	private static int introTextX;
	private static boolean dialogShown;
	private static boolean allUnitsHome;
	private static boolean allUnitsDead;
	private static boolean allUnitsFinished;
	private static int stallTimer;
	private static int aimX;
	private static int aimY;
	private static int edgeIndex;
	private static int prevNodeA;
	private static int prevNodeB;
	private static int tutorialKind;
	private static int finishScore;
	private static int exitFloorLeft;
	private static int exitFloorRight;
	private static int lastSticksUsed;
	private static int stickCountChangeTime;
	private static boolean openDialogAsMenu;
	private static int backLayerCount;
	private static boolean targetMessageShown;
	private static int focusX;
	private static int startNodeAnim;
	private static int modeTick;
	private static boolean hopEffectSpawned;
	private static int maxSearchVisits;
	private static int focusY;
	private static int facing;
	private static boolean resultShown;
	private static boolean slotsHidden;
	private static Node[] nodes;
	private static Edge[] links;
	private static short[] adjacency;
	private static short[] unlinkedNeighbors;
	private static int startNode;
	private static int exitNode;
	private static boolean neighborsValid;
	private static int nodeCount;
	private static int linkSlotCount;
	private static int linkTotal;
	private static boolean[] collectibleSkipped;
	private static int lastFound;
	private static int bestHit;
	private static int bestDist;
	private static int closestTarget;
	private static boolean graphChanged;
	private static boolean[] visited;
	private static int[] bestCost;
	private static int[] pathStack;
	private static int visitCount;
	private static int minOverflow;
	private static int[] candidates;
	private static NodeState[] savedNodeStates;
	private static LinkState[] savedLinkStates;
	private static int[] heuristic;
	private static int heuristicBase;
	private static int foundNode;
	private static int heuristicCost;
	private static int routeSteps;
	private static int[] unitDrawOrder;
	private static boolean hasTimeShift;
	private static int timeShift;
	private static int nearestLinkX;
	private static int nearestLinkY;
	private static int[] unitPathLengths;
	private static int[] unitPaths;
	private static Unit[] units;
	private static int unitCount;
	private static int unitClock;
	private static int[] anchorPoints;
	private static int anchorIndex;
	private static boolean layoutReady;
	private static int[] exitCosts;
	private static boolean[] collectibleClaimed;
	private static boolean dialogReady;
	private static int frameTable[];
	private static int tickAccumulator;


	// Reads one frame's pixel data, then builds the transformed copies listed after it.
	private static int loadFrame(int frameIndex) {
		try {
			rawFrameWidth = dataStream.readUnsignedShort();
			frameHeight = dataStream.readUnsignedShort();
			int pixelCount = ((colorType = dataStream.readUnsignedByte()) == 255
					? rawFrameWidth << 2 : rawFrameWidth) * frameHeight;
			int offset = 323774 - pixelCount - 1;
			readFully(offset, pixelCount, imageBuffer);
			sizeSwapped = false;
			int count = pixelCount;
			int start = offset;
			rawPixelStart = offset;
			for (int k = 0; k < count; k++) {
				untransformedPixels[k] = imageBuffer[k + start];
			}
			encodePng(offset);
			images[frameIndex] = Image.createImage(imageBuffer, 0, pngLength);
			byte readByte;
			int flagCount;
			if ((flagCount = (readByte = dataStream.readByte()) & 0xf) > 0) {
				int[] ops = new int[flagCount];
				for (int k = 0; k < flagCount; k++) {
					ops[k] = dataStream.readByte();
				}
				for (int k = 0; k < flagCount; k++) {
					int op = ops[k];
					// restore the untransformed pixels before applying the next transform
					for (int m = 0; m < rawPixelBytes; m++) {
						imageBuffer[m + rawPixelStart] = untransformedPixels[m];
					}
					switch (op) {
						case 0x1 :
							copyRotated(true, false);
							break;
						case 0x2 :
							copyFlipped(true, true);
							break;
						case 0x3 :
							copyRotated(false, true);
							break;
						case 0x4 :
							copyFlipped(true, false);
							break;
						case 0x5 :
							copyFlipped(false, true);
							break;
						case 0x6 :
							copyRotated(false, false);
							break;
						case 0x7 :
							copyRotated(true, true);
							break;
					}
					encodePng(rawPixelStart);
					images[frameIndex + 1] = Image.createImage(imageBuffer, 0, pngLength);
					frameOps[frameIndex] = ops[k];
					frameIndex++;
				}
				frameOps[frameIndex] = 15;
			}
		} catch (Exception ex) {
		}
		return frameIndex + 1;
	}


	private static void drawSprite(int frameIndex, int x, int y, int anchor, int transform) {
		int w = getImageWidth(frameIndex);
		int h = getImageHeight(frameIndex);
		if (transform == 0x1 || transform == 0x3 || transform == 0x6 || transform == 0x7) {
			int tmp = w;
			w = h;
			h = tmp;
		}
		int drawX = x - anchorOffsetX(anchor, w);
		int drawY = y - anchorOffsetY(anchor, h);
		drawTarget.drawImage(images[resolveFrame(frameIndex, transform)], drawX, drawY, 0);
	}


	private static void createBlankImage(int index, int width, int height) {
		images[index] = Image.createImage(width, height);
	}


	private static void selectImageGraphics(int index) {
		drawTarget = images[index].getGraphics();
	}


	private static void selectScreenGraphics() {
		drawTarget = screenGraphics;
	}


	private static void setVolume(int level) {
		if (player != null) {
			int volume;
			if ((volume = level * 100 >> 6 << 8 >> 8) > 100) {
				volume = 100;
			} else if (volume < 0) {
				volume = 0;
			}
			(volumeControl
					= (VolumeControl) player.getControl("VolumeControl"))
					.setLevel(volume);
		}
	}


	private static void playSound(int soundIndex, String mime, int loops) {
		releaseResources();
		try {
			(player = Manager.createPlayer(
					new ByteArrayInputStream(soundData[soundIndex]), mime)).prefetch();
			player.addPlayerListener(playerListener);
			setVolume(saveData[2]);
			if (loops != 1) {
				if (loops == 0) {
					loops = -1;
				}
				player.setLoopCount(loops);
			}
			player.start();
			return;
		} catch (Exception ex) {
			return;
		}
	}


	private static void triggerSound(int index, int priority, int loops) {
		byte kind = byteTable[index + 1550];
		if (saveData[0] == 0 || kind == 0x0) {
			return;
		}
		// a lower-priority sound does not interrupt one that is still playing
		if (priority < soundPriority && (soundLoops <= 0
				|| currentTime < soundStartTime + soundLoops * soundLength)) {
			return;
		}
		releaseResources();
		short soundId = shortTable[index + 1801];
		switch (kind) {
			case 0x1 :
				playSound(soundId, "audio/midi", loops);
				break;
			case 0xb :
				short toneId = soundId;
				releaseResources();
				try {
					(player = Manager.createPlayer("device://tone")).realize();
					ToneControl control;
					(control = (ToneControl) player
							.getControl("ToneControl")).setSequence(soundData[toneId]);
					setVolume(saveData[2]);
					player.start();
				} catch (Exception ex) {
				}
				break;
			case 0x3 :
				playSound(soundId, "audio/x-wav", loops);
				break;
			case 0x4 :
				playSound(soundId, "audio/amr", loops);
				break;
			case 0x9 :
				playSound(soundId, "audio/mpeg", loops);
				break;
		}
		currentSound = index;
		soundStartTime = currentTime;
		soundPriority = priority;
		soundLength = intTable[index + 59];
		soundLoops = loops;
	}


	private static void stopSoundIfCurrent(int index) {
		if (index == currentSound) {
			releaseResources();
		}
	}


	static void releaseResources() {
		soundStartTime = 0;
		soundPriority = 0;
		soundLength = 0;
		if (currentSound != -1 && soundInitialized) {
			try {
				player.stop();
				player.close();
			} catch (Exception ex) {
			}
			player = null;
			currentSound = -1;
		}
	}


	private static int anchorOffsetX(int anchor, int size) {
		if ((anchor & 0x1) != 0) {
			return size >> 1;
		}
		if ((anchor & 0x8) != 0) {
			return size;
		}
		return 0;
	}


	private static int anchorOffsetY(int anchor, int size) {
		if ((anchor & 0x2) != 0) {
			return size >> 1;
		}
		if ((anchor & 0x20) != 0) {
			return size;
		}
		return 0;
	}


	// Styles below 3 use device fonts; higher styles use the bitmap fonts.
	private static void drawText(int style, String text, int x, int y, int anchor) {
		if ((style & 0x7f) >= 0x3) {
			x -= anchorOffsetX(anchor, measureText(style, text));
			y -= anchorOffsetY(anchor, getFontHeight(style));
		}
		if ((style & 0x2000) != 0) {
			text = text.toUpperCase();
		}
		if ((style & 0x4000) != 0) {
			text = text.toLowerCase();
		}
		Graphics current = drawTarget;
		int fontIndex = style & 0x7f;
		Graphics target = current;
		int fontKey = fontIndex & 0x7f;
		if (fontGraphics != target || fontSetFrame != clockUpdateCount || lastFontKey != fontKey) {
			fontGraphics = target;
			fontSetFrame = clockUpdateCount;
			lastFontKey = fontKey;
			target.setFont(getFont(fontKey));
		}
		int color = drawTarget.getColor();
		drawTarget.setColor(textColor);
		if ((style & 0x200) != 0) {
			if ((style & 0x7f) >= 0x3) {
				drawBitmapText(style & 0x7f, text, x - 1, y + 1);
			} else {
				drawTarget.drawString(text, x - 1, y + 1, anchor);
			}
		}
		if ((style & 0x400) != 0) {
			if ((style & 0x7f) >= 0x3) {
				drawBitmapText(style & 0x7f, text, x - 1, y);
			} else {
				drawTarget.drawString(text, x - 1, y, anchor);
			}
			if ((style & 0x7f) >= 0x3) {
				drawBitmapText(style & 0x7f, text, x, y - 1);
			} else {
				drawTarget.drawString(text, x, y - 1, anchor);
			}
			if ((style & 0x7f) >= 0x3) {
				drawBitmapText(style & 0x7f, text, x + 1, y);
			} else {
				drawTarget.drawString(text, x + 1, y, anchor);
			}
			if ((style & 0x7f) >= 0x3) {
				drawBitmapText(style & 0x7f, text, x, y + 1);
			} else {
				drawTarget.drawString(text, x, y + 1, anchor);
			}
		}
		drawTarget.setColor(color);
		if ((style & 0x7f) >= 0x3) {
			drawBitmapText(style & 0x7f, text, x, y);
			return;
		}
		drawTarget.drawString(text, x, y, anchor);
	}


	private static int measureText(int style, String text) {
		if ((style & 0x2000) != 0) {
			text = text.toUpperCase();
		}
		if ((style & 0x4000) != 0) {
			text = text.toLowerCase();
		}
		if ((style & 0x7f) >= 0x3) {
			String str = text;
			int fontIndex = style & 0x7f;
			int total = 0;
			for (int k = 0; k < str.length(); k++) {
				int charIdx = charIndex(fontIndex, str.charAt(k));
				total += byteTable[0
						+ (shortTable[51 + (fontIndex - 0x3)] + charIdx)];
			}
			return total;
		}
		Font f;
		return (f = getFont(style)).stringWidth(text);
	}


	private static Font getFont(int key) {
		int id;
		switch (id = key & 0x7f) {
			case 0x0 :
				return smallFont;
			case 0x1 :
				return font;
			case 0x2 :
				return largeFont;
			case 0x10 :
				return systemFont;
			default :
				return Font.getDefaultFont();
		}
	}


	private static int getFontHeight(int style) {
		int idx;
		if ((idx = style & 0x7f) >= 0x3) {
			return byteTable[1548 + (idx - 0x3)];
		}
		switch (idx) {
			case 0x0 :
				return smallFont.getHeight();
			case 0x1 :
				return font.getHeight();
			case 0x2 :
				return largeFont.getHeight();
			case 0x10 :
				return systemFont.getHeight();
			default :
				return -1;
		}
	}


	private static void setClip(int x, int y, int w, int h) {
		clipX = x;
		clipY = y;
		clipW = w;
		clipH = h;
		drawTarget.setClip(clipX, clipY, clipW, clipH);
	}


	private static void resetClock() {
		clockUpdateCount = 0;
		frameSampleCount = 0;
		frameDelta = 0;
		elapsedTime = 0;
		currentTime = (int) System.currentTimeMillis() - startTime;
		for (int i = 0; i < 4; i++) {
			frameTimes[i] = 0;
		}
		blinkVisible = true;
		blinkTimer = 0;
	}


	// Advances the smoothed game clock from the last four frame times.
	private static void updateClock() {
		clockUpdateCount++;
		previousTime = currentTime;
		int frameSpan = (rawTime = (int) System.currentTimeMillis() - startTime)
				- previousTime;
		for (int i = 0; i < 3; i++) {
			frameTimes[i] = frameTimes[i + 1];
		}
		frameTimes[3] = rawTime;
		if (frameSampleCount < 0x4) {
			frameSampleCount++;
		}
		if (frameSampleCount > 0x1) {
			averageDelta = (rawTime - frameTimes[4 - frameSampleCount]) / (frameSampleCount - 0x1);
		} else {
			averageDelta = 0;
		}
		frameDelta = currentTime;
		frameDelta = (currentTime = (currentTime += averageDelta)
				+ (rawTime - currentTime >> 2)) - frameDelta;
		if (frameSpan < -1000 || frameSpan > 1000) {
			frameDelta = 10;
		}
		if (frameDelta < 0) {
			frameDelta = 0;
		}
		if (inGame) {
			elapsedTime += frameDelta;
		}
		if (currentTime - blinkTimer > 300) {
			blinkVisible = !blinkVisible;
			blinkTimer = currentTime;
		}
	}


	private static void saveOptions() {
		writeRecord("ropt", saveData);
	}


	private static void showProgress(int phase, int progress) {
		if (!progressEnabled) {
			return;
		}
		updateClock();
		if (currentTime > loadingDotsTime + 400) {
			waitForPaint();
			loadingDotsTime = currentTime;
			if (++loadingDots > 0x3) {
				loadingDots = 0x1;
			}
		}
	}


	private static void showLoadingPopup() {
		loadingPopupPending = true;
		waitForPaint();
	}


	public final void hideNotify() {
		if (introShowing && !confirmOpen) {
			instance.keyPressed(shortTable[35] - 50);
		}
		releaseResources();
		if (!firstRun) {
			return;
		}
		if (inGame) {
			pauseGame(true);
		}
		hidden = true;
	}


	public final void showNotify() {
		clearKeys();
		needsRedraw = true;
		if (introShowing && !confirmOpen) {
			instance.keyPressed(shortTable[35] - 50);
		}
		hidden = false;
	}


	private static byte[] readRecord(String name) {
		RecordStore store = null;
		byte[] data = null;
		try {
			data = (store = RecordStore.openRecordStore(name, false)).getRecord(1);
		} catch (Exception ex) {
		}
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception ex) {
		}
		return data;
	}


	private static boolean writeRecord(String name, byte[] data) {
		RecordStore store = null;
		boolean ok = true;
		try {
			store = RecordStore.openRecordStore(name, true);
			ByteArrayOutputStream stream;
			(stream = new ByteArrayOutputStream()).write(data, 0, data.length);
			byte[] bytes = stream.toByteArray();
			if (store.getNumRecords() == 0) {
				store.addRecord(bytes, 0, bytes.length);
			} else {
				store.setRecord(1, bytes, 0, bytes.length);
			}
		} catch (Exception ex) {
			ok = false;
		}
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception ex) {
		}
		return ok;
	}


	private static void deleteRecord(String name) {
		try {
			RecordStore.deleteRecordStore(name);
			return;
		} catch (Exception ex) {
			return;
		}
	}


	private static void closeResource() {
		if (dataStream != null) {
			try {
				dataStream.close();
			} catch (Exception ex) {
			}
			dataStream = null;
		}
	}


	private static void openResource(String name, long length) {
		try {
			showProgress(4, (int) length);
			closeResource();
			DataInputStream stream = new DataInputStream(
					instance.getClass()
							.getResourceAsStream(new StringBuffer().append("/")
									.append(name).toString()));
			for (; length > 0L; length -= stream.skip(length)) {
			}
			dataStream = stream;
			return;
		} catch (Exception ex) {
			return;
		}
	}


	private static void readFully(int offset, int remaining, byte[] buf) throws IOException {
		int read;
		for (; remaining > 0; remaining -= read) {
			read = dataStream.read(buf, offset, remaining);
			offset += read;
		}
	}


	private static byte[] loadBytes(int index, int offset, int length, byte[] buffer) {
		byte[] data = new byte[length];
		try {
			openResource(new StringBuffer().append("b").append(index).toString(),
					offset);
			readFully(0, length, data);
			closeResource();
		} catch (IOException ex) {
		}
		return data;
	}


	private static int[] loadIntArray(int index, int offset, int length, int[] buffer) {
		int[] result = new int[length >> 2];
		byte[] bytes = loadBytes(0, offset, length, null);
		for (int i = 0; i < length; i += 4) {
			result[i >> 2] = ((bytes[i] & 0xff) << 24) + ((bytes[i + 1] & 0xff) << 16)
					+ ((bytes[i + 2] & 0xff) << 8) + (bytes[i + 3] & 0xff);
		}
		return result;
	}


	private static void vibrate(int durationMs) {
		if (saveData[1] != 0) {
			try {
				DeviceControl.stopVibra();
				DeviceControl.startVibra(50, durationMs);
				return;
			} catch (Exception ex) {
				return;
			}
		}
	}


	private static void loadStrings(int index) {
		if (strings[shortTable[index + 579]] != null) {
			return;
		}
		try {
			openResource("l", intTable[0]);
			for (int k = 0; k < 205; k++) {
				strings[k] = dataStream.readUTF();
			}
			closeResource();
			return;
		} catch (Exception ex) {
			return;
		}
	}


	private static String replacePlaceholder(String text, String value, int index) {
		String placeholder = new StringBuffer().append("%").append(1).toString();
		int pos;
		if ((pos = text.indexOf(placeholder)) == -1) {
			return text;
		}
		String result;
		return result = new StringBuffer().append(text.substring(0, pos)).append(value)
				.append(text.substring(pos + placeholder.length(), text.length()))
				.toString();
	}


	private static void clearKeys() {
		keyQueueLength = 0;
		for (int i = 0; i < 20 + 110 - 19; i++) {
			keysDown[i] = false;
		}
	}


	// Key codes are queued shifted by 50; codes outside -50..60 are ignored.
	public final void keyPressed(int key) {
		lastKeyTimestamp = (int) System.currentTimeMillis();
		int outHigh;
		int outLow;
		synchronized (keyLock) {
			keyLock.notifyAll();
			outHigh = key + 50 >= 111 ? 1 : 0;
			outLow = key < -50 ? 1 : 0;
		}
		if ((outHigh | outLow) != 0) {
			return;
		}
		keyPending = true;
		if (keyQueueLength >= 0x13) {
			clearKeys();
		}
		key += 50;
		keyQueueCodes[keyQueueLength] = key;
		keyQueuePressed[keyQueueLength] = true;
		keyQueueLength++;
	}


	public final void keyReleased(int key) {
		if (((key + 50 >= 111 ? 1 : 0) | (key < -50 ? 1 : 0)) != 0) {
			return;
		}
		keyPending = true;
		if (keyQueueLength >= 19) {
			clearKeys();
		}
		key += 50;
		keyQueueCodes[keyQueueLength] = key;
		keyQueuePressed[keyQueueLength] = false;
		keyQueueLength++;
	}

    
    
  private static void handleKeyEvents() {
    for(int i = 0; i < keyQueueLength; i++) {
      int code = keyQueueCodes[i];
      if(keyQueuePressed[i]) { //pressed
        keysDown[code] = true;
        if(textScrollMode != 0) {
          if(textScrollMode == 0)
            continue;
          boolean handled = false;
          if((textScrollMode & 1) == 1) {
            if(matchesKey(code, 131103)) {
              scrollTextPage(4);
              handled = true;
            } else
            if(matchesKey(code, 131105)) {
              scrollTextPage(2);
              handled = true;
            }
          }
          if(handled)
            continue;
        }

        if(!inGame) {
          if(!menuTransitionPending
                  && (confirmOpen || (softKeyMask & 1) != 0 || !matchesKey(code, 196643))
                  && (confirmOpen || (softKeyMask & 2) != 0 || !matchesKey(code, 131110))) {
            if(confirmOpen) {
              if(matchesKey(code, 196643))
                handleMenuAction(12, 1);
              if(matchesKey(code, 131110))
                handleMenuAction(13, 1);
              if(matchesKey(code, 131103) && --confirmChoice < 0)
                confirmChoice = 0;
              if(matchesKey(code, 131105) && ++confirmChoice >= layoutHeight - 1)
                confirmChoice = layoutHeight - 1;
            } else if(introShowing) {
              if(initDone && matchesKey(code, 262187)) {
                introShowing = false;
                enterMenus();
                clearKeys();
              }
            } else {
              switch(menuType) {
              case 0:
              case 5: {
                int d = 0;
                if(matchesKey(code, 131103))
                  d = -1;
                if(matchesKey(code, 131105))
                  d = 1;
                while(d != 0) {
                  blinkVisible = true;
                  blinkTimer = currentTime;
                  if((cursor += d) < 0)
                    cursor = itemCount - 1;
                  if(cursor >= itemCount)
                    cursor = 0;
                  if(shortTable[1942 + ((rowItems[cursor] << 2) + 2)] == 0)
                    d = 0;
                }

                int iCode = rowItems[cursor];
                if(!matchesKey(code, 196643)
                        && !matchesKey(code, 131119)
                        && !matchesKey(code, 131121))
                  break;
                int kind = 1;
                if(!matchesKey(code, 196643)) {
                  if(matchesKey(code, 131119))
                    kind = 2;
                  else if(matchesKey(code, 131121))
                    kind = 3;
                }
                handleMenuAction(iCode, kind);
                break;
              }

              case 1: {
                if(menuStack[menuTop] == 5) {
                  if(matchesKey(code, 131105)) {
                    if(pageIndex < pageCount - 1)
                      scrollTextPage(2);
                  } else if(matchesKey(code, 131103)) {
                    if(pageIndex > 0 || textScrollPos > 0)
                      scrollTextPage(4);
                  } else if(!matchesKey(code, 131119)) {
                    if(matchesKey(code, 131110))
                      popMenu();
                    else if(matchesKey(code, 196643))
                      openMoreGames();
                  }
                  continue;
                }
                break;
              }

              case 2: {
                int title = menuStack[menuTop];
                if(messageVisible) {
                  handleMessageKeys(code);
                } else {
                  switch(title) {
                  case 11:
                    if(matchesKey(code, 131101)) {
                      setTextScrollMode(0, true);
                      popMenu();
                      clearKeys();
                    }
                    if(matchesKey(code, 131076) && currentTime - pageChangeTime > 150)
                      setHelpPage(currentPage - 1);
                    if(matchesKey(code, 131078) && currentTime - pageChangeTime > 150)
                      setHelpPage(currentPage + 1);
                    break;

                  case 12:
                    if(menuMode == 0) {
                      carouselTurning = carouselTurnElapsed < carouselTurnDuration;
                      if(matchesKey(code, 131076) && carouselTurning)
                        selectStageIfChanged(selectedIsland - 1);
                      if(matchesKey(code, 131078) && carouselTurning)
                        selectStageIfChanged(selectedIsland + 1);
                      if(matchesKey(code, 131076))
                        leftHeld = true;
                      if(matchesKey(code, 131078))
                        rightHeld = true;
                      if(matchesKey(code, 196632)) {
                        int k = selectedIsland;
                        if(k < 0)
                          k -= (k / 5 - 1) * 5;
                        int slot = k % 5;
                        if(islandUnlocked[slot]) {
                          computeStage();
                          levelCol = 0;
                          levelRow = 0;
                          islandIndex = slot;
                          pushMenu(13);
                        }
                      }
                      if(matchesKey(code, 131101)) {
                        computeStage();
                        triggerSound(52, 128, 1);
                        if(!boardReady) {
                          clearKeys();
                          popMenu();
                          break;
                        }
                        requestLevelExit();
                        menuTransitionPending = true;
                      }
                    }
                    break;

                  case 13:
                    if(boardState == 3) {
                      setBoardState(0);
                      if(levelOutcome == 1)
                        break;
                    }
                    if(boardState == 0) {
                      if(matchesKey(code, 196632)) {
                        if(boardState == 0) {
                          playBackSound();
                          if(boardReady) {
                            releaseLevelObjects();
                            freeGraph();
                            releaseTileGrid();
                          }
                          levelRow = cursorRow;
                          levelCol = cursorCol;
                          if(boardReady) {
                            loadLevel();
                            if(islandIndex != loadedIsland) {
                              if(loadedIsland >= 0)
                                resetTileset();
                              loadTileset(islandIndex);
                            }
                            startLevel();
                          }
                          menuTransitionPending = true;
                          triggerSound(39, 128, 1);
                        }
                        clearKeys();
                      }
                      if(matchesKey(code, 131101)) {
                        playBackSound();
                        popMenu();
                        clearKeys();
                      }
                      if(matchesKey(code, 131076)) {
                        int m = cursorRow * 3 + cursorCol - 1;
                        if(m < 0)
                          m = 0;
                        moveSelection(m % 3, m / 3);
                      }
                      if(matchesKey(code, 131078)) {
                        int m = cursorRow * 3 + cursorCol + 1;
                        if(m > 8)
                          m = 8;
                        moveSelection(m % 3, m / 3);
                      }
                      if(matchesKey(code, 131072))
                        moveSelection(cursorCol, cursorRow - 1);
                      if(matchesKey(code, 131074))
                        moveSelection(cursorCol, cursorRow + 1);
                    }
                    break;

                  default:
                    break;
                  }
                }
                if(!matchesKey(code, 131103)
                    && !matchesKey(code, 131105))
                  continue;
                blinkVisible = true;
                blinkTimer = currentTime;
                continue;
              }

              default:
                break;
              }
              if(matchesKey(code, 131110)) {
                if(menuTop == 0) {
                  if(levelLoaded)
                    handleMenuAction(9, 1);
                  else
                    handleMenuAction(5, 1);
                } else {
                  handleMenuAction(11, 1);
                }
              }
            }
          }
        } else {
          if(matchesKey(code, 196632) && cameraEasing) {
            cameraX = panTargetX;
            cameraY = panTargetY;
            cameraEasing = false;
          }
          if(messageVisible) {
            handleMessageKeys(code);
          } else if(dialogActive) {
            if(dialogType != 8 && dialogType != 9) {
              if(dialogType == 14)
                openPauseMenu();
              else
                setMessageState(3);
            } else {
              setResultState(5);
            }
          } else if(phase != 3 && phase != 4) {
            if(matchesKey(code, 196632) && phase == 4) {
              if(tutorialKind == 0)
                setPhase(0);
              else
                setPhase(8);
            } else if(phase == 2 && matchesKey(code, 131099)) {
              openDialog(14);
            } else {
              if(matchesKey(code, 44)) {
                if(phase == 0)
                  setPhase(2);
                else if(phase == 1 || phase == 2)
                  setPhase(0);
              }
              if(buildPhaseActive && matchesKey(code, 131099))
                applyBuildAction();
              if(phase == 5 || phase == 6) {
                boolean isPhase5 = phase == 5;
                if(!isPhase5 && (matchesKey(code, 196632) || matchesKey(code, 131101)))
                  openDialog(10);
                if(isPhase5 && (matchesKey(code, 196632) || matchesKey(code, 131101))) {
                  if(levels[islandIndex * 3 * 3 + levelRow * 3 + levelCol].status != 0)
                    openDialog(9);
                  else
                    openDialog(8);
                }
              }
              if(!dialogActive && matchesKey(code, 131101)) {
                pauseGame(false);
                clearKeys();
              }
            }
          } else if(tutorialKind == 0) {
            setPhase(0);
          } else {
            setPhase(8);
          }
        }
      } else if(keysDown[code]) {
        keysDown[code] = false;

        if(!inGame) {
          if(((softKeyMask & 1) != 0 || !matchesKey(code, 131110))
                  && ((softKeyMask & 2) != 0 || !matchesKey(code, 196643))
                  && menuType == 2 && !matchesKey(code, 131110)) {
            int k1 = menuStack[menuTop];
            if(!messageVisible) {
              switch(k1) {
              case 12:
                if(matchesKey(code, 131076))
                  leftHeld = false;
                if(matchesKey(code, 131078))
                  rightHeld = false;
                break;
              default: break;
              }
            }
          }
        }
      }
    }

    keyQueueLength = 0;
  }

    
  private static boolean isActionHeld(int code) {
    if(code < 65536) {
      if(code < 111)
        return keysDown[code];
    } else {
      // high 16 bits: key count, low 16 bits: offset into shortTable
      for(int i = 0; i < code >> 16; i++) {
        int k = shortTable[(code & 0xffff) + i];
        if(k < 111 && keysDown[k])
          return true;
      }
    }

    return false;
  }

    
  private static boolean matchesKey(int event_keyCode, int matching_key_code) {
    if(matching_key_code < 65536) {
      if(event_keyCode == matching_key_code)
        return true;
      return false;
    }
    // high 16 bits: key count, low 16 bits: offset into shortTable
    for(int j = 0; j < matching_key_code >> 16; j++)
      if(shortTable[(matching_key_code & 0xffff) + j] == event_keyCode)
        return true;

    return false;
  }

    
  private void flushFrame() {
    if(backBuffer == null || graphics == null) {
      backBuffer = Image.createImage(SCRW, SCRH);
      graphics = backBuffer.getGraphics();
    }
    paintDone = false;
    repaintRequested = true;
    repaint();
    serviceRepaints();
  }


  public final void paint(Graphics g) {
    lastFontKey = -1;
    if(!repaintRequested) {
      return;
    } else { 
      repaintRequested = false;
    }
    DirectUtils.getDirectGraphics(graphics);
    drawTarget = graphics;
    screenGraphics = g;
    
    // ---- draw loading UI or real screens
    if(showLoadingScreen) {
      if(loadingPopupPending) {
        String s = strings[19];
        int len = 1 + loadingPopupFrame % 3;
        for(int j = 0; j < len; j++)
          s = new StringBuffer().append(s).append(".").toString();

        loadingPopupFrame++;
        int k = measureText(0, new StringBuffer().append(strings[19]).append("...").toString());
        int width = k + (k >> 2);
        int height = smallFont.getHeight();
        int posY = HALFH - (height >> 1) - height;
        drawTarget.setColor(0);
        drawTarget.fillRect(HALFW - (width >> 1) - 1, posY + 2, width, height << 1);
        drawTarget.setColor(0x3fceff);
        drawTarget.fillRect(HALFW - (width >> 1), posY, width, height << 1);
        drawTarget.setColor(0xffffff);
        drawTarget.drawRect(HALFW - (width >> 1), posY, width, height << 1);
        drawText(0, s, HALFW - (measureText(0, new StringBuffer().append(strings[19]).append("...").toString()) >> 1), HALFH, 36);
        loadingPopupPending = false;
      } else
        drawLoading();
    } else if(!inGame) {
      drawMenu();
    } else {
      drawWorld();
      if(phase == 8 && tutorialKind == 1 && messageVisible || hintArrowShown) {
        int spr_x = HALFW + ((focusX + cameraX) * TS) / tileWidth;
        int spr_y = HALFH - ((focusY + cameraY) * TS) / tileHeight;
        int dy = (220 * sineTable[currentTime >> 1 & 0x1ff]) >> 19;
        int spr_id = facing != 1 ? 136 : 137;
        drawSprite(spr_id, spr_x, spr_y + (facing != 1 ? dy : -dy), facing != 1 ? 17 : 33, 0);
      }
      if(messageVisible)
        drawMessage();
    }
    g.drawImage(backBuffer, 0, 0, 20);
    paintDone = true;
  }


  private static void waitForPaint() {
    if(!paintDone) 
      return;
    needsRedraw = false;
    showLoadingScreen = true;
    instance.flushFrame();
    // showLoadingScreen is cleared after paint completes
    do {
      try {
        Thread.yield();
      } catch(Exception e) {}
    } while(!paintDone);
    showLoadingScreen = false;
  }

  
  public GameScreen() {
    super(false);
  }


public GameScreen(MainMidlet events) {
    super(false);
    midlet = events;
    instance = this;
    setFullScreenMode(true);
    gameThread = new Thread(this);
  }

  
    private static boolean openPlatformUrl(String url) {
        try {
            if(midlet.platformRequest(url))
                destroyMidlet();
            return true;
        }
        catch(Exception e) {
            return false;
        }
    }


	public final void run()
	{
		progressEnabled = false;
		paintDone = true;
		textScrollMode = 0;
		startScroll(0, 0);
		textScrollPos = 0;
		flingSpeed = 0;
		scrollDuration = 0;
		pendingText = null;
		try
		{
			openResource("i", 0L);
			byteTable = new byte[1606];
			readFully(0, 0x646, byteTable);
			shortTable = new short[2565];
			for(int idx = 0; idx < 2565; idx++)
				shortTable[idx] = dataStream.readShort();

			intTable = new int[315];
			for(int idx = 0; idx < 315; idx++)
				intTable[idx] = dataStream.readInt();

			closeResource();
		}
		catch(IOException ioexception) { }
		if(!progressEnabled)
		{
			startTime = (int)System.currentTimeMillis();
			currentTime = 0;
			rawTime = 0;
			previousTime = 0;
			resetClock();
			saveData = readRecord("ropt");
			if(saveData == null || saveData.length != 27)
			{
				saveData = new byte[27];
				for(int idx = 0; idx < 27; idx++)
					saveData[idx] = 0;

				saveData[0] = 1;
				saveData[1] = 1;
				saveData[2] = 0;
			}
			saveData[0] = 0;
			defaultVolume = saveData[2];
			saveData[2] = 0;
			int groupIndex = 0;
			if(!soundInitialized)
			{
				player = null;
				currentSound = -1;
				soundsLoaded = new boolean[1];
				soundData = new byte[30][];
				for(int idx = 0; idx < 1; idx++)
					soundsLoaded[0] = false;

				soundInitialized = true;
			}
			if(!soundsLoaded[0])
			{
				short first = shortTable[1800];
				short total = shortTable[1799];
				int offset = intTable[first + 3];
				try
				{
					openResource("s", offset);
					for(int idx = first; idx < first + total; idx++)
					{
						showProgress(3, idx);
						byte type = byteTable[idx + 1550];
						int size = intTable[idx + 115];
						// entries of these types are kept in memory, all others are skipped
						switch(type)
						{
						case 1:
						case 3:
						case 4:
						case 9:
						case 11:
							{
								short slot = shortTable[idx + 1801];
								if(soundData[slot] == null)
								{
									soundData[slot] = new byte[size];
									readFully(0, size, soundData[slot]);
								}
								break;
							}
						default:
							for(long left = size; left > 0L; left -= dataStream.skip(left)) { }
							break;
						}
					}

					soundsLoaded[0] = true;
				}
				catch(Exception exception) { }
			}
			setSoftKeys(true, true);
			introShowing = true;
			lastHint = -1;
			initDone = false;
			sessionInitialized = false;
			pendingMenu = -1;
			cursorY = -1;
			confirmOpen = false;
			menuCurtainsShown = false;
			boardReady = false;
			slotsReady = false;
			missionsLoaded = false;
			boxesLoaded = false;
			int count = 1;
			int target = 14;
			// 512-entry fixed-point sine table built by recurrence
			short table[] = new short[512];
			long prev1 = 0x40000000;
			long current = 1073660973L;
			table[128] = 16384;
			table[129] = 16382;
			for(int idx = 2; idx < 128; idx++)
			{
				long tmp = ((current * 2147321946L) >> 30) - prev1;
				table[idx + 128 & 0x1ff] = (short)(tmp >> 16);
				prev1 = current;
				current = tmp;
			}
			for(int idx = 127; idx >= 0; idx--)
				table[384 - idx & 0x1ff] = (short)-table[idx + 128 & 0x1ff];
			for(int idx = 255; idx > 0; idx--)
				table[idx + 384 & 0x1ff] = (short)-table[idx + 128 & 0x1ff];
			sineTable = table;
			levelOutcome = 0;
			messageVisible = false;
			terrainRectsAllocated = false;
			loadingDotsTime = 0;
			loadingDots = 1;
			bgObjectsReady = false;
			unlocksComputed = false;
			saveData[4] = 1;
			loadedIsland = -1;
			loadStrings(0);
			progressEnabled = true;
			loadResourceGroup(0);
			stringsLoaded = true;
		}
		levelLoaded = false;
		inGame = false;
		showLoadingScreen = false;
		needsRedraw = false;
		loadingPopupPending = false;
		hidden = false;
		enterMenus();
		clearKeys();
		do
		{
			if(gameThread == null)
				break;
			idleWait = false;
			do
			{
				if(!hidden)
					break;
				try
				{
					Thread.sleep(100L);
				}
				catch(Exception exception1) { }
			} while(gameThread != null);
			if(gameThread == null)
				return;
			updateClock();
			handleKeyEvents();
			if(gameThread == null)
				return;
			if(textScrollMode != 0 && (textScrollMode & 1) != 0)
			{
				if(isActionHeld(0x2001f) && !isScrollAnimating() && (pageIndex > 0 || textScrollPos > 0))
					addFling(-frameDelta * 48);
				if(isActionHeld(0x20021) && !isScrollAnimating() && pageIndex < pageCount - 1)
					addFling(frameDelta * 48);
			}
			int cnt = 0;
			if(inGame)
			{
				if(exitLevelPending)
				{
					boardReady = false;
					cnt = 0;
				}
				else
				{
					needsRedraw = true;
					if(!messageVisible && phase != 4)
					{
						int scrollDeltaX = 0;
						int scrollDeltaY = 0;
						for(scrollStepTime += frameDelta; scrollStepTime > 15; scrollStepTime -= 15)
						{
							boolean scrollingX = false;
							boolean scrollingY = false;
							if(scrollSpeedY > 9600)
								scrollSpeedY = 9600;
							if(scrollSpeedY < -9600)
								scrollSpeedY = -9600;
							if(scrollSpeedX > 9600)
								scrollSpeedX = 9600;
							if(scrollSpeedX < -9600)
								scrollSpeedX = -9600;
							if(scrollSpeedY > 0 && scrollSpeedY < 0)
								scrollSpeedY = 0;
							if(scrollSpeedX > 0 && scrollSpeedX < 0)
								scrollSpeedX = 0;
							if(scrollSpeedY < 0 && scrollSpeedY > 0)
								scrollSpeedY = 0;
							if(scrollSpeedX < 0 && scrollSpeedX > 0)
								scrollSpeedX = 0;
							if(isActionHeld(0x40008))
							{
								scrollSpeedY -= 225;
								scrollSpeedY = -abs(scrollSpeedY);
								scrollingY = true;
							}
							if(isActionHeld(0x4000c))
							{
								scrollSpeedY += 225;
								scrollSpeedY = abs(scrollSpeedY);
								scrollingY = true;
							}
							if(isActionHeld(0x40010))
							{
								scrollSpeedX += 225;
								scrollSpeedX = abs(scrollSpeedX);
								scrollingX = true;
							}
							if(isActionHeld(0x40014))
							{
								scrollSpeedX -= 225;
								scrollSpeedX = -abs(scrollSpeedX);
								scrollingX = true;
							}
							if(scrollSpeedX > 0)
							{
								if(!scrollingX)
									scrollSpeedX -= 750;
								if(scrollSpeedX < 0)
									scrollSpeedX = 0;
							} else
							if(scrollSpeedX < 0)
							{
								if(!scrollingX)
									scrollSpeedX += 750;
								if(scrollSpeedX > 0)
									scrollSpeedX = 0;
							}
							if(scrollSpeedY > 0)
							{
								if(!scrollingY)
									scrollSpeedY -= 750;
								if(scrollSpeedY < 0)
									scrollSpeedY = 0;
							} else
							if(scrollSpeedY < 0)
							{
								if(!scrollingY)
									scrollSpeedY += 750;
								if(scrollSpeedY > 0)
									scrollSpeedY = 0;
							}
							scrollDeltaX += scrollSpeedX;
							scrollDeltaY += scrollSpeedY;
						}

						if(scrollDeltaX > 32768)
							scrollDeltaX = 32768;
						if(scrollDeltaX < -32768)
							scrollDeltaX = -32768;
						if(scrollDeltaY > 32768)
							scrollDeltaY = 32768;
						if(scrollDeltaY < -32768)
							scrollDeltaY = -32768;
						if(phase == 8)
						{
							scrollDeltaX = 0;
							scrollDeltaY = 0;
						}
						cameraDragY += scrollDeltaY;
						cameraDragX += scrollDeltaX;
						cameraX = cameraDragX;
						cameraY = cameraDragY;
						clampCamera();
					}
					updateLevel();
					if(cameraEasing)
					{
						int easeTime = currentTime - easeStartTime;
						cameraX = easeLerp(savedCameraX, panTargetX, easeTime, 600, 0);
						cameraY = easeLerp(savedCameraY, panTargetY, easeTime, 600, 0);
						cameraDragX = cameraX;
						cameraDragY = cameraY;
						if(easeTime > 600)
							cameraEasing = false;
					}
					clampCamera();
					cnt = 1;
				}
				if(cnt == 0)
				{
					if(gameThread == null)
						return;
					boardReady = false;
					clearCameraPath();
					releaseLevelObjects();
					freeGraph();
					releaseTileGrid();
					resetClock();
					levelLoaded = false;
					inGame = false;
					needsRedraw = false;
					enterMenus();
					clearKeys();
				}
			} else
			if(!updateMenu())
			{
				if(gameThread == null)
					return;
				needsRedraw = false;
				inGame = true;
				if(!levelLoaded)
				{
					currentText = null;
					resetClock();
					levelLoaded = true;
					loadResourceGroup(7);
					loadLevel();
					if(islandIndex != loadedIsland)
					{
						if(loadedIsland >= 0)
							resetTileset();
						loadTileset(islandIndex);
					}
					startLevel();
					exitLevelPending = false;
					cameraEasing = false;
					boardReady = true;
					scrollStepTime = 0;
				} else
				if(savedText != null)
				{
					layoutText(savedWidth, savedFontStyle, savedText, savedMaxWidth, savedViewHeight, false, wrapText);
					textScrollMode = savedTextScrollMode;
				}
				clearKeys();
			}
			if(gameThread == null)
				return;
			updateScroll();
			if(needsRedraw)
			{
				instance.flushFrame();
				do
				{
					keyPending = false;
					try
					{
						Thread.yield();
					}
					catch(Exception exception4) { }
				} while(!paintDone || keyPending);
				needsRedraw = false;
			} else
			{
				if(gameThread == null)
					return;
				try
				{
					Thread.yield();
				}
				catch(Exception exception5) { }
			}
			if(!inGame & idleWait & (lastKeyTimestamp + 10000 < (int)System.currentTimeMillis()))
				synchronized(keyLock)
				{
					try
					{
						keyLock.wait(10000L);
					}
					catch(Exception exception6)
					{
						lastKeyTimestamp = (int)System.currentTimeMillis();
					}
				}
		} while(true);
	}


	public static void stopGame()
	{
		gameThread = null;
		releaseResources();
		saveOptions();
	}


	private static void destroyMidlet()
	{
		midlet.destroyApp(false);
	}


	private static void pauseGame(boolean flag)
	{
		if(flag)
			releaseResources();
		inGame = false;
		enterMenus();
	}


	private static void enterMenus()
	{
		if(introShowing)
		{
			loadResourceGroup(1);
			loadStrings(1);
			saveData[0] = 0;
			confirmIfNeeded(7);
			return;
		}
		menuTransitionPending = false;
		menuTop = -1;
		if(levelLoaded)
		{
			if(pendingMenu != -1)
			{
				pushMenu(pendingMenu);
				pendingMenu = -1;
			} else
			{
				pushMenu(2);
			}
			return;
		}
		loadStrings(2);
		if(!sessionInitialized)
		{
			int itemIndex = indexInMenu(0, 3);
			short nextItem = shortTable[0x741 + (shortTable[0x787] + 4 + itemIndex)];
			int insertValue = 14;
			int insertAt = indexInMenu(0, nextItem);
			short menuStart = shortTable[0x787];
			// shift the list entries up to make room at insertAt
			for(int idx = shortTable[0x741 + (menuStart + 2)] - 1; idx > insertAt; idx--)
				shortTable[0x741 + (menuStart + idx + 3)] = shortTable[0x741 + (menuStart + idx + 2)];

			shortTable[0x741 + (menuStart + insertAt + 3)] = (short)insertValue;
			if(!sessionInitialized)
			{
				dropX = null;
				dropY = null;
				dropTime = null;
				introCloudX = null;
				introCloudY = null;
				introCloudSeed = null;
				prevOpenedMenu = -1;
				lastOpenedMenu = -1;
				boxesLoaded = true;
				if(!slotsReady)
				{
					slotsReady = true;
					effects = new EffectSlot[10];
					for(int i = 0; i < 10; i++)
					{
						effects[i] = new EffectSlot();
						effects[i].kind = -1;
						effects[i].duration = 0;
						effects[i].startTime = 0;
					}

				}
				resetClock();
				menuCurtainsShown = false;
				menuCurtainTime = 0;
				shakeAmount = 0;
				islandIndex = 0;
				cursorMoved = false;
				initMissions();
				computeUnlocks();
				redraw = true;
				resetEntryCounts();
				carouselAngle = 0;
				if(saveData[24] > 0)
				{
					int savedIsland = saveData[24] - 1;
					carouselAngle = (savedIsland << 9) / 5;
					selectedIsland = savedIsland;
					islandIndex = savedIsland;
				}
				if(saveData[26] != 0)
				{
					islandIndex = saveData[24] - 1;
					levelRow = (saveData[25] - 1) / 3;
					levelCol = (saveData[25] - 1) % 3;
					carouselY = -713;
					carouselX = 0;
					carouselZ = 0;
					carouselHeight = 70;
					carouselRadius = clampWidth(175, 77);
					horizonY = -48;
					backdropShiftY = -1536;
					menuTransitionPending = true;
				}
				sessionInitialized = true;
			}
		}
		pushMenu(0);
		if(lastHint != -1)
		{
			pushMenu(lastHint);
			lastHint = -1;
		}
	}


	private static boolean updateMenu()
	{
		if(introShowing)
		{
			if(!initDone && !confirmOpen)
			{
				levelMaps = new byte[45][];
				for(int level = 0; level < 45; level++)
					levelMaps[level] = loadBytes(intTable[0xab + (level + 3) * 3], intTable[0xab + ((level + 3) * 3 + 1)], intTable[0xab + ((level + 3) * 3 + 2)], null);

				loadAnimationData(0, 0x10ab);
				frameTable = loadIntArray(0, 0, 0x324, null);
				parallaxData = loadIntArray(0, 804, 0x154, null);
				missionDefaults = loadBytes(intTable[177], intTable[178], intTable[179], null);
				cellList = new int[80];
				particles = new Particle[250];
				for(int i = 0; i < 250; i++)
					particles[i] = new Particle();

				emitters = new ActorEntry[30];
				for(int i = 0; i < 30; i++)
					emitters[i] = new ActorEntry();

				particleCount = 0;
				emitterCount = 0;
				resetClock();
				initMissions();
				computeUnlocks();
				horizonY = 330;
				horizonFromY = 330;
				carouselX = -60;
				carouselFromX = -60;
				carouselY = 1024;
				carouselFromY = 1024;
				carouselZ = 0;
				carouselFromZ = 0;
				carouselRadius = 140;
				carouselFromRadius = 140;
				carouselHeight = 28;
				carouselFromHeight = 28;
				backdropShiftY = 4096;
				backdropShiftFrom = 4096;
				introStart = currentTime;
				resetTileGrid();
				actionTimer = 0;
				introCloudX = new int[8];
				introCloudY = new int[8];
				introCloudSeed = new int[8];
				dropX = new int[23];
				dropY = new int[23];
				dropTime = new int[23];
				heroY = 75093;
				for(int i = 0; i < 8; i++)
				{
					introCloudSeed[i] = 0;
					introCloudX[i] = (nextPositiveInt() % 276 - 50 << 10);
					do
						introCloudY[i] = nextPositiveInt() % 262 - 21 << 10;
					while((introCloudY[i] >> 10) - 42 < heroY >> 10);
				}

				nextDropTime = 7000;
				dropCount = 0;
				cameraX = 0;
				heroX = -30720;
				if(saveData[26] == 0)
					triggerSound(8, 131, 1);
				if(saveData[26] != 0)
					instance.keyPressed(shortTable[35] - 50);
				initDone = true;
			}
			needsRedraw = true;
			return true;
		}
		if(menuTransitionPending)
			return false;
		while(firstVisible > cursor)
			firstVisible--;
		while(firstVisible + visibleCount <= cursor)
			firstVisible++;
		updateCursorY();
		playDueSounds();
		if(cursorMoved)
			cursorMoved = false;
		if(menuStack[menuTop] == 7 && !messageVisible)
		{
			popMenu();
			exitLevelPending = true;
			menuTransitionPending = true;
		}
		needsRedraw = true;
		return true;
	}


	private static boolean confirmIfNeeded(int idx)
	{
		short status = shortTable[0x796 + ((idx << 2) + 1)];
		if(!confirmOpen && status == 1)
		{
			confirmOpen = true;
			pendingItem = idx;
			scrollModeBeforeDialog = textScrollMode;
			currentText = idx != 16 || !confirmOpen ? idx != 24 || !confirmOpen ? null : strings[27] : strings[26];
			if(currentText == null)
				currentText = replacePlaceholder(strings[4], strings[shortTable[0x796 + ((idx << 2) + 3)]], 1);
			initTextView(3, (new StringBuffer()).append("\u0016").append(currentText).toString(), 0x11, menuContentTop(), 0x8e, 0xdb - getFontHeight(3) - menuContentTop(), 0, 0, 0xf, false);
			setTextScrollMode(-1, false);
			confirmChoice = 0;
			return false;
		} else
		{
			return true;
		}
	}


    // Each menu item takes four shorts in shortTable from 1942 on: kind, argument, state, text id.
    private static void handleMenuAction(int item, int action) {
        short kind = shortTable[1942 + (item << 2)];
        short arg = shortTable[1942 + ((item << 2) + 1)];
        if (action == 1 && (item == 14 || item == 15)) {
            openMoreGames();
        }
        if (kind == 1 && action == 1) {
            pushMenu(arg);
        }
        if (kind == 4 && action == 1) {
            saveData[arg] = (byte) (1 - saveData[arg]);
            saveOptions();
            if (arg == 0) {
                releaseResources();
            }
            if (arg == 1 && saveData[1] != 0) {
                vibrate(200);
            }
        }
        if (kind == 5) {
            if (action == 1) {
                changeSetting(arg, 100);
            }
            if (action == 2) {
                changeSetting(arg, 1);
            }
            if (action == 3) {
                changeSetting(arg, -1);
            }
            if (arg == 0 && saveData[arg] == 0) {
                releaseResources();
            }
            saveOptions();
        }
        if (kind == 2 && action == 1 && confirmIfNeeded(item)) {
            if (item == 9) {
                menuTransitionPending = true;
            }
            if (item == 5) {
                destroyMidlet();
            }
            if (item == 11) {
                popMenu();
            }
            if (item == 12) {
                handleMenuAction(pendingItem, 1);
                confirmOpen = false;
                setTextScrollMode(scrollModeBeforeDialog, false);
            }
            if (item == 13) {
                confirmOpen = false;
                setTextScrollMode(scrollModeBeforeDialog, false);
            }
            if (item == 7) {
                saveData[2] = defaultVolume;
                if (saveData[2] == 0) {
                    saveData[2] = 64;
                }
                saveData[0] = 1;
                setVolume(saveData[2]);
            }
        }
        if (kind == 3 && action == 1 && confirmIfNeeded(item)) {
            playBackSound();
            if (item == 25) {
                pushMenu(11);
            }
            if (item == 1) {
                pushMenu(12);
            }
            if (item == 21) {
                saveData[11]++;
                saveData[11] %= 3;
                saveOptions();
            }
            if (item == 16) {
                stopSoundIfCurrent(15);
                resetEntryCounts();
                resetLevelState();
                resetReleasedUnits();
                resetBoard();
                clearSoundQueue();
                enterBuildPhase();
                resetCamera();
                prevOpenedMenu = -1;
                menuTransitionPending = true;
            }
            if (item == 18) {
                startLevel();
                prevOpenedMenu = -1;
                menuTransitionPending = true;
            }
            if (item == 19 || item == 20) {
                if (menuStack[menuTop] == 8) {
                    starSoundPlayed = null;
                }
                stopSoundIfCurrent(15);
                resetEntryCounts();
                allUnitsHome = false;
                allUnitsDead = false;
                allUnitsFinished = false;
                finishScore = 0;
                loadLevel();
                startLevel();
                resetCamera();
                prevOpenedMenu = -1;
                menuTransitionPending = true;
            }
            if (item == 23 || item == 22) {
                if (menuStack[menuTop] == 8) {
                    starSoundPlayed = null;
                }
                stopSoundIfCurrent(15);
                resetEntryCounts();
                if (levelOutcome == 0) {
                    enterBuildPhase();
                    saveBuilding();
                }
                saveData[26] = 0;
                saveOptions();
                showMapOnMain = true;
                exitLevelPending = true;
                menuTransitionPending = true;
            }
            if (item == 24) {
                if (missionsLoaded) {
                    int index = 0;
                    for (int region = 0; region < 5; region++) {
                        for (int row = 0; row < 3; row++) {
                            for (int column = 0; column < 3; column++) {
                                saveMission(region, row, column, levels[index++],
                                        region == 4 && row == 2 && column == 2);
                            }
                        }
                    }
                    missionsLoaded = false;
                    for (int i = 0; i < 45; i++) {
                        levels[i] = null;
                    }
                    levels = null;
                    missionRecords = null;
                }
                saveData[5] = 0;
                saveData[6] = 0;
                saveData[7] = 0;
                saveData[8] = 0;
                saveData[12] = 0;
                saveData[13] = 0;
                saveData[14] = 0;
                saveData[15] = 0;
                saveData[16] = 0;
                saveData[17] = 0;
                saveData[18] = 0;
                saveData[19] = 0;
                saveData[9] = 0;
                saveData[10] = 0;
                saveData[20] = 0;
                saveData[21] = 0;
                saveData[22] = 0;
                saveData[23] = 0;
                saveData[24] = 0;
                saveData[25] = 0;
                saveData[26] = 0;
                islandIndex = 0;
                levelRow = 0;
                levelCol = 0;
                completedLevelCount = 0;
                saveOptions();
                deleteRecord("missiondata");
                for (int region = 0; region < 5; region++) {
                    for (int row = 0; row < 3; row++) {
                        for (int column = 0; column < 3; column++) {
                            try {
                                deleteRecord(new StringBuffer().append("tik_building_").append(region).append("").append(row)
                                        .append("").append(column).toString());
                            } catch (Exception ignored) {}
                        }
                    }
                }
                initMissions();
            }
        }
    }


    private static void buildMenu() {
        int menu = menuStack[menuTop];
        short layout = shortTable[menu + 1927];
        menuType = shortTable[1857 + layout];
        itemCount = 0;
        firstVisible = 0;
        setSoftKeys(true, true);
        setTextScrollMode(0, false);
        int rowHeight = getFontHeight(3);
        if (menuType == 5) {
            rowHeight = getFontHeight(3) + 4;
        }
        visibleCount = (219 - getFontHeight(3) - menuContentTop()) / rowHeight;
        while (firstVisible > cursor) {
            firstVisible--;
        }
        while (firstVisible + visibleCount <= cursor) {
            firstVisible++;
        }
        if (menuType == 5) {
            visibleCount = (219 - getFontHeight(3) - menuContentTop()) / (getFontHeight(3) + 4);
        } else {
            visibleCount = (219 - getFontHeight(3) - menuContentTop()) / getFontHeight(3);
        }
        if (menuType != 0 && menuType != 5) {
            if (menuType == 1) {
                String text = "";
                short source = shortTable[1857 + (layout + 2)];
                short textId = shortTable[1857 + (layout + 3)];
                switch (source) {
                    case 1:
                        text = strings[textId];
                        if (menu == 3) {
                            text = new StringBuffer().append(text).append("\n\n").append(strings[199]).toString();
                        }
                        break;
                    default:
                        break;
                }
                initTextView(3, text, 17, menuContentTop(), 142, 219 - getFontHeight(3) - menuContentTop(), 0, 0, 15, false);
                setTextScrollMode(-1, false);
                itemCount++;
            }
        } else {
            int firstEnabled = -1;
            for (int slot = 3; slot < shortTable[1857 + (layout + 2)] + 3; slot++) {
                short entry;
                if ((entry = shortTable[1857 + (layout + slot)]) != -1 && shortTable[1942 + ((entry << 2) + 2)] != 2) {
                    rowItems[itemCount] = entry;
                    if (firstEnabled == -1 && shortTable[1942 + ((entry << 2) + 2)] == 0) {
                        firstEnabled = itemCount;
                    }
                    itemCount++;
                }
            }
            if (shortTable[1942 + ((rowItems[cursor] << 2) + 2)] != 0 && firstEnabled > -1) {
                cursor = firstEnabled;
            }
        }
        if (menu == 0 && showMapOnMain) {
            pushMenu(12);
            pushMenu(13);
            showMapOnMain = false;
        } else {
            if (menu == 13 || menu == 10) {
                resetEntryCounts();
            }
            initBackgroundObjects();
            int noTransition = menu != 14 && menu != 8 && menu != 9 && menu != 10 ? 0 : 1;
            if (menu == 8 || menu == 9 || menu == 10) {
                setSoftKeys(true, false);
            }
            if (lastOpenedMenu != 2 && lastOpenedMenu != 9 && lastOpenedMenu != 8 || menu != 12) {
                if (menu != 0 && menu != 12 && menu != 13) {
                    setCurtainsShown(true);
                } else {
                    setCurtainsShown(false);
                }
                if ((saveData[26] != 0 || lastOpenedMenu != -1 || menu != 0) && (lastOpenedMenu != 0 || menu != 12)
                        && lastOpenedMenu != -1 && lastOpenedMenu != 12 && menu != 13 && noTransition == 0) {
                    triggerSound(52, 128, 1);
                }
                if (menu == 7) {
                    showMessage(strings[69]);
                }
                selAnimStart = menuOpenTime = currentTime;
                selItem = -1;
                if (menu == 0 || menu == 7) {
                    carouselFromX = carouselX;
                    carouselFromY = carouselY;
                    carouselFromZ = carouselZ;
                    carouselFromRadius = carouselRadius;
                    carouselFromHeight = carouselHeight;
                    horizonFromY = horizonY;
                    cameraTime = currentTime;
                    backdropShiftFrom = backdropShiftY;
                    shortTable[2040] = 0;
                }
                if (menu == 2) {
                    shortTable[2040] = 2;
                }
                switch (menu) {
                    case 11:
                        currentPage = -1;
                        setHelpPage(0);
                        pageChangeTime -= 150;
                        // falls through to the camera reset
                    case 1:
                    case 3:
                    case 4:
                        carouselFromX = carouselX;
                        carouselFromY = carouselY;
                        carouselFromZ = carouselZ;
                        carouselFromRadius = carouselRadius;
                        carouselFromHeight = carouselHeight;
                        horizonFromY = horizonY;
                        cameraTime = currentTime;
                        backdropShiftFrom = backdropShiftY;
                        break;
                    case 12:
                        initIslandMap();
                        break;
                    case 13:
                        enterStage();
                        break;
                    default:
                        break;
                }
                if (!titleSoundPlayed && menu == 13) {
                    titleSoundPlayed = true;
                    if (cardRevealPending && !hadSolvedCard) {
                        queueSound(19, 3500, true, 131);
                    } else {
                        queueSound(19, 1, true, 131);
                    }
                }
                redraw = true;
                prevOpenedMenu = lastOpenedMenu;
                lastOpenedMenu = menu;
            }
        }
        updateCursorY();
    }


    private static void pushMenu(int menu) {
        if (menuTop >= 0) {
            cursorStack[menuTop] = cursor;
        }
        menuTop++;
        menuStack[menuTop] = menu;
        cursor = 0;
        buildMenu();
    }


    private static void popMenu() {
        menuTop--;
        cursor = cursorStack[menuTop];
        buildMenu();
    }


    private static int indexInMenu(int menu, int item) {
        short layout = shortTable[menu + 1927];
        for (int i = 0; i < shortTable[1857 + (layout + 2)]; i++) {
            if (shortTable[1857 + (layout + 3 + i)] == item) {
                return i;
            }
        }
        return -1;
    }


    private static void openMoreGames() {
        if (openPlatformUrl(midlet.getAppProperty("X-Mrg-GMG-URL"))) {
            destroyMidlet();
        }
    }


    private static void updateCursorY() {
        if (menuType != 0 && menuType != 5) {
            cursorY = -1;
        } else {
            int rowHeight = getFontHeight(3);
            if (menuType == 5) {
                rowHeight = getFontHeight(3) + 4;
            }
            cursorY = menuContentTop() + (cursor - firstVisible) * rowHeight;
        }
        if (confirmOpen) {
            cursorY = -1;
        }
    }


    // The left soft key is always on; the right one only when asked for.
    private static void setSoftKeys(boolean left, boolean right) {
        softKeyMask = 1 | (right ? 2 : 0);
    }


    private static void drawScrollArrows(boolean up, boolean down) {
        if (loadingPopupPending) {
            return;
        }
        int topY = levelLoaded && (inGame || !levelLoaded) || messageVisible ? textBoxY - 6
                : menuStack[menuTop] == 11 ? textBoxY - 15 - (pageUnlocked ? 18 : 0) : menuContentTop() - 15;
        int bottomY = levelLoaded && (inGame || !levelLoaded) || messageVisible ? textBoxY + textBoxHeight + 6
                : menuStack[menuTop] == 11 ? textBoxY + textBoxHeight + 15 : SCRH - getFontHeight(3) + 15;
        int bounce = sineTable[currentTime >> 2 & 0x1ff] * 220 >> 20;
        if (up) {
            drawSprite(4, HALFW, topY - bounce, 3, 0);
        }
        if (down) {
            drawSprite(3, HALFW, bottomY + bounce, 3, 0);
        }
    }


    private static void drawSoftKeys(int leftText, int rightText) {
        if (loadingPopupPending) {
            return;
        }
        if (!confirmOpen) {
            if ((softKeyMask & 1) == 0) {
                leftText = -1;
            }
            if ((softKeyMask & 2) == 0) {
                rightText = -1;
            }
        }
        textColor = 0;
        graphics.setColor(16777215);
        if (leftText != -1) {
            drawText(3, strings[leftText], 2, 219 - getFontHeight(3), 20);
        }
        if (rightText != -1) {
            drawText(3, strings[rightText], 174, 219 - getFontHeight(3), 24);
        }
    }


    private static void drawMenu() {
        setClip(0, 0, SCRW, SCRH);
        if (confirmOpen) {
            drawScene();
            graphics.setColor(11184810);
            paintText(3, textOriginX, textOriginY, textScrollPos >> 10);
            drawScrollArrows(pageIndex > 0 || textScrollPos > 0, pageIndex < pageCount - 1);
            drawSoftKeys(2, 3);
            drawMenuTitles();
            return;
        }
        if (introShowing) {
            playIntro();
            drawSoftKeys(197, -1);
            return;
        }
        drawScene();
        int y = menuContentTop();
        int leftKey = -1;
        boolean canScrollUp = false;
        boolean canScrollDown = false;
        int rightKey;
        if (menuTop > 0) {
            rightKey = 6;
        } else if (levelLoaded) {
            rightKey = 9;
        } else {
            rightKey = 8;
        }
        switch (menuType) {
            case 0:
                for (int row = firstVisible; row < itemCount && row - firstVisible < visibleCount; row++) {
                    int base = rowItems[row] << 2;
                    short kind = shortTable[base + 1942];
                    short arg = shortTable[1942 + (base + 1)];
                    short state = shortTable[1942 + (base + 2)];
                    String label = strings[shortTable[1942 + (base + 3)]];
                    int color = 16777215;
                    if (kind == 4) {
                        String prefix = new StringBuffer().append(label).append(" : ").toString();
                        if (saveData[arg] == 1) {
                            label = new StringBuffer().append(prefix).append(strings[10]).toString();
                        } else {
                            label = new StringBuffer().append(prefix).append(strings[11]).toString();
                        }
                    }
                    int x = HALFW;
                    if (kind == 5) {
                        label = new StringBuffer().append(label).append(" : ").toString();
                        int width = measureText(3, label);
                        int barX = HALFW - (width + 32 >> 1) + width;
                        x = barX - (width >> 1);
                        if (arg == 0) {
                            getFontHeight(3);
                            drawMeter(barX, y, saveData[2]);
                        } else {
                            getFontHeight(3);
                            drawMeter(barX, y, saveData[arg]);
                        }
                    }
                    if (state == 1) {
                        color = 5592405;
                    } else if (row == cursor) {
                        color = 16777215;
                        if (kind == 4) {
                            leftKey = 7;
                        } else if (kind == 5) {
                            if (arg == 0) {
                                leftKey = saveData[2] != 0 ? 11 : 10;
                            } else {
                                leftKey = saveData[arg] != 0 ? 11 : 10;
                            }
                        } else {
                            leftKey = 5;
                        }
                    }
                    textColor = 0;
                    graphics.setColor(color);
                    drawText(3, label, x, y, 17);
                    if ((kind == 5 || kind == 6) && row == cursor) {
                        int selectedWidth = measureText(3,
                                new StringBuffer().append(strings[shortTable[1942 + ((base >> 2 << 2) + 3)]])
                                .append(kind == 5 ? " : " : "").toString());
                        int rowY = y;
                        int boxWidth = selectedWidth + (kind == 5 ? 32 : 1) + 2 + 2;
                        if (!loadingPopupPending) {
                            // selection markers: a triangle on each side of the item
                            int centerY = rowY + (getFontHeight(3) >> 1);
                            int halfHeight = getFontHeight(3) >> 1;
                            int halfWidth = boxWidth >> 1;
                            int left = HALFW - halfWidth;
                            int right = halfWidth + HALFW;
                            int tipLength = (halfHeight & 1) != 0 ? halfHeight : halfHeight + 1;
                            int clipped = 0;
                            if (left - tipLength < 0) {
                                left = tipLength;
                                clipped = 1;
                            }
                            if (right + tipLength >= SCRW) {
                                right = SCRW - tipLength;
                                clipped = 1;
                            }
                            if (clipped == 0 || blinkVisible) {
                                graphics.setColor(16777215);
                                DirectUtils.getDirectGraphics(graphics)
                                        .fillTriangle(left - 1, centerY - halfHeight, left - tipLength, centerY, left - 1,
                                        centerY + halfHeight, graphics.getColor() & 0xffffff | 0xff000000);
                                DirectUtils.getDirectGraphics(graphics)
                                        .fillTriangle(right + 1, centerY - halfHeight, right + tipLength, centerY, right + 1,
                                        centerY + halfHeight, graphics.getColor() & 0xffffff | 0xff000000);
                            }
                        }
                    }
                    y += getFontHeight(3);
                }
                if (firstVisible > 0) {
                    canScrollUp = true;
                }
                if (firstVisible < itemCount - visibleCount) {
                    canScrollDown = true;
                }
                drawScrollArrows(canScrollUp, canScrollDown);
                drawSoftKeys(leftKey, rightKey);
                break;
            case 1:
                graphics.setColor(16777215);
                paintText(3, 17, textBoxY, textScrollPos >> 10);
                drawScrollArrows(pageIndex > 0 || textScrollPos > 0, pageIndex < pageCount - 1);
                drawSoftKeys(-1, rightKey);
                break;
            case 2:
                {
                    switch (menuStack[menuTop]) {
                        case 11:
                            updatePageScreen();
                            break;
                        case 12:
                            updateIslandMap();
                            break;
                        case 13:
                            drawStageGrid();
                            break;
                        case 14:
                            drawPauseWindow();
                            break;
                        default:
                            break;
                    }
                    if (messageVisible) {
                        drawMessage();
                    }
                    break;
                }
            case 5:
                for (int row = firstVisible; row < itemCount && row - firstVisible < visibleCount; row++) {
                    int base = rowItems[row] << 2;
                    short kind = shortTable[base + 1942];
                    short state = shortTable[1942 + (base + 2)];
                    if (state != 1 && row == cursor) {
                        if (kind != 4 && kind != 5) {
                            leftKey = 5;
                        } else {
                            leftKey = 7;
                        }
                    }
                    int entry = base >> 2;
                    int rowY = y;
                    rowY += 2;
                    graphics.setColor(0);
                    if (shortTable[1942 + (entry << 2)] != 5) {
                        int position = indexInMenu(menuStack[menuTop], entry);
                        int elapsed = currentTime - menuOpenTime;
                        String label = strings[shortTable[1942 + ((entry << 2) + 3)]];
                        // items slide in one after another
                        int labelX = easeLerp(220, HALFW, elapsed - position * 75, 350, 1);
                        if (shortTable[1942 + (entry << 2)] == 4) {
                            String prefix = new StringBuffer().append(label).append(" : ").toString();
                            if (saveData[shortTable[1942 + ((entry << 2) + 1)]] == 1) {
                                label = new StringBuffer().append(prefix).append(strings[10]).toString();
                            } else {
                                label = new StringBuffer().append(prefix).append(strings[11]).toString();
                            }
                        }
                        textColor = 16777215;
                        drawText(3, label, labelX, rowY, 17);
                        textColor = 0;
                    } else {
                        short setting;
                        if ((setting = shortTable[1942 + ((entry << 2) + 1)]) == 0) {
                            setting = 2;
                        }
                        String label = new StringBuffer().append(strings[shortTable[1942 + ((entry << 2) + 3)]]).append(" : ")
                                .toString();
                        int width = measureText(3, label);
                        drawText(3, label, HALFW - (width + 32 >> 1), rowY, 20);
                        getFontHeight(3);
                        drawMeter(HALFW - (width + 32 >> 1) + width, rowY, saveData[setting]);
                        int arrowY = rowY;
                        int labelWidth = measureText(3,
                                new StringBuffer().append(strings[shortTable[1942 + ((entry << 2) + 3)]]).append(" : ").toString());
                        int spread;
                        if (rowItems[cursor] == entry) {
                            int elapsed = currentTime - selAnimStart;
                            spread = easeLerp(44, 7, elapsed, 350, 0) + (sineTable[elapsed + 256 >> 1 & 0x1ff] >> 12);
                            deselectTime = currentTime;
                        } else {
                            int elapsed = currentTime - deselectTime;
                            spread = easeLerp(7, 44, elapsed, 350, 0) + (sineTable[elapsed >> 1 & 0x1ff] >> 12);
                        }
                        int arrowOffset = (labelWidth + 32 >> 1) + spread;
                        drawSprite(1, HALFW - arrowOffset, arrowY, 24, 0);
                        drawSprite(2, arrowOffset + HALFW, arrowY, 20, 0);
                    }
                    y += getFontHeight(3) + 4;
                }
                if (firstVisible > 0) {
                    canScrollUp = true;
                }
                if (firstVisible < itemCount - visibleCount) {
                    canScrollDown = true;
                }
                drawScrollArrows(canScrollUp, canScrollDown);
                drawSoftKeys(leftKey, rightKey);
                break;
            default:
                break;
        }
        drawMenuTitles();
    }


    private static void changeSetting(int setting, int step) {
        if (setting == 0) {
            // settings[2] is the level (0..64), settings[0] whether it is on
            if (step == 100) {
                if (saveData[2] > 0) {
                    saveData[2] = 0;
                } else {
                    saveData[2] = 64;
                }
            } else if (step > 0) {
                saveData[2] += 8;
                if (saveData[2] > 64) {
                    saveData[2] = 0;
                }
            } else {
                saveData[2] -= 8;
                if (saveData[2] < 0) {
                    saveData[2] = 64;
                }
            }
            if (saveData[2] == 0) {
                saveData[0] = 0;
            } else {
                saveData[0] = 1;
            }
            setVolume(saveData[2]);
        }
    }


    private static boolean isScrollAnimating() {
        if (scrollStartTime + scrollDuration > currentTime) {
            return true;
        }
        return false;
    }


    private static void startScroll(int duration, int distance) {
        scrollStart = textScrollPos;
        scrollStartTime = currentTime;
        scrollDistance = distance;
        scrollDuration = duration;
        flingSpeed = 0;
    }


    private static void addFling(int speed) {
        flingSpeed += speed;
        scrollDistance = 0;
    }


    private static void clampScroll() {
        if (textScrollPos < 0) {
            textScrollPos = 0;
            return;
        }
        if (textScrollPos > lineBreaks[pageCount - 1] << 10) {
            textScrollPos = lineBreaks[pageCount - 1] << 10;
        }
    }


    private static void updateScroll() {
        if (pendingText == null) {
            return;
        }
        if (scrollStartTime + scrollDuration > currentTime && scrollDuration != 0) {
            // Eased movement over the scroll duration
            int elapsed = currentTime - scrollStartTime;
            int fromMiddle = elapsed - (scrollDuration >> 1);
            int distance = fromMiddle < 0 ? -fromMiddle : fromMiddle;
            int rest = (scrollDuration >> 1) - distance;
            int eased = rest * rest / (scrollDuration >> 1);
            int offset = (scrollDuration >> 1) - eased;
            if (fromMiddle < 0) {
                offset = -offset;
            }
            int progress = offset + (scrollDuration >> 1);
            textScrollPos = scrollStart + progress * scrollDistance / scrollDuration;
            return;
        }
        if (flingSpeed != 0) {
            // The fling slows down in steps of 10 ms
            flingTime += frameDelta;
            while (flingTime > 10) {
                textScrollPos += flingSpeed;
                scrollStart = textScrollPos;
                flingSpeed = flingSpeed * 920 >> 10;
                if (flingSpeed > -10 && flingSpeed < 10) {
                    flingSpeed = 0;
                }
                clampScroll();
                flingTime -= 10;
            }
        } else {
            textScrollPos = scrollStart + scrollDistance;
        }
        clampScroll();
        for (int line = 0; line < pageCount; line++) {
            if (lineBreaks[line] <= textScrollPos >> 10 && lineBreaks[line + 1] > textScrollPos >> 10) {
                pageIndex = line;
                return;
            }
        }
    }


    private static void layoutText(int width, int fontStyle, String text,
            int maxWidth, int limit, boolean save, boolean wrap) {
        // Initialize
        pageIndex = 0;
        lineBreakCount = 0;
        stopScrolling();
        textScrollPos = 0;
        startScroll(0, 0);

        int startTime = (int) System.currentTimeMillis();
        layoutReady = false;

        if (save) {
            savedWidth = width;
            savedFontStyle = fontStyle;
            savedMaxWidth = maxWidth;
            savedViewHeight = limit;
            savedText = text;
            wrapText = wrap;
        }
        
        pendingText = null;
        pendingText = text;
        viewHeight = limit;
        wordRunsLength = 0;
        pageCount = 0;
        maxLineWidth = 0;

        int edgeIndex = 0;
        int pos = 0;
        int x = 0;
        int y = 0;
        int lineMaxH = 0;
        int fontH = getFontHeight(fontStyle);
        int spaceW = measureText(fontStyle, " ");
        int align = wrap ? 2 : 0;
        lineBreaks[0] = 0;
        int lineCount = 1;
        int lineIndex = 0;
        int lineX = 0;
        int rowIndex = 0;
        int lineRight = maxWidth;
        int lineEnd = maxWidth;
        int breakY = -1;
        int rowMark = 0;
        int rowMark2 = 0;
        int lastWordW = 0;
        int centerIndex = 0;
        int flushFlag = 0;
        int edgeFlush = 0;
        // Stores the start x of the current line
        int lineStartX = 0;
        // Stores the x reached by the last item on the current line
        int lineWidthUsed = 0;
        int nextAlign = align;
        int textLength = text.length();
        markSpansLength = 0;
        int markFlag = 0;
        short markX = 0;
        short markY = 0;
        while (pos < textLength) {
            if ((!levelLoaded || !inGame && levelLoaded) && ((int) (System.currentTimeMillis() - startTime)) > 250) {
                showLoadingPopup();
                startTime = (int) System.currentTimeMillis();
            }
            char ch = text.charAt(pos);
            pos++;
            int breakFlag = 0;
            int forceBreak = 0;
            switch (ch) {
                case '\n':
                    if (y < breakY - lineMaxH) {
                        y = breakY - lineMaxH;
                    }
                    breakY = -1;
                    breakFlag = 1;
                    forceBreak = 1;
                    break;
                case '\u0013':
                case '\u0019':
                case '\u001b':
                case '\u001c':
                    // Read the decimal argument that ends at ':'
                    int tagStart = pos - 1;
                    int tagValue = 0;
                    while (text.charAt(pos) != ':') {
                        tagValue = (tagValue * 10) + (text.charAt(pos) - '0');
                        pos++;
                    }
                    pos++;

                    if (ch == '\u0019' || ch == '\u001c') {
                        int d = getInlineBoxSize(tagValue);
                        int tagW = (d >> 16) & 65535;
                        int tagH = d & 65535;
                        if (ch == '\u0019') {
                            x = lineIndex;
                            lineIndex += tagW;
                            if (lineIndex > lineRight && maxWidth >= tagW) {
                                pos = tagStart;
                                breakFlag = 1;
                                break;
                            }
                            imageRuns[rowIndex++] = (short) tagValue;
                            imageRuns[rowIndex++] = (short) x;
                            imageRuns[rowIndex++] = (short) y;
                            imageRuns[rowIndex++] = (short) tagH;
                            if (lineMaxH < tagH) {
                                lineMaxH = tagH;
                            }
                            lineWidthUsed = lineIndex;
                            if (pos == textLength) {
                                breakFlag = 1;
                                break;
                            }
                            break;
                        }
                        if (lineIndex == 0) {
                            switch (align) {
                                case 0:
                                    x = 0;
                                    lineX = tagW;
                                    lineIndex = tagW;
                                    break;
                                case 1:
                                    {
                                        int imageX = maxWidth - tagW;
                                        x = imageX;
                                        lineEnd = imageX;
                                        lineRight = imageX;
                                        break;
                                    }
                                case 2:
                                    x = (maxWidth - tagW) / 2;
                                    lineMaxH = tagH;
                                    breakFlag = 1;
                                    forceBreak = 1;
                                    for (int offset = fontH; offset < tagH; offset += fontH) {
                                        lineBreaks[lineCount] = (short) (y + offset);
                                        lineCount++;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            lineStartX = lineIndex;
                            breakY = (y + tagH) + 2;
                            imageRuns[rowIndex++] = (short) tagValue;
                            imageRuns[rowIndex++] = (short) x;
                            imageRuns[rowIndex++] = (short) y;
                            imageRuns[rowIndex++] = (short) tagH;
                            rowMark = rowIndex;
                            rowMark2 = rowIndex;
                            break;
                        }
                        breakFlag = 1;
                        forceBreak = 1;
                        pos = tagStart;
                        break;
                    }
                    
                    // Negative entries are style markers: font changes, or colour changes above 16383
                    if (ch == '\u001b') {
                        wordRuns[edgeIndex++] = (short) (-((tagValue + 1) + 16383));
                        break;
                    }
                    wordRuns[edgeIndex++] = (short) (-(tagValue + 1));
                    fontStyle = getStyleFlags(tagValue);
                    spaceW = measureText(fontStyle, " ");
                    fontH = getFontHeight(fontStyle);
                    if (lineIndex == lineStartX) {
                        lineMaxH = fontH;
                    }
                    break;
                case '\u0014':
                case '\u0015':
                case '\u0016':
                    flushFlag = 1;
                    nextAlign = ch - 20;
                    if (wrap && align == 1 && nextAlign == 0 && lineIndex > lineStartX) {
                        breakFlag = 1;
                    }
                    if (align == 2 && nextAlign != 2 && lineIndex > lineStartX) {
                        breakFlag = 1;
                    }
                    break;
                case '\u0018':
                    if (markFlag != 0) {
                        markSpans[markSpansLength++] = markX;
                        markSpans[markSpansLength++] = markY;
                        markSpans[markSpansLength++] = (short) ((y - markY) + lineMaxH + 2);
                        markFlag = 0;
                    } else {
                        markX = (short) (lineCount - 1);
                        markY = (short) y;
                        markFlag = 1;
                    }
                    break;
                case ' ':
                    if (lineIndex > lineStartX) {
                        lineIndex += spaceW;
                    }
                    while (pos < textLength && text.charAt(pos) == ' ') {
                        pos++;
                    }
                    break;
                default:
                    {
                        pos--;
                        int wordStart = pos;
                        int breakAt = -1;
                        int room = lineRight - lineIndex;
                        int hyphen = 0;
                        int lineRoom = lineEnd - lineX;
                        for (; pos <= textLength; pos++) {
                            int code = pos == textLength ? -1 : text.charAt(pos);
                            if (code == 32 || code == 10 || code == 9 || (code >= 19 && code <= 28) || code == -1) {
                                int wordW = measureText(fontStyle, text.substring(wordStart, pos));
                                if (wordW > room) {
                                    if (breakAt >= 0) {
                                        pos = breakAt;
                                        if (!(code != 32 || (wordW - lastWordW) >= lineRoom)) {
                                            hyphen = 1;
                                        }
                                    } else if (room < lineRoom && wordW < lineRoom) {
                                        pos = wordStart;
                                        breakFlag = 1;
                                    } else {
                                        // The word does not fit on any line: split it by characters
                                        pos = wordStart + 1;
                                        int w2 = measureText(fontStyle,
                                                text.substring(wordStart, pos));
                                        int lastW = w2;
                                        while (w2 < room) {
                                            pos++;
                                            lastW = w2;
                                            w2 = measureText(fontStyle, text.substring(wordStart, pos));
                                        }
                                        lastWordW = lastW;
                                        pos--;
                                        if (wordStart == pos) {
                                            if (w2 < lineRoom) {
                                                breakFlag = 1;
                                            } else {
                                                pos++;
                                                lastWordW = measureText(fontStyle,
                                                        text.substring(wordStart, pos));
                                            }
                                        }
                                    }
                                    break;
                                }
                                breakAt = pos;
                                lastWordW = wordW;
                                if (code != 32) {
                                    while (text.charAt(pos - 1) == ' ') {
                                        pos--;
                                    }
                                    lastWordW = pos > wordStart ? measureText(
                                            fontStyle, text.substring(wordStart, pos))
                                            : 0;
                                    break;
                                }
                            }
                        }
                        if (breakFlag == 0) {
                            // Word entry: start, length, x, y, width, height
                            x = lineIndex;
                            lineIndex += lastWordW;
                            lineWidthUsed = lineIndex;
                            wordRuns[edgeIndex++] = (short) wordStart;
                            wordRuns[edgeIndex++] = (short) (pos - wordStart);
                            wordRuns[edgeIndex++] = (short) x;
                            wordRuns[edgeIndex++] = (short) y;
                            wordRuns[edgeIndex++] = (short) lastWordW;
                            wordRuns[edgeIndex++] = (short) fontH;
                            if (hyphen != 0) {
                                breakFlag = 1;
                            }
                            if (lineMaxH < fontH) {
                                lineMaxH = fontH;
                            }
                        }
                        break;
                    }
            }
            if (pos == textLength) {
                breakFlag = 1;
            }
            if (flushFlag != 0 || breakFlag != 0) {
                if (maxLineWidth < lineIndex) {
                    maxLineWidth = lineIndex;
                }
                if (align != 0) {
                    int shift = lineRight - lineWidthUsed;
                    if (align == 2) {
                        shift = (shift + 1) / 2;
                    }
                    while (edgeFlush < edgeIndex) {
                        if (wordRuns[edgeFlush] >= 0) {
                            wordRuns[edgeFlush + 2] = (short) (wordRuns[edgeFlush + 2] + shift);
                            edgeFlush += 6;
                        } else {
                            edgeFlush++;
                        }
                    }
                    for (; rowMark2 < rowIndex; rowMark2 += 4) {
                        imageRuns[rowMark2 + 1] = (short) (imageRuns[rowMark2 + 1] + shift);
                    }
                    if (align == 1) {
                        maxLineWidth = lineRight;
                        lineIndex = lineStartX;
                        lineRight = lineStartX + shift;
                    } else if (nextAlign == 1) {
                        lineIndex = lineWidthUsed;
                    } else {
                        lineIndex = lineStartX;
                        lineRight -= lineWidthUsed;
                    }
                } else {
                    edgeFlush = edgeIndex;
                    rowMark2 = rowIndex;
                }
                lineStartX = lineIndex;
                flushFlag = 0;
                align = nextAlign;
            }
            if (breakFlag != 0) {
                // Centre the items of the finished line vertically
                while (centerIndex < edgeIndex) {
                    if (wordRuns[centerIndex] >= 0) {
                        wordRuns[centerIndex + 3] = (short) (wordRuns[centerIndex + 3] + ((lineMaxH - wordRuns[centerIndex + 5]) / 2));
                        centerIndex += 6;
                    } else {
                        centerIndex++;
                    }
                }
                for (; rowMark < rowIndex; rowMark += 4) {
                    imageRuns[rowMark + 2] = (short) (imageRuns[rowMark + 2] + ((lineMaxH - imageRuns[rowMark + 3]) / 2));
                }
                y += lineMaxH;
                lineMaxH = fontH;
                if (y > breakY) {
                    lineIndex = 0;
                    lineRight = maxWidth;
                    lineX = 0;
                    lineEnd = maxWidth;
                } else {
                    lineIndex = lineX;
                    lineRight = lineEnd;
                }
                lineStartX = lineIndex;
                lineWidthUsed = lineIndex;
                lineBreaks[lineCount] = (short) y;
                lineCount++;
            }
        }
        // End of parsing
        while (y <= breakY) {
            y += fontH;
            lineBreaks[lineCount] = (short) y;
            lineCount++;
        }
        layoutHeight = y;
        wordRunsLength = edgeIndex;
        imageRunsLength = rowIndex;
        lineBreakCount = lineCount;
        while (lineCount > 1) {
            lineCount--;
            if (lineBreaks[lineBreakCount - 1] - lineBreaks[lineCount - 1] > limit) {
                lineCount++;
                break;
            }
        }
        pageCount = lineCount;
        layoutReady = true;
        loadingPopupPending = false;
    }


    private static void paintText(int style, int x0, int y0, int scroll) {
        if (!layoutReady) {
            return;
        }
        int color = drawTarget.getColor();
        int style0 = style;
        int idx = 0;
        int cx = clipX;
        int cy = clipY;
        int cw = clipW;
        int ch = clipH;
        int right = cx + cw;
        int bottom = cy + ch;
        int lastY = y0 - 1;
        int clipBottom = lastY + textBoxHeight - ((textOriginY - textBoxY) << 1) + 2;
        int clipX0 = 0 > cx ? 0 : cx;
        int clipY0 = lastY > cy ? lastY : cy;
        int clipX1 = SCRW < right ? SCRW : right;
        int clipY1 = clipBottom < bottom ? clipBottom : bottom;
        setClip(clipX0, clipY0, clipX1 - clipX0, clipY1 - clipY0);
        while (idx < wordRunsLength) {
            if (wordRuns[idx] >= 0) {
                int rel = wordRuns[idx + 3] - scroll;
                if (rel > (-wordRuns[idx + 5]) && rel <= viewHeight) {
                    int yy = rel + y0;
                    int xx = x0 + wordRuns[idx + 2];
                    short start = wordRuns[idx];
                    drawText(style, pendingText.substring(start, start + wordRuns[idx + 1]),
                            xx, yy, 20);
                } else if (rel >= 0) {
                    break;
                }
                idx += 6;
            } else {
                int code = -wordRuns[idx] - 1;
                if (code < 16383) {
                    style = code == 0 ? style0 : getStyleFlags(code);
                } else {
                    code -= 16383;
                    drawTarget.setColor(code == 0 ? color : 0xFFFFFF);
                }
                idx++;
            }
        }
        for (int row = 0; row < imageRunsLength; row += 4) {
            int rowY = imageRuns[row + 2] - scroll;
            if (rowY >= (-imageRuns[row + 3]) && rowY < viewHeight) {
                int xx = x0 + imageRuns[row + 1];
                short id = imageRuns[row];
                int yy = rowY + y0;
                drawTarget.setColor(0);
                if (id == 1) {
                    drawSprite(138, xx, yy, 20, 0);
                } else if (id == 2) {
                    drawSprite(109, xx, yy, 20, 0);
                } else {
                    drawSprite(0, xx, yy, 20, 0);
                }
            } else if (rowY >= 0) {
                break;
            }
        }
        setClip(cx, cy, cw, ch);
        drawTarget.setColor(color);
    }


    private static void initTextView(int fontStyle, String text, int x, int y, int width,
            int height, int padX, int padY, int flags, boolean save) {
        int innerHeight = height - (padY << 1);
        int innerWidth = width - (padX << 1);
        layoutText(-1, fontStyle, text, innerWidth - 2, innerHeight, save, true);
        viewPageCount = 1;
        for (int i11 = 1; i11 < lineBreakCount; i11++) {
            if (lineBreaks[i11] - lineBreaks[pageIndex] >= viewHeight) {
                pageIndex = i11 - 1;
                viewPageCount++;
            }
        }
        lastPageIndex = pageCount - 1;
        textBoxX = x + padX;
        textBoxY = y + padY;
        textBoxWidth = width - (padX << 1);
        textBoxHeight = height - (padY << 1);
        textOriginX = textBoxX;
        textOriginY = textBoxY;
        int contentH = layoutHeight;
        if (contentH < textBoxHeight) {
            textOriginY += textBoxHeight - contentH >> 1;
        }
        if (flags != 0) {
            if (viewPageCount == 1) {
                int spareHeight = (height - (padY << 1)) - contentH;
                if ((flags & 4) != 0 && (flags & 8) != 0) {
                    textBoxY += spareHeight >> 1;
                    textBoxHeight -= spareHeight;
                } else if ((flags & 4) != 0) {
                    textBoxY = textOriginY = (textBoxY + textBoxHeight) - contentH;
                    textBoxHeight = contentH;
                } else if ((flags & 8) != 0) {
                    textOriginY = textBoxY;
                    textBoxHeight = contentH;
                }
            }
            int spareWidth = (width - (padX << 1)) - maxLineWidth;
            if ((flags & 1) != 0 && (flags & 2) != 0) {
                textBoxX += spareWidth >> 1;
                textBoxWidth -= spareWidth;
            } else if ((flags & 1) != 0) {
                textBoxX += spareWidth >> 1;
                textBoxWidth -= spareWidth >> 1;
            } else if ((flags & 2) != 0) {
                textBoxWidth -= spareWidth >> 1;
            }
        }
        textBoxX -= padX;
        textBoxY -= padY;
        textBoxWidth += padX << 1;
        textBoxHeight += padY << 1;
        textFontStyle = fontStyle;
        pageIndex = 0;
    }


    private static boolean scrollTextPage(int key) {
        if (key == 4 && (textScrollPos & 1023) != 0 && !isScrollAnimating()) {
            startScroll(250, -(textScrollPos - (lineBreaks[pageIndex] << 10)));
            return true;
        }
        if (key == 2) {
            pageIndex++;
            if (pageIndex > lastPageIndex) {
                pageIndex = lastPageIndex;
                return false;
            }
        } else if (key == 4) {
            pageIndex--;
            if (pageIndex < 0) {
                pageIndex = 0;
                return false;
            }
        }
        startScroll(250, (lineBreaks[pageIndex] << 10) - textScrollPos);
        return true;
    }


    private static void panView(int newX, int newY) {
        int dx = newX - textOriginX;
        int dy = newY - textOriginY;
        textOriginX = newX;
        textOriginY = newY;
        textBoxX += dx;
        textBoxY += dy;
    }


    private static void loadAnimationData(int unusedA, int unusedB) {
        try {
            if (spriteFrames == null) {
                spriteFrames = new short[1][];
            }
            if (spriteFrames[0] != null) {
                return;
            }
            spriteFrames[0] = new short[4268];
            openResource(new StringBuffer().append("k").append(0).toString(), 0L);
            for (int i3 = 0; i3 < 4267; i3++) {
                spriteFrames[0][i3] = dataStream.readShort();
            }
            closeResource();
        } catch (Exception e1) {
        }
    }


    private static void setTextScrollMode(int page, boolean save) {
        if (save) {
            savedTextScrollMode = page;
        }
        textScrollMode = page;
    }


    // Draws one frame blended between two key frames; blend is a 16.16 weight of frameB.
    private static void drawAnimationFrame(int animation, int frameA, int frameB, int blend, int x, int y, int layer,
            int mode) {
        if (blend > 32767) {
            int tmp = frameA;
            frameA = frameB;
            frameB = tmp;
            blend = 65536 - blend;
        }
        short[] data = spriteFrames[0];
        int pos = data[1];
        short stride = data[pos++];
        int left = x - (mode != 4 ? data[pos] : data[pos + 2] - data[pos]);
        int top = y - data[pos + 1];
        if (left < SCRW && top < SCRH && left + data[pos + 2] > 0 && top + data[pos + 3] > 0) {
            pos += 4;
            short header;
            while ((header = data[pos++]) != 0) {
                short animatedMask = stride > 1 ? data[pos++] : 0;
                int count = header & 0xff;
                int mask = animatedMask;
                int k = 0;
                while (k < count) {
                    if ((mask & 1) == 0) {
                        short value = data[pos++];
                        keyValues[k + 4] = value;
                        keyValues[k] = value;
                    } else {
                        keyValues[k] = data[pos + frameA];
                        keyValues[k + 4] = data[pos + frameB];
                        pos += stride;
                    }
                    k++;
                    mask >>= 1;
                }
                int colorA = keyValues[2];
                int colorB = keyValues[6];
                // blend two RGB565 colors and expand to RGB888
                drawTarget.setColor(((colorA & 0xf800) * (65536 - blend) + (colorB & 0xf800) * blend >>> 13) * 33 & 0xff0000
                        | ((colorA & 0x7e0) * (65536 - blend) + (colorB & 0x7e0) * blend >>> 17) * 65 & 0xff00
                        | ((colorA & 0x1f) * (65536 - blend) + (colorB & 0x1f) * blend) * 33 >>> 18 & 0xff);
                if ((header & 0x4000) != 16384) {
                    int remap = (header & 0x8000) == 32768 ? 1 : 0;
                    int command = header & 0x3fff;
                    for (int j = 0; j < 4; j++) {
                        int delta = keyValues[j + 4] - keyValues[j];
                        keyValues[j + 4] = keyValues[j];
                        keyValues[j] += delta * blend + 32768 >> 16;
                    }
                    if (remap != 0) {
                        if (command >> 8 == 0) {
                            int spriteCode = keyValues[6];
                            int sprite = spriteCode >> 3;
                            int transform = spriteCode & 7;
                            if (drawnUnit >= 0 && units[drawnUnit].carrying) {
                                if (sprite >= 1104 && sprite <= 1107) {
                                    sprite += 8;
                                }
                                if (sprite >= 1108 && sprite <= 1111) {
                                    sprite += 4;
                                }
                            }
                            keyValues[6] = sprite << 3 | transform;
                        }
                    }
                    int offsetX = keyValues[0];
                    int offsetY = keyValues[1];
                    if (mode == 4) {
                        // mirrored drawing
                        switch (command >> 8) {
                            case 0:
                                if (keyValues[6] != -1) {
                                    int width = getImageWidth(keyValues[6] >> 3);
                                    if ((1 << (keyValues[6] & 7) & 0xca) != 0) {
                                        width = getImageHeight(keyValues[6] >> 3);
                                    }
                                    offsetX = -offsetX - (width & 1);
                                    keyValues[6] ^= (keyValues[6] - 1 & 2) == 0 ? 7 : 4;
                                    break;
                                }
                                continue;
                            case 1:
                                offsetX = -offsetX;
                                break;
                            default:
                                break;
                        }
                        offsetX += spriteFrames[0][3 + spriteFrames[0][1]];
                    }
                    int drawX = offsetX + left;
                    int drawY = offsetY + top;
                    switch (command >> 8) {
                        case 0:
                            if (keyValues[6] != -1) {
                                drawSprite(keyValues[6] >> 3, drawX, drawY, 3, keyValues[6] & 7);
                            }
                            continue;
                        case 1:
                            if (anchorIndex != -1) {
                                anchorPoints[anchorIndex << 1] = drawX;
                                anchorPoints[(anchorIndex << 1) + 1] = drawY;
                            }
                            continue;
                        default:
                            continue;
                    }
                }
            }
        }
    }


    private static int charIndex(int i, char dY) {
        for (int indexCount = 0; indexCount < shortTable[60+(i+1-3)]
                - shortTable[60+(i-3)]; indexCount++) {
            if (shortTable[63+(shortTable[60+(i-3)] + indexCount)] == dY) {
				return indexCount;
			}
        }
		return 0;
    }


    private static void drawBitmapText(int fontIndex, String text, int x, int y) {
        for (int q = 0; q < text.length(); q++) {
            int charIndex = charIndex(fontIndex, text.charAt(q));
            int graphics = shortTable[2049+(shortTable[2046+(fontIndex-3)] + charIndex)];
            if (graphics > 0) {
				drawSprite(graphics - 1, x + byteTable[516+(shortTable[54+(fontIndex-3)] + charIndex)],
						y + byteTable[1032+(shortTable[57+(fontIndex-3)] + charIndex)],
						20, 0);
            }
		   x += byteTable[0+(shortTable[51+(fontIndex-3)] + charIndex)];
        }
    }


    private static int abs(int v) {
        return v < 0 ? -v : v;
    }


    private static int nextPositiveInt() {
        if (random == null) {
            random = new Random();
        }
        return abs(random.nextInt());
    }


    private static int hashInt(int value) {
        return value * 16807 & 0x7FFFFFFF
                ^ (value % 31 * 16807 & 0x7FFFFFFF) >> 8
                ^ (value % 19 * 16807 & 0x7FFFFFFF) >> 16
                ^ (value % 7 * 16807 & 0x7FFFFFFF) >> 24;
    }


    private static int cubicInterpolate(int u, int m, int w, int o, int n) {
        int u2 = (u * u) >> 10;
        int u3 = (u2 * u) >> 10;
        return w + ((((o - m) * u) + (((m * 2) - (w * 5)) + (o * 4) - n) * u2) + ((((w * 3) - m) - (o * 3)) + n) * u3 >> 11);
    }



    private static int approxDistance(int m, int n) {
        if (m < 0) {
            m = -m;
        }
        if (n < 0) {
            n = -n;
        }
        int a, b;
        if (m < n) {
            b = n;
            a = m;
        } else {
            b = m;
            a = n;
        }
        int s = (441 * a) + (1007 * b);
        if (b < (a << 4)) {
            s -= ((b << 5) + (b << 3));
        }
        return (s >> 10);
    }


    private static int lerp(int first, int last, int y, int range) {
        if (y < 0) {
            return first;
        }
        if (y > range) {
            return last;
        }
        return (first * (range - y) + last * y) / range;
    }


    private static int easeLerp(int first, int last, int y, int range, int u) {
        if (y < 0) {
            return first;
        }
        if (y > range) {
            return last;
        }
        int rq = -u << 16;
        int rm = (rq - 65536) / range;
        int rn = 131072 - rq;
        int r = y * (rm * y + rn) >> 16;

        return (first * (range - r) + last * r) / range;
    }


    private static int easeOutLerp(int first, int last, int y, int range, int u) {
        if (y < 0) {
            return first;
        }
        if (y > range) {
            return last;
        }
        int rm = -65536 / range;
        int r = y * (rm * y + 131072) >> 16;

        return (first * (range - r) + last * r) / range;
    }


    private static int isqrt(int n) {
        int last;
        int current;
        int divide;
        divide = (n + 1) >> 1;
        last = 1;
        current = divide;
        while (((current - last) > 1) || ((last - current) > 1)) {
            divide = n / current;              // Perform division
            last = current;
            current = (current + divide) >> 1; // Average
        }

        while ((current * current) > n) {
            current--;
        }

        return current;
    }


    private static int sqrtFixed(int n) {
        int result = 0;
        int bit = 0;
        while (n >= 32768) {
            n >>= 2;
            bit++;
        }
        for (int b = 15; b >= 0; b--) {
            int tryBit = result | (1 << b);
            int product = tryBit * tryBit;
            if (product <= n) {
                result |= tryBit;
            }
        }
        return (result << bit);
    }



    private static int segmentDistance(int hx, int hy, int x1, int y1, int x2, int y2) {
        x1 >>= 5;
        y1 >>= 5;
        x2 >>= 5;
        y2 >>= 5;
        int dx = x2 - x1;
        int dy = y2 - y1;

        int px = hx >> 5;
        int py = hy >> 5;
        int cx = px - x1;
        int cy = py - y1;

        int dot = dx * cx + dy * cy;
        if (dot < 0) {
            closestPointX = x1 << 5;
            closestPointY = y1 << 5;
            return (cx * cx + cy * cy) >> 10;
        }

        int lengthSq = dx * dx + dy * dy;
        if ((dot > lengthSq) || (lengthSq == 0)) {
            int tx = px - x2;
            int ty = py - y2;
            closestPointX = x2 << 5;
            closestPointY = y2 << 5;
            return (tx * tx + ty * ty) >> 10;
        }

        int u = (dot << 5) / lengthSq;

        cx -= (u * dx) >> 5;
        cy -= (u * dy) >> 5;
        closestPointX = (px - cx) << 5;
        closestPointY = (py - cy) << 5;
        return (cx * cx + cy * cy) >> 10;
    }


	// Approximate angle of a vector, 512 units per turn.
	private static int angleOf(int dx, int dy) {
		if (dx == 0) {
			if (dy > 0) {
				return 256;
			}
			return 0;
		}
		int alpha;
		if (dx >= 0) {
			if (dy < 0) {
				alpha = (dx << 7) / (dx - dy);
			} else {
				alpha = ((dx + dy + dy) << 7) / (dx + dy);
			}
		} else {
			if (dy < 0) {
				alpha = (dx << 7) / (dx + dy);
			} else {
				alpha = ((dx - dy - dy) << 7) / (dx - dy);
			}
			alpha = 511 - alpha;
		}

		int step = (alpha & 127) >> 2;
		switch (step >> 3) {
			case 0:
				alpha = alpha - step;
				break;
			case 1:
				alpha = alpha + (step - 16);
				break;
			case 2:
				alpha = alpha + (step - 16);
				break;
			default:
				alpha = alpha - (step - 32);
				break;
		}
		return alpha & 511;
	}


	private static int snapAngle(int facing, int orient, int offsetX, int offsetY) {
		int tAngle = angleOf(offsetX, offsetY);
		int diffDirect = facing - tAngle;
		int diffDirectAbs = (diffDirect) < 0 ? -diffDirect : diffDirect;
		int diffInverse = diffDirect < 0 ? diffDirect + 512 : diffDirect - 512;
		int diffInverseAbs = (diffInverse < 0 ? -diffInverse : diffInverse);
		int deviation = (diffDirectAbs < diffInverseAbs) ? diffDirect : diffInverse;

		// keep the facing at least 96 units away from the target angle
		int dev = (diffDirectAbs < diffInverseAbs) ? diffDirectAbs : diffInverseAbs;
		if (dev < 96) {
			if (deviation > 0) {
				facing = (tAngle + 96) & 0x1FF;
			} else {
				facing = (tAngle - 96 + 512) & 0x1FF;
			}
		}
		return facing;
	}


    private static void drawSparkles(int last, int facing, int y, int angle) {
        drawSprite(last, facing, y, 3, 0);

        int w = getImageWidth(last);
        int h = getImageHeight(last);
        for (int i = 0; i < 20; i++) {
            int cycleLength = 12000 + (hashInt(101 + (i * 715517) + (angle * 2008)) % 8000);
            int stepTime = hashInt(715517 + (i * 101) + (angle * 2008)) % 20000;
            int px = hashInt(123 + (i * 123) + (angle * 2008)) % w - (w >> 1);
            int py = hashInt(231 + (i * 231) + (angle * 2008)) % h - (h >> 1);

            int time = (currentTime + stepTime) % cycleLength;
            if (time < 500) {
                int step = (time * 5) / 500;
                if (step > 1) {
                    step = 2 - (step - 2);
                }
                drawSprite(
                        (last == 76 ? 119 : 116) + step,
                        facing + px,
                        y + py,
                        3,
                        0);
            }
        }
    }


    static private void fillGradientRows(int rgb1, int rgb2, int yMin, int y1, int yMax, int y2) {
        if (y1 == y2) {
            return;
        }
        int r1 = (rgb1 & 0x00FF0000);
        int g1 = (rgb1 & 0x0000FF00) << 8;
        int b1 = (rgb1 & 0x000000FF) << 16;
        int r2 = (rgb2 & 0x00FF0000);
        int g2 = (rgb2 & 0x0000FF00) << 8;
        int b2 = (rgb2 & 0x000000FF) << 16;
        int range = y2 - y1;
        int dr = (r2 - r1) / range;
        int dg = (g2 - g1) / range;
        int db = (b2 - b1) / range;
        int r = r1;
        int g = g1;
        int b = b1;
        for (int y = y1; y < y2; y++) {
            if (y >= 0 && y < SCRH) {
				drawTarget.setColor(b >> 16 | g >> 8 & 0xff00 | r & 0xff0000);

				int ini, fin;
				ini = 0;
				fin = SCRW;
				if (fin < ini) {int tmp = ini; ini = fin; fin = tmp;}
	            drawTarget.fillRect(ini, y, fin-ini, 1);
            }
            r += dr;
            g += dg;
            b += db;
        }
    }


    // Slides each letter from (x, y) towards (x2, y2), one letter after another.
    private static void drawSlidingText(int font, int x, int y, int x2, int y2, String s, int count, int align) {
        int len = s.length();
		if ((align & 4) == 0) {
			int textWidth = measureText(3, s);
			if ((align & 1) != 0) {
				x -= textWidth >> 1;
				x2 -= textWidth >> 1;
			} else if ((align & 8) != 0) {
				x -= textWidth;
				x2 -= textWidth;
			}
		}
		if ((align & 2) != 0) {
			int textHeight = getFontHeight(3);
			y += (textHeight >> 1);
			y2 += (textHeight >> 1);
			align = align & ~2 | 0x20;
		}
		int anchor = 4 | align & 0x30;

		int sth, sth2;
		sth = x;
		sth2 = x2;
		if ((count) >= 1024 + (len << 7)) {
			drawText(3, s, x2, y2, anchor);
			return;
		}
		// each letter starts 128 ticks after the previous one
		for (int i = 0; i < len; i++) {
			int t = measureText(3, s.substring(0, i));

			int print = easeLerp(sth + t, sth2 + t, count - (i << 7), 1024, 1);
			int y3 = easeLerp(y, y2, count - (i << 7), 1024, 1);

			drawText(3, s.substring(i, i + 1), print, y3, anchor);
		}
	}


	private static void drawFrame(int x,int y,int x2,int y2) {
		setClip(x+BORDER_GAP,y,x2-x-2*BORDER_GAP,y2-y);
		for(int xx=x+BORDER_GAP;xx<x2-BORDER_GAP;xx+=2*BORDER_GAP){
			drawSprite(IMG_BORDER_U,xx,y,20,0);
			drawSprite(IMG_BORDER_U,xx,y2,36,0);
		}

		setClip(x,y+BORDER_GAP,x2-x,y2-y-2*BORDER_GAP);
		for(int yy=y+BORDER_GAP;yy<y2-BORDER_GAP;yy+=2*BORDER_GAP){
			drawSprite(IMG_BORDER_L,x,yy,20,0);
			drawSprite(IMG_BORDER_L,x2,yy,24,0);
		}
		
		setClip(x,y,x2-x,y2-y);
		drawSprite(IMG_BORDER_UL,x,y,20,0); 
		drawSprite(IMG_BORDER_UR,x2,y,24,0); 
		drawSprite(IMG_BORDER_DL,x,y2,36,0);
		drawSprite(IMG_BORDER_DR,x2,y2,40,0);
		setClip(0,0,SCRW,SCRH);
	}


    private static void drawBorderBox(int x1, int y1, int x2, int y2) {
        if (x1 > x2) {
         int tmp = x1;
			x1 = x2;
			x2 = tmp;
		}
        if (y1 > y2) {
        int tmp = y1;
			y1 = y2;
			y2 = tmp;
		}

        x1 -= 2;
        y1 -= 2;
        x2 += 2;
        y2 += 2;
        for (int x = x1 + 10; x < x2 - 10; x += 8) {
            drawSprite(IMG_WINDOW_EDGE, x, y1, 20, 2);
            drawSprite(IMG_WINDOW_EDGE, x, y2, 36, 0);
        }
        for (int y = y1 + 10; y < y2 - 10; y += 8) {
            drawSprite(IMG_WINDOW_EDGE, x1, y, 20, 1);
            drawSprite(IMG_WINDOW_EDGE, x2, y, 24, 3);
        }
        int dx = ((x2 - x1) >> 1) - 10;
        int dy = ((y2 - y1) >> 1) - 10;
        if (dx > 0) {
            drawSprite(IMG_WINDOW_MID, (x2 + x1) >> 1, y1, 17, 2);
            drawSprite(IMG_WINDOW_MID, (x2 + x1) >> 1, y2, 33, 0);
            for (int dxx = (x2 + x1) >> 1, xx = 16; xx < dx; xx += 16) {
                drawSprite(IMG_WINDOW_MID, dxx + xx, y1, 20, 2);
                drawSprite(IMG_WINDOW_MID, dxx + xx, y2, 36, 0);
                drawSprite(IMG_WINDOW_MID, dxx - xx, y1, 24, 2);
                drawSprite(IMG_WINDOW_MID, dxx - xx, y2, 40, 0);
            }
        }
        if (dy > 0) {
            drawSprite(IMG_WINDOW_MID, x1, (y2 + y1) >> 1, 6, 1);
            drawSprite(IMG_WINDOW_MID, x2, (y2 + y1) >> 1, 10, 3);
            for (int dyy = (y1 + y2) >> 1, yy = 16; yy < dy; yy += 16) {
                drawSprite(IMG_WINDOW_MID, x1, dyy + yy, 20, 1);
                drawSprite(IMG_WINDOW_MID, x1, dyy - yy, 36, 1);
                drawSprite(IMG_WINDOW_MID, x2, dyy + yy, 24, 3);
                drawSprite(IMG_WINDOW_MID, x2, dyy - yy, 40, 3);
            }
        }

        drawSprite(IMG_WINDOW_CORNER, x2, y2, 40, 0);
        drawSprite(IMG_WINDOW_CORNER, x2, y1, 24, 3);	
        drawSprite(IMG_WINDOW_CORNER, x1, y1, 20, 2);
        drawSprite(IMG_WINDOW_CORNER, x1, y2, 36, 1);
	}


    // Draws one parallax layer; parallaxData holds, per island, a depth followed by four values per layer.
    private static void drawParallaxLayer(int which, int set) {
        int base = set * ((parallaxLayerCount << 2) + 1);
        int topY = parallaxData[base];

        int posX = 1 + (which << 2) + base;
        int trackImg = parallaxData[posX];
        int bottom = parallaxData[posX + 1];
        int col = parallaxData[posX + 2];
        boolean wrap = (parallaxData[posX + 3] != 0);

        int w = getImageWidth(trackImg);
        int h = getImageHeight(trackImg);

        int horizon = -cameraY * TS / tileHeight + HALFH;
        int y = SCRH + (horizon - SCRH) * -topY / (bottom - topY);
        if (horizon < SCRH && y < horizon) {
            y = horizon;
        }
        int x;
        if (wrap) {
            for (x = (cameraX * TS / tileWidth + HALFW) * -topY / (bottom - topY) % w; x < SCRW; x += w) {
                drawSprite(trackImg, x, y, 36, 0);
            }
        } else {
            x = (((gridCols * tileWidth >> 1) + cameraX) * TS / tileWidth + HALFW) * -topY / (bottom - topY) + 44 + 22;
            drawSprite(trackImg, x, y, 33, 0);
        }

        if (col >= 0) {
            if (y - h > 0) {
                drawTarget.setColor(col);
                drawTarget.fillRect(0, 0, SCRW, y - h);
                if (!wrap) {
                    h = getImageWidth(trackImg) >> 1;
                    drawTarget.fillRect(0, 0, x - h, SCRH);
                    drawTarget.fillRect(x + h, 0, SCRW - x - h, SCRH);
                }
            }
        }
    }

	
    private static void drawThickLine(int x1, int y1, int x2, int y2, int thick, boolean flag) {
        int white = 0xffffff;
        if (abs(y1 - y2) > abs(x1 - x2)) {
            // vertical, repeat horizontally
            for (int i = 0; i < thick; i++) {
                drawTarget.drawLine(x1 + i, y1, x2 + i, y2);
                drawTarget.drawLine(x1 - i, y1, x2 - i, y2);
            }
            drawTarget.drawLine(x1, y1, x2, y2);
            if (flag) {
                drawTarget.setColor(white);
                drawTarget.drawLine(x1 + thick, y1, x2 + thick, y2);
                drawTarget.drawLine(x1 - thick, y1, x2 - thick, y2);
            }
        } else {
            // horizontal, repeat vertically
            for (int i = 0; i < thick; i++) {
                drawTarget.drawLine(x1, y1 + i, x2, y2 + i);
                drawTarget.drawLine(x1, y1 - i, x2, y2 - i);
            }
            drawTarget.drawLine(x1, y1, x2, y2);
            if (flag) {
                drawTarget.setColor(white);
                drawTarget.drawLine(x1, y1 + thick, x2, y2 + thick);
                drawTarget.drawLine(x1, y1 - thick, x2, y2 - thick);
            }
        }
    }


    private static void setCurtainsShown(boolean flag) {
        if (menuCurtainsShown != flag) {
            menuCurtainsShown = flag;
            menuCurtainTime = currentTime;
        }
    }


   private static void drawCurtains() {
      int delta = currentTime - menuCurtainTime;
      if (stringsLoaded) {
         int h = 0;
         if (menuCurtainsShown) {
            h = easeLerp(-30, 0, delta, 600, 0);
         } else {
            if (delta > 600) {
               return;
            }

            h = easeLerp(0, -30, delta, 600, 0);
         }

         setClip(0, 0, HALFW, SCRH);

         int y;
         for (y = 64; y < 88; y += 29) {
            drawSprite(140, 64, h, 20, 0);
            drawSprite(140, 64, SCRH - h, 36, 5);
         }

         setClip(HALFW, 0, HALFW, SCRH);

         for (y = 64; y < 88; y += 29) {
            drawSprite(140, 112, h, 24, 4);
            drawSprite(140, 112, SCRH - h, 40, 2);
         }

         setClip(0, 0, SCRW, SCRH);
         drawSprite(141, 0, h, 20, 0);
         drawSprite(141, SCRW, h, 24, 4);
         drawSprite(141, 0, SCRH - h, 36, 5);
         drawSprite(141, SCRW, SCRH - h, 40, 2);
         drawSprite(142, 0, h, 20, 0);
         drawSprite(142, SCRW, h, 24, 4);
      }

   }


   private static void drawLoading() {
      if (!levelLoaded) {
         fillGradientRows(1748734, 13106175, 0, 0, SCRW, SCRH);
         int tmp = backdropShiftY;
         backdropShiftY = 1536;
         if (stringsLoaded) {
            updateClouds(2, 4000);
         }

         backdropShiftY = tmp;
      } else {
         drawBackdrop(0, 0, SCRW, SCRH);
      }

      String s = "";
      int font = 1024;
      int x = 0;
      if (stringsLoaded) {
         s = strings[19];
         font = 3;
         x = HALFW - measureText(3, s) / 2;
      } else {
         x = HALFW - measureText(1024, "...") / 2;
      }

      for(int i = 0; i < loadingDots; ++i) {
         s = s + ".";
      }

      graphics.setColor(16777215);
      textColor = 0;
      drawText(font, s, x, HALFH, 36);
   }


   private static void drawBackdrop(int x, int y, int w, int h) {
      int dx = 176 - w % 176 / 2;
      dx = -dx;
      if (w / 176 % 2 == 0) {
         dx += 88;
      }

      int dy = 213 - h % 213 / 2;
      dy = -dy;
      if (h / 213 % 2 == 0) {
         dy += 106;
      }

      for(int by = dy; by < y + h; by += 213) {
         for(int bx = dx; bx < x + w; bx += 176) {
            drawSprite(70, bx, by, 20, 0);
         }
      }

   }


   private static void drawMeter(int x, int y, int value) {
      int len = value / 8;

      int i;
      for(i = 0; i < len; ++i) {
         drawSprite(6, x + (i << 2), y, 20, 0);
      }

      for(i = len; i < 8; ++i) {
         drawSprite(5, x + (i << 2), y, 20, 0);
      }

   }


   private static void drawMenuTitles() {
      drawCurrentTitle();
      if (menuStack[menuTop] == 10) {
         int y = panelTextY + (panelTextHeight >> 4);
         if (!confirmOpen) {
            if (textBoxY + textBoxHeight < panelY + 9) {
               paintText(textFontStyle, textOriginX, textOriginY, textScrollPos >> 10);
            }

            drawText(3, strings[messageTitleId], panelTextX + (panelTextWidth >> 1), y, 17);
         }
      }

   }


   private static void drawMenuLandscape() {
      int elapsed = currentTime - cameraTime;
      drawLandscape(193, elapsed);
      if (!boxesLoaded) {
         return;
      }

      carouselY = easeLerp(carouselFromY, 593, elapsed, 1000, 0);
      carouselX = easeLerp(carouselFromX, 0, elapsed, 1000, 0);
      carouselZ = easeLerp(carouselFromZ, 0, elapsed, 1000, 0);
      carouselHeight = easeLerp(carouselFromHeight, 38, elapsed, 1000, 0);
      carouselRadius = easeLerp(carouselFromRadius, 107, elapsed, 1000, 0);
      backdropShiftY = easeLerp(backdropShiftFrom, 1536, elapsed, 1000, 0);
      int tilt = 256 + carouselAngle;
      updateClouds(3, frameDelta);
      updateClouds(2, frameDelta);
      drawIslandIcons(2, false, tilt);
      drawIslandIcons(1, false, tilt);
      drawIslandIcons(0, false, tilt);
      updateClouds(1, frameDelta);
      updateClouds(0, frameDelta);
   }


   private static void drawScene() {
      int mode = menuStack[menuTop];
      if (menuType == 2 && mode != 7) {
         if (messageVisible) {
            drawMessage();
         }

      } else {
         if (mode == 10) {
            drawMenuFrame();
         } else if (mode == 14) {
            drawWorld();
            drawPauseWindow();
         } else if (mode == 0 || mode == 7) {
            int elapsed = currentTime - cameraTime;
            if (!boxesLoaded) {
               fillGradientRows(1748734, 13106175, 0, 0, SCRW, SCRH);
            } else {
               drawLandscape(96, elapsed);
               carouselY = easeLerp(carouselFromY, -60, elapsed, 1000, 0);
               carouselX = easeLerp(carouselFromX, 0, elapsed, 1000, 0);
               carouselZ = easeLerp(carouselFromZ, 0, elapsed, 1000, 0);
               carouselHeight = easeLerp(carouselFromHeight, 77, elapsed, 1000, 0);
               carouselRadius = easeLerp(carouselFromRadius, clampWidth(140, 77), elapsed, 1000, 0);
               backdropShiftY = easeLerp(backdropShiftFrom, 1024, elapsed, 1000, 0);
               int tilt = 256 + carouselAngle;
               updateClouds(3, frameDelta);
               updateClouds(2, frameDelta);
               drawIslandIcons(2, false, tilt);
               drawIslandIcons(1, false, tilt);
               drawIslandIcons(0, false, tilt);
               updateClouds(1, frameDelta);
               updateClouds(0, frameDelta);
               if (prevOpenedMenu == 12 && elapsed < 500) {
                  drawSlider(easeLerp(0, 60, elapsed, 500, 0));
               }
            }
         } else if (mode != 8 && mode != 9) {
            if (levelLoaded) {
               drawBackdrop(0, 0, SCRW, SCRH);
            } else {
               drawMenuLandscape();
            }
         } else {
            updateResultScreen();
         }

         if (!confirmOpen && (menuType == 0 || menuType == 5)) {
            if (redraw) {
               selTopTo = cursorY - 2;
               selBottomTo = cursorY + (getFontHeight(3) + 4) + 2;
               selBottomFrom = selTopFrom = selTopTo + selBottomTo >> 1;
               selAnimStart = currentTime;
               selItem = rowItems[cursor];
               redraw = false;
               selHalfWidthTo = selectionWidth() >> 1;
               selHalfWidthFrom = 0;
            }

            // The highlight bar slides and resizes towards the selected item.
            int top = easeLerp(selTopFrom, selTopTo, currentTime - selAnimStart, 150, 1);
            int bottom = easeLerp(selBottomFrom, selBottomTo, currentTime - selAnimStart, 150, 1);
            int halfWidth = easeLerp(selHalfWidthFrom, selHalfWidthTo, currentTime - selAnimStart, 150, 3);
            int n = rowItems[cursor];
            if (n != selItem) {
               selAnimStart = currentTime;
               selItem = n;
               selTopFrom = top;
               selBottomFrom = bottom;
               selTopTo = cursorY - 2;
               selBottomTo = cursorY + (getFontHeight(3) + 4) + 2;
               selHalfWidthFrom = halfWidth;
               selHalfWidthTo = selectionWidth() >> 1;
               cursorMoved = true;
            }

            graphics.setColor(4663322);
            graphics.fillRect(HALFW - halfWidth, top, halfWidth << 1, bottom - top + 1);
            drawBorderBox(HALFW - halfWidth, top, halfWidth + HALFW, bottom);
         }

         if (messageVisible && menuStack[menuTop] != 2) {
            drawMessage();
         }

         if (mode != 8 && mode != 9) {
            drawCurtains();
         }
      }
   }


   private static int menuContentTop() {
      int mode = menuStack[menuTop];
      if (confirmOpen) {
         return 6;
      } else {
         switch(mode) {
         case 0:
         case 7:
            return 56;
         case 1:
         case 3:
         case 4:
         case 5:
         case 6:
         case 11:
         default:
            return 17 + getFontHeight(3);
         case 2:
            int y = HALFH - ((getFontHeight(3) + 4) * 5 >> 1);
            if (y > 22) {
               return y;
            }

            return 22;
         case 8:
         case 9:
            int h = 150;
            if (h + (getFontHeight(3) + 4 << 1) > 219 - getFontHeight(3)) {
               h -= 20;
            }

            return h;
         case 10:
            if (textBoxY + textBoxHeight < panelY + 9) {
               return panelY;
            }

            return textBoxY;
         case 14:
            return HALFH - (getFontHeight(3) + 4 << 2 >> 1) + (getFontHeight(3) + 4 >> 2);
         }
      }
   }


   private static int selectionWidth() {
      int i = rowItems[cursor] << 2;
      short type = shortTable[1942 + (i + 1)];
      StringBuffer sb = new StringBuffer();
      sb.append(strings[shortTable[1942 + (i + 3)]]);
      int h = 0;
      if (shortTable[i + 1942] == 4) {
         sb.append(" : ");
         sb.append(saveData[type] != 0 ? strings[10] : strings[11]);
         h = measureText(3, sb.toString());
      } else if (shortTable[i + 1942] == 5) {
         sb.append(" : ");
         h = measureText(3, sb.toString()) + 32 + 2 + 2;
         int side = getFontHeight(3) >> 1;
         if ((side & 1) == 0) {
            ++side;
         }

         h += side * 2;
      } else {
         h = measureText(3, sb.toString());
      }

      return h + 22;
   }


   private static void updateIntroClouds(int layer, int dx, int dy) {
      int e = currentTime - introStart;

      for(int i = 0; i < 8; ++i) {
         // Each actor is hashed to one of three parallax layers.
         int t = (introCloudSeed[i] + 1241) * (i + 3321);
         t = hashInt(t);
         t %= 3;
         if (t == layer) {
            if (t == 0) {
               introCloudY[i] -= 6 * (frameDelta + 64) * dy >> 4;
               introCloudX[i] -= 6 * (frameDelta + 64) * dx >> 4;
            } else if (t == 1) {
               introCloudY[i] -= 3 * (frameDelta + 64) * dy >> 4;
               introCloudX[i] -= 3 * (frameDelta + 64) * dx >> 4;
            } else if (t == 2) {
               introCloudY[i] -= (frameDelta + 64) * dy >> 4;
               introCloudX[i] -= (frameDelta + 64) * dx >> 4;
            }

            if (e > 16000) {
               int s = e - 16000;
               if (s > 1024) {
                  s = 1024;
               }

               introCloudY[i] -= s * (frameDelta + 64) * 6 * dy >> 14;
            }

            if (introCloudX[i] < -51200 && e < 16000) {
               introCloudX[i] = 282624;

               do {
                  introCloudY[i] = nextPositiveInt() % 262 - 21 << 10;
               } while((introCloudY[i] >> 10) - 42 < heroY >> 10);

               ++introCloudSeed[i];
            }

            if (introCloudY[i] < -51200 && e < 16000) {
               introCloudX[i] = nextPositiveInt() % 276 - 50 << 10;
               introCloudY[i] = 268288;
               ++introCloudSeed[i];
            }

            drawSprite(t + 43, introCloudX[i] >> 10, introCloudY[i] >> 10, 3, 0);
         }
      }

   }


   private static void playIntro() {
      if (saveData[26] != 0) {
         return;
      }
      int duration = currentTime - introStart;
      drawLandscape(330, duration);
      int dx = 32;
      int dy = 0;
      if (duration > 7000 && duration < 20000) {
         dx = lerp(32, 0, duration - 7000, 2500);
         dy = lerp(0, 128, duration - 7000, 1500);
      } else if (duration <= 20000) {
         dx = 32;
         dy = 0;
      } else {
         dy = lerp(128, 0, duration - 20000, 3000);
      }

      updateIntroClouds(2, dx, dy);
      int fx = sineTable[currentTime >> 2 & 511] >> 12;
      int fy = sineTable[currentTime >> 1 & 511] >> 12;
      int jitter;
      if (duration > 9000) {
         if (duration - 9000 < 1000) {
            jitter = -(duration - 7000 < 1000 ? (1000 - (duration - 7000)) * sineTable[300 * (duration - 7000) >> 8 & 511] : 0) >> 20;
            fy += jitter;
         }
      } else if (duration > 4000) {
         jitter = lerp(0, 1024, duration - 4000, 3000);
         fx += jitter * sineTable[currentTime * 3 + 128 & 511] >> 22;
         fy += jitter * sineTable[(currentTime << 1) + 96 & 511] + sineTable[currentTime * 3 & 511] >> 22;
      }

      if (duration < 7000) {
         if (heroX >= 90112) {
            heroX = 90112;
         } else {
            heroX += 3 * frameDelta << 4;
         }

         heroY = 75093;
      } else {
         heroX += (32 - dx) * frameDelta << 1;
         heroY -= dy * frameDelta;
      }

      int px;
      if (duration > nextDropTime) {
         if (dropCount < 23) {
            dropX[dropCount] = heroX;
            dropY[dropCount] = heroY;
            dropTime[dropCount] = currentTime;
            ++dropCount;
         }

         nextDropTime += 350;
      }

      px = (heroX >> 10) + fx;
      int py = (heroY >> 10) + fy;
      if (duration > 20000) {
         carouselY = lerp(carouselFromY, -60, duration - 20000, 5000);
         carouselX = lerp(carouselFromX, 0, duration - 20000, 5000);
         carouselZ = lerp(carouselFromZ, 0, duration - 20000, 5000);
         carouselHeight = lerp(carouselFromHeight, 77, duration - 20000, 5000);
         carouselRadius = lerp(carouselFromRadius, 140, duration - 20000, 5000);
         backdropShiftY = lerp(backdropShiftFrom, 1024, duration - 20000, 5000);
         int tilt = 256 + carouselAngle;
         drawLandscape(96, (duration - 20000) / 6);
         updateClouds(3, frameDelta);
         updateClouds(2, frameDelta);
         drawIslandIcons(2, false, tilt);
         drawIslandIcons(1, false, tilt);
         drawIslandIcons(0, false, tilt);
         updateClouds(1, frameDelta);
         updateClouds(0, frameDelta);
      }

      // Particles advance in fixed 33 ms steps.
      for(tickAccumulator += frameDelta; tickAccumulator >= 33; tickAccumulator -= 33) {
         if (duration < 12000) {
            spawnEffectFromScreen(11, px + 15, py - 13);
         }

         if (duration > 4500 && duration < 9000 && nextPositiveInt() % 16 == 0) {
            spawnEffectFromScreen(10, px + 15, py - 13);
            vibrate(100);
         }

         updateParticles();

         for(int i = 0; i < particleCount; ++i) {
            if (!particles[i].screenFixed) {
               particles[i].x -= dx << 6;
               particles[i].y += dy << 3;
            }
         }
      }

      updateIntroClouds(1, dx, dy);
      int ty;
      if (duration > 19000) {
         ty = easeLerp(269, HALFH, duration - 19000, 2500, 0);
         if (duration > 25000) {
            ty = easeLerp(-49, HALFH, 2500 - (duration - 25000), 2500, 0);
         }

         drawSprite(563, HALFW, ty + (sineTable[currentTime >> 2 & 511] >> 11), 3, 0);
      }

      if (duration > 10000 && duration < 15000) {
         ty = lerp(236, -16, duration - 10000, 4000);
         drawSprite(571, HALFW, ty, 3, 0);
      }

      if (duration > 14000 && duration < 19000) {
         ty = lerp(270, -50, duration - 14000, 4000);
         drawSprite(572, HALFW, ty, 3, 0);
      }

      if (duration < 12000) {
         setClip(0, py, SCRW, SCRH - py);
      }

      int lift = dy;
      int drift = dx;

      for(int i = 0; i < dropCount; ++i) {
         int age = currentTime - dropTime[i];
         if (age < 2000) {
            int capRows = dropY[i] >> 10;
            int capColumn = dropX[i] >> 10;
            drawSprite(567, capColumn, capRows, 3, 0);
            int s = age;
            if (age > 1024) {
               s = 1024;
            }

            dropY[i] += s * (128 - lift + hashInt(i + 200) % 1024) * frameDelta >> 11;
            dropX[i] -= drift * frameDelta << 2;
         } else {
            age -= 2000;
            int capRows = dropY[i] >> 10;
            int capColumn = dropX[i] >> 10;
            dropX[i] -= drift * frameDelta << 1;
            int q = 128 + (48 * sineTable[age >> 3 & 511] >> 14);
            int swing = 13 * sineTable[q + 128 & 511];
            int dirX = swing >> 14;
            int dirY = 13 * sineTable[q & 511] >> 14;
            int dir = 567;
            if (swing < -26624) {
               dir = 566;
            }

            if (swing > 26624) {
               dir = 568;
            }

            dirY -= 13;
            drawSprite(dir, capColumn + dirX, capRows + dirY, 3, 0);
            int midY = dirY - 6;
            if (age > 400) {
               drawSprite(570, capColumn + dirX, capRows + midY, 33, 0);
            } else {
               setClip(0, 0, SCRW, capRows + dirY);
               int xOffset = easeLerp(38, 0, age, 400, 2);
               drawSprite(xOffset < 360 ? 569 : 570, capColumn + dirX, capRows + midY + xOffset, 33, 0);
               setClip(0, 0, SCRW, SCRH);
            }

            if (age < 2000) {
               dropY[i] -= (2000 - age) * frameDelta >> 2;
            } else {
               dropY[i] += frameDelta * (hashInt(i + 900) % 256) >> 3;
            }
         }
      }

      setClip(0, 0, SCRW, SCRH);
      if (duration < 12000) {
         drawSprite(564 + (currentTime / 100 & 1), px, py, 3, 0);
      }

      drawParticles();
      if (duration > 28000) {
         instance.keyPressed(shortTable[35] - 50);
      }

      updateIntroClouds(0, dx, dy);
   }


   private static void computeUnlocks() {
      if (unlocksComputed) {
         return;
      }

      unlocksComputed = true;
      islandUnlocked = new boolean[5];
      completedLevelCount = 0;

      int i;
      for(i = 0; i < 45; ++i) {
         if (levels[i].completed) {
            ++completedLevelCount;
         }
      }

      islandUnlocked[0] = true;

      for(i = 1; i < 5; ++i) {
         int numer = 0;

         for(int j = 0; j < 9; ++j) {
            if (levels[i * 9 + j].bestCollected >= levels[i * 9 + j].requiredCollected) {
               ++numer;
            }
         }

         islandUnlocked[i] = numer >= 3;
      }

      if (completedLevelCount < 36) {
         islandUnlocked[4] = false;
      } else {
         islandUnlocked[4] = true;
      }

   }


   private static void drawLabel(int mode, int s, boolean reverse) {
      if (mode == 0 && boxesLoaded) {
         s = reverse ? 1024 - s : s;
         drawSprite(0, HALFW, easeLerp(-56, 1, s, 1024, 1), 17, 0);
      } else {
         String name;
         int finalY;
         if (mode == 12) {
            s *= 3;
            s >>= 1;
            if (!reverse) {
               drawSlidingText(3, HALFW, -5, HALFW, 27, strings[70], s, 33);
            } else {
               drawText(3, strings[70], HALFW, easeLerp(-5, 27, 1024 - s, 1024, 1), 33);
            }
         } else {
            name = "";
            finalY = 27;
            if (mode == 13) {
               name = strings[71];
            } else if (mode == 2) {
               finalY = 22;
               name = strings[17];
            } else if (mode != 8 && mode != 9) {
               if (mode == 1) {
                  finalY = 22;
                  name = strings[12];
               } else if (mode == 3) {
                  finalY = 22;
                  name = strings[202];
               } else if (mode == 4) {
                  finalY = 22;
                  name = strings[105];
               } else if (mode == 14) {
                  finalY = 22;
                  name = strings[17];
               } else if (mode == 11) {
                  finalY = 22;
                  name = strings[73];
               }
            } else {
               finalY += 8;
               name = strings[82];
            }

            s *= 3;
            s >>= 1;
            graphics.setColor(16777215);
            textColor = 0;
            if (finalY - 28 < 0) {
               finalY = 28;
            }

            if (reverse) {
               drawText(3, name, HALFW, easeLerp(-5, finalY, 1024 - s, 1024, 1), 33);
            } else {
               drawSlidingText(3, HALFW, -5, HALFW, finalY, name, s, 33);
            }

         }
      }
   }


   private static void drawTitleTransition(int mode) {
      if (!confirmOpen) {
         int elapsedTime = currentTime - menuOpenTime;
         if (prevOpenedMenu != mode && (!levelLoaded || mode == 12 || prevOpenedMenu != 0 && prevOpenedMenu != 13)) {
            drawLabel(prevOpenedMenu, elapsedTime * 3, true);
         }

         drawLabel(mode, elapsedTime * 3 - 750, false);
      }
   }


   private static void drawCurrentTitle() {
      drawTitleTransition(menuStack[menuTop]);
   }


	private static void setMenuMode(int mode) {
		if (mode != menuMode) {
			if (mode == 4) {
				startFinalUnlock();
			}
			if (mode == 5) {
				triggerSound(51, 130, 1);
			}
			if (mode == 6) {
				lastVibrateTime = currentTime;
			}
			if (mode == 0) {
				carouselTurnDuration = 400;
				if (menuMode == 2) {
					spawnEffectFromScreen(2, islandIconX(unlockingIsland),
							islandIconY(unlockingIsland) - 11);
				}
				if (menuMode == 2) {
				}
			} else {
				carouselTurnDuration = 1000;
			}
			if (mode == 1) {
				stopSoundIfCurrent(8);
				stopSoundIfCurrent(19);
				clearSoundQueue();
				queueSound(9, 2500, false, 131);
			}
			if (mode == 6) {
				for (int i = 0; i < 25; i++) {
					scheduleScreenEffect(16,
							islandIconX(4),
							islandIconY(4) + 10, 100,
							1, nextPositiveInt() % 4000);
				}
			}
			if (mode == 2) {
				saveData[5
						+ unlockingIsland
						- 1] = 1;
				saveOptions();
				triggerSound(46, 130, 1);
			}
			menuMode = mode;
			modeStartTime = currentTime;
		}
	}


	private static void initIslandMap() {
		levelEndTime = 0;
		resetTileGrid();
		menuMode = -1;
		setMenuMode(0);
		leftHeld = false;
		rightHeld = false;
		wasMoving = false;
		completedLevelCount = 0;
		for (int i = 0; i < 45; i++) {
			if (levels[i].completed) {
				completedLevelCount++;
			}
		}
		levelCompletion = new int[5];
		islandUnlocked[0] = true;
		unlockingIsland = -1;
		for (int i = 0; i < 5; i++) {
			levelCompletion[i] = 0;
			for (int j = 0; j < 9; j++) {
				if (levels[i * 9 + j].bestCollected >= levels[i * 9 + j].requiredCollected) {
					levelCompletion[i]++;
				}
			}
			if (i > 0 && i != 4) {
				boolean alreadySeen = saveData[i + 5
						- 1] == 0;
				islandUnlocked[i] = levelCompletion[i
						- 1] >= 3;
				if (islandUnlocked[i] && alreadySeen) {
					setMenuMode(3);
					unlockingIsland = i;
				}
			}
		}
		if (completedLevelCount < 36) {
			islandUnlocked[4] = false;
		} else {
			islandUnlocked[4] = true;
			if (saveData[8] == 0) {
				setMenuMode(4);
				saveData[8] = 1;
				saveOptions();
			}
		}
		selectedIsland = -1;
		setTargetStage(islandIndex % 5);
		carouselTurnElapsed = carouselTurnDuration;
		carouselFromAngle = carouselAngle;
		carouselTurnStart = 0;
		baseTick = currentTime;
		carouselFromX = carouselX;
		carouselFromY = carouselY;
		carouselFromZ = carouselZ;
		carouselFromRadius = carouselRadius;
		carouselFromHeight = carouselHeight;
		horizonFromY = horizonY;
		backdropShiftFrom = backdropShiftY;
	}


	private static void drawLandscape(int animTimer,
			int dy) {
		int worldY = easeLerp(horizonFromY, animTimer, dy,
				1000, 0);
		horizonY = worldY;
		int m = worldY;
		int n = worldY
				+ (shakeAmount > 0 ? shakeAmount
						* (220 * sineTable[currentTime << 3 & 0x1FF] >> 14)
						>> 17 : 0);
		fillGradientRows(0x3FCEFF, 30426, 0, n, SCRW, SCRH);
		int i = 0;
		for (int y = n + 16; y < SCRH; y += 13) {
			int yi = ++i;
			int numStars = 50 + yi * 5;
			if (numStars > 100) {
				numStars = 100;
			}
			for (int j = 0; j < numStars; j++) {
				int duration = 12000 + hashInt(101 + j * 715517 + yi
						* 2221) % 8000;
				int offset = hashInt(715517 + j * 101 + yi * 2221)
						% 20000;
				int x = hashInt(123 + j * 123 + yi * 2221) % SCRW;
				int size = 13 * (hashInt(231 + j * 231 + yi
						* 2221) & 0x3FF) >> 10;
				int live = n + 32 + 41 - 3;
				int startX;
				// rows further from the horizon scroll faster
				if ((startX = live - (y + size)) > 0) {
					startX = startX * 5 / 2 * 3 / 4;
				} else {
					startX = startX * 13 / 10;
				}
				x += lastCenter * startX / 100;
				if (x < 0) {
					x -= (x / SCRW - 1) * SCRW;
				} else {
					x = x % SCRW;
				}
				int vl;
				boolean skipStars = yi < 10 ? true
						: (hashInt(j * 100 + yi * 8000) & 1) == 0;
				if ((vl = (currentTime + offset) % duration) < 500) {
					int flapIndex = 0;
					if ((flapIndex = vl * 5 / 500) > 1) {
						flapIndex = 2
								- (flapIndex - 2);
					}
					if (skipStars && (flapIndex = vl * 3 / 500) == 2) {
						flapIndex = 0;
					}
					drawSprite(122 + flapIndex, x, y + size, 3,
							0);
				}
			}
		}
		int startR;
		if ((startR = n - 165) > 0) {
			drawTarget.setColor(1748734);
			drawTarget.fillRect(0, 0, SCRW, startR);
		}
		fillGradientRows(1748734, 13106175, 0, startR, SCRW, n);
		drawSprite(65, HALFW, n, 17, 0);
	}


	private static void setMessageState(int state) {
		if (state != messageCursor) {
			messageCursor = state;
			if (state == 3) {
				int i = pendingMenu = messageSource;
				pauseGame(false);
				if (messageSource == 10) {
					queueSound(27, 1000, false, 130);
				}
			}
		}
	}


	private static void layoutMessagePanel() {
		panelWidth = 132;
		messagePanelHeight = 22 * messageLines + 3;
		panelX = HALFW - (panelWidth >> 1);
		panelY = HALFH - (messagePanelHeight >> 1);
		panelTextHeight = 0;
		panelTextHeight = panelTextHeight - 0 + 32;
		panelTextHeight += 48;
		panelTextWidth = panelWidth;
		panelTextX = panelX;
		panelY += panelTextHeight >> 1;
		int listHeight = 3 * (getFontHeight(3) + 4);
		if (panelY + listHeight > 219 - getFontHeight(3)) {
			panelY -= 10;
		}
		int pad = 19;
		panelTextY = panelY - panelTextHeight - pad;
		if (panelTextY < 0) {
			panelTextY = 0;
		}
		int titleY = panelTextY + pad;
		initTextView(4, strings[messageTextId], panelTextX, titleY, panelTextWidth,
				(panelTextY + panelTextHeight) - titleY, 1, 1, 12, true);
	}


	private static void drawMenuFrame() {
		if (!confirmOpen && messageConfirmed) {
			layoutMessagePanel();
		}
		drawBackdrop(0, 0, SCRW, SCRH);
		setMessageState(3);
		int y = textBoxY + textBoxHeight + panelY >> 1;
		drawSprite(138, HALFW, y, 3, 0);
		messageConfirmed = confirmOpen;
	}


	private static void openPauseMenu() {
		if (pauseActive) {
			pauseActive = false;
			dialogReady = false;
			firstRun = true;
			dialogActive = false;
			int phase = 14;
			pendingMenu = 14;
			pauseGame(false);
		}
	}


	private static void drawPauseWindow() {
		if (!dialogReady) {
			layoutDialog();
		}
		int gt = currentTime - pauseStartTime;
		if (gt > 150) {
			openPauseMenu();
		}
		int contentHeight;
		int centerY;
		if (confirmOpen) {
			contentHeight = textBoxHeight;
			centerY = menuContentTop()
					+ (219 - getFontHeight(3)) >> 1;
		} else {
			int rowsHeight;
			if (menuType != 0 && menuType != 5) {
				rowsHeight = 0;
			} else {
				int i = getFontHeight(3);
				if (menuType == 5) {
					i = getFontHeight(3) + 4;
				}
				rowsHeight = itemCount * i;
				int mx = 219 - getFontHeight(3) - menuContentTop();
				if (rowsHeight > mx) {
					rowsHeight = mx;
				}
			}
			contentHeight = rowsHeight;
			centerY = menuContentTop() + (contentHeight >> 1);
		}
		int fullHeight = contentHeight + getFontHeight(3);
		int extra = 4;
		int maxW = 146;
		int textWidth = measureText(4, strings[54]);
		if (146 > textWidth) {
			maxW = textWidth;
		}
		if (confirmOpen) {
			maxW = 148;
		}
		int fullW = easeLerp(0, maxW, gt, 250, 1);
		int fullH = easeLerp(0, fullHeight, gt, 300, 1);
		int drawX = HALFW - (fullW >> 1);
		int rightX = HALFW + (fullW >> 1);
		int top = centerY - (fullH >> 1);
		int bottom = centerY + (fullH >> 1);
		setClip(drawX, top, fullW, fullH + extra);
		for (int y1 = top; y1 < bottom + extra; y1 += 42) {
			for (int x1 = drawX; x1 < rightX; x1 += 42) {
				drawSprite(139, x1, y1, 20, 0);
			}
		}
		setClip(0, 0, SCRW, SCRH);
		drawFrame(drawX, top, drawX + fullW, top + fullH
				+ extra);
	}


	private static int clampWidth(int width, int i) {
		int w = width;
		if ((w * 176 / 100 >> 2) > 77) {
			w = 175;
		}
		return w;
	}


	private static void drawIslandIcons(int titleW,
			boolean showSelector, int angleOffset) {
		for (int iconIndex = 0; iconIndex < 5; iconIndex++) {
			int angle = (-(iconIndex << 9)) / 5;
			int angleI = (angle + angleOffset) & 511;
			int forwardW = carouselX + carouselRadius
					* sineTable[angleI] / 100;
			int slotZ = carouselZ + sineTable[(angleI + 128) & 511] + 32768;
			int slotY = carouselY * 220 / 1000;
			int slotX = 88 + forwardW * 88 / slotZ;
			int xy = slotY + 110 + carouselHeight * 6144 * 220 / (50 * (slotZ - 2048));
			// depth band of the icon: 0 near, 1 middle, 2 far
			int frameIndex = 0;
			if (slotZ > 18432) {
				frameIndex++;
			}
			if (slotZ > 32768) {
				frameIndex++;
			}
			if (frameIndex != titleW) {
				continue;
			}
			if (iconIndex == 4
					&& (!islandUnlocked[iconIndex] || menuMode == 4 || menuMode == 5)) {
				frameIndex += 3;
			}
			int frameId = 47 + iconIndex * 3;
			if (iconIndex == 4
					&& menuMode == 6) {
				int centerY = xy;
				int centerX = slotX;
				int tx = currentTime - modeStartTime;
				boolean intro = tx < 1000;
				for (int i = 0; i < 200; i++) {
					int seedA = hashInt(715517 + i * 101) % 3500;
					int baseVx = 4 * (hashInt(123 + i * 123) % 101 - 50) / 5;
					int vy = -(hashInt(231 + i * 231) % 22);
					int drift = 0;
					int life = 250 + hashInt(422 + i * 332) % 250;
					if (tx > seedA
							&& tx < seedA + life) {
						drawSprite((tx - seedA) * 4 / life + 7, centerX
								+ baseVx
								+ (shakeAmount > 0 ? shakeAmount
										* (176 * sineTable[currentTime << 2 & 0x1FF] >> 14)
										>> 17 : 0), centerY
								+ vy
								+ (shakeAmount > 0 ? shakeAmount
										* (220 * sineTable[currentTime << 3 & 0x1FF] >> 14)
										>> 17 : 0), 3, 0);
					}
				}
				if (intro) {
					drawSprite(62, centerX, centerY, 33, 0);
				} else {
					setClip(0, 0, SCRW, centerY);
					int fallY = lerp(centerY + 61, centerY, tx, 3000);
					drawSprite(59, centerX
							+ (shakeAmount > 0 ? shakeAmount
									* (176 * sineTable[currentTime << 2 & 0x1FF] >> 14)
									>> 17 : 0), fallY
							+ (shakeAmount > 0 ? shakeAmount
									* (220 * sineTable[currentTime << 3 & 0x1FF] >> 14)
									>> 17 : 0), 33, 0);
					setClip(0, 0, SCRW, SCRH);
				}
				for (int i = 0; i < 300; i++) {
					int seedA = hashInt(715517 + i * 101) % 3500;
					int baseVx = hashInt(123 + i * 123) % 101 - 50;
					int vy = hashInt(231 + i * 231) % 5;
					int drift = 0;
					int life = 250 + hashInt(422 + i * 332) % 250;
					if (tx > seedA
							&& tx < seedA + life) {
						drawSprite((tx - seedA) * 4 / life + 7, centerX
								+ baseVx
								+ (shakeAmount > 0 ? shakeAmount
										* (176 * sineTable[currentTime << 2 & 0x1FF] >> 14)
										>> 17 : 0), centerY
								+ vy
								+ (shakeAmount > 0 ? shakeAmount
										* (220 * sineTable[currentTime << 3 & 0x1FF] >> 14)
										>> 17 : 0), 3, 0);
					}
				}
			} else {
				drawSprite(frameId + frameIndex, slotX
						+ (shakeAmount > 0 ? shakeAmount
								* (176 * sineTable[currentTime << 2 & 0x1FF] >> 14)
								>> 17 : 0), xy
						+ (shakeAmount > 0 ? shakeAmount
								* (220 * sineTable[currentTime << 3 & 0x1FF] >> 14)
								>> 17 : 0), 33, 0);
			}
			if (!showSelector || iconIndex == 4) {
				continue;
			}
			if (islandUnlocked[iconIndex]
					&& (menuMode == 0 || iconIndex != unlockingIsland)) {
				continue;
			}
			int selectionOffset = 0;
			if (iconIndex == unlockingIsland
					&& menuMode == 2) {
				int localTime = currentTime - modeStartTime;
				localTime = localTime > 500 ? 500 : localTime;
				int bob = (500 - localTime)
						* abs(sineTable
								[localTime * 356 >> 8 & 0x1FF]);
				selectionOffset = -85 * bob / 220 >> 14;
				frameIndex = 3;
			}
			drawSprite(66 + frameIndex, slotX
					+ (shakeAmount > 0 ? shakeAmount
							* (176 * sineTable[currentTime << 2 & 0x1FF] >> 14)
							>> 17 : 0), xy - 11
					+ selectionOffset
					+ (shakeAmount > 0 ? shakeAmount
							* (220 * sineTable[currentTime << 3 & 0x1FF] >> 14)
							>> 17 : 0), 33, 0);
		}
	}


	private static void initBackgroundObjects() {
		if (!bgObjectsReady) {
			bgObjectsReady = true;
			bgObjectX = new int[6];
			bgObjectY = new int[6];
			bgObjectLayer = new int[6];
			// positions are fixed point with 10 fraction bits
			for (int i = 0; i < 3; i++) {
				bgObjectX[i] = nextPositiveInt() % 210 - 17 << 10;
				bgObjectY[i] = nextPositiveInt() % 27 + 13 << 10;
				bgObjectLayer[i] = 2;
			}
			int topAreaY = frontIslandY();
			int bottomAreaY = frontIslandY() - 42;
			for (int i = 3; i < 4; i++) {
				bgObjectX[3] = nextPositiveInt() % 276 - 50 << 10;
				do {
					bgObjectY[3] = 55 + nextPositiveInt() % 165 << 10;
				} while ((bgObjectY[3] >> 10) + 21 >= bottomAreaY
						&& (bgObjectY[3] >> 10) - 21 <= topAreaY);
				bgObjectLayer[3] = 0;
			}
			for (int i = 4; i < 6; i++) {
				bgObjectX[i] = nextPositiveInt() % 237 - 30 << 10;
				do {
					bgObjectY[i] = nextPositiveInt() % 55 << 10;
				} while ((bgObjectY[i] >> 10) + 14 >= bottomAreaY
						&& (bgObjectY[i] >> 10) - 14 <= topAreaY);
				bgObjectLayer[i] = 1;
			}
		}
	}


	private static void updateClouds(int index,
			int step) {
		if (!bgObjectsReady) {
			return;
		}
		int topAreaY = frontIslandY();
		int bottomAreaY = frontIslandY() - 42;
		for (int i = 0; i < bgObjectLayer.length; i++) {
			if (bgObjectLayer[i] != index && index != 3) {
				continue;
			}
			int offY = 0;
			if (bgObjectLayer[i] == 2) {
				offY = 220
						* backdropShiftY >> 12;
			}
			if (bgObjectLayer[i] == 1) {
				offY = 220
						* backdropShiftY >> 11;
			}
			if (bgObjectLayer[i] == 0) {
				offY = 220
						* backdropShiftY >> 10;
			}
			int y = (bgObjectY[i] >> 10)
					+ offY;
			int x = bgObjectX[i] >> 10;
			if (index != 3) {
				// the shakeAmount terms add a screen shake
				drawSprite(index
						+ 43,
						x
								+ (shakeAmount > 0 ? shakeAmount
										* (176 * sineTable[currentTime << 2 & 0x1FF] >> 14)
										>> 17 : 0),
						y
								+ (shakeAmount > 0 ? shakeAmount
										* (220 * sineTable[currentTime << 3 & 0x1FF] >> 14)
										>> 17 : 0), 3, 0);
			}
			if (bgObjectLayer[i] == index
					&& index == 2) {
				int angle = 1024 + hashInt(i) % 1024;
				bgObjectX[i] -= angle * 176
						* step >> 17;
				bgObjectX[i] += 100 * scrollDelta * 176 * step
						>> 9;
				for (; (bgObjectX[i] >> 10) < -17; bgObjectY[i] = nextPositiveInt() % 27
						+ 13 << 10) {
					bgObjectX[i] += 215040;
				}
				for (; (bgObjectX[i] >> 10) > 193; bgObjectY[i] = nextPositiveInt() % 27
						+ 13 << 10) {
					bgObjectX[i] -= 215040;
				}
			}
			if (bgObjectLayer[i] == index && index == 0) {
				int angle = 1024 + hashInt(i) % 1024;
				bgObjectX[i] -= angle * 176
						* step >> 14;
				bgObjectX[i] += -100 * scrollDelta * 176 * step >> 7;
				boolean shouldChange = false;
				for (; (bgObjectX[i] >> 10) < -50; shouldChange = true) {
					bgObjectX[i] += 282624;
				}
				for (; (bgObjectX[i] >> 10) > 226; shouldChange = true) {
					bgObjectX[i] -= 282624;
				}
				if (shouldChange) {
					do {
						bgObjectY[i] = 55 + nextPositiveInt()
								% 165 << 10;
					} while ((bgObjectY[i] >> 10) + 21 >= bottomAreaY
							&& (bgObjectY[i] >> 10) - 21 <= topAreaY);
				}
			}
			if (bgObjectLayer[i] == index
					&& index == 1) {
				int angle = 1024 + hashInt(i) % 1024;
				bgObjectX[i] -= angle * 176
						* step >> 16;
				bgObjectX[i] += -100 * scrollDelta * 176 * step >> 8;
				boolean shouldChange = false;
				for (; (bgObjectX[i] >> 10) < -30; shouldChange = true) {
					bgObjectX[i] += 242688;
				}
				for (; (bgObjectX[i] >> 10) > 206; shouldChange = true) {
					bgObjectX[i] -= 242688;
				}
				if (shouldChange) {
					do {
						bgObjectY[i] = nextPositiveInt() % 55 << 10;
					} while ((bgObjectY[i] >> 10) + 14 >= bottomAreaY
							&& (bgObjectY[i] >> 10) - 14 <= topAreaY);
				}
			}
		}
	}


	private static void drawMiniGridZoom(int ticks) {
		int targetY = easeLerp(167, gridY - 14, ticks
				- 100, 200, 0);
		int taper = easeLerp(0, 20, ticks
				- 100, 300, 0);
		int twist = 0;
		int beamY = 0;
		if (ticks - 100 > 150) {
			twist = -3;
			beamY = -5;
		}
		drawIslandMiniGrid(beamY, islandIndex, 2048,
				targetY, taper, twist);
	}


	private static void drawIslandStatus(int offsetX,
			int slot, int direction) {
		int elapsed = currentTime - menuOpenTime;
		if (prevOpenedMenu == 13 && elapsed < 350) {
			drawMiniGridZoom(350 - elapsed);
			return;
		}
		if ((islandUnlocked[slot]
				|| !islandUnlocked[slot - 1])
				&& (slot != 4 || islandUnlocked[4])) {
			if (islandUnlocked[slot]) {
				drawIslandMiniGrid(offsetX, slot,
						direction, 167, 0, 0);
			}
			return;
		}
		int imgIndex = 76;
		String tail = (slot != 4 ? 3
				: 36)
				- (slot != 4 ? levelCompletion[slot - 1]
						: completedLevelCount) + "";
		if (slot == 4) {
			imgIndex = 83;
		}
		tail = replacePlaceholder(strings[80], tail,
				1);
		int width = measureText(4, tail);
		int boxW = width + 45 + 3;
		int bx = HALFW + offsetX - (boxW >> 1);
		setClip(bx, 156, boxW, 32);
		drawBackdrop(bx, 156, boxW, 32);
		setClip(0, 0, SCRW, SCRH);
		drawTarget.setColor(0);
		drawTarget.drawRect(bx, 156, boxW
				- 1, 31);
		drawTarget.setColor(16628853);
		drawTarget.drawRect(bx
				+ 1, 157, boxW - 3, 29);
		drawTarget.setColor(6702635);
		drawTarget.drawRect(bx + 2, 158,
				boxW - 5, 27);
		int x = bx;
		int y = 156 + (32 - getFontHeight(4) >> 1);
		drawTarget.setColor(0);
		x -= 3;
		if (offsetX == 0 && x < 0) {
			x = 0;
		}
		drawSparkles(imgIndex, x + 15, 172,
				1);
		x += 37;
		if (offsetX == 0 && x + width > SCRW) {
			x = SCRW - width;
		}
		drawText(4, tail, x, y, 20);
	}


    private static void drawIslandMiniGrid(int baseX, int stage, int wave, int baseY, int spacing, int spriteOffset) {
        int y = baseY;

        for(int row = 0; row < 3; ++row) {
            int x = 67;

            for(int col = 0; col < 3; ++col) {
                int offset = -easeLerp(22, 0, abs(wave) - row * 400, 1024, 2);
                if (wave < 0) {
                    offset = -offset;
                }

                Level cell = levels[stage * 3 * 3 + row * 3 + col];
                int sprite = 81;

                if (cell.completed) {
                    sprite = 80;
                    if (cell.bestCollected >= cell.requiredCollected) {
                        sprite = 79;
                    }

                    if (saveData[10] != 0 && cell.bestRemaining >= cell.bonusTarget) {
                        sprite = 82;
                    }
                }

                if (sprite != -1) {
                    drawSprite(sprite + spriteOffset, x + baseX + offset + 8 + (col - 1) * spacing, y + (row - 1) * spacing, 3, 0);
                }

                x += 14;
            }

            y += 14;
        }

    }


    private static void computeStage() {
        islandIndex = selectedIsland < 0 ? selectedIsland - (selectedIsland / 5 - 1) * 5 : selectedIsland % 5;
        levelCompletion = null;
    }


    private static int islandIconX(int step) {
        int angle;
        int index = (angle = (-step << 9) / 5) + 256 + easeOutLerp(carouselFromAngle, carouselAngle, carouselTurnElapsed, carouselTurnDuration, 0) & 511;
        return 88 + 175 * sineTable[index] / 100 * 88 / (sineTable[index + 128 & 511] + 32768);
    }


    private static int islandIconY(int step) {
        int angle;
        int index = (angle = (-step << 9) / 5) + 256 + easeOutLerp(carouselFromAngle, carouselAngle, carouselTurnElapsed, carouselTurnDuration, 0) & 511;
        return 6 + 94617600 / (50 * (sineTable[index + 128 & 511] + 32768 - 2048));
    }


    private static int frontIslandY() {
        return 6 + 94617600 / (50 * (sineTable[384] + 32768 - 2048));
    }


    private static void drawIslandRingLayer(int offset) {
        int angle = 256 + easeOutLerp(carouselFromAngle, carouselAngle, carouselTurnElapsed, carouselTurnDuration, 0);
        int elapsed = currentTime - baseTick;
        carouselY = easeLerp(carouselFromY, -475, elapsed, 1000, 0);
        carouselX = easeLerp(carouselFromX, 0, elapsed, 1000, 0);
        carouselZ = easeLerp(carouselFromZ, 0, elapsed, 1000, 0);
        carouselHeight = easeLerp(carouselFromHeight, 70, elapsed, 1000, 0);
        carouselRadius = easeLerp(carouselFromRadius, clampWidth(175, 77), elapsed, 1000, 0);
        drawIslandIcons(offset, true, angle);
    }


    private static void drawSlider(int offset) {
        int sway = 24 + (4 * sineTable[600 * currentTime >> 10 & 511] >> 14);
        if (!carouselTurning) {
            drawSprite(1, sway - offset, 120, 3, 0);
        } else {
            if (arrowFlashTimer <= 0) {
                return;
            }

            if (carouselAngle < carouselFromAngle) {
                drawSprite(1, sway - offset, 120, 3, 0);
                return;
            }
        }

        drawSprite(2, 176 - sway + offset, 120, 3, 0);
    }


    private static void updateIslandMap() {
        if (menuMode == 2 && currentTime - modeStartTime > 1250) {
            setMenuMode(0);
        }

        if (menuMode == 1) {
            selectStageIfChanged(unlockingIsland);
            if (currentTime - modeStartTime > 1000) {
                setMenuMode(2);
            }
        }

        if (menuMode == 6) {
            int modeAge;
            if ((modeAge = currentTime - modeStartTime) < 1500) {
                shakeAmount = lerp(0, 1024, modeAge, 1500);
            } else {
                shakeAmount = lerp(1024, 0, modeAge - 3500, 1500);
            }

            if (modeAge > 5000) {
                setMenuMode(0);
            }
        } else {
            shakeAmount = 0;
        }

        if (menuMode == 5) {
            selectStageIfChanged(4);
            if (currentTime - modeStartTime > 1000) {
                setMenuMode(6);
            }
        }

        if (menuMode == 3 && currentTime - modeStartTime > 500) {
            setMenuMode(1);
        }

        if (menuMode == 4 && currentTime - modeStartTime > 500) {
            setMenuMode(5);
        }

        // Run the particle simulation in fixed 33 ms steps
        for(actionTimer += frameDelta; actionTimer >= 33; actionTimer -= 33) {
            updateParticles();
        }

        drawLandscape(10, currentTime - baseTick);
        if ((carouselAngle = (selectedIsland << 9) / 5) < 0 && (carouselAngle & 511) != 0) {
            --carouselAngle;
        }

        carouselTurnElapsed += frameDelta;
        int center;
        scrollDelta = (center = easeOutLerp(carouselFromAngle, carouselAngle, carouselTurnElapsed, carouselTurnDuration, 0)) - prevPos;
        lastCenter = center;
        carouselTurning = carouselTurnElapsed < carouselTurnDuration;
        arrowFlashTimer -= frameDelta;
        if (leftHeld && !carouselTurning) {
            if (!wasMoving) {
                arrowFlashTimer = 100;
            }

            selectStageIfChanged(selectedIsland - 1);
        }

        if (rightHeld && !carouselTurning) {
            if (!wasMoving) {
                arrowFlashTimer = 100;
            }

            selectStageIfChanged(selectedIsland + 1);
        }

        carouselTurning = carouselTurning || leftHeld || rightHeld;
        int elapsed = currentTime - baseTick;
        backdropShiftY = easeLerp(backdropShiftFrom, 0, elapsed, 1000, 0);
        drawIslandRingLayer(2);
        updateClouds(3, frameDelta);
        updateClouds(2, frameDelta);
        drawIslandRingLayer(1);
        drawIslandRingLayer(0);
        drawParticles();
        updateClouds(1, frameDelta);
        updateClouds(0, frameDelta);
        if (menuMode == 6 && currentTime - lastVibrateTime > 300) {
            lastVibrateTime = currentTime;
            vibrate(300);
        }

        if (menuMode == 0) {
            drawSlider(easeLerp(60, 0, elapsed, 500, 0));
        }

        int scaled = center * 5 << 1;
        int stageMod;
        if ((stageMod = selectedIsland) < 0) {
            stageMod -= (-1 + stageMod / 5) * 5;
        }

        int stageSlot = stageMod % 5;
        if (scaled < 0) {
            scaled -= (scaled / 5120 - 1) * 5120;
        }

        int labelIndex = stageSlot % 5120;
        if (menuMode == 0) {
            drawTarget.setColor(0);
            int phase = scaled & 1023;
            int swipe;
            int shift = (swipe = currentTime - carouselTurnStart << 2) > 500 ? swipe - 500 : 0;
            if (carouselFromAngle < carouselAngle) {
                shift = -shift;
            }

            if (carouselTurnElapsed >= carouselTurnDuration) {
                drawIslandStatus(0, labelIndex, shift);
                int cameoAge = currentTime - menuOpenTime;
                drawTarget.setColor(0);
                if (prevOpenedMenu == 0) {
                    drawSlidingText(3, HALFW, SCRH + getFontHeight(3), HALFW, 158, strings[labelIndex + 74], cameoAge << 1, 33);
                } else if (prevOpenedMenu == 13) {
                    int textY = easeLerp(158, -19, 600 - cameoAge, 600, 0);
                    drawText(3, strings[labelIndex + 74], HALFW, textY, 33);
                } else {
                    drawText(3, strings[labelIndex + 74], HALFW, 158, 33);
                }
            } else {
                int leftRaw;
                int rightRaw = (leftRaw = scaled >> 10) + 1;
                int leftWrapped = leftRaw < 0 ? leftRaw - (leftRaw / 5 - 1) * 5 : leftRaw;
                int rightWrapped = rightRaw < 0 ? rightRaw - (rightRaw / 5 - 1) * 5 : rightRaw;
                int leftSlot = leftWrapped % 5;
                int rightSlot = rightWrapped % 5;
                int leftX;
                drawIslandStatus(leftX = 0 - (phase * 4 * SCRW >> 12), leftSlot, shift);
                drawText(3, strings[leftSlot + 74], leftX + HALFW, 158, 33);
                int rightX;
                drawIslandStatus(rightX = 0 - (phase * 4 * SCRW >> 12) + SCRW, rightSlot, shift);
                drawText(3, strings[rightSlot + 74], rightX + HALFW, 158, 33);
            }
        }

        drawCurtains();
        drawTarget.setColor(2058111);
        drawSoftKeys(5, 6);
        wasMoving = leftHeld || rightHeld;
        drawTopOverlay();
        prevPos = center;
    }


    private static void setTargetStage(int stage) {
        if (stage != selectedIsland) {
            carouselFromAngle = easeLerp(carouselFromAngle, carouselAngle, carouselTurnElapsed, carouselTurnDuration, 0);
            carouselAngle = (stage << 9) / 5;
            carouselTurnElapsed = 0;
            selectedIsland = stage;
            carouselTurnStart = currentTime;
        }
    }


    private static void selectStageIfChanged(int index) {
        if (index != selectedIsland) {
            setTargetStage(index);
        }
    }


    private static void setBoardState(int state) {
        if (state != boardState) {
            if (state == 0) {
                layoutStageTitle();
                int hintShown = 0;
                int solved;
                if (saveData[10] == 0) {
                    solved = 0;
                } else {
                    int count = 0;

                    for(int idx = 0; idx < 45; ++idx) {
                        if (levels[idx].bestRemaining >= levels[idx].bonusTarget) {
                            ++count;
                        }
                    }

                    solved = count;
                }

                if (solved >= 45 && saveData[23] == 0) {
                    saveData[23] = 1;
                    saveOptions();
                    showMessage(strings[66]);
                } else if (countPerfectLevels() >= 45 && (saveData[10] == 0 || saveData[22] == 0)) {
                    saveData[22] = 1;
                    saveData[10] = 1;
                    saveOptions();

                    for(int idx = 0; idx < 45; ++idx) {
                        if (levels[idx].bestRemaining >= levels[idx].bonusTarget) {
                            levels[idx].bonusCleared = 2;
                        }
                    }

                    showMessageAt(strings[65], 512);
                    showUnlock = true;
                    if (saveData[21] == 0) {
                        showUnlockAgain = true;
                        saveData[21] = 1;
                        saveOptions();
                    }
                } else if (countWonLevels() >= 45 && saveData[21] == 0) {
                    saveData[21] = 1;
                    saveOptions();
                    showMessageAt(strings[64], 512);
                }

                if (cardRevealPending) {
                    if (saveData[18] == 0 && countWonLevels() == 36) {
                        saveData[18] = 1;
                        saveOptions();
                        showMessageAt(strings[39], (gridY << 10) / SCRH);
                        hintShown = 1;
                    } else if (islandIndex < 4 && solvedCount == 9 && perfectCount >= 3 && perfectCount < 9 && !hadSolvedCard) {
                        showMessageAt(strings[40], (gridY << 10) / SCRH);
                        queueSound(50, 50, false, 130);
                    }
                }

                if (hasLeftHint) {
                    if (saveData[12] == 0) {
                        saveData[12] = 1;
                        saveOptions();
                        showMessageAt(strings[81], (gridY << 10) / SCRH);
                    }

                    if (islandIndex < 3 && perfectCount == 3 && hintShown == 0) {
                        showMessageAt(replacePlaceholder(strings[37], strings[75 + islandIndex], 1), (gridY << 10) / SCRH);
                    }

                    if (perfectCount == 9 && countPerfectLevels() < 45) {
                        showMessageAt(strings[41], (gridY << 10) / SCRH);
                    }
                }

                if ((hasLeftHint || cardRevealPending) && !hadSolvedCard && islandIndex < 3 && solvedCount == 9 && perfectCount < 3) {
                    showMessageAt(strings[38], (gridY << 10) / SCRH);
                }

                moveTick = currentTime;
            }

            if (state == 3) {
                hintTick = currentTime;
            }

            boardState = state;
            stateTick = currentTime;
            if (state == 2) {
                spawnEffectFromScreen(hasLeftHint ? 14 : 2, getCellX(selX), getCellY(selY));

                if (hasLeftHint) {
                    queueSound(43, 1, false, 130);
                } else {
                    queueSound(42, 1, false, 130);
                }
            }
        }

        messageWasVisible = messageVisible;
    }


    private static void enterStage() {
        actionTimer = 0;
        resetTileGrid();
        showUnlock = false;
        showUnlockAgain = false;

        if (lastOpenedMenu == 12 && saveData[24] - 1 == islandIndex) {
            int idx;
            levelRow = (idx = saveData[25] - 1) / 3;
            levelCol = idx % 3;
        }

        if (levelRow < 0) {
            levelRow = 0;
        }

        if (levelCol < 0) {
            levelCol = 0;
        }

        cursorCol = levelCol;
        cursorRow = levelRow;
        curX = getCellX(cursorCol);
        curY = getCellX(cursorRow);
        animTick = 200;
        gridX = 88;
        gridY = 143;
        solvedCount = 0;
        perfectCount = 0;
        hadSolvedCard = false;
        cardRevealPending = false;
        hasLeftHint = false;
        scrollDelta = 0;
        boardState = -1;
        int cell = 0;

        for(int row = 0; row < 3; ++row) {
            for(int col = 0; col < 3; ++col) {
                int index = islandIndex * 3 * 3 + cell;
                if (levels[index].completed) {
                    ++solvedCount;
                    boolean hint = saveData[10] == 0 && levels[index].bestCollected >= levels[index].requiredCollected;
                    boolean done = saveData[10] == 1 && levels[index].bestRemaining >= levels[index].bonusTarget;
                    if (hint) {
                        ++perfectCount;
                    }

                    // Reveal cards whose new state has not been shown yet
                    if (levels[index].played != 2 || levels[index].perfect != 2 && hint || levels[index].bonusCleared != 2 && done) {
                        selX = col;
                        selY = row;
                        setBoardState(1);
                        cardRevealPending = true;
                        if (hint && !done) {
                            levels[index].perfect = 2;
                            if (levels[index].played == 2) {
                                hadSolvedCard = true;
                            }

                            hasLeftHint = true;
                        } else if (done) {
                            levels[index].bonusCleared = 2;
                            hadSolvedCard = true;
                            hasLeftHint = true;
                        }

                        levels[index].played = 2;
                        saveMission(islandIndex, row, col, levels[index], true);
                    }
                }

                ++cell;
            }
        }

        if (boardState == -1) {
            setBoardState(3);
        }

        carouselFromX = carouselX;
        carouselFromY = carouselY;
        carouselFromZ = carouselZ;
        carouselFromRadius = carouselRadius;
        carouselFromHeight = carouselHeight;
        horizonFromY = horizonY;
        cameraTime = currentTime;
        backdropShiftFrom = backdropShiftY;
        stateTick = currentTime;
        turnTick = currentTime;
        triggerSound(36, 128, 1);
        clearKeys();
    }


    private static void playBackSound() {
        triggerSound(37, 128, 1);
    }


    private static int getCellX(int col) {
        int left;
        return (left = gridX - 51) + col * 34 + 16;
    }


    private static int getCellY(int row) {
        int top;
        return (top = gridY - 51) + row * 34 + 16;
    }


    private static void moveSelection(int col, int row) {
        int newCol = col < 0 ? 0 : (col > 2 ? 2 : col);
        int newRow = row < 0 ? 0 : (row > 2 ? 2 : row);
        if (cursorCol != newCol || cursorRow != newRow) {
            curX = easeLerp(curX, getCellX(cursorCol), animTick, 200, 2);
            curY = easeLerp(curY, getCellY(cursorRow), animTick, 200, 2);
            cursorCol = newCol % 3;
            cursorRow = newRow % 3;
            animTick = 0;
            moveTick = currentTime;
            layoutStageTitle();
            cursorMoved = true;
        }
    }


    private static void drawLevelCells(boolean show, int selected) {
        int baseX = gridX - 51;
        int baseY = gridY - 51;
        int index = 0;

        for(int row = 0; row < 3; ++row) {
            for(int col = 0; col < 3; ++col) {
                int cellX = baseX + col * 34;
                int cellY = baseY + row * 34;
                if (show) {
                    drawSprite(78, cellX, cellY, 20, 0);
                }

                int draw;
                if ((draw = show && index != selected || !show && index == selected ? 1 : 0) != 0) {
                    int bob = 0;
                    if (animTick > 150 && boardState == 0 && col == cursorCol && row == cursorRow) {
                        bob = -220 * sineTable[animTick - 150 >> 1 & 511] >> 20;
                    }

                    if (levels[islandIndex * 3 * 3 + row * 3 + col].completed && (hadSolvedCard || boardState != 1 || col != selX || row != selY)) {
                        int x = cellX + 16;
                        int y = cellY + 16;
                        int shake = 0;
                        if (boardState == 2 && col == selX && row == selY) {
                            shake = -(currentTime - stateTick < 500 ? (500 - (currentTime - stateTick)) * abs(sineTable[300 * (currentTime - stateTick) >> 8 & 511]) : 0) >> 17;
                        }

                        if (saveData[10] != 0 && levels[islandIndex * 3 * 3 + row * 3 + col].bestRemaining >= levels[islandIndex * 3 * 3 + row * 3 + col].bonusTarget) {
                            drawSprite(76, x, y + shake + bob, 3, 0);
                            if (boardState == 0 || boardState == 3 || boardState == 2 || col != selX || row != selY) {
                                drawSprite(109, x, y + shake + bob + 14, 3, 0);
                            }
                        } else if (levels[islandIndex * 3 * 3 + row * 3 + col].bestCollected >= levels[islandIndex * 3 * 3 + row * 3 + col].requiredCollected && (!hadSolvedCard || boardState != 1 || col != selX || row != selY)) {
                            drawSprite(76, x, y + shake + bob, 3, 0);
                        } else {
                            drawSprite(77, x, y + shake + bob, 3, 0);
                        }
                    } else {
                        drawSprite(index + 84, getCellX(col), getCellY(row) + bob, 3, 0);
                    }
                }

                ++index;
            }
        }

    }


    private static void layoutStageTitle() {
        int cellY = gridY - 51;
        int labelIndex = 106 + (islandIndex * 9 + cursorRow * 3 + cursorCol << 1);
        int offsetY = getFontHeight(4) << 1;
        initTextView(4, strings[labelIndex], 6, cellY - offsetY, 165, offsetY, 0, 1, 12, true);
        trayScrollY = textBoxY;
    }


    private static void drawStageGrid() {
        int elapsed = currentTime - turnTick;
        Level cell = levels[islandIndex * 3 * 3 + cursorRow * 3 + cursorCol];

        for(actionTimer += frameDelta; actionTimer >= 33; actionTimer -= 33) {
            updateParticles();
        }

        if (showUnlockAgain && !messageVisible) {
            showMessageAt(strings[64], 512);
            showUnlockAgain = false;
        }

        if (!showUnlockAgain && showUnlock && !messageVisible) {
            showMessageAt(strings[45], 512);
            showUnlock = false;
        }

        animTick += frameDelta;
        drawLandscape(-48, elapsed);
        carouselY = easeLerp(carouselFromY, -713, elapsed, 1000, 0);
        carouselHeight = easeLerp(carouselFromHeight, 42, elapsed, 1000, 0);
        carouselZ = easeLerp(carouselFromZ, -4096, elapsed, 1000, 0);
        carouselRadius = easeLerp(carouselFromRadius, 525, elapsed, 1000, 0);
        backdropShiftY = easeLerp(backdropShiftFrom, -1536, elapsed, 1000, 0);

        int angle = 256 + carouselAngle;
        updateClouds(3, frameDelta);
        updateClouds(2, frameDelta);
        drawIslandIcons(2, false, angle);
        drawIslandIcons(1, false, angle);
        drawIslandIcons(0, false, angle);
        updateClouds(1, frameDelta);
        updateClouds(0, frameDelta);

        int sinceCameo = currentTime - menuOpenTime;
        if (prevOpenedMenu == 12 && elapsed < 600) {
            int titleY = easeLerp(153, -19, elapsed, 600, 0);
            drawText(3, strings[74 + islandIndex], HALFW, titleY, 33);
        }

        int cameoFlag = prevOpenedMenu == 12 && sinceCameo < 350 ? 1 : 0;
        if (!messageVisible && messageWasVisible) {
            layoutStageTitle();
        }

        messageWasVisible = messageVisible;
        if (cameoFlag != 0) {
            drawMiniGridZoom(sinceCameo);
        } else {
            drawLevelCells(true, cursorRow * 3 + cursorCol);
        }

        if (boardState == 0 || boardState == 3) {
            int cursorX = easeLerp(curX, getCellX(cursorCol), animTick, 200, 1);
            int cursorY = easeLerp(curY, getCellY(cursorRow), animTick, 200, 1);
            cursorDrawX = cursorX;
            cursorDrawY = cursorY;
            int grow = easeLerp(-32, 0, currentTime - hintTick, 300, 2);
            int boxHeight = grow + 37;
            int boxWidth = grow + 37;
            int centerY = cursorY;
            int centerX = cursorX;
            int halfWidth = boxWidth >> 1;
            int halfHeight = boxHeight >> 1;
            drawBorderBox(centerX - halfWidth, centerY - halfHeight, centerX + halfWidth, centerY + halfHeight);
        }

        if (cameoFlag == 0) {
            drawLevelCells(false, cursorRow * 3 + cursorCol);
        }

        if (boardState == 0) {
            int canLeft = cursorCol > 0 ? 1 : 0;
            int canRight = cursorCol < 2 ? 1 : 0;
            int canUp = cursorRow > 0 ? 1 : 0;
            int canDown = cursorRow < 2 ? 1 : 0;
            int bounce = (220 * sineTable[animTick - 150 >> 1 & 511] >> 20) + easeLerp(44, 0, currentTime - stateTick, 300, 0);
            if (canLeft != 0) {
                drawSprite(46, cursorDrawX - 16 - 6 - bounce, cursorDrawY, 10, 2);
            }

            if (canRight != 0) {
                drawSprite(46, cursorDrawX + 16 + 6 + bounce, cursorDrawY, 6, 0);
            }

            if (canUp != 0) {
                drawSprite(46, cursorDrawX, cursorDrawY - 16 - 6 - bounce, 33, 3);
            }

            if (canDown != 0) {
                drawSprite(46, cursorDrawX, cursorDrawY + 16 + 6 + bounce, 17, 1);
            }
        }

        if (!messageVisible && cameoFlag == 0 && boardState == 0) {
            int sinceMove = currentTime - moveTick;
            int trayY;
            if ((trayY = trayScrollY) > 27) {
                if (trayY + textBoxHeight > gridY - 51) {
                    trayY = gridY - 51 - textBoxHeight;
                }

                int sway = sinceMove < 400 ? (400 - sinceMove) * sineTable[sinceMove * 512 >> 8 & 511] : 0;
                panView(textBoxX, trayY - (sway >> 19));
                paintText(textFontStyle, textOriginX, textOriginY, textScrollPos >> 10);
            }
        }

        if (!cell.visited) {
            drawTarget.setColor(0);
        }

        if (boardState == 1 && currentTime - stateTick > 500) {
            setBoardState(2);
        }

        if (boardState == 3 && currentTime - stateTick > 400) {
            setBoardState(0);
        }

        if (boardState == 2 && currentTime - stateTick > 550) {
            setBoardState(3);
        }

        if (prevOpenedMenu == 12 && sinceCameo < 500) {
            drawSlider(easeLerp(0, 60, sinceCameo, 500, 0));
        }

        drawParticles();
        drawCurtains();
        drawTopOverlay();
        drawSoftKeys(5, 6);
    }


    private static void setResultState(int newState) {
        if (newState != resultState) {
            Level level;
            int allCollected = (level = levels[islandIndex * 3 * 3 + levelRow * 3 + levelCol]).bestCollected >= level.requiredCollected ? 1 : 0;
            int bonusDone = collectedCount >= level.requiredCollected && saveData[10] != 0 && level.bestRemaining >= level.bonusTarget ? 1 : 0;
            if (newState == 5) {
                if (saveData[10] != 0 && level.bestRemaining >= level.bonusTarget && level.bonusCleared == 0) {
                    if (level.bestRemaining == 1) {
                        showMessageAt(strings[47], 710);
                    } else {
                        showMessageAt(replacePlaceholder(strings[46], new StringBuffer().append("").append(level.bestRemaining).toString(), 1), 710);
                    }
                } else if (saveData[10] != 0 && level.bonusCleared == 0) {
                    if (collectedCount >= level.requiredCollected) {
                        if (level.bonusTarget > 1) {
                            showMessageAt(replacePlaceholder(strings[48], new StringBuffer().append("").append(level.bonusTarget).toString(), 1), 710);
                        } else {
                            showMessageAt(strings[49], 162);
                        }
                    } else {
                        showMessageAt(replacePlaceholder(strings[50], new StringBuffer().append("").append(level.bonusTarget).toString(), 1), 710);
                    }
                } else if (level.bestCollected < level.requiredCollected) {
                    // one-time hints, remembered in the save data
                    if (saveData[13] == 0) {
                        saveData[13] = 1;
                        saveOptions();
                        showMessageAt(strings[43], 710);
                    }
                } else if (saveData[14] == 0) {
                    saveData[14] = 1;
                    saveOptions();
                    showMessageAt(strings[44], 710);
                }
            }
            if (newState == 1) {
                pendingMenu = dialogType;
                pauseGame(false);
                resultShown = true;
                if (starsRevealTime == -1) {
                    starsRevealTime = currentTime;
                }
                if (level.played == 0) {
                    level.played = 1;
                }
                if (allCollected != 0 && level.perfect == 0) {
                    level.perfect = 1;
                }
                if (bonusDone != 0 && level.bonusCleared == 0) {
                    level.bonusCleared = 1;
                }
            }
            if (newState == 1 || newState == 5) {
                if (allCollected != 0 && level.perfect == 0 && (resultState == 0 || resultState == 2 || resultState == 4)) {
                    releaseResources();
                    vibrate(15);
                    triggerSound(45, 130, 1);
                }
                if (allCollected == 0 && level.played == 0 && resultState == 0) {
                    releaseResources();
                    vibrate(15);
                    triggerSound(44, 130, 1);
                }
            }
            if (newState == 2 && level.played == 0) {
                releaseResources();
                vibrate(15);
                triggerSound(44, 130, 1);
                spawnEffectFromScreen(2, HALFW, 58);
            }
            if (newState == 3) {
                starsRevealTime = currentTime;
                if (allCollected != 0 && level.perfect == 0 || bonusDone != 0 && level.bonusCleared == 0) {
                    releaseResources();
                    vibrate(15);
                    triggerSound(45, 130, 1);
                    spawnEffectFromScreen(14, HALFW, 58);
                }
            }
            if (newState == 2 && !starsSoundMuted || newState == 3 && !bonusSoundMuted || newState == 3 && level.bonusCleared == 0) {
                triggerSound(30, 128, 1);
            }
            if (newState == 4) {
                int collected = 0;
                for (int k = 0; k < collectibleCount; k++) {
                    if (collectibles[k].carried) {
                        collected++;
                    }
                }
                int x = HALFW - (19 * collectibleCount >> 1);
                int delay = 1;
                for (int k = 0; k < collected; k++) {
                    scheduleScreenEffect(14, x, 79, 100, 1, delay);
                    x += 19;
                    delay += 200;
                }
            }
            resultState = newState;
            resultStateTime = currentTime;
        }
    }


    private static void updateResultScreen() {
        int stateElapsed = currentTime - resultStateTime;
        stepAccumulator += frameDelta;
        // advance the animation in fixed 33 ms steps
        while (stepAccumulator >= 33) {
            updateParticles();
            stepAccumulator -= 33;
        }
        Level level = levels[islandIndex * 3 * 3 + levelRow * 3 + levelCol];
        if (resultState == 5 && !messageVisible) {
            setResultState(1);
        }
        if (resultState == 3 && (stateElapsed > 3500 || saveData[10] == 0 && level.perfect != 0)) {
            setResultState(5);
        }
        if (resultState == 4 && stateElapsed > 1000) {
            setResultState(3);
        }
        if (resultState == 2 && (stateElapsed > 500 || level.played != 0)) {
            setResultState(4);
        }
        if (resultState == 0 && stateElapsed > 500) {
            setResultState(2);
        }
        drawBackdrop(0, 0, SCRW, SCRH);
        drawCurtains();
        Level level1;
        int allCollected = (level1 = levels[islandIndex * 3 * 3 + levelRow * 3 + levelCol]).bestCollected >= collectibleCount ? 1 : 0;
        int bonusDone = saveData[10] != 0 && collectedCount >= collectibleCount && level1.bestRemaining >= level1.bonusTarget ? 1 : 0;
        int showBonus = 0;
        int icon = 77;
        if (resultState != 0) {
            if (resultState != 2 && resultState != 4 && allCollected != 0 || level1.perfect != 0) {
                icon = 76;
            }
            if (resultState != 2 && resultState != 4 && bonusDone != 0 || level1.bonusCleared != 0) {
                showBonus = 1;
            }
            int bounce = 0;
            if (icon == 77 && resultState == 2 && level1.played == 0) {
                bounce = -(currentTime - resultStateTime < 512 ? (512 - (currentTime - resultStateTime)) * abs(sineTable[256 * (currentTime - resultStateTime) >> 8 & 0x1ff]) : 0) >> 17;
            }
            if (icon == 76 && resultState == 3 && level1.perfect == 0) {
                bounce = -(currentTime - resultStateTime < 512 ? (512 - (currentTime - resultStateTime)) * abs(sineTable[256 * (currentTime - resultStateTime) >> 8 & 0x1ff]) : 0) >> 17;
            }
            if (showBonus != 0 && resultState == 3 && level1.bonusCleared == 0) {
                bounce = -(currentTime - resultStateTime < 512 ? (512 - (currentTime - resultStateTime)) * abs(sineTable[256 * (currentTime - resultStateTime) >> 8 & 0x1ff]) : 0) >> 17;
            }
            drawSparkles(icon, HALFW, bounce + 58, 0);
            if (showBonus != 0) {
                drawSprite(109, HALFW, bounce + 58 + 14, 3, 0);
            }
        }
        int collected = 0;
        for (int k = 0; k < collectibleCount; k++) {
            if (collectibles[k].carried) {
                collected++;
            }
        }
        Level level2;
        int full = (level2 = levels[islandIndex * 3 * 3 + levelRow * 3 + levelCol]).bestCollected >= collectibleCount ? 1 : 0;
        int sinceState = currentTime - resultStateTime;
        int sinceReveal = starsRevealTime != -1 ? currentTime - starsRevealTime : 0;
        int x = HALFW - (19 * collectibleCount >> 1);
        int shownStars = sinceState / 200;
        for (int k = 0; k < collectibleCount; k++) {
            drawSprite(75, x, 79, 20, 0);
            if (resultState != 0 && resultState != 2 && collected > k && (shownStars >= k || resultState != 4)) {
                int offsetY = 0;
                if (resultState == 4) {
                    int starTime;
                    if ((starTime = sinceState - k * 200) > 0 && !starSoundPlayed[k]) {
                        starSoundPlayed[k] = true;
                        if (k < collected - 1) {
                            triggerSound(53, 128, 1);
                        } else {
                            triggerSound(49, 128, 1);
                        }
                    }
                    offsetY = -(starTime < 300 ? (300 - starTime) * sineTable[starTime * 512 >> 8 & 0x1ff] : 0) >> 18;
                }
                if (sinceReveal > 0 && full != 0) {
                    int delay = sinceReveal - k * 100;
                    int t = delay < 0 ? 0 : delay;
                    offsetY = -(t < 300 ? (300 - t) * sineTable[t * 512 >> 8 & 0x1ff] : 0) >> 18;
                }
                drawSprite(74, x, 79 + offsetY, 20, 0);
            }
            x += 19;
        }
        if (resultState == 4 || resultState == 2 || resultState == 3 || resultState == 1 || resultState == 5) {
            String title = strings[collected + 83];
            int revealTime = sinceReveal << 1;
            int length = title.length();
            int startX = HALFW - (measureText(4, title) >> 1);
            if (revealTime >= 1024 + (length << 7)) {
                drawText(4, title, startX, 122, 36);
            } else {
                // letters slide in one after another
                for (int k = 0; k < length; k++) {
                    int charX = startX + measureText(4, title.substring(0, k));
                    drawText(4, title.substring(k, k + 1), easeLerp(SCRW, charX, revealTime - (k << 7), 1024, 1), 122, 36);
                }
            }
        }
        if (150 + (getFontHeight(3) + 4 << 1) <= 219 - getFontHeight(3)) {
            drawSprite(138, HALFW, 131, 3, 0);
        }
        drawParticles();
        if (!resultShown) {
            setPendingMenu(dialogType);
            return;
        }
    }


    private static void setHelpPage(int page) {
        if (page != currentPage) {
            previousPage = currentPage;
            currentPage = page;
            pageChangeTime = currentTime;
            pageTextReady = false;
            pageScrollX = textBoxX;
            setTextScrollMode(0, true);
        }
    }


    private static void updatePageScreen() {
        drawMenuBackground();
        int elapsed;
        if ((elapsed = currentTime - pageChangeTime) > 150 && !pageTextReady) {
            int width = 140;
            int maxWidth = measureText(4, strings[54]);
            if (140 > maxWidth) {
                width = maxWidth;
            }
            // modulo that stays non-negative for negative pages
            int pageKind = currentPage >= 0 ? currentPage % 3 : currentPage - ((currentPage + 1) / 3 - 1) * 3;
            int textBase = saveData[pageKind + 21] == 0 ? 61 : 58;
            initTextView(4, strings[textBase + pageKind], HALFW - (width >> 1), 55, width, 129, 0, 1, 8, true);
            pageScrollX = textBoxX;
            pageTextReady = true;
        }
        int slide = currentPage < previousPage ? SCRW : -SCRW;
        int contentX;
        if (elapsed <= 150) {
            contentX = easeLerp(pageScrollX, pageScrollX + slide, elapsed, 150, 0);
        } else {
            contentX = easeLerp(pageScrollX - slide, pageScrollX, elapsed - 150, 150, 0);
        }
        panView(contentX, textBoxY + 1);
        if (elapsed > 300 && textScrollMode == 0) {
            setTextScrollMode(-1, true);
        }
        int frameWidth = 154;
        int textFrameWidth = measureText(4, strings[54]) + 11;
        if (154 > textFrameWidth) {
            frameWidth = textFrameWidth;
        }
        drawMessageFrame(250, frameWidth);
        int pageKind = elapsed >= 150 ? currentPage >= 0 ? currentPage % 3 : currentPage - ((currentPage + 1) / 3 - 1) * 3
                : previousPage >= 0 ? previousPage % 3 : previousPage - ((previousPage + 1) / 3 - 1) * 3;
        pageUnlocked = saveData[pageKind + 21] != 0;
        if (pageUnlocked) {
            int iconY = textBoxY;
            int centerX = textBoxX + (textBoxWidth >> 1);
            switch (pageKind) {
                case 0:
                    drawSparkles(77, centerX, iconY - 14, 1);
                    break;
                case 1:
                    drawSparkles(76, centerX, iconY - 14, 1);
                    break;
                case 2:
                    drawSparkles(76, centerX, iconY - 14 - 7, 1);
                    drawSprite(109, centerX, iconY, 33, 0);
                    break;
                default:
                    break;
            }
        }
        int arrowY = textBoxY + 28;
        int wobble = 176 * sineTable[currentTime >> 1 & 0x1ff] >> 19;
        int arrowOffset;
        if (elapsed < 150) {
            arrowOffset = wobble - easeLerp(0, 28, elapsed, 150, 0);
        } else {
            arrowOffset = wobble - easeLerp(28, 0, elapsed - 150, 150, 0);
        }
        drawSprite(1, arrowOffset + 11, arrowY, 3, 0);
        drawSprite(2, 165 - arrowOffset, arrowY, 3, 0);
        drawCurtains();
        drawScrollArrows(pageIndex > 0 || textScrollPos > 0, pageIndex < pageCount - 1);
        drawSoftKeys(-1, 6);
    }


    private static void showMessage(String text) {
        if (!messageVisible) {
            messageVisible = true;
            messageStartTime = currentTime;
            int width = 117;
            int maxWidth = measureText(4, strings[54]);
            if (117 > maxWidth) {
                width = maxWidth;
            }
            initTextView(4, text, HALFW - (width >> 1), 37, width, 146, 0, 1, 12, true);
            setTextScrollMode(-1, true);
            clearKeys();
            triggerSound(29, 129, 1);
        }
    }


    private static void showMessageAt(String text, int position) {
        if (!messageVisible) {
            int center = position * SCRH >> 10;
            messageVisible = true;
            messageStartTime = currentTime;
            int width = 117;
            int maxWidth = measureText(4, strings[54]);
            if (117 > maxWidth) {
                width = maxWidth;
            }
            int top = 0;
            int bottom = SCRH;
            if (center < HALFH) {
                bottom = SCRH - (center << 1);
            } else {
                top = center - HALFH << 1;
            }
            // keep the box at most 146 pixels high
            if (bottom - top > 146) {
                int excess = (bottom - top) - 146;
                bottom -= excess >> 1;
                top += excess >> 1;
            }
            initTextView(4, text, HALFW - (width >> 1), top, width, bottom - top, 0, 1, 12, true);
            setTextScrollMode(-1, true);
            triggerSound(29, 129, 1);
        }
    }


    private static void drawMessage() {
        int frameHeight = textBoxHeight + 20;
        int elapsed = currentTime - messageStartTime;
        int frameWidth = 157;
        int textFrameWidth = measureText(4, new StringBuffer().append(strings[54]).append("   ").toString()) + 6;
        if (157 > textFrameWidth) {
            frameWidth = textFrameWidth;
        }
        int width = easeLerp(0, frameWidth, elapsed, 250, 1);
        int height = easeLerp(0, frameHeight, elapsed, 300, 1);
        int left = HALFW - (width >> 1);
        int top = textBoxY - 10 + (frameHeight >> 1) - (height >> 1);
        drawMessageFrame(elapsed, frameWidth);
        drawScrollArrows(pageIndex > 0 || textScrollPos > 0, pageIndex < pageCount - 1);
        drawContinueArrow(elapsed, left + width - 7 - 3 - 1, top + height - 7 - 3, false);
    }


    private static void drawContinueArrow(int elapsed, int x, int y, boolean closing) {
        if (!closing) {
            if (elapsed > 1500) {
                int t = elapsed - 1500;
                int base;
                int step;
                int frame;
                if (t < 200) {
                    base = 125;
                    step = t * 3 / 200;
                    frame = base + step;
                } else {
                    t -= 300;
                    frame = 126;
                    if (t > 3000) {
                        t -= 3000;
                        int cycle = t % 1100;
                        base = 126;
                        step = cycle > 1000 ? 1 : 0;
                        frame = base + step;
                    }
                }
                drawSprite(frame, x, y, 3, 0);
                return;
            }
        } else if (elapsed < 200) {
            drawSprite(127 - elapsed * 3 / 200, x, y, 3, 0);
        }
    }


    private static void handleMessageKeys(int keys) {
        if (matchesKey(keys, 196632) && messageVisible && currentTime - messageStartTime > 750) {
            messageVisible = false;
            hintArrowShown = false;
            clearKeys();
            setTextScrollMode(0, true);
        }
    }


    private static void drawMessageFrame(int elapsed, int maxWidth) {
        int frameHeight = textBoxHeight + 20;
        int width = easeLerp(0, maxWidth, elapsed, 250, 1);
        int height = easeLerp(0, frameHeight, elapsed, 300, 1);
        int left = textBoxX + (textBoxWidth >> 1) - (width >> 1);
        int top = textBoxY - 10 + (frameHeight >> 1) - (height >> 1);
        int right = textBoxX + (textBoxWidth >> 1) + (width >> 1);
        int bottom = textBoxY + (frameHeight >> 1) + (height >> 1);
        setClip(left, top, width, height);
        // tile the background pattern inside the frame
        for (int tileY = top; tileY < bottom; tileY += 42) {
            for (int tileX = left; tileX < right; tileX += 42) {
                drawSprite(139, tileX, tileY, 20, 0);
            }
        }
        graphics.setColor(16777215);
        paintText(textFontStyle, textOriginX, textOriginY, textScrollPos >> 10);
        setClip(0, 0, SCRW, SCRH);
        drawFrame(left, top, left + width, top + height);
    }


    private static void setSlotState(int index, int state) {
        if (slots[index].state != state) {
            if (phase == 2 && slots[index].state == 0 && index == 0) {
                triggerSound(28, 128, 1);
            }
            slots[index].previousState = slots[index].state;
            slots[index].state = state;
            slots[index].changeTime = currentTime;
            int x = 31 + index * 23 + 11;
            if (state == 5) {
                spawnEffectFromScreen(2, x, 36);
            }
            if (state == 6) {
                int lost = 0;
                for (int k = 0; k < unitCount; k++) {
                    if (units[k].state == 4) {
                        lost++;
                    }
                }
                if (lost == 1) {
                    queueSound(28, 175, false, 128);
                }
                scheduleScreenEffect(14, x, 23, 100, 1, 175);
            }
        }
    }


    private static int slotIcon(int state) {
        if (state == 1) {
            return 108;
        }
        if (state == 3) {
            return 102;
        }
        if (state == 6) {
            return 107;
        }
        if (state == 4) {
            return 103;
        }
        if (state == 5) {
            return 106;
        }
        if (state == 2) {
            return 105;
        }
        if (state == 7) {
            return 104;
        }
        return -1;
    }


    private static void updateSlots() {
        for (int k = 0; k < MAX_UNITS; k++) {
            int state = slots[k].state;
            int creatureState = units[k].state;
            int elapsed = currentTime - slots[k].changeTime;
            if (unitCount > k && state == 0) {
                setSlotState(k, 1);
            }
            if (k < unitCount || phase != 2 && phase != 0 && phase != 4) {
                if (state == 4 && elapsed > 1000) {
                    setSlotState(k, 5);
                    return;
                }
                if (creatureState != 4 && phase != 5) {
                    if (creatureState == STATE_DEAD && state != 5) {
                        setSlotState(k, 4);
                    } else if (creatureState != STATE_DEAD && units[k].waitFrames * 33 > 2100) {
                        setSlotState(k, 3);
                    } else if (creatureState != STATE_DEAD && units[k].waitFrames * 33 > 500) {
                        setSlotState(k, 7);
                    } else if (creatureState != STATE_DEAD) {
                        if (!units[k].carrying) {
                            setSlotState(k, 1);
                        } else {
                            setSlotState(k, 2);
                        }
                    }
                } else {
                    setSlotState(k, 6);
                }
                if (slots[k].previousState == 0) {
                    slots[k].offsetY = easeLerp(-22, 0, elapsed, 300, 2);
                } else if (state == 4) {
                    // shake the icon
                    slots[k].offsetX = nextPositiveInt() % 5 - 2;
                    slots[k].offsetY = nextPositiveInt() % 5 - 2;
                } else {
                    SlotState slot = slots[k];
                    slots[k].offsetY = 0;
                    slot.offsetX = 0;
                }
            }
        }
    }


    private static void drawSlots() {
        if (!slotsHidden && (inGame || !levelLoaded)) {
            if (phase == 0) {
                return;
            }
            if (!slotsShown && currentTime - slotsToggleTime - 300 > 200) {
                return;
            }
            int x = 31;
            for (int k = 0; k < 5; k++) {
                int state = slots[k].state;
                int previousState = slots[k].previousState;
                int elapsed = currentTime - slots[k].changeTime;
                int slideTime = currentTime - slotsToggleTime - k * 75;
                int baseY;
                if (slotsShown) {
                    baseY = easeLerp(-11, 15, slideTime, 200, 2);
                } else {
                    baseY = easeLerp(-11, 15, 200 - slideTime, 200, 2);
                }
                if (state != 0) {
                    if (state != 6 && previousState != 0 && state != 5) {
                        drawSprite(slotIcon(state), x + slots[k].offsetX + 11, slots[k].offsetY + baseY + 11, 33, 0);
                    } else {
                        int y = baseY + 11 - ((elapsed < 400 ? (400 - elapsed) * sineTable[elapsed * 512 >> 8 & 0x1ff] : 0) >> 18);
                        if (previousState == 0) {
                            y = baseY + 11;
                        }
                        if (phase == 5) {
                            int jumpTime;
                            y = (jumpTime = elapsedTime - phaseStartTime - k * 100) > 0
                                    ? baseY + 11 - ((jumpTime < 400 ? (400 - jumpTime) * sineTable[jumpTime * 350 >> 8 & 0x1ff] : 0) >> 18)
                                    : baseY + 11;
                        }
                        drawSprite(slotIcon(state), x + slots[k].offsetX + 11, slots[k].offsetY + y, 33, 0);
                    }
                }
                x += 23;
            }
        }
    }


    private static int countPerfectLevels() {
        int count = 0;
        for (int k = 0; k < 45; k++) {
            if (levels[k].bestCollected >= levels[k].requiredCollected) {
                count++;
            }
        }
        return count;
    }


    private static int countWonLevels() {
        int count = 0;
        for (int k = 0; k < 45; k++) {
            if (levels[k].completed) {
                count++;
            }
        }
        return count;
    }


    private static void initMissions() {
        if (!missionsLoaded) {
            if ((missionRecords = readRecord("missiondata")) == null) {
                // 45 missions, 8 bytes each; -1 marks a mission without a record
                missionRecords = new byte[360];
                for (int i = 0; i < missionRecords.length; ++i) {
                    missionRecords[i] = -1;
                }

            }
            missionsLoaded = true;
            levels = new Level[45];
            for (int i = 0; i < 45; ++i) {
                levels[i] = new Level();
            }

            int index = 0;
            int chapter = 0;
            while (chapter < 5) {
                int stage = 0;
                while (stage < 3) {
                    int mission = 0;
                    while (mission < 3) {
                        loadMission(chapter, stage, mission, levels[index++]);
                        mission++;
                    }
                    stage++;
                }
                chapter++;
            }
        }
    }


    private static boolean saveMission(int chapter, int stage, int mission, Level data, boolean persist) {
        if (stage >= 0 && mission >= 0) {
            StringBuffer keyBuffer = new StringBuffer();
            keyBuffer.append("tik_missData_");
            keyBuffer.append(chapter);
            keyBuffer.append("");
            keyBuffer.append(stage);
            keyBuffer.append("");
            keyBuffer.append(mission);
            String key = keyBuffer.toString();
            byte[] bytes = null;
            try {
                GameScreen.byteSink = new ByteArrayOutputStream();
                GameScreen.dataSink = new DataOutputStream(GameScreen.byteSink);
                GameScreen.dataSink.writeByte((byte) ((data.completed ? 1 : 0) | ((data.visited ? 1 : 0) << 1)));
                GameScreen.dataSink.writeByte((byte) data.paramA);
                GameScreen.dataSink.writeByte((byte) data.paramB);
                GameScreen.dataSink.writeByte((byte) data.bestCollected);
                GameScreen.dataSink.writeByte((byte) data.bestRemaining);
                GameScreen.dataSink.writeByte(data.played);
                GameScreen.dataSink.writeByte(data.perfect);
                GameScreen.dataSink.writeByte(data.bonusCleared);
                bytes = GameScreen.byteSink.toByteArray();
                GameScreen.byteSink = null;
                GameScreen.dataSink = null;
                writeMissionBytes(chapter, stage, mission, bytes, persist);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }


    private static boolean loadMission(int chapter, int stage, int mission, Level data) {
        if (stage >= 0 && mission >= 0) {
            StringBuffer keyBuffer = new StringBuffer();
            keyBuffer.append("tik_missData_");
            keyBuffer.append(chapter);
            keyBuffer.append("");
            keyBuffer.append(stage);
            keyBuffer.append("");
            keyBuffer.append(mission);
            String key = keyBuffer.toString();
            data.completed = false;
            data.visited = false;
            data.paramB = 0;
            data.paramC = 0;
            data.bestCollected = 0;
            data.bestRemaining = 0;
            data.played = 0;
            data.perfect = 0;
            data.bonusCleared = 0;
            readLevelSummary(chapter, stage, mission, data);
            byte[] bytes;
            if ((bytes = readMissionBytes(chapter, stage, mission)) == null) {
                // No record yet: store the built-in defaults for this mission first
                boolean created;
                if (stage >= 0 && mission >= 0) {
                    new StringBuffer().append("tik_missData_").append(chapter).append("").append(stage).append("")
                            .append(mission).toString();
                    Level defaults = new Level();
                    defaults.completed = false;
                    defaults.visited = false;
                    defaults.paramA = 0;
                    defaults.paramB = 0;
                    defaults.paramC = 0;
                    defaults.bestCollected = 0;
                    defaults.bestRemaining = 0;
                    defaults.played = 0;
                    defaults.perfect = 0;
                    defaults.bonusCleared = 0;
                    defaults.paramB = missionDefaults[(chapter * 9 + stage * 3 + mission) * 3];
                    defaults.paramA = missionDefaults[(chapter * 9 + stage * 3 + mission) * 3 + 1];
                    defaults.paramC = missionDefaults[(chapter * 9 + stage * 3 + mission) * 3 + 2];
                    // the record store is written once, after the last mission
                    created = saveMission(chapter, stage, mission, defaults, chapter == 4 && stage == 2 && mission == 2);
                } else {
                    created = false;
                }
                if (!created) {
                    return false;
                }
                if ((bytes = readMissionBytes(chapter, stage, mission)) == null) {
                    return false;
                }
            }

            try {
                byteSource = new ByteArrayInputStream(bytes);
                dataInput = new DataInputStream(byteSource);
                byte flags = dataInput.readByte();
                data.completed = (flags & 1) != 0;
                data.visited = (flags & 2) != 0;
                data.paramA = dataInput.readByte();
                data.paramB = dataInput.readByte();
                data.paramC = 5;
                data.bestCollected = dataInput.readByte();
                data.bestRemaining = dataInput.readByte();
                data.played = dataInput.readByte();
                data.perfect = dataInput.readByte();
                data.bonusCleared = dataInput.readByte();
                byteSource = null;
                dataInput = null;
                return true;
            } catch (Exception e) {
                return false;
            }

        }
        return false;
    }


    private static boolean saveBuilding() {
        if (levelRow >= 0 && levelCol >= 0) {
            StringBuffer keyBuffer = new StringBuffer();
            keyBuffer.append("tik_building_");
            keyBuffer.append(islandIndex);
            keyBuffer.append("");
            keyBuffer.append(levelRow);
            keyBuffer.append("");
            keyBuffer.append(levelCol);
            String key = keyBuffer.toString();
            byte[] bytes = null;
            try {
                GameScreen.byteSink = new ByteArrayOutputStream();
                GameScreen.dataSink = new DataOutputStream(GameScreen.byteSink);
                if (!saveState()) {
                    return false;
                }
                bytes = byteSink.toByteArray();
                byteSink = null;
                dataSink = null;
                writeRecord(key, bytes);
                return true;
            } catch (Exception e) {
                return false;
            }

        }
        return false;
    }


    private static boolean loadBuilding() {
        if (levelRow >= 0 && levelCol >= 0) {
            StringBuffer keyBuffer = new StringBuffer();
            keyBuffer.append("tik_building_");
            keyBuffer.append(islandIndex);
            keyBuffer.append("");
            keyBuffer.append(levelRow);
            keyBuffer.append("");
            keyBuffer.append(levelCol);
            String key = keyBuffer.toString();
            byte[] bytes;
            if ((bytes = readRecord(key)) == null) {
                return false;
            }

            try {
                byteSource = new ByteArrayInputStream(bytes);
                dataInput = new DataInputStream(byteSource);
                if (!loadState()) {
                    return false;
                }
                byteSource = null;
                dataInput = null;
                computeCandidates();
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }


    private static byte[] readMissionBytes(int chapter, int stage, int mission) {
        int offset = chapter * 9 + stage * 3 + mission << 3;
        if (missionRecords[offset] < 0) {
            return null;
        }

        byte[] bytes = new byte[8];
        for (int i = 0; i < 8; i++) {
            bytes[i] = missionRecords[offset + i];
        }
        return bytes;
    }


    private static void writeMissionBytes(int chapter, int stage, int mission, byte[] bytes, boolean persist) {
        int offset = chapter * 9 + stage * 3 + mission << 3;
        for (int i = 0; i < 8; i++) {
            missionRecords[offset + i] = bytes[i];
        }
        if (persist) {
            writeRecord("missiondata", missionRecords);
        }
    }


    private static void setMarkerMode(int mode) {
        if (mode != markerMode) {
            markerModeTime = currentTime;
            markerFromRadius = markerRadius;
            markerFromAngle = markerSpinAngle;
            switch (mode) {
                case 0:
                    markerRadius = tileWidth;
                    break;
                case 1:
                    markerRadius = (4 * tileWidth >> 3) + 512;
                    break;
                case 2:
                    markerRadius = tileWidth * 3 >> 2;
                    break;
                default:
                    break;
            }

            if (markerMode == 4 || markerMode == 3) {
                markerFromRadius = markerRadius;
            }
            markerMode = mode;
        }
    }


    private static void drawCursorMarkers(int x, int y) {
        if ((prevNodeA != nodeA && prevNodeA != nodeB || prevNodeB != nodeA && prevNodeB != nodeB)
                && markerMode != 2) {
            markerModeTime = currentTime;
            if (markerMode == 0) {
                markerFromRadius = 28 * tileWidth / 16;
            }
            if (markerMode == 1) {
                markerFromRadius = 14 * tileWidth / 16;
            }
        }

        int elapsed = currentTime - markerModeTime;
        int startCursor = markerFromAngle;
        int radius = easeLerp(markerFromRadius, markerRadius, elapsed, 200, 4);
        if (markerFromRadius > markerRadius) {
            radius = lerp(markerRadius, markerFromRadius, 200 - elapsed, 200);
        }
        if (startCursor < 0) {
            startCursor -= 512 * (startCursor >> 9);
        }
        int angle = startCursor & 511;
        if (markerMode == 4) {
            int cycleTime = elapsed % 500;
            markerRadius = lerp(-tileWidth, -2 * tileWidth, cycleTime, 500);
            radius = -tileWidth + (tileWidth * sineTable[4 * (elapsed >> 1) / 3 & 511] >> 16);
            angle = 0;
        }
        int sprite;
        switch (markerMode) {
            case 1:
                angle = markerFromAngle - (elapsed >> 1);
                sprite = 1191;
                break;
            case 2:
                angle = lerp(markerFromAngle %= 511, markerFromAngle + (127 - markerFromAngle % 127) + 1, elapsed, 150);
                sprite = 1174;
                break;
            case 3:
                return;
            case 4:
                sprite = 1190;
                break;
            default:
                angle = markerFromAngle + (elapsed >> 2);
                sprite = 1158;
                break;
        }
        markerSpinAngle = angle;
        while (markerSpinAngle < 0) {
            markerSpinAngle += 511;
        }
        if (phase == 0) {
            radius += easeLerp(180224, 0, elapsedTime - phaseStartTime, 500, 0);
        }
        if (markerMode != 4) {
            // four markers spaced a quarter turn apart around (x, y)
            int scaled = radius >> 5;
            for (int i = 0; i < 4; i++) {
                int markerAngle = angle + i * 511 / 4 & 511;
                short sin = sineTable[markerAngle];
                short cos = sineTable[markerAngle + 128 & 511];
                drawSprite(sprite + ((markerAngle - 15 >> 5) + 1 & 15),
                        (x + (sin * scaled >> 9) + cameraX) * TS / tileWidth + HALFW,
                        -(y + (cos * scaled >> 9) + cameraY) * TS / tileHeight + HALFH, 3, 0);
            }
            return;
        }
        drawSprite(sprite, (x + radius + cameraX) * TS / tileWidth + HALFW, -(y + cameraY) * TS / tileHeight + HALFH, 3, 1);
        drawSprite(sprite, (x - radius + cameraX) * TS / tileWidth + HALFW, -(y + cameraY) * TS / tileHeight + HALFH, 3, 3);
        drawSprite(sprite, (x + cameraX) * TS / tileWidth + HALFW, -(y + radius + cameraY) * TS / tileHeight + HALFH, 3, 0);
        drawSprite(sprite, (x + cameraX) * TS / tileWidth + HALFW, -(y - radius + cameraY) * TS / tileHeight + HALFH, 3, 2);
    }


    private static void markCollectibleCells(int unit, boolean clear) {
        int col = collectibles[unit].x / tileWidth;
        int row = collectibles[unit].y / tileHeight;
        int minCol = col > 0 ? col - 1 : 0;
        int maxCol = col < gridCols - 1 ? col + 1 : gridCols - 1;
        int minRow = row > 0 ? row - 1 : 0;
        int maxRow = row < gridRows - 1 ? row + 1 : gridRows - 1;
        for (int cellX = minCol; cellX <= maxCol; cellX++) {
            for (int cellY = minRow; cellY <= maxRow; cellY++) {
                int cell = cellY * gridCols + cellX;
                // each unit owns one bit above the low 16 bits of a cell
                int bit = 1 << unit + 16;
                if (clear) {
                    occupancy[cell] &= ~bit;
                } else {
                    occupancy[cell] |= bit;
                }
            }
        }

    }


    private static void removeCollectible(int unit, int target) {
        if (collectibles[unit].edgeIndex == -1) {
            markCollectibleCells(unit, true);
        }
        collectibles[unit].removed = true;
        collectibles[unit].carried = target != -1;
        collectibles[unit].carrier = target;
        if (target != -1) {
            collectibles[unit].orderTime = currentTime;
            spawnEffect(13, collectibles[unit].x, collectibles[unit].y, false);
        }
    }


    private static void updateCollectibles() {
        int unit = 0;
        while (unit < collectibleCount) {
            if (!collectibles[unit].removed && collectibles[unit].edgeIndex >= 0) {
                Edge edge;
                if ((edge = links[collectibles[unit].edgeIndex]).removed) {
                    // snap to the nearer end of the blocked edge
                    collectibles[unit].edgeIndex = -1;
                    if (collectibles[unit].edgePos < 16) {
                        collectibles[unit].x = nodes[edge.from].x;
                        collectibles[unit].y = nodes[edge.from].y;
                    } else {
                        collectibles[unit].x = nodes[edge.to].x;
                        collectibles[unit].y = nodes[edge.to].y;
                    }
                } else {
                    Edge current = links[collectibles[unit].edgeIndex];
                    int dx = nodes[current.to].x - nodes[current.from].x;
                    int dy = nodes[current.to].y - nodes[current.from].y;
                    int offsetX = dx * collectibles[unit].edgePos;
                    int offsetY = dy * collectibles[unit].edgePos;
                    int oldX = collectibles[unit].x;
                    int oldY = collectibles[unit].y;
                    collectibles[unit].x = nodes[current.from].x + (offsetX >> 5);
                    collectibles[unit].y = nodes[current.from].y + (offsetY >> 5);
                    collectibles[unit].prevX = oldX;
                    collectibles[unit].prevY = oldY;
                    if (collectibles[unit].edgeIndex >= 0) {
                        int moveX = collectibles[unit].x - collectibles[unit].prevX;
                        int moveY = collectibles[unit].y - collectibles[unit].prevY;
                        int heading = moveX >> 4;
                        if (moveY << 2 < 0) {
                            if (heading > 256) {
                                heading -= moveY >> 4;
                            } else {
                                heading += moveY >> 4;
                            }
                        }
                        heading += 1024;
                        int targetHeading = heading << 2;
                        int sinceOrder;
                        if ((sinceOrder = currentTime - collectibles[unit].orderTime) < 1500) {
                            // fading wobble right after an order
                            short wobble;
                            targetHeading += ((2500 - sinceOrder)
                                    * ((wobble = sineTable[sinceOrder * 6 / 5 >> 1 & 511]) * abs(wobble) >> 14) >> 2)
                                    / 2500;
                        }
                        collectibles[unit].heading = lerp(collectibles[unit].heading, targetHeading, 30, 100);
                    }
                }
            }
            unit++;
        }
    }


    private static void drawCollectibles() {
        int unit = 0;
        while (unit < collectibleCount) {
            int elapsed = currentTime - collectibles[unit].orderTime;
            if ((!collectibles[unit].removed || collectibles[unit].carried) && (!collectibles[unit].carried || elapsed <= 800)) {
                int drawX = collectibles[unit].x;
                int drawY = collectibles[unit].y;
                int sprite = 937;
                int anchor = 3;
                if (!collectibles[unit].carried) {
                    if (collectibles[unit].edgeIndex < 0) {
                        int frame = 10 * (currentTime + hashInt(unit)) >> 10 & 7;
                        if ((hashInt(unit) & 2) != 0) {
                            frame = 7 - frame;
                        }

                        sprite = frame + 942;
                    } else {
                        anchor = 17;
                        int frame;
                        sprite = ((frame = collectibles[unit].heading >> 10) < 0 ? 0 : frame > 7 ? 7 : frame) + 950;
                    }
                }
                if (collectibles[unit].carried) {
                    sprite += elapsed * 15 / 1000 % 4;
                    drawX = lerp(collectibles[unit].x, unitPosX(collectibles[unit].carrier), elapsed, 800);
                    drawY = easeLerp(collectibles[unit].y, collectibles[unit].y + tileHeight / 4, elapsed, 800, 80);
                    if (phase == 5) {
                        drawY += tileHeight;
                    }
                }
                drawSprite(sprite, (drawX + cameraX) * TS / tileWidth + HALFW, -(drawY + cameraY) * TS / tileHeight + HALFH, anchor, 0);
                int sinceOrder = currentTime - collectibles[unit].orderTime;
                if (collectibles[unit].edgeIndex >= 0 && sinceOrder > 400 && sinceOrder - 400 < 350) {
                    sinceOrder -= 400;
                    drawSprite(14 + (sinceOrder << 2) / 350, (drawX + cameraX) * TS / tileWidth + HALFW,
                            -(drawY + cameraY) * TS / tileHeight + HALFH + 5, 3, 0);
                }
            }
            unit++;
        }

    }


    private static void playDueSounds() {
        if (saveData[0] != 0) {
            for (int i = 0; i < 10; i++) {
                if (effects[i].kind != -1 && currentTime - effects[i].startTime >= effects[i].duration) {
                    if (!effects[i].flag) {
                        triggerSound(effects[i].kind, effects[i].value, 1);
                    } else {
                        triggerSound(effects[i].kind, effects[i].value, 0);
                    }

                    effects[i].kind = -1;
                }
            }
        }
    }


    private static void clearSoundQueue() {
        for (int i = 0; i < 10; i++) {
            effects[i].kind = -1;
        }
    }


    private static void queueSound(int kind, int delay, boolean flag, int value) {
        int slot = -1;
        int i;
        for (i = 0; i < 10; i++) {
            if (effects[i].kind == -1) {
                slot = i;
                break;
            }
        }
        if (slot == -1) {
            return;
        }

        effects[slot].kind = kind;
        effects[slot].startTime = currentTime;
        effects[slot].duration = delay;
        effects[slot].flag = flag;
        effects[slot].value = value;
    }



    private static void resetGravity() {
        gravityY = -262144;
    }


    private static void updatePhysics() {
        prePhysicsStep();
        for (int i = 0; i < nodeCount; i++) {
            Node node;
            if (!(node = nodes[i]).removed && (node.flags & 1) == 0) {
                node.forceX = node.prevX - node.x >> 9;
                node.forceY = node.prevY - node.y >> 9;
                node.forceY += gravityY >> 10;
                node.forceX = node.forceX;
            }
        }

        for (int i = 0; i < unitCount; i++) {
            Unit unit;
            if ((unit = units[i]).pathPos != -1) {
                int cell = unit.slot * 100 + unit.pathPos;
                if (unitPaths[cell] != -1) {
                    Node node = nodes[unitPaths[cell]];
                    Node node2 = node;
                    node.forceY += unit.weight * gravityY >> 15;
                    int forceX = node2.forceX;
                    int weight = unit.weight;
                    int horizontalFactor = 0;
                    node2.forceX = forceX + (horizontalFactor * weight >> 15);
                }
            }
        }

        for (int i = 0; i < nodeCount; i++) {
            Node node;
            if (!(node = nodes[i]).removed) {
                if ((node.flags & 1) == 0) {
                    int tempX = node.x;
                    int tempY = node.y;
                    node.x += node.x - node.prevX + 1 * node.forceX - (node.x - node.prevX >> 7);
                    node.y += node.y - node.prevY + 1 * node.forceY - (node.y - node.prevY >> 7);

                    node.prevX = tempX;
                    node.prevY = tempY;
                    //spawn a trail effect when the node moves fast
                    final int deltaX = node.x - node.prevX >> 5;
                    final int deltaY = node.y - node.prevY >> 5;
                    if (deltaX * deltaX + deltaY * deltaY > 25600) {
                        spawnEffectAt(4, node.x, node.y);
                    }
                }
                node.load = 0;
            }
        }

        for (int n = 0; n < 3; ++n) {
            for (int j = 0; j < linkSlotCount; j++) {
                if (!links[j].removed) {
                    Node first = nodes[links[j].from];
                    Node second;
                    final int deltaX = (second = nodes[links[j].to]).x - first.x >> 5;
                    final int deltaY = second.y - first.y >> 5;
                    int lengthTerm;
                    if ((lengthTerm = (deltaX * deltaX + deltaY * deltaY) * 3 + links[j].lengthSq) > links[j].lengthSq && lengthTerm >> 5 > 0) {
                        final int factor = 512 + ((links[j].lengthSq << 5) / (lengthTerm >> 5) - 256);
                        final int corrX = (deltaX * factor >> 10) - (deltaX >> 1);
                        final int corrY = (deltaY * factor >> 10) - (deltaY >> 1);
                        final int pushX = (corrX << 5) * 83 >> 8;
                        final int pushY = (corrY << 5) * 83 >> 8;
                        final int moveX = pushX * 1;
                        final int moveY = pushY * 1;
                        first.x -= moveX;
                        first.y -= moveY;
                        second.x += moveX;
                        second.y += moveY;
                        links[j].stress += pushX + pushY;
                    }
                }
            }

            for (int j = 0; j < nodeCount; j++) {
                Node node2;
                if (!(node2 = nodes[j]).removed) {
                    if ((nodes[j].flags & 1) != 0) {
                        node2.x = node2.prevX;
                        node2.y = node2.prevY;
                    } else {
                        if (node2.x < 0) {
                            node2.y = node2.prevY;
                            node2.x = 0;
                            node2.prevX = 0;
                        }
                        if (node2.x >= gridCols * tileWidth) {
                            node2.y = node2.prevY;
                            node2.prevX = (node2.x = gridCols * tileWidth - 1);
                        }
                        if (node2.y < -10 * tileHeight) {
                            final int fallenNode = j;
                            vibrate(100);
                            for (int k = 0; k < linkSlotCount; ++k) {
                                if (!links[k].removed) {
                                    if (links[k].from == fallenNode || links[k].to == fallenNode) {
                                        removeEdge(k, false);
                                        for (int m = 0; m < collectibleCount; ++m) {
                                            if (!collectibles[m].removed) {
                                                if (collectibles[m].edgeIndex == k) {
                                                    removeCollectible(m, -1);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            removeNode(fallenNode);
                        } else {
                            Node node3;
                            if ((node3 = nodes[j]).x >= 0 && node3.y >= 0 && node3.x < tileWidth * gridCols
                                    && node3.y < tileHeight * gridRows && occupancy.length != 0) {
                                int tileX = node3.x / tileWidth;
                                int tileY = node3.y / tileHeight;
                                int prevTileX = node3.prevX / tileWidth;
                                int prevTileY = node3.prevY / tileHeight;
                                int collision;
                                if ((collision = castRay(node3.prevX, node3.prevY, node3.x, node3.y, true)) == 3) {
                                    if (prevTileX > tileX || prevTileY > tileY) {
                                        collision = 1;
                                    }
                                } else if (collision == 2) {
                                    if (prevTileX < tileX || prevTileY > tileY) {
                                        collision = 1;
                                    }
                                } else if (collision == 4) {
                                    if (prevTileX > tileX || prevTileY < tileY) {
                                        collision = 1;
                                    }
                                } else if (collision == 5 && (prevTileX < tileX || prevTileY < tileY)) {
                                    collision = 1;
                                }
                                resolveCollision(j, collision, node3.x, node3.y, node3.prevX, node3.prevY, 256);
                            }
                        }
                    }
                }
            }

            for (int j = 0; j < linkSlotCount; j++) {
                if (!links[j].removed) {
                    final Node node3 = nodes[links[j].from];
                    final Node node4 = nodes[links[j].to];

                    final int actorX = node3.x / tileWidth;
                    final int actorY = node3.y / tileHeight;
                    final int targetX = node4.x / tileWidth;
                    final int targetY = node4.y / tileHeight;

                    if (actorY >= 0 && actorY < gridRows && targetY >= 0 && targetY < gridRows
                            && actorX >= 0 && actorX < gridCols && targetX >= 0 && targetX < gridCols) {
                        int mask = occupancy[actorY * gridCols + actorX] >> 16;
                        int targetMask = occupancy[targetY * gridCols + targetX] >> 16;

                        int i = 0;
                        while (i < 5) {
                            if (((mask & 1) == 1 || (targetMask & 1) == 1) && !collectibles[i].removed && collectibles[i].edgeIndex == -1
                                    && edgeDistance(j, collectibles[i].x, collectibles[i].y) <= 144) {
                                //if not attached to edge, attach to edge
                                final int itemX = nearestLinkX;
                                final int itemY = nearestLinkY;

                                if (collectibles[i].edgeIndex != -2) {
                                    markCollectibleCells(i, true);
                                    collectibles[i].edgeIndex = j;
                                    final int dx = itemX - nodes[links[j].from].x >> 5;
                                    final int dy = itemY - nodes[links[j].from].y >> 5;
                                    final int ropePosition = isqrt((dx * dx + dy * dy) / (links[j].lengthSq >> 5) << 5);
                                    collectibles[i].edgePos = ropePosition;
                                    collectibles[i].orderTime = currentTime;
                                    collectibles[i].heading = 0;

                                    spawnEffectAt(12, itemX, itemY);

                                    if (tutorialKind == 2 && saveData[17] == 0) {
                                        saveData[17] = 1;
                                        saveData[20] = 1;
                                        saveOptions();
                                        hintArrowShown = true;
                                        focusX = collectibles[i].x;
                                        focusY = collectibles[i].y;
                                        final int enemyY = collectibles[i].y;
                                        showMessageAt(strings[52], 683);
                                        focusY += tileHeight;
                                        facing = 1;
                                        panCameraTo(collectibles[i].x, enemyY - tileHeight * 3);
                                    }
                                }
                            }
                            i++;
                            mask >>= 1;
                            targetMask >>= 1;
                        }
                    }
                }
            }
        }

        for (int i = 0; i < linkSlotCount; i++) {
            Edge edge;
            if (!(edge = links[i]).removed) {
                if ((links[i].flags & 1) == 0 && (links[i].stress > 7500 || links[i].stress < -7500)) {
                    removeEdge(i, true);
                    vibrate(100);
                    final int midX = nodes[links[i].from].x + nodes[links[i].to].x >> 1;
                    final int midY = nodes[links[i].from].y + nodes[links[i].to].y >> 1;
                    spawnEffectAt(1, midX, midY);
                    nextPositiveInt();
                }
                edge.lastStress = edge.stress;
                edge.stress = 0;
            }
        }
    }


    private static void resolveCollision(int nodeIndex, int collision, int x, int y, int prevX, int prevY, int scale) {
        final Node node = nodes[nodeIndex];
        final int startX = x;
        final int startY = y;
        if (collision == 1) {
            int halfY = (y - prevY) >> 1;
            int halfX = (x - prevX) >> 1;

            final int centerX = rayTileX * tileWidth + (tileWidth >> 1);
            final int centerY = rayTileY * tileHeight + (tileHeight >> 1);

            final int deltaX = prevX - centerX;
            final int deltaY = prevY - centerY;

            int top = (deltaY >= deltaX && deltaY >= -deltaX) ? 1 : 0;
            int bottom = (deltaY <= deltaX && deltaY <= -deltaX) ? 1 : 0;
            int left = (deltaY >= deltaX && deltaY <= -deltaX) ? 1 : 0;
            int right = (deltaY <= deltaX && deltaY >= -deltaX) ? 1 : 0;

            if (left != 0) {
                if (tileAt(prevX / tileWidth, prevY / tileHeight) == 1) {
                    if (tileAt(prevX / tileWidth - 1, prevY / tileHeight) == 1) {
                        bottom = top = 1;
                    }
                }
            }
            if (right != 0) {
                if (tileAt(prevX / tileWidth, prevY / tileHeight) == 1) {
                    if (tileAt(prevX / tileWidth + 1, prevY / tileHeight) == 1) {
                        bottom = top = 1;
                    }
                }
            }
            if (top != 0) {
                if (tileAt(prevX / tileWidth, prevY / tileHeight) == 1) {
                    if (tileAt(prevX / tileWidth, prevY / tileHeight + 1) == 1) {
                        right = left = 1;
                    }
                }
            }
            if (bottom != 0) {
                if (tileAt(prevX / tileWidth, prevY / tileHeight) == 1) {
                    if (tileAt(prevX / tileWidth, prevY / tileHeight - 1) == 1) {
                        right = left = 1;
                    }
                }
            }

            if (top != 0 && halfY <= 0 || bottom != 0 && halfY >= 0) {
                y -= halfY << 2;
            }
            if ((left != 0 && halfX >= 0) || (right != 0 && halfX <= 0)) {
                x -= halfX << 2;
            }

            int blend = 384;
            final int moveX = x - prevX;
            final int moveY = y - prevY;
            if ((moveX * moveX + moveY * moveY >> 10) < 144) {
                blend = 0;
            }
            x = (blend * x + (1024 - blend) * prevX >> 10);
            y = (blend * y + (1024 - blend) * prevY >> 10);

        } else if (collision >= 2 && collision <= 5) {
            int halfX = (x - prevX) >> 1;
            int halfY = (y - prevY) >> 1;
            if ((collision == 5 && (x <= prevX || y <= prevY)) || (collision == 3 && (x >= prevX || y >= prevY))) {
                x -= halfX + halfY << 1;
                y -= halfX + halfY << 1;
            }
            if ((collision == 4 && (x >= prevX || y <= prevY)) || (collision == 2 && (x <= prevX || y >= prevY))) {
                x -= halfX - halfY << 1;
                y += halfX - halfY << 1;
            }
            int blend = 384;
            final int moveX = x - prevX;
            final int moveY = y - prevY;
            if ((moveX * moveX + moveY * moveY >> 10) < 144) {
                blend = 0;
            }
            x = (blend * x + (1024 - blend) * prevX >> 10);
            y = (blend * y + (1024 - blend) * prevY >> 10);
        } else if (collision == 10) {
            for (int i = 0; i < linkSlotCount; i++) {
                if (!links[i].removed) {
                    if (links[i].from == nodeIndex || links[i].to == nodeIndex) {
                        removeEdge(i, false);
                        vibrate(100);
                        for (int j = 0; j < collectibleCount; j++) {
                            if (!collectibles[j].removed && collectibles[j].edgeIndex == i) {
                                removeCollectible(j, -1);
                            }
                        }
                        final int midX = nodes[links[i].from].x + nodes[links[i].to].x >> 1;
                        final int midY = nodes[links[i].from].y + nodes[links[i].to].y >> 1;
                        spawnEffect(2, midX, midY, false);
                    }
                }
            }
            addSimpleEntry(3, nodes[nodeIndex].x, nodes[nodeIndex].y, 200);
            removeNode(nodeIndex);
        }
        node.x -= startX - x << 8 >> 8;
        node.y -= startY - y << 8 >> 8;
        node.prevX = node.prevX;
        node.prevY = node.prevY;
    }


    private static void resetEntryCounts() {
        particleCount = 0;
        emitterCount = 0;
    }


    private static void removeObjectEntry(final int n) {
        particles[n].free = true;
    }


    private static int scheduleScreenEffect(final int type, final int x, final int y, final int ignoredLife, final int ignoredMode, final int data) {
        return addActorEntry(type, x, y, 100, 1, data, true);
    }


    private static int addActorEntry(final int type, final int x, final int y, final int life, final int mode, final int data, final boolean looping) {
        int slot = emitterCount;
        int index = 0;
        while (index < emitterCount) {
            if (emitters[index].life <= 0) {
                slot = index;
                break;
            }
            ++index;
        }
        if (slot == 30) {
            // no free slot
            return -1;
        }
        emitters[slot].type = type;
        emitters[slot].x = x;
        emitters[slot].y = y;
        emitters[slot].life = life;
        emitters[slot].mode = mode;
        emitters[slot].data = data;
        emitters[slot].looping = looping;
        if (slot == emitterCount) {
            ++emitterCount;
        }
        return slot;
    }


    private static int addSimpleEntry(final int ignoredType, final int x, final int y, final int life) {
        return addActorEntry(3, x, y, life, 0, 0, false);
    }


    private static void spawnEffectFromScreen(final int type, final int screenX, final int screenY) {
        spawnEffect(type, (screenX - HALFW) * tileWidth / TS - cameraX + cameraX, -(screenY - HALFH) * tileHeight / TS - cameraY + cameraY, true);
    }


    private static void spawnEffectAt(final int type, final int x, final int y) {
        spawnEffect(type, x, y, false);
    }


    private static void spawnEffect(int type, int x, int y, boolean replace) {
        int holdMs = 0;
        boolean hasLinkedObject = false;
        int linkedObjectIndex = -1;
        switch (type) {
            case 0:
                if (nextPositiveInt() % 10 == 0) {
                    int velX = nextPositiveInt() % 1000 - 500;
                    int lifetime = 375 + nextPositiveInt() % 375;
                    addParticle(0, x + (nextPositiveInt() % tileWidth - (tileWidth >> 1)), y + (nextPositiveInt() % tileWidth - (tileWidth >> 1)), velX, 3000, 0, -50,
                            lifetime, false, -1, replace);
                }
                if (nextPositiveInt() % 5 == 0) {
                    addParticle(1, x, y, nextPositiveInt() % 12000 - 6000, 10000, 0, -1000, 1000
                            + nextPositiveInt() % 1000, false, -1, replace);
                    return;
                }
                break;
            case 1:
                for (int i = 0; i < 4; i++) {
                    int lifetime;
                    if (phase == 0) {
                        lifetime = 1000 + nextPositiveInt() % 500 >> 1;
                    } else {
                        lifetime = 3000;
                    }
                    int offsetX = nextPositiveInt() % (2 * tileWidth) - tileWidth;
                    int offsetY = nextPositiveInt() % tileHeight;
                    if (phase == 0) {
                        offsetX = (offsetX >> 1);
                        offsetY = (-offsetY >> 1);
                    }
                    hasLinkedObject = true;
                    linkedObjectIndex = 4;
                    addParticle(2, x + offsetX, y + offsetY, (offsetX >> 1), (offsetY >> 1), 0, -1000, lifetime, true, 4, replace);
                }
                // falls through: sparks also leave a trail
            case 2:
                for (int i = 0; i < 3; i++) {
                    int velX = nextPositiveInt() % 1000 - 500;
                    int lifetime = 250 + nextPositiveInt() % 250;
                    addParticle(0, x + (nextPositiveInt() % tileWidth - (tileWidth >> 1)), y
                            + (nextPositiveInt() % tileHeight - (tileHeight >> 1)), velX, 3000, 0, -100, lifetime, hasLinkedObject, linkedObjectIndex, replace);
                }
                return;
            case 3: {
                int offX = nextPositiveInt() % (tileWidth >> 1) - (tileWidth >> 2);
                int offY = (tileHeight >> 1);
                if (nextPositiveInt() % 24 == 0) {
                    addParticle(0, x + offX, y + offY, nextPositiveInt() % 1000 - 500, 3000, 0, -50,
                            250 + nextPositiveInt() % 150, false, -1, replace);
                }
                if (nextPositiveInt() % 3 == 0) {
                    int dy = 6000 + nextPositiveInt() % 2000;
                    int dx = nextPositiveInt() % 5000 - 2500;
                    holdMs = nextPositiveInt() % 100 - 50;
                    addParticle(3, x + offX, y + offY, dx, dy, holdMs, -200, 250
                            + nextPositiveInt() % 350, false, -1, replace);
                }
                for (int i = 0; i < 2; i++) {
                    int dy = nextPositiveInt() % 10000 + 6000;
                    int dx = nextPositiveInt() % 5000 - 2500;
                    int holdMs2 = 500 + nextPositiveInt() % 500;
                    addParticle(4, x, y + nextPositiveInt() % (tileHeight << 1), dx, dy, holdMs, -1000, holdMs2, false, -1, replace);
                }
                return;
            }
            case 4:
                if (nextPositiveInt() % 2 == 0) {
                    addParticle(5, x, y, nextPositiveInt() % 100 - 50, 1000, 0, -100, 500
                            + nextPositiveInt() % 250, false, -1, replace);
                    return;
                }
                break;
            case 5: {
                int holdMs2 = 2000 + nextPositiveInt() % 1000;
                int dy = 7500 + nextPositiveInt() % 2500;
                addParticle(6, x, y, nextPositiveInt() % 20000 - 10000, dy, 0, -1000, holdMs2, true, 4, replace);
                return;
            }
            case 6: {
                int dx = nextPositiveInt() % 5000 + 5000;
                if ((nextPositiveInt() & 1) == 0) {
                    dx = -dx;
                }
                addParticle(7, x, y, dx, 20000, 0, -1500, 3500, false, -1, replace);
                break;
            }
            case 7:
                for (int i = 0; i < 7; i++) {
                    int lifetime = 250 + nextPositiveInt() % 250;
                    int dx = nextPositiveInt() % (tileWidth << 2) - (tileWidth << 1);
                    addParticle(0, x + dx, y + (nextPositiveInt() % (tileHeight << 1) + tileHeight * 3), dx / 30, 3000, 0, -150, lifetime, false, -1, replace);
                }
                return;
            case 8:
                for (int i = 0; i < 3; i++) {
                    int lifetime = 250 + nextPositiveInt() % 250;
                    int dx = nextPositiveInt() % (tileWidth << 2) - (tileWidth << 1);
                    addParticle(0, x + dx, y + nextPositiveInt() % (tileHeight << 1), dx / 30, 3000, 0, -150, lifetime, false, -1, replace);
                }
                return;
            case 9:
                // the bound is drawn again on every pass
                for (int i = 0; i < 5 + nextPositiveInt() % 16; i++) {
                    int dy = nextPositiveInt() % 10000 + 15000;
                    int lifetime = 500 + nextPositiveInt() % 500;
                    int offY = 40960;
                    int offX;
                    int velX = (offX = nextPositiveInt() % 60 - 30 << 10) / 5;
                    addParticle(8, x + offX, y + offY, velX, dy, 0, -1300, lifetime, false, -1, replace);
                }
                return;
            case 10:
                for (int i = 0; i < 4; i++) {
                    int lifetime = 250 + nextPositiveInt() % 250;
                    addParticle(9, x + (nextPositiveInt() % tileWidth - (tileWidth >> 1)), y
                            + (nextPositiveInt() % tileHeight - (tileHeight >> 1)), 1000, 0, -150, 0,
                            lifetime, false, -1, replace);
                }
                return;
            case 11:
                if (nextPositiveInt() % 7 == 0) {
                    for (int i = 0; i < 13; i++) {
                        int lifetime = 300 + nextPositiveInt() % 250;
                        addParticle(10, x + (nextPositiveInt() % (tileWidth >> 1) - (tileWidth >> 2)), y
                                + (nextPositiveInt() % (tileHeight >> 1) - (tileHeight >> 2)), 1000, 0, -150, 0,
                                lifetime, false, -1, replace);
                    }
                    return;
                }
                break;
            case 12:
                // ring of ten particles moving toward the center
                for (int i = 0; i < 10; i++) {
                    int lifetime = 250 + nextPositiveInt() % 250;
                    short sinFac = sineTable[(i << 9) / 10];
                    short cosFac = sineTable[(i << 9) / 10 + 128 & 0x1ff];
                    int dx = sinFac << 3;
                    int dy = cosFac << 3;
                    int velX = -dx >> 3;
                    int velY = -dy >> 3;
                    addParticle(11, x + dx, y + (dy - (tileHeight >> 1)), velX, velY,
                            -velX >> 6, -velY >> 6, lifetime, false, -1,
                            replace);
                }
                return;
            case 13:
                for (int i = 0; i < 10; i++) {
                    int lifetime = 250 + nextPositiveInt() % 250;
                    short sinFac = sineTable[(i << 9) / 10];
                    short cosFac = sineTable[(i << 9) / 10 + 128 & 0x1ff];
                    int dx = -sinFac >> 1;
                    int dy = -cosFac >> 1;
                    addParticle(11, x, y, dy, dx, -dy >> 4, -350 - (dx >> 4),
                            lifetime, false, -1, replace);
                }
                return;
            case 14:
            case 15:
                for (int i = 0; i < 10; i++) {
                    int lifetime;
                    if (type == 15) {
                        lifetime = 250 + nextPositiveInt() % 75;
                    } else {
                        lifetime = 350 + nextPositiveInt() % 250;
                    }
                    short sinFac = sineTable[(i << 9) / 10];
                    short cosFac = sineTable[(i << 9) / 10 + 128 & 0x1ff];
                    int dx = -sinFac >> 1;
                    int dy = -cosFac >> 1;
                    addParticle(11, x, y, dy, dx, -dy >> 5, -350 - (dx >> 4),
                            lifetime, false, -1, replace);
                }
                return;
            case 16: {
                int dx = ((nextPositiveInt() % 101 >> 1) - 25 + 88 - 88) * tileWidth / 12 - cameraX;
                int dy = -(-nextPositiveInt() % 3 + 110 - 110) * tileHeight / 12 - cameraY;
                for (int i = 0; i < 30; i++) {
                    int velY = 9000 + nextPositiveInt() % 9000;
                    addParticle(13, x + dx, y + dy, nextPositiveInt() % 10000 - 5000, velY,
                            nextPositiveInt() % 100 - 50, -600, 250 + nextPositiveInt() % 350, false, -1, replace);
                }
                return;
            }
            default:
                for (int i = 0; i < 10; i++) {
                    int lifetime = 250 + nextPositiveInt() % 250;
                    int dy = nextPositiveInt() % tileHeight - (tileHeight >> 1);
                    int offX1 = 4000 - nextPositiveInt() % 8000;
                    addParticle(11, x, y + dy, 4000 - nextPositiveInt() % 8000, offX1, 0, 0,
                            lifetime, false, -1, replace);
                }
                return;
        }
    }


    private static void drawParticles() {
        // interpolate between the previous and current position within the 33 ms tick
        int mu = (actionTimer << 10) / 33;
        int muInv = 1024 - mu;

        for (int i = 0; i < particleCount; i++) {
            if (!particles[i].free) {
                Particle lb;
                int curX = (lb = particles[i]).x * mu + lb.prevX * muInv >> 10;
                int curY = lb.y * mu + lb.prevY * muInv >> 10;

                if (lb.screenFixed) {
                    curX -= cameraX;
                    curY -= cameraY;
                }
                int relLife = (lb.age << 10) / lb.lifetime;
                switch (lb.type) {
                    case 0:
                        drawSprite(28 + (relLife * 3 >> 10), (curX + cameraX) * TS / tileWidth + HALFW,
                                -(curY + cameraY) * TS / tileHeight + HALFH, 3, 0);
                        break;
                    case 1:
                        drawTarget.setColor(0);
                        drawTarget.fillRect((curX + cameraX) * TS / tileWidth + HALFW, -(curY + cameraY) * TS / tileHeight + HALFH, 2, 2);
                        break;
                    case 2: {
                        int diminishVal = (lb.age & 0x1ff) + (hashInt(i) & 0x1ff) + 4 >> 3 & 0x1f;
                        int onLowerLayer = 0;
                        if (diminishVal >= 16) {
                            onLowerLayer = 1;
                            diminishVal -= 16;
                        }

                        drawSprite(diminishVal + 958, (curX + cameraX) * TS / tileWidth + HALFW, -(curY + cameraY) * TS / tileHeight + HALFH, 3, onLowerLayer);
                        break;
                    }
                    case 3:
                        drawSprite(35 + (relLife * 5 >> 10), (curX + cameraX) * TS / tileWidth + HALFW,
                                -(curY + cameraY) * TS / tileHeight + HALFH, 3, 0);
                        break;
                    case 4:
                        drawSprite(31 + (relLife << 2 >> 10), (curX + cameraX) * TS / tileWidth + HALFW,
                                -(curY + cameraY) * TS / tileHeight + HALFH, 3, 0);
                        break;
                    case 5:
                        drawSprite(40 + (relLife * 3 >> 10), (curX + cameraX) * TS / tileWidth + HALFW,
                                -(curY + cameraY) * TS / tileHeight + HALFH, 3, 0);
                        break;
                    case 6: {
                        int frame = 3 * (lb.age << 10) / 500 >> 10;
                        drawSprite((frame > 2 ? 2 : frame) + 928,
                                (curX + cameraX) * TS / tileWidth + HALFW, -(curY + cameraY) * TS / tileHeight + HALFH, 3, 0);
                        break;
                    }
                    case 7:
                        drawAnimSprite(-1, curX, curY, 17, 13 * (relLife << 10) / 10, 0);
                        break;
                    case 8:
                        drawTarget.setColor(0xF7F6E2);
                        drawTarget.fillRect((curX + cameraX) * TS / tileWidth + HALFW - 3, -(curY + cameraY) * TS / tileHeight + HALFH - 3, 3, 3);
                        break;
                    case 9:
                        drawSprite(22 + (relLife * 6 >> 10), (curX + cameraX) * TS / tileWidth + HALFW, -(curY + cameraY) * TS / tileHeight + HALFH, 3, 0);
                        break;
                    case 11:
                        drawSprite(18 + (relLife << 2 >> 10), (curX + cameraX) * TS / tileWidth + HALFW, -(curY + cameraY) * TS / tileHeight + HALFH, 3, 0);
                        break;
                    case 12:
                        drawSprite(7 + (relLife << 2 >> 10), (curX + cameraX) * TS / tileWidth + HALFW, -(curY + cameraY) * TS / tileHeight + HALFH, 3, 0);
                        break;
                    case 13:
                        drawSprite(11 + (relLife * 3 >> 10), (curX + cameraX) * TS / tileWidth + HALFW, -(curY + cameraY) * TS / tileHeight + HALFH, 3, 0);
                        break;
                    default:
                        drawSprite(40 + ((1024 - relLife) * 3 >> 10), (curX + cameraX) * TS / tileWidth + HALFW,
                                -(curY + cameraY) * TS / tileHeight + HALFH, 3, 0);
                        break;
                }
            }
        }
    }


    private static int addParticle(int type, int x, int y, int velX, int velY, int velShiftX,
                                   int velShiftY, int ttl, boolean createOnDespawn, int trailEffect, boolean globalAlt) {
        int freeIndex;

        freeIndex = particleCount;
        for (int i = 0; i < particleCount; i++) {
            if (particles[i].free) {
                freeIndex = i;
                break;
            }
        }
        if (freeIndex == 250) {
            return -1;
        }

        particles[freeIndex].type = type;

        Particle lb;
        (lb = particles[freeIndex]).x = (particles[freeIndex]).startX = x;
        lb.y = (particles[freeIndex]).startY = y;
        particles[freeIndex].prevX = x - velX;
        particles[freeIndex].prevY = y - velY;
        particles[freeIndex].free = false;
        particles[freeIndex].age = 0;
        particles[freeIndex].accelX = velShiftX;
        particles[freeIndex].accelY = velShiftY;
        particles[freeIndex].lifetime = ttl;
        particles[freeIndex].screenFixed = globalAlt;
        particles[freeIndex].trailing = createOnDespawn;
        particles[freeIndex].trailEffect = trailEffect;

        if (freeIndex == particleCount) {
            particleCount++;
        }

        return freeIndex;
    }


    private static void updateParticles() {
        for (int ssIterator = 0; ssIterator < emitterCount; ssIterator++) {
            if (emitters[ssIterator].data > 0) {
                emitters[ssIterator].data -= 33;
            } else if (emitters[ssIterator].life > 0) {
                if (emitters[ssIterator].looping) {
                    spawnEffectFromScreen(emitters[ssIterator].type,
                            emitters[ssIterator].x, emitters[ssIterator].y);
                } else {
                    spawnEffect(emitters[ssIterator].type, emitters[ssIterator].x, emitters[ssIterator].y, false);
                }
                emitters[ssIterator].life -= 33;
                if (emitters[ssIterator].mode > 0) {
                    emitters[ssIterator].mode--;
                    if (emitters[ssIterator].mode == 0) {
                        emitters[ssIterator].life = 0;
                    }
                }
            }
        }

        for (int i = 0; i < particleCount; i++) {
            if (!particles[i].free) {
                Particle particle = particles[i];

                // update time
                particle.age += 33;
                if (particle.age >= particle.lifetime) {
                    removeObjectEntry(i);
                } else {
                    if (!particle.screenFixed) {
                        int minOffX = -188 * tileWidth / TS - cameraX;
                        int maxOffY = 210 * tileHeight / TS - cameraY;
                        int maxOffX = 188 * tileWidth / TS - cameraX;
                        int minOffY = -210 * tileHeight / TS - cameraY;
                        if (particle.x < minOffX || particle.x > maxOffX
                                || particle.y > maxOffY || particle.y < minOffY) {
                            removeObjectEntry(i);
                            continue;
                        }
                    }
                    if (particle.type == 2 && phase == 0) {
                        // steer toward a fixed target with a sideways wobble
                        int currentDistX = -66 * tileWidth / TS - cameraX;
                        int currentDistY = 81 * tileHeight / TS - cameraY;
                        particle.accelX = 0;
                        particle.accelY = 0;
                        particle.x = easeLerp(currentDistX, particle.startX, particle.lifetime - particle.age, particle.lifetime, -1)
                                + (tileWidth * sineTable[(particle.age >> 1) + (hashInt(i) & 0x1ff) & 0x1ff] >> 14);
                        particle.y = easeLerp(currentDistY, particle.startY, particle.lifetime - particle.age, particle.lifetime, -1);
                    }

                    // Verlet step with acceleration and slight damping
                    int tmpX = particle.x;
                    int tmpY = particle.y;
                    particle.x += particle.x - particle.prevX + 1 * particle.accelX - (particle.x - particle.prevX >> 7);
                    particle.y += particle.y - particle.prevY + 1 * particle.accelY - (particle.y - particle.prevY >> 7);

                    particle.prevX = tmpX;
                    particle.prevY = tmpY;

                    if (particle.trailing) {
                        spawnEffect(particle.trailEffect, particle.x, particle.y, false);
                    }
                }
            }
        }
    }


    private static void resetTileGrid() {
        gridCols = 0;
        gridRows = 0;
        tileWidth = 0x8000;
        tileHeight = 0x8000;

        if (!terrainRectsAllocated) {
            terrainRectCount = 0;
            terrainRectsAllocated = true;
            terrainRects = new int[50 * 4];
        }
    }


    private static void releaseTileGrid() {
        if (terrainRectsAllocated) {
            terrainRectsAllocated = false;

            terrainRects = null;

            for (int i = 0; i < terrainRectCount; i++) {
                images[i + 1836] = null;
            }

            terrainRectCount = 0;
        }

        occupancy = null;
        tileTypes = null;
    }


    private static void readLevelSummary(int animation, int animationType, int frameInAnim, Level levelRef) {
        byte[] readData = levelMaps[animation * 3 * 3 + animationType * 3 + frameInAnim];
        int i = 0;
        i++;
        byte width = readData[0];
        i++;
        byte height = readData[1];
        i++;
        levelRef.linkBudget = readData[2];
        i++;

        byte localVarCount = readData[3];
        i++;
        byte localGreenZone;

        if ((localGreenZone = readData[4]) > 200 || localGreenZone < 0) {
            localGreenZone = 0;
        }

        levelRef.bonusTarget = localGreenZone;
        i++;
        i++;

        int[] mcs = new int[localVarCount];
        for (int o = 0; o < localVarCount; o++) {
            mcs[o] = readData[i++];
        }

        // count the cells whose mapped tile type is 12
        levelRef.requiredCollected = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (mcs[readData[i++]] == 12) {
                    levelRef.requiredCollected++;
                }
            }
        }
    }


    /**
     * Loads the data of the current level and resets the level state.
     */
    private static void loadLevel() {
        byte[] levelData = levelMaps[islandIndex * 3 * 3 + levelRow * 3 + levelCol];

        candidates = new int[100];

        // Reset the adjacency table
        adjacency = new short[2100];
        for (int i = 0; i < 2100; i++) {
            adjacency[i] = -1;
        }

        // Reset the closed list
        unlinkedNeighbors = new short[2100];
        for (int i = 0; i < 2100; i++) {
            unlinkedNeighbors[i] = -1;
        }

        maxSearchVisits = 150000;

        // Pool objects
        savedNodeStates = new NodeState[140];
        savedLinkStates = new LinkState[50];
        for (int i = 0; i < 140; i++) {
            savedNodeStates[i] = new NodeState();
        }
        for (int i = 0; i < 50; i++) {
            savedLinkStates[i] = new LinkState();
        }

        collectibleSkipped = new boolean[5];
        for (int i = 0; i < 5; i++) {
            collectibleSkipped[i] = false;
        }

        // Graph building buffers
        nodes = new Node[140];
        for (int i = 0; i < 140; i++) {
            nodes[i] = new Node();
        }
        links = new Edge[50];
        for (int i = 0; i < 50; i++) {
            links[i] = new Edge();
        }
        graphChanged = true;
        linkSlotCount = 0;
        nodeCount = 0;
        neighborsValid = false;

        heuristic = null;

        // Search buffers
        visited = new boolean[140];
        bestCost = new int[140];
        pathStack = new int[140];

        simulationStarted = false;
        scrollSpeedX = 0;
        scrollSpeedY = 0;
        hintArrowShown = false;
        flyoverPoints = new int[10];
        collectibles = new Collectible[5];
        for (int i = 0; i < 5; i++) {
            collectibles[i] = new Collectible();
        }
        collectibleCount = 0;
        unitPaths = new int[500];
        unitPathLengths = new int[5];
        unitDrawOrder = new int[5];
        for (int i = 0; i < 5; i++) {
            unitDrawOrder[i] = i;
        }
        unitCount = 0;
        units = new Unit[MAX_UNITS];
        for (int i = 0; i < 5; i++) {
            units[i] = new Unit();
        }

        collectibleClaimed = new boolean[5];
        for (int i = 0; i < MAX_UNITS; i++) {
            collectibleClaimed[i] = false;
        }

        exitCosts = new int[140];
        for (int i = 0; i < 140; i++) {
            exitCosts[i] = -1;
        }

        anchorPoints = new int[512];
        hasTimeShift = false;

        // One call per color index
        for (int i = 0; i < 256; i++) {
            anchorIndex = i;
            drawAnimSprite(0, -1, -1, 11, (i << 16) / 256, 1);
        }

        anchorIndex = -1;

        startNodeAnim = -1;
        setStartNodeAnim(0);

        hopEffectSpawned = false;
        slots = new SlotState[5];
        for (int i = 0; i < 5; i++) {
            slots[i] = new SlotState();
            slots[i].previousState = -1;
            slots[i].state = 0;
            slots[i].changeTime = currentTime;
        }

        startNode = -1;
        exitNode = -1;
        buildPhaseActive = true;
        linkTotal = 50;

        stallTimer = 0;

        Level current;

        if (levelRow >= 0 && levelCol >= 0 && !(current = levels[islandIndex * 3 * 3 + levelRow * 3 + levelCol]).visited) {
            current.visited = true;
            current.age = 0;
            saveMission(islandIndex, levelRow, levelCol, current, true);
        }

        parallaxLayerCount = (parallaxData.length / 5 - 1) / 4;
        backLayerCount = 0;

        while (backLayerCount < parallaxLayerCount && parallaxData[((parallaxLayerCount << 2) + 1) * islandIndex + 1 + 4 * backLayerCount + 1] > 0) {
            backLayerCount++;
        }
        phase = -1;
        runStartTime = 0;

        createBlankImage(1835, SCRW, SCRH);
        resetTileGrid();

        // Header
        byte[] data = levelData;
        int pos = 0;
        gridCols = data[pos++];
        gridRows = data[pos++];
        linkTotal = data[pos++];
        tileTypeCount = data[pos++];
        if ((stallTimer = data[pos++]) > 200 || stallTimer < 0) {
            stallTimer = 0;
        }
        // two header bytes are skipped
        pos++;
        pos++;
        tileTypes = new int[tileTypeCount];
        for (int i = 0; i < tileTypeCount; i++) {
            tileTypes[i] = data[pos++];
        }
        int tilePos = pos;
        occupancy = new int[gridCols * gridRows];

        flyoverAX = -1;
        flyoverAY = -1;
        flyoverBX = -1;
        flyoverBY = -1;
        flyoverCX = -1;
        flyoverCY = -1;

        for (int i = 0; i < collectibleCount; i++) {
            if (!collectibles[i].removed) {
                removeCollectible(i, -1);
            }
        }
        collectibleCount = 0;

        // Stays true until a camera tile (type 24) is met
        boolean cameraFree = true;

        for (int row = 0; row < gridRows; row++) {
            for (int col = 0; col < gridCols; col++) {
                byte tile = data[tilePos++];
                int type;
                switch (type = tileTypes[data[tilePos - 1]]) {
                    case 12:
                        {
                            int x = col * tileWidth + tileWidth / 2;
                            int y = row * tileHeight + tileHeight / 2;
                            int slot = collectibleCount;
                            for (int n = 0; n < collectibleCount; n++) {
                                if (collectibles[n].removed) {
                                    slot = n;
                                    break;
                                }
                            }
                            collectibles[slot].startX = x;
                            collectibles[slot].startY = y;
                            collectibles[slot].x = x;
                            collectibles[slot].y = y;
                            collectibles[slot].edgeIndex = -1;
                            collectibles[slot].removed = false;
                            collectibles[slot].carried = false;
                            markCollectibleCells(slot, false);
                            if (slot == collectibleCount) {
                                collectibleCount++;
                            }
                            tile = 0;
                            break;
                        }
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                        {
                            int node = addNode(col * tileWidth + tileWidth / 2, row * tileHeight + 32);
                            nodes[node].flags = 128;
                            if (type == 21) {
                                nodes[node].flags |= 1;
                            }
                            if (type == 23) {
                                nodes[node].flags |= 0x1d;
                                exitNode = node;
                            }
                            if (type == 20) {
                                nodes[node].flags |= 0x1d;
                                startNode = node;
                                if (cameraFree) {
                                    cameraDragX = cameraX = -(col * tileWidth + tileWidth / 2);
                                    cameraDragY = cameraY = -(row * tileHeight + tileHeight / 2);
                                    homeViewX = -cameraDragX;
                                    homeViewY = -cameraDragY;
                                }
                            }
                            break;
                        }
                    case 24:
                        cameraFree = false;
                        cameraDragX = cameraX = -(col * tileWidth + tileWidth / 2);
                        cameraDragY = cameraY = -(row * tileHeight + tileHeight / 2);
                        homeViewX = -cameraDragX;
                        homeViewY = -cameraDragY;
                        break;
                    case 25:
                        flyoverAX = col * tileWidth + tileWidth / 2;
                        flyoverAY = row * tileHeight + tileHeight / 2;
                        break;
                    case 26:
                        flyoverBX = col * tileWidth + tileWidth / 2;
                        flyoverBY = row * tileHeight + tileHeight / 2;
                        break;
                    case 27:
                        flyoverCX = col * tileWidth + tileWidth / 2;
                        flyoverCY = row * tileHeight + tileHeight / 2;
                        break;
                    default:
                        break;
                }

                occupancy[row * gridCols + col] = occupancy[row * gridCols + col] & ~0xffff | tile;
            }
        }

        // Link node pairs that are close enough, unless both carry flag 1
        for (int first = 0; first < nodeCount; first++) {
            for (int second = first + 1; second < nodeCount; second++) {
                nodes[first].flags |= 0x40;
                nodes[second].flags |= 0x40;
                int linkId;
                if (((nodes[first].flags & 1) == 0 || (nodes[second].flags & 1) == 0)
                        && distanceSquared(first, second) < 10240000
                        && (linkId = connectNodes(first, second)) >= 0) {
                    links[linkId].flags |= 3;
                }
            }
        }

        placeAnchorNodes();

        loadTileset(islandIndex);

        terrainRectCount = 0;
        int cellIdx = 0;

        for (int cy = 0; cy < gridRows; cy++) {
            for (int cx = 0; cx < gridCols; cx++) {
                if (isTerrainTile(occupancy[cellIdx]) && !isInTerrainRect(cx, cy)) {
                    addTerrainRect(cx, cy);
                }
                cellIdx++;
            }
        }
    }


    private static boolean isTerrainTile(int pos) {
        int tile = pos & 0xffff;

        switch (tileTypes[tile]) {
            case 0:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
                return false;
            default:
                if (tile != 52 && (tile < 21 || tile > 24)) {
                    return true;
                }
                return false;
        }
    }


    private static boolean isInTerrainRect(int x, int y) {
        if (x < gridCols && y < gridRows && x >= 0 && y >= 0) {
            for (int i = 0, k = 0; i < terrainRectCount; i++, k += 4) {
                if (x >= terrainRects[k] && x < terrainRects[k + 2]
                        && y >= terrainRects[k + 1] && y < terrainRects[k + 3]) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }


    private static void addTerrainRect(int col, int row) {
        int nc;
        for (nc = col; !isInTerrainRect(nc, row) && isTerrainTile(occupancy[row * gridCols + nc]) && nc - col < 14; nc++) {
        }
        int dx;
        if ((dx = nc - col) > 0) {
            // Grow downwards while each row has the same run width
            int fl = row + 1;
            while (true) {
                int fc;
                for (fc = col; !isInTerrainRect(fc, fl) && isTerrainTile(occupancy[fl * gridCols + fc]) && fc - col < 14; fc++) {
                }
                if (fc - col != dx || fl - row >= 17) {
                    break;
                }
                fl++;
            }

            int rectIdx = terrainRectCount << 2;
            terrainRects[rectIdx] = col;
            terrainRects[rectIdx + 1] = row;
            terrainRects[rectIdx + 2] = col + dx;
            terrainRects[rectIdx + 3] = fl;

            int region = terrainRectCount;
            int base = region << 2;
            int left = terrainRects[base];
            int top = terrainRects[base + 1];
            int right = terrainRects[base + 2];
            int bottom = terrainRects[base + 3];

            // Render the region's tiles into its own image
            createBlankImage(region + 1836, (right - left) * 12, (bottom - top) * 12);
            selectImageGraphics(region + 1836);

            drawTarget.setColor(0);
            drawTarget.fillRect(0, 0, (right - left) * 12, (bottom - top) * 12);
            for (int y = top; y < bottom; y++) {
                for (int x = left; x < right; x++) {
                    drawTileAt(occupancy[y * gridCols + x], (x - left) * TS, (bottom - y - 1) * TS, 0);
                }
            }
            drawTarget = screenGraphics;
            terrainRectCount++;
        }
    }


    private static void drawTileAt(int cellValue, int x, int y, int timeOffset) {
        int tileId = cellValue & 0xffff;
        drawTarget.setColor(5258029);
        switch (tileTypes[tileId]) {
            case 0:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
                return;
            default:
                if (tileId == 52) {
                    // Animated tile: eight frames
                    int tfi;
                    if ((tfi = (elapsedTime / 100 + timeOffset) % 8) != 0) {
                        drawSprite(tileImageBase + 60 + tfi - 1, x, y, 20, 0);
                        return;
                    }
                    drawSprite(tileImageBase + tileId - 1, x, y, 20, 0);
                } else {
                    drawSprite(tileImageBase + tileId - 1, x, y, 20, 0);
                }
                return;
        }
    }


    /**
     * Traces a ray over the tile grid from (x0, y0) to (x1, y1) and returns the type of the tile
     * that stops it, or 0. When slfeChk is set, the stopping point is stored in hitX/hitY.
     */
    private static int castRay(int x0, int y0, int x1, int y1, boolean slfeChk) {
        if (occupancy.length == 0) {
            return 0;
        }
        int celx = x0 / tileWidth;
        int cely = y0 / tileHeight;
        int celx2 = x1 / tileWidth;
        int cely2 = y1 / tileHeight;
        rayTileX = celx;
        rayTileY = cely;
        if (celx == celx2 && cely == cely2) {
            if (celx < 0 || cely < 0 || celx >= gridCols || cely > gridRows) {
                return 0;
            }
            int type2;
            if ((type2 = tileAt(celx, cely)) == 1 || type2 == 10) {
                hitX = x0;
                hitY = y0;
                return 1;
            }
            if (type2 == 0) {
                return 0;
            }
        }
        int j = tileHeight >> 5;
        int k = tileWidth >> 5;
        int dy = y1 - y0 >> 5;
        int dx = x1 - x0 >> 5;

        // 1 when the ray runs along an axis
        int straight = dy != 0 && dx != 0 ? 0 : 1;
        int inX = straight == 0 ? (x0 - celx * tileWidth) * dy >> 10 : x0 - celx * tileWidth >> 5;
        int inY = straight == 0 ? (y0 - cely * tileHeight) * dx >> 10 : y0 - cely * tileWidth >> 5;
        int endX = straight == 0 ? (x1 - celx2 * tileWidth) * dy >> 10 : x1 - celx2 * tileWidth >> 5;
        int endY = straight == 0 ? (y1 - cely2 * tileHeight) * dx >> 10 : y1 - cely2 * tileWidth >> 5;
        int spanX = straight == 0 ? k * dy >> 5 : k;
        int spanY = straight == 0 ? j * dx >> 5 : j;
        int cnt = 0;
        int last = 0;
        while (last == 0) {
            cnt++;
            rayTileX = celx;
            rayTileY = cely;

            if (cnt > 100) {
                hitX = x0;
                hitY = y0;
            }
            last = celx == celx2 && cely == cely2 ? 1 : 0;
            if (celx < 0 || cely < 0 || celx >= gridCols || cely > gridRows) {
                return 0;
            }
            int type;
            if ((type = tileAt(celx, cely)) != 1 && type != 10) {
                int exitX = endX;
                int exitY = endY;
                int ld = inY - inX;
                if (last == 0) {
                    if (dx != 0) {
                        if (dy > 0) {
                            exitX = spanY - ld;
                            exitY = spanY;
                        } else if (dy < 0) {
                            exitX = -ld;
                            exitY = 0;
                        } else {
                            exitX = dx > 0 ? k : 0;
                            exitY = inY;
                        }
                    }
                    if (dy != 0) {
                        if (dx == 0) {
                            exitY = dy > 0 ? j : 0;
                            exitX = inX;
                        } else if ((dy <= 0 || exitX >= spanX || exitX <= 0) && (dy >= 0 || exitX <= spanX || exitX >= 0)) {
                            if (dx < 0) {
                                exitY = ld;
                                exitX = 0;
                            } else if (dx > 0) {
                                exitY = spanX + ld;
                                exitX = spanX;
                            }
                        }
                    }
                }
                // Slope tile types
                int slopeA = type == 5 ? 1 : 0;
                int slopeB = type == 3 ? 1 : 0;
                int slopeC = type == 4 ? 1 : 0;
                int slopeD = type == 2 ? 1 : 0;
                int mirrored = slopeA == 0 && slopeB == 0 ? 0 : 1;
                int sloped;
                if ((sloped = mirrored == 0 && (slopeC == 0 && slopeD == 0 ? 0 : 1) == 0 ? 0 : 1) != 0) {
                    int entryAbove;
                    int exitAbove;
                    if (straight == 0) {
                        entryAbove = mirrored != 0 ? dy * inY > dx * (spanX - inX) ? 1 : 0 : dy * inY > dx * inX ? 1 : 0;
                        exitAbove = mirrored != 0 ? dy * exitY > dx * (spanX - exitX) ? 1 : 0 : dy * exitY > dx * exitX ? 1 : 0;
                    } else {
                        entryAbove = mirrored != 0 ? inY > k - inX ? 1 : 0 : inY > inX ? 1 : 0;
                        exitAbove = mirrored != 0 ? exitY > k - exitX ? 1 : 0 : exitY > exitX ? 1 : 0;
                    }
                    if (((dy < 0 ? 1 : 0) ^ (dx > 0 ? 1 : 0) ^ (slopeB == 0 && slopeD == 0 ? 0 : 1)) != 0) {
                        entryAbove = entryAbove == 0 ? 1 : 0;
                        exitAbove = exitAbove == 0 ? 1 : 0;
                    }
                    if (!slfeChk && (exitAbove != 0 || entryAbove != 0)) {
                        return type;
                    }
                    int crossing;
                    if (exitAbove != 0) {
                        if (mirrored != 0) {
                            inX = dy + dx == 0 ? straight != 0 ? inX : (inX << 5) / dy
                                    : (dx * k - (ld << 5)) / (dy + dx);
                            crossing = k - inX;
                        } else {
                            crossing = dx - dy == 0 ? straight != 0 ? inX : (inX << 5) / dy : (ld << 5) / (dx - dy);
                            inX = crossing;
                        }
                        inY = crossing;
                    } else if (entryAbove != 0) {
                        inX = straight == 0 ? (inX << 5) / dy : inX;
                        crossing = straight == 0 ? (inY << 5) / dx : inY;
                        inY = crossing;
                    }
                    if (exitAbove != 0 || entryAbove != 0) {
                        hitX = celx * tileWidth + (inX << 5);
                        hitY = cely * tileHeight + (inY << 5);
                        return type;
                    }
                }
                // Step into the next cell
                if (last == 0) {
                    if (dy != 0) {
                        if (exitX == 0) {
                            celx--;
                            exitX = spanX;
                            inX = spanX;
                            inY = exitY;
                        } else if (exitX == spanX) {
                            celx++;
                            inX = exitX -= spanX;
                            inY = exitY;
                        }
                    } else if (dx < 0) {
                        celx--;
                        exitX = spanX;
                        inX = spanX;
                    } else {
                        celx++;
                        exitX = 0;
                        inX = 0;
                    }
                    if (dx != 0) {
                        if (exitY == 0) {
                            cely--;
                            inY = spanY;
                            inX = exitX;
                        } else if (exitY == spanY) {
                            cely++;
                            inY = exitY - spanY;
                            inX = exitX;
                        }
                    } else if (dy < 0) {
                        cely--;
                        inY = spanY;
                    } else {
                        cely++;
                        inY = 0;
                    }
                }
                if (last == 0 && (dx < 0 && celx < celx2 || dx > 0 && celx > celx2 || dy < 0 && cely < cely2 || dy > 0 && cely > cely2)) {
                    int type2 = tileAt(celx, cely);
                    if (slfeChk) {
                        hitX = straight == 0 ? celx * tileWidth + (inX << 10) / dy : inX << 5;
                        hitY = straight == 0 ? cely * tileHeight + (inY << 10) / dx : inY << 5;
                    }
                    return type2;
                }
                continue;
            }
            if (slfeChk) {
                hitX = celx * tileWidth + (straight == 0 ? (inX << 10) / dy : inX << 5);
                hitY = cely * tileHeight + (straight == 0 ? (inY << 10) / dx : inY << 5);
            }
            return type;
        }
        return 0;
    }


    /**
     * Returns the tile type at a grid cell, or 0 outside the grid.
     *
     * @param celx Column (tile x).
     * @param cely Row (tile y).
     * @return tile type
     */
    private static int tileAt(int celx, int cely) {
        if (celx >= 0 && cely >= 0 && celx < gridCols && cely < gridRows) {
            return tileTypes[occupancy[cely * gridCols + celx] & 0xffff];
        }
        return 0;
    }


    /**
     * Asks the main loop to leave the running level.
     */
    private static void requestLevelExit() {
        exitLevelPending = true;
    }


    // Keeps the camera and its drag target inside the map bounds.
    private static void clampCamera() {
        int halfW = (HALFW * tileWidth / TS - cameraX) + cameraX;
        int halfH = (-HALFH * tileHeight / TS - cameraY) + cameraY;
        int minX = halfW + 0;
        int maxX = gridCols * tileWidth - halfW;
        int minY = 0 - halfH;
        int maxY = gridRows * tileHeight + halfH;
        if (-cameraX <= minX) cameraX = -minX - 1;
        if (-cameraY <= minY) cameraY = -minY - 1;
        if (-cameraX > maxX) cameraX = -maxX;
        if (-cameraY > maxY) cameraY = -maxY;
        if (-cameraX <= minX && -cameraX >= maxX) cameraX = ((-minX - maxX) >> 1);
        if (-cameraY <= minY && -cameraY >= maxY) cameraY = ((-maxY - minY) >> 1);
        if (phase != 0) {
            if (-cameraDragX < minX) cameraDragX = -minX;
            if (-cameraDragX > maxX) cameraDragX = -maxX;
            if (-cameraDragY < minY) cameraDragY = -minY;
            if (-cameraDragY > maxY) cameraDragY = -maxY;
        } else {
            if (-cameraDragX < 0) cameraDragX = 0;
            if (-cameraDragX > gridCols * tileWidth) cameraDragX = -gridCols * tileWidth;
            if (-cameraDragY < 0) cameraDragY = 0;
            if (-cameraDragY > gridRows * tileHeight) cameraDragY = -gridRows * tileHeight;
        }
    }


    private static void panCameraTo(int x, int y) {
        savedCameraX = cameraX;
        savedCameraY = cameraY;
        panTargetX = -x;
        panTargetY = -y;
        easeStartTime = currentTime;
        cameraEasing = true;
    }


    private static void loadTileset(int index) {
        if (loadedIsland == index) {
            return;
        }
        loadedIsland = index;
        switch (index) {
            case 0:
                loadResourceGroup(2);
                tileImageBase = 573;
                break;
            case 1:
                loadResourceGroup(3);
                tileImageBase = 644;
                break;
            case 2:
                loadResourceGroup(4);
                tileImageBase = 715;
                break;
            case 3:
                loadResourceGroup(5);
                tileImageBase = 786;
                break;
            case 4:
                loadResourceGroup(6);
                tileImageBase = 857;
                break;
        }
    }


    private static void resetTileset() {
        loadedIsland = -1;
        tileImageBase = -1;
    }


    private static int getStyleFlags(int flag) {
        if (flag == 2) {
            return 4;
        }
        if (flag == 3) {
            return 8195;
        }
        if (flag == 4) {
            return 8196;
        }
        return 3;
    }


    private static void clearCameraPath() {
        flyoverPoints = null;
    }


    // Moves the camera along the looping path, one segment per 1024 ms.
    private static void updateCameraFlyover() {
        if ((pathIndex = (pathStep = currentTime - pathStartTime) >> 10) < 0) {
            pathIndex -= pathIndex & ~0x3ff;
        }
        pathStep &= 1023;
        int prev = ((pathIndex %= pathLength) - 1 + pathLength) % pathLength;
        int cur = (pathIndex) % pathLength;
        int next = (pathIndex + 1) % pathLength;
        int after = (pathIndex + 2) % pathLength;
        int offX = cubicInterpolate(pathStep, flyoverPoints[prev << 1], flyoverPoints[cur << 1],
                flyoverPoints[next << 1], flyoverPoints[after << 1]);
        int offY = cubicInterpolate(pathStep, flyoverPoints[(prev << 1) + 1], flyoverPoints[(cur << 1) + 1],
                flyoverPoints[(next << 1) + 1], flyoverPoints[(after << 1) + 1]);
        cameraX = -offX;
        cameraY = -offY;
        cameraDragX = -offX;
        cameraDragY = -offY;
    }


    private static int getInlineBoxSize(int kind) {
        if (kind == 1) {
            return 4063242;
        } else if (kind == 2) {
            return 1835020;
        } else {
            return 5505080;
        }
    }


    private static void drawDialog() {
        if (!dialogShown) {
            int width = 116;
            int textW = measureText(4, strings[54]);
            if (width > textW) {
                width = textW;
            }
            introTextX = HALFW - (width >> 1);
            int idx = levelCol + levelRow * 3;
            int slot = (islandIndex * 9 + idx) << 1;
            String title = strings[slot + 106];
            String body = strings[slot + 107];
            String head = new StringBuffer().append("\u00134:").append(title).toString();
            String text = new StringBuffer().append(head).append("\u00132:").toString();
            if (title.length() > 0 && body.length() > 0) {
                text = new StringBuffer().append(text).append("\n\u00191:\n").toString();
            }
            initTextView(4, new StringBuffer().append(text).append(body).toString(), introTextX, 37, width, 146, 0, 0, 12, true);
            setTextScrollMode(-1, true);
            dialogShown = true;
        }
        int shown = elapsedTime - phaseStartTime;
        boolean sliding = false;
        if (phase != 4) {
            sliding = true;
            if (shown >= 1000) {
                return;
            }
            shown = 1000 - shown;
        }
        int boxW = 149;
        int measuredW = measureText(4, strings[54]) + 11 + 6;
        if (boxW > measuredW) {
            boxW = measuredW;
        }
        int boxH = textBoxHeight + 11;
        int drawW = boxW;
        int drawH = boxH;
        if (!sliding) {
            drawW = easeLerp(0, boxW, shown, 500, 1);
            drawH = easeLerp(0, boxH, shown, 500, 1);
        }
        int slideX = 0;
        if (sliding) {
            slideX = easeLerp(-SCRW, 0, shown - 400, 500, 1);
        }
        setClip(HALFW - (drawW >> 1) + slideX, HALFH - (drawH >> 1) - 10, drawW, drawH + 13);
        for (int i8 = HALFW - (drawW >> 1) + slideX; i8 < HALFW + (drawW >> 1) + slideX; i8 += 42) {
            for (int i9 = HALFH - (drawH >> 1) - 10; i9 < HALFH + (drawH >> 1) + 13; i9 += 42) {
                drawSprite(139, i8, i9, 20, 0);
            }
        }
        if (sliding) {
            panView(introTextX + slideX, textBoxY);
        }
        int left = HALFW - (drawW >> 1);
        int top = HALFH - (drawH >> 1) - 10;
        int refTop = HALFH - (boxH >> 1) - 10;
        drawH += 10;
        drawFrame(left + slideX, top, left + drawW + slideX, top + drawH + 3);
        graphics.setColor(0xFFFFFF);
        paintText(textFontStyle, textOriginX, textOriginY, textScrollPos >> 10);
        setClip(0, 0, SCRW, SCRH);
        String num = new StringBuffer().append("").append(levelCol + 1 + levelRow * 3).toString();
        String label = replacePlaceholder(strings[79], num, 1);
        int labelY = -getFontHeight(3) - 5;
        if (sliding) {
            labelY = refTop - 14;
            shown = 1000 - shown;
        }
        drawContinueArrow(shown, left + drawW + slideX - 7 - 3 - 1, top + drawH + 3 - 7 - 3, sliding);
        if (phase != 0) {
            drawScrollArrows(pageIndex > 0 || textScrollPos > 0, pageIndex < pageCount - 1);
        }
        drawSlidingText(3, HALFW, labelY, HALFW + (slideX * 3) / 4, refTop - 9 - 4, label, shown - 300 << 1, 17);
    }


    private static void resetIntroDialog() {
        dialogShown = false;
        introTextX = textBoxX;
    }


    private static void markLevelEnd(boolean skip) {
        levelEndTime = currentTime;
        if (!skip) {
            queueSound(48, 1950, false, 130);
        }
    }


    private static void releaseLevelObjects() {
        images[1835] = null;
        unitDrawOrder = null;
        anchorPoints = null;
        unitPaths = null;
        unitPathLengths = null;
        exitCosts = null;
        for (int i12=0;i12<MAX_UNITS;i12++){units[i12] = null;}
        units = null;
        collectibleClaimed = null;
        for (int i12=0;i12<5;i12++){collectibles[i12] = null;}
        collectibles = null;
        flyoverPoints = null;
        for (int i12=0;i12<5;i12++){slots = null;}
        slots = null;
    }


    private static int getSimStartDelay() {
        if (saveData[9] > 3) {
            return 0;
        }
        return 600;
    }


    private static void startLevel() {
        clearSoundQueue();
        stopLeftoverSounds();
        resetIntroDialog();
        hintArrowShown = false;
        levelClock = 0;
        actionTimer = 0;
        saveData[25] = (byte)(levelRow * 3 + levelCol + 1);
        saveData[24] = (byte)(islandIndex + 1);
        saveData[26] = 1;
        saveOptions();
        prevOpenedMenu = -1;
        targetMessageShown = false;
        sticksUsed = 0;
        lastSticksUsed = 0;
        stickCountChangeTime = -1000000;
        menuCurtainsShown = true;
        simulationStarted = false;
        curtainRight = 0;
        phase = -1;
        setPhase(4);
        dialogActive = false;
        openDialogAsMenu = false;
        firstRun = true;
        allUnitsHome = false;
        allUnitsDead = false;
        allUnitsFinished = false;
        finishScore = 0;
        markerRadius = 0;
        markerFromRadius = 0;
        markerFromAngle = 0;
        markerMode = 3;
        setMarkerMode(0);
        lastAddTime = currentTime - 400;
        lastRemoveTime = currentTime - 400;
        loadBuilding();
        levelOutcome = 0;
        stopSoundIfCurrent(8);
        stopSoundIfCurrent(9);
        stopSoundIfCurrent(19);
        // Walk left and right from the exit node's column along the ground row.
        int x0 = nodes[exitNode].x / tileWidth;
        int y0 = nodes[exitNode].y / tileHeight;
        int lx = x0;
        int left = x0;
        while (lx >= 0 && y0 > 0 && tileTypes[occupancy[(y0 - 1) * gridCols + lx] & 0xFFFF] == 1
                && (tileTypes[occupancy[y0 * gridCols + lx] & 0xFFFF] == 0 || left == lx)) {
            left = lx;
            lx--;
        }
        exitFloorLeft = left;
        int x1 = nodes[exitNode].x / tileWidth;
        int y1 = nodes[exitNode].y / tileHeight;
        int rx = x1;
        int right = x1;
        while (rx < gridCols && y1 > 0 && tileTypes[occupancy[(y1 - 1) * gridCols + rx] & 0xFFFF] == 1
                && (tileTypes[occupancy[y1 * gridCols + rx] & 0xFFFF] == 0 || right == rx)) {
            right = rx;
            rx++;
        }
        exitFloorRight = right;
        countSticksUsed();
        lastSticksUsed = sticksUsed;
        if (levelRow == 0 && levelCol == 0 && islandIndex == 0 && saveData[19] == 0) {
            tutorialKind = 1;
        } else if (levelRow == 0 && levelCol == 0 && islandIndex == 1 && saveData[20] == 0) {
            tutorialKind = 2;
        } else {
            tutorialKind = 0;
        }
        clearKeys();
        triggerSound(7, 131, 1);
    }


    private static void stopLeftoverSounds() {
        stopSoundIfCurrent(10);
        stopSoundIfCurrent(16);
        stopSoundIfCurrent(11);
    }


    private static void spawnStressParticles() {
        int strength;
        for (int i1 = 0; i1 < linkSlotCount; i1++) {
            if (!links[i1].removed && (links[i1].flags & 1) == 0) {
                int e1 = links[i1].lastStress;
                if (e1 >= 7500 || e1 <= -7500) {
                    strength = 255;
                } else if (e1 > 4000) {
                    strength = ((e1 - 4000) << 8) / 3500;
                } else if (e1 < -4000) {
                    strength = ((-e1 - 4000) << 8) / 3500;
                } else {
                    strength = 0;
                }
                if (strength > 0) {
                    int a1 = nodes[links[i1].from].x;
                    int b1 = nodes[links[i1].from].y;
                    int a2 = nodes[links[i1].to].x;
                    int b2 = nodes[links[i1].to].y;
                    int midX = (a1 + a2) >> 1;
                    int midY = (b1 + b2) >> 1;
                    spawnEffect(0, midX, midY, false);
                }
            }
        }
    }


    private static void updateLevel() {
        if (dialogActive) {
            if (openDialogAsMenu) {
                pendingMenu = dialogType;
                pauseGame(false);
                clearKeys();
            }
            setCurtainsShown(true);
            return;
        }
        if (tutorialKind > 0) {
            int shown = elapsedTime - phaseStartTime;
            if (phase == 8 && shown >= 1000) {
                if (tutorialKind == 1 && !messageVisible) {
                    if (tutorialStep == 1) {
                        setStartNodeAnim(2);
                        showMessageAt(strings[54], 256);
                        focusX = nodes[startNode].x;
                        focusY = nodes[startNode].y + (tileHeight * 5);
                        facing = 1;
                    } else if (tutorialStep == 2) {
                        setStartNodeAnim(0);
                        panCameraTo(nodes[exitNode].x, nodes[exitNode].y + (tileHeight << 2));
                        showMessageAt(strings[55], 256);
                        focusX = nodes[exitNode].x;
                        focusY = nodes[exitNode].y + (tileHeight * 3);
                        facing = 1;
                    } else if (tutorialStep == 3) {
                        int a1 = links[2].from;
                        int b1 = links[2].to;
                        int midX = (nodes[a1].x + nodes[b1].x) >> 1;
                        int midY = (nodes[a1].y + nodes[b1].y) >> 1;
                        panCameraTo(midX + ((tileWidth * 44) / TS), midY);
                        focusX = midX;
                        focusY = midY + (tileHeight << 1);
                        facing = 1;
                        showMessageAt(strings[56], 256);
                    } else if (tutorialStep > 3) {
                        panCameraTo(homeViewX, homeViewY);
                        setPhase(0);
                    }
                    tutorialStep++;
                } else if (tutorialKind == 2 && !messageVisible) {
                    if (tutorialStep == 1) {
                        showMessage(strings[53]);
                        hintArrowShown = false;
                    } else if (tutorialStep > 1) {
                        panCameraTo(homeViewX, homeViewY);
                        setPhase(0);
                    }
                    tutorialStep++;
                }
            }
        }
        if (messageVisible) {
            actionTimer += frameDelta;
            while (actionTimer >= 33) {
                updateParticles();
                actionTimer -= 33;
            }
            return;
        }
        levelClock += frameDelta;
        setCurtainsShown(false);
        if (phase == 0 && ((saveData[16] & 1) == 0) && linkTotal - sticksUsed <= 1) {
            saveData[16] |= 1;
            saveOptions();
            showMessage(strings[51]);
            hintArrowShown = true;
            focusX = (-66 * tileWidth / TS) - cameraX;
            focusY = (73 * tileHeight / TS) - cameraY;
            facing = 0;
        }
        if (phase == 2) {
            int t;
            if ((t = elapsedTime - phaseStartTime) > getSimStartDelay()) {
                setStartNodeAnim(1);
            }
            if (t > 1000 && saveData[15] == 0) {
                saveData[15] = 1;
                saveOptions();
                showMessageAt(strings[42], 640);
            }
        }
        resetGravity();
        if (phase == 5) {
            for (int i1 = 0; i1 < 5; i1++) {
                if (elapsedTime - phaseStartTime > (hashInt((i1 * 987) + (levelRow * 2301) + (levelCol * 4001)) % 1000)) {
                    setUnitState(i1, 8);
                }
            }
        }
        actionTimer += frameDelta;
        playDueSounds();
        // Fixed 33 ms simulation steps.
        while (actionTimer >= 33) {
            if (nextPositiveInt() % 20 == 0) {
                int minCol = (-HALFW * tileWidth / TS - cameraX) / tileWidth;
                int maxCol = (HALFW * tileWidth / TS - cameraX) / tileWidth;
                int maxRow = (HALFH * tileHeight / TS - cameraY) / tileHeight;
                int minRow = ((-HALFH * tileHeight / TS - cameraY) / tileHeight) - 2;
                if (minCol < 0) {
                    minCol = 0;
                }
                if (maxCol >= gridCols) {
                    maxCol = gridCols - 1;
                }
                if (maxRow > gridRows - 1) {
                    maxRow = gridRows - 1;
                }
                if (minRow < 0) {
                    minRow = 0;
                }
                int count = 0;
                for (int r = minRow; r < maxRow && count < 80; r++) {
                    for (int c = minCol; c <= maxCol && count < 80; c++) {
                        if ((occupancy[r * gridCols + c] & 0xFFFF) == 0x0034 && tileTypes[occupancy[r * gridCols + c] & 0xFFFF] == 10
                                && tileTypes[occupancy[(r + 1) * gridCols + c] & 0xFFFF] != 10) {
                            cellList[count++] = c;
                            cellList[count++] = r;
                        }
                    }
                }
                if (count > 0) {
                    int pick = (nextPositiveInt() % (count >> 1)) << 1;
                    int py = cellList[pick + 1] * tileHeight - (tileHeight >> 1);
                    addSimpleEntry(3, cellList[pick] * tileWidth + nextPositiveInt() % tileWidth, py, 50 + nextPositiveInt() % 100);
                }
            }
            if (phase == 2 || phase == 5) {
                spawnDelay += 33;
                if (unitCount < MAX_UNITS) {
                    while (spawnDelay > 2000) {
                        spawnDelay -= 2000;
                        chooseTarget(unitCount);
                        refreshPath(unitCount);
                        units[unitCount].waypoint = -1;
                        setUnitState(unitCount, 7);
                        setSpriteState(unitCount, 4);
                        if (++unitCount > 5) {
                            unitCount--;
                        } else {
                            int a1 = nodes[startNode].x;
                            int b1 = nodes[startNode].y;
                            spawnEffect(9, a1, b1, false);
                        }
                    }
                }
                int step = 33;
                if (graphChanged) {
                    routeLength(exitNode, startNode, null, 0, exitCosts, 0);
                }
                unitClock += step;
                for (int i2 = 0; i2 < collectibleCount; i2++) {
                    collectibleClaimed[i2] = false;
                }
                for (int i2 = 0; i2 < MAX_UNITS; i2++) {
                    if (units[i2].targetEntry != -1) {
                        collectibleClaimed[units[i2].targetEntry] = true;
                    }
                }
                for (int i2 = 0; i2 < MAX_UNITS; i2++) {
                    if (i2 < unitCount) {
                        updateUnit(i2, step);
                    } else if (graphChanged) {
                        chooseTarget(i2);
                    }
                }
            }
            if (simulationStarted && (currentTime - runStartTime) > getSimStartDelay()) {
                updatePhysics();
                int found = 0;
                for (int i2 = 0; i2 < nodeCount && !graphChanged; i2++) {
                    if (!nodes[i2].removed) {
                        int dxN = (nodes[i2].x - nodes[i2].restX) >> 10;
                        int dyN = (nodes[i2].y - nodes[i2].restY) >> 10;
                        if ((dxN < 0 ? -dxN : dxN) > 10 || (dyN < 0 ? -dyN : dyN) > 10) {
                            graphChanged = true;
                            neighborsValid = false;
                            found = 1;
                            break;
                        }
                    }
                }
                if (found != 0) {
                    for (int i2 = 0; i2 < nodeCount; i2++) {
                        nodes[i2].restX = nodes[i2].x;
                        nodes[i2].restY = nodes[i2].y;
                    }
                }
                spawnStressParticles();
                playEdgeSounds();
            }
            if (phase != 0) {
                updateCollectibles();
            }
            updateParticles();
            if (phase == 1) {
                if ((roundTimer += 33) >= 500) {
                    findRoute(startNode, exitNode);
                    setPhase(2);
                }
            }
            if (unitCount == 5 && allUnitsSettled()) {
                if ((stallTimer += 33) > 3000) {
                    setPhase(6);
                }
            } else {
                stallTimer = 0;
            }
            graphChanged = false;
            actionTimer -= 33;
        }
        if ((allUnitsDead || (allUnitsFinished && !allUnitsHome)) && phase != 6) {
            setPhase(6);
        }
        if (allUnitsHome && phase == 2) {
            if (finishScore < 0) {
                setPhase(6);
            } else {
                setPhase(5);
            }
        }
        updateSlots();
        if (phase == 4) {
            updateCameraFlyover();
        }
        aimX = -cameraDragX;
        aimY = -cameraDragY;
        if (phase == 0) {
            updateBuildAction();
            if (sticksUsed + 1 >= linkTotal && buildAction == 0) {
                buildAction = 3;
            }
            if (sticksUsed >= linkTotal && buildAction == 1) {
                buildAction = 3;
            }
        }
        if (!(phase == 0)) {
            buildAction = 3;
        }
    }


    private static void findNearestSegment(int x, int y)
    {
        int bestDistance = Integer.MAX_VALUE;
        int bestAlignment = Integer.MAX_VALUE;
        int nearest = -1;
        int nearestDistSq = 2147483646;
        int second = -1;
        int secondDistSq = Integer.MAX_VALUE;

        // two closest usable nodes to the agent
        for (int n = 0; n < nodeCount; n++)
        {
            if ((nodes[n].flags & 0xc) == 0 && !nodes[n].removed)
            {
                int dx = nodes[n].x - aimX >> 10;
                int dy = nodes[n].y - aimY >> 10;
                int distSq;

                if ((distSq = dx * dx + dy * dy) < secondDistSq)
                {
                    if (distSq < nearestDistSq)
                    {
                        second = nearest;
                        secondDistSq = nearestDistSq;
                        nearest = n;
                        nearestDistSq = distSq;
                    }
                    else
                    {
                        second = n;
                        secondDistSq = distSq;
                    }
                }
            }
        }

        nodeA = nearest;
        nodeB = second;

        if (nodeA >= 0 && nodeB >= 0 && !hasNeighbor(nodeA, nodeB))
        {
            Node first = nodes[nodeA];
            Node other = nodes[nodeB];
            int distance = segmentDistance(x, y, first.x, first.y, other.x, other.y) & ~0x3f;
            int originX = closestPointX;
            int originY = closestPointY;
            int dirX = x - originX >> 5;
            int dirY = y - originY >> 5;
            int segX = first.x - other.x >> 5;
            int segY = first.y - other.y >> 5;
            int segLenSq;

            if ((segLenSq = segX * segX + segY * segY >> 10) < 12800)
            {
                int alignment = 0;

                if (segLenSq != 0)
                {
                    int dot;
                    alignment = (dot = segX * dirX + segY * dirY >> 10) * dot / segLenSq;
                }

                bestAlignment = alignment;
                bestDistance = distance;
                edgeIndex = -1;
            }
        }

        for (int link = 0; link < linkSlotCount; link++)
        {
            int distance;

            if (!links[link].removed && (distance = edgeDistance(link, x, y) & ~0x3f) <= bestDistance)
            {
                int originX = nearestLinkX;
                int originY = nearestLinkY;
                int dirX = x - originX >> 5;
                int dirY = y - originY >> 5;
                int dirLen;
                int unitX = (dirLen = isqrt(dirX * dirX + dirY * dirY)) == 0 ? 0 : (x - originX << 5) / dirLen;
                int unitY = dirLen == 0 ? 0 : (y - originY << 5) / dirLen;
                Node from = nodes[links[link].from];
                Node to = nodes[links[link].to];
                int segX = from.x - to.x >> 5;
                int segY = from.y - to.y >> 5;
                int lengthSq = links[link].lengthSq >> 10;
                int alignment = 0;

                if (lengthSq != 0)
                {
                    int dot;
                    alignment = (dot = segX * unitX + segY * unitY >> 10) * dot / lengthSq;
                }

                if (distance < bestDistance || distance == bestDistance && alignment < bestAlignment)
                {
                    bestAlignment = alignment;
                    bestDistance = distance;
                    edgeIndex = link;
                    nodeA = links[edgeIndex].from;
                    nodeB = links[edgeIndex].to;
                }
            }
        }

        if (edgeIndex >= 0)
        {
            for (int pass = 0; pass < 2; pass++)
            {
                int start;
                int end;

                if (pass == 0)
                {
                    start = nodeA;
                    end = nodeB;
                }
                else
                {
                    start = nodeB;
                    end = nodeA;
                }

                int first;
                int last = (first = start * 15) + 15;

                for (int k = first; k < last && adjacency[k] != -1; k++)
                {
                    short neighbor = adjacency[k];

                    if (!nodes[neighbor].removed)
                    {
                        Node pivot = nodes[end];
                        Node next = nodes[neighbor];
                        int distance;

                        if (end != neighbor && !hasNeighbor(end, neighbor)
                                && (distance = segmentDistance(x, y, pivot.x, pivot.y, next.x, next.y) & ~0x3f) <= bestDistance)
                        {
                            int originX = closestPointX;
                            int originY = closestPointY;
                            int dirX = x - originX >> 5;
                            int dirY = y - originY >> 5;
                            int dirLen;
                            int unitX = (dirLen = isqrt(dirX * dirX + dirY * dirY)) == 0 ? 0 : (x - originX << 5) / dirLen;
                            int unitY = dirLen == 0 ? 0 : (y - originY << 5) / dirLen;
                            int segX = pivot.x - next.x >> 5;
                            int segY = pivot.y - next.y >> 5;
                            int segLenSq;

                            if ((segLenSq = segX * segX + segY * segY >> 10) < 12800)
                            {
                                int alignment = 0;

                                if (segLenSq != 0)
                                {
                                    int dot;

                                    if (abs(dot = segX * unitX + segY * unitY >> 10) > 45000)
                                    {
                                        // scale down before squaring to keep the product in range
                                        int scaled = dot >> 5;

                                        if (segLenSq >> 5 != 0)
                                        {
                                            alignment = scaled * scaled / (segLenSq >> 5);
                                        }
                                        else
                                        {
                                            alignment = scaled * scaled / segLenSq << 5;
                                        }
                                    }
                                    else
                                    {
                                        alignment = dot * dot / segLenSq;
                                    }
                                }

                                if (distance < bestDistance || distance == bestDistance && alignment < bestAlignment)
                                {
                                    bestAlignment = alignment;
                                    bestDistance = distance;
                                    edgeIndex = findEdge(end, neighbor);
                                    nodeA = end;
                                    nodeB = neighbor;
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    private static void updateBuildAction()
    {
        int posX = aimX;
        int posY = aimY;
        prevNodeA = nodeA;
        prevNodeB = nodeB;
        targetX = posX;
        targetY = posY;
        findNearestSegment(posX, posY);

        if (nodeA >= 0 && nodeB >= 0)
        {
            int edge = findEdge(nodeA, nodeB);
            buildAction = nodeA >= 0 && nodeB >= 0 && edge >= 0 ? 0 : 1;

            if (edgeIndex >= 0 && edgeDistance(edgeIndex, posX, posY) < 400 && buildAction != 1)
            {
                nodeA = links[edgeIndex].from;
                nodeB = links[edgeIndex].to;
                buildAction = 2;
            }

            boolean foundTriangle = false;

            if (buildAction == 0)
            {
                int a = nodeA;
                int b = nodeB;
                int edgeAB = findEdge(a, b);
                int bestSq = Integer.MAX_VALUE;

                for (int pass = 0; pass < 2; pass++)
                {
                    int center;

                    if (pass == 0)
                    {
                        center = a;
                    }
                    else
                    {
                        center = b;
                    }

                    int first;
                    int last = (first = center * 15) + 15;

                    for (int k = first; k < last && adjacency[k] != -1; k++)
                    {
                        short c = adjacency[k];

                        if (!nodes[c].removed)
                        {
                            // is the target inside the triangle a, b, c?
                            int tx = targetX;
                            int ty = targetY;
                            int abNx = nodes[b].y - nodes[a].y >> 5;
                            int abNy = nodes[a].x - nodes[b].x >> 5;
                            int caNx = nodes[a].y - nodes[c].y >> 5;
                            int caNy = nodes[c].x - nodes[a].x >> 5;
                            int bcNx = nodes[c].y - nodes[b].y >> 5;
                            int bcNy = nodes[b].x - nodes[c].x >> 5;
                            int relX = tx - nodes[a].x >> 5;
                            int relY = ty - nodes[a].y >> 5;
                            int sideAB = abNx * relX + abNy * relY;
                            int sideCA = caNx * relX + caNy * relY;
                            boolean inside;

                            if (sideAB > 0 && sideCA > 0 || sideAB < 0 && sideCA < 0)
                            {
                                int sideBC = bcNx * (tx - nodes[b].x >> 5) + bcNy * (ty - nodes[b].y >> 5);
                                inside = sideAB > 0 && sideCA > 0 && sideBC > 0 || sideAB < 0 && sideCA < 0 && sideBC < 0;
                            }
                            else
                            {
                                inside = false;
                            }

                            if (inside)
                            {
                                int edgeBC = findEdge(b, c);
                                int edgeAC = findEdge(a, c);
                                foundTriangle = true;
                                buildAction = 3;
                                int distSq;

                                if (edgeAB < 0 && (distSq = distanceSquared(a, b)) < bestSq)
                                {
                                    nodeA = a;
                                    nodeB = b;
                                    buildAction = 1;
                                    bestSq = distSq;
                                }

                                if (edgeBC < 0 && (distSq = distanceSquared(b, c)) < bestSq)
                                {
                                    nodeA = b;
                                    nodeB = c;
                                    buildAction = 1;
                                    bestSq = distSq;
                                }

                                if (edgeAC < 0 && (distSq = distanceSquared(a, c)) < bestSq)
                                {
                                    nodeA = a;
                                    nodeB = c;
                                    buildAction = 1;
                                    bestSq = distSq;
                                }
                            }
                        }
                    }
                }
            }

            if (nodeA >= 0 && nodeB >= 0)
            {
                if (buildAction == 1)
                {
                    int dx = nodes[nodeA].x - nodes[nodeB].x >> 10;
                    int dy = nodes[nodeA].y - nodes[nodeB].y >> 10;
                    int trace = castRay(nodes[nodeA].x, nodes[nodeA].y, nodes[nodeB].x, nodes[nodeB].y, false);

                    if (dx * dx + dy * dy > 19200 || trace == 1 || trace == 10)
                    {
                        if ((edgeIndex = nearestEdge(posX, posY)) >= 0)
                        {
                            nodeA = links[edgeIndex].from;
                            nodeB = links[edgeIndex].to;
                            buildAction = 0;
                        }
                        else
                        {
                            int bestDist = Integer.MAX_VALUE;
                            int bestFirst = -1;
                            int bestSecond = -1;

                            for (int i = 0; i < nodeCount; i++)
                            {
                                if (!nodes[i].removed && (nodes[i].flags & 8) == 0)
                                {
                                    for (int j = i + 1; j < nodeCount; j++)
                                    {
                                        if (!nodes[j].removed && (nodes[j].flags & 8) == 0)
                                        {
                                            int pairDx = nodes[i].x - nodes[j].x >> 10;
                                            int pairDy = nodes[i].y - nodes[j].y >> 10;

                                            if (pairDx * pairDx + pairDy * pairDy < 19200
                                                    && castRay(nodes[i].x, nodes[i].y, nodes[j].x, nodes[j].y, false) == 0)
                                            {
                                                int dist;

                                                if ((dist = segmentDistance(-cameraDragX, -cameraDragY, nodes[i].x, nodes[i].y, nodes[j].x, nodes[j].y))
                                                        < bestDist)
                                                {
                                                    bestDist = dist;
                                                    bestFirst = i;
                                                    bestSecond = j;
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            if (bestFirst != -1 && bestSecond != -1)
                            {
                                nodeA = bestFirst;
                                nodeB = bestSecond;
                                buildAction = 0;
                            }
                            else
                            {
                                nodeB = -1;
                                nodeA = -1;
                                buildAction = 3;
                            }
                        }
                    }
                }

                if (foundTriangle && buildAction == 0)
                {
                    buildAction = 2;
                }

                if (buildAction == 1 && nodeA >= 0 && nodeB >= 0 && (nodes[nodeA].flags & 1) != 0 && (nodes[nodeB].flags & 1) != 0)
                {
                    buildAction = 0;
                }

                if (buildAction == 0)
                {
                    snapTargetAngle();
                    clampTargetDistance();
                    fixBlockedTarget();
                    clampTargetDistance();

                    if ((edgeIndex = nearestEdge(targetX, targetY)) > -1 && edgeDistance(edgeIndex, targetX, targetY) <= 4)
                    {
                        buildAction = 3;
                    }

                    if (nodeA >= 0 && nodeB >= 0)
                    {
                        int toAx = nodes[nodeA].x - targetX >> 5;
                        int toAy = nodes[nodeA].y - targetY >> 5;
                        int cross = toAx * (nodes[nodeB].y - targetY >> 5) + toAy * (targetX - nodes[nodeB].x >> 5);

                        // target lies almost on the line through both nodes
                        if ((cross < 0 ? -cross : cross) < 4500)
                        {
                            if ((nodes[nodeA].flags & 1) != 0 && (nodes[nodeB].flags & 1) != 0)
                            {
                                buildAction = 3;
                            }
                            else if (!findRoute(nodeA, nodeB))
                            {
                                buildAction = 1;
                            }
                            else
                            {
                                buildAction = 2;
                            }
                        }
                    }
                }

                if (buildAction == 2 && (links[findEdge(nodeA, nodeB)].flags & 2) != 0)
                {
                    buildAction = 3;
                }

                if (buildAction == 1 && hasNeighbor(nodeA, nodeB))
                {
                    buildAction = 3;
                }
            }
        }
        else
        {
            nodeB = -1;
            nodeA = -1;
        }

        int homeDx = -cameraDragX - nodes[startNode].x >> 10;
        int homeDy = -cameraDragY - (nodes[startNode].y + 30720) >> 10;

        if (homeDx * homeDx + homeDy * homeDy < 2500 && !simulationStarted)
        {
            setMarkerMode(4);
            setStartNodeAnim(2);
            edgeIndex = -1;
            nodeB = -1;
            nodeA = -1;
            targetX = -cameraDragX;
            targetY = -cameraDragY;
            buildAction = 3;
            return;
        }

        setStartNodeAnim(0);

        if (sticksUsed >= linkTotal && buildAction == 1 || sticksUsed + 1 >= linkTotal && buildAction == 0)
        {
            setMarkerMode(2);
            return;
        }

        switch (buildAction)
        {
            case 0:
            case 1:
                setMarkerMode(0);
                return;

            case 2:
                setMarkerMode(1);
                return;

            default:
                setMarkerMode(3);
                return;
        }
    }


    private static void clampTargetDistance()
    {
        int midX = nodes[nodeA].x + nodes[nodeB].x >> 1;
        int midY = nodes[nodeA].y + nodes[nodeB].y >> 1;
        int dx = targetX - midX >> 10;
        int dy = targetY - midY >> 10;
        int distSq;

        if ((distSq = dx * dx + dy * dy) > 6400)
        {
            int dist;

            if ((dist = sqrtFixed(distSq)) == 0)
            {
                dist = 1;
            }

            int scale = 81920 / dist;
            targetX = midX + dx * scale;
            targetY = midY + dy * scale;
        }
    }


    private static void snapTargetAngle()
    {
        int segX = nodes[nodeA].x - nodes[nodeB].x;
        int segY = nodes[nodeA].y - nodes[nodeB].y;
        int dx = targetX - nodes[nodeA].x >> 10;
        int dy = targetY - nodes[nodeA].y >> 10;
        int distSq = dx * dx + dy * dy;
        int angle;
        int snapped;
        boolean changed = (snapped = snapAngle(angle = angleOf(dx, dy), 96, segX, segY)) != angle;
        // sine at the angle, cosine a quarter turn further in the 512-step table
        short sin = sineTable[snapped];
        short cos = sineTable[snapped + 128 & 0x1ff];
        int dist = sqrtFixed(distSq);
        targetX = nodes[nodeA].x + (sin * dist >> 4);
        targetY = nodes[nodeA].y - (cos * dist >> 4);

        if (!changed)
        {
            int dxB = targetX - nodes[nodeB].x >> 10;
            int dyB = targetY - nodes[nodeB].y >> 10;
            int distSqB = dxB * dxB + dyB * dyB;
            int snappedB = snapAngle(angleOf(dxB, dyB), 96, -segX, -segY);
            short sinB = sineTable[snappedB];
            short cosB = sineTable[snappedB + 128 & 0x1ff];
            int distB = sqrtFixed(distSqB);
            targetX = nodes[nodeB].x + (sinB * distB >> 4);
            targetY = nodes[nodeB].y - (cosB * distB >> 4);
        }
    }


    private static void fixBlockedTarget()
    {
        if (nodeA >= 0 && nodeB >= 0)
        {
            Node first = nodes[nodeA];
            Node second = nodes[nodeB];
            int midX = first.x + second.x >> 1;
            int midY = first.y + second.y >> 1;
            int hit = castRay(midX, midY, targetX, targetY, true);

            if (hit == 1 || hit == 10 || hit == 5 || hit == 3 || hit == 2 || hit == 4)
            {
                targetX = hitX;
                targetY = hitY;
                int dx = targetX - midX;
                int dy = targetY - midY;

                if (dx > 0)
                {
                    targetX--;
                }

                if (dy > 0)
                {
                    targetY--;
                }

                if (dx < 0)
                {
                    targetX++;
                }

                if (dy < 0)
                {
                    targetY++;
                }
            }
        }
    }


    private static void drawAimIcon()
    {
        if (phase != 0)
        {
            return;
        }

        int elapsed = currentTime - stickCountChangeTime;
        boolean countDropped = lastSticksUsed > sticksUsed && elapsed < 200;
        boolean countRose = lastSticksUsed < sticksUsed && elapsed < 200;
        int icon = 1153;

        if (countDropped)
        {
            icon = 1156;
        }
        else if (countRose)
        {
            icon = 1154;
        }
        else if (buildAction == 2)
        {
            icon = 1155;
        }

        drawSprite(icon, (-cameraDragX + cameraX) * TS / tileWidth + HALFW, -(-cameraDragY + cameraY) * TS / tileHeight + HALFH, 3, saveData[11] != 2 ? 0 : 4);
    }


    // Draws one frame of the level: background, links, tiles, sprites, borders and HUD.
    private static void drawWorld() {

        if (dialogActive) {
            if (dialogType == 10) {
                drawMenuFrame();
                return;
            }
            if (dialogType == 8 || dialogType == 9) {
                updateResultScreen();
                return;
            }
        }
        if (islandIndex == 4) {
            fillGradientRows(16772780, 16119013, 0, 0, SCRW, SCRH);
        }

        for (int i = 0; i < backLayerCount; i++) {
            drawParallaxLayer(i, islandIndex);
        }

        for (int i = 0; i < nodeCount; i++) {
            nodes[i].offsetX = 0;
            nodes[i].offsetY = 0;
        }

        // Freshly placed links pull their end nodes with a decaying wobble
        for (int i = 0; i < linkSlotCount; i++) {
            if (!links[i].removed) {
                int timeDiff = currentTime - links[i].createTime;
                if (timeDiff > 300) continue;
                Node n1 = nodes[links[i].from];
                Node n2 = nodes[links[i].to];
                int dx = n2.x - n1.x;
                int dy = n2.y - n1.y;

                int alpha = (timeDiff << 10) / 300;
                int mod = sineTable[alpha << 3 >> 4 & 0x1ff] * (1024 - alpha) >> 14;
                int visual = mod * 200 / 1000;

                // nodes with flag bit 0 set stay fixed
                if ((n1.flags & 1) == 0) {
                    n1.offsetX -= (dx * visual) >> 10;
                    n1.offsetY -= (dy * visual) >> 10;
                }
                if ((n2.flags & 1) == 0) {
                    n2.offsetX += (dx * visual) >> 10;
                    n2.offsetY += (dy * visual) >> 10;
                }
            }
        }

        {
            int zaeFrame = (islandIndex != 2 && islandIndex != 3) ? 1151 : 1152;
            int zaeSx = HALFW + (((nodes[exitNode].x + cameraX) * TS) / tileWidth);
            int zaeSy = HALFH - (((nodes[exitNode].y + cameraY) * TS) / tileHeight);
            drawSprite(zaeFrame, zaeSx, zaeSy + 3, 33 , 0);
        }

        if (gridCols != 0 && gridRows != 0) {
            // visible world rectangle
            int x1 = -HALFW * tileWidth / TS - cameraX;
            int y1 = -HALFH * tileHeight / TS - cameraY;
            int x2 = HALFW * tileWidth / TS - cameraX;
            int y2 = HALFH * tileHeight / TS - cameraY;
            int gx0 = x1 / tileWidth - 1;
            int gy0 = y1 / tileHeight;
            int gx1 = x2 / tileWidth + 1;
            int gy1 = y2 / tileHeight + 1;

            if (gx0 <= gridCols - 1 && gx1 >= 0 && gy0 <= gridRows - 1 && gy1 >= 0) {
                if (gx0 < 0) gx0 = 0;
                if (gx1 > gridCols - 1) gx1 = gridCols - 1;
                if (gy0 < 0) gy0 = 0;
                if (gy1 > gridRows - 1) gy1 = gridRows - 1;

                int rx = HALFW + (((gx0 * tileWidth + cameraX) * TS) / tileWidth);
                int ry = HALFH - ((((gy0 + 1) * tileHeight + cameraY) * TS) / tileHeight);

                int newIdx;
                for (int row = gy0; row <= gy1; row++) {
                    int tileX = rx;
                    newIdx = gx0 + row * gridCols;
                    for (int col = gx0; col <= gx1; col++) {
                        if(!isTerrainTile(occupancy[newIdx])) {
                            drawTileAt(occupancy[newIdx], tileX, ry, col);
                        }
                        tileX += TS;
                        newIdx++;
                    }
                    ry -= TS;
                }


                for (int i = 0, j = 0; i < terrainRectCount; i++, j += 4) {
                    int cellX = terrainRects[j];
                    int cellY = terrainRects[j + 1];
                    int screenX = ((cellX * tileWidth + cameraX ) * TS);
                    int screenY = ((cellY * tileHeight + cameraY ) * TS);

                    int spX = screenX >= 0 ? (screenX % tileWidth == 0 ? (screenX / tileWidth) : (screenX / tileWidth) + 1) : (screenX / tileWidth);
                    int spY = screenY >= 0 ? (screenY % tileHeight == 0 ? (-screenY / tileHeight) : (-screenY / tileHeight) - 1) : (-screenY / tileHeight);

                    int anchorX = HALFW + spX;
                    int anchorY = HALFH + spY;

                    drawSprite(1836 + i, anchorX, anchorY, 36 , 0);
                }
            }
        }

        drawSortedSprites(false);

        // start-node character sprite, animated according to startNodeAnim
        {
            int dt = currentTime - modeTick;
            int origYB = nodes[startNode].y - 2048;

            switch (startNodeAnim) {
                case 1: {
                    int clampedDt = dt > 200 ? 200 : dt;
                    int subFrame = (clampedDt << 1) / 200;

                    int liftY = origYB;
                    if (dt > 100 && dt < 600) {
                        liftY += 11 * ((500 - (dt - 100)) * abs(sineTable[dt * 256 - 100 >> 8 & 0x1ff])) / 1000;
                    }
                    if (dt <= 100) {
                        subFrame = 3;
                    }

                    drawSprite(1147 + subFrame, HALFW + (((nodes[startNode].x + cameraX) * TS) / tileWidth), HALFH - (((liftY + cameraY) * TS) / tileHeight), 33 , 0);
                }
                break;
                case 2: {
                    int subFrame = 1147;
                    int cycle = dt % 500;
                    int liftY = origYB + 1200 * abs(sineTable[cycle * 128 >> 8 & 0x1ff]) / 1000 * 10 / 3;
                    if (cycle < 175 || cycle > 450) {
                        subFrame = 1150;
                    }
                    drawSprite(subFrame, HALFW + (((nodes[startNode].x + cameraX) * TS) / tileWidth), HALFH - (((liftY + cameraY) * TS) / tileHeight), 33 , 0);
                }
                break;
                default: {
                    int subFrame = 1147;
                    int liftY = origYB;
                    boolean shouldSpawnEffect;
                    if (hashInt(dt / 500 + 329173) % 5 == 4 && (dt % 500) < 250) {
                        subFrame = 1150;
                        int jumpTime = (dt % 500);
                        jumpTime = jumpTime > 200 ? 200 : jumpTime;
                        liftY += 7 * ((200 - jumpTime) * abs(sineTable[jumpTime * 512 >> 8 & 0x1ff])) / 1000;
                        shouldSpawnEffect = !hopEffectSpawned;
                        if (shouldSpawnEffect) {
                            spawnEffect(8, nodes[startNode].x, nodes[startNode].y, false);
                            hopEffectSpawned = true;
                        }
                    } else {
                        hopEffectSpawned = false;
                    }
                    drawSprite(subFrame, HALFW + (((nodes[startNode].x + cameraX) * TS) / tileWidth), HALFH - (((liftY + cameraY) * TS) / tileHeight), 33 , 0);
                }
                break;
            }
        }

        drawLinks();

        int dt = currentTime - lastAddTime;
        int dtAI = currentTime - lastRemoveTime;
        int minDt = dt < dtAI ? dt : dtAI;

        // target lines are hidden for 400 ms after a tick in cursor modes 0-2
        if ((buildAction != 0 && buildAction != 1 || minDt >= 400) && (buildAction != 2 || minDt >= 400)) {
            drawSelection();
        }

        drawNodes();

        drawSortedSprites(true);

        drawCollectibles();

        for (int i = backLayerCount; i < parallaxLayerCount; i++) {
            drawParallaxLayer(i, islandIndex);
        }

        // black bands over the screen area outside the level
        int halfScreenW = HALFW * tileWidth / TS;
        int halfScreenH = HALFH * tileHeight / TS;

        int Hcov_x = halfScreenW - cameraX  + cameraX;
        int Hcov_y = (-halfScreenH - cameraY) + cameraY;
        int Fcov_x = gridCols * tileWidth - Hcov_x;
        int Fcov_y = gridRows * tileHeight + Hcov_y;
        int L_MARGIN = 0;

        drawTarget.setColor(0);

        // left band
        if ( -cameraX <= Hcov_x + L_MARGIN) {
            int plus1 = (L_MARGIN + cameraX);
            drawTarget.fillRect(0, 0, HALFW + ((plus1 * TS ) / tileWidth), SCRH);
        }
        // bottom band
        if (-cameraY <= L_MARGIN - Hcov_y) {
            int plus1 = (L_MARGIN + cameraY);
            int top = -((plus1 * TS) / tileHeight );
            drawTarget.fillRect(0, top + HALFH, SCRW, SCRH - (top + HALFH) );
        }

        // right band
        if (-cameraX > Fcov_x) {
            int plus2 = (tileWidth * gridCols + cameraX);
            int sx = (HALFW + (plus2 * TS) / tileWidth );
            drawTarget.fillRect(sx , 0, SCRW - sx, SCRH);
        }

        // top band
        if (-cameraY > Fcov_y) {
            int plus3 = (tileHeight * gridRows + cameraY);
            int top = -((plus3 * TS) / tileHeight);
            drawTarget.fillRect(0, 0, SCRW, HALFH + top);

        }

        drawCursor();

        drawAimIcon();

        drawStickCounter();

        drawParticles();

        drawSlots();

    drawBanners();

        if (phase == 4 ||
            ((phase == 0 || phase == 8) && previousPhase == 4)) {
            drawDialog();
        }

        // transition overlay drawn last, on top of everything
        if (dialogActive) {
            if (dialogType == 14) {
                drawPauseWindow();
            }
            return;
        }
    }


    // Draws the link counter bar with its marks, the counter and the target marker.
    private static void drawStickCounter() {
        int elapsed = elapsedTime - phaseStartTime;
        if (phase != 0 && phase != 2 || phase == 2 && elapsed > 500) {
            return;
        }
        int cutCount = linkTotal - sticksUsed;
        int prevCutCount = linkTotal - lastSticksUsed;
        int sinceChange = currentTime - stickCountChangeTime;
        int counterY = 20;
        int shakeX = 0;
        int shakeY = 0;
        if (lastSticksUsed < 0) {
            if (sinceChange < 300) {
                int amplitude = 22 * (300 - sinceChange) / 300 + 1;
                shakeX = hashInt(currentTime / 30 + 91275) % (amplitude * 2) - amplitude;
                shakeY = hashInt(currentTime / 30 + 19358) % amplitude;
            }
            if (sinceChange < 800) {
                drawText(4, strings[67], HALFW, 42, 17);
                drawText(4, strings[68], HALFW, 58, 17);
            }
        } else if (sinceChange < 900) {
            if (lastSticksUsed < sticksUsed) {
                counterY = easeLerp(-19, 20, 150 - sinceChange, 150, 2);
            } else {
                int swap = cutCount;
                cutCount = prevCutCount;
                prevCutCount = swap;
                sinceChange -= 750;
                counterY = easeLerp(-19, 20, sinceChange, 150, 2);
            }
        }
        int barWidth = 2 * linkTotal - 3;
        int barY = 20;
        int messageTime = elapsed;
        boolean clipBar = false;
        if (previousPhase != 4 && previousPhase != 3) {
            if (previousPhase == 2) {
                if (elapsed < 500) {
                    clipBar = true;
                    barWidth = easeLerp(-10, barWidth, elapsed - 100, 400, 1);
                    barY = easeLerp(-17, 20, elapsed, 500, 1);
                }
            } else if (phase == 2 && elapsed < 500) {
                clipBar = true;
                barWidth = easeLerp(barWidth, -10, elapsed, 400, 1);
                barY = easeLerp(20, -17, elapsed, 500, 1);
            }
        } else {
            if (elapsed < 500) {
                return;
            }
            elapsed -= 500;
            if (elapsed < 600) {
                barWidth = -10;
                barY = easeLerp(-34, 20, elapsed, 500, 1);
                cutCount = 0;
                clipBar = true;
            } else if (elapsed - 600 < 750) {
                elapsed -= 600;
                barWidth = easeLerp(-10, barWidth, elapsed, 500, 1);
                cutCount = easeLerp(0, cutCount, elapsed, 450, 0);
                clipBar = true;
            }
        }
        int barX = shakeX + 22;
        int y = barY + shakeY;
        setClip(barX + 17 - 4, 0, barWidth + 4, SCRH);
        for (int offset = 0; offset < barWidth + 4; offset += 24) {
            drawSprite(97, barX + 17 - 4 + offset, y, 6, 0);
        }
        setClip(barX + 17 - 4, 0, barWidth + 4 + 10, SCRH);
        drawSprite(98, barX + 17 + barWidth, y, 6, 0);
        setClip(0, 0, SCRW, SCRH);
        if (saveData[10] == 0) {
            drawSprite(96, barX, y, 3, 0);
        } else {
            if (linkTotal - sticksUsed >= levels[islandIndex * 3 * 3 + levelRow * 3 + levelCol].bonusTarget) {
                drawSprite(100, barX, y, 3, 0);
            } else {
                drawSprite(101, barX, y, 3, 0);
            }
        }
        if (clipBar) {
            setClip(barX + 17 - 4, 0, barWidth + 4 + 5, SCRH);
        }
        int markX = barX + 17;
        for (int k = 0; k < cutCount; k++) {
            int frame = 93;
            if (k == prevCutCount && prevCutCount < cutCount) {
                if (sinceChange < 750) {
                    frame = -1;
                } else if (sinceChange - 750 < 500) {
                    frame = 93 + (sinceChange / 100 & 1);
                }
            }
            if (frame >= 0) {
                drawSprite(frame, markX, y - 1, 6, 0);
            }
            markX += 2;
        }
        for (int k = 0; k < linkTotal - cutCount; k++) {
            drawSprite(95, markX, y - 1, 6, 0);
            markX += 2;
        }
        setClip(0, 0, SCRW, SCRH);
        drawTarget.setColor(16777215);
        drawText(3, "" + cutCount, barX, y + shakeY - 9, 17);
        if (lastSticksUsed >= 0 && sinceChange < 900) {
            drawText(3, "" + prevCutCount, barX, counterY + shakeY - 9, 17);
        }
        if (saveData[10] != 0) {
            messageTime -= 1350;
            int target = levels[islandIndex * 3 * 3 + levelRow * 3 + levelCol].bonusTarget;
            if (phase == 0 && (previousPhase == 3 || previousPhase == 4) && messageTime > 0 && messageTime < 2000) {
                if (!targetMessageShown) {
                    if (target > 1) {
                        initTextView(4, replacePlaceholder(strings[28], "" + target, 1), 0, 42, SCRW, SCRH, 0,
                                0, 8, true);
                    } else {
                        initTextView(4, strings[29], 0, 42, SCRW, SCRH, 0, 0, 8, true);
                    }
                    targetMessageShown = true;
                }
                paintText(textFontStyle, textOriginX, textOriginY, textScrollPos >> 10);
            }
            // target marker blinks while the message is shown
            if ((messageTime > 0 || previousPhase == 2) && (previousPhase == 2
                    || messageTime > 0 && messageTime < 3000 && (messageTime / 300 & 1) == 0 || messageTime >= 2000)) {
                drawSprite(99, stickMarkX(target) - 1, y, 3, 0);
            }
        }
    }


    // Draws the curtain transition, the HUD buttons, the level banner and the result texts.
    private static void drawBanners() {
        int elapsed = elapsedTime - phaseStartTime;
        int fade = lerp(1000, 0, elapsed, 500);
        if (phase != 6 && phase != 5) {
            if (phase != 2) {
                fade = lerp(0, 1500, elapsed, 500);
            }
        } else {
            fade = lerp(0, 0, elapsed, 2000);
        }
        if (!dialogActive && (inGame || !levelLoaded)) {
            int t = currentTime - curtainStartTime;
            if (curtainRight > 0) {
                if (!curtainRetracting) {
                    curtainLeft = easeLerp(SCRW, 0, t, 350, 0) << 10;
                    curtainOffset = easeLerp(SCRW, 0, t, 350, 0) << 10;
                    if (curtainLeft < -6144) {
                        curtainLeft -= curtainLeft / 6144 * 6144;
                    }
                    if (curtainOffset < -270336) {
                        curtainOffset -= curtainOffset / 270336 * 270336;
                    }
                } else {
                    curtainLeft = easeLerp(0, -SCRW, t, 350, 0) << 10;
                    curtainRight = easeLerp(SCRW, -6, t, 350, 0) << 10;
                    curtainOffset = easeLerp(0, -SCRW, t, 350, 0) << 10;
                    setClip(0, 0, curtainRight >> 10, SCRH);
                    drawSprite(1835, 0, 0, 20, 0);
                    setClip(0, 0, SCRW, SCRH);
                }
                int left = curtainLeft >> 10;
                int right = curtainRight >> 10;
                drawTarget.setColor(0);
                for (int x = left; x < right; x += 6) {
                    drawSprite(941, x, 0, 20, 0);
                    drawSprite(941, x, SCRH, 36, 0);
                }
                drawTarget.fillRect(left - 11, 0, 11, SCRH);
                drawTarget.fillRect(right, 0, 11, SCRH);
            }
        }
        if (phase != 4 && !hideHud && !dialogActive && (inGame || !levelLoaded)) {
            if (phase == 0 || phase == 2) {
                int t = elapsedTime - phaseStartTime;
                int delay = phase == 0 && previousPhase != 2 ? 0 : 608;
                if (t >= delay) {
                    int buttonY = 202;
                    if (t - delay < 380) {
                        buttonY = easeLerp(251, 202, t - delay, 190, 1);
                    }
                    // button bobs once only one link is left
                    if (t >= delay + 912 && phase == 0 && sticksUsed >= linkTotal - 1) {
                        buttonY += sineTable[elapsedTime >> 2 & 0x1ff] * 31 >> 16;
                    }
                    drawSprite(112, 21, buttonY, 3, 0);
                    drawSprite(phase == 0 ? 110 : 114, 21, buttonY, 3, 0);
                }
                if ((phase == 2 || previousPhase == 2) && t < 304) {
                    int slideY = easeLerp(171, 202, 304 - t, 304, 1);
                    drawSprite(113, 21, 202, 3, 0);
                    if (phase == 2) {
                        drawSprite(111, 21, slideY, 3, 0);
                    } else {
                        drawSprite(114, 21, slideY, 3, 0);
                    }
                }
            }
            drawSprite(115, 167, 212, 3, 0);
        }
        if (phase == 0 && previousPhase != 2 || phase == 2) {
            int t = levelClock - phaseStartClock;
            if (phase == 0) {
                t -= 1000;
            }
            if (t >= 0 && t < 3000) {
                int fromX = 264;
                int toX = HALFW;
                int textY = 58;
                boolean leaving = false;
                if (t > 1500) {
                    toX = -HALFW;
                    fromX = HALFW;
                    t -= 1500;
                    leaving = true;
                }
                if (phase == 2) {
                    textY += 37;
                    int bounce = 0;
                    int frame = 1102;
                    if (t > 600) {
                        frame = 1103;
                        bounce = -(t - 600 < 500 ? (500 - (t - 600)) * abs(sineTable[350 * (t - 600) >> 8 & 0x1ff]) : 0) >> 17;
                    }
                    if (leaving) {
                        frame = 1103;
                    }
                    drawSprite(frame, easeLerp(fromX, toX, t, 500, 0), bounce + 95, 33, 0);
                }
                drawTarget.setColor(16777215);
                if (phase == 0) {
                    if (saveData[10] == 0) {
                        drawSlidingText(3, fromX, textY, toX, textY, strings[99], t << 1, 17);
                    }
                } else if (t > 600 || leaving) {
                    int wave = !leaving
                            ? ((t - 600 < 500 ? (500 - (t - 600)) * sineTable[750 * (t - 600) >> 8 & 0x1ff] : 0) >> 20) : 0;
                    drawText(3, strings[100], easeLerp(fromX, toX, t, 250, 0), textY + wave, 17);
                }
            }
        }
        if (phase == 5 || phase == 6) {
            boolean won = phase == 5;
            drawTarget.setColor(65280);
            textColor = 16777215;
            drawTarget.setColor(16777215);
            int t = currentTime - levelEndTime;
            int textIndex;
            if (won) {
                int completed = 0;
                for (int k = 0; k < collectibleCount; k++) {
                    if (collectibles[k].carried) {
                        completed++;
                    }
                }
                textIndex = completed + 83;
            } else if (countDead() >= MAX_UNITS) {
                textIndex = 102;
            } else {
                textIndex = 101;
            }
            drawSlidingText(3, 264, 110, HALFW, 91, strings[textIndex], t << 1, 33);
            int sincePhase;
            if ((sincePhase = elapsedTime - phaseStartTime) > 1950) {
                sincePhase -= 1950;
                boolean blink = sincePhase % 1100 >= 1000 && sincePhase >= 2000;
                int arrowX = HALFW + (measureText(4, strings[98]) >> 1) + 2;
                drawText(4, strings[98], 78, 165, 17);
                drawSprite(blink ? 129 : 128, arrowX, 174, 3, 0);
            }
        }
        drawTopOverlay();
    }


    // Draws the placement cursor, or centres the crosshair on the focus point in cursor mode 3.
    private static void drawCursor() {
        if (phase != 0) {
            return;
        }
        int sx = (targetX + cameraX) * TS / tileWidth + HALFW;
        int sy = -(targetY + cameraY) * TS / tileHeight + HALFH;
        if (buildAction != 3) {
            if (buildAction == 0) {
                drawSprite(1157, sx, sy, 3, 0);
            }
            drawCursorMarkers(targetX, targetY);
            return;
        }
        drawCursorMarkers(-cameraDragX, -cameraDragY);
    }


    // Counts the intact links that touch at least one node without flag 0x80.
    private static void countSticksUsed() {
        sticksUsed = 0;
        for (int i = 0; i < linkSlotCount; i++) {
            if (!links[i].removed) {
                if ((nodes[links[i].from].flags & 0x80) == 0 ||
                    (nodes[links[i].to].flags & 0x80) == 0) {
                    sticksUsed++;
                }
            }
        }
    }


    // Now and then plays a strain sound for an overstretched on-screen link.
    private static void playEdgeSounds() {
        for (int i = 0; i < linkSlotCount; i++) {
            if (links[i].removed) {
                continue;
            }

            Node n1 = nodes[links[i].from];
            Node n2 = nodes[links[i].to];

            // random gate ~10%
            if (nextPositiveInt() % 10 != 0) continue;

            // both ends must be on screen
            int sx1 = HALFW + (((n1.x + cameraX) * TS) / tileWidth);
            int sy1 = HALFH - (((n1.y + cameraY) * TS) / tileHeight);
            if (sx1 < 0 || sx1 >= SCRW || sy1 < 0 || sy1 >= SCRH) {
                continue;
            }
            int sx2 = HALFW + (((n2.x + cameraX) * TS) / tileWidth);
            int sy2 = HALFH - (((n2.y + cameraY) * TS) / tileHeight);
            if (sx2 < 0 || sx2 >= SCRW || sy2 < 0 || sy2 >= SCRH) {
                continue;
            }

            // tension scaled to 0..255
            int fK_tension;
            int tension = links[i].lastStress;
            if (tension < 7500 && tension > -7500) {
                if (tension > 4000) {
                    fK_tension = ((tension - 4000) << 8) / (7500 - 4000);
                }
                else if (tension < -4000) {
                    fK_tension = ((-tension - 4000) << 8) / (7500 - 4000);
                }
                else {
                    fK_tension = 0;
                }
            } else {
                fK_tension = 255;
            }

            if (fK_tension <= 0) {
                continue;
            }

            int layersCnt = nextPositiveInt() % 3;
            if (layersCnt == 0) {
                triggerSound(31, 0x80, 0x01);
            } else if (layersCnt == 1) {
                triggerSound(32, 0x80, 0x01);
            } else {
                triggerSound(33, 0x80, 0x01);
            }

        }
    }


    private static void drawLinks() {
        // Blend factor between the previous and the current node positions (fixed point, 1024 = 1.0)
        int blend = (actionTimer << 10) / 33;
        int inverse = 1024 - blend;
        for (int index = 0; index < linkSlotCount; index++) {
            if (!links[index].removed || links[index].fadeTimer > 0) {
                Node from = nodes[links[index].from];
                Node to = nodes[links[index].to];
                if (links[index].fadeTimer > 0) {
                    links[index].fadeTimer -= frameDelta;
                }
                int fromX = from.x * blend + from.prevX * inverse >> 10;
                int fromY = from.y * blend + from.prevY * inverse >> 10;
                int toX = to.x * blend + to.prevX * inverse >> 10;
                int toY = to.y * blend + to.prevY * inverse >> 10;
                int worldFromX = fromX + from.offsetX;
                int worldFromY = fromY + from.offsetY;
                int worldToX = toX + to.offsetX;
                int worldToY = toY + to.offsetY;
                int screenX1 = (worldFromX + cameraX) * TS / tileWidth + HALFW;
                int screenY1 = -(worldFromY + cameraY) * TS / tileHeight + HALFH;
                int screenX2 = (worldToX + cameraX) * TS / tileWidth + HALFW;
                int screenY2 = -(worldToY + cameraY) * TS / tileHeight + HALFH;
                if ((screenX1 >= 0 || screenX2 >= 0) && (screenY1 >= 0 || screenY2 >= 0) && (screenX1 <= SCRW || screenX2 <= SCRW)
                        && (screenY1 <= SCRH || screenY2 <= SCRH)) {
                    if (!links[index].removed) {
                        int tension = links[index].lastStress;
                        int highlighted = (links[index].flags & 1) != 0 ? 1 : 0;
                        int stress = tension;
                        int endY = screenY2;
                        int endX = screenX2;
                        int startY = screenY1;
                        int startX = screenX1;
                        int level;
                        // Map the tension to a 0..255 stress level
                        if (stress < 7500 && stress > -7500) {
                            if (stress > 2000) {
                                level = (stress - 2000 << 8) / 5500;
                            } else if (stress < -2000) {
                                level = (-stress - 2000 << 8) / 5500;
                            } else {
                                level = 0;
                            }
                        } else {
                            level = 255;
                        }
                        int dx = endX - startX;
                        int dy = endY - startY;
                        int angle = angleOf(dx, dy) & 0x1ff;
                        int length;
                        if ((length = approxDistance(dx, dy)) < 1) {
                            length = 1;
                        }
                        int insetX = dx * 5 / length;
                        int insetY = dy * 5 / length;
                        length -= 10;
                        int segStartX = startX + insetX;
                        int segStartY = startY + insetY;
                        int segEndX = endX - insetX;
                        int segEndY = endY - insetY;
                        int spanX = dx - (insetX << 1);
                        int spanY = dy - (insetY << 1);
                        int steps;
                        int stepX = (steps = length / 9 + 1) != 0 ? (spanX << 8) / steps : 0;
                        int stepY = steps != 0 ? (spanY << 8) / steps : 0;
                        int frame = angle + 4 >> 3 & 0x1f;
                        int flip = 0;
                        if (frame >= 16) {
                            flip = 1;
                            frame -= 16;
                        }
                        frame += 958;
                        int posX = segStartX << 8;
                        int posY = segStartY << 8;
                        if (highlighted != 0) {
                            frame += 64;
                        }
                        if (highlighted == 0 && level > 0) {
                            int doubled;
                            level = (doubled = level << 1) > 255 ? 255 : doubled;
                            frame += level >> 2 & ~0xf;
                        }
                        for (int step = 0; step <= steps; step++) {
                            drawSprite(frame, posX >> 8, posY >> 8, 3, flip);
                            posX += stepX;
                            posY += stepY;
                        }
                        if (highlighted == 0) {
                            int capLevel = level;
                            int capEndY = segEndY;
                            int capEndX = segEndX;
                            int capStartY = segStartY;
                            int capStartX = segStartX;
                            int clamped = capLevel > 255 ? 255 : capLevel;
                            int capDx = capEndX - capStartX;
                            int capDy = capEndY - capStartY;
                            int capAngle = angleOf(capDx, capDy) & 0x1ff;
                            int halfX = capDx >> 1;
                            int halfY = capDy >> 1;
                            int capFrame = capAngle + 4 >> 3 & 0x1f;
                            int capFlip = 0;
                            if (capFrame >= 16) {
                                capFlip = 1;
                                capFrame -= 16;
                            }
                            int capSprite = capFrame + (clamped >> 2 & ~0xf);
                            for (int count = 0; count < 1; count++) {
                                capStartX += halfX;
                                capStartY += halfY;
                                drawSprite(capSprite + 1038, capStartX, capStartY, 3, capFlip);
                            }
                        }
                    } else {
                        // Broken link fades out as a grey line
                        int shade = 510 * links[index].fadeTimer / 150 & 0xff;
                        drawTarget.setColor(shade | shade << 8 | shade << 16);
                        drawThickLine(screenX1, screenY1, screenX2, screenY2, 3, false);
                    }
                }
            }
        }
    }


    private static void drawNodes() {
        int sinceA = currentTime - lastAddTime;
        int sinceB = currentTime - lastRemoveTime;
        int recent = sinceA < sinceB ? sinceA : sinceB;
        int markSelection = (buildAction != 0 && buildAction != 1 || recent >= 400) && (buildAction != 2 || recent >= 400) ? 1 : 0;
        int blend = (actionTimer << 10) / 33;
        int inverse = 1024 - blend;
        drawTarget.setColor(8973926);
        for (int index = 0; index < nodeCount; index++) {
            if (!nodes[index].removed) {
                int posX = nodes[index].x * blend + nodes[index].prevX * inverse >> 10;
                int posY = nodes[index].y * blend + nodes[index].prevY * inverse >> 10;
                int worldX = posX + nodes[index].offsetX;
                int worldY = posY + nodes[index].offsetY;
                int screenX = (worldX + cameraX) * TS / tileWidth + HALFW;
                int screenY = -(worldY + cameraY) * TS / tileHeight + HALFH;
                if (screenX >= -4 && screenX <= 179 && screenY >= -4 && screenY <= 224 && (nodes[index].flags & 4) == 0) {
                    int sprite;
                    if ((sprite = (nodes[index].flags & 1) != 0 ? 934 : 928) == 928) {
                        int elapsed;
                        sprite += (500 - ((elapsed = currentTime - nodes[index].changeTime) > 500 ? 500 : elapsed)) * 3 / 500;
                    }
                    if ((nodes[index].flags & 0x80) != 0 && (nodes[index].flags & 1) == 0) {
                        sprite += 3;
                    }
                    if (markSelection != 0) {
                        if (buildAction == 2 && (index == nodeA || index == nodeB) && (nodes[index].flags & 1) == 0) {
                            sprite = 935;
                        } else if ((buildAction == 1 || buildAction == 0) && (index == nodeA || index == nodeB) && (nodes[index].flags & 1) == 0) {
                            sprite = 936;
                        }
                    }
                    drawSprite(sprite, screenX, screenY, 3, 0);
                }
            }
        }
    }


    private static void drawSelection() {
        int screenX = (targetX + cameraX) * TS / tileWidth + HALFW;
        int screenY = -(targetY + cameraY) * TS / tileHeight + HALFH;
        if (buildAction != 3) {
            if (buildAction == 0) {
                int unusedX = 0;
                int unusedY = 0;
                if (nodeA >= 0) {
                    drawTarget.setColor(46335);
                    drawThickLine(screenX, screenY, (nodes[nodeA].x + cameraX) * TS / tileWidth + HALFW, -(nodes[nodeA].y + cameraY) * TS / tileHeight + HALFH, 2, true);
                }
                if (nodeB >= 0) {
                    drawTarget.setColor(46335);
                    drawThickLine(screenX, screenY, (nodes[nodeB].x + cameraX) * TS / tileWidth + HALFW, -(nodes[nodeB].y + cameraY) * TS / tileHeight + HALFH, 2, true);
                }
                return;
            }
            if (buildAction == 1) {
                drawTarget.setColor(46335);
            } else {
                drawTarget.setColor(16711936);
            }
            if (nodeA >= 0 && nodeB >= 0) {
                drawThickLine((nodes[nodeA].x + cameraX) * TS / tileWidth + HALFW, -(nodes[nodeA].y + cameraY) * TS / tileHeight + HALFH,
                        (nodes[nodeB].x + cameraX) * TS / tileWidth + HALFW, -(nodes[nodeB].y + cameraY) * TS / tileHeight + HALFH, 2, true);
            }
        }
    }


    private static void openDialog(int type) {
        firstRun = false;
        dialogActive = true;
        dialogType = type;
        if (type == 10) {
            int source = type;
            messageLines = 3;
            messageTitleId = -1;
            messageTextId = -1;
            int deadCount = countDead();
            int homeCount = 0;
            for (int slot = 0; slot < MAX_UNITS; slot++) {
                if (units[slot].state == 4) {
                    homeCount++;
                }
            }
            // Choose the message texts from the slot results
            if (deadCount == MAX_UNITS) {
                messageTitleId = 95;
                messageTextId = 96;
            } else if (deadCount > 1 && homeCount < 4) {
                messageTitleId = 89;
                messageTextId = 90;
            } else if (homeCount == 4) {
                messageTitleId = 91;
                messageTextId = 92;
            } else if (deadCount <= 1) {
                messageTitleId = 93;
                messageTextId = 94;
            }
            resetIntroDialog();
            layoutMessagePanel();
            clearKeys();
            messageSource = source;
            messageConfirmed = false;
            messageCursor = -1;
            setMessageState(4);
            return;
        }
        if (type == 14) {
            pauseStartTime = currentTime;
            pauseActive = true;
            return;
        }
        if (type == 8 || type == 9) {
            resultState = -1;
            setResultState(0);
            actionTimer = 0;
            starSoundPlayed = new boolean[5];
            for (int index = 0; index < 5; index++) {
                starSoundPlayed[index] = false;
            }
            Level record;
            starsSoundMuted = (record = levels[islandIndex * 3 * 3 + levelRow * 3 + levelCol]).played != 0;
            bonusSoundMuted = record.perfect != 0;
            starsRevealTime = -1;
            prevOpenedMenu = -1;
            lastOpenedMenu = -1;
            menuOpenTime = currentTime;
        }
    }


    private static void setPhase(int newState) {
        if (phase == 6) {
            return;
        }
        if (phase != newState) {
            resetStateTimers();
        }
        if (newState == 8 && phase != 8) {
            panCameraTo(nodes[startNode].x, nodes[startNode].y);
            tutorialStep = 0;
        }
        if (phase == 4 || phase == 3) {
            setTextScrollMode(0, true);
        }
        if ((phase == 4 || phase == 3) && newState == 0) {
            for (int offset = 0; offset < linkTotal - sticksUsed; offset += 2) {
                scheduleScreenEffect(17, stickMarkX(offset), 20, 100, 1, 1100 + easeLerp(450, 0, linkTotal - offset, linkTotal, 0));
            }
        }
        if ((phase == 8 || phase == 4 || phase == 3) && newState == 0) {
            stopSoundIfCurrent(7);
            queueSound(23, 100, false, 128);
        }
        if (newState == 5 && phase != 5) {
            releaseResources();
            queueSound(15, 1500, false, 131);
        }
        if (newState == 6 && phase != 6) {
            releaseResources();
            triggerSound(18, 131, 1);
        }
        if (newState == 2 && phase != 2) {
            for (int index = 0; index < 500; index++) {
                unitPaths[index] = -1;
            }
            for (int index = 0; index < 5; index++) {
                unitPathLengths[index] = 0;
            }
            for (int index = 0; index < 5; index++) {
                collectibleClaimed[index] = false;
            }
            runStartTime = currentTime;
            unitCount = 0;
            slotsShown = true;
            slotsToggleTime = currentTime;
            spawnDelay = 2000 - getSimStartDelay() - 1250;
            actionTimer = 0;
            for (int index = 0; index < 5; index++) {
                slots[index].previousState = -1;
                slots[index].state = 0;
                slots[index].changeTime = currentTime;
            }
        }
        if (newState == 1 || newState == 2) {
            if (!simulationStarted) {
                saveData[9]++;
                saveOptions();
                curtainStartTime = currentTime;
                curtainLeft = 180224;
                curtainRight = 180235;
                curtainOffset = curtainLeft;
                curtainRetracting = false;
                simulationStarted = true;
                for (int index = 0; index < nodeCount; index++) {
                    if (!nodes[index].removed) {
                        nodes[index].prevX = nodes[index].x;
                        nodes[index].prevY = nodes[index].y;
                        nodes[index].restX = nodes[index].x;
                        nodes[index].restY = nodes[index].y;
                        nodes[index].velX = 0;
                        nodes[index].velY = 0;
                    }
                }
                for (int index = 0; index < linkSlotCount; index++) {
                    Edge link = links[index];
                    links[index].lastStress = 0;
                    link.stress = 0;
                }
                actionTimer = 0;
                neighborsValid = false;
                graphChanged = true;
                initUnits();
                resetCollectibles();
                saveBuilding();
                nodeStates = new NodeState[nodeCount];
                linkStates = new LinkState[linkSlotCount];
                for (int index = 0; index < nodeCount; index++) {
                    nodeStates[index] = new NodeState();
                }
                for (int index = 0; index < linkSlotCount; index++) {
                    linkStates[index] = new LinkState();
                }
                copyStateTo(nodeStates, linkStates);
                // Sort each node's 15 neighbour entries in descending order (insertion sort)
                int base = 0;
                for (int node = 0; node < nodeCount; node++) {
                    for (int entry = 1; entry < 15; entry++) {
                        short value = adjacency[base + entry];
                        int pos;
                        for (pos = entry - 1; pos >= 0 && adjacency[base + pos] < value; pos--) {
                            adjacency[base + pos + 1] = adjacency[base + pos];
                        }
                        adjacency[base + pos + 1] = value;
                    }
                    base += 15;
                }
                graphChanged = true;
                neighborsValid = false;
            }
            buildPhaseActive = false;
        }
        if (newState == 3 && phase != 3) {
            beginCameraPan();
        }
        if (newState != 4 && phase == 4) {
            triggerSound(54, 128, 1);
        }
        if (newState == 4 && phase != 4) {
            pathIndex = 0;
            pathStep = 0;
            pathStartTime = currentTime;
            pathLength = 2;
            int cursor = 0;
            flyoverPoints[0] = 0;
            int[] points = flyoverPoints;
            cursor++;
            points[0] = nodes[startNode].x;
            int[] pointsY = flyoverPoints;
            cursor++;
            pointsY[1] = nodes[startNode].y;
            if (flyoverAX != -1 && flyoverAY != -1) {
                int[] waypointX = flyoverPoints;
                cursor++;
                waypointX[2] = flyoverAX;
                int[] waypointY = flyoverPoints;
                cursor++;
                waypointY[3] = flyoverAY;
                pathLength++;
            }
            if (flyoverBX != -1 && flyoverBY != -1) {
                flyoverPoints[cursor++] = flyoverBX;
                flyoverPoints[cursor++] = flyoverBY;
                pathLength++;
            }
            if (flyoverCX != -1 && flyoverCY != -1) {
                flyoverPoints[cursor++] = flyoverCX;
                flyoverPoints[cursor++] = flyoverCY;
                pathLength++;
            }
            flyoverPoints[cursor++] = nodes[exitNode].x;
            flyoverPoints[cursor] = nodes[exitNode].y;
            int marginX = abs(HALFW * tileWidth / TS) + tileWidth;
            int marginY = abs(-HALFH * tileHeight / TS) + tileHeight;
            int minX = marginX + 0;
            int maxX = tileWidth * gridCols - marginX;
            int minY = marginY + 0;
            int maxY = tileHeight * gridRows - marginY;
            // Keep every path point inside the visible level bounds
            for (int point = 0; point < pathLength; point++) {
                if (flyoverPoints[point << 1] < minX) {
                    flyoverPoints[point << 1] = minX;
                }
                if (flyoverPoints[point << 1] > maxX) {
                    flyoverPoints[point << 1] = maxX;
                }
                if (flyoverPoints[(point << 1) + 1] > maxY) {
                    flyoverPoints[(point << 1) + 1] = maxY;
                }
                if (flyoverPoints[(point << 1) + 1] < minY) {
                    flyoverPoints[(point << 1) + 1] = minY;
                }
            }
            beginCameraPan();
        }
        if ((newState == 1 || newState == 2) && phase == 0) {
            queueSound(23, 600, false, 128);
        }
        if (newState == 0 && phase == 2) {
            triggerSound(23, 128, 1);
        }
        if (newState == 1 && phase != 1) {
            actionTimer = 0;
            roundTimer = 0;
        }
        if (newState == 6 && phase != 6) {
            markLevelEnd(false);
            levelOutcome = 2;
            triggerSound(24, 130, 1);
        }
        if (newState == 0 && (phase == 3 || phase == 4)) {
            panCameraTo(homeViewX, homeViewY);
        }
        if (newState == 5 && phase != 5) {
            levelOutcome = 1;
            int collected = 0;
            for (int index = 0; index < collectibleCount; index++) {
                if (collectibles[index].carried) {
                    collected++;
                }
            }
            int viewOffset = -HALFH * tileHeight / TS - cameraY + cameraY;
            panCameraTo(nodes[exitNode].x, nodes[exitNode].y - viewOffset / 3);
            if (levelRow == 0 && levelCol == 0 && islandIndex == 0) {
                saveData[19] = 1;
                saveOptions();
            }
            if (levelRow >= 0 && levelCol >= 0) {
                Level record;
                (record = levels[islandIndex * 3 * 3 + levelRow * 3 + levelCol]).completed = true;
                if (collected > record.bestCollected) {
                    record.bestCollected = collected;
                }
                if (collected >= record.requiredCollected && linkTotal - sticksUsed > record.bestRemaining) {
                    record.bestRemaining = linkTotal - sticksUsed;
                }
                saveMission(islandIndex, levelRow, levelCol, record, true);
            }
            markLevelEnd(true);
            releaseResources();
            triggerSound(26, 130, 1);
        }
        if (newState == 0 && phase != 0 || newState == 4 && phase != 3) {
            if (slotsShown) {
                slotsShown = false;
                slotsToggleTime = currentTime;
            }
            if (simulationStarted) {
                simulationStarted = false;
                if (!curtainRetracting) {
                    curtainStartTime = currentTime;
                    selectImageGraphics(1835);
                    drawWorld();
                    drawSnapshotExtras();
                    selectScreenGraphics();
                    curtainRetracting = true;
                }
                restoreState(nodeStates, linkStates, nodeStates.length, linkStates.length);
                int length = nodeStates.length;
                int linkLength = linkStates.length;
                for (int index = 0; index < length; index++) {
                    nodeStates[index] = null;
                }
                for (int index = 0; index < linkLength; index++) {
                    linkStates[index] = null;
                }
                nodeStates = null;
                linkStates = null;
                nodeStates = null;
                linkStates = null;
                computeCandidates();
            }
            for (int index = 0; index < collectibleCount; index++) {
                collectibles[index].x = collectibles[index].startX;
                collectibles[index].y = collectibles[index].startY;
                collectibles[index].removed = false;
                collectibles[index].carried = false;
                collectibles[index].edgeIndex = -1;
                markCollectibleCells(index, false);
            }
        }
        if (phase == 2 && newState == 0) {
            resetReleasedUnits();
        }
        if (newState == 0) {
            buildPhaseActive = true;
        }
        if (newState == 0 || newState == 3 || newState == 4) {
            setStartNodeAnim(0);
        }
        phaseStartTime = elapsedTime;
        phaseStartClock = levelClock;
        previousPhase = phase;
        phase = newState;
    }


    private static int stickMarkX(int offset) {
        return 39 + (offset << 1) + 1;
    }


   private static void applyBuildAction() {
      updateBuildAction();
      if(sticksUsed + 1 >= linkTotal && buildAction == 0) {
         buildAction = 3;
      }

      if(startNodeAnim == 2) {
         setPhase(2);
      } else {
         int midX;
         int midY;
         int index;
         if(buildAction == 0) {
            if(nodeA >= 0 && nodeB >= 0 && sticksUsed + 1 < linkTotal) {
               lastSticksUsed = sticksUsed;
               stickCountChangeTime = currentTime;
               sticksUsed += 2;
               index = addNode(targetX, targetY);
               connectNodes(nodeA, index);
               connectNodes(index, nodeB);
               nodes[index].changeTime = currentTime;
               midX = nodes[nodeA].x + nodes[index].x >> 1;
               midY = nodes[nodeA].y + nodes[index].y >> 1;
               spawnEffect(2, midX, midY, false);
               midX = nodes[nodeB].x + nodes[index].x >> 1;
               midY = nodes[nodeB].y + nodes[index].y >> 1;
               spawnEffect(2, midX, midY, false);
               lastAddTime = currentTime;
            }
         } else if(buildAction == 1) {
            if(nodeA >= 0 && nodeB >= 0 && sticksUsed < linkTotal) {
               lastSticksUsed = sticksUsed;
               stickCountChangeTime = currentTime;
               ++sticksUsed;
               connectNodes(nodeA, nodeB);
               nodes[nodeA].changeTime = currentTime;
               nodes[nodeB].changeTime = currentTime;
               midX = nodes[nodeA].x + nodes[nodeB].x >> 1;
               midY = nodes[nodeA].y + nodes[nodeB].y >> 1;
               spawnEffect(2, midX, midY, false);
               lastAddTime = currentTime;
            }
         } else if(buildAction == 2) {
            if((index = findEdge(nodeA, nodeB)) >= 0) {
               lastSticksUsed = sticksUsed;
               stickCountChangeTime = currentTime;
               --sticksUsed;
               removeEdge(index, true);
               scheduleScreenEffect(15, 22, 20, 100, 1, 750);
               scheduleScreenEffect(17, stickMarkX(linkTotal - sticksUsed - 1), 20, 100, 1, 750);
               midX = nodes[nodeA].x + nodes[nodeB].x >> 1;
               midY = nodes[nodeA].y + nodes[nodeB].y >> 1;
               spawnEffect(1, midX, midY, false);
               lastRemoveTime = currentTime;
               vibrate(100);
            }
         } else if(buildAction == 3 && markerMode == 2) {
            lastSticksUsed = -1;
            stickCountChangeTime = currentTime;
         }
      }

   }


   private static void setStartNodeAnim(int newMode) {
      if(newMode != startNodeAnim) {
         startNodeAnim = newMode;
         modeTick = currentTime;
         if(newMode == 1) {
            int x = nodes[startNode].x;
            int y = nodes[startNode].y;
            spawnEffect(7, x, y, false);
         }
      }

   }


   private static int countUnitsAtNode(int target) {
      int count = 0;
      for(int unitIndex = 0; unitIndex < unitCount; ++unitIndex) {
         Unit unit = units[unitIndex];
         if(unit.pathPos != -1) {
            int cellA;
            if((cellA = unitPaths[unit.slot * 100 + unit.pathPos]) == target) {
               ++count;
            }
            int cellB;
            if(unit.pathPos < unitPathLengths[unit.slot] - 1 && (cellB = unitPaths[unit.slot * 100 + unit.pathPos + 1]) == target) {
               ++count;
            }
         }
      }
      return count;
   }


   private static void freeGraph() {
      adjacency = null;
      candidates = null;
      for(int i = 0; i < nodeCount; ++i) {
         savedNodeStates[i] = null;
      }
      for(int i = 0; i < linkSlotCount; ++i) {
         savedLinkStates[i] = null;
      }
      savedNodeStates = null;
      savedLinkStates = null;
      unlinkedNeighbors = null;
      collectibleSkipped = null;
      for(int i = 0; i < 140; ++i) {
         nodes[i] = null;
      }
      nodes = null;
      for(int i = 0; i < 50; ++i) {
         links[i] = null;
      }
      links = null;
      visited = null;
      bestCost = null;
      pathStack = null;
   }


   private static void computeCandidates() {
      if(neighborsValid) {
         return;
      }
      for(int i = 0; i < nodeCount * 15; ++i) {
         unlinkedNeighbors[i] = -1;
      }
      for(int i = 0; i < nodeCount; ++i) {
         if(!nodes[i].removed) {
            int ax = nodes[i].x;
            int ay = nodes[i].y;
            int cellX = ax >> 10;
            int cellY = ay >> 10;
            for(int other = i + 1; other < nodeCount; ++other) {
               if(!nodes[other].removed) {
                  int bx = nodes[other].x;
                  int by = nodes[other].y;
                  int dx = (bx >> 10) - cellX;
                  int dy = (by >> 10) - cellY;
                  if(abs(dx) + abs(dy) <= 150) {
                     if(dx * dx + dy * dy <= 22500) {
                        if(castRay(ax, ay, bx, by, false) == 0 || castRay(ax, ay, ax, by, false) == 0 && castRay(ax, by, bx, by, false) == 0 || castRay(ax, ay, bx, ay, false) == 0 && castRay(bx, ay, bx, by, false) == 0) {
                           boolean linked = false;
                           int slot = other * 15;

                           for(int end = slot + 15; slot < end; ++slot) {
                              if(adjacency[slot] == i) {
                                 linked = true;
                                 break;
                              }

                              if(adjacency[slot] == -1) {
                                 break;
                              }
                           }

                           if(!linked) {
                              slot = i * 15;

                              for(int end = slot + 15; slot < end; ++slot) {
                                 if(unlinkedNeighbors[slot] == -1) {
                                    unlinkedNeighbors[slot] = (short)other;
                                    break;
                                 }
                              }

                              slot = other * 15;

                              for(int end = slot + 15; slot < end; ++slot) {
                                 if(unlinkedNeighbors[slot] == -1) {
                                    unlinkedNeighbors[slot] = (short)i;
                                    break;
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      }

      neighborsValid = true;
      graphChanged = true;
   }


   private static void copyStateTo(NodeState[] enemies, LinkState[] records) {
      for(int i = 0; i < nodeCount; ++i) {
         enemies[i].x = nodes[i].x;
         enemies[i].y = nodes[i].y;
         enemies[i].flags = nodes[i].flags;
         enemies[i].removed = nodes[i].removed;
      }

      for(int i = 0; i < linkSlotCount; ++i) {
         records[i].from = links[i].from;
         records[i].to = links[i].to;
         records[i].removed = links[i].removed;
         records[i].state = links[i].flags;
      }

   }


   private static boolean saveState() {
      copyStateTo(savedNodeStates, savedLinkStates);

      try {
         dataSink.writeByte(1);
         dataSink.writeInt(nodeCount);
         dataSink.writeInt(linkSlotCount);

         int i;
         for(i = 0; i < nodeCount; ++i) {
            dataSink.writeBoolean(savedNodeStates[i].removed);
            if(!savedNodeStates[i].removed) {
               dataSink.writeInt(savedNodeStates[i].x);
               dataSink.writeInt(savedNodeStates[i].y);
               dataSink.writeInt(savedNodeStates[i].flags);
            }
         }

         for(i = 0; i < linkSlotCount; ++i) {
            dataSink.writeBoolean(savedLinkStates[i].removed);
            if(!savedLinkStates[i].removed) {
               dataSink.writeInt(savedLinkStates[i].from);
               dataSink.writeInt(savedLinkStates[i].to);
               dataSink.writeInt(savedLinkStates[i].state);
            }
         }

         return true;
      } catch (Exception e) {
         return false;
      }
   }


   private static boolean loadState() {
      try {
         byte version;
         if((version = dataInput.readByte()) != 1) {
            byteSource = null;
            dataInput = null;
            return false;
         } else {
            int nodeTotal = dataInput.readInt();
            int linkTotalRead = dataInput.readInt();

            int i;
            boolean removed;
            int second;
            int first;
            for(i = 0; i < nodeTotal; ++i) {
               first = -1;
               second = -1;
               int flags = 0;
               if(!(removed = dataInput.readBoolean())) {
                  first = dataInput.readInt();
                  second = dataInput.readInt();
                  flags = dataInput.readInt();
               }

               savedNodeStates[i].x = first;
               savedNodeStates[i].y = second;
               savedNodeStates[i].flags = flags;
               savedNodeStates[i].removed = removed;
            }

            for(i = 0; i < linkTotalRead; ++i) {
               removed = dataInput.readBoolean();
               first = -1;
               second = -1;
               int state = 0;
               if(!removed) {
                  first = dataInput.readInt();
                  second = dataInput.readInt();
                  state = dataInput.readInt();
               }

               savedLinkStates[i].from = first;
               savedLinkStates[i].to = second;
               savedLinkStates[i].state = state;
               savedLinkStates[i].removed = removed;
            }

            restoreState(savedNodeStates, savedLinkStates, nodeTotal, linkTotalRead);
            return true;
         }
      } catch (Exception e) {
         return false;
      }
   }


   private static void restoreState(NodeState[] enemies, LinkState[] records, int newNodeCount, int newLinkCount) {
      int i;

      for(i = 0; i < 2100; ++i) {
         adjacency[i] = -1;
      }

      for(i = 0; i < 2100; ++i) {
         unlinkedNeighbors[i] = -1;
      }

      nodeCount = 0;
      linkSlotCount = 0;

      for(i = 0; i < newNodeCount; ++i) {
         if(!enemies[i].removed) {
            initNode(enemies[i].x, enemies[i].y, i);
         }

         nodes[i].flags = enemies[i].flags;
         nodes[i].removed = enemies[i].removed;
      }

      for(i = 0; i < newLinkCount; ++i) {
         if(!records[i].removed) {
            addEdge(records[i].from, records[i].to, i);
         }

         links[i].removed = records[i].removed;
         links[i].flags = records[i].state;
      }

      nodeCount = newNodeCount;
      linkSlotCount = newLinkCount;
   }


   private static void initNode(int x, int y, int index) {
      nodes[index].restX = x;
      nodes[index].prevX = x;
      nodes[index].x = x;
      nodes[index].restY = y;
      nodes[index].prevY = y;
      nodes[index].y = y;
      nodes[index].velY = 0;
      nodes[index].velX = 0;
      nodes[index].flags = 0;
      nodes[index].linkCount = 0;
      nodes[index].removed = false;
      nodes[index].load = 0;
      nodes[index].changeTime = currentTime;
      int k = index * 15;

      for(int end = k + 15; k < end; ++k) {
         adjacency[k] = -1;
      }

      k = index * 15;

      for(int end = k + 15; k < end; ++k) {
         unlinkedNeighbors[k] = -1;
      }

      neighborsValid = false;
   }


   private static boolean hasNeighbor(int node, int other) {
      int end = node * 15;
      int i = end;

      for(end += 15; i < end && adjacency[i] != -1; ++i) {
         if(adjacency[i] == other) {
            return true;
         }
      }

      return false;
   }


   private static int addNode(int x, int y) {
      int slot = nodeCount;

      int i;
      for(i = 0; i < nodeCount; ++i) {
         if(nodes[i].removed) {
            slot = i;
            break;
         }
      }

      initNode(x, y, slot);
      if(slot == nodeCount) {
         ++nodeCount;
      }

      if(nodeCount == 140) {
         --nodeCount;
      }

      graphChanged = true;
      neighborsValid = false;
      return slot;
   }


   private static void removeNode(int index) {
      if((nodes[index].flags & 1) != 0 || buildPhaseActive && (nodes[index].flags & 128) != 0) {
         return;
      }

      nodes[index].removed = true;
      nodes[index].flags = 13;
      graphChanged = true;
      neighborsValid = false;
   }


   private static int distanceSquared(int from, int to) {
      int dx = nodes[to].x - nodes[from].x >> 5;
      int dy = nodes[to].y - nodes[from].y >> 5;
      return dx * dx + dy * dy;
   }


   private static int findNearestNode(int x, int y, int maxDist) {
      int best = -1;
      int bestDist = maxDist * maxDist;

      for(int n = 0; n < nodeCount; ++n) {
         if(!nodes[n].removed && (nodes[n].flags & 8) == 0) {
            int dx = x - nodes[n].x >> 10;
            int dy = y - nodes[n].y >> 10;
            int d;
            if((d = dx * dx + dy * dy) < bestDist) {
               best = n;
               bestDist = d;
            }
         }
      }

      return best;
   }


   private static int nearestVisibleNode(int x, int y) {
      int best = -1;
      int bestDist = 22500;

      for(int n = 0; n < nodeCount; ++n) {
         if(!nodes[n].removed) {
            int nodeX = nodes[n].x;
            int nodeY = nodes[n].y;
            int dx = x - nodeX >> 10;
            int dy = y - nodeY >> 10;
            int d;
            if((d = dx * dx + dy * dy) < bestDist && (castRay(x, y, nodeX, nodeY, false) == 0 || castRay(x, y, x, nodeY, false) == 0 && castRay(x, nodeY, nodeX, nodeY, false) == 0 || castRay(x, y, nodeX, y, false) == 0 && castRay(nodeX, y, nodeX, nodeY, false) == 0)) {
               best = n;
               bestDist = d;
            }
         }
      }

      return best;
   }


   private static int findEdge(int from, int to) {
      if(from >= 0 && to >= 0) {
         boolean found = false;

         for(int k = from * 15; k < (from + 1) * 15; ++k) {
            if(adjacency[k] == to) {
               found = true;
            }
         }

         if(!found) {
            return -1;
         } else {
            for(int ei = 0; ei < linkSlotCount; ++ei) {
               if(!links[ei].removed && (from == links[ei].from && to == links[ei].to || to == links[ei].from && from == links[ei].to)) {
                  return ei;
               }
            }

            return -1;
         }
      } else {
         return -1;
      }
   }


   private static int edgeDistance(int edgeIndex, int x, int y) {
      Edge edge = links[edgeIndex];
      Node na = nodes[edge.from];
      Node nb = nodes[edge.to];
      int distance = segmentDistance(x, y, na.x, na.y, nb.x, nb.y);
      nearestLinkX = closestPointX;
      nearestLinkY = closestPointY;
      return distance;
   }


   private static int nearestEdge(int x, int y) {
      int best = -1;
      int bestDist = Integer.MAX_VALUE;

      for(int e = 0; e < linkSlotCount; ++e) {
         if(!links[e].removed) {
            int d;
            if((d = edgeDistance(e, x, y)) < bestDist) {
               bestDist = d;
               best = e;
            }
         }
      }

      return best;
   }


   private static void addEdge(int from, int to, int edgeIndex) {
      links[edgeIndex].removed = true;
      if(from != -1 && to != -1) {
         links[edgeIndex].from = from;
         links[edgeIndex].to = to;
         links[edgeIndex].lengthSq = from != -1 && to != -1 ? distanceSquared(from, to) : -1;
         links[edgeIndex].stress = 0;
         links[edgeIndex].lastStress = 0;
         links[edgeIndex].removed = false;
         links[edgeIndex].createTime = currentTime;
         links[edgeIndex].flags = 0;
         // skip slots still holding live neighbours
         int slot = from * 15;

         for(int end = slot + 15; slot < end && adjacency[slot] != -1 && !nodes[adjacency[slot]].removed; ++slot) {
         }

         adjacency[slot] = (short)to;
         slot = to * 15;

         for(int end = slot + 15; slot < end && adjacency[slot] != -1 && !nodes[adjacency[slot]].removed; ++slot) {
         }

         adjacency[slot] = (short)from;
         nodes[from].linkCount += 1;
         nodes[to].linkCount += 1;
         graphChanged = true;
      }
   }


   private static int connectNodes(int from, int to) {
      if(nodes[from].linkCount < 15 && nodes[to].linkCount < 15) {
         if((nodes[from].flags & 8) == 0 && (nodes[to].flags & 8) == 0) {
            int slot = linkSlotCount;

            int i;
            for(i = 0; i < linkSlotCount; ++i) {
               if(links[i].removed) {
                  slot = i;
                  break;
               }
            }

            addEdge(from, to, slot);
            if(slot == linkSlotCount) {
               ++linkSlotCount;
               if(linkSlotCount == 50) {
                  --linkSlotCount;
               }
            }

            return slot;
         } else {
            return -1;
         }
      } else {
         return -1;
      }
   }


   private static void removeEdge(int edgeIndex, boolean spawnFx) {
      if(--nodes[links[edgeIndex].from].linkCount <= 0) {
         if(spawnFx && (nodes[links[edgeIndex].from].flags & 1) == 0 && (!buildPhaseActive || (nodes[links[edgeIndex].from].flags & 128) == 0)) {
            int x = nodes[links[edgeIndex].from].x;
            int y = nodes[links[edgeIndex].from].y;
            spawnEffect(5, x, y, false);
         }

         removeNode(links[edgeIndex].from);
      }

      if(--nodes[links[edgeIndex].to].linkCount <= 0) {
         if(spawnFx && (nodes[links[edgeIndex].to].flags & 1) == 0 && (!buildPhaseActive || (nodes[links[edgeIndex].to].flags & 128) == 0)) {
            int x = nodes[links[edgeIndex].to].x;
            int y = nodes[links[edgeIndex].to].y;
            spawnEffect(5, x, y, false);
         }

         removeNode(links[edgeIndex].to);
      }

      int fromNode = links[edgeIndex].from;
      int toNode = links[edgeIndex].to;
      links[edgeIndex].fadeTimer = 150;
      links[edgeIndex].removed = true;
      int base1 = fromNode * 15;
      int base2 = toNode * 15;
      int end1 = base1 + nodes[fromNode].linkCount;
      int end2 = base2 + nodes[toNode].linkCount;

      // replace the removed neighbour with the last one in the list
      int k;
      for(k = base1; k < end1; ++k) {
         if(adjacency[k] == toNode) {
            adjacency[k] = adjacency[end1];
            break;
         }
      }

      adjacency[end1] = -1;

      for(k = base2; k < end2; ++k) {
         if(adjacency[k] == fromNode) {
            adjacency[k] = adjacency[end2];
            break;
         }
      }

      adjacency[end2] = -1;
      graphChanged = true;
   }


   // Places anchor nodes along the lower edge of road tiles that have no road beneath them.
   private static void placeAnchorNodes() {
      int tileIndex = 0;

      for(int row = 0; row < gridRows; ++row) {
         int spacing = 0;

         for(int col = 0; col < gridCols; ++col) {
            int tileA;
            boolean roadA = (tileA = tileTypes[occupancy[tileIndex] & 65535]) == 1 || tileA == 2 || tileA == 3 || tileA == 5 || tileA == 4;
            if(roadA && row < gridRows - 1 && tileA != 10) {
               int tileB = tileTypes[occupancy[tileIndex + gridCols] & 65535];
               boolean roadB = tileB == 1 || tileB == 2 || tileB == 3 || tileB == 5 || tileB == 4 || tileB == 10;
               if(!roadB) {
                  int rightTile = col >= gridCols - 1?1:tileTypes[occupancy[tileIndex + 1] & 65535];
                  boolean rightRoad = rightTile == 1;
                  int tileC = row >= gridRows - 2 && col >= gridCols - 1?1:tileTypes[occupancy[tileIndex + 1 + gridCols] & 65535];
                  boolean cornerRoad = tileC == 1 || tileC == 2 || tileC == 3 || tileC == 5 || tileC == 4;
                  boolean segmentEnd = true;
                  if(!cornerRoad && rightRoad) {
                     segmentEnd = false;
                  }

                  if(spacing % 3 == 0 || segmentEnd) {
                     int cellX = col * tileWidth + (tileWidth >> 1);
                     int cellY = (row + 1) * tileHeight + 1024;
                     int nearest;
                     int dxA = (nearest = nearestVisibleNode(cellX, cellY)) != -1?cellX - nodes[nearest].x >> 5:-1;
                     int dyA = nearest != -1?cellY - nodes[nearest].y >> 5:-1;
                     if(nearest == -1 || (nodes[nearest].flags & 16) != 0 || (nodes[nearest].flags & 1) == 0 || dxA * dxA + dyA * dyA >= 2250000) {
                        addNode(cellX, cellY);
                        nodes[nodeCount - 1].flags |= 29;
                     }
                  }

                  spacing++;
                  if(segmentEnd) {
                     spacing = 0;
                  }
               }
            }

            ++tileIndex;
         }
      }

   }



    private static int findNearestTarget(int srcIdx, int maxDist, boolean excludeBlocked) {

        final int sx = nodes[srcIdx].x;
        final int sy = nodes[srcIdx].y;
        int bestD = maxDist;
        int bestDX = Integer.MAX_VALUE;
        int bestDY = Integer.MAX_VALUE;
        int bestIdx = -1;


        for (int i = 0; i < collectibleCount; i++) {
            if (collectibleSkipped[i] || collectibles[i].removed) continue;

            int ex = collectibles[i].x;
            int ey = collectibles[i].y;
            if (ex == -1 && ey == -1) continue;

            int x = collectibles[i].x;
            int y = collectibles[i].y;

            int adx = (x - sx) >> 5;
            int ady = (y - sy) >> 5;


            if (adx < 0) adx = -adx; // absolute value
            if (ady < 0) ady = -ady; // absolute value
            if (adx > bestDX && ady > bestDY) continue;

            int distSq = adx * adx + ady * ady;
            if (distSq > bestD) continue;

            // an entry attached to a node skips the line-of-sight check
            if (collectibles[i].edgeIndex >= 0 || castRay(sx, sy, x, y, false) == 0) {
                bestD = distSq;
                bestDX = adx;
                bestDY = ady;
                bestIdx = i;
            }
        }

        closestTarget = bestIdx;

        return bestD;
    }


    private static boolean visitNode(int idx, int target, boolean[] visited2, int depth) {
        if (idx == -1) return false;


        if (visited2[idx] || nodes[idx].removed) return false; // already visited, or blocked

        int bestHeuristic = 0;
        // Collect geometric targets when a heuristic is given
        if (heuristic != null && (bestHeuristic = heuristic[heuristicBase + idx]) < heuristicCost) {

            int dx = (nodes[exitNode].x - nodes[idx].x) >> FP_SHIFT;
            int dy = (nodes[exitNode].y - nodes[idx].y) >> FP_SHIFT;

            int distSq = dx * dx + dy * dy;

            // compare 15/16 of the squared distance with the heuristic radius
            if ((distSq * 15 >> 4) <= bestHeuristic * bestHeuristic) {
                foundNode = idx;
                heuristicCost = heuristic[heuristicBase + idx];
            }
        }


        if (target != -1) {

            Node n = nodes[idx];
            Node t = nodes[target];
            int dxT = (n.x - t.x) >> FP_SHIFT;
            int dyT = (n.y - t.y) >> FP_SHIFT;
            int tp = dxT * dxT + dyT * dyT;


            // Update bestHit if this is the nearest object
            if (tp < bestDist) {
                bestDist = tp;
                bestHit = idx;
            }
        }

        boolean ok;
        if (target != -1) {
            ok = (idx == target);
        } else {
            ok = findNearestTarget(idx, 10240000, true) < 10240000;
        }
        if (ok && heuristic == null) return true;


        visited2[idx] = true;


        visitCount++;

        // Walk the neighbours
        boolean ret;
        for (int j = idx * 15; j < idx * 15 + 15 && adjacency[j] != -1; j++) {
            int next = adjacency[j];
            ret = visitNode(next, target, visited2, depth + 1);
            if (ret == true) {
                return true;
            }
        }

        for (int j = idx * 15; j < idx * 15 + 15 && unlinkedNeighbors[j] != -1; j++) {
            int next = unlinkedNeighbors[j];
            ret = visitNode(next, target, visited2, depth + 1);
            if (ret == true) {
                return true;
            }
        }


        return false;
    }


    private static boolean findRoute(int start, int target) {

        computeCandidates();

        //reset
        for (int i = 0; i < nodeCount; i++) {
            visited[i] = false;
        }

        //tracking
        bestHit = -2;
        bestDist = Integer.MAX_VALUE;

        return visitNode(start, target, visited, 0);

    }



    private static boolean searchRoute(int idx, int target, int base, int g, int depth, int maxLimit, boolean foundBest,
            int[] visited2, int[] pathPrefix, int[] bestPath, int bestPathOff, int[] dp, int dpOff) {

        int distGoal = 0;
        int next2 = 0;
        visitCount++;



        if (idx == -1) return foundBest;

        if (visitCount > maxSearchVisits) return true;

        if (depth >= 100 || depth >= nodeCount) return foundBest;

        if (nodes[idx].removed) return foundBest;

        if (target >= 0) {

            Node n = nodes[target];
            int dx = (n.x - nodes[idx].x >> FP_SHIFT);
            int dy = (n.y - nodes[idx].y >> FP_SHIFT);

            distGoal = approxDistance(dx, dy);
        }

        int fin = g + distGoal;


        if (visited2[idx] < fin) return foundBest;

        visited2[idx] = fin;

        pathPrefix[depth] = idx;

        if (dp != null) {

            dp[idx + dpOff] = g;
        }


        boolean reachedEnd = false;

        if (target >= 0) {
            reachedEnd = (idx == target);
        } else {
            reachedEnd = findNearestTarget(idx, 10240000, true) < 10240000;
        }

        if (reachedEnd) {

            if (bestPath != null) {
                System.arraycopy(pathPrefix, 0, bestPath, bestPathOff, depth + 1);
            }
            if (target == -1) {
                lastFound = closestTarget;
            }

            routeSteps = depth + 1;
            return true;
        }

        if (fin > maxLimit) {
            // note the smallest value over the limit for the next pass
            if (fin < minOverflow) {
                minOverflow = fin;
            }
            return foundBest;
        }

        int distToOx = 0;
        int distToOy = 0;
        for (int j = idx * 15; j < idx * 15 + 15 && adjacency[j] != -1; j++) {



            next2 = adjacency[j];

            Node start = nodes[idx];
            Node end = nodes[next2];

            distToOx = (end.x - start.x >> FP_SHIFT);
            distToOy = (end.y - start.y >> FP_SHIFT);
            int dist = approxDistance(distToOx, distToOy);
            int distRet = dist << 3;

            int nextCost = distRet + countUnitsAtNode(unlinkedNeighbors[j]) * OCCUPIED_NODE_COST;

            if (nextCost <= 0) {
                continue;
            }
            foundBest = searchRoute(adjacency[j], target, g + nextCost, g + dist, depth + 1,
                    maxLimit, foundBest, visited2, pathPrefix, bestPath, bestPathOff, dp, dpOff);

        }
        for (int j = idx * 15; j < idx * 15 + 15 && unlinkedNeighbors[j] != -1; j++) {

            next2 = unlinkedNeighbors[j];

            Node start = nodes[idx];
            Node end = nodes[next2];

            distToOx = (end.x - start.x >> FP_SHIFT);
            distToOy = (end.y - start.y >> FP_SHIFT);
            int dist = 0;
            dist = approxDistance(distToOx, distToOy);

            int nextCost2;

            if ((start.flags & 0x10) != 0 && (end.flags & 0x10) != 0) {
                nextCost2 = g + dist;
            } else {
                nextCost2 = g + (dist << 2);
            }


            int nextCost3 = nextCost2 + countUnitsAtNode(unlinkedNeighbors[j]) * OCCUPIED_NODE_COST;

            if ((nextCost3) <= 0) {
                continue;
            }

            foundBest = searchRoute(unlinkedNeighbors[j], target, g + nextCost3, g + dist, depth + 1,
                    maxLimit,
                    foundBest, visited2, pathPrefix, bestPath, bestPathOff, dp, dpOff);
        }

        return foundBest;
    }


    private static int routeLength(int source, int goal, int[] result, int pathOffset, int[] dp2, int dpOff) {


        visitCount = 0;

        routeSteps = -1;


        if (goal == -1) lastFound = -1;
        if (source < 0 || goal < -1) {
            return 0;
        }

        // --- Path existence ---
        computeCandidates();
        if (!findRoute(source, goal)) {
            return 0;
        }

        visitCount = 0;

        int currentLimit = 80;
        boolean success = false;

        for (int i = 0; i < nodeCount; i++) {
            bestCost[i] = Integer.MAX_VALUE;
        }

        // Iterative deepening
        do {

            minOverflow = Integer.MAX_VALUE;

            success = searchRoute(source, goal, 0, 0, 0, currentLimit, false, bestCost, pathStack, result, pathOffset, dp2, 0);

            // Double upper bound
            currentLimit = minOverflow << 1;
        } while (!success);

        return routeSteps;
    }



    private static void offsetNode(int id, int velX, int velY) {
        if (id == -1) return;
        if ((nodes[id].flags & 1) != 0) { return; }
        nodes[id].velX = nodes[id].velX - velX;
        nodes[id].velY = nodes[id].velY - velY;
    }



    private static void resetSpriteTimer(int obj) {
        units[obj].animStartTime = currentTime;
        units[obj].blendFrame = -1;
    }


    private static void setSpriteState(int id, int state) {
        if (units[id].animState != state) {

            // some animations are not overridden
            if (state == 4 && (units[id].animState <= 14 && units[id].animState >= 7)) return;
            if ((state == 1 || state == 3 || state == 21 || state == 20 || state == 25) &&
                    (units[id].animState == 1 || units[id].animState == 3 || units[id].animState == 21 || units[id].animState == 20 || units[id].animState == 25)) return;
            if (state == 23 && units[id].animState == 24) return;


            units[id].animState = state;
            units[id].animStartTime = currentTime;
            units[id].animStartTick = unitClock;
            units[id].blendFrame = units[id].lastFrame;
            if (state == 4) {
                units[id].animState = randomAnimState();
            }
        }
    }


    // sprite - renderer
    private static int frameStart(int frameIdx) {
        int idx = 0;

        for (int i = 0; i < frameIdx && idx < frameTable.length; i++) {
            idx += frameTable[idx] + 1;
        }
        return idx >= frameTable.length ? -1 : idx + 1;
    }


    private static void drawAnimSprite(int obj, int x, int y, int aniIdx, int offset, int mode) {
        int aniOffset = frameStart(aniIdx);
        int aniOfak = frameStart(aniIdx);
        int endf = aniOffset + (aniOfak == -1 ? -1 : frameTable[aniOfak - 1]) - 1;
        int span = endf - aniOffset;
        int aniDist = span < 0 ? -span : span;

        // mode 2: play forwards, then backwards
        boolean flip = false;
        if (mode == 2 && (offset &= 0x1ffff) >= 65536) {
            offset = 131072 - offset;
            flip = true;
        }
        offset = offset * aniDist;
        if (mode == 0) {
            offset = offset % ((aniDist + 1) << 16);
        } else if (mode == 2) {
            offset = offset % (aniDist << 16);
        } else if (mode == 1) {
            offset = offset < 0 ? 0 : offset;
            offset = offset > aniDist << 16 ? aniDist << 16 : offset;
        }
        int stateStart = aniOffset + (offset >> 16);
        int end = stateStart + 1;
        offset &= 65535;
        if (end > endf) end -= (span + 1);

        int start = frameTable[stateStart];
        int to = frameTable[end];
        if (obj >= 0) {
            // blend smoothly from the last frame of the previous animation
            int timeDist = currentTime - units[obj].animStartTime;
            if (timeDist < 100 && units[obj].blendFrame != -1) {
                if (flip == false) {
                    start = units[obj].blendFrame;
                } else {
                    to = units[obj].blendFrame;
                }
                offset = (timeDist << 16) / 100;
            }
            units[obj].lastFrame = to;
        }
        drawnUnit = obj;
        offset = offset > 65535 ? 65535 : offset;
        offset = offset < 0 ? 0 : offset;

        if (x != -1 && y != -1) {
            boolean decorated = false;
            if (obj != -1) {
                decorated = units[obj].facingRight;
            }
            int flags = 0;
            int state;
            if (obj != -1 && decorated == true && (state = units[obj].animState) != 22 && state != 23 && state != 24 && state != 14) {
                flags = 0x4;
            }
            drawAnimationFrame(0, start, to, offset,
                    (x + cameraX) * TS / tileWidth + HALFW,
                    -(y + cameraY) * TS / tileHeight + HALFH,
                    1024,
                    flags);
        } else {
            drawAnimationFrame(0, start, to, offset, 0, 0, 1024, 0x0);
        }
        drawnUnit = -1;
    }


    private static int randomAnimState() {
        return 7 + nextPositiveInt() % 8;
    }



    private static void drawUnitAnim(int id, int x, int y) {
        int len = 0;
        int time = currentTime - units[id].animStartTime;
        if (hasTimeShift) time -= (currentTime - timeShift);
        final int animDuration = 400;
        int frame;
        int offt;
        int mode;
        switch (units[id].animState) {
            case 0:
                frame = 11;
                offt = ((time * 3 << 13) / animDuration) & 0xffff;
                mode = 0;
                break;
            case 1:
                frame = 9;
                offt = (time << 16) / animDuration;
                mode = 1;
                break;
            case 2:
                frame = 8;
                offt = time << 7;
                mode = 0;
                break;
            case 3:
                frame = 10;
                offt = (time << 16) / animDuration;
                mode = 1;
                break;
            case 5:
                frame = 12;
                offt = time << 6;
                mode = 0;
                break;
            case 6:
                frame = 7;
                offt = time << 7;
                mode = 1;
                break;
            case 8:
                frame = 1;
                offt = time << 8;
                mode = 1;
                if (offt > 65536) {
                    frame = 13;
                    mode = 2;
                }
                if (offt > 393216) {
                    setSpriteState(id, randomAnimState());
                    drawUnitAnim(id, x, y);
                    return;
                }
                break;
            case 9:
                frame = 2;
                offt = time << 8;
                mode = 1;
                if (offt > 65536) {
                    setSpriteState(id, randomAnimState());
                    drawUnitAnim(id, x, y);
                    return;
                }
                break;
            case 10:
                frame = 3;
                offt = time << 8;
                mode = 2;
                if (offt > 131072) {
                    setSpriteState(id, randomAnimState());
                    drawUnitAnim(id, x, y);
                    return;
                }
                break;
            case 11:
                frame = 4;
                offt = time << 7;
                mode = 1;
                if (offt > 65536) {
                    setSpriteState(id, randomAnimState());
                    drawUnitAnim(id, x, y);
                    return;
                }
                break;
            case 12:
                frame = 5;
                offt = time << 8;
                mode = 2;
                if (offt > 131072) {
                    setSpriteState(id, randomAnimState());
                    drawUnitAnim(id, x, y);
                    return;
                }
                break;
            case 13:
                frame = 6;
                offt = time << 7;
                mode = 1;
                // bounce up along a parabola
                len = 240 * ((offt >> 6) - ((offt >> 6) * (offt >> 6) >> FP_SHIFT));
                if (offt > 65536) {
                    setSpriteState(id, randomAnimState());
                    drawUnitAnim(id, x, y);
                    return;
                }
                break;
            case 14:
                frame = 20;
                offt = time << 6;
                mode = 1;
                if (offt > 65536) {
                    setSpriteState(id, randomAnimState());
                    drawUnitAnim(id, x, y);
                    return;
                }
                break;
            case 20:
                frame = 14;
                offt = (time << 16) / animDuration;
                mode = 1;
                break;
            case 21:
                frame = 15;
                offt = (time << 16) / animDuration;
                mode = 1;
                break;
            case 22:
                frame = 16;
                offt = time * 3 << 5;
                mode = 1;
                len = 5 * (240 * ((offt >> 6) - ((offt >> 6) * (offt >> 6) >> FP_SHIFT))) / 4;
                if (offt > 65536) {
                    setSpriteState(id, randomAnimState());
                    drawUnitAnim(id, x, y);
                    return;
                }
                break;
            case 23:
                frame = 18;
                offt = time * 3 << 5;
                mode = 1;
                if (offt > 98304) {
                    setSpriteState(id, 24);
                }
                break;
            case 24:
                frame = 19;
                mode = 0;
                offt = time << 5;
                break;
            case 25:
                frame = 21;
                offt = (time << 16) / animDuration;
                mode = 1;
                break;
            case 27:
                frame = 23;
                offt = time << 8;
                mode = 1;
                if (offt > 65536) {
                    offt = (offt - 65536) << 1;
                    frame = 24;
                    mode = 0;
                    if (offt > 524288) {
                        setSpriteState(id, randomAnimState());
                        drawUnitAnim(id, x, y);
                        return;
                    }
                }
                break;
            case 28:
                frame = 25;
                offt = time << 8;
                mode = 1;
                if (offt > 65536) {
                    offt = (((offt - 65536) >> 1) * 7) / 10;
                    frame = 26;
                    mode = 0;
                }
                break;
            default:
                frame = 0;
                offt = time << 6;
                mode = 0;
                if (offt > 256 * 1024) {
                    setSpriteState(id, randomAnimState());
                    drawUnitAnim(id, x, y);
                    return;
                }
                break;
        }
        drawAnimSprite(id, x, y + len, frame, offt, mode);
    }



    private static void drawSortedSprites(boolean rand) {
        // insertion sort by screen depth
        for (int j = 1; j < unitCount; j++) {
            int key = unitDrawOrder[j];
            int i = j - 1;
            while (i >= 0) {

                int a = unitDrawOrder[i];
                int b = key;
                int ay = unitPosY(a);
                int by = unitPosY(b);
                boolean need = false;

                if (ay - tileHeight / 20 < by) {
                    need = true;
                } else if (ay <= by + tileHeight / 20 && unitPosX(a) > unitPosX(b) + tileHeight / 20) {
                    need = true;
                }

                if (!need) break;

                unitDrawOrder[i + 1] = unitDrawOrder[i];
                i--;
            }
            unitDrawOrder[i + 1] = key;
        }

        for (int i = 0; i < unitCount; i++) {
            Unit obj;

            if ((obj = units[unitDrawOrder[i]]).visible && rand) continue;
            if (!obj.visible && !rand) continue;
            int id = unitDrawOrder[i];
            Unit unit = units[id];
            int path = unit.slot * 100 + unit.pathPos;
            int x = 0, y = 0, temp = 0;
            if (unit.state != STATE_DEAD) {
                int timeDiff = unitClock - unit.stateTime;
                int equal =
                    (actionTimer << FP_SHIFT) / 33;
                int fraction = timeDiff * equal + (timeDiff - 33) * ((1 << FP_SHIFT) - equal) >> FP_SHIFT;
                if (unit.state == 0 || unit.state == 4 || unit.state == 3) {

                    if (unit.pathPos != -1 && unitPaths[path] != -1) {
                        int nxt = -1;
                        nxt = unitPaths[path];
                        x = unitNodeX(id, nxt);
                        y = unitNodeY(id, nxt);
                    }
                    else {
                        x = unit.x;
                        y = unit.y;
                    }
                } else if (unit.state == 1 && unit.pathPos < unitPathLengths[id] - 1) {
                    int nxt = unitPaths[unit.slot * 100 + unit.pathPos + 1];
                    int time = (actionTimer << FP_SHIFT) / 33;
                    fraction = (unit.progress * time + unit.tailProgress * ((1 << FP_SHIFT) - time) >> FP_SHIFT);
                    x = unit.prevX + ((unitNodeX(id, nxt) - unit.prevX) >> FP_SHIFT) * fraction;
                    if (isFlatStep(id)) {
                        y = unit.prevY + ((unitNodeY(id, nxt) - unit.prevY) >> FP_SHIFT) * fraction;
                    } else y = unit.prevY + ((unitNodeY(id, nxt) - unit.prevY >> FP_SHIFT) * fraction + 240 * (fraction - (fraction * fraction >> FP_SHIFT)));
                } else if (unit.state == 5) {
                    int a = (actionTimer << 10) / 33;
                    x = (unit.x * a + unit.prevX * (1024 - a) >> 10);
                    y = (unit.y * a + unit.prevY * (1024 - a) >> 10);
                } else if (unit.state == 7) {
                    Node n = nodes[startNode];
                    x = n.x;
                    temp = (fraction << 10) / 500;
                    y = n.y + (60 * (temp - (temp * temp >> 10)) << 3);
                } else {
                    x = unit.x;
                    y = unit.y;
                }
                drawUnitAnim(id, x, y);
            }
        }
    }


    private static int unitNodeX(int id, int node) {
        int nodeX;
        return (nodeX = nodes[node].x) + hashInt((id + 100) * 67) % tileWidth - (tileWidth >> 1);
    }


    private static int unitNodeY(int id, int node) {
        int nodeY;
        return (nodeY = nodes[node].y) - hashInt((id + 200) * 67) % (tileWidth >> 2);
    }

 // Enemies already chosen as a unit's target

      private static void initUnits() { for (int node = 0; node < 140; node++) { exitCosts[node] = -1; } for (int unit = 0; unit < 5; unit++) { collectibleClaimed[unit] = false; }

          for (int unit = 0; unit < MAX_UNITS; unit++) {
              units[unit].pathPos = 0;
              units[unit].slot = unit;
              units[unit].progress = 0;
              units[unit].tailProgress = 0;
              units[unit].state = 7;
              units[unit].weight = 200;
              units[unit].speed = 3000;
              units[unit].stateTime = unitClock;
              units[unit].targetNode = exitNode;
              units[unit].targetEntry = -1;
              units[unit].pathReady = false;
              units[unit].pendingNode = -1;
              units[unit].pendingEntry = -1;
              units[unit].animStartTime = currentTime;
              units[unit].animStartTick = unitClock;
              units[unit].facingRight = true;
              units[unit].carrying = false;
              units[unit].visible = true;
              units[unit].lastTarget = -1;
              units[unit].attempts = 0;
              unitPaths[units[unit].slot * 100] = startNode;
              unitPathLengths[units[unit].slot] = 1;
              units[unit].prevX = nodes[startNode].prevX;
              units[unit].prevY = nodes[startNode].prevY;
              unitDrawOrder[unit] = unit;
          }
              unitCount = 0; }


     // ---- Build unit path to current target ----
      private static void refreshPath(int unitIndex) { Unit unit = units[unitIndex]; if (!unit.pathReady && unit.pathPos != -1 && unit.targetNode != unitPaths[unit.slot * 100 + unit.pathPos])

              { int from = unitPaths[unit.slot * 100 + unit.pathPos]; if (unit.targetNode != -1) { int length; if ((length = routeLength(from, unit.targetNode, unitPaths, unit.slot * 100, null, 0)) > 0) { unitPathLengths[unit.slot] = length; unit.pathPos = 0; }

                        else { chooseTarget(unitIndex); } }

              else if (unit.targetEntry != -1) { int entry = unit.targetEntry; int[] path = unitPaths; int base = unit.slot * 100; int start = from; int skip = entry;

                      for (int k = 0; k < collectibleCount; k++) { if (k != skip) { collectibleSkipped[k] = true; }

                                              else { collectibleSkipped[k] = false; }

                      }

                      int length; if ((length = routeLength(start, -1, path, base, null, 0)) > 0) { unitPathLengths[unit.slot] = length; unit.pathPos = 0; }

                      else { chooseTarget(unitIndex); } }

              else if (unit.pathPos != -1) { unitPaths[unit.slot * 100] = unitPaths[unit.slot * 100 + unit.pathPos]; unitPathLengths[unit.slot] = 1; }

                      else { unitPathLengths[unit.slot] = 0; }

              if (unitPathLengths[unit.slot] == 0) { unit.pathReady = false; } }

                unit.pathReady = true; }




     private static int chooseTarget(int unitIndex) { int needNode = 1; boolean found = false; int oldTarget = units[unitIndex].targetNode; int oldEntry = units[unitIndex].targetEntry; if (units[unitIndex].pathPos != -1 && unitPaths[units[unitIndex].slot * 100 + units[unitIndex].pathPos] != -1) { int start = unitPaths[units[unitIndex].slot * 100 + units[unitIndex].pathPos]; boolean homeReachable = findRoute(start, exitNode); if (oldEntry != -1) {


             int skip = oldEntry; int from = start;

              for (int k = 0; k < collectibleCount; k++) { if (k != skip) { collectibleSkipped[k] = true; }

                      else { collectibleSkipped[k] = false; }

              }

              if (findRoute(from, -1)) {
                  units[unitIndex].targetNode = -1; found = true; needNode = 0; } else {


                  units[unitIndex].targetEntry = -1; found = false; }
          }

          if (!found) { for (int k = 0; k < collectibleCount; k++) { collectibleSkipped[k] = collectibleClaimed[k] || collectibles[k].removed; if (!collectibleClaimed[k] && !collectibles[k].removed) { found = true; } }

                  if (found && findRoute(start, -1)) { routeLength(start, -1, null, 0, null, 0); if (lastFound >= 0) { units[unitIndex].targetNode = -1; units[unitIndex].targetEntry = lastFound; collectibleClaimed[units[unitIndex].targetEntry] = true; needNode = 0; } }

                  for (int k = 0; k < collectibleCount; k++) { collectibleSkipped[k] = false; } }

              if (needNode != 0) { if (homeReachable)

                  { units[unitIndex].targetNode = exitNode; units[unitIndex].targetEntry = -1; }

                  else { boolean sameRoute = findRoute(unitPaths[units[unitIndex].slot * 100 + units[unitIndex].pathPos], units[unitIndex].targetNode); int self = unitIndex; int primary; if (units[self].pathPos == -1) { primary = -1; }

                      else { int node = unitPaths[units[self].slot * 100 + units[self].pathPos]; int[] slots = exitCosts; int base = 0; int[] labels = slots; int from = node; heuristic = labels; heuristicBase = base; foundNode = -1; heuristicCost = Integer.MAX_VALUE; computeCandidates(); for (int k = 0; k < nodeCount; k++) { visited[k] = false; } bestHit = -2; bestDist = Integer.MAX_VALUE; visitNode(from, exitNode, visited, 0); heuristic = null; int result; if ((result = foundNode) < 0) {
                              int current; if ((current = unitPaths[units[self].slot * 100 + units[self].pathPos]) != -1 && !nodes[current].removed)

                          {
                          findRoute(current, exitNode); primary = bestHit >= 0 ? bestHit : unitPaths[units[self].slot * 100 + units[self].pathPos];
                          }

                          else { primary = current; } }

                      else { primary = result; } }

                  if (sameRoute && primary == units[unitIndex].lastTarget && countUnitsAtNode(start) <= 1) {

                  }

                  else {
                  units[unitIndex].lastTarget = primary; int tries = 15;
                  int pick = primary; boolean reachable; int sharing;

                  // Pick a reachable node near the primary target that no other unit is heading to
                  do {
                   int px = nodes[primary].x; int py = nodes[primary].y; int hashSeed = tries + primary * 15 + unitIndex * 140 * 15; int count = 0;

                   for (int k = 0; k < nodeCount; k++) { if (!nodes[k].removed) { int dx = px - nodes[k].x >> 10; int dy = py - nodes[k].y >> 10; if (dx * dx + dy * dy < 10000) { candidates[count++] = k; } } }

                   int candidate; candidate = count == 0 ? -1 : candidates[hashInt(hashSeed) % count];

                   reachable = false;

                   if (candidate != -1) { if (reachable = findRoute(primary, candidate))
                         pick = candidate; }

                    if (--tries <= 0) { break; }

                    int chosen; chosen = pick;

                    sharing = 0;

                       for (int k = 0; k < unitCount; k++) {
                             if (units[k].targetNode == chosen) {
                              sharing++; } }
                  }

                  while (sharing > 0 || !reachable);

                  units[unitIndex].targetNode = pick;
                  units[unitIndex].targetEntry = -1;}

              } }

              if (units[unitIndex].targetEntry != oldEntry && oldEntry != -1) { collectibleClaimed[oldEntry] = false; }

              if (units[unitIndex].targetNode != oldTarget || units[unitIndex].targetEntry != oldEntry) { units[unitIndex].pathReady = false; }

              return unitPathLengths[units[unitIndex].slot]; }

      int nearest;

          if ((nearest = nearestVisibleNode(units[unitIndex].x, units[unitIndex].y)) != -1) {
              units[unitIndex].targetNode = nearest;
              units[unitIndex].targetEntry = -1;
              unitPaths[units[unitIndex].slot * 100] = -1; unitPaths[units[unitIndex].slot * 100 +1] = nearest; unitPathLengths[units[unitIndex].slot] = 2; units[unitIndex].pathPos = 0; units[unitIndex].progress = 0; units[unitIndex].pathReady = true; return 1;
          }
          int closest; if ((closest = findNearestNode(units[unitIndex].x, units[unitIndex].y, 150)) != -1) { units[unitIndex].targetNode = closest; units[unitIndex].targetEntry = -1;
              unitPaths[units[unitIndex].slot * 100] = -1;
              unitPaths[units[unitIndex].slot * 100 + 1] = closest; unitPathLengths[units[unitIndex].slot] = 2; units[unitIndex].pathPos = 0; units[unitIndex].progress = 0; units[unitIndex].pathReady = true; setUnitState(unitIndex, 0); return 1; }

          setUnitState(unitIndex, 5); units[unitIndex].targetNode = -1; units[unitIndex].targetEntry = -1; return 0; }



    private static int countDead()
    {
        int count = 0;
        for (int i = 0; i < MAX_UNITS; i++)
            if (units[i].state == STATE_DEAD) count++;
        return count;
    }


     private static void resetReleasedUnits() { for (int k = 0; k < 5; k++) { collectibleClaimed[k] = false; } unitCount = 0; }


     // ---- Change unit state ----
      private static void setUnitState(int unitIndex, int newState) { Unit unit; int oldState = (unit = units[unitIndex]).state; if (newState == oldState) return;


              if (newState == 1 && oldState != 1) {
                  chooseTarget(unitIndex); if (units[unitIndex].targetNode == -1 && units[unitIndex].targetEntry == -1)

                      { if (units[unitIndex].state != 5) { newState = 0; setUnitState(unitIndex, 0); } }

                else if (unit.pathPos < unitPathLengths[unit.slot] - 1 && !nodes[unitPaths[unit.slot * 100 + unit.pathPos + 1]].removed) {
                    unit.progress = 0; unit.tailProgress = 0; int pathIndex = unit.slot * 100 + unit.pathPos;

                      if (unit.pathPos != -1 && unitPaths[pathIndex] != -1) { unit.prevX = unitNodeX(unitIndex, unitPaths[pathIndex]); unit.prevY = unitNodeY(unitIndex, unitPaths[pathIndex]); unit.x = unitNodeX(unitIndex, unitPaths[pathIndex + 1]); unit.y = unitNodeY(unitIndex, unitPaths[pathIndex + 1]); offsetNode(unitPaths[pathIndex], 3 * unit.x - unit.prevX >> 7, 3 * unit.y - unit.prevY >> 7); }

                      else { unit.prevX = unit.x; unit.prevY = unit.y; unit.x = unitNodeX(unitIndex, unitPaths[pathIndex + 1]); unit.y = unitNodeY(unitIndex, unitPaths[pathIndex + 1]); } }


                      else { newState = 0; unit.pathReady = false; setUnitState(unitIndex, 0); } }

              if (newState == STATE_DEAD && oldState != STATE_DEAD) { if (unit.y >= 0)

                  { addSimpleEntry(3, unit.x, unit.y, 400); }


                  allUnitsDead = true; if (unitCount < MAX_UNITS)

                  { allUnitsDead = false; }

                      else { for (int k = 0; allUnitsDead && k < unitCount; k++) { if (k != unitIndex && units[k].state != STATE_DEAD) { allUnitsDead = false; } } }

                  triggerSound(22, 128, 1); vibrate(300); }

              if (newState == 3 && oldState != 3) { triggerSound(37, 128, 1); int carriedCount = 0; for (int k = 0; k < collectibleCount; k++) { if (collectibles[k].carried) { carriedCount++; } }

                    if (carriedCount >= 4)

                  { queueSound(49, 5, false, 128); } }

              if (newState == 4) {

                  allUnitsHome = true; if (unitCount < MAX_UNITS)

                  { allUnitsHome = false; }

                  else { for (int k = 0; allUnitsHome && k < unitCount; k++) { if (k != unitIndex && units[k].state != 4) { allUnitsHome = false; } } }

                      unit.pathPos = -1; unit.x = unit.prevX = nodes[exitNode].x; unit.y = unit.prevY = nodes[exitNode].y; }

              if (newState == 4 || newState == STATE_DEAD) { allUnitsFinished = true; if (unitCount < MAX_UNITS)

                  { allUnitsFinished = false; }

                      else { for (int k = 0; allUnitsFinished && k < unitCount; k++) { if (k != unitIndex && units[k].state != STATE_DEAD && units[k].state != 4) { allUnitsFinished = false; } } } }

              int slotIndex; if (newState == 0 && oldState != 0 && unit.pathPos != 1 && (slotIndex = unit.slot * 100 + unit.pathPos) != -1) { if (unitPaths[slotIndex] != -1 && oldState == 1)

          {
              offsetNode(unitPaths[slotIndex], 3 * unit.prevX - unit.x >> 7, 3 * unit.prevY - unit.y >> 7);
          }

          int fromX = unit.prevX;  int toX = unit.x; if (unitPaths[slotIndex] != -1)

          {
              fromX = unitNodeX(unitIndex, unitPaths[slotIndex]);
          }

          if (unit.pathPos < unitPathLengths[unit.slot] - 1 && unitPaths[slotIndex + 1] != -1)
          {
              toX = unitNodeX(unitIndex, unitPaths[slotIndex + 1]);
          }

          unit.facingRight = toX - fromX > 0; }

              if (newState == STATE_DEAD && oldState != STATE_DEAD) { spawnEffect(6, unit.x, unit.y, false); }

              if (newState == 5 && oldState != 5) { int headProgress = unit.progress;  int tailProgress = unit.tailProgress; int lastIndex = unit.slot * 100 + unit.pathPos;

                  unit.pathPos = -1;


                  if (oldState == 1 && unit.pathPos < unitPathLengths[unit.slot] - 1) {
                      Node next = nodes[unitPaths[lastIndex + 1]]; unit.x = unit.prevX + (next.x - unit.prevX >> 10) * headProgress; unit.y = unit.prevY + (next.y - unit.prevY >> 10) * headProgress + 240 * (headProgress - (headProgress * headProgress >> 10)); unit.prevX += (next.x - unit.prevX >> 10) * tailProgress; unit.prevY = unit.prevY + (next.y - unit.prevY >> 10) * tailProgress + 240 * (tailProgress - (tailProgress * tailProgress >> 10)); }

                      else if (unit.pathPos != -1 && unitPaths[lastIndex] != -1) { Node current = nodes[unitPaths[lastIndex]]; unit.x = current.x; unit.y = current.y; unit.prevX = current.prevX; unit.prevY = current.prevY; } unit.progress = 0; }

              if (newState == 8 && oldState != 8 && unit.carrying) {
                  int entryIndex = -1; for (int k = 0; k < collectibleCount; k++) { if (collectibles[k].carried && collectibles[k].carrier == unitIndex)

                  { entryIndex = k; break; } }

              collectibles[entryIndex].x = unitPosX(unitIndex); collectibles[entryIndex].y = unitPosY(unitIndex); collectibles[entryIndex].orderTime = currentTime; }

              unit.state = newState; unit.stateTime = unitClock; }




      private static int unitPosX(int unitIndex) { int node; if ((node = currentPathNode(unitIndex)) != -1)

              { int startX = unitNodeX(unitIndex, node); if (units[unitIndex].state != 1)

                      { return startX; }

                      else { return startX + (unitNodeX(unitIndex, nextPathNode(unitIndex)) - startX >> 10) * units[unitIndex].progress; } }

              else { return units[unitIndex].x; } }


     private static int unitPosY(int unitIndex) { int node; if ((node = currentPathNode(unitIndex)) != -1)

             { int startY = unitNodeY(unitIndex, node);
                    if (units[unitIndex].state != 1)

              { return startY; }

                      else { int endY = unitNodeY(unitIndex, nextPathNode(unitIndex));
                  // Units that are not grounded follow an arc between the nodes
                  if (!isFlatStep(unitIndex)) {
                      return startY + (endY - startY >> 10) * units[unitIndex].progress + 240 * (units[unitIndex].progress - (units[unitIndex].progress * units[unitIndex].progress >> 10));
                  }
                  else { return startY + (endY - startY >> 10) * units[unitIndex].progress; } } }

              else { return units[unitIndex].y; } }




     private static boolean canCollectTarget(int unitIndex) { Unit unit; int fromX = (unit = units[unitIndex]).x; int fromY = unit.y; if (unit.pathPos != -1) { Node node; fromX = (node = nodes[unitPaths[unit.slot * 100 + unit.pathPos]]).x; fromY = node.y; } int entry; if ((entry = unit.targetEntry) != -1 && !collectibles[entry].removed) { int targetX = collectibles[entry].x; int targetY = collectibles[entry].y; int dx = fromX - targetX >> 5; int dy = fromY - targetY >> 5; if (dx * dx + dy * dy <= 12996 << 10) { if (collectibles[entry].edgeIndex < 0 && castRay(fromX, fromY, targetX, targetY, true) != 0)

              { return false; }

                      else { return true; } }

              else { return false; } }

              else { return false; } }


     private static int currentPathNode(int unitIndex) { if (units[unitIndex].pathPos != -1 && unitPathLengths[units[unitIndex].slot] != 0)

              { return unitPaths[units[unitIndex].slot * 100 + units[unitIndex].pathPos]; }

              else { return -1; } }


 private static int nextPathNode(int unitIndex) { if (units[unitIndex].pathPos >= unitPathLengths[units[unitIndex].slot] - 1)

          { return -1; }

          else { return unitPaths[units[unitIndex].slot * 100 + units[unitIndex].pathPos + 1]; } }


     private static boolean isIdleAnim(int tile) { if (tile >= 7 && tile <= 14) { return true; } else { return false; } }


    // Advances one unit by delta milliseconds according to its state
    private static void updateUnit(int index, int delta) {
        Unit unit = units[index];
        if (graphChanged) {
            unit.pathReady = false;
        }
        if (units[index].pathPos != -1
                && units[index].targetNode != unitPaths[units[index].slot * 100 + units[index].pathPos]) {
            units[index].waitFrames = 0;
        } else {
            units[index].waitFrames++;
        }
        unit.tailProgress = unit.progress;
        if (unit.state == 7) {
            int timeInState = unitClock - unit.stateTime;
            setSpriteState(index, 3);
            if (timeInState > 250) {
                unit.visible = false;
            }
            if (timeInState > 500) {
                setUnitState(index, 0);
            }
        }
        if (unit.state == 1) {
            if (unit.pathPos != -1
                    && unitPaths[units[index].slot * 100 + units[index].pathPos] == units[index].targetNode) {
                setUnitState(index, 0);
            } else if (nodes[unitPaths[unit.slot * 100 + unit.pathPos + 1]].removed) {
                setUnitState(index, 5);
                unit.progress = 0;
            } else {
                unit.progress += unit.speed * delta / 1000;
                boolean arrived = false;
                while (unit.progress > 1024) {
                    arrived = true;
                    unit.progress -= 1024;
                    unit.pathPos++;
                }
                if (arrived) {
                    setUnitState(index, 0);
                    unit.progress = 0;
                } else {
                    boolean wasFacingRight = unit.facingRight;
                    unit.facingRight = unit.x - unit.prevX > 0;
                    if (!isFlatStep(index)) {
                        int pos = unit.slot * 100 + unit.pathPos;
                        boolean climbFrom = !(unitPaths[pos] != -1 && (nodes[unitPaths[pos]].flags & 0x10) == 0
                                && (unit.animState < 7 || unit.animState > 13)
                                && castRay(nodes[unitPaths[pos]].prevX, nodes[unitPaths[pos]].prevY,
                                        nodes[unitPaths[pos]].prevX, nodes[unitPaths[pos]].prevY - tileHeight * 3, false) == 0);
                        boolean climbTo = !((nodes[unitPaths[pos + 1]].flags & 0x10) == 0
                                && castRay(nodes[unitPaths[pos + 1]].prevX, nodes[unitPaths[pos + 1]].prevY,
                                        nodes[unitPaths[pos + 1]].prevX, nodes[unitPaths[pos + 1]].prevY - tileHeight * 3, false) == 0);
                        boolean turned = wasFacingRight != unit.facingRight;
                        if (climbFrom && climbTo) {
                            setSpriteState(index, 3);
                        } else if (!climbFrom && !climbTo) {
                            if (!turned) {
                                setSpriteState(index, 1);
                            } else {
                                setSpriteState(index, 25);
                                resetSpriteTimer(index);
                            }
                        } else if (climbFrom && !climbTo) {
                            setSpriteState(index, 20);
                        } else if (!turned) {
                            setSpriteState(index, 21);
                        } else {
                            setSpriteState(index, 26);
                            resetSpriteTimer(index);
                        }
                    } else {
                        setSpriteState(index, 2);
                    }
                }
            }
        } else if (unit.state == 0) {
            if (unit.pathPos != -1) {
                unit.prevX = nodes[unitPaths[unit.slot * 100 + unit.pathPos]].prevX;
                unit.prevY = nodes[unitPaths[unit.slot * 100 + unit.pathPos]].prevY;
                unit.x = nodes[unitPaths[unit.slot * 100 + unit.pathPos]].x;
                unit.y = nodes[unitPaths[unit.slot * 100 + unit.pathPos]].y;
            }
            if (unit.pathPos != -1 && nodes[unitPaths[unit.slot * 100 + unit.pathPos]].removed) {
                setUnitState(index, 5);
            } else if (canCollectTarget(index)) {
                setUnitState(index, 3);
            } else {
                int timeInState = unitClock - unit.stateTime;
                boolean flatStep = isFlatStep(index);
                boolean atPathEnd = unit.pathPos >= unitPathLengths[unit.slot] - 1;
                if (isStanding(index) && units[index].waitFrames * 33 > 2100) {
                    setSpriteState(index, 23);
                } else if (!isStanding(index) && castRay(unit.prevX, unit.prevY, unit.prevX, unit.prevY - 3 * tileHeight, false) == 0) {
                    setSpriteState(index, 0);
                    // sway the node the unit hangs on
                    int angle;
                    if ((angle = (3 * (unitClock - unit.animStartTick) << 13) / 400) < 0) {
                        angle -= angle & ~0xffff;
                    }
                    int wrapped;
                    int step = (wrapped = angle & 0xffff) / 256;
                    int sin = anchorPoints[step << 1];
                    int cos = -anchorPoints[(step << 1) + 1];
                    int offsetX = unit.facingRight ? -sin : sin;
                    offsetNode(unitPaths[unit.slot * 100 + unit.pathPos], offsetX * 15, cos * 15);
                } else if (flatStep) {
                    if (!atPathEnd && unit.pathPos != -1 && unitPaths[unit.slot * 100 + unit.pathPos] != -1) {
                        setSpriteState(index, 2);
                    } else {
                        setSpriteState(index, 4);
                    }
                } else {
                    setSpriteState(index, 4);
                }
                int restTime = 400;
                int nodeBelow;
                if ((nodeBelow = currentPathNode(index)) != -1 && (nodes[nodeBelow].flags & 0x10) != 0) {
                    restTime = 100;
                }
                if (timeInState > restTime || flatStep) {
                    if (unit.pathPos != -1
                            && unitPaths[units[index].slot * 100 + units[index].pathPos] == exitNode) {
                        setUnitState(index, 4);
                    } else if (atPathEnd) {
                        if (timeInState > 400) {
                            invalidateRoutes();
                            chooseTarget(index);
                            units[index].pathReady = false;
                            refreshPath(index);
                            setUnitState(index, 1);
                        }
                    } else {
                        refreshPath(index);
                        setUnitState(index, 1);
                        if (flatStep) {
                            if (!isOverDeadlyTile(index)) {
                                if (units[index].state == 1) {
                                    updateUnit(index, delta);
                                }
                            } else {
                                setUnitState(index, STATE_DEAD);
                            }
                        }
                    }
                }
            }
        } else if (unit.state == 4) {
            // gather near the exit, spread out by unit index
            int exitColumn = nodes[exitNode].x / tileWidth;
            int startColumn = exitFloorLeft;
            int endColumn = exitFloorRight;
            int lowColumn = exitColumn - startColumn > 3 ? exitColumn - 3 : startColumn;
            int column = lowColumn - exitColumn > 3 ? exitColumn + 3 : lowColumn;
            int targetX = column * tileWidth + (endColumn - column) * tileWidth * index / 5;
            if (abs(targetX - unit.x) < 6600) {
                unit.prevX = unit.x;
                if (!isIdleAnim(units[index].animState) && units[index].animState != 27) {
                    setSpriteState(index, 27);
                }
            } else {
                if (targetX < unit.x) {
                    unit.prevX = unit.x;
                    unit.x -= 6600;
                    unit.facingRight = false;
                } else {
                    unit.prevX = unit.x;
                    unit.x += 6600;
                    unit.facingRight = true;
                }
                setSpriteState(index, 2);
            }
        } else if (unit.state == 8) {
            int timeInState = unitClock - unit.stateTime;
            int elapsed = currentTime - levelEndTime;
            int leaveTime = 1915 + hashInt(index * 123 + 511) % 100;
            boolean exitOnLeft = nodes[exitNode].x < gridCols * tileWidth >> 1;
            if (elapsed > leaveTime - 333 && elapsed < leaveTime) {
                setSpriteState(index, 7);
                unit.facingRight = !exitOnLeft;
            }
            if (elapsed > leaveTime) {
                if (exitOnLeft) {
                    unit.prevX = unit.x;
                    unit.x -= 6600;
                    unit.facingRight = false;
                } else {
                    unit.prevX = unit.x;
                    unit.x += 6600;
                    unit.facingRight = true;
                }
                setSpriteState(index, 28);
            } else if (timeInState <= 33) {
                setSpriteState(index, 22);
            }
        } else if (unit.state == 3) {
            if (units[index].targetEntry != -1) {
                removeCollectible(units[index].targetEntry, index);
                units[index].carrying = true;
                collectibleClaimed[units[index].targetEntry] = false;
                units[index].targetEntry = -1;
                collectedCount++;
                units[index].progress = 0;
                units[index].tailProgress = 0;
                setSpriteState(index, 22);
            }
            if (unitClock - unit.stateTime > 800) {
                setUnitState(index, 0);
            }
        } else if (unit.state == 5) {
            unit.facingRight = unit.x - unit.prevX > 0;
            setSpriteState(index, 6);
            updateFall(index);
            int nearest;
            if (unitClock - unit.stateTime > 200 && (nearest = findNearestNode(unit.x, unit.y, 40)) != -1
                    && castRay(unit.x, unit.y, nodes[nearest].x, nodes[nearest].y, false) == 0) {
                // grab the nearest reachable node and start a new path there
                unitPaths[unit.slot * 100] = nearest;
                unitPathLengths[unit.slot] = 1;
                unit.pathPos = 0;
                unit.progress = 0;
                unit.tailProgress = 0;
                unit.pathReady = false;
                setUnitState(index, 0);
            }
        }
        if ((unit.state == 0 || unit.state == 5) && unit.y < 0) {
            setUnitState(index, STATE_DEAD);
        }
    }


    private static boolean isStanding(int index) {
        Unit unit;
        if ((unit = units[index]).pathPos != -1 && unit.state != 5) {
            int node;
            if ((node = unitPaths[unit.slot * 100 + unit.pathPos]) == -1) {
                return true;
            }
            int flags = nodes[unitPaths[unit.slot * 100 + unit.pathPos]].flags;
            if (node != startNode && node != exitNode && (flags & 0x10) == 0) {
                return false;
            }
            return true;
        }
        int tile;
        if ((tile = tileAt(unit.x / tileWidth, unit.y / tileHeight - 1)) != 0) {
            return true;
        }
        return false;
    }


    private static boolean isOverDeadlyTile(int index) {
        Unit unit;
        if ((unit = units[index]).pathPos != -1 && unit.state != 5) {
            return false;
        }
        int column = unit.x / tileWidth;
        int row = unit.y / tileHeight;
        int tile = tileAt(column, row - 1);
        int fallSpeed = unit.y - unit.prevY;
        if (tile != 10 && row > 0 || fallSpeed != 0) {
            return false;
        }
        return true;
    }


    private static void updateFall(int index) {
        Unit unit;
        int oldX = (unit = units[index]).x;
        int oldY = unit.y;
        // gravity with slight drag on the vertical speed
        unit.y += unit.y - unit.prevY - 4096 - (unit.y - unit.prevY >> 7);
        unit.prevX = oldX;
        unit.prevY = oldY;
        unit.tailProgress = 0;
        unit.progress = 0;
        unit.pathPos = -1;
        int bounces = 0;
        int hit;
        if ((hit = castRay(oldX, oldY, unit.x, unit.y, true)) != 0) {
            if (hit == 10) {
                setUnitState(index, STATE_DEAD);
                return;
            }
            unit.x = unit.prevX;
            if (isStanding(index)) {
                unit.y = unit.prevY = hitY;
                setUnitState(index, 0);
            }
        }
    }


    private static boolean isFlatStep(int index) {
        if (isStanding(index)) {
            if (units[index].pathPos == -1 || units[index].pathPos >= unitPathLengths[units[index].slot] - 1) {
                return true;
            }
            Node next = nodes[unitPaths[units[index].slot * 100 + units[index].pathPos + 1]];
            int current = unitPaths[units[index].slot * 100 + units[index].pathPos];
            if ((next.flags & 0x10) != 0 && (current == -1 || nodes[current].y - next.y == 0)) {
                int fromX = current == -1 ? units[index].x : nodes[current].x;
                int fromY = current == -1 ? units[index].y : nodes[current].y;
                int dx = next.x - fromX;
                int column = fromX / tileWidth;
                int row = fromY / tileHeight;
                boolean gap = false;
                int columns = (dx < 0 ? -dx : dx) / tileWidth;
                for (int step = 1; step < columns - 1; step++) {
                    int checkColumn;
                    if (tileAt(checkColumn = dx < 0 ? column - step : column + step, row - 1) == 0) {
                        gap = true;
                        break;
                    }
                }
                if (!gap) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }


    private static boolean allUnitsSettled() {
        for (int index = 0; index < unitCount; index++) {
            if (units[index].state != 4 && units[index].state != STATE_DEAD
                    && (units[index].pathPos == -1
                        || units[index].targetNode != unitPaths[units[index].slot * 100 + units[index].pathPos])) {
                return false;
            }
        }
        return true;
    }

	// ---- Graphics / image loading ----

	// Untransformed width of a sprite (drawSprite swaps w/h itself for transforms 1/3/6/7).
	private static int getImageWidth(int img) {
		return images[resolveFrame(img, 0)].getWidth();
	}

	// Untransformed height of a sprite.
	private static int getImageHeight(int img) {
		return images[resolveFrame(img, 0)].getHeight();
	}

	// Maps a sprite id to its images[] slot, then to the copy loadFrame built for the transform.
	// shortTable[582 + id] (id 0..1215) is the first slot of each sprite id, a prefix array whose
	// entry 1216 (shortTable[1798]) is the slot count; ids from 1216 on (1835 snapshot, 1836..
	// level blocks) are run-time images and their own slot. The copies of a frame at slot f
	// follow it: copy k is images[f + k + 1], its op in frameOps[f + k], 15 after the last.
	// A transform without a copy draws the untransformed frame.
	private static int resolveFrame(int frame, int transform) {
		if (frame < 1216) {
			frame = shortTable[582 + frame];
		}
		for (int i = frame; transform != 0 && i < 1835 && frameOps[i] != 0 && frameOps[i] != 15; i++) {
			if (frameOps[i] == transform) {
				return i + 1;
			}
		}
		return frame;
	}

	// Copies the untransformed pixels (untransformedPixels) mirrored into imageBuffer[rawPixelStart..]:
	// (T,T) op 2 rotate 180, (T,F) op 4 mirror left-right, (F,T) op 5 flip top-bottom.
	// First undoes the width/height swap a rotated copy left (sizeSwapped).
	private static void copyFlipped(boolean flipX, boolean flipY) {
		if (sizeSwapped) {
			int tmp = rawFrameWidth;
			rawFrameWidth = frameHeight;
			frameHeight = tmp;
			sizeSwapped = false;
		}
		int bpp = colorType == 255 ? 4 : 1;
		int w = rawFrameWidth;
		int h = frameHeight;
		int dst = rawPixelStart;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int src = ((flipY ? h - 1 - y : y) * w + (flipX ? w - 1 - x : x)) * bpp;
				for (int b = 0; b < bpp; b++) {
					imageBuffer[dst++] = untransformedPixels[src + b];
				}
			}
		}
	}

	// Copies the untransformed pixels transposed (the copy is as wide as the frame is high),
	// then mirrored: (F,F) op 6 transpose, (T,F) op 1 rotate 90 clockwise, (F,T) op 3 rotate 90
	// anticlockwise, (T,T) op 7 anti-transpose. Leaves rawFrameWidth/frameHeight swapped for
	// encodePng and marks that in sizeSwapped.
	private static void copyRotated(boolean flipX, boolean flipY) {
		if (!sizeSwapped) {
			int tmp = rawFrameWidth;
			rawFrameWidth = frameHeight;
			frameHeight = tmp;
			sizeSwapped = true;
		}
		int bpp = colorType == 255 ? 4 : 1;
		int w = rawFrameWidth;
		int h = frameHeight;
		int dst = rawPixelStart;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// the source is h pixels wide and w high
				int src = ((flipX ? w - 1 - x : x) * h + (flipY ? h - 1 - y : y)) * bpp;
				for (int b = 0; b < bpp; b++) {
					imageBuffer[dst++] = untransformedPixels[src + b];
				}
			}
		}
	}

	// Writes a PNG of the raw frame at imageBuffer[pixelOffset..] (rawFrameWidth x frameHeight, rows
	// top-down) to imageBuffer[0..pngLength); rawPixelBytes = its pixel byte count.
	// colorType 255: 4 bytes R,G,B,A per pixel, PNG colour type 6. Any other colorType: 1 byte per
	// pixel, an index into palette number colorType = paletteColors[colorType * 256 .. + 255] (0xAARRGGBB,
	// loaded by loadResourceGroup), PNG colour type 3 with PLTE and tRNS.
	// IDAT is a zlib stream of stored deflate blocks of whole rows (filter byte 0), then Adler-32.
	private static void encodePng(int pixelOffset) {
		if (crcTable == null) {
			crcTable = new int[256];
			for (int n = 0; n < 256; n++) {
				int c = n;
				for (int k = 0; k < 8; k++) {
					c = (c & 1) != 0 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
				}
				crcTable[n] = c;
			}
		}
		byte[] buf = imageBuffer;
		int w = rawFrameWidth;
		int h = frameHeight;
		int rowBytes = colorType == 255 ? w << 2 : w;
		rawPixelBytes = rowBytes * h;
		byte[] signature = {-119, 80, 78, 71, 13, 10, 26, 10};
		System.arraycopy(signature, 0, buf, 0, 8);
		// a chunk is length, type, data, CRC; length and CRC are filled in at the end
		int[] chunkStart = new int[5];
		int chunks = 0;
		int p = 8;
		chunkStart[chunks++] = p;
		System.arraycopy(ihdrTag, 0, buf, p + 4, 4);
		p += 8;
		for (int k = 0; k < 4; k++) {
			buf[p + k] = (byte) (w >> (24 - 8 * k));
			buf[p + 4 + k] = (byte) (h >> (24 - 8 * k));
		}
		buf[p + 8] = 8;
		buf[p + 9] = (byte) (colorType == 255 ? 6 : 3);
		buf[p + 10] = 0;
		buf[p + 11] = 0;
		buf[p + 12] = 0;
		p += 17;
		if (colorType != 255) {
			int base = colorType << 8;
			chunkStart[chunks++] = p;
			System.arraycopy(chunkTypePlte, 0, buf, p + 4, 4);
			p += 8;
			for (int i = 0; i < 256; i++) {
				int c = paletteColors[base + i];
				buf[p++] = (byte) (c >> 16);
				buf[p++] = (byte) (c >> 8);
				buf[p++] = (byte) c;
			}
			p += 4;
			chunkStart[chunks++] = p;
			System.arraycopy(trnsChunk, 0, buf, p + 4, 4);
			p += 8;
			for (int i = 0; i < 256; i++) {
				buf[p++] = (byte) (paletteColors[base + i] >> 24);
			}
			p += 4;
		}
		chunkStart[chunks++] = p;
		System.arraycopy(idatTag, 0, buf, p + 4, 4);
		p += 8;
		buf[p++] = 0x78;
		buf[p++] = 0x01;
		int a = 1;
		int b = 0;
		int rowsPerBlock = 65535 / (rowBytes + 1);
		int src = pixelOffset;
		int y = 0;
		// the output never overtakes the pixels it reads: they sit at the end of the buffer
		do {
			int rows = h - y < rowsPerBlock ? h - y : rowsPerBlock;
			int len = rows * (rowBytes + 1);
			y += rows;
			buf[p++] = (byte) (y == h ? 1 : 0);
			buf[p++] = (byte) len;
			buf[p++] = (byte) (len >> 8);
			buf[p++] = (byte) ~len;
			buf[p++] = (byte) (~len >> 8);
			for (; rows > 0; rows--) {
				buf[p++] = 0;
				if ((b += a) >= 65521) {
					b -= 65521;
				}
				System.arraycopy(buf, src, buf, p, rowBytes);
				src += rowBytes;
				for (int end = p + rowBytes; p < end; p++) {
					if ((a += buf[p] & 0xff) >= 65521) {
						a -= 65521;
					}
					if ((b += a) >= 65521) {
						b -= 65521;
					}
				}
			}
		} while (y < h);
		for (int k = 0; k < 4; k++) {
			buf[p + k] = (byte) ((b << 16 | a) >> (24 - 8 * k));
		}
		p += 8;
		chunkStart[chunks++] = p;
		System.arraycopy(iendTag, 0, buf, p + 4, 4);
		p += 12;
		for (int i = 0; i < chunks; i++) {
			int start = chunkStart[i];
			int end = i + 1 < chunks ? chunkStart[i + 1] : p;
			int crc = -1;
			for (int k = start + 4; k < end - 4; k++) {
				crc = crcTable[(crc ^ buf[k]) & 0xff] ^ (crc >>> 8);
			}
			crc = ~crc;
			for (int k = 0; k < 4; k++) {
				buf[start + k] = (byte) ((end - start - 12) >> (24 - 8 * k));
				buf[end - 4 + k] = (byte) (crc >> (24 - 8 * k));
			}
		}
		pngLength = p;
	}

	// Loads image group g (0 boot, 1 menus and intro, 2..6 tile set of world g-2, 7 in game) from
	// resource "g" + g. Loading a world set first drops all world sets (sprite ids 573..927).
	// If the first image of the file is loaded already, the whole group is and nothing is read.
	// Byte format of "g<n>", big-endian:
	//   u8  P                 number of palettes
	//   P * 256 * s32         palette entries 0xAARRGGBB; palette k = paletteColors[k*256 .. k*256+255]
	//   u16 N                 number of images
	//   N * { u16 spriteId    0..1215, stored at slot shortTable[582 + spriteId]
	//         u16 w, u16 h, u8 colorType (255 = RGBA, else palette number < P),
	//         w*h*4 bytes R,G,B,A (colorType 255) or w*h palette indices, rows top-down,
	//         u8 n (low 4 bits: copies), n * s8 op 1..7 }   = the loadFrame record
	// A sprite with n copies takes n + 1 slots: shortTable[583 + id] - shortTable[582 + id] == n + 1.
	private static void loadResourceGroup(int group) {
		if (group >= 2 && group <= 6) {
			for (int i = resolveFrame(573, 0); i < resolveFrame(928, 0); i++) {
				images[i] = null;
			}
		}
		try {
			openResource(new StringBuffer().append("g").append(group).toString(), 0L);
			paletteColors = new int[dataStream.readUnsignedByte() << 8];
			for (int i = 0; i < paletteColors.length; i++) {
				paletteColors[i] = dataStream.readInt();
			}
			int count = dataStream.readUnsignedShort();
			for (int i = 0; i < count; i++) {
				int slot = resolveFrame(dataStream.readUnsignedShort(), 0);
				if (i == 0 && images[slot] != null) {
					break;
				}
				showProgress(2, i);
				loadFrame(slot);
			}
			closeResource();
		} catch (Exception ex) {
		}
	}

	// ---- Menus / UI ----

	// Sizes the pause window for menu 14 while it opens in game, before that menu is pushed:
	// menuType and itemCount as buildMenu sets them for a list (entries not -1, not hidden).
	private static void layoutDialog() {
		short layout = shortTable[1927 + 14];
		menuType = shortTable[1857 + layout];
		itemCount = 0;
		for (int slot = 3; slot < shortTable[1857 + layout + 2] + 3; slot++) {
			short entry = shortTable[1857 + layout + slot];
			if (entry != -1 && shortTable[1942 + (entry << 2) + 2] != 2) {
				itemCount++;
			}
		}
		dialogReady = true;
	}

	// Background of the paged screen (menu 11), which drawScene leaves to custom screens:
	// the tiled backdrop while a level is loaded, the landscape otherwise.
	private static void drawMenuBackground() {
		if (levelLoaded) {
			drawBackdrop(0, 0, SCRW, SCRH);
		} else {
			drawMenuLandscape();
		}
	}

	// Top overlay of the island map, the level grid and the in-game banners: nothing is drawn
	// over those screens.
	private static void drawTopOverlay() {
	}

	// Stops a running fling before a new text is laid out (startScroll(0, 0) follows).
	private static void stopScrolling() {
		flingSpeed = 0;
		flingTime = 0;
	}

	// World map mode 4, the last-island sequence (4 -> 5 sound 51 at 500 ms -> 6 fireworks until
	// 6500 ms): as mode 1 does, stop the menu music and queue the unlock jingle after the show.
	private static void startFinalUnlock() {
		stopSoundIfCurrent(8);
		stopSoundIfCurrent(19);
		clearSoundQueue();
		queueSound(9, 6750, false, 131);
	}

	// Called every frame while the in-game results (dialog 8/9) reveal: keeps that menu as the
	// one enterMenus pushes, so leaving the game early (hideNotify) lands on the results menu.
	private static void setPendingMenu(int dialogType) {
		pendingMenu = dialogType;
	}

	// ---- Menu-action hooks ----

	// Clears the outcome and dialog flags of the running level, as startLevel does.
	private static void resetLevelState() {
		allUnitsDead = false;
		allUnitsHome = false;
		allUnitsFinished = false;
		finishScore = 0;
		dialogActive = false;
	}

	// Takes the player's sticks off the level: back to the build structure first, then every link
	// that touches a joint without the level flag 0x80 goes (removeEdge drops joints left without
	// links); the used-stick count is recounted.
	private static void resetBoard() {
		enterBuildPhase();
		for (int i = 0; i < linkSlotCount; i++) {
			if (!links[i].removed && ((nodes[links[i].from].flags & 0x80) == 0
					|| (nodes[links[i].to].flags & 0x80) == 0)) {
				removeEdge(i, false);
			}
		}
		countSticksUsed();
	}

	// Back to the build phase; a running simulation stops and its structure is restored.
	private static void enterBuildPhase() {
		setPhase(0);
	}

	// Puts the camera on the level's start view and drops any drag, scroll speed or ease,
	// as run() does after its own level start.
	private static void resetCamera() {
		cameraDragX = cameraX = -homeViewX;
		cameraDragY = cameraY = -homeViewY;
		scrollSpeedX = 0;
		scrollSpeedY = 0;
		cameraEasing = false;
		scrollStepTime = 0;
		clampCamera();
	}

	// ---- Phase machine and simulation ----

	// Start of a scripted camera move (phase 3; phase 4 = the fly-over updateCameraFlyover plays from
	// flyoverPoints/pathLength/pathStartTime): a pending ease or held scroll must not fight it.
	private static void beginCameraPan() {
		cameraEasing = false;
		scrollSpeedX = 0;
		scrollSpeedY = 0;
	}

	// Restarts the counters the 33 ms phase loop keeps for the running phase: the phase-1
	// countdown and the all-units-idle timer.
	private static void resetStateTimers() {
		roundTimer = 0;
		stallTimer = 0;
	}

	// Run start: every collectible back on its spawn cell, free, carried by no unit, on no link.
	private static void resetCollectibles() {
		for (int k = 0; k < collectibleCount; k++) {
			Collectible c = collectibles[k];
			c.x = c.prevX = c.startX;
			c.y = c.prevY = c.startY;
			c.removed = false;
			c.carried = false;
			c.carrier = -1;
			c.edgeIndex = -1;
		}
	}

	// Draws into the wipe snapshot (image 1835) after drawWorld; drawWorld already paints the
	// whole scene, so nothing is added.
	private static void drawSnapshotExtras() {
	}

	// Applies the impulses offsetNode() collected since the last step (units stepping on or
	// wobbling on a joint) as a velocity change of each free joint, then clears them.
	private static void prePhysicsStep() {
		for (int i = 0; i < nodeCount; i++) {
			Node node = nodes[i];
			if (!node.removed && (node.flags & 1) == 0) {
				node.prevX -= node.velX >> 10;
				node.prevY -= node.velY >> 10;
			}
			node.velX = 0;
			node.velY = 0;
		}
	}

	// A unit found no way on from the end of its path: mark the graph as changed, so routes and
	// neighbour candidates are rebuilt and every unit re-plans (as addNode/removeNode do).
	private static void invalidateRoutes() {
		graphChanged = true;
		neighborsValid = false;
	}
}
