import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] rgbData;
    private static int chunkOffset;
    private static int chunkLength;
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] readBuffer = new byte[4096];
    private static byte[] imageBuffer = new byte[323774];
    private static boolean chunkPending;
    private static int imageWidth;
    private static int imageHeight;
    private static byte[] backBuffer2 = new byte[323774];
    private static int frameCounter2 = 0;
    private static int cursorY3 = 0;
    private static int hitZ = 0;
    private static int stepSize = 1;
    private static int loadStep;
    private static Font smallFont2 = Font.getFont(0, 0, 8);
    private static int fontStyle;
    private static int lastFontKey = -1;
    private static int lastFontSize = -1;
    private static Graphics offscreen = null;
    private static int horizonY;
    private static int horizonX;
    private static int currentTime;
    private static int frameDelta;
    private static boolean redrawPending;
    private static int frameCount;
    private static byte[] saveData;
    private static byte[] saveBackup;
    private static boolean soundEnabled = true;
    private static String[] strings = new String[205];
    private static int[] keyStates = new int[20];
    private static boolean keyPressed;
    private static Graphics graphics2;
    private static boolean keyRepeat = false;
    private static int[] layerOffsets = new int[5];
    private static int viewLeft;
    private static int viewTop;
    private static int viewRight;
    private static int viewBottom;
    private static int viewWidth;
    private static int viewHeight;
    private static int textScale;
    private static int scrollX;
    private static int scrollY;
    private static int scrollSpeed;
    private static int animFrame;
    private static int animTimer3;
    private static int panelHeight;
    private static int arrowX;
    private static int arrowY;
    private static int arrowColor;
    private static short[] sineTable;
    private static int worldX;
    private static int worldY;
    private static int worldZ;
    private static int anchorY2;
    private static int lastAction;
    private static int cameoState;
    private static boolean cursorMoved;
    private static int pageOffset;
    private static int jumpHeight;
    private static int jumpLimit;
    private static int prevTick;
    private static int prevPos;
    private static int scrollDelta;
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
    private static int dragStartTime;
    private static int lastCenter;
    private static int prevBackgroundY;
    private static int menuScroll;
    private static int transitionStep;
    private static int chillTimer;
    private static boolean leftHeld;
    private static boolean rightHeld;
    private static boolean wasMoving;
    private static boolean canScroll;
    private static int[] levelCompletion;
    private static int focusIndex;
    private static int menuMode;
    private static int modeStartTime;
    private static int baseTick;
    private static int menuMax;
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
    private static boolean prevPointer;
    private static int solvedCount;
    private static int closeCount;
    private static int selX;
    private static int selY;
    private static boolean hadSolvedCard;
    private static boolean hasBonus;
    private static boolean hasLeftHint;
    private static int boardState;
    private static int stateTick;
    private static int turnTick;
    private static boolean showUnlock;
    private static boolean showUnlockAgain;
    private static int trayScrollY;
    private static boolean busyFlag;
    private static Level[] levels;
    private static int actionTimer;

    private static void drawCardGrid(int baseX, int stage, int wave, int baseY, int spacing, int spriteOffset) {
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

                if (cell.unlocked) {
                    sprite = 80;
                    if (cell.score >= cell.targetScore) {
                        sprite = 79;
                    }

                    if (saveData[10] != 0 && cell.bonusScore >= cell.bonusTarget) {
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
        worldX = lastMenuIndex < 0 ? lastMenuIndex - (lastMenuIndex / 5 - 1) * 5 : lastMenuIndex % 5;
        levelCompletion = null;
    }

    private static int getSwayX(int step) {
        int angle;
        int index = (angle = (-step << 9) / 5) + 256 + easeOutLerp(prevBackgroundY, backgroundY, menuScroll, menuMax, 0) & 511;
        return 88 + 175 * sineTable[index] / 100 * 88 / (sineTable[index + 128 & 511] + 32768);
    }

    private static int getDelayFrames(int step) {
        int angle;
        int index = (angle = (-step << 9) / 5) + 256 + easeOutLerp(prevBackgroundY, backgroundY, menuScroll, menuMax, 0) & 511;
        return 6 + 94617600 / (50 * (sineTable[index + 128 & 511] + 32768 - 2048));
    }

    private static int getDefaultDelay() {
        return 6 + 94617600 / (50 * (sineTable[384] + 32768 - 2048));
    }

    private static void updateBarSprings(int offset) {
        int angle = 256 + easeOutLerp(prevBackgroundY, backgroundY, menuScroll, menuMax, 0);
        int elapsed = currentTime - baseTick;
        baseY = easeLerp(prevHorizon, -475, elapsed, 1000, 0);
        baseX = easeLerp(prevCameraX, 0, elapsed, 1000, 0);
        baseZ = easeLerp(prevCameraY, 0, elapsed, 1000, 0);
        cornerY = easeLerp(prevTopE, 70, elapsed, 1000, 0);
        int clampedWidth = clampWidth(175, 77);
        cornerX = easeLerp(prevTiltScale, clampedWidth, elapsed, 1000, 0);
        drawFloatingItems(offset, true, angle);
    }

    private static void drawSlider(int offset) {
        int sway = 24 + (4 * sineTable[600 * currentTime >> 10 & 511] >> 14);
        if (!canScroll) {
            drawSprite(1, sway - offset, 120, 3, 0);
        } else {
            if (chillTimer <= 0) {
                return;
            }

            if (backgroundY < prevBackgroundY) {
                drawSprite(1, sway - offset, 120, 3, 0);
                return;
            }
        }

        drawSprite(2, 176 - sway + offset, 120, 3, 0);
    }

    private static void updateScene() {
        if (menuMode == 2 && currentTime - modeStartTime > 1250) {
            setMenuMode(0);
        }

        if (menuMode == 1) {
            selectStageIfChanged(focusIndex);
            if (currentTime - modeStartTime > 1000) {
                setMenuMode(2);
            }
        }

        if (menuMode == 6) {
            int modeAge;
            if ((modeAge = currentTime - modeStartTime) < 1500) {
                pageOffset = lerp(0, 1024, modeAge, 1500);
            } else {
                pageOffset = lerp(1024, 0, modeAge - 3500, 1500);
            }

            if (modeAge > 5000) {
                setMenuMode(0);
            }
        } else {
            pageOffset = 0;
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
        if ((backgroundY = (lastMenuIndex << 9) / 5) < 0 && (backgroundY & 511) != 0) {
            --backgroundY;
        }

        menuScroll += frameDelta;
        int center;
        scrollDelta = (center = easeOutLerp(prevBackgroundY, backgroundY, menuScroll, menuMax, 0)) - prevPos;
        lastCenter = center;
        canScroll = menuScroll < menuMax;
        chillTimer -= frameDelta;
        if (leftHeld && !canScroll) {
            if (!wasMoving) {
                chillTimer = 100;
            }

            selectStageIfChanged(lastMenuIndex - 1);
        }

        if (rightHeld && !canScroll) {
            if (!wasMoving) {
                chillTimer = 100;
            }

            selectStageIfChanged(lastMenuIndex + 1);
        }

        canScroll = canScroll || leftHeld || rightHeld;
        int elapsed = currentTime - baseTick;
        jumpHeight = easeLerp(jumpLimit, 0, elapsed, 1000, 0);
        updateBarSprings(2);
        int slot3 = 3;
        updateObjects(slot3, frameDelta);
        int slot2 = 2;
        updateObjects(slot2, frameDelta);
        updateBarSprings(1);
        updateBarSprings(0);
        drawParticles();
        int slot1 = 1;
        updateObjects(slot1, frameDelta);
        int slot0 = 0;
        updateObjects(slot0, frameDelta);
        if (menuMode == 6 && currentTime - dragStartTime > 300) {
            dragStartTime = currentTime;
            vibrate(300);
        }

        if (menuMode == 0) {
            drawSlider(easeLerp(60, 0, elapsed, 500, 0));
        }

        int scaled = center * 5 << 1;
        int stageMod;
        if ((stageMod = lastMenuIndex) < 0) {
            stageMod -= (-1 + stageMod / 5) * 5;
        }

        int stageSlot = stageMod % 5;
        if (scaled < 0) {
            scaled -= (scaled / 5120 - 1) * 5120;
        }

        int labelIndex = stageSlot % 5120;
        if (menuMode == 0) {
            graphics2.setColor(0);
            int phase = scaled & 1023;
            int swipe;
            int shift = (swipe = currentTime - transitionStep << 2) > 500 ? swipe - 500 : 0;
            if (prevBackgroundY < backgroundY) {
                shift = -shift;
            }

            if (menuScroll >= menuMax) {
                drawMessageBox(0, labelIndex, shift);
                int cameoAge = currentTime - anchorY2;
                graphics2.setColor(0);
                if (cameoState == 0) {
                    drawTextAligned(3, 88, 220 + getFontHeight(3), 88, 158, strings[labelIndex + 74], cameoAge << 1, 33);
                } else if (cameoState == 13) {
                    int textY = easeLerp(158, -19, 600 - cameoAge, 600, 0);
                    drawText(3, strings[labelIndex + 74], 88, textY, 33);
                } else {
                    drawText(3, strings[labelIndex + 74], 88, 158, 33);
                }
            } else {
                int leftRaw;
                int rightRaw = (leftRaw = scaled >> 10) + 1;
                int leftWrapped = leftRaw < 0 ? leftRaw - (leftRaw / 5 - 1) * 5 : leftRaw;
                int rightWrapped = rightRaw < 0 ? rightRaw - (rightRaw / 5 - 1) * 5 : rightRaw;
                int leftSlot = leftWrapped % 5;
                int rightSlot = rightWrapped % 5;
                int leftX;
                drawMessageBox(leftX = 0 - (phase * 4 * 176 >> 12), leftSlot, shift);
                drawText(3, strings[leftSlot + 74], leftX + 88, 158, 33);
                int rightX;
                drawMessageBox(rightX = 0 - (phase * 4 * 176 >> 12) + 176, rightSlot, shift);
                drawText(3, strings[rightSlot + 74], rightX + 88, 158, 33);
            }
        }

        drawStatusOverlay();
        graphics2.setColor(2058111);
        drawSoftLabels(5, 6);
        wasMoving = leftHeld || rightHeld;
        drawCursorOverlay();
        prevPos = center;
    }

    private static void setTargetStage(int stage) {
        if (stage != lastMenuIndex) {
            prevBackgroundY = easeLerp(prevBackgroundY, backgroundY, menuScroll, menuMax, 0);
            backgroundY = (stage << 9) / 5;
            menuScroll = 0;
            lastMenuIndex = stage;
            transitionStep = currentTime;
        }
    }

    private static void selectStageIfChanged(int index) {
        if (index != lastMenuIndex) {
            setTargetStage(index);
        }
    }

    private static void setState2(int state) {
        if (state != boardState) {
            if (state == 0) {
                drawPanel2();
                int hintShown = 0;
                int solved;
                if (saveData[10] == 0) {
                    solved = 0;
                } else {
                    int count = 0;

                    for(int idx = 0; idx < 45; ++idx) {
                        if (levels[idx].bonusScore >= levels[idx].bonusTarget) {
                            ++count;
                        }
                    }

                    solved = count;
                }

                if (solved >= 45 && saveData[23] == 0) {
                    saveData[23] = 1;
                    loadOptions();
                    showMessage(strings[66]);
                } else if (countSolved() >= 45 && (saveData[10] == 0 || saveData[22] == 0)) {
                    saveData[22] = 1;
                    saveData[10] = 1;
                    loadOptions();

                    for(int idx = 0; idx < 45; ++idx) {
                        if (levels[idx].bonusScore >= levels[idx].bonusTarget) {
                            levels[idx].bonusMark = 2;
                        }
                    }

                    showNotice(strings[65], 512);
                    showUnlock = true;
                    if (saveData[21] == 0) {
                        showUnlockAgain = true;
                        saveData[21] = 1;
                        loadOptions();
                    }
                } else if (countMastered() >= 45 && saveData[21] == 0) {
                    saveData[21] = 1;
                    loadOptions();
                    showNotice(strings[64], 512);
                }

                if (hasBonus) {
                    if (saveData[18] == 0 && countMastered() == 36) {
                        saveData[18] = 1;
                        loadOptions();
                        showNotice(strings[39], (gridY << 10) / 220);
                        hintShown = 1;
                    } else if (worldX < 4 && solvedCount == 9 && closeCount >= 3 && closeCount < 9 && !hadSolvedCard) {
                        showNotice(strings[40], (gridY << 10) / 220);
                        addEffect(50, 50, false, 130);
                    }
                }

                if (hasLeftHint) {
                    if (saveData[12] == 0) {
                        saveData[12] = 1;
                        loadOptions();
                        showNotice(strings[81], (gridY << 10) / 220);
                    }

                    if (worldX < 3 && closeCount == 3 && hintShown == 0) {
                        showNotice(replacePlaceholder(strings[37], strings[75 + worldX], 1), (gridY << 10) / 220);
                    }

                    if (closeCount == 9 && countSolved() < 45) {
                        showNotice(strings[41], (gridY << 10) / 220);
                    }
                }

                if ((hasLeftHint || hasBonus) && !hadSolvedCard && worldX < 3 && solvedCount == 9 && closeCount < 3) {
                    showNotice(strings[38], (gridY << 10) / 220);
                }

                moveTick = currentTime;
            }

            if (state == 3) {
                hintTick = currentTime;
            }

            boardState = state;
            stateTick = currentTime;
            if (state == 2) {
                drawWorldSprite(hasLeftHint ? 14 : 2, getCellX(selX), getCellY(selY));

                if (hasLeftHint) {
                    addEffect(43, 1, false, 130);
                } else {
                    addEffect(42, 1, false, 130);
                }
            }
        }

        prevPointer = busyFlag;
    }

    private static void enterStage() {
        actionTimer = 0;
        initActors();
        showUnlock = false;
        showUnlockAgain = false;

        if (lastAction == 12 && saveData[24] - 1 == worldX) {
            int idx;
            worldY = (idx = saveData[25] - 1) / 3;
            worldZ = idx % 3;
        }

        if (worldY < 0) {
            worldY = 0;
        }

        if (worldZ < 0) {
            worldZ = 0;
        }

        cursorCol = worldZ;
        cursorRow = worldY;
        curX = getCellX(cursorCol);
        curY = getCellX(cursorRow);
        animTick = 200;
        gridX = 88;
        gridY = 143;
        solvedCount = 0;
        closeCount = 0;
        hadSolvedCard = false;
        hasBonus = false;
        hasLeftHint = false;
        scrollDelta = 0;
        boardState = -1;
        int cell = 0;

        for(int row = 0; row < 3; ++row) {
            for(int col = 0; col < 3; ++col) {
                int index = worldX * 3 * 3 + cell;
                if (levels[index].unlocked) {
                    ++solvedCount;
                    boolean hint = saveData[10] == 0 && levels[index].score >= levels[index].targetScore;
                    boolean done = saveData[10] == 1 && levels[index].bonusScore >= levels[index].bonusTarget;
                    if (hint) {
                        ++closeCount;
                    }

                    // Reveal cards whose new state has not been shown yet
                    if (levels[index].unlockMark != 2 || levels[index].completeMark != 2 && hint || levels[index].bonusMark != 2 && done) {
                        selX = col;
                        selY = row;
                        setState2(1);
                        hasBonus = true;
                        if (hint && !done) {
                            levels[index].completeMark = 2;
                            if (levels[index].unlockMark == 2) {
                                hadSolvedCard = true;
                            }

                            hasLeftHint = true;
                        } else if (done) {
                            levels[index].bonusMark = 2;
                            hadSolvedCard = true;
                            hasLeftHint = true;
                        }

                        levels[index].unlockMark = 2;
                        saveMission(worldX, row, col, levels[index], true);
                    }
                }

                ++cell;
            }
        }

        if (boardState == -1) {
            setState2(3);
        }

        prevCameraX = baseX;
        prevHorizon = baseY;
        prevCameraY = baseZ;
        prevTiltScale = cornerX;
        prevTopE = cornerY;
        prevTop = cornerZ;
        prevTick = currentTime;
        jumpLimit = jumpHeight;
        stateTick = currentTime;
        turnTick = currentTime;
        triggerSound(36, 128, 1);
        drawFrame2();
    }

    private static void leaveStage() {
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
            drawPanel2();
            cursorMoved = true;
        }
    }

    private static void drawCardStates(boolean show, int selected) {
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

                    if (levels[worldX * 3 * 3 + row * 3 + col].unlocked && (hadSolvedCard || boardState != 1 || col != selX || row != selY)) {
                        int x = cellX + 16;
                        int y = cellY + 16;
                        int shake = 0;
                        if (boardState == 2 && col == selX && row == selY) {
                            shake = -(currentTime - stateTick < 500 ? (500 - (currentTime - stateTick)) * abs(sineTable[300 * (currentTime - stateTick) >> 8 & 511]) : 0) >> 17;
                        }

                        if (saveData[10] != 0 && levels[worldX * 3 * 3 + row * 3 + col].bonusScore >= levels[worldX * 3 * 3 + row * 3 + col].bonusTarget) {
                            drawSprite(76, x, y + shake + bob, 3, 0);
                            if (boardState == 0 || boardState == 3 || boardState == 2 || col != selX || row != selY) {
                                drawSprite(109, x, y + shake + bob + 14, 3, 0);
                            }
                        } else if (levels[worldX * 3 * 3 + row * 3 + col].score >= levels[worldX * 3 * 3 + row * 3 + col].targetScore && (!hadSolvedCard || boardState != 1 || col != selX || row != selY)) {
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

    private static void drawPanel2() {
        int cellY = gridY - 51;
        int labelIndex = 106 + (worldX * 9 + cursorRow * 3 + cursorCol << 1);
        int offsetY = getFontHeight(4) << 1;
        drawLabel(4, strings[labelIndex], 6, cellY - offsetY, 165, offsetY, 0, 1, 12, true);
        trayScrollY = animTimer3;
    }

    private static void drawFrame() {
        int elapsed = currentTime - turnTick;
        Level cell = levels[worldX * 3 * 3 + cursorRow * 3 + cursorCol];

        for(actionTimer += frameDelta; actionTimer >= 33; actionTimer -= 33) {
            updateParticles();
        }

        if (showUnlockAgain && !busyFlag) {
            showNotice(strings[64], 512);
            showUnlockAgain = false;
        }

        if (!showUnlockAgain && showUnlock && !busyFlag) {
            showNotice(strings[45], 512);
            showUnlock = false;
        }

        animTick += frameDelta;
        drawLandscape(-48, elapsed);
        baseY = easeLerp(prevHorizon, -713, elapsed, 1000, 0);
        cornerY = easeLerp(prevTopE, 42, elapsed, 1000, 0);
        baseZ = easeLerp(prevCameraY, -4096, elapsed, 1000, 0);
        cornerX = easeLerp(prevTiltScale, 525, elapsed, 1000, 0);
        jumpHeight = easeLerp(jumpLimit, -1536, elapsed, 1000, 0);

        int angle = 256 + backgroundY;
        int slot3 = 3;
        updateObjects(slot3, frameDelta);
        int slot2 = 2;
        updateObjects(slot2, frameDelta);
        drawFloatingItems(2, false, angle);
        drawFloatingItems(1, false, angle);
        drawFloatingItems(0, false, angle);
        int slot1 = 1;
        updateObjects(slot1, frameDelta);
        int slot0 = 0;
        updateObjects(slot0, frameDelta);

        int sinceCameo = currentTime - anchorY2;
        if (cameoState == 12 && elapsed < 600) {
            int titleY = easeLerp(153, -19, elapsed, 600, 0);
            drawText(3, strings[74 + worldX], 88, titleY, 33);
        }

        int cameoFlag = cameoState == 12 && sinceCameo < 350 ? 1 : 0;
        if (!busyFlag && prevPointer) {
            drawPanel2();
        }

        prevPointer = busyFlag;
        if (cameoFlag != 0) {
            drawHorizon(sinceCameo);
        } else {
            drawCardStates(true, cursorRow * 3 + cursorCol);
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
            drawCardStates(false, cursorRow * 3 + cursorCol);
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

        if (!busyFlag && cameoFlag == 0 && boardState == 0) {
            int sinceMove = currentTime - moveTick;
            int trayY;
            if ((trayY = trayScrollY) > 27) {
                if (trayY + panelHeight > gridY - 51) {
                    trayY = gridY - 51 - panelHeight;
                }

                int sway = sinceMove < 400 ? (400 - sinceMove) * sineTable[sinceMove * 512 >> 8 & 511] : 0;
                panView(animFrame, trayY - (sway >> 19));
                paintText(arrowColor, arrowX, arrowY, textScale >> 10);
            }
        }

        if (!cell.visible) {
            graphics2.setColor(0);
        }

        if (boardState == 1 && currentTime - stateTick > 500) {
            setState2(2);
        }

        if (boardState == 3 && currentTime - stateTick > 400) {
            setState2(0);
        }

        if (boardState == 2 && currentTime - stateTick > 550) {
            setState2(3);
        }

        if (cameoState == 12 && sinceCameo < 500) {
            drawSlider(easeLerp(0, 60, sinceCameo, 500, 0));
        }

        drawParticles();
        drawStatusOverlay();
        drawCursorOverlay();
        drawSoftLabels(5, 6);
    }
}
