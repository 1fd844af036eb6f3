package codec.search.basic;

import app.anim.res.GameScene;
import app.collections.MathUtil;

/**
 * Clips an entity's per-frame movement against flagged map cells, moving at most 15 units per
 * sub-step so thin blocks are not skipped.
 */
public class BlockSearch{
	private byte appliedX;
	private byte appliedY;
	public static final byte row_start_col=0x1, move_up=0x1;
	public static final byte column_end_row=0x2, move_down=0x2;
	public static final byte column_start_row=0x4, move_left=0x4;
	public static final byte row_end_col=0x8, move_right=0x8;
	private GameScene context;
	public BlockSearch(GameScene scene){
		context=scene;
	}
	/**
	 * True only when the cell at (x,y) is non-empty (index above 0) and its entry has any bit of flag
	 * set; cell index cell maps to mapEntries[cell-1].
	 */
	public boolean hasFlag(int x, int y, int flag){
		int cell=0;
		if((cell=context.viewport.getCell(x,y))>0){
			if((context.mapEntries[cell-1]&flag)!=0){
				return true;
			}
		}
		return false;
	}
	public void refineMotion(byte layer, short sprite){
		context.frameSet.getState(layer,sprite);
		int colStart=context.frameSet.getBoundX(layer,sprite);
		int colEnd=context.frameSet.getBoundRight(layer,sprite);
		int rowStart=context.frameSet.getBoundY(layer,sprite);
		int rowEnd=context.frameSet.getBoundBottom(layer,sprite);
		byte deltaX=(byte)context.frameSet.getWidth(layer,sprite);
		byte deltaY=(byte)context.frameSet.getHeight(layer,sprite);
		byte iteration = 0;
		byte stepX = 0;
		byte stepY = 0;
		byte totalX = 0;
		byte totalY = 0;
		//SPEED AND COLLISION: the movement is checked in steps of at most 15
		byte remainX=(byte)(MathUtil.absValue(deltaX)%15==0?MathUtil.absValue(deltaX)/15:MathUtil.absValue(deltaX)/15+1), remainY=(byte)(MathUtil.absValue(deltaY)%15==0?MathUtil.absValue(deltaY)/15:MathUtil.absValue(deltaY)/15+1);
		while(remainX!=0 || remainY!=0){
			if(remainX>0){
				if(iteration==0){
					// The first sub-step takes the remainder, e.g. 40 gives 10 then 15 and 15; a
					// multiple of 15 takes a full step first.
					stepX=(byte)(deltaX%15!=0?deltaX%15:(deltaX>0?15:-15));
				}else{
					if(deltaX>0){
						stepX=15;
					}else if(deltaX<0){
						stepX=-15;
					}
				}
				remainX--;
			}else{
				stepX=0;
			}
			if(remainY>0){
				if(iteration==0){
					stepY=(byte)(deltaY%15!=0?deltaY%15:(deltaY>0?15:-15));
				}else{
					if(deltaY>0){
						stepY=15;
					}else if(deltaY<0){
						stepY=-15;
					}
				}
				remainY--;
			}else{
				stepY=0;
			}
			//BARRIER
			appliedX = 0;
			appliedY = 0;
			// Runs once; the break at the end leaves after a single pass.
			do{
				int _X = stepX, _Y = stepY;
				if((_X<0)&&(colStart+stepX<0)){
					_X=-(colStart & context.viewport.getMaskX()) + 1;
				}else if((_X>0)&&(colEnd+stepX>context.viewport.getMapWidth())){
					_X=stepX-((colEnd+stepX)&context.viewport.getMaskX())-1;
				}
				if((_Y<0)&&(rowStart+stepY<0)){
					_Y=-(rowStart & context.viewport.getMaskY()) + 1;
				}else if((_Y>0)&&(rowEnd+stepY>context.viewport.getMapHeight())){
					_Y=stepY-((rowEnd+stepY)&context.viewport.getMaskY())-1;
				}
				// Vertical checks run before horizontal ones, so a nudge of _X by 1 set here is
				// then tested by the row checks below.
				if(_Y<0){
					// COLUMN CONTROL: slide sideways around a corner
					if(_X==0){
						if((hasFlag(colStart,rowStart+_Y,row_start_col)||hasFlag(colStart-1,
								rowStart+_Y,row_start_col))&&!hasFlag(colEnd,rowStart+_Y,row_start_col)){
							_X=1;
						}else if(!hasFlag(colStart,rowStart+_Y,row_start_col) && (
								hasFlag(
										colEnd, rowStart+_Y, row_start_col
								) || hasFlag(
										colEnd+1, rowStart+_Y, row_start_col
								))){
							_X = -1;
						}
					}
					// Walks row rowStart+_Y from colStart to colEnd.
					if(hasFlagInColumn(rowStart+_Y,colStart,colEnd,15, row_start_col)){ // Y ekseninde
						_Y=-(rowStart & context.viewport.getMaskY()) + 1;
					}
				}else if(_Y>0){
					// COLUMN CONTROL: slide sideways around a corner
					if(_X==0){
						if((hasFlag(colStart,rowEnd+_Y,column_end_row)||hasFlag(colStart-1,rowEnd+
						_Y,column_end_row))&&!hasFlag(colEnd,rowEnd+_Y,column_end_row)){
							_X=1;
						}else if(!hasFlag(colStart,rowEnd+_Y,column_end_row)&&(hasFlag(colEnd,
						rowEnd+_Y,column_end_row)||hasFlag(colEnd+1,rowEnd+_Y,column_end_row))){
							_X=-1;
						}
					}
					// AŞAĞI YÖN (ITEM)
					if(hasFlagInColumn(rowEnd+_Y,colStart,colEnd,15,
					column_end_row)){
						_Y=_Y-((rowEnd+_Y)&context.viewport.getMaskY())-1;
					}
				}
				if(_X<0){
					// ROW CONTROL (left)
					if(_Y==0){
						if((hasFlag(colStart+_X,rowStart,column_start_row)||hasFlag(colStart+_X,
						rowStart-1,column_start_row))&&!hasFlag(colStart+_X,rowEnd,column_start_row)){
							_Y=1;
						}else if(!hasFlag(colStart+_X,rowStart,column_start_row)&&(hasFlag(
						colStart+_X,rowEnd,column_start_row)||hasFlag(colStart+_X,rowEnd+1,column_start_row))){
							_Y=-1;
						}
					}
					// SOL YÖN (ITEM)
					if(hasFlagInRow(colStart+_X,rowStart,rowEnd,15, column_start_row)){
						// Pulls back with +1, as the map-edge clip above does.
						_X=-(colStart & context.viewport.getMaskX()) + 1;
					}
				}else if(_X>0){
					// ROW CONTROL (right)
					if(_Y==0){
						if((hasFlag(colEnd+_X,rowStart,row_end_col)||hasFlag(colEnd+_X,
						rowStart-1,row_end_col))&&!hasFlag(colEnd+_X,rowEnd,row_end_col)){
							_Y=1;
						}else if(!hasFlag(colEnd+_X,rowStart,row_end_col)&&(hasFlag(
						colEnd+_X,rowEnd,row_end_col)||hasFlag(colEnd+_X,
						rowEnd+1,row_end_col))){
							_Y=-1;
						}
					}
					// SAĞ YÖN (ITEM)
					if(hasFlagInRow(colEnd+_X,rowStart,rowEnd,15, row_end_col)){
						_X=_X-((colEnd+_X)&context.viewport.getMaskX())-1;
					}
				}
				// store the corrected step
				appliedX=(byte)_X;
				appliedY=(byte)_Y;
				break;
			}while(true);
			// Totals are bytes, so a summed movement beyond the byte range wraps.
			totalX+=appliedX;
			colStart+=appliedX;
			colEnd+=appliedX;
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
		}
		context.frameSet.setVelocity(layer,sprite,totalX,totalY);
	}

	/**
	 * Samples every step-th cell from start up to end, then always end itself, so the far edge is
	 * checked even when the span is not a multiple of step.
	 */
	public boolean hasFlagInColumn(int y, int startX, int endX, int step, int flag){
		for(int i=startX; i<endX; i+=step){
			if(hasFlag(i, y, flag)){
				return true;
			}
		}
		if(hasFlag(endX, y, flag)){
			return true;
		}
		return false;
	}


	public boolean hasFlagInRow(int x, int startY, int endY, int step, int flag){
		for(int i=startY; i<endY; i+=step){
			if(hasFlag(x, i, flag)){
				return true;
			}
		}
		if(hasFlag(x, endY, flag)){
			return true;
		}
		return false;
	}

}
