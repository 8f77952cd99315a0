package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Fonts, screen centre, line height, page arrows, labels and the text palette.
 */
public final class Layout {

    /** Text style fonts: index 0 plain, 1 bold, 2 large. */
    public static Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    /** Centre of the 208 x 208 screen. */
    public static int centerX = 104, centerY = 104;
    /** Row pitch of dialog, question, option and help text (12 or less fits the boxes). */
    public static int lineHeight = 12;
    /** Distance of the "<<" and ">>" page arrows from centerX. */
    public static int arrowOffset = 60;
    /** Soft-key labels: confirm, back. */
    public static String[] labels = {"确定", "返回"};
    /** Text style colours by colour index; index 0 is never read (it means white). */
    public static int[] palette = {0xFFFFFF, 0xFFFF00, 0x00FF00, 0xFF0000, 0x00FFFF};
}
