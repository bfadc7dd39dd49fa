/*
 * Starts the game on a fresh harness and checks what startApp and the splash do. boot clears, by
 * reflection, the public statics listed in START and LOADING that earlier starts in the same VM
 * may have filled, so each case sees only what this start loads. The cases check that starting
 * loads the START fields, the colour table from the bundled resource and the splash, screen 6;
 * that images decode alike from short reads; that a key on the splash loads the LOADING fields and
 * writes the first save; and that the splash ends by itself.
 */
package dranolio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.concurrent.Callable;
import javax.microedition.rms.RecordStore;
import org.junit.Before;
import org.junit.Test;

public class StartTest extends GameTest {

    /**
     * Statics that startApp itself must fill.
     */
    static final String[] START = {"loadSound", "titleSound", "pickSound", "actionSound", "errorSound",
        "gameOverSound", "winSound", "colorTable", "titleSprites", "textSprites"};
    /**
     * Statics filled only once the splash is left.
     */
    static final String[] LOADING = {"bgTiles", "deathSprites", "playerSprites", "varSprites", "iconSprites",
        "levelData", "tileDefs", "tileHeights", "frameImages"};

    /** Clears what earlier starts in this VM left in the statics, and starts without skipping the splash. */
    @Before
    @Override
    public void boot() throws Exception {
        for (String name : START) {
            // getField finds only public fields, and a null target sets a static one.
            DranolioGame.class.getField(name).set(null, null);
        }
        for (String name : LOADING) {
            DranolioGame.class.getField(name).set(null, null);
        }
        harness = new GameHarness("dranolio.MainClass");
        harness.start();
        game = (DranolioGame) harness.current();
    }

    /**
     * Reads the single record of the "HiScore" store and checks that it is 567 bytes long.
     */
    DataInputStream record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("HiScore", false);
        assertEquals(1, store.getNumRecords());
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(567, data.length);
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    @Test
    public void startAppLoadsTheSoundsAndSheetsAndShowsTheSplash() throws Exception {
        // The record already exists right after the start.
        record();
        for (String name : START) {
            assertNotNull(name, DranolioGame.class.getField(name).get(null));
        }
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/dranolio/Resources/Ficheros_suma.bin"));
        in.skipBytes(128 + 114 + 28 + 22 + 22 + 53 + 122); // the tones come first
        // The int gives the table's size in bytes, so half of it is its count of shorts.
        short[] colours = new short[in.readInt() / 2];
        for (int i = 0; i < colours.length; i++) {
            colours[i] = in.readShort();
        }
        assertArrayEquals(colours, DranolioGame.colorTable);
        assertTrue(harness.current() instanceof DranolioGame);
        // Screen 6 is the splash.
        assertEquals(6, screen());
    }

    // Frames of 4x2 at 4 bits, drawn into images as the title and player sheets are; the first is skipped.
    @Test
    public void imagesLoadTheSameFromShortReads() throws Exception {
        // A 4x2 frame at 4 bits takes four bytes: the 0xFF bytes are the skipped frame, the rest
        // two kept frames.
        int[] data = {0xFF, 0xFF, 0xFF, 0xFF, 0x01, 0x23, 0x45, 0x67, 0x89, 0xAB, 0xCD, 0xEF, 0x10, 0x32, 0x54, 0x76};
        SpriteSheet whole = SpriteSheetTest.load(data, 2, 1, new byte[] {0}, new boolean[] {false}, 6, new short[] {4, 2});
        SpriteSheet parts = new SpriteSheet(new SpriteSheetTest.ShortReads(data), null, (short) 2, (short) 1,
                new byte[] {0}, new boolean[] {false}, (byte) 6, new short[] {4, 2});
        for (int i = 0; i < 2; i++) {
            int[] expected = new int[8], actual = new int[8];
            // Reads each 4x2 image row by row with a scan length of 4.
            whole.images[i].getRGB(expected, 0, 4, 0, 0, 4, 2);
            parts.images[i].getRGB(actual, 0, 4, 0, 0, 4, 2);
            assertArrayEquals(expected, actual);
        }
    }

    @Test
    public void aKeyOnTheSplashLoadsTheLevelsAndTheFirstRunSaves() throws Exception {
        // Lets the splash run more than four ticks before the key.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return DranolioGame.tickCounter > 4;
            }
        });
        tap(JUMP);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return screen() != 6;
            }
        });
        // Screen 2 follows the splash, and the options menu comes after it.
        assertEquals(2, screen());
        waitMenu(1); // the options, as the language was picked for the player
        for (String name : LOADING) {
            assertNotNull(name, DranolioGame.class.getField(name).get(null));
        }
        // 2700 bytes of level data.
        assertEquals(2700, DranolioGame.levelData.length);
        assertNull(DranolioGame.titleSprites); // freed for the level sheets
        assertEquals(1, MainClass.instance.progressSaved);
        DataInputStream saved = record();
        assertEquals(0, saved.readByte()); // language
        assertEquals(1, saved.readInt()); // sound on
        assertEquals(1, saved.readInt()); // a game is saved
        assertEquals(32, saved.readInt()); // room
        assertEquals(19, saved.readInt()); // entry
    }

    @Test
    public void theSplashEndsByItself() throws Exception {
        long start = System.currentTimeMillis();
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return screen() != 6;
            }
        });
        assertTrue(System.currentTimeMillis() - start > 7000); // 100 ticks of 75 ms
    }
}
