import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] intTable;
    private static int colorTemp;
    private static int chunkLen;
    private static boolean chunkPending;
    private static byte[] ihdrTag = "IHDR".getBytes();
    private static byte[] chunkTypePlte = "PLTE".getBytes();
    private static byte[] trnsChunk = "tRNS".getBytes();
    private static byte[] iendChunk = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] readBuffer = new byte[4096];
    private static byte[] imageBuffer = new byte[323774];
    private static boolean imageReady;
    private static int readPos;
    private static int readLength;
    private static byte[] backBuffer2 = new byte[323774];
    private static int imageOffset = 0;
    private static int imageLength = 0;
    private static int musicState;
    private static byte[][] soundData;
    private static VolumeControl volumeControl;
    private static int timeBase;
    private static int pausedTime;
    private static int lastFrameTime;
    private static int frameStart;
    private static int currentTime;
    private static int modeTime;
    private static int frameDelta;
    private static int previousTime;
    private static byte[] saveData;
    private static String[] strings = new String[205];
    private static int[] cardCounts = new int[20];
    private static Graphics mainGraphics;
    private static boolean isDrawing;
    private static DataInputStream resourceStream;
    private static boolean inMenu;
    private static boolean inGame;
    private static int[] rowCounts = new int[5];
    private static int savedScreenId;
    private static int savedWorld;
    private static int savedZone;
    private static int savedStage;
    private static int menuIndex;
    private static int scrollOffset;
    private static int softKeyState;
    private static int menuCount;
    private static int menuTop;
    private static int lineCount;
    private static int menuSelection;
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;
    private static int boxX;
    private static int boxY;
    private static int boxTextId;
    private static int scrollLine;
    private static short[] sineTable;
    private static int worldIndex;
    private static int zoneIndex;
    private static int stageIndex;
    private static int pendingAction;
    private static boolean[] starSoundPlayed;
    private static int starsRevealTime;
    private static int resultState;
    private static int resultStateTime;
    private static boolean starsSoundMuted;
    private static boolean bonusSoundMuted;
    private static int previousPage;
    private static int currentPage;
    private static int pageChangeTime;
    private static boolean pageTextReady;
    private static boolean pageUnlocked;
    private static int pageScrollX;
    private static boolean messageVisible;
    private static int messageStartTime;
    private static SlotState[] slots;
    private static Level[] levels;
    private static int starCount;
    private static Star[] stars;
    private static int stepAccumulator;
    private static int gameMode;
    private static int modeEndTime;
    private static boolean messagePending;
    private static boolean slotsShown;
    private static int collectedTotal;
    private static int slotsToggleTime;
    private static boolean resultShown;
    private static boolean slotsHidden;
    private static int screenId;
    private static Creature[] creatures;
    private static int creatureCount;

    private static void setResultState(int newState) {
        if (newState != resultState) {
            Level level;
            int allCollected = (level = levels[worldIndex * 3 * 3 + zoneIndex * 3 + stageIndex]).collected >= level.required ? 1 : 0;
            int bonusDone = collectedTotal >= level.required && saveData[10] != 0 && level.bonusCollected >= level.bonusRequired ? 1 : 0;
            if (newState == 5) {
                if (saveData[10] != 0 && level.bonusCollected >= level.bonusRequired && level.bonusCleared == 0) {
                    if (level.bonusCollected == 1) {
                        showMessageAt(strings[47], 710);
                    } else {
                        showMessageAt(replaceToken(strings[46], new StringBuffer().append("").append(level.bonusCollected).toString(), 1), 710);
                    }
                } else if (saveData[10] != 0 && level.bonusCleared == 0) {
                    if (collectedTotal >= level.required) {
                        if (level.bonusRequired > 1) {
                            showMessageAt(replaceToken(strings[48], new StringBuffer().append("").append(level.bonusRequired).toString(), 1), 710);
                        } else {
                            showMessageAt(strings[49], 162);
                        }
                    } else {
                        showMessageAt(replaceToken(strings[50], new StringBuffer().append("").append(level.bonusRequired).toString(), 1), 710);
                    }
                } else if (level.collected < level.required) {
                    // one-time hints, remembered in the save data
                    if (saveData[13] == 0) {
                        saveData[13] = 1;
                        saveProgress();
                        showMessageAt(strings[43], 710);
                    }
                } else if (saveData[14] == 0) {
                    saveData[14] = 1;
                    saveProgress();
                    showMessageAt(strings[44], 710);
                }
            }
            if (newState == 1) {
                savedScreenId = screenId;
                setKeysEnabled(false);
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
                    stopSound();
                    vibrate(15);
                    playSound(45, 130, 1);
                }
                if (allCollected == 0 && level.played == 0 && resultState == 0) {
                    stopSound();
                    vibrate(15);
                    playSound(44, 130, 1);
                }
            }
            if (newState == 2 && level.played == 0) {
                stopSound();
                vibrate(15);
                playSound(44, 130, 1);
                spawnBurst(2, 88, 58);
            }
            if (newState == 3) {
                starsRevealTime = currentTime;
                if (allCollected != 0 && level.perfect == 0 || bonusDone != 0 && level.bonusCleared == 0) {
                    stopSound();
                    vibrate(15);
                    playSound(45, 130, 1);
                    spawnBurst(14, 88, 58);
                }
            }
            if (newState == 2 && !starsSoundMuted || newState == 3 && !bonusSoundMuted || newState == 3 && level.bonusCleared == 0) {
                playSound(30, 128, 1);
            }
            if (newState == 4) {
                int collected = 0;
                for (int k = 0; k < starCount; k++) {
                    if (stars[k].collected) {
                        collected++;
                    }
                }
                int x = 88 - (19 * starCount >> 1);
                int delay = 1;
                for (int k = 0; k < collected; k++) {
                    spawnParticles(14, x, 79, 100, 1, delay);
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
            stepAnimation();
            stepAccumulator -= 33;
        }
        Level level = levels[worldIndex * 3 * 3 + zoneIndex * 3 + stageIndex];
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
        drawBackground(0, 0, 176, 220);
        drawHud();
        Level level1;
        int allCollected = (level1 = levels[worldIndex * 3 * 3 + zoneIndex * 3 + stageIndex]).collected >= starCount ? 1 : 0;
        int bonusDone = saveData[10] != 0 && collectedTotal >= starCount && level1.bonusCollected >= level1.bonusRequired ? 1 : 0;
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
            drawIcon(icon, 88, bounce + 58, 0);
            if (showBonus != 0) {
                drawSprite(109, 88, bounce + 58 + 14, 3, 0);
            }
        }
        int collected = 0;
        for (int k = 0; k < starCount; k++) {
            if (stars[k].collected) {
                collected++;
            }
        }
        Level level2;
        int full = (level2 = levels[worldIndex * 3 * 3 + zoneIndex * 3 + stageIndex]).collected >= starCount ? 1 : 0;
        int sinceState = currentTime - resultStateTime;
        int sinceReveal = starsRevealTime != -1 ? currentTime - starsRevealTime : 0;
        int x = 88 - (19 * starCount >> 1);
        int shownStars = sinceState / 200;
        for (int k = 0; k < starCount; k++) {
            drawSprite(75, x, 79, 20, 0);
            if (resultState != 0 && resultState != 2 && collected > k && (shownStars >= k || resultState != 4)) {
                int offsetY = 0;
                if (resultState == 4) {
                    int starTime;
                    if ((starTime = sinceState - k * 200) > 0 && !starSoundPlayed[k]) {
                        starSoundPlayed[k] = true;
                        if (k < collected - 1) {
                            playSound(53, 128, 1);
                        } else {
                            playSound(49, 128, 1);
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
            int startX = 88 - (textWidth(4, title) >> 1);
            if (revealTime >= 1024 + (length << 7)) {
                drawText(4, title, startX, 122, 36);
            } else {
                // letters slide in one after another
                for (int k = 0; k < length; k++) {
                    int charX = startX + textWidth(4, title.substring(0, k));
                    drawText(4, title.substring(k, k + 1), interpolate(176, charX, revealTime - (k << 7), 1024, 1), 122, 36);
                }
            }
        }
        if (150 + (fontHeight(3) + 4 << 1) <= 219 - fontHeight(3)) {
            drawSprite(138, 88, 131, 3, 0);
        }
        drawOverlay();
        if (!resultShown) {
            setScreen(screenId);
            return;
        }
        pendingAction = 0;
    }

    private static void setPage(int page) {
        if (page != currentPage) {
            previousPage = currentPage;
            currentPage = page;
            pageChangeTime = currentTime;
            pageTextReady = false;
            pageScrollX = panelX;
            setSoftKeys(0, true);
        }
    }

    private static void updatePageScreen() {
        drawMenuBackground();
        int elapsed;
        if ((elapsed = currentTime - pageChangeTime) > 150 && !pageTextReady) {
            int width = 140;
            int maxWidth = textWidth(4, strings[54]);
            if (140 > maxWidth) {
                width = maxWidth;
            }
            // modulo that stays non-negative for negative pages
            int pageKind = currentPage >= 0 ? currentPage % 3 : currentPage - ((currentPage + 1) / 3 - 1) * 3;
            int textBase = saveData[pageKind + 21] == 0 ? 61 : 58;
            layoutText(4, strings[textBase + pageKind], 88 - (width >> 1), 55, width, 129, 0, 1, 8, true);
            pageScrollX = panelX;
            pageTextReady = true;
        }
        int slide = currentPage < previousPage ? 176 : -176;
        int contentX;
        if (elapsed <= 150) {
            contentX = interpolate(pageScrollX, pageScrollX + slide, elapsed, 150, 0);
        } else {
            contentX = interpolate(pageScrollX - slide, pageScrollX, elapsed - 150, 150, 0);
        }
        drawPageContent(contentX, panelY + 1);
        if (elapsed > 300 && softKeyState == 0) {
            setSoftKeys(-1, true);
        }
        int frameWidth = 154;
        int textFrameWidth = textWidth(4, strings[54]) + 11;
        if (154 > textFrameWidth) {
            frameWidth = textFrameWidth;
        }
        drawMessageFrame(250, frameWidth);
        int pageKind = elapsed >= 150 ? currentPage >= 0 ? currentPage % 3 : currentPage - ((currentPage + 1) / 3 - 1) * 3
                : previousPage >= 0 ? previousPage % 3 : previousPage - ((previousPage + 1) / 3 - 1) * 3;
        pageUnlocked = saveData[pageKind + 21] != 0;
        if (pageUnlocked) {
            int iconY = panelY;
            int centerX = panelX + (panelWidth >> 1);
            switch (pageKind) {
                case 0:
                    drawIcon(77, centerX, iconY - 14, 1);
                    break;
                case 1:
                    drawIcon(76, centerX, iconY - 14, 1);
                    break;
                case 2:
                    drawIcon(76, centerX, iconY - 14 - 7, 1);
                    drawSprite(109, centerX, iconY, 33, 0);
                    break;
                default:
                    break;
            }
        }
        int arrowY = panelY + 28;
        int wobble = 176 * sineTable[currentTime >> 1 & 0x1ff] >> 19;
        int arrowOffset;
        if (elapsed < 150) {
            arrowOffset = wobble - interpolate(0, 28, elapsed, 150, 0);
        } else {
            arrowOffset = wobble - interpolate(28, 0, elapsed - 150, 150, 0);
        }
        drawSprite(1, arrowOffset + 11, arrowY, 3, 0);
        drawSprite(2, 165 - arrowOffset, arrowY, 3, 0);
        drawHud();
        drawScrollArrows(scrollLine > 0 || scrollOffset > 0, scrollLine < lineCount - 1);
        drawSoftKeyLabels(-1, 6);
    }

    private static void showMessage(String text) {
        if (!messageVisible) {
            messageVisible = true;
            messageStartTime = currentTime;
            int width = 117;
            int maxWidth = textWidth(4, strings[54]);
            if (117 > maxWidth) {
                width = maxWidth;
            }
            layoutText(4, text, 88 - (width >> 1), 37, width, 146, 0, 1, 12, true);
            setSoftKeys(-1, true);
            clearKeys();
            playSound(29, 129, 1);
        }
    }

    private static void showMessageAt(String text, int position) {
        if (!messageVisible) {
            int center = position * 220 >> 10;
            messageVisible = true;
            messageStartTime = currentTime;
            int width = 117;
            int maxWidth = textWidth(4, strings[54]);
            if (117 > maxWidth) {
                width = maxWidth;
            }
            int top = 0;
            int bottom = 220;
            if (center < 110) {
                bottom = 220 - (center << 1);
            } else {
                top = center - 110 << 1;
            }
            // keep the box at most 146 pixels high
            if (bottom - top > 146) {
                int excess = (bottom - top) - 146;
                bottom -= excess >> 1;
                top += excess >> 1;
            }
            layoutText(4, text, 88 - (width >> 1), top, width, bottom - top, 0, 1, 12, true);
            setSoftKeys(-1, true);
            playSound(29, 129, 1);
        }
    }

    private static void drawMessage() {
        int frameHeight = panelHeight + 20;
        int elapsed = currentTime - messageStartTime;
        int frameWidth = 157;
        int textFrameWidth = textWidth(4, new StringBuffer().append(strings[54]).append("   ").toString()) + 6;
        if (157 > textFrameWidth) {
            frameWidth = textFrameWidth;
        }
        int width = interpolate(0, frameWidth, elapsed, 250, 1);
        int height = interpolate(0, frameHeight, elapsed, 300, 1);
        int left = 88 - (width >> 1);
        int top = panelY - 10 + (frameHeight >> 1) - (height >> 1);
        drawMessageFrame(elapsed, frameWidth);
        drawScrollArrows(scrollLine > 0 || scrollOffset > 0, scrollLine < lineCount - 1);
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
        if (isKeyDown(keys, 196632) && messageVisible && currentTime - messageStartTime > 750) {
            messageVisible = false;
            messagePending = false;
            clearKeys();
            setSoftKeys(0, true);
        }
    }

    private static void drawMessageFrame(int elapsed, int maxWidth) {
        int frameHeight = panelHeight + 20;
        int width = interpolate(0, maxWidth, elapsed, 250, 1);
        int height = interpolate(0, frameHeight, elapsed, 300, 1);
        int left = panelX + (panelWidth >> 1) - (width >> 1);
        int top = panelY - 10 + (frameHeight >> 1) - (height >> 1);
        int right = panelX + (panelWidth >> 1) + (width >> 1);
        int bottom = panelY + (frameHeight >> 1) + (height >> 1);
        setClip(left, top, width, height);
        // tile the background pattern inside the frame
        for (int tileY = top; tileY < bottom; tileY += 42) {
            for (int tileX = left; tileX < right; tileX += 42) {
                drawSprite(139, tileX, tileY, 20, 0);
            }
        }
        mainGraphics.setColor(16777215);
        drawTextBox(boxTextId, boxX, boxY, scrollOffset >> 10);
        setClip(0, 0, 176, 220);
        drawFrame(left, top, left + width, top + height);
    }

    private static void setSlotState(int index, int state) {
        if (slots[index].state != state) {
            if (gameMode == 2 && slots[index].state == 0 && index == 0) {
                playSound(28, 128, 1);
            }
            slots[index].previousState = slots[index].state;
            slots[index].state = state;
            slots[index].changeTime = currentTime;
            int x = 31 + index * 23 + 11;
            if (state == 5) {
                spawnBurst(2, x, 36);
            }
            if (state == 6) {
                int lost = 0;
                for (int k = 0; k < creatureCount; k++) {
                    if (creatures[k].state == 4) {
                        lost++;
                    }
                }
                if (lost == 1) {
                    queueSound(28, 175, false, 128);
                }
                spawnParticles(14, x, 23, 100, 1, 175);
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
        for (int k = 0; k < 5; k++) {
            int state = slots[k].state;
            int creatureState = creatures[k].state;
            int elapsed = currentTime - slots[k].changeTime;
            if (creatureCount > k && state == 0) {
                setSlotState(k, 1);
            }
            if (k < creatureCount || gameMode != 2 && gameMode != 0 && gameMode != 4) {
                if (state == 4 && elapsed > 1000) {
                    setSlotState(k, 5);
                    return;
                }
                if (creatureState != 4 && gameMode != 5) {
                    if (creatureState == 6 && state != 5) {
                        setSlotState(k, 4);
                    } else if (creatureState != 6 && creatures[k].idleTicks * 33 > 2100) {
                        setSlotState(k, 3);
                    } else if (creatureState != 6 && creatures[k].idleTicks * 33 > 500) {
                        setSlotState(k, 7);
                    } else if (creatureState != 6) {
                        if (!creatures[k].active) {
                            setSlotState(k, 1);
                        } else {
                            setSlotState(k, 2);
                        }
                    }
                } else {
                    setSlotState(k, 6);
                }
                if (slots[k].previousState == 0) {
                    slots[k].offsetY = interpolate(-22, 0, elapsed, 300, 2);
                } else if (state == 4) {
                    // shake the icon
                    slots[k].offsetX = nextRandom() % 5 - 2;
                    slots[k].offsetY = nextRandom() % 5 - 2;
                } else {
                    SlotState slot = slots[k];
                    slots[k].offsetY = 0;
                    slot.offsetX = 0;
                }
            }
        }
    }

    private static void drawSlots() {
        if (!slotsHidden && (inGame || !inMenu)) {
            if (gameMode == 0) {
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
                    baseY = interpolate(-11, 15, slideTime, 200, 2);
                } else {
                    baseY = interpolate(-11, 15, 200 - slideTime, 200, 2);
                }
                if (state != 0) {
                    if (state != 6 && previousState != 0 && state != 5) {
                        drawSprite(slotIcon(state), x + slots[k].offsetX + 11, slots[k].offsetY + baseY + 11, 33, 0);
                    } else {
                        int y = baseY + 11 - ((elapsed < 400 ? (400 - elapsed) * sineTable[elapsed * 512 >> 8 & 0x1ff] : 0) >> 18);
                        if (previousState == 0) {
                            y = baseY + 11;
                        }
                        if (gameMode == 5) {
                            int jumpTime;
                            y = (jumpTime = modeTime - modeEndTime - k * 100) > 0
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

    private static int countCompletedLevels() {
        int count = 0;
        for (int k = 0; k < 45; k++) {
            if (levels[k].collected >= levels[k].required) {
                count++;
            }
        }
        return count;
    }

    private static int countVisitedLevels() {
        int count = 0;
        for (int k = 0; k < 45; k++) {
            if (levels[k].visited) {
                count++;
            }
        }
        return count;
    }
}
