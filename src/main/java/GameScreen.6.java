import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;

// Sprite blitting, text layout, fixed-point math helpers, and frame and border drawing.
public final class GameScreen extends GameCanvas implements Runnable {
    private static final int GRID_WIDTH = 176;
    private static final int GRID_HEIGHT = 220;
    private static final int BORDER_GAP = 12;
    private static final int IMG_WINDOW_CORNER = 71;
    private static final int IMG_WINDOW_EDGE = 72;
    private static final int IMG_WINDOW_MID = 73;
    private static final int IMG_BORDER_DL = 130;
    private static final int IMG_BORDER_DR = 131;
    private static final int IMG_BORDER_UL = 132;
    private static final int IMG_BORDER_UR = 133;
    private static final int IMG_BORDER_U = 134;
    private static final int IMG_BORDER_L = 135;

    private static int[] crcTable;
    private static int chunkOffset;
    private static int chunkLength;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static int imageWidth;
    private static int imageHeight;
    private static int imageBitDepth;
    private static int imageColorType;
    private static int soundTrack = 0;
    private static VolumeControl volumeControl;
    private static boolean soundEnabled = false;
    private static Font textFont = Font.getFont(64, 1, 8);
    private static Graphics screenGraphics = null;
    private static int currentTime;
    private static boolean paused;
    private static byte[] resourceData;
    private static byte[] byteTable;
    private static short[] shortTable;
    private static boolean[] stateFlags = new boolean[111];
    private static Graphics body;
    private static short[][] animationData;
    private static int[] keyValues = new int[8];
    private static Random random;
    private static int grabbedX;
    private static int grabbedY;
    private static int attRect;
    private static boolean tmpFlag;
    private static int gridCols;
    private static int cellWidth;
    private static int cellHeight;
    private static int xScroll;
    private static int yScroll;
    private static int[] gaugeParams;
    private static int trackCount;
    private static int activeUnit;
    private static Actor[] units;
    private static int[] anchorPoints;
    private static int anchorIndex;

