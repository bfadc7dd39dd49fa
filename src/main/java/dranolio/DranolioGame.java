/*
 * Runs the game as a full-screen canvas whose run method reschedules itself on the display thread
 * about every 75 ms, calling updateFrame for logic and renderScreen for drawing the current screen
 * (splash, loading, menu, intro, play or ending). Nearly all state is held in static fields that
 * these methods share with the Walker, PushBlock and LevelObject classes. During play,
 * checkLevelChange loads a room's map, background and objects into the tileData grid whenever
 * targetLevel differs from levelId. Input, actors, the player's movement and physics, and the
 * blocks are then updated. buildDrawList sorts everything into depth order for drawSprites.
 * Progress is copied into MainClass.instance at save points and read back by restartLevel.
 */
package dranolio;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class DranolioGame extends FullCanvas implements Runnable, GameData {
   /**
    * Zero while play runs; set to -1 when the pause menu opens. While it is nonzero, tickCounter
    * stops and updateGameplay is skipped.
    */
   public static byte paused;
   /**
    * Holds whichever Player or Sound playSound started last, so that stopSound knows which of the
    * two to stop.
    */
   public static Player musicPlayer = null;
   public static Sound sfxSound = null;
   public static SpriteSheet textSprites;
   public static byte slotCount;
   public static byte actorCount;
   /**
    * Counts down from 5 on the loading screen. loadResources loads the part for the current stage
    * and then decrements it, and drawLoading fills the bar in proportion to 5 - loadStage.
    */
   private byte loadStage;
   public static byte activeItemCount;
   public static byte blockSlotCount;
   public static int heldSlotCount;
   public static byte objectCount;
   public static byte frameIndex;
   public static byte frameLength;
   public static byte animIndex;
   public static byte animLoop;
   /**
    * Counts the frames in a row spent walking into a movable block; tryPushBlock pushes the block
    * when this reaches 5.
    */
   public static byte pushCount;
   private long startTime;
   public static byte levelIndex;
   /**
    * Background layouts read whole from dranolioFondos.bin, 54 tile codes per layout (9 rows of
    * 6), addressed as levelIndex * 54.
    */
   public static byte[] levelData;
   /**
    * Bit 0 selects which hand slot flashes in the status bar. The bits above hold how many flash
    * toggles are left; drawStatusBar decrements that count every 4 ticks.
    */
   public static byte uiFlags;
   public static SpriteSheet bgTiles;
   private int spareCounter;
   private byte downHeld;
   private byte leftHeld;
   private byte rightHeld;
   private byte upHeld;
   /**
    * switchPressed is filled during a frame by anything standing on a type-10 tile.
    * checkLevelChange copies it into switchStates at the start of the next frame and then clears
    * it, so a switch is on only while something rests on it.
    */
   public static byte[] switchStates;
   public static byte[] switchPressed;
   public static byte menuCursor;
   private byte introPage;
   /**
    * Pixel position at which the isometric origin of the room is drawn, before scrolling.
    */
   public static short mapOffsetX;
   public static short mapOffsetY;
   public static short bannerY;
   public static short scrollX;
   public static short scrollY;
   /**
    * For each of the 54 background cells, the index of its image in tileImages. An animated or
    * alternate image sits directly after it.
    */
   public static byte[] tileIndexBuf;
   /**
    * The room grid: 16 by 16 cells of five shorts each. Slot 0 is the walkable height (896 per
    * level, 32767 for cells that cannot be entered). Slots 1 and 2 are the base and overlay
    * layers, each with the type in the high byte and image slot + 1 in the low byte. Slot 3 holds
    * the base level in its high byte and the overlay level in its low byte, or the door number for
    * doors. Slot 4 holds a parameter per layer.
    */
   public static short[] tileData;
   private long frameTime;
   public static short levelId;
   public static byte[] itemImageCodes;
   public static byte[] frameImageCodes;
   public static SpriteSheet deathSprites;
   /**
    * Set as a side effect of getGroundHeight: the space between the ground it returned and the
    * ceiling of the tile's layer.
    */
   public static int groundClearance;
   /**
    * Twenty entries of three bytes each: type, room, and a position byte whose bit 7 marks the
    * door as locked. A first byte of 127 marks a free entry. Door cells point to entry i by
    * storing -(i + 1) in their parameter.
    */
   public static byte[] flagEntries;
   /**
    * Four bytes per object id: the type, the image code, and two bytes of packed nibbles that hold
    * corner heights or other parameters, depending on the type.
    */
   public static byte[] tileDefs;
   /**
    * Two bytes per background floor code. The four nibbles give the height level of each of the
    * tile's four cells.
    */
   public static byte[] tileHeights;
   /**
    * Zero during normal play. Once set to 1, updateGameplay runs the ending sequence and counts
    * this up every frame until it passes 65.
    */
   public static int winTimer;
   public static SpriteSheet iconSprites;
   public static Walker[] actors;
   public static byte[] spareBytes;
   private Font uiFont;
   /**
    * Set on a room change so that the next updateView treats the player as standing on top of the
    * tile.
    */
   public static byte needsRecenter;
   public static byte costumeIndex;
   public static byte flickerPhase;
   /**
    * Six slots shown as overlays in room 32, each holding a frame code or 127 for empty.
    */
   public static byte[] inventory;
   public static DirectGraphics directGraphics;
   private byte screenState;
   public static LevelObject[] objects;
   public static Image[] tileImages;
   public static Image[] itemImages;
   public static Image[] frameImages;
   /**
    * Indices into objects of the items present in the current room, with 32767 in place of removed
    * ones. activeItemCount is the number of slots in use, holes included.
    */
   public static short[] activeItems;
   /**
    * The last key, with directions normalised to KEY_NUM2/4/6/8, jump to KEY_NUM5 and action to
    * KEY_NUM0. Soft keys keep their raw code. Whoever acts on it resets it to 0.
    */
   private byte keyCode;
   static byte localeAuto = 1;
   public byte[] textLoaded;
   static String[] languageNames;
   static byte languageIndex = 0;
   public static byte lives;
   public static byte blinkTimer;
   private byte[] textWidths;
   /**
    * Tile index (0 to 63) on the 8 by 8 tile grid. lastTile and prevTile remember the tile the
    * player came from, which handleGameInput uses to step back.
    */
   public static short playerTile;
   public static short lastTile;
   public static short prevTile;
   /**
    * 1 moves toward -x, 2 toward +x, 3 toward -y and 4 toward +y, as applied in updateView.
    */
   public static byte direction;
   public static byte fallSteps;
   public static int groundLimit;
   public static short animFrame;
   /**
    * 1 while the player stands on the ground, 0 while rising or falling.
    */
   public static byte moveMode;
   /**
    * The compareHeight result for the player's tile: 0 under a ceiling, 1 on top, 127 otherwise.
    */
   public static byte onTileFlag;
   /**
    * Cell index (0 to 255) on the 16 by 16 grid; it addresses tileData in steps of five.
    */
   public static short playerIndex;
   /**
    * 5 while a jump is in progress, 6 walking, 7 idle, and 8 or 9 during the two death animations.
    */
   public static byte gameMode;
   public static SpriteSheet playerSprites;
   /**
    * The two hand slots, each holding an object index or 32767. prevHeldItems is the snapshot that
    * restoreHeldItems returns to after a death or a retry.
    */
   public static short[] heldItems;
   public static short[] prevHeldItems;
   /**
    * Player position before this frame's step, restored whenever the move is refused.
    */
   public static int savedX;
   public static int savedY;
   /**
    * Fixed-point world coordinates: 1792 units per tile and 896 per cell or height level.
    */
   public static int playerX;
   public static int playerY;
   public static int playerZ;
   public static byte[] blockCodes;
   public static byte[] objectData;
   public static byte[] tileCodes;
   public static Math mathHelper;
   public static Player errorPlayer;
   public static Sound errorSound;
   public static Player gameOverPlayer;
   public static Sound gameOverSound;
   public static Player titlePlayer;
   public static Sound titleSound;
   public static Player winPlayer;
   public static Sound winSound;
   public static Player pickPlayer;
   public static Sound pickSound;
   public static Player loadPlayer;
   public static Sound loadSound;
   public static Player actionPlayer;
   public static Sound actionSound;
   public static byte messageId;
   public static PushBlock[] blocks;
   public static byte collectedFlag;
   /**
    * When targetLevel differs from levelId, checkLevelChange loads that room and places the player
    * at entry targetPos. Setting levelId to 32767 forces a reload of the same room.
    */
   public static short targetPos;
   private byte nextScreen;
   public static short targetLevel;
   public static short drawOffsetX;
   public static short drawOffsetY;
   /**
    * Six ints per entry: kind, screen x, screen depth, z, frame and tile. drawListCopy keeps the
    * last sorted order so that the sort can be skipped.
    */
   public static int[] drawList;
   public static int[] drawListCopy;
   /**
    * lastDrawCount is the entry count at the last sort. Setting it to -1 forces buildDrawList to
    * sort again and refresh the cached copy.
    */
   public static byte drawCount;
   public static byte lastDrawCount;
   public static byte maxDraw;
   /**
    * Set by registerTile to the layer slot (1 or 2) and the byte shift (8 or 0) it chose.
    * markTileFlag and setTileLevel, called right after it, reuse them to write into the same
    * layer's parameter byte.
    */
   public static byte tileLayer;
   /**
    * The tile where a pickup was refused or an item was dropped. Pickup is suppressed there until
    * updateView sees the player leave it.
    */
   public static short blockedTile;
   public static Random random;
   public static byte tileShift;
   /**
    * When nonzero, the next drawGame paints a black screen and the status bar only.
    */
   public static short redrawFlag;
   public static int screenHeight;
   public static SpriteSheet screenImage;
   public static int screenWidth;
   private byte menuSelection;
   public static SpriteSheet varSprites;
   public static byte flashFlag;
   private byte pendingMenu;
   /**
    * The tick at which the current banner began, or -1 before updateFrame starts it; delayFrames
    * is how many ticks it stays up.
    */
   public static int messageStart;
   public static short delayFrames;
   public static int tickCounter;
   public static SpriteSheet titleSprites;
   public static short[] colorTable;
   private String textBuffer;
   private short textX;
   /**
    * Tells drawStatusBar to repaint the status bar; it is cleared after each repaint.
    */
   public static byte redrawNeeded;
   /**
    * Set to 14 when a jump starts and decremented by advanceAnimation. applyGravity raises the
    * player while it is above 7.
    */
   public static byte jumpTimer;
   private byte menuId;

   /**
    * All setup, including the first call to run, happens in initialize. Any exception thrown there
    * is swallowed, so the canvas may be left partly initialised.
    */
   public DranolioGame() {
      try {
         this.initialize();
      } catch (Exception e) {
      }
   }

   // Inserts an entry into the draw list at the given position, shifting the later entries back.
   private void addDrawEntry(int type, int x, int y, int z, int frame, int tile, int position) {
      // The entries from position to the end move back by one slot (6 ints). Copying runs from the
      // last int downward so that no value is overwritten before it has been read.
      int count = (drawCount - position) * 6;
      int src = drawCount * 6 - 1;
      int dst = src + 6;

      for(int i = 0; i < count; ++i) {
         drawList[dst--] = drawList[src--];
      }

      // After the loop, src equals position * 6 - 1, so src + 1 is the first int of the freed
      // slot. The screen x is (x - y) >> 7 and the depth is (x + y) >> 8, which gives the 2:1
      // isometric projection. For example x = 2688, y = 896 gives screen x 14 and depth 14.
      drawList[src + 1] = type;
      drawList[src + 2] = x - y >> 7;
      drawList[src + 3] = x + y >> 8;
      drawList[src + 4] = z;
      drawList[src + 5] = frame;
      drawList[src + 6] = tile;
      ++drawCount;
   }

   /**
    * Advances the player's animation each frame. Jumps end when jumpTimer reaches 0. The two death
    * modes play their own frame counts and then force a room reload, or a game-over banner when no
    * lives are left. Every other mode, including a jump still in progress, falls through to the
    * looping frame table.
    */
   private void advanceAnimation() {
      if (gameMode != 7) {
         if (gameMode == 5) {
            // jumpTimer is only decremented here, so applyGravity's rise and fall phases are timed
            // by how often this runs.
            --jumpTimer;
            if (jumpTimer == 0) {
               gameMode = 7;
               this.setAnimState((byte)127);
            }
         } else {
            if (gameMode == 8) {
               // The death in mode 8 advances every second tick, so its 12 frames take about 24
               // ticks.
               if (tickCounter % 2 == 0) {
                  if (++frameIndex == frameLength + 1) {
                     // Setting levelId to 32767 makes checkLevelChange reload the room. With no
                     // lives left, updateGameplay instead sees lives <= 0 with this value and
                     // calls restartLevel once the game-over banner has gone.
                     levelId = 32767;
                     if (lives <= 0) {
                        messageId = 14;
                        playSound(gameOverPlayer, gameOverSound);
                     } else {
                        redrawFlag = 1;
                     }
                  } else if (frameIndex == 8) {
                     // Blocks the thread for 200 ms as a pause at this frame of the death
                     // animation.
                     this.waitFrames(200);
                  }
               }

               return;
            }

            if (gameMode == 9) {
               if (++frameIndex == frameLength + 1) {
                  levelId = 32767;
                  if (lives <= 0) {
                     messageId = 14;
                     playSound(gameOverPlayer, gameOverSound);
                  } else {
                     redrawFlag = 1;
                  }
               } else if (frameIndex == 1) {
                  // The mode 9 death advances every tick and pauses 300 ms right after its first
                  // frame.
                  this.waitFrames(300);
               }

               return;
            }
         }
      }

      animFrame = ANIM_FRAMES[animIndex][frameIndex];
      // When animLoop is 1 the animation holds on its last frame; otherwise it wraps to frame 0.
      if (++frameIndex == frameLength) {
         if (animLoop == 1) {
            frameIndex = (byte)(frameLength - 1);
         } else {
            frameIndex = 0;
         }
      }

   }

   /**
    * Each object entry is three bytes. Byte 0 is the low 8 bits of the id, byte 1 is the tile
    * position (0 to 63), and byte 2 holds the level in its high nibble and the id's top 4 bits in
    * its low nibble. For example, bytes 0x34 and 0x21 give id 0x134 (308) at level 2.
    */
   public static short readObjectId(int index) {
      return (short)((objectData[index * 3 + 2] & 15) << 8 | objectData[index * 3] & 255);
   }

   /**
    * Switches screens. A state of 127 means "go to the successor of the current screen": splash 6
    * to loading 2, loading to menu 1, menu to play 4 (stopping the music), and ending 7 back to
    * the menu. Other states are taken as given. tickCounter is reset so that each screen can do
    * its one-time drawing on its first ticks.
    */
   private void setScreen(byte state) {
      System.gc();
      tickCounter = 0;
      if (state != 127) {
         this.screenState = state;
      } else if (this.screenState == 6) {
         this.screenState = 2;
      } else if (this.screenState == 2) {
         this.screenState = 1;
         // After loading, the menu opened is menu 1 when detectLocale chose the language from the
         // device locale (localeAuto 0), and menu 0 otherwise.
         if (localeAuto == 0) {
            this.pendingMenu = 1;
         } else {
            this.pendingMenu = 0;
         }
      } else if (this.screenState == 1) {
         stopSound();
         this.screenState = 4;
      } else if (this.screenState == 7) {
         this.screenState = 1;
         this.pendingMenu = 0;
      }

      // Performs the entry actions for the new state, such as building the menu, releasing title
      // resources or restoring the saved game.
      this.updateScreenState();
   }

   /**
    * Reacts to the tile under the player after gravity. lowerType matches only at the layer's
    * exact height, while upperType also matches one level (896) above, so a type-12 tile fires
    * when the player stands on top of it. Airborne, the player is pushed back off door and wall
    * tiles; grounded, the tile's type decides between death, exit, door, switch or a crumbling
    * tile.
    */
   private void processTile() {
      byte lowerType = getTileType(playerZ, playerIndex, 0);
      byte upperType = getTileType(playerZ, playerIndex, 896);
      if (moveMode == 0) {
         // getTileFloor returns 32767 for type 1 and type 2 tiles, so a player jumping into one is
         // put back where the frame started.
         if (getTileFloor(playerTile) == 32767) {
            playerX = savedX;
            playerY = savedY;
         }
      } else if (moveMode == 1) {
         if (lowerType == 4) {
            gameMode = 8;
            // Type 4 starts the mode-8 death with the player snapped to the tile's corner
            // coordinate. The items picked up since the last snapshot go back into the room.
            playerX = playerTile % 8 * 1792;
            playerY = playerTile / 8 * 1792;
            frameLength = 12;
            frameIndex = 0;
            collectedFlag = 0;
            --lives;
            this.restoreHeldItems();
         } else if (lowerType == 5) {
            this.setAnimState((byte)6);
            gameMode = 9;
            frameLength = 16;
            frameIndex = 0;
            collectedFlag = 0;
            --lives;
            this.restoreHeldItems();
         } else if (lowerType == 3) {
            // Type 3 is an exit. The high byte of the parameter gives the room and the low 7 bits
            // the entry position. If the exit leads to the current room, levelId is set to 32767
            // so that the room still reloads.
            targetLevel = (short)(tileData[playerIndex * 5 + 4] >> 8 & 255);
            targetPos = (short)(tileData[playerIndex * 5 + 4] & 127);
            if (levelId == targetLevel) {
               levelId = 32767;
            }

            redrawFlag = 1;
            this.saveHeldItems();
         } else if (upperType == 12) {
            // Type 12 is addressed through the tile's top-left cell, not the player's own cell. A
            // stored state of 12 (written by markTileFlag) becomes 11, which starts the countdown
            // that addTileSprite continues every frame.
            byte shift = getFlagShift(playerZ, playerIndex, 896);
            int column = playerTile % 8 * 2;
            short cell = (short)(playerTile / 8 * 2 * 16 + column);
            int doorState = tileData[cell * 5 + 4] >> shift;
            if (doorState == 12) {
               --doorState;
               tileData[cell * 5 + 4] = (short)(doorState << shift);
            }
         } else if (lowerType == 10) {
            // Marks the switch whose index is stored in this layer's parameter as pressed for this
            // frame.
            switchPressed[getTileCode(playerZ, playerIndex, 0)] = 1;
         } else if (lowerType == 1) {
            // Type 1 is a door. A parameter with bit 15 set is a negative link -(i + 1) into
            // flagEntries, and then room, position and lock bit come from that entry. For example,
            // a parameter of -3 gives entry 2. A locked door pushes the player back.
            short room = (short)(tileData[playerIndex * 5 + 4] >> 8 & 255);
            short pos = (short)(tileData[playerIndex * 5 + 4] & 127);
            byte locked = (byte)(tileData[playerIndex * 5 + 4] & 128);
            short entry = (short)(-(tileData[playerIndex * 5 + 4] + 1));
            if ((tileData[playerIndex * 5 + 4] & 0x8000) != 0) {
               room = flagEntries[entry * 3 + 1];
               pos = (short)(flagEntries[entry * 3 + 2] & 127);
               locked = (byte)(flagEntries[entry * 3 + 2] >> 7 & 1);
            }

            if (locked != 0) {
               playerX = savedX;
               playerY = savedY;
               return;
            }

            targetLevel = room;
            targetPos = pos;
            if (levelId == targetLevel) {
               levelId = 32767;
            }

            redrawFlag = 1;
            this.saveHeldItems();
         }
      }

   }

   /**
    * Picks up the first room item lying on the player's tile at the player's height, unless pickup
    * is blocked on this tile. Types 8, 15 and 16 go to hand slot 0 and type 14 to slot 1; other
    * types are never picked up. Returns true only on an actual pickup, and applyGravity then skips
    * processTile for that frame.
    */
   private boolean checkItemPickup() {
      boolean picked = false;

      for(int i = 0; i < activeItemCount; ++i) {
         if (blockedTile == 0 && activeItems[i] != 32767 && (playerZ == objects[activeItems[i]].startDepth && playerTile == objects[activeItems[i]].tileIndex)) {
            byte type = objects[activeItems[i]].type;
            int slot = 127;
            if (type != 8 && type != 16 && type != 15) {
               if (type == 14) {
                  slot = 1;
               }
            } else {
               slot = 0;
            }

            if (slot != 127) {
               if (heldItems[slot] == 32767) {
                  heldItems[slot] = activeItems[i];
                  objects[activeItems[i]].restore();
                  activeItems[i] = 32767;
                  // slot | 14 sets a flash count of 7 for that slot in drawStatusBar.
                  uiFlags = (byte)(slot | 14);
                  redrawNeeded = 1;
                  picked = true;
                  if (slot == 1) {
                     // Picking up a slot-1 item marks the room, so the next room change saves
                     // progress.
                     collectedFlag = 1;
                  }

                  playSound(pickPlayer, pickSound);
                  return picked;
               }

               // With the slot already full, the message is shown once. Blocking the tile keeps it
               // from repeating every frame until the player steps off.
               messageId = 22;
               blockedTile = playerTile;
               return picked;
            }
         }
      }

      return picked;
   }

   /**
    * Each direction first tries to push a block half a tile ahead. It then checks the two corner
    * points 448 units ahead, one on each side of the player's path. For example, direction 2 (+x)
    * probes (448, -448) and (448, 448).
    */
   private void handleMovement() {
      if (direction == 2) {
         this.tryPushBlock((short)1, (short)0);
         this.chooseMove((short)448, (short)-448, (short)448, (short)448);
      } else if (direction == 1) {
         this.tryPushBlock((short)-1, (short)0);
         this.chooseMove((short)-448, (short)-448, (short)-448, (short)448);
      } else if (direction == 3) {
         this.tryPushBlock((short)0, (short)-1);
         this.chooseMove((short)-448, (short)-448, (short)448, (short)-448);
      } else if (direction == 4) {
         this.tryPushBlock((short)0, (short)1);
         this.chooseMove((short)-448, (short)448, (short)448, (short)448);
      }

   }

   /**
    * Kills the player when an active actor shares the player's tile. Mode-0 actors only hurt while
    * their frameCounter is 1 to 3. Other actors only hurt when their depth lies between playerZ
    * and playerZ + 4480, five levels higher.
    */
   private void checkEnemyCollision() {
      for(int i = 0; i < actorCount; ++i) {
         if (actors[i].active != 0 && actors[i].tile == playerTile) {
            int hit = 1;
            if (actors[i].mode == 0) {
               if (actors[i].frameCounter == 0 || actors[i].frameCounter > 3) {
                  hit = 0;
               }
            } else if (actors[i].depth < playerZ || actors[i].depth > playerZ + 4480) {
               hit = 0;
            }

            if (hit == 1) {
               this.setAnimState((byte)6);
               gameMode = 9;
               frameLength = 16;
               frameIndex = 0;
               collectedFlag = 0;
               --lives;
               this.restoreHeldItems();
               return;
            }
         }
      }

   }

   // Handles jumping and falling of the player towards the current ground level.
   private void applyGravity() {
      // The ground is the height of the player's cell. When the player is under a ceiling
      // (onTileFlag 0), the lowest floor corner of the tile is used instead.
      groundLimit = tileData[playerIndex * 5];
      if (onTileFlag == 0) {
         groundLimit = getTileFloor(playerTile);
      }

      // While jumpTimer is above 7 the player rises, by less each frame. Since advanceAnimation
      // has already taken the timer from 14 to 13 before the first call here, the first rise is
      // 1000 - 70 * 1 = 930 and the rise at 8 is 580.
      if (jumpTimer > 7) {
         playerZ += 1000 - 70 * (14 - jumpTimer);
      } else if (playerZ > groundLimit) {
         // Falling speeds up by 70 per frame (510, 580, 650, ...) and is clamped at the ground.
         // Leaving the ground also sets moveMode to 0, which switches processTile to its airborne
         // rules.
         playerZ -= 510 + fallSteps * 70;
         if (playerZ < groundLimit) {
            playerZ = groundLimit;
         }

         ++fallSteps;
         moveMode = 0;
      } else {
         playerZ = groundLimit;
         jumpTimer = 0;
         if (gameMode == 5) {
            // Landing during a jump sets jumpTimer to 1, so that the next advanceAnimation takes
            // it to 0 and returns the player to idle.
            jumpTimer = 1;
         }

         fallSteps = 0;
         moveMode = 1;
      }

      if (!this.checkItemPickup()) {
         this.processTile();
      }

   }

   /**
    * Blocks cannot be pushed during a jump. The block must be on the tile half a tile ahead and at
    * exactly the player's depth.
    */
   private void tryPushBlock(short stepX, short stepY) {
      if (gameMode == 5) {
         return;
      }

      short block = this.findBlockAt((short)this.getTileIndexAt((short)(448 * stepX), (short)(448 * stepY)), playerZ);
      if (block != 32767) {
         if (blocks[block].canMove(direction)) {
            ++pushCount;
            if (pushCount >= 5) {
               blocks[block].push(direction);
               pushCount = 0;
            }

            // Stepping back by 200 cancels updateView's walking step, so the player stays in place
            // while pushing. The block itself moves on every fifth frame.
            playerX -= 200 * stepX;
            playerY -= 200 * stepY;
         } else {
            pushCount = 0;
         }
      } else {
         pushCount = 0;
      }

   }

   // Returns 0 when the player is under the tile's ceiling, 1 when on or above its top, 127 otherwise.
   private byte compareHeight(int tile, byte mode) {
      int result = 127;
      int ground = getGroundHeight(tile, mode);
      // getGroundHeight sets groundClearance as a side effect, so it must run before the clearance
      // test below. Mode 1 there zeroes the clearance for cells that have an overlay, so such
      // tiles never count as overhead.
      if (playerZ >= ground) {
         if (playerZ + 4480 < groundClearance) {
            result = 0;
         } else {
            int top = getTileMaxHeight(tile);
            if (playerZ >= top) {
               result = 1;
            }
         }
      }

      return (byte)result;
   }

   /**
    * Returns the first live block on the tile at exactly depth z, or 32767. A tile of -1 from an
    * off-grid probe matches no block.
    */
   private short findBlockAt(short tile, int z) {
      short found = 32767;

      for(int i = 0; i < blockSlotCount; ++i) {
         if (blocks[i].alive != 0 && (tile == blocks[i].tileIndex && z == blocks[i].depth)) {
            found = (short)i;
            break;
         }
      }

      return found;
   }

   /**
    * Decides whether the step taken in updateView may stand. For each probe cell the rise is its
    * height minus playerZ, and the move is allowed up to 1792 (two levels), or only 1 during a
    * jump. A cell under a ceiling counts as rise 0 except during a jump. An off-grid probe (-1)
    * always blocks.
    */
   private void chooseMove(short firstX, short firstY, short secondX, short secondY) {
      int reach = 1792;
      if (gameMode == 5) {
         reach = 1;
      }

      int firstCell = this.getBlockIndexAt(firstX, firstY);
      int firstTile = this.getTileIndexAt(firstX, firstY);
      int firstRise = Integer.MAX_VALUE;
      if (firstCell != -1) {
         firstRise = tileData[firstCell * 5] - playerZ;
         if (this.compareHeight(firstTile, (byte)0) == 0 && gameMode != 5) {
            firstRise = 0;
         }
      }

      int secondCell = this.getBlockIndexAt(secondX, secondY);
      int secondTile = this.getTileIndexAt(secondX, secondY);
      int secondRise = Integer.MAX_VALUE;
      if (secondCell != -1) {
         secondRise = tileData[secondCell * 5] - playerZ;
         if (this.compareHeight(secondTile, (byte)0) == 0 && gameMode != 5) {
            secondRise = 0;
         }
      }

      // If both probes pass, the move stands. If only one passes, snapToTile refuses the axis of
      // motion and slides the player 200 units sideways, away from the blocked cell's centre,
      // which lets the player slip round corners. If neither passes, the call with -1 refuses the
      // move without sliding.
      if (firstCell != -1 && firstRise <= reach || secondCell != -1 && secondRise <= reach) {
         if (firstCell != -1 && firstRise <= reach) {
            if (secondCell == -1 || secondRise > reach) {
               this.snapToTile(secondX, secondY, secondCell);
            }
         } else {
            this.snapToTile(firstX, firstY, firstCell);
         }
      } else {
         this.snapToTile(firstX, firstY, -1);
      }

   }

   /**
    * Draws the shared panel layout used by the intro: the screen image, a translucent ARGB polygon
    * inset by 4 pixels, an orange title strip with a centred title, and the bottom bar from y =
    * 108 with left- and right-aligned soft-key labels. Each text is line n of group g of the
    * current text file.
    */
   private void drawPanel(Graphics g, byte titleLine, byte titleGroup, byte leftLine, byte leftGroup, byte rightLine, byte rightGroup) {
      this.drawScreenImage((byte)0);
      int[] xs = new int[]{4, screenWidth - 4 - 1, screenWidth - 4 - 1, 4};
      int[] ys = new int[]{4, 4, screenHeight - 4, screenHeight - 4};
      // The colour argument to fillPolygon is a 32-bit ARGB value, so its top byte sets the
      // transparency.
      directGraphics.fillPolygon(xs, 0, ys, 0, 4, -816491179);
      textSprites.paletteIndex[0] = 3;
      g.setColor(-33024);
      g.fillRect(4, 4, screenWidth - 8, 17);
      this.drawText(this.loadString((byte)1, titleLine, titleGroup), screenWidth / 2, 6, 1);
      g.setColor(-11184811);
      g.fillRect(0, 108, screenWidth, screenHeight - 108);
      g.setColor(0);
      g.fillRect(0, 108, screenWidth, 1);
      this.drawText(this.loadString((byte)1, leftLine, leftGroup), 2, 111, 4);
      this.drawText(this.loadString((byte)1, rightLine, rightGroup), screenWidth - 2, 111, 8);
   }

   /**
    * For a horizontal move (directions 1 and 2), playerX goes back to savedX and playerY moves 200
    * units away from the blocked cell's centre. Vertical moves do the same with the axes swapped.
    * With cell -1 only the axis of motion is restored.
    */
   private void snapToTile(short offsetX, short offsetY, int cell) {
      int cellX = cell % 16 * 896 + 448;
      int cellY = cell / 16 * 896 + 448;
      int diffX = playerX - cellX;
      int diffY = playerY - cellY;
      if (direction != 2 && direction != 1) {
         if (direction == 3 || direction == 4) {
            if (cell != -1) {
               if (diffX < 0) {
                  playerX -= 200;
               } else {
                  playerX += 200;
               }
            }

            playerY = savedY;
         }
      } else {
         if (cell != -1) {
            if (diffY < 0) {
               playerY -= 200;
            } else {
               playerY += 200;
            }
         }

         playerX = savedX;
      }

   }

   /**
    * Builds tileImages for the current background layout. Each distinct code among the 54 gets one
    * image. Codes 16, 17, 23 and 65 also get their second animation frame right after them, and
    * codes listed in TILE_ALTERNATES get their alternate. Bit 7 of a code means mirrored, and the
    * image is drawn flipped horizontally.
    */
   private void loadTileImages() {
      byte[] codes = new byte[54];

      for(int i = 0; i < 54; ++i) {
         codes[i] = -1;
      }

      int count = 0;

      for(int i = 0; i < 54; ++i) {
         byte code = blockCodes[i];
         byte mirror = (byte)(code & 128);
         int found = 0;

         int slot;
         // The search stops at count, so when no match is found slot equals count and the new code
         // is appended at that index.
         for(slot = 0; slot < count && codes[slot] != 255; ++slot) {
            if (codes[slot] == code) {
               found = 1;
               break;
            }
         }

         if (found == 0) {
            codes[slot] = code;
            ++count;
            // animated tiles take their second frame right after the first
            if ((code & 127) == 16) {
               codes[count] = (byte)(60 | mirror);
               ++count;
            } else if ((code & 127) == 17) {
               codes[count] = (byte)(61 | mirror);
               ++count;
            } else if ((code & 127) == 23) {
               codes[count] = (byte)(62 | mirror);
               ++count;
            } else if ((code & 127) == 65) {
               codes[count] = (byte)(66 | mirror);
               ++count;
            }

            for(int j = 0; j < 14; ++j) {
               if (code == TILE_ALTERNATES[j * 2]) {
                  codes[count] = TILE_ALTERNATES[j * 2 + 1];
                  ++count;
                  break;
               }
            }
         }

         // Every background cell records the image index of its code. drawTiles adds 1 for the
         // animation frame, and updateTileCounts adds 1 to show the alternate.
         tileIndexBuf[i] = (byte)slot;
      }

      tileImages = new Image[count];
      short[] pixels = new short[BG_TILE_SIZE[0] * BG_TILE_SIZE[1]];

      for(int i = 0; i < count; ++i) {
         byte frame = (byte)(codes[i] & 127);
         int flip = 0;
         if ((codes[i] & 128) != 0) {
            flip = DirectGraphics.FLIP_HORIZONTAL;
         }

         // Each image is created blank, then the decoded 4444 ARGB pixels of the frame are drawn
         // into it, with the sheet's transparency flag and the mirror flip.
         tileImages[i] = DirectUtils.createImage(BG_TILE_SIZE[0], BG_TILE_SIZE[1], 0);
         DirectGraphics imageGraphics = DirectUtils.getDirectGraphics(tileImages[i].getGraphics());
         bgTiles.decodeFrame(pixels, frame);
         imageGraphics.drawPixels(pixels, bgTiles.transparent[0], 0, BG_TILE_SIZE[0], 0, 0, BG_TILE_SIZE[0], BG_TILE_SIZE[1], flip, DirectGraphics.TYPE_USHORT_4444_ARGB);
      }

   }

   /**
    * Rebuilds tileData and the item images for the room loaded by loadMap. The border ring of
    * tiles is made impassable. The inner 6 by 6 tiles take their floor codes from the 36 bytes
    * that follow the object entries. Then each object is dispatched on its type to set up layers,
    * doors, blocks or actors, collecting the distinct image codes it needs along the way.
    */
   private void loadLevelGraphics() {
      SpriteSheet sheet = new SpriteSheet(null, "/dranolio/Resources/bloques_suelos.bin", (short)54, (short)0, FLOOR_PALETTES, FLOOR_TRANSPARENCY, (byte)10, FLOOR_SIZES);

      for(int i = 0; i < 1280; ++i) {
         tileData[i] = 0;
      }

      int cell = 0;
      int read = 0;

      for(int row = 0; row < 8; ++row) {
         int col = 0;

         while(col < 8) {
            // Tiles in row or column 0 or 7 get type 2 (512 is 2 << 8) and height 32767 in all
            // four cells, so they can never be entered.
            if (row != 0 && row != 7 && col != 0 && col != 7) {
               tileCodes[cell] = objectData[objectCount * 3 + read];
               ++read;
               int sub = (row * 16 + col) * 2;
               int index = row * 8 + col;
               // Each tile covers a 2 by 2 block of cells starting at (row * 16 + col) * 2. Its
               // four corner levels come from the nibbles of the floor code's two tileHeights
               // bytes. For example, nibble 3 gives height 2688.
               tileData[sub * 5] = (short)((tileHeights[tileCodes[index] * 2] >> 4 & 15) * 896);
               tileData[(sub + 1) * 5] = (short)((tileHeights[tileCodes[index] * 2] & 15) * 896);
               tileData[(sub + 16) * 5] = (short)((tileHeights[tileCodes[index] * 2 + 1] >> 4 & 15) * 896);
               tileData[(sub + 1 + 16) * 5] = (short)((tileHeights[tileCodes[index] * 2 + 1] & 15) * 896);
            } else {
               int sub = (row * 16 + col) * 2;
               tileData[sub * 5 + 1] = 512;
               tileData[(sub + 1) * 5 + 1] = 512;
               tileData[(sub + 16) * 5 + 1] = 512;
               tileData[(sub + 1 + 16) * 5 + 1] = 512;
               setQuadHeight(sub, (short)32767);
               tileCodes[cell] = 0;
            }

            ++col;
            ++cell;
         }
      }

      short[] codes = new short[64];

      for(int i = 0; i < 64; ++i) {
         codes[i] = -1;
      }

      int count = 0;

      for(int i = 0; i < objectCount; ++i) {
         short id = readObjectId(i);
         // Types 0, 4, 5 and 19 get an image with sloped heights. Types 3 and 11 are flat with a
         // parameter. 10 is flat and also gets the following image. 12 also gets the following
         // image and starts as a crumbling tile. 13 is flat and spawns a kind-0 actor, and 18 also
         // gets the following image. 6 and 7 become push blocks, 9 spawns an actor of the kind in
         // the image byte, 1 is a door and 2 a wall. Carryable types fall to the default case;
         // loadFrameImages sets them up across all rooms.
         switch(tileDefs[id * 4]) {
         case 0:
         case 4:
         case 5:
         case 19:
            count = this.registerTile(i, count, codes, (byte)0, (byte)0);
            break;
         case 1:
            this.loadTileEntry(i);
            break;
         case 2:
            this.setTileType(i);
            break;
         case 3:
            count = this.registerTile(i, count, codes, (byte)0, (byte)1);
            this.setTileVariant(i);
            break;
         case 6:
         case 7:
            count = this.registerBlock(i, count, codes);
            break;
         case 9:
            this.activateTrigger(i);
            break;
         case 10:
            count = this.registerTile(i, count, codes, (byte)1, (byte)1);
            this.setTileLevel(i);
            break;
         case 11:
            count = this.registerTile(i, count, codes, (byte)0, (byte)1);
            this.setTileLevel(i);
            break;
         case 12:
            count = this.registerTile(i, count, codes, (byte)1, (byte)0);
            this.markTileFlag(i);
            break;
         case 13:
            count = this.registerTile(i, count, codes, (byte)0, (byte)1);
            this.spawnActor((short)0, (short)i);
            break;
         case 18:
            count = this.registerTile(i, count, codes, (byte)1, (byte)0);
            break;
         default:
            break;
         }
      }

      // itemImageCodes keeps each image's frame number so that drawSprites can look up its size
      // and vertical offset in FLOOR_SIZES and FLOOR_Y_OFFSETS.
      itemImages = new Image[count];
      itemImageCodes = new byte[count];

      for(int i = 0; i < count; ++i) {
         int frame = codes[i] & 127;
         itemImageCodes[i] = (byte)frame;
         int flip = 0;
         if ((codes[i] & 128) != 0) {
            flip = DirectGraphics.FLIP_HORIZONTAL;
         }

         short width = FLOOR_SIZES[frame << 1];
         short height = FLOOR_SIZES[(frame << 1) + 1];
         short[] pixels = new short[width * height];
         itemImages[i] = DirectUtils.createImage(width, height, 0);
         DirectGraphics imageGraphics = DirectUtils.getDirectGraphics(itemImages[i].getGraphics());
         sheet.decodeFrame(pixels, (byte)frame);
         imageGraphics.drawPixels(pixels, sheet.transparent[0], 0, width, 0, 0, width, height, flip, DirectGraphics.TYPE_USHORT_4444_ARGB);
      }

   }

   /**
    * Uses the first inactive actor slot. When all actorCount slots are busy, nothing is spawned.
    */
   private void spawnActor(short kind, short objectIndex) {
      for(int i = 0; i < actorCount; ++i) {
         if (actors[i].active == 0) {
            actors[i].spawn(kind, objectIndex);
            break;
         }
      }

   }

   /**
    * Uses the first dead block slot. When all blockSlotCount slots are live, the block is not
    * created.
    */
   private void spawnBlock(short cell, short image, short type, short level, short size) {
      for(int i = 0; i < blockSlotCount; ++i) {
         if (blocks[i].alive == 0) {
            blocks[i].init(cell, image, type, level, size);
            break;
         }
      }

   }

   /**
    * Returns the height something on this tile stands on, and stores the space above it in
    * groundClearance. It starts from the tile's lowest floor corner and the base layer's level as
    * the ceiling. If the layer is at or below that floor, or there is an overlay, the ground
    * becomes the tile's highest corner. Types 4 and 5 take their ceiling from the overlay level
    * instead.
    */
   public static int getGroundHeight(int tile, byte mode) {
      // The tile's top-left cell is (tile / 8 * 2) * 16 + tile % 8 * 2. For example, tile 10 (row
      // 1, column 2) maps to cell 36.
      int column = tile % 8 << 1;
      int cell = (tile / 8 << 1) * 16 + column;
      int top = getTileMaxHeight(tile);
      int ground = getTileFloor(tile);
      int ceiling = (tileData[cell * 5 + 3] >> 8) * 896;
      if (tileData[cell * 5 + 1] != 0) {
         int type = tileData[cell * 5 + 1] >> 8 & 255;
         if (type != 4 && type != 5) {
            if (ceiling <= ground || tileData[cell * 5 + 2] != 0) {
               ground = top;
            }
         } else {
            ceiling = (tileData[cell * 5 + 3] & 255) * 896;
            if (ceiling <= ground) {
               ground = top;
            }
         }
      }

      // When the ground is below the tile's top, the size of each live, unblocked block resting at
      // or below it stacks on, 896 per size step.
      if (ground != top) {
         for(int i = 0; i < blockSlotCount; ++i) {
            if (blocks[i].alive != 0 && (tile == blocks[i].tileIndex && blocks[i].blocked == 0 && blocks[i].depth <= ground)) {
               ground += blocks[i].size * 896;
            }
         }
      }

      groundClearance = ceiling - ground;
      if (mode == 1 && tileData[cell * 5 + 2] != 0) {
         groundClearance = 0;
      }

      return ground;
   }

   /**
    * Integer division truncates toward zero, so the sign is checked on the sum. Otherwise -100 /
    * 1792 = 0 would pass as tile row 0. Returns -1 off the 8 by 8 grid.
    */
   private int getTileIndexAt(short offsetX, short offsetY) {
      int row = (playerY + offsetY) / 1792;
      if (row < 8 && playerY + offsetY >= 0) {
         int col = (playerX + offsetX) / 1792;
         if (col < 8 && playerX + offsetX >= 0) {
            return row * 8 + col;
         }

         return -1;
      }

      return -1;
   }

   /**
    * The same test as getTileIndexAt, on the 16 by 16 cell grid with 896 units per cell.
    */
   private int getBlockIndexAt(short offsetX, short offsetY) {
      int row = (playerY + offsetY) / 896;
      if (row < 16 && playerY + offsetY >= 0) {
         int col = (playerX + offsetX) / 896;
         if (col < 16 && playerX + offsetX >= 0) {
            return row * 16 + col;
         }

         return -1;
      }

      return -1;
   }

   /**
    * Returns the parameter byte of the layer that lies at z (or at z - range): the overlay's low
    * byte first, then the base's high byte. Returns 127 when neither layer matches.
    */
   public static byte getTileCode(int z, int cell, int range) {
      byte overlayValue = (byte)(tileData[cell * 5 + 4] & 255);
      int overlayHeight = (tileData[cell * 5 + 3] & 255) * 896;
      if (tileData[cell * 5 + 2] != 0 && (z == overlayHeight || z == overlayHeight + range)) {
         return overlayValue;
      }

      byte baseValue = (byte)(tileData[cell * 5 + 4] >> 8 & 255);
      int baseHeight = (tileData[cell * 5 + 3] >> 8 & 255) * 896;
      if (tileData[cell * 5 + 1] != 0 && (z == baseHeight || z == baseHeight + range)) {
         return baseValue;
      }

      return 127;
   }

   /**
    * Types 1 and 2 report 32767, meaning they cannot be stood on. Any other tile reports the
    * lowest of the four corner heights from its background floor code.
    */
   public static int getTileFloor(int tile) {
      int column = tile % 8 * 2;
      int cell = tile / 8 * 2 * 16 + column;
      int type = tileData[cell * 5 + 1] >> 8 & 255;
      if (type != 2 && type != 1) {
         int lowest = (tileHeights[tileCodes[tile] * 2] >> 4 & 15) * 896;
         int second = (tileHeights[tileCodes[tile] * 2] & 15) * 896;
         int third = (tileHeights[tileCodes[tile] * 2 + 1] >> 4 & 15) * 896;
         int fourth = (tileHeights[tileCodes[tile] * 2 + 1] & 15) * 896;
         if (lowest > second) {
            lowest = second;
         }

         if (lowest > third) {
            lowest = third;
         }

         if (lowest > fourth) {
            lowest = fourth;
         }

         return lowest;
      }

      return 32767;
   }

   /**
    * Returns the type of the layer at height z or z - range, checking the overlay first. A type-1
    * layer uses the cell's stored height instead of its level. A type-11 layer only counts while
    * its switch is in the required state. Returns 127 when nothing matches.
    */
   public static byte getTileType(int z, int cell, int range) {
      byte overlayType = (byte)(tileData[cell * 5 + 2] >> 8 & 255);
      int overlayHeight = (tileData[cell * 5 + 3] & 255) * 896;
      if (overlayType == 1) {
         overlayHeight = tileData[cell * 5];
      }

      int overlayOn = 1;
      if (overlayType == 11) {
         // A type-11 parameter holds the switch index in the lowest nibble of the layer's byte and
         // the required state in the bits above it. Room 52 always uses switch 0 with state 1.
         int index = tileData[cell * 5 + 4] & 15;
         int state = tileData[cell * 5 + 4] >> 4;
         if (levelId == 52) {
            index = 0;
            state = 1;
         }

         if (switchStates[index] != state) {
            overlayOn = 0;
         }
      }

      if (tileData[cell * 5 + 2] != 0 && overlayOn == 1 && (z == overlayHeight || z == overlayHeight + range)) {
         return overlayType;
      }

      byte baseType = (byte)(tileData[cell * 5 + 1] >> 8 & 255);
      int baseHeight = (tileData[cell * 5 + 3] >> 8 & 255) * 896;
      if (baseType == 1) {
         baseHeight = tileData[cell * 5];
      }

      int baseOn = 1;
      if (baseType == 11) {
         int index = tileData[cell * 5 + 4] >> 8 & 15;
         int state = tileData[cell * 5 + 4] >> 8 >> 4;
         if (levelId == 52) {
            index = 0;
            state = 1;
         }

         if (switchStates[index] != state) {
            baseOn = 0;
         }
      }

      if (tileData[cell * 5 + 1] != 0 && baseOn == 1 && (z == baseHeight || z == baseHeight + range)) {
         return baseType;
      }

      return 127;
   }

   /**
    * The highest of the four cell heights of the tile.
    */
   public static int getTileMaxHeight(int tile) {
      int column = tile % 8 << 1;
      int cell = (tile / 8 << 1) * 16 + column;
      short highest = tileData[cell * 5];
      short second = tileData[(cell + 1) * 5];
      short third = tileData[(cell + 16) * 5];
      short fourth = tileData[(cell + 16 + 1) * 5];
      if (highest < second) {
         highest = second;
      }

      if (highest < third) {
         highest = third;
      }

      if (highest < fourth) {
         highest = fourth;
      }

      return highest;
   }

   // Reads one line from the language list (source 0) or from the current text file; groups are separated by '|'.
   protected String loadString(byte source, byte line, byte group) {
      // Reads one byte at a time. It skips `group` '|' bytes, then `line` newline bytes, and then
      // collects bytes until a carriage return, so every line must end in CR LF. When source is
      // not 0, the file name is built from line languageIndex of lang.txt, which needs a second,
      // nested read. On any exception the text collected so far is returned.
      String text = "";
      byte[] buffer = new byte[1];

      try {
         InputStream stream;
         if (source == 0) {
            stream = new DataInputStream(this.getClass().getResourceAsStream("/dranolio/Resources/lang.txt"));
         } else {
            stream = new DataInputStream(this.getClass().getResourceAsStream("/dranolio/Resources/text__" + this.loadString((byte)0, languageIndex, (byte)0) + ".txt"));
         }

         byte groups = 0;

         while(groups != group) {
            stream.read(buffer);
            if (buffer[0] == 124) {
               ++groups;
            }
         }

         byte lines = 0;

         while(lines != line) {
            stream.read(buffer);
            if (buffer[0] == 10) {
               ++lines;
            }
         }

         while(true) {
            stream.read(buffer);
            if (buffer[0] == 13) {
               stream.close();
               return text;
            }

            text = text + new String(buffer);
         }
      } catch (Exception e) {
      }

      return text;
   }

   /**
    * Returns 0 when the overlay lies at z (or z - range) and 8 otherwise: the shift that selects
    * that layer's byte in the cell's level and parameter words.
    */
   public static byte getFlagShift(int z, int cell, int range) {
      int shift = 8;
      int overlayHeight = (tileData[cell * 5 + 3] & 255) * 896;
      if (tileData[cell * 5 + 2] != 0 && (z == overlayHeight || z == overlayHeight + range)) {
         shift = 0;
      }

      return (byte)shift;
   }

   /**
    * Hiding the canvas during play opens the pause menu. redrawNeeded makes the status bar repaint
    * when the canvas is shown again.
    */
   protected void hideNotify() {
      if (this.screenState == 4) {
         paused = -1;
         menuCursor = 0;
      }

      redrawNeeded = 1;
   }

   /**
    * With anim 127, the animation is chosen from gameMode and direction. Idle, walking and jumping
    * use indices 0/1, 2/3 and 4/5, with the even index for directions 1 and 3 and the odd one for
    * 2 and 4. ANIM_INFO then gives the frame count and loop flag, and playback restarts at frame
    * 0.
    */
   private void setAnimState(byte anim) {
      animIndex = anim;
      if (anim == 127) {
         if (gameMode == 7) {
            if (direction != 3 && direction != 1) {
               animIndex = 1;
            } else {
               animIndex = 0;
            }
         } else if (gameMode == 6) {
            if (direction != 3 && direction != 1) {
               animIndex = 3;
            } else {
               animIndex = 2;
            }
         } else if (gameMode == 5) {
            if (direction != 3 && direction != 1) {
               animIndex = 5;
            } else {
               animIndex = 4;
            }
         }
      }

      frameLength = ANIM_INFO[animIndex * 2];
      animLoop = ANIM_INFO[animIndex * 2 + 1];
      frameIndex = 0;
      animFrame = ANIM_FRAMES[animIndex][frameIndex];
   }

   /**
    * Copies the room's 54 background codes, then builds their images. updateTileCounts must come
    * after loadTileImages, because it shifts entries of tileIndexBuf, and it reads the door cells
    * that loadMap has already written into tileData.
    */
   private void loadLevel() {
      int offset = levelIndex * 54;

      for(int i = 0; i < 54; ++i) {
         blockCodes[i] = levelData[offset + i];
      }

      scrollX = 0;
      scrollY = 0;
      this.loadTileImages();
      this.updateTileCounts();
   }

   private void resetIntroPage() {
      this.introPage = 0;
   }

   private void clearActors() {
      for(int i = 0; i < actorCount; ++i) {
         actors[i].active = 0;
      }

   }

   /**
    * Each room record in the map file holds two header bytes (layout index and vertical draw
    * offset), an object count, three bytes per object and 36 floor codes. Earlier rooms are
    * skipped by reading just their counts.
    */
   private void loadMap() {
      try {
         DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/dranolio/Resources/dranolioPieHab_map.bin"));

         for(int i = 0; i < levelId; ++i) {
            stream.skipBytes(2);
            stream.skipBytes(stream.readByte() * 3 + 36);
         }

         levelIndex = stream.readByte();
         drawOffsetX = 0;
         drawOffsetY = (short)stream.readByte();
         objectCount = stream.readByte();
         // objectData holds at most 40 objects plus the 36 floor bytes that loadLevelGraphics
         // reads after them.
         stream.readFully(objectData, 0, objectCount * 3 + 36);
         stream.close();
      } catch (Exception e) {
      }

      // The origin sits three background tiles across and one and a half down.
      mapOffsetX = (short)(3 * BG_TILE_SIZE[0]);
      mapOffsetY = (short)(1 * BG_TILE_SIZE[1] + (BG_TILE_SIZE[1] >> 1));
      this.clearBlockSlots();
      this.clearActors();
      this.loadLevelGraphics();
   }

   /**
    * Reloads the last save: restoreState sets the target room and position and sets levelId to
    * 32767, so the next checkLevelChange rebuilds the room. The hand slots are snapshotted again
    * and lives are refilled to 3.
    */
   private void restartLevel() {
      redrawFlag = 1;
      this.restoreState();
      this.saveHeldItems();
      lives = 3;
      redrawNeeded = 1;
   }

   /**
    * Clears the room item list and the pickup block before each of the 40 objects gets its act
    * call with its own index.
    */
   private void resetObjects() {
      activeItemCount = 0;
      blockedTile = 0;

      for(int i = 0; i < 40; ++i) {
         objects[i].act(i);
      }

   }

   /**
    * Works out which of the six languages have text files and picks the current one. Each is first
    * marked as loaded, and loadTextResource clears the mark when its file cannot be read. The
    * opening read of lang.txt discards its result.
    */
   public void detectLocale() {
      try {
         new DataInputStream(this.getClass().getResourceAsStream("/dranolio/Resources/lang.txt")).read(new byte[25]);
      } catch (Exception e) {
      }

      byte previous = languageIndex;
      this.textLoaded = new byte[6];
      languageIndex = 0;

      while(languageIndex < 6) {
         this.textLoaded[languageIndex] = 1;
         this.loadTextResource();
         ++languageIndex;
      }

      languageIndex = previous;
      // A negative languageIndex means no language has been chosen. It is then matched as a prefix
      // of the device's microedition.locale against the codes in lang.txt, and localeAuto is set
      // to 0 to record the automatic choice.
      if (languageIndex < 0) {
         String locale = System.getProperty("microedition.locale");
         if (locale != null) {
            languageIndex = 0;

            while(languageIndex < 6 && !locale.startsWith(this.loadString((byte)0, languageIndex, (byte)0))) {
               ++languageIndex;
            }
         } else {
            languageIndex = 0;
         }

         localeAuto = 0;
      }

      // No match leaves the index at 6, which falls back to language 0.
      if (languageIndex >= 6) {
         languageIndex = 0;
      }

   }

   /**
    * Builds the label strip for the current menu. Items are lines of text group 1, starting after
    * the items of all earlier menus. The sound item appends the on/off word at line total +
    * soundOn, and the language item appends the language code and ">". Each label's pixel width is
    * stored for drawMenu.
    */
   private void buildMenu(byte selection) {
      if (selection != 127) {
         this.menuSelection = selection;
      }

      this.textBuffer = "";
      this.textWidths = new byte[MENU_ITEM_COUNTS[this.menuId]];
      int total = 0;

      for(int i = 0; i < MENU_ITEM_COUNTS.length; ++i) {
         total += MENU_ITEM_COUNTS[i];
      }

      for(int item = 0; item < MENU_ITEM_COUNTS[this.menuId]; ++item) {
         int first = 0;

         for(int m = 0; m < this.menuId; ++m) {
            first += MENU_ITEM_COUNTS[m];
         }

         String label = this.loadString((byte)1, (byte)(first + item), (byte)1);
         if (this.menuId == 1) {
            if (item == 0) {
               label = label + this.loadString((byte)1, (byte)(total + MainClass.instance.soundOn), (byte)1);
            } else if (item == 1) {
               String withLanguage = label + this.loadString((byte)0, languageIndex, (byte)0);
               label = withLanguage + ">";
            }
         }

         this.textBuffer = this.textBuffer + label;
         this.textWidths[item] = (byte)this.measureText(label);
      }

      // The strip is stored three times over, so that drawMenu can centre the selected item of the
      // middle copy and still show neighbours on both sides after wrapping.
      this.textBuffer = this.textBuffer + this.textBuffer + this.textBuffer;
   }

   /**
    * Entry positions are cell indices on the 16 by 16 grid, and the player is put at the centre of
    * that cell (+448) at height 0, idle.
    */
   private void startLevel(int entry, byte newDirection) {
      int col = ENTRY_POSITIONS[entry] % 16;
      int row = ENTRY_POSITIONS[entry] / 16;
      gameMode = 7;
      direction = newDirection;
      playerX = col * 896 + 448;
      playerY = row * 896 + 448;
      playerZ = 0;
      groundLimit = 0;
      jumpTimer = 0;
      moveMode = 1;
      this.setAnimState((byte)127);
   }

   private void setMenu(byte id) {
      this.menuId = id;
      this.buildMenu(MENU_DEFAULTS[this.menuId]);
   }

   private void clearBlockSlots() {
      for(int i = 0; i < blockSlotCount; ++i) {
         blocks[i].alive = 0;
      }

   }

   /**
    * Restarts the walk animation only when the direction changed or the player was not already
    * walking, and never during a jump, which keeps its own animation.
    */
   private void startWalk(int previousDirection) {
      if ((previousDirection != direction || gameMode != 6) && gameMode != 5) {
         gameMode = 6;
         this.setAnimState((byte)127);
      }

   }

   /**
    * Runs first in each play frame. It empties the draw list and, when the target room differs,
    * loads it. It then latches the switches pressed during the previous frame, forcing a re-sort
    * when any switch changes.
    */
   private void checkLevelChange() {
      drawCount = 0;
      if (targetLevel != levelId) {
         // Progress is saved when a slot-1 item was collected in this room, or on the passage from
         // room 30 to 37 while the save points at room 32.
         if (collectedFlag != 0 || levelId == 30 && targetLevel == 37 && MainClass.instance.savedRoom == 32) {
            messageId = 15;
            this.saveProgress(targetLevel, targetPos);
            collectedFlag = 0;
         }

         lastDrawCount = -1;
         uiFlags = 0;
         levelId = targetLevel;
         needsRecenter = 1;
         tileImages = null;
         itemImages = null;
         itemImageCodes = null;
         // The entry position also gives the facing direction: up to 8 faces 2, 9 to 17 faces 4,
         // 18 to 24 faces 1 and above 24 faces 3.
         direction = 2;
         if (targetPos > 8) {
            direction = 4;
         }

         if (targetPos > 17) {
            direction = 1;
         }

         if (targetPos > 24) {
            direction = 3;
         }

         // This order matters. loadMap fills objectData and tileData, loadLevel builds the
         // background from them, and resetObjects fills the item list that addItemSprites and
         // updateBlocks then use.
         this.startLevel(targetPos, direction);
         this.loadMap();
         this.loadLevel();
         this.resetObjects();
         this.addItemSprites();
         this.updateBlocks();
      }

      for(int i = 0; i < slotCount; ++i) {
         if (switchStates[i] != switchPressed[i]) {
            lastDrawCount = -1;
         }

         switchStates[i] = switchPressed[i];
         switchPressed[i] = 0;
      }

   }

   /**
    * Resets the state for a new game: empty inventory, free flag entries, empty hands, all 40
    * objects inactive, and a start at entry 19 of room 32. levelId 32767 makes the first play
    * frame load it.
    */
   private void resetState() {
      for(int i = 0; i < 6; ++i) {
         inventory[i] = 127;
      }

      for(int i = 0; i < 20; ++i) {
         flagEntries[i * 3] = 127;
      }

      for(int i = 0; i < heldSlotCount; ++i) {
         heldItems[i] = 32767;
         prevHeldItems[i] = 32767;
      }

      for(int i = 0; i < 40; ++i) {
         objects[i].active = 0;
         objects[i].typeIndex = 32767;
      }

      levelId = 32767;
      targetLevel = 32;
      targetPos = 19;
      uiFlags = 0;
      winTimer = 0;
   }

   /**
    * Allocates all shared arrays, then detects the language and starts the frame loop with run.
    * setScreen(6) runs before the arrays exist, but the splash screen has no entry action that
    * uses them.
    */
   private void initialize() throws Exception {
      System.gc();
      this.startTime = System.currentTimeMillis();
      this.frameTime = this.startTime;
      random = new Random();
      messageId = 127;
      messageStart = -1;
      this.keyCode = 0;
      this.upHeld = 0;
      this.downHeld = 0;
      this.rightHeld = 0;
      this.leftHeld = 0;
      tickCounter = 0;
      paused = 0;
      screenWidth = this.getWidth();
      screenHeight = this.getHeight();
      this.uiFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      blockCodes = new byte[54];
      this.setScreen((byte)6);
      this.nextScreen = 0;
      // Room in objectData for the largest record loadMap reads: 40 objects of three bytes plus 36
      // floor bytes, with two spare bytes.
      objectData = new byte[2 + 40 * 3 + 36];
      tileData = new short[1280];
      tileCodes = new byte[64];
      tileIndexBuf = new byte[54];
      redrawFlag = 0;
      actorCount = 6;
      actors = new Walker[actorCount];

      for(int i = 0; i < actorCount; ++i) {
         actors[i] = new Walker();
      }

      blockSlotCount = 10;
      blocks = new PushBlock[blockSlotCount];

      for(int i = 0; i < blockSlotCount; ++i) {
         blocks[i] = new PushBlock();
      }

      slotCount = 4;
      switchPressed = new byte[slotCount];
      switchStates = new byte[slotCount];
      objects = new LevelObject[40];
      activeItems = new short[6];

      for(int i = 0; i < 40; ++i) {
         objects[i] = new LevelObject();
      }

      inventory = new byte[6];
      flagEntries = new byte[60];
      maxDraw = 40;
      // Room for maxDraw (40) entries of six ints.
      drawList = new int[maxDraw * 6];
      drawListCopy = new int[maxDraw * 6];
      heldSlotCount = 2;
      heldItems = new short[heldSlotCount];
      prevHeldItems = new short[heldSlotCount];
      collectedFlag = 0;
      this.resetState();
      this.detectLocale();
      this.loadTextResource();
      this.run();
   }

   /**
    * Nothing is taken during loading. The soft keys, and fire outside of unpaused play, are stored
    * raw. Direction keys and their number-key equivalents are normalised, including the diagonal
    * keys 3, 7, 1 and 9 for up, down, left and right, and exactly one held flag is set, which
    * keyReleased later uses.
    */
   protected synchronized void keyPressed(int key) {
      if (this.screenState == 2) {
         return;
      }

      if (key != -6 && key != -7 && (key != -5 || this.screenState == 4 && paused == 0)) {
         if (key != -1 && key != KEY_NUM3) {
            if (key != -2 && key != KEY_NUM7) {
               if (key != -3 && key != KEY_NUM1) {
                  if (key != -4 && key != KEY_NUM9) {
                     if (key != KEY_NUM1 && key != KEY_NUM3 && key != KEY_NUM5 && key != -5) {
                        if (key == KEY_NUM0) {
                           this.keyCode = KEY_NUM0;
                        }
                     } else {
                        this.keyCode = KEY_NUM5;
                     }
                  } else {
                     this.keyCode = KEY_NUM6;
                     this.upHeld = 0;
                     this.downHeld = 0;
                     this.leftHeld = 0;
                     this.rightHeld = 1;
                  }
               } else {
                  this.keyCode = KEY_NUM4;
                  this.upHeld = 0;
                  this.downHeld = 0;
                  this.leftHeld = 1;
                  this.rightHeld = 0;
               }
            } else {
               this.keyCode = KEY_NUM8;
               this.upHeld = 0;
               this.downHeld = 1;
               this.leftHeld = 0;
               this.rightHeld = 0;
            }
         } else {
            this.keyCode = KEY_NUM2;
            this.upHeld = 1;
            this.downHeld = 0;
            this.leftHeld = 0;
            this.rightHeld = 0;
         }

         // On the splash and ending screens, any mapped key after tick 3 advances to the next
         // screen instead of being kept.
         if (paused == 0 && tickCounter > 3 && (this.screenState == 6 || this.screenState == 7)) {
            this.nextScreen = 127;
            this.keyCode = 0;
         }
      } else {
         this.keyCode = (byte)key;
         // On the menu and intro screens, the soft key is painted at once so that its highlight
         // shows while it is pressed. On the splash, ending and state-3 screens, it skips ahead
         // after tick 1.
         if (this.screenState != 1 && this.screenState != 9) {
            if ((this.screenState == 7 || this.screenState == 3 || this.screenState == 6) && tickCounter > 1) {
               this.nextScreen = 127;
               this.keyCode = 0;
            }
         } else {
            this.repaint();
            this.serviceRepaints();
         }
      }

   }

   /**
    * During play, releasing the key whose held flag is set clears keyCode so that walking stops.
    * Releasing a key that was already superseded leaves the newer direction alone.
    */
   protected synchronized void keyReleased(int key) {
      if (this.screenState == 4) {
         if (key != -1 && key != KEY_NUM3 || this.upHeld == 0) {
            if (key != -2 && key != KEY_NUM7 || this.downHeld == 0) {
               if (key != -3 && key != KEY_NUM1 || this.leftHeld == 0) {
                  if ((key == -4 || key == KEY_NUM9) && this.rightHeld != 0) {
                     this.rightHeld = 0;
                     this.keyCode = 0;
                  }
               } else {
                  this.leftHeld = 0;
                  this.keyCode = 0;
               }
            } else {
               this.downHeld = 0;
               this.keyCode = 0;
            }
         } else {
            this.upHeld = 0;
            this.keyCode = 0;
         }
      }

   }

   // Scans every room for carryable objects and door links, and builds their images.
   private void loadFrameImages() {
      // Reads all 68 room records. Carryable types 8, 14, 15, 16 and 17 get one image per distinct
      // code and are spawned into the first inactive object slot with their cell, image slot, id,
      // level and room. Doors with bit 7 of their third definition byte get a shared flagEntries
      // record, keyed by type, room and position byte.
      int count = 0;
      frameImages = null;
      frameImageCodes = null;
      SpriteSheet sheet = new SpriteSheet(null, "/dranolio/Resources/bloques_suelos.bin", (short)62, (short)0, FLOOR_PALETTES, FLOOR_TRANSPARENCY, (byte)10, FLOOR_SIZES);
      short[] codes = new short[64];

      for(int i = 0; i < 64; ++i) {
         codes[i] = -1;
      }

      try {
         DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/dranolio/Resources/dranolioPieHab_map.bin"));

         for(int room = 0; room < 68; ++room) {
            stream.skipBytes(2);
            byte roomObjects = stream.readByte();
            stream.readFully(objectData, 0, roomObjects * 3 + 36);

            for(int i = 0; i < roomObjects; ++i) {
               short id = readObjectId(i);
               byte type = tileDefs[id * 4];
               if (type == 8 || type == 16 || type == 14 || type == 15 || type == 17) {
                  int found = 0;

                  int slot;
                  for(slot = 0; slot < count && codes[slot] != 65535; ++slot) {
                     if (codes[slot] == (tileDefs[id * 4 + 1] & 127)) {
                        found = 1;
                        break;
                     }
                  }

                  if (found == 0) {
                     codes[slot] = (short)(tileDefs[id * 4 + 1] & 127);
                     ++count;
                  }

                  // The tile position from byte 1 is turned into its top-left cell: (pos / 8 * 16
                  // + pos % 8) * 2.
                  int cell = (objectData[i * 3 + 1] / 8 * 16 + objectData[i * 3 + 1] % 8) * 2;
                  short level = (short)(objectData[i * 3 + 2] >> 4 & 15);

                  for(int j = 0; j < 40; ++j) {
                     if (objects[j].active == 0) {
                        objects[j].spawn((short)cell, (short)slot, id, level, (short)room);
                        break;
                     }
                  }
               } else if (type == 1 && (tileDefs[id * 4 + 2] & 128) != 0) {
                  int found = 0;

                  int entry;
                  for(entry = 0; entry < 20 && flagEntries[entry * 3] != 127; ++entry) {
                     if (flagEntries[entry * 3] == type && flagEntries[entry * 3 + 1] == tileDefs[id * 4 + 1] && flagEntries[entry * 3 + 2] == tileDefs[id * 4 + 2]) {
                        found = 1;
                        break;
                     }
                  }

                  if (found == 0) {
                     flagEntries[entry * 3] = type;
                     flagEntries[entry * 3 + 1] = tileDefs[id * 4 + 1];
                     flagEntries[entry * 3 + 2] = tileDefs[id * 4 + 2];
                  }
               }
            }
         }

         stream.close();
         // Frames 58 to 61 are always appended after the scanned codes. They are skipped if the
         // file read fails, because they sit inside the try.
         codes[count++] = 58;
         codes[count++] = 59;
         codes[count++] = 60;
         codes[count++] = 61;
      } catch (Exception e) {
      }

      frameImages = new Image[count];
      frameImageCodes = new byte[count];

      for(int i = 0; i < count; ++i) {
         byte frame = (byte)codes[i];
         frameImageCodes[i] = frame;
         short width = FLOOR_SIZES[frame << 1];
         short height = FLOOR_SIZES[(frame << 1) + 1];
         short[] pixels = new short[width * height];
         frameImages[i] = DirectUtils.createImage(width, height, 0);
         DirectGraphics imageGraphics = DirectUtils.getDirectGraphics(frameImages[i].getGraphics());
         sheet.decodeFrame(pixels, frame);
         // The images are made unflipped. drawSprites applies the mirror flag, bit 7 of the frame,
         // when drawing.
         imageGraphics.drawPixels(pixels, sheet.transparent[0], 0, width, 0, 0, width, height, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
      }

   }

   /**
    * Returns the hands to the prevHeldItems snapshot. An item picked up since then is made active
    * in the room again and dropped. An item held at the snapshot but placed since is made inactive
    * again and put back in the hand. For example, a snapshot with slot 0 empty and object 7 now in
    * it reactivates object 7 and empties the slot.
    */
   private void restoreHeldItems() {
      for(int i = 0; i < 2; ++i) {
         if (prevHeldItems[i] == 32767) {
            if (heldItems[i] != 32767) {
               objects[heldItems[i]].active = 1;
               heldItems[i] = 32767;
            }
         } else if (prevHeldItems[i] != heldItems[i]) {
            if (heldItems[i] != 32767) {
               objects[heldItems[i]].active = 1;
            }

            objects[prevHeldItems[i]].active = 0;
            heldItems[i] = prevHeldItems[i];
         }
      }

      redrawNeeded = 1;
   }

   /**
    * Reads MainClass.instance's saved copy. Each object has six shorts (active, cell, image slot,
    * id, level, room), in the order spawn takes them; entries with id 32767 are skipped. The saved
    * room and position become the target, and levelId 32767 forces the reload.
    */
   private void restoreState() {
      for(int i = 0; i < 40; ++i) {
         if (MainClass.instance.savedObjects[i * 6 + 3] != 32767) {
            objects[i].spawn(MainClass.instance.savedObjects[i * 6 + 1], MainClass.instance.savedObjects[i * 6 + 2], MainClass.instance.savedObjects[i * 6 + 3], MainClass.instance.savedObjects[i * 6 + 4], MainClass.instance.savedObjects[i * 6 + 5]);
            objects[i].active = (byte)MainClass.instance.savedObjects[i * 6];
         }
      }

      for(int i = 0; i < 6; ++i) {
         inventory[i] = MainClass.instance.savedInventory[i];
      }

      for(int i = 0; i < 60; ++i) {
         flagEntries[i] = MainClass.instance.savedFlagEntries[i];
      }

      for(int i = 0; i < 2; ++i) {
         heldItems[i] = MainClass.instance.savedHeldItems[i];
      }

      targetLevel = (short)MainClass.instance.savedRoom;
      levelId = 32767;
      targetPos = (short)MainClass.instance.savedPosition;
   }

   /**
    * Loads one stage per frame, so that drawLoading can update the bar in between. Stage 4 loads
    * nothing. At stage 0, updateFrame moves on to the next screen.
    */
   private void loadResources() {
      if (this.loadStage == 5) {
         bgTiles = new SpriteSheet(null, "/dranolio/Resources/bloques_fondos.bin", (short)74, (short)0, BACKGROUND_PALETTES, BACKGROUND_TRANSPARENCY, (byte)10, BG_TILE_SIZE);

         try {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/dranolio/Resources/dranolioFondos.bin"));
            levelData = new byte[2700];
            stream.readFully(levelData);
            stream.close();

            DataInputStream defStream = new DataInputStream(this.getClass().getResourceAsStream("/dranolio/Resources/dranolioPie.bin"));
            // dranolioPie.bin starts with a short count of 4-byte object definitions, followed by
            // a byte count of 2-byte floor height entries.
            tileDefs = new byte[defStream.readShort() * 4];
            defStream.readFully(tileDefs);
            tileHeights = new byte[defStream.readByte() << 1];
            defStream.readFully(tileHeights);
            defStream.close();
         } catch (Exception e) {
         }

         this.loadFrameImages();
         // On a first run, with no save yet, the starting room is saved at once, so that
         // restartLevel always has something to restore.
         if (MainClass.instance.progressSaved == 0) {
            this.saveProgress(targetLevel, targetPos);
         }
      } else if (this.loadStage == 3) {
         deathSprites = new SpriteSheet(null, "/dranolio/Resources/muerte.bin", (short)15, (short)0, DEATH_PALETTES, DEATH_TRANSPARENCY, (byte)18, DEATH_SIZES);
      } else if (this.loadStage == 2) {
         playerSprites = new SpriteSheet(null, "/dranolio/Resources/prota.bin", (short)7, (short)0, PLAYER_PALETTES, PLAYER_TRANSPARENCY, (byte)6, PLAYER_SIZES);
      } else if (this.loadStage == 1) {
         varSprites = new SpriteSheet(null, "/dranolio/Resources/varios.bin", (short)2, (short)0, MISC_PALETTES, MISC_TRANSPARENCY, (byte)18, MISC_SIZES);
         iconSprites = new SpriteSheet(null, "/dranolio/Resources/varios.bin", (short)17, (short)2, MISC_PALETTES, MISC_TRANSPARENCY, (byte)18, MISC_SIZES);
      }

      --this.loadStage;
   }

   /**
    * Probes the text file of the current language and marks the language as not loaded if opening
    * or reading it fails.
    */
   public void loadTextResource() {
      try {
         new DataInputStream(this.getClass().getResourceAsStream("/dranolio/Resources/text__" + this.loadString((byte)0, languageIndex, (byte)0) + ".txt")).read(new byte[25]);
      } catch (Exception e) {
         this.textLoaded[languageIndex] = 0;
      }

   }

   // Switches the background tiles of open doors to their open frames.
   private void updateTileCounts() {
      // Each of the 64 tiles is tested through its top-left cell, stepping 2 cells per column and
      // 16 more per row to skip the odd cell rows. The first of the four cells with a type-1 base
      // layer is taken as the door.
      int row = 0;
      int cell = 0;

      while(row < 8) {
         int col = 0;

         while(col < 8) {
            int sub = cell;
            byte type = (byte)(tileData[sub * 5 + 1] >> 8 & 255);
            if (type != 1) {
               sub = cell + 1;
               type = (byte)(tileData[sub * 5 + 1] >> 8 & 255);
               if (type != 1) {
                  sub = cell + 16;
                  type = (byte)(tileData[sub * 5 + 1] >> 8 & 255);
                  if (type != 1) {
                     sub = cell + 16 + 1;
                     type = (byte)(tileData[sub * 5 + 1] >> 8 & 255);
                  }
               }
            }

            if (type == 1) {
               // 3584 is four height levels. The background cell is DOOR_CELLS for the door
               // number, moved up six cells (one background row) per door level and by the rows
               // that drawOffsetY shifts the layout.
               short level = (short)(tileData[sub * 5] / 3584);
               short index = (short)(DOOR_CELLS[(tileData[sub * 5 + 3] & 255) - 1] + -drawOffsetY / BG_TILE_SIZE[1] * 6 - level * 6);
               byte code = blockCodes[index];
               byte locked = (byte)(tileData[sub * 5 + 4] >> 7 & 1);
               // A door linked into flagEntries takes its lock bit from there rather than from its
               // own parameter.
               if ((tileData[sub * 5 + 4] & 0x8000) != 0) {
                  short entry = (short)(-(tileData[sub * 5 + 4] + 1));
                  locked = (byte)(flagEntries[entry * 3 + 2] >> 7 & 1);
               }

               int alt;
               for(alt = 0; alt < 14 && code != TILE_ALTERNATES[alt * 2]; ++alt) {
               }

               // An unlocked door whose code has an alternate shows the alternate stored right
               // after it in tileImages. Its code is cleared so that it is no longer looked up.
               // For the first 12 alternates, the cell one row below changes the same way.
               if (alt < 14 && locked == 0) {
                  ++tileIndexBuf[index];
                  blockCodes[index] = 0;
                  if (alt < 12) {
                     ++tileIndexBuf[index + 6];
                     blockCodes[index + 6] = 0;
                  }
               }
            }

            ++col;
            cell += 2;
         }

         ++row;
         cell += 16;
      }

   }

   /**
    * blinkTimer stays at 0 until tickCounter is a multiple of a random value from 20 to 40, then
    * counts down from 8. drawTiles reads BLINK_TABLE with it to choose the blinking frame of codes
    * 16 and 17.
    */
   private void updateBlink() {
      if (blinkTimer == 0) {
         if (tickCounter % (20 + randomUpTo(20)) == 0) {
            blinkTimer = 8;
         }
      } else if (blinkTimer > 0) {
         --blinkTimer;
      }

   }

   private void updateActors() {
      for(int i = 0; i < actorCount; ++i) {
         actors[i].update();
      }

   }

   /**
    * Adds the base and overlay layers of every tile, walking the top-left cells with the same
    * stepping as updateTileCounts.
    */
   private void addTileSprites() {
      int row = 0;
      int cell = 0;

      while(row < 8) {
         int col = 0;

         while(col < 8) {
            this.addTileSprite(cell, row, col, 0);
            this.addTileSprite(cell, row, col, 1);
            ++col;
            cell += 2;
         }

         ++row;
         cell += 16;
      }

   }

   /**
    * Room items also press any switch they rest on. They are added in list order at their tile's
    * centre, as kind 3 entries that buildDrawList then sorts.
    */
   private void addItemSprites() {
      for(int i = 0; i < activeItemCount; ++i) {
         if (activeItems[i] != 32767) {
            if (getTileType(objects[activeItems[i]].startDepth, objects[activeItems[i]].cellIndex, 0) == 10) {
               switchPressed[getTileCode(objects[activeItems[i]].startDepth, objects[activeItems[i]].cellIndex, 0)] = 1;
            }

            int x = objects[activeItems[i]].tileIndex % 8 * 1792 + 896;
            int y = objects[activeItems[i]].tileIndex / 8 * 1792 + 896;
            drawList[drawCount * 6] = 3;
            drawList[drawCount * 6 + 1] = x - y >> 7;
            drawList[drawCount * 6 + 2] = x + y >> 8;
            drawList[drawCount * 6 + 3] = objects[activeItems[i]].startDepth >> 8;
            drawList[drawCount * 6 + 4] = objects[activeItems[i]].flags;
            drawList[drawCount * 6 + 5] = objects[activeItems[i]].tileIndex;
            ++drawCount;
         }
      }

   }

   /**
    * Runs the player's movement for one frame: step, tile tracking, then, unless dying,
    * collisions, gravity and enemy contact. Finally it derives the camera scroll. Walking moves
    * 200 units per frame and jumping 210.
    */
   private void updateView() {
      savedX = playerX;
      savedY = playerY;
      if (gameMode == 6 || gameMode == 5) {
         int step = 200;
         if (gameMode == 5) {
            step = 210;
         }

         if (direction == 2) {
            playerX += step;
         } else if (direction == 1) {
            playerX -= step;
         } else if (direction == 3) {
            playerY -= step;
         } else if (direction == 4) {
            playerY += step;
         }
      }

      short previous = playerTile;
      playerTile = (short)this.getTileIndexAt((short)0, (short)0);
      if (lastTile != playerTile) {
         lastTile = playerTile;
         prevTile = previous;
      }

      playerIndex = (short)this.getBlockIndexAt((short)0, (short)0);
      // Leaving the tile where a pickup was refused or an item was dropped allows pickups again.
      if (playerTile != blockedTile) {
         blockedTile = 0;
      }

      if (gameMode != 8 && gameMode != 9) {
         this.handleMovement();
         // The tile and cell are read again after each stage, because handleMovement and
         // applyGravity both may have moved the player.
         playerTile = (short)this.getTileIndexAt((short)0, (short)0);
         playerIndex = (short)this.getBlockIndexAt((short)0, (short)0);
         onTileFlag = this.compareHeight(playerTile, (byte)0);
         if (needsRecenter != 0) {
            onTileFlag = 1;
            needsRecenter = 0;
         }

         this.applyGravity();
         this.checkEnemyCollision();
         playerTile = (short)this.getTileIndexAt((short)0, (short)0);
         playerIndex = (short)this.getBlockIndexAt((short)0, (short)0);
      }

      // The player's screen position uses the same projection as the draw list. The scroll follows
      // it at 91/256 horizontally and 77/256 vertically, so the camera moves slower than the
      // player.
      short screenX = (short)((playerX - playerY >> 7) + mapOffsetX);
      short screenY = (short)((playerX + playerY - playerZ >> 8) + mapOffsetY);
      scrollX = (short)(-((screenX - BG_TILE_SIZE[0]) * 91 >> 8));
      scrollY = (short)(-((screenY - (BG_TILE_SIZE[1] * 8 + (BG_TILE_SIZE[1] >> 1))) * 77 >> 8));
      // The horizontal scroll stays between 0 and the value that keeps the six-tile-wide
      // background covering the screen. The vertical scroll stays between a quarter tile below
      // -drawOffsetY and 17 - drawOffsetY.
      if (scrollX > 0) {
         scrollX = 0;
      } else if (BG_TILE_SIZE[0] * 6 + scrollX < screenWidth) {
         scrollX = (short)(screenWidth - BG_TILE_SIZE[0] * 6);
      }

      if (scrollY < -drawOffsetY + (BG_TILE_SIZE[1] >> 2)) {
         scrollY = (short)(-drawOffsetY + (BG_TILE_SIZE[1] >> 2));
      } else if (scrollY > 17 - drawOffsetY) {
         scrollY = (short)(17 - drawOffsetY);
      }

   }

   private void updateBlocks() {
      for(int i = 0; i < blockSlotCount; ++i) {
         blocks[i].update();
      }

   }

   /**
    * Performs the entry action of the screen just set. The menu builds its labels, and loading
    * releases the title music and sprites and starts at stage 5. State 3 stops the loading sound,
    * the intro returns to page 0, and play restores the saved game.
    */
   private void updateScreenState() {
      if (this.screenState == 1) {
         this.setMenu(this.pendingMenu);
      } else if (this.screenState == 2) {
         stopSound();
         titlePlayer = null;
         titleSound = null;
         titleSprites = null;
         System.gc();
         this.loadStage = 5;
      } else if (this.screenState == 3) {
         if (loadPlayer != null) {
            stopSound();
            loadPlayer = null;
            loadSound = null;
         }
      } else if (this.screenState == 9) {
         this.resetIntroPage();
      } else if (this.screenState == 4) {
         this.restartLevel();
      }

   }

   /**
    * The tile entries added earlier in the frame come out the same as last frame unless something
    * marked a change. So the sort runs only when the entry count differs from the last sort or
    * lastDrawCount was set to -1. Otherwise the cached sorted order is copied back.
    */
   private void buildDrawList() {
      if (drawCount != lastDrawCount) {
         if (drawCount > 1) {
            // bubble sort by depth
            for(int pass = 0; pass < drawCount; ++pass) {
               int swapped = 0;

               for(int i = 0; i < drawCount - 1; ++i) {
                  if (this.isOutOfOrder(i)) {
                     swapped = 1;

                     for(int k = 0; k < 6; ++k) {
                        int value = drawList[i * 6 + k];
                        drawList[i * 6 + k] = drawList[(i + 1) * 6 + k];
                        drawList[(i + 1) * 6 + k] = value;
                     }
                  }
               }

               if (swapped == 0) {
                  break;
               }
            }
         }

         for(int i = 0; i < drawCount * 6; ++i) {
            drawListCopy[i] = drawList[i];
         }

         lastDrawCount = drawCount;
      } else {
         for(int i = 0; i < lastDrawCount * 6; ++i) {
            drawList[i] = drawListCopy[i];
         }
      }

      // In room 32, each filled inventory slot is drawn as a kind 6 entry at the ENDING_POSITIONS
      // point for the current costume. During the flash, items other than 8 jitter by up to one
      // pixel.
      if (levelId == 32) {
         for(int i = 0; i < 6; ++i) {
            if (inventory[i] != 127) {
               int jitter = 0;
               if (flashFlag == 1 && inventory[i] != 8) {
                  jitter = randomUpTo(1);
               }

               drawList[drawCount * 6] = 6;
               drawList[drawCount * 6 + 1] = ENDING_POSITIONS[ENDING_ORDER[costumeIndex]][i * 2] + jitter;
               drawList[drawCount * 6 + 2] = ENDING_POSITIONS[ENDING_ORDER[costumeIndex]][i * 2 + 1] + jitter;
               drawList[drawCount * 6 + 3] = 15;
               drawList[drawCount * 6 + 4] = inventory[i];
               drawList[drawCount * 6 + 5] = 0;
               ++drawCount;
            }
         }
      }

      // After the first frames of the ending, blocks, actors and the player are no longer drawn.
      if (winTimer > 1) {
         return;
      }

      // Blocks are inserted in three passes (resting, moving, then blocked), so that later passes
      // are placed against entries that already include the earlier ones.
      for(int i = 0; i < blockSlotCount; ++i) {
         if (blocks[i].alive != 0 && (blocks[i].state != 1 && blocks[i].blocked == 0)) {
            this.addBlockSprite(i);
         }
      }

      for(int i = 0; i < blockSlotCount; ++i) {
         if (blocks[i].alive != 0 && blocks[i].state == 1) {
            this.addBlockSprite(i);
         }
      }

      for(int i = 0; i < blockSlotCount; ++i) {
         if (blocks[i].alive != 0 && blocks[i].blocked == 1) {
            this.addBlockSprite(i);
         }
      }

      for(int i = 0; i < actorCount; ++i) {
         if (actors[i].active != 0) {
            this.addShadowSprite(i);
         }
      }

      for(int i = 0; i < actorCount; ++i) {
         if (actors[i].active != 0) {
            this.addActorSprite(i);
         }
      }

      int position = drawCount;

      // Scans back from the end while entries cover the player, so that the player goes in just
      // before the earliest of those covering entries.
      for(int i = drawCount - 1; i >= 0 && this.coversPlayer(i); --i) {
         position = i;
      }

      this.addDrawEntry(0, playerX, playerY, playerZ >> 8, animFrame, playerTile, position);
   }

   /**
    * Returns true when the entry at index should be drawn over the actor, which makes the backward
    * scan in addActorSprite or addShadowSprite continue past it. A mode-2 actor's own sprite is
    * never covered. Kind 5 entries cover actor sprites. Tile, block and item entries cover it when
    * the actor is below that tile's clearance, but not on the actor's own tile or on a neighbour
    * along its direction at the same height. Otherwise depth, then z on a shared tile, decides.
    */
   private boolean coversActor(int index, int depth, int actor, int z, byte mode) {
      boolean behind = false;
      if (actors[actor].mode != 0) {
         if (actors[actor].mode == 2 && mode == 0) {
            return false;
         }

         int type = drawList[index * 6];
         int step = -1;
         // step is the tile offset along the actor's axis: +1 for direction 1, -1 for direction 2,
         // +8 for direction 3 and -8 for direction 4.
         if (actors[actor].direction == 1) {
            step = 1;
         } else if (actors[actor].direction == 3) {
            step = 8;
         } else if (actors[actor].direction == 4) {
            step = -8;
         }

         int aheadHeight = getTileMaxHeight(actors[actor].tile + step) >> 8;
         int backHeight = getTileMaxHeight(actors[actor].tile - step) >> 8;
         if (type != 1 && type != 2 && type != 3) {
            if (type == 5 && mode == 0) {
               return true;
            }
         } else {
            // Called only for its side effect of setting groundClearance for the entry's tile.
            getGroundHeight(drawList[index * 6 + 5], (byte)0);
            if (actors[actor].depth < groundClearance) {
               return true;
            }

            if (drawList[index * 6 + 5] == actors[actor].tile) {
               return false;
            }

            if (drawList[index * 6 + 5] == actors[actor].tile + step && aheadHeight == z) {
               return false;
            }

            if (drawList[index * 6 + 5] == actors[actor].tile - step && backHeight == z) {
               return false;
            }
         }
      }

      if (drawList[index * 6 + 2] > depth) {
         behind = true;
      } else if (drawList[index * 6 + 5] == drawList[(index + 1) * 6 + 5] && drawList[index * 6 + 3] > drawList[(index + 1) * 6 + 3]) {
         behind = true;
      }

      return behind;
   }

   private void addActorSprite(int actor) {
      // A mode-0 actor is not drawn while its timer is nonzero.
      if (actors[actor].mode == 0 && actors[actor].timer != 0) {
         return;
      }

      int position = drawCount;
      short x = actors[actor].pixelX;
      short y = actors[actor].pixelY;
      int z = actors[actor].depth >> 8;

      for(int i = drawCount - 1; i >= 0 && this.coversActor(i, x + y >> 8, actor, z, (byte)0); --i) {
         position = i;
      }

      int type = 4;
      if (actors[actor].mode == 0) {
         // Mode-0 actors take frame and z offset from tables indexed by frameCounter.
         this.addDrawEntry(type, x, y, z + ACTOR_Z_OFFSETS[actors[actor].frameCounter], ACTOR_FRAMES[actors[actor].frameCounter], actors[actor].tile, position);
      } else {
         // Other actors use frames from frameCounter + 6, 4 higher for mode 2, which is also drawn
         // as kind 5. Directions 1 and 3 add a turn offset. The sprite is lifted by its height
         // minus a margin, and bit 64 asks drawSprites to mirror it for directions 1 and 2.
         int lift = 5;
         int frame = actors[actor].frameCounter + 6;
         int turnOffset = 2;
         if (actors[actor].mode == 2) {
            frame += 4;
            lift = 7;
            type = 5;
            turnOffset = 3;
         }

         if (actors[actor].direction == 3 || actors[actor].direction == 1) {
            frame += turnOffset;
         }

         int drawZ = z + (MISC_SIZES[(frame << 1) + 1] - lift);
         if (actors[actor].direction == 1 || actors[actor].direction == 2) {
            frame |= 64;
         }

         this.addDrawEntry(type, x, y, drawZ, frame, actors[actor].tile, position);
      }
   }

   /**
    * Adjacent entries swap when the first is deeper on screen. Entries on the same tile order by
    * z. Entries at equal depth on different tiles put the taller tile later, or the one further
    * right when the tiles are equally tall.
    */
   private boolean isOutOfOrder(int index) {
      boolean swap = false;
      if (drawList[index * 6 + 2] > drawList[(index + 1) * 6 + 2]) {
         swap = true;
      } else if (drawList[index * 6 + 5] == drawList[(index + 1) * 6 + 5]) {
         if (drawList[index * 6 + 3] > drawList[(index + 1) * 6 + 3]) {
            swap = true;
         }
      } else if (drawList[index * 6 + 2] == drawList[(index + 1) * 6 + 2]) {
         int height = getTileMaxHeight(drawList[index * 6 + 5]);
         int nextHeight = getTileMaxHeight(drawList[(index + 1) * 6 + 5]);
         if (height == nextHeight) {
            if (drawList[index * 6 + 1] > drawList[(index + 1) * 6 + 1]) {
               swap = true;
            }
         } else if (height > nextHeight) {
            swap = true;
         }
      }

      return swap;
   }

   /**
    * Returns true when the entry should be drawn over the player. In room 32, nothing covers the
    * player beyond cell 10 in either axis, and kind 6 overlays always cover. Kind 5 covers unless
    * the player is higher. Tile, block and item entries cover when the player is under that tile's
    * ceiling, but not on the player's tile or on the neighbours listed below when they are level
    * with the player's floor. Otherwise the entry covers when it is deeper on screen.
    */
   private boolean coversPlayer(int index) {
      boolean behind = false;
      int type = drawList[index * 6];
      int floor = tileData[playerIndex * 5];
      if (onTileFlag == 0) {
         floor = getTileFloor(playerTile);
      }

      int cellX = playerX / 896;
      int cellY = playerY / 896;
      if (levelId == 32 && (cellX >= 10 || cellY >= 10)) {
         return false;
      }

      if (type == 6) {
         return true;
      }

      int sideTile = -1;
      int sideCell = -1;
      int diagonalTile = -9;
      int diagonalCell = -17;
      int backTile = -8;
      int backCell = -16;
      // The neighbour offsets depend on which quarter of the tile the player's cell is in, from
      // the parity of cellX and cellY. In the top-left quarter they are -1 to the side, -9
      // diagonally and -8 behind, and each other quarter gets its own set.
      if ((cellX & 1) != 0 && (cellY & 1) == 0) {
         sideTile = -8;
         sideCell = -16;
         diagonalTile = -7;
         diagonalCell = -15;
         backTile = 1;
         backCell = 1;
      } else if ((cellX & 1) != 0 && (cellY & 1) != 0) {
         sideTile = 8;
         sideCell = 16;
         diagonalTile = 9;
         diagonalCell = 17;
         backTile = 1;
         backCell = 1;
      } else if ((cellX & 1) == 0 && (cellY & 1) != 0) {
         sideTile = -1;
         sideCell = -1;
         diagonalTile = 7;
         diagonalCell = 15;
         backTile = 8;
         backCell = 16;
      }

      short sideHeight = tileData[(playerIndex + sideCell) * 5];
      short diagonalHeight = tileData[(playerIndex + diagonalCell) * 5];
      short backHeight = tileData[(playerIndex + backCell) * 5];
      if (type != 1 && type != 2 && type != 3) {
         if (type == 5) {
            if (playerZ >> 8 > drawList[index * 6 + 3]) {
               return false;
            }

            return true;
         }
      } else {
         if (this.compareHeight(drawList[index * 6 + 5], (byte)1) == 0) {
            return true;
         }

         if (drawList[index * 6 + 5] == playerTile) {
            return false;
         }

         if (drawList[index * 6 + 5] == playerTile + sideTile && sideHeight == floor) {
            return false;
         }

         if (drawList[index * 6 + 5] == playerTile + diagonalTile && diagonalHeight == floor && sideHeight == floor && backHeight == floor) {
            return false;
         }

         if (drawList[index * 6 + 5] == playerTile + backTile && backHeight == floor) {
            return false;
         }
      }

      if (drawList[index * 6 + 2] > playerX + playerY >> 8) {
         behind = true;
      }

      return behind;
   }

   /**
    * Returns true when the entry should be drawn over the block. A moving block (state 1) is not
    * covered by a tile or block entry on the next tile along its axis at the same height. On the
    * block's own tile, an entry covers only if it is higher. Elsewhere, greater depth covers, and
    * at equal depth a taller tile covers.
    */
   private boolean coversBlock(int index, int depth, int block) {
      boolean behind = false;
      int type = drawList[index * 6];
      int z = blocks[block].depth >> 8;
      if (blocks[block].state == 1) {
         int step = -1;
         if (blocks[block].direction == 1) {
            step = 1;
         } else if (blocks[block].direction == 3) {
            step = 8;
         } else if (blocks[block].direction == 4) {
            step = -8;
         }

         int aheadHeight = getTileMaxHeight(blocks[block].tileIndex + step) >> 8;
         if ((type == 1 || type == 2) && (drawList[index * 6 + 5] == blocks[block].tileIndex + step && aheadHeight == z)) {
            return false;
         }
      }

      if (drawList[index * 6 + 5] == blocks[block].tileIndex) {
         if (drawList[index * 6 + 3] > blocks[block].depth >> 8) {
            behind = true;
         }
      } else {
         if (drawList[index * 6 + 2] > depth) {
            behind = true;
         }

         if (drawList[index * 6 + 2] == depth && getTileMaxHeight(drawList[index * 6 + 5]) > getTileMaxHeight(drawList[(index + 1) * 6 + 5])) {
            behind = true;
         }
      }

      return behind;
   }

   private void addBlockSprite(int block) {
      // A block sits at its tile's centre plus its offsets, which are nonzero while it slides.
      int x = blocks[block].tileIndex % 8 * 1792 + 896 + blocks[block].offsetX;
      int y = blocks[block].tileIndex / 8 * 1792 + 896 + blocks[block].offsetY;
      int position = drawCount;

      for(int i = drawCount - 1; i >= 0 && this.coversBlock(i, x + y >> 8, block); --i) {
         position = i;
      }

      short frame = blocks[block].image;
      // In state 3 the frame becomes negative, and drawSprites draws DEATH_PARTS[2 + frame]
      // instead of the block. For example, stepCount 3 gives frame -2, which is part 0.
      if (blocks[block].state == 3) {
         frame = (short)(-((blocks[block].stepCount + 1) / 2));
      }

      this.addDrawEntry(2, x, y, blocks[block].depth >> 8, frame, blocks[block].tileIndex, position);
   }

   /**
    * Only mode-2 actors have a shadow. It is drawn at the top height of the actor's tile as kind
    * 7.
    */
   private void addShadowSprite(int actor) {
      if (actors[actor].mode != 2) {
         return;
      }

      int position = drawCount;
      short x = actors[actor].pixelX;
      short y = actors[actor].pixelY;
      int z = getTileMaxHeight(actors[actor].tile) >> 8;

      for(int i = drawCount - 1; i >= 0 && this.coversActor(i, x + y >> 8, actor, z, (byte)1); --i) {
         position = i;
      }

      this.addDrawEntry(7, x, y, z, 1, actors[actor].tile, position);
   }

   protected void paint(Graphics g) {
      this.renderScreen(g);
   }

   /**
    * Draws the 9 rows by 6 columns of background images at the scroll position. Codes 23 and 65
    * show their second frame when tickCounter is a multiple of their rate in TILE_ANIM_RATES,
    * taken in order of appearance. Codes 16 and 17 follow the blink.
    */
   private void drawTiles(Graphics g) {
      int animated = 0;
      int cell = 0;

      for(int row = 0; row < 9; ++row) {
         for(int col = 0; col < 6; ++col) {
            int variant = 0;
            int code = blockCodes[cell] & 127;
            if (code != 23 && code != 65) {
               if ((code == 16 || code == 17) && BLINK_TABLE[blinkTimer] == 1) {
                  variant = 1;
               }
            } else {
               if (tickCounter % TILE_ANIM_RATES[animated] == 0) {
                  variant = 1;
               }

               ++animated;
            }

            g.drawImage(tileImages[tileIndexBuf[cell++] + variant], col * BG_TILE_SIZE[0] + drawOffsetX + scrollX, row * BG_TILE_SIZE[1] + drawOffsetY + scrollY, 0);
         }
      }

   }

   /**
    * Draws the sorted entries. The player goes through drawPlayer. Tile and block entries are
    * centred horizontally using FLOOR_SIZES and raised by FLOOR_Y_OFFSETS and z, and a negative
    * block frame draws a death part. Items honour their bit-7 mirror flag. Actors use iconSprites,
    * with negative frames taken from the death sheet and bit 64 mirroring.
    */
   private void drawSprites(Graphics g) {
      for(int i = 0; i < drawCount; ++i) {
         switch(drawList[i * 6]) {
         case 0:
            this.drawPlayer(g, drawList[i * 6 + 4], drawList[i * 6 + 1], drawList[i * 6 + 2], drawList[i * 6 + 3]);
            break;
         case 1:
         case 2: {
            int frame = drawList[i * 6 + 4];
            int z = drawList[i * 6 + 3];
            int x = drawList[i * 6 + 1];
            int y = drawList[i * 6 + 2];
            if (frame < 0) {
               int part = 2 + frame;
               byte sprite = DEATH_PARTS[part][0];
               directGraphics.drawPixels(deathSprites.pixelRows[sprite], DEATH_TRANSPARENCY[0], 0, DEATH_SIZES[sprite << 1], x + DEATH_PARTS[part][1] + scrollX + mapOffsetX, y + DEATH_PARTS[part][2] + scrollY + mapOffsetY - z, DEATH_SIZES[sprite << 1], DEATH_SIZES[(sprite << 1) + 1], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
               break;
            }

            g.drawImage(itemImages[frame], x - (FLOOR_SIZES[itemImageCodes[frame] << 1] >> 1) + scrollX + mapOffsetX, y - FLOOR_Y_OFFSETS[itemImageCodes[frame]] + scrollY + mapOffsetY - z, 0);
            break;
         }
         case 3: {
            int frame = drawList[i * 6 + 4];
            int flip = 0;
            if ((frame & 128) != 0) {
               flip = DirectGraphics.FLIP_HORIZONTAL;
            }

            int image = frame & 127;
            directGraphics.drawImage(frameImages[image], drawList[i * 6 + 1] - (FLOOR_SIZES[frameImageCodes[image] << 1] >> 1) + scrollX + mapOffsetX, drawList[i * 6 + 2] - FLOOR_Y_OFFSETS[frameImageCodes[image]] + scrollY + mapOffsetY - drawList[i * 6 + 3], 0, flip);
            break;
         }
         case 4:
         case 5: {
            int frame = drawList[i * 6 + 4];
            if (frame < 0) {
               int sprite = -frame;
               directGraphics.drawPixels(deathSprites.pixelRows[sprite], MISC_TRANSPARENCY[0], 0, DEATH_SIZES[sprite << 1], drawList[i * 6 + 1] - (DEATH_SIZES[sprite << 1] >> 1) + scrollX + mapOffsetX, drawList[i * 6 + 2] + scrollY + mapOffsetY - drawList[i * 6 + 3], DEATH_SIZES[sprite << 1], DEATH_SIZES[(sprite << 1) + 1], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
               break;
            }

            int flip = 0;
            if ((frame & 64) != 0) {
               flip = DirectGraphics.FLIP_HORIZONTAL;
            }

            int sprite = frame & 63;
            // iconSprites rows are indexed two below the frame number that MISC_SIZES uses.
            directGraphics.drawPixels(iconSprites.pixelRows[sprite - 2], MISC_TRANSPARENCY[0], 0, MISC_SIZES[sprite << 1], drawList[i * 6 + 1] - (MISC_SIZES[sprite << 1] >> 1) + scrollX + mapOffsetX, drawList[i * 6 + 2] + scrollY + mapOffsetY - drawList[i * 6 + 3], MISC_SIZES[sprite << 1], MISC_SIZES[(sprite << 1) + 1], flip, DirectGraphics.TYPE_USHORT_4444_ARGB);
            break;
         }
         case 6: {
            // The frame is masked to 7 bits, and the masked value is also written back into the
            // entry.
            int image = drawList[i * 6 + 4] &= 127;
            directGraphics.drawImage(frameImages[image], drawList[i * 6 + 1] + scrollX + mapOffsetX, drawList[i * 6 + 2] + scrollY + mapOffsetY, 0, 0);
            break;
         }
         case 7:
            directGraphics.drawPixels(varSprites.pixelRows[1], MISC_TRANSPARENCY[0], 0, varSprites.sizes[2], drawList[i * 6 + 1] - (varSprites.sizes[2] >> 1) + scrollX + mapOffsetX, drawList[i * 6 + 2] - drawList[i * 6 + 3] - (varSprites.sizes[3] >> 1) + scrollY + mapOffsetY, varSprites.sizes[2], varSprites.sizes[3], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            break;
         default:
            break;
         }
      }

   }

   /**
    * Content is drawn only at tick 1. handleIntroInput resets tickCounter on a page change, so
    * each page is drawn once. Pages 0 to 3 show a title and text lines, and pages 4 to 6 a title,
    * one floor image and text. Up and down markers are drawn whenever more pages exist in that
    * direction.
    */
   private void drawIntro(Graphics g) {
      int top = 29;
      byte firstLine = 0;

      for(int i = 0; i < this.introPage; ++i) {
         firstLine += INTRO_LINE_COUNTS[i];
      }

      if (tickCounter == 1) {
         this.drawPanel(g, (byte)7, (byte)0, (byte)8, (byte)0, (byte)4, (byte)0);
         if (this.introPage < 4) {
            this.drawText(this.loadString((byte)1, firstLine, (byte)2), screenWidth / 2, top, 1);

            for(int i = 0; i < INTRO_LINE_COUNTS[this.introPage] - 1; ++i) {
               this.drawText(this.loadString((byte)1, (byte)(firstLine + i + 1), (byte)2), 8, top + 13 * (i + 1), 4);
            }
         } else if (this.introPage < 7) {
            this.drawText(this.loadString((byte)1, firstLine, (byte)2), screenWidth / 2, top - 8, 1);
            // Room images are dropped before the intro decodes its own image.
            tileImages = null;
            itemImages = null;
            itemImageCodes = null;
            SpriteSheet sheet = new SpriteSheet(null, "/dranolio/Resources/bloques_suelos.bin", (short)54, (short)0, FLOOR_PALETTES, FLOOR_TRANSPARENCY, (byte)10, FLOOR_SIZES);
            short width = FLOOR_SIZES[INTRO_IMAGES[this.introPage - 4] << 1];
            short height = FLOOR_SIZES[(INTRO_IMAGES[this.introPage - 4] << 1) + 1];
            short[] pixels = new short[width * height];
            sheet.decodeFrame(pixels, INTRO_IMAGES[this.introPage - 4]);
            directGraphics.drawPixels(pixels, sheet.transparent[0], 0, width, 58, 35, width, height, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);

            for(int i = 0; i < INTRO_LINE_COUNTS[this.introPage] - 1; ++i) {
               this.drawText(this.loadString((byte)1, (byte)(firstLine + i + 1), (byte)2), 8, top + 6 + 13 * (i + 1), 4);
            }
         }
      }

      if (this.introPage > 0 && tickCounter >= 1) {
         this.drawText("^", screenWidth / 2, 108, 1);
      }

      if (this.introPage < 6 && tickCounter >= 1) {
         this.drawText("_", screenWidth / 2, 113, 1);
      }

   }

   /**
    * When redrawFlag is set, the frame shows only black with the status bar, and the next frame
    * draws normally. Otherwise the room is drawn clipped below the 17-pixel status bar, then the
    * ending flash, the pause menu and any banner on top.
    */
   private void drawGame(Graphics g) {
      if (redrawFlag != 0) {
         g.setColor(0);
         g.fillRect(0, 0, screenWidth, screenHeight);
         redrawFlag = 0;
         redrawNeeded = 1;
         this.drawStatusBar(g);
         return;
      }

      this.drawStatusBar(g);
      g.setClip(0, 17, screenWidth, screenHeight - 17);
      this.drawTiles(g);
      this.drawSprites(g);
      if (flashFlag != 0) {
         directGraphics.drawPixels(iconSprites.pixelRows[flickerPhase + 14], true, 0, iconSprites.sizes[flickerPhase + 14 << 1], 32, 51, iconSprites.sizes[flickerPhase + 14 << 1], iconSprites.sizes[(flickerPhase + 14 << 1) + 1], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
      }

      if (paused != 0) {
         this.drawPauseMenu(g);
      }

      if (messageId != 127) {
         this.drawBanner(this.loadString((byte)1, messageId, (byte)0), g, 0, (short)screenWidth, bannerY);
      }

      g.setClip(0, 0, screenWidth, screenHeight);
   }

   /**
    * Tiles the screen with four rotations of one title image, alternating by row and shifting
    * every tick. Dark scan lines go over it, then the two title images, each jittering by random
    * offsets and skipped now and then for a flicker.
    */
   private void drawSplash(Graphics g) {
      int baseAngle = tickCounter % 4 * 90;
      int jitterRate = randomUpTo(15) + 1;
      // jitter is 0 or 1, because tickCounter % jitterRate * 2 is always below 2 * jitterRate.
      int jitter = tickCounter % jitterRate * 2 / jitterRate;
      int row = 0;
      int y = 0;

      while(row < 4) {
         int angle = baseAngle + row % 2 * 180;
         if (angle >= 360) {
            angle = 0;
         }

         int col = 0;
         int x = 0;

         while(col < 4) {
            directGraphics.drawImage(titleSprites.images[2], x, y, 0, angle);
            angle += 90;
            if (angle >= 360) {
               angle = 0;
            }

            ++col;
            x += titleSprites.sizes[4];
         }

         ++row;
         y += titleSprites.sizes[5];
      }

      g.setColor(153, 170, 0);

      for(int i = 0; i < screenHeight / 2; ++i) {
         g.fillRect(0, i * 2, screenWidth, 1);
      }

      if (tickCounter % (30 + randomUpTo(5)) != 0) {
         directGraphics.drawImage(titleSprites.images[0], 0 + randomUpTo(4) * jitter, 49 + randomUpTo(3) * jitter, 0, 0);
      }

      if (tickCounter % (20 + randomUpTo(6)) != 0) {
         directGraphics.drawImage(titleSprites.images[1], 41 + randomUpTo(2) * jitter, 90 + randomUpTo(1) * jitter, 0, 0);
      }

   }

   /**
    * The background is drawn once at tick 1. The label strip is redrawn only while no key is
    * pending, scrolled so that the selected item of the middle copy sits centred. The selected
    * label is then redrawn on top with "<" in the other palette. The soft-key boxes light up
    * orange while their key or fire is held.
    */
   private void drawMenu(Graphics g) {
      if (tickCounter == 1) {
         this.drawScreenImage((byte)0);
      }

      if (tickCounter >= 1) {
         if (this.keyCode == 0) {
            this.textX = (short)(screenWidth / 2);

            for(int i = 0; i < MENU_ITEM_COUNTS[this.menuId]; ++i) {
               this.textX -= this.textWidths[i];
            }

            for(int i = 0; i < this.menuSelection; ++i) {
               this.textX -= this.textWidths[i];
            }

            this.textX -= this.textWidths[this.menuSelection] / 2 - this.measureText(">") / 2;
            g.setColor(-11184811);
            g.fillRect(0, 108, screenWidth, screenHeight - 108);
            textSprites.paletteIndex[0] = 4;
            this.drawText(this.textBuffer, this.textX, 111, 4);
            textSprites.paletteIndex[0] = 3;
            int first = 0;

            for(int m = 0; m < this.menuId; ++m) {
               first += MENU_ITEM_COUNTS[m];
            }

            int total = 0;

            for(int i = 0; i < MENU_ITEM_COUNTS.length; ++i) {
               total += MENU_ITEM_COUNTS[i];
            }

            String label = "<" + this.loadString((byte)1, (byte)(first + this.menuSelection), (byte)1);
            if (this.menuId == 1) {
               if (this.menuSelection == 0) {
                  label = label + this.loadString((byte)1, (byte)(total + MainClass.instance.soundOn), (byte)1);
               }

               if (this.menuSelection == 1) {
                  label = label + this.loadString((byte)0, languageIndex, (byte)0);
               }
            }

            this.drawText(label, screenWidth / 2 - this.textWidths[this.menuSelection] / 2 - this.measureText(">") / 2 - 1, 111, 4);
         }

         g.setColor(0);
         g.fillRect(0, 108, screenWidth, 1);
         g.fillRect(0, 108, 20, screenHeight - 108);
         if (this.keyCode == -6 || this.keyCode == -5) {
            g.setColor(-33024);
            g.fillRect(1, 109, 18, screenHeight - 108 - 2);
         }

         g.setColor(0);
         g.fillRect(screenWidth - 20, 108, 20, screenHeight - 108);
         if (this.keyCode == -7 || this.keyCode == -5) {
            g.setColor(-33024);
            g.fillRect(screenWidth - 19, 109, 18, screenHeight - 108 - 2);
         }

         this.drawText(this.loadString((byte)1, (byte)9, (byte)0), 3, 111, 4);
         this.drawText(this.loadString((byte)1, (byte)9, (byte)0), screenWidth - 17, 111, 4);
      }
   }

   /**
    * The background and label are drawn once at tick 0; the bar is redrawn every frame. Its fill
    * grows by a fifth per stage, so at loadStage 3 it is two fifths of LOADING_BAR_SIZE[0].
    */
   private void drawLoading(Graphics g) {
      String label = this.loadString((byte)1, (byte)2, (byte)0);
      if (tickCounter == 0) {
         this.drawScreenImage((byte)0);
         g.setColor(-11184811);
         g.fillRect(0, 108, screenWidth, screenHeight - 108);
         g.setColor(0);
         g.fillRect(0, 108, screenWidth, 1);
         textSprites.paletteIndex[0] = 3;
         this.drawText(label, 4, 110, 4);
      }

      g.setColor(0);
      g.fillRect(this.measureText(label) + 8, 114, LOADING_BAR_SIZE[0] + 2, LOADING_BAR_SIZE[1] + 2);
      g.setColor(-65536);
      g.fillRect(this.measureText(label) + 9, 115, LOADING_BAR_SIZE[0] / 5 * (5 - this.loadStage), LOADING_BAR_SIZE[1]);
   }

   /**
    * Mode 8 draws the frame's pieces from DEATH_PARTS until the last frame. In mode 9 after frame
    * 3, the sprite changes every two steps for the first six steps. Two debris pieces spread
    * 400/256 pixels per step and follow an arc of (2000 - 200 * step) * step / 256 pixels.
    * Otherwise the shadow and the player sprite are drawn.
    */
   private void drawPlayer(Graphics g, int frame, int x, int y, int z) {
      if (gameMode == 8) {
         if (frameIndex >= frameLength) {
            return;
         }

         for(int part = 0; part < DEATH_PARTS[frameIndex].length / 3; ++part) {
            byte sprite = DEATH_PARTS[frameIndex][part * 3];
            byte partX = DEATH_PARTS[frameIndex][part * 3 + 1];
            byte partY = DEATH_PARTS[frameIndex][part * 3 + 2];
            directGraphics.drawPixels(deathSprites.pixelRows[sprite], DEATH_TRANSPARENCY[0], 0, DEATH_SIZES[sprite << 1], x + partX + scrollX + mapOffsetX, y + partY + scrollY + mapOffsetY - z, DEATH_SIZES[sprite << 1], DEATH_SIZES[(sprite << 1) + 1], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
         }

         return;
      }

      if (gameMode == 9 && frameIndex > 3) {
         if (frameIndex >= frameLength) {
            return;
         }

         int step = frameIndex - 4;
         if (step < 6) {
            byte sprite = DROWN_PARTS[(step >> 1) * 3];
            byte partX = DROWN_PARTS[(step >> 1) * 3 + 1];
            byte partY = DROWN_PARTS[(step >> 1) * 3 + 2];
            directGraphics.drawPixels(deathSprites.pixelRows[sprite], DEATH_TRANSPARENCY[0], 0, DEATH_SIZES[sprite << 1], x + partX + scrollX + mapOffsetX, y + partY + scrollY + mapOffsetY - z, DEATH_SIZES[sprite << 1], DEATH_SIZES[(sprite << 1) + 1], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
         }

         int leftX = DROWN_DEBRIS[1] - (step * 400 >> 8);
         int debrisY = DROWN_DEBRIS[2] - (step * (2000 - step * 200) >> 8);
         byte leftSprite = DROWN_DEBRIS[0];
         directGraphics.drawPixels(deathSprites.pixelRows[leftSprite], DEATH_TRANSPARENCY[0], 0, DEATH_SIZES[leftSprite << 1], x + leftX + scrollX + mapOffsetX, y + debrisY + scrollY + mapOffsetY - z, DEATH_SIZES[leftSprite << 1], DEATH_SIZES[(leftSprite << 1) + 1], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
         int rightX = DROWN_DEBRIS[4] + (step * 400 >> 8);
         byte rightSprite = DROWN_DEBRIS[3];
         directGraphics.drawPixels(deathSprites.pixelRows[rightSprite], DEATH_TRANSPARENCY[0], 0, DEATH_SIZES[rightSprite << 1], x + rightX + scrollX + mapOffsetX, y + debrisY + scrollY + mapOffsetY - z, DEATH_SIZES[rightSprite << 1], DEATH_SIZES[(rightSprite << 1) + 1], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
      } else {
         // The shadow is drawn at ground height. More than 2000 units above the ground, the second
         // shadow frame is used.
         short groundZ = (short)(groundLimit >> 8);
         short shadow = 0;
         if (playerZ - groundLimit > 2000) {
            ++shadow;
         }

         short width = varSprites.sizes[shadow << 1];
         short height = varSprites.sizes[(shadow << 1) + 1];
         directGraphics.drawPixels(varSprites.pixelRows[shadow], MISC_TRANSPARENCY[0], 0, width, x - (width >> 1) + scrollX + mapOffsetX, y - groundZ + 1 - (height >> 1) + scrollY + mapOffsetY, width, height, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
         int flip = 0;
         // && binds before ||, so the sprite flips for direction 2, or for direction 1 when not in
         // mode 9. The second test also flips it for direction 3 in mode 9.
         if (direction == 2 || direction == 1 && gameMode != 9) {
            flip = DirectGraphics.FLIP_HORIZONTAL;
         }

         if (direction == 2 || direction == 3 && gameMode == 9) {
            flip = DirectGraphics.FLIP_HORIZONTAL;
         }

         directGraphics.drawImage(playerSprites.images[frame], x - (PLAYER_SIZES[frame << 1] >> 1) + scrollX + mapOffsetX, y + 3 - PLAYER_SIZES[(frame << 1) + 1] + scrollY + mapOffsetY - z, 0, flip);
      }
   }

   /**
    * Three lines from text group 0, 12 pixels apart, with the row at menuCursor highlighted. The
    * anchor 17 is Graphics.HCENTER | Graphics.TOP.
    */
   private void drawPauseMenu(Graphics g) {
      int top = 20;
      if (paused != 0) {
         g.setColor(0);
         g.fillRect(9, top, 112, 38);
         g.setColor(-11184811);
         g.fillRect(10, top + 1, 110, 36);
         g.setColor(-33024);
         g.fillRect(10, top + 1 + menuCursor * 12, 110, 12);
         g.setFont(this.uiFont);
         g.setColor(-1);
         g.drawString(this.loadString((byte)1, (byte)0, (byte)0), screenWidth / 2, top + 3, 17);
         g.drawString(this.loadString((byte)1, (byte)3, (byte)0), screenWidth / 2, top + 15, 17);
         g.drawString(this.loadString((byte)1, (byte)1, (byte)0), screenWidth / 2, top + 27, 17);
      }

   }

   /**
    * Draws the top 108 rows of the title screen, or of the ending screen when screen is 1. For
    * each row, a SpriteSheet is built from the open stream and its decoded row is drawn. The sheet
    * is released afterwards.
    */
   private void drawScreenImage(byte screen) {
      short[] line = new short[screenWidth];

      try {
         InputStream stream = this.getClass().getResourceAsStream("/dranolio/Resources/frankie_scr.bin");
         if (screen == 1) {
            stream = this.getClass().getResourceAsStream("/dranolio/Resources/end_scr.bin");
         }

         for(int row = 0; row < 108; ++row) {
            screenImage = new SpriteSheet(stream, null, (short)1, (short)0, SCREEN_PALETTES, SCREEN_TRANSPARENCY, (byte)10, SCREEN_SIZES);
            screenImage.decodeRow(screenImage.frameData[0], line, screenImage.paletteIndex[screen], screenWidth, 0, 0);
            directGraphics.drawPixels(line, false, 0, screenWidth, 0, row, screenWidth, 1, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
         }

         stream.close();
         screenImage = null;
         System.gc();
      } catch (Exception e) {
      }

   }

   private void drawBottomBar(Graphics g, DirectGraphics unusedGraphics) {
      g.setColor(-11184811);
      g.fillRect(0, 108, screenWidth, screenHeight - 108);
      g.setColor(0);
      g.fillRect(0, 108, screenWidth, 1);
      this.drawText(this.loadString((byte)1, (byte)10, (byte)0), screenWidth / 2, 111, 1);
   }

   /**
    * The DirectGraphics wrapper is taken from each new Graphics, because the Graphics passed to
    * paint may differ between calls.
    */
   private synchronized void renderScreen(Graphics g) {
      directGraphics = DirectUtils.getDirectGraphics(g);
      if (this.screenState == 6) {
         this.drawSplash(g);
      } else if (this.screenState == 2) {
         this.drawLoading(g);
      } else if (this.screenState == 1) {
         this.drawMenu(g);
      } else if (this.screenState == 9) {
         this.drawIntro(g);
      } else if (this.screenState == 7) {
         this.drawEnd(g);
      } else if (this.screenState == 4) {
         this.drawGame(g);
      }

   }

   /**
    * Repaints the status bar only when redrawNeeded is set, with one exception. Every 4 ticks
    * while a flash is active, the flash count drops and a repaint is forced. The slot being
    * flashed is hidden on even counts, so a count of 7 toggles over 28 ticks.
    */
   private void drawStatusBar(Graphics g) {
      byte flashSlot = (byte)(uiFlags & 1);
      byte flashCount = (byte)(uiFlags >> 1);
      int showFirst = 1;
      if (flashCount != 0 && tickCounter % 4 == 0) {
         redrawNeeded = 1;
         --flashCount;
         uiFlags = (byte)(flashSlot | flashCount << 1);
      }

      if (redrawNeeded == 0) {
         return;
      }

      g.setColor(255);
      g.fillRect(0, 0, screenWidth, 17);
      int x = 37;

      // Up to three life icons, 17 pixels apart from x = 37.
      for(int life = 3; life > 0; --life) {
         g.setClip(0, 0, screenWidth, 17);
         if (life <= lives) {
            directGraphics.drawImage(playerSprites.images[1], x, -2, 0, 0);
         }

         x += 17;
      }

      g.setColor(16777215);
      g.drawLine(0, 16, screenWidth, 16);
      g.setColor(96);
      g.fillRect(1, 1, 30, 14);
      g.fillRect(screenWidth - 31, 1, 30, 14);
      if (heldItems[0] != 32767) {
         if (flashCount != 0 && (flashSlot == 0 && flashCount % 2 == 0)) {
            showFirst = 0;
         }

         if (showFirst == 1) {
            directGraphics.drawImage(frameImages[objects[heldItems[0]].flags & 127], 7, 2, 0, 0);
         }
      }

      g.setClip(screenWidth - 31, 1, 30, 14);
      int showSecond = 1;
      if (heldItems[1] != 32767) {
         if (flashCount != 0 && (flashSlot == 1 && flashCount % 2 == 0)) {
            showSecond = 0;
         }

         if (showSecond == 1) {
            // The slot-1 item is centred on the point (112, 8) using its frame size.
            directGraphics.drawImage(frameImages[objects[heldItems[1]].flags & 127], 112 - (FLOOR_SIZES[frameImageCodes[objects[heldItems[1]].flags & 127] << 1] >> 1), 8 - (FLOOR_SIZES[(frameImageCodes[objects[heldItems[1]].flags & 127] << 1) + 1] >> 1), 0, 0);
         }
      }

      redrawNeeded = 0;
   }

   private void drawEnd(Graphics g) {
      this.drawScreenImage((byte)1);
      this.drawBottomBar(g, directGraphics);
   }

   /**
    * With sound on, a Player is preferred and a Sound is the fallback; whichever is started is
    * remembered for stopSound. A Player that fails to start leaves musicPlayer null. With sound
    * off, this only stops what is playing.
    */
   private static void playSound(Player player, Sound sound) {
      if (MainClass.instance.soundOn == 1) {
         if (player != null) {
            try {
               stopSound();
               player.start();
               musicPlayer = player;
            } catch (Exception e) {
               musicPlayer = null;
            }
         } else {
            stopSound();
            sound.play(1);
            sfxSound = sound;
         }
      } else {
         stopSound();
      }

   }

   /**
    * Busy-waits for the given number of milliseconds, blocking the whole loop.
    */
   private void waitFrames(int frames) {
      long until = System.currentTimeMillis() + frames;

      while(System.currentTimeMillis() < until) {
      }
   }

   /**
    * Align 8 right-aligns the text at x, 1 centres it, and any other value left-aligns it. A byte
    * of 0 to 127 maps to glyph code - 32, and a negative byte (128 to 255) maps through CHAR_MAP
    * from 192. For example, 'A' (65) is glyph 33 and byte 0xC1 is CHAR_MAP[1]. Each glyph is
    * decoded and drawn, and x advances by its width.
    */
   private void drawText(String text, int x, int y, int align) {
      byte[] bytes = text.getBytes();
      int width = this.measureText(text);
      if (align == 8) {
         x -= width;
      } else if (align == 1) {
         x -= width / 2;
      }

      short[] pixels = new short[textSprites.sizes[0] * textSprites.sizes[1]];

      for(int i = 0; i < text.length(); ++i) {
         short code = bytes[i];
         short glyph;
         if (code < 0) {
            glyph = CHAR_MAP[code + 256 - 192];
         } else {
            glyph = (short)(code - 32);
         }

         if (x > -10 || x < screenWidth) {
            textSprites.decodeFrame(pixels, (byte)glyph);
            directGraphics.drawPixels(pixels, true, 0, textSprites.sizes[0], x, y, textSprites.sizes[0], textSprites.sizes[1], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
         }

         x += CHAR_WIDTHS[glyph];
      }

   }

   /**
    * Puts an object's image and type into its cell's base layer, or into the overlay when the base
    * is taken, and records the chosen layer in tileLayer and tileShift. The image code is added to
    * codes if new, along with the next code when addNext is set. The layer stores slot + 1, so 0
    * still means empty. The cell heights are then raised to the object's corners, or to its level
    * when flat.
    */
   private int registerTile(int objectIndex, int count, short[] codes, byte addNext, byte flat) {
      short id = readObjectId(objectIndex);
      int cell = (objectData[objectIndex * 3 + 1] / 8 * 16 + objectData[objectIndex * 3 + 1] % 8) * 2;
      tileLayer = 1;
      tileShift = 8;
      if (tileData[cell * 5 + tileLayer] != 0) {
         tileLayer = 2;
         tileShift = 0;
      }

      if (tileDefs[id * 4 + 1] != 127) {
         int found = 0;

         int slot;
         for(slot = 0; slot < count && codes[slot] != 65535; ++slot) {
            if (codes[slot] == tileDefs[id * 4 + 1]) {
               found = 1;
               break;
            }
         }

         if (found == 0) {
            codes[slot] = tileDefs[id * 4 + 1];
            ++count;
            if (addNext != 0) {
               codes[count] = (short)(codes[slot] + 1);
               ++count;
            }
         }

         short value = (short)(slot + 1);
         tileData[cell * 5 + tileLayer] = value;
         tileData[(cell + 1) * 5 + tileLayer] = value;
         tileData[(cell + 16) * 5 + tileLayer] = value;
         tileData[(cell + 1 + 16) * 5 + tileLayer] = value;
      }

      short typeBits = (short)(tileDefs[id * 4] << 8);
      tileData[cell * 5 + tileLayer] |= typeBits;
      tileData[(cell + 1) * 5 + tileLayer] |= typeBits;
      tileData[(cell + 16) * 5 + tileLayer] |= typeBits;
      tileData[(cell + 1 + 16) * 5 + tileLayer] |= typeBits;
      short level = (short)(objectData[objectIndex * 3 + 2] >> 4 & 15);
      // The object's level goes into its layer's byte of slot 3, high for the base and low for the
      // overlay.
      tileData[cell * 5 + 3] |= (short)(level << tileShift);
      tileData[(cell + 1) * 5 + 3] |= (short)(level << tileShift);
      tileData[(cell + 16) * 5 + 3] |= (short)(level << tileShift);
      tileData[(cell + 1 + 16) * 5 + 3] |= (short)(level << tileShift);
      short height0 = (short)(((tileDefs[id * 4 + 2] >> 4 & 15) + level) * 896);
      short height1 = (short)(((tileDefs[id * 4 + 2] & 15) + level) * 896);
      short height2 = (short)(((tileDefs[id * 4 + 3] >> 4 & 15) + level) * 896);
      short height3 = (short)(((tileDefs[id * 4 + 3] & 15) + level) * 896);
      // Flat objects raise all four cells to their level. For example, level 2 gives 1792 in each.
      // Heights are only ever raised, so the taller of several objects wins.
      if (flat == 1) {
         height0 = (short)(level * 896);
         height1 = (short)(level * 896);
         height2 = (short)(level * 896);
         height3 = (short)(level * 896);
      }

      if (tileData[cell * 5] < height0) {
         tileData[cell * 5] = height0;
      }

      if (tileData[(cell + 1) * 5] < height1) {
         tileData[(cell + 1) * 5] = height1;
      }

      if (tileData[(cell + 16) * 5] < height2) {
         tileData[(cell + 16) * 5] = height2;
      }

      if (tileData[(cell + 1 + 16) * 5] < height3) {
         tileData[(cell + 1 + 16) * 5] = height3;
      }

      return count;
   }

   /**
    * Writes state 12 into the parameter byte of the layer that registerTile just chose.
    * processTile starts the countdown from that state.
    */
   private void markTileFlag(int objectIndex) {
      readObjectId(objectIndex);
      int cell = (objectData[objectIndex * 3 + 1] / 8 * 16 + objectData[objectIndex * 3 + 1] % 8) * 2;
      int doorState = 12;
      tileData[cell * 5 + 4] |= (short)(doorState << tileShift);
      tileData[(cell + 1) * 5 + 4] |= (short)(doorState << tileShift);
      tileData[(cell + 16) * 5 + 4] |= (short)(doorState << tileShift);
      tileData[(cell + 1 + 16) * 5 + 4] |= (short)(doorState << tileShift);
   }

   /**
    * Stores the third definition byte minus 1 as the parameter of the layer that registerTile just
    * chose.
    */
   private void setTileLevel(int objectIndex) {
      short id = readObjectId(objectIndex);
      int cell = (objectData[objectIndex * 3 + 1] / 8 * 16 + objectData[objectIndex * 3 + 1] % 8) * 2;
      int value = tileDefs[id * 4 + 2] - 1;
      tileData[cell * 5 + 4] |= (short)(value << tileShift);
      tileData[(cell + 1) * 5 + 4] |= (short)(value << tileShift);
      tileData[(cell + 16) * 5 + 4] |= (short)(value << tileShift);
      tileData[(cell + 1 + 16) * 5 + 4] |= (short)(value << tileShift);
   }

   /**
    * The right soft key returns to the main menu. Up and down turn pages within 0 to 6 and reset
    * tickCounter so that drawIntro redraws.
    */
   private void handleIntroInput() {
      if (this.keyCode == -7) {
         this.nextScreen = 1;
         this.pendingMenu = 0;
         this.keyCode = 0;
      } else if (this.keyCode == KEY_NUM2 && this.introPage != 0) {
         --this.introPage;
         this.keyCode = 0;
         tickCounter = 0;
      } else if (this.keyCode == KEY_NUM8 && this.introPage < 6) {
         ++this.introPage;
         this.keyCode = 0;
         tickCounter = 0;
      }

   }

   // Sets up a door or exit: target room and position, or a link into the flag entries for lockable doors.
   private void loadTileEntry(int objectIndex) {
      short id = readObjectId(objectIndex);
      short type = tileDefs[id * 4];
      short room = tileDefs[id * 4 + 1];
      byte pos = (byte)(tileDefs[id * 4 + 2] & 127);
      // The direct link packs room and position as room << 8 | pos. When a flagEntries record
      // matches, the link becomes -(i + 1), which sets bit 15, and door and exit code then read
      // the room, position and lock bit from that record.
      short link = (short)(room << 8 | pos);

      for(int i = 0; i < 20 && flagEntries[i * 3] != 127; ++i) {
         if (flagEntries[i * 3] == type && flagEntries[i * 3 + 1] == room && (flagEntries[i * 3 + 2] & 127) == pos) {
            link = (short)(-(i + 1));
            break;
         }
      }

      int cell = (objectData[objectIndex * 3 + 1] / 8 * 16 + objectData[objectIndex * 3 + 1] % 8) * 2;
      short height = (short)((objectData[objectIndex * 3 + 2] >> 4 & 15) * 896);
      // The door number comes from DOOR_IDS_Y instead of DOOR_IDS_X when bit 0 of the fourth
      // definition byte is set.
      byte door = DOOR_IDS_X[objectData[objectIndex * 3 + 1]];
      if ((tileDefs[id * 4 + 3] & 1) != 0) {
         door = DOOR_IDS_Y[objectData[objectIndex * 3 + 1]];
      }

      // Bits 7, 6, 5 and 4 of the fourth definition byte select which of the four cells, top-left,
      // top-right, bottom-left and bottom-right, become door cells. The rest become impassable
      // type-2 cells. For example, 0xC0 makes the top two cells the door.
      if ((tileDefs[id * 4 + 3] & 128) != 0) {
         tileData[cell * 5] = height;
         tileData[cell * 5 + 1] = (short)(type << 8);
         tileData[cell * 5 + 3] = door;
         tileData[cell * 5 + 4] = link;
      } else {
         tileData[cell * 5] = 32767;
         tileData[cell * 5 + 1] = 512;
      }

      if ((tileDefs[id * 4 + 3] & 64) != 0) {
         tileData[(cell + 1) * 5] = height;
         tileData[(cell + 1) * 5 + 1] = (short)(type << 8);
         tileData[(cell + 1) * 5 + 3] = door;
         tileData[(cell + 1) * 5 + 4] = link;
      } else {
         tileData[(cell + 1) * 5] = 32767;
         tileData[(cell + 1) * 5 + 1] = 512;
      }

      if ((tileDefs[id * 4 + 3] & 32) != 0) {
         tileData[(cell + 16) * 5] = height;
         tileData[(cell + 16) * 5 + 1] = (short)(type << 8);
         tileData[(cell + 16) * 5 + 3] = door;
         tileData[(cell + 16) * 5 + 4] = link;
      } else {
         tileData[(cell + 16) * 5] = 32767;
         tileData[(cell + 16) * 5 + 1] = 512;
      }

      if ((tileDefs[id * 4 + 3] & 16) != 0) {
         tileData[(cell + 1 + 16) * 5] = height;
         tileData[(cell + 1 + 16) * 5 + 1] = (short)(type << 8);
         tileData[(cell + 1 + 16) * 5 + 3] = door;
         tileData[(cell + 1 + 16) * 5 + 4] = link;
      } else {
         tileData[(cell + 1 + 16) * 5] = 32767;
         tileData[(cell + 1 + 16) * 5 + 1] = 512;
      }

   }

   /**
    * The actor's kind comes from the object's image byte.
    */
   private void activateTrigger(int objectIndex) {
      short id = readObjectId(objectIndex);
      this.spawnActor(tileDefs[id * 4 + 1], (short)objectIndex);
   }

   /**
    * Runs one play frame. During the ending it only reloads, rebuilds the view and the draw list,
    * and advances winTimer through its phases. Otherwise it steps through the level change, input,
    * blink, tiles, actors, animation, items, player, blocks and sorting. The order matters,
    * because checkLevelChange empties the draw list and latches switches before anything adds to
    * them, and buildDrawList sorts what the earlier steps added.
    */
   private void updateGameplay() {
      if (this.screenState == 4) {
         if (winTimer != 0) {
            // At winTimer 1 the player is sent to entry 12 of room 32, and at 3 the win sound
            // starts.
            if (winTimer == 1) {
               targetLevel = 32;
               targetPos = 12;
               redrawFlag = 1;
            } else if (winTimer == 3) {
               playSound(winPlayer, winSound);
            }

            this.checkLevelChange();
            this.addTileSprites();
            this.updateView();
            this.buildDrawList();
            ++winTimer;
            flashFlag = 0;
            // From 21 to 39 the flash overlay is on, and flickerPhase cycles 0, 1, 2 every other
            // tick.
            if (winTimer > 20 && winTimer < 40) {
               flashFlag = 1;
               if (tickCounter % 2 == 0) {
                  ++flickerPhase;
               }

               if (flickerPhase == 3) {
                  flickerPhase = 0;
               }
            } else {
               // From 45 to 54, each frame shows the next costume, filling the inventory from
               // ENDING_ITEMS. At 55 a banner appears, and after 65 the ending screen follows.
               if (winTimer >= 45 && winTimer < 55) {
                  costumeIndex = (byte)(winTimer - 45);

                  for(int i = 0; i < 6; ++i) {
                     inventory[i] = ENDING_ITEMS[ENDING_ORDER[costumeIndex]][i];
                  }

                  return;
               }

               if (winTimer == 55) {
                  messageId = 17;
               } else if (winTimer > 65) {
                  winTimer = 0;
                  this.nextScreen = 7;
               }
            }
         } else {
            // Once the last life is lost and the death animation has requested a reload, the game
            // restarts from the last save instead.
            if (lives <= 0 && levelId == 32767) {
               this.restartLevel();
               return;
            }

            this.checkLevelChange();
            this.handleGameInput();
            this.updateBlink();
            this.addTileSprites();
            this.updateActors();
            this.advanceAnimation();
            this.addItemSprites();
            this.updateView();
            this.updateBlocks();
            this.buildDrawList();
         }
      }

   }

   /**
    * Adds a draw entry for one layer of a tile at its centre. Empty layers, doors (1) and walls
    * (2) are not drawn. Some types also update heights or state here every frame. Changing an
    * entry's frame sets lastDrawCount to -1, because buildDrawList's cached copy would otherwise
    * keep the old frame.
    */
   private void addTileSprite(int cell, int row, int col, int layer) {
      int shift = 8 - layer * 8;
      short value = tileData[cell * 5 + 1 + layer];
      int tile = row * 8 + col;
      byte type = (byte)(value >> 8 & 255);
      if (value != 0 && type != 1 && type != 2) {
         short frame = (short)((short)(value & 255) - 1);
         short height = (short)((tileData[cell * 5 + 3] >> shift & 255) * 896);
         // A switch tile shows its next image while its switch is on.
         if (type == 10) {
            if (switchStates[tileData[cell * 5 + 4] >> shift & 255] != 0) {
               ++frame;
            }
         } else if (type == 19 && winTimer > 1) {
            int sink = winTimer;
            if (sink > 15) {
               sink = 15;
            }

            height -= sink << 8;
            lastDrawCount = -1;
         } else if (type == 18) {
            if (winTimer != 0) {
               ++frame;
               lastDrawCount = -1;
            }
         } else if (type == 11) {
            // A type-11 tile rises only while its switch is in the required state; room 52 always
            // uses switch 0, state 1. While it is off, its cells drop to the floor and it is not
            // drawn. While it is on, its cells are raised to its level plus any blocks stacked on
            // it.
            int index = tileData[cell * 5 + 4] >> shift & 15;
            int state = tileData[cell * 5 + 4] >> shift >> 4;
            if (levelId == 52) {
               index = 0;
               state = 1;
            }

            short top = height;
            if (switchStates[index] != state) {
               short floor = (short)getTileFloor(tile);
               setQuadHeight(cell, floor);
               this.resetBlockHeight(cell, tile, floor);
               return;
            }

            this.resetBlockHeight(cell, tile, height);

            for(int i = 0; i < blockSlotCount; ++i) {
               if (blocks[i].alive != 0 && (tile == blocks[i].tileIndex && blocks[i].blocked == 0 && blocks[i].depth <= height)) {
                  top += blocks[i].size * 896;
               }
            }

            setQuadHeight(cell, top);
         } else if (type == 12) {
            // A crumbling tile counts down once per frame after processTile has started it at 11.
            // At 3 and 2 it shows its next image, at 1 it is hidden, and at 0 both layer entries
            // are cleared and its cells drop to the floor.
            int doorState = tileData[cell * 5 + 4] >> shift;
            if (doorState < 12) {
               --doorState;
               tileData[cell * 5 + 4] = (short)(doorState << shift);
               if (doorState == 0) {
                  tileData[cell * 5 + 1 + layer] = 0;
                  tileData[(cell + 1) * 5 + 1 + layer] = 0;
                  tileData[(cell + 16) * 5 + 1 + layer] = 0;
                  tileData[(cell + 1 + 16) * 5 + 1 + layer] = 0;
                  short floor = (short)getTileFloor(tile);
                  setQuadHeight(cell, floor);
                  this.resetBlockHeight(cell, tile, floor);
                  return;
               }

               if (doorState < 2) {
                  return;
               }

               if (doorState < 4) {
                  ++frame;
                  lastDrawCount = -1;
               }
            }
         }

         int x = col * 1792 + 896;
         int y = row * 1792 + 896;
         drawList[drawCount * 6] = 1;
         drawList[drawCount * 6 + 1] = x - y >> 7;
         drawList[drawCount * 6 + 2] = x + y >> 8;
         drawList[drawCount * 6 + 3] = height >> 8;
         drawList[drawCount * 6 + 4] = frame;
         drawList[drawCount * 6 + 5] = tile;
         ++drawCount;
      }
   }

   /**
    * Applies the pending key in play. Directions start walking, fire jumps, and KEY_NUM0 interacts
    * with what is ahead or underfoot. During a jump input waits, and during a death the key is
    * discarded. With no key held, the player returns to idle.
    */
   private void handleGameInput() {
      if (gameMode == 5) {
         return;
      }

      if (gameMode != 8 && gameMode != 9) {
         byte previous = direction;
         if (this.keyCode == KEY_NUM4) {
            direction = 1;
            this.startWalk(previous);
         } else if (this.keyCode == KEY_NUM6) {
            direction = 2;
            this.startWalk(previous);
         } else if (this.keyCode == KEY_NUM2) {
            direction = 3;
            this.startWalk(previous);
         } else if (this.keyCode == KEY_NUM8) {
            direction = 4;
            this.startWalk(previous);
         } else if (this.keyCode == KEY_NUM5) {
            // A jump needs the player grounded and on top of the tile. Holding a type 15 item
            // refuses the jump with a message.
            if (gameMode != 5 && moveMode == 1 && onTileFlag != 0) {
               if (heldItems[0] != 32767 && objects[heldItems[0]].type == 15) {
                  messageId = 5;
                  playSound(errorPlayer, errorSound);
               } else {
                  jumpTimer = 14;
                  moveMode = 0;
                  gameMode = 5;
                  this.setAnimState((byte)127);
               }
            }

            this.keyCode = 0;
         } else if (this.keyCode == KEY_NUM0) {
            // aheadCell and aheadTile point one cell and one tile ahead in the facing direction.
            // across is the cell step sideways, used to check both neighbours.
            int aheadCell = 1;
            int aheadTile = 1;
            int across = 16;
            if (direction == 4) {
               aheadCell = 16;
               aheadTile = 8;
               across = 1;
            } else if (direction == 1) {
               aheadCell = -1;
               aheadTile = -1;
            } else if (direction == 3) {
               aheadCell = -16;
               aheadTile = -8;
               across = 1;
            }

            byte hereType = getTileType(playerZ, playerIndex, 0);
            byte sideType = getTileType(playerZ, playerIndex + across, 0);
            byte otherSideType = getTileType(playerZ, playerIndex - across, 0);
            // Acting on or beside a type 18 tile starts the ending.
            if ((hereType == 18 || sideType == 18 || otherSideType == 18) && winTimer == 0) {
               winTimer = 1;
               messageId = 16;
               playSound(actionPlayer, actionSound);
               return;
            }

            byte aheadType = getTileType(playerZ, playerIndex + aheadCell, 0);
            byte heldType = -1;
            if (heldItems[0] != 32767) {
               heldType = objects[heldItems[0]].type;
            }

            if (aheadType == 1) {
               short room = (short)(tileData[(playerIndex + aheadCell) * 5 + 4] >> 8 & 255);
               short pos = (short)(tileData[(playerIndex + aheadCell) * 5 + 4] & 127);
               byte locked = (byte)(tileData[(playerIndex + aheadCell) * 5 + 4] & 128);
               short entry = (short)(-(tileData[(playerIndex + aheadCell) * 5 + 4] + 1));
               if ((tileData[(playerIndex + aheadCell) * 5 + 4] & 0x8000) != 0) {
                  room = flagEntries[entry * 3 + 1];
                  pos = (short)(flagEntries[entry * 3 + 2] & 127);
                  locked = (byte)(flagEntries[entry * 3 + 2] >> 7 & 1);
               }

               // A type 8 item unlocks a locked door when its param1 and param2 match the door's
               // room and position. The key is consumed, the door graphics are refreshed, the
               // matching entry for the other side of the door (this room, door number - 1) is
               // unlocked too, and progress is saved at the far side.
               if (heldType == 8) {
                  if (locked != 0) {
                     if (objects[heldItems[0]].param1 == room && objects[heldItems[0]].param2 == pos) {
                        flagEntries[entry * 3 + 2] &= 127;
                        this.updateTileCounts();
                        heldItems[0] = 32767;
                        redrawNeeded = 1;
                        byte door = DOOR_IDS_X[playerTile + aheadTile];
                        if (direction == 3 || direction == 4) {
                           door = DOOR_IDS_Y[playerTile + aheadTile];
                        }

                        // unlock the matching door on the other side
                        for(int i = 0; i < 20; ++i) {
                           if (flagEntries[i * 3] != 127 && flagEntries[i * 3 + 1] == levelId && (flagEntries[i * 3 + 2] & 127) == door - 1) {
                              flagEntries[i * 3 + 2] &= 127;
                              break;
                           }
                        }

                        messageId = 15;
                        this.saveHeldItems();
                        this.saveProgress(room, pos);
                        playSound(actionPlayer, actionSound);
                     } else {
                        messageId = 12;
                        playSound(errorPlayer, errorSound);
                     }
                  }
               } else if (locked != 0) {
                  messageId = 11;
                  playSound(errorPlayer, errorSound);
               }
            } else if (heldType == 15) {
               byte currentType = getTileType(playerZ, playerIndex, 0);
               if (aheadType != 10) {
                  aheadCell = 0;
               }

               if (aheadType == 10 || currentType == 10) {
                  objects[heldItems[0]].place((short)(playerIndex + aheadCell), (short)playerZ, levelId);

                  int slot;
                  for(slot = 0; slot < activeItemCount; ++slot) {
                     if (activeItems[slot] == 32767) {
                        activeItems[slot] = heldItems[0];
                        break;
                     }
                  }

                  if (slot == activeItemCount) {
                     activeItems[slot] = heldItems[0];
                     ++activeItemCount;
                  }

                  heldItems[0] = 32767;
                  redrawNeeded = 1;
                  blockedTile = playerTile;
                  playSound(actionPlayer, actionSound);
               }
            } else if (heldType == 16) {
               for(int i = 0; i < activeItemCount; ++i) {
                  if (activeItems[i] != 32767) {
                     if (playerTile == objects[activeItems[i]].tileIndex && objects[activeItems[i]].startDepth - playerZ <= 1792) {
                        if (objects[activeItems[i]].type == 17) {
                           playerX = prevTile % 8 * 1792 + 896;
                           playerY = prevTile / 8 * 1792 + 896;
                           playerZ = getTileFloor(prevTile);
                           objects[activeItems[i]].restore();
                           if (getTileType(objects[activeItems[i]].startDepth, objects[activeItems[i]].cellIndex, 0) == 3) {
                              heldItems[0] = 32767;
                              redrawNeeded = 1;
                              messageId = 15;
                              this.saveHeldItems();
                              this.saveProgress(targetLevel, targetPos);
                              playSound(actionPlayer, actionSound);
                           }

                           activeItems[i] = 32767;
                           break;
                        }
                     } else if (playerTile + aheadTile == objects[activeItems[i]].tileIndex && objects[activeItems[i]].startDepth - playerZ <= 1792 && objects[activeItems[i]].type == 17) {
                        objects[activeItems[i]].restore();
                        if (getTileType(objects[activeItems[i]].startDepth, objects[activeItems[i]].cellIndex, 0) == 3) {
                           heldItems[0] = 32767;
                           redrawNeeded = 1;
                           messageId = 15;
                           this.saveHeldItems();
                           this.saveProgress(targetLevel, targetPos);
                           playSound(actionPlayer, actionSound);
                        }

                        activeItems[i] = 32767;
                        break;
                     }
                  }
               }
            }

            if (heldItems[0] == 32767) {
               for(int i = 0; i < activeItemCount; ++i) {
                  if (activeItems[i] != 32767 && ((playerTile + aheadTile == objects[activeItems[i]].tileIndex || playerTile == objects[activeItems[i]].tileIndex) && objects[activeItems[i]].startDepth - playerZ <= 1792 && objects[activeItems[i]].type == 17)) {
                     messageId = 13;
                     playSound(errorPlayer, errorSound);
                  }
               }
            }

            // In room 32, the slot-1 item is placed into inventory slot param1. When all six slots
            // are then full, message 6 is shown and hand slot 0 is given object 0 with its
            // parameters set. Either way progress is saved.
            if (heldItems[1] != 32767 && levelId == 32) {
               inventory[objects[heldItems[1]].param1] = objects[heldItems[1]].flags;
               heldItems[1] = 32767;
               messageId = 6;

               for(int i = 0; i < 6; ++i) {
                  if (inventory[i] == 127) {
                     messageId = 15;
                     break;
                  }
               }

               if (messageId == 6) {
                  heldItems[0] = 0;
                  objects[heldItems[0]].param1 = 58;
                  objects[heldItems[0]].param2 = 28;
               }

               redrawNeeded = 1;
               uiFlags = 14;
               this.saveHeldItems();
               this.saveProgress(targetLevel, targetPos);
               playSound(actionPlayer, actionSound);
            }

            this.keyCode = 0;
         } else if (this.keyCode == 0 && gameMode != 7 && gameMode != 5) {
            gameMode = 7;
            this.setAnimState((byte)127);
         }

         return;
      }

      this.keyCode = 0;
   }

   /**
    * Left and right move the selection with wrap-around. Landing back on the default item rebuilds
    * the strip. Select, or either soft key, activates the item. In the main menu: intro, play,
    * options, exit, or a new game that resets and saves the start. In the options: toggle sound,
    * cycle to the next language that has a text file, or save settings and return.
    */
   private void handleMenuInput() {
      if (this.keyCode != -6 && this.keyCode != -7 && this.keyCode != -5) {
         if (this.keyCode == KEY_NUM4) {
            --this.menuSelection;
            if (this.menuSelection < 0) {
               this.menuSelection = (byte)(MENU_ITEM_COUNTS[this.menuId] - 1);
            }

            this.textX += this.textWidths[this.menuSelection];
            if (MENU_DEFAULTS[this.menuId] == this.menuSelection) {
               this.buildMenu((byte)127);
            }

            this.keyCode = 0;
         } else if (this.keyCode == KEY_NUM6) {
            this.textX -= this.textWidths[this.menuSelection];
            ++this.menuSelection;
            if (this.menuSelection > MENU_ITEM_COUNTS[this.menuId] - 1) {
               this.menuSelection = 0;
            }

            if (MENU_DEFAULTS[this.menuId] == this.menuSelection) {
               this.buildMenu((byte)127);
            }

            this.keyCode = 0;
         }
      } else {
         if (this.menuId == 0) {
            if (this.menuSelection == 0) {
               this.nextScreen = 9;
            } else if (this.menuSelection == 1) {
               this.nextScreen = 127;
            } else if (this.menuSelection == 2) {
               this.nextScreen = 1;
               this.pendingMenu = 1;
            } else if (this.menuSelection == 3) {
               MainClass.exitGame();
            } else if (this.menuSelection == 4) {
               this.resetState();
               this.loadFrameImages();
               this.saveProgress(targetLevel, targetPos);
               this.nextScreen = 127;
            }
         } else if (this.menuId == 1) {
            if (this.menuSelection == 0) {
               MainClass.instance.soundOn = (byte)(~MainClass.instance.soundOn & 1);
               this.buildMenu((byte)127);
            } else if (this.menuSelection == 1) {
               do {
                  ++languageIndex;
                  languageIndex %= 6;
               } while(this.textLoaded[languageIndex] != 1);

               this.loadTextResource();
               this.buildMenu((byte)127);
            } else {
               MainClass.instance.saveGame((byte)0);
               this.nextScreen = 1;
               this.pendingMenu = 0;
            }
         }

         this.keyCode = 0;
      }

   }

   /**
    * Registers a pushable block: its image code is added to codes if new, a block is spawned with
    * its cell, image slot, type, level and size (high nibble of the third definition byte), and
    * the cell heights are raised to its corners as in registerTile.
    */
   private int registerBlock(int objectIndex, int count, short[] codes) {
      short id = readObjectId(objectIndex);
      int cell = (objectData[objectIndex * 3 + 1] / 8 * 16 + objectData[objectIndex * 3 + 1] % 8) * 2;
      int found = 0;

      int slot;
      for(slot = 0; slot < count && codes[slot] != 65535; ++slot) {
         if (codes[slot] == tileDefs[id * 4 + 1]) {
            found = 1;
            break;
         }
      }

      if (found == 0) {
         codes[slot] = tileDefs[id * 4 + 1];
         ++count;
      }

      short level = (short)(objectData[objectIndex * 3 + 2] >> 4 & 15);
      this.spawnBlock((short)cell, (short)slot, tileDefs[id * 4], level, (short)(tileDefs[id * 4 + 2] >> 4 & 15));
      short height0 = (short)(((tileDefs[id * 4 + 2] >> 4 & 15) + level) * 896);
      short height1 = (short)(((tileDefs[id * 4 + 2] & 15) + level) * 896);
      short height2 = (short)(((tileDefs[id * 4 + 3] >> 4 & 15) + level) * 896);
      short height3 = (short)(((tileDefs[id * 4 + 3] & 15) + level) * 896);
      if (tileData[cell * 5] < height0) {
         tileData[cell * 5] = height0;
      }

      if (tileData[(cell + 1) * 5] < height1) {
         tileData[(cell + 1) * 5] = height1;
      }

      if (tileData[(cell + 16) * 5] < height2) {
         tileData[(cell + 16) * 5] = height2;
      }

      if (tileData[(cell + 1 + 16) * 5] < height3) {
         tileData[(cell + 1 + 16) * 5] = height3;
      }

      return count;
   }

   /**
    * Fire or a soft key opens the pause menu. While it is open, up and down move the cursor,
    * clamped to 0 to 2. Choosing 0 resumes, 1 retries the room with the hands restored, and 2
    * quits to the main menu.
    */
   private void handlePauseInput() {
      if (this.keyCode != -6 && this.keyCode != -7 && this.keyCode != -5) {
         if (this.keyCode == KEY_NUM2 && paused != 0) {
            --menuCursor;
            this.keyCode = 0;
         } else if (this.keyCode == KEY_NUM8 && paused != 0) {
            ++menuCursor;
            this.keyCode = 0;
         }
      } else {
         if (paused == 0) {
            paused = -1;
            menuCursor = 0;
         } else {
            if (menuCursor == 1) {
               this.restoreHeldItems();
               redrawFlag = 1;
               levelId = 32767;
            } else if (menuCursor == 2) {
               this.nextScreen = 1;
               this.pendingMenu = 0;
            }

            paused = 0;
         }

         this.keyCode = 0;
      }

      if (menuCursor < 0) {
         menuCursor = 0;
      }

      if (menuCursor > 2) {
         menuCursor = 2;
      }

   }

   /**
    * A pending screen change takes a whole frame by itself. While unpaused, tickCounter counts up.
    * An overflow to 0 jumps to 5000, so that the small values screens use for one-time drawing
    * never come back. The backlight is refreshed every 20 ticks.
    */
   private synchronized void updateFrame() {
      if (this.nextScreen != 0) {
         this.setScreen(this.nextScreen);
         this.nextScreen = 0;
         return;
      }

      if (paused == 0) {
         ++tickCounter;
         if (tickCounter == 0) {
            tickCounter = 5000;
         }
      }

      if (tickCounter % 20 == 0) {
         DeviceControl.setLights(0, 100);
      }

      if (this.screenState == 6) {
         if (tickCounter == 5) {
            playSound(titlePlayer, titleSound);
         }

         // The splash plays its sound at tick 5 and advances by itself after 100 ticks.
         if (tickCounter > 100) {
            this.nextScreen = 127;
         }
      } else if (this.screenState == 2) {
         if (tickCounter == 1) {
            playSound(loadPlayer, loadSound);
         }

         if (this.loadStage != 0) {
            this.loadResources();
         } else {
            this.nextScreen = 127;
         }
      } else if (this.screenState == 1) {
         this.handleMenuInput();
      } else if (this.screenState == 9) {
         this.handleIntroInput();
      } else if (this.screenState == 4) {
         this.handlePauseInput();
         if (paused == 0) {
            // While a banner is shown, gameplay is frozen. The banner slides up 4 pixels per frame
            // from the bottom and settles at screenHeight - 24, because each step below that is
            // undone. It stays for delayFrames ticks: 8 in general, 14 for message 14 and 18 for
            // message 17.
            if (messageId == 127) {
               this.updateGameplay();
            } else {
               if (messageStart == -1) {
                  messageStart = tickCounter;
                  bannerY = (short)screenHeight;
                  delayFrames = 8;
                  if (messageId == 14) {
                     delayFrames = 14;
                  } else if (messageId == 17) {
                     delayFrames = 18;
                  }
               }

               if (tickCounter - messageStart > delayFrames) {
                  messageId = 127;
                  messageStart = -1;
                  redrawNeeded = 1;
               } else {
                  bannerY = (short)(bannerY - 4);
                  if (bannerY < screenHeight - 24) {
                     bannerY = (short)(bannerY + 4);
                  }
               }
            }
         }
      }

   }

   /**
    * Sets all four cells' parameter words to the third and fourth definition bytes, high byte
    * first.
    */
   private void setTileVariant(int objectIndex) {
      short id = readObjectId(objectIndex);
      short value = (short)(tileDefs[id * 4 + 2] << 8 | tileDefs[id * 4 + 3]);
      int cell = (objectData[objectIndex * 3 + 1] / 8 * 16 + objectData[objectIndex * 3 + 1] % 8) * 2;
      tileData[cell * 5 + 4] = value;
      tileData[(cell + 1) * 5 + 4] = value;
      tileData[(cell + 16) * 5 + 4] = value;
      tileData[(cell + 1 + 16) * 5 + 4] = value;
   }

   /**
    * Gives all four cells the object's type in the base layer, with no image, and makes them
    * impassable.
    */
   private void setTileType(int objectIndex) {
      short id = readObjectId(objectIndex);
      int cell = (objectData[objectIndex * 3 + 1] / 8 * 16 + objectData[objectIndex * 3 + 1] % 8) * 2;
      short typeBits = (short)(tileDefs[id * 4] << 8);
      tileData[cell * 5 + 1] = typeBits;
      tileData[(cell + 1) * 5 + 1] = typeBits;
      tileData[(cell + 16) * 5 + 1] = typeBits;
      tileData[(cell + 1 + 16) * 5 + 1] = typeBits;
      setQuadHeight(cell, (short)32767);
   }

   /**
    * The raw value is 0 to 99 divided by 101 / (max + 1), clamped to max. For example, max 1
    * divides by 50, giving 0 or 1, and max 20 divides by 4, giving up to 24, which is clamped to
    * 20.
    */
   public static int randomUpTo(int max) {
      int value = Math.abs(random.nextInt()) % 100 / (101 / (max + 1));
      if (value > max) {
         value = max;
      }

      return value;
   }

   /**
    * Busy-waits until 75 ms after the previous frame began, then updates and paints synchronously.
    * It then queues itself again with callSerially, so the loop runs on the display thread for as
    * long as MainClass.instance exists.
    */
   public void run() {
      do {
         this.frameTime = System.currentTimeMillis();
      } while(this.frameTime < this.startTime + 75L);

      this.startTime = this.frameTime;
      this.updateFrame();
      this.repaint();
      this.serviceRepaints();
      if (MainClass.instance != null) {
         Display.getDisplay(MainClass.instance).callSerially(this);
      }

   }

   /**
    * Takes the hand snapshot that restoreHeldItems returns to.
    */
   private void saveHeldItems() {
      for(int i = 0; i < 2; ++i) {
         prevHeldItems[i] = heldItems[i];
      }

   }

   /**
    * Copies all 40 objects (with depth stored in levels, 896 units each), the inventory, the flag
    * entries, the hands and the given room and position into MainClass.instance and writes them
    * out with saveGame. Reaching a save point also refills lives to 3.
    */
   private void saveProgress(int room, int pos) {
      for(int i = 0; i < 40; ++i) {
         MainClass.instance.savedObjects[i * 6] = objects[i].active;
         MainClass.instance.savedObjects[i * 6 + 1] = objects[i].cellIndex;
         MainClass.instance.savedObjects[i * 6 + 2] = objects[i].flags;
         MainClass.instance.savedObjects[i * 6 + 3] = objects[i].typeIndex;
         MainClass.instance.savedObjects[i * 6 + 4] = (short)(objects[i].startDepth / 896);
         MainClass.instance.savedObjects[i * 6 + 5] = objects[i].owner;
      }

      for(int i = 0; i < 6; ++i) {
         MainClass.instance.savedInventory[i] = inventory[i];
      }

      for(int i = 0; i < 60; ++i) {
         MainClass.instance.savedFlagEntries[i] = flagEntries[i];
      }

      for(int i = 0; i < 2; ++i) {
         MainClass.instance.savedHeldItems[i] = heldItems[i];
      }

      MainClass.instance.savedRoom = room;
      MainClass.instance.savedPosition = pos;
      MainClass.instance.progressSaved = 1;
      MainClass.instance.saveGame((byte)0);
      lives = 3;
   }

   /**
    * Draws nothing until updateFrame has set messageStart. The box is 20 pixels high, filled with
    * a translucent ARGB colour, and the text is centred 6 pixels below its top.
    */
   private void drawBanner(String text, Graphics g, int color, short width, short y) {
      if (messageStart == -1) {
         return;
      }

      int[] xs = new int[]{screenWidth / 2 - width / 2, screenWidth / 2 + width / 2, screenWidth / 2 + width / 2, screenWidth / 2 - width / 2};
      int[] ys = new int[]{y, y, y + 20, y + 20};
      directGraphics.fillPolygon(xs, 0, ys, 0, 4, -1258291201);
      g.setColor(color);
      g.setFont(this.uiFont);
      g.drawString(text, screenWidth / 2, y + 6, 17);
   }

   /**
    * Stops whichever was started last. With no Player and no Sound, the call on sfxSound throws,
    * and the catch clears both references.
    */
   private static void stopSound() {
      try {
         if (musicPlayer != null) {
            musicPlayer.stop();
            musicPlayer.deallocate();
         } else {
            sfxSound.stop();
         }
      } catch (Exception e) {
         musicPlayer = null;
         sfxSound = null;
      }

   }

   /**
    * Uses the same byte-to-glyph mapping as drawText, so measured widths match what drawText
    * draws.
    */
   private int measureText(String text) {
      byte[] bytes = text.getBytes();
      int length = text.length();
      int width = 0;

      for(int i = 0; i < length; ++i) {
         short code = bytes[i];
         short glyph;
         if (code < 0) {
            glyph = CHAR_MAP[code + 256 - 192];
         } else {
            glyph = (short)(code - 32);
         }

         width += CHAR_WIDTHS[glyph];
      }

      return width;
   }

   /**
    * Sets all four cells of a tile; cell must be the tile's top-left cell.
    */
   public static void setQuadHeight(int cell, short height) {
      tileData[cell * 5] = height;
      tileData[(cell + 1) * 5] = height;
      tileData[(cell + 16) * 5] = height;
      tileData[(cell + 1 + 16) * 5] = height;
   }

   /**
    * Looks for the first live, unblocked block on the tile. If the tile's top-left cell height
    * equals that block's depth, the block raises its cells and its four saved corner heights are
    * set to height. The search stops at the first such block whether or not the heights match.
    */
   private void resetBlockHeight(int cell, int tile, int height) {
      int i = 0;

      while(i < blockSlotCount) {
         if (blocks[i].alive == 0 || (tile != blocks[i].tileIndex || blocks[i].blocked != 0)) {
            ++i;
            continue;
         }

         if (tileData[cell * 5] == blocks[i].depth) {
            blocks[i].raiseCells(cell);
            blocks[i].savedTopLeft = (short)height;
            blocks[i].savedTopRight = (short)height;
            blocks[i].savedBottomLeft = (short)height;
            blocks[i].savedBottomRight = (short)height;
         }

         break;
      }

   }
}
