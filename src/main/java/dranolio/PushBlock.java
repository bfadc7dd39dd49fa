/*
 * Models a pushable block on a grid eight tiles wide, where each tile covers 2x2 cells of the
 * height table DranolioGame.tileData (stride 5 per cell, height in the first slot). update runs a
 * per-tick state machine: 0 is resting, 1 is sliding after push, 2 is falling one level of 896 per
 * tick, and 3 is dissolving for 4 ticks until alive becomes 0. A resting block raises the heights
 * of its four cells to its own top, and first saves the old heights so push can put them back.
 * Blocks resting on top are recorded in pushedIds and carried through slides and falls.
 */
package dranolio;

public class PushBlock
  implements GameData
{
  /**
   * Sets the capacity of pushedIds; a slot holding 127 is empty.
   */
  private static byte maxPushed = 2;
  public byte alive;
  public short tileIndex;
  public short offsetX;
  public short offsetY;
  public short image;
  public short size;
  public short savedTopLeft;
  public short savedTopRight;
  public short savedBottomLeft;
  public short savedBottomRight;
  public byte[] pushedIds = new byte[maxPushed];
  public byte direction;
  public byte stepCount;
  public short nextTile;
  public byte blocked;
  public short depth;
  public short cellIndex;
  public byte state;
  public byte kind;
  
  public void applyOffset()
  {
    // The offset counts down toward zero as stepCount falls. For example, push sets stepCount 7
    // and direction 2, giving offsetX = -1792, then -1536, and so on down to 0 on arrival.
    int i = this.stepCount << 8;
    
    this.offsetX = 0;
    this.offsetY = 0;
    if (this.direction == 2) {
      this.offsetX = ((short)(this.offsetX - i));
    } else if (this.direction == 1) {
      this.offsetX = ((short)(this.offsetX + i));
    } else if (this.direction == 3) {
      this.offsetY = ((short)(this.offsetY + i));
    } else if (this.direction == 4) {
      this.offsetY = ((short)(this.offsetY - i));
    }
  }
  
  public boolean canMove(byte dir)
  {
    boolean movable = false;
    // Only a resting block can move; otherwise the method returns false and nextTile is left
    // unchanged.
    if (this.state == 0)
    {
      // The default of +1 covers direction 2 and any other value. Worked example: tile 9 with
      // direction 4 gives target 17, which is column 1, row 2, so cell = 2*2*16 + 1*2 = 66.
      int target = this.tileIndex + 1;
      if (dir == 1) {
        target = this.tileIndex - 1;
      } else if (dir == 3) {
        target = this.tileIndex - 8;
      } else if (dir == 4) {
        target = this.tileIndex + 8;
      }
      // Each tile covers 2x2 cells of the 16-cell-wide map
      int column = target % 8 * 2;
      short cell = (short)(target / 8 * 2 * 16 + column);
      
      // The move is allowed only if the ground at the target tile is not above this block's depth
      // and the cell at that depth is not type 1. The chosen tile is kept in nextTile for push.
      if ((this.depth >= DranolioGame.getGroundHeight(target, (byte)0)) && (DranolioGame.getTileType(this.depth, cell, (byte)0) != 1))
      {
        this.nextTile = ((short)target);
        movable = true;
      }
    }
    return movable;
  }
  
  public void onHit()
  {
    // The cell type under the block decides the effect. Type 10 sets the switchPressed entry
    // indexed by the cell's tile code and sets lastDrawCount to -1. Type 4 starts the 4-tick
    // dissolve.
    byte b = DranolioGame.getTileType(this.depth, this.cellIndex, (byte)0);
    if (b == 10)
    {
      DranolioGame.switchPressed[DranolioGame.getTileCode(this.depth, this.cellIndex, (byte)0)] = 1;
      
      DranolioGame.lastDrawCount = -1;
    }
    else if (b == 4)
    {
      this.state = 3;
      this.stepCount = 4;
      for (byte b1 = 0; b1 < maxPushed; b1+=1) {
        if (this.pushedIds[b1] != 127) {
          // Blocks carried on a dissolving block are killed at once, not dissolved.
          DranolioGame.blocks[this.pushedIds[b1]].alive = 0;
        }
      }
    }
  }
  
  public void init(short position, short image, short kind, short level, short size)
  {
    // position is a cell on the 16-wide map and is reduced to its tile. For position 35: 35 % 16 /
    // 2 = 1 and 35 / 16 / 2 * 8 = 8, giving tile 9 and cellIndex 2 + 32 = 34, the top-left cell of
    // that tile.
    this.tileIndex = (short)(position % 16 / 2);
    this.tileIndex = (short)(this.tileIndex + position / 16 / 2 * 8);
    
    this.cellIndex = (short)(this.tileIndex % 8 * 2);
    this.cellIndex = (short)(this.cellIndex + this.tileIndex / 8 * 2 * 16);
    
    this.image = image;
    
    this.kind = ((byte)kind);
    
    // Each level is 896 height units, so level 2 starts at depth 1792.
    this.depth = ((short)(level * 896));
    
    this.size = size;
    
    this.state = 0;
    this.alive = 1;
    
    this.offsetX = 0;
    this.offsetY = 0;
    this.blocked = 0;
    for (byte b = 0; b < maxPushed; b++) {
      this.pushedIds[b] = 127;
    }
    // These four heights are saved before raiseCells raises them, so push can restore the cells
    // the block leaves.
    this.savedTopLeft = DranolioGame.tileData[(this.cellIndex * 5)];
    this.savedTopRight = DranolioGame.tileData[((this.cellIndex + 1) * 5)];
    this.savedBottomLeft = DranolioGame.tileData[((this.cellIndex + 16) * 5)];
    this.savedBottomRight = DranolioGame.tileData[((this.cellIndex + 1 + 16) * 5)];
  }
  
  public void push(byte dir)
  {
    if (this.state != 0) {
      return;
    }
    for (byte b = 0; b < maxPushed; b++) {
      this.pushedIds[b] = 127;
    }
    int n = 0;
    // Blocks standing on this one move along with it
    for (int b = 0; b < DranolioGame.blockSlotCount; b++) {
      // Only alive, resting blocks higher up on the same tile are collected, at most maxPushed of
      // them. Marking them blocked stops their own update from testing for a fall or calling onHit
      // while they are carried.
      if ((DranolioGame.blocks[b].alive != 0) && (DranolioGame.blocks[b].state == 0) && (this.depth < DranolioGame.blocks[b].depth) && (this.tileIndex == DranolioGame.blocks[b].tileIndex))
      {
        DranolioGame.blocks[b].blocked = 1;
        this.pushedIds[(n++)] = (byte)b;
        if (n >= maxPushed) {
          break;
        }
      }
    }
    // Restores the old heights of the cells being left. nextTile must already have been set by a
    // successful canMove.
    DranolioGame.tileData[(this.cellIndex * 5)] = this.savedTopLeft;
    DranolioGame.tileData[((this.cellIndex + 1) * 5)] = this.savedTopRight;
    DranolioGame.tileData[((this.cellIndex + 16) * 5)] = this.savedBottomLeft;
    DranolioGame.tileData[((this.cellIndex + 1 + 16) * 5)] = this.savedBottomRight;
    
    // The slide lasts 7 ticks, because update decrements stepCount once per tick and finishes at
    // 0.
    this.stepCount = 7;
    
    this.tileIndex = this.nextTile;
    
    this.cellIndex = (short)(this.tileIndex % 8 * 2);
    this.cellIndex = (short)(this.cellIndex + this.tileIndex / 8 * 2 * 16);
    
    this.direction = dir;
    applyOffset();
    for (int k = 0; k < maxPushed; k++) {
      if (this.pushedIds[k] != 127)
      {
        DranolioGame.blocks[this.pushedIds[k]].tileIndex = this.tileIndex;
        DranolioGame.blocks[this.pushedIds[k]].cellIndex = this.cellIndex;
        DranolioGame.blocks[this.pushedIds[k]].offsetX = this.offsetX;
        DranolioGame.blocks[this.pushedIds[k]].offsetY = this.offsetY;
      }
    }
    this.state = 1;
  }
  
  public void update()
  {
    if (this.alive == 0) {
      return;
    }
    if ((this.state == 0) && (this.blocked == 0)) {
      // A resting block whose cells are lower than its depth starts falling; otherwise whatever
      // lies under it takes effect.
      if (DranolioGame.tileData[(this.cellIndex * 5)] < this.depth) {
        this.state = 2;
      } else
        onHit();
    } else if (this.state == 1)
    {
      this.stepCount = ((byte)(this.stepCount - 1));
      
      applyOffset();
      for (int k = 0; k < maxPushed; k++) {
        if (this.pushedIds[k] != 127)
        {
          DranolioGame.blocks[this.pushedIds[k]].tileIndex = this.tileIndex;
          DranolioGame.blocks[this.pushedIds[k]].cellIndex = this.cellIndex;
          DranolioGame.blocks[this.pushedIds[k]].offsetX = this.offsetX;
          DranolioGame.blocks[this.pushedIds[k]].offsetY = this.offsetY;
        }
      }
      if (this.stepCount != 0) {
        return;
      }
      // On arrival the heights of the new cells are saved before raiseCells changes them.
      this.state = 0;
      
      this.savedTopLeft = DranolioGame.tileData[(this.cellIndex * 5)];
      this.savedTopRight = DranolioGame.tileData[((this.cellIndex + 1) * 5)];
      this.savedBottomLeft = DranolioGame.tileData[((this.cellIndex + 16) * 5)];
      this.savedBottomRight = DranolioGame.tileData[((this.cellIndex + 1 + 16) * 5)];
      if (DranolioGame.tileData[(this.cellIndex * 5)] < this.depth)
      {
        this.state = 2;
      }
      else
      {
        onHit();
        
        raiseCells(this.cellIndex);
        // Only kind 7 keeps sliding in the same direction while canMove allows it. Otherwise the
        // carried blocks are released so they update on their own again.
        if ((!canMove(this.direction)) || (this.kind != 7)) {
          for (int k = 0; k < maxPushed; k++) {
            if (this.pushedIds[k] != 127) {
              DranolioGame.blocks[this.pushedIds[k]].blocked = 0;
            }
          }
        } else {
          push(this.direction);
          
          applyOffset();
        }
      }
    }
    else if (this.state == 2)
    {
      // The block drops one level per tick, and the blocks it carries drop by the same amount.
      this.depth = ((short)(this.depth - 896));
      for (int k = 0; k < maxPushed; k++) {
        if (this.pushedIds[k] != 127) {
          DranolioGame.blocks[this.pushedIds[k]].depth = ((short)(DranolioGame.blocks[this.pushedIds[k]].depth - 896));
        }
      }
      // The block lands once its depth reaches the height stored for its top-left cell.
      if (this.depth <= DranolioGame.tileData[(this.cellIndex * 5)])
      {
        this.state = 0;
        
        onHit();
        
        raiseCells(this.cellIndex);
        if ((!canMove(this.direction)) || (this.kind != 7)) {
          for (int k = 0; k < maxPushed; k++) {
            if (this.pushedIds[k] != 127) {
              DranolioGame.blocks[this.pushedIds[k]].blocked = 0;
            }
          }
        } else {
          push(this.direction);
          
          applyOffset();
        }
      }
    }
    else if (this.state == 3)
    {
      // stepCount was set to 4 by onHit, so the block disappears on the fourth tick.
      this.stepCount = ((byte)(this.stepCount - 1));
      if (this.stepCount == 0) {
        this.alive = 0;
      }
    }
  }
  
  /**
   * size is the block's height in levels. The top is depth + size*896, plus size*896 for
   * each carried block. For example, depth 896 with size 1 and one carried block of size 1 gives
   * 2688. Cells are only ever raised, never lowered.
   */
  public void raiseCells(int cell)
  {
    if (this.state != 0) {
      return;
    }
    int topLeft = this.depth + this.size * 896;
    int topRight = this.depth + this.size * 896;
    int bottomLeft = this.depth + this.size * 896;
    int bottomRight = this.depth + this.size * 896;
    for (int k = 0; k < maxPushed; k++) {
      if (this.pushedIds[k] != 127)
      {
        topLeft += DranolioGame.blocks[this.pushedIds[k]].size * 896;
        topRight += DranolioGame.blocks[this.pushedIds[k]].size * 896;
        bottomLeft += DranolioGame.blocks[this.pushedIds[k]].size * 896;
        bottomRight += DranolioGame.blocks[this.pushedIds[k]].size * 896;
      }
    }
    if (DranolioGame.tileData[5 * cell] < topLeft) {
      DranolioGame.tileData[5 * cell] = ((short)topLeft);
    }
    if (DranolioGame.tileData[5 * (cell + 1)] < topRight) {
      DranolioGame.tileData[5 * (cell + 1)] = ((short)topRight);
    }
    if (DranolioGame.tileData[5 * (cell + 16)] < bottomLeft) {
      DranolioGame.tileData[5 * (cell + 16)] = ((short)bottomLeft);
    }
    if (DranolioGame.tileData[5 * (cell + 1 + 16)] < bottomRight) {
      DranolioGame.tileData[5 * (cell + 1 + 16)] = ((short)bottomRight);
    }
  }
}
