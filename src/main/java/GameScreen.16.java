import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
    private static int[] rgbData;
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] resourceData = new byte[323774];
    private static int resourceLength;
    private static int resourcePosition;
    private static int frameCount;
    private static int currentTick;
    private static boolean paused;
    private static int gameState;
    private static byte[] settings;
    private static boolean soundEnabled;
    private static boolean[] stateFlags = new boolean[111];
    private static short[] pathBuffer = new short[900];
    private static short[] openList = new short[150];
    private static short[] routeNodes = new short[80];
    private static int cursorX;
    private static int cursorY;
    private static int cursorFrame;
    private static int scrollSpeed;
    private static int menuIndex;
    private static short[] sineTable;
    private static int headingX;
    private static int headingY;
    private static int[] costTable;
    private static int[] visitOrder;
    private static int clipW;
    private static int clipH;
    private static int traceEndX;
    private static int traceEndY;
    private static int cameraX2;
    private static int cameraY2;
    private static int scrollX;
    private static int scrollY;
    private static int hudMode;
    private static boolean homeLocked;
    private static int agentX;
    private static int agentY;
    private static int targetX;
    private static int targetY;
    private static int nodeA;
    private static int nodeB;
    private static int edgeIndex;
    private static int prevNodeA;
    private static int prevNodeB;
    private static int routeState;
    private static int collectedCount;
    private static int lastCount;
    private static int countChangeTick;
    private static Node[] nodes;
    private static Link[] links;
    private static short[] nodeNeighbors;
    private static int homeNode;
    private static int nodeCount;
    private static int linkCount2;
    private static int requiredCount;
    private static int linkHeadingX;
    private static int linkHeadingY;

    private static void findNearestSegment(int x, int y)
    {
        int bestDistance = Integer.MAX_VALUE;
        int bestAlignment = Integer.MAX_VALUE;
        int nearest = -1;
        int nearestDistSq = 2147483646;
        int second = -1;
        int secondDistSq = Integer.MAX_VALUE;

        // two closest usable nodes to the agent
        for (int n = 0; n < nodeCount; n++)
        {
            if ((nodes[n].flags & 0xc) == 0 && !nodes[n].removed)
            {
                int dx = nodes[n].x - agentX >> 10;
                int dy = nodes[n].y - agentY >> 10;
                int distSq;

                if ((distSq = dx * dx + dy * dy) < secondDistSq)
                {
                    if (distSq < nearestDistSq)
                    {
                        second = nearest;
                        secondDistSq = nearestDistSq;
                        nearest = n;
                        nearestDistSq = distSq;
                    }
                    else
                    {
                        second = n;
                        secondDistSq = distSq;
                    }
                }
            }
        }

        nodeA = nearest;
        nodeB = second;

        if (nodeA >= 0 && nodeB >= 0 && !hasNeighbor(nodeA, nodeB))
        {
            Node first = nodes[nodeA];
            Node other = nodes[nodeB];
            int distance = segmentDistance(x, y, first.x, first.y, other.x, other.y) & ~0x3f;
            int originX = headingX;
            int originY = headingY;
            int dirX = x - originX >> 5;
            int dirY = y - originY >> 5;
            int segX = first.x - other.x >> 5;
            int segY = first.y - other.y >> 5;
            int segLenSq;

            if ((segLenSq = segX * segX + segY * segY >> 10) < 12800)
            {
                int alignment = 0;

                if (segLenSq != 0)
                {
                    int dot;
                    alignment = (dot = segX * dirX + segY * dirY >> 10) * dot / segLenSq;
                }

                bestAlignment = alignment;
                bestDistance = distance;
                edgeIndex = -1;
            }
        }

        for (int link = 0; link < linkCount2; link++)
        {
            int distance;

            if (!links[link].removed && (distance = edgeDistance(link, x, y) & ~0x3f) <= bestDistance)
            {
                int originX = linkHeadingX;
                int originY = linkHeadingY;
                int dirX = x - originX >> 5;
                int dirY = y - originY >> 5;
                int dirLen;
                int unitX = (dirLen = isqrt(dirX * dirX + dirY * dirY)) == 0 ? 0 : (x - originX << 5) / dirLen;
                int unitY = dirLen == 0 ? 0 : (y - originY << 5) / dirLen;
                Node from = nodes[links[link].from];
                Node to = nodes[links[link].to];
                int segX = from.x - to.x >> 5;
                int segY = from.y - to.y >> 5;
                int lengthSq = links[link].lengthSquared >> 10;
                int alignment = 0;

                if (lengthSq != 0)
                {
                    int dot;
                    alignment = (dot = segX * unitX + segY * unitY >> 10) * dot / lengthSq;
                }

                if (distance < bestDistance || distance == bestDistance && alignment < bestAlignment)
                {
                    bestAlignment = alignment;
                    bestDistance = distance;
                    edgeIndex = link;
                    nodeA = links[edgeIndex].from;
                    nodeB = links[edgeIndex].to;
                }
            }
        }

        if (edgeIndex >= 0)
        {
            for (int pass = 0; pass < 2; pass++)
            {
                int start;
                int end;

                if (pass == 0)
                {
                    start = nodeA;
                    end = nodeB;
                }
                else
                {
                    start = nodeB;
                    end = nodeA;
                }

                int first;
                int last = (first = start * 15) + 15;

                for (int k = first; k < last && nodeNeighbors[k] != -1; k++)
                {
                    short neighbor = nodeNeighbors[k];

                    if (!nodes[neighbor].removed)
                    {
                        Node pivot = nodes[end];
                        Node next = nodes[neighbor];
                        int distance;

                        if (end != neighbor && !hasNeighbor(end, neighbor)
                                && (distance = segmentDistance(x, y, pivot.x, pivot.y, next.x, next.y) & ~0x3f) <= bestDistance)
                        {
                            int originX = headingX;
                            int originY = headingY;
                            int dirX = x - originX >> 5;
                            int dirY = y - originY >> 5;
                            int dirLen;
                            int unitX = (dirLen = isqrt(dirX * dirX + dirY * dirY)) == 0 ? 0 : (x - originX << 5) / dirLen;
                            int unitY = dirLen == 0 ? 0 : (y - originY << 5) / dirLen;
                            int segX = pivot.x - next.x >> 5;
                            int segY = pivot.y - next.y >> 5;
                            int segLenSq;

                            if ((segLenSq = segX * segX + segY * segY >> 10) < 12800)
                            {
                                int alignment = 0;

                                if (segLenSq != 0)
                                {
                                    int dot;

                                    if (abs(dot = segX * unitX + segY * unitY >> 10) > 45000)
                                    {
                                        // scale down before squaring to keep the product in range
                                        int scaled = dot >> 5;

                                        if (segLenSq >> 5 != 0)
                                        {
                                            alignment = scaled * scaled / (segLenSq >> 5);
                                        }
                                        else
                                        {
                                            alignment = scaled * scaled / segLenSq << 5;
                                        }
                                    }
                                    else
                                    {
                                        alignment = dot * dot / segLenSq;
                                    }
                                }

                                if (distance < bestDistance || distance == bestDistance && alignment < bestAlignment)
                                {
                                    bestAlignment = alignment;
                                    bestDistance = distance;
                                    edgeIndex = findEdge(end, neighbor);
                                    nodeA = end;
                                    nodeB = neighbor;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private static void updateRoute()
    {
        int posX = agentX;
        int posY = agentY;
        prevNodeA = nodeA;
        prevNodeB = nodeB;
        targetX = posX;
        targetY = posY;
        findNearestSegment(posX, posY);

        if (nodeA >= 0 && nodeB >= 0)
        {
            int edge = findEdge(nodeA, nodeB);
            routeState = nodeA >= 0 && nodeB >= 0 && edge >= 0 ? 0 : 1;

            if (edgeIndex >= 0 && edgeDistance(edgeIndex, posX, posY) < 400 && routeState != 1)
            {
                nodeA = links[edgeIndex].from;
                nodeB = links[edgeIndex].to;
                routeState = 2;
            }

            boolean foundTriangle = false;

            if (routeState == 0)
            {
                int a = nodeA;
                int b = nodeB;
                int edgeAB = findEdge(a, b);
                int bestSq = Integer.MAX_VALUE;

                for (int pass = 0; pass < 2; pass++)
                {
                    int center;

                    if (pass == 0)
                    {
                        center = a;
                    }
                    else
                    {
                        center = b;
                    }

                    int first;
                    int last = (first = center * 15) + 15;

                    for (int k = first; k < last && nodeNeighbors[k] != -1; k++)
                    {
                        short c = nodeNeighbors[k];

                        if (!nodes[c].removed)
                        {
                            // is the target inside the triangle a, b, c?
                            int tx = targetX;
                            int ty = targetY;
                            int abNx = nodes[b].y - nodes[a].y >> 5;
                            int abNy = nodes[a].x - nodes[b].x >> 5;
                            int caNx = nodes[a].y - nodes[c].y >> 5;
                            int caNy = nodes[c].x - nodes[a].x >> 5;
                            int bcNx = nodes[c].y - nodes[b].y >> 5;
                            int bcNy = nodes[b].x - nodes[c].x >> 5;
                            int relX = tx - nodes[a].x >> 5;
                            int relY = ty - nodes[a].y >> 5;
                            int sideAB = abNx * relX + abNy * relY;
                            int sideCA = caNx * relX + caNy * relY;
                            boolean inside;

                            if (sideAB > 0 && sideCA > 0 || sideAB < 0 && sideCA < 0)
                            {
                                int sideBC = bcNx * (tx - nodes[b].x >> 5) + bcNy * (ty - nodes[b].y >> 5);
                                inside = sideAB > 0 && sideCA > 0 && sideBC > 0 || sideAB < 0 && sideCA < 0 && sideBC < 0;
                            }
                            else
                            {
                                inside = false;
                            }

                            if (inside)
                            {
                                int edgeBC = findEdge(b, c);
                                int edgeAC = findEdge(a, c);
                                foundTriangle = true;
                                routeState = 3;
                                int distSq;

                                if (edgeAB < 0 && (distSq = distanceSquared(a, b)) < bestSq)
                                {
                                    nodeA = a;
                                    nodeB = b;
                                    routeState = 1;
                                    bestSq = distSq;
                                }

                                if (edgeBC < 0 && (distSq = distanceSquared(b, c)) < bestSq)
                                {
                                    nodeA = b;
                                    nodeB = c;
                                    routeState = 1;
                                    bestSq = distSq;
                                }

                                if (edgeAC < 0 && (distSq = distanceSquared(a, c)) < bestSq)
                                {
                                    nodeA = a;
                                    nodeB = c;
                                    routeState = 1;
                                    bestSq = distSq;
                                }
                            }
                        }
                    }
                }
            }

            if (nodeA >= 0 && nodeB >= 0)
            {
                if (routeState == 1)
                {
                    int dx = nodes[nodeA].x - nodes[nodeB].x >> 10;
                    int dy = nodes[nodeA].y - nodes[nodeB].y >> 10;
                    int trace = traceLine(nodes[nodeA].x, nodes[nodeA].y, nodes[nodeB].x, nodes[nodeB].y, false);

                    if (dx * dx + dy * dy > 19200 || trace == 1 || trace == 10)
                    {
                        if ((edgeIndex = nearestEdge(posX, posY)) >= 0)
                        {
                            nodeA = links[edgeIndex].from;
                            nodeB = links[edgeIndex].to;
                            routeState = 0;
                        }
                        else
                        {
                            int bestDist = Integer.MAX_VALUE;
                            int bestFirst = -1;
                            int bestSecond = -1;

                            for (int i = 0; i < nodeCount; i++)
                            {
                                if (!nodes[i].removed && (nodes[i].flags & 8) == 0)
                                {
                                    for (int j = i + 1; j < nodeCount; j++)
                                    {
                                        if (!nodes[j].removed && (nodes[j].flags & 8) == 0)
                                        {
                                            int pairDx = nodes[i].x - nodes[j].x >> 10;
                                            int pairDy = nodes[i].y - nodes[j].y >> 10;

                                            if (pairDx * pairDx + pairDy * pairDy < 19200
                                                    && traceLine(nodes[i].x, nodes[i].y, nodes[j].x, nodes[j].y, false) == 0)
                                            {
                                                int dist;

                                                if ((dist = segmentDistance(-scrollX, -scrollY, nodes[i].x, nodes[i].y, nodes[j].x, nodes[j].y))
                                                        < bestDist)
                                                {
                                                    bestDist = dist;
                                                    bestFirst = i;
                                                    bestSecond = j;
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            if (bestFirst != -1 && bestSecond != -1)
                            {
                                nodeA = bestFirst;
                                nodeB = bestSecond;
                                routeState = 0;
                            }
                            else
                            {
                                nodeB = -1;
                                nodeA = -1;
                                routeState = 3;
                            }
                        }
                    }
                }

                if (foundTriangle && routeState == 0)
                {
                    routeState = 2;
                }

                if (routeState == 1 && nodeA >= 0 && nodeB >= 0 && (nodes[nodeA].flags & 1) != 0 && (nodes[nodeB].flags & 1) != 0)
                {
                    routeState = 0;
                }

                if (routeState == 0)
                {
                    snapTargetAngle();
                    clampTargetDistance();
                    fixBlockedTarget();
                    clampTargetDistance();

                    if ((edgeIndex = nearestEdge(targetX, targetY)) > -1 && edgeDistance(edgeIndex, targetX, targetY) <= 4)
                    {
                        routeState = 3;
                    }

                    if (nodeA >= 0 && nodeB >= 0)
                    {
                        int toAx = nodes[nodeA].x - targetX >> 5;
                        int toAy = nodes[nodeA].y - targetY >> 5;
                        int cross = toAx * (nodes[nodeB].y - targetY >> 5) + toAy * (targetX - nodes[nodeB].x >> 5);

                        // target lies almost on the line through both nodes
                        if ((cross < 0 ? -cross : cross) < 4500)
                        {
                            if ((nodes[nodeA].flags & 1) != 0 && (nodes[nodeB].flags & 1) != 0)
                            {
                                routeState = 3;
                            }
                            else if (!findRoute(nodeA, nodeB))
                            {
                                routeState = 1;
                            }
                            else
                            {
                                routeState = 2;
                            }
                        }
                    }
                }

                if (routeState == 2 && (links[findEdge(nodeA, nodeB)].flags & 2) != 0)
                {
                    routeState = 3;
                }

                if (routeState == 1 && hasNeighbor(nodeA, nodeB))
                {
                    routeState = 3;
                }
            }
        }
        else
        {
            nodeB = -1;
            nodeA = -1;
        }

        int homeDx = -scrollX - nodes[homeNode].x >> 10;
        int homeDy = -scrollY - (nodes[homeNode].y + 30720) >> 10;

        if (homeDx * homeDx + homeDy * homeDy < 2500 && !homeLocked)
        {
            setViewMode(4);
            setMode(2);
            edgeIndex = -1;
            nodeB = -1;
            nodeA = -1;
            targetX = -scrollX;
            targetY = -scrollY;
            routeState = 3;
            return;
        }

        setMode(0);

        if (collectedCount >= requiredCount && routeState == 1 || collectedCount + 1 >= requiredCount && routeState == 0)
        {
            setViewMode(2);
            return;
        }

        switch (routeState)
        {
            case 0:
            case 1:
                setViewMode(0);
                return;

            case 2:
                setViewMode(1);
                return;

            default:
                setViewMode(3);
                return;
        }
    }

    private static void clampTargetDistance()
    {
        int midX = nodes[nodeA].x + nodes[nodeB].x >> 1;
        int midY = nodes[nodeA].y + nodes[nodeB].y >> 1;
        int dx = targetX - midX >> 10;
        int dy = targetY - midY >> 10;
        int distSq;

        if ((distSq = dx * dx + dy * dy) > 6400)
        {
            int dist;

            if ((dist = sqrtFixed(distSq)) == 0)
            {
                dist = 1;
            }

            int scale = 81920 / dist;
            targetX = midX + dx * scale;
            targetY = midY + dy * scale;
        }
    }

    private static void snapTargetAngle()
    {
        int segX = nodes[nodeA].x - nodes[nodeB].x;
        int segY = nodes[nodeA].y - nodes[nodeB].y;
        int dx = targetX - nodes[nodeA].x >> 10;
        int dy = targetY - nodes[nodeA].y >> 10;
        int distSq = dx * dx + dy * dy;
        int angle;
        int snapped;
        boolean changed = (snapped = snapAngle(angle = angleOf(dx, dy), 96, segX, segY)) != angle;
        // sine at the angle, cosine a quarter turn further in the 512-step table
        short sin = sineTable[snapped];
        short cos = sineTable[snapped + 128 & 0x1ff];
        int dist = sqrtFixed(distSq);
        targetX = nodes[nodeA].x + (sin * dist >> 4);
        targetY = nodes[nodeA].y - (cos * dist >> 4);

        if (!changed)
        {
            int dxB = targetX - nodes[nodeB].x >> 10;
            int dyB = targetY - nodes[nodeB].y >> 10;
            int distSqB = dxB * dxB + dyB * dyB;
            int snappedB = snapAngle(angleOf(dxB, dyB), 96, -segX, -segY);
            short sinB = sineTable[snappedB];
            short cosB = sineTable[snappedB + 128 & 0x1ff];
            int distB = sqrtFixed(distSqB);
            targetX = nodes[nodeB].x + (sinB * distB >> 4);
            targetY = nodes[nodeB].y - (cosB * distB >> 4);
        }
    }

    private static void fixBlockedTarget()
    {
        if (nodeA >= 0 && nodeB >= 0)
        {
            Node first = nodes[nodeA];
            Node second = nodes[nodeB];
            int midX = first.x + second.x >> 1;
            int midY = first.y + second.y >> 1;
            int hit = traceLine(midX, midY, targetX, targetY, true);

            if (hit == 1 || hit == 10 || hit == 5 || hit == 3 || hit == 2 || hit == 4)
            {
                targetX = traceEndX;
                targetY = traceEndY;
                int dx = targetX - midX;
                int dy = targetY - midY;

                if (dx > 0)
                {
                    targetX--;
                }

                if (dy > 0)
                {
                    targetY--;
                }

                if (dx < 0)
                {
                    targetX++;
                }

                if (dy < 0)
                {
                    targetY++;
                }
            }
        }
    }

    private static void drawRouteIcon()
    {
        if (hudMode != 0)
        {
            return;
        }

        int elapsed = currentTick - countChangeTick;
        boolean countDropped = lastCount > collectedCount && elapsed < 200;
        boolean countRose = lastCount < collectedCount && elapsed < 200;
        int icon = 1153;

        if (countDropped)
        {
            icon = 1156;
        }
        else if (countRose)
        {
            icon = 1154;
        }
        else if (routeState == 2)
        {
            icon = 1155;
        }

        drawSprite(icon, (-scrollX + cameraX2) * 12 / clipW + 88, -(-scrollY + cameraY2) * 12 / clipH + 110, 3, settings[11] != 2 ? 0 : 4);
    }
}
