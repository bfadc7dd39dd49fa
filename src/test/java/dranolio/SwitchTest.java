/*
 * Plays whole levels through GameTest's helpers and checks switches and floors. The player
 * stepping on and off a switch raises and then clears a platform, and a walker's switch changes a
 * tile type and changes it back. A crumbling floor drops the player to height zero. Each test
 * starts with newGame and enter, then moves or hands waitFor a condition the game must reach by
 * itself.
 */
package dranolio;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import org.junit.Test;

/** Job 13: switches pressed by the player and by a walker drive platforms; a crumbling floor gives way. */
public class SwitchTest extends GameTest {

    /**
     * Ids passed to waitClear in crumblingFloorGivesWay, one for the walker and one for the flier.
     */
    static final int WALKER = 1, FLIER = 2;

    @Test
    public void playerOnASwitchRaisesItsPlatform() throws Exception {
        newGame();
        enter(30, 19);
        walk(LEFT, 10);
        walk(DOWN, 10);
        assertEquals(1, DranolioGame.switchStates[2]);
        assertEquals("platform one level up", 896, cellHeight(12, 10));
        walk(UP, 8);
        assertEquals(0, DranolioGame.switchStates[2]);
        assertEquals("gone again", 0, cellHeight(12, 10));
    }

    @Test
    public void walkerOnASwitchCoversTheWater() throws Exception {
        newGame();
        enter(40, 12);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The switch state and the type of tile index 4*16+2 = 66 must change together;
                // the next waitFor needs both to return, to state 0 and type 5.
                return DranolioGame.switchStates[1] == 1 && DranolioGame.getTileType(0, 4 * 16 + 2, 0) == 11;
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return DranolioGame.switchStates[1] == 0 && DranolioGame.getTileType(0, 4 * 16 + 2, 0) == 5;
            }
        });
    }

    @Test
    public void crumblingFloorGivesWay() throws Exception {
        newGame();
        enter(40, 12);
        waitClear(WALKER, 4);
        walk(DOWN, 8);
        walk(RIGHT, 10);
        waitClear(FLIER, 5);
        walk(DOWN, 12);
        assertEquals("on top of the crumbling floor", 896, DranolioGame.playerZ);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Element (12*16+10)*5+1 = 1011 of tileData must reach 0 while the player also
                // falls to height 0.
                return DranolioGame.tileData[(12 * 16 + 10) * 5 + 1] == 0 && DranolioGame.playerZ == 0;
            }
        });
        assertEquals(0, cellHeight(10, 12));
    }
}
