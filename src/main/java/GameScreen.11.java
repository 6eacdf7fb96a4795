import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private static int[] fileHeader;
    private static int frameCounter;
    private static byte[] idatTag = "IDAT".getBytes();
    private static int frameHeight;
    private static byte[] backBuffer2 = new byte[323774];
    private static int seed;
    private static int level = 1;
    private static int lastFontKey = -1;
    private static int selectedIndex = -1;
    private static Graphics offscreen = null;
    private static int currentTime;
    private static int timeSinceUpdate;
    private static byte[] saveData;
    private static int[] intTable;
    private static byte defaultVolume;
    private static DataInputStream dataStream;
    private static boolean[] flags2 = new boolean[20];
    private static ByteArrayOutputStream byteSink;
    private static DataOutputStream dataSink;
    private static ByteArrayInputStream byteSource;
    private static DataInputStream dataInput;
    private static boolean soundOn;
    private static int bonusCount;
    private static int pendingY;
    private static int bonusTimer;
    private static int bonusScore;
    private static int dragY;
    private static int dragZ;
    private static short[] curveTable = new short[150];
    private static short[] sineTable;
    private static int animStep;
    private static int worldX;
    private static int worldY;
    private static int worldZ;
    private static Level[] levels;
    private static boolean buildingsLoaded;
    private static byte[] missionDefaults;
    private static byte[] buildingData;
    private static int mapOffsetX;
    private static int mapOffsetY;
    private static int mapCursor;
    private static int rotationIndex;
    private static int prevTime;
    private static int mapScale;
    private static int mapCount;
    private static Enemy[] entries;
    private static Effect[] effects;
    private static int cursorX;
    private static int cursorY;
    private static int gridCols;
    private static int gridRows;
    private static int tileWidth;
    private static int tileHeight;
    private static int[] occupancy;
    private static int cameraX2;
    private static int cameraY2;
    private static int phase;
    private static int lastShakeOffset;
    private static int firstNode;
    private static int keyRight;
    private static int pressedA;
    private static int pressedB;
    private static Node[] nodes2;
    private static Edge[] links;

    private static void initMissions() {
        if (!buildingsLoaded) {
            if ((buildingData = readRecord("missiondata")) == null) {
                // 45 missions, 8 bytes each; -1 marks a mission without a record
                buildingData = new byte[360];
                for (int i = 0; i < buildingData.length; ++i) {
                    buildingData[i] = -1;
                }

            }
            buildingsLoaded = true;
            levels = new Level[45];
            for (int i = 0; i < 45; ++i) {
                levels[i] = new Level();
            }

            int index = 0;
            int chapter = 0;
            while (chapter < 5) {
                int stage = 0;
                while (stage < 3) {
                    int mission = 0;
                    while (mission < 3) {
                        loadMission(chapter, stage, mission, levels[index++]);
                        mission++;
                    }
                    stage++;
                }
                chapter++;
            }
        }
    }

    private static boolean saveMission(int chapter, int stage, int mission, Level data, boolean persist) {
        if (stage >= 0 && mission >= 0) {
            StringBuffer keyBuffer = new StringBuffer();
            keyBuffer.append("tik_missData_");
            keyBuffer.append(chapter);
            keyBuffer.append("");
            keyBuffer.append(stage);
            keyBuffer.append("");
            keyBuffer.append(mission);
            String key = keyBuffer.toString();
            byte[] bytes = null;
            try {
                GameScreen.byteSink = new ByteArrayOutputStream();
                GameScreen.dataSink = new DataOutputStream(GameScreen.byteSink);
                GameScreen.dataSink.writeByte((byte) ((data.flagA ? 1 : 0) | ((data.flagB ? 1 : 0) << 1)));
                GameScreen.dataSink.writeByte((byte) data.paramA);
                GameScreen.dataSink.writeByte((byte) data.paramB);
                GameScreen.dataSink.writeByte((byte) data.paramD);
                GameScreen.dataSink.writeByte((byte) data.paramE);
                GameScreen.dataSink.writeByte(data.paramF);
                GameScreen.dataSink.writeByte(data.paramG);
                GameScreen.dataSink.writeByte(data.paramH);
                bytes = GameScreen.byteSink.toByteArray();
                GameScreen.byteSink = null;
                GameScreen.dataSink = null;
                writeMissionBytes(chapter, stage, mission, bytes, persist);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    private static boolean loadMission(int chapter, int stage, int mission, Level data) {
        if (stage >= 0 && mission >= 0) {
            StringBuffer keyBuffer = new StringBuffer();
            keyBuffer.append("tik_missData_");
            keyBuffer.append(chapter);
            keyBuffer.append("");
            keyBuffer.append(stage);
            keyBuffer.append("");
            keyBuffer.append(mission);
            String key = keyBuffer.toString();
            data.flagA = false;
            data.flagB = false;
            data.paramB = 0;
            data.paramC = 0;
            data.paramD = 0;
            data.paramE = 0;
            data.paramF = 0;
            data.paramG = 0;
            data.paramH = 0;
            readFrameHeader(chapter, stage, mission, data);
            byte[] bytes;
            if ((bytes = readMissionBytes(chapter, stage, mission)) == null) {
                // No record yet: store the built-in defaults for this mission first
                boolean created;
                if (stage >= 0 && mission >= 0) {
                    new StringBuffer().append("tik_missData_").append(chapter).append("").append(stage).append("")
                            .append(mission).toString();
                    Level defaults = new Level();
                    defaults.flagA = false;
                    defaults.flagB = false;
                    defaults.paramA = 0;
                    defaults.paramB = 0;
                    defaults.paramC = 0;
                    defaults.paramD = 0;
                    defaults.paramE = 0;
                    defaults.paramF = 0;
                    defaults.paramG = 0;
                    defaults.paramH = 0;
                    defaults.paramB = missionDefaults[(chapter * 9 + stage * 3 + mission) * 3];
                    defaults.paramA = missionDefaults[(chapter * 9 + stage * 3 + mission) * 3 + 1];
                    defaults.paramC = missionDefaults[(chapter * 9 + stage * 3 + mission) * 3 + 2];
                    // the record store is written once, after the last mission
                    created = saveMission(chapter, stage, mission, defaults, chapter == 4 && stage == 2 && mission == 2);
                } else {
                    created = false;
                }
                if (!created) {
                    return false;
                }
                if ((bytes = readMissionBytes(chapter, stage, mission)) == null) {
                    return false;
                }
            }

            try {
                byteSource = new ByteArrayInputStream(bytes);
                dataInput = new DataInputStream(byteSource);
                byte flags = dataInput.readByte();
                data.flagA = (flags & 1) != 0;
                data.flagB = (flags & 2) != 0;
                data.paramA = dataInput.readByte();
                data.paramB = dataInput.readByte();
                data.paramC = 5;
                data.paramD = dataInput.readByte();
                data.paramE = dataInput.readByte();
                data.paramF = dataInput.readByte();
                data.paramG = dataInput.readByte();
                data.paramH = dataInput.readByte();
                byteSource = null;
                dataInput = null;
                return true;
            } catch (Exception e) {
                return false;
            }

        }
        return false;
    }

    private static boolean saveBuilding() {
        if (worldY >= 0 && worldZ >= 0) {
            StringBuffer keyBuffer = new StringBuffer();
            keyBuffer.append("tik_building_");
            keyBuffer.append(worldX);
            keyBuffer.append("");
            keyBuffer.append(worldY);
            keyBuffer.append("");
            keyBuffer.append(worldZ);
            String key = keyBuffer.toString();
            byte[] bytes = null;
            try {
                GameScreen.byteSink = new ByteArrayOutputStream();
                GameScreen.dataSink = new DataOutputStream(GameScreen.byteSink);
                if (!saveState()) {
                    return false;
                }
                bytes = byteSink.toByteArray();
                byteSink = null;
                dataSink = null;
                writeRecord(key, bytes);
                return true;
            } catch (Exception e) {
                return false;
            }

        }
        return false;
    }

    private static boolean loadBuilding() {
        if (worldY >= 0 && worldZ >= 0) {
            StringBuffer keyBuffer = new StringBuffer();
            keyBuffer.append("tik_building_");
            keyBuffer.append(worldX);
            keyBuffer.append("");
            keyBuffer.append(worldY);
            keyBuffer.append("");
            keyBuffer.append(worldZ);
            String key = keyBuffer.toString();
            byte[] bytes;
            if ((bytes = readRecord(key)) == null) {
                return false;
            }

            try {
                byteSource = new ByteArrayInputStream(bytes);
                dataInput = new DataInputStream(byteSource);
                if (!loadState()) {
                    return false;
                }
                byteSource = null;
                dataInput = null;
                refreshBuilding();
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    private static byte[] readMissionBytes(int chapter, int stage, int mission) {
        int offset = chapter * 9 + stage * 3 + mission << 3;
        if (buildingData[offset] < 0) {
            return null;
        }

        byte[] bytes = new byte[8];
        for (int i = 0; i < 8; i++) {
            bytes[i] = buildingData[offset + i];
        }
        return bytes;
    }

    private static void writeMissionBytes(int chapter, int stage, int mission, byte[] bytes, boolean persist) {
        int offset = chapter * 9 + stage * 3 + mission << 3;
        for (int i = 0; i < 8; i++) {
            buildingData[offset + i] = bytes[i];
        }
        if (persist) {
            writeRecord("missiondata", buildingData);
        }
    }

    private static void setViewMode(int mode) {
        if (mode != mapScale) {
            prevTime = currentTime;
            mapOffsetY = mapOffsetX;
            mapCursor = rotationIndex;
            switch (mode) {
                case 0:
                    mapOffsetX = tileWidth;
                    break;
                case 1:
                    mapOffsetX = (4 * tileWidth >> 3) + 512;
                    break;
                case 2:
                    mapOffsetX = tileWidth * 3 >> 2;
                    break;
                default:
                    break;
            }

            if (mapScale == 4 || mapScale == 3) {
                mapOffsetY = mapOffsetX;
            }
            mapScale = mode;
        }
    }

    private static void renderWorld(int x, int y) {
        if ((pressedA != firstNode && pressedA != keyRight || pressedB != firstNode && pressedB != keyRight)
                && mapScale != 2) {
            prevTime = currentTime;
            if (mapScale == 0) {
                mapOffsetY = 28 * tileWidth / 16;
            }
            if (mapScale == 1) {
                mapOffsetY = 14 * tileWidth / 16;
            }
        }

        int elapsed = currentTime - prevTime;
        int startCursor = mapCursor;
        int radius = easeLerp(mapOffsetY, mapOffsetX, elapsed, 200, 4);
        if (mapOffsetY > mapOffsetX) {
            radius = lerp(mapOffsetX, mapOffsetY, 200 - elapsed, 200);
        }
        if (startCursor < 0) {
            startCursor -= 512 * (startCursor >> 9);
        }
        int angle = startCursor & 511;
        if (mapScale == 4) {
            int cycleTime = elapsed % 500;
            mapOffsetX = lerp(-tileWidth, -2 * tileWidth, cycleTime, 500);
            radius = -tileWidth + (tileWidth * sineTable[4 * (elapsed >> 1) / 3 & 511] >> 16);
            angle = 0;
        }
        int sprite;
        switch (mapScale) {
            case 1:
                angle = mapCursor - (elapsed >> 1);
                sprite = 1191;
                break;
            case 2:
                angle = lerp(mapCursor %= 511, mapCursor + (127 - mapCursor % 127) + 1, elapsed, 150);
                sprite = 1174;
                break;
            case 3:
                return;
            case 4:
                sprite = 1190;
                break;
            default:
                angle = mapCursor + (elapsed >> 2);
                sprite = 1158;
                break;
        }
        rotationIndex = angle;
        while (rotationIndex < 0) {
            rotationIndex += 511;
        }
        if (phase == 0) {
            radius += easeLerp(180224, 0, timeSinceUpdate - lastShakeOffset, 500, 0);
        }
        if (mapScale != 4) {
            // four markers spaced a quarter turn apart around (x, y)
            int scaled = radius >> 5;
            for (int i = 0; i < 4; i++) {
                int markerAngle = angle + i * 511 / 4 & 511;
                short sin = sineTable[markerAngle];
                short cos = sineTable[markerAngle + 128 & 511];
                drawSprite(sprite + ((markerAngle - 15 >> 5) + 1 & 15),
                        (x + (sin * scaled >> 9) + cameraX2) * 12 / tileWidth + 88,
                        -(y + (cos * scaled >> 9) + cameraY2) * 12 / tileHeight + 110, 3, 0);
            }
            return;
        }
        drawSprite(sprite, (x + radius + cameraX2) * 12 / tileWidth + 88, -(y + cameraY2) * 12 / tileHeight + 110, 3, 1);
        drawSprite(sprite, (x - radius + cameraX2) * 12 / tileWidth + 88, -(y + cameraY2) * 12 / tileHeight + 110, 3, 3);
        drawSprite(sprite, (x + cameraX2) * 12 / tileWidth + 88, -(y + radius + cameraY2) * 12 / tileHeight + 110, 3, 0);
        drawSprite(sprite, (x + cameraX2) * 12 / tileWidth + 88, -(y - radius + cameraY2) * 12 / tileHeight + 110, 3, 2);
    }

    private static void markUnitCells(int unit, boolean clear) {
        int col = entries[unit].posX / tileWidth;
        int row = entries[unit].posY / tileHeight;
        int minCol = col > 0 ? col - 1 : 0;
        int maxCol = col < gridCols - 1 ? col + 1 : gridCols - 1;
        int minRow = row > 0 ? row - 1 : 0;
        int maxRow = row < gridRows - 1 ? row + 1 : gridRows - 1;
        for (int cellX = minCol; cellX <= maxCol; cellX++) {
            for (int cellY = minRow; cellY <= maxRow; cellY++) {
                int cell = cellY * gridCols + cellX;
                // each unit owns one bit above the low 16 bits of a cell
                int bit = 1 << unit + 16;
                if (clear) {
                    occupancy[cell] &= ~bit;
                } else {
                    occupancy[cell] |= bit;
                }
            }
        }

    }

    private static void orderUnit(int unit, int target) {
        if (entries[unit].edgeIndex == -1) {
            markUnitCells(unit, true);
        }
        entries[unit].ordered = true;
        entries[unit].targeted = target != -1;
        entries[unit].targetIndex = target;
        if (target != -1) {
            entries[unit].orderTime = currentTime;
            spawnEffect(13, entries[unit].posX, entries[unit].posY, false);
        }
    }

    private static void updateUnits() {
        int unit = 0;
        while (unit < mapCount) {
            if (!entries[unit].ordered && entries[unit].edgeIndex >= 0) {
                Edge edge;
                if ((edge = links[entries[unit].edgeIndex]).blocked) {
                    // snap to the nearer end of the blocked edge
                    entries[unit].edgeIndex = -1;
                    if (entries[unit].edgePos < 16) {
                        entries[unit].posX = nodes2[edge.fromNode].x;
                        entries[unit].posY = nodes2[edge.fromNode].y;
                    } else {
                        entries[unit].posX = nodes2[edge.toNode].x;
                        entries[unit].posY = nodes2[edge.toNode].y;
                    }
                } else {
                    Edge current = links[entries[unit].edgeIndex];
                    int dx = nodes2[current.toNode].x - nodes2[current.fromNode].x;
                    int dy = nodes2[current.toNode].y - nodes2[current.fromNode].y;
                    int offsetX = dx * entries[unit].edgePos;
                    int offsetY = dy * entries[unit].edgePos;
                    int oldX = entries[unit].posX;
                    int oldY = entries[unit].posY;
                    entries[unit].posX = nodes2[current.fromNode].x + (offsetX >> 5);
                    entries[unit].posY = nodes2[current.fromNode].y + (offsetY >> 5);
                    entries[unit].prevX = oldX;
                    entries[unit].prevY = oldY;
                    if (entries[unit].edgeIndex >= 0) {
                        int moveX = entries[unit].posX - entries[unit].prevX;
                        int moveY = entries[unit].posY - entries[unit].prevY;
                        int heading = moveX >> 4;
                        if (moveY << 2 < 0) {
                            if (heading > 256) {
                                heading -= moveY >> 4;
                            } else {
                                heading += moveY >> 4;
                            }
                        }
                        heading += 1024;
                        int targetHeading = heading << 2;
                        int sinceOrder;
                        if ((sinceOrder = currentTime - entries[unit].orderTime) < 1500) {
                            // fading wobble right after an order
                            short wobble;
                            targetHeading += ((2500 - sinceOrder)
                                    * ((wobble = sineTable[sinceOrder * 6 / 5 >> 1 & 511]) * abs(wobble) >> 14) >> 2)
                                    / 2500;
                        }
                        entries[unit].heading = lerp(entries[unit].heading, targetHeading, 30, 100);
                    }
                }
            }
            unit++;
        }
    }

    private static void drawUnits() {
        int unit = 0;
        while (unit < mapCount) {
            int elapsed = currentTime - entries[unit].orderTime;
            if ((!entries[unit].ordered || entries[unit].targeted) && (!entries[unit].targeted || elapsed <= 800)) {
                int drawX = entries[unit].posX;
                int drawY = entries[unit].posY;
                int sprite = 937;
                int anchor = 3;
                if (!entries[unit].targeted) {
                    if (entries[unit].edgeIndex < 0) {
                        int frame = 10 * (currentTime + hashInt(unit)) >> 10 & 7;
                        if ((hashInt(unit) & 2) != 0) {
                            frame = 7 - frame;
                        }

                        sprite = frame + 942;
                    } else {
                        anchor = 17;
                        int frame;
                        sprite = ((frame = entries[unit].heading >> 10) < 0 ? 0 : frame > 7 ? 7 : frame) + 950;
                    }
                }
                if (entries[unit].targeted) {
                    sprite += elapsed * 15 / 1000 % 4;
                    drawX = lerp(entries[unit].posX, computeX(entries[unit].targetIndex), elapsed, 800);
                    drawY = easeLerp(entries[unit].posY, entries[unit].posY + tileHeight / 4, elapsed, 800, 80);
                    if (phase == 5) {
                        drawY += tileHeight;
                    }
                }
                drawSprite(sprite, (drawX + cameraX2) * 12 / tileWidth + 88, -(drawY + cameraY2) * 12 / tileHeight + 110, anchor, 0);
                int sinceOrder = currentTime - entries[unit].orderTime;
                if (entries[unit].edgeIndex >= 0 && sinceOrder > 400 && sinceOrder - 400 < 350) {
                    sinceOrder -= 400;
                    drawSprite(14 + (sinceOrder << 2) / 350, (drawX + cameraX2) * 12 / tileWidth + 88,
                            -(drawY + cameraY2) * 12 / tileHeight + 110 + 5, 3, 0);
                }
            }
            unit++;
        }

    }

    private static void updateBonus() {
        if (saveData[0] != 0) {
            for (int i = 0; i < 10; i++) {
                if (effects[i].kind != -1 && currentTime - effects[i].startTime >= effects[i].duration) {
                    if (!effects[i].flag) {
                        triggerSound(effects[i].kind, effects[i].value, 1);
                    } else {
                        triggerSound(effects[i].kind, effects[i].value, 0);
                    }

                    effects[i].kind = -1;
                }
            }
        }
    }

    private static void clearEffects() {
        for (int i = 0; i < 10; i++) {
            effects[i].kind = -1;
        }
    }

    private static void addEffect(int kind, int delay, boolean flag, int value) {
        int slot = -1;
        int i;
        for (i = 0; i < 10; i++) {
            if (effects[i].kind == -1) {
                slot = i;
                break;
            }
        }
        if (slot == -1) {
            return;
        }

        effects[slot].kind = kind;
        effects[slot].startTime = currentTime;
        effects[slot].duration = delay;
        effects[slot].flag = flag;
        effects[slot].value = value;
    }


    private static void resetCursor() {
        cursorX = 0;
        cursorY = -262144;
    }

}
