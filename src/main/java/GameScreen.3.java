import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable
{

	public final void run()
	{
		paused4 = false;
		frameReady = true;
		dragW = 0;
		resetView(0, 0);
		drawSlots = 0;
		dragZ = 0;
		bonusTimer = 0;
		pendingText = null;
		try
		{
			openResource("i", 0L);
			byteTable = new byte[1606];
			readBytes(0, 0x646, byteTable);
			shortTable = new short[2565];
			for(int idx = 0; idx < 2565; idx++)
				shortTable[idx] = dataStream.readShort();

			intTable = new int[315];
			for(int idx = 0; idx < 315; idx++)
				intTable[idx] = dataStream.readInt();

			initTables();
		}
		catch(IOException ioexception) { }
		if(!paused4)
		{
			startTime = (int)System.currentTimeMillis();
			currentTime = 0;
			idleTicks = 0;
			animationStep = 0;
			resetTiming();
			saveData = loadRecord("ropt");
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
			if(!initialized2)
			{
				player = null;
				musicState = -1;
				cellFlags = new boolean[1];
				soundData = new byte[30][];
				for(int idx = 0; idx < 1; idx++)
					cellFlags[0] = false;

				initialized2 = true;
			}
			if(!cellFlags[0])
			{
				short first = shortTable[1800];
				short total = shortTable[1799];
				int offset = intTable[first + 3];
				try
				{
					openResource("s", (long)offset);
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
									readBytes(0, size, soundData[slot]);
								}
								break;
							}
						default:
							for(long left = size; left > 0L; left -= dataStream.skip(left)) { }
							break;
						}
					}

					cellFlags[0] = true;
				}
				catch(Exception exception) { }
			}
			setSoftKeys(true, true);
			soundOn = true;
			lastHint = -1;
			initDone = false;
			dirty3 = false;
			pendingIndex = -1;
			drawTransition = -1;
			autoPlay = false;
			bonusActive = false;
			boardReady = false;
			slotsReady = false;
			buildingsLoaded = false;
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
				table[idx + 128 & 0x1ff] = (short)(int)(tmp >> 16);
				prev1 = current;
				current = tmp;
			}
			for(int idx = 127; idx >= 0; idx--)
				table[384 - idx & 0x1ff] = (short)-table[idx + 128 & 0x1ff];
			for(int idx = 255; idx > 0; idx--)
				table[idx + 384 & 0x1ff] = (short)-table[idx + 128 & 0x1ff];
			sineTable = table;
			dropFrames = 0;
			busyFlag = false;
			initialized = false;
			anchorY = 0;
			bestScore2 = 1;
			coinCount = 0;
			coinTimer = 0;
			flagA = false;
			flagB = false;
			saveData[4] = 1;
			lastSelectedIndex = -1;
			loadStrings(0);
			paused4 = true;
			loadResourceGroup(0);
			gameOver = true;
		}
		inMenu = false;
		inGame = false;
		hasSave = false;
		needsRedraw = false;
		gameOver2 = false;
		hidden = false;
		refreshMenu();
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
			pollInput();
			if(gameThread == null)
				return;
			if(dragW != 0 && (dragW & 1) != 0)
			{
				if(isActionHeld(0x2001f) && !isAtEnd() && (pageIndex > 0 || drawSlots > 0))
					addFling(-frameDelta * 48);
				if(isActionHeld(0x20021) && !isAtEnd() && pageIndex < pageCount - 1)
					addFling(frameDelta * 48);
			}
			int cnt = 0;
			if(inGame)
			{
				if(dirty)
				{
					boardReady = false;
					cnt = 0;
				}
				else
				{
					needsRedraw = true;
					if(!busyFlag && phase != 4)
					{
						int tmp2 = 0;
						int tmp3 = 0;
						for(physicsTicks += frameDelta; physicsTicks > 15; physicsTicks -= 15)
						{
							boolean flag2 = false;
							boolean flag3 = false;
							if(respawnTimer > 9600)
								respawnTimer = 9600;
							if(respawnTimer < -9600)
								respawnTimer = -9600;
							if(spawnTimer > 9600)
								spawnTimer = 9600;
							if(spawnTimer < -9600)
								spawnTimer = -9600;
							if(respawnTimer > 0 && respawnTimer < 0)
								respawnTimer = 0;
							if(spawnTimer > 0 && spawnTimer < 0)
								spawnTimer = 0;
							if(respawnTimer < 0 && respawnTimer > 0)
								respawnTimer = 0;
							if(spawnTimer < 0 && spawnTimer > 0)
								spawnTimer = 0;
							if(isActionHeld(0x40008))
							{
								respawnTimer -= 225;
								respawnTimer = -abs(respawnTimer);
								flag3 = true;
							}
							if(isActionHeld(0x4000c))
							{
								respawnTimer += 225;
								respawnTimer = abs(respawnTimer);
								flag3 = true;
							}
							if(isActionHeld(0x40010))
							{
								spawnTimer += 225;
								spawnTimer = abs(spawnTimer);
								flag2 = true;
							}
							if(isActionHeld(0x40014))
							{
								spawnTimer -= 225;
								spawnTimer = -abs(spawnTimer);
								flag2 = true;
							}
							if(spawnTimer > 0)
							{
								if(!flag2)
									spawnTimer -= 750;
								if(spawnTimer < 0)
									spawnTimer = 0;
							} else
							if(spawnTimer < 0)
							{
								if(!flag2)
									spawnTimer += 750;
								if(spawnTimer > 0)
									spawnTimer = 0;
							}
							if(respawnTimer > 0)
							{
								if(!flag3)
									respawnTimer -= 750;
								if(respawnTimer < 0)
									respawnTimer = 0;
							} else
							if(respawnTimer < 0)
							{
								if(!flag3)
									respawnTimer += 750;
								if(respawnTimer > 0)
									respawnTimer = 0;
							}
							tmp2 += spawnTimer;
							tmp3 += respawnTimer;
						}

						if(tmp2 > 32768)
							tmp2 = 32768;
						if(tmp2 < -32768)
							tmp2 = -32768;
						if(tmp3 > 32768)
							tmp3 = 32768;
						if(tmp3 < -32768)
							tmp3 = -32768;
						if(phase == 8)
						{
							tmp2 = 0;
							tmp3 = 0;
						}
						cameraDragY += tmp3;
						cameraDragX += tmp2;
						cameraX2 = cameraDragX;
						cameraY2 = cameraDragY;
						clampCamera();
					}
					updateAnimation();
					if(cameraDirty)
					{
						int tmp4 = currentTime - anchorTime;
						cameraX2 = easeLerp(savedCameraX, anchorX3, tmp4, 600, 0);
						cameraY2 = easeLerp(savedCameraY, anchorY3, tmp4, 600, 0);
						cameraDragX = cameraX2;
						cameraDragY = cameraY2;
						if(tmp4 > 600)
							cameraDirty = false;
					}
					clampCamera();
					cnt = 1;
				}
				if(cnt == 0)
				{
					if(gameThread == null)
						return;
					boardReady = false;
					clearScreen();
					drawBackground();
					drawHud();
					drawLevel();
					resetTiming();
					inMenu = false;
					inGame = false;
					needsRedraw = false;
					refreshMenu();
					clearKeys();
				}
			} else
			if(!updateGame())
			{
				if(gameThread == null)
					return;
				needsRedraw = false;
				inGame = true;
				if(!inMenu)
				{
					currentText = null;
					resetTiming();
					inMenu = true;
					loadResourceGroup(7);
					initLevel2();
					if(worldX != lastSelectedIndex)
					{
						if(lastSelectedIndex >= 0)
							resetScreen();
						changeLevel(worldX);
					}
					initCamera();
					dirty = false;
					cameraDirty = false;
					coinTimer = 0;
					coinCount = 0;
					boardReady = true;
					physicsTicks = 0;
				} else
				if(nextText != null)
				{
					layoutText(savedWidth, hintCode, nextText, listEnd, hoverIndex, false, wrapText);
					dragW = lifeCount;
				}
				clearKeys();
			}
			if(gameThread == null)
				return;
			tickAnimation();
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
				} while(!frameReady || keyPending);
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
		loadOptions();
	}

	private static void destroyMidlet()
	{
		MainMidlet midlet_ = midlet;
		midlet_.destroyApp(false);
	}

	private static void pauseGame(boolean flag)
	{
		if(flag)
			releaseResources();
		inGame = false;
		refreshMenu();
	}

	private static void refreshMenu()
	{
		if(soundOn)
		{
			loadResourceGroup(1);
			loadStrings(1);
			saveData[0] = 0;
			showMenuText(7);
			return;
		}
		dirty2 = false;
		menuIndex = -1;
		if(inMenu)
		{
			if(pendingIndex != -1)
			{
				pushScreen(pendingIndex);
				pendingIndex = -1;
			} else
			{
				pushScreen(2);
			}
			return;
		}
		loadStrings(2);
		if(!dirty3)
		{
			int groupCount = 3;
			int itemId = 14;
			int start = 0;
			int tmp = findItemIndex(0, 3);
			short tmp1 = shortTable[0x787];
			short tmp2 = shortTable[0x741 + (tmp1 + 4 + tmp)];
			int insertValue = 14;
			int insertAt = findItemIndex(0, tmp2);
			int tmp3 = insertValue;
			short tmp4 = shortTable[0 + 0x787];
			// shift the list entries up to make room at insertAt
			for(int idx = shortTable[0x741 + (tmp4 + 2)] - 1; idx > insertAt; idx--)
				shortTable[0x741 + (tmp4 + idx + 3)] = shortTable[0x741 + (tmp4 + idx + 2)];

			shortTable[0x741 + (tmp4 + insertAt + 3)] = (short)tmp3;
			if(!dirty3)
			{
				boxesReady = false;
				bulletX = null;
				bulletY = null;
				bulletVy = null;
				actorX = null;
				actorY = null;
				actorVx = null;
				cameoState = -1;
				lastAction = -1;
				boxesLoaded = true;
				if(!slotsReady)
				{
					slotsReady = true;
					effects = new EffectSlot[10];
					for(int tmp5 = 0; tmp5 < 10; tmp5++)
					{
						effects[tmp5] = new EffectSlot();
						effects[tmp5].id = -1;
						effects[tmp5].y = 0;
						effects[tmp5].x = 0;
					}

				}
				clearSlots();
				bonusActive = false;
				cityMax = 0;
				pageOffset = 0;
				worldX = 0;
				cursorMoved = false;
				initMissions();
				resetSlots();
				endFlag = true;
				initBoxes();
				backgroundY = 0;
				if(saveData[24] > 0)
				{
					int tmp6 = saveData[24] - 1;
					backgroundY = (tmp6 << 9) / 5;
					lastMenuIndex = tmp6;
					worldX = tmp6;
				}
				if(saveData[26] != 0)
				{
					worldX = saveData[24] - 1;
					worldY = (saveData[25] - 1) / 3;
					worldZ = (saveData[25] - 1) % 3;
					baseY = -713;
					baseX = 0;
					baseZ = 0;
					cornerY = 70;
					cornerX = clampWidth(175, 77);
					cornerZ = -48;
					jumpHeight = -1536;
					dirty2 = true;
				}
				dirty3 = true;
			}
		}
		pushScreen(0);
		if(lastHint != -1)
		{
			pushScreen(lastHint);
			lastHint = -1;
		}
	}

	private static boolean updateGame()
	{
		if(soundOn)
		{
			if(!initDone && !autoPlay)
			{
				frameData = new byte[45][];
				for(int tmp = 0; tmp < 45; tmp++)
					frameData[tmp] = loadBytes(intTable[0xab + (tmp + 3) * 3], intTable[0xab + ((tmp + 3) * 3 + 1)], intTable[0xab + ((tmp + 3) * 3 + 2)], (byte[])null);

				loadResource(0, 0x10ab);
				frameTable = loadIntArray(0, 0, 0x324, (int[])null);
				routeData = loadIntArray(0, 804, 0x154, (int[])null);
				missionDefaults = loadBytes(intTable[177], intTable[178], intTable[179], (byte[])null);
				cellList = new int[80];
				objects = new ObjectEntry[250];
				for(int tmp2 = 0; tmp2 < 250; tmp2++)
					objects[tmp2] = new ObjectEntry();

				actors = new ActorEntry[30];
				for(int tmp3 = 0; tmp3 < 30; tmp3++)
					actors[tmp3] = new ActorEntry();

				eventCount2 = 0;
				emitterCount = 0;
				slotCursor = 0;
				clearSlots();
				initMissions();
				resetSlots();
				cornerZ = 330;
				prevTop = 330;
				baseX = -60;
				prevCameraX = -60;
				baseY = 1024;
				prevHorizon = 1024;
				baseZ = 0;
				prevCameraY = 0;
				cornerX = 140;
				prevTiltScale = 140;
				cornerY = 28;
				prevTopE = 28;
				jumpHeight = 4096;
				jumpLimit = 4096;
				startTick = currentTime;
				initActors();
				actionTimer = 0;
				actorX = new int[8];
				actorY = new int[8];
				actorVx = new int[8];
				bulletX = new int[23];
				bulletY = new int[23];
				bulletVy = new int[23];
				gravity = 75093;
				for(int tmp4 = 0; tmp4 < 8; tmp4++)
				{
					actorVx[tmp4] = 0;
					actorX[tmp4] = (nextPositiveInt() % 276 - 50 << 10);
					do
						actorY[tmp4] = nextPositiveInt() % 262 - 21 << 10;
					while((actorY[tmp4] >> 10) - 42 < gravity >> 10);
				}

				speedLimit = 7000;
				accumulator = 0;
				cameraX2 = 0;
				minSpeed = -30720;
				if(saveData[26] == 0)
					triggerSound(8, 131, 1);
				if(saveData[26] != 0)
					instance.keyPressed(shortTable[35] - 50);
				initDone = true;
			}
			needsRedraw = true;
			return true;
		}
		if(dirty2)
			return false;
		while(boardTop > cursor)
			boardTop--;
		while(boardTop + pendingMoveIndex <= cursor)
			boardTop++;
		updateScore();
		updateBonus();
		if(cursorMoved)
			cursorMoved = false;
		if(countActiveRows[menuIndex] == 7 && !busyFlag)
		{
			popScreen();
			dirty = true;
			dirty2 = true;
		}
		needsRedraw = true;
		return true;
	}

	private static boolean showMenuText(int idx)
	{
		short status = shortTable[0x796 + ((idx << 2) + 1)];
		if(!autoPlay && status == 1)
		{
			autoPlay = true;
			lastIndex = idx;
			animTimer = dragW;
			currentText = idx != 16 || !autoPlay ? idx != 24 || !autoPlay ? null : strings[27] : strings[26];
			if(currentText == null)
				currentText = replacePlaceholder(strings[4], strings[shortTable[0x796 + ((idx << 2) + 3)]], 1);
			showMessage(3, (new StringBuffer()).append("\u0016").append(currentText).toString(), 0x11, barHeight(), 0x8e, 0xdb - fontHeight(3) - barHeight(), 0, 0, 0xf, false);
			setPage(-1, false);
			lifeCountUnused = 0;
			return false;
		} else
		{
			return true;
		}
	}

	private static Font font = Font.getFont(64, 1, 0);
	private static int textColor;
	private static int selectedIndex = -1;
	private static int clipY;
	private static int dragX;
	private static int currentTime;
	private static int frameDelta;
	private static boolean paused3;
	private static int idleTicks;
	private static int animationStep;
	private static int bestScore;
	private static int startTime;
	private static byte[] saveData;
	private static byte[] byteTable;
	private static short[] shortTable;
	private static int[] intTable;
	private static boolean paused4;
	private static boolean gameOver;
	private static byte defaultVolume;
	private static boolean gameOver2;
	private static DataInputStream dataStream;
	private static String strings[] = new String[205];
	private static boolean keyPending;
	private static Graphics graphics;
	private static boolean frameReady;
	private static boolean inMenu;
	private static boolean inGame;
	private static boolean hasSave;
	public static boolean hidden;
	private static boolean needsRedraw;
	private static MainMidlet midlet;
	public static Thread gameThread;
	private static GameScreen instance;
	private static int lastKeyTimestamp;
	private static Object keyLock = new Object();
	private static boolean idleWait;
	private static boolean dirty2;
	private static boolean soundOn;
	private static boolean autoPlay;
	private static boolean initDone;
	private static boolean dirty3;
	private static int lastIndex;
	private static String currentText;
	private static int countActiveRows[] = new int[5];
	private static int menuIndex;
	private static int cursor;
	private static int boardTop;
	private static int lastHint;
	private static int pendingIndex;
	private static int pendingMoveIndex;
	private static int drawTransition;
	private static int lifeCountUnused;
	private static int gridTop;
	private static int drawSlots;
	private static int bonusCount;
	private static int bonusTimer;
	private static int bonusScore;
	private static int dragZ;
	private static int dragW;
	private static int animTimer;
	private static int lifeCount;
	private static String pendingText;
	private static int animLength;
	private static int pageCount;
	private static int linkCount;
	private static int viewWidth;
	private static int columnCount;
	private static int roundLimit;
	private static int savedWidth;
	private static int animTimer2;
	private static int hintCode;
	private static int listEnd;
	private static int hoverIndex;
	private static String nextText;
	private static boolean wrapText;
	private static int animFrame;
	private static int pageIndex;
	private static short sineTable[];
	private static int cityMax;
	private static boolean bonusActive;
	private static int anchorY;
	private static int bestScore2;
	private static int worldX;
	private static int worldY;
	private static int worldZ;
	private static int lastAction;
	private static int cameoState;
	private static boolean cursorMoved;
	private static boolean boxesReady;
	private static boolean endFlag;
	private static boolean boxesLoaded;
	private static int pageOffset;
	private static int startTick;
	private static int actorX[], actorY[], actorVx[];
	private static int bulletX[], bulletY[], bulletVy[];
	private static int accumulator;
	private static int minSpeed;
	private static int gravity;
	private static int speedLimit;
	private static int jumpHeight;
	private static int jumpLimit;
	private static boolean flagA, flagB;
	private static int backgroundY;
	private static int baseX;
	private static int prevCameraX;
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
	private static boolean busyFlag;
	private static boolean buildingsLoaded;
	private static byte missionDefaults[];
	private static boolean slotsReady;
	private static EffectSlot effects[];
	private static ObjectEntry objects[];
	private static ActorEntry actors[];
	private static int eventCount2;
	private static int emitterCount;
	private static int cellList[];
	private static int slotCursor;
	private static boolean initialized;
	private static int actionTimer;
	private static int cameraX2;
	private static int cameraY2;
	private static int cameraDragX;
	private static int cameraDragY;
	private static int coinCount;
	private static int coinTimer;
	private static byte frameData[][];
	private static int savedCameraX;
	private static int savedCameraY;
	private static int anchorX3;
	private static int anchorY3;
	private static int anchorTime;
	private static boolean cameraDirty;
	private static int lastSelectedIndex;
	private static int physicsTicks;
	private static boolean boardReady;
	private static int spawnTimer;
	private static int respawnTimer;
	private static boolean dirty;
	private static int dropFrames;
	private static int phase;
	private static int routeData[];
	private static int frameTable[];

	private static int rgbData[];
	private static byte chunkTypePlte[] = "PLTE".getBytes();
	private static byte iendChunk[] = "IEND".getBytes();
	private static byte idatTag[] = "IDAT".getBytes();
	private static byte readBuffer[] = new byte[4096];
	private static byte imageBuffer[] = new byte[323774];
	private static int imageOffset;
	private static int imageLength;
	private static byte backBuffer2[] = new byte[323774];
	private static int frameOps[] = new int[1835];
	private static boolean cellFlags[];
	private static byte soundData[][];
	private static int musicState;
	private static Player player;
	private static VolumeControl volumeControl;
	private static boolean initialized2 = false;
	private static int frameCounter2 = 0;
	private static int cursorY3 = 0;
	private static int hitZ = 0;
	private static int frameCounter;
	private static int cameraMode;
	private static boolean paused;
}
