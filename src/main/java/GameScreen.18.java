import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] rgbBuffer;
    private static int chunkOffset;
    private static int imageWidth;
    private static int imageHeight;
    private static boolean hasAlpha;
    private static byte[] trnsTag = "tRNS".getBytes();
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] chunkBuffer = new byte[4096];
    private static byte[] compressedData = new byte[323774];
    private static int compressedLength;
    private static byte[] inflatedData = new byte[323774];
    private static int readPosition = 0;
    private static int writePosition = 0;
    private static int loadStep = 1;
    private static boolean loadFailed = false;
    private static int keyStates;
    private static int keyPressedMask;
    private static int currentTime;
    private static int tickCount;
    private static int frameDelta;
    private static boolean paused;
    private static int lastFrameTime;
    private static int frameStartTime;
    private static int gameState;
    private static byte[] stats;
    private static int soundVolume;
    private static boolean canInteract = true;
    private static boolean[] keyFlags = new boolean[20];
    private static Graphics graphics;
    private static DataInputStream dataInput;
    private static boolean soundEnabled;
    private static int[] scoreTable = new int[5];
    private static int menuIndex;
    private static int menuTop;
    private static int menuCount;
    private static int menuScroll;
    private static int menuTimer;
    private static int[] levelProgress = new int[8];
    private static int fadeLevel;
    private static int rangeCursor;
    private static int rangeStart;
    private static int rangeEnd;
    private static boolean cleanupDone;
    private static int simClock;
    private static int score;
    private static int worldIndex;
    private static int stageIndex;
    private static int levelIndex;
    private static int levelStartTime;
    private static int prevChoice;
    private static int lastChoice;
    private static int messageLines;
    private static int messageTitleId;
    private static int messageTextId;
    private static int messageCursor;
    private static boolean messageConfirmed;
    private static int messageSource;
    private static boolean[] unlockedFlags;
    private static boolean pauseActive;
    private static int pauseStartTime;
    private static int hoverItem;
    private static int selectedItem;
    private static boolean optionAEnabled;
    private static boolean optionBEnabled;
    private static Emitter[] emitters;
    private static LevelRecord[] levelRecords;
    private static int collectibleCount;
    private static Collectible[] collectibles;
    private static int gridWidth;
    private static int gridHeight;
    private static int zoomX;
    private static int zoomY;
    private static int tweenStep;
    private static int cameraX;
    private static int cameraY;
    private static int simStep;
    private static int[] pathPoints;
    private static int pathPointCount;
    private static int pathStep;
    private static int pathProgress;
    private static int pathStartTime;
    private static int waypointAX;
    private static int waypointAY;
    private static int waypointBX;
    private static int waypointBY;
    private static int waypointCX;
    private static int waypointCY;
    private static int resultState;
    private static int stateValue;
    private static int state;
    private static int previousState;
    private static int stateEnterTick;
    private static int stateEnterValue;
    private static boolean collapsed;
    private static boolean inputReady;
    private static boolean simRunning;
    private static int cursorX;
    private static int cursorY;
    private static int selectedNodeA;
    private static int selectedNodeB;
    private static int savedCameraX;
    private static int savedCameraY;
    private static int markTimeA;
    private static int markTimeB;
    private static byte activeLinkCount;
    private static int linkMode;
    private static int simDuration;
    private static int buildTimer;
    private static int simStartTime;
    private static int budgetUsed;
    private static boolean dialogActive;
    private static int dialogType;
    private static NodeState[] nodeStates;
    private static LinkState[] linkStates;
    private static int scrollTimer;
    private static Node[] nodes;
    private static Link[] links;
    private static short[] neighbourTable;
    private static boolean settled;
    private static int startNode;
    private static int goalNode;
    private static int nodeCount;
    private static int linkCount;
    private static int budgetTotal;
    private static boolean firstStep;
    private static int[] slotTimers;
    private static int[] trailBuffer;
    private static Slot[] slots;
    private static int simEvents;
    private static boolean[] slotFlags;

    private static void drawLinks() {
        // Blend factor between the previous and the current node positions (fixed point, 1024 = 1.0)
        int blend = (tweenStep << 10) / 33;
        int inverse = 1024 - blend;
        for (int index = 0; index < linkCount; index++) {
            if (!links[index].broken || links[index].fadeTimer > 0) {
                Node from = nodes[links[index].nodeA];
                Node to = nodes[links[index].nodeB];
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
                int screenX1 = (worldFromX + cameraX) * 12 / zoomX + 88;
                int screenY1 = -(worldFromY + cameraY) * 12 / zoomY + 110;
                int screenX2 = (worldToX + cameraX) * 12 / zoomX + 88;
                int screenY2 = -(worldToY + cameraY) * 12 / zoomY + 110;
                if ((screenX1 >= 0 || screenX2 >= 0) && (screenY1 >= 0 || screenY2 >= 0) && (screenX1 <= 176 || screenX2 <= 176)
                        && (screenY1 <= 220 || screenY2 <= 220)) {
                    if (!links[index].broken) {
                        int tension = links[index].tension;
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
                        int angle = angleTo(dx, dy) & 0x1ff;
                        int length;
                        if ((length = distance(dx, dy)) < 1) {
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
                            int capAngle = angleTo(capDx, capDy) & 0x1ff;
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
                        graphics.setColor(shade | shade << 8 | shade << 16);
                        drawLine(screenX1, screenY1, screenX2, screenY2, 3, false);
                    }
                }
            }
        }
    }

    private static void drawNodes() {
        int sinceA = currentTime - markTimeA;
        int sinceB = currentTime - markTimeB;
        int recent = sinceA < sinceB ? sinceA : sinceB;
        int markSelection = (linkMode != 0 && linkMode != 1 || recent >= 400) && (linkMode != 2 || recent >= 400) ? 1 : 0;
        int blend = (tweenStep << 10) / 33;
        int inverse = 1024 - blend;
        graphics.setColor(8973926);
        for (int index = 0; index < nodeCount; index++) {
            if (!nodes[index].removed) {
                int posX = nodes[index].x * blend + nodes[index].prevX * inverse >> 10;
                int posY = nodes[index].y * blend + nodes[index].prevY * inverse >> 10;
                int worldX = posX + nodes[index].offsetX;
                int worldY = posY + nodes[index].offsetY;
                int screenX = (worldX + cameraX) * 12 / zoomX + 88;
                int screenY = -(worldY + cameraY) * 12 / zoomY + 110;
                if (screenX >= -4 && screenX <= 179 && screenY >= -4 && screenY <= 224 && (nodes[index].flags & 4) == 0) {
                    int sprite;
                    if ((sprite = (nodes[index].flags & 1) != 0 ? 934 : 928) == 928) {
                        int elapsed;
                        sprite += (500 - ((elapsed = currentTime - nodes[index].touchTime) > 500 ? 500 : elapsed)) * 3 / 500;
                    }
                    if ((nodes[index].flags & 0x80) != 0 && (nodes[index].flags & 1) == 0) {
                        sprite += 3;
                    }
                    if (markSelection != 0) {
                        if (linkMode == 2 && (index == selectedNodeA || index == selectedNodeB) && (nodes[index].flags & 1) == 0) {
                            sprite = 935;
                        } else if ((linkMode == 1 || linkMode == 0) && (index == selectedNodeA || index == selectedNodeB) && (nodes[index].flags & 1) == 0) {
                            sprite = 936;
                        }
                    }
                    drawSprite(sprite, screenX, screenY, 3, 0);
                }
            }
        }
    }

    private static void drawSelection() {
        int screenX = (cursorX + cameraX) * 12 / zoomX + 88;
        int screenY = -(cursorY + cameraY) * 12 / zoomY + 110;
        if (linkMode != 3) {
            if (linkMode == 0) {
                int unusedX = 0;
                int unusedY = 0;
                if (selectedNodeA >= 0) {
                    graphics.setColor(46335);
                    drawLine(screenX, screenY, (nodes[selectedNodeA].x + cameraX) * 12 / zoomX + 88, -(nodes[selectedNodeA].y + cameraY) * 12 / zoomY + 110, 2, true);
                }
                if (selectedNodeB >= 0) {
                    graphics.setColor(46335);
                    drawLine(screenX, screenY, (nodes[selectedNodeB].x + cameraX) * 12 / zoomX + 88, -(nodes[selectedNodeB].y + cameraY) * 12 / zoomY + 110, 2, true);
                }
                return;
            }
            if (linkMode == 1) {
                graphics.setColor(46335);
            } else {
                graphics.setColor(16711936);
            }
            if (selectedNodeA >= 0 && selectedNodeB >= 0) {
                drawLine((nodes[selectedNodeA].x + cameraX) * 12 / zoomX + 88, -(nodes[selectedNodeA].y + cameraY) * 12 / zoomY + 110,
                        (nodes[selectedNodeB].x + cameraX) * 12 / zoomX + 88, -(nodes[selectedNodeB].y + cameraY) * 12 / zoomY + 110, 2, true);
            }
        }
    }

    private static void openDialog(int type) {
        canInteract = false;
        dialogActive = true;
        dialogType = type;
        if (type == 10) {
            int source = type;
            messageLines = 3;
            messageTitleId = -1;
            messageTextId = -1;
            int finished = countFinishedSlots();
            int waiting = 0;
            for (int slot = 0; slot < 5; slot++) {
                if (slots[slot].state == 4) {
                    waiting++;
                }
            }
            int waitingCount = waiting;
            // Choose the message texts from the slot results
            if (finished == 5) {
                messageTitleId = 95;
                messageTextId = 96;
            } else if (finished > 1 && waitingCount < 4) {
                messageTitleId = 89;
                messageTextId = 90;
            } else if (waitingCount == 4) {
                messageTitleId = 91;
                messageTextId = 92;
            } else if (finished <= 1) {
                messageTitleId = 93;
                messageTextId = 94;
            }
            closeMenus();
            prepareMessage();
            resetInput();
            messageSource = source;
            messageConfirmed = false;
            messageCursor = -1;
            setMessageCursor(4);
            return;
        }
        if (type == 14) {
            pauseStartTime = currentTime;
            pauseActive = true;
            return;
        }
        if (type == 8 || type == 9) {
            selectedItem = -1;
            selectItem(0);
            tweenStep = 0;
            unlockedFlags = new boolean[5];
            for (int index = 0; index < 5; index++) {
                unlockedFlags[index] = false;
            }
            LevelRecord record;
            optionAEnabled = (record = levelRecords[worldIndex * 3 * 3 + stageIndex * 3 + levelIndex]).optionA != 0;
            optionBEnabled = record.optionB != 0;
            hoverItem = -1;
            lastChoice = -1;
            prevChoice = -1;
            levelStartTime = currentTime;
        }
    }

    private static void setState(int newState) {
        if (state == 6) {
            return;
        }
        if (state != newState) {
            resetStateTimers();
        }
        if (newState == 8 && state != 8) {
            centerCamera(nodes[startNode].x, nodes[startNode].y);
            scrollTimer = 0;
        }
        if (state == 4 || state == 3) {
            stopEffect(0, true);
        }
        if ((state == 4 || state == 3) && newState == 0) {
            for (int offset = 0; offset < budgetTotal - budgetUsed; offset += 2) {
                spawnParticle(17, particleColumn(offset), 20, 100, 1, 1100 + interpolate(450, 0, budgetTotal - offset, budgetTotal, 0));
            }
        }
        if ((state == 8 || state == 4 || state == 3) && newState == 0) {
            triggerEffect(7);
            playSound(23, 100, false, 128);
        }
        if (newState == 5 && state != 5) {
            stopMusic();
            playSound(15, 1500, false, 131);
        }
        if (newState == 6 && state != 6) {
            stopMusic();
            playSoundNow(18, 131, 1);
        }
        if (newState == 2 && state != 2) {
            for (int index = 0; index < 500; index++) {
                trailBuffer[index] = -1;
            }
            for (int index = 0; index < 5; index++) {
                slotTimers[index] = 0;
            }
            for (int index = 0; index < 5; index++) {
                slotFlags[index] = false;
            }
            simStartTime = currentTime;
            simEvents = 0;
            simDuration = 2000 - difficultyBonus() - 1250;
            simStep = 0;
            tweenStep = 0;
            for (int index = 0; index < 5; index++) {
                emitters[index].target = -1;
                emitters[index].amount = 0;
                emitters[index].lastTime = currentTime;
            }
        }
        if (newState == 1 || newState == 2) {
            if (!simRunning) {
                stats[9]++;
                saveStats();
                simClock = currentTime;
                rangeStart = 180224;
                rangeEnd = 180235;
                rangeCursor = rangeStart;
                cleanupDone = false;
                simRunning = true;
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
                for (int index = 0; index < linkCount; index++) {
                    Link link = links[index];
                    links[index].tension = 0;
                    link.strain = 0;
                }
                tweenStep = 0;
                simStep = 0;
                settled = false;
                firstStep = true;
                prepareSimulation();
                resetCollectibles();
                checkStructure();
                collapsed = false;
                nodeStates = new NodeState[nodeCount];
                linkStates = new LinkState[linkCount];
                for (int index = 0; index < nodeCount; index++) {
                    nodeStates[index] = new NodeState();
                }
                for (int index = 0; index < linkCount; index++) {
                    linkStates[index] = new LinkState();
                }
                activeLinkCount = 0;
                for (int index = 0; index < linkCount; index++) {
                    if (!links[index].broken) {
                        activeLinkCount++;
                    }
                }
                buildSimulation(nodeStates, linkStates);
                // Sort each node's 15 neighbour entries in descending order (insertion sort)
                int base = 0;
                for (int node = 0; node < nodeCount; node++) {
                    for (int entry = 1; entry < 15; entry++) {
                        short value = neighbourTable[base + entry];
                        int pos;
                        for (pos = entry - 1; pos >= 0 && neighbourTable[base + pos] < value; pos--) {
                            neighbourTable[base + pos + 1] = neighbourTable[base + pos];
                        }
                        neighbourTable[base + pos + 1] = value;
                    }
                    base += 15;
                }
                firstStep = true;
                settled = false;
            }
            inputReady = false;
        }
        if (newState == 3 && state != 3) {
            beginCameraPan();
        }
        if (newState != 4 && state == 4) {
            playSoundNow(54, 128, 1);
        }
        if (newState == 4 && state != 4) {
            pathStep = 0;
            pathProgress = 0;
            pathStartTime = currentTime;
            pathPointCount = 2;
            int cursor = 0;
            pathPoints[0] = 0;
            int[] points = pathPoints;
            cursor++;
            points[0] = nodes[startNode].x;
            int[] pointsY = pathPoints;
            cursor++;
            pointsY[1] = nodes[startNode].y;
            if (waypointAX != -1 && waypointAY != -1) {
                int[] waypointX = pathPoints;
                cursor++;
                waypointX[2] = waypointAX;
                int[] waypointY = pathPoints;
                cursor++;
                waypointY[3] = waypointAY;
                pathPointCount++;
            }
            if (waypointBX != -1 && waypointBY != -1) {
                pathPoints[cursor++] = waypointBX;
                pathPoints[cursor++] = waypointBY;
                pathPointCount++;
            }
            if (waypointCX != -1 && waypointCY != -1) {
                pathPoints[cursor++] = waypointCX;
                pathPoints[cursor++] = waypointCY;
                pathPointCount++;
            }
            pathPoints[cursor++] = nodes[goalNode].x;
            pathPoints[cursor] = nodes[goalNode].y;
            int marginX = snapToGrid(88 * zoomX / 12) + zoomX;
            int marginY = snapToGrid(-110 * zoomY / 12) + zoomY;
            int minX = marginX + 0;
            int maxX = zoomX * gridWidth - marginX;
            int minY = marginY + 0;
            int maxY = zoomY * gridHeight - marginY;
            // Keep every path point inside the visible level bounds
            for (int point = 0; point < pathPointCount; point++) {
                if (pathPoints[point << 1] < minX) {
                    pathPoints[point << 1] = minX;
                }
                if (pathPoints[point << 1] > maxX) {
                    pathPoints[point << 1] = maxX;
                }
                if (pathPoints[(point << 1) + 1] > maxY) {
                    pathPoints[(point << 1) + 1] = maxY;
                }
                if (pathPoints[(point << 1) + 1] < minY) {
                    pathPoints[(point << 1) + 1] = minY;
                }
            }
            beginCameraPan();
        }
        if ((newState == 1 || newState == 2) && state == 0) {
            playSound(23, 600, false, 128);
        }
        if (newState == 0 && state == 2) {
            playSoundNow(23, 128, 1);
        }
        if (newState == 1 && state != 1) {
            tweenStep = 0;
            buildTimer = 0;
        }
        if (newState == 6 && state != 6) {
            setResultsVisible(false);
            resultState = 2;
            playSoundNow(24, 130, 1);
        }
        if (newState == 0 && (state == 3 || state == 4)) {
            centerCamera(savedCameraX, savedCameraY);
        }
        if (newState == 5 && state != 5) {
            resultState = 1;
            int collected = 0;
            for (int index = 0; index < collectibleCount; index++) {
                if (collectibles[index].collected) {
                    collected++;
                }
            }
            int viewOffset = -110 * zoomY / 12 - cameraY + cameraY;
            centerCamera(nodes[goalNode].x, nodes[goalNode].y - viewOffset / 3);
            if (stageIndex == 0 && levelIndex == 0 && worldIndex == 0) {
                stats[19] = 1;
                saveStats();
            }
            if (stageIndex >= 0 && levelIndex >= 0) {
                LevelRecord record;
                (record = levelRecords[worldIndex * 3 * 3 + stageIndex * 3 + levelIndex]).completed = true;
                if (collected > record.bestCollected) {
                    record.bestCollected = collected;
                }
                if (collected >= record.requiredCollected && budgetTotal - budgetUsed > record.bestRemaining) {
                    record.bestRemaining = budgetTotal - budgetUsed;
                }
                saveLevelRecord(worldIndex, stageIndex, levelIndex, record, true);
            }
            setResultsVisible(true);
            stopMusic();
            playSoundNow(26, 130, 1);
        }
        if (newState == 0 && state != 0 || newState == 4 && state != 3) {
            if (simRunning) {
                simRunning = false;
                if (!cleanupDone) {
                    simClock = currentTime;
                    reloadImages(1835);
                    restoreLevel();
                    rebuildNodes();
                    redraw();
                    cleanupDone = true;
                }
                releaseSimulation(nodeStates, linkStates, nodeStates.length, linkStates.length);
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
                clearSimulationCache();
            }
            for (int index = 0; index < collectibleCount; index++) {
                collectibles[index].x = collectibles[index].startX;
                collectibles[index].y = collectibles[index].startY;
                collectibles[index].active = false;
                collectibles[index].collected = false;
                collectibles[index].holder = -1;
                setCollectibleVisible(index, false);
            }
        }
        if (state == 2 && newState == 0) {
            showSimulationResult();
        }
        if (newState == 0) {
            inputReady = true;
        }
        if (newState == 0 || newState == 3 || newState == 4) {
            setHintState(0);
        }
        stateEnterTick = tickCount;
        stateEnterValue = stateValue;
        previousState = state;
        state = newState;
    }

    private static int particleColumn(int offset) {
        return 39 + (offset << 1) + 1;
    }
}
