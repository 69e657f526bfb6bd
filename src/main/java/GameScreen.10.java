import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * Level-editor canvas: draws the placement cursor, edits the tile map and loads, saves and deletes
 * level slots. Map cells hold codes 0..255, and codes of 253 and up mean "no tile".
 */
public class GameScreen extends GameCanvas implements Runnable {
	
    public final static String[] packNames = {
		"cocheF1", //0
		"decoracion", //1
		"pack", //2
		"editor", //3
		"juego", //4
		"f" //5
	};

    public final static String[] imageNames = {
        "logolq", //0
        "portada", //1
        "logocom", //2
        "portada", //3
        "tec", //4
        "fondo" //5
    };
	
    private static boolean initialized = false;
    private static byte mediaPack;
    private static Vector canvasEvents = new Vector(1, 1);

    public static boolean gameOver;
    
    private static final String[] bankNames;
    
    public static boolean[] dirtyFlags;

    public static RecordStore recordStore;
    
    /**
     * Holds 19 bytes per slot. Byte 0 is 0 for an empty slot, or ±(altItem+1). Bytes 1..4 hold the
     * record id, and bytes 5..8 are zeroed on every load, save and delete.
     */
    public static byte[] levelData;
    
    public static int offsetX;
    public static int offsetY;

    private static int currentLevel;

    public static int gridHeight;

    /**
     * Each entry is stored as code-128 and read back with +128. Storing 127 therefore reads back
     * as 255, which is an empty cell.
     */
    public static byte[] tileMap;
    public static int boundRight;
    public static int boundLeft;
    public static byte[] spriteFlags;
	public static byte[] spriteOffsetX;
	public static byte[] spriteOffsetY;
    public static byte[] carStates;
    public static short[] carKinds;
    public static short[] carX2;
    public static byte[] animFrames2;
	public static byte[] animTimers;
	public static short[] carY2;
	public static short[] cellFlags;
    private static short bestLapTime;
    private static Image buffer2;
    private static int panelX;
    public static int cellX;
    public static int cellY;
    public static int cellZ;
    public static int screenX;
    public static int screenY;
    public static int[] boundsOut;
    private static int activeSlot;
    private static Image tileImage;
    public static int[] drawArgs;
    private static Graphics bufferGraphics2;
    private static byte aiTimer;
    public static byte cellKind;
    private static byte levelIndex;
    
    public final static byte[] dirDx;
    public final static byte[] dirDy;

    private static int lastTrackTile;
    private static int firstUpperTrackTile;
    private static int lastUpperTrackTile;
    private static int firstStaticTile;
    private static int anchorX;
    private static int anchorY;
    private static byte currentItem;
    private static byte difficulty3;
    private static byte altItem;
    private static boolean needsCheck;
    private static boolean flashing;
    private static boolean hasChanged;
    private static byte[] scratchBuffer;
    
