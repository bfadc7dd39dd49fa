/*
 * Plays through the piece and ending rules with GameTest's movement helpers, checking the static
 * game state after each step. A piece carried home fills inventory slot 0 with the figure's image
 * and saves; when the other five slots already hold the first ending outfit, placing it gives
 * instead a key aimed at room 58 that survives a restart. Acting in room 58 at entry 28 sinks a
 * piece, returns to room 32 in the tenth outfit and reaches end screen 7, whose SELECT leads to
 * screen 1.
 */
package dranolio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/** Jobs 15 and 16: pieces brought home, the reward key to room 58, and the ending. */
public class PieceEndingTest extends GameTest {

    /** Fetches the piece of room 31 and puts it on the figure in room 32. */
    void bringPieceHome() throws Exception {
        through(LEFT, 31);
        walk(DOWN, 12);
        walk(LEFT, 4);
        walk(UP, 10);
        // The piece is object 3, now held in slot 1.
        assertEquals(3, DranolioGame.heldItems[1]);
        walk(UP, 6);
        walk(RIGHT, 12);
        walk(UP, 4);
        through(RIGHT, 32);
        // Acting at this spot in room 32 places the held piece on the figure.
        act();
    }

    @Test
    public void pieceBroughtHomeIsShownAndSaved() throws Exception {
        newGame();
        bringPieceHome();
        assertEquals("game saved", 15, DranolioGame.messageId);
        assertEquals(32767, DranolioGame.heldItems[1]);
        // The piece's flags are the image value that appears in slot 0 and in the saved inventory.
        int image = DranolioGame.objects[3].flags;
        assertEquals("on the figure at its place", image, DranolioGame.inventory[0]);
        assertEquals(image, MainClass.instance.savedInventory[0]);
    }

    @Test
    public void sixthPieceGivesTheKeyToRoom58() throws Exception {
        newGame();
        // Locks the game so its loop does not read the inventory while slots 1 to 5 are filled
        // from outfit row 0.
        synchronized (game) {
            for (int i = 1; i < 6; i++) {
                DranolioGame.inventory[i] = GameData.ENDING_ITEMS[0][i];
            }
        }
        bringPieceHome();
        assertEquals("all six pieces", 6, DranolioGame.messageId);
        assertEquals("the reward key is object 0", 0, DranolioGame.heldItems[0]);
        // param1 and param2 of the reward key hold room 58 and entry 28.
        assertEquals(58, DranolioGame.objects[0].param1);
        assertEquals(28, DranolioGame.objects[0].param2);
        restart(); // the saved reward key keeps its aim
        choose(1);
        waitInRoom(32);
        // Walks to the door in room 32 and acts: the key opens it, saving again, and the way up
        // then leads to room 58.
        walk(RIGHT, 8);
        walk(UP, 2);
        act();
        assertEquals(15, DranolioGame.messageId);
        waitInRoom(32);
        through(UP, 58);
    }

    @Test
    public void endingDressesTheFigureAndShowsTheEndScreen() throws Exception {
        newGame();
        enter(58, 28);
        walk(UP, 6);
        harness.press(ACTION);
        harness.release(ACTION);
        final boolean[] sank = {false};
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Draw records are six shorts long; the flag is set, and kept, once any record has
                // fields 0 and 5 equal to 1 and 11 and a negative field 3, since such a record may
                // show only for some ticks.
                for (int i = 0; i < DranolioGame.drawCount; i++) {
                    sank[0] |= DranolioGame.drawList[i * 6] == 1 && DranolioGame.drawList[i * 6 + 5] == 11
                            && DranolioGame.drawList[i * 6 + 3] < 0;
                }
                return DranolioGame.messageId == 17;
            }
        });
        assertEquals(32, DranolioGame.levelId);
        assertTrue("the piece beside the figure sank", sank[0]);
        byte[] outfit = new byte[6];
        for (int i = 0; i < 6; i++) {
            // ENDING_ORDER[9] picks the row of ENDING_ITEMS that forms the tenth outfit.
            outfit[i] = (byte) GameData.ENDING_ITEMS[GameData.ENDING_ORDER[9]][i];
        }
        assertArrayEquals("the tenth outfit", outfit, DranolioGame.inventory);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Waits until screen 7 has run more than two ticks before SELECT is tapped.
                return screen() == 7 && DranolioGame.tickCounter > 2;
            }
        });
        tap(SELECT);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return screen() == 1;
            }
        });
    }
}