    // Draws one frame blended between two key frames; blend is a 16.16 weight of frameB.
    private static void drawAnimationFrame(int animation, int frameA, int frameB, int blend, int x, int y, int layer,
            int mode) {
        if (blend > 32767) {
            int tmp = frameA;
            frameA = frameB;
            frameB = tmp;
            blend = 65536 - blend;
        }
        short[] data = animationData[0];
        int pos = data[1];
        short stride = data[pos++];
        int left = x - (mode != 4 ? (int) data[pos] : data[pos + 2] - data[pos]);
        int top = y - data[pos + 1];
        if (left < 176 && top < 220 && left + data[pos + 2] > 0 && top + data[pos + 3] > 0) {
            pos += 4;
            short header;
            while ((header = data[pos++]) != 0) {
                short animatedMask = stride > 1 ? data[pos++] : (short) 0;
                int count = header & 0xff;
                int mask = animatedMask;
                int k = 0;
                while (k < count) {
                    if ((mask & 1) == 0) {
                        short value = data[pos++];
                        keyValues[k + 4] = value;
                        keyValues[k] = value;
                    } else {
                        keyValues[k] = data[pos + frameA];
                        keyValues[k + 4] = data[pos + frameB];
                        pos += stride;
                    }
                    k++;
                    mask >>= 1;
                }
                int colorA = keyValues[2];
                int colorB = keyValues[6];
                // blend two RGB565 colors and expand to RGB888
                body.setColor(((colorA & 0xf800) * (65536 - blend) + (colorB & 0xf800) * blend >>> 13) * 33 & 0xff0000
                        | ((colorA & 0x7e0) * (65536 - blend) + (colorB & 0x7e0) * blend >>> 17) * 65 & 0xff00
                        | ((colorA & 0x1f) * (65536 - blend) + (colorB & 0x1f) * blend) * 33 >>> 18 & 0xff);
                if ((header & 0x4000) != 16384) {
                    int remap = (header & 0x8000) == 32768 ? 1 : 0;
                    int command = header & 0x3fff;
                    for (int j = 0; j < 4; j++) {
                        int delta = keyValues[j + 4] - keyValues[j];
                        keyValues[j + 4] = keyValues[j];
                        keyValues[j] += delta * blend + 32768 >> 16;
                    }
                    if (remap != 0) {
                        if (command >> 8 == 0) {
                            int spriteCode = keyValues[6];
                            int sprite = spriteCode >> 3;
                            int transform = spriteCode & 7;
                            if (activeUnit >= 0 && units[activeUnit].alternate) {
                                if (sprite >= 1104 && sprite <= 1107) {
                                    sprite += 8;
                                }
                                if (sprite >= 1108 && sprite <= 1111) {
                                    sprite += 4;
                                }
                            }
                            keyValues[6] = sprite << 3 | transform;
                        }
                    }
                    int offsetX = keyValues[0];
                    int offsetY = keyValues[1];
                    if (mode == 4) {
                        // mirrored drawing
                        switch (command >> 8) {
                            case 0:
                                if (keyValues[6] != -1) {
                                    int width = getImageWidth(keyValues[6] >> 3);
                                    if ((1 << (keyValues[6] & 7) & 0xca) != 0) {
                                        width = getImageHeight(keyValues[6] >> 3);
                                    }
                                    offsetX = -offsetX - (width & 1);
                                    keyValues[6] ^= (keyValues[6] - 1 & 2) == 0 ? 7 : 4;
                                    break;
                                }
                                continue;
                            case 1:
                                offsetX = -offsetX;
                                break;
                            default:
                                break;
                        }
                        offsetX += animationData[0][3 + animationData[0][1]];
                    }
                    int drawX = offsetX + left;
                    int drawY = offsetY + top;
                    switch (command >> 8) {
                        case 0:
                            if (keyValues[6] != -1) {
                                drawSprite(keyValues[6] >> 3, drawX, drawY, 3, keyValues[6] & 7);
                            }
                            continue;
                        case 1:
                            if (anchorIndex != -1) {
                                anchorPoints[anchorIndex << 1] = drawX;
                                anchorPoints[(anchorIndex << 1) + 1] = drawY;
                            }
                            continue;
                        default:
                            continue;
                    }
                }
            }
        }
    }

    private static int charIndex(int i, char dY) {
        for (int indexCount = 0; indexCount < shortTable[60+(i+1-3)]
                - shortTable[60+(i-3)]; indexCount++) {
            if (shortTable[63+(shortTable[60+(i-3)] + indexCount)] == dY) {
				return indexCount;
			}
        }
		return 0;
    }

    private static void drawText(int fontIndex, String text, int x, int y) {
        for (int q = 0; q < text.length(); q++) {
            int charIndex = charIndex(fontIndex, text.charAt(q));
            int graphics = shortTable[2049+(shortTable[2046+(fontIndex-3)] + charIndex)];
            if (graphics > 0) {
				drawSprite(graphics - 1, x + byteTable[516+(shortTable[54+(fontIndex-3)] + charIndex)],
						y + byteTable[1032+(shortTable[57+(fontIndex-3)] + charIndex)],
						20, 0);
            }
		   x += byteTable[0+(shortTable[51+(fontIndex-3)] + charIndex)];
        }
    }

    private static int abs(int v) {
        return v < 0 ? -v : v;
    }

    private static int nextPositiveInt() {
        if (random == null) {
            random = new Random();
        }
        return abs(random.nextInt());
    }

    private static int hashInt(int value) {
        return value * 16807 & 0x7FFFFFFF
                ^ (value % 31 * 16807 & 0x7FFFFFFF) >> 8
                ^ (value % 19 * 16807 & 0x7FFFFFFF) >> 16
                ^ (value % 7 * 16807 & 0x7FFFFFFF) >> 24;
    }

    private static int cubicInterpolate(int u, int m, int w, int o, int n) {
        int u2 = (u * u) >> 10;
        int u3 = (u2 * u) >> 10;
        return w + ((((o - m) * u) + (((m * 2) - (w * 5)) + (o * 4) - n) * u2) + ((((w * 3) - m) - (o * 3)) + n) * u3 >> 11);
    }