	/**
	 * Draws the piece under the cursor and its outline, using isometric steps of 44 px across and
	 * 22 px down per cell.
	 */
	private static final void drawCursorFrame() {
		int[] trayCell = new int[8];
		int[] xPos = new int[8];
		int[] yPos = new int[8];
		int[] lineX = new int[4];
		int[] lineY = new int[4];
		int cellCount = 1;

		tileToScreen(anchorX, anchorY);

		xPos[0] = screenX + offsetX;
		// Adds 42 px below the converted position to get the cursor's base point.
		yPos[0] = screenY + offsetY + 22 + 20;
		for (int i = 0; i < xPos.length; i++) {
			xPos[i] = xPos[0];
			yPos[i] = yPos[0];
		}

		// The four outline corners (bottom, left, top, right) sit half a cell from the base point.
		lineX[0] = xPos[0];
		lineY[0] = yPos[0] + 22;
		lineX[1] = xPos[0] - 44;
		lineY[1] = yPos[0];
		lineX[2] = xPos[0];
		lineY[2] = yPos[0] - 22;
		lineX[3] = xPos[0] + 44;
		lineY[3] = yPos[0];

		// Items 12 and 20 draw no piece, only an outline. It is lifted 19 px when the upper layer
		// at the anchor holds a category-16 tile.
		if (currentItem == 12 || currentItem == 20) {
			if (codeToCategory(getTileHeight(anchorX, anchorY, 2)) == 16) {
				lineY[0] -= 19;
				lineY[1] -= 19;
				lineY[2] -= 19;
				lineY[3] -= 19;
			}
		} else {
			byte piece = fromDisplayIndex(currentItem);

			trayCell[0] = computeTileIndex(piece, difficulty3);
			switch (currentItem) {
			case 5:
			case 6:
				cellCount = 4;
				// A four-cell piece fills a 2x2 block. These screen offsets match the cells
				// applyMove fills at (x-1,y), (x,y-1) and (x-1,y-1).
				xPos[1] = xPos[0] - 44;
				yPos[1] = yPos[0] - 22;
				xPos[2] = xPos[0] + 44;
				yPos[2] = yPos[0] - 22;
				yPos[3] = yPos[0] - 44;

				lineX[1] -= 44;
				lineY[1] -= 22;
				lineY[2] -= 44;
				lineX[3] += 44;
				lineY[3] -= 22;

				trayCell[1] = computeTileIndex((byte) (6 + (piece == 9 ? 4 : 0)), difficulty3);
				trayCell[2] = trayCell[1] + 1;
				trayCell[3] = trayCell[1] + 2;
				break;
			case 1:
			case 2:
				cellCount = 2;
				// difficulty3 is the rotation 0..3. Cases 0..3 put the second cell 44 px and 22 px
				// toward x-1, y-1, x+1 and y+1, and the outline is widened on that side.
				switch (difficulty3) {
				case 0:
					xPos[1] -= 44;
					lineX[1] -= 44;
					lineY[1] -= 22;
					lineX[2] -= 44;
					yPos[1] -= 22;
					lineY[2] -= 22;
					break;
				case 1:
					xPos[1] += 44;
					yPos[1] -= 22;
					lineX[2] += 44;
					lineY[2] -= 22;
					lineX[3] += 44;
					lineY[3] -= 22;
					break;
				case 2:
					xPos[1] += 44;
					yPos[1] += 22;
					lineX[0] += 44;
					lineY[0] += 22;
					lineX[3] += 44;
					lineY[3] += 22;
					break;
				case 3:
					xPos[1] -= 44;
					yPos[1] += 22;
					lineX[0] -= 44;
					lineY[0] += 22;
					lineX[1] -= 44;
					lineY[1] += 22;
					break;
				}
				trayCell[1] = computeTileIndex(piece, (byte) (difficulty3 + 2));
				break;
			case 0:
				cellCount = 8;

				// The eight-cell piece is a 4x2 block. Rotations 0 and 2 share one layout, and so
				// do 1 and 3.
				switch (difficulty3) {
				case 0:
				case 2:
					xPos[1] = xPos[0] + 44;
					yPos[1] = yPos[0] + 22;
					xPos[2] = xPos[1] + 44;
					yPos[2] = yPos[1] + 22;
					xPos[3] = xPos[2] + 44;
					yPos[3] = yPos[1];
					xPos[4] = xPos[2];
					yPos[4] = yPos[0];
					xPos[5] = xPos[1];
					yPos[5] = yPos[4] - 22;
					xPos[6] = xPos[0];
					yPos[6] = yPos[5] - 22;
					xPos[7] = xPos[6] - 44;
					yPos[7] = yPos[5];

					lineX[0] = xPos[2];
					lineY[0] = yPos[2] + 22;
					lineX[1] = xPos[3] + 44;
					lineY[1] = yPos[3];
					lineX[2] = xPos[6];
					lineY[2] = yPos[6] - 22;
					lineX[3] = xPos[7] - 44;
					lineY[3] = yPos[7];
					break;
				case 1:
				case 3:
					xPos[1] = xPos[0] - 44;
					yPos[1] = yPos[0] + 22;
					xPos[2] = xPos[1] - 44;
					yPos[2] = yPos[1] + 22;
					xPos[3] = xPos[2] - 44;
					yPos[3] = yPos[1];
					xPos[4] = xPos[2];
					yPos[4] = yPos[0];
					xPos[5] = xPos[1];
					yPos[5] = yPos[4] - 22;
					xPos[6] = xPos[0];
					yPos[6] = yPos[5] - 22;
					xPos[7] = xPos[6] + 44;
					yPos[7] = yPos[5];

					lineX[0] = xPos[2];
					lineY[0] = yPos[2] + 22;
					lineX[1] = xPos[3] - 44;
					lineY[1] = yPos[3];
					lineX[2] = xPos[6];
					lineY[2] = yPos[6] - 22;
					lineX[3] = xPos[7] + 44;
					lineY[3] = yPos[7];
					break;
				}

				// The first two cells use the same tile. The rest take five consecutive tiles from
				// the base of piece 26, with cell 5 repeating cell 4.
				trayCell[1] = trayCell[0];

				trayCell[2] = computeTileIndex((byte) 26, difficulty3);
				trayCell[3] = trayCell[2] + 1;
				trayCell[4] = trayCell[2] + 2;
				trayCell[5] = trayCell[4];
				trayCell[6] = trayCell[2] + 3;
				trayCell[7] = trayCell[2] + 4;
				break;
			}

			for (int i = 0; i < cellCount; i++) {
				drawSprite(xPos[i], yPos[i], trayCell[i]);
				int spriteId;
				// 253 means the tile has no overlay sprite.
				if ((spriteId = mapTileToSprite(trayCell[i])) != 253) {
					drawSprite(xPos[i] + spriteOffsetX[spriteId], yPos[i] + spriteOffsetY[spriteId], spriteId);
				}
			}
		}

		int color = 0xFFFFFF;
		if (flashing) {
			color = 0x0000FF;
		}

		// Red for items 12 and 20 overrides the blue flash.
		if (currentItem == 12 || currentItem == 20) {
			color = 0xFF0000;
		}

		bufferGraphics2.setColor(color);
		bufferGraphics2.drawLine(lineX[0], lineY[0], lineX[1], lineY[1]);
		bufferGraphics2.drawLine(lineX[1], lineY[1], lineX[2], lineY[2]);
		bufferGraphics2.drawLine(lineX[2], lineY[2], lineX[3], lineY[3]);
		bufferGraphics2.drawLine(lineX[3], lineY[3], lineX[0], lineY[0]);
	}

