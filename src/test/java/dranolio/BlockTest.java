/*
 * Pushes blocks in room 33 and reads the results from DranolioGame's static state: a two-block
 * stack moved a tile onto a switch, and a slider pushed until it falls and dissolves. Heights and
 * depths count 896 per block, the same unit GameTest divides positions by to get a cell.
 */
package dranolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/** Job 8: pushed blocks move a tile, carry the block on top, press switches; a slider slides, falls and dissolves. */
public class BlockTest extends GameTest {

    @Test
    public void pushedStackMovesATileAndPressesTheSwitch() throws Exception {
        newGame();
        enter(33, 1);
        final PushBlock bottom = DranolioGame.blocks[0], top = DranolioGame.blocks[1];
        harness.press(RIGHT);
        // Ticks are counted from the press, so the check below needs the push to take five or more
        // ticks before bottom.state first reads 1.
        final int start = DranolioGame.tickCounter;
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return bottom.state == 1;
            }
        });
        assertTrue("five ticks of pushing", DranolioGame.tickCounter - start >= 5);
        assertEquals(20, bottom.tileIndex);
        assertEquals("the top block rides along", 20, top.tileIndex);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return bottom.tileIndex == 21 && bottom.state == 0;
            }
        });
        harness.release(RIGHT);
        ticks(3);
        // At rest, the top block sits one block height up, and the stack's cell, column 10 row 4,
        // reads tileData[(4*16+10)*5] = tileData[370] as two heights, 1792.
        assertEquals(896, top.depth);
        assertEquals("stack top on the switch tile", 2 * 896, cellHeight(10, 4));
        assertEquals("switch 0 held down", 1, DranolioGame.switchStates[0]);
        assertEquals("the platform over the water is there", 11, DranolioGame.getTileType(0, 8 * 16 + 6, 0));
    }

    @Test
    public void sliderSlidesOffTheLedgeFallsAndDissolves() throws Exception {
        newGame();
        enter(33, 1);
        final PushBlock slider = DranolioGame.blocks[2];
        walk(DOWN, 6);
        harness.press(RIGHT);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return slider.state != 0;
            }
        });
        harness.release(RIGHT);
        final boolean[] fell = {false};
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The |= keeps a state 2 seen on any poll, since polling every 20 ms only ends
                // once alive reaches 0, after the fall.
                fell[0] |= slider.state == 2;
                return slider.alive == 0;
            }
        });
        assertTrue(fell[0]);
        assertEquals("dissolved on the deadly floor", 30, slider.tileIndex);
        assertEquals("the cells it crossed are back down", 0, cellHeight(8, 6));
    }
}
