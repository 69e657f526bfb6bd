import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Metodos para construccion y dibujo de los objetos en el juego
 */
public class GameScreen extends GameCanvas implements Runnable {
  /** Nombres de los ficheros del pack */
  public static final String[] packNames = {
    "cocheF1",
    "decoracion",
    "pack",
    "editor",
    "juego",
    "f"
  };
  /** Nombres de las imagenes de pantalla */
  public static final String[] imageNames = {
    "logolq",
    "portada",
    "logocom",
    "portada",
    "tec",
    "fondo"
  };

  private static int auxCounter;
  private static int auxIndex;
  private static int auxState;

  /** Tabla de permutacion de indices */
  public static final int[] permutation = {0, 5, 3, 6, 2, 7, 1, 4};

  private static final String bankNames[];
  public static boolean bolMusic[];
  /** Reproductores de sonido */
  private static Player[] music;
  public static RecordStore RS;

  public static int offsetX;
  public static int offsetY;
  private static int currentLevel;

  public static int mapWidth;
  public static int mapHeight;
  public static int layer;
  public static int cellNum;
  public static int mapWidth2;
  /**
   * One byte per layer per cell, stored row by row: the byte for layer l of cell (col,row) is at
   * row*mapWidth2 + col*layer + l. 127 means an empty layer, 125 marks a cell with every layer
   * empty, and values below 125 are tile numbers shifted down by 128.
   */
  public static byte[] tileMap;

  public static int boundRight;
  public static int boundLeft;
  public static int bottomBound;
  public static int boundTop;
  public static int topEdge;

  private static int tileMargin;
  private static int overlapRows;

  /**
   * One byte per cell, at row*mapWidth + col, holding an extra tile drawn at the layer given by
   * overlayIndex with the frame from overlayParam. 127 means no extra tile.
   */
  private static byte[] cacheBuffer;
  private static byte[] overlayIndex;
  private static byte[] overlayParam;
  public static byte[] spriteFlags;
  public static byte[] spriteOffsetX;
  public static byte[] spriteOffsetY;
  public static short[] carKinds;
  public static byte[] carDirs;
  public static short[] carX2;
  public static byte[] animFrames2;
  public static byte[] animTimers;
  public static byte[] spriteFrames;
  public static byte[] entryFlags;
  public static short[] carY2;
  public static short[] cellFlags;
  public static short[] entryPosZ;
  public static byte[] cornerFlags;
  public static byte[] auxBuffer;
  public static byte[] entryHeights;
  public static byte[] entryCounters;
  public static byte[] entryPhases;
  public static byte[] entryValues;

  private static short[] entryLeft;
  private static short[] entryTop;
  private static short[] entryDepth;

  private static short visibleCount;
  private static boolean ready;
  public static int cellX;
  public static int cellY;
  public static int screenX;
  public static int screenY;
  /**
   * Filled by computeSpriteBounds: [0] and [1] are the width and height, [2] and [3] are the
   * anchor offsets subtracted from the draw point to get the top-left corner.
   */
  public static int[] boundsOut;
  private static int[] backColor;
  private static boolean showCursor;
  private static int[] foreColor;

  private static int cursorIndex;

  private static Image tileImage;
  /**
   * [0] sprite id, [1] frame, [2] draw flags, [3] is always set to -1 here.
   */
  public static int[] drawArgs;

