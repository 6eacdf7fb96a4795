/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui.DirectUtils), which
 * MicroEmulator does not provide. Only what the game calls is here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    private DirectUtils() {
    }

    /** Returns a DirectGraphics that draws through the given MIDP Graphics. */
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new GraphicsWrapper(g);
    }

    /** The DirectGraphics handed out by getDirectGraphics. */
    private static final class GraphicsWrapper implements DirectGraphics {
        private final Graphics g;

        GraphicsWrapper(Graphics g) {
            this.g = g;
        }

        public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
            int previous = g.getColor();
            g.setColor(argbColor & 0xFFFFFF);
            g.fillTriangle(x1, y1, x2, y2, x3, y3);
            g.setColor(previous);
        }
    }
}
