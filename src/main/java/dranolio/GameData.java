/*
 * The constant tables every class of the game reads: sprite sheet layouts (palette numbers into the
 * colour table of Ficheros_suma.bin, transparency, frame sizes as width,height pairs), animations,
 * door and entry positions of the 8x8-tile rooms, the ending, menus, instructions and the font.
 */
package dranolio;

public interface GameData
{
  /** topgam_total.bin: the two title pictures and the 32x32 splash tile. */
  public static final byte[] titlePalettes = {
      0
  };
  public static final boolean[] titleTransparency = {
      false
  };
  public static final short[] titleSizes = {
      128, 40, 48, 16, 32, 32
  };
  /** typo.bin: 116 glyphs of 8x8, 2-bit; drawText switches between palettes 3 and 4. */
  public static final byte[] textPalettes = {
      3
  };
  public static final boolean[] textTransparency = {
      true
  };
  public static final short[] textSizes = {
      8, 8
  };
  /** bloques_suelos.bin: 62 floor and object frames; 58 to 61 are the ending frames. */
  public static final byte[] FLOOR_PALETTES = {
      1
  };
  public static final boolean[] FLOOR_TRANSPARENCY = {
      true
  };
  public static final short[] FLOOR_SIZES = {
      28, 22, 28, 22, 28, 22, 28, 22, 28, 22, 28, 22, 28, 22, 28, 22,
      28, 22, 28, 22, 28, 22, 28, 22, 28, 22, 28, 22, 28, 22, 28, 22,
      28, 22, 28, 22, 28, 22, 28, 22, 28, 22, 28, 22, 28, 22, 28, 22,
      28, 22, 28, 22, 28, 22, 28, 22, 28, 22, 28, 22, 28, 22, 28, 22,
      28, 22, 28, 22, 28, 22, 28, 22, 28, 22, 28, 22, 28, 22, 28, 22,
      28, 22, 28, 22, 28, 22, 28, 22, 28, 22, 28, 22, 28, 22, 28, 22,
      28, 22, 28, 22, 28, 22, 28, 22, 28, 22, 28, 22, 28, 22, 28, 22,
      28, 22, 28, 22, 28, 22, 28, 22, 28, 22, 28, 22
  };
  /** How high above its ground point the top of each floor frame is drawn. */
  public static final byte[] FLOOR_Y_OFFSETS = {
      15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15,
      15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15,
      15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15,
      15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15
  };
  /** bloques_fondos.bin: 74 background tiles, 6 columns by 9 rows make a room. */
  public static final byte[] BACKGROUND_PALETTES = {
      2
  };
  public static final boolean[] BACKGROUND_TRANSPARENCY = {
      false
  };
  public static final short[] BG_TILE_SIZE = {
      28, 14
  };
  /** muerte.bin: 15 parts of the death animations. */
  public static final byte[] DEATH_PALETTES = {
      5
  };
  public static final boolean[] DEATH_TRANSPARENCY = {
      true
  };
  public static final short[] DEATH_SIZES = {
      8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8,
      8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8
  };
  /** prota.bin: 7 player frames. */
  public static final byte[] PLAYER_PALETTES = {
      6
  };
  public static final boolean[] PLAYER_TRANSPARENCY = {
      true
  };
  public static final short[] PLAYER_SIZES = {
      14, 24, 14, 24, 14, 24, 14, 24, 14, 24, 14, 24, 14, 24
  };
  /** varios.bin: 0 and 1 shadows, 2 to 5 the trap, 6 to 9 walkers, 10 to 15 fliers, 16 to 18 the ending flicker. */
  public static final byte[] MISC_PALETTES = {
      7
  };
  public static final boolean[] MISC_TRANSPARENCY = {
      true
  };
  public static final short[] MISC_SIZES = {
      12, 6, 12, 6, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12,
      12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12,
      12, 12, 12, 12, 12, 12
  };
  /** frankie_scr.bin (screen 0) and end_scr.bin (screen 1), read one 128x1 row at a time. */
  public static final byte[] SCREEN_PALETTES = {
      8, 9
  };
  public static final boolean[] SCREEN_TRANSPARENCY = {
      false
  };
  public static final short[] SCREEN_SIZES = {
      128, 1
  };
  /** Player frames of the animations 0/1 standing, 2/3 walking, 4/5 jumping (by facing) and 6 hit. */
  public static final byte[][] ANIM_FRAMES = {
      {0}, {1}, {2, 0}, {3, 1}, {4}, {5}, {6}
  };
  /** Frame count and hold flag (1 holds the last frame, 0 loops) of each animation. */
  public static final byte[] ANIM_INFO = {
      1, 1, 1, 1, 2, 0, 2, 0, 1, 1, 1, 1, 1, 1
  };
  /** The fall-apart death: one row per frame of (death sprite, dx, dy) triples. */
  public static final byte[][] DEATH_PARTS = {
      {0, -4, -12, 1, -4, -12},
      {1, -5, -11, 2, -3, -11},
      {2, -6, -10, 3, -2, -10},
      {3, -7, -9, 4, -1, -9},
      {4, -8, -8, 5, 0, -8},
      {5, -9, -7, 6, 1, -7},
      {6, -10, -6, 7, 2, -6},
      {7, -11, -5, 8, 3, -5},
      {8, -12, -4, 9, 4, -4},
      {9, -13, -3, 10, 5, -3},
      {10, -14, -2, 11, 6, -2},
      {11, -15, -1, 12, 7, -1}
  };
  /** The drowning steps: (death sprite, dx, dy). */
  public static final byte[] DROWN_PARTS = {
      12, -4, -6, 13, -4, -4, 14, -4, -2
  };
  /** Left sprite, left x, y, right sprite, right x. */
  public static final byte[] DROWN_DEBRIS = {
      13, -8, -6, 14, 0
  };
  /** A trap's misc sprite for each of its 6 steps. */
  public static final byte[] ACTOR_FRAMES = {
      2, 3, 4, 5, 4, 3
  };
  public static final byte[] ACTOR_Z_OFFSETS = {
      0, 2, 4, 6, 4, 2
  };
  /** 1 where background codes 16 and 17 show their second frame. */
  public static final byte[] BLINK_TABLE = {
      0, 1, 1, 0, 0, 0, 1, 1, 0
  };
  /** Period of each animated background tile (codes 23 and 65) of a layout, in order. */
  public static final byte[] TILE_ANIM_RATES = {
      6, 10
  };
  /** Background door codes and their open frames: 12 door tops (the bottom below opens too), 2 bottoms. */
  public static final byte[] TILE_ALTERNATES = {
      30, 44, (byte)158, (byte)172, 31, 45, (byte)159, (byte)173,
      32, 46, (byte)160, (byte)174, 33, 47, (byte)161, (byte)175,
      34, 48, (byte)162, (byte)176, 35, 49, (byte)163, (byte)177,
      36, 50, (byte)164, (byte)178
  };
  /** Door number of each ring tile in an x wall (columns 0 and 7); 0 elsewhere. */
  public static final byte[] DOOR_IDS_X = {
      0, 0, 0, 0, 0, 0, 0, 0,
      1, 0, 0, 0, 0, 0, 0, 19,
      2, 0, 0, 0, 0, 0, 0, 20,
      3, 0, 0, 0, 0, 0, 0, 21,
      4, 0, 0, 0, 0, 0, 0, 22,
      5, 0, 0, 0, 0, 0, 0, 23,
      6, 0, 0, 0, 0, 0, 0, 24,
      0, 0, 0, 0, 0, 0, 0, 0
  };
  /** Door number of each ring tile in a y wall (rows 0 and 7); 0 elsewhere. */
  public static final byte[] DOOR_IDS_Y = {
      0, 10, 11, 12, 13, 14, 15, 0,
      0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0,
      0, 26, 27, 28, 29, 30, 31, 0
  };
  /** Background cell (6 wide) of each door at level 0, by door number - 1. */
  public static final byte[] DOOR_CELLS = {
      8, 14, 13, 19, 18, 24, 0, 0, 0,
      9, 16, 16, 23, 23, 29, 0, 0, 0,
      41, 41, 47, 46, 52, 51, 0, 36, 36,
      43, 43, 50, 50
  };
  /** Cell (16 wide) where a player arriving at an entry stands: in front of door number entry + 1. */
  public static final short[] ENTRY_POSITIONS = {
      34, 66, 98, 130, 162, 194, 0, 0, 0,
      34, 36, 38, 40, 42, 44, 0, 0, 0,
      45, 77, 109, 141, 173, 205, 0, 210, 212,
      214, 216, 218, 220
  };
  /** Which ENDING_ITEMS and ENDING_POSITIONS row each of the ten outfits of the ending shows. */
  public static final byte[] ENDING_ORDER = {
      0, 1, 2, 3, 1, 2, 3, 1, 2, 3
  };
  /** frameImages index of each of the six pieces, per outfit; row 0 holds the pieces themselves. */
  public static final byte[][] ENDING_ITEMS = {
      {1, 2, 5, 6, 7, 9},
      {10, 11, 12, 13, 10, 11},
      {11, 12, 13, 10, 11, 12},
      {12, 13, 10, 11, 12, 13}
  };
  /** Screen x,y of each of the six pieces on the figure in room 32, per outfit. */
  public static final short[][] ENDING_POSITIONS = {
      {-14, 4, -14, 20, -28, 20, 0, 20, -20, 36, -8, 36},
      {-14, 4, -14, 20, -28, 20, 0, 20, -20, 36, -8, 36},
      {-14, 4, -14, 20, -28, 20, 0, 20, -20, 36, -8, 36},
      {-14, 4, -14, 20, -28, 20, 0, 20, -20, 36, -8, 36}
  };
  /** Menu 0: instructions, play, options, exit, new game; menu 1: sound, language, back. */
  public static final byte[] MENU_ITEM_COUNTS = {
      5, 3
  };
  /** The entry each menu opens on. */
  public static final byte[] MENU_DEFAULTS = {
      1, 0
  };
  /** Lines of each instruction page, the title first. */
  public static final byte[] INTRO_LINE_COUNTS = {
      6, 6, 6, 6, 4, 4, 4
  };
  /** Floor frame shown on instruction pages 4 to 6. */
  public static final byte[] INTRO_IMAGES = {
      13, 20, 21
  };
  /** Advance of each glyph; glyph = byte - 32. */
  public static final byte[] CHAR_WIDTHS = {
      6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6,
      6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6,
      6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6,
      6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6,
      6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6,
      6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6,
      6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6,
      6, 6, 6, 6
  };
  /** Glyph of each byte from 192 to 255: the unaccented letter, else '?'. */
  public static final byte[] CHAR_MAP = {
      33, 33, 33, 33, 33, 33, 31, 35, 37, 37, 37, 37, 41, 41, 41, 41,
      31, 46, 47, 47, 47, 47, 47, 31, 31, 53, 53, 53, 53, 57, 31, 31,
      65, 65, 65, 65, 65, 65, 31, 67, 69, 69, 69, 69, 73, 73, 73, 73,
      31, 78, 79, 79, 79, 79, 79, 31, 31, 85, 85, 85, 85, 89, 31, 89
  };
  public static final short[] LOADING_BAR_SIZE = {
      60, 6
  };
}