    /**
     * Sets bit 32<<8 of the draw flags and moves x by 2 when sprite flag bit 64 is set. Sets bit
     * 64<<8 and moves y by 1 when flag bit 128 is set.
     */
    private static final void drawSprite(int x, int y, int graf) {
        byte params = spriteFlags[graf];
        int params2 = 0;
        if ((params&64)>0) {
            params2 = 32 << 8;
            x += 2;
        }
        if ((params&128)>0) {
            params2 |= (64 << 8);
            y++;
        }
		
        drawArgs[0] = carKinds[graf];
        drawArgs[1] = 0;
        drawArgs[2] = params2;
        byte pack = 2;
        // Tiles from firstStaticTile up to, but not including, firstUpperTrackTile come from pack
        // 1. All others come from pack 2.
        if (graf >= firstStaticTile && graf < firstUpperTrackTile) {
            pack = 1;
        }
        setPackFrame(pack, (byte) 0);
        paintFrame(x, y, drawArgs);
    }
	
	/**
	 * Places the current item at the anchor. It first clears whatever groups occupy the target
	 * cells, then writes the tiles and overlays and queues redraws.
	 */
	private static final void applyMove() {
		int[] cellX = new int[8];
		int[] cellY = new int[8];
		int[] cellIds = new int[8];
		int cellCount = 1;

		for (int i = 0; i < cellX.length; i++) {
			cellX[i] = anchorX;
			cellY[i] = anchorY;
		}

		byte graf = fromDisplayIndex(currentItem);
		cellIds[0] = computeTileIndex(graf, difficulty3);

		switch (currentItem) {
		case 5:
		case 6:
			cellCount = 4;
			cellX[1]--;
			cellY[2]--;
			cellX[3]--;
			cellY[3]--;

			cellIds[1] = computeTileIndex((byte) (6 + (graf == 9 ? 4 : 0)), difficulty3);
			cellIds[2] = cellIds[1] + 1;
			cellIds[3] = cellIds[1] + 2;
			break;
		case 1:
		case 2:
			cellCount = 2;
			cellX[1] = cellX[1] + dirDx[difficulty3];
			cellY[1] = cellY[1] + dirDy[difficulty3];

			cellIds[1] = computeTileIndex(graf, (byte) (difficulty3 + 2));
			break;
		case 0:
			cellCount = 8;

			switch (difficulty3) {
			case 0:
			case 2:
				cellX[1] = cellX[0] + 1;
				cellX[2] = cellX[1] + 1;
				cellX[3] = cellX[2];
				cellY[3] = cellY[2] - 1;
				cellX[4] = cellX[1];
				cellY[4] = cellY[3];
				cellX[5] = cellX[0];
				cellY[5] = cellY[4];
				cellX[6] = cellX[5] - 1;
				cellY[6] = cellY[5];
				cellX[7] = cellX[6];
				break;
			case 1:
			case 3:
				cellY[1] = cellY[0] + 1;
				cellY[2] = cellY[1] + 1;
				cellX[3] = cellX[2] - 1;
				cellY[3] = cellY[2];
				cellX[4] = cellX[3];
				cellY[4] = cellY[1];
				cellX[5] = cellX[4];
				cellY[5] = cellY[0];
				cellX[6] = cellX[5];
				cellY[6] = cellY[5] - 1;
				cellY[7] = cellY[6];
				break;
			}

			cellIds[1] = cellIds[0];

			cellIds[2] = computeTileIndex((byte) 26, difficulty3);
			cellIds[3] = cellIds[2] + 1;
			cellIds[4] = cellIds[2] + 2;
			cellIds[5] = cellIds[4];
			cellIds[6] = cellIds[2] + 3;
			cellIds[7] = cellIds[2] + 4;
			break;
		}

		// Only one start piece may exist unless the new one replaces it
		boolean overwritesStart = false;
		if (currentItem == 0) {
			// This branch only runs when currentItem is 0, so only the anchor cell (i = 0) is
			// tested.
			for (int i = 0; i <= (currentItem == 0 ? 0 : 1); i++) {
				int tile;
				if ((tile = getTileHeight(cellX[i], cellY[i], 0)) < 253 && codeToCategory(tile) == 0) {
					overwritesStart = true;
					break;
				}
			}
			// needsCheck is true while a start piece exists. Dialog 3 aborts the move before any
			// cell is changed.
			if (!overwritesStart && needsCheck) {
				showDialog((byte) 3, (byte) 0);
				return;
			}
			if (!needsCheck) {
				needsCheck = true;
			}
		}

		// Piece 16 is written on layer 2. When it lands on a category 15 or 17 cell, that cell's
		// layer-0 group is cleared first.
		if (graf == 16) {
			byte type;
			if ((type = codeToCategory(getTileHeight(cellX[0], cellY[0], 0))) == 15 || type == 17) {
				resetCell(cellX[0], cellY[0], false);
			}
		} else {
			// Pieces 15 and 17 first drop any layer-2 tile at the anchor. If there is none,
			// resetCell falls through and clears the layer-0 group instead.
			if (graf == 15 || graf == 17) {
				resetCell(cellX[0], cellY[0], true);
			}
			for (int i = 0; i < cellCount; i++) {
				resetCell(cellX[i], cellY[i], false);
			}
		}

		for (int i = 0; i < cellCount; i++) {
			int pos = tileIndex(cellX[i], cellY[i], (graf == 16 ? 2 : 0));
			tileMap[pos] = (byte) (cellIds[i] - 128);
			queueDraw(cellIds[i], 0, cellX[i], cellY[i], (graf == 16 ? 2 : 0));
			int ver;
			if ((ver = mapTileToSprite(cellIds[i])) != 253) {
				setTile(ver, 0, cellX[i], cellY[i], 0);
				queueDraw(ver, 0, cellX[i], cellY[i], 0);
			}
		}

		if (currentItem == 0) {
			needsCheck = true;
		}

		// flashing turns the outline blue.
		flashing = true;
		aiTimer = 15;
		hasChanged = true;
	}