  /**
   * Calcula los limites en pantalla de los tiles ocupados del mapa
   */
  public static void computeBounds(boolean full) {
    // If no layer holds a drawable tile, the bounds keep these sentinel values.
    int leftBound = 32767;
    int rightBound = -32767;
    int topBound = 32767;
    int botBound = -32767;

    for (int row = 0; row < mapHeight; row++) {
      int rowOffset = row * mapWidth2;
      for (int col = 0; col < mapWidth; col++) {
        int tileIndex = rowOffset + col * layer;
        for (int l = 0; l < layer; l++) {
          int tile;
          if ((tile = tileMap[tileIndex + l]) < 125) {
            // A negative carKinds entry means the tile has no sprite, so it adds nothing to the
            // bounds.
            if (carKinds[tile += 128] >= 0) {
              tileToScreen(col, row);
              if (screenX < leftBound) { leftBound = screenX; }
              if (screenX > rightBound) { rightBound = screenX; }

              // This shifts the shared screenY field itself, so the value from tileToScreen is
              // gone after this line.
              screenY += 44;
              int yPos = screenY - spriteOffsetY[tile] - 22 * (l + getSpriteType(tile));
              if (yPos < topBound) { topBound = yPos; }
              if (screenY > botBound) { botBound = screenY; }
            }
          }
        }
      }
    }

    if (!full) {
      // Widens the range by 44 pixels on each side, which is half the 88-pixel tile width.
      rightBound += 44;
      leftBound -= 44;
    }

    boundRight = rightBound;
    boundLeft  = leftBound;
    bottomBound = botBound;
    topEdge     = topBound;
    boundTop    = topBound - currentLevel;
    
  }


  /**
   * **************************** INICIO LOAD MAP FUNCTIONS ****************************************
   */
  public static boolean loadSection(int section) {
    try {
    	DataInputStream i = openSpriteData();
    	// The stream starts with a short header length; the header is skipped before the sections
    	// are scanned.
    	i.skip(i.readShort());
      final boolean readSection = readSection(section,i);
      i.close();
      return readSection;
    } catch (Exception e) {
      return false;
    }
  }


  public static boolean readSection(int section, DataInputStream i) {
    try {
      short readed = 0;
      int section2;
      while (true) {
        // Each record is a short length followed by a section id byte. A length of 0 ends the
        // list, so a missing section returns false.
        if ((readed=i.readShort()) == 0) {
          return false;
        }
        section2 = i.readByte() + 128;
        if (section2 != section) {
          // The length counts the id byte that has already been read.
          i.skip(readed - 1);
          continue;
        }
        break;
      }
      byte dim; // nibble bajo: bloques en X, nibble alto: bloques en Y
      int accum;
      // The shift happens before the mask, so a negative byte still yields 0..15.
      int blocksX = (dim=i.readByte()) & 0xF;
      int blocksY = dim >> 4 & 0xF;
      int layer2 = i.readByte() >> 1;

      // Number of 4-layer slabs, rounded up: for example layer2 = 6 gives 1 + 1 = 2.
      accum = 0;
      if ((layer2 & 0x03) != 0) {
        accum++;
      }
      accum += layer2 >> 2;

      // The map is reset before the blocks are read. If a read then fails, the map stays partly
      // filled and ready is left as it was.
      initMap(blocksX, blocksY, layer2);

      for (int row = 0; row < blocksY; row++) {
        for (int col = 0; col < blocksX; col++) {
          for (int level = 0; level < accum; level++) {
            readBlock(i, col, row, level);
          }
        }
      }
      markEmptyRows();
      ready = true;
      return true;
    } catch (Exception e) {
      return false;
    }
  }


  private static void readBlock(DataInput dataInput, int blockX, int blockY, int blockZ) throws IOException {
    // Each block covers 8x8 cells and 4 layers.
    int xRef = blockX << 3;
    int yRef = blockY << 3;
    int zRef = blockZ << 2;

    int totalSpriteTypes = dataInput.readByte() + 128;
    int totalTiles;

    int type;
    while (totalSpriteTypes > 0) {
      type = dataInput.readByte() + 128;
      totalTiles = dataInput.readByte() + 128;
      while (totalTiles > 0) {
        byte tileData = dataInput.readByte();
        // Bits 0-2 are x, bits 3-5 are y and bits 6-7 are z within the block. For example, 0x5B
        // gives x=3, y=3, z=1.
        int x = (tileData & 7) + xRef;
        int y = ((tileData >> 3) & 7) + yRef;
        int z = ((tileData >> 6) & 3) + zRef;

        // Types with flag 0x20 become entities; all other types are written into the tile map.
        if ((spriteFlags[type] & 0x20) > 0) {
          addSprite(type, x, y, z);
        } else {
          setTileHeight(type, x, y, z);
        }
        totalTiles--;
      }
      totalSpriteTypes--;
    }
  }


