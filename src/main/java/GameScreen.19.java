import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
   private static int[] pixels;
   private static int frameCounter;
   private static int cameraMode;
   private static byte[] iendChunk = "IEND".getBytes();
   private static byte[] idatTag = "IDAT".getBytes();
   private static byte[] readBuffer = new byte[4096];
   private static byte[] imageBuffer = new byte[323774];
   private static int frameHeight;
   private static byte[] backBuffer2 = new byte[323774];
   private static int nextSpawn = 0;
   private static int level = 1;
   private static int currentTime;
   private static int idleTicks;
   private static int animationStep;
   private static int bestScore;
   private static boolean gameOver;
   private static boolean gameOver2;
   private static String[] strings = new String[205];
   private static DataOutputStream dataSink;
   private static ByteArrayInputStream byteSource;
   private static DataInputStream dataInput;
   private static boolean gameOverFlag;
   private static boolean needsRedraw;
   private static short[] edgeCosts = new short[900];
   private static short[] lineBreaks = new short[150];
   private static short[] curveTable = new short[150];
   private static int animTimer3;
   private static short[] sineTable;
   private static int sparkCount;
   private static int animStep;
   private static int anchorX;
   private static int anchorY;
   private static int bestScore2;
   private static int worldX;
   private static int[] actorY;
   private static int[] actorVx;
   private static int[] bulletX;
   private static int[] bulletY;
   private static int mapScale;
   private static int gridCols;
   private static int gridRows;
   private static int tileWidth;
   private static int tileHeight;
   private static int[] occupancy;
   private static int[] tileTypes;
   private static boolean hintVisible;
   private static int cursorX2;
   private static int cursorY2;
   private static int firstNode;
   private static int keyRight;
   private static int lastTick;
   private static int lastTickB;
   private static int mode2;
   private static int cityCursor;
   private static int lastCity;
   private static int bestTime;
   private static int mode3;
   private static int modeTick;
   private static Node[] nodes2;
   private static Edge[] links;
   // 15 neighbour slots per node
   private static short[] adjacency;
   private static short[] closedList;
   private static boolean isLinking;
   private static int focusNode;
   private static int nodeCount;
   private static int linkCount2;
   private static int linkTotal;
   private static boolean[] agentDone;
   private static boolean cacheValid;
   private static boolean[] visited;
   private static int[] bestCost;
   private static int[] regionIds;
   private static int[] candidates;
   private static EnemyData[] bullets;
   private static EdgeRecord[] edgeStore;
   private static int anchorX4;
   private static int anchorY4;
   private static int[] edgeY;
   private static int[] edgeZ;
   private static Unit[] units;
   private static int unitCount;

   private static void playTurn() {
      updateNavigation();
      if(cityCursor + 1 >= linkTotal && mode2 == 0) {
         mode2 = 3;
      }

      if(mode3 == 2) {
         changeScreen(2);
      } else {
         int midX;
         int midY;
         int index;
         if(mode2 == 0) {
            if(firstNode >= 0 && keyRight >= 0 && cityCursor + 1 < linkTotal) {
               lastCity = cityCursor;
               bestTime = currentTime;
               cityCursor += 2;
               index = addNode(cursorX2, cursorY2);
               connectNodes(firstNode, index);
               connectNodes(index, keyRight);
               nodes2[index].changeTime = currentTime;
               midX = nodes2[firstNode].x + nodes2[index].x >> 1;
               midY = nodes2[firstNode].y + nodes2[index].y >> 1;
               spawnEffect(2, midX, midY, false);
               midX = nodes2[keyRight].x + nodes2[index].x >> 1;
               midY = nodes2[keyRight].y + nodes2[index].y >> 1;
               spawnEffect(2, midX, midY, false);
               lastTick = currentTime;
            }
         } else if(mode2 == 1) {
            if(firstNode >= 0 && keyRight >= 0 && cityCursor < linkTotal) {
               lastCity = cityCursor;
               bestTime = currentTime;
               ++cityCursor;
               connectNodes(firstNode, keyRight);
               nodes2[firstNode].changeTime = currentTime;
               nodes2[keyRight].changeTime = currentTime;
               midX = nodes2[firstNode].x + nodes2[keyRight].x >> 1;
               midY = nodes2[firstNode].y + nodes2[keyRight].y >> 1;
               spawnEffect(2, midX, midY, false);
               lastTick = currentTime;
            }
         } else if(mode2 == 2) {
            if((index = findEdge(firstNode, keyRight)) >= 0) {
               lastCity = cityCursor;
               bestTime = currentTime;
               --cityCursor;
               removeEdge(index, true);
               spawnTimedProjectile(15, 22, 20, 100, 1, 750);
               spawnTimedProjectile(17, getRecordOffset(linkTotal - cityCursor - 1), 20, 100, 1, 750);
               midX = nodes2[firstNode].x + nodes2[keyRight].x >> 1;
               midY = nodes2[firstNode].y + nodes2[keyRight].y >> 1;
               spawnEffect(1, midX, midY, false);
               lastTickB = currentTime;
               vibrate(100);
            }
         } else if(mode2 == 3 && mapScale == 2) {
            lastCity = -1;
            bestTime = currentTime;
         }
      }

   }

   private static void setMode(int newMode) {
      if(newMode != mode3) {
         mode3 = newMode;
         modeTick = currentTime;
         if(newMode == 1) {
            int x = nodes2[focusNode].x;
            int y = nodes2[focusNode].y;
            spawnEffect(7, x, y, false);
         }
      }

   }

   private static int countLabel(int target) {
      int count = 0;
      for(int unitIndex = 0; unitIndex < unitCount; ++unitIndex) {
         Unit unit = units[unitIndex];
         if(unit.pathStep != -1) {
            int cellA;
            if((cellA = edgeZ[unit.pathIndex * 100 + unit.pathStep]) == target) {
               ++count;
            }
            int cellB;
            if(unit.pathStep < edgeY[unit.pathIndex] - 1 && (cellB = edgeZ[unit.pathIndex * 100 + unit.pathStep + 1]) == target) {
               ++count;
            }
         }
      }
      return count;
   }

   private static void drawHud() {
      adjacency = null;
      candidates = null;
      for(int i = 0; i < nodeCount; ++i) {
         bullets[i] = null;
      }
      for(int i = 0; i < linkCount2; ++i) {
         edgeStore[i] = null;
      }
      bullets = null;
      edgeStore = null;
      closedList = null;
      agentDone = null;
      for(int i = 0; i < 140; ++i) {
         nodes2[i] = null;
      }
      nodes2 = null;
      for(int i = 0; i < 50; ++i) {
         links[i] = null;
      }
      links = null;
      visited = null;
      bestCost = null;
      regionIds = null;
   }

   private static void computeCandidates() {
      if(isLinking) {
         return;
      }
      for(int i = 0; i < nodeCount * 15; ++i) {
         closedList[i] = -1;
      }
      for(int i = 0; i < nodeCount; ++i) {
         if(!nodes2[i].removed) {
            int ax = nodes2[i].x;
            int ay = nodes2[i].y;
            int cellX = ax >> 10;
            int cellY = ay >> 10;
            for(int other = i + 1; other < nodeCount; ++other) {
               if(!nodes2[other].removed) {
                  int bx = nodes2[other].x;
                  int by = nodes2[other].y;
                  int dx = (bx >> 10) - cellX;
                  int dy = (by >> 10) - cellY;
                  if(abs(dx) + abs(dy) <= 150) {
                     if(dx * dx + dy * dy <= 22500) {
                        if(castRay(ax, ay, bx, by, false) == 0 || castRay(ax, ay, ax, by, false) == 0 && castRay(ax, by, bx, by, false) == 0 || castRay(ax, ay, bx, ay, false) == 0 && castRay(bx, ay, bx, by, false) == 0) {
                           boolean linked = false;
                           int slot = other * 15;

                           for(int end = slot + 15; slot < end; ++slot) {
                              if(adjacency[slot] == i) {
                                 linked = true;
                                 break;
                              }

                              if(adjacency[slot] == -1) {
                                 break;
                              }
                           }

                           if(!linked) {
                              slot = i * 15;

                              for(int end = slot + 15; slot < end; ++slot) {
                                 if(closedList[slot] == -1) {
                                    closedList[slot] = (short)other;
                                    break;
                                 }
                              }

                              slot = other * 15;

                              for(int end = slot + 15; slot < end; ++slot) {
                                 if(closedList[slot] == -1) {
                                    closedList[slot] = (short)i;
                                    break;
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      }

      isLinking = true;
      cacheValid = true;
   }

   private static void copyStateTo(EnemyData[] enemies, EdgeRecord[] records) {
      for(int i = 0; i < nodeCount; ++i) {
         enemies[i].x = nodes2[i].x;
         enemies[i].y = nodes2[i].y;
         enemies[i].flags = nodes2[i].flags;
         enemies[i].removed = nodes2[i].removed;
      }

      for(int i = 0; i < linkCount2; ++i) {
         records[i].from = links[i].from;
         records[i].to = links[i].to;
         records[i].removed = links[i].removed;
         records[i].state = links[i].state;
      }

   }

   private static boolean saveState() {
      copyStateTo(bullets, edgeStore);

      try {
         dataSink.writeByte(1);
         dataSink.writeInt(nodeCount);
         dataSink.writeInt(linkCount2);

         int i;
         for(i = 0; i < nodeCount; ++i) {
            dataSink.writeBoolean(bullets[i].removed);
            if(!bullets[i].removed) {
               dataSink.writeInt(bullets[i].x);
               dataSink.writeInt(bullets[i].y);
               dataSink.writeInt(bullets[i].flags);
            }
         }

         for(i = 0; i < linkCount2; ++i) {
            dataSink.writeBoolean(edgeStore[i].removed);
            if(!edgeStore[i].removed) {
               dataSink.writeInt(edgeStore[i].from);
               dataSink.writeInt(edgeStore[i].to);
               dataSink.writeInt(edgeStore[i].state);
            }
         }

         return true;
      } catch (Exception e) {
         return false;
      }
   }

   private static boolean loadState() {
      try {
         byte version;
         if((version = dataInput.readByte()) != 1) {
            byteSource = null;
            dataInput = null;
            return false;
         } else {
            int nodeTotal = dataInput.readInt();
            int linkTotalRead = dataInput.readInt();

            int i;
            boolean removed;
            int second;
            int first;
            for(i = 0; i < nodeTotal; ++i) {
               first = -1;
               second = -1;
               int flags = 0;
               if(!(removed = dataInput.readBoolean())) {
                  first = dataInput.readInt();
                  second = dataInput.readInt();
                  flags = dataInput.readInt();
               }

               bullets[i].x = first;
               bullets[i].y = second;
               bullets[i].flags = flags;
               bullets[i].removed = removed;
            }

            for(i = 0; i < linkTotalRead; ++i) {
               removed = dataInput.readBoolean();
               first = -1;
               second = -1;
               int state = 0;
               if(!removed) {
                  first = dataInput.readInt();
                  second = dataInput.readInt();
                  state = dataInput.readInt();
               }

               edgeStore[i].from = first;
               edgeStore[i].to = second;
               edgeStore[i].state = state;
               edgeStore[i].removed = removed;
            }

            restoreState(bullets, edgeStore, nodeTotal, linkTotalRead);
            return true;
         }
      } catch (Exception e) {
         return false;
      }
   }

   private static void restoreState(EnemyData[] enemies, EdgeRecord[] records, int newNodeCount, int newLinkCount) {
      int i;

      for(i = 0; i < 2100; ++i) {
         adjacency[i] = -1;
      }

      for(i = 0; i < 2100; ++i) {
         closedList[i] = -1;
      }

      nodeCount = 0;
      linkCount2 = 0;

      for(i = 0; i < newNodeCount; ++i) {
         if(!enemies[i].removed) {
            initNode(enemies[i].x, enemies[i].y, i);
         }

         nodes2[i].flags = enemies[i].flags;
         nodes2[i].removed = enemies[i].removed;
      }

      for(i = 0; i < newLinkCount; ++i) {
         if(!records[i].removed) {
            addEdge(records[i].from, records[i].to, i);
         }

         links[i].removed = records[i].removed;
         links[i].state = records[i].state;
      }

      nodeCount = newNodeCount;
      linkCount2 = newLinkCount;
   }

   private static void initNode(int x, int y, int index) {
      nodes2[index].restX = x;
      nodes2[index].prevX = x;
      nodes2[index].x = x;
      nodes2[index].restY = y;
      nodes2[index].prevY = y;
      nodes2[index].y = y;
      nodes2[index].velY = 0;
      nodes2[index].velX = 0;
      nodes2[index].flags = 0;
      nodes2[index].linkCount = 0;
      nodes2[index].removed = false;
      nodes2[index].load = 0;
      nodes2[index].changeTime = currentTime;
      int k = index * 15;

      for(int end = k + 15; k < end; ++k) {
         adjacency[k] = -1;
      }

      k = index * 15;

      for(int end = k + 15; k < end; ++k) {
         closedList[k] = -1;
      }

      isLinking = false;
   }

   private static boolean hasNeighbor(int node, int other) {
      int end = node * 15;
      int i = end;

      for(end += 15; i < end && adjacency[i] != -1; ++i) {
         if(adjacency[i] == other) {
            return true;
         }
      }

      return false;
   }

   private static int addNode(int x, int y) {
      int slot = nodeCount;

      int i;
      for(i = 0; i < nodeCount; ++i) {
         if(nodes2[i].removed) {
            slot = i;
            break;
         }
      }

      initNode(x, y, slot);
      if(slot == nodeCount) {
         ++nodeCount;
      }

      if(nodeCount == 140) {
         --nodeCount;
      }

      cacheValid = true;
      isLinking = false;
      return slot;
   }

   private static void markDead(int index) {
      if((nodes2[index].flags & 1) != 0 || hintVisible && (nodes2[index].flags & 128) != 0) {
         return;
      }

      nodes2[index].removed = true;
      nodes2[index].flags = 13;
      cacheValid = true;
      isLinking = false;
   }

   private static int distanceSquared(int from, int to) {
      int dx = nodes2[to].x - nodes2[from].x >> 5;
      int dy = nodes2[to].y - nodes2[from].y >> 5;
      return dx * dx + dy * dy;
   }

   private static int findNearestNode(int x, int y, int maxDist) {
      int best = -1;
      int bestDist = maxDist * maxDist;

      for(int n = 0; n < nodeCount; ++n) {
         if(!nodes2[n].removed && (nodes2[n].flags & 8) == 0) {
            int dx = x - nodes2[n].x >> 10;
            int dy = y - nodes2[n].y >> 10;
            int d;
            if((d = dx * dx + dy * dy) < bestDist) {
               best = n;
               bestDist = d;
            }
         }
      }

      return best;
   }

   private static int nearestVisibleNode(int x, int y) {
      int best = -1;
      int bestDist = 22500;

      for(int n = 0; n < nodeCount; ++n) {
         if(!nodes2[n].removed) {
            int nodeX = nodes2[n].x;
            int nodeY = nodes2[n].y;
            int dx = x - nodeX >> 10;
            int dy = y - nodeY >> 10;
            int d;
            if((d = dx * dx + dy * dy) < bestDist && (castRay(x, y, nodeX, nodeY, false) == 0 || castRay(x, y, x, nodeY, false) == 0 && castRay(x, nodeY, nodeX, nodeY, false) == 0 || castRay(x, y, nodeX, y, false) == 0 && castRay(nodeX, y, nodeX, nodeY, false) == 0)) {
               best = n;
               bestDist = d;
            }
         }
      }

      return best;
   }

   private static int findEdge(int from, int to) {
      if(from >= 0 && to >= 0) {
         boolean found = false;

         for(int k = from * 15; k < (from + 1) * 15; ++k) {
            if(adjacency[k] == to) {
               found = true;
            }
         }

         if(!found) {
            return -1;
         } else {
            for(int ei = 0; ei < linkCount2; ++ei) {
               if(!links[ei].removed && (from == links[ei].from && to == links[ei].to || to == links[ei].from && from == links[ei].to)) {
                  return ei;
               }
            }

            return -1;
         }
      } else {
         return -1;
      }
   }

   private static int edgeDistance(int edgeIndex, int x, int y) {
      Edge edge = links[edgeIndex];
      Node na = nodes2[edge.from];
      Node nb = nodes2[edge.to];
      int distance = segmentDistance(x, y, na.x, na.y, nb.x, nb.y);
      anchorX4 = sparkCount;
      anchorY4 = animStep;
      return distance;
   }

   private static int nearestEdge(int x, int y) {
      int best = -1;
      int bestDist = Integer.MAX_VALUE;

      for(int e = 0; e < linkCount2; ++e) {
         if(!links[e].removed) {
            int d;
            if((d = edgeDistance(e, x, y)) < bestDist) {
               bestDist = d;
               best = e;
            }
         }
      }

      return best;
   }

   private static void addEdge(int from, int to, int edgeIndex) {
      links[edgeIndex].removed = true;
      if(from != -1 && to != -1) {
         links[edgeIndex].from = from;
         links[edgeIndex].to = to;
         links[edgeIndex].lengthSq = from != -1 && to != -1 ? distanceSquared(from, to) : -1;
         links[edgeIndex].stress = 0;
         links[edgeIndex].strain = 0;
         links[edgeIndex].removed = false;
         links[edgeIndex].createTime = currentTime;
         links[edgeIndex].state = 0;
         // skip slots still holding live neighbours
         int slot = from * 15;

         for(int end = slot + 15; slot < end && adjacency[slot] != -1 && !nodes2[adjacency[slot]].removed; ++slot) {
         }

         adjacency[slot] = (short)to;
         slot = to * 15;

         for(int end = slot + 15; slot < end && adjacency[slot] != -1 && !nodes2[adjacency[slot]].removed; ++slot) {
         }

         adjacency[slot] = (short)from;
         nodes2[from].linkCount += 1;
         nodes2[to].linkCount += 1;
         cacheValid = true;
      }
   }

   private static int connectNodes(int from, int to) {
      if(nodes2[from].linkCount < 15 && nodes2[to].linkCount < 15) {
         if((nodes2[from].flags & 8) == 0 && (nodes2[to].flags & 8) == 0) {
            int slot = linkCount2;

            int i;
            for(i = 0; i < linkCount2; ++i) {
               if(links[i].removed) {
                  slot = i;
                  break;
               }
            }

            addEdge(from, to, slot);
            if(slot == linkCount2) {
               ++linkCount2;
               if(linkCount2 == 50) {
                  --linkCount2;
               }
            }

            return slot;
         } else {
            return -1;
         }
      } else {
         return -1;
      }
   }

   private static void removeEdge(int edgeIndex, boolean spawnFx) {
      if(--nodes2[links[edgeIndex].from].linkCount <= 0) {
         if(spawnFx && (nodes2[links[edgeIndex].from].flags & 1) == 0 && (!hintVisible || (nodes2[links[edgeIndex].from].flags & 128) == 0)) {
            int x = nodes2[links[edgeIndex].from].x;
            int y = nodes2[links[edgeIndex].from].y;
            spawnEffect(5, x, y, false);
         }

         markDead(links[edgeIndex].from);
      }

      if(--nodes2[links[edgeIndex].to].linkCount <= 0) {
         if(spawnFx && (nodes2[links[edgeIndex].to].flags & 1) == 0 && (!hintVisible || (nodes2[links[edgeIndex].to].flags & 128) == 0)) {
            int x = nodes2[links[edgeIndex].to].x;
            int y = nodes2[links[edgeIndex].to].y;
            spawnEffect(5, x, y, false);
         }

         markDead(links[edgeIndex].to);
      }

      int fromNode = links[edgeIndex].from;
      int toNode = links[edgeIndex].to;
      links[edgeIndex].fadeTimer = 150;
      links[edgeIndex].removed = true;
      int base1 = fromNode * 15;
      int base2 = toNode * 15;
      int end1 = base1 + nodes2[fromNode].linkCount;
      int end2 = base2 + nodes2[toNode].linkCount;

      // replace the removed neighbour with the last one in the list
      int k;
      for(k = base1; k < end1; ++k) {
         if(adjacency[k] == toNode) {
            adjacency[k] = adjacency[end1];
            break;
         }
      }

      adjacency[end1] = -1;

      for(k = base2; k < end2; ++k) {
         if(adjacency[k] == fromNode) {
            adjacency[k] = adjacency[end2];
            break;
         }
      }

      adjacency[end2] = -1;
      cacheValid = true;
   }

   // Places anchor nodes along the lower edge of road tiles that have no road beneath them.
   private static void seedGrid() {
      int tileIndex = 0;

      for(int row = 0; row < gridRows; ++row) {
         int spacing = 0;

         for(int col = 0; col < gridCols; ++col) {
            int tileA;
            boolean roadA = (tileA = tileTypes[occupancy[tileIndex] & 65535]) == 1 || tileA == 2 || tileA == 3 || tileA == 5 || tileA == 4;
            if(roadA && row < gridRows - 1 && tileA != 10) {
               int tileB = tileTypes[occupancy[tileIndex + gridCols] & 65535];
               boolean roadB = tileB == 1 || tileB == 2 || tileB == 3 || tileB == 5 || tileB == 4 || tileB == 10;
               if(!roadB) {
                  int rightTile = col >= gridCols - 1?1:tileTypes[occupancy[tileIndex + 1] & 65535];
                  boolean rightRoad = rightTile == 1;
                  int tileC = row >= gridRows - 2 && col >= gridCols - 1?1:tileTypes[occupancy[tileIndex + 1 + gridCols] & 65535];
                  boolean cornerRoad = tileC == 1 || tileC == 2 || tileC == 3 || tileC == 5 || tileC == 4;
                  boolean segmentEnd = true;
                  if(!cornerRoad && rightRoad) {
                     segmentEnd = false;
                  }

                  if(spacing % 3 == 0 || segmentEnd) {
                     int cellX = col * tileWidth + (tileWidth >> 1);
                     int cellY = (row + 1) * tileHeight + 1024;
                     int nearest;
                     int dxA = (nearest = nearestVisibleNode(cellX, cellY)) != -1?cellX - nodes2[nearest].x >> 5:-1;
                     int dyA = nearest != -1?cellY - nodes2[nearest].y >> 5:-1;
                     if(nearest == -1 || (nodes2[nearest].flags & 16) != 0 || (nodes2[nearest].flags & 1) == 0 || dxA * dxA + dyA * dyA >= 2250000) {
                        addNode(cellX, cellY);
                        nodes2[nodeCount - 1].flags |= 29;
                     }
                  }

                  spacing++;
                  if(segmentEnd) {
                     spacing = 0;
                  }
               }
            }

            ++tileIndex;
         }
      }

   }
}
