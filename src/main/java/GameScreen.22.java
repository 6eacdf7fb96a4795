import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;

// Main game canvas: units walk along node paths, climb, fall and leave at the exit node.
public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] pixels;
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] imageBuffer = new byte[323774];
    private static int imageOffset;
    private static int imageLength;
    private static int lastTouchX = 0;
    private static int lastTouchY = 0;
    private static VolumeControl volumeControl;
    private static int selectedIndex = -1;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int currentTime;
    private static int viewHeight;
    private static int frameCount;
    private static boolean paused;
    private static int frameDelta;
    private static String[] texts = new String[205];
    private static boolean soundOn;
    private static boolean vibrationOn;
    private static boolean[] keyStates;
    private static int mapColumns;
    private static int tileWidth;
    private static int tileHeight;
    private static int groundY;
    private static int startTime;
    private static int collectedCount;
    private static int gatherStartColumn;
    private static int gatherEndColumn;
    private static Node[] nodes;
    private static short[] adjacency;
    private static short[] closedList;
    private static int entryNode;
    private static int exitNode;
    private static boolean[] visited;
    private static boolean clearSelection;
    private static boolean[] tileFlags;
    private static int[] pathLengths;
    // node indices of each unit's path, 100 entries per unit
    private static int[] paths;
    private static Unit[] units;
    private static int unitCount;
    private static int gameTime;
    // interleaved sine/cosine values, two entries per step
    private static int[] sinCosTable;
    private static boolean[] nodeReserved;

    // Advances one unit by delta milliseconds according to its state
    private static void updateUnit(int index, int delta) {
        Unit unit = units[index];
        if (clearSelection) {
            unit.selected = false;
        }
        if (units[index].pathPos != -1
                && units[index].targetNode != paths[units[index].pathRow * 100 + units[index].pathPos]) {
            units[index].waitFrames = 0;
        } else {
            units[index].waitFrames++;
        }
        unit.prevStepProgress = unit.stepProgress;
        if (unit.state == 7) {
            int timeInState = gameTime - unit.stateTime;
            setAnimation(index, 3);
            if (timeInState > 250) {
                unit.visible = false;
            }
            if (timeInState > 500) {
                setState(index, 0);
            }
        }
        if (unit.state == 1) {
            if (unit.pathPos != -1
                    && paths[units[index].pathRow * 100 + units[index].pathPos] == units[index].targetNode) {
                setState(index, 0);
            } else if (nodes[paths[unit.pathRow * 100 + unit.pathPos + 1]].collapsed) {
                setState(index, 5);
                unit.stepProgress = 0;
            } else {
                unit.stepProgress += unit.speed * delta / 1000;
                boolean arrived = false;
                while (unit.stepProgress > 1024) {
                    arrived = true;
                    unit.stepProgress -= 1024;
                    unit.pathPos++;
                }
                if (arrived) {
                    setState(index, 0);
                    unit.stepProgress = 0;
                } else {
                    boolean wasFacingRight = unit.facingRight;
                    unit.facingRight = unit.x - unit.prevX > 0;
                    if (!isFlatStep(index)) {
                        int pos = unit.pathRow * 100 + unit.pathPos;
                        boolean climbFrom = !(paths[pos] != -1 && (nodes[paths[pos]].flags & 0x10) == 0
                                && (unit.animation < 7 || unit.animation > 13)
                                && traceLine(nodes[paths[pos]].prevX, nodes[paths[pos]].prevY,
                                        nodes[paths[pos]].prevX, nodes[paths[pos]].prevY - tileHeight * 3, false) == 0);
                        boolean climbTo = !((nodes[paths[pos + 1]].flags & 0x10) == 0
                                && traceLine(nodes[paths[pos + 1]].prevX, nodes[paths[pos + 1]].prevY,
                                        nodes[paths[pos + 1]].prevX, nodes[paths[pos + 1]].prevY - tileHeight * 3, false) == 0);
                        boolean turned = wasFacingRight != unit.facingRight;
                        if (climbFrom && climbTo) {
                            setAnimation(index, 3);
                        } else if (!climbFrom && !climbTo) {
                            if (!turned) {
                                setAnimation(index, 1);
                            } else {
                                setAnimation(index, 25);
                                flipFacing(index);
                            }
                        } else if (climbFrom && !climbTo) {
                            setAnimation(index, 20);
                        } else if (!turned) {
                            setAnimation(index, 21);
                        } else {
                            setAnimation(index, 26);
                            flipFacing(index);
                        }
                    } else {
                        setAnimation(index, 2);
                    }
                }
            }
        } else if (unit.state == 0) {
            if (unit.pathPos != -1) {
                unit.prevX = nodes[paths[unit.pathRow * 100 + unit.pathPos]].prevX;
                unit.prevY = nodes[paths[unit.pathRow * 100 + unit.pathPos]].prevY;
                unit.x = nodes[paths[unit.pathRow * 100 + unit.pathPos]].x;
                unit.y = nodes[paths[unit.pathRow * 100 + unit.pathPos]].y;
            }
            if (unit.pathPos != -1 && nodes[paths[unit.pathRow * 100 + unit.pathPos]].collapsed) {
                setState(index, 5);
            } else if (hasPickup(index)) {
                setState(index, 3);
            } else {
                int timeInState = gameTime - unit.stateTime;
                boolean flatStep = isFlatStep(index);
                boolean atPathEnd = unit.pathPos >= pathLengths[unit.pathRow] - 1;
                if (isStanding(index) && units[index].waitFrames * 33 > 2100) {
                    setAnimation(index, 23);
                } else if (!isStanding(index) && traceLine(unit.prevX, unit.prevY, unit.prevX, unit.prevY - 3 * tileHeight, false) == 0) {
                    setAnimation(index, 0);
                    // sway the node the unit hangs on
                    int angle;
                    if ((angle = (3 * (gameTime - unit.wobbleTime) << 13) / 400) < 0) {
                        angle -= angle & ~0xffff;
                    }
                    int wrapped;
                    int step = (wrapped = angle & 0xffff) / 256;
                    int sin = sinCosTable[step << 1];
                    int cos = -sinCosTable[(step << 1) + 1];
                    int offsetX = unit.facingRight ? -sin : sin;
                    shakeNode(paths[unit.pathRow * 100 + unit.pathPos], offsetX * 15, cos * 15);
                } else if (flatStep) {
                    if (!atPathEnd && unit.pathPos != -1 && paths[unit.pathRow * 100 + unit.pathPos] != -1) {
                        setAnimation(index, 2);
                    } else {
                        setAnimation(index, 4);
                    }
                } else {
                    setAnimation(index, 4);
                }
                int restTime = 400;
                int nodeBelow;
                if ((nodeBelow = nodeUnder(index)) != -1 && (nodes[nodeBelow].flags & 0x10) != 0) {
                    restTime = 100;
                }
                if (timeInState > restTime || flatStep) {
                    if (unit.pathPos != -1
                            && paths[units[index].pathRow * 100 + units[index].pathPos] == exitNode) {
                        setState(index, 4);
                    } else if (atPathEnd) {
                        if (timeInState > 400) {
                            registerExit();
                            releaseUnit(index);
                            units[index].selected = false;
                            beginStep(index);
                            setState(index, 1);
                        }
                    } else {
                        beginStep(index);
                        setState(index, 1);
                        if (flatStep) {
                            if (!isOverDeadlyTile(index)) {
                                if (units[index].state == 1) {
                                    updateUnit(index, delta);
                                }
                            } else {
                                setState(index, 6);
                            }
                        }
                    }
                }
            }
        } else if (unit.state == 4) {
            // gather near the exit, spread out by unit index
            int exitColumn = nodes[exitNode].x / tileWidth;
            int startColumn = gatherStartColumn;
            int endColumn = gatherEndColumn;
            int lowColumn = exitColumn - startColumn > 3 ? exitColumn - 3 : startColumn;
            int column = lowColumn - exitColumn > 3 ? exitColumn + 3 : lowColumn;
            int targetX = column * tileWidth + (endColumn - column) * tileWidth * index / 5;
            if (abs(targetX - unit.x) < 6600) {
                unit.prevX = unit.x;
                if (!isIdleAnimation(units[index].animation) && units[index].animation != 27) {
                    setAnimation(index, 27);
                }
            } else {
                if (targetX < unit.x) {
                    unit.prevX = unit.x;
                    unit.x -= 6600;
                    unit.facingRight = false;
                } else {
                    unit.prevX = unit.x;
                    unit.x += 6600;
                    unit.facingRight = true;
                }
                setAnimation(index, 2);
            }
        } else if (unit.state == 8) {
            int timeInState = gameTime - unit.stateTime;
            int elapsed = currentTime - startTime;
            int leaveTime = 1915 + hash(index * 123 + 511) % 100;
            boolean exitOnLeft = nodes[exitNode].x < mapColumns * tileWidth >> 1;
            if (elapsed > leaveTime - 333 && elapsed < leaveTime) {
                setAnimation(index, 7);
                unit.facingRight = !exitOnLeft;
            }
            if (elapsed > leaveTime) {
                if (exitOnLeft) {
                    unit.prevX = unit.x;
                    unit.x -= 6600;
                    unit.facingRight = false;
                } else {
                    unit.prevX = unit.x;
                    unit.x += 6600;
                    unit.facingRight = true;
                }
                setAnimation(index, 28);
            } else if (timeInState <= 33) {
                setAnimation(index, 22);
            }
        } else if (unit.state == 3) {
            if (units[index].pickupNode != -1) {
                collectNode(units[index].pickupNode, index);
                units[index].carrying = true;
                nodeReserved[units[index].pickupNode] = false;
                units[index].pickupNode = -1;
                collectedCount++;
                units[index].stepProgress = 0;
                units[index].prevStepProgress = 0;
                setAnimation(index, 22);
            }
            if (gameTime - unit.stateTime > 800) {
                setState(index, 0);
            }
        } else if (unit.state == 5) {
            unit.facingRight = unit.x - unit.prevX > 0;
            setAnimation(index, 6);
            updateFall(index);
            int nearest;
            if (gameTime - unit.stateTime > 200 && (nearest = findNearestNode(unit.x, unit.y, 40)) != -1
                    && traceLine(unit.x, unit.y, nodes[nearest].x, nodes[nearest].y, false) == 0) {
                // grab the nearest reachable node and start a new path there
                paths[unit.pathRow * 100] = nearest;
                pathLengths[unit.pathRow] = 1;
                unit.pathPos = 0;
                unit.stepProgress = 0;
                unit.prevStepProgress = 0;
                unit.selected = false;
                setState(index, 0);
            }
        }
        if ((unit.state == 0 || unit.state == 5) && unit.y < 0) {
            setState(index, 6);
        }
    }

    private static boolean isStanding(int index) {
        Unit unit;
        if ((unit = units[index]).pathPos != -1 && unit.state != 5) {
            int node;
            if ((node = paths[unit.pathRow * 100 + unit.pathPos]) == -1) {
                return true;
            }
            int flags = nodes[paths[unit.pathRow * 100 + unit.pathPos]].flags;
            if (node != entryNode && node != exitNode && (flags & 0x10) == 0) {
                return false;
            }
            return true;
        }
        int tile;
        if ((tile = tileAt(unit.x / tileWidth, unit.y / tileHeight - 1)) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isOverDeadlyTile(int index) {
        Unit unit;
        if ((unit = units[index]).pathPos != -1 && unit.state != 5) {
            return false;
        }
        int column = unit.x / tileWidth;
        int row = unit.y / tileHeight;
        int tile = tileAt(column, row - 1);
        int fallSpeed = unit.y - unit.prevY;
        if (tile != 10 && row > 0 || fallSpeed != 0) {
            return false;
        }
        return true;
    }

    private static void updateFall(int index) {
        Unit unit;
        int oldX = (unit = units[index]).x;
        int oldY = unit.y;
        // gravity with slight drag on the vertical speed
        unit.y += unit.y - unit.prevY - 4096 - (unit.y - unit.prevY >> 7);
        unit.prevX = oldX;
        unit.prevY = oldY;
        unit.prevStepProgress = 0;
        unit.stepProgress = 0;
        unit.pathPos = -1;
        int bounces = 0;
        int hit;
        if ((hit = traceLine(oldX, oldY, unit.x, unit.y, true)) != 0) {
            if (hit == 10) {
                setState(index, 6);
                return;
            }
            unit.x = unit.prevX;
            if (isStanding(index)) {
                unit.y = unit.prevY = groundY;
                setState(index, 0);
            }
        }
    }

    private static boolean isFlatStep(int index) {
        if (isStanding(index)) {
            if (units[index].pathPos == -1 || units[index].pathPos >= pathLengths[units[index].pathRow] - 1) {
                return true;
            }
            Node next = nodes[paths[units[index].pathRow * 100 + units[index].pathPos + 1]];
            int current = paths[units[index].pathRow * 100 + units[index].pathPos];
            if ((next.flags & 0x10) != 0 && (current == -1 || nodes[current].y - next.y == 0)) {
                int fromX = current == -1 ? units[index].x : nodes[current].x;
                int fromY = current == -1 ? units[index].y : nodes[current].y;
                int dx = next.x - fromX;
                int column = fromX / tileWidth;
                int row = fromY / tileHeight;
                boolean gap = false;
                int columns = (dx < 0 ? -dx : dx) / tileWidth;
                for (int step = 1; step < columns - 1; step++) {
                    int checkColumn;
                    if (tileAt(checkColumn = dx < 0 ? column - step : column + step, row - 1) == 0) {
                        gap = true;
                        break;
                    }
                }
                if (!gap) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    private static boolean allUnitsSettled() {
        for (int index = 0; index < unitCount; index++) {
            if (units[index].state != 4 && units[index].state != 6
                    && (units[index].pathPos == -1
                        || units[index].targetNode != paths[units[index].pathRow * 100 + units[index].pathPos])) {
                return false;
            }
        }
        return true;
    }
}