  public static void initMap(int w, int v, int t) {
    // Sizes are in 8-cell blocks. For example w=2, v=3, t=4 gives a 16x24 map, cellNum 384,
    // mapWidth2 64 and 1536 tile bytes.
    mapWidth  = w << 3;
    mapHeight = v << 3;
    layer = t;

    cellNum = mapWidth * mapHeight;
    mapWidth2 = mapWidth * layer;
    tileMap = new byte[cellNum * layer];

    cacheBuffer  = new byte[cellNum];
    overlayIndex = new byte[cellNum];
    overlayParam = new byte[cellNum];

    // overlayIndex and overlayParam are left at 0; only the cells and the cache are marked empty.
    clearCells();
    updateBounds(false);
  }


  private static void clearCells() {
    for (int i = 0; i < tileMap.length; i++) {
      tileMap[i] = 127;
    }
    for (int i = 0; i < cacheBuffer.length; i++) {
      cacheBuffer[i] = 127;
    }
  }


  /**
   * Marca con 125 las celdas cuyas capas estan todas vacias
   */
  private static void markEmptyRows() {
    int cellIdx = 0;
    for (int c = 0; c < cellNum; c++) {
      boolean allFree = true;
      for (int l = 0; l < layer; l++) {
        // A cell counts as free only if every layer is still 127.
        if (tileMap[cellIdx + l] != 127) {
          allFree = false;
          break;
        }
      }

      // Fully empty cells get 125 so they can be told apart from partly empty ones. The draw loops
      // skip both, because they test for values below 125.
      if (allFree) {
        for (int l = 0; l < layer; l++) {
          tileMap[cellIdx + l] = 125;
        }
      }
      cellIdx += layer;
    }
  }
  
  
  private static void paintMap(Graphics g, int x, int y, int px, int py, int visibleWidth, int visibleHeight) {
    byte cursorState = (byte) (-1);

    // With no background image, the view is filled with a flat colour.
    if (tileImage == null) {
      g.setClip(x, y, visibleWidth, visibleHeight);
      g.setColor(backColor[0], backColor[1], backColor[2]);
      g.fillRect(x, y, visibleWidth, visibleHeight);
    } else {
      drawTiled(g, x, y, px, py, visibleWidth, visibleHeight);
    }
    g.setColor(foreColor[0], foreColor[1], foreColor[2]);

    computeTileFromScreen(
      px - offsetX,
      py - offsetY
    );

    // Starts a little above and to the left of the first visible cell, so that tall tiles reaching
    // into the view from outside are still drawn.
    int tileCol = cellX - tileMargin - 2;
    int tileRow = cellY - tileMargin;
    // Each tile is 88 pixels wide, and 4 extra tiles cover partial tiles at both edges.
    int tilesPerLine = visibleWidth / 88 + 2 + 2;
    // Lines are 22 pixels apart. Stacked layers and currentLevel lift tiles upward, so rows below
    // the view can still show.
    int lines = (visibleHeight + 22 * layer + currentLevel) / 22 + 3 + tileMargin;
    tileToScreen(tileCol, tileRow);

    int drawX = screenX + offsetX - (px - x);
    int drawY = screenY + 22 + offsetY - (py - y);
    int rowBreak = 1;
    int clipRight = x + visibleWidth;
    int clipBottom = y + visibleHeight;

    int row = tileCol;
    int col = tileRow;
    int currentX = drawX;
    int currentY = drawY;
    // One step right on screen is row+1 and col-1, so the index moves by one cell forward and one
    // map row back.
    int tileInc = layer - mapWidth2;

    int idx = col * mapWidth2 + row * layer;
    int tileInc2 = 0 + (1 - mapWidth);
    int tileIdx = col * mapWidth + row;

    // draw things
    for (int line = 0; line < lines; line++) {
      int baseRow = row;
      int baseCol = col;
      int baseIdx = idx;
      int baseTileIdx = tileIdx;

      for (int step = 0; step < tilesPerLine && col >= 0 && row < mapWidth; step++) {
        // Cells off the map are skipped but still advance the walk. The loop condition stops once
        // the walk can only leave the map.
        if (row < 0 || col >= mapHeight) {
          row++;
          col--;
          currentX += 88;
          idx += tileInc;
          tileIdx += tileInc2;
          continue;
        }
        for (int l = 0; l < layer; l++) {
          // The cursor diamond, 88 wide and 44 tall, is drawn before this layer's tile, so the
          // tile covers it.
          if (showCursor && l == cursorIndex) {
            g.setClip(x, y, visibleWidth, visibleHeight);
            int cursorX = currentX;
            int cursorY = currentY - l * 22;
            g.drawLine(cursorX + 1, cursorY - 22, cursorX + 44, cursorY);
            g.drawLine(cursorX + 44, cursorY, cursorX + 1, cursorY + 22);
            g.drawLine(cursorX, cursorY + 22, cursorX - 44, cursorY);
            g.drawLine(cursorX - 44 + 1, cursorY, cursorX, cursorY - 22);
          }

          byte content;
          if ((content = tileMap[idx + l]) < 125) {
            int tileIndex = content + 128;
            if (carKinds[tileIndex] >= 0) {
              int spriteOffset = 22 * l;

              drawArgs[0] = carKinds[tileIndex];
              int drawSpriteX = currentX + spriteOffsetX[tileIndex];
              int drawSpriteY = currentY + spriteOffsetY[tileIndex] - spriteOffset;
              drawArgs[1] = 0;

              byte spriteProp = spriteFlags[tileIndex];
              int modifiers = 0;
              // Flag 0x40 adds 8192 to the draw flags and nudges the sprite 2 pixels right; flag
              // 0x80 adds 16384 and nudges it 1 pixel down.
              if ((spriteProp & 0x40) > 0) {
                modifiers = 0 | 8192;
                drawSpriteX += 2;
              }
              if ((spriteProp & 0x80) > 0) {
                modifiers |= 16384;
                drawSpriteY++;
              }
              drawArgs[2] = modifiers;
              drawArgs[3] = -1;

              // setPackFrame is only called when the frame changes. The -1 start makes the first
              // tile set it.
              if (cursorState != carDirs[tileIndex]) {
                cursorState = (byte) carDirs[tileIndex];
                setPackFrame(cursorState, (byte)0);
              }

              computeSpriteBounds(drawArgs, boundsOut);
              int bx = drawSpriteX - boundsOut[2];
              int by = drawSpriteY - boundsOut[3];
              if (bx < clipRight
                  && by < clipBottom
                  && bx + boundsOut[0] > x
                  && by + boundsOut[1] > y) {
                g.setClip(x, y, visibleWidth, visibleHeight);
                drawSprite(drawSpriteX, drawSpriteY, drawArgs);
              }
            }
          }

          // The overlay tile is drawn right after the map tile of the layer named in overlayIndex,
          // so it appears above that layer.
          if ((content = cacheBuffer[tileIdx]) < 125
              && l == (int) overlayIndex[tileIdx]) {
            int tileIndex = content + 128;
            if (carKinds[tileIndex] >= 0) {
              int tileIdx2 = (int) overlayParam[tileIdx];
              int spriteOffset = 22 * l;

              drawArgs[0] = carKinds[tileIndex];
              int drawSpriteX = currentX + spriteOffsetX[tileIndex];
              int drawSpriteY = currentY + spriteOffsetY[tileIndex] - spriteOffset;
              drawArgs[1] = tileIdx2;

              byte spriteProp = spriteFlags[tileIndex];
              int modifiers = 0;
              if ((spriteProp & 0x40) > 0) {
                modifiers = 0 | 8192;
                drawSpriteX += 2;
              }
              if ((spriteProp & 0x80) > 0) {
                modifiers |= 16384;
                drawSpriteY++;
              }
              drawArgs[2] = modifiers;
              drawArgs[3] = -1;

              if (cursorState != carDirs[tileIndex]) {
                cursorState = (byte) carDirs[tileIndex];
                setPackFrame(cursorState, (byte)0);
              }

              computeSpriteBounds(drawArgs, boundsOut);

              int bx = drawSpriteX - boundsOut[2];
              int by = drawSpriteY - boundsOut[3];
              if (bx < clipRight
                  && by < clipBottom
                  && bx + boundsOut[0] > x
                  && by + boundsOut[1] > y) {
                g.setClip(x, y, visibleWidth, visibleHeight);
                drawSprite(drawSpriteX, drawSpriteY, drawArgs);
              }

            }
          }
        }
        row++;
        col--;
        currentX += 88;
        idx += tileInc;
        tileIdx += tileInc2;
      }
      // Lines alternate: one starts a column further along at the same x, the next starts a row
      // further along and 44 pixels to the left. Each line is 22 pixels lower.
      rowBreak = rowBreak == 0 ? 1 : 0;
      currentY += 22;
      currentX = drawX;
      if (rowBreak != 0) {
        row = baseRow + 1;
        col = baseCol;
        idx = baseIdx + layer;
        tileIdx = baseTileIdx + 1;
      } else {
        row = baseRow;
        col = baseCol + 1;
        idx = baseIdx + mapWidth2;
        tileIdx = baseTileIdx + mapWidth;
        currentX -= 44;
      }

    }

  }