	/**
	 * With cursor set, clears only an upper-layer tile when one exists. Otherwise clears the whole
	 * layer-0 group that contains (x, y), together with its overlays.
	 */
	private static final void resetCell(int x, int y, boolean cursor) {
        if (cursor) {
			int pos = tileIndex(x, y, 2);
			int t1;
			if ((t1 = tileMap[pos]+128) < 253) {
				tileMap[pos]=127;
				queueDraw(t1, 0, x, y, 2);
				return;
			}
        }
		
        int[] cellXs = new int[8];
        int[] cellYs = new int[8];
        cellXs[0] = x;
        cellYs[0] = y;
        byte len;
        if ((len = collectGroup(cellXs, cellYs)) == 0) {
            return;
        }
        for (int i = 0; i<len; i++) {
			int pos = tileIndex(cellXs[i], cellYs[i], 0);
			int old;
			queueDraw((old = tileMap[pos]+128), 0, cellXs[i], cellYs[i], 0);
            if (old < 253) {
				int ver;
                if ((ver = mapTileToSprite(old)) != 253) {
                    setTile(255, 0, cellXs[i], cellYs[i], 0);
                    queueDraw(ver, 0, cellXs[i], cellYs[i], 0);
                }
                tileMap[pos] = 127;
				// Removing any start-piece cell clears the start flag, so a new start can be
				// placed.
				if (codeToCategory(old) == 0) {
					needsCheck = false;
				}
			}
        }
		hasChanged = true;
    }
	
