/*
 * Walks through doors of a new game and checks the room and position that follow. A door in room
 * 32 leads to entry 1 of room 33 and back, a locked door keeps the player in room 32, and crossing
 * from room 30 into room 37 after a save in room 32 saves room 37.
 */
package dranolio;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import org.junit.Test;

/** Job 7: doors and exits lead to another room and entry; a locked door stays shut. */
public class RoomTest extends GameTest {

    @Test
    public void doorLeadsToTheEntryOfTheNextRoom() throws Exception {
        newGame();
        through(RIGHT, 33);
        // Entry 1 puts the player at tile (2, 4).
        assertEquals("entry 1 stands in front of door 2", 2, DranolioGame.playerX / 896);
        assertEquals(4, DranolioGame.playerY / 896);
        assertEquals("arrivals at entries up to 8 face +x", 2, DranolioGame.direction);
        through(LEFT, 32);
        assertEquals(13, DranolioGame.playerX / 896);
    }

    @Test
    public void lockedDoorStaysShut() throws Exception {
        newGame();
        walk(LEFT, 8);
        // Holding UP at the locked door leaves the player at row 2 in room 32.
        hold(UP, 25);
        assertEquals(32, DranolioGame.levelId);
        assertEquals(2, DranolioGame.playerY / 896);
    }

    @Test
    public void goingFromRoom30To37AfterSavingIn32Saves() throws Exception {
        newGame();
        enter(30, 19);
        walk(DOWN, 12);
        walk(LEFT, 6);
        // DOWN is held only until the room changes and then released, so the player stops just
        // inside room 37.
        harness.press(DOWN);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return DranolioGame.levelId == 37;
            }
        });
        harness.release(DOWN);
        assertEquals("game saved", 15, DranolioGame.messageId);
        // The save records room 37.
        assertEquals(37, MainClass.instance.savedRoom);
    }
}
