import com.nokia.mid.ui.DirectUtils;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] decodeInts;
    private static int decodeIndex;
    private static int decodeLength;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static boolean loadFlag = false;
    private static byte[] readBuffer = new byte[4096];
    private static int readCount;
    private static boolean readDone;
    private static int pendingBytes;
    private static byte[] resourceData = new byte[323774];
    private static Image[] images = new Image[1886];
    private static int[] resourceOffsets = new int[1835];
    private static int tickCount = 0;
    private static int soundState;
    private static PlayerListener playerListener = new SoundListener();
    private static int textOutlineColor;
    private static int currentSound = -1;
    private static int queuedSound = -1;
    private static int soundDelay;
    private static int soundLoops;
    private static int soundVolume;
    private static int scrollTarget;
    private static int time;
    private static int keyState;
    private static boolean blinkOn;
    private static int keyRepeat;
    private static int scrollSpeed;
    private static byte[] settings;
    private static short[] menuData;
    private static byte defaultVolume;
    private static boolean hideUi;
    private static String[] texts = new String[205];
    private static boolean[] stateFlags = new boolean[20];
    private static int frameIndex = 0;
    private static Graphics screenGraphics;
    private static Graphics graphics;
    private static boolean inGame;
    private static boolean paused;
    private static MainMidlet midlet;
    private static boolean menuDrawn;
    private static boolean closeRequested;
    private static boolean splashVisible;
    private static boolean dialogOpen;
    private static int pendingItem;
    private static int[] menuStack = new int[5];
    private static int[] cursorStack = new int[5];
    private static int[] menuItems = new int[10];
    private static int menuDepth;
    private static int cursor;
    private static int itemCount;
    private static int menuType;
    private static int firstVisible;
    private static int viewLeft;
    private static int visibleCount;
    private static int cursorY;
    private static int viewTop;
    private static int softKeyMask;
    private static int textScroll;
    private static int missionIndex;
    private static int scrollY;
    private static int dialogReturn;
    private static int pageCount;
    private static int worldIndex;
    private static int stageIndex;
    private static int rowIndex;
    private static int columnIndex;
    private static int textTop;
    private static int textHeight;
    private static int dialogX;
    private static int dialogY;
    private static int pageIndex;
    private static short[] sineTable;
    private static int bonusIndex;
    private static int scoreTotal;
    private static int scoreBonus;
    private static int scoreExtra;
    private static int menuOpenTime;
    private static int lastItem;
    private static int selectTime;
    private static int currentMenu;
    private static int previousMenu;
    private static boolean menuChanged;
    private static boolean showMapOnMain;
    private static boolean titleSoundPlayed;
    private static int deselectTime;
    private static int baseOffset;
    private static int offset;
    private static int cameraTime;
    private static boolean[] levelMask;
    private static int cameraStep;
    private static int unlockedCount;
    private static int baseCameraX;
    private static int cameraX;
    private static int baseCameraY;
    private static int cameraY;
    private static int baseCameraZ;
    private static int cameraZ;
    private static int baseAngle;
    private static int angle;
    private static int baseZoom;
    private static int zoom;
    private static int baseTilt;
    private static int tilt;
    private static boolean introDone;
    private static boolean introPending;
    private static int listSelection;
    private static int listOffset;
    private static boolean listHeader;
    private static boolean overlayVisible;
    private static Building[] buildings;
    private static boolean buildingsLoaded;
    private static byte[] buildingBuffer;
    private static int transitionStep;
    private static boolean returnedToMenu;
    private static int playMode;
    private static boolean levelWon;
    private static boolean levelLost;
    private static boolean levelAborted;
    private static int levelTimer;
    private static boolean resumePending;

    // Each menu item takes four shorts in menuData from 1942 on: kind, argument, state, text id.
    private static void handleMenuAction(int item, int action) {
        short kind = menuData[1942 + (item << 2)];
        short arg = menuData[1942 + ((item << 2) + 1)];
        if (action == 1 && (item == 14 || item == 15)) {
            openMoreGames();
        }
        if (kind == 1 && action == 1) {
            pushMenu(arg);
        }
        if (kind == 4 && action == 1) {
            settings[arg] = (byte) (1 - settings[arg]);
            saveSettings();
            if (arg == 0) {
                refreshSound();
            }
            if (arg == 1 && settings[1] != 0) {
                vibrate(200);
            }
        }
        if (kind == 5) {
            if (action == 1) {
                adjustSetting(arg, 100);
            }
            if (action == 2) {
                adjustSetting(arg, 1);
            }
            if (action == 3) {
                adjustSetting(arg, -1);
            }
            if (arg == 0 && settings[arg] == 0) {
                refreshSound();
            }
            saveSettings();
        }
        if (kind == 2 && action == 1 && canSelect(item)) {
            if (item == 9) {
                closeRequested = true;
            }
            if (item == 5) {
                exitGame();
            }
            if (item == 11) {
                popMenu();
            }
            if (item == 12) {
                handleMenuAction(pendingItem, 1);
                dialogOpen = false;
                setTextPage(dialogReturn, false);
            }
            if (item == 13) {
                dialogOpen = false;
                setTextPage(dialogReturn, false);
            }
            if (item == 7) {
                settings[2] = defaultVolume;
                if (settings[2] == 0) {
                    settings[2] = 64;
                }
                settings[0] = 1;
                applyVolume(settings[2]);
            }
        }
        if (kind == 3 && action == 1 && canSelect(item)) {
            leaveMenu();
            if (inGame) {
                resumePending = false;
            }
            if (item == 25) {
                pushMenu(11);
            }
            if (item == 1) {
                pushMenu(12);
            }
            if (item == 21) {
                settings[11]++;
                settings[11] %= 3;
                saveSettings();
            }
            if (item == 16) {
                setMusic(15);
                releaseImages();
                resetLevelState();
                resetPlayer();
                resetBoard();
                resetEffects();
                resetState();
                resetCamera();
                previousMenu = -1;
                closeRequested = true;
            }
            if (item == 18) {
                startLevel(0);
                previousMenu = -1;
                closeRequested = true;
            }
            if (item == 19 || item == 20) {
                if (menuStack[menuDepth] == 8) {
                    levelMask = null;
                }
                setMusic(15);
                releaseImages();
                levelWon = false;
                levelLost = false;
                levelAborted = false;
                levelTimer = 0;
                reloadLevel();
                startLevel(0);
                resetCamera();
                previousMenu = -1;
                closeRequested = true;
            }
            if (item == 23 || item == 22) {
                if (menuStack[menuDepth] == 8) {
                    levelMask = null;
                }
                setMusic(15);
                releaseImages();
                if (playMode == 0) {
                    resetState();
                }
                loadMainMenu();
                settings[26] = 0;
                saveSettings();
                showMapOnMain = true;
                returnedToMenu = true;
                closeRequested = true;
            }
            if (item == 24) {
                if (buildingsLoaded) {
                    int index = 0;
                    for (int region = 0; region < 5; region++) {
                        for (int row = 0; row < 3; row++) {
                            for (int column = 0; column < 3; column++) {
                                storeBuilding(region, row, column, buildings[index++],
                                        region == 4 && row == 2 && column == 2);
                            }
                        }
                    }
                    buildingsLoaded = false;
                    for (int i = 0; i < 45; i++) {
                        buildings[i] = null;
                    }
                    buildings = null;
                    buildingBuffer = null;
                }
                settings[5] = 0;
                settings[6] = 0;
                settings[7] = 0;
                settings[8] = 0;
                settings[12] = 0;
                settings[13] = 0;
                settings[14] = 0;
                settings[15] = 0;
                settings[16] = 0;
                settings[17] = 0;
                settings[18] = 0;
                settings[19] = 0;
                settings[9] = 0;
                settings[10] = 0;
                settings[20] = 0;
                settings[21] = 0;
                settings[22] = 0;
                settings[23] = 0;
                settings[24] = 0;
                settings[25] = 0;
                settings[26] = 0;
                scoreTotal = 0;
                scoreBonus = 0;
                scoreExtra = 0;
                unlockedCount = 0;
                saveSettings();
                loadResource("missiondata");
                for (int region = 0; region < 5; region++) {
                    for (int row = 0; row < 3; row++) {
                        for (int column = 0; column < 3; column++) {
                            try {
                                loadResource(new StringBuffer().append("tik_building_").append(region).append("").append(row)
                                        .append("").append(column).toString());
                            } catch (Exception ignored) {}
                        }
                    }
                }
                restartCampaign();
            }
        }
    }

    private static void buildMenu() {
        int menu = menuStack[menuDepth];
        short layout = menuData[menu + 1927];
        menuType = menuData[1857 + layout];
        itemCount = 0;
        firstVisible = 0;
        setSoftKeys(true, true);
        setTextPage(0, false);
        int rowHeight = fontHeight(3);
        if (menuType == 5) {
            rowHeight = fontHeight(3) + 4;
        }
        visibleCount = (219 - fontHeight(3) - menuTop()) / rowHeight;
        while (firstVisible > cursor) {
            firstVisible--;
        }
        while (firstVisible + visibleCount <= cursor) {
            firstVisible++;
        }
        if (menuType == 5) {
            visibleCount = (219 - fontHeight(3) - menuTop()) / (fontHeight(3) + 4);
        } else {
            visibleCount = (219 - fontHeight(3) - menuTop()) / fontHeight(3);
        }
        if (menuType != 0 && menuType != 5) {
            if (menuType == 1) {
                String text = "";
                short source = menuData[1857 + (layout + 2)];
                short textId = menuData[1857 + (layout + 3)];
                switch (source) {
                    case 1:
                        text = texts[textId];
                        if (menu == 3) {
                            text = new StringBuffer().append(text).append("\n\n").append(texts[199]).toString();
                        }
                        break;
                    default:
                        break;
                }
                layoutText(3, text, 17, menuTop(), 142, 219 - fontHeight(3) - menuTop(), 0, 0, 15, false);
                setTextPage(-1, false);
                itemCount++;
            }
        } else {
            int firstEnabled = -1;
            for (int slot = 3; slot < menuData[1857 + (layout + 2)] + 3; slot++) {
                short entry;
                if ((entry = menuData[1857 + (layout + slot)]) != -1 && menuData[1942 + ((entry << 2) + 2)] != 2) {
                    menuItems[itemCount] = entry;
                    if (firstEnabled == -1 && menuData[1942 + ((entry << 2) + 2)] == 0) {
                        firstEnabled = itemCount;
                    }
                    itemCount++;
                }
            }
            if (menuData[1942 + ((menuItems[cursor] << 2) + 2)] != 0 && firstEnabled > -1) {
                cursor = firstEnabled;
            }
        }
        if (menu == 0 && showMapOnMain) {
            pushMenu(12);
            pushMenu(13);
            showMapOnMain = false;
        } else {
            if (menu == 13 || menu == 10) {
                releaseImages();
            }
            resetTransition();
            transitionStep = 0;
            int noTransition = menu != 14 && menu != 8 && menu != 9 && menu != 10 ? 0 : 1;
            if (menu == 8 || menu == 9 || menu == 10) {
                setSoftKeys(true, false);
            }
            if (currentMenu != 2 && currentMenu != 9 && currentMenu != 8 || menu != 12) {
                if (menu != 0 && menu != 12 && menu != 13) {
                    setBackVisible(true);
                } else {
                    setBackVisible(false);
                }
                if ((settings[26] != 0 || currentMenu != -1 || menu != 0) && (currentMenu != 0 || menu != 12)
                        && currentMenu != -1 && currentMenu != 12 && menu != 13 && noTransition == 0) {
                    startTransition(52, 128, 1);
                }
                if (menu == 7) {
                    setTitle(texts[69]);
                }
                selectTime = menuOpenTime = time;
                lastItem = -1;
                if (menu == 0 || menu == 7) {
                    cameraX = baseCameraX;
                    cameraY = baseCameraY;
                    cameraZ = baseCameraZ;
                    angle = baseAngle;
                    zoom = baseZoom;
                    tilt = baseTilt;
                    cameraTime = time;
                    offset = baseOffset;
                    cameraStep = 0;
                    menuData[2040] = 0;
                }
                if (menu == 2) {
                    menuData[2040] = 2;
                }
                switch (menu) {
                    case 11:
                        listSelection = -1;
                        resetList(0);
                        listOffset -= 150;
                        // falls through to the camera reset
                    case 1:
                    case 3:
                    case 4:
                        cameraX = baseCameraX;
                        cameraY = baseCameraY;
                        cameraZ = baseCameraZ;
                        angle = baseAngle;
                        zoom = baseZoom;
                        tilt = baseTilt;
                        cameraTime = time;
                        offset = baseOffset;
                        cameraStep = 0;
                        break;
                    case 12:
                        prepareMapScreen();
                        break;
                    case 13:
                        prepareResultScreen();
                        break;
                    default:
                        break;
                }
                if (!titleSoundPlayed && menu == 13) {
                    titleSoundPlayed = true;
                    if (introPending && !introDone) {
                        playSound(19, 3500, true, 131);
                    } else {
                        playSound(19, 1, true, 131);
                    }
                }
                menuChanged = true;
                previousMenu = currentMenu;
                currentMenu = menu;
            }
        }
        updateCursorY();
    }

    private static void pushMenu(int menu) {
        if (menuDepth >= 0) {
            cursorStack[menuDepth] = cursor;
        }
        menuDepth++;
        menuStack[menuDepth] = menu;
        cursor = 0;
        buildMenu();
    }

    private static void popMenu() {
        menuDepth--;
        cursor = cursorStack[menuDepth];
        buildMenu();
    }

    private static int indexInMenu(int menu, int item) {
        short layout = menuData[menu + 1927];
        for (int i = 0; i < menuData[1857 + (layout + 2)]; i++) {
            if (menuData[1857 + (layout + 3 + i)] == item) {
                return i;
            }
        }
        return -1;
    }

    private static void openMoreGames() {
        if (openUrl(((MIDlet) midlet).getAppProperty("X-Mrg-GMG-URL"))) {
            exitGame();
        }
    }

    private static void updateCursorY() {
        if (menuType != 0 && menuType != 5) {
            cursorY = -1;
        } else {
            int rowHeight = fontHeight(3);
            if (menuType == 5) {
                rowHeight = fontHeight(3) + 4;
            }
            cursorY = menuTop() + (cursor - firstVisible) * rowHeight;
        }
        if (dialogOpen) {
            cursorY = -1;
        }
    }

    // The left soft key is always on; the right one only when asked for.
    private static void setSoftKeys(boolean left, boolean right) {
        softKeyMask = 1 | (right ? 2 : 0);
    }

    private static void drawScrollArrows(boolean up, boolean down) {
        if (hideUi) {
            return;
        }
        int topY = inGame && (paused || !inGame) || overlayVisible ? textTop - 6
                : menuStack[menuDepth] == 11 ? textTop - 15 - (listHeader ? 18 : 0) : menuTop() - 15;
        int bottomY = inGame && (paused || !inGame) || overlayVisible ? textTop + textHeight + 6
                : menuStack[menuDepth] == 11 ? textTop + textHeight + 15 : 220 - fontHeight(3) + 15;
        int bounce = sineTable[time >> 2 & 0x1ff] * 220 >> 20;
        if (up) {
            drawSprite(4, 88, topY - bounce, 3, 0);
        }
        if (down) {
            drawSprite(3, 88, bottomY + bounce, 3, 0);
        }
    }

    private static void drawSoftKeys(int leftText, int rightText) {
        if (hideUi) {
            return;
        }
        if (!dialogOpen) {
            if ((softKeyMask & 1) == 0) {
                leftText = -1;
            }
            if ((softKeyMask & 2) == 0) {
                rightText = -1;
            }
        }
        textOutlineColor = 0;
        graphics.setColor(16777215);
        if (leftText != -1) {
            drawText(3, texts[leftText], 2, 219 - fontHeight(3), 20);
        }
        if (rightText != -1) {
            drawText(3, texts[rightText], 174, 219 - fontHeight(3), 24);
        }
    }

    private static void drawMenu() {
        setClip(0, 0, 176, 220);
        if (dialogOpen) {
            drawBackground();
            graphics.setColor(11184810);
            drawWrappedText(3, dialogX, dialogY, textScroll >> 10);
            drawScrollArrows(pageIndex > 0 || textScroll > 0, pageIndex < pageCount - 1);
            drawSoftKeys(2, 3);
            endFrame();
            return;
        }
        if (splashVisible) {
            drawSplash();
            drawSoftKeys(197, -1);
            return;
        }
        menuDrawn = true;
        drawBackground();
        int y = menuTop();
        int leftKey = -1;
        boolean canScrollUp = false;
        boolean canScrollDown = false;
        int rightKey;
        if (menuDepth > 0) {
            rightKey = 6;
        } else if (inGame) {
            rightKey = 9;
        } else {
            rightKey = 8;
        }
        switch (menuType) {
            case 0:
                for (int row = firstVisible; row < itemCount && row - firstVisible < visibleCount; row++) {
                    int base = menuItems[row] << 2;
                    short kind = menuData[base + 1942];
                    short arg = menuData[1942 + (base + 1)];
                    short state = menuData[1942 + (base + 2)];
                    short textId = menuData[1942 + (base + 3)];
                    String label = texts[textId];
                    int color = 16777215;
                    if (kind == 4) {
                        String prefix = new StringBuffer().append(label).append(" : ").toString();
                        if (settings[arg] == 1) {
                            label = new StringBuffer().append(prefix).append(texts[10]).toString();
                        } else {
                            label = new StringBuffer().append(prefix).append(texts[11]).toString();
                        }
                    }
                    int x = 88;
                    if (kind == 5) {
                        label = new StringBuffer().append(label).append(" : ").toString();
                        int width = textWidth(3, label);
                        int barX = 88 - (width + 32 >> 1) + width;
                        x = barX - (width >> 1);
                        if (arg == 0) {
                            fontHeight(3);
                            drawVolumeBar(barX, y, settings[2]);
                        } else {
                            fontHeight(3);
                            drawVolumeBar(barX, y, settings[arg]);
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
                                leftKey = settings[2] != 0 ? 11 : 10;
                            } else {
                                leftKey = settings[arg] != 0 ? 11 : 10;
                            }
                        } else {
                            leftKey = 5;
                        }
                    }
                    textOutlineColor = 0;
                    graphics.setColor(color);
                    drawText(3, label, x, y, 17);
                    if ((kind == 5 || kind == 6) && row == cursor) {
                        int selectedWidth = textWidth(3,
                                new StringBuffer().append(texts[menuData[1942 + ((base >> 2 << 2) + 3)]])
                                .append(kind == 5 ? " : " : "").toString());
                        int rowY = y;
                        int boxWidth = selectedWidth + (kind == 5 ? 32 : 1) + 2 + 2;
                        if (!hideUi) {
                            // selection markers: a triangle on each side of the item
                            int centerY = rowY + (fontHeight(3) >> 1);
                            int halfHeight = fontHeight(3) >> 1;
                            int halfWidth = boxWidth >> 1;
                            int left = 88 - halfWidth;
                            int right = halfWidth + 88;
                            int tipLength = (halfHeight & 1) != 0 ? halfHeight : halfHeight + 1;
                            int clipped = 0;
                            if (left - tipLength < 0) {
                                left = tipLength;
                                clipped = 1;
                            }
                            if (right + tipLength >= 176) {
                                right = 176 - tipLength;
                                clipped = 1;
                            }
                            if (clipped == 0 || blinkOn) {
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
                    y += fontHeight(3);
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
                drawWrappedText(3, 17, textTop, textScroll >> 10);
                drawScrollArrows(pageIndex > 0 || textScroll > 0, pageIndex < pageCount - 1);
                drawSoftKeys(-1, rightKey);
                break;
            case 2:
                {
                    switch (menuStack[menuDepth]) {
                        case 11:
                            drawListScreen();
                            break;
                        case 12:
                            drawMapScreen();
                            break;
                        case 13:
                            drawResultScreen();
                            break;
                        case 14:
                            drawInfoScreen();
                            break;
                        default:
                            break;
                    }
                    if (overlayVisible) {
                        drawOverlay();
                    }
                    break;
                }
            case 5:
                for (int row = firstVisible; row < itemCount && row - firstVisible < visibleCount; row++) {
                    int base = menuItems[row] << 2;
                    short kind = menuData[base + 1942];
                    short state = menuData[1942 + (base + 2)];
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
                    if (menuData[1942 + (entry << 2)] != 5) {
                        int position = indexInMenu(menuStack[menuDepth], entry);
                        int elapsed = time - menuOpenTime;
                        String label = texts[menuData[1942 + ((entry << 2) + 3)]];
                        // items slide in one after another
                        int labelX = ease(220, 88, elapsed - position * 75, 350, 1);
                        if (menuData[1942 + (entry << 2)] == 4) {
                            String prefix = new StringBuffer().append(label).append(" : ").toString();
                            if (settings[menuData[1942 + ((entry << 2) + 1)]] == 1) {
                                label = new StringBuffer().append(prefix).append(texts[10]).toString();
                            } else {
                                label = new StringBuffer().append(prefix).append(texts[11]).toString();
                            }
                        }
                        textOutlineColor = 16777215;
                        drawText(3, label, labelX, rowY, 17);
                        textOutlineColor = 0;
                    } else {
                        short setting;
                        if ((setting = menuData[1942 + ((entry << 2) + 1)]) == 0) {
                            setting = 2;
                        }
                        String label = new StringBuffer().append(texts[menuData[1942 + ((entry << 2) + 3)]]).append(" : ")
                                .toString();
                        int width = textWidth(3, label);
                        drawText(3, label, 88 - (width + 32 >> 1), rowY, 20);
                        fontHeight(3);
                        drawVolumeBar(88 - (width + 32 >> 1) + width, rowY, settings[setting]);
                        int arrowY = rowY;
                        int labelWidth = textWidth(3,
                                new StringBuffer().append(texts[menuData[1942 + ((entry << 2) + 3)]]).append(" : ").toString());
                        int spread;
                        if (menuItems[cursor] == entry) {
                            int elapsed = time - selectTime;
                            spread = ease(44, 7, elapsed, 350, 0) + (sineTable[elapsed + 256 >> 1 & 0x1ff] >> 12);
                            deselectTime = time;
                        } else {
                            int elapsed = time - deselectTime;
                            spread = ease(7, 44, elapsed, 350, 0) + (sineTable[elapsed >> 1 & 0x1ff] >> 12);
                        }
                        int arrowOffset = (labelWidth + 32 >> 1) + spread;
                        drawSprite(1, 88 - arrowOffset, arrowY, 24, 0);
                        drawSprite(2, arrowOffset + 88, arrowY, 20, 0);
                    }
                    y += fontHeight(3) + 4;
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
        endFrame();
    }
}
