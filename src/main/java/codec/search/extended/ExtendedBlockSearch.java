/*
 * Trims a sprite's per-frame movement against map tile flags, then hands the corrected offset back
 * to frameSet. refineMotion reads the sprite's flags, bounds, centre column and speed from
 * context.frameSet and splits each axis into sub-steps of at most 15. For each sub-step it clips
 * against the map edges, follows bridge tiles and cuts the step at blocking tiles, probing cells
 * through hasFlagInColumn and hasFlagInRow, which call hasFlag. An axis whose step was cut takes
 * no further sub-steps; a step marked to stop calls frameSet.stop and ends the loop, and
 * frameSet.move then receives the summed offset.
 */
package codec.search.extended;

import app.anim.res.GameScene;
import app.collections.MathUtil;

public class ExtendedBlockSearch{
	/**
	 * Corrected step of the current sub-step, rewritten on every pass of refineMotion's loop and
	 * only meaningful within one call.
	 */
	private byte appliedX;
	private byte appliedY;
	/**
	 * These bits are tested both against the sprite's flags and against mapEntries: a direction
	 * check runs only when the sprite carries the bit, and fires only when a tile carries it too.
	 */
	public static final byte block_up=0x1, block_down=0x2;
	public static final byte block_left=0x4, block_right=0x8;
	public static final byte ground=0x10;
	public final byte platform=(byte)0x20;
	public final short bridge_rise=(short)0x40, bridge_fall=(short)0x80;
	public final byte bit1=(byte)0x1, bit2=(byte)0x2;
	public final byte bit3=(byte)0x4, bit4=(byte)0x8;
	public final byte bit5=(byte)0x10, bit6=(byte)0x20;
	public final short bit7=(short)0x40, bit8=(short)0x80;
	private GameScene context;
	public ExtendedBlockSearch(GameScene scene){
		context=scene;
	}
	/**
	 * Cell indices above 0 map to mapEntries[u-1]; an index of 0 or below never matches, whatever
	 * z is.
	 */
	public boolean hasFlag(int x, int y, int z){
		int u=0;
		if((u=context.viewport.cellAt(x,y))>0){
			if((context.mapEntries[u-1]&z)!=0){
				return true;
			}
		}
		return false;
	}
	public void refineMotion(byte slot, short speed){
		int flags=context.frameSet.flags(slot,speed);
		int colStart=context.frameSet.left(slot,speed); // [x]
		int colEnd=context.frameSet.right(slot,speed); // [x]
		int rowStart=context.frameSet.top(slot,speed); // [y]
		int rowEnd=context.frameSet.bottom(slot,speed); // [y]
		int z=context.frameSet.centerX(slot,speed);
		byte deltaX=(byte)context.frameSet.speedX(slot,speed);
		byte deltaY=(byte)context.frameSet.speedY(slot,speed);
		// scan distance and step used when looking for bridge tiles below
		byte bridgeLimit=(byte)(MathUtil.absValue(deltaX) >> 1);
		// Speeds of -1, 0 and 1 halve to 0, so the bridge scan falls back to 7 cells; a speed of 9
		// gives 4.
		if(bridgeLimit <= 0){
			bridgeLimit=7;
		}
		byte iteration = 0;
		byte stepX = 0;
		byte stepY = 0;
		byte totalX = 0;
		byte totalY = 0;
		boolean reinitMatrixFix=false;
		//SPEED AND COLLISION: the movement is checked in steps of at most 15
		byte remainX=(byte)(MathUtil.absValue(deltaX)%15==0?MathUtil.absValue(deltaX)/15:MathUtil.absValue(deltaX)/15+1), remainY=(byte)(MathUtil.absValue(deltaY)%15==0?MathUtil.absValue(deltaY)/15:MathUtil.absValue(deltaY)/15+1);
		// One sub-step per axis per pass until both counters reach zero; deltaX=40 gives remainX=3
		// and steps 10, 15, 15, while deltaX=-30 gives two steps of -15.
		while(remainX!=0 || remainY!=0){
			if(remainX>0){
				// Prevent serial skipping of blocks
				if(iteration==0&&deltaX%15!=0){
					stepX=(byte)(deltaX%15);
				}else{
					if(deltaX>0){
						stepX=(byte)15;
					}else if(deltaX<0){
						stepX=(byte)-15;
					}
				}
				remainX--;
			}else{
				stepX=0;
			}
			if(remainY>0){
				// Prevent serial skipping of blocks
				if(iteration==0&&deltaY%15!=0){
					stepY=(byte)(deltaY%15);
				}else{
					if(deltaY>0){
						stepY=(byte)15;
					}else if(deltaY<0){
						stepY=(byte)-15;
					}
				}
				remainY--;
			}else{
				stepY=0;
			}
			//BARRIER
			appliedX=0;
			appliedY=0;
			do{
				// The do loop runs once and leaves through break; _V marks that the bridge logic
				// set _Y, and _W that movement ends after this sub-step.
				int _X = stepX, _Y = stepY, _V = 0, _W = reinitMatrixFix?1:0;
				if((_X<0)&&(colStart+stepX<0)){
					_X=-(colStart & context.viewport.tileMaskX()) + 1;
				}else if((_X>0)&&(colEnd+stepX>context.viewport.maxX())){
					_X=stepX-((colEnd+stepX)&context.viewport.tileMaskX())-1;
				}
				if((_Y<0)&&(rowStart+stepY<0)){
					_Y=-(rowStart & context.viewport.tileMaskY()) + 1;
				}else if((_Y>0)&&(rowEnd+stepY>context.viewport.maxY())){
					_Y=stepY-((rowEnd+stepY)&context.viewport.tileMaskY())-1;
				}
				// follow a bridge: vertical movement is taken from the horizontal one
				if((flags&bridge_rise)==bridge_rise||(flags&bridge_fall)==bridge_fall){
					// By precedence this is (_X!=0 && probe ahead) || probe at z, so the column
					// under the centre is always probed and the column ahead only while moving;
					// each probe tests rows rowEnd and rowEnd+bridgeLimit.
					if(_X!=0&&hasFlagInRow(z+_X,rowEnd,rowEnd+bridgeLimit, bridgeLimit, bridge_rise)||hasFlagInRow(z,rowEnd,rowEnd+bridgeLimit, bridgeLimit, bridge_rise)){
						// On a rising bridge the vertical step mirrors the horizontal one: moving
						// right by 5 lifts the sprite by 5.
						_Y=-_X;
						_V=1;
						// If neither column holds the bridge at the new height, the rise is
						// snapped to a tile boundary or cancelled so the sprite does not leave the
						// slope.
						if(!hasFlag(z+_X,rowEnd+_Y,bridge_rise)&&!hasFlag(z,rowEnd+_Y,bridge_rise)){
							if(_X>0){
								if(hasFlag(z,rowEnd,bridge_rise)){
									_Y=-((rowEnd & context.viewport.tileMaskY()) + 1);
								}else{
									_Y=0;
								}
							}else if(_X<0){
								_Y=_Y-((rowEnd+_Y)&context.viewport.tileMaskY())-1;
							}
						}
					}else if(_X!=0&&hasFlagInRow(z+_X,rowEnd,rowEnd+bridgeLimit, bridgeLimit, bridge_fall)||hasFlagInRow(z,rowEnd,rowEnd+bridgeLimit, bridgeLimit,bridge_fall)){
						// Falling bridges do the reverse: moving right by 5 lowers the sprite by
						// 5.
						_Y=_X;
						_V=1;
						if(!hasFlag(z+_X,rowEnd+_Y,bridge_fall)&&!hasFlag(z,rowEnd+_Y,bridge_fall)){
							if(_X>0){
								_Y=_Y-((rowEnd+_Y)&context.viewport.tileMaskY())-1;
							}else if(_X<0){
								if(hasFlag(z,rowEnd,bridge_fall)){
									_Y=-((rowEnd & context.viewport.tileMaskY()) + 1);
								}else{
									_Y=0;
								}
							}
						}
					}
				}
				// Wall, platform and ground checks are skipped on a bridge step, so they cannot
				// cut the slope movement.
				if(_V==0){
					if((flags&block_up)==block_up && _Y<0){
						if(hasFlagInColumn(rowStart+_Y,colStart,colEnd,15, block_up)){
							_Y=-(rowStart&context.viewport.tileMaskY()) + 1;
						}
					}else if((flags&block_down)==block_down && _Y>0){
						if(hasFlagInColumn(rowEnd+_Y,colStart,colEnd,15,
						block_down)){
							_Y=_Y-((rowEnd+_Y)&context.viewport.tileMaskY())-1;
						}
					}
					if((flags&block_left)==block_left && _X<0){
						if(hasFlagInRow(colStart+_X,rowStart,rowEnd,15, block_left)){
							_X=-(colStart&context.viewport.tileMaskX()) + 1;
						}
					}else if((flags&block_right)==block_right && _X>0){
						if(hasFlagInRow(colEnd+_X,rowStart,rowEnd,15,
						block_right)){
							_X=_X-((colEnd+_X)&context.viewport.tileMaskX())-1;
						}
					}
					// landing on a bridge or platform ends the movement
					if((flags&platform)==platform && _Y>0){
						if(hasFlag(z+_X,rowEnd+_Y,bridge_rise)){
							// On a slope tile the landing height depends on the centre's column
							// within the tile: rising tiles use the distance to the tile's right
							// edge (tileMaskX minus the offset), falling ones use the offset
							// itself.
							_Y=_Y-(rowEnd+_Y&context.viewport.tileMaskY())+(context.viewport.tileMaskX()-((z+_X)&context.viewport.tileMaskX()));
							_W=1;
						}else if(hasFlag(z+_X,rowEnd+_Y,bridge_fall)){
							_Y=_Y-(rowEnd+_Y&context.viewport.tileMaskY())+((z+_X)&context.viewport.tileMaskX());
							_W=1;
						}else if(hasFlagInColumn(rowEnd+_Y,colStart+_X,colEnd+_X,15,
						platform)){
							_Y=_Y-((rowEnd+_Y)&context.viewport.tileMaskY())-1;
							_W=1;
						}
					}
					// stop when there is no ground right below
					if((flags&ground)==ground){
						// Probes the row just below the bottom edge at the shifted columns; with
						// no ground there, movement ends after this sub-step.
						if(!hasFlagInColumn(rowEnd+1,colStart+_X,colEnd+_X,15,
						ground)){
							_W=1;
						}
					}
				}
				// store the corrected step
				appliedX=(byte)_X;
				appliedY=(byte)_Y;
				reinitMatrixFix=(_W==1?true:false);
				break;
			}while(true);

			totalX+=appliedX;
			colStart+=appliedX;
			colEnd+=appliedX;
			z+=appliedX;
			totalY+=appliedY;
			rowStart+=appliedY;
			rowEnd+=appliedY;

			// stop stepping along an axis once its step was cut
			if(appliedX!=stepX){
				remainX=0;
			}
			if(appliedY!=stepY){
				remainY=0;
			}
			iteration++;
			// end the movement once it was marked to stop
			if(reinitMatrixFix){
				context.frameSet.stop(slot,speed); break;
            }
		}
		// Also reached after a stop, so the offset includes the sub-step that triggered it.
		context.frameSet.move(slot,speed,totalX,totalY);
	}

	/**
	 * Varies hasFlag's first coordinate from startY in strides of step and always tests endY
	 * itself, so a stride of 15 still reaches the far edge; constX is passed as the second
	 * coordinate. If startY is not below endY, only endY is tested.
	 */
	public boolean hasFlagInColumn(int constX, int startY, int endY, int step, int flag){
		for(int i=startY; i<endY; i+=step){
			if(hasFlag(i,constX,flag)){
				return true;
			}
		}
		if(hasFlag(endY,constX,flag)){
			return true;
		}
		return false;
	}

	/**
	 * Same scan with roles swapped: y stays hasFlag's first coordinate while the second runs from
	 * startX to endX, so callers pass a column as y and rows as the range.
	 */
	public boolean hasFlagInRow(int y, int startX, int endX, int step, int flag){
		for(int i=startX; i<endX; i+=step){
			if(hasFlag(y,i,flag)){
				return true;
			}
		}
		if(hasFlag(y,endX,flag)){
			return true;
		}
		return false;
	}
}
