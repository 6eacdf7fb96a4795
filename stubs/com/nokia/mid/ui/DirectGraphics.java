/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui.DirectGraphics), which
 * MicroEmulator does not provide. Only what the game calls is here; get an
 * instance from DirectUtils.getDirectGraphics(Graphics).
 */
package com.nokia.mid.ui;

public interface DirectGraphics {

    /**
     * Fills the triangle (x1,y1),(x2,y2),(x3,y3) in the colour argbColor
     * (0xAARRGGBB; MIDP Graphics has no alpha, so the RGB part is drawn).
     */
    void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor);
}
