import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen
    extends GameCanvas implements Runnable {

    private static int[] pixels;
    private static int pixelOffset;
    private static int cameraMode;
    private static byte[] trnsChunk = "tRNS".getBytes();
    private static byte[] iendChunk = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] readBuffer = new byte[4096];
    private static byte[] imageBuffer = new byte[323774];
    private static byte[] backBuffer2 = new byte[323774];
    private static int frameCounter2 = 0;
    private static int level = 1;
    private static int musicState;
    private static int selectedIndex = -1;
    private static int clipX;
    private static int currentTime;
    /** Time base for animated tiles. */
    private static int frameCounter;
    private static int frameDelta;
    private static int animationStep;
    private static boolean paused4;
    private static boolean gameOver;
    private static boolean gameOver2;
    /** Graphics currently drawn to. */
    private static Graphics graphics2;
    /** Graphics of the screen. */
    private static Graphics screenGraphics;
    private static String pendingText;
    private static int animLength;
    private static int linkCount;
    private static int lineBreakCount;
    private static int worldX;
    private static int worldY;
    private static int worldZ;
    private static int[] bulletY;
    private static ColorTable[] slots;
    private static Level[] levels;
    private static int mapCount;
    private static Enemy[] entries;
    private static int gridCols;
    private static int gridRows;
    private static int tileWidth;
    private static int tileHeight;
    /** Tile id of each grid cell in the low 16 bits. */
    private static int[] occupancy;
    /** Tile type of each tile id. */
    private static int[] tileTypes;
    /** Rectangles of pre-rendered tiles, four values each: left, top, right, bottom. */
    private static int[] blockedRects;
    private static int blockedRectCount;
    private static int tileTypeCount;
    private static int hitX;
    private static int hitY;
    private static int cameraTileX;
    private static int cameraTileY;
    private static int cameraX2;
    private static int cameraY2;
    private static int cameraDragX;
    private static int cameraDragY;
    private static byte[][] frameData;
    /** Image index of the first tile image. */
    private static int screenTimer;
    private static int elapsed;
    private static int spawnTimer;
    private static int respawnTimer;
    private static boolean dirty;
    private static int[] scratchIds;
    private static int bonusAX;
    private static int bonusAY;
    private static int bonusBX;
    private static int bonusBY;
    private static int bonusCX;
    private static int bonusCY;
    private static int phase;
    private static boolean fireHeld;
    private static int difficulty;
    private static boolean hintVisible;
    private static boolean alertFlag;
    private static int cameraOffsetX;
    private static int cameraOffsetY;
    private static int alertStart;
    private static int[] routeData;
    private static int routeLength;
    private static int routeIndex;
    private static int mode3;
    private static boolean spawnEnabled;
    private static int maxCost;
    private static Node[] nodes2;
    private static Edge[] links;
    private static short[] adjacency;
    private static short[] closedList;
    private static boolean isLinking;
    private static int focusNode;
    private static int anchorNode;
    private static int nodeCount;
    private static int linkCount2;
    private static int cityWon;
    private static boolean[] agentDone;
    private static boolean cacheValid;
    private static boolean[] visited;
    private static int[] bestCost;
    private static int[] nodeCosts;
    private static int[] candidates;
    private static EnemyData[] bullets;
    private static EdgeRecord[] edgeStore;
    private static int[] heuristic;
    private static int[] edgeX;
    private static boolean hasTimeShift;
    private static int[] edgeY;
    private static int[] edgeZ;
    private static Unit[] units;
    private static int unitCount;
    private static int[] cellX;
    private static int currentColor;
    private static int[] cellY;
    private static boolean[] agentPlaced;

    /**
     * Loads the data of the current level and resets the level state.
     */
    private static void initLevel2() {
        byte[] levelData = frameData[worldX * 3 * 3 + worldY * 3 + worldZ];

        candidates = new int[100];

        // Reset the adjacency table
        adjacency = new short[2100];
        for (int i = 0; i < 2100; i++) {
            adjacency[i] = -1;
        }

        // Reset the closed list
        closedList = new short[2100];
        for (int i = 0; i < 2100; i++) {
            closedList[i] = -1;
        }

        maxCost = 150000;

        // Pool objects
        bullets = new EnemyData[140];
        edgeStore = new EdgeRecord[50];
        for (int i = 0; i < 140; i++) {
            bullets[i] = new EnemyData();
        }
        for (int i = 0; i < 50; i++) {
            edgeStore[i] = new EdgeRecord();
        }

        agentDone = new boolean[5];
        for (int i = 0; i < 5; i++) {
            agentDone[i] = false;
        }

        // Graph building buffers
        nodes2 = new Node[140];
        for (int i = 0; i < 140; i++) {
            nodes2[i] = new Node();
        }
        links = new Edge[50];
        for (int i = 0; i < 50; i++) {
            links[i] = new Edge();
        }
        cacheValid = true;
        linkCount2 = 0;
        nodeCount = 0;
        isLinking = false;

        heuristic = null;

        // Search buffers
        visited = new boolean[140];
        bestCost = new int[140];
        nodeCosts = new int[140];

        alertFlag = false;
        spawnTimer = 0;
        respawnTimer = 0;
        fireHeld = false;
        scratchIds = new int[10];
        entries = new Enemy[5];
        for (int i = 0; i < 5; i++) {
            entries[i] = new Enemy();
        }
        mapCount = 0;
        edgeZ = new int[500];
        edgeY = new int[5];
        edgeX = new int[5];
        for (int i = 0; i < 5; i++) {
            edgeX[i] = i;
        }
        unitCount = 0;
        units = new Unit[5];
        for (int i = 0; i < 5; i++) {
            units[i] = new Unit();
        }

        agentPlaced = new boolean[5];
        for (int i = 0; i < 5; i++) {
            agentPlaced[i] = false;
        }

        cellY = new int[140];
        for (int i = 0; i < 140; i++) {
            cellY[i] = -1;
        }

        cellX = new int[512];
        hasTimeShift = false;

        // One call per color index
        for (int i = 0; i < 256; i++) {
            currentColor = i;
            buildColorEntry(0, -1, -1, 11, (i << 16) / 256, 1);
        }

        currentColor = -1;

        mode3 = -1;
        setMode(0);

        spawnEnabled = false;
        slots = new ColorTable[5];
        for (int i = 0; i < 5; i++) {
            slots[i] = new ColorTable();
            slots[i].id = -1;
            slots[i].count = 0;
            slots[i].time = currentTime;
        }

        focusNode = -1;
        anchorNode = -1;
        hintVisible = true;
        cityWon = 50;

        elapsed = 0;
        difficulty = 0;

        Level current;

        if (worldY >= 0 && worldZ >= 0 && !(current = levels[worldX * 3 * 3 + worldY * 3 + worldZ]).loaded) {
            current.loaded = true;
            current.age = 0;
            saveMission(worldX, worldY, worldZ, current, true);
        }

        routeLength = (routeData.length / 5 - 1) / 4;
        routeIndex = 0;

        while (routeIndex < routeLength && routeData[((routeLength << 2) + 1) * worldX + 1 + 4 * routeIndex + 1] > 0) {
            routeIndex++;
        }
        phase = -1;
        alertStart = 0;

        createBlankImage(1835, 176, 220);
        initActors();

        // Header
        byte[] data = levelData;
        int pos = 0;
        gridCols = data[pos++];
        gridRows = data[pos++];
        cityWon = data[pos++];
        tileTypeCount = data[pos++];
        if ((difficulty = data[pos++]) > 200 || difficulty < 0) {
            difficulty = 0;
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

        bonusAX = -1;
        bonusAY = -1;
        bonusBX = -1;
        bonusBY = -1;
        bonusCX = -1;
        bonusCY = -1;

        for (int i = 0; i < mapCount; i++) {
            if (!entries[i].free) {
                orderUnit(i, -1);
            }
        }
        mapCount = 0;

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
                            int slot = mapCount;
                            for (int n = 0; n < mapCount; n++) {
                                if (entries[n].free) {
                                    slot = n;
                                    break;
                                }
                            }
                            entries[slot].startX = x;
                            entries[slot].startY = y;
                            entries[slot].posX = x;
                            entries[slot].posY = y;
                            entries[slot].targetNode = -1;
                            entries[slot].free = false;
                            entries[slot].selected = false;
                            markUnitCells(slot, false);
                            if (slot == mapCount) {
                                mapCount++;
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
                            nodes2[node].flags = 128;
                            if (type == 21) {
                                nodes2[node].flags |= 1;
                            }
                            if (type == 23) {
                                nodes2[node].flags |= 0x1d;
                                anchorNode = node;
                            }
                            if (type == 20) {
                                nodes2[node].flags |= 0x1d;
                                focusNode = node;
                                if (cameraFree) {
                                    cameraDragX = cameraX2 = -(col * tileWidth + tileWidth / 2);
                                    cameraDragY = cameraY2 = -(row * tileHeight + tileHeight / 2);
                                    cameraOffsetX = -cameraDragX;
                                    cameraOffsetY = -cameraDragY;
                                }
                            }
                            break;
                        }
                    case 24:
                        cameraFree = false;
                        cameraDragX = cameraX2 = -(col * tileWidth + tileWidth / 2);
                        cameraDragY = cameraY2 = -(row * tileHeight + tileHeight / 2);
                        cameraOffsetX = -cameraDragX;
                        cameraOffsetY = -cameraDragY;
                        break;
                    case 25:
                        bonusAX = col * tileWidth + tileWidth / 2;
                        bonusAY = row * tileHeight + tileHeight / 2;
                        break;
                    case 26:
                        bonusBX = col * tileWidth + tileWidth / 2;
                        bonusBY = row * tileHeight + tileHeight / 2;
                        break;
                    case 27:
                        bonusCX = col * tileWidth + tileWidth / 2;
                        bonusCY = row * tileHeight + tileHeight / 2;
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
                nodes2[first].flags |= 0x40;
                nodes2[second].flags |= 0x40;
                int linkId;
                if (((nodes2[first].flags & 1) == 0 || (nodes2[second].flags & 1) == 0)
                        && distanceSquared(first, second) < 10240000
                        && (linkId = connectNodes(first, second)) >= 0) {
                    links[linkId].flags |= 3;
                }
            }
        }

        seedGrid();

        changeLevel(worldX);

        blockedRectCount = 0;
        int cellIdx = 0;

        for (int cy = 0; cy < gridRows; cy++) {
            for (int cx = 0; cx < gridCols; cx++) {
                if (isWalkable(occupancy[cellIdx]) && !isBlocked(cx, cy)) {
                    addBlockedRegion(cx, cy);
                }
                cellIdx++;
            }
        }
    }

    private static boolean isWalkable(int pos) {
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

    private static boolean isBlocked(int x, int y) {
        if (x < gridCols && y < gridRows && x >= 0 && y >= 0) {
            for (int i = 0, k = 0; i < blockedRectCount; i++, k += 4) {
                if (x >= blockedRects[k] && x < blockedRects[k + 2]
                        && y >= blockedRects[k + 1] && y < blockedRects[k + 3]) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    private static void addBlockedRegion(int col, int row) {
        int nc;
        for (nc = col; !isBlocked(nc, row) && isWalkable(occupancy[row * gridCols + nc]) && nc - col < 14; nc++) {
        }
        int dx;
        if ((dx = nc - col) > 0) {
            // Grow downwards while each row has the same run width
            int fl = row + 1;
            while (true) {
                int fc;
                for (fc = col; !isBlocked(fc, fl) && isWalkable(occupancy[fl * gridCols + fc]) && fc - col < 14; fc++) {
                }
                if (fc - col != dx || fl - row >= 17) {
                    break;
                }
                fl++;
            }

            int rectIdx = blockedRectCount << 2;
            blockedRects[rectIdx] = col;
            blockedRects[rectIdx + 1] = row;
            blockedRects[rectIdx + 2] = col + dx;
            blockedRects[rectIdx + 3] = fl;

            int region = blockedRectCount;
            int base = region << 2;
            int left = blockedRects[base];
            int top = blockedRects[base + 1];
            int right = blockedRects[base + 2];
            int bottom = blockedRects[base + 3];

            // Render the region's tiles into its own image
            createBlankImage(region + 1836, (right - left) * 12, (bottom - top) * 12);
            selectImageGraphics(region + 1836);

            graphics2.setColor(0);
            graphics2.fillRect(0, 0, (right - left) * 12, (bottom - top) * 12);
            for (int y = top; y < bottom; y++) {
                for (int x = left; x < right; x++) {
                    int cell = y * gridCols + x;
                    drawTileAt(occupancy[cell], (x - left) * 12, (bottom - y - 1) * 12, 0);
                }
            }
            graphics2 = screenGraphics;
            blockedRectCount++;
        }
    }

    private static void drawTileAt(int cellValue, int x, int y, int timeOffset) {
        int tileId = cellValue & 0xffff;
        graphics2.setColor(5258029);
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
                    if ((tfi = (frameCounter / 100 + timeOffset) % 8) != 0) {
                        drawSprite(screenTimer + 60 + tfi - 1, x, y, 20, 0);
                        return;
                    }
                    drawSprite(screenTimer + tileId - 1, x, y, 20, 0);
                } else {
                    drawSprite(screenTimer + tileId - 1, x, y, 20, 0);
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
        cameraTileX = celx;
        cameraTileY = cely;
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
            cameraTileX = celx;
            cameraTileY = cely;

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
     * Sets the dirty flag.
     */
    private static void markDirty() {
        dirty = true;
    }
}
