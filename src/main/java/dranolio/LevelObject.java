/*
 * Holds one placed level object: its tile and cell position, a type read from
 * DranolioGame.tileDefs, and type-specific parameters. spawn or place sets the position and
 * activates the object. While the owner matches the current levelId, act appends the object's
 * index to DranolioGame.activeItems. For type 17, act also raises the object's 2x2 cells of
 * tileData to startDepth plus frame levels, after saving the previous heights, and restore writes
 * those saved heights back.
 */
package dranolio;

public class LevelObject
  implements GameData
{
  public byte active;
  public short tileIndex;
  public short owner;
  public byte param1;
  public byte param2;
  public byte flags;
  public short frame = 0;
  public short savedTopLeft;
  public short savedTopRight;
  public short savedBottomLeft;
  public short savedBottomRight;
  public short typeIndex;
  public byte mode;
  public short startDepth;
  public byte timer;
  public short cellIndex;
  public byte type;
  
  public void restore()
  {
    if (this.type == 17)
    {
      // These are the heights saved by the last act call. Writing them back undoes the raise
      // before the object is deactivated.
      DranolioGame.tileData[(this.cellIndex * 5)] = this.savedTopLeft;
      DranolioGame.tileData[((this.cellIndex + 1) * 5)] = this.savedTopRight;
      DranolioGame.tileData[((this.cellIndex + 16) * 5)] = this.savedBottomLeft;
      DranolioGame.tileData[((this.cellIndex + 1 + 16) * 5)] = this.savedBottomRight;
    }
    this.active = 0;
  }
  
  public void act(int itemIndex)
  {
    if (this.active == 0) {
      return;
    }
    // Objects belonging to a different levelId do nothing.
    if (this.owner != DranolioGame.levelId) {
      return;
    }
    if (this.type == 17)
    {
      this.savedTopLeft = DranolioGame.tileData[(this.cellIndex * 5)];
      this.savedTopRight = DranolioGame.tileData[((this.cellIndex + 1) * 5)];
      this.savedBottomLeft = DranolioGame.tileData[((this.cellIndex + 16) * 5)];
      this.savedBottomRight = DranolioGame.tileData[((this.cellIndex + 1 + 16) * 5)];
      
      // The raised height is startDepth plus frame levels. For example, startDepth 896 with frame
      // 2 gives 896 + 1792 = 2688 in all four cells.
      DranolioGame.tileData[(this.cellIndex * 5)] = ((short)(this.startDepth + this.frame * 896));
      DranolioGame.tileData[((this.cellIndex + 1) * 5)] = ((short)(this.startDepth + this.frame * 896));
      DranolioGame.tileData[((this.cellIndex + 16) * 5)] = ((short)(this.startDepth + this.frame * 896));
      DranolioGame.tileData[((this.cellIndex + 1 + 16) * 5)] = ((short)(this.startDepth + this.frame * 896));
    }
    // Each call adds one entry, so activeItems must have room beyond the current activeItemCount.
    DranolioGame.activeItems[DranolioGame.activeItemCount] = ((short)itemIndex);
    DranolioGame.activeItemCount++;
  }
  
  public void spawn(short position, short flags, short typeIndex, short level, short owner)
  {
    this.typeIndex = typeIndex;
    this.tileIndex = (short)(position % 16 / 2);
    this.tileIndex = (short)(this.tileIndex + position / 16 / 2 * 8);
    
    this.cellIndex = (short)(this.tileIndex % 8 * 2);
    this.cellIndex = (short)(this.cellIndex + this.tileIndex / 8 * 2 * 16);
    
    // tileDefs holds 4 bytes per definition: the type, a flag byte, and two parameter bytes.
    this.type = DranolioGame.tileDefs[(this.typeIndex * 4)];
    
    this.startDepth = ((short)(level * 896));
    
    this.owner = owner;
    
    this.flags = ((byte)flags);
    // & binds tighter than |, so only bit 0x80 of the definition's flag byte is merged into the
    // given flags.
    this.flags = ((byte)(this.flags | DranolioGame.tileDefs[(this.typeIndex * 4 + 1)] & 0x80));
    
    this.frame = 0;
    if (this.type == 8)
    {
      this.param1 = DranolioGame.tileDefs[(this.typeIndex * 4 + 2)];
      this.param2 = DranolioGame.tileDefs[(this.typeIndex * 4 + 3)];
    }
    else if (this.type == 17)
    {
      // For type 17 the starting frame is the high nibble of parameter byte 2, so 0x35 gives frame
      // 3.
      this.frame = ((short)(DranolioGame.tileDefs[(this.typeIndex * 4 + 2)] >> 4 & 0xF));
    }
    else if (this.type == 14)
    {
      this.param1 = DranolioGame.tileDefs[(this.typeIndex * 4 + 2)];
    }
    this.active = 1;
  }
  
  /**
   * Only the position, startDepth and owner are changed; type, typeIndex, flags and frame keep
   * whatever the last spawn set.
   */
  public void place(short position, short startDepth, short owner)
  {
    this.tileIndex = (short)(position % 16 / 2);
    this.tileIndex = (short)(this.tileIndex + position / 16 / 2 * 8);
    
    this.cellIndex = (short)(this.tileIndex % 8 * 2);
    this.cellIndex = (short)(this.cellIndex + this.tileIndex / 8 * 2 * 16);
    
    this.startDepth = startDepth;
    
    this.owner = owner;
    
    this.active = 1;
  }
}
