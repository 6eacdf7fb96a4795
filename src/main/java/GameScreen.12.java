import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {

    private static int[] valueTable;
    private static int gameState;
    private static int subState;
    private static byte[] idatChunkType = "IDAT".getBytes();
    private static byte[] ioBuffer = new byte[4096];
    private static byte[] resourceBuffer = new byte[323774];
    private static int bufferPosition;
    private static int loadProgress = 0;
    private static VolumeControl volumeControl;
    private static int selectedIndex = -1;
    private static int scrollOffset;
    private static int frameCount;
    private static int elapsedTime;
    private static int pendingAction;
    private static byte[] progressFlags;
    private static boolean initialized;
    private static String[] strings = new String[205];
    private static Graphics graphics;
    private static DataInputStream dataInput;
    private static int score;
    private static int levelScore;
    private static int totalScore;
    private static short[] shortTable = new short[900];
    private static int enemyCount;
    private static Enemy[] enemies;
    private static int gravity;
    private static ObjectEntry[] objectEntries;
    private static ActorEntry[] actorEntries;
    private static int objectEntryCount;
    private static int actorEntryCount;
    private static int mapWidth;
    private static int mapHeight;
    private static int tileWidth;
    private static int tileHeight;
    private static int[] tileMap;
    private static int collisionTileX;
    private static int collisionTileY;
    private static int cameraX;
    private static int cameraY;
    private static boolean focusing;
    private static int currentLevel;
    private static int focusX;
    private static int focusY;
    private static int focusMode;
    private static Node[] nodes;
    private static Edge[] edges;
    private static int nodeCount;
    private static int edgeCount;
    private static int contactX;
    private static int contactY;
    private static int[] cellNodes;
    private static Unit[] units;
    private static int unitCount;

    private static void updatePhysics() {
        prePhysicsStep();
        for (int i = 0; i < nodeCount; i++) {
            Node node;
            if (!(node = nodes[i]).removed && (node.flags & 1) == 0) {
                node.forceX = node.prevX - node.x >> 9;
                node.forceY = node.prevY - node.y >> 9;
                node.forceY += gravity >> 10;
                node.forceX = node.forceX;
            }
        }

        for (int i = 0; i < unitCount; i++) {
            Unit unit;
            if ((unit = units[i]).cellColumn != -1) {
                int cell = unit.cellRow * 100 + unit.cellColumn;
                if (cellNodes[cell] != -1) {
                    Node node = nodes[cellNodes[cell]];
                    Node node2 = node;
                    node.forceY += unit.weight * gravity >> 15;
                    int forceX = node2.forceX;
                    int weight = unit.weight;
                    int horizontalFactor = 0;
                    node2.forceX = forceX + (horizontalFactor * weight >> 15);
                }
            }
        }

        for (int i = 0; i < nodeCount; i++) {
            Node node;
            if (!(node = nodes[i]).removed) {
                if ((node.flags & 1) == 0) {
                    int tempX = node.x;
                    int tempY = node.y;
                    node.x += node.x - node.prevX + 1 * node.forceX - (node.x - node.prevX >> 7);
                    node.y += node.y - node.prevY + 1 * node.forceY - (node.y - node.prevY >> 7);

                    node.prevX = tempX;
                    node.prevY = tempY;
                    //spawn a trail effect when the node moves fast
                    final int deltaX = node.x - node.prevX >> 5;
                    final int deltaY = node.y - node.prevY >> 5;
                    if (deltaX * deltaX + deltaY * deltaY > 25600) {
                        spawnEffect(4, node.x, node.y);
                    }
                }
                node.contacts = 0;
            }
        }

        for (int n = 0; n < 3; ++n) {
            for (int j = 0; j < edgeCount; j++) {
                if (!edges[j].removed) {
                    Node first = nodes[edges[j].nodeA];
                    Node second;
                    final int deltaX = (second = nodes[edges[j].nodeB]).x - first.x >> 5;
                    final int deltaY = second.y - first.y >> 5;
                    int lengthTerm;
                    if ((lengthTerm = (deltaX * deltaX + deltaY * deltaY) * 3 + edges[j].restLength) > edges[j].restLength && lengthTerm >> 5 > 0) {
                        final int factor = 512 + ((edges[j].restLength << 5) / (lengthTerm >> 5) - 256);
                        final int corrX = (deltaX * factor >> 10) - (deltaX >> 1);
                        final int corrY = (deltaY * factor >> 10) - (deltaY >> 1);
                        final int pushX = (corrX << 5) * 83 >> 8;
                        final int pushY = (corrY << 5) * 83 >> 8;
                        final int moveX = pushX * 1;
                        final int moveY = pushY * 1;
                        first.x -= moveX;
                        first.y -= moveY;
                        second.x += moveX;
                        second.y += moveY;
                        final Edge edge = edges[j];
                        edge.stress += pushX + pushY;
                    }
                }
            }

            for (int j = 0; j < nodeCount; j++) {
                Node node2;
                if (!(node2 = nodes[j]).removed) {
                    if ((nodes[j].flags & 1) != 0) {
                        node2.x = node2.prevX;
                        node2.y = node2.prevY;
                    } else {
                        if (node2.x < 0) {
                            node2.y = node2.prevY;
                            node2.x = 0;
                            node2.prevX = 0;
                        }
                        if (node2.x >= mapWidth * tileWidth) {
                            node2.y = node2.prevY;
                            node2.prevX = (node2.x = mapWidth * tileWidth - 1);
                        }
                        if (node2.y < -10 * tileHeight) {
                            final int fallenNode = j;
                            vibrate(100);
                            for (int k = 0; k < edgeCount; ++k) {
                                if (!edges[k].removed) {
                                    if (edges[k].nodeA == fallenNode || edges[k].nodeB == fallenNode) {
                                        removeEdge(k, false);
                                        for (int m = 0; m < enemyCount; ++m) {
                                            if (!enemies[m].removed) {
                                                if (enemies[m].edgeIndex == k) {
                                                    releaseEnemy(m, -1);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            markDead(fallenNode);
                        } else {
                            Node node3;
                            if ((node3 = nodes[j]).x >= 0 && node3.y >= 0 && node3.x < tileWidth * mapWidth
                                    && node3.y < tileHeight * mapHeight && tileMap.length != 0) {
                                int tileX = node3.x / tileWidth;
                                int tileY = node3.y / tileHeight;
                                int prevTileX = node3.prevX / tileWidth;
                                int prevTileY = node3.prevY / tileHeight;
                                int collision;
                                if ((collision = getCollisionType(node3.prevX, node3.prevY, node3.x, node3.y, true)) == 3) {
                                    if (prevTileX > tileX || prevTileY > tileY) {
                                        collision = 1;
                                    }
                                } else if (collision == 2) {
                                    if (prevTileX < tileX || prevTileY > tileY) {
                                        collision = 1;
                                    }
                                } else if (collision == 4) {
                                    if (prevTileX > tileX || prevTileY < tileY) {
                                        collision = 1;
                                    }
                                } else if (collision == 5 && (prevTileX < tileX || prevTileY < tileY)) {
                                    collision = 1;
                                }
                                resolveCollision(j, collision, node3.x, node3.y, node3.prevX, node3.prevY, 256);
                            }
                        }
                    }
                }
            }

            for (int j = 0; j < edgeCount; j++) {
                if (!edges[j].removed) {
                    final Node node3 = nodes[edges[j].nodeA];
                    final Node node4 = nodes[edges[j].nodeB];

                    final int actorX = node3.x / tileWidth;
                    final int actorY = node3.y / tileHeight;
                    final int targetX = node4.x / tileWidth;
                    final int targetY = node4.y / tileHeight;

                    if (actorY >= 0 && actorY < mapHeight && targetY >= 0 && targetY < mapHeight
                            && actorX >= 0 && actorX < mapWidth && targetX >= 0 && targetX < mapWidth) {
                        int mask = tileMap[actorY * mapWidth + actorX] >> 16;
                        int targetMask = tileMap[targetY * mapWidth + targetX] >> 16;

                        int i = 0;
                        while (i < 5) {
                            if (((mask & 1) == 1 || (targetMask & 1) == 1) && !enemies[i].removed && enemies[i].edgeIndex == -1
                                    && edgeDistance(j, enemies[i].x, enemies[i].y) <= 144) {
                                //if not attached to edge, attach to edge
                                final int itemX = contactX;
                                final int itemY = contactY;

                                if (enemies[i].edgeIndex != -2) {
                                    markUnitCells(i, true);
                                    enemies[i].edgeIndex = j;
                                    final int dx = itemX - nodes[edges[j].nodeA].x >> 5;
                                    final int dy = itemY - nodes[edges[j].nodeA].y >> 5;
                                    final int ropePosition = isqrt((dx * dx + dy * dy) / (edges[j].restLength >> 5) << 5);
                                    enemies[i].ropePosition = ropePosition;
                                    enemies[i].attachTime = frameCount;
                                    enemies[i].state = 0;

                                    spawnEffect(12, itemX, itemY);

                                    if (currentLevel == 2 && progressFlags[17] == 0) {
                                        progressFlags[17] = 1;
                                        progressFlags[20] = 1;
                                        invalidateBuffer();
                                        focusing = true;
                                        focusX = enemies[i].x;
                                        focusY = enemies[i].y;
                                        final int enemyY = enemies[i].y;
                                        showMessage(strings[52], 683);
                                        focusY += tileHeight;
                                        focusMode = 1;
                                        startDrag(enemies[i].x, enemyY - tileHeight * 3);
                                    }
                                }
                            }
                            i++;
                            mask >>= 1;
                            targetMask >>= 1;
                        }
                    }
                }
            }
        }

        for (int i = 0; i < edgeCount; i++) {
            Edge edge5;
            if (!(edge5 = edges[i]).removed) {
                if ((edges[i].flags & 1) == 0 && (edges[i].stress > 7500 || edges[i].stress < -7500)) {
                    removeEdge(i, true);
                    vibrate(100);
                    final int midX = nodes[edges[i].nodeA].x + nodes[edges[i].nodeB].x >> 1;
                    final int midY = nodes[edges[i].nodeA].y + nodes[edges[i].nodeB].y >> 1;
                    spawnEffect(1, midX, midY);
                    nextPositiveInt();
                }
                edge5.lastStress = edge5.stress;
                edge5.stress = 0;
            }
        }
    }

    private static void resolveCollision(int nodeIndex, int collision, int x, int y, int prevX, int prevY, int scale) {
        final Node node = nodes[nodeIndex];
        final int startX = x;
        final int startY = y;
        if (collision == 1) {
            int halfY = (y - prevY) >> 1;
            int halfX = (x - prevX) >> 1;

            final int centerX = collisionTileX * tileWidth + (tileWidth >> 1);
            final int centerY = collisionTileY * tileHeight + (tileHeight >> 1);

            final int deltaX = prevX - centerX;
            final int deltaY = prevY - centerY;

            int top = (deltaY >= deltaX && deltaY >= -deltaX) ? 1 : 0;
            int bottom = (deltaY <= deltaX && deltaY <= -deltaX) ? 1 : 0;
            int left = (deltaY >= deltaX && deltaY <= -deltaX) ? 1 : 0;
            int right = (deltaY <= deltaX && deltaY >= -deltaX) ? 1 : 0;

            if (left != 0) {
                if (getTileId(prevX / tileWidth, prevY / tileHeight) == 1) {
                    if (getTileId(prevX / tileWidth - 1, prevY / tileHeight) == 1) {
                        bottom = top = 1;
                    }
                }
            }
            if (right != 0) {
                if (getTileId(prevX / tileWidth, prevY / tileHeight) == 1) {
                    if (getTileId(prevX / tileWidth + 1, prevY / tileHeight) == 1) {
                        bottom = top = 1;
                    }
                }
            }
            if (top != 0) {
                if (getTileId(prevX / tileWidth, prevY / tileHeight) == 1) {
                    if (getTileId(prevX / tileWidth, prevY / tileHeight + 1) == 1) {
                        right = left = 1;
                    }
                }
            }
            if (bottom != 0) {
                if (getTileId(prevX / tileWidth, prevY / tileHeight) == 1) {
                    if (getTileId(prevX / tileWidth, prevY / tileHeight - 1) == 1) {
                        right = left = 1;
                    }
                }
            }

            if (top != 0 && halfY <= 0 || bottom != 0 && halfY >= 0) {
                y -= halfY << 2;
            }
            if ((left != 0 && halfX >= 0) || (right != 0 && halfX <= 0)) {
                x -= halfX << 2;
            }

            int blend = 384;
            final int moveX = x - prevX;
            final int moveY = y - prevY;
            if ((moveX * moveX + moveY * moveY >> 10) < 144) {
                blend = 0;
            }
            x = (blend * x + (1024 - blend) * prevX >> 10);
            y = (blend * y + (1024 - blend) * prevY >> 10);

        } else if (collision >= 2 && collision <= 5) {
            int halfX = (x - prevX) >> 1;
            int halfY = (y - prevY) >> 1;
            if ((collision == 5 && (x <= prevX || y <= prevY)) || (collision == 3 && (x >= prevX || y >= prevY))) {
                x -= halfX + halfY << 1;
                y -= halfX + halfY << 1;
            }
            if ((collision == 4 && (x >= prevX || y <= prevY)) || (collision == 2 && (x <= prevX || y >= prevY))) {
                x -= halfX - halfY << 1;
                y += halfX - halfY << 1;
            }
            int blend = 384;
            final int moveX = x - prevX;
            final int moveY = y - prevY;
            if ((moveX * moveX + moveY * moveY >> 10) < 144) {
                blend = 0;
            }
            x = (blend * x + (1024 - blend) * prevX >> 10);
            y = (blend * y + (1024 - blend) * prevY >> 10);
        } else if (collision == 10) {
            for (int i = 0; i < edgeCount; i++) {
                if (!edges[i].removed) {
                    if (edges[i].nodeA == nodeIndex || edges[i].nodeB == nodeIndex) {
                        removeEdge(i, false);
                        vibrate(100);
                        for (int j = 0; j < enemyCount; j++) {
                            if (!enemies[j].removed && enemies[j].edgeIndex == i) {
                                releaseEnemy(j, -1);
                            }
                        }
                        final int midX = nodes[edges[i].nodeA].x + nodes[edges[i].nodeB].x >> 1;
                        final int midY = nodes[edges[i].nodeA].y + nodes[edges[i].nodeB].y >> 1;
                        addEffect(2, midX, midY, false);
                    }
                }
            }
            addSimpleEntry(3, nodes[nodeIndex].x, nodes[nodeIndex].y, 200);
            markDead(nodeIndex);
        }
        node.x -= startX - x << 8 >> 8;
        node.y -= startY - y << 8 >> 8;
        node.prevX = node.prevX;
        node.prevY = node.prevY;
    }

    private static void resetEntryCounts() {
        objectEntryCount = 0;
        actorEntryCount = 0;
    }

    private static void removeObjectEntry(final int n) {
        objectEntries[n].removed = true;
    }

    private static int addLoopingEntry(final int type, final int x, final int y, final int ignoredLife, final int ignoredMode, final int data) {
        return addActorEntry(type, x, y, 100, 1, data, true);
    }

    private static int addActorEntry(final int type, final int x, final int y, final int life, final int mode, final int data, final boolean looping) {
        int slot = actorEntryCount;
        int index = 0;
        while (index < 30) {
            if (actorEntries[index].life <= 0) {
                slot = index;
                break;
            }
            ++index;
        }
        if (slot == 30) {
            // no free slot
            return -1;
        }
        actorEntries[slot].type = type;
        actorEntries[slot].x = x;
        actorEntries[slot].y = y;
        actorEntries[slot].life = life;
        actorEntries[slot].mode = mode;
        actorEntries[slot].data = data;
        actorEntries[slot].looping = looping;
        if (slot == actorEntryCount) {
            ++actorEntryCount;
        }
        return slot;
    }

    private static int addSimpleEntry(final int ignoredType, final int x, final int y, final int life) {
        return addActorEntry(3, x, y, life, 0, 0, false);
    }

    private static void spawnEffectFromScreen(final int type, final int screenX, final int screenY) {
        addEffect(type, (screenX - 88) * tileWidth / 12 - cameraX + cameraX, -(screenY - 110) * tileHeight / 12 - cameraY + cameraY, true);
    }

    private static void spawnEffect(final int type, final int x, final int y) {
        addEffect(type, x, y, false);
    }
}
