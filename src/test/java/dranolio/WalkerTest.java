/*
 * Tests Walker on its own by filling DranolioGame's static arrays by hand. setUp clears them,
 * spawn writes one object record and its tileDefs entry, and ticks calls update repeatedly.
 * PushBlockTest's ground and typed shape the tiles around the walker. Each test then checks
 * direction, tile, pressed switches or the trap's frame and reload counters.
 */
package dranolio;

import static dranolio.PushBlockTest.ground;
import static dranolio.PushBlockTest.typed;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class WalkerTest {

    static final int DEF = 0x102; // uses the high nibble of the def id
    Walker w = new Walker();

    @Before
    public void setUp() {
        DranolioGame.tileData = new short[1280];
        DranolioGame.tileCodes = new byte[64];
        DranolioGame.tileHeights = new byte[] {0, 0, 0x11, 0x11};
        DranolioGame.switchPressed = new byte[4];
        DranolioGame.switchStates = new byte[4];
        DranolioGame.blockSlotCount = 0;
        DranolioGame.levelId = 1;
        DranolioGame.tickCounter = 0;
    }

    // A walker on tile 9; tileDefs p2 is its direction (2 = east), p3 its behaviour.
    void spawn(int mode, int level, int p2, int p3) {
        // Byte 0 takes the low eight bits of DEF (0x02) and byte 1 the tile. Byte 2 puts the level
        // in its high nibble and DEF >> 8 = 1 in its low nibble.
        DranolioGame.objectData = new byte[] {(byte) DEF, 9, (byte) (level << 4 | DEF >> 8)};
        // Sized DEF * 4 + 4 = 1036, so the walker's four-byte entry ends the array and p2 and p3
        // land at 1034 and 1035.
        DranolioGame.tileDefs = new byte[DEF * 4 + 4];
        DranolioGame.tileDefs[DEF * 4 + 2] = (byte) p2;
        DranolioGame.tileDefs[DEF * 4 + 3] = (byte) p3;
        w.spawn((short) mode, (short) 0);
    }

    void ticks(int n) {
        for (int i = 0; i < n; i++) {
            w.update();
        }
    }

    // Reaches the centre of tile 10 on tick 8, looks at tile 11 and turns.
    @Test
    public void turnsAtWallByBehaviour() {
        ground(11, 1);
        int[] expected = {1, 4, 3};
        for (int b = 0; b < 3; b++) {
            spawn(1, 0, 2, b);
            ticks(7);
            assertEquals(2, w.direction);
            ticks(1);
            assertEquals("behaviour " + b, expected[b], w.direction);
            assertEquals(10, w.tile);
        }
    }

    @Test
    public void turnsLeftFirstThenRight() {
        ground(11, 1);
        ground(18, 1);
        // With tile 18 also raised, behaviour 1 ends facing 3 instead of the 4 it picks when only
        // tile 11 blocks.
        spawn(1, 0, 2, 1);
        ticks(8);
        assertEquals(3, w.direction);
    }

    @Test
    public void turnsBeforeHazards() {
        for (int type : new int[] {4, 5, 1, 13, 3}) {
            // @Before runs only once per test, so the loop calls setUp itself to clear the
            // previous hazard; only type 3 keeps the walker heading east.
            setUp();
            typed(11, type, 0);
            spawn(1, 0, 2, 0);
            ticks(8);
            assertEquals("type " + type, type == 3 ? 2 : 1, w.direction);
        }
    }

    @Test
    public void walkerTurnsAtLowerGroundButFlierPassesOver() {
        ground(9, 1);
        ground(10, 1);
        spawn(1, 1, 2, 0);
        ticks(8);
        assertEquals(1, w.direction);
        // Respawned at the same level as a flier (mode 2), it keeps direction 2 over the same
        // tiles and stands on tile 11 after 17 ticks.
        spawn(2, 1, 2, 0);
        ticks(17);
        assertEquals(2, w.direction);
        assertEquals(11, w.tile);
    }

    @Test
    public void walkerPressesSwitchItWalksOver() {
        typed(10, 10, 3);
        spawn(1, 0, 2, 0);
        ticks(4);
        assertEquals(0, DranolioGame.switchPressed[3]);
        ticks(1);
        assertEquals(10, w.tile);
        assertEquals(1, DranolioGame.switchPressed[3]);
    }

    // Frames advance on even ticks; after 6 frames it waits its reload time (3).
    @Test
    public void trapCyclesFramesThenReloads() {
        spawn(0, 0, 0, 3);
        for (int t = 0; t <= 14; t++) {
            DranolioGame.tickCounter = t;
            w.update();
            // Frames advance on t = 0, 2, 4, 6 and 8, giving frame 5 here. The sixth advance at t
            // = 10 wraps to 0 and loads timer 3, which reaches 0 at t = 13.
            if (t == 9) {
                assertEquals(5, w.frameCounter);
                assertEquals(0, w.timer);
            } else if (t == 10) {
                assertEquals(0, w.frameCounter);
                assertEquals(3, w.timer);
            } else if (t == 13) {
                assertEquals(0, w.frameCounter);
                assertEquals(0, w.timer);
            }
        }
        // With the timer spent, the even tick 14 starts the next cycle at frame 1.
        assertEquals(1, w.frameCounter);
        assertEquals(1792 + 896, w.pixelX);
    }
}
