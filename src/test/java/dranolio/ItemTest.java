/*
 * Walks into room 31 to test items and locked doors: which hand an item lands in, the refusal
 * messages 22, 11 and 12, and a right key that empties its hand, saves and clears the lock flag of
 * rooms 30 and 31.
 */
package dranolio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Jobs 9 and 10: picking up items, and keys on locked doors. */
public class ItemTest extends GameTest {

    @Test
    public void itemsGoToTheirHandsAndAFullHandRefuses() throws Exception {
        newGame();
        through(LEFT, 31);
        walk(LEFT, 8);
        assertEquals("the key goes to hand one", 1, DranolioGame.heldItems[0]);
        walk(DOWN, 8);
        assertEquals("hands full", 22, DranolioGame.messageId);
        // Hand one still holding item 1 shows the refused item did not replace the key.
        assertEquals(1, DranolioGame.heldItems[0]);
        walk(LEFT, 4);
        walk(DOWN, 10);
        assertEquals("the piece goes to hand two", 3, DranolioGame.heldItems[1]);
    }

    @Test
    public void noKeyAndWrongKeyLeaveTheDoorLocked() throws Exception {
        newGame();
        through(LEFT, 31);
        walk(DOWN, 12);
        walk(LEFT, 2);
        walk(UP, 4);
        hold(LEFT, 4);
        act();
        assertEquals("locked", 11, DranolioGame.messageId);
        walk(DOWN, 8);
        walk(RIGHT, 8);
        assertEquals("the key of another door", 2, DranolioGame.heldItems[0]);
        walk(LEFT, 2);
        walk(UP, 4);
        hold(LEFT, 4);
        act();
        assertEquals("wrong key", 12, DranolioGame.messageId);
        assertEquals(2, DranolioGame.heldItems[0]);
        // Ten ticks pushing left with the wrong key still leave the player in room 31.
        hold(LEFT, 10);
        assertEquals(31, DranolioGame.levelId);
    }

    @Test
    public void rightKeyUnlocksBothSidesAndSaves() throws Exception {
        newGame();
        through(LEFT, 31);
        walk(LEFT, 2);
        act();
        assertEquals("game saved", 15, DranolioGame.messageId);
        assertEquals("the key is used up", 32767, DranolioGame.heldItems[0]);
        // flagEntries holds triples ended by 127 in the first slot; the second is a room, and bit
        // 128 of the third must be clear for both rooms behind the door.
        for (int i = 0; DranolioGame.flagEntries[i * 3] != 127; i++) {
            int room = DranolioGame.flagEntries[i * 3 + 1];
            if (room == 30 || room == 31) {
                assertEquals("door to " + room + " unlocked", 0, DranolioGame.flagEntries[i * 3 + 2] & 128);
            }
        }
        assertEquals("saved as the room behind the door", 30, MainClass.instance.savedRoom);
        through(LEFT, 30);
        through(RIGHT, 31);
    }
}
