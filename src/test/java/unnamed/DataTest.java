/*
 * Loads the shipped tables, stages, maps and strings through the game's own loaders and checks
 * what the game indexes. In stage 0, row 0 is the hero at (40, 271), every listed category is
 * placed, every row's box is ordered, and each battle-field member points to a category-200 owner
 * whose field 15 names itself. Stage 1 reaches past x 500 on a map wider than 1000 px. Rows are
 * read through attr, and a row's category comes from templateTypes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import game.GameCanvas;

/** The shipped data through the game's own loaders: both stages, every kind placed. */
public class DataTest {

    private static short attr(final int row, final int index) {
        // actorData is one flat array of shorts, and actorOffsets[row] is where a row starts.
        // Index 0 is the type index, 8 and 9 are x and y, 10 to 13 are the box, and 14 and 15 are
        // the owner links.
        return GameData.actorData[GameData.actorOffsets[row] + index];
    }

    private static boolean places(final int category) {
        for (int row = 0; row < GameData.actorCount; row++) {
            // The category is looked up in templateTypes by the row's type index, not stored in
            // the row itself.
            if (GameData.templateTypes[attr(row, 0)] == category) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void stageZeroPlacesEveryKindAndBattleField() {
        GameData.loadBase();
        GameData.loadTables();
        GameData.getInstance().loadStage(0);
        // One entry per level row in each slot table.
        assertEquals(GameData.actorCount, GameCanvas.slotToIndex.length);
        assertEquals(GameData.actorCount, GameCanvas.slotMask.length);
        assertEquals("row 0 is the hero", 2, GameData.templateTypes[attr(0, 0)]);
        assertEquals(40, attr(0, 8));
        assertEquals(271, attr(0, 9));
        // These are the MakeData type categories apart from 0 and the hero's 2, which is checked
        // above through row 0.
        final int[] kinds = {3, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 52, 53, 54, 55, 68, 200, 201};
        for (int i = 0; i < kinds.length; i++) {
            assertTrue("category " + kinds[i] + " is placed", places(kinds[i]));
        }
        for (int row = 0; row < GameData.actorCount; row++) {
            // The box is read as left, top, right, bottom, so ordered means left <= right and top
            // <= bottom.
            assertTrue("row " + row + " box is ordered", attr(row, 10) <= attr(row, 12) && attr(row, 11) <= attr(row, 13));
            final short category = GameData.templateTypes[attr(row, 0)];
            // Members of categories 52 and 201 name their owner row in field 14. The owner's field
            // 15 must point back to itself, as MakeData sets it with owner0.
            if (category == 52 || category == 201) {
                final int owner = attr(row, 14);
                assertEquals("members belong to the battle field", 200, GameData.templateTypes[attr(owner, 0)]);
                assertEquals(owner, attr(owner, 15));
            }
        }
    }

    @Test
    public void stageOneReachesPastThePurchaseGate() {
        GameData.loadTables();
        GameData.getInstance().loadStage(1);
        assertEquals(2, GameData.templateTypes[attr(0, 0)]);
        int farthest = 0;
        for (int row = 0; row < GameData.actorCount; row++) {
            // Takes the largest row x over all stage-1 rows; the end row at x 1200 lies past the
            // gate.
            farthest = Math.max(farthest, attr(row, 8));
        }
        assertTrue(farthest > 500);
        final ResourceLoader map = ResourceLoader.getInstance();
        map.loadMap(1, "/bin/map.bin");
        // The width is in pixels: 100 columns of 16 px give 1600.
        assertTrue("the map is long enough to pass x = 500", new MapLoader(map).map.width > 1000);
    }

    @Test
    public void textsQuestionsAndTables() {
        GameData.loadStrings();
        GameData.loadTables();
        assertTrue(GameData.questionOptions[0].length >= 2);
        assertEquals(GameData.questionTexts.length, GameData.questionAnswers.length);
        // MakeData writes 27 phase rows, so index 26 exists, and row 20 is {9, 10, 11}.
        assertTrue("the hero's phase table covers phase 26", GameData.phaseAnims.length > 26);
        assertEquals(3, GameData.phaseAnims[20].length);
        // MakeData writes 128 effect ids, which is more than the 56 needed.
        assertTrue("effect ids cover frame kinds + 16", GameData.effectIds.length > 16 + 40);
    }
}
