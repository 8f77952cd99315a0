package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for Nokia's UI extension, which no registry serves. GameCanvas only keeps the
 * DirectGraphics it returns; all drawing goes through the MIDP Graphics.
 */
public final class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
        };
    }
}
