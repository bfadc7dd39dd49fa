/*
 * Runs PushBlock on a small static grid that setUp rebuilds before each case: 1280 shorts of cell
 * data, 64 tile codes, a six-byte height table, four switches, room 1 and two blocks. Helpers map
 * tiles on an 8-wide grid to 2x2 cell quads, raise ground, mark tile types and place blocks; ticks
 * then calls update on every block, a before b. The cases check a push of seven ticks, sliding,
 * falling, carrying, dissolving, switches and refused moves.
 */
package dranolio;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class PushBlockTest {

    /**
     * One height level and one tile step.
     */
    static final int L = 896;
    PushBlock a, b;

    @Before
    public void setUp() {
        DranolioGame.tileData = new short[1280];
        DranolioGame.tileCodes = new byte[64];
        DranolioGame.tileHeights = new byte[] {0, 0, 0x11, 0x11, 0x22, 0x22};
        DranolioGame.switchPressed = new byte[4];
        DranolioGame.switchStates = new byte[4];
        DranolioGame.levelId = 1;
        DranolioGame.blocks = new PushBlock[] {new PushBlock(), new PushBlock()};
        DranolioGame.blockSlotCount = 2;
        a = DranolioGame.blocks[0];
        b = DranolioGame.blocks[1];
    }

    static int cell(int tile) {
        // A tile's top-left cell: tile 9 gives 1 * 32 + 1 * 2 = 34 and tile 17 gives 2 * 32 + 1 *
        // 2 = 66.
        return tile / 8 * 32 + tile % 8 * 2;
    }

    static void ground(int tile, int level) {
        // Sets both the tile's code and the heights of its four cells to the level.
        DranolioGame.tileCodes[tile] = (byte) level;
        DranolioGame.setQuadHeight(cell(tile), (short) (level * L));
    }

    static void typed(int tile, int type, int code) {
        int c = cell(tile) * 5;
        // A cell's second short holds the type in its high byte and 1 below it; its fifth short
        // holds the code in its high byte.
        DranolioGame.tileData[c + 1] = (short) (type << 8 | 1);
        DranolioGame.tileData[c + 4] = (short) (code << 8);
    }

    static void place(PushBlock p, int tile, int kind, int level) {
        p.init((short) cell(tile), (short) 0, (short) kind, (short) level, (short) 1);
        // raiseCells lifts the block's quad by one level, as assertHeight(9, L) confirms.
        p.raiseCells(p.cellIndex);
    }

    static void assertHeight(int tile, int h) {
        int c = cell(tile);
        for (int d : new int[] {0, 1, 16, 17}) {
            assertEquals("tile " + tile + " cell +" + d, h, DranolioGame.tileData[(c + d) * 5]);
        }
    }

    static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            // Blocks update in array order each tick, so a moves before b.
            for (PushBlock p : DranolioGame.blocks) {
                p.update();
            }
        }
    }

    @Test
    public void pushSlidesOneTileInSevenTicks() {
        place(a, 9, 0, 0);
        assertHeight(9, L);
        assertTrue(a.canMove((byte) 2));
        a.push((byte) 2);
        // Pushing empties the source quad at once.
        assertHeight(9, 0);
        ticks(1);
        // Direction 2 is +x, towards tile 10; after one tick offsetX is -1536.
        assertEquals(-6 * 256, a.offsetX);
        ticks(5);
        // After six ticks the block is still moving and the target cells are still at ground; the
        // seventh tick lands it, resets offsetX and raises tile 10.
        assertEquals(1, a.state);
        assertHeight(10, 0);
        ticks(1);
        assertEquals(0, a.state);
        assertEquals(10, a.tileIndex);
        assertEquals(0, a.offsetX);
        assertHeight(10, L);
        // Ten idle ticks leave it in place.
        ticks(10);
        assertEquals(10, a.tileIndex);
    }

    @Test
    public void slidingBlockKeepsGoingUntilBlocked() {
        // Tile 11 is one level up, so the sliding kind 7 stops at tile 10.
        ground(11, 1);
        place(a, 8, 7, 0);
        assertTrue(a.canMove((byte) 2));
        a.push((byte) 2);
        ticks(7);
        assertEquals(1, a.state);
        assertEquals(10, a.tileIndex);
        // It keeps state 1 after the first step and, within thirty more ticks, stops without
        // moving again.
        ticks(30);
        assertEquals(0, a.state);
        assertEquals(10, a.tileIndex);
        assertHeight(8, 0);
        assertHeight(9, 0);
        assertHeight(10, L);
    }

    @Test
    public void blockPushedOffLedgeFallsALevelATick() {
        // Ground is level 2 under the start but 0 at tile 10, so the block falls after its step.
        ground(9, 2);
        place(a, 9, 0, 2);
        assertTrue(a.canMove((byte) 2));
        a.push((byte) 2);
        assertHeight(9, 2 * L);
        ticks(7);
        assertEquals(2, a.state);
        ticks(1);
        // Depth drops by 896 each tick: 1792, 896, 0.
        assertEquals(L, a.depth);
        assertEquals(2, a.state);
        ticks(1);
        assertEquals(0, a.depth);
        assertEquals(0, a.state);
        assertHeight(10, L);
    }

    @Test
    public void blockOnTopIsCarriedAndReleased() {
        place(a, 9, 0, 0);
        // b sits on a at level 1, so pushing a carries b.
        place(b, 9, 0, 1);
        assertTrue(a.canMove((byte) 2));
        a.push((byte) 2);
        assertEquals(1, b.blocked);
        ticks(3);
        // While both move, b already shows tile 10 and a's offset.
        assertEquals(10, b.tileIndex);
        assertEquals(a.offsetX, b.offsetX);
        ticks(4);
        // On landing b is released at depth L on top of a, making tile 10 2L high.
        assertEquals(0, b.blocked);
        assertEquals(L, b.depth);
        assertHeight(9, 0);
        assertHeight(10, 2 * L);
        ticks(5);
        assertEquals(0, b.state);
        assertEquals(1, b.alive);
    }

    @Test
    public void blockDissolvesOnTypeFourAndKillsCarried() {
        // Tile 10 has type 4.
        typed(10, 4, 0);
        place(a, 9, 0, 0);
        place(b, 9, 0, 1);
        assertTrue(a.canMove((byte) 2));
        a.push((byte) 2);
        ticks(7);
        assertEquals(3, a.state);
        // The carried block dies as soon as a arrives, while a lasts three more ticks and dies on
        // the fourth.
        assertEquals(0, b.alive);
        ticks(3);
        assertEquals(1, a.alive);
        ticks(1);
        assertEquals(0, a.alive);
    }

    @Test
    public void blockArrivingOnSwitchPressesIt() {
        // Tile 10 has type 10 and code 2, the index of the switch it presses.
        typed(10, 10, 2);
        place(a, 9, 0, 0);
        assertTrue(a.canMove((byte) 2));
        a.push((byte) 2);
        ticks(6);
        assertEquals(0, DranolioGame.switchPressed[2]);
        ticks(1);
        // Only the landing tick presses the switch.
        assertEquals(1, DranolioGame.switchPressed[2]);
    }

    @Test
    public void cannotMoveIntoWallOrDoor() {
        ground(10, 1);
        // Tile 10 is a level higher and tile 8 has type 1, so +x and -x are both refused.
        typed(8, 1, 0);
        place(a, 9, 0, 0);
        // The marker 99 shows that a refused move leaves nextTile alone, while direction 4, +y,
        // succeeds and sets tile 9 + 8 = 17.
        a.nextTile = 99;
        assertFalse(a.canMove((byte) 2));
        assertFalse(a.canMove((byte) 1));
        assertEquals(99, a.nextTile);
        assertTrue(a.canMove((byte) 4));
        assertEquals(17, a.nextTile);
    }
}