    //Outputs a list of cells to remove
    private static final byte collectGroup(int[] cellXs, int[] cellYs) {
		// Returns 0 for an empty cell. Otherwise it fills the arrays with the group's cells and
		// returns their count: 1, 2, 4 or up to 8.
		int pos = tileIndex(cellXs[0], cellYs[0], 0);
		int old;
		if ((old = tileMap[pos]+128) >= 253) return 0;
		
		byte type = codeToCategory(old);
        byte region = regionOf(old);
        byte graf = toDisplayIndex(type);
        for (int i = 1; i<cellXs.length; i++) {
            cellXs[i] = cellXs[0];
            cellYs[i] = cellYs[0];
        }
        switch (graf) {
            case 0: {
                // Collect up to 8 matching cells, scanning from the end of the map
                int count = 0;
                for (int i = tileMap.length - 1; i >= 0; i--) {
                    int t1;
                    if ((t1 = tileMap[i]+128) == 0 || t1 == 37 || t1 == 19 || t1 == 50 || t1 >= 106 && t1 <= 115) {
                        setTileFromIndex(i);
                        cellXs[count] = cellX;
                        cellYs[count] = cellY;
                        // Stops at 8 because the caller's arrays hold eight cells.
                        if (++count > 7) {
                            break;
                        }
                    }
                }
                return (byte) count;
            }
			case 1:
			case 2:
                switch (region) {
                case 0:
                    cellXs[1]--;
                    break;
                case 1:
                    cellYs[1]--;
                    break;
                case 2:
                    cellXs[1]++;
                    break;
                case 3:
                    cellYs[1]++;
                    break;
                }		            
                return 2;
            case 5:
            case 6:
                // The offset from the piece's base tile tells which cell of the 2x2 block was hit.
                // Cell 0 is shifted so the four entries cover the whole block.
                switch (old-computeTileIndex(type, region)) {
                case 0:
                    cellXs[1]--;
                    cellYs[2]--;
                    cellXs[3]--;
                    cellYs[3]--;
                    break;
                case 1:
                    cellXs[0]++;
                    cellXs[2]++;
                    cellYs[2]--;
                    cellYs[3]--;
                    break;
                case 2:
                    cellYs[0]++;
                    cellXs[1]--;
                    cellYs[1]++;
                    cellXs[3]--;
                    break;
                case 3:
                    cellXs[0]++;
                    cellYs[0]++;
                    cellYs[1]++;
                    cellXs[2]++;
                    break;
                }
                return 4;
            default:
				return 1;
        }
    }
	
