/*
 * Exercises LevelObject against DranolioGame's static tables, which setUp rebuilds before each
 * case: an empty grid of 256 cells of five shorts, one raised 2x2 quad, an eight-byte definition
 * table, room 5 and an empty active item list. spawn reads a definition and the object's cell, act
 * changes the grid and the list only when the object's room matches levelId, and restore undoes
 * the raise.
 */
package dranolio;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class LevelObjectTest {

    /**
     * Cells form a 16-wide grid and a tile covers a 2x2 quad, so tile 9 covers cells 34, 35, 50
     * and 51.
     */
    static final int CELL = 34; // top-left cell of tile 9
    LevelObject o = new LevelObject();

    @Before
    public void setUp() {
        // 1280 shorts give 256 cells of five shorts each, and a cell's height is its first short.
        DranolioGame.tileData = new short[1280];
        DranolioGame.setQuadHeight(CELL, (short) 896);
        DranolioGame.tileDefs = new byte[] {17, 0, 0x25, 0, 8, (byte) 0x81, 7, 9};
        DranolioGame.levelId = 5;
        DranolioGame.activeItems = new short[6];
        DranolioGame.activeItemCount = 0;
    }

    static void assertHeight(int h) {
        for (int d : new int[] {0, 1, 16, 17}) {
            assertEquals("cell +" + d, h, DranolioGame.tileData[(CELL + d) * 5]);
        }
    }

    @Test
    public void obstacleRaisesItsCellsAndRestoreLowersThem() {
        o.spawn((short) 35, (short) 0, (short) 0, (short) 1, (short) 5);
        assertEquals(2, o.frame);
        o.act(3);
        // One act lifts all four cells by two levels, 896 + 1792 = 2688, and appends the object's
        // index 3 to activeItems.
        assertHeight(896 + 2 * 896);
        assertEquals(1, DranolioGame.activeItemCount);
        assertEquals(3, DranolioGame.activeItems[0]);
        o.restore();
        assertHeight(896);
        assertEquals(0, o.active);
        // Once restore has cleared active, a second act leaves both the heights and the count of
        // active items as they were.
        o.act(3);
        assertHeight(896);
        assertEquals(1, DranolioGame.activeItemCount);
    }

    @Test
    public void objectOfAnotherRoomDoesNothing() {
        // The last argument, 6, differs from levelId 5.
        o.spawn((short) 35, (short) 0, (short) 0, (short) 1, (short) 6);
        o.act(3);
        assertHeight(896);
        assertEquals(0, DranolioGame.activeItemCount);
    }

    @Test
    public void spawnReadsItsDefinition() {
        o.spawn((short) 35, (short) 2, (short) 1, (short) 2, (short) 5);
        assertEquals(8, o.type);
        assertEquals(7, o.param1);
        assertEquals(9, o.param2);
        assertEquals((byte) 0x82, o.flags);
        assertEquals(CELL, o.cellIndex);
        assertEquals(2 * 896, o.startDepth);
        assertEquals(1, o.active);
    }
}
