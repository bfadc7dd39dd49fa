/*
 * Checks saving and loading through MainClass's saved fields, the "HiScore" record store and a
 * restart. One case plays until the piece is placed, snapshots inventory, flag entries, held items
 * and the entry cell, then continues after a restart and compares them; one saves a game by hand,
 * then chooses New game and finds everything reset; one fills every saved field, checks the
 * record's size and reads the values back.
 */
package dranolio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class SaveTest extends GameTest {

    @Test
    public void playContinuesWhereTheGameWasSaved() throws Exception {
        newGame();
        through(LEFT, 31);
        walk(LEFT, 2); // takes the key at tile (4,2) on the way
        tap(ACTION); // opens the door to room 30
        walk(RIGHT, 4);
        walk(DOWN, 10); // the piece at tile (2,5)
        walk(RIGHT, 8);
        walk(UP, 8); // the key at tile (4,4)
        walk(UP, 4);
        through(RIGHT, 32);
        tap(ACTION); // puts the piece on the figure: saved
        ticks(2);
        // Clones, as the restart replaces these arrays.
        byte[] inventory = DranolioGame.inventory.clone();
        byte[] doors = DranolioGame.flagEntries.clone();
        short[] held = DranolioGame.heldItems.clone();
        int cell = DranolioGame.playerX / 896 * 16 + DranolioGame.playerY / 896; // the entry's cell
        assertEquals(1, inventory[0]);
        // Held slot 0 holds key object 2.
        assertEquals(2, held[0]);
        restart();
        // Entry 1 of the main menu continues the saved game.
        choose(1);
        waitInRoom(32);
        assertArrayEquals(inventory, DranolioGame.inventory);
        assertArrayEquals(doors, DranolioGame.flagEntries);
        assertArrayEquals(held, DranolioGame.heldItems);
        // At tile (13, 4), for example, the cell is 13 * 16 + 4 = 212.
        assertEquals(cell, DranolioGame.playerX / 896 * 16 + DranolioGame.playerY / 896);
    }

    @Test
    public void newGameStartsAfreshOverASave() throws Exception {
        waitMenu(1);
        MainClass saved = MainClass.instance;
        // Writes a save by hand, then restarts so that it is loaded.
        saved.savedRoom = 31;
        saved.savedPosition = 1;
        saved.savedInventory[2] = 4;
        saved.savedHeldItems[0] = 1;
        saved.saveGame((byte) 0);
        restart();
        // Entry 4 of the main menu is New game.
        choose(4);
        waitInRoom(32);
        byte[] none = new byte[6];
        // 127 marks an empty inventory slot, as 32767 does an empty held slot.
        Arrays.fill(none, (byte) 127);
        assertArrayEquals(none, DranolioGame.inventory);
        assertArrayEquals(new short[] {32767, 32767}, DranolioGame.heldItems);
        assertEquals(13, DranolioGame.playerX / 896);
        // New game has saved its fresh state over the old one.
        assertEquals(32, MainClass.instance.savedRoom);
        assertArrayEquals(none, MainClass.instance.savedInventory);
    }

    @Test
    public void saveGameWritesWhatLoadGameReads() throws Exception {
        waitMenu(1);
        MainClass saved = MainClass.instance;
        DranolioGame.languageIndex = 1;
        saved.soundOn = 0;
        saved.progressSaved = 1;
        saved.savedRoom = 40;
        saved.savedPosition = 7;
        for (int i = 0; i < 240; i++) {
            // Distinct values, negative ones among them, catch swapped fields and lost signs.
            saved.savedObjects[i] = (short) (i * 137);
        }
        for (int i = 0; i < 60; i++) {
            saved.savedFlagEntries[i] = (byte) (i * 3);
        }
        saved.savedInventory = new byte[] {1, 2, 3, 127, 5, -6};
        saved.savedHeldItems = new short[] {5, -300};
        saved.saveGame((byte) 0);
        RecordStore store = RecordStore.openRecordStore("HiScore", false);
        assertEquals(1, store.getNumRecords());
        // 567 bytes matches the fields at their Java sizes: 1 language byte + 4 ints of 4 + 240
        // shorts of 2 + 60 bytes + 6 bytes + 2 shorts of 2.
        assertEquals(567, store.getRecordSize(1));
        store.closeRecordStore();
        // Clearing the language first means only the record can restore it.
        DranolioGame.languageIndex = 0;
        restart();
        MainClass loaded = MainClass.instance;
        assertEquals(1, DranolioGame.languageIndex);
        assertEquals(0, loaded.soundOn);
        assertEquals(1, loaded.progressSaved);
        assertEquals(40, loaded.savedRoom);
        assertEquals(7, loaded.savedPosition);
        assertArrayEquals(saved.savedObjects, loaded.savedObjects);
        assertArrayEquals(saved.savedFlagEntries, loaded.savedFlagEntries);
        assertArrayEquals(saved.savedInventory, loaded.savedInventory);
        assertArrayEquals(saved.savedHeldItems, loaded.savedHeldItems);
    }
}