    private static int approxDistance(int m, int n) {
        if (m < 0) {
            m = -m;
        }
        if (n < 0) {
            n = -n;
        }
        int a, b;
        if (m < n) {
            b = n;
            a = m;
        } else {
            b = m;
            a = n;
        }
        int s = (441 * a) + (1007 * b);
        if (b < (a << 4)) {
            s -= ((b << 5) + (b << 3));
        }
        return (s >> 10);
    }

    private static int lerp(int first, int last, int y, int range) {
        if (y < 0) {
            return first;
        }
        if (y > range) {
            return last;
        }
        return (first * (range - y) + last * y) / range;
    }

    private static int easeLerp(int first, int last, int y, int range, int u) {
        if (y < 0) {
            return first;
        }
        if (y > range) {
            return last;
        }
        int rq = -u << 16;
        int rm = (rq - 65536) / range;
        int rn = 131072 - rq;
        int r = y * (rm * y + rn) >> 16;

        return (first * (range - r) + last * r) / range;
    }

    private static int easeOutLerp(int first, int last, int y, int range, int u) {
        if (y < 0) {
            return first;
        }
        if (y > range) {
            return last;
        }
        int rq = 0;
        int rm = (rq - 65536) / range;
        int rn = 131072;
        int r = y * (rm * y + rn) >> 16;

        return (first * (range - r) + last * r) / range;
    }

    private static int isqrt(int n) {
        int last;
        int current;
        int divide;
        divide = (n + 1) >> 1;
        last = 1;
        current = divide;
        while (((current - last) > 1) || ((last - current) > 1)) {
            divide = n / current;              // Perform division
            last = current;
            current = (current + divide) >> 1; // Average
        }

        while ((current * current) > n) {
            current--;
        }

        return current;
    }

    private static int sqrtFixed(int n) {
        int result = 0;
        int bit = 0;
        while (n >= 32768) {
            n >>= 2;
            bit++;
        }
        for (int b = 15; b >= 0; b--) {
            int tryBit = result | (1 << b);
            int product = tryBit * tryBit;
            if (product <= n) {
                result |= tryBit;
            }
        }
        return (result << bit);
    }


    private static int segmentDistance(int hx, int hy, int x1, int y1, int x2, int y2) {
        x1 >>= 5;
        y1 >>= 5;
        x2 >>= 5;
        y2 >>= 5;
        int dx = x2 - x1;
        int dy = y2 - y1;

        int px = hx >> 5;
        int py = hy >> 5;
        int cx = px - x1;
        int cy = py - y1;

        int dot = dx * cx + dy * cy;
        if (dot < 0) {
            grabbedX = x1 << 5;
            grabbedY = y1 << 5;
            return (cx * cx + cy * cy) >> 10;
        }

        int lengthSq = dx * dx + dy * dy;
        if ((dot > lengthSq) || (lengthSq == 0)) {
            int tx = px - x2;
            int ty = py - y2;
            grabbedX = x2 << 5;
            grabbedY = y2 << 5;
            return (tx * tx + ty * ty) >> 10;
        }

        int u = (dot << 5) / lengthSq;

        cx -= (u * dx) >> 5;
        cy -= (u * dy) >> 5;
        grabbedX = (px - cx) << 5;
        grabbedY = (py - cy) << 5;
        return (cx * cx + cy * cy) >> 10;
    }

	// Approximate angle of a vector, 512 units per turn.
	private static int angleOf(int dx, int dy) {
		if (dx == 0) {
			if (dy > 0) {
				return 256;
			}
			return 0;
		}
		int alpha;
		if (dx >= 0) {
			if (dy < 0) {
				alpha = (dx << 7) / (dx - dy);
			} else {
				alpha = ((dx + dy + dy) << 7) / (dx + dy);
			}
		} else {
			if (dy < 0) {
				alpha = (dx << 7) / (dx + dy);
			} else {
				alpha = ((dx - dy - dy) << 7) / (dx - dy);
			}
			alpha = 511 - alpha;
		}

		int step = (alpha & 127) >> 2;
		switch (step >> 3) {
			case 0:
				alpha = alpha - step;
				break;
			case 1:
				alpha = alpha + (step - 16);
				break;
			case 2:
				alpha = alpha + (step - 16);
				break;
			default:
				alpha = alpha - (step - 32);
				break;
		}
		return alpha & 511;
	}

