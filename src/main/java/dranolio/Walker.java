/*
 * Moves one object over a tile grid eight tiles wide, or keeps it in place. spawn loads its tile,
 * depth and settings from DranolioGame's object and definition tables, and update then advances it
 * one tick per call. Mode 0 stays put and loops an animation and a wait. Modes 1 and 2 step along
 * a heading (1 left, 2 right, 3 up, 4 down) in units of 1792 per tile, with 896 as a tile's
 * centre. At each new tile's centre the next tile is tested, and if it is blocked chooseDirection
 * picks a new heading.
 */
package dranolio;

public class Walker implements GameData {
	public byte active;
	public byte frameDelay;
	public short tile;
	public short lastTile;
	public short pixelX;
	public short pixelY;
	public byte direction;
	public byte behavior;
	public short speed;
	public byte frameCounter;
	private byte reloadTimer;
	public short depth;
	public byte mode;
	public byte timer;
	
	/**
	 * Behavior 0 reverses; 1 tries left, then right, then reverse; 2 tries right first. Other
	 * values keep the heading. 127 from a turn means blocked. The position is always snapped back
	 * to the tile centre, removing any overshoot from the last step.
	 */
	private void chooseDirection() {
		if ( this.behavior == 0 ) {
			this.direction = this.reverseDirection();
		} else if ( this.behavior == 1 ) {
			byte dir = this.turnLeft();
	
			if ( dir != 127 ) {
				this.direction = dir;
			} else {
				dir = this.turnRight();
				if ( dir != 127 ) {
					this.direction = dir;
				} else {
					this.direction = this.reverseDirection();
				}
			}
		} else if ( this.behavior == 2 ) {
			byte dir = this.turnRight();
	
			if ( dir != 127 ) {
				this.direction = dir;
			} else {
				dir = this.turnLeft();
				if ( dir != 127 ) {
					this.direction = dir;
				} else {
					this.direction = this.reverseDirection();
				}
			}
		}
		
		this.pixelX = (short)(this.tile % 8 * 1792 + 896);
		this.pixelY = (short)(this.tile / 8 * 1792 + 896);
	}
	
	/**
	 * Returns the heading one quarter turn clockwise if that neighbour is open, else 127. For
	 * example, from 2 (right) it checks tile -8 and gives 3 (up). Heading 3 or any other value
	 * falls to the defaults: check -1, give 1.
	 */
	private byte turnRight() {
		byte dir = 127;
		int checkTile = -1;
		int newDir = 1;

		if ( this.direction == 2 ) {
			checkTile = -8;
			newDir = 3;
		} else if ( this.direction == 4 ) {
			checkTile = 1;
			newDir = 2;
		} else if ( this.direction == 1 ) {
			checkTile = 8;
			newDir = 4;
		}
		if ( this.isBlocked( checkTile ) == false ) {
			dir = (byte)newDir;
		}
		
		return dir;
	}
	
	private byte turnLeft() {
		byte dir = 127;
		int checkTile = 1;
		int newDir = 2;

		if ( this.direction == 2 ) {
			checkTile = 8;
			newDir = 4;
		} else if ( this.direction == 4 ) {
			checkTile = -1;
			newDir = 1;
		} else if ( this.direction == 1 ) {
			checkTile = -8;
			newDir = 3;
		}
		if ( this.isBlocked( checkTile ) == false ) {
			dir = (byte)newDir;
		}
		
		return dir;
	}
	
	/**
	 * Maps the target tile to a cell on a 16-wide grid with two cells per tile. Tile 10 gives
	 * 1*2*16 + 2*2 = 36. Mode 1 needs level ground equal to depth and a tile type other than 1, 4,
	 * 5 or 13. Mode 2 is blocked only by ground or floor above its depth. Mode 0 is never blocked.
	 */
	private boolean isBlocked( int offset ) {
		int target = this.tile + offset;
		short cell = (short)(target / 8 * 2 * 16 + target % 8 * 2);
		
		if ( this.mode == 1 ) {
			if ( this.depth != DranolioGame.getGroundHeight( target, (byte)0 ) ) {
				return true;
			}
			
			byte type = DranolioGame.getTileType( this.depth, cell, 0 );
				
			if ( type == 4 || type == 5 || type == 1 || type == 13 ) {
				return true;
			}
		}  else if ( this.mode == 2 ) {
			if ( this.depth < DranolioGame.getGroundHeight( target, (byte)0 ) ) {
				return true;
			}
			if ( this.depth < DranolioGame.getTileFloor( target ) ) {
				return true;
			}
		}
		return false;
	}
	
