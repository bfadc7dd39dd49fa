/*
 * Backs out of the options menu, moves the main menu from its default entry 1 to exit (3), and
 * checks that the MIDlet ends and the tick counter stops.
 */
package dranolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.concurrent.Callable;
import org.junit.Test;

public class ExitTest extends GameTest {

    @Test
    public void exitEndsTheMidletAndTheGameLoop() throws Exception {
        waitMenu(1);
        choose(2);
        waitMenu(0);
        tap(RIGHT);
        tap(RIGHT);
        assertEquals(3, number("menuSelection"));
        // Pressed directly, not by tap, since display() gives null once the MIDlet has ended.
        harness.press(SELECT);
        harness.release(SELECT);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return harness.ended() && MainClass.instance == null; // exitGame clears it last
            }
        });
        assertNull(MainClass.instance);
        int tick = DranolioGame.tickCounter;
        Thread.sleep(300);
        assertEquals(tick, DranolioGame.tickCounter);
    }
}
