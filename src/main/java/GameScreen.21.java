import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
     private static final int STATE_CAPTURING = 6; private static final int MAX_UNITS = 5; private static int[] pixels;
     private static int frameCounter;
     private static byte[] idatTag = "IDAT".getBytes(); // "IDAT" chunk type bytes
     private static byte[] readBuffer = new byte[0x100 << 4]; // 4 KB
     private static byte[] imageBuffer = new byte[323774];
     private static int seed;
     private static int frameCounter2 = 0;
     private static int cursorY3 = 0;
     private static int coinCount2;
     private static int currentTime;
     private static int startTime;
     private static String[] strings = new String[205];
     private static Graphics mainGraphics;
     private static boolean needsRedraw;
     private static boolean dirty2;
     private static boolean soundOn;
     private static boolean autoPlay;
     private static boolean initDone;
     private static boolean dirty3;
     private static short[] imageRuns = new short[80];
     private static int[] pixelScratch = new int[8];
     private static int bestScore2;
     private static int worldY;
     private static int worldZ;
     private static int[] actorY;
     private static int[] bulletVy;
     private static boolean[] blockedTiles;
     private static int[] nodeYs;
     private static int mapCount; // Number of enemies
     private static Enemy[] entries; // Enemy array
     private static boolean hasMenu;
     private static boolean hasHelp;
     private static boolean hasBonus2;
     private static Node[] nodes2; // Node array
     private static int focusNode;
     private static int anchorNode;
     private static int nodeCount;
     private static boolean[] agentDone; // Per-enemy exclusion flags for the route search
     private static int lastFound;
     private static int bestHit;
     private static int bestDist;
     private static boolean[] visited; // Visited flags for the node search
     private static int[] candidates; // Candidate node indices
     private static int[] heuristic;
     private static int heuristicBase;
     private static int foundNode; // Found target node
     private static int heuristicCost; // Best cost found
     private static int[] edgeX;
     private static int[] edgeY; // Path length per unit
     private static int[] edgeZ; // Path node indices, 100 per unit
     private static Unit[] units; // Unit array
     private static int unitCount; // Number of units
     private static int armyTimer;
     private static int[] cellY; // Per-node entries, reset to -1
     private static boolean[] agentPlaced; // Enemies already chosen as a unit's target

      private static void initUnits() { for (int node = 0; node < 140; node++) { cellY[node] = -1; } for (int unit = 0; unit < 5; unit++) { agentPlaced[unit] = false; }

          for (int unit = 0; unit < 5; unit++) {
              units[unit].pathPos = 0;
              units[unit].slot = unit;
              units[unit].progress = 0;
              units[unit].tailProgress = 0;
              units[unit].state = 7;
              units[unit].speed = 200;
              units[unit].timeout = 3000;
              units[unit].stateTime = armyTimer;
              units[unit].targetNode = anchorNode;
              units[unit].targetEntry = -1;
              units[unit].pathReady = false;
              units[unit].pendingNode = -1;
              units[unit].pendingEntry = -1;
              units[unit].spawnTime = currentTime;
              units[unit].spawnTimer = armyTimer;
              units[unit].facingRight = true;
              units[unit].carrying = false;
              units[unit].visible = true;
              units[unit].lastTarget = -1;
              units[unit].attempts = 0;
              edgeZ[units[unit].slot * 100] = focusNode;
              edgeY[units[unit].slot] = 1;
              units[unit].prevX = nodes2[focusNode].altX;
              units[unit].prevY = nodes2[focusNode].altY;
              edgeX[unit] = unit;
          }
              unitCount = 0; }

     // ---- Build unit path to current target ----
      private static void refreshPath(int unitIndex) { Unit unit = units[unitIndex]; if (!unit.pathReady && unit.pathPos != -1 && unit.targetNode != edgeZ[unit.slot * 100 + unit.pathPos])

              { int from = edgeZ[unit.slot * 100 + unit.pathPos]; if (unit.targetNode != -1) { int length; if ((length = routeLength(from, unit.targetNode, edgeZ, unit.slot * 100, null, 0)) > 0) { edgeY[unit.slot] = length; unit.pathPos = 0; }

                        else { chooseTarget(unitIndex); } }

              else if (unit.targetEntry != -1) { int entry = unit.targetEntry; int[] path = edgeZ; int base = unit.slot * 100; int start = from; int skip = entry;

                      for (int k = 0; k < mapCount; k++) { if (k != skip) { agentDone[k] = true; }

                                              else { agentDone[k] = false; }

                      }

                      int length; if ((length = routeLength(start, -1, path, base, null, 0)) > 0) { edgeY[unit.slot] = length; unit.pathPos = 0; }

                      else { chooseTarget(unitIndex); } }

              else if (unit.pathPos != -1) { edgeZ[unit.slot * 100] = edgeZ[unit.slot * 100 + unit.pathPos]; edgeY[unit.slot] = 1; }

                      else { edgeY[unit.slot] = 0; }

              if (edgeY[unit.slot] == 0) { unit.pathReady = false; } }

                unit.pathReady = true; }



     private static int chooseTarget(int unitIndex) { int needNode = 1; boolean found = false; int oldTarget = units[unitIndex].targetNode; int oldEntry = units[unitIndex].targetEntry; if (units[unitIndex].pathPos != -1 && edgeZ[units[unitIndex].slot * 100 + units[unitIndex].pathPos] != -1) { int start = edgeZ[units[unitIndex].slot * 100 + units[unitIndex].pathPos]; boolean homeReachable = findRoute(start, anchorNode); if (oldEntry != -1) {


             int skip = oldEntry; int from = start;

              for (int k = 0; k < mapCount; k++) { if (k != skip) { agentDone[k] = true; }

                      else { agentDone[k] = false; }

              }

              if (findRoute(from, -1)) {
                  units[unitIndex].targetNode = -1; found = true; needNode = 0; } else {


                  units[unitIndex].targetEntry = -1; found = false; }
          }

          if (!found) { for (int k = 0; k < mapCount; k++) { agentDone[k] = agentPlaced[k] || entries[k].removed; if (!agentPlaced[k] && !entries[k].removed) { found = true; } }

                  if (found && findRoute(start, -1)) { routeLength(start, -1, null, 0, null, 0); if (lastFound >= 0) { units[unitIndex].targetNode = -1; units[unitIndex].targetEntry = lastFound; agentPlaced[units[unitIndex].targetEntry] = true; needNode = 0; } }

                  for (int k = 0; k < mapCount; k++) { agentDone[k] = false; } }

              if (needNode != 0) { if (homeReachable)

                  { units[unitIndex].targetNode = anchorNode; units[unitIndex].targetEntry = -1; }

                  else { boolean sameRoute = findRoute(edgeZ[units[unitIndex].slot * 100 + units[unitIndex].pathPos], units[unitIndex].targetNode); int self = unitIndex; int primary; if (units[self].pathPos == -1) { primary = -1; }

                      else { int node = edgeZ[units[self].slot * 100 + units[self].pathPos]; int[] slots = cellY; int base = 0; int[] labels = slots; int from = node; heuristic = labels; heuristicBase = base; foundNode = -1; heuristicCost = Integer.MAX_VALUE; computeCandidates(); for (int k = 0; k < nodeCount; k++) { visited[k] = false; } bestHit = -2; bestDist = Integer.MAX_VALUE; visitNode(from, anchorNode, visited, 0); heuristic = null; int result; if ((result = foundNode) < 0) {
                              int current; if ((current = edgeZ[units[self].slot * 100 + units[self].pathPos]) != -1 && !nodes2[current].blocked)

                          {
                          findRoute(current, anchorNode); primary = bestHit >= 0 ? bestHit : edgeZ[units[self].slot * 100 + units[self].pathPos];
                          }

                          else { primary = current; } }

                      else { primary = result; } }

                  if (sameRoute && primary == units[unitIndex].lastTarget && countLabel(start) <= 1) {

                  }

                  else {
                  units[unitIndex].lastTarget = primary; int tries = 15;
                  int pick = primary; boolean reachable; int sharing;

                  // Pick a reachable node near the primary target that no other unit is heading to
                  do {
                   int px = nodes2[primary].x; int py = nodes2[primary].y; int hashSeed = tries + primary * 15 + unitIndex * 140 * 15; int count = 0;

                   for (int k = 0; k < nodeCount; k++) { if (!nodes2[k].blocked) { int dx = px - nodes2[k].x >> 10; int dy = py - nodes2[k].y >> 10; if (dx * dx + dy * dy < 10000) { candidates[count++] = k; } } }

                   int candidate; candidate = count == 0 ? -1 : candidates[hashInt(hashSeed) % count];

                   reachable = false;

                   if (candidate != -1) { if (reachable = findRoute(primary, candidate))
                         pick = candidate; }

                    if (--tries <= 0) { break; }

                    int chosen; chosen = pick;

                    sharing = 0;

                       for (int k = 0; k < unitCount; k++) {
                             if (units[k].targetNode == chosen) {
                              sharing++; } }
                  }

                  while (sharing > 0 || !reachable);

                  units[unitIndex].targetNode = pick;
                  units[unitIndex].targetEntry = -1;}

              } }

              if (units[unitIndex].targetEntry != oldEntry && oldEntry != -1) { agentPlaced[oldEntry] = false; }

              if (units[unitIndex].targetNode != oldTarget || units[unitIndex].targetEntry != oldEntry) { units[unitIndex].pathReady = false; }

              return edgeY[units[unitIndex].slot]; }

      int nearest;

          if ((nearest = nearestVisibleNode(units[unitIndex].x, units[unitIndex].y)) != -1) {
              units[unitIndex].targetNode = nearest;
              units[unitIndex].targetEntry = -1;
              edgeZ[units[unitIndex].slot * 100] = -1; edgeZ[units[unitIndex].slot * 100 +1] = nearest; edgeY[units[unitIndex].slot] = 2; units[unitIndex].pathPos = 0; units[unitIndex].progress = 0; units[unitIndex].pathReady = true; return 1;
          }
          int closest; if ((closest = findNearestNode(units[unitIndex].x, units[unitIndex].y, 150)) != -1) { units[unitIndex].targetNode = closest; units[unitIndex].targetEntry = -1;
              edgeZ[units[unitIndex].slot * 100] = -1;
              edgeZ[units[unitIndex].slot * 100 + 1] = closest; edgeY[units[unitIndex].slot] = 2; units[unitIndex].pathPos = 0; units[unitIndex].progress = 0; units[unitIndex].pathReady = true; setUnitState(unitIndex, 0); return 1; }

          setUnitState(unitIndex, 5); units[unitIndex].targetNode = -1; units[unitIndex].targetEntry = -1; return 0; }


    private static int countCapturing()
    {
        int count = 0;
        for (int i = 0; i < MAX_UNITS; i++)
            if (units[i].state == STATE_CAPTURING) count++;
        return count;
    }

     private static void clearFlags() { for (int k = 0; k < 5; k++) { agentPlaced[k] = false; } unitCount = 0; }

     // ---- Change unit state ----
      private static void setUnitState(int unitIndex, int newState) { Unit unit; int oldState = (unit = units[unitIndex]).state; if (newState == oldState) return;


              if (newState == 1 && oldState != 1) {
                  chooseTarget(unitIndex); if (units[unitIndex].targetNode == -1 && units[unitIndex].targetEntry == -1)

                      { if (units[unitIndex].state != 5) { newState = 0; setUnitState(unitIndex, 0); } }

                else if (unit.pathPos < edgeY[unit.slot] - 1 && !nodes2[edgeZ[unit.slot * 100 + unit.pathPos + 1]].blocked) {
                    unit.progress = 0; unit.tailProgress = 0; int pathIndex = unit.slot * 100 + unit.pathPos;

                      if (unit.pathPos != -1 && edgeZ[pathIndex] != -1) { unit.prevX = spriteX(unitIndex, edgeZ[pathIndex]); unit.prevY = spriteY(unitIndex, edgeZ[pathIndex]); unit.x = spriteX(unitIndex, edgeZ[pathIndex + 1]); unit.y = spriteY(unitIndex, edgeZ[pathIndex + 1]); offsetNode(edgeZ[pathIndex], 3 * unit.x - unit.prevX >> 7, 3 * unit.y - unit.prevY >> 7); }

                      else { unit.prevX = unit.x; unit.prevY = unit.y; unit.x = spriteX(unitIndex, edgeZ[pathIndex + 1]); unit.y = spriteY(unitIndex, edgeZ[pathIndex + 1]); } }


                      else { newState = 0; unit.pathReady = false; setUnitState(unitIndex, 0); } }

              if (newState == 6 && oldState != 6) { if (unit.y >= 0)

                  { spawnEffect(3, unit.x, unit.y, 400); }


                  hasHelp = true; if (unitCount < 5)

                  { hasHelp = false; }

                      else { for (int k = 0; hasHelp && k < unitCount; k++) { if (k != unitIndex && units[k].state != 6) { hasHelp = false; } } }

                  triggerSound(22, 128, 1); vibrate(300); }

              if (newState == 3 && oldState != 3) { triggerSound(37, 128, 1); int carriedCount = 0; for (int k = 0; k < mapCount; k++) { if (entries[k].carried) { carriedCount++; } }

                    if (carriedCount >= 4)

                  { addEffect(49, 5, false, 128); } }

              if (newState == 4) {

                  hasMenu = true; if (unitCount < 5)

                  { hasMenu = false; }

                  else { for (int k = 0; hasMenu && k < unitCount; k++) { if (k != unitIndex && units[k].state != 4) { hasMenu = false; } } }

                      unit.pathPos = -1; unit.x = unit.prevX = nodes2[anchorNode].x; unit.y = unit.prevY = nodes2[anchorNode].y; }

              if (newState == 4 || newState == 6) { hasBonus2 = true; if (unitCount < 5)

                  { hasBonus2 = false; }

                      else { for (int k = 0; hasBonus2 && k < unitCount; k++) { if (k != unitIndex && units[k].state != 6 && units[k].state != 4) { hasBonus2 = false; } } } }

              int slotIndex; if (newState == 0 && oldState != 0 && unit.pathPos != 1 && (slotIndex = unit.slot * 100 + unit.pathPos) != -1) { if (edgeZ[slotIndex] != -1 && oldState == 1)

          {
              offsetNode(edgeZ[slotIndex], 3 * unit.prevX - unit.x >> 7, 3 * unit.prevY - unit.y >> 7);
          }

          int fromX = unit.prevX;  int toX = unit.x; if (edgeZ[slotIndex] != -1)

          {
              fromX = spriteX(unitIndex, edgeZ[slotIndex]);
          }

          if (unit.pathPos < edgeY[unit.slot] - 1 && edgeZ[slotIndex + 1] != -1)
          {
              toX = spriteX(unitIndex, edgeZ[slotIndex + 1]);
          }

          unit.facingRight = toX - fromX > 0; }

              if (newState == 6 && oldState != 6) { int posX = unit.x;  int posY = unit.y;  int effectX = posX;  int kind = 6;  showEffect(kind, effectX, posY, false); }

              if (newState == 5 && oldState != 5) { int headProgress = unit.progress;  int tailProgress = unit.tailProgress; int lastIndex = unit.slot * 100 + unit.pathPos;

                  unit.pathPos = -1;


                  if (oldState == 1 && unit.pathPos < edgeY[unit.slot] - 1) {
                      Node next = nodes2[edgeZ[lastIndex + 1]]; unit.x = unit.prevX + (next.x - unit.prevX >> 10) * headProgress; unit.y = unit.prevY + (next.y - unit.prevY >> 10) * headProgress + 240 * (headProgress - (headProgress * headProgress >> 10)); unit.prevX += (next.x - unit.prevX >> 10) * tailProgress; unit.prevY = unit.prevY + (next.y - unit.prevY >> 10) * tailProgress + 240 * (tailProgress - (tailProgress * tailProgress >> 10)); }

                      else if (unit.pathPos != -1 && edgeZ[lastIndex] != -1) { Node current = nodes2[edgeZ[lastIndex]]; unit.x = current.x; unit.y = current.y; unit.prevX = current.altX; unit.prevY = current.altY; } unit.progress = 0; }

              if (newState == 8 && oldState != 8 && unit.carrying) {
                  int entryIndex = -1; for (int k = 0; k < mapCount; k++) { if (entries[k].carried && entries[k].carrier == unitIndex)

                  { entryIndex = k; break; } }

              entries[entryIndex].x = computeX(unitIndex); entries[entryIndex].y = computeY(unitIndex); entries[entryIndex].dropTime = currentTime; }

              unit.state = newState; unit.stateTime = armyTimer; }



      private static int computeX(int unitIndex) { int node; if ((node = currentPathNode(unitIndex)) != -1)

              { int startX = spriteX(unitIndex, node); if (units[unitIndex].state != 1)

                      { return startX; }

                      else { return startX + (spriteX(unitIndex, nextPathNode(unitIndex)) - startX >> 10) * units[unitIndex].progress; } }

              else { return units[unitIndex].x; } }

     private static int computeY(int unitIndex) { int node; if ((node = currentPathNode(unitIndex)) != -1)

             { int startY = spriteY(unitIndex, node);
                    if (units[unitIndex].state != 1)

              { return startY; }

                      else { int endY = spriteY(unitIndex, nextPathNode(unitIndex));
                  // Units that are not grounded follow an arc between the nodes
                  if (!isGrounded(unitIndex)) {
                      return startY + (endY - startY >> 10) * units[unitIndex].progress + 240 * (units[unitIndex].progress - (units[unitIndex].progress * units[unitIndex].progress >> 10));
                  }
                  else { return startY + (endY - startY >> 10) * units[unitIndex].progress; } } }

              else { int posY = units[unitIndex].y; return posY; } }



     private static boolean canAttack(int unitIndex) { Unit unit; int fromX = (unit = units[unitIndex]).x; int fromY = unit.y; if (unit.pathPos != -1) { Node node; fromX = (node = nodes2[edgeZ[unit.slot * 100 + unit.pathPos]]).x; fromY = node.y; } int entry; if ((entry = unit.targetEntry) != -1 && !entries[entry].removed) { int targetX = entries[entry].x; int targetY = entries[entry].y; int dx = fromX - targetX >> 5; int dy = fromY - targetY >> 5; if (dx * dx + dy * dy <= 12996 << 10) { if (entries[entry].height < 0 && castRay(fromX, fromY, targetX, targetY, true) != 0)

              { return false; }

                      else { return true; } }

              else { return false; } }

              else { return false; } }

     private static int currentPathNode(int unitIndex) { if (units[unitIndex].pathPos != -1 && edgeY[units[unitIndex].slot] != 0)

              { return edgeZ[units[unitIndex].slot * 100 + units[unitIndex].pathPos]; }

              else { return -1; } }

 private static int nextPathNode(int unitIndex) { if (units[unitIndex].pathPos >= edgeY[units[unitIndex].slot] - 1)

          { return -1; }

          else { return edgeZ[units[unitIndex].slot * 100 + units[unitIndex].pathPos + 1]; } }

     private static boolean isTerrainTile(int tile) { if (tile >= 7 && tile <= 14) { return true; } else { return false; } }

}
