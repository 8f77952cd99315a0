package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The battle field of a type-200 row and the 52/201 monsters that belong to it.
 */
public final class Battle extends Actor {

    /** Actor indexes of the members, as Strings. */
    public static Vector members = new Vector();
    public int linkIndex;
    public int linkValue;

    public void bind(final short id) { }

    public void reset() { }

    public void clear() { }

    public void addMember(final int index) { }

    public boolean update() { return true; }

    public void draw(final Graphics g) { }
}
