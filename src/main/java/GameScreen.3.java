import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameScreen
extends GameCanvas
implements Runnable {
    public static final String[] dataFiles = {"cocheF1", "decoracion", "pack", "editor", "juego", "f"};
    public static final String[] imageFiles = {"logolq", "portada", "logocom", "portada", "tec", "fondo"};
    private static long lastTick;
    private static Graphics backBuffer;
    private static byte mode;
    private static byte subMode;
    private static int frameCounter;
    private static int selectedIndex;
    private static Image backgroundImage2;
    public static byte currentPackFrame;
    public static final String[] menuLabels;
    public static boolean gameOver;
    private static final String[] bankNames;
    private static int currentPlayer;
    private static long playerTimeLeft;
    public static boolean[] flags;
    public static boolean[] dirtyFlags;
    private static Player[] players;
    public static RecordStore recordStore;
    public static int offsetX;
    public static int offsetY;
    private static int scrollX;
    private static int scrollY;
    public static int mapWidth;
    public static int gridHeight;
    public static int layerCount;
    public static int cellCount;
    public static int currentLevel2;
    public static byte[] tileMap;
    public static int boundRight;
    public static int boundLeft;
    public static int bottomBound;
    private static int minFuel;
    public static byte[] spriteFlags;
    public static byte[] spriteOffsetX;
    public static byte[] spriteOffsetY;
    public static byte[] carStates;
    public static byte[] carLanes;
    public static short[] carKinds;
    public static byte[] carDirs;
    public static short[] carX2;
    public static byte[] blockedFlags;
    public static byte[] animFrames2;
    public static byte[] animTimers;
    public static byte[] entryFlags;
    public static short[] carY2;
    public static short[] cellFlags;
    public static short[] entryPosZ;
    public static byte[] cornerFlags;
    public static byte[] auxBuffer;
    public static byte[] entryTimers;
    public static byte[] entryPhases;
    public static byte[] entryCounters;
    public static byte[] entryValues;
    private static short bestLapTime;
    private static int lapTimer;
    public static int cellX;
    public static int cellY;
    public static int cellZ;
    public static int pixelX;
    public static int pixelY;
    public static int pixelZ;
    public static int screenX;
    public static int screenY;
    private static boolean flagged;
    private static int[] foreColor;
    private static int cursorIndex;
    private static Image tileImage;
    private static int animSpeed;
    private static int clipHeight;
    private static int animTimer;
    private static int tileHeight;
    private static short[] colorCounts;
    public static int[] drawArgs;
    private static Graphics bufferGraphics2;
    private static byte currentScreen;
    private static boolean needsRedraw;
    public static Image backgroundImage;
    public static final int[] helpItems;
    public static int carSpacing;
    public static int bottomY;
    public static int listTop;
    public static int footerY;
    private static byte[] scratchBuffer;
    private static byte nextScreen;
    private static byte prevState;

    /**
     * Inverts tileToScreen: sx + 2*sy is 88*tx and sx - 2*sy is -88*ty. Feeding back (44, 22), the
     * screen point of tile (1, 0), gives n = 44, cellX = 88/88 = 1 and cellY = 0/-88 = 0.
     */
    public static void computeTileFromScreen(int sx, int sy) {
        int n = sy << 1;
        cellX = (sx + n) / 88;
        cellY = (sx - n) / -88;
        // Integer division truncates toward zero, so a negative sum would otherwise land in the
        // cell nearer zero; this steps it one cell lower.
        if (cellX <= 0 && sx + n < 0) {
            --cellX;
        }
        if (cellY <= 0 && n - sx < 0) {
            --cellY;
        }
    }

    public static void tileToScreen(int tx, int ty) {
        // Each tile step moves 44 pixels across and 22 down, so (1, 0) maps to (44, 22) and (0, 1)
        // to (-44, 22).
        screenX = tx * 44 - ty * 44;
        screenY = tx * 22 + ty * 22;
    }

    public static void setTileFromSprite(int index) {
        GameScreen.setTileFromPosition(carY2[index], cellFlags[index], entryPosZ[index]);
    }

    /**
     * World positions use 22 units per cell along every axis.
     */
    public static void setTileFromPosition(int posX, int posY, int posZ) {
        cellX = posX / 22;
        cellY = posY / 22;
        cellZ = posZ / 22;
        // Only x and y are stepped down for negative input; for example -5 gives cell -1 instead
        // of 0.
        if (posX < 0) {
            --cellX;
        }
        if (posY < 0) {
            --cellY;
        }
    }

    public static void setPixelFromTile(int tx, int ty, int tz) {
        pixelX = tx * 22;
        pixelY = ty * 22;
        pixelZ = tz * 22;
    }

    public static void updateSpriteScreen(int index) {
        GameScreen.cellToScreen(carY2[index], cellFlags[index]);
        int xPos = screenX + entryPhases[index] + offsetX;
        int yPos = screenY + entryCounters[index] + offsetY - entryPosZ[index];
        // Byte fields are stored biased by -128, so adding 128 recovers 0..255.
        int tx = cornerFlags[index] + 128;
        int ty = auxBuffer[index] + 128;
        // The two extents shift the point isometrically: one pixel across and half a pixel down
        // per unit. The half pixel lost when tx is odd is added back below.
        xPos += tx - ty;
        yPos = yPos + (tx >> 1) + (ty >> 1);
        if ((tx & 1) > 0) {
            ++yPos;
        }
        screenX = xPos;
        screenY = yPos;
    }

    public static void setTileHeight(int value, int tx, int ty, int tz) {
        int idx = GameScreen.tileIndex(tx, ty, tz);
        // Tile values at 253 and above act as markers rather than tiles: getTileHeight returns 253
        // outside the map, and serializeMap skips them.
        GameScreen.tileMap[idx] = (byte)(value - 128);
        int type = spriteFlags[value];
        // Bit 0x10 marks a value that also fills the cells above it. The low 3 bits give its
        // height, including the base cell.
        if ((type & 0x10) == 0) {
            return;
        }
        GameScreen.fillTileColumnIfLower(tx, ty, tz + 1, (type & 7) - 1, 254);
    }

    public static void fillTileColumn(int tx, int ty, int tz, int length, int value) {
        int idx = GameScreen.tileIndex(tx, ty, tz);
        // The z cells of one (x, y) column are contiguous in tileMap. Clamping keeps the fill from
        // running into the next column.
        int room = layerCount - tz;
        if (length > room) {
            length = room;
        }
        for (int i = idx; i < idx + length; ++i) {
            GameScreen.tileMap[i] = (byte)(value - 128);
        }
    }

    /**
     * The signed test below is the same as an unbiased value under 253. Filling stops at the first
     * real tile and overwrites only marker cells.
     */
    private static void fillTileColumnIfLower(int tx, int ty, int tz, int length, int value) {
        int idx = GameScreen.tileIndex(tx, ty, tz);
        int room = layerCount - tz;
        if (length > room) {
            length = room;
        }
        for (int i = idx; i < idx + length; ++i) {
            if (GameScreen.tileMap[i] < 125) {
                return;
            }
            GameScreen.tileMap[i] = (byte)(value - 128);
        }
    }

    private static boolean isInBounds(int x, int y, int z) {
        return x >= 0 && x < mapWidth && y >= 0 && y < gridHeight && z >= 0 && z < layerCount;
    }

    /**
     * The sprite is centred in its cell: tx*22 + 11 minus half its x extent. For tx = 2 and an
     * extent of 22 that gives 44 + 11 - 11 = 44.
     */
    public static int addSprite(int spriteIndex, int tx, int ty, int tz) {
        int slot = GameScreen.findFreeSpriteSlot();
        carX2[slot] = carKinds[spriteIndex];
        blockedFlags[slot] = carDirs[spriteIndex];
        cornerFlags[slot] = carStates[spriteIndex];
        auxBuffer[slot] = carLanes[spriteIndex];
        entryPhases[slot] = spriteOffsetX[spriteIndex];
        entryCounters[slot] = spriteOffsetY[spriteIndex];
        animFrames2[slot] = 0;
        animTimers[slot] = 0;
        entryPosZ[slot] = (short)(tz * 22);
        entryValues[slot] = 0;
        carY2[slot] = (short)(tx * 22 + 11 - (carStates[spriteIndex] + 128 >> 1));
        cellFlags[slot] = (short)(ty * 22 + 11 - (carLanes[spriteIndex] + 128 >> 1));
        int type = spriteFlags[spriteIndex];
        // Bit 0x10 marks the slot as used for findFreeSpriteSlot. The top two bits of the type are
        // kept in the low bits.
        entryFlags[slot] = (byte)(0x10 | type >> 6 & 3);
        entryTimers[slot] = (byte)(type & 7);
        if ((type & 0x10) > 0) {
            GameScreen.fillTileColumn(tx, ty, tz, entryTimers[slot], 254);
        }
        return slot;
    }

    /**
     * There are 30 slots. Returns -1 when all are in use.
     */
    public static int findFreeSpriteSlot() {
        for (int slot = 0; slot < 30; ++slot) {
            if ((entryFlags[slot] & 0x10) != 0) continue;
            return slot;
        }
        return -1;
    }

    public static void translateSprite(int index, int dx, int dy, int dz) {
        carY2[index] = (short)(carY2[index] + dx);
        cellFlags[index] = (short)(cellFlags[index] + dy);
        entryPosZ[index] = (short)(entryPosZ[index] + dz);
    }

    /**
     * Directions 0 and 2 move along y, 1 and 3 along x, and 4 moves up. Any other value moves
     * down.
     */
    public static void moveSpriteByDirection(int index, int dir, int amount) {
        if (dir == 0) {
            GameScreen.translateSprite(index, 0, -amount, 0);
        } else if (dir == 2) {
            GameScreen.translateSprite(index, 0, amount, 0);
        } else if (dir == 3) {
            GameScreen.translateSprite(index, amount, 0, 0);
        } else if (dir == 1) {
            GameScreen.translateSprite(index, -amount, 0, 0);
        } else if (dir == 4) {
            GameScreen.translateSprite(index, 0, 0, amount);
        } else {
            GameScreen.translateSprite(index, 0, 0, -amount);
        }
    }

    /**
     * z is the innermost axis. setTileFromIndex undoes this only when currentLevel2 equals
     * mapWidth * layerCount.
     */
    public static int tileIndex(int x, int y, int z) {
        return y * currentLevel2 + x * layerCount + z;
    }

    public static void setTileFromIndex(int index) {
        cellZ = index % layerCount;
        int n = index / layerCount;
        cellX = n % mapWidth;
        cellY = n / mapWidth;
    }

    public static int getTileHeight(int x, int y, int z) {
        if (x >= 0 && y >= 0 && z >= 0 && x < mapWidth && y < gridHeight && z < layerCount) {
            return tileMap[GameScreen.tileIndex(x, y, z)] + 128;
        }
        // Coordinates outside the map read as the 253 marker.
        return 253;
    }

    public static void setScreenFromSprite(int index) {
        GameScreen.cellToScreen(carY2[index], cellFlags[index]);
        scrollX = screenX + entryPhases[index];
        scrollY = screenY + entryCounters[index] - entryPosZ[index];
    }

    public static void setScreenPosition(int newX, int newY) {
        scrollX = newX;
        scrollY = newY;
    }

    public static void setFlagged(boolean on) {
        flagged = on;
    }

    public static void setViewPoint(int[] values) {
        foreColor[0] = values[0];
        foreColor[1] = values[1];
        foreColor[2] = values[2];
    }

    /**
     * A new image resets the source rectangle to the whole image. A null image keeps the old size
     * values.
     */
    public static final void setTileImage(Image tile) {
        GameScreen.tileImage = tile;
        if (tileImage != null) {
            animSpeed = 0;
            clipHeight = 0;
            animTimer = tile.getWidth();
            tileHeight = tile.getHeight();
        }
    }

    public static final void setTileSource(int speed, int timer, int tick, int clip) {
        animSpeed = speed;
        clipHeight = timer;
        animTimer = tick;
        tileHeight = clip;
    }

    // Fills the given area with copies of the tile image, aligned to the map offset.
    private static void drawTiled(Graphics graphics, int scrollX, int scrollY, int x, int y, int width, int height) {
        if (tileImage == null) {
            return;
        }
        int relX = x - GameScreen.offsetX;
        int relY = y - GameScreen.offsetY;
        // Floor division for negative offsets: with a width of 16, relX = -1 and relX = -16 both
        // give column -1.
        int col0 = relX >= 0 ? relX / animTimer : (relX + 1) / animTimer - 1;
        int row0 = relY >= 0 ? relY / tileHeight : (relY + 1) / tileHeight - 1;
        int col1 = (relX + width - 1) >= 0 ? (relX + width - 1) / animTimer : (relX + width) / animTimer - 1;
        int row1 = (relY + height - 1) >= 0 ? (relY + height - 1) / tileHeight : (relY + height) / tileHeight - 1;
        int drawX = col0 * animTimer + GameScreen.offsetX - (x - scrollX);
        int drawY = row0 * tileHeight + GameScreen.offsetY - (y - scrollY);
        int origDrawX = drawX;
        int startCol = col0;
        for (int row = row0; row <= row1; ++row) {
            for (int col = startCol; col <= col1; ++col) {
                // clipRect only narrows the clip, so the full area is restored before each tile's
                // rectangle is intersected.
                graphics.setClip(scrollX, scrollY, width, height);
                graphics.clipRect(drawX, drawY, animTimer, tileHeight);
                // animSpeed and clipHeight select the source offset inside tileImage. Anchor 20 is
                // TOP | LEFT.
                graphics.drawImage(tileImage, drawX - animSpeed, drawY - clipHeight, 20);
                drawX += animTimer;
            }
            drawX = origDrawX;
            drawY += tileHeight;
        }
    }

    // Entries are stored as a 2-byte length, then the id byte and data; a zero length ends the list.
    public static void removeEntry(int id, byte[] data, int start) {
        int pos = start;
        int chunkLen;
        // A list without a zero length word runs past the array and throws.
        while ((chunkLen = (data[pos] & 0xFF) << 8 | data[pos + 1] & 0xFF) != 0) {
            pos += 2;
            if (data[pos] + 128 != id) {
                pos += chunkLen;
                continue;
            }
            // Shifts everything after the entry down over it and its length word, copying through
            // the array's end. The terminator moves along; the freed bytes at the end are not
            // cleared.
            System.arraycopy((Object)data, (int)(pos + chunkLen), (Object)data, (int)(pos - 2), (int)(data.length - pos - chunkLen));
            return;
        }
    }

    // Writes the tile map as blocks of 8x8x4 cells, each listing its tile values with their cell positions.
    public static int serializeMap(int id, byte[] buffer, int pos) {
        int start = pos;
        int chunkLen;
        // Removes every existing entry with this id before writing the new one. After a removal
        // pos already points at the following entry.
        while ((chunkLen = (buffer[pos] & 0xFF) << 8 | buffer[pos + 1] & 0xFF) != 0) {
            pos += 2;
            if (buffer[pos] + 128 != id) {
                pos += chunkLen;
                continue;
            }
            pos -= 2;
            GameScreen.removeEntry(id, buffer, pos);
        }
        // Only whole blocks are written: cells past a multiple of 8 in x or y, or of 4 in z, are
        // left out. Each block count must fit in 4 bits.
        int cols = gridHeight >> 3;
        int rows = mapWidth >> 3;
        int stripsY = layerCount >> 2;
        int strideZ = layerCount << 3;
        int stripHeight = layerCount << 6;
        int strideY = rows * stripHeight;
        // One y step in tileMap, which equals mapWidth * layerCount only when mapWidth is a
        // multiple of 8.
        int strideX = rows * strideZ;
        int i0 = 0;
        pos = start + 2;
        buffer[pos++] = (byte)(id - 128);
        buffer[pos++] = (byte)(cols << 4 | rows);
        buffer[pos++] = (byte)(layerCount << 1);
        for (int csX = 0; csX < cols; ++csX) {
            int i1 = i0;
            for (int csY = 0; csY < rows; ++csY) {
                int i2 = i1;
                for (int stripZ = 0; stripZ < stripsY; ++stripZ) {
                    int i;
                    int tile;
                    for (i = 0; i < 256; ++i) {
                        colorCounts[i] = 0;
                    }
                    int i3 = i2;
                    for (int y = 0; y < 8; ++y) {
                        int i4 = i3;
                        for (int x = 0; x < 8; ++x) {
                            int i5;
                            for (i5 = 0; i5 < 4; ++i5) {
                                tile = tileMap[i4 + i5] + 128;
                                if (tile >= 253) continue;
                                ++colorCounts[tile];
                            }
                            i4 += layerCount;
                        }
                        i3 += strideX;
                    }
                    tile = 0;
                    for (i = 0; i < 256; ++i) {
                        if (colorCounts[i] <= 0) continue;
                        ++tile;
                    }
                    // Block layout: number of distinct values, then for each value its byte, its
                    // count, and that many position bytes.
                    buffer[pos++] = (byte)(tile - 128);
                    if (tile > 0) {
                        for (i = 0; i < 256; ++i) {
                            if (colorCounts[i] <= 0) continue;
                            buffer[pos++] = (byte)(i - 128);
                            buffer[pos] = (byte)(colorCounts[i] - 128);
                            // From here colorCounts[i] becomes the write cursor for that value's
                            // positions. For a count of 3 written at p, pos moves to p + 5 and the
                            // cursor to p + 2.
                            pos += colorCounts[i] + 1;
                            colorCounts[i] = (short)(pos - colorCounts[i]);
                        }
                    }
                    i3 = i2;
                    for (int y2 = 0; y2 < 8; ++y2) {
                        int i6 = i3;
                        for (int x2 = 0; x2 < 8; ++x2) {
                            int i7;
                            for (i7 = 0; i7 < 4; ++i7) {
                                tile = tileMap[i6 + i7] + 128;
                                if (tile >= 253) continue;
                                int n4 = colorCounts[tile]++;
                                // Position byte: x in bits 0-2, y in bits 3-5, z in bits 6-7.
                                buffer[n4] = (byte)(y2 << 3 | x2 | i7 << 6);
                            }
                            i6 += layerCount;
                        }
                        i3 += strideX;
                    }
                    i2 += 4;
                }
                i1 += strideZ;
            }
            i0 += strideY;
        }
        // The length includes the 2-byte header and must fit in 16 bits. Two zero bytes then
        // terminate the list.
        int len = pos - start;
        buffer[start] = (byte)(len >> 8);
        buffer[start + 1] = (byte)(len & 0xFF);
        buffer[pos] = 0;
        buffer[pos + 1] = 0;
        return len;
    }

    /**
     * Any exception, including one from malformed data, is reported as false.
     */
    public static boolean loadFromBytes(int id, byte[] data, int start) {
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            dis.skip(start);
            boolean result = GameScreen.readSection(id, dis);
            dis.close();
            return result;
        }
        catch (Exception e) {
            return false;
        }
    }

    public static final void initGame() {
        drawArgs = new int[6];
        GameScreen.allocVisitedFlags();
        GameScreen.initState();
        GameScreen.setGameState(4);
        GameScreen.setViewHeight(0);
        GameScreen.initRoutes();
        GameScreen.initArrays();
        GameScreen.loadPack2((byte)5);
        GameScreen.setFont((byte)5, (byte)0);
        GameScreen.loadText(1);
        GameScreen.initSaveData();
        GameScreen.changeState((byte)0);
        carSpacing = 85;
        listTop = carSpacing;
        // The footer sits two 12-pixel lines below the list top: 85 + 24 = 109.
        footerY = carSpacing + 12 + 12;
        bottomY = footerY;
        scratchBuffer = new byte[20];
        GameScreen.flags[0] =  true;
        GameScreen.loadPlayer(0);
        GameScreen.loadPlayer(1);
        GameScreen.loadPlayer(2);
    }

    private static void renderTransition() {
        // Repaints only after handleInput or another caller sets needsRedraw. drawCurrentScreen
        // clears it.
        if (!needsRedraw) {
            return;
        }
        GameScreen.paintScene(bufferGraphics2);
        GameScreen.drawHud();
        GameScreen.drawItemList(helpItems);
    }

    private static void handleInput() {
        // The first key set returns to prevState and switches to nextScreen. The second only
        // returns and requests a redraw.
        if (GameScreen.isPressedThisFrame(131088)) {
            currentScreen = prevState;
            GameScreen.changeState(nextScreen);
        } else if (GameScreen.isPressedThisFrame(262144)) {
            needsRedraw = true;
            currentScreen = prevState;
        }
    }

    private static void drawCurrentScreen() {
        if (prevState == 1 || prevState == 3) {
            bufferGraphics2.setColor(0x131C27);
            bufferGraphics2.fillRect(0, 0, 240, 260);
            if (backgroundImage != null) {
                // Shift binds looser than minus, so this centres the image across the 240-pixel
                // width.
                bufferGraphics2.drawImage(backgroundImage, 240 - backgroundImage.getWidth() >> 1, 0, 20);
            }
        } else if (prevState == 2) {
            GameScreen.paintScene(bufferGraphics2);
            GameScreen.drawHud();
        }
        int titleBottom = GameScreen.measureWrapped(220, 3966, 3978, 0) + 24;
        // Centres the panel in the 260-pixel height: a panel 100 high starts at 80.
        int panelY = 260 - titleBottom >> 1;
        GameScreen.drawPanel(3, panelY, 234, titleBottom);
        GameScreen.setFont((byte)5, (byte)0);
        GameScreen.fitsText(13, panelY + 12, 214, 1000, 3966, 3978, 0);
        bufferGraphics2.setColor(0x131C27);
        // The bottom 20 pixels, from y 240, are cleared for the footer icons.
        bufferGraphics2.fillRect(0, 240, 240, 20);
        GameScreen.drawFooterIcons((byte)12);
        needsRedraw = false;
    }
}
