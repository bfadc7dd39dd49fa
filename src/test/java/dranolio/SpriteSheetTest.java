/*
 * Feeds small byte streams to the SpriteSheet constructor and checks the decoded pixels. setUp
 * fills colorTable with 1000 + i, so each output colour shows its palette times 16 plus its index.
 * The constructor takes a stream, a count of frames to keep after skipping the first ones,
 * per-frame palettes and transparency, a format and frame sizes; raw formats 8 and 9 keep packed
 * frameData that decodeFrame unpacks, while formats 16 to 18 fill pixelRows when loading.
 */
package dranolio;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import org.junit.Before;
import org.junit.Test;

public class SpriteSheetTest {

    @Before
    public void setUp() {
        // Two palettes of 16 colours.
        DranolioGame.colorTable = new short[32];
        for (int i = 0; i < 32; i++) {
            DranolioGame.colorTable[i] = (short) (1000 + i);
        }
    }

    // The colours of the given indices in the given palette.
    static short[] colours(int palette, int... idx) {
        short[] c = new short[idx.length];
        for (int i = 0; i < idx.length; i++) {
            // Palette 1 with index 3 gives 1000 + 16 + 3 = 1019.
            c[i] = (short) (1000 + palette * 16 + idx[i]);
        }
        return c;
    }

    static SpriteSheet load(int[] data, int count, int first, byte[] pal, boolean[] tr,
            int format, short[] sizes) {
        byte[] b = new byte[data.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) data[i];
        }
        return new SpriteSheet(new ByteArrayInputStream(b), null, (short) count, (short) first,
                pal, tr, (byte) format, sizes);
    }

    // Gives at most one byte for each read or skip, as a stream from an archive may.
    static class ShortReads extends ByteArrayInputStream {
        ShortReads(int... data) {
            super(new byte[data.length]);
            for (int i = 0; i < data.length; i++) {
                buf[i] = (byte) data[i];
            }
        }

        public synchronized int read(byte[] b, int off, int len) {
            // At most one byte per read, so the loader has to loop until a frame is whole; skip is
            // capped the same way below.
            return super.read(b, off, Math.min(len, 1));
        }

        public synchronized long skip(long n) {
            return super.skip(Math.min(n, 1));
        }
    }

    // Frames of 4x1 at 4 bits; the first is skipped.
    @Test
    public void shortReadsAndSkipsStillLoadWholeFramesInStep() {
        // Each 4x1 frame at 4 bits takes two bytes, so the two 0xFF bytes are the skipped frame
        // and the next four hold the two kept frames.
        SpriteSheet raw = new SpriteSheet(new ShortReads(0xFF, 0xFF, 0x12, 0x3A, 0x45, 0x67), null,
                (short) 2, (short) 1, new byte[] {0}, new boolean[] {false}, (byte) 9, new short[] {4, 1});
        short[] out = new short[4];
        raw.decodeFrame(out, (byte) 0);
        // Indices come high nibble first: 1, 2, 3, 10, then 4, 5, 6, 7.
        assertArrayEquals(colours(0, 1, 2, 3, 10), out);
        raw.decodeFrame(out, (byte) 1);
        assertArrayEquals(colours(0, 4, 5, 6, 7), out);

        // Format 17 reads the same stream the same way, but into pixelRows.
        SpriteSheet rows = new SpriteSheet(new ShortReads(0xFF, 0xFF, 0x12, 0x3A, 0x45, 0x67), null,
                (short) 2, (short) 1, new byte[] {0}, new boolean[] {false}, (byte) 17, new short[] {4, 1});
        assertArrayEquals(colours(0, 1, 2, 3, 10), rows.pixelRows[0]);
        assertArrayEquals(colours(0, 4, 5, 6, 7), rows.pixelRows[1]);
    }

    @Test
    public void rawTwoBitFrameSkipsAndDecodesTopBitsFirst() {
        // Format 8 packs a 4x1 frame into one byte, so the first byte is skipped and the second
        // gives indices 2, 3, 1 and 0, top bits first, in palette 1.
        SpriteSheet s = load(new int[] {0xFF, 0xB4}, 1, 1, new byte[] {1},
                new boolean[] {false}, 8, new short[] {4, 1});
        // Only the kept frame is stored.
        assertEquals(1, s.frameData.length);
        short[] out = new short[4];
        s.decodeFrame(out, (byte) 0);
        assertArrayEquals(colours(1, 2, 3, 1, 0), out);
    }

    @Test
    public void rawFourBitFramesDecodeHighNibbleFirstWithTheirPalette() {
        // Two one-byte frames, the second drawn with palette 1.
        SpriteSheet s = load(new int[] {0x3A, 0xF0}, 2, 0, new byte[] {0, 1},
                new boolean[] {false}, 9, new short[] {2, 1});
        short[] out = new short[2];
        s.decodeFrame(out, (byte) 0);
        assertArrayEquals(colours(0, 3, 10), out);
        s.decodeFrame(out, (byte) 1);
        assertArrayEquals(colours(1, 15, 0), out);
    }

    @Test
    public void twoBitPixelRowsDecodeEveryByte() {
        // One 8x1 row at 2 bits spans two bytes, and both are decoded.
        SpriteSheet s = load(new int[] {0xB4, 0x1B}, 1, 0, new byte[] {0},
                new boolean[] {false}, 16, new short[] {8, 1});
        assertArrayEquals(colours(0, 2, 3, 1, 0, 0, 1, 2, 3), s.pixelRows[0]);
    }

    // Three frames: 2x1, 4x1, 2x2 at 4 bits; the first is skipped.
    @Test
    public void fourBitPixelsWithSkippedFrameAndReindexedTables() {
        // The skipped 2x1 frame is one byte; the 4x1 and 2x2 frames take two bytes each.
        SpriteSheet s = load(new int[] {0xFF, 0x12, 0x3A, 0x45, 0x67}, 2, 1,
                new byte[] {0, 1, 0}, new boolean[] {false, true, false}, 18,
                new short[] {2, 1, 4, 1, 2, 2});
        // Kept frame 0 uses palette 1, the second entry of the given table.
        assertArrayEquals(colours(1, 1, 2, 3, 10), s.pixelRows[0]);
        assertArrayEquals(colours(0, 4, 5, 6, 7), s.pixelRows[1]);
        // The sizes, palette and transparency tables drop the skipped frame's entry.
        assertArrayEquals(new short[] {4, 1, 2, 2}, s.sizes);
        assertArrayEquals(new byte[] {1, 0}, s.paletteIndex);
        assertArrayEquals(new boolean[] {true, false}, s.transparent);
    }
}
