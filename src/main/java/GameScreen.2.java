import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable {
  private static int[] pixels;
  private static int frameCounter;
  private static byte[] idatTag = "IDAT".getBytes(); // IDAT text
  private static boolean chunkLoaded = false;
  private static byte[] backBuffer2 = new byte[323774];
  private static int frameCounter2 = 0;
  private static int cursorY3 = 0;
  private static int hitZ = 0;
  private static int level = 1;
  private static boolean[] cellFlags;
  private static int musicState;
  private static byte[][] soundData;

  private static PlayerListener playerListener = new PlayerEventListener();
  private static Font smallFont = Font.getFont(64, 1, 8);
  private static Font largeFont = Font.getFont(64, 1, 16);
  private static int textColor;
  private static int lastFontKey = -1;
  private static int selectedIndex = -1;
  private static int clipX;
  private static int clipY;
  private static int clipW;
  private static int clipH;
  private static int coinCount2;
  private static int currentTime;
  private static int elapsedTime;
  private static int frameDelta;
  private static boolean paused2;
  private static int blinkTimer;
  private static int idleTicks;
  private static short[] shortTable;
  private static boolean gameOver2;
  private static int eventCount;

  // ----- buffers and string table
  private static String[] strings = new String[205];
  private static int[] cardCounts = new int[20];
   // ----- state fields
  private static boolean[] flags = new boolean[111];
  private static boolean[] flags2 = new boolean[20];
  private static int frame = 0;

  // ----- graphics buffers
  private static Image backBuffer;
  private static Graphics graphics;
  private static Graphics graphics2;
  private static Graphics screenGraphics;
  private static boolean repaintRequested = false;
  private static boolean iconIdForType;    //paint done flag
  private static boolean inMenu;
  private static boolean inGame;
  private static boolean hasSave;
  private static boolean needsRedraw;
  private static MainMidlet midlet;
  public static Thread gameThread;
  private static GameScreen instance;
  private static int lastKeyTimestamp;
  private static boolean dirty2;
  private static boolean soundOn;
  private static boolean autoPlay;
  private static boolean initDone;

  private static int[] countActiveRows = new int[5];
  private static int[] cursorPath = new int[10];
  private static int menuIndex;
  private static int cursor;
  private static int cursorCount;
  private static int boardLeft;
  private static int boardTop;
  private static int scrollPos;
  private static int gridTop;

  private static int dragStartY;
  private static int dragW;
  private static int pageCount;
  private static int linkCount;
  private static int lineBreakCount;
  private static int menuTimer;
  private static int columnCount;
  private static int animTimer2;
  private static int hintCode;
  private static int lastSelect;
  private static int pageIndex;
  private static short[] sineTable;
  private static int anchorX;
  private static int anchorY;
  private static int worldX;
  private static int worldY;
  private static int worldZ;
  private static boolean[] blockedTiles;
  private static int lastMenuIndex;
  private static int menuScroll;
  private static boolean leftHeld;
  private static boolean rightHeld;
  private static boolean canScroll;
  private static int menuMode;
  private static int menuMax;
  private static int cursorCol;
  private static int cursorRow;
  private static int boardState;
  private static int mode;
  private static int lastMoveTime; //time of last menu cursor movement (anti-double-fire guard)
  private static boolean busyFlag;
  private static LevelInfo[] levels;
  private static int tileWidth;
  private static int tileHeight;
  private static int cameraX2;
  private static int cameraY2;
  private static int anchorX3;
  private static int anchorY3;
  private static boolean cameraDirty;
  private static int lastSelectedIndex;
  private static boolean boardReady;
  private static int dropFrames;
  private static int phase;
  private static boolean messageDismissed;
  private static boolean hintVisible;
  private static int phaseVariant;
  private static boolean fadingOut;
  private static int gameState;
  private static int focusX;
  private static int focusY;
  private static int facing;
    
    
  private static void handleKeyEvents() {
    for(int i = 0; i < frame; i++) {
      int code = cardCounts[i];
      if(flags2[i]) { //pressed
        flags[code] = true;
        if(dragW != 0) {
          if(dragW == 0)
            continue;
          boolean handled = false;
          if((dragW & 1) == 1) {
            if(matchesKey(code, 131103)) {
              handleKey(4);
              handled = true;
            } else
            if(matchesKey(code, 131105)) {
              handleKey(2);
              handled = true;
            }
          }
          if(handled)
            continue;
        }

        if(!inGame) {
          if(!dirty2
                  && (autoPlay || (gridTop & 1) != 0 || !matchesKey(code, 196643))
                  && (autoPlay || (gridTop & 2) != 0 || !matchesKey(code, 131110))) {
            if(autoPlay) {
              if(matchesKey(code, 196643))
                dispatchAction(12, 1);
              if(matchesKey(code, 131110))
                dispatchAction(13, 1);
              if(matchesKey(code, 131103) && --scrollPos < 0)
                scrollPos = 0;
              if(matchesKey(code, 131105) && ++scrollPos >= columnCount - 1)
                scrollPos = columnCount - 1;
            } else if(soundOn) {
              if(initDone && matchesKey(code, 262187)) {
                soundOn = false;
                refreshMenu();
                initLevel();
              }
            } else {
              switch(boardLeft) {
              case 0:
              case 5: {
                int d = 0;
                if(matchesKey(code, 131103))
                  d = -1;
                if(matchesKey(code, 131105))
                  d = 1;
                while(d != 0) {
                  paused2 = true;
                  blinkTimer = currentTime;
                  if((cursor += d) < 0)
                    cursor = cursorCount - 1;
                  if(cursor >= cursorCount)
                    cursor = 0;
                  if(shortTable[1942 + ((cursorPath[cursor] << 2) + 2)] == 0)
                    d = 0;
                }

                int iCode = cursorPath[cursor];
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
                dispatchAction(iCode, kind);
                break;
              }

              case 1: {
                if(countActiveRows[menuIndex] == 5) {
                  if(matchesKey(code, 131105)) {
                    if(pageIndex < pageCount - 1)
                      handleKey(2);
                  } else if(matchesKey(code, 131103)) {
                    if(pageIndex > 0 || dragStartY > 0)
                      handleKey(4);
                  } else if(!matchesKey(code, 131119)) {
                    if(matchesKey(code, 131110))
                      popScreen();
                    else if(matchesKey(code, 196643))
                      checkAppUrl();
                  }
                  continue;
                }
                break;
              }

              case 2: {
                int title = countActiveRows[menuIndex];
                if(busyFlag) {
                  handleBusy(code);
                } else {
                  switch(title) {
                  case 11:
                    if(matchesKey(code, 131101)) {
                      setPage(0, true);
                      popScreen();
                      initLevel();
                    }
                    if(matchesKey(code, 131076) && currentTime - lastMoveTime > 150)
                      setMode(mode - 1);
                    if(matchesKey(code, 131078) && currentTime - lastMoveTime > 150)
                      setMode(mode + 1);
                    break;

                  case 12:
                    if(menuMode == 0) {
                      canScroll = menuScroll < menuMax;
                      if(matchesKey(code, 131076) && canScroll)
                        selectStageIfChanged(lastMenuIndex - 1);
                      if(matchesKey(code, 131078) && canScroll)
                        selectStageIfChanged(lastMenuIndex + 1);
                      if(matchesKey(code, 131076))
                        leftHeld = true;
                      if(matchesKey(code, 131078))
                        rightHeld = true;
                      if(matchesKey(code, 196632)) {
                        int k = lastMenuIndex;
                        if(k < 0)
                          k -= (k / 5 - 1) * 5;
                        int slot = k % 5;
                        if(blockedTiles[slot]) {
                          computeStage();
                          worldZ = 0;
                          worldY = 0;
                          worldX = slot;
                          pushScreen(13);
                        }
                      }
                      if(matchesKey(code, 131101)) {
                        computeStage();
                        triggerSound(52, 128, 1);
                        if(!boardReady) {
                          initLevel();
                          popScreen();
                          break;
                        }
                        markDirty();
                        dirty2 = true;
                      }
                    }
                    break;

                  case 13:
                    if(boardState == 3) {
                      setState2(0);
                      if(dropFrames == 1)
                        break;
                    }
                    if(boardState == 0) {
                      if(matchesKey(code, 196632)) {
                        if(boardState == 0) {
                          showHint();
                          if(boardReady) {
                            drawBackground();
                            drawHud();
                            drawLevel();
                          }
                          worldY = cursorRow;
                          worldZ = cursorCol;
                          if(boardReady) {
                            initLevel2();
                            if(worldX != lastSelectedIndex) {
                              if(lastSelectedIndex >= 0)
                                resetScreen();
                              changeLevel(worldX);
                            }
                            drawBoard();
                          }
                          dirty2 = true;
                          triggerSound(39, 128, 1);
                        }
                        initLevel();
                      }
                      if(matchesKey(code, 131101)) {
                        showHint();
                        popScreen();
                        initLevel();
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
                paused2 = true;
                blinkTimer = currentTime;
                continue;
              }

              default:
                break;
              }
              if(matchesKey(code, 131110)) {
                if(menuIndex == 0) {
                  if(inMenu)
                    dispatchAction(9, 1);
                  else
                    dispatchAction(5, 1);
                } else {
                  dispatchAction(11, 1);
                }
              }
            }
          }
        } else {
          if(matchesKey(code, 196632) && cameraDirty) {
            cameraX2 = anchorX3;
            cameraY2 = anchorY3;
            cameraDirty = false;
          }
          if(busyFlag) {
            handleBusy(code);
          } else if(fadingOut) {
            if(gameState != 8 && gameState != 9) {
              if(gameState == 14)
                endFade();
              else
                fadeTo(3);
            } else {
              setFadeMode(5);
            }
          } else if(phase != 3 && phase != 4) {
            if(matchesKey(code, 196632) && phase == 4) {
              if(phaseVariant == 0)
                setPhase(0);
              else
                setPhase(8);
            } else if(phase == 2 && matchesKey(code, 131099)) {
              setGameState(14);
            } else {
              if(matchesKey(code, 44)) {
                if(phase == 0)
                  setPhase(2);
                else if(phase == 1 || phase == 2)
                  setPhase(0);
              }
              if(hintVisible && matchesKey(code, 131099))
                useHint();
              if(phase == 5 || phase == 6) {
                boolean isPhase5 = phase == 5;
                if(!isPhase5 && (matchesKey(code, 196632) || matchesKey(code, 131101)))
                  setGameState(10);
                if(isPhase5 && (matchesKey(code, 196632) || matchesKey(code, 131101))) {
                  if(levels[worldX * 3 * 3 + worldY * 3 + worldZ].status != 0)
                    setGameState(9);
                  else
                    setGameState(8);
                }
              }
              if(!fadingOut && matchesKey(code, 131101)) {
                setInGame(false);
                initLevel();
              }
            }
          } else if(phaseVariant == 0) {
            setPhase(0);
          } else {
            setPhase(8);
          }
        }
      } else if(flags[code]) {
        flags[code] = false;

        if(!inGame) {
          if(((gridTop & 1) != 0 || !matchesKey(code, 131110))
                  && ((gridTop & 2) != 0 || !matchesKey(code, 196643))
                  && boardLeft == 2 && !matchesKey(code, 131110)) {
            int k1 = countActiveRows[menuIndex];
            if(!busyFlag) {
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

    frame = 0;
  }
    
  private static boolean isActionHeld(int code) {
    if(code < 65536) {
      if(code < 111)
        return flags[code];
    } else {
      // high 16 bits: key count, low 16 bits: offset into shortTable
      for(int i = 0; i < code >> 16; i++) {
        int k = shortTable[(code & 0xffff) + i];
        if(k < 111 && flags[k])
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
      backBuffer = Image.createImage(176, 220);
      graphics = backBuffer.getGraphics();
    }
    iconIdForType = false;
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
    graphics2 = graphics;
    screenGraphics = g;
    
    // ---- draw loading UI or real screens
    if(hasSave) {
      if(gameOver2) {
        String s = strings[19];
        int len = 1 + eventCount % 3;
        for(int j = 0; j < len; j++)
          s = new StringBuffer().append(s).append(".").toString();

        eventCount++;
        int k = measureText(0, new StringBuffer().append(strings[19]).append("...").toString());
        int width = k + (k >> 2);
        int height = smallFont.getHeight();
        int posY = 110 - (height >> 1) - height;
        graphics2.setColor(0);
        graphics2.fillRect(88 - (width >> 1) - 1, posY + 2, width, height << 1);
        graphics2.setColor(0x3fceff);
        graphics2.fillRect(88 - (width >> 1), posY, width, height << 1);
        graphics2.setColor(0xffffff);
        graphics2.drawRect(88 - (width >> 1), posY, width, height << 1);
        drawText(0, s, 88 - (measureText(0, new StringBuffer().append(strings[19]).append("...").toString()) >> 1), 110, 36);
        gameOver2 = false;
      } else
        drawLoadingScreen();
    } else if(!inGame) {
      paintScreen();
    } else {
      updateOverlay();
      if(phase == 8 && phaseVariant == 1 && busyFlag || messageDismissed) {
        int spr_x = 88 + ((focusX + cameraX2) * 12) / tileWidth;
        int spr_y = 110 - ((focusY + cameraY2) * 12) / tileHeight;
        int dy = (220 * sineTable[currentTime >> 1 & 0x1ff]) >> 19;
        int spr_id = facing != 1 ? 136 : 137;
        int spr_idx = facing != 1 ? 17 : 33;
        drawSprite(spr_id, spr_x, spr_y + (facing != 1 ? dy : -dy), spr_idx, 0);
      }
      if(busyFlag)
        drawBusyOverlay();
    }
    g.drawImage(backBuffer, 0, 0, 20);
    iconIdForType = true;
  }

  private static void waitForPaint() {
    if(!iconIdForType) 
      return;
    needsRedraw = false;
    hasSave = true;
    instance.flushFrame();
    // hasSave is cleared after paint completes
    do {
      try {
        Thread.yield();
      } catch(Exception e) {}
    } while(!iconIdForType);
    hasSave = false;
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
                exitApp();
            return true;
        }
        catch(Exception e) {
            return false;
        }
    }
}
