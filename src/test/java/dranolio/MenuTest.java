/*
 * Drives the menus of a started game through GameTest's key and wait helpers, reading the game's
 * private textBuffer by reflection to check the shown labels. A first start opens menu 1, the
 * options, and its Back entry leads to menu 0, the main menu. The cases check that the main menu's
 * selection wraps both ways, that the options toggle sound and cycle six languages and keep them
 * across a restart, that the instructions page between 0 and 6, and that loadString picks one line
 * of a text group.
 */
package dranolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest extends GameTest {

    String menuText() throws Exception {
        return (String) field(game, "textBuffer");
    }

    void toMainMenu() throws Exception {
        waitMenu(1);
        choose(2); // the first start opens the options: back
        waitMenu(0);
    }

    @Test
    public void mainMenuTurnsBothWaysAndChooses() throws Exception {
        toMainMenu();
        assertEquals(1, number("menuSelection"));
        tap(LEFT);
        tap(LEFT);
        // From entry 1, two LEFT taps go to 0 and then wrap to 4, and one RIGHT wraps 4 back to 0.
        assertEquals(4, number("menuSelection"));
        tap(RIGHT);
        assertEquals(0, number("menuSelection"));
        tap(RIGHT);
        tap(RIGHT);
        // From entry 2 the left soft key opens the options with their cursor reset to 0; the right
        // soft key below leaves them again.
        tap(LEFT_SOFT);
        waitMenu(1);
        assertEquals(0, number("menuSelection"));
        tap(LEFT);
        tap(RIGHT_SOFT);
        waitMenu(0);
    }

    @Test
    public void optionsSetSoundAndLanguageAndBackSavesThem() throws Exception {
        waitMenu(1);
        assertTrue(menuText().contains("Sound: on"));
        tap(SELECT);
        assertEquals(0, MainClass.instance.soundOn);
        assertTrue(menuText().contains("Sound: off"));
        tap(SELECT);
        assertEquals(1, MainClass.instance.soundOn);
        // This third toggle leaves sound off, which the restart below must bring back; RIGHT then
        // moves to the language entry.
        tap(SELECT);
        tap(RIGHT);
        tap(SELECT);
        assertEquals(1, DranolioGame.languageIndex);
        assertTrue(menuText().contains("Idioma: es>"));
        assertEquals("Jugar", game.loadString((byte) 1, (byte) 1, (byte) 1));
        String[] labels = {"Langue: fr>", "Sprache: de>", "Lingua: it>", "Idioma: pt>"};
        for (int i = 0; i < labels.length; i++) {
            tap(SELECT);
            assertEquals(i + 2, DranolioGame.languageIndex);
            assertTrue(menuText().contains(labels[i]));
        }
        // One step past the fifth label wraps the index from 5 back to 0.
        tap(SELECT);
        assertEquals(0, DranolioGame.languageIndex);
        // Language 1 is set again, then Back is selected, which returns to the main menu and
        // stores the choices.
        tap(SELECT);
        tap(RIGHT);
        tap(SELECT);
        waitMenu(0);
        // Clearing the static first means only the stored choice can bring language 1 back.
        DranolioGame.languageIndex = 0;
        restart(); // opens the main menu
        assertEquals(1, DranolioGame.languageIndex);
        assertEquals(0, MainClass.instance.soundOn);
        assertTrue(menuText().contains("Jugar"));
    }

    @Test
    public void instructionsTurnSevenPages() throws Exception {
        toMainMenu();
        choose(0);
        waitScreen(9);
        // Holding UP on page 0 for two ticks leaves the page at 0.
        harness.press(UP);
        ticks(2);
        assertEquals(0, number("introPage"));
        for (int page = 1; page <= 6; page++) {
            tap(DOWN);
            assertEquals(page, number("introPage"));
        }
        // Holding DOWN on the last page likewise keeps it at 6, so pages run 0 to 6.
        harness.press(DOWN);
        ticks(2);
        assertEquals(6, number("introPage"));
        tap(UP);
        assertEquals(5, number("introPage"));
        tap(RIGHT_SOFT);
        waitMenu(0);
        choose(0);
        waitScreen(9);
        // Opening the instructions again starts from page 0, not from the page last shown.
        assertEquals(0, number("introPage"));
    }

    @Test
    public void loadStringReadsOneLineOfAGroup() throws Exception {
        assertEquals("es", game.loadString((byte) 0, (byte) 1, (byte) 0));
        assertEquals("Continue", game.loadString((byte) 1, (byte) 0, (byte) 0));
        assertEquals("Game saved", game.loadString((byte) 1, (byte) 15, (byte) 0));
        assertEquals("", game.loadString((byte) 1, (byte) 18, (byte) 0));
        assertEquals("Instructions", game.loadString((byte) 1, (byte) 0, (byte) 1));
        assertEquals("New game", game.loadString((byte) 1, (byte) 4, (byte) 1));
        assertEquals("How to play", game.loadString((byte) 1, (byte) 0, (byte) 2));
    }
}
