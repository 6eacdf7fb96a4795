import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {

    private static int[] pixels;
    private static int frameCounter;
    private static int cameraMode;
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] readBuffer = new byte[4096];
    private static byte[] backBuffer2 = new byte[323774];
    private static int seed;
    private static Image[] images = new Image[1886];
    private static VolumeControl volumeControl;
    private static int elapsedTime;
    private static DataInputStream dataStream;
    private static Graphics graphics2;
    private static int lifeCount;
    private static int cardWidth;
    private static int animLength;
    private static int pageCount;
    private static short[] sineTable;
    private static ObjectEntry[] objects;
    private static ActorEntry[] actors;
    private static int eventCount2;
    private static int emitterCount;
    private static int slotCursor;
    private static int gridCols;
    private static int gridRows;
    private static int tileWidth;
    private static int tileHeight;
    private static int[] occupancy;
    private static int[] tileTypes;
    private static int[] blockedRects;
    private static int blockedRectCount;
    private static boolean initialized;
    private static int actionTimer;
    private static int cameraX2;
    private static int cameraY2;
    private static byte[][] frameData;
    private static int phase;

    private static void spawnEffect(int type, int x, int y, boolean replace) {
        int holdMs = 0;
        boolean hasLinkedObject = false;
        int linkedObjectIndex = -1;
        switch (type) {
            case 0:
                if (nextPositiveInt() % 10 == 0) {
                    int velX = nextPositiveInt() % 1000 - 500;
                    int lifetime = 375 + nextPositiveInt() % 375;
                    addParticle(0, x + (nextPositiveInt() % tileWidth - (tileWidth >> 1)), y + (nextPositiveInt() % tileWidth - (tileWidth >> 1)), velX, 3000, 0, -50,
                            lifetime, false, -1, replace);
                }
                if (nextPositiveInt() % 5 == 0) {
                    addParticle(1, x, y, nextPositiveInt() % 12000 - 6000, 10000, 0, -1000, 1000
                            + nextPositiveInt() % 1000, false, -1, replace);
                    return;
                }
                break;
            case 1:
                for (int i = 0; i < 4; i++) {
                    int lifetime;
                    if (phase == 0) {
                        lifetime = 1000 + nextPositiveInt() % 500 >> 1;
                    } else {
                        lifetime = 3000;
                    }
                    int offsetX = nextPositiveInt() % (2 * tileWidth) - tileWidth;
                    int offsetY = nextPositiveInt() % tileHeight;
                    if (phase == 0) {
                        offsetX = (offsetX >> 1);
                        offsetY = (-offsetY >> 1);
                    }
                    hasLinkedObject = true;
                    linkedObjectIndex = 4;
                    addParticle(2, x + offsetX, y + offsetY, (offsetX >> 1), (offsetY >> 1), 0, -1000, lifetime, true, 4, replace);
                }
                // falls through: sparks also leave a trail
            case 2:
                for (int i = 0; i < 3; i++) {
                    int velX = nextPositiveInt() % 1000 - 500;
                    int lifetime = 250 + nextPositiveInt() % 250;
                    addParticle(0, x + (nextPositiveInt() % tileWidth - (tileWidth >> 1)), y
                            + (nextPositiveInt() % tileHeight - (tileHeight >> 1)), velX, 3000, 0, -100, lifetime, hasLinkedObject, linkedObjectIndex, replace);
                }
                return;
            case 3: {
                int offX = nextPositiveInt() % (tileWidth >> 1) - (tileWidth >> 2);
                int offY = (tileHeight >> 1);
                if (nextPositiveInt() % 24 == 0) {
                    addParticle(0, x + offX, y + offY, nextPositiveInt() % 1000 - 500, 3000, 0, -50,
                            250 + nextPositiveInt() % 150, false, -1, replace);
                }
                if (nextPositiveInt() % 3 == 0) {
                    int dy = 6000 + nextPositiveInt() % 2000;
                    int dx = nextPositiveInt() % 5000 - 2500;
                    holdMs = nextPositiveInt() % 100 - 50;
                    addParticle(3, x + offX, y + offY, dx, dy, holdMs, -200, 250
                            + nextPositiveInt() % 350, false, -1, replace);
                }
                for (int i = 0; i < 2; i++) {
                    int dy = nextPositiveInt() % 10000 + 6000;
                    int dx = nextPositiveInt() % 5000 - 2500;
                    int holdMs2 = 500 + nextPositiveInt() % 500;
                    addParticle(4, x, y + nextPositiveInt() % (tileHeight << 1), dx, dy, holdMs, -1000, holdMs2, false, -1, replace);
                }
                return;
            }
            case 4:
                if (nextPositiveInt() % 2 == 0) {
                    addParticle(5, x, y, nextPositiveInt() % 100 - 50, 1000, 0, -100, 500
                            + nextPositiveInt() % 250, false, -1, replace);
                    return;
                }
                break;
            case 5: {
                int holdMs2 = 2000 + nextPositiveInt() % 1000;
                int dy = 7500 + nextPositiveInt() % 2500;
                addParticle(6, x, y, nextPositiveInt() % 20000 - 10000, dy, 0, -1000, holdMs2, true, 4, replace);
                return;
            }
            case 6: {
                int dx = nextPositiveInt() % 5000 + 5000;
                if ((nextPositiveInt() & 1) == 0) {
                    dx = -dx;
                }
                addParticle(7, x, y, dx, 20000, 0, -1500, 3500, false, -1, replace);
                break;
            }
            case 7:
                for (int i = 0; i < 7; i++) {
                    int lifetime = 250 + nextPositiveInt() % 250;
                    int dx = nextPositiveInt() % (tileWidth << 2) - (tileWidth << 1);
                    addParticle(0, x + dx, y + (nextPositiveInt() % (tileHeight << 1) + tileHeight * 3), dx / 30, 3000, 0, -150, lifetime, false, -1, replace);
                }
                return;
            case 8:
                for (int i = 0; i < 3; i++) {
                    int lifetime = 250 + nextPositiveInt() % 250;
                    int dx = nextPositiveInt() % (tileWidth << 2) - (tileWidth << 1);
                    addParticle(0, x + dx, y + nextPositiveInt() % (tileHeight << 1), dx / 30, 3000, 0, -150, lifetime, false, -1, replace);
                }
                return;
            case 9:
                // the bound is drawn again on every pass
                for (int i = 0; i < 5 + nextPositiveInt() % 16; i++) {
                    int dy = nextPositiveInt() % 10000 + 15000;
                    int lifetime = 500 + nextPositiveInt() % 500;
                    int offY = 40960;
                    int offX;
                    int velX = (offX = nextPositiveInt() % 60 - 30 << 10) / 5;
                    addParticle(8, x + offX, y + offY, velX, dy, 0, -1300, lifetime, false, -1, replace);
                }
                return;
            case 10:
                for (int i = 0; i < 4; i++) {
                    int lifetime = 250 + nextPositiveInt() % 250;
                    addParticle(9, x + (nextPositiveInt() % tileWidth - (tileWidth >> 1)), y
                            + (nextPositiveInt() % tileHeight - (tileHeight >> 1)), 1000, 0, -150, 0,
                            lifetime, false, -1, replace);
                }
                return;
            case 11:
                if (nextPositiveInt() % 7 == 0) {
                    for (int i = 0; i < 13; i++) {
                        int lifetime = 300 + nextPositiveInt() % 250;
                        addParticle(10, x + (nextPositiveInt() % (tileWidth >> 1) - (tileWidth >> 2)), y
                                + (nextPositiveInt() % (tileHeight >> 1) - (tileHeight >> 2)), 1000, 0, -150, 0,
                                lifetime, false, -1, replace);
                    }
                    return;
                }
                break;
            case 12:
                // ring of ten particles moving toward the center
                for (int i = 0; i < 10; i++) {
                    int lifetime = 250 + nextPositiveInt() % 250;
                    short sinFac = sineTable[(i << 9) / 10];
                    short cosFac = sineTable[(i << 9) / 10 + 128 & 0x1ff];
                    int dx = sinFac << 3;
                    int dy = cosFac << 3;
                    int velX = -dx >> 3;
                    int velY = -dy >> 3;
                    addParticle(11, x + dx, y + (dy - (tileHeight >> 1)), velX, velY,
                            -velX >> 6, -velY >> 6, lifetime, false, -1,
                            replace);
                }
                return;
            case 13:
                for (int i = 0; i < 10; i++) {
                    int lifetime = 250 + nextPositiveInt() % 250;
                    short sinFac = sineTable[(i << 9) / 10];
                    short cosFac = sineTable[(i << 9) / 10 + 128 & 0x1ff];
                    int dx = -sinFac >> 1;
                    int dy = -cosFac >> 1;
                    addParticle(11, x, y, dy, dx, -dy >> 4, -350 - (dx >> 4),
                            lifetime, false, -1, replace);
                }
                return;
            case 14:
            case 15:
                for (int i = 0; i < 10; i++) {
                    int lifetime;
                    if (type == 15) {
                        lifetime = 250 + nextPositiveInt() % 75;
                    } else {
                        lifetime = 350 + nextPositiveInt() % 250;
                    }
                    short sinFac = sineTable[(i << 9) / 10];
                    short cosFac = sineTable[(i << 9) / 10 + 128 & 0x1ff];
                    int dx = -sinFac >> 1;
                    int dy = -cosFac >> 1;
                    addParticle(11, x, y, dy, dx, -dy >> 5, -350 - (dx >> 4),
                            lifetime, false, -1, replace);
                }
                return;
            case 16: {
                int dx = ((nextPositiveInt() % 101 >> 1) - 25 + 88 - 88) * tileWidth / 12 - cameraX2;
                int dy = -(-nextPositiveInt() % 3 + 110 - 110) * tileHeight / 12 - cameraY2;
                for (int i = 0; i < 30; i++) {
                    int velY = 9000 + nextPositiveInt() % 9000;
                    addParticle(13, x + dx, y + dy, nextPositiveInt() % 10000 - 5000, velY,
                            nextPositiveInt() % 100 - 50, -600, 250 + nextPositiveInt() % 350, false, -1, replace);
                }
                return;
            }
            default:
                for (int i = 0; i < 10; i++) {
                    int lifetime = 250 + nextPositiveInt() % 250;
                    int dy = nextPositiveInt() % tileHeight - (tileHeight >> 1);
                    int offX1 = 4000 - nextPositiveInt() % 8000;
                    addParticle(11, x, y + dy, 4000 - nextPositiveInt() % 8000, offX1, 0, 0,
                            lifetime, false, -1, replace);
                }
                return;
        }
    }

    private static void drawParticles() {
        // interpolate between the previous and current position within the 33 ms tick
        int mu = (actionTimer << 10) / 33;
        int muInv = 1024 - mu;

        for (int i = 0; i < eventCount2; i++) {
            if (!objects[i].free) {
                ObjectEntry lb;
                int curX = (lb = objects[i]).x * mu + lb.prevX * muInv >> 10;
                int curY = lb.y * mu + lb.prevY * muInv >> 10;

                if (lb.screenFixed) {
                    curX -= cameraX2;
                    curY -= cameraY2;
                }
                int relLife = (lb.age << 10) / lb.lifetime;
                switch (lb.type) {
                    case 0:
                        drawSprite(28 + (relLife * 3 >> 10), (curX + cameraX2) * 12 / tileWidth + 88,
                                -(curY + cameraY2) * 12 / tileHeight + 110, 3, 0);
                        break;
                    case 1:
                        graphics2.setColor(0);
                        graphics2.fillRect((curX + cameraX2) * 12 / tileWidth + 88, -(curY + cameraY2) * 12 / tileHeight + 110, 2, 2);
                        break;
                    case 2: {
                        int diminishVal = (lb.age & 0x1ff) + (hashInt(i) & 0x1ff) + 4 >> 3 & 0x1f;
                        int onLowerLayer = 0;
                        if (diminishVal >= 16) {
                            onLowerLayer = 1;
                            diminishVal -= 16;
                        }

                        drawSprite(diminishVal + 958, (curX + cameraX2) * 12 / tileWidth + 88, -(curY + cameraY2) * 12 / tileHeight + 110, 3, onLowerLayer);
                        break;
                    }
                    case 3:
                        drawSprite(35 + (relLife * 5 >> 10), (curX + cameraX2) * 12 / tileWidth + 88,
                                -(curY + cameraY2) * 12 / tileHeight + 110, 3, 0);
                        break;
                    case 4:
                        drawSprite(31 + (relLife << 2 >> 10), (curX + cameraX2) * 12 / tileWidth + 88,
                                -(curY + cameraY2) * 12 / tileHeight + 110, 3, 0);
                        break;
                    case 5:
                        drawSprite(40 + (relLife * 3 >> 10), (curX + cameraX2) * 12 / tileWidth + 88,
                                -(curY + cameraY2) * 12 / tileHeight + 110, 3, 0);
                        break;
                    case 6: {
                        int frame = 3 * (lb.age << 10) / 500 >> 10;
                        drawSprite((frame > 2 ? 2 : frame) + 928,
                                (curX + cameraX2) * 12 / tileWidth + 88, -(curY + cameraY2) * 12 / tileHeight + 110, 3, 0);
                        break;
                    }
                    case 7:
                        drawScaledSprite(-1, curX, curY, 17, 13 * (relLife << 10) / 10, 0);
                        break;
                    case 8:
                        graphics2.setColor(0xF7F6E2);
                        graphics2.fillRect((curX + cameraX2) * 12 / tileWidth + 88 - 3, -(curY + cameraY2) * 12 / tileHeight + 110 - 3, 3, 3);
                        break;
                    case 9:
                        drawSprite(22 + (relLife * 6 >> 10), (curX + cameraX2) * 12 / tileWidth + 88, -(curY + cameraY2) * 12 / tileHeight + 110, 3, 0);
                        break;
                    case 11:
                        drawSprite(18 + (relLife << 2 >> 10), (curX + cameraX2) * 12 / tileWidth + 88, -(curY + cameraY2) * 12 / tileHeight + 110, 3, 0);
                        break;
                    case 12:
                        drawSprite(7 + (relLife << 2 >> 10), (curX + cameraX2) * 12 / tileWidth + 88, -(curY + cameraY2) * 12 / tileHeight + 110, 3, 0);
                        break;
                    case 13:
                        drawSprite(11 + (relLife * 3 >> 10), (curX + cameraX2) * 12 / tileWidth + 88, -(curY + cameraY2) * 12 / tileHeight + 110, 3, 0);
                        break;
                    default:
                        drawSprite(40 + ((1024 - relLife) * 3 >> 10), (curX + cameraX2) * 12 / tileWidth + 88,
                                -(curY + cameraY2) * 12 / tileHeight + 110, 3, 0);
                        break;
                }
            }
        }
    }

    private static int addParticle(int type, int x, int y, int velX, int velY, int velShiftX,
                                   int velShiftY, int ttl, boolean createOnDespawn, int trailEffect, boolean globalAlt) {
        int freeIndex;

        freeIndex = eventCount2;
        for (int i = 0; i < eventCount2; i++) {
            if (objects[i].free) {
                freeIndex = i;
                break;
            }
        }
        if (freeIndex == 250) {
            return -1;
        }

        objects[freeIndex].type = type;

        ObjectEntry lb;
        (lb = objects[freeIndex]).x = (objects[freeIndex]).startX = x;
        lb.y = (objects[freeIndex]).startY = y;
        objects[freeIndex].prevX = x - velX;
        objects[freeIndex].prevY = y - velY;
        objects[freeIndex].free = false;
        objects[freeIndex].age = 0;
        objects[freeIndex].accelX = velShiftX;
        objects[freeIndex].accelY = velShiftY;
        objects[freeIndex].lifetime = ttl;
        objects[freeIndex].screenFixed = globalAlt;
        objects[freeIndex].trailing = createOnDespawn;
        objects[freeIndex].trailEffect = trailEffect;

        if (freeIndex == eventCount2) {
            eventCount2++;
        }

        return freeIndex;
    }

    private static void updateParticles() {
        for (int ssIterator = 0; ssIterator < emitterCount; ssIterator++) {
            if (actors[ssIterator].delay > 0) {
                actors[ssIterator].delay -= 33;
            } else if (actors[ssIterator].duration > 0) {
                if (actors[ssIterator].worldSprite) {
                    drawWorldSprite(actors[ssIterator].effectType,
                            actors[ssIterator].x, actors[ssIterator].y);
                } else {
                    spawnEffect(actors[ssIterator].effectType, actors[ssIterator].x, actors[ssIterator].y, false);
                }
                actors[ssIterator].duration -= 33;
                if (actors[ssIterator].repeatCount > 0) {
                    actors[ssIterator].repeatCount--;
                    if (actors[ssIterator].repeatCount == 0) {
                        actors[ssIterator].duration = 0;
                    }
                }
            }
        }

        for (int i = 0; i < eventCount2; i++) {
            if (!objects[i].free) {
                ObjectEntry lb2 = objects[i];

                // update time
                lb2.age += 33;
                if (lb2.age >= lb2.lifetime) {
                    deactivateObstacle(i);
                } else {
                    if (!lb2.screenFixed) {
                        int minOffX = -188 * tileWidth / 12 - cameraX2;
                        int maxOffY = 210 * tileHeight / 12 - cameraY2;
                        int maxOffX = 188 * tileWidth / 12 - cameraX2;
                        int minOffY = -210 * tileHeight / 12 - cameraY2;
                        if (lb2.x < minOffX || lb2.x > maxOffX
                                || lb2.y > maxOffY || lb2.y < minOffY) {
                            deactivateObstacle(i);
                            continue;
                        }
                    }
                    if (lb2.type == 2 && phase == 0) {
                        // steer toward a fixed target with a sideways wobble
                        int currentDistX = -66 * tileWidth / 12 - cameraX2;
                        int currentDistY = 81 * tileHeight / 12 - cameraY2;
                        lb2.accelX = 0;
                        lb2.accelY = 0;
                        lb2.x = easeLerp(currentDistX, lb2.startX, lb2.lifetime - lb2.age, lb2.lifetime, -1)
                                + (tileWidth * sineTable[(lb2.age >> 1) + (hashInt(i) & 0x1ff) & 0x1ff] >> 14);
                        lb2.y = easeLerp(currentDistY, lb2.startY, lb2.lifetime - lb2.age, lb2.lifetime, -1);
                    }

                    // Verlet step with acceleration and slight damping
                    int tmpX = lb2.x;
                    int tmpY = lb2.y;
                    lb2.x += lb2.x - lb2.prevX + 1 * lb2.accelX - (lb2.x - lb2.prevX >> 7);
                    lb2.y += lb2.y - lb2.prevY + 1 * lb2.accelY - (lb2.y - lb2.prevY >> 7);

                    lb2.prevX = tmpX;
                    lb2.prevY = tmpY;

                    if (lb2.trailing) {
                        spawnEffect(lb2.trailEffect, lb2.x, lb2.y, false);
                    }
                }
            }
        }
        slotCursor += 33;
    }

    private static void initActors() {
        gridCols = 0;
        gridRows = 0;
        tileWidth = 0x8000;
        tileHeight = 0x8000;

        if (!initialized) {
            blockedRectCount = 0;
            initialized = true;
            blockedRects = new int[50 * 4];
        }
    }

    private static void drawLevel() {
        if (initialized) {
            initialized = false;

            blockedRects = null;

            for (int i = 0; i < blockedRectCount; i++) {
                images[i + 1836] = null;
            }

            blockedRectCount = 0;
        }

        occupancy = null;
        tileTypes = null;
    }

    private static void readFrameHeader(int animation, int animationType, int frameInAnim, Level levelRef) {
        byte[] readData = frameData[animation * 3 * 3 + animationType * 3 + frameInAnim];
        int i = 0;
        i++;
        byte width = readData[0];
        i++;
        byte height = readData[1];
        i++;
        levelRef.mode = readData[2];
        i++;

        byte localVarCount = readData[3];
        i++;
        byte localGreenZone;

        if ((localGreenZone = readData[4]) > 200 || localGreenZone < 0) {
            localGreenZone = 0;
        }

        levelRef.greenZone = localGreenZone;
        i++;
        i++;

        int[] mcs = new int[localVarCount];
        for (int o = 0; o < localVarCount; o++) {
            mcs[o] = readData[i++];
        }

        // count the cells whose mapped tile type is 12
        levelRef.markedTileCount = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = mcs[readData[i++]];
                if (c == 12) {
                    levelRef.markedTileCount++;
                }
            }
        }
    }
}
