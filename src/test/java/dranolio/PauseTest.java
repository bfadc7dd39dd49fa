/*
 * Checks the pause menu of a running game: a soft key sets DranolioGame.paused to -1 and stops
 * tickCounter, UP and DOWN move menuCursor between 0 and 2 without wrapping, and a soft key then
 * runs the entry under the cursor, entry 0 resuming play, entry 1 restarting the room and entry 2
 * quitting to the main menu. It also hides the canvas behind a Form to check that this pauses play
 * but not the menus.
 */
package dranolio;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import org.junit.Test;

public class PauseTest extends GameTest {

    @Test
    public void softKeyPausesAndContinueGoesOn() throws Exception {
        newGame();
        tap(LEFT_SOFT);
        assertEquals(-1, DranolioGame.paused);
        int tick = DranolioGame.tickCounter;
        // The 300 ms sleep spans several ticks, so an unchanged tickCounter shows the game loop
        // stopped.
        Thread.sleep(300);
        assertEquals(tick, DranolioGame.tickCounter);
        tap(DOWN);
        tap(DOWN);
        tap(DOWN);
        assertEquals(2, DranolioGame.menuCursor); // the cursor stops at the last entry
        tap(UP);
        tap(UP);
        tap(UP);
        assertEquals(0, DranolioGame.menuCursor);
        tap(RIGHT_SOFT);
        assertEquals(0, DranolioGame.paused);
        ticks(3);
        // After three ticks of play the player is still in room 32 at column 13, the start.
        assertEquals(32, DranolioGame.levelId);
        assertEquals(13, DranolioGame.playerX / 896);
    }

    @Test
    public void restartRoomPutsHeldItemsBack() throws Exception {
        newGame();
        through(LEFT, 31);
        walk(LEFT, 8); // over the key at tile (4,2)
        assertEquals(1, DranolioGame.heldItems[0]);
        assertEquals(0, DranolioGame.objects[1].active);
        // Pause, move to entry 1 and choose it: the room starts again.
        tap(LEFT_SOFT);
        tap(DOWN);
        tap(LEFT_SOFT);
        waitInRoom(31);
        // 32767 marks an empty held slot, and the key's object is active again in the room.
        assertEquals(32767, DranolioGame.heldItems[0]);
        assertEquals(1, DranolioGame.objects[1].active);
        assertEquals(13, DranolioGame.playerX / 896); // back at the entry
    }

    @Test
    public void quitGoesToTheMainMenu() throws Exception {
        newGame();
        // The right soft key pauses too, and two DOWN taps reach entry 2, quit.
        tap(RIGHT_SOFT);
        tap(DOWN);
        tap(DOWN);
        tap(RIGHT_SOFT);
        waitMenu(0);
        assertEquals(0, DranolioGame.paused);
    }

    /** Shows another screen, as an incoming call would, and waits until the canvas is told. */
    void hide(Display display) throws Exception {
        display.setCurrent(new Form("call"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waits until the Form really is the current screen before syncing with the game.
                return harness.current() instanceof Form;
            }
        });
        harness.sync();
    }

    @Test
    public void hidingTheCanvasPausesOnlyInPlay() throws Exception {
        Display display = Display.getDisplay(harness.midlet());
        // In the menus, before a game starts, hiding leaves paused at 0.
        hide(display);
        assertEquals(0, DranolioGame.paused);
        display.setCurrent(game);
        newGame();
        // A cursor left at entry 2 is reset to 0 by the pause that hiding causes.
        DranolioGame.menuCursor = 2;
        hide(display);
        assertEquals(-1, DranolioGame.paused);
        assertEquals(0, DranolioGame.menuCursor);
        // Showing the canvas again does not resume play: the tick count stays frozen.
        display.setCurrent(game);
        int tick = DranolioGame.tickCounter;
        Thread.sleep(300);
        assertEquals(tick, DranolioGame.tickCounter);
    }
}
