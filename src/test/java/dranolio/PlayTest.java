/*
 * Plays a new game with held and tapped keys and checks position, height and room through
 * DranolioGame statics, where one tile and one height level both measure 896 units. The cases walk
 * to the back wall, climb onto a ledge one level up and back down, are stopped by an obstacle six
 * levels high, and jump and land.
 */
package dranolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/** Job 6: walking, walls and heights, steps, jumping and falling. */
public class PlayTest extends GameTest {

    @Test
    public void walksInFourDirectionsAndStopsAtTheWall() throws Exception {
        newGame();
        // Positions divided by 896 give tile coordinates; a new game starts at column 13.
        assertEquals(13, DranolioGame.playerX / 896);
        walk(LEFT, 10);
        walk(DOWN, 8);
        walk(RIGHT, 12);
        walk(UP, 4);
        // Twenty more ticks holding UP still end at row 2.
        hold(UP, 20);
        assertEquals("the back wall stops the player", 2, DranolioGame.playerY / 896);
        assertEquals(32, DranolioGame.levelId);
        assertEquals(3, DranolioGame.lives);
    }

    @Test
    public void climbsAStepButNotAHighObstacle() throws Exception {
        newGame();
        enter(33, 1);
        walk(DOWN, 6);
        // 896 is one height level.
        assertEquals("onto the ledge one level up", 896, DranolioGame.playerZ);
        walk(UP, 5);
        assertEquals("and down again", 0, DranolioGame.playerZ);
        enter(37, 10);
        walk(RIGHT, 8);
        hold(DOWN, 20);
        // The obstacle stands at row 8; the player stays before it and on the ground.
        assertTrue("an obstacle six levels high blocks", DranolioGame.playerY < 8 * 896);
        assertEquals(0, DranolioGame.playerZ);
    }

    @Test
    public void jumpsAndFallsBack() throws Exception {
        newGame();
        harness.press(JUMP);
        harness.release(JUMP);
        final int[] top = {0};
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Tracks the peak height on each check until gameMode is back at 7 after the rise.
                top[0] = Math.max(top[0], DranolioGame.playerZ);
                return top[0] > 0 && DranolioGame.gameMode == 7;
            }
        });
        // More than 4 * 896 = 3584 units.
        assertTrue("rose more than four levels: " + top[0], top[0] > 4 * 896);
        assertEquals(0, DranolioGame.playerZ);
    }
}