  /**
   * Recoge los sprites visibles (maximo 30) y los ordena por profundidad para dibujarlos
   */
  private static void sortSprites() {
    visibleCount = 0;

    // At most 30 entries are examined and at most 30 are kept.
    for (int c = 0; c < 30 && visibleCount < 30; c++) {
      if ((entryFlags[c] & 0x10) == 0) {
        continue;
      }
      if (carX2[c] < 0) {
        continue;
      }
      if ((entryFlags[c] & 0x04) > 0) {
        continue;
      }
      // Flag 0x40 entries are sorted by their tile-snapped position; their exact position is
      // filled in after sorting.
      if ((entryFlags[c] & 0x40) > 0) {
        setTileFromSprite(c);
        tileToScreen(cellX, cellY);
        entryLeft[visibleCount] = (short) c;
        entryTop[visibleCount] = (short) screenX;
        entryDepth[visibleCount] = (short) screenY;
        visibleCount++;
      } else {
        cellToScreen(carY2[c], cellFlags[c]);
        entryLeft[visibleCount] = (short) c;
        entryTop[visibleCount] = (short) screenX;
        entryDepth[visibleCount] = (short) screenY;
        visibleCount++;
      }
    }

    // Selection sort: lower entryValues are drawn first. Ties are broken by height overlap, then
    // by screen depth, then by depth plus Z, then by entry index.
    for (int i = 0; i < visibleCount; i++) {
      int cur = i;
      for (int j = i + 1; j < visibleCount; j++) {
        byte b2 = entryValues[entryLeft[j]];
        byte b1 = entryValues[entryLeft[cur]];

        if (b2 < b1) {
          cur = j;
        } else if (b2 == b1) {
          int diff = entryDepth[j] - entryDepth[cur];
          int absDiff = diff < 0 ? -diff : diff;

          // When two entries are within 22 pixels of depth and differ in Z, the lower one goes
          // first unless their height ranges overlap, in which case the higher one goes first. The
          // depth tests below are then skipped.
          if (absDiff < 22) {
            int zDiff;
            if ((zDiff = entryPosZ[entryLeft[j]] - entryPosZ[entryLeft[cur]]) > 0) {
              if (entryPosZ[entryLeft[cur]] + entryHeights[entryLeft[cur]] * 22 > entryPosZ[entryLeft[j]]) {
                cur = j;
              }
              continue;
            }
            if (zDiff < 0) {
              if (entryPosZ[entryLeft[j]] + entryHeights[entryLeft[j]] * 22 > entryPosZ[entryLeft[cur]]) {
                continue;
              }
              cur = j;
              continue;
            }
          }

          if (diff < 0) {
            cur = j;
          } else if (diff == 0) {
            if (entryDepth[j] + entryPosZ[entryLeft[j]] < entryDepth[cur] + entryPosZ[entryLeft[cur]]) {
              cur = j;
            } else if (entryDepth[j] + entryPosZ[entryLeft[j]] == entryDepth[cur] + entryPosZ[entryLeft[cur]] &&
                entryLeft[j] < entryLeft[cur]) {
              cur = j;
            }
          }
        }
      }
      // The three arrays are swapped together so each position still describes the same entry.
      if (cur != i) {
        short swap = entryLeft[i];
        entryLeft[i]= entryLeft[cur];
        entryLeft[cur]= swap;
        swap = entryTop[i];
        entryTop[i]= entryTop[cur];
        entryTop[cur]= swap;
        swap = entryDepth[i];
        entryDepth[i]= entryDepth[cur];
        entryDepth[cur]= swap;
      }
    }

    // Replaces the snapped position used for sorting with the exact position used for drawing.
    for (int i = 0; i < visibleCount; i++) {
      int index = entryLeft[i];
      if ((entryFlags[index] & 0x40) > 0) {
        cellToScreen(carY2[index], cellFlags[index]);
        entryTop[i]= (short) screenX;
        entryDepth[i]= (short) screenY;
      }
    }

  }