	public void spawn( short spawnMode, short index ) {
		this.mode = (byte)spawnMode;
		// Each object has three objectData entries; the second is its tile.
		this.tile = DranolioGame.objectData[(index * 3) + 1];
		this.lastTile = this.tile;
		// High nibble of the third entry times 896; 0x30 gives 2688.
		this.depth = (short)(((DranolioGame.objectData[(index * 3) + 2] >> 4) & 0x0f ) * 896 );
		this.pixelX = (short)(this.tile % 8 * 1792 + 896);
		this.pixelY = (short)(this.tile / 8 * 1792 + 896);
		this.active = 1;
		this.direction = 0;
		this.frameDelay = 2;
		this.frameCounter = 0;
				
		// Definitions have four entries. The stationary object takes its timer and reload from the
		// last two. Movers take heading, behavior (low nibble) and a half-speed flag (high nibble
		// 1) from them.
		if ( this.mode == 0 ) {
			short definition = DranolioGame.readObjectId( index );
			this.timer = DranolioGame.tileDefs[ (definition * 4) + 2];
			this.reloadTimer = DranolioGame.tileDefs[ (definition * 4) + 3];
			this.frameDelay = 6;
			this.behavior = 0;
		} else {
			if ( this.mode == 2 ) {
				this.frameDelay = 3;
			}
			
			short definition = DranolioGame.readObjectId( index );
			this.direction = DranolioGame.tileDefs[ (definition * 4) + 2];
			this.behavior = (byte)(DranolioGame.tileDefs[ (definition * 4) + 3] & 0x0f);
			this.speed = 200;
			if ( (DranolioGame.tileDefs[ (definition * 4) + 3] >> 4 ) == 1 ) {
				this.speed = 100;
			}
		}
	}
	
	public void update() {
		if ( this.active == 0 ) {
			return;
		}

		if ( this.mode == 0 ) {
			// stationary: animate, then wait for the reload timer
			if ( this.timer == 0 ) {
				// Frames advance every other tick; after frameDelay frames the object waits
				// reloadTimer ticks.
				if ( ( DranolioGame.tickCounter % 2 ) == 0 ) {
					this.frameCounter += 1;
					if ( this.frameCounter == this.frameDelay ) {
						this.frameCounter = 0;
						this.timer = this.reloadTimer;
					}
				}
			} else {
				this.timer -= 1;
			}
		} else {
			// moving: advance along the current direction
			this.frameCounter += 1;
			if ( this.frameCounter == this.frameDelay ) {
				this.frameCounter = 0;
			}
			
			if ( this.direction == 2 ) {
				this.pixelX += this.speed;
			} else if ( this.direction == 1 ) {
				this.pixelX -= this.speed;
			} else if ( this.direction == 3 ) {
				this.pixelY -= this.speed;
			} else if ( this.direction == 4 ) {
				this.pixelY += this.speed;
			}
			
			// Recomputes the tile from the position so lastTile can detect entering a new one.
			this.tile = (short)(this.pixelY / 1792 * 8 + this.pixelX / 1792);
			if ( this.isAtTileCenter() ) {
				this.lastTile = this.tile;
				int offset = 1;
				
				if ( this.direction == 1 ) {
					offset = -1;
				} else if ( this.direction == 3 ) {
					offset = -8;
				} else if ( this.direction == 4 ) {
					offset = 8;
				}
				if ( this.isBlocked(offset) ) {
					this.chooseDirection();
				}
			}
			
			if ( this.mode == 1 ) {
				// Standing on type 10 marks the switch named by that tile's code as pressed.
				short cell = (short)(this.tile / 8 * 2 * 16 + this.tile % 8 * 2);
				if ( DranolioGame.getTileType( this.depth, cell, 0 ) == 10 ) {
					DranolioGame.switchPressed[DranolioGame.getTileCode( this.depth, cell, 0 )] = 1; 
				}
			}
		}
	}
	
	private byte reverseDirection() {
		int dir = 2;
		
		if ( this.direction == 2 ) {
			dir = 1;
		} else if ( this.direction == 3 ) {
			dir = 4;
		} else if ( this.direction == 4 ) {
			dir = 3;
		}

		return (byte)dir;
	}
	
	private boolean isAtTileCenter() {
		boolean result = false;
		
		// Fires once per tile, after entering it, within one step of the centre. Speed 200 at x
		// 4400 in column 2 (centre 4480) is 80 away, so true.
		if ( this.mode == 0 || this.lastTile == this.tile ) {
			return false;
		}

		if ( this.direction == 2 || this.direction == 1 ) {
			if ( Math.abs( ( this.tile % 8 * 1792 + 896 ) - this.pixelX ) <= this.speed ) {
				result = true;
			}
		} else {
			if ( Math.abs( ( this.tile / 8 * 1792 + 896 ) - this.pixelY ) <= this.speed ) {
				result = true;
			}
		}
		
		return result;
	}

}
