import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {
	private static int[] pngPixels;

	private static int pngWidth;

	private static int pngHeight;

	private static byte[] iendTag = "IEND"
			.getBytes();

	private static byte[] idatTag = "IDAT"
			.getBytes();

	private static byte[] pngBuffer = new byte [4096];

	private static int loadProgress;

	private static int loadTotal;

	private static int loadStep;

	private static int currentSound = 0;

	private static int soundState = 0;

	private static int soundEnabled = 1;

	private static int soundLoops;

	private static VolumeControl volumeControl;

	private static Font smallFont = Font.getFont(0, 0, 8);

	private static int loadedSoundIndex = -1;

	private static Graphics screenGraphics = null;

	private static int gameTime;

	private static boolean paintPending;

	private static int frameCount;

	private static byte[] progressFlags;

	private static byte[] resourceBytes;

	private static short[] spriteTable;

	private static int spriteCount;

	private static boolean needsRedraw = true;

	private static String[] texts = new String [205];

	private static int textCount = 0;

	private static Graphics bufferGraphics;

	private static Graphics graphics2;

	private static DataInputStream resourceStream;

	private static int resourceOffset;

	private static boolean paused3;

	private static int inputState;

	private static int inputLatch;

	private static int menuIndex;

	private static int eventCount;

	private static int pendingIndex;

	private static int scrollPos;

	private static int scrollMax;

	private static int dialogTop;

	private static int dialogHeight;

	private static int scrollStep;

	private static short[] sineTable;

	private static int worldX;

	private static int cameoAnimStart;

	private static int cameoState;

	private static int pageOffset;

	private static int menuJumpHeight;

	private static int jumpLimit;

	private static boolean flagA;

	private static int panelHoverTextIndex;

	private static int panelSlotIndex;

	private static int panelX;

	private static int panelY;

	private static int panelWidth;

	private static int panelHeight;

	private static int panelTextX;

	private static int panelTextY;

	private static int panelTextWidth;

	private static int panelTextHeight;

	private static int currentState;

	private static boolean panelTextReady;

	private static int phaseIndex;

	private static boolean endWindowOpen;

	private static int focusStartTime;

	private static boolean[] blockedTiles;

	private static int unlockedCount;

	private static int scrollDelta;

	private static int[] nodeYs;

	private static int[] posY;

	private static int[] kind;

	private static int backgroundY;

	private static int baseX;

	private static int prevBaseX;

	private static int baseY;

	private static int prevHorizon;

	private static int baseZ;

	private static int prevCameraY;

	private static int cornerX;

	private static int prevTiltScale;

	private static int cornerY;

	private static int prevTopE;

	private static int cornerZ;

	private static int prevTop;

	private static int lastMenuIndex;

	private static int dragStartTime;

	private static int lastCenter;

	private static int prevBackgroundY;

	private static int menuScroll;

	private static int transitionStep;

	private static boolean alwaysTrue;

	private static boolean quickSwap;

	private static boolean alwaysFalse;

	private static int[] levelCompletion;

	private static int hoverIndex;

	private static int menuMode;

	private static int modeStartTime;

	private static int baseTick;

	private static int menuMax;

	private static int targetBaseY;

	private static Level[] levels;

	private static int startTime;

	private static boolean levelDone;

	private static boolean dialogReady;

	private static void setMenuMode(int mode) {
		if (mode != menuMode) {
			if (mode == 4) {
				startFinalUnlock();
			}
			if (mode == 5) {
				playSound(51, 130, 1);
			}
			if (mode == 6) {
				dragStartTime = gameTime;
			}
			if (mode == 0) {
				menuMax = 400;
				if (menuMode == 2) {
					removeEffect(2, getSwayX(hoverIndex),
							getDelayFrames(hoverIndex) - 11);
				}
				if (menuMode == 2) {
				}
			} else {
				menuMax = 1000;
			}
			if (mode == 1) {
				stopSoundIfCurrent(8);
				stopSoundIfCurrent(19);
				resetEffects();
				addEffect(9, 2500, false, 131);
			}
			if (mode == 6) {
				for (int i = 0; i < 25; i++) {
					spawnTimedProjectile(16,
							getSwayX(4),
							getDelayFrames(4) + 10, 100,
							1, nextPositiveInt() % 4000);
				}
			}
			if (mode == 2) {
				progressFlags[5
						+ hoverIndex
						- 1] = 1;
				loadOptions();
				playSound(46, 130, 1);
			}
			menuMode = mode;
			modeStartTime = gameTime;
		}
	}

	private static void initLevel() {
		startTime = 0;
		initActors();
		menuMode = -1;
		setMenuMode(0);
		alwaysTrue = false;
		quickSwap = false;
		alwaysFalse = false;
		unlockedCount = 0;
		for (int i = 0; i < 45; i++) {
			if (levels[i].completed) {
				unlockedCount++;
			}
		}
		levelCompletion = new int[5];
		blockedTiles[0] = true;
		hoverIndex = -1;
		for (int i = 0; i < 5; i++) {
			levelCompletion[i] = 0;
			for (int j = 0; j < 9; j++) {
				if (levels[i * 9 + j].score >= levels[i * 9 + j].targetScore) {
					levelCompletion[i]++;
				}
			}
			if (i > 0 && i != 4) {
				boolean alreadySeen = progressFlags[i + 5
						- 1] == 0;
				blockedTiles[i] = levelCompletion[i
						- 1] >= 3;
				if (blockedTiles[i] && alreadySeen) {
					setMenuMode(3);
					hoverIndex = i;
				}
			}
		}
		if (unlockedCount < 36) {
			blockedTiles[4] = false;
		} else {
			blockedTiles[4] = true;
			if (progressFlags[8] == 0) {
				setMenuMode(4);
				progressFlags[8] = 1;
				loadOptions();
			}
		}
		lastMenuIndex = -1;
		setTargetStage(worldX % 5);
		menuScroll = menuMax;
		prevBackgroundY = backgroundY;
		transitionStep = 0;
		baseTick = gameTime;
		prevBaseX = baseX;
		prevHorizon = baseY;
		prevCameraY = baseZ;
		prevTiltScale = cornerX;
		prevTopE = cornerY;
		prevTop = cornerZ;
		jumpLimit = menuJumpHeight;
	}

	private static void drawLandscape(int animTimer,
			int dy) {
		int worldY = easeLerp(prevTop, animTimer, dy,
				1000, 0);
		cornerZ = worldY;
		int m = worldY;
		int n = worldY
				+ (pageOffset > 0 ? pageOffset
						* (220 * sineTable[gameTime << 3 & 0x1FF] >> 14)
						>> 17 : 0);
		fillGradientRows(0x3FCEFF, 30426, 0, n, 176, 220);
		int i = 0;
		for (int y = n + 16; y < 220; y += 13) {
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
				int x = hashInt(123 + j * 123 + yi * 2221) % 176;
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
					x -= (x / 176 - 1) * 176;
				} else {
					x = x % 176;
				}
				int vl;
				boolean skipStars = yi < 10 ? true
						: (hashInt(j * 100 + yi * 8000) & 1) == 0;
				if ((vl = (gameTime + offset) % duration) < 500) {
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
			graphics2.setColor(1748734);
			graphics2.fillRect(0, 0, 176, startR);
		}
		fillGradientRows(1748734, 13106175, 0, startR, 176, n);
		drawSprite(65, 88, n, 17, 0);
	}

	private static void setState(int state) {
		if (state != currentState) {
			currentState = state;
			if (state == 3) {
				int i = pendingIndex = phaseIndex;
				pauseGame(false);
				levelDone = true;
				if (phaseIndex == 10) {
					addEffect(27, 1000, false, 130);
				}
			}
		}
	}

	private static void drawPanel() {
		panelWidth = 132;
		panelHeight = 22 * panelHoverTextIndex + 3;
		panelX = 88 - (panelWidth >> 1);
		panelY = 110 - (panelHeight >> 1);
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
		initTextView(4, texts[panelSlotIndex], panelTextX, titleY, panelTextWidth,
				(panelTextY + panelTextHeight) - titleY, 1, 1, 12, true);
	}

	private static void drawMenuFrame() {
		if (!paused3 && panelTextReady) {
			drawPanel();
		}
		drawFrame(0, 0, 176, 220);
		setState(3);
		int y = dialogTop + dialogHeight + panelY >> 1;
		int x = 88;
		drawSprite(138, x, y, 3, 0);
		panelTextReady = paused3;
	}

	private static void closeDialog() {
		if (endWindowOpen) {
			endWindowOpen = false;
			dialogReady = false;
			needsRedraw = true;
			int phase = 14;
			pendingIndex = 14;
			pauseGame(false);
		}
	}

	private static void drawMenu() {
		if (!dialogReady) {
			layoutDialog();
		}
		int gt = gameTime - focusStartTime;
		if (gt > 150) {
			closeDialog();
		}
		int contentHeight;
		int centerY;
		if (paused3) {
			contentHeight = dialogHeight;
			centerY = textLength()
					+ (219 - getFontHeight(3)) >> 1;
		} else {
			int rowsHeight;
			if (eventCount != 0 && eventCount != 5) {
				rowsHeight = 0;
			} else {
				int i = getFontHeight(3);
				if (eventCount == 5) {
					i = getFontHeight(3) + 4;
				}
				rowsHeight = menuIndex * i;
				int mx = 219 - getFontHeight(3) - textLength();
				if (rowsHeight > mx) {
					rowsHeight = mx;
				}
			}
			contentHeight = rowsHeight;
			centerY = textLength() + (contentHeight >> 1);
		}
		int fullHeight = contentHeight + getFontHeight(3);
		int extra = 4;
		int maxW = 146;
		int textWidth = measureText(4, texts[54]);
		if (146 > textWidth) {
			maxW = textWidth;
		}
		if (paused3) {
			maxW = 148;
		}
		int fullW = easeLerp(0, maxW, gt, 250, 1);
		int fullH = easeLerp(0, fullHeight, gt, 300, 1);
		int drawX = 88 - (fullW >> 1);
		int rightX = 88 + (fullW >> 1);
		int top = centerY - (fullH >> 1);
		int bottom = centerY + (fullH >> 1);
		setClip(drawX, top, fullW, fullH + extra);
		for (int y1 = top; y1 < bottom + extra; y1 += 42) {
			for (int x1 = drawX; x1 < rightX; x1 += 42) {
				drawSprite(139, x1, y1, 20, 0);
			}
		}
		setClip(0, 0, 176, 220);
		drawBorder(drawX, top, drawX + fullW, top + fullH
				+ extra);
	}

	private static int clampWidth(int width, int i) {
		int w = width;
		int scaled = w * 176 / 100;
		int shifted = scaled >> 2;
		if (shifted > 77) {
			w = 175;
		}
		return w;
	}

	private static void drawFloatingItems(int titleW,
			boolean showSelector, int angleOffset) {
		for (int iconIndex = 0; iconIndex < 5; iconIndex++) {
			int angle = (-(iconIndex << 9)) / 5;
			int angleI = (angle + angleOffset) & 511;
			int forwardW = baseX + cornerX
					* sineTable[angleI] / 100;
			int slotZ = baseZ + sineTable[(angleI + 128) & 511] + 32768;
			int slotY = baseY * 220 / 1000;
			int slotX = 88 + forwardW * 88 / slotZ;
			int zz = cornerY;
			int xy = slotY + 110 + zz * 6144 * 220 / (50 * (slotZ - 2048));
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
					&& (!blockedTiles[iconIndex] || menuMode == 4 || menuMode == 5)) {
				frameIndex += 3;
			}
			int frameId = 47 + iconIndex * 3;
			if (iconIndex == 4
					&& menuMode == 6) {
				int centerY = xy;
				int centerX = slotX;
				int tx = gameTime - modeStartTime;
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
								+ (pageOffset > 0 ? pageOffset
										* (176 * sineTable[gameTime << 2 & 0x1FF] >> 14)
										>> 17 : 0), centerY
								+ vy
								+ (pageOffset > 0 ? pageOffset
										* (220 * sineTable[gameTime << 3 & 0x1FF] >> 14)
										>> 17 : 0), 3, 0);
					}
				}
				if (intro) {
					drawSprite(62, centerX, centerY, 33, 0);
				} else {
					setClip(0, 0, 176, centerY);
					int fallY = lerp(centerY + 61, centerY, tx, 3000);
					drawSprite(59, centerX
							+ (pageOffset > 0 ? pageOffset
									* (176 * sineTable[gameTime << 2 & 0x1FF] >> 14)
									>> 17 : 0), fallY
							+ (pageOffset > 0 ? pageOffset
									* (220 * sineTable[gameTime << 3 & 0x1FF] >> 14)
									>> 17 : 0), 33, 0);
					setClip(0, 0, 176, 220);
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
								+ (pageOffset > 0 ? pageOffset
										* (176 * sineTable[gameTime << 2 & 0x1FF] >> 14)
										>> 17 : 0), centerY
								+ vy
								+ (pageOffset > 0 ? pageOffset
										* (220 * sineTable[gameTime << 3 & 0x1FF] >> 14)
										>> 17 : 0), 3, 0);
					}
				}
			} else {
				drawSprite(frameId + frameIndex, slotX
						+ (pageOffset > 0 ? pageOffset
								* (176 * sineTable[gameTime << 2 & 0x1FF] >> 14)
								>> 17 : 0), xy
						+ (pageOffset > 0 ? pageOffset
								* (220 * sineTable[gameTime << 3 & 0x1FF] >> 14)
								>> 17 : 0), 33, 0);
			}
			if (!showSelector || iconIndex == 4) {
				continue;
			}
			if (blockedTiles[iconIndex]
					&& (menuMode == 0 || iconIndex != hoverIndex)) {
				continue;
			}
			int selectionOffset = 0;
			if (iconIndex == hoverIndex
					&& menuMode == 2) {
				int localTime = gameTime - modeStartTime;
				localTime = localTime > 500 ? 500 : localTime;
				int bob = (500 - localTime)
						* abs(sineTable
								[localTime * 356 >> 8 & 0x1FF]);
				selectionOffset = -85 * bob / 220 >> 14;
				frameIndex = 3;
			}
			drawSprite(66 + frameIndex, slotX
					+ (pageOffset > 0 ? pageOffset
							* (176 * sineTable[gameTime << 2 & 0x1FF] >> 14)
							>> 17 : 0), xy - 11
					+ selectionOffset
					+ (pageOffset > 0 ? pageOffset
							* (220 * sineTable[gameTime << 3 & 0x1FF] >> 14)
							>> 17 : 0), 33, 0);
		}
	}

	private static void initBackgroundObjects() {
		if (!flagA) {
			flagA = true;
			nodeYs = new int[6];
			posY = new int[6];
			kind = new int[6];
			// positions are fixed point with 10 fraction bits
			for (int i = 0; i < 3; i++) {
				nodeYs[i] = nextPositiveInt() % 210 - 17 << 10;
				posY[i] = nextPositiveInt() % 27 + 13 << 10;
				kind[i] = 2;
			}
			int topAreaY = getDefaultDelay();
			int bottomAreaY = getDefaultDelay() - 42;
			for (int i = 3; i < 4; i++) {
				nodeYs[3] = nextPositiveInt() % 276 - 50 << 10;
				do {
					posY[3] = 55 + nextPositiveInt() % 165 << 10;
				} while ((posY[3] >> 10) + 21 >= bottomAreaY
						&& (posY[3] >> 10) - 21 <= topAreaY);
				kind[3] = 0;
			}
			for (int i = 4; i < 6; i++) {
				nodeYs[i] = nextPositiveInt() % 237 - 30 << 10;
				do {
					posY[i] = nextPositiveInt() % 55 << 10;
				} while ((posY[i] >> 10) + 14 >= bottomAreaY
						&& (posY[i] >> 10) - 14 <= topAreaY);
				kind[i] = 1;
			}
		}
	}

	private static void updateObjects(int index,
			int step) {
		if (!flagA) {
			return;
		}
		int topAreaY = getDefaultDelay();
		int bottomAreaY = getDefaultDelay() - 42;
		for (int i = 0; i < kind.length; i++) {
			if (kind[i] != index && index != 3) {
				continue;
			}
			int offY = 0;
			if (kind[i] == 2) {
				offY = 220
						* menuJumpHeight >> 12;
			}
			if (kind[i] == 1) {
				offY = 220
						* menuJumpHeight >> 11;
			}
			if (kind[i] == 0) {
				offY = 220
						* menuJumpHeight >> 10;
			}
			int y = (posY[i] >> 10)
					+ offY;
			int x = nodeYs[i] >> 10;
			if (index != 3) {
				// the pageOffset terms add a screen shake
				drawSprite(index
						+ 43,
						x
								+ (pageOffset > 0 ? pageOffset
										* (176 * sineTable[gameTime << 2 & 0x1FF] >> 14)
										>> 17 : 0),
						y
								+ (pageOffset > 0 ? pageOffset
										* (220 * sineTable[gameTime << 3 & 0x1FF] >> 14)
										>> 17 : 0), 3, 0);
			}
			if (kind[i] == index
					&& index == 2) {
				int angle = 1024 + hashInt(i) % 1024;
				nodeYs[i] -= angle * 176
						* step >> 17;
				nodeYs[i] += 100 * scrollDelta * 176 * step
						>> 9;
				for (; (nodeYs[i] >> 10) < -17; posY[i] = nextPositiveInt() % 27
						+ 13 << 10) {
					nodeYs[i] += 215040;
				}
				for (; (nodeYs[i] >> 10) > 193; posY[i] = nextPositiveInt() % 27
						+ 13 << 10) {
					nodeYs[i] -= 215040;
				}
			}
			if (kind[i] == index && index == 0) {
				int angle = 1024 + hashInt(i) % 1024;
				nodeYs[i] -= angle * 176
						* step >> 14;
				nodeYs[i] += -100 * scrollDelta * 176 * step >> 7;
				boolean shouldChange = false;
				for (; (nodeYs[i] >> 10) < -50; shouldChange = true) {
					nodeYs[i] += 282624;
				}
				for (; (nodeYs[i] >> 10) > 226; shouldChange = true) {
					nodeYs[i] -= 282624;
				}
				if (shouldChange) {
					do {
						posY[i] = 55 + nextPositiveInt()
								% 165 << 10;
					} while ((posY[i] >> 10) + 21 >= bottomAreaY
							&& (posY[i] >> 10) - 21 <= topAreaY);
				}
			}
			if (kind[i] == index
					&& index == 1) {
				int angle = 1024 + hashInt(i) % 1024;
				nodeYs[i] -= angle * 176
						* step >> 16;
				nodeYs[i] += -100 * scrollDelta * 176 * step >> 8;
				boolean shouldChange = false;
				for (; (nodeYs[i] >> 10) < -30; shouldChange = true) {
					nodeYs[i] += 242688;
				}
				for (; (nodeYs[i] >> 10) > 206; shouldChange = true) {
					nodeYs[i] -= 242688;
				}
				if (shouldChange) {
					do {
						posY[i] = nextPositiveInt() % 55 << 10;
					} while ((posY[i] >> 10) + 14 >= bottomAreaY
							&& (posY[i] >> 10) - 14 <= topAreaY);
				}
			}
		}
	}

	private static void drawHorizon(int ticks) {
		int targetY = easeLerp(167, targetBaseY - 14, ticks
				- 100, 200, 0);
		int taper = easeLerp(0, 20, ticks
				- 100, 300, 0);
		int twist = 0;
		int beamY = 0;
		if (ticks - 100 > 150) {
			twist = -3;
			beamY = -5;
		}
		drawCardGrid(beamY, worldX, 2048,
				targetY, taper, twist);
	}

	private static void drawMessageBox(int offsetX,
			int slot, int direction) {
		int elapsed = gameTime - cameoAnimStart;
		if (cameoState == 13 && elapsed < 350) {
			drawHorizon(350 - elapsed);
			return;
		}
		if ((blockedTiles[slot]
				|| !blockedTiles[slot - 1])
				&& (slot != 4 || blockedTiles[4])) {
			if (blockedTiles[slot]) {
				drawCardGrid(offsetX, slot,
						direction, 167, 0, 0);
			}
			return;
		}
		int imgIndex = 76;
		String tail = (slot != 4 ? 3
				: 36)
				- (slot != 4 ? levelCompletion[slot - 1]
						: unlockedCount) + "";
		if (slot == 4) {
			imgIndex = 83;
		}
		tail = replacePlaceholder(texts[80], tail,
				1);
		int width = measureText(4, tail);
		int boxW = width + 45 + 3;
		int bx = 88 + offsetX - (boxW >> 1);
		setClip(bx, 156, boxW, 32);
		drawFrame(bx, 156, boxW, 32);
		setClip(0, 0, 176, 220);
		graphics2.setColor(0);
		graphics2.drawRect(bx, 156, boxW
				- 1, 31);
		graphics2.setColor(16628853);
		graphics2.drawRect(bx
				+ 1, 157, boxW - 3, 29);
		graphics2.setColor(6702635);
		graphics2.drawRect(bx + 2, 158,
				boxW - 5, 27);
		int x = bx;
		int y = 156 + (32 - getFontHeight(4) >> 1);
		graphics2.setColor(0);
		x -= 3;
		if (offsetX == 0 && x < 0) {
			x = 0;
		}
		drawSparkles(imgIndex, x + 15, 172,
				1);
		x += 37;
		if (offsetX == 0 && x + width > 176) {
			x = 176 - width;
		}
		drawText(4, tail, x, y, 20);
	}

}