	private static int snapAngle(int facing, int orient, int offsetX, int offsetY) {
		int tAngle = angleOf(offsetX, offsetY);
		int diffDirect = facing - tAngle;
		int diffDirectAbs = (diffDirect) < 0 ? -diffDirect : diffDirect;
		int diffInverse = diffDirect - 512;
		int diffInverseAbs = (diffInverse < 0 ? -diffInverse : diffInverse);
		int deviation = (diffDirectAbs < diffInverseAbs) ? diffDirect : diffInverse;

		// keep the facing at least 96 units away from the target angle
		int dev = (diffDirectAbs < diffInverseAbs) ? diffDirectAbs : diffInverseAbs;
		if (dev < 96) {
			if (deviation > 0) {
				facing = (tAngle + 96) & 0x1FF;
			} else {
				facing = (tAngle - 96 + 512) & 0x1FF;
			}
		}
		return facing;
	}

    private static void drawSparkles(int last, int facing, int y, int angle) {
        drawSprite(last, facing, y, 3, 0);

        int w = getImageWidth(last);
        int h = getImageHeight(last);
        for (int i = 0; i < 20; i++) {
            int cycleLength = 12000 + (hashInt(101 + (i * 715517) + (angle * 2008)) % 8000);
            int stepTime = hashInt(715517 + (i * 101) + (angle * 2008)) % 20000;
            int px = hashInt(123 + (i * 123) + (angle * 2008)) % w - (w >> 1);
            int py = hashInt(231 + (i * 231) + (angle * 2008)) % h - (h >> 1);

            int time = (currentTime + stepTime) % cycleLength;
            if (time < 500) {
                int step = (time * 5) / 500;
                if (step > 1) {
                    step = 2 - (step - 2);
                }
                drawSprite(
                        (last == 76 ? 119 : 116) + step,
                        facing + px,
                        y + py,
                        3,
                        0);
            }
        }
    }

    static private void fillGradientRows(int rgb1, int rgb2, int yMin, int y1, int yMax, int y2) {
        if (y1 == y2) {
            return;
        }
        int r1 = (rgb1 & 0x00FF0000);
        int g1 = (rgb1 & 0x0000FF00) << 8;
        int b1 = (rgb1 & 0x000000FF) << 16;
        int r2 = (rgb2 & 0x00FF0000);
        int g2 = (rgb2 & 0x0000FF00) << 8;
        int b2 = (rgb2 & 0x000000FF) << 16;
        int range = y2 - y1;
        int dr = (r2 - r1) / range;
        int dg = (g2 - g1) / range;
        int db = (b2 - b1) / range;
        int r = r1;
        int g = g1;
        int b = b1;
        for (int y = y1; y < y2; y++) {
            if (y >= 0 && y < GRID_HEIGHT) {
				body.setColor(b >> 16 | g >> 8 & 0xff00 | r & 0xff0000);

				int ini, fin;
				ini = 0;
				fin = 176;
				if (fin < ini) {int tmp = ini; ini = fin; fin = tmp;}
	            body.fillRect(ini, y, fin-ini, 1);
            }
            r += dr;
            g += dg;
            b += db;
        }
    }

