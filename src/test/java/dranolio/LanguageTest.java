package dranolio;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The harness loads the game through the system class loader, so the game reads Java's own property. */
public class LanguageTest extends GameTest {

    final String locale = System.getProperty("microedition.locale");

    @Before
    @Override
    public void boot() {
        // each case starts its own MIDlet on an empty store
    }

    @After
    public void restoreLocale() {
        setLocale(locale);
    }

    static void setLocale(String value) {
        if (value == null) {
            System.clearProperty("microedition.locale");
        } else {
            System.setProperty("microedition.locale", value);
        }
    }

    int firstStartWith(String value) throws Exception {
        setLocale(value);
        DranolioGame.languageIndex = 3;
        DranolioGame.localeAuto = 1;
        harness = new GameHarness("dranolio.MainClass");
        harness.start();
        assertEquals(0, DranolioGame.localeAuto); // the options open first
        harness.stop();
        return DranolioGame.languageIndex;
    }

    @Test
    public void firstStartTakesTheLanguageFromTheLocale() throws Exception {
        assertEquals(1, firstStartWith("es-ES"));
        assertEquals(0, firstStartWith("xx"));
        assertEquals(0, firstStartWith(null));
    }
}
