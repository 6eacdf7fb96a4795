import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {
   private static int[] pixels;
   private static int pngPos;
   private static int pngEnd;
   private static byte[] iendTag = "IEND".getBytes();
   private static byte[] idatTag = "IDAT".getBytes();
   private static byte[] pngBuffer = new byte[4096];
   private static int pngWidth;
   private static int pngHeight;
   private static int prevTick = 0;
   private static int tickCount = 0;
   private static VolumeControl volumeControl;
   private static int textColor;
   private static int playingTrack = -1;
   private static Graphics bufferGraphics = null;
   private static int totalTime;
   private static int startTime;
   private static int frameDelta;
   private static int frameCount;
   private static boolean paused;
   private static int keyState;
   private static int keyPressedCode;
   private static int keyReleasedCode;
   private static int lastKey;
   private static int[] clipRect = new int[4];
   private static byte[] saveData;
   private static short[] shortTable;
   private static boolean stringsLoaded;
   private static String[] strings = new String[205];
   private static int stringIndex = 0;
   private static Graphics canvasGraphics;
   private static Graphics graphics;
   private static boolean useBackdrop;
   private static GameScreen instance;
   private static boolean dirty;
   private static boolean autoPlay;
   private static int menuScroll;
   private static int[] countActiveRows = new int[5];
   private static int[] cursorPath = new int[10];
   private static int menuIndex;
   private static int cursor;
   private static int boardLeft;
   private static int cursorTarget;
   private static int cursorY;
   private static int cursorSpeed;
   private static int arrowPhase;
   private static int menuTop;
   private static int menuBottom;
   private static int animTimer3;
   private static int panelHeight;
   private static int arrowX;
   private static int arrowY;
   private static int arrowSprite;
   private static short[] sineTable;
   private static int curtainStart;
   private static boolean curtainsOpening;
   private static int loadingDots;
   private static int titleAnimStart;
   private static int selItem;
   private static int selAnimStart;
   private static int current;
   private static boolean cursorMoved;
   private static int selTopFrom;
   private static int selTopTo;
   private static int selBottomFrom;
   private static int selBottomTo;
   private static int selHalfWidthFrom;
   private static int selHalfWidthTo;
   private static boolean redraw;
   private static boolean boxesLoaded;
   private static int introStart;
   private static int[] cardX;
   private static int[] cardY;
   private static int[] cardSpeed;
   private static int[] dropX;
   private static int[] dropY;
   private static int[] dropTime;
   private static int dropCount;
   private static int heroX;
   private static int heroY;
   private static int nextDropTime;
   private static int jumpHeight;
   private static int maxHudHeight;
   private static boolean flagB;
   private static int animationStep;
   private static int titleStringId;
   private static int panelY;
   private static int savedPanelX;
   private static int textY;
   private static int drawPanelWidth;
   private static int textPadding;
   private static boolean[] flagC;
   private static int flagFinished;
   private static int flashTime;
   private static int baseX;
   private static int prevCameraX;
   private static int baseY;
   private static int prevHorizon;
   private static int baseZ;
   private static int prevCameraY;
   private static int cornerX;
   private static int prevTiltScale;
   private static int cornerY;
   private static int prevTopE;
   private static boolean flagS;
   private static Level[] levels;
   private static Particle[] particles;
   private static int particleCount;
   private static int tickAccumulator;

   private static void drawCurtains() {
      int delta = totalTime - curtainStart;
      if (stringsLoaded) {
         int h = 0;
         if (curtainsOpening) {
            h = interpolate(-30, 0, delta, 600, 0);
         } else {
            if (delta > 600) {
               return;
            }

            h = interpolate(0, -30, delta, 600, 0);
         }

         setClip(0, 0, 88, 220);

         int y;
         for (y = 64; y < 88; y += 29) {
            drawSprite(140, 64, h, 20, 0);
            drawSprite(140, 64, 220 - h, 36, 5);
         }

         setClip(88, 0, 88, 220);

         for (y = 64; y < 88; y += 29) {
            drawSprite(140, 112, h, 24, 4);
            drawSprite(140, 112, 220 - h, 40, 2);
         }

         setClip(0, 0, 176, 220);
         drawSprite(141, 0, h, 20, 0);
         drawSprite(141, 176, h, 24, 4);
         drawSprite(141, 0, 220 - h, 36, 5);
         drawSprite(141, 176, 220 - h, 40, 2);
         drawSprite(142, 0, h, 20, 0);
         drawSprite(142, 176, h, 24, 4);
      }

   }

   private static void drawLoading() {
      if (!useBackdrop) {
         fillGradientRows(1748734, 13106175, 0, 0, 176, 220);
         int tmp = jumpHeight;
         jumpHeight = 1536;
         if (stringsLoaded) {
            updateObjects(2, 4000);
         }

         jumpHeight = tmp;
      } else {
         drawBackdrop(0, 0, 176, 220);
      }

      String s = "";
      int font = 1024;
      int x = 0;
      if (stringsLoaded) {
         s = strings[19];
         font = 3;
         x = 88 - measureText(3, s) / 2;
      } else {
         x = 88 - measureText(1024, "...") / 2;
      }

      for(int i = 0; i < loadingDots; ++i) {
         s = s + ".";
      }

      graphics.setColor(16777215);
      textColor = 0;
      drawText(font, s, x, 110, 36);
   }

   private static void drawBackdrop(int x, int y, int w, int h) {
      int dx = 176 - w % 176 / 2;
      dx = -dx;
      if (w / 176 % 2 == 0) {
         dx += 88;
      }

      int dy = 213 - h % 213 / 2;
      dy = -dy;
      if (h / 213 % 2 == 0) {
         dy += 106;
      }

      for(int by = dy; by < y + h; by += 213) {
         for(int bx = dx; bx < x + w; bx += 176) {
            drawSprite(70, bx, by, 20, 0);
         }
      }

   }

   private static void drawMeter(int x, int y, int value) {
      int len = value / 8;

      int i;
      for(i = 0; i < len; ++i) {
         drawSprite(6, x + (i << 2), y, 20, 0);
      }

      for(i = len; i < 8; ++i) {
         drawSprite(5, x + (i << 2), y, 20, 0);
      }

   }

   private static void drawSelected() {
      drawCurrent();
      if (countActiveRows[menuIndex] == 10) {
         int y = textY + (textPadding >> 4);
         if (!autoPlay) {
            if (animTimer3 + panelHeight < panelY + 9) {
               drawArrow(arrowSprite, arrowX, arrowY, arrowPhase >> 10);
            }

            drawText(3, strings[titleStringId], savedPanelX + (drawPanelWidth >> 1), y, 17);
         }
      }

   }

   private static void drawIntro() {
      int elapsed = totalTime - animationStep;
      drawLandscape(193, elapsed);
      if (!boxesLoaded) {
         return;
      }

      baseY = interpolate(prevHorizon, 593, elapsed, 1000, 0);
      baseX = interpolate(prevCameraX, 0, elapsed, 1000, 0);
      baseZ = interpolate(prevCameraY, 0, elapsed, 1000, 0);
      cornerY = interpolate(prevTopE, 38, elapsed, 1000, 0);
      cornerX = interpolate(prevTiltScale, 107, elapsed, 1000, 0);
      jumpHeight = interpolate(maxHudHeight, 1536, elapsed, 1000, 0);
      int tilt = 256 + flashTime;
      updateObjects(3, frameDelta);
      updateObjects(2, frameDelta);
      drawFloatingItems(2, false, tilt);
      drawFloatingItems(1, false, tilt);
      drawFloatingItems(0, false, tilt);
      updateObjects(1, frameDelta);
      updateObjects(0, frameDelta);
   }

   private static void drawScene() {
      int mode = countActiveRows[menuIndex];
      dirty = false;
      if (boardLeft == 2 && mode != 7) {
         if (flagS) {
            drawDialog();
         }

      } else {
         if (mode == 10) {
            drawMenuFrame();
         } else if (mode == 14) {
            drawMenu();
         } else if (mode == 0 || mode == 7) {
            int elapsed = totalTime - animationStep;
            if (!boxesLoaded) {
               fillGradientRows(1748734, 13106175, 0, 0, 176, 220);
            } else {
               drawLandscape(96, elapsed);
               baseY = interpolate(prevHorizon, -60, elapsed, 1000, 0);
               baseX = interpolate(prevCameraX, 0, elapsed, 1000, 0);
               baseZ = interpolate(prevCameraY, 0, elapsed, 1000, 0);
               cornerY = interpolate(prevTopE, 77, elapsed, 1000, 0);
               int h = clampWidth(140, 77);
               cornerX = interpolate(prevTiltScale, h, elapsed, 1000, 0);
               jumpHeight = interpolate(maxHudHeight, 1024, elapsed, 1000, 0);
               int tilt = 256 + flashTime;
               updateObjects(3, frameDelta);
               updateObjects(2, frameDelta);
               drawFloatingItems(2, false, tilt);
               drawFloatingItems(1, false, tilt);
               drawFloatingItems(0, false, tilt);
               updateObjects(1, frameDelta);
               updateObjects(0, frameDelta);
               if (current == 12 && elapsed < 500) {
                  drawSlider(interpolate(0, 60, elapsed, 500, 0));
               }
            }
         } else if (mode != 8 && mode != 9) {
            if (useBackdrop) {
               drawBackdrop(0, 0, 176, 220);
            } else {
               drawIntro();
            }
         } else {
            drawSummaryScreen();
         }

         if (!autoPlay && (boardLeft == 0 || boardLeft == 5)) {
            if (redraw) {
               selTopTo = cursorY - 2;
               selBottomTo = cursorY + (getFontHeight(3) + 4) + 2;
               selBottomFrom = selTopFrom = selTopTo + selBottomTo >> 1;
               selAnimStart = totalTime;
               selItem = cursorPath[cursor];
               redraw = false;
               selHalfWidthTo = selectionWidth() >> 1;
               selHalfWidthFrom = 0;
            }

            // The highlight bar slides and resizes towards the selected item.
            int top = interpolate(selTopFrom, selTopTo, totalTime - selAnimStart, 150, 1);
            int bottom = interpolate(selBottomFrom, selBottomTo, totalTime - selAnimStart, 150, 1);
            int halfWidth = interpolate(selHalfWidthFrom, selHalfWidthTo, totalTime - selAnimStart, 150, 3);
            int n = cursorPath[cursor];
            if (n != selItem) {
               selAnimStart = totalTime;
               selItem = n;
               selTopFrom = top;
               selBottomFrom = bottom;
               selTopTo = cursorY - 2;
               selBottomTo = cursorY + (getFontHeight(3) + 4) + 2;
               selHalfWidthFrom = halfWidth;
               selHalfWidthTo = selectionWidth() >> 1;
               cursorMoved = true;
            }

            graphics.setColor(4663322);
            graphics.fillRect(88 - halfWidth, top, halfWidth << 1, bottom - top + 1);
            drawBorderBox(88 - halfWidth, top, halfWidth + 88, bottom);
         }

         if (flagS && countActiveRows[menuIndex] != 2) {
            drawDialog();
         }

         if (mode != 8 && mode != 9) {
            drawCurtains();
         }
      }
   }

   private static int textLength() {
      int mode = countActiveRows[menuIndex];
      if (autoPlay) {
         return 6;
      } else {
         switch(mode) {
         case 0:
         case 7:
            return 56;
         case 1:
         case 3:
         case 4:
         case 5:
         case 6:
         case 11:
         default:
            return 17 + getFontHeight(3);
         case 2:
            int y = 110 - ((getFontHeight(3) + 4) * 5 >> 1);
            if (y > 22) {
               return y;
            }

            return 22;
         case 8:
         case 9:
            int h = 150;
            if (h + (getFontHeight(3) + 4 << 1) > 219 - getFontHeight(3)) {
               h -= 20;
            }

            return h;
         case 10:
            if (animTimer3 + panelHeight < panelY + 9) {
               return panelY;
            }

            return animTimer3;
         case 14:
            return 110 - (getFontHeight(3) + 4 << 2 >> 1) + (getFontHeight(3) + 4 >> 2);
         }
      }
   }

   private static int selectionWidth() {
      int i = cursorPath[cursor] << 2;
      short type = shortTable[1942 + (i + 1)];
      StringBuffer sb = new StringBuffer();
      sb.append(strings[shortTable[1942 + (i + 3)]]);
      int h = 0;
      if (shortTable[i + 1942] == 4) {
         sb.append(" : ");
         sb.append(saveData[type] != 0 ? strings[10] : strings[11]);
         h = measureText(3, sb.toString());
      } else if (shortTable[i + 1942] == 5) {
         sb.append(" : ");
         h = measureText(3, sb.toString()) + 32 + 2 + 2;
         int side = getFontHeight(3) >> 1;
         if ((side & 1) == 0) {
            ++side;
         }

         h += side * 2;
      } else {
         h = measureText(3, sb.toString());
      }

      return h + 22;
   }

   private static void updateActors(int layer, int dx, int dy) {
      int e = totalTime - introStart;

      for(int i = 0; i < 8; ++i) {
         // Each actor is hashed to one of three parallax layers.
         int t = (cardSpeed[i] + 1241) * (i + 3321);
         t = hashInt(t);
         t %= 3;
         if (t == layer) {
            if (t == 0) {
               cardY[i] -= 6 * (frameDelta + 64) * dy >> 4;
               cardX[i] -= 6 * (frameDelta + 64) * dx >> 4;
            } else if (t == 1) {
               cardY[i] -= 3 * (frameDelta + 64) * dy >> 4;
               cardX[i] -= 3 * (frameDelta + 64) * dx >> 4;
            } else if (t == 2) {
               cardY[i] -= (frameDelta + 64) * dy >> 4;
               cardX[i] -= (frameDelta + 64) * dx >> 4;
            }

            if (e > 16000) {
               int s = e - 16000;
               if (s > 1024) {
                  s = 1024;
               }

               cardY[i] -= s * (frameDelta + 64) * 6 * dy >> 14;
            }

            if (cardX[i] < -51200 && e < 16000) {
               cardX[i] = 282624;

               do {
                  cardY[i] = nextPositiveInt() % 262 - 21 << 10;
               } while((cardY[i] >> 10) - 42 < heroY >> 10);

               ++cardSpeed[i];
            }

            if (cardY[i] < -51200 && e < 16000) {
               cardX[i] = nextPositiveInt() % 276 - 50 << 10;
               cardY[i] = 268288;
               ++cardSpeed[i];
            }

            drawSprite(t + 43, cardX[i] >> 10, cardY[i] >> 10, 3, 0);
         }
      }

   }

   private static void playIntro() {
      if (saveData[26] != 0) {
         return;
      }
      int duration = totalTime - introStart;
      drawLandscape(330, duration);
      int dx = 32;
      int dy = 0;
      if (duration > 7000 && duration < 20000) {
         dx = lerp(32, 0, duration - 7000, 2500);
         dy = lerp(0, 128, duration - 7000, 1500);
      } else if (duration <= 20000) {
         dx = 32;
         dy = 0;
      } else {
         dy = lerp(128, 0, duration - 20000, 3000);
      }

      updateActors(2, dx, dy);
      int fx = sineTable[totalTime >> 2 & 511] >> 12;
      int fy = sineTable[totalTime >> 1 & 511] >> 12;
      int jitter;
      if (duration > 9000) {
         if (duration - 9000 < 1000) {
            jitter = -(duration - 7000 < 1000 ? (1000 - (duration - 7000)) * sineTable[300 * (duration - 7000) >> 8 & 511] : 0) >> 20;
            fy += jitter;
         }
      } else if (duration > 4000) {
         jitter = lerp(0, 1024, duration - 4000, 3000);
         fx += jitter * sineTable[totalTime * 3 + 128 & 511] >> 22;
         fy += jitter * sineTable[(totalTime << 1) + 96 & 511] + sineTable[totalTime * 3 & 511] >> 22;
      }

      if (duration < 7000) {
         if (heroX >= 90112) {
            heroX = 90112;
         } else {
            heroX += 3 * frameDelta << 4;
         }

         heroY = 75093;
      } else {
         heroX += (32 - dx) * frameDelta << 1;
         heroY -= dy * frameDelta;
      }

      int px;
      if (duration > nextDropTime) {
         if (dropCount < 23) {
            dropX[dropCount] = heroX;
            dropY[dropCount] = heroY;
            dropTime[dropCount] = totalTime;
            ++dropCount;
         }

         nextDropTime += 350;
      }

      px = (heroX >> 10) + fx;
      int py = (heroY >> 10) + fy;
      if (duration > 20000) {
         baseY = lerp(prevHorizon, -60, duration - 20000, 5000);
         baseX = lerp(prevCameraX, 0, duration - 20000, 5000);
         baseZ = lerp(prevCameraY, 0, duration - 20000, 5000);
         cornerY = lerp(prevTopE, 77, duration - 20000, 5000);
         cornerX = lerp(prevTiltScale, 140, duration - 20000, 5000);
         jumpHeight = lerp(maxHudHeight, 1024, duration - 20000, 5000);
         int tilt = 256 + flashTime;
         drawLandscape(96, (duration - 20000) / 6);
         updateObjects(3, frameDelta);
         updateObjects(2, frameDelta);
         drawFloatingItems(2, false, tilt);
         drawFloatingItems(1, false, tilt);
         drawFloatingItems(0, false, tilt);
         updateObjects(1, frameDelta);
         updateObjects(0, frameDelta);
      }

      // Particles advance in fixed 33 ms steps.
      for(tickAccumulator += frameDelta; tickAccumulator >= 33; tickAccumulator -= 33) {
         if (duration < 12000) {
            spawnParticle(11, px + 15, py - 13);
         }

         if (duration > 4500 && duration < 9000 && nextPositiveInt() % 16 == 0) {
            spawnParticle(10, px + 15, py - 13);
            vibrate(100);
         }

         updateParticles();

         for(int i = 0; i < particleCount; ++i) {
            if (!particles[i].fixed) {
               particles[i].x -= dx << 6;
               particles[i].y += dy << 3;
            }
         }
      }

      updateActors(1, dx, dy);
      int ty;
      if (duration > 19000) {
         ty = interpolate(269, 110, duration - 19000, 2500, 0);
         if (duration > 25000) {
            ty = interpolate(-49, 110, 2500 - (duration - 25000), 2500, 0);
         }

         drawSprite(563, 88, ty + (sineTable[totalTime >> 2 & 511] >> 11), 3, 0);
      }

      if (duration > 10000 && duration < 15000) {
         ty = lerp(236, -16, duration - 10000, 4000);
         drawSprite(571, 88, ty, 3, 0);
      }

      if (duration > 14000 && duration < 19000) {
         ty = lerp(270, -50, duration - 14000, 4000);
         drawSprite(572, 88, ty, 3, 0);
      }

      if (duration < 12000) {
         setClip(0, py, 176, 220 - py);
      }

      int lift = dy;
      int drift = dx;

      for(int i = 0; i < dropCount; ++i) {
         int age = totalTime - dropTime[i];
         if (age < 2000) {
            int capRows = dropY[i] >> 10;
            int capColumn = dropX[i] >> 10;
            drawSprite(567, capColumn, capRows, 3, 0);
            int s = age;
            if (age > 1024) {
               s = 1024;
            }

            dropY[i] += s * (128 - lift + hashInt(i + 200) % 1024) * frameDelta >> 11;
            dropX[i] -= drift * frameDelta << 2;
         } else {
            age -= 2000;
            int capRows = dropY[i] >> 10;
            int capColumn = dropX[i] >> 10;
            dropX[i] -= drift * frameDelta << 1;
            int q = 128 + (48 * sineTable[age >> 3 & 511] >> 14);
            int swing = 13 * sineTable[q + 128 & 511];
            int dirX = swing >> 14;
            int dirY = 13 * sineTable[q & 511] >> 14;
            int dir = 567;
            if (swing < -26624) {
               dir = 566;
            }

            if (swing > 26624) {
               dir = 568;
            }

            dirY -= 13;
            drawSprite(dir, capColumn + dirX, capRows + dirY, 3, 0);
            int midY = dirY - 6;
            if (age > 400) {
               drawSprite(570, capColumn + dirX, capRows + midY, 33, 0);
            } else {
               setClip(0, 0, 176, capRows + dirY);
               int xOffset = interpolate(38, 0, age, 400, 2);
               drawSprite(xOffset < 360 ? 569 : 570, capColumn + dirX, capRows + midY + xOffset, 33, 0);
               setClip(0, 0, 176, 220);
            }

            if (age < 2000) {
               dropY[i] -= (2000 - age) * frameDelta >> 2;
            } else {
               dropY[i] += frameDelta * (hashInt(i + 900) % 256) >> 3;
            }
         }
      }

      setClip(0, 0, 176, 220);
      if (duration < 12000) {
         drawSprite(564 + (totalTime / 100 & 1), px, py, 3, 0);
      }

      drawParticles();
      if (duration > 28000) {
         instance.keyPressed(shortTable[35] - 50);
      }

      updateActors(0, dx, dy);
   }

   private static void computeUnlocks() {
      if (flagB) {
         return;
      }

      flagB = true;
      flagC = new boolean[5];
      flagFinished = 0;

      int i;
      for(i = 0; i < 45; ++i) {
         if (levels[i].completed) {
            ++flagFinished;
         }
      }

      flagC[0] = true;

      for(i = 1; i < 5; ++i) {
         int numer = 0;

         for(int j = 0; j < 9; ++j) {
            if (levels[i * 9 + j].score >= levels[i * 9 + j].target) {
               ++numer;
            }
         }

         flagC[i] = numer >= 3;
      }

      if (flagFinished < 36) {
         flagC[4] = false;
      } else {
         flagC[4] = true;
      }

   }

   private static void drawLabel(int mode, int s, boolean reverse) {
      if (mode == 0 && boxesLoaded) {
         s = reverse ? 1024 - s : s;
         drawSprite(0, 88, interpolate(-56, 1, s, 1024, 1), 17, 0);
      } else {
         String name;
         int finalY;
         if (mode == 12) {
            s *= 3;
            s >>= 1;
            if (!reverse) {
               drawTextAligned(3, 88, -5, 88, 27, strings[70], s, 33);
            } else {
               drawText(3, strings[70], 88, interpolate(-5, 27, 1024 - s, 1024, 1), 33);
            }
         } else {
            name = "";
            finalY = 27;
            if (mode == 13) {
               name = strings[71];
            } else if (mode == 2) {
               finalY = 22;
               name = strings[17];
            } else if (mode != 8 && mode != 9) {
               if (mode == 1) {
                  finalY = 22;
                  name = strings[12];
               } else if (mode == 3) {
                  finalY = 22;
                  name = strings[202];
               } else if (mode == 4) {
                  finalY = 22;
                  name = strings[105];
               } else if (mode == 14) {
                  finalY = 22;
                  name = strings[17];
               } else if (mode == 11) {
                  finalY = 22;
                  name = strings[73];
               }
            } else {
               finalY += 8;
               name = strings[82];
            }

            s *= 3;
            s >>= 1;
            graphics.setColor(16777215);
            textColor = 0;
            if (finalY - 28 < 0) {
               finalY = 28;
            }

            if (reverse) {
               drawText(3, name, 88, interpolate(-5, finalY, 1024 - s, 1024, 1), 33);
            } else {
               drawTextAligned(3, 88, -5, 88, finalY, name, s, 33);
            }

         }
      }
   }

   private static void drawCameo(int mode) {
      if (!autoPlay) {
         int elapsedTime = totalTime - titleAnimStart;
         if (current != mode && (!useBackdrop || mode == 12 || current != 0 && current != 13)) {
            drawLabel(current, elapsedTime * 3, true);
         }

         drawLabel(mode, elapsedTime * 3 - 750, false);
      }
   }

   private static void drawCurrent() {
      drawCameo(countActiveRows[menuIndex]);
   }
}