	/**
	 * An empty slot starts a fresh map and returns true. Otherwise it loads the stored record. It
	 * returns false when readRecord gives 0 or less.
	 */
	private static final boolean loadSlot(byte slot) {
		int i = slot*19;
		int ptr = i;
		if (levelData[ptr] == 0) {
			altItem = 0;
			loadLevelImage((short) altItem);
			initMap(2, 2, 4);
			requestRedraw();
			needsCheck = false;
			levelData[i+1+4] = 0; 
			levelData[i+1+5] = 0; 
			levelData[i+1+6] = 0; 
			levelData[i+1+7] = 0;
			hasChanged = false;
			return true;
		}
		int rec = readRecord(readInt(levelData, ptr+1), scratchBuffer);

		loadFromBytes(0, scratchBuffer, 0);
		drawTiles();

		// The sign of the status byte only records whether the path check passed. The magnitude
		// minus 1 is the item.
		altItem = (byte) (Math.abs(levelData[ptr])-1);
		loadLevelImage((short) altItem);

		if (rec > 0) {
			int[] targetCells;
			needsCheck = (targetCells = findTargetPoints())!=null;
			hasChanged = false;
			System.gc();
			return true;
		}
		return false;
	}
	
	/**
	 * Returns -1 when the path is valid, the error code from verifyPath when it is not, and -2
	 * when the record write fails. On a write failure the slot entry is left unchanged.
	 */
	private static final byte saveSlot() {
        scratchBuffer[0] = (byte) 0;
        scratchBuffer[1] = (byte) 0;

		int len = serializeMap(0, scratchBuffer, 0);
		int ptr = levelIndex*19;
		int n;
		if ((n = writeRecord(readInt(levelData, ptr+1), scratchBuffer, len+2)) != -1) {
			byte check = verifyPath();
			if (check==-1) {
				// A positive status marks a level whose path passed. A negative status marks one
				// that failed.
				levelData[ptr] = (byte) (altItem+1);
			} else {
				levelData[ptr] = (byte) -(altItem+1);
			}
			writeInt(n, levelData, ptr+1);
			levelData[ptr+1+4] = 0; 
			levelData[ptr+1+5] = 0; 
			levelData[ptr+1+6] = 0; 
			levelData[ptr+1+7] = 0;
			hasChanged = false;
			return check;
		}
		return -2;
	}
	
	private static final boolean deleteSlot(byte slot) {
		int i = slot*19;
		int ptr = i;
		if (levelData[ptr] == 0) return true;
		int rec = readInt(levelData, ptr+1);
		try {
			recordStore.deleteRecord(rec);
		} catch(Exception e) {
			return false;
		}
		levelData[ptr] = 0;
		writeInt(-1, levelData, ptr+1);
		levelData[ptr+1+4] = 0; 
		levelData[ptr+1+5] = 0; 
		levelData[ptr+1+6] = 0; 
		levelData[ptr+1+7] = 0;
		setupRow(ptr);
		return true;
	}
	
	// Returns -1 if the traced path uses every track tile, otherwise an error code
	private static final byte verifyPath() {
		int ways;
		// The trace's -5 and -6 become error codes 5 and 6.
		if ((ways = tracePath(true)) < -1) {
			return (byte) -ways;
		}
		int sum = 0;
        for (int i = 0; i < tileMap.length; i++) {
            int t1;
			if ((t1 = tileMap[i]+128) <= lastTrackTile || (t1 >= firstUpperTrackTile && t1 <= lastUpperTrackTile)) {
                sum++;
				// Tile 18 counts twice, just as the trace counts special tiles twice.
				if (t1 == 18) {
					sum++;
				}
            }
        }
        // Example: 20 counted entries require a traced length of 16.
        sum-=4;
		
        if (ways != sum) {
            return 7;
        }
		return -1;
    }
	
