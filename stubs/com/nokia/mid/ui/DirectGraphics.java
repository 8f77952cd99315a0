package com.nokia.mid.ui;

/**
 * Stand-in for Nokia's UI extension, which no registry serves: the drawing surface that
 * DirectUtils hands out for a MIDP Graphics.
 */
public interface DirectGraphics {
}
