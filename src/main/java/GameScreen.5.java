import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] pixels;
    private static int pixelCount;
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] readBuffer = new byte[4096];
    private static byte[] resourceBuffer = new byte[323774];
    private static int readPos;
    private static int readLength;
    private static byte[] scratchBuffer = new byte[323774];
    private static int loadStep = 0;
    private static Font boldFont = Font.getFont(64, 1, 0);
    private static Font largeBoldFont = Font.getFont(64, 1, 16);
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    private static int lastTime;
    private static int currentTime;
    private static int frameDelta;
    private static byte[] settings;
    private static boolean gameOver2;
    private static DataInputStream dataStream;
    private static Graphics graphics2;
    private static boolean inMenu;
    private static boolean inGame;
    private static int drawSlots;
    private static int scrollStart;
    private static int scrollDuration;
    private static int scrollStartTime;
    private static int scrollDistance;
    private static int flingSpeed;
    private static int flingTime;
    private static int dragW;
    private static int lifeCount;
    private static String pendingText;
    private static short[] edgeCosts = new short[900];
    private static short[] lineBreaks = new short[150];
    private static short[] imageRuns = new short[80];
    private static short[] curveTable = new short[150];
    private static int cardWidth;
    private static int animLength;
    private static int pageCount;
    private static int linkCount;
    private static int lineBreakCount;
    private static int viewWidth;
    private static int columnCount;
    private static int roundLimit;
    private static int savedWidth;
    private static int charsPerLine;
    private static int menuTimer;
    private static int animTimer2;
    private static int hintCode;
    private static int listEnd;
    private static int hoverIndex;
    private static String nextText;
    private static boolean wrapText;
    private static int animFrame;
    private static int animTimer3;
    private static int unitTimerB;
    private static int panelHeight;
    private static int arrowX;
    private static int arrowY;
    private static int lastSelect;
    private static int arrowColor;
    private static int pageIndex;
    private static boolean layoutReady;
    private static short[][] spriteFrames;

    private static void changeSetting(int setting, int step) {
        if (setting == 0) {
            // settings[2] is the level (0..64), settings[0] whether it is on
            if (step == 100) {
                if (settings[2] > 0) {
                    settings[2] = 0;
                } else {
                    settings[2] = 64;
                }
            } else if (step > 0) {
                settings[2] += 8;
                if (settings[2] > 64) {
                    settings[2] = 0;
                }
            } else {
                settings[2] -= 8;
                if (settings[2] < 0) {
                    settings[2] = 64;
                }
            }
            if (settings[2] == 0) {
                settings[0] = 0;
            } else {
                settings[0] = 1;
            }
            setVolume(settings[2]);
        }
    }

    private static boolean isAtEnd() {
        if (scrollStartTime + scrollDuration > currentTime) {
            return true;
        }
        return false;
    }

    private static void startScroll(int duration, int distance) {
        scrollStart = drawSlots;
        scrollStartTime = currentTime;
        scrollDistance = distance;
        scrollDuration = duration;
        flingSpeed = 0;
    }

    private static void addFling(int speed) {
        flingSpeed += speed;
        scrollDistance = 0;
    }

    private static void clampScroll() {
        if (drawSlots < 0) {
            drawSlots = 0;
            return;
        }
        if (drawSlots > lineBreaks[pageCount - 1] << 10) {
            drawSlots = lineBreaks[pageCount - 1] << 10;
        }
    }

    private static void updateScroll() {
        if (pendingText == null) {
            return;
        }
        if (scrollStartTime + scrollDuration > currentTime && scrollDuration != 0) {
            // Eased movement over the scroll duration
            int elapsed = currentTime - scrollStartTime;
            int fromMiddle = elapsed - (scrollDuration >> 1);
            int distance = fromMiddle < 0 ? -fromMiddle : fromMiddle;
            int rest = (scrollDuration >> 1) - distance;
            int eased = rest * rest / (scrollDuration >> 1);
            int offset = (scrollDuration >> 1) - eased;
            if (fromMiddle < 0) {
                offset = -offset;
            }
            int progress = offset + (scrollDuration >> 1);
            drawSlots = scrollStart + progress * scrollDistance / scrollDuration;
            return;
        }
        if (flingSpeed != 0) {
            // The fling slows down in steps of 10 ms
            flingTime += frameDelta;
            while (flingTime > 10) {
                drawSlots += flingSpeed;
                scrollStart = drawSlots;
                flingSpeed = flingSpeed * 920 >> 10;
                if (flingSpeed > -10 && flingSpeed < 10) {
                    flingSpeed = 0;
                }
                clampScroll();
                flingTime -= 10;
            }
        } else {
            drawSlots = scrollStart + scrollDistance;
        }
        clampScroll();
        for (int line = 0; line < pageCount; line++) {
            if (lineBreaks[line] <= drawSlots >> 10 && lineBreaks[line + 1] > drawSlots >> 10) {
                pageIndex = line;
                return;
            }
        }
    }

    private static void layoutText(int width, int fontStyle, String text,
            int maxWidth, int limit, boolean save, boolean wrap) {
        // Initialize
        pageIndex = 0;
        lineBreakCount = 0;
        stopScrolling();
        drawSlots = 0;
        startScroll(0, 0);

        int startTime = (int) System.currentTimeMillis();
        layoutReady = false;

        if (save) {
            savedWidth = width;
            hintCode = fontStyle;
            listEnd = maxWidth;
            hoverIndex = limit;
            nextText = text;
            wrapText = wrap;
        }
        
        roundLimit = width;
        pendingText = null;
        pendingText = text;
        viewWidth = limit;
        cardWidth = 0;
        pageCount = 0;
        lastSelect = 0;

        int edgeIndex = 0;
        int pos = 0;
        int x = 0;
        int y = 0;
        int lineMaxH = 0;
        int fontH = getFontHeight(fontStyle);
        int spaceW = measureText(fontStyle, " ");
        int align = wrap ? 2 : 0;
        lineBreaks[0] = 0;
        int lineCount = 1;
        int lineIndex = 0;
        int lineX = 0;
        int rowIndex = 0;
        int lineRight = maxWidth;
        int lineEnd = maxWidth;
        int breakY = -1;
        int rowMark = 0;
        int rowMark2 = 0;
        int lastWordW = 0;
        int centerIndex = 0;
        int flushFlag = 0;
        int edgeFlush = 0;
        // Stores the start x of the current line
        int lineStartX = 0;
        // Stores the x reached by the last item on the current line
        int lineWidthUsed = 0;
        int nextAlign = align;
        int textLength = text.length();
        linkCount = 0;
        int markFlag = 0;
        short markX = 0;
        short markY = 0;
        while (pos < textLength) {
            if ((!inMenu || !inGame && inMenu) && ((int) (System.currentTimeMillis() - startTime)) > 250) {
                markRepaint();
                startTime = (int) System.currentTimeMillis();
            }
            char ch = text.charAt(pos);
            pos++;
            int breakFlag = 0;
            int forceBreak = 0;
            switch (ch) {
                case '\n':
                    if (y < breakY - lineMaxH) {
                        y = breakY - lineMaxH;
                    }
                    breakY = -1;
                    breakFlag = 1;
                    forceBreak = 1;
                    break;
                case '\u0013':
                case '\u0019':
                case '\u001b':
                case '\u001c':
                    // Read the decimal argument that ends at ':'
                    int tagStart = pos - 1;
                    int tagValue = 0;
                    while (text.charAt(pos) != ':') {
                        tagValue = (tagValue * 10) + (text.charAt(pos) - '0');
                        pos++;
                    }
                    pos++;

                    if (ch == '\u0019' || ch == '\u001c') {
                        int d = getColorFor(tagValue);
                        int tagW = (d >> 16) & 65535;
                        int tagH = d & 65535;
                        if (ch == '\u0019') {
                            x = lineIndex;
                            lineIndex += tagW;
                            if (lineIndex > lineRight && maxWidth >= tagW) {
                                pos = tagStart;
                                breakFlag = 1;
                                break;
                            }
                            imageRuns[rowIndex++] = (short) tagValue;
                            imageRuns[rowIndex++] = (short) x;
                            imageRuns[rowIndex++] = (short) y;
                            imageRuns[rowIndex++] = (short) tagH;
                            if (lineMaxH < tagH) {
                                lineMaxH = tagH;
                            }
                            lineWidthUsed = lineIndex;
                            if (pos == textLength) {
                                breakFlag = 1;
                                break;
                            }
                            break;
                        }
                        if (lineIndex == 0) {
                            switch (align) {
                                case 0:
                                    x = 0;
                                    lineX = tagW;
                                    lineIndex = tagW;
                                    break;
                                case 1:
                                    {
                                        int imageX = maxWidth - tagW;
                                        x = imageX;
                                        lineEnd = imageX;
                                        lineRight = imageX;
                                        break;
                                    }
                                case 2:
                                    x = (maxWidth - tagW) / 2;
                                    lineMaxH = tagH;
                                    breakFlag = 1;
                                    forceBreak = 1;
                                    for (int offset = fontH; offset < tagH; offset += fontH) {
                                        lineBreaks[lineCount] = (short) (y + offset);
                                        lineCount++;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            lineStartX = lineIndex;
                            breakY = (y + tagH) + 2;
                            imageRuns[rowIndex++] = (short) tagValue;
                            imageRuns[rowIndex++] = (short) x;
                            imageRuns[rowIndex++] = (short) y;
                            imageRuns[rowIndex++] = (short) tagH;
                            rowMark = rowIndex;
                            rowMark2 = rowIndex;
                            break;
                        }
                        breakFlag = 1;
                        forceBreak = 1;
                        pos = tagStart;
                        break;
                    }
                    
                    // Negative entries are style markers: font changes, or colour changes above 16383
                    if (ch == '\u001b') {
                        edgeCosts[edgeIndex++] = (short) (-((tagValue + 1) + 16383));
                        break;
                    }
                    edgeCosts[edgeIndex++] = (short) (-(tagValue + 1));
                    fontStyle = getStyleFlags(tagValue);
                    spaceW = measureText(fontStyle, " ");
                    fontH = getFontHeight(fontStyle);
                    if (lineIndex == lineStartX) {
                        lineMaxH = fontH;
                    }
                    break;
                case '\u0014':
                case '\u0015':
                case '\u0016':
                    flushFlag = 1;
                    nextAlign = ch - 20;
                    if (wrap && align == 1 && nextAlign == 0 && lineIndex > lineStartX) {
                        breakFlag = 1;
                    }
                    if (align == 2 && nextAlign != 2 && lineIndex > lineStartX) {
                        breakFlag = 1;
                    }
                    break;
                case '\u0018':
                    if (markFlag != 0) {
                        curveTable[linkCount++] = (short) markX;
                        curveTable[linkCount++] = (short) markY;
                        curveTable[linkCount++] = (short) ((y - markY) + lineMaxH + 2);
                        markFlag = 0;
                    } else {
                        markX = (short) (lineCount - 1);
                        markY = (short) y;
                        markFlag = 1;
                    }
                    break;
                case ' ':
                    if (lineIndex > lineStartX) {
                        lineIndex += spaceW;
                    }
                    while (pos < textLength && text.charAt(pos) == ' ') {
                        pos++;
                    }
                    break;
                default:
                    {
                        pos--;
                        int wordStart = pos;
                        int breakAt = -1;
                        int room = lineRight - lineIndex;
                        int hyphen = 0;
                        int lineRoom = lineEnd - lineX;
                        for (; pos <= textLength; pos++) {
                            int code = pos == textLength ? -1 : text.charAt(pos);
                            if (code == 32 || code == 10 || code == 9 || (code >= 19 && code <= 28) || code == -1) {
                                int wordW = measureText(fontStyle, text.substring(wordStart, pos));
                                if (wordW > room) {
                                    if (breakAt >= 0) {
                                        pos = breakAt;
                                        if (!(code != 32 || (wordW - lastWordW) >= lineRoom)) {
                                            hyphen = 1;
                                        }
                                    } else if (room < lineRoom && wordW < lineRoom) {
                                        pos = wordStart;
                                        breakFlag = 1;
                                    } else {
                                        // The word does not fit on any line: split it by characters
                                        pos = wordStart + 1;
                                        int w2 = measureText(fontStyle,
                                                text.substring(wordStart, pos));
                                        int lastW = w2;
                                        while (w2 < room) {
                                            pos++;
                                            lastW = w2;
                                            w2 = measureText(fontStyle, text.substring(wordStart, pos));
                                        }
                                        lastWordW = lastW;
                                        pos--;
                                        if (wordStart == pos) {
                                            if (w2 < lineRoom) {
                                                breakFlag = 1;
                                            } else {
                                                pos++;
                                                lastWordW = measureText(fontStyle,
                                                        text.substring(wordStart, pos));
                                            }
                                        }
                                    }
                                    break;
                                }
                                breakAt = pos;
                                lastWordW = wordW;
                                if (code != 32) {
                                    while (text.charAt(pos - 1) == ' ') {
                                        pos--;
                                    }
                                    lastWordW = pos > wordStart ? measureText(
                                            fontStyle, text.substring(wordStart, pos))
                                            : 0;
                                    break;
                                }
                            }
                        }
                        if (breakFlag == 0) {
                            // Word entry: start, length, x, y, width, height
                            x = lineIndex;
                            lineIndex += lastWordW;
                            lineWidthUsed = lineIndex;
                            edgeCosts[edgeIndex++] = (short) wordStart;
                            edgeCosts[edgeIndex++] = (short) (pos - wordStart);
                            edgeCosts[edgeIndex++] = (short) x;
                            edgeCosts[edgeIndex++] = (short) y;
                            edgeCosts[edgeIndex++] = (short) lastWordW;
                            edgeCosts[edgeIndex++] = (short) fontH;
                            if (hyphen != 0) {
                                breakFlag = 1;
                            }
                            if (lineMaxH < fontH) {
                                lineMaxH = fontH;
                            }
                        }
                        break;
                    }
            }
            if (pos == textLength) {
                breakFlag = 1;
            }
            if (flushFlag != 0 || breakFlag != 0) {
                if (lastSelect < lineIndex) {
                    lastSelect = lineIndex;
                }
                if (align != 0) {
                    int shift = lineRight - lineWidthUsed;
                    if (align == 2) {
                        shift = (shift + 1) / 2;
                    }
                    while (edgeFlush < edgeIndex) {
                        if (edgeCosts[edgeFlush] >= 0) {
                            edgeCosts[edgeFlush + 2] = (short) (edgeCosts[edgeFlush + 2] + shift);
                            edgeFlush += 6;
                        } else {
                            edgeFlush++;
                        }
                    }
                    for (; rowMark2 < rowIndex; rowMark2 += 4) {
                        imageRuns[rowMark2 + 1] = (short) (imageRuns[rowMark2 + 1] + shift);
                    }
                    if (align == 1) {
                        lastSelect = lineRight;
                        lineIndex = lineStartX;
                        lineRight = lineStartX + shift;
                    } else if (nextAlign == 1) {
                        lineIndex = lineWidthUsed;
                    } else {
                        lineIndex = lineStartX;
                        lineRight -= lineWidthUsed;
                    }
                } else {
                    edgeFlush = edgeIndex;
                    rowMark2 = rowIndex;
                }
                lineStartX = lineIndex;
                flushFlag = 0;
                align = nextAlign;
            }
            if (breakFlag != 0) {
                // Centre the items of the finished line vertically
                while (centerIndex < edgeIndex) {
                    if (edgeCosts[centerIndex] >= 0) {
                        edgeCosts[centerIndex + 3] = (short) (edgeCosts[centerIndex + 3] + ((lineMaxH - edgeCosts[centerIndex + 5]) / 2));
                        centerIndex += 6;
                    } else {
                        centerIndex++;
                    }
                }
                for (; rowMark < rowIndex; rowMark += 4) {
                    imageRuns[rowMark + 2] = (short) (imageRuns[rowMark + 2] + ((lineMaxH - imageRuns[rowMark + 3]) / 2));
                }
                y += lineMaxH;
                lineMaxH = fontH;
                if (y > breakY) {
                    lineIndex = 0;
                    lineRight = maxWidth;
                    lineX = 0;
                    lineEnd = maxWidth;
                } else {
                    lineIndex = lineX;
                    lineRight = lineEnd;
                }
                lineStartX = lineIndex;
                lineWidthUsed = lineIndex;
                lineBreaks[lineCount] = (short) y;
                lineCount++;
            }
        }
        // End of parsing
        while (y <= breakY) {
            y += fontH;
            lineBreaks[lineCount] = (short) y;
            lineCount++;
        }
        columnCount = y;
        cardWidth = edgeIndex;
        animLength = rowIndex;
        lineBreakCount = lineCount;
        while (lineCount > 1) {
            lineCount--;
            if (lineBreaks[lineBreakCount - 1] - lineBreaks[lineCount - 1] > limit) {
                lineCount++;
                break;
            }
        }
        pageCount = lineCount;
        layoutReady = true;
        gameOver2 = false;
    }

    private static void paintText(int style, int x0, int y0, int scroll) {
        if (!layoutReady) {
            return;
        }
        int color = graphics2.getColor();
        int style0 = style;
        int idx = 0;
        int cx = clipX;
        int cy = clipY;
        int cw = clipW;
        int ch = clipH;
        int right = cx + cw;
        int bottom = cy + ch;
        int lastY = y0 - 1;
        int clipBottom = lastY + panelHeight - ((arrowY - animTimer3) << 1) + 2;
        int clipX0 = 0 > cx ? 0 : cx;
        int clipY0 = lastY > cy ? lastY : cy;
        int clipX1 = 176 < right ? 176 : right;
        int clipY1 = clipBottom < bottom ? clipBottom : bottom;
        setClip(clipX0, clipY0, clipX1 - clipX0, clipY1 - clipY0);
        while (idx < cardWidth) {
            if (edgeCosts[idx] >= 0) {
                int rel = edgeCosts[idx + 3] - scroll;
                if (rel > (-edgeCosts[idx + 5]) && rel <= viewWidth) {
                    int yy = rel + y0;
                    int xx = x0 + edgeCosts[idx + 2];
                    short start = edgeCosts[idx];
                    drawText(style, pendingText.substring(start, start + edgeCosts[idx + 1]),
                            xx, yy, 20);
                } else if (rel >= 0) {
                    break;
                }
                idx += 6;
            } else {
                int code0 = -edgeCosts[idx];
                int code = code0 - 1;
                if (code < 16383) {
                    style = code == 0 ? style0 : getStyleFlags(code);
                } else {
                    code -= 16383;
                    graphics2.setColor(code == 0 ? color : 0xFFFFFF);
                }
                idx++;
            }
        }
        for (int row = 0; row < animLength; row += 4) {
            int rowY = imageRuns[row + 2] - scroll;
            if (rowY >= (-imageRuns[row + 3]) && rowY < viewWidth) {
                int xx = x0 + imageRuns[row + 1];
                short id = imageRuns[row];
                int yy = rowY + y0;
                graphics2.setColor(0);
                if (id == 1) {
                    baseView(138, xx, yy, 20, 0);
                } else if (id == 2) {
                    baseView(109, xx, yy, 20, 0);
                } else {
                    baseView(0, xx, yy, 20, 0);
                }
            } else if (rowY >= 0) {
                break;
            }
        }
        setClip(cx, cy, cw, ch);
        graphics2.setColor(color);
    }

    private static void initTextView(int arrowColorIn, String text, int x, int y, int h,
            int w, int padX, int padY, int flags, boolean save) {
        boolean saveFlag = save;
        int innerW = w - (padY << 1);
        int innerH = h - (padX << 1);
        String copyText = text;
        int copyColor = arrowColorIn;
        layoutText(-1, copyColor, copyText, innerH - 2, innerW, saveFlag, true);
        charsPerLine = innerW / getFontHeight(copyColor);
        if (charsPerLine < 1) {
            charsPerLine = 1;
        }
        menuTimer = 1;
        for (int i11 = 1; i11 < lineBreakCount; i11++) {
            if (lineBreaks[i11] - lineBreaks[pageIndex] >= viewWidth) {
                pageIndex = i11 - 1;
                menuTimer++;
            }
        }
        animTimer2 = pageCount - 1;
        animFrame = x + padX;
        animTimer3 = y + padY;
        unitTimerB = h - (padX << 1);
        panelHeight = w - (padY << 1);
        arrowX = animFrame;
        arrowY = animTimer3;
        int contentH = columnCount;
        if (contentH < panelHeight) {
            arrowY += panelHeight - contentH >> 1;
        }
        if (flags != 0) {
            if (menuTimer == 1) {
                int spare = (w - (padY << 1)) - contentH;
                if ((flags & 4) != 0 && (flags & 8) != 0) {
                    animTimer3 += spare >> 1;
                    panelHeight -= spare;
                } else if ((flags & 4) != 0) {
                    animTimer3 = arrowY = (animTimer3 + panelHeight) - contentH;
                    panelHeight = contentH;
                } else if ((flags & 8) != 0) {
                    arrowY = animTimer3;
                    panelHeight = contentH;
                }
            }
            int spare2 = (h - (padX << 1)) - lastSelect;
            if ((flags & 1) != 0 && (flags & 2) != 0) {
                animFrame += spare2 >> 1;
                unitTimerB -= spare2;
            } else if ((flags & 1) != 0) {
                animFrame += spare2 >> 1;
                unitTimerB -= spare2 >> 1;
            } else if ((flags & 2) != 0) {
                unitTimerB -= spare2 >> 1;
            }
        }
        animFrame -= padX;
        animTimer3 -= padY;
        unitTimerB += padX << 1;
        panelHeight += padY << 1;
        arrowColor = arrowColorIn;
        pageIndex = 0;
    }

    private static boolean handleKey(int key) {
        if (key == 4 && (drawSlots & 1023) != 0 && !isAtEnd()) {
            startScroll(250, -(drawSlots - (lineBreaks[pageIndex] << 10)));
            return true;
        }
        if (key == 2) {
            pageIndex++;
            if (pageIndex > animTimer2) {
                pageIndex = animTimer2;
                return false;
            }
        } else if (key == 4) {
            pageIndex--;
            if (pageIndex < 0) {
                pageIndex = 0;
                return false;
            }
        }
        startScroll(250, (lineBreaks[pageIndex] << 10) - drawSlots);
        return true;
    }

    private static void panView(int newX, int newY) {
        int dx = newX - arrowX;
        int dy = newY - arrowY;
        arrowX = newX;
        arrowY = newY;
        animFrame += dx;
        animTimer3 += dy;
    }

    private static void loadResource(int unusedA, int unusedB) {
        try {
            if (spriteFrames == null) {
                spriteFrames = new short[1][];
            }
            if (spriteFrames[0] != null) {
                return;
            }
            spriteFrames[0] = new short[4268];
            openResource(new StringBuffer().append("k").append(0).toString(), 0L);
            for (int i3 = 0; i3 < 4267; i3++) {
                spriteFrames[0][i3] = dataStream.readShort();
            }
            closeResource();
        } catch (Exception e1) {
        }
    }

    private static void setPage(int page, boolean save) {
        if (save) {
            lifeCount = page;
        }
        dragW = page;
    }

}