    // Slides each letter from (x, y) towards (x2, y2), one letter after another.
    private static void drawTextAligned(int font, int x, int y, int x2, int y2, String s, int count, int align) {
        int len = s.length();
		if ((align & 4) == 0) {
			int textWidth = measureText(3, s);
			if ((align & 1) != 0) {
				x -= textWidth >> 1;
				x2 -= textWidth >> 1;
			} else if ((align & 8) != 0) {
				x -= textWidth;
				x2 -= textWidth;
			}
		}
		if ((align & 2) != 0) {
			int textHeight = getFontHeight(3);
			y += (textHeight >> 1);
			y2 += (textHeight >> 1);
			align = align & ~2 | 0x20;
		}
		int anchor = 4 | align & 0x30;

		int sth, sth2;
		sth = x;
		sth2 = x2;
		if ((count) >= 1024 + (len << 7)) {
			drawTextAnchored(3, s, x2, y2, anchor);
			return;
		}
		// each letter starts 128 ticks after the previous one
		for (int i = 0; i < len; i++) {
			int t = measureText(3, s.substring(0, i));

			int print = easeLerp(sth + t, sth2 + t, count - (i << 7), 1024, 1);
			int y3 = easeLerp(y, y2, count - (i << 7), 1024, 1);

			drawTextAnchored(3, s.substring(i, i + 1), print, y3, anchor);
		}
	}

	private static void drawFrame(int x,int y,int x2,int y2) {
		setClip(x+BORDER_GAP,y,x2-x-2*BORDER_GAP,y2-y);
		for(int xx=x+BORDER_GAP;xx<x2-BORDER_GAP;xx+=2*BORDER_GAP){
			drawSprite(IMG_BORDER_U,xx,y,20,0);
			drawSprite(IMG_BORDER_U,xx,y2,36,0);
		}

		setClip(x,y+BORDER_GAP,x2-x,y2-y-2*BORDER_GAP);
		for(int yy=y+BORDER_GAP;yy<y2-BORDER_GAP;yy+=2*BORDER_GAP){
			drawSprite(IMG_BORDER_L,x,yy,20,0);
			drawSprite(IMG_BORDER_L,x2,yy,24,0);
		}
		
		setClip(x,y,x2-x,y2-y);
		drawSprite(IMG_BORDER_UL,x,y,20,0); 
		drawSprite(IMG_BORDER_UR,x2,y,24,0); 
		drawSprite(IMG_BORDER_DL,x,y2,36,0);
		drawSprite(IMG_BORDER_DR,x2,y2,40,0);
		setClip(0,0,GRID_WIDTH,GRID_HEIGHT);
	}

    private static void drawBorderBox(int x1, int y1, int x2, int y2) {
        if (x1 > x2) {
         int tmp = x1;
			x1 = x2;
			x2 = tmp;
		}
        if (y1 > y2) {
        int tmp = y1;
			y1 = y2;
			y2 = tmp;
		}

        x1 -= 2;
        y1 -= 2;
        x2 += 2;
        y2 += 2;
        for (int x = x1 + 10; x < x2 - 10; x += 8) {
            drawSprite(IMG_WINDOW_EDGE, x, y1, 20, 2);
            drawSprite(IMG_WINDOW_EDGE, x, y2, 36, 0);
        }
        for (int y = y1 + 10; y < y2 - 10; y += 8) {
            drawSprite(IMG_WINDOW_EDGE, x1, y, 20, 1);
            drawSprite(IMG_WINDOW_EDGE, x2, y, 24, 3);
        }
        int dx = ((x2 - x1) >> 1) - 10;
        int dy = ((y2 - y1) >> 1) - 10;
        if (dx > 0) {
            drawSprite(IMG_WINDOW_MID, (x2 + x1) >> 1, y1, 17, 2);
            drawSprite(IMG_WINDOW_MID, (x2 + x1) >> 1, y2, 33, 0);
            for (int dxx = (x2 + x1) >> 1, xx = 16; xx < dx; xx += 16) {
                drawSprite(IMG_WINDOW_MID, dxx + xx, y1, 20, 2);
                drawSprite(IMG_WINDOW_MID, dxx + xx, y2, 36, 0);
                drawSprite(IMG_WINDOW_MID, dxx - xx, y1, 24, 2);
                drawSprite(IMG_WINDOW_MID, dxx - xx, y2, 40, 0);
            }
        }
        if (dy > 0) {
            drawSprite(IMG_WINDOW_MID, x1, (y2 + y1) >> 1, 6, 1);
            drawSprite(IMG_WINDOW_MID, x2, (y2 + y1) >> 1, 10, 3);
            for (int dyy = (y1 + y2) >> 1, yy = 16; yy < dy; yy += 16) {
                drawSprite(IMG_WINDOW_MID, x1, dyy + yy, 20, 1);
                drawSprite(IMG_WINDOW_MID, x1, dyy - yy, 36, 1);
                drawSprite(IMG_WINDOW_MID, x2, dyy + yy, 24, 3);
                drawSprite(IMG_WINDOW_MID, x2, dyy - yy, 40, 3);
            }
        }

        drawSprite(IMG_WINDOW_CORNER, x2, y2, 40, 0);
        drawSprite(IMG_WINDOW_CORNER, x2, y1, 24, 3);	
        drawSprite(IMG_WINDOW_CORNER, x1, y1, 20, 2);
        drawSprite(IMG_WINDOW_CORNER, x1, y2, 36, 1);
	}