	// Walks the track from its start tile until it returns there; gives the number of steps, or -5/-6 on failure
	private static final int tracePath(boolean specialTiles) {
		int[] targetCells;
		if ((targetCells = findTargetPoints()) == null) {
			System.gc();
			return -5;
		}
		setTileFromIndex(targetCells[0]);
		int sx = cellX;
		int sy = cellY;
		int sz = cellZ;
		int x = sx;
		int y = sy;
		int z = sz;
		int value = getTileHeight(x, y, z);
		byte lastType = 0;
		byte dir = regionOf(value);
		boolean goal = false;
		int len = 0;
		while (!goal) {
			byte currType;

			// Toggles the low bit, turning direction 0 and 1 into each other, and 2 and 3 into
			// each other.
			if (hasKeyCode(value)) {
				if ((dir&1) == 0) {
					dir++;
				} else {
					dir--;
				}
			}
			
            // Reverses direction, for example 1 becomes 3.
            if (isSecondaryKey(value)) {
                dir = (byte)((dir+2)&3);
            }

			// Direction 0 steps to x-1, 1 to y-1, 2 to x+1 and 3 to y+1.
			switch (dir) {
			case 0:
				x--;
				break;
			case 1:
				y--;
				break;
			case 2:
				x++;
				break;
			case 3:
				y++;
				break;
			}
			// Reaching the start cell ends the loop, but that cell is still read and counted in
			// this pass. Outside of -6 returns, this is the only exit.
			if (sx == x && sy == y && sz == z) {
				goal = true;
			}

			int prevValue = value;
			if ((value = getTileHeight(x, y, z)) >= 253) {
				//Try up or down
				z += (z < 2)? 2:-2;
				if ((value = getTileHeight(x, y, z)) >= 253) {
					return -6;
				}
			}
			currType = codeToCategory(value);
			if (lastType == 14) {
				if (currType == 14 || currType == 9) {
				} else if (currType == 3) {
					if (!isMirroredPair(dir, value)) {
						return -6;
					}
				} else {
					return -6;
				} 
			} else if (lastType == 3) {
				if (currType == 3) {
					if ((prevValue == 40 && value != 3) || (prevValue == 3 && value != 40)
							|| (prevValue == 22 && value != 53) || (prevValue == 53 && value != 22)) {
						return -6;
					}
				} else if (currType == 14 || currType == 9) {
					if (!isValidPair(dir, prevValue)) {
						return -6;
					}
				} else if (!isMirroredPair(dir, prevValue)) {
					return -6;
				}
			} else if (lastType == 9) {
				if (currType == 9 || currType == 14) {
				} else if (currType == 3) {
					if (!isMirroredPair(dir, value)) {
						return -6;
					}
				} else {
					return -6;
				}
			} else if (currType == 14 || currType == 9) {
				return -6;
			} else if (currType == 3) {
				if (!isValidPair(dir, value)) {
					return -6;
				}
			}
			
			if (lastType == 16) {
				if (currType != 16) {
					if (currType == 15) {
						if (dir != 3 && dir != 2) {
							return -6;
						}
					} else if (currType == 17) {
						if (dir != 1 && dir != 0) {
							return -6;
						}
					} else {
						return -6;
					}
				}
			} else if (lastType == 15) {
				if ((dir == 1 || dir == 0)) {
					if (currType != 16) {
						return -6;
					}
				} else if (currType == 16 || currType == 15 || currType == 17) {
					return -6;
				}
			} else if (lastType == 17) {
				if ((dir == 2 || dir == 3)) {
					if (currType != 16) {
						return -6;
					}
				} else if (currType == 16 || currType == 15 || currType == 17) {
					return -6;
				}
			} else if (currType == 16) {
				return -6;
			} else if (currType == 15) {
				if (dir == 2 || dir == 3) {
					return -6;
				}
			} else if (currType == 17) {
				if (dir == 1 || dir == 0) {
					return -6;
				}
			}
			
			lastType = currType;	
			// Ramps of types 15 and 17 move the trace to the other layer for the next step.
			if (lastType == 15 || lastType == 17) {
				z += (z < 2)? 2:-2;
			}
			len++;
			//Special tiles
			if (specialTiles && (value == 6 || value == 44 || value == 27 
					|| value == 55 || value == 10 || value == 48 
					|| value == 31 || value == 59)) {
				len++;
			}
		}
		return len;
    }
	
}
