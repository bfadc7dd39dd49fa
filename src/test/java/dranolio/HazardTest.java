/*
 * Dies on room 40's hazards and checks lives and respawn: each death is told by the game mode it
 * enters (8 or 9) and the lives left, the player comes back in the room after each, and after the
 * third the game restarts in room 32 with three lives.
 */
package dranolio;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import org.junit.Test;

/** Job 14: deadly floor, water, walkers, fliers and traps cost a life; with none left the saved game restarts. */
public class HazardTest extends GameTest {

    /**
     * Polls only for the mode; the lives check runs once it is reached, so a death in another mode
     * times out instead.
     */
    void waitForDeath(final int mode, int livesLeft) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return DranolioGame.gameMode == mode;
            }
        });
        assertEquals(livesLeft, DranolioGame.lives);
    }

    @Test
    public void hazardsTakeThreeLivesThenTheGameRestarts() throws Exception {
        newGame();
        enter(40, 12);
        walk(RIGHT, 12);
        harness.press(DOWN);
        waitForDeath(8, 2);
        harness.release(DOWN);
        waitInRoom(40);
        assertEquals("back at the entry", 8, DranolioGame.playerX / 896);
        walk(LEFT, 2);
        harness.press(DOWN);
        waitForDeath(9, 1);
        harness.release(DOWN);
        waitInRoom(40);
        walk(DOWN, 6);
        waitForDeath(9, 0);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return DranolioGame.messageId == 14;
            }
        });
        waitInRoom(32);
        assertEquals("restarted from the save", 3, DranolioGame.lives);
        assertEquals(13, DranolioGame.playerX / 896);
    }

    @Test
    public void flierAndTrapKillOnTouch() throws Exception {
        newGame();
        enter(40, 12);
        // Waits until the walker is three or more columns from column 4 and heading away from it.
        waitClear(SwitchTest.WALKER, 4);
        walk(DOWN, 10);
        waitForDeath(9, 2);
        waitInRoom(40);
        walk(LEFT, 4);
        walk(DOWN, 4);
        waitForDeath(9, 1);
    }
}
