/*
 * Loads a run of sprite frames from a packed resource and keeps them in one of three forms, chosen
 * by bits 2-4 of format. Value 8 keeps the raw packed bytes, which decodeFrame expands on each
 * use. Value 16 keeps decoded 16-bit colour arrays. Any other value draws each frame into an image
 * at load time. Bits 0-1 pick the packing: 0 means 2-bit pixels, anything else 4-bit. Each pixel
 * indexes a 16-entry palette in DranolioGame.colorTable starting at paletteIndex*16. sizes,
 * paletteIndex and transparent each hold one shared entry or one entry per frame.
 */
package dranolio;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class SpriteSheet
  implements GameData
{
  public Image[] images;
  public byte[] paletteIndex;
  public boolean[] transparent;
  public short[] sizes;
  public byte[][] frameData;
  public byte format;
  public short[][] pixelRows;
  
  public SpriteSheet(InputStream stream, String path, short count, short first, byte[] palettes, boolean[] transparency, byte format, short[] sizes)
  {
    this.sizes = sizes;
    this.format = format;
    this.paletteIndex = palettes;
    this.transparent = transparency;
    // Any exception ends loading early and leaves the sheet only partly filled, with no error
    // reported.
    try
    {
      if (stream == null) {
        stream = getClass().getResourceAsStream(path);
      }
      DataInputStream data = new DataInputStream(stream);
      // The first frames are skipped, and the loaders then index the original per-frame tables
      // with i + first.
      skipFrames(data, first);
      if ((this.format & 0x1C) == 8) {
        loadFrames(data, count, first);
      } else if ((this.format & 0x1C) == 16) {
        loadPixels(data, count, first);
      } else {
        loadImages(data, count, first, false);
      }
      // Keep only the entries of the loaded range
      if ((this.sizes.length > 2) && (first != 0))
      {
        // For example, with first 3 and count 2, old sizes entries 6 to 9 become entries 0 to 3,
        // so later lookups can use loaded frame numbers.
        this.sizes = new short[count * 2];
        for (int i = 0; i < count; i++)
        {
          this.sizes[(i * 2)] = sizes[((i + first) * 2)];
          this.sizes[(i * 2 + 1)] = sizes[((i + first) * 2 + 1)];
        }
      }
      if ((this.paletteIndex.length > 1) && (first != 0))
      {
        this.paletteIndex = new byte[count];
        for (int i = 0; i < count; i++) {
          this.paletteIndex[i] = palettes[(i + first)];
        }
      }
      if ((this.transparent.length > 1) && (first != 0))
      {
        this.transparent = new boolean[count];
        for (int i = 0; i < count; i++) {
          this.transparent[i] = transparency[(i + first)];
        }
      }
      if (path != null)
      {
        // The stream is closed only when a path was given, including when the caller also passed a
        // stream.
        stream.close();
        stream = null;
      }
    }
    catch (Exception e) {}
  }
  
  public void decodeRow(byte[] source, short[] target, int palette, int width, int sourceOffset, int targetOffset)
  {
    // sourceOffset is given in pixels and is converted to a byte offset below. width is consumed 4
    // or 2 pixels at a time, so a width that is not a multiple writes past it.
    int paletteBase = palette * 16;
    int byteIndex = 0; int pixel = 0;
    if ((this.format & 0x3) == 0)
    {
      // Four 2-bit pixels per byte
      sourceOffset >>= 2;
      byteIndex = 0;
      for (pixel = 0; pixel < width; pixel = pixel + 4) {
        int index = targetOffset + pixel;
        int packed = source[(sourceOffset + byteIndex)] & 0xFF;
        // The leftmost pixel comes from the top bits. For byte 0xB4 the four pixels are colour
        // indices 2, 3, 1 and 0.
        target[(index + 3)] = DranolioGame.colorTable[(paletteBase + (packed & 0x3))];
        int shifted = packed >> 2;
        target[(index + 2)] = DranolioGame.colorTable[(paletteBase + (shifted & 0x3))];
        int top = shifted >> 2;
        target[(index + 1)] = DranolioGame.colorTable[(paletteBase + (top & 0x3))];
        target[index] = DranolioGame.colorTable[(paletteBase + (top >> 2 & 0x3))];byteIndex++;
      }
    }
    else
    {
      // Two 4-bit pixels per byte
      sourceOffset >>= 1;
      byteIndex = 0;
      for (pixel = 0; pixel < width; pixel = pixel + 2)
      {
        int index = targetOffset + pixel;
        int packed = source[(sourceOffset + byteIndex)] & 0xFF;
        // The high nibble is the left pixel, so 0x3A gives indices 3 and then 10.
        target[index] = DranolioGame.colorTable[(paletteBase + ((packed & 0xFF) >> 4))];
        target[(index + 1)] = DranolioGame.colorTable[(paletteBase + (packed & 0xF))];byteIndex++;
      }
    }
  }
  
  public void decodeFrame(short[] target, byte frame)
  {
    // Decodes a whole stored frame in one pass. A 16x8 frame has 128 pixels, read from 32 bytes at
    // 2 bits each or 64 bytes at 4 bits each. target must hold at least that many shorts.
    int pixelCount = this.sizes[0] * this.sizes[1];
    if (this.sizes.length > 2) {
      pixelCount = this.sizes[(frame * 2)] * this.sizes[(frame * 2 + 1)];
    }
    int paletteBase = this.paletteIndex[0] * 16;
    if (this.paletteIndex.length > 1) {
      paletteBase = this.paletteIndex[frame] * 16;
    }
    int pixel = 0;
    if ((this.format & 0x3) == 0) {
      for (int m = 0; pixel < pixelCount; m++)
      {
        byte b = frameData[frame][m];
        target[(pixel + 3)] = DranolioGame.colorTable[(paletteBase + (b & 0x3))];
        int i = b >> 2;
        target[(pixel + 2)] = DranolioGame.colorTable[(paletteBase + (i & 0x3))];
        int n = i >> 2;
        target[(pixel + 1)] = DranolioGame.colorTable[(paletteBase + (n & 0x3))];
        target[pixel] = DranolioGame.colorTable[(paletteBase + (n >> 2 & 0x3))];pixel += 4;
      }
    }
    else {
      for (int m = 0; pixel < pixelCount; m++)
      {
        byte b = frameData[frame][m];
        target[pixel] = DranolioGame.colorTable[(paletteBase + ((b & 0xFF) >> 4))];
        target[(pixel + 1)] = DranolioGame.colorTable[(paletteBase + (b & 0xF))];pixel += 2;
      }
    }
  }
  
  private void loadFrames(DataInputStream stream, short count, short first)
    throws Exception
  {
    // Each frame is stored as pixels >> shift bytes, so 128 pixels at 4 bits take 64 bytes.
    this.frameData = new byte[count][];
    
    int shift = 1;
    if ((this.format & 0x3) == 0)
    {
      shift = 2;
    }
    for (int i = 0; i < count; i++)
    {
      int m = this.sizes[0] * this.sizes[1];
      if (this.sizes.length > 2) {
        m = this.sizes[((i + first) * 2)] * this.sizes[((i + first) * 2 + 1)];
      }
      this.frameData[i] = new byte[m >> shift];
      stream.readFully(this.frameData[i]);
    }
  }
  
  private void loadImages(DataInputStream stream, short count, short first, boolean reuseImages)
    throws Exception
  {
    // The constructor always passes false. With true, frames are redrawn into the existing images
    // at i + first.
    if (!reuseImages) {
      this.images = new Image[count];
    }
    int shift = 1;
    if ((this.format & 0x3) == 0)
    {
      shift = 2;
    }
    for (int i = 0; i < count; i++)
    {
      short width = this.sizes[0]; short height = this.sizes[1];
      if (this.sizes.length > 2)
      {
        width = this.sizes[((i + first) * 2)];
        height = this.sizes[((i + first) * 2 + 1)];
      }
      DirectGraphics graphics;
      if (!reuseImages)
      {
        // The image is created at the frame's size with background colour 0, then filled one
        // decoded row at a time.
        this.images[i] = DirectUtils.createImage(width, height, 0);
        graphics = DirectUtils.getDirectGraphics(this.images[i].getGraphics());
      }
      else
      {
        graphics = DirectUtils.getDirectGraphics(this.images[(i + first)].getGraphics());
      }
      byte palette = this.paletteIndex[0];
      if (this.paletteIndex.length > 1) {
        palette = this.paletteIndex[(i + first)];
      }
      boolean hasAlpha = this.transparent[0];
      if (this.transparent.length > 1) {
        hasAlpha = this.transparent[(i + first)];
      }
      byte[] rowBytes = new byte[width >> shift];
      short[] rowPixels = new short[width];
      for (int m = 0; m < height; m++)
      {
        stream.readFully(rowBytes);
        decodeRow(rowBytes, rowPixels, palette, width, 0, 0);
        // TYPE_USHORT_4444_ARGB is the 16-bit ARGB type of the Nokia DirectGraphics API, and
        // hasAlpha tells drawPixels whether to use the alpha bits of each pixel.
        graphics.drawPixels(rowPixels, hasAlpha, 0, width, 0, m, width, 1, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
      }
      rowBytes = null;
      rowPixels = null;
      graphics = null;
    }
    stream = null;
  }
  
  private void loadPixels(DataInputStream stream, short count, short first)
    throws Exception
  {
    this.pixelRows = new short[count][];
    
    int shift = 1;
    if ((this.format & 0x3) == 0)
    {
      shift = 2;
    }
    for (int i = 0; i < count; i++)
    {
      short width = this.sizes[0]; short height = this.sizes[1];
      if (this.sizes.length > 2)
      {
        width = this.sizes[((i + first) * 2)];
        height = this.sizes[((i + first) * 2 + 1)];
      }
      // A frame's rows are stored one after another, so row m starts at offset width*m.
      this.pixelRows[i] = new short[width * height];
      
      byte palette = this.paletteIndex[0];
      if (this.paletteIndex.length > 1) {
        palette = this.paletteIndex[(i + first)];
      }
      byte[] rowBytes = new byte[width >> shift];
      for (int m = 0; m < height; m++)
      {
        stream.readFully(rowBytes);
        decodeRow(rowBytes, this.pixelRows[i], palette, width, 0, width * m);
      }
      rowBytes = null;
    }
    stream = null;
  }
  
  private void skipFrames(DataInputStream stream, short count)
    throws Exception
  {
    int shift = 1;
    if ((this.format & 0x3) == 0)
    {
      shift = 2;
    }
    for (int i = 0; i < count; i++)
    {
      // These are the frames before first, so sizes is indexed from 0 here rather than from i +
      // first.
      int m = this.sizes[0] * this.sizes[1];
      if (this.sizes.length > 2) {
        m = this.sizes[(i * 2)] * this.sizes[(i * 2 + 1)];
      }
      stream.skipBytes(m >> shift);
    }
  }
}
