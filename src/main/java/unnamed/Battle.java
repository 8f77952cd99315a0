package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import game.GameCanvas;

/**
 * The battle field of a type-200 row. Its members, the 52 and 201 monsters whose ownerId is the
 * field's typeId, are skipped by GameCanvas.updateWorld and drawSprites, so the field updates and
 * draws them. When the last member has gone, the bonus tally counts the kills, and the owner row's
 * event (endEvent) runs if it has one.
 */
public final class Battle extends Actor {

    /** Actor indexes of the members, as Strings. */
    public static Vector members = new Vector();
    /** Level rows of the members, parallel to members, to notice a slot taken by another actor. */
    private static Vector rows = new Vector();
    /** Members killed so far; -1 until the field has had members. */
    public int killCount;
    /** Event of the owner row (attr 5), run when the battle ends; -1 for none. */
    public int endEvent;

    /** Binds the field to the owner's level row. */
    public void bind(final short id) {
        typeId = id;
        typeIndex = readAttr(0);
    }

    /** Starts the field over; refreshBattle then adds the members. */
    public void reset() {
        members.removeAllElements();
        rows.removeAllElements();
    }

    /** Drops the members and the kill count. */
    public void clear() {
        reset();
        killCount = -1;
    }

    public void addMember(final int index) {
        members.addElement(String.valueOf(index));
        rows.addElement(String.valueOf(GameCanvas.actors[index].typeId));
    }

    private Actor member(final int i) {
        final Actor actor = GameCanvas.actors[Integer.parseInt((String) members.elementAt(i))];
        if (actor.actorId < 0 || actor.typeId != Integer.parseInt((String) rows.elementAt(i))) {
            return null;
        }
        return actor;
    }

    /** Runs every member for one frame, the way updateWorld runs other actors. */
    public boolean update() {
        if (killCount < 0 && members.size() > 0) {
            killCount = 0;
        }
        for (int i = members.size() - 1; i >= 0; i--) {
            final Actor actor = member(i);
            if (actor != null) {
                actor.nextFrame();
                actor.update();
                actor.decrementCooldown();
            }
            // A member that removed itself leaves the field; one that died counts as a kill.
            if (member(i) == null) {
                if (actor != null && actor.stats[1] <= 0) {
                    killCount++;
                }
                members.removeElementAt(i);
                rows.removeElementAt(i);
            }
        }
        if (killCount >= 0 && members.size() == 0 && GameCanvas.screenState == 4) {
            GameCanvas.npcIndex = -1;
            GameCanvas.bonusMultiplier = (short) killCount;
            GameCanvas.bonusActive = true;
            if (endEvent >= 0) {
                spawnState = endEvent;
                Cutscene.trigger(this);
            }
            if (GameCanvas.screenState == 4) {
                GameCanvas.setState(16);
            }
        }
        return true;
    }

    /** Draws the drawable members. */
    public void draw(final Graphics g) {
        for (int i = 0; i < members.size(); i++) {
            final Actor actor = member(i);
            if (actor != null && actor.hasFlag(0x80000008)) {
                actor.draw(g);
            }
        }
    }
}
