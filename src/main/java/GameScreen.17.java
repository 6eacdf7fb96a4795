import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {
    private static final int SCRW = 176; // screen width
    private static final int SCRH = 220; // screen height
    private static final int HALFW = 88;  // screen half width
    private static final int HALFH = 110; // screen half height
    private static final int TS = 12;  // Visual grid size

    private static int[] pixelBuffer;
    private static int pixelCount;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] pngData = new byte[323774];
    private static int pngLength;
    private static byte[] inflateBuffer = new byte[323774];
    private static int inflateLength;
    private static int loadProgress = 0;
    private static VolumeControl volumeControl;
    private static int textColor;
    private static int currentSound = -1;
    private static Graphics offscreenGraphics = null;
    private static int currentTime;
    private static int realTime;
    private static byte[] options;
    private static short[] spriteFrames;
    private static String[] texts = new String[205];
    private static int frameCounter = 0;
    private static Graphics graphics2;
    private static Graphics screenGraphics;
    private static boolean suspended;
    private static boolean drawWhileSuspended;
    private static boolean soundEnabled;
    private static int menuCursor;
    private static int menuItemCount;
    private static int pointerScale;
    private static int scrollY;
    private static int scrollTargetY;
    private static int dialogPage;
    private static int pointerX;
    private static int pointerY;
    private static int pointerFrame;
    private static int pointerType;
    private static int pointerTime;
    private static int[] keyState = new int[8];
    private static short[] lowTable;
    private static int keyCode;
    private static int lastKeyCode;
    private static int keyHoldTime;
    private static int curtainOffset;
    private static int curtainLeft;
    private static int curtainRight;
    private static boolean curtainClosing;
    private static int curtainStartTime;
    private static int mode2;
    private static int stageIndex;
    private static int levelIndex;
    private static boolean hideHud;
    private static LevelInfo[] levelInfos;
    private static int missionCount;
    private static Mission[] missions;
    private static int gridCols;
    private static int gridRows;
    private static int tileWidth;
    private static int tileHeight;
    private static int[] occupancy;
    private static int[] blockedRects;
    private static int blockedRectCount;
    private static int cameraX2;   // camera origin X
    private static int cameraY2;   // camera origin Y
    private static int focusX;
    private static int focusY;
    private static int resultStartTime;
    private static int bannerClock;
    private static int phase;
    private static int prevScreen;
    private static int phaseStartTime;
    private static int bannerStartTime;
    private static int cursorX;
    private static int cursorY;
    private static int lastTick;
    private static int lastTickB;
    private static int cursorMode;
    private static int cityCount;
    private static int prevCityCount;
    private static int countChangeTime;
    private static boolean fadingOut;
    private static int gameState;
    private static boolean targetMessageShown;
    private static int moveCnt;
    private static int phaseFrame;
    private static int mode3;
    private static int modeTick;
    private static boolean spawnEnabled;
    private static Node[] nodes2;
    private static Edge[] links;
    private static int followNode;
    private static int exitIndex;
    private static int nodeCount;
    private static int linkCount2;
    private static int linkTotal;

    // Draws one frame of the level: background, links, tiles, sprites, borders and HUD.
    private static void drawWorld() {

        if (fadingOut) {
            if (gameState == 10) {
                drawMenuFrame();
                return;
            }
            if (gameState == 8 || gameState == 9) {
                drawResultScreen();
                return;
            }
        }
        if (mode2 == 4) {
            fillGradientRows(16772780, 16119013, 0, 0, SCRW, SCRH);
        }

        for (int i = 0; i < phaseFrame; i++) {
            drawTrackSlice(i, mode2);
        }

        for (int i = 0; i < nodeCount; i++) {
            nodes2[i].dx = 0;
            nodes2[i].dy = 0;
        }

        // Freshly placed links pull their end nodes with a decaying wobble
        for (int i = 0; i < linkCount2; i++) {
            if (!links[i].cut) {
                int timeDiff = currentTime - links[i].startTime;
                if (timeDiff > 300) continue;
                Node n1 = nodes2[links[i].from];
                Node n2 = nodes2[links[i].to];
                int dx = n2.x - n1.x;
                int dy = n2.y - n1.y;

                int alpha = (timeDiff << 10) / 300;
                int mod = lowTable[alpha << 3 >> 4 & 0x1ff] * (1024 - alpha) >> 14;
                int visual = mod * 200 / 1000;

                // nodes with flag bit 0 set stay fixed
                if ((n1.flags & 1) == 0) {
                    n1.dx -= (dx * visual) >> 10;
                    n1.dy -= (dy * visual) >> 10;
                }
                if ((n2.flags & 1) == 0) {
                    n2.dx += (dx * visual) >> 10;
                    n2.dy += (dy * visual) >> 10;
                }
            }
        }

        {
            int zaeFrame = (mode2 != 2 && mode2 != 3) ? 1151 : 1152;
            int zaeSx = HALFW + (((nodes2[exitIndex].x + cameraX2) * TS) / tileWidth);
            int zaeSy = HALFH - (((nodes2[exitIndex].y + cameraY2) * TS) / tileHeight);
            drawSprite(zaeFrame, zaeSx, zaeSy + 3, 33 , 0);
        }

        if (gridCols != 0 && gridRows != 0) {
            // visible world rectangle
            int x1 = -HALFW * tileWidth / TS - cameraX2;
            int y1 = -HALFH * tileHeight / TS - cameraY2;
            int x2 = HALFW * tileWidth / TS - cameraX2;
            int y2 = HALFH * tileHeight / TS - cameraY2;
            int gx0 = x1 / tileWidth - 1;
            int gy0 = y1 / tileHeight;
            int gx1 = x2 / tileWidth + 1;
            int gy1 = y2 / tileHeight + 1;

            if (gx0 <= gridCols - 1 && gx1 >= 0 && gy0 <= gridRows - 1 && gy1 >= 0) {
                if (gx0 < 0) gx0 = 0;
                if (gx1 > gridCols - 1) gx1 = gridCols - 1;
                if (gy0 < 0) gy0 = 0;
                if (gy1 > gridRows - 1) gy1 = gridRows - 1;

                int rx = HALFW + (((gx0 * tileWidth + cameraX2) * TS) / tileWidth);
                int ry = HALFH - ((((gy0 + 1) * tileHeight + cameraY2) * TS) / tileHeight);

                int newIdx;
                for (int row = gy0; row <= gy1; row++) {
                    int tileX = rx;
                    newIdx = gx0 + row * gridCols;
                    for (int col = gx0; col <= gx1; col++) {
                        if(!isWalkable(occupancy[newIdx])) {
                            drawTileAt(occupancy[newIdx], tileX, ry, col);
                        }
                        tileX += TS;
                        newIdx++;
                    }
                    ry -= TS;
                }


                for (int i = 0, j = 0; i < blockedRectCount; i++, j += 4) {
                    int cellX = blockedRects[j];
                    int cellY = blockedRects[j + 1];
                    int screenX = ((cellX * tileWidth + cameraX2 ) * TS);
                    int screenY = ((cellY * tileHeight + cameraY2 ) * TS);

                    int spX = screenX >= 0 ? (screenX % tileWidth == 0 ? (screenX / tileWidth) : (screenX / tileWidth) + 1) : (screenX / tileWidth);
                    int spY = screenY >= 0 ? (screenY % tileHeight == 0 ? (-screenY / tileHeight) : (-screenY / tileHeight) - 1) : (-screenY / tileHeight);

                    int anchorX = HALFW + spX;
                    int anchorY = HALFH + spY;

                    drawSprite(1836 + i, anchorX, anchorY, 36 , 0);
                }
            }
        }

        drawSortedSprites(false);

        // followed node sprite, animated according to mode3
        {
            int dt = currentTime - modeTick;
            int origYB = nodes2[followNode].y - 2048;

            switch (mode3) {
                case 1: {
                    int clampedDt = dt > 200 ? 200 : dt;
                    int subFrame = (clampedDt << 1) / 200;

                    int liftY = origYB;
                    if (dt > 100 && dt < 600) {
                        liftY += 11 * ((500 - (dt - 100)) * abs(lowTable[dt * 256 - 100 >> 8 & 0x1ff])) / 1000;
                    }
                    if (dt <= 100) {
                        subFrame = 3;
                    }

                    drawSprite(1147 + subFrame, HALFW + (((nodes2[followNode].x + cameraX2) * TS) / tileWidth), HALFH - (((liftY + cameraY2) * TS) / tileHeight), 33 , 0);
                }
                break;
                case 2: {
                    int subFrame = 1147;
                    int cycle = dt % 500;
                    int liftY = origYB + 1200 * abs(lowTable[cycle * 128 >> 8 & 0x1ff]) / 1000 * 10 / 3;
                    if (cycle < 175 || cycle > 450) {
                        subFrame = 1150;
                    }
                    drawSprite(subFrame, HALFW + (((nodes2[followNode].x + cameraX2) * TS) / tileWidth), HALFH - (((liftY + cameraY2) * TS) / tileHeight), 33 , 0);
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
                        liftY += 7 * ((200 - jumpTime) * abs(lowTable[jumpTime * 512 >> 8 & 0x1ff])) / 1000;
                        shouldSpawnEffect = !spawnEnabled;
                        if (shouldSpawnEffect) {
                            spawnEffect(8, nodes2[followNode].x, nodes2[followNode].y, false);
                            spawnEnabled = true;
                        }
                    } else {
                        spawnEnabled = false;
                    }
                    drawSprite(subFrame, HALFW + (((nodes2[followNode].x + cameraX2) * TS) / tileWidth), HALFH - (((liftY + cameraY2) * TS) / tileHeight), 33 , 0);
                }
                break;
            }
        }

        drawOrbits();

        int dt = currentTime - lastTick;
        int dtAI = currentTime - lastTickB;
        int minDt = dt < dtAI ? dt : dtAI;

        // target lines are hidden for 400 ms after a tick in cursor modes 0-2
        if ((cursorMode != 0 && cursorMode != 1 || minDt >= 400) && (cursorMode != 2 || minDt >= 400)) {
            drawTargetLines();
        }

        drawPlanets();

        drawSortedSprites(true);

        drawUnits();

        for (int i = phaseFrame; i < moveCnt; i++) {
            drawTrackSlice(i, mode2);
        }

        // black bands over the screen area outside the level
        int halfScreenW = HALFW * tileWidth / TS;
        int halfScreenH = HALFH * tileHeight / TS;

        int Hcov_x = halfScreenW - cameraX2  + cameraX2;
        int Hcov_y = (-halfScreenH - cameraY2) + cameraY2;
        int Fcov_x = gridCols * tileWidth - Hcov_x;
        int Fcov_y = gridRows * tileHeight + Hcov_y;
        int L_MARGIN = 0;

        graphics2.setColor(0);

        // left band
        if ( -cameraX2 <= Hcov_x + L_MARGIN) {
            int plus1 = (L_MARGIN + cameraX2);
            graphics2.fillRect(0, 0, HALFW + ((plus1 * TS ) / tileWidth), SCRH);
        }
        // bottom band
        if (-cameraY2 <= L_MARGIN - Hcov_y) {
            int plus1 = (L_MARGIN + cameraY2);
            int top = -((plus1 * TS) / tileHeight );
            graphics2.fillRect(0, top + HALFH, SCRW, SCRH - (top + HALFH) );
        }

        // right band
        if (-cameraX2 > Fcov_x) {
            int plus2 = (tileWidth * gridCols + cameraX2);
            int sx = (HALFW + (plus2 * TS) / tileWidth );
            graphics2.fillRect(sx , 0, SCRW - sx, SCRH);
        }

        // top band
        if (-cameraY2 > Fcov_y) {
            int plus3 = (tileHeight * gridRows + cameraY2);
            int top = -((plus3 * TS) / tileHeight);
            graphics2.fillRect(0, 0, SCRW, HALFH + top);

        }

        drawCursor();

        drawStatusIcon();

        drawTimeBar();

        drawParticles();

        drawEffects();

    drawBanners();

        if (phase == 4 ||
            ((phase == 0 || phase == 8) && prevScreen == 4)) {
            drawDialog();
        }

        // transition overlay drawn last, on top of everything
        if (fadingOut) {
            if (gameState == 14) {
                drawMenu();
            }
            return;
        }
    }

    // Draws the link counter bar with its marks, the counter and the target marker.
    private static void drawTimeBar() {
        int elapsed = realTime - phaseStartTime;
        if (phase != 0 && phase != 2 || phase == 2 && elapsed > 500) {
            return;
        }
        int cutCount = linkTotal - cityCount;
        int prevCutCount = linkTotal - prevCityCount;
        int sinceChange = currentTime - countChangeTime;
        int counterY = 20;
        int shakeX = 0;
        int shakeY = 0;
        if (prevCityCount < 0) {
            if (sinceChange < 300) {
                int amplitude = 22 * (300 - sinceChange) / 300 + 1;
                shakeX = hashInt(currentTime / 30 + 91275) % (amplitude * 2) - amplitude;
                shakeY = hashInt(currentTime / 30 + 19358) % amplitude;
            }
            if (sinceChange < 800) {
                drawText(4, texts[67], 88, 42, 17);
                drawText(4, texts[68], 88, 58, 17);
            }
        } else if (sinceChange < 900) {
            if (prevCityCount < cityCount) {
                counterY = interpolate(-19, 20, 150 - sinceChange, 150, 2);
            } else {
                int swap = cutCount;
                cutCount = prevCutCount;
                prevCutCount = swap;
                sinceChange -= 750;
                counterY = interpolate(-19, 20, sinceChange, 150, 2);
            }
        }
        int barWidth = 2 * linkTotal - 3;
        int barY = 20;
        int messageTime = elapsed;
        boolean clipBar = false;
        if (prevScreen != 4 && prevScreen != 3) {
            if (prevScreen == 2) {
                if (elapsed < 500) {
                    clipBar = true;
                    barWidth = interpolate(-10, barWidth, elapsed - 100, 400, 1);
                    barY = interpolate(-17, 20, elapsed, 500, 1);
                }
            } else if (phase == 2 && elapsed < 500) {
                clipBar = true;
                barWidth = interpolate(barWidth, -10, elapsed, 400, 1);
                barY = interpolate(20, -17, elapsed, 500, 1);
            }
        } else {
            if (elapsed < 500) {
                return;
            }
            elapsed -= 500;
            if (elapsed < 600) {
                barWidth = -10;
                barY = interpolate(-34, 20, elapsed, 500, 1);
                cutCount = 0;
                clipBar = true;
            } else if (elapsed - 600 < 750) {
                elapsed -= 600;
                barWidth = interpolate(-10, barWidth, elapsed, 500, 1);
                cutCount = interpolate(0, cutCount, elapsed, 450, 0);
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
        if (options[10] == 0) {
            drawSprite(96, barX, y, 3, 0);
        } else {
            LevelInfo level = levelInfos[mode2 * 3 * 3 + stageIndex * 3 + levelIndex];
            int target = level.targetCuts;
            if (linkTotal - cityCount >= target) {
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
        graphics2.setColor(16777215);
        drawText(3, "" + cutCount, barX, y + shakeY - 9, 17);
        if (prevCityCount >= 0 && sinceChange < 900) {
            drawText(3, "" + prevCutCount, barX, counterY + shakeY - 9, 17);
        }
        if (options[10] != 0) {
            messageTime -= 1350;
            LevelInfo level = levelInfos[mode2 * 3 * 3 + stageIndex * 3 + levelIndex];
            int target = level.targetCuts;
            if (phase == 0 && (prevScreen == 3 || prevScreen == 4) && messageTime > 0 && messageTime < 2000) {
                if (!targetMessageShown) {
                    if (target > 1) {
                        showMessage(4, formatText(texts[28], "" + target, 1), 0, 42, SCRW, SCRH, 0,
                                0, 8, true);
                    } else {
                        showMessage(4, texts[29], 0, 42, SCRW, SCRH, 0, 0, 8, true);
                    }
                    targetMessageShown = true;
                }
                drawPointer(pointerType, pointerX, pointerY, pointerScale >> 10);
            }
            // target marker blinks while the message is shown
            if ((messageTime > 0 || prevScreen == 2) && (prevScreen == 2
                    || messageTime > 0 && messageTime < 3000 && (messageTime / 300 & 1) == 0 || messageTime >= 2000)) {
                drawSprite(99, markerX(target) - 1, y, 3, 0);
            }
        }
    }

    // Draws the curtain transition, the HUD buttons, the level banner and the result texts.
    private static void drawBanners() {
        int elapsed = realTime - phaseStartTime;
        int fade = lerp(1000, 0, elapsed, 500);
        if (phase != 6 && phase != 5) {
            if (phase != 2) {
                fade = lerp(0, 1500, elapsed, 500);
            }
        } else {
            fade = lerp(0, 0, elapsed, 2000);
        }
        if (!fadingOut && (drawWhileSuspended || !suspended)) {
            int t = currentTime - curtainStartTime;
            if (curtainRight > 0) {
                if (!curtainClosing) {
                    curtainLeft = interpolate(176, 0, t, 350, 0) << 10;
                    curtainOffset = interpolate(176, 0, t, 350, 0) << 10;
                    if (curtainLeft < -6144) {
                        curtainLeft -= curtainLeft / 6144 * 6144;
                    }
                    if (curtainOffset < -270336) {
                        curtainOffset -= curtainOffset / 270336 * 270336;
                    }
                } else {
                    curtainLeft = interpolate(0, -176, t, 350, 0) << 10;
                    curtainRight = interpolate(176, -6, t, 350, 0) << 10;
                    curtainOffset = interpolate(0, -176, t, 350, 0) << 10;
                    setClip(0, 0, curtainRight >> 10, SCRH);
                    drawSprite(1835, 0, 0, 20, 0);
                    setClip(0, 0, SCRW, SCRH);
                }
                int left = curtainLeft >> 10;
                int right = curtainRight >> 10;
                graphics2.setColor(0);
                for (int x = left; x < right; x += 6) {
                    drawSprite(941, x, 0, 20, 0);
                    drawSprite(941, x, SCRH, 36, 0);
                }
                graphics2.fillRect(left - 11, 0, 11, SCRH);
                graphics2.fillRect(right, 0, 11, SCRH);
            }
        }
        if (phase != 4 && !hideHud && !fadingOut && (drawWhileSuspended || !suspended)) {
            if (phase == 0 || phase == 2) {
                int t = realTime - phaseStartTime;
                int delay = phase == 0 && prevScreen != 2 ? 0 : 608;
                if (t >= delay) {
                    int buttonY = 202;
                    if (t - delay < 380) {
                        buttonY = interpolate(251, 202, t - delay, 190, 1);
                    }
                    // button bobs once only one link is left
                    if (t >= delay + 912 && phase == 0 && cityCount >= linkTotal - 1) {
                        buttonY += lowTable[realTime >> 2 & 0x1ff] * 31 >> 16;
                    }
                    drawSprite(112, 21, buttonY, 3, 0);
                    drawSprite(phase == 0 ? 110 : 114, 21, buttonY, 3, 0);
                }
                if ((phase == 2 || prevScreen == 2) && t < 304) {
                    int slideY = interpolate(171, 202, 304 - t, 304, 1);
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
        if (phase == 0 && prevScreen != 2 || phase == 2) {
            int t = bannerClock - bannerStartTime;
            if (phase == 0) {
                t -= 1000;
            }
            if (t >= 0 && t < 3000) {
                int fromX = 264;
                int toX = 88;
                int textY = 58;
                boolean leaving = false;
                if (t > 1500) {
                    toX = -88;
                    fromX = 88;
                    t -= 1500;
                    leaving = true;
                }
                if (phase == 2) {
                    textY += 37;
                    int bounce = 0;
                    int frame = 1102;
                    if (t > 600) {
                        frame = 1103;
                        bounce = -(t - 600 < 500 ? (500 - (t - 600)) * abs(lowTable[350 * (t - 600) >> 8 & 0x1ff]) : 0) >> 17;
                    }
                    if (leaving) {
                        frame = 1103;
                    }
                    drawSprite(frame, interpolate(fromX, toX, t, 500, 0), bounce + 95, 33, 0);
                }
                graphics2.setColor(16777215);
                if (phase == 0) {
                    if (options[10] == 0) {
                        drawSlidingText(3, fromX, textY, toX, textY, texts[99], t << 1, 17);
                    }
                } else if (t > 600 || leaving) {
                    int wave = !leaving
                            ? ((t - 600 < 500 ? (500 - (t - 600)) * lowTable[750 * (t - 600) >> 8 & 0x1ff] : 0) >> 20) : 0;
                    drawText(3, texts[100], interpolate(fromX, toX, t, 250, 0), textY + wave, 17);
                }
            }
        }
        if (phase == 5 || phase == 6) {
            boolean won = phase == 5;
            graphics2.setColor(65280);
            textColor = 16777215;
            graphics2.setColor(16777215);
            int t = currentTime - resultStartTime;
            int textIndex;
            if (won) {
                int completed = 0;
                for (int k = 0; k < missionCount; k++) {
                    if (missions[k].completed) {
                        completed++;
                    }
                }
                textIndex = completed + 83;
            } else if (getRank() >= 5) {
                textIndex = 102;
            } else {
                textIndex = 101;
            }
            drawSlidingText(3, 264, 110, 88, 91, texts[textIndex], t << 1, 33);
            int sincePhase;
            if ((sincePhase = realTime - phaseStartTime) > 1950) {
                sincePhase -= 1950;
                boolean blink = sincePhase % 1100 >= 1000 && sincePhase >= 2000;
                int arrowX = 88 + (textWidth(4, texts[98]) >> 1) + 2;
                drawText(4, texts[98], 78, 165, 17);
                drawSprite(blink ? 129 : 128, arrowX, 174, 3, 0);
            }
        }
        drawTransition();
    }

    // Draws the placement cursor, or centres the crosshair on the focus point in cursor mode 3.
    private static void drawCursor() {
        if (phase != 0) {
            return;
        }
        int sx = (cursorX + cameraX2) * TS / tileWidth + HALFW;
        int sy = -(cursorY + cameraY2) * TS / tileHeight + HALFH;
        if (cursorMode != 3) {
            if (cursorMode == 0) {
                drawSprite(1157, sx, sy, 3, 0);
            }
            drawCrosshair(cursorX, cursorY);
            return;
        }
        drawCrosshair(-focusX, -focusY);
    }

    // Counts the intact links that touch at least one node without flag 0x80.
    private static void countTense() {
        cityCount = 0;
        for (int i = 0; i < linkCount2; i++) {
            if (!links[i].cut) {
                if ((nodes2[links[i].from].flags & 0x80) == 0 ||
                    (nodes2[links[i].to].flags & 0x80) == 0) {
                    cityCount++;
                }
            }
        }
    }

    // Now and then plays a strain sound for an overstretched on-screen link.
    private static void playEdgeSounds() {
        for (int i = 0; i < linkCount2; i++) {
            if (links[i].cut) {
                continue;
            }

            Node n1 = nodes2[links[i].from];
            Node n2 = nodes2[links[i].to];

            // random gate ~10%
            int gate = nextPositiveInt() % 10;
            if (gate != 0) continue;

            // both ends must be on screen
            int sx1 = HALFW + (((n1.x + cameraX2) * TS) / tileWidth);
            int sy1 = HALFH - (((n1.y + cameraY2) * TS) / tileHeight);
            if (sx1 < 0 || sx1 >= SCRW || sy1 < 0 || sy1 >= SCRH) {
                continue;
            }
            int sx2 = HALFW + (((n2.x + cameraX2) * TS) / tileWidth);
            int sy2 = HALFH - (((n2.y + cameraY2) * TS) / tileHeight);
            if (sx2 < 0 || sx2 >= SCRW || sy2 < 0 || sy2 >= SCRH) {
                continue;
            }

            // tension scaled to 0..255
            int fK_tension;
            int tension = links[i].tension;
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
}