  private static void paintSprites(Graphics g, int width, int height) {
    for (int i = 0; i < visibleCount; i++) {
      int indx = (int) entryLeft[i];
      setPackFrame(animFrames2[indx], animTimers[indx]);

      // posZ lifts the sprite upward on screen.
      int anchorX = entryTop[i] + entryCounters[indx] + offsetX;
      int anchorY = entryDepth[i] + entryPhases[indx] + offsetY - entryPosZ[indx];

      int spriteX = cornerFlags[indx] + 128;
      int spriteY = auxBuffer[indx] + 128;

      // The sub-offsets are projected 2:1. For example spriteX=5, spriteY=3 gives x+2 and y+2+1,
      // plus 1 more because spriteX is odd, so y+4.
      int finalX = anchorX + (spriteX - spriteY);
      int finalY = anchorY + ((spriteX >> 1) + (spriteY >> 1));
      if ((spriteX & 1) > 0) {
        finalY++;
      }

      if ((entryFlags[indx] & 0x08) <= 0) {
        drawArgs[0] = carX2[indx];
        drawArgs[1] = (int) spriteFrames[indx];

        byte spriteFlag = entryFlags[indx];
        int drawFlags = 0;
        if ((spriteFlag & 0x01) > 0) {
          drawFlags |= 8192;
          finalX += 2;
        }
        if ((spriteFlag & 0x02) > 0) {
          drawFlags |= 16384;
          finalY++;
        }
        drawArgs[2] = drawFlags;
        drawArgs[3] = -1;
      }

      computeSpriteBounds(drawArgs, boundsOut);
      int w = (int) boundsOut[0];
      int h = (int) boundsOut[1];
      int drawX = finalX - (int) boundsOut[2];
      int drawY = finalY - (int) boundsOut[3];

      if (drawX < width
          && drawY < height
          && drawX + w > 0
          && drawY + h > 0) {
        g.setClip(0, 0, width, height);

        drawSprite(finalX, finalY, drawArgs);

        // Unless flag 0x20 is set, the map blocks in front of the sprite are redrawn over it.
        if ((entryFlags[indx] & 0x20) <= 0) {
          paintLayer(g, width, height, drawX, drawY, w, h,
              carY2[indx], cellFlags[indx], entryPosZ[indx],
              spriteX, spriteY, entryHeights[indx] * 22);
        }
      }
    }
  }


