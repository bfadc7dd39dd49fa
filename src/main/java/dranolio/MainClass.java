/*
 * Runs the MIDlet lifecycle and keeps the game's saved state. startApp allocates the shared state
 * arrays, and loadGame then fills them from record 1 of the "HiScore" record store, or writes a
 * first record when the store is empty. loadGame also loads the tone sounds, the MIDI players,
 * the colour table and two sprite sheets into static fields of DranolioGame, all before the
 * canvas is created and shown. saveGame writes the same fields in exactly the order loadGame
 * reads them, so the two methods must change together. The static instance lets exitGame end the
 * application from anywhere.
 */
package dranolio;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class MainClass extends MIDlet
  implements GameData
{
  private DranolioGame gameCanvas;
  public byte[] savedFlagEntries = null;
  public byte[] savedInventory = null;
  public short[] savedObjects = null;
  /**
   * Set by the constructor so the static exitGame can reach the running MIDlet, and cleared again
   * by exitGame.
   */
  public static MainClass instance = null;
  public byte unused;
  public short[] savedHeldItems = null;
  public int savedPosition = 0;
  public int progressSaved = 0;
  public int savedRoom = 0;
  public static RecordStore recordStore = null;
  public int soundOn;
  
  public MainClass()
  {
    instance = this;
  }
  
  public void destroyApp(boolean unconditional)
  {
    // Light 0 goes to level 0 here, undoing the level of 100 that startApp sets.
    DeviceControl.setLights(0, 0);
  }
  
  public void pauseApp() {}
  
  public static void exitGame()
  {
    // destroyApp switches the light off first, then notifyDestroyed tells the platform the MIDlet
    // has ended.
    instance.destroyApp(true);
    instance.notifyDestroyed();
    instance = null;
  }
  
  /** Writes the saved state; mode 1 adds the first record, anything else overwrites record 1. */
  public void saveGame(byte mode)
  {
    // Record layout: 1 language byte, four ints, 240 map shorts, 6 player bytes, 60 object bytes
    // and 2 sound shorts, for 1 + 16 + 480 + 6 + 60 + 4 = 567 bytes.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(baos);
    // Any exception, including a null state array, ends the save without writing anything and
    // without reporting it.
    try
    {
      out.writeByte(DranolioGame.languageIndex);
      out.writeInt(this.soundOn);
      out.writeInt(this.progressSaved);
      out.writeInt(this.savedRoom);
      // The ints go out as soundOn, progressSaved, savedRoom, savedPosition, and loadGame reads
      // them back in that same order.
      out.writeInt(this.savedPosition);
      for (int i = 0; i < 240; i++) {
        out.writeShort(this.savedObjects[i]);
      }
      for (int j = 0; j < 6; j++) {
        out.writeByte(this.savedInventory[j]);
      }
      for (int k = 0; k < 60; k++) {
        out.writeByte(this.savedFlagEntries[k]);
      }
      for (int m = 0; m < 2; m++) {
        out.writeShort(this.savedHeldItems[m]);
      }
      out.close();
      byte[] array = baos.toByteArray();
      recordStore = RecordStore.openRecordStore("HiScore", true);
      // loadGame passes mode 1 only when the store is empty, so the added record becomes record
      // ID 1, the one setRecord later overwrites.
      if (mode == 1) {
        recordStore.addRecord(array, 0, array.length);
      } else
        recordStore.setRecord(1, array, 0, array.length);
      recordStore.closeRecordStore();
    }
    catch (Exception e) {}
  }
  
  public void startApp()
  {
    // Light 0 is set to full level for as long as the application runs.
    DeviceControl.setLights(0, 100);
    System.gc();
    // The save and load loops each access 240 entries, so this array, like the three below, must
    // hold at least as many elements as its loop counts.
    this.savedObjects = new short[240];
    this.savedInventory = new byte[6];
    this.savedFlagEntries = new byte[60];
    this.savedHeldItems = new short[2];
    // loadGame writes into the arrays just allocated and sets the DranolioGame statics, so it
    // must run after the allocation and before the canvas is created.
    loadGame();
    this.gameCanvas = new DranolioGame();
    Display.getDisplay(this).setCurrent(this.gameCanvas);
  }
  
  private void loadGame()
  {
    try
    {
      recordStore = RecordStore.openRecordStore("HiScore", true);
      // An empty store means no save exists yet, so the else branch sets defaults and writes the
      // first record.
      if (recordStore.getNumRecords() != 0)
      {
        byte[] array = recordStore.getRecord(1);
        ByteArrayInputStream byteInput = new ByteArrayInputStream(array);
        DataInputStream dataInput = new DataInputStream(byteInput);
        DranolioGame.languageIndex = dataInput.readByte();
        this.soundOn = dataInput.readInt();
        this.progressSaved = dataInput.readInt();
        this.savedRoom = dataInput.readInt();
        this.savedPosition = dataInput.readInt();
        for (int n = 0; n < 240; n++) {
          this.savedObjects[n] = dataInput.readShort();
        }
        for (int n = 0; n < 6; n++) {
          this.savedInventory[n] = dataInput.readByte();
        }
        for (int n = 0; n < 60; n++) {
          this.savedFlagEntries[n] = dataInput.readByte();
        }
        for (int n = 0; n < 2; n++) {
          this.savedHeldItems[n] = dataInput.readShort();
        }
        dataInput.close();
        recordStore.closeRecordStore();
      }
      else
      {
        // savedPosition and savedRoom keep their initial 0, and languageIndex becomes -1 when no
        // save exists.
        DranolioGame.languageIndex = -1;
        
        this.soundOn = 1;
        this.progressSaved = 0;
        // The store is closed before saveGame reopens it to add record 1.
        recordStore.closeRecordStore();
        saveGame((byte)1);
      }
    }
    catch (Exception e) {}
    // The tone sounds are read one after another from a single stream, in chunks of 128, 114, 28,
    // 22, 22, 53 and 122 bytes, so 489 bytes are consumed before the colour table begins.
    byte[] array1 = new byte[128];
    DataInputStream resourceStream = new DataInputStream(getClass().getResourceAsStream("/dranolio/Resources/Ficheros_suma.bin"));
    try
    {
      resourceStream.readFully(array1);
      DranolioGame.loadSound = new Sound(array1, 1);
      array1 = new byte[114];
      resourceStream.readFully(array1);
      DranolioGame.titleSound = new Sound(array1, 1);
      array1 = new byte[28];
      resourceStream.readFully(array1);
      DranolioGame.pickSound = new Sound(array1, 1);
      array1 = new byte[22];
      resourceStream.readFully(array1);
      DranolioGame.actionSound = new Sound(array1, 1);
      array1 = new byte[22];
      resourceStream.readFully(array1);
      DranolioGame.errorSound = new Sound(array1, 1);
      array1 = new byte[53];
      resourceStream.readFully(array1);
      DranolioGame.gameOverSound = new Sound(array1, 1);
      array1 = new byte[122];
      resourceStream.readFully(array1);
      DranolioGame.winSound = new Sound(array1, 1);
    }
    catch (IOException e) {}
    
    // loadMusic returns null for any track that fails to load, so each of these players may be
    // null.
    DranolioGame.loadPlayer = loadMusic("inicio");
    DranolioGame.titlePlayer = loadMusic("logo");
    DranolioGame.pickPlayer = loadMusic("cogerDejar");
    DranolioGame.actionPlayer = loadMusic("exito");
    DranolioGame.errorPlayer = loadMusic("fracaso");
    DranolioGame.gameOverPlayer = loadMusic("gameOver");
    DranolioGame.winPlayer = loadMusic("mostro");
    try
    {
      // The colour table follows the sound data in the same resource
      DataInputStream dataInput = new DataInputStream(resourceStream);
      // The leading int is a length in bytes; halving it gives the number of shorts, so 64 yields
      // 32 colours.
      int n = dataInput.readInt();
      DranolioGame.colorTable = new short[n >> 1];
      for (int i1 = 0; i1 < n >> 1; i1++) {
        DranolioGame.colorTable[i1] = dataInput.readShort();
      }
      dataInput.close();
      dataInput = null;
      resourceStream = null;
    }
    catch (Exception e){}
    // The title sheet (format 6, so bits 2-4 give 4) draws its images during construction and
    // therefore needs colorTable already loaded. The text sheet (format 8) only stores the raw
    // bytes of its frames.
    DranolioGame.titleSprites = new SpriteSheet(null, "/dranolio/Resources/topgam_total.bin", (short)3, (short)0, GameData.titlePalettes, GameData.titleTransparency, (byte)6, GameData.titleSizes);
    DranolioGame.textSprites = new SpriteSheet(null, "/dranolio/Resources/typo.bin", (short)116, (short)0, GameData.textPalettes, GameData.textTransparency, (byte)8, GameData.textSizes);
  }
  
  private Player loadMusic(String name)
  {
    Player player = null;
    try
    {
      // The resource path is the name with a ".mid" suffix. realize prepares the player ahead of
      // use, and any failure in either step gives null.
      player = Manager.createPlayer(getClass().getResourceAsStream(new StringBuffer().append("/dranolio/Resources/").append(name).append(".mid").toString()), "audio/midi");
      player.realize();
    }
    catch (Exception e)
    {
      player = null;
    }
    return player;
  }
  
  static
  {
    System.gc();
  }
}