    // Draws one parallax layer; gaugeParams holds a depth followed by four values per layer.
    private static void drawTrackSlice(int which, int set) {
        int base = set * ((trackCount << 2) + 1);
        int topY = gaugeParams[base];

        int posX = 1 + (which << 2) + base;
        int trackImg = gaugeParams[posX];
        int bottom = gaugeParams[posX + 1];
        int col = gaugeParams[posX + 2];
        boolean wrap = (gaugeParams[posX + 3] != 0);

        int w = getImageWidth(trackImg);
        int h = getImageHeight(trackImg);

        int horizon = -yScroll * 12 / cellHeight + 110;
        int y = GRID_HEIGHT + (horizon - GRID_HEIGHT) * -topY / (bottom - topY);
        if (horizon < GRID_HEIGHT && y < horizon) {
            y = horizon;
        }
        int x;
        if (wrap) {
            for (x = (xScroll * 12 / cellWidth + 88) * -topY / (bottom - topY) % w; x < GRID_WIDTH; x += w) {
                drawSprite(trackImg, x, y, 36, 0);
            }
        } else {
            x = (((gridCols * cellWidth >> 1) + xScroll) * 12 / cellWidth + 88) * -topY / (bottom - topY) + 44 + 22;
            drawSprite(trackImg, x, y, 33, 0);
        }

        if (col >= 0) {
            if (y - h > 0) {
                body.setColor(col);
                body.fillRect(0, 0, GRID_WIDTH, y - h);
                if (!wrap) {
                    h = getImageWidth(trackImg) >> 1;
                    body.fillRect(0, 0, x - h, GRID_HEIGHT);
                    body.fillRect(x + h, 0, GRID_WIDTH - x - h, GRID_HEIGHT);
                }
            }
        }
    }
	
    private static void drawThickLine(int x1, int y1, int x2, int y2, int thick, boolean flag) {
        int white = 0xffffff;
        if (abs(y1 - y2) > abs(x1 - x2)) {
            // vertical, repeat horizontally
            for (int i = 0; i < thick; i++) {
                body.drawLine(x1 + i, y1, x2 + i, y2);
                body.drawLine(x1 - i, y1, x2 - i, y2);
            }
            body.drawLine(x1, y1, x2, y2);
            if (flag) {
                body.setColor(white);
                body.drawLine(x1 + thick, y1, x2 + thick, y2);
                body.drawLine(x1 - thick, y1, x2 - thick, y2);
            }
        } else {
            // horizontal, repeat vertically
            for (int i = 0; i < thick; i++) {
                body.drawLine(x1, y1 + i, x2, y2 + i);
                body.drawLine(x1, y1 - i, x2, y2 - i);
            }
            body.drawLine(x1, y1, x2, y2);
            if (flag) {
                body.setColor(white);
                body.drawLine(x1, y1 + thick, x2, y2 + thick);
                body.drawLine(x1, y1 - thick, x2, y2 - thick);
            }
        }
    }

    private static void setModeFlag(boolean flag) {
        if (tmpFlag != flag) {
            tmpFlag = flag;
            attRect = currentTime;
        }
    }
}
