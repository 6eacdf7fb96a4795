import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] pixels;
    private static int frameCounter;
    private static int cameraMode;
    private static boolean paused;
    private static byte[] iendChunk = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] readBuffer = new byte[4096];
    private static byte[] imageBuffer = new byte[323774];
    private static int fontHeight;
    private static int seed;
    private static Image[] images = new Image[1886];
    private static int frameCounter2 = 0;
    private static VolumeControl volumeControl;
    private static Font smallFont = Font.getFont(64, 1, 8);
    private static int clipY;
    private static int clipH;
    private static int coinCount2;
    private static int currentTime;
    private static int elapsedTime;
    private static int frameDelta;
    private static int idleTicks;
    private static int stepCounter;
    private static int startTime;
    private static byte[] saveData;
    private static int[] intTable;
    private static boolean firstRun = true;
    private static String[] strings = new String[205];
    private static Graphics graphics;
    private static boolean inMenu;
    private static boolean dirty;
    private static boolean needsRepaint;
    private static int[] bonusTable = new int[5];
    private static int pendingIndex;
    private static int gridTop;
    private static int pendingY;
    private static int drawSlots;
    private static int dragY;
    private static int dragZ;
    private static int dragW;
    private static int animTimer;
    private static int cardHeight;
    private static short[] shortBuffer = new short[80];
    private static int keyCode;
    private static int pageCount;
    private static int menuOpen;
    private static int cardWidth;
    private static int numItems;
    private static int listY;
    private static int listY2;
    private static int listMinY;
    private static int listEndY;
    private static int selectedItem;
    private static int viewWidth;
    private static int columnCount;
    private static int animFrame;
    private static int animationStep;
    private static int panelHeight;
    private static int arrowX;
    private static int arrowY;
    private static int arrowColor;
    private static int pageIndex;
    private static int animStep;
    private static int cityMax;
    private static int introTimer;
    private static boolean hasSavedGame;
    private static int worldX;
    private static int worldY;
    private static int worldZ;
    private static int cameoState;
    private static boolean dirty2;
    private static boolean busyFlag;
    private static ColorTable[] slots;
    private static int mapOffsetX;
    private static int mapOffsetY;
    private static int mapCursor;
    private static int viewMode;
    private static int mapCount;
    private static Enemy[] entries;
    private static int[] cellList;
    private static int gridCols;
    private static int gridRows;
    private static int tileWidth;
    private static int tileHeight;
    private static int[] tileIndexes;
    private static int[] tileTypes;
    private static int actionTimer;
    private static int cameraX2;
    private static int cameraY2;
    private static int cameraDragX;
    private static int cameraDragY;
    private static int savedCameraX;
    private static int savedCameraY;
    private static int anchorX3;
    private static int anchorY3;
    private static int anchorTime;
    private static boolean cameraDirty;
    private static int lastSelectedIndex;
    private static int screenTimer;
    private static int tickCount;
    private static int[] pathNodes;
    private static int pathLength;
    private static int pathIndex;
    private static int pathStep;
    private static int pathStartTime;
    private static int lastTouchTime;
    private static int dialogY;
    private static boolean dialogShown;
    private static int dropFrames;
    private static int actionTimer2;
    private static int phase;
    private static int lastShakeOffset;
    private static boolean messageDismissed;
    private static boolean hasMenu;
    private static boolean hasHelp;
    private static boolean hasBonus2;
    private static int stallTimer;
    private static boolean alertFlag;
    private static int aimX;
    private static int aimY;
    private static int cameraOffsetX;
    private static int cameraOffsetY;
    private static int lastTick;
    private static int lastTickB;
    private static int bonusScore;
    private static int phaseVariant;
    private static int unitsAlive;
    private static int mode2;
    private static int spawnDelay;
    private static int roundTimer;
    private static int alertStart;
    private static int cityCursor;
    private static int lastCity;
    private static int bestTime;
    private static boolean inGame;
    private static boolean fadingOut;
    private static int gameState;
    private static boolean captureFlag;
    private static EnemyData[] nodes;
    private static EdgeRecord[] cityTypes;
    private static int gridOriginX;
    private static int gridOriginY;
    private static int rewardTimer;
    private static int focusX;
    private static int focusY;
    private static int facing;
    private static Node[] nodes2;
    private static Edge[] links;
    private static boolean cacheValid;
    private static int followNode;
    private static int exitIndex;
    private static int nodeCount;
    private static int linkCount2;
    private static int cityWon;
    private static boolean isLinking;
    private static boolean[] visited;
    private static int[] edgeX;
    private static int[] edgeY;
    private static int[] edgeZ;
    private static Unit[] units;
    private static int unitCount;
    private static int armyTimer;
    private static int[] cellX;
    private static int[] cellY;
    private static boolean[] agentPlaced;

    // Keeps the camera and its drag target inside the map bounds.
    private static void clampCamera() {
        int halfW = (88 * tileWidth / 12 - cameraX2) + cameraX2;
        int halfH = (-110 * tileHeight / 12 - cameraY2) + cameraY2;
        int minX = halfW + 0;
        int maxX = gridCols * tileWidth - halfW;
        int minY = 0 - halfH;
        int maxY = gridRows * tileHeight + halfH;
        if (-cameraX2 <= minX) cameraX2 = -minX - 1;
        if (-cameraY2 <= minY) cameraY2 = -minY - 1;
        if (-cameraX2 > maxX) cameraX2 = -maxX;
        if (-cameraY2 > maxY) cameraY2 = -maxY;
        if (-cameraX2 <= minX && -cameraX2 >= maxX) cameraX2 = ((-minX - maxX) >> 1);
        if (-cameraY2 <= minY && -cameraY2 >= maxY) cameraY2 = ((-maxY - minY) >> 1);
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

    private static void startDrag(int x, int y) {
        savedCameraX = cameraX2;
        savedCameraY = cameraY2;
        anchorX3 = -x;
        anchorY3 = -y;
        anchorTime = currentTime;
        cameraDirty = true;
    }

    private static void changeLevel(int index) {
        if (lastSelectedIndex == index) {
            return;
        }
        lastSelectedIndex = index;
        switch (index) {
            case 0:
                loadResourceGroup(2);
                screenTimer = 573;
                break;
            case 1:
                loadResourceGroup(3);
                screenTimer = 644;
                break;
            case 2:
                loadResourceGroup(4);
                screenTimer = 715;
                break;
            case 3:
                loadResourceGroup(5);
                screenTimer = 786;
                break;
            case 4:
                loadResourceGroup(6);
                screenTimer = 857;
                break;
        }
    }

    private static void resetScreen() {
        lastSelectedIndex = -1;
        screenTimer = -1;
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

    private static void clearScreen() {
        pathNodes = null;
    }

    // Moves the camera along the looping path, one segment per 1024 ms.
    private static void updateWave() {
        if ((pathIndex = (pathStep = currentTime - pathStartTime) >> 10) < 0) {
            pathIndex -= pathIndex & ~0x3ff;
        }
        pathStep &= 1023;
        int prev = ((pathIndex %= pathLength) - 1 + pathLength) % pathLength;
        int cur = (pathIndex) % pathLength;
        int next = (pathIndex + 1) % pathLength;
        int after = (pathIndex + 2) % pathLength;
        int offX = cubicInterpolate(pathStep, pathNodes[prev << 1], pathNodes[cur << 1],
                pathNodes[next << 1], pathNodes[after << 1]);
        int offY = cubicInterpolate(pathStep, pathNodes[(prev << 1) + 1], pathNodes[(cur << 1) + 1],
                pathNodes[(next << 1) + 1], pathNodes[(after << 1) + 1]);
        cameraX2 = -offX;
        cameraY2 = -offY;
        cameraDragX = -offX;
        cameraDragY = -offY;
    }

    private static int getColorFor(int kind) {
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
            dialogY = 88 - (width >> 1);
            int idx = worldZ + worldY * 3;
            int slot = (worldX * 9 + idx) << 1;
            String title = strings[slot + 106];
            String body = strings[slot + 107];
            String head = new StringBuffer().append("\u00134:").append(title).toString();
            String text = new StringBuffer().append(head).append("\u00132:").toString();
            if (title.length() > 0 && body.length() > 0) {
                text = new StringBuffer().append(text).append("\n\u00191:\n").toString();
            }
            initTextView(4, new StringBuffer().append(text).append(body).toString(), dialogY, 37, width, 146, 0, 0, 12, true);
            setPage(-1, true);
            dialogShown = true;
        }
        int shown = elapsedTime - lastShakeOffset;
        boolean sliding = false;
        if (phase != 4) {
            sliding = true;
            if (shown > 1000) {
                return;
            }
            shown = 1000 - shown;
        }
        int boxW = 149;
        int measuredW = measureText(4, strings[54]) + 11 + 6;
        if (boxW > measuredW) {
            boxW = measuredW;
        }
        int boxH = panelHeight + 11;
        int drawW = boxW;
        int drawH = boxH;
        if (!sliding) {
            drawW = easeLerp(0, boxW, shown, 500, 1);
            drawH = easeLerp(0, boxH, shown, 500, 1);
        }
        int slideX = 0;
        if (sliding) {
            slideX = easeLerp(-176, 0, shown - 400, 500, 1);
        }
        setClip(88 - (drawW >> 1) + slideX, 110 - (drawH >> 1) - 10, drawW, drawH + 13);
        for (int i8 = 88 - (drawW >> 1) + slideX; i8 < 88 + (drawW >> 1) + slideX; i8 += 42) {
            for (int i9 = 110 - (drawH >> 1) - 10; i9 < 110 + (drawH >> 1) + 13; i9 += 42) {
                drawSprite(139, i8, i9, 20, 0);
            }
        }
        if (sliding) {
            panView(dialogY + slideX, animationStep);
        }
        int left = 88 - (drawW >> 1);
        int top = 110 - (drawH >> 1) - 10;
        int refTop = 110 - (boxH >> 1) - 10;
        drawH += 10;
        drawFrame(left + slideX, top, left + drawW + slideX, top + drawH + 3);
        graphics.setColor(0xFFFFFF);
        paintText(arrowColor, arrowX, arrowY, pendingY >> 10);
        setClip(0, 0, 176, 220);
        String num = new StringBuffer().append("").append(worldZ + 1 + worldY * 3).toString();
        String label = formatString(strings[79], num, 1);
        int labelY = -getFontHeight(3) - 5;
        if (sliding) {
            labelY = refTop - 14;
            shown = 1000 - shown;
        }
        drawLevelBadge(shown, left + drawW + slideX - 7 - 3 - 1, top + drawH + 3 - 7 - 3, sliding);
        if (phase != 0) {
            drawArrows(pageIndex > 0 || pendingY > 0, pageIndex < pageCount - 1);
        }
        drawTextAligned(3, 88, labelY, 88 + (slideX * 3) / 4, refTop - 9 - 4, label, shown - 300 << 1, 17);
    }

    private static void closeDialog() {
        dialogShown = false;
        dialogY = animFrame;
    }

    private static void markTouched(boolean skip) {
        lastTouchTime = currentTime;
        if (!skip) {
            addEffect(48, 1950, false, 130);
        }
    }

    private static void drawBackground() {
        images[1835] = null;
        if (nodes != null) {
            nodes = null;
            nodes = null;
        }
        if (cityTypes != null) {
            cityTypes = null;
            cityTypes = null;
        }
        edgeX = null;
        cellX = null;
        edgeZ = null;
        edgeY = null;
        cellY = null;
        for (int i12=0;i12<5;i12++){units[i12] = null;}
        units = null;
        agentPlaced = null;
        for (int i12=0;i12<5;i12++){entries[i12] = null;}
        entries = null;
        pathNodes = null;
        for (int i12=0;i12<5;i12++){slots = null;}
        slots = null;
    }

    private static int getTimeLimit() {
        if (saveData[9] > 3) {
            return 0;
        }
        return 600;
    }

    private static void drawText() {
        clearEffects();
        loadLevelAssets();
        initBoxes();
        messageDismissed = false;
        actionTimer2 = 0;
        tickCount = 0;
        actionTimer = 0;
        saveData[25] = (byte)(worldY * 3 + worldZ + 1);
        saveData[24] = (byte)(worldX + 1);
        saveData[26] = 1;
        loadOptions();
        cameoState = -1;
        captureFlag = false;
        cityCursor = 0;
        lastCity = 0;
        bestTime = -1000000;
        introTimer = 0;
        hasSavedGame = true;
        alertFlag = false;
        nodes = null;
        cityTypes = null;
        phase = -1;
        changeScreen(4);
        fadingOut = false;
        inGame = false;
        firstRun = true;
        hasMenu = false;
        hasHelp = false;
        hasBonus2 = false;
        bonusScore = 0;
        mapOffsetX = 0;
        mapOffsetY = 0;
        mapCursor = 0;
        viewMode = 3;
        setViewMode(0);
        lastTick = currentTime - 400;
        lastTickB = currentTime - 400;
        loadBuilding();
        dropFrames = 0;
        stopSoundIfCurrent(8);
        stopSoundIfCurrent(9);
        stopSoundIfCurrent(19);
        dirty2 = false;
        // Walk left and right from the exit node's column along the ground row.
        int x0 = nodes2[exitIndex].x / tileWidth;
        int y0 = nodes2[exitIndex].y / tileHeight;
        int lx = x0;
        int left = x0;
        while (lx >= 0 && y0 > 0 && tileTypes[tileIndexes[(y0 - 1) * gridCols + lx] & 0xFFFF] == 1
                && (tileTypes[tileIndexes[y0 * gridCols + lx] & 0xFFFF] == 0 || left == lx)) {
            left = lx;
            lx--;
        }
        gridOriginX = left;
        int x1 = nodes2[exitIndex].x / tileWidth;
        int y1 = nodes2[exitIndex].y / tileHeight;
        int rx = x1;
        int right = x1;
        while (rx < gridCols && y1 > 0 && tileTypes[tileIndexes[(y1 - 1) * gridCols + rx] & 0xFFFF] == 1
                && (tileTypes[tileIndexes[y1 * gridCols + rx] & 0xFFFF] == 0 || right == rx)) {
            right = rx;
            rx++;
        }
        gridOriginY = right;
        refreshCityCursor();
        lastCity = cityCursor;
        if (worldY == 0 && worldZ == 0 && worldX == 0 && saveData[19] == 0) {
            phaseVariant = 1;
        } else if (worldY == 0 && worldZ == 0 && worldX == 1 && saveData[20] == 0) {
            phaseVariant = 2;
        } else {
            phaseVariant = 0;
        }
        drawFrame2();
        triggerSound(7, 131, 1);
    }

    private static void loadLevelAssets() {
        stopSoundIfCurrent(10);
        stopSoundIfCurrent(16);
        stopSoundIfCurrent(11);
    }

    private static void drawTensionLinks() {
        int strength;
        for (int i1 = 0; i1 < linkCount2; i1++) {
            if (!links[i1].broken && (links[i1].flags & 1) == 0) {
                int e1 = links[i1].stress;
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
                    int a1 = nodes2[links[i1].nodeA].x;
                    int b1 = nodes2[links[i1].nodeA].y;
                    int a2 = nodes2[links[i1].nodeB].x;
                    int b2 = nodes2[links[i1].nodeB].y;
                    int midX = (a1 + a2) >> 1;
                    int midY = (b1 + b2) >> 1;
                    spawnEffect(0, midX, midY, false);
                }
            }
        }
    }

    private static void updateAnimation() {
        if (fadingOut) {
            if (inGame) {
                int ee1 = gameState;
                pendingIndex = ee1;
                pauseGame(false);
                drawFrame2();
            }
            setModeFlag(true);
            return;
        }
        if (phaseVariant > 0) {
            int shown = elapsedTime - lastShakeOffset;
            if (phase == 8 && shown >= 1000) {
                if (phaseVariant == 1 && !busyFlag) {
                    if (rewardTimer == 1) {
                        setMode(2);
                        showMessage(strings[54], 256);
                        focusX = nodes2[followNode].x;
                        focusY = nodes2[followNode].y + (tileHeight * 5);
                        facing = 1;
                    } else if (rewardTimer == 2) {
                        setMode(0);
                        startDrag(nodes2[exitIndex].x, nodes2[exitIndex].y + (tileHeight << 2));
                        showMessage(strings[55], 256);
                        focusX = nodes2[exitIndex].x;
                        focusY = nodes2[exitIndex].y + (tileHeight * 3);
                        facing = 1;
                    } else if (rewardTimer == 3) {
                        int a1 = links[2].nodeA;
                        int b1 = links[2].nodeB;
                        int midX = (nodes2[a1].x + nodes2[b1].x) >> 1;
                        int midY = (nodes2[a1].y + nodes2[b1].y) >> 1;
                        startDrag(midX + ((tileWidth * 44) / 12), midY);
                        focusX = midX;
                        focusY = midY + (tileHeight << 1);
                        facing = 1;
                        showMessage(strings[56], 256);
                    } else if (rewardTimer > 3) {
                        startDrag(cameraOffsetX, cameraOffsetY);
                        changeScreen(0);
                    }
                    rewardTimer++;
                } else if (phaseVariant == 2 && !busyFlag) {
                    if (rewardTimer == 1) {
                        showHint(strings[53]);
                        messageDismissed = false;
                    } else if (rewardTimer > 1) {
                        startDrag(cameraOffsetX, cameraOffsetY);
                        changeScreen(0);
                    }
                    rewardTimer++;
                }
            }
        }
        if (busyFlag) {
            actionTimer += frameDelta;
            while (actionTimer >= 33) {
                updateParticles();
                actionTimer -= 33;
            }
            return;
        }
        actionTimer2 += frameDelta;
        setModeFlag(false);
        if (phase == 0 && ((saveData[16] & 1) == 0) && cityWon - cityCursor <= 1) {
            saveData[16] |= 1;
            loadOptions();
            showHint(strings[51]);
            messageDismissed = true;
            focusX = (-66 * tileWidth / 12) - cameraX2;
            focusY = (73 * tileHeight / 12) - cameraY2;
            facing = 0;
        }
        if (phase == 2) {
            int t;
            if ((t = elapsedTime - lastShakeOffset) > getTimeLimit()) {
                setMode(1);
            }
            if (t > 1000 && saveData[15] == 0) {
                saveData[15] = 1;
                loadOptions();
                showMessage(strings[42], 640);
            }
        }
        resetCursor();
        unitsAlive = 0;
        for (int i1 = 0; i1 < linkCount2; i1++) {
            if (!links[i1].broken) {
                unitsAlive++;
            }
        }
        if (phase == 5) {
            for (int i1 = 0; i1 < 5; i1++) {
                if (elapsedTime - lastShakeOffset > (hashInt((i1 * 987) + (worldY * 2301) + (worldZ * 4001)) % 1000)) {
                    setUnitState(i1, 8);
                }
            }
        }
        actionTimer += frameDelta;
        updateBonus();
        // Fixed 33 ms simulation steps.
        while (actionTimer >= 33) {
            if (nextPositiveInt() % 20 == 0) {
                int minCol = (-88 * tileWidth / 12 - cameraX2) / tileWidth;
                int maxCol = (88 * tileWidth / 12 - cameraX2) / tileWidth;
                int maxRow = (110 * tileHeight / 12 - cameraY2) / tileHeight;
                int minRow = ((-110 * tileHeight / 12 - cameraY2) / tileHeight) - 2;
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
                        if ((tileIndexes[r * gridCols + c] & 0xFFFF) == 0x0034 && tileTypes[tileIndexes[r * gridCols + c] & 0xFFFF] == 10
                                && tileTypes[tileIndexes[(r + 1) * gridCols + c] & 0xFFFF] != 10) {
                            cellList[count++] = c;
                            cellList[count++] = r;
                        }
                    }
                }
                if (count > 0) {
                    int pick = (nextPositiveInt() % (count >> 1)) << 1;
                    int py = cellList[pick + 1] * tileHeight - (tileHeight >> 1);
                    spawnParticle(3, cellList[pick] * tileWidth + nextPositiveInt() % tileWidth, py, 50 + nextPositiveInt() % 100);
                }
            }
            if (phase == 2 || phase == 5) {
                spawnDelay += 33;
                if (unitCount < 5) {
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
                            int a1 = nodes2[followNode].x;
                            int b1 = nodes2[followNode].y;
                            spawnEffect(9, a1, b1, false);
                        }
                    }
                }
                int step = 33;
                if (isLinking) {
                    buildRoute(exitIndex, followNode, null, 0, cellY, 0);
                }
                armyTimer += step;
                for (int i2 = 0; i2 < mapCount; i2++) {
                    agentPlaced[i2] = false;
                }
                for (int i2 = 0; i2 < 5; i2++) {
                    if (units[i2].mapSlot != -1) {
                        agentPlaced[units[i2].mapSlot] = true;
                    }
                }
                for (int i2 = 0; i2 < 5; i2++) {
                    if (i2 < unitCount) {
                        updateAgent(i2, step);
                    } else if (isLinking) {
                        chooseTarget(i2);
                    }
                }
            }
            if (alertFlag && (currentTime - alertStart) > getTimeLimit()) {
                stepPhysics();
                int found = 0;
                for (int i2 = 0; i2 < nodeCount && !isLinking; i2++) {
                    if (!nodes2[i2].detached) {
                        int dxN = (nodes2[i2].x - nodes2[i2].lastX) >> 10;
                        int dyN = (nodes2[i2].y - nodes2[i2].lastY) >> 10;
                        if ((dxN < 0 ? -dxN : dxN) > 10 || (dyN < 0 ? -dyN : dyN) > 10) {
                            isLinking = true;
                            cacheValid = false;
                            found = 1;
                            break;
                        }
                    }
                }
                if (found != 0) {
                    for (int i2 = 0; i2 < nodeCount; i2++) {
                        nodes2[i2].lastX = nodes2[i2].x;
                        nodes2[i2].lastY = nodes2[i2].y;
                    }
                }
                drawTensionLinks();
                updateStructure();
            }
            if (phase != 0) {
                updateUnits();
            }
            updateParticles();
            if (phase == 1) {
                if ((roundTimer += 33) >= 500) {
                    findRoute(followNode, exitIndex);
                    changeScreen(2);
                }
            }
            if (unitCount == 5 && allAgentsIdle()) {
                if ((stallTimer += 33) > 3000) {
                    changeScreen(6);
                }
            } else {
                stallTimer = 0;
            }
            isLinking = false;
            actionTimer -= 33;
            tickCount++;
        }
        if ((hasHelp || (hasBonus2 && !hasMenu)) && phase != 6) {
            changeScreen(6);
        }
        if (hasMenu && phase == 2) {
            if (bonusScore < 0) {
                changeScreen(6);
            } else {
                changeScreen(5);
            }
        }
        updateCamera();
        if (phase == 4) {
            updateWave();
        }
        aimX = -cameraDragX;
        aimY = -cameraDragY;
        if (phase == 0) {
            updateNavigation();
            if (cityCursor + 1 >= cityWon && mode2 == 0) {
                mode2 = 3;
            }
            if (cityCursor >= cityWon && mode2 == 1) {
                mode2 = 3;
            }
        }
        if (!(phase == 0)) {
            mode2 = 3;
        }
    }

}
