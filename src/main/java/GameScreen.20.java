import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {

    private static final int FP_SHIFT = 10;
    private static final int BONUS_COST = 10000;

    private static int[] workInts;
    private static int workValue;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] pngData = new byte[323774];
    private static int pngDataLength;
    private static int gameState = 0;
    private static int subState = 0;
    private static int stateTimer = 0;
    private static VolumeControl volumeControl;
    private static boolean audioStarted = false;
    private static int frameCount;
    private static int currentTime;
    private static int clipH;
    private static Image backBuffer;
    private static boolean paused;
    private static boolean gameOver;
    private static boolean redrawNeeded;
    private static boolean inputLocked;
    private static int[] statValues = new int[10];
    private static short[] stepBuffer = new short[80];
    private static int candidateCount;
    private static int[] offsetsX;
    private static int[] offsetsY;
    private static int mapCount;
    private static Enemy[] entries;
    private static int tileWidth;
    private static int tileHeight;
    private static int actionTimer;
    private static int cameraX2;
    private static int cameraY2;
    private static int maxCost;
    private static Node[] nodes2;
    private static short[] adjacency;
    private static short[] closedList;
    private static int focusNode;
    private static int anchorNode;
    private static int nodeCount;
    private static boolean[] agentDone;
    private static int lastFound;
    private static int bestHit;
    private static int bestDist;
    private static int closestTarget;
    private static boolean[] visited;
    private static int[] bestCost;
    private static int[] pathBuffer;
    private static int searchSteps;
    private static int visitCount;
    private static int recursionDepth;
    private static int minOverflow;
    private static int[] heuristic;
    private static int heuristicBase;
    private static int foundNode;
    private static int heuristicCost;
    private static int routeSteps;
    private static int[] drawOrder;
    private static int activeIndex;
    private static boolean hasTimeShift;
    private static int timeShift;
    private static int[] edgeY;
    private static int[] edgeZ;
    private static Unit[] units;
    private static int unitCount;
    private static int armyTimer;
    private static int[] frameTable;


    private static int findNearestTarget(int srcIdx, int maxDist, boolean excludeBlocked) {

        final int sx = nodes2[srcIdx].x;
        final int sy = nodes2[srcIdx].y;
        int bestD = maxDist;
        int bestDX = Integer.MAX_VALUE;
        int bestDY = Integer.MAX_VALUE;
        int bestIdx = -1;


        for (int i = 0; i < mapCount; i++) {
            if (agentDone[i] || entries[i].removed) continue;

            int ex = entries[i].x;
            int ey = entries[i].y;
            if (ex == -1 && ey == -1) continue;

            int x = entries[i].x;
            int y = entries[i].y;

            int adx = (x - sx) >> 5;
            int ady = (y - sy) >> 5;


            if (adx < 0) adx = -adx; // giá trị tuyệt đối
            if (ady < 0) ady = -ady; // giá trị tuyệt đối
            if (adx > bestDX && ady > bestDY) continue;

            int distSq = adx * adx + ady * ady;
            if (distSq > bestD) continue;

            // entry gắn với node thì bỏ qua kiểm tra tầm nhìn
            if (entries[i].nodeIndex >= 0 || castRay(sx, sy, x, y, false) == 0) {
                bestD = distSq;
                bestDX = adx;
                bestDY = ady;
                bestIdx = i;
            }
        }

        closestTarget = bestIdx;

        return bestD;
    }

    private static boolean visitNode(int idx, int target, boolean[] visited2, int depth) {
        if (idx == -1) return false;


        if (visited2[idx] || nodes2[idx].blocked) return false; // đã thăm - hoặc bị chặn

        int bestHeuristic = 0;
        // Thu thập geometric targets nếu có heuristic
        if (heuristic != null && (bestHeuristic = heuristic[heuristicBase + idx]) < heuristicCost) {

            int dx = (nodes2[anchorNode].x - nodes2[idx].x) >> FP_SHIFT;
            int dy = (nodes2[anchorNode].y - nodes2[idx].y) >> FP_SHIFT;

            int distSq = dx * dx + dy * dy;

            // so sánh 15/16 khoảng cách bình phương với bán kính heuristic
            if ((distSq * 15 >> 4) <= bestHeuristic * bestHeuristic) {
                foundNode = idx;
                heuristicCost = heuristic[heuristicBase + idx];
            }
        }


        if (target != -1) {

            Node n = nodes2[idx];
            Node t = nodes2[target];
            int dxT = (n.x - t.x) >> 10;
            int dyT = (n.y - t.y) >> 10;
            int tp = dxT * dxT + dyT * dyT;


            // Cập nhật bestHit nếu đây là object gần nhất
            if (tp < bestDist) {
                bestDist = tp;
                bestHit = idx;
            }
        }

        boolean ok;
        if (target != -1) {
            ok = (idx == target);
        } else {
            int dist = findNearestTarget(idx, 10240000, true);
            ok = (dist < 10240000);
        }
        if (ok && heuristic == null) return true;


        visited2[idx] = true;


        visitCount++;

        // Duyệt neighbors
        boolean ret;
        for (int j = idx * 15; j < idx * 15 + 15 && adjacency[j] != -1; j++) {
            searchSteps++;
            int next = adjacency[j];
            ret = visitNode(next, target, visited2, depth + 1);
            if (ret == true) {
                return true;
            }
        }

        for (int j = idx * 15; j < idx * 15 + 15 && closedList[j] != -1; j++) {
            searchSteps++;
            int next = closedList[j];
            ret = visitNode(next, target, visited2, depth + 1);
            if (ret == true) {
                return true;
            }
        }


        return false;
    }

    private static boolean findRoute(int start, int target) {

        computeCandidates();

        //reset
        for (int i = 0; i < nodeCount; i++) {
            visited[i] = false;
        }

        //tracking
        bestHit = -2;
        bestDist = Integer.MAX_VALUE;

        boolean found = visitNode(start, target, visited, 0);

        if (!found) return false;
        return true;

    }


    private static boolean searchRoute(int idx, int target, int base, int g, int depth, int maxLimit, boolean foundBest,
            int[] visited2, int[] pathPrefix, int[] bestPath, int bestPathOff, int[] dp, int dpOff) {

        int distGoal = 0;
        int next2 = 0;
        visitCount++;


        recursionDepth++;


        if (idx == -1) { recursionDepth--; return foundBest; }

        if (visitCount > maxCost) { recursionDepth--; return true; }

        if (depth >= 100 || depth >= nodeCount) { recursionDepth--; return foundBest; }

        if (nodes2[idx].blocked) { recursionDepth--; return foundBest; }

        if (target >= 0) {

            Node n = nodes2[target];
            int dty = n.y;
            int dtx = n.x;
            int dx = (dtx - nodes2[idx].x >> 10);
            int dy = (dty - nodes2[idx].y >> 10);

            distGoal = approxDistance(dx, dy);
        }

        int fin = g + distGoal;


        if (visited2[idx] < fin) { recursionDepth--; return foundBest; }

        visited2[idx] = fin;

        pathPrefix[depth] = idx;

        if (dp != null) {

            dp[idx + dpOff] = g;
        }


        boolean reachedEnd = false;

        if (target >= 0) {
            reachedEnd = (idx == target);
        } else {
            int best = findNearestTarget(idx, 10240000, true);
            reachedEnd = (best < 10240000);
        }

        if (reachedEnd) {

            if (bestPath != null) {
                System.arraycopy(pathPrefix, 0, bestPath, bestPathOff, depth + 1);
            }
            if (target == -1) {
                lastFound = closestTarget;
            }

            routeSteps = depth + 1;
            recursionDepth--;
            return true;
        }

        if (fin > maxLimit) {
            // ghi nhận giá trị vượt ngưỡng nhỏ nhất cho vòng lặp sau
            if (fin < minOverflow) {
                minOverflow = fin;
            }
            recursionDepth--;
            return foundBest;
        }

        int distToOx = 0;
        int distToOy = 0;
        for (int j = idx * 15; j < idx * 15 + 15 && adjacency[j] != -1; j++) {

            searchSteps++;


            next2 = adjacency[j];

            Node start = nodes2[idx];
            Node end = nodes2[next2];

            distToOx = (end.x - start.x >> 10);
            distToOy = (end.y - start.y >> 10);
            int dist = approxDistance(distToOx, distToOy);
            int distRet = dist << 3;

            int nextCost = distRet + countLabel(closedList[j]) * BONUS_COST;

            if (nextCost <= 0) {
                continue;
            }
            foundBest = searchRoute(adjacency[j], target, g + nextCost, g + dist, depth + 1,
                    maxLimit, foundBest, visited2, pathPrefix, bestPath, bestPathOff, dp, dpOff);

        }
        for (int j = idx * 15; j < idx * 15 + 15 && closedList[j] != -1; j++) {

            searchSteps++;
            next2 = closedList[j];

            Node start = nodes2[idx];
            Node end = nodes2[next2];

            distToOx = (end.x - start.x >> 10);
            distToOy = (end.y - start.y >> 10);
            int dist = 0;
            dist = approxDistance(distToOx, distToOy);

            int nextCost2;

            if ((start.flags & 0x10) != 0 && (end.flags & 0x10) != 0) {
                nextCost2 = g + dist;
            } else {
                nextCost2 = g + (dist << 2);
            }


            int nextCost3 = nextCost2 + countLabel(closedList[j]) * BONUS_COST;

            if ((nextCost3) <= 0) {
                continue;
            }

            foundBest = searchRoute(closedList[j], target, g + nextCost3, g + dist, depth + 1,
                    maxLimit,
                    foundBest, visited2, pathPrefix, bestPath, bestPathOff, dp, dpOff);
        }

        recursionDepth--;
        return foundBest;
    }

    private static int routeLength(int source, int goal, int[] result, int pathOffset, int[] dp2, int dpOff) {

        searchSteps = 0;

        visitCount = 0;

        recursionDepth = 0;

        routeSteps = -1;


        if (goal == -1) lastFound = -1;
        if (source < 0 || goal < -1) {
            return 0;
        }

        // --- Path existence ---
        computeCandidates();
        if (!findRoute(source, goal)) {
            return 0;
        }

        searchSteps = 0;
        visitCount = 0;

        int currentLimit = 80;
        boolean success = false;

        for (int i = 0; i < nodeCount; i++) {
            bestCost[i] = Integer.MAX_VALUE;
        }

        // Iterative deepening
        do {

            minOverflow = Integer.MAX_VALUE;

            success = searchRoute(source, goal, 0, 0, 0, currentLimit, false, bestCost, pathBuffer, result, pathOffset, dp2, 0);

            // Double upper bound
            currentLimit = minOverflow << 1;
        } while (!success);

        return routeSteps;
    }


    private static void offsetNode(int id, int velX, int velY) {
        if (id == -1) return;
        if ((nodes2[id].flags & 1) != 0) { return; }
        nodes2[id].velX = nodes2[id].velX - velX;
        nodes2[id].velY = nodes2[id].velY - velY;
    }


    private static void resetSpriteTimer(int obj) {
        units[obj].animStartTime = currentTime;
        units[obj].blendFrame = -1;
    }

    private static void setSpriteState(int id, int state) {
        if (units[id].animState != state) {

            // một số anim không bị ghi đè
            if (state == 4 && (units[id].animState <= 14 && units[id].animState >= 7)) return;
            if ((state == 1 || state == 3 || state == 21 || state == 20 || state == 25) &&
                    (units[id].animState == 1 || units[id].animState == 3 || units[id].animState == 21 || units[id].animState == 20 || units[id].animState == 25)) return;
            if (state == 23 && units[id].animState == 24) return;


            units[id].animState = state;
            units[id].animStartTime = currentTime;
            units[id].animStartTick = armyTimer;
            units[id].blendFrame = units[id].lastFrame;
            if (state == 4) {
                units[id].animState = randomAnimState();
            }
        }
    }

    // sprite - renderer
    private static int frameStart(int frameIdx) {
        int idx = 0;

        for (int i = 0; i < frameIdx && idx < frameTable.length; i++) {
            idx += frameTable[idx] + 1;
        }
        return idx >= frameTable.length ? -1 : idx + 1;
    }

    private static void drawSprite(int obj, int x, int y, int aniIdx, int offset, int mode) {
        int aniOffset = frameStart(aniIdx);
        int aniOfak = frameStart(aniIdx);
        int endf = aniOffset + (aniOfak == -1 ? -1 : frameTable[aniOfak - 1]) - 1;
        int span = endf - aniOffset;
        int aniDist = span < 0 ? -span : span;

        // mode 2: chạy tới rồi chạy lui
        boolean flip = false;
        if (mode == 2 && (offset &= 0x1ffff) >= 65536) {
            offset = 131072 - offset;
            flip = true;
        }
        offset = offset * aniDist;
        if (mode == 0) {
            offset = offset % ((aniDist + 1) << 16);
        } else if (mode == 2) {
            offset = offset % (aniDist << 16);
        } else if (mode == 1) {
            offset = offset < 0 ? 0 : offset;
            offset = offset > aniDist << 16 ? aniDist << 16 : offset;
        }
        int stateStart = aniOffset + (offset >> 16);
        int end = stateStart + 1;
        offset &= 65535;
        if (end > endf) end -= (span + 1);

        int start = frameTable[stateStart];
        int to = frameTable[end];
        if (obj >= 0) {
            // chuyển tiếp mượt từ frame cuối của anim trước
            int timeDist = currentTime - units[obj].animStartTime;
            if (timeDist < 100 && units[obj].blendFrame != -1) {
                if (flip == false) {
                    start = units[obj].blendFrame;
                } else {
                    to = units[obj].blendFrame;
                }
                offset = (timeDist << 16) / 100;
            }
            units[obj].lastFrame = to;
        }
        activeIndex = obj;
        offset = offset > 65535 ? 65535 : offset;
        offset = offset < 0 ? 0 : offset;

        if (x != -1 && y != -1) {
            boolean decorated = false;
            if (obj != -1) {
                decorated = units[obj].mirrored;
            }
            int flags = 0;
            int state;
            if (obj != -1 && decorated == true && (state = units[obj].animState) != 22 && state != 23 && state != 24 && state != 14) {
                flags = 0x4;
            }
            drawFrames(0, start, to, offset,
                    (x + cameraX2) * 12 / tileWidth + 88,
                    -(y + cameraY2) * 12 / tileHeight + 110,
                    1024,
                    flags);
        } else {
            drawFrames(0, start, to, offset, 0, 0, 1024, 0x0);
        }
        activeIndex = -1;
    }

    private static int randomAnimState() {
        return 7 + nextPositiveInt() % 8;
    }


    private static void updateSprite(int id, int x, int y) {
        int len = 0;
        int time = currentTime - units[id].animStartTime;
        if (hasTimeShift) time -= (currentTime - timeShift);
        final int animDuration = 400;
        int frame;
        int offt;
        int mode;
        switch (units[id].animState) {
            case 0:
                frame = 11;
                offt = ((time * 3 << 13) / animDuration) & 0xffff;
                mode = 0;
                break;
            case 1:
                frame = 9;
                offt = (time << 16) / animDuration;
                mode = 1;
                break;
            case 2:
                frame = 8;
                offt = time << 7;
                mode = 0;
                break;
            case 3:
                frame = 10;
                offt = (time << 16) / animDuration;
                mode = 1;
                break;
            case 5:
                frame = 12;
                offt = time << 6;
                mode = 0;
                break;
            case 6:
                frame = 7;
                offt = time << 7;
                mode = 1;
                break;
            case 8:
                frame = 1;
                offt = time << 8;
                mode = 1;
                if (offt > 65536) {
                    frame = 13;
                    mode = 2;
                }
                if (offt > 393216) {
                    setSpriteState(id, randomAnimState());
                    updateSprite(id, x, y);
                    return;
                }
                break;
            case 9:
                frame = 2;
                offt = time << 8;
                mode = 1;
                if (offt > 65536) {
                    setSpriteState(id, randomAnimState());
                    updateSprite(id, x, y);
                    return;
                }
                break;
            case 10:
                frame = 3;
                offt = time << 8;
                mode = 2;
                if (offt > 131072) {
                    setSpriteState(id, randomAnimState());
                    updateSprite(id, x, y);
                    return;
                }
                break;
            case 11:
                frame = 4;
                offt = time << 7;
                mode = 1;
                if (offt > 65536) {
                    setSpriteState(id, randomAnimState());
                    updateSprite(id, x, y);
                    return;
                }
                break;
            case 12:
                frame = 5;
                offt = time << 8;
                mode = 2;
                if (offt > 131072) {
                    setSpriteState(id, randomAnimState());
                    updateSprite(id, x, y);
                    return;
                }
                break;
            case 13:
                frame = 6;
                offt = time << 7;
                mode = 1;
                // nảy lên theo parabol
                len = 240 * ((offt >> 6) - ((offt >> 6) * (offt >> 6) >> FP_SHIFT));
                if (offt > 65536) {
                    setSpriteState(id, randomAnimState());
                    updateSprite(id, x, y);
                    return;
                }
                break;
            case 14:
                frame = 20;
                offt = time << 6;
                mode = 1;
                if (offt > 65536) {
                    setSpriteState(id, randomAnimState());
                    updateSprite(id, x, y);
                    return;
                }
                break;
            case 20:
                frame = 14;
                offt = (time << 16) / animDuration;
                mode = 1;
                break;
            case 21:
                frame = 15;
                offt = (time << 16) / animDuration;
                mode = 1;
                break;
            case 22:
                frame = 16;
                offt = time * 3 << 5;
                mode = 1;
                len = 5 * (240 * ((offt >> 6) - ((offt >> 6) * (offt >> 6) >> FP_SHIFT))) / 4;
                if (offt > 65536) {
                    setSpriteState(id, randomAnimState());
                    updateSprite(id, x, y);
                    return;
                }
                break;
            case 23:
                frame = 18;
                offt = time * 3 << 5;
                mode = 1;
                if (offt > 98304) {
                    setSpriteState(id, 24);
                }
                break;
            case 24:
                frame = 19;
                mode = 0;
                offt = time << 5;
                break;
            case 25:
                frame = 21;
                offt = (time << 16) / animDuration;
                mode = 1;
                break;
            case 27:
                frame = 23;
                offt = time << 8;
                mode = 1;
                if (offt > 65536) {
                    offt = (offt - 65536) << 1;
                    frame = 24;
                    mode = 0;
                    if (offt > 524288) {
                        setSpriteState(id, randomAnimState());
                        updateSprite(id, x, y);
                        return;
                    }
                }
                break;
            case 28:
                frame = 25;
                offt = time << 8;
                mode = 1;
                if (offt > 65536) {
                    int temp = (offt - 65536) >> 1;
                    offt = (temp * 7) / 10;
                    frame = 26;
                    mode = 0;
                }
                break;
            default:
                frame = 0;
                offt = time << 6;
                mode = 0;
                if (offt > 256 * 1024) {
                    setSpriteState(id, randomAnimState());
                    updateSprite(id, x, y);
                    return;
                }
                break;
        }
        drawSprite(id, x, y + len, frame, offt, mode);
    }


    private static void drawSortedSprites(boolean rand) {
        // sắp xếp chèn theo độ sâu màn hình
        for (int j = 1; j < unitCount; j++) {
            int key = drawOrder[j];
            int i = j - 1;
            while (i >= 0) {

                int a = drawOrder[i];
                int b = key;
                int ay = computeY(a);
                int by = computeY(b);
                boolean need = false;

                if (ay - tileHeight / 20 < by) {
                    need = true;
                } else if (ay <= by + tileHeight / 20 && computeX(a) > computeX(b) + tileHeight / 20) {
                    need = true;
                }

                if (!need) break;

                drawOrder[i + 1] = drawOrder[i];
                i--;
            }
            drawOrder[i + 1] = key;
        }

        for (int i = 0; i < unitCount; i++) {
            Unit obj;

            if ((obj = units[drawOrder[i]]).overlay && rand) continue;
            if (!obj.overlay && !rand) continue;
            int id = drawOrder[i];
            Unit unit = units[id];
            int path = unit.pathId * 100 + unit.pathStep;
            int x = 0, y = 0, temp = 0;
            if (unit.moveMode != 6) {
                int timeDiff = armyTimer - unit.moveTick;
                int equal =
                    (actionTimer << FP_SHIFT) / 33;
                int fraction = timeDiff * equal + (timeDiff - 33) * ((1 << FP_SHIFT) - equal) >> FP_SHIFT;
                if (unit.moveMode == 0 || unit.moveMode == 4 || unit.moveMode == 3) {

                    if (unit.pathStep != -1 && edgeZ[path] != -1) {
                        int nxt = -1;
                        nxt = edgeZ[path];
                        x = x(id, nxt);
                        y = y(id, nxt);
                    }
                    else {
                        x = unit.x;
                        y = unit.y;
                    }
                } else if (unit.moveMode == 1 && unit.pathStep < edgeY[id] - 1) {
                    int nxt = edgeZ[unit.pathId * 100 + unit.pathStep + 1];
                    int time = (actionTimer << FP_SHIFT) / 33;
                    fraction = (unit.progress * time + unit.prevProgress * ((1 << FP_SHIFT) - time) >> FP_SHIFT);
                    x = unit.prevX + ((x(id, nxt) - unit.prevX) >> FP_SHIFT) * fraction;
                    if (isPathBlocked(id)) {
                        y = unit.prevY + ((y(id, nxt) - unit.prevY) >> FP_SHIFT) * fraction;
                    } else y = unit.prevY + ((y(id, nxt) - unit.prevY >> FP_SHIFT) * fraction + 240 * (fraction - (fraction * fraction >> 10)));
                } else if (unit.moveMode == 5) {
                    int a = (actionTimer << 10) / 33;
                    x = (unit.x * a + unit.prevX * (1024 - a) >> 10);
                    y = (unit.y * a + unit.prevY * (1024 - a) >> 10);
                } else if (unit.moveMode == 7) {
                    Node n = nodes2[focusNode];
                    x = n.x;
                    temp = (fraction << 10) / 500;
                    y = n.y + (60 * (temp - (temp * temp >> 10)) << 3);
                } else {
                    x = unit.x;
                    y = unit.y;
                }
                updateSprite(id, x, y);
            }
        }
    }

    private static int x(int id, int node) {
        int nodeX;
        return (nodeX = nodes2[node].x) + hashNoise((id + 100) * 67) % tileWidth - (tileWidth >> 1);
    }

    private static int y(int id, int node) {
        int nodeY;
        return (nodeY = nodes2[node].y) - hashNoise((id + 200) * 67) % (tileWidth >> 2);
    }
}