  /**
   * Redibuja, dentro del rectangulo del sprite, los bloques del mapa que quedan delante de el
   */
  private static void paintLayer(Graphics g, int width, int height, int spriteScrX, int spriteScrY, int spriteWidth, int spriteHeight,
                                 int mapX, int mapY, int mapTop, int sx, int sy, int sh) {
    byte cursorState = -1;

    // Starts one cell back in x and one cell forward in y from the sprite's cell. Positions use 22
    // units per cell.
    int mapScrX = mapX / 22 - 1;
    int mapScrY = mapY / 22 + 1;

    // Integer division truncates toward zero, so negative positions need one more step down. For
    // example mapX=-5 gives -2, not -1.
    if (mapX < 0) {
      mapScrX--;
    }
    if (mapY < 0) {
      mapScrY--;
    }

    // overlapRows lines of 3 cells are checked around the sprite.
    int lines = overlapRows;
    tileToScreen(mapScrX, mapScrY);
    int baseX = screenX + offsetX;
    int baseY = screenY + 22 + offsetY;

    int spriteScrRight = spriteScrX + spriteWidth;
    int spriteScrBottom = spriteScrY + spriteHeight;
    int left = mapX + sx;
    int top = mapY + sy;
    // Sprite far corner: position plus sub-offset on x and y, and base plus height on Z.
    int topM2 = mapTop + sh;

    int offs = 0;
    int row = mapScrX;
    int col = mapScrY;
    int lastMapNum = baseX;
    int mapNum = col * mapWidth2 + row * layer;
    int xInc = layer - mapWidth2;

    int mapNum2 = col * mapWidth + row;
    int xInc2 = 0 + (1 - mapWidth);
    // draw blocks in MAP
    for (int j = 0; j < lines; j++) {
      int baseRow = row;
      int baseCol = col;
      int curMapNum = mapNum;
      int curMapNum2 = mapNum2;

      for (int i = 0; i < 3 && col >= 0 && row < mapWidth; i++) {
        if (row < 0 || col >= mapHeight) {
          row++;
          col--;
          lastMapNum += 88;
          mapNum += xInc;
          mapNum2 += xInc2;
          continue;
        }

        for (int l = 0; l < layer; l++) {
          int curBlock = tileMap[mapNum + l];
          if (curBlock < 125) {
            curBlock += 128;
            // Blocks with flag 0x08 are never drawn over sprites. The block height is the low 3
            // flag bits times 22.
            if (carKinds[curBlock] >= 0 && (spriteFlags[curBlock] & 0x08) <= 0) {
              int blockZ = l * 22;

              int h = (spriteFlags[curBlock] & 0x07) * 22;
              int blockX = row * 22;
              int blockY = col * 22;
              // The block must reach above the sprite's base, extend past its near x and y, and
              // lie in front on at least one axis.
              if (mapTop < blockZ + h
                  && mapX < blockX + 22
                  && mapY < blockY + 22
                  && (blockX >= left || blockY >= top || blockZ >= topM2)) {
                int spriteNum = curBlock;
                int drawX = lastMapNum + spriteOffsetX[spriteNum];
                int drawY = baseY + spriteOffsetY[spriteNum] - blockZ;

                drawArgs[0] = carKinds[spriteNum];
                drawArgs[1] = 0;

                byte spriteFlag = spriteFlags[spriteNum];
                int drawFlags = 0;
                if ((spriteFlag & 0x40) > 0) {
                  drawFlags |= 8192;
                  drawX += 2;
                }
                if ((spriteFlag & 0x80) > 0) {
                  drawFlags |= 16384;
                  drawY++;
                }
                drawArgs[2] = drawFlags;
                drawArgs[3] = -1;

                // if this sprite frame is different from the current one, set it
                if (cursorState != carDirs[spriteNum]) {
                  cursorState = (byte) carDirs[spriteNum];
                  setPackFrame(cursorState, (byte)0);
                }

                // check if we need to draw this sprite
                computeSpriteBounds(drawArgs, boundsOut);
                int drawBoxLeft = drawX - (int) boundsOut[2];
                int drawBoxTop = drawY - (int) boundsOut[3];
                int drawBoxRight;
                int drawBoxBottom;
                if (drawBoxLeft < width
                    && drawBoxTop < height
                    && (drawBoxRight = drawBoxLeft + (int) boundsOut[0]) > 0
                    && (drawBoxBottom = drawBoxTop + (int) boundsOut[1]) > 0
                    && spriteScrX < drawBoxRight
                    && drawBoxLeft < spriteScrRight
                    && spriteScrY < drawBoxBottom
                    && drawBoxTop < spriteScrBottom) {
                  // The clip is the sprite rectangle, so only the covering part of the block is
                  // redrawn.
                  g.setClip(spriteScrX, spriteScrY, spriteWidth, spriteHeight);
                  drawSprite(drawX, drawY, drawArgs);
                }
              }
            }
          }

          // The overlay tile gets the same in-front test as the map tile.
          if ((curBlock = cacheBuffer[mapNum2]) < 125 && l == (int) overlayIndex[mapNum2]) {
            int spriteNum = curBlock + 128;
            if (carKinds[spriteNum] >= 0 && (spriteFlags[spriteNum] & 0x08) <= 0) {
              int blockZ = l * 22;
              int h = (spriteFlags[spriteNum] & 0x07) * 22;
              int blockX = row * 22;
              int blockY = col * 22;

              if (mapTop < blockZ + h
                  && mapX < blockX + 22
                  && mapY < blockY + 22
                  && (blockX >= left || blockY >= top || blockZ >= topM2)) {
                int drawX = lastMapNum + spriteOffsetX[spriteNum];
                int drawY = baseY + spriteOffsetY[spriteNum] - blockZ;

                drawArgs[0] = carKinds[spriteNum];
                drawArgs[1] = (int) overlayParam[mapNum2];

                byte spriteFlag = spriteFlags[spriteNum];
                int drawFlags = 0;
                if ((spriteFlag & 0x40) > 0) {
                  drawFlags |= 8192;
                  drawX += 2;
                }
                if ((spriteFlag & 0x80) > 0) {
                  drawFlags |= 16384;
                  drawY++;
                }
                drawArgs[2] = drawFlags;
                drawArgs[3] = -1;

                if (cursorState != carDirs[spriteNum]) {
                  cursorState = (byte) carDirs[spriteNum];
                  setPackFrame(cursorState, (byte)0);
                }

                computeSpriteBounds(drawArgs, boundsOut);
                int drawBoxLeft = drawX - (int) boundsOut[2];
                int drawBoxTop = drawY - (int) boundsOut[3];
                int drawBoxRight;
                int drawBoxBtm;

                if (drawBoxLeft < width
                    && drawBoxTop < height
                    && (drawBoxRight = drawBoxLeft + (int) boundsOut[0]) > 0
                    && (drawBoxBtm = drawBoxTop + (int) boundsOut[1]) > 0
                    && spriteScrX < drawBoxRight
                    && drawBoxLeft < spriteScrRight
                    && spriteScrY < drawBoxBtm
                    && drawBoxTop < spriteScrBottom) {
                  g.setClip(spriteScrX, spriteScrY, spriteWidth, spriteHeight);
                  drawSprite(drawX, drawY, drawArgs);
                }
              }
            }
          }

        }
        row++;
        col--;
        lastMapNum += 88;

        mapNum += xInc;
        mapNum2 += xInc2;
      }
      // Same line alternation as paintMap: row+1 shifts 44 pixels right, col+1 shifts 44 pixels
      // left.
      offs = offs == 0 ? 1 : 0;
      baseY += 22;

      if (offs != 0) {
        row = baseRow + 1;
        col = baseCol;
        mapNum  = curMapNum + layer;
        mapNum2 = curMapNum2 + 1;
        lastMapNum = baseX + 44;
      } else {
        row = baseRow;
        col = baseCol + 1;
        mapNum  = curMapNum + mapWidth2;
        mapNum2 = curMapNum2 + mapWidth;
        lastMapNum = baseX;
      }

    }
  }
 
  /**
   * Convierte una posicion del mapa en coordenadas isometricas de pantalla (screenX, screenY)
   */
  public static void cellToScreen(int nW, int nH) {
    // 2:1 projection: screenX = 2*(nW-nH) and screenY = nW+nH. For example (50,30) gives (40,80).
    int w = nW / 22 * 22;
    int h = nH / 22 * 22;
    nW -= w;
    nH -= h;
    int x = w << 1;
    int y = h << 1;
    int x2 = nW << 1;
    int y2 = nH << 1;
    screenX = x - y + x2 - y2;
    screenY = w + h + nW + nH;
  }


}
