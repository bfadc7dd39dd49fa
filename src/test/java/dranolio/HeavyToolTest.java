/*
 * Carries a heavy item (object type 15) in room 52 and a tool (type 16) in room 37, checking
 * refusal messages, items put down or used up through heldItems, where 32767 marks an empty hand,
 * and the cell heights of removed obstacles.
 */
package dranolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 11 and 12: a heavy item put down on a switch; a tool removing obstacles. */
public class HeavyToolTest extends GameTest {

    @Test
    public void heavyItemForbidsJumpingAndHoldsTheSwitchDown() throws Exception {
        newGame();
        enter(52, 3);
        walk(RIGHT, 4);
        walk(UP, 4);
        int heavy = DranolioGame.heldItems[0];
        assertEquals(15, DranolioGame.objects[heavy].type);
        tap(JUMP);
        assertEquals("cannot jump carrying that", 5, DranolioGame.messageId);
        assertTrue(DranolioGame.gameMode != 5);
        // waitInRoom also requires messageId 127 and mode 7, so it doubles as a wait for the
        // refusal message to clear before walking on.
        waitInRoom(52);
        walk(RIGHT, 6);
        act();
        ticks(2);
        assertEquals("put down", 32767, DranolioGame.heldItems[0]);
        assertEquals(1, DranolioGame.objects[heavy].active);
        walk(DOWN, 8);
        assertEquals("switch 0 stays pressed", 1, DranolioGame.switchStates[0]);
        walk(RIGHT, 12);
        assertEquals("over the platforms to the piece", 12, DranolioGame.heldItems[1]);
    }

    @Test
    public void toolRemovesObstaclesAndIsUsedUpOnTheExit() throws Exception {
        newGame();
        enter(37, 10);
        walk(RIGHT, 8);
        walk(DOWN, 6);
        act();
        assertEquals("you need a tool", 13, DranolioGame.messageId);
        waitInRoom(37);
        walk(LEFT, 4);
        walk(UP, 4);
        int tool = DranolioGame.heldItems[0];
        assertEquals(16, DranolioGame.objects[tool].type);
        walk(RIGHT, 8);
        walk(DOWN, 6);
        act();
        // Column 8 row 8 reads tileData[(8*16+8)*5] = tileData[680], which must be 0 once the
        // obstacle is gone.
        assertEquals("the obstacle's cells are lowered", 0, cellHeight(8, 8));
        assertEquals("the tool is kept", tool, DranolioGame.heldItems[0]);
        walk(DOWN, 12);
        hold(RIGHT, 4);
        act();
        assertEquals("used up on the exit", 32767, DranolioGame.heldItems[0]);
        assertEquals("game saved", 15, DranolioGame.messageId);
        waitInRoom(37);
        through(RIGHT, 32);
        // Column 13 of room 32 is also where HazardTest finds the player after a restart from the
        // save.
        assertEquals("the exit leads to entry 19", 13, DranolioGame.playerX / 896);
    }
}
