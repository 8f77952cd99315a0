package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Fonts, screen centre, line height, page arrows, labels and the text palette.
 */
public final class Layout {

    public static Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static int centerX = 104, centerY = 104;
    public static int lineHeight = 12;
    public static int arrowOffset = 60;
    public static String[] labels = {"确定", "返回"};
    public static int[] palette = {0xFFFFFF, 0xFFFF00, 0x00FF00, 0xFF0000, 0x00FFFF};
}
