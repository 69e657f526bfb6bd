import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public class a extends GameCanvas implements Runnable {
    public static final String[] packNames = new String[]{ "cocheF1", "decoracion", "pack", "editor", "juego", "f" };
    public static final String[] imageNames = new String[]{"logolq", "portada", "logocom", "portada", "tec", "fondo"};

    private static int sleepBase = 0;
    private static Random rnd;
    public static Graphics g;
    private static boolean init = false;

    private static byte state, currState = 0;
    private static Vector eventQueue = new Vector( 1, 1 );
    private static int ticksSinceLastFrame;
    public static int eventSeq;
    public static final int charMasks[] = {  0x0,  0x5a, 0x6000, 0x605a, 0x2000, 0x405a, 0x4000, 0x205a };
    public static final int permutation[] = {0,0x5,0x3,0x6,0x2,0x7,0x1,0x4};
    public static SpritePack[] levels;
    public static byte levelCount;
    private static final String[] keys;
    private static final String[] optionLabels;

    private static long lastTime;
    public static boolean[] flags;
    public static RecordStore rs;
    public static int offsetX, offsetY;
    private static int focusX, currentTick;
    private static boolean controlsLocked;
    private static int currentLevel;
    public static int mapWidth, gridHeight, layerCount, currentLevel2;
    public static byte[] tileMap;
    public static int boundRight2, boundLeft2, bottomBound, boundTop2, carCount;
    private static int animFrame2;
    private static byte[] cacheBuffer, overlayIndex, overlayParam;
    public static byte[] spriteFlags, spriteOffsetX, spriteOffsetY, carStates, carLanes;
    public static short[] carKinds;
    public static byte[] carDirs;

    public static short[] carX2;
    public static byte[] blockedFlags;
    public static byte []animFrames2;
    public static byte[] animTimers;
    public static byte[] entryFlags;
    public static short[] carY2, cellFlags, entryPosZ;
    public static byte[] cornerFlags, auxBuffer,
            entryTimers, entryPhases, entryCounters, entryValues;

    private static byte[] entryTiles;
    private static short[] entryLeft, entryTop, entryDepth;
    private static short bestLapTime;
    private static int fadeCounter, hudX, cursorStep;
    private static int splitHeight, barLeft;
    private static boolean inMenu;
    private static int barTop, barWidth, barHeight, rowGap, rowHeight, listGap, laps;
    private static int lapTimer, bestTimer, confirmTimer, exitDelay, scrollStep, cursorX, cursorY;
    private static int frameDelay;
    private static boolean seamBEnabled, seamCEnabled, seamDEnabled;
    private static int hintTimer, animStep;
    private static int lastCameraX, lastCameraY;
    private static boolean ready;


    private static Image buffer2;
    private static Graphics bufferGraphics;
    private static int panelX;
    private static byte[] queueX, queueY, queueRow, queueDepth, queueFrame;
    private static boolean playing;

    public static int cellX, cellY, cellZ, screenX, screenY;
    public static int[] boundsOut;

    private static int activeSlot;
    private static int menuState;

    private static int canvasWidth, canvasHeight;
    private static short[] colorCounts;
    public static int[] drawArgs;
    public static final String[] resourceNames;

    // Writes to an existing record, or adds a new one when recordId is -1.
    public static int saveRecord(int recordId, byte[] data, int length) {
        // Returns -1 for null data, a length past the array end, or any RecordStore failure.
        // Otherwise it returns the record id.
        if(data != null && length <= data.length) {
            int result = -1;
            try {
                if(recordId != -1) {
                    rs.setRecord(recordId, data, 0, length);
                    result = recordId;
                } else {
                    result = rs.addRecord(data, 0, length);
                }
            } catch(Exception e) {
            }
            return result;
        }
        return -1;
    }

    public static final byte[] loadResource(String path) {
        byte[] data = null;
        try {
            // A missing resource gives a null stream, and the read on it throws. The exception is
            // caught, so the method returns null.
            InputStream in = Class.forName("a").getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for(int read = in.read(); read >= 0; read = in.read()) {
                out.write(read);
            }
            data = out.toByteArray();
        } catch(Exception e) {
        }
        return data;
    }

    public static final short[] readShorts(int count, DataInputStream dis) {
        short[] values = null;
        try {
            // Each value is also printed. A read failure returns the array with unread values left
            // at 0, and a negative count returns null.
            values = new short[count];
            for(int i = 0; i < count; i++) {
                values[i] = dis.readShort();
                System.out.print(new StringBuffer().append(values[i]).append(", ").toString());
            }
            System.out.println("");
        } catch(Exception e) {
        }
        return values;
    }

    // Big-endian int; 0 when the offset is out of range.
    public static final int readInt(byte[] data, int offset) {
        // offset + 3 < length makes sure all four bytes exist. Example: bytes 01 02 03 04 give
        // 0x01020304.
        if(offset >= 0 && offset + 3 < data.length) {
            return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16
                    | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
        }
        return 0;
    }

    public static final void writeInt(int value, byte[] data, int offset) {
        // An out-of-range offset writes nothing, using the same range test as readInt.
        if(offset >= 0 && offset + 3 < data.length) {
            data[offset] = (byte)(0xff & value >> 24);
            data[offset + 1] = (byte)(0xff & value >> 16);
            data[offset + 2] = (byte)(0xff & value >> 8);
            data[offset + 3] = (byte)(0xff & value);
        }
    }

    public static final InputStream openResourceStream(int index) {
        try {
            // The leading '/' makes the name absolute from the root of the class path.
            return Class.forName("a").getResourceAsStream("/" + resourceNames[index]);
        } catch(Exception e) {
            return null;
        }
    }

    public static final byte[] loadResourceBytes(int index) {
        return loadResource("/" + resourceNames[index]);
    }

    public static final Image loadImage(int index) {
        try {
            return Image.createImage("/" + resourceNames[index]);
        } catch(IOException e) {
            return null;
        }
    }

    public static final void log(String message) {
        System.out.println(message);
    }

    public static int randomRange(int a, int b) {
        // >>> 1 clears the sign bit so the modulo is never negative. The result is a..b inclusive,
        // for example 3..5 for a 3 and b 5. b must be at least a, because b = a - 1 divides by
        // zero.
        return ((rnd.nextInt() >>> 1) % (b + 1 - a)) + a;
    }

    public static void initState() {
        colorCounts = new short[256];
        carX2 = new short[30];
        blockedFlags = new byte[30];
        animFrames2 = new byte[30];
        animTimers = new byte[30];
        entryFlags = new byte[30];
        carY2 = new short[30];
        cellFlags = new short[30];
        entryPosZ = new short[30];
        cornerFlags = new byte[30];
        auxBuffer = new byte[30];
        entryTimers = new byte[30];
        entryPhases = new byte[30];
        entryCounters = new byte[30];
        entryValues = new byte[30];
        entryTiles = new byte[30];
        entryLeft = new short[30];
        entryTop = new short[30];
        entryDepth = new short[30];
        queueX = new byte[30];
        queueY = new byte[30];
        queueRow = new byte[30];
        queueDepth = new byte[30];
        queueFrame = new byte[30];

        loadSpriteData();
        canvasWidth = 10;
        canvasHeight = 10;
        controlsLocked = true;
        currentLevel = 176;
        // Starting lastCamera at the current offset makes the first camera update see no move.
        lastCameraX = offsetX;
        lastCameraY = offsetY;
        clearEntryFlags();
    }

    public static void clearEntryFlags() {
        for(int i = 0; i < 30; i++)
            entryFlags[i] = 0;
    }

    public static void setShift(int x, int y) {
        activeSlot = x;
        menuState = y;
    }

    public static void setCanvasSize(int width, int height) {
        canvasWidth = width;
        canvasHeight = height;
    }

    public static void resetView() {
        offsetX = 0;
        offsetY = 0;
        focusX = 0;
        currentTick = 0;
        lastCameraX = offsetX;
        lastCameraY = offsetY;
        // The buffer is created only once, at the size set before the first call. A later
        // setCanvasSize takes effect only after releaseBuffer.
        if(buffer2 == null) {
        	buffer2 = javax.microedition.lcdui.Image.createImage(canvasWidth, canvasHeight);
        	bufferGraphics = buffer2.getGraphics();
        	bufferGraphics.setColor(0, 0, 0);
        }
    }

    public static void releaseBuffer() {
        buffer2 = null;
        bufferGraphics = null;
    }

    public static void setViewHeight(int value) {
        currentLevel = value;
    }

    public static void setGameState(int value) {
        animFrame2 = value;
    }

    public static void paintScene(javax.microedition.lcdui.Graphics g2) {
        int clipX = g2.getClipX();
        int clipY = g2.getClipY();
        int clipWidth = g2.getClipWidth();
        int clipHeight = g2.getClipHeight();
        int width = canvasWidth;
        int height = canvasHeight;
        // The camera is placed first, because its move since the last frame decides which buffer
        // strips are repainted below.
        centerCamera(width, height);
        // A pending full redraw overrides the strips just worked out from the camera move.
        if(playing) {
            resetScroll();
        }
        pushGraphics(bufferGraphics);
        // Entry tiles are swapped into tileMap only while the buffer is painted. The second call
        // after the sprites swaps them back, so tileMap is unchanged once the frame is done, as
        // long as the same cells are found both times.
        swapEntryTiles();
        int scrollX = hintTimer;
        int scrollY = animStep;
        if(inMenu) {
            // A column strip spans the full height, so with a vertical origin it is painted in two
            // parts, split where the buffer rows wrap.
            if(animStep == 0) {
                paintMap(bufferGraphics, fadeCounter, hudX, barLeft,
                    0, cursorStep, splitHeight);
            } else {
                paintMap(bufferGraphics, fadeCounter, scrollY, barLeft,
                    0, cursorStep, height - scrollY);
                paintMap(bufferGraphics, fadeCounter, 0, barLeft,
                    height - scrollY, cursorStep, scrollY);
            }
        }
        if(seamBEnabled) {
            if(animStep == 0) {
                paintMap(bufferGraphics, barTop, barWidth, rowHeight,
                    0, barHeight, rowGap);
            } else {
                paintMap(bufferGraphics, barTop, scrollY, rowHeight,
                    0, barHeight, height - scrollY);
                paintMap(bufferGraphics, barTop, 0, rowHeight,
                    height - scrollY, barHeight, scrollY);
            }
        }
        if(seamCEnabled) {
            if(hintTimer == 0) {
                paintMap(bufferGraphics, listGap, laps, 0,
                    confirmTimer, lapTimer, bestTimer);
            } else {
                paintMap(bufferGraphics, scrollX, laps, 0,
                    confirmTimer, width - scrollX, bestTimer);
                paintMap(bufferGraphics, 0, laps, width - scrollX,
                    confirmTimer, scrollX, bestTimer);
            }
        }
        if(seamDEnabled) {
            if(hintTimer == 0) {
                paintMap(bufferGraphics, exitDelay, scrollStep,
                    0, frameDelay, cursorX, cursorY);
            } else {
                paintMap(bufferGraphics, scrollX, scrollStep,
                    0, frameDelay, width - scrollX, cursorY);
                paintMap(bufferGraphics, 0, scrollStep,
                    width - scrollX, frameDelay, scrollX, cursorY);
            }
        }
        // After a full repaint the queued redraws are dropped, since the whole buffer was
        // repainted. Otherwise the queued areas are repainted into the buffer.
        if(playing) {
            playing = false;
            panelX = 0;
        } else {
            drawQueue(width, height);
        }
        popGraphics();
        g2.translate(activeSlot, menuState);
        g2.setClip(0, 0, width, height);
        // The back buffer wraps around; draw it in up to four pieces.
        if(hintTimer == 0) {
            // Anchor 20 is TOP|LEFT. The buffer is drawn shifted back by its origin, and drawn
            // again at width - origin or height - origin for the wrapped part, so the buffer's
            // origin column and row appear at screen 0,0.
            if(animStep == 0) {
                g2.drawImage(buffer2, 0, 0, 20);
            } else {
                g2.drawImage(buffer2, 0, -scrollY, 20);
                g2.drawImage(buffer2, 0, height - scrollY, 20);
            }
        } else if(animStep == 0) {
            g2.drawImage(buffer2, -scrollX, 0, 20);
            g2.drawImage(buffer2, width - scrollX, 0, 20);
        } else {
            // With both origins set, each of the four quarters is drawn under its own clip so the
            // pieces never overlap.
            g2.drawImage(buffer2, -scrollX, -scrollY, 20);
            g2.setClip(width - scrollX, 0, scrollX, height - scrollY);
            g2.drawImage(buffer2, width - scrollX, -scrollY, 20);
            g2.setClip(0, height - scrollY, width - scrollX, scrollY);
            g2.drawImage(buffer2, -scrollX, height - scrollY, 20);
            g2.setClip(width - scrollX, height - scrollY, scrollX, scrollY);
            g2.drawImage(buffer2, width - scrollX, height - scrollY, 20);
        }
        g2.setClip(0, 0, width, height);
        sortSprites();
        paintSprites(g2, width, height);
        swapEntryTiles();
        // Translation and the caller's clip are restored, so the Graphics passed in is left as it
        // came.
        g2.translate(-activeSlot, -menuState);
        g2.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void drawClipped(int x, int y, int w, int h, int maxX, int maxY) {
        // x,y are scene coordinates, and adding the camera offset gives screen coordinates. The
        // area is trimmed to 0..maxX and 0..maxY, and one that is fully off screen returns without
        // painting.
        int left = x + offsetX;
        int top = y + offsetY;
        if(left < 0) {
            if(left + w <= 0)
                return;
            w += left;
            left = 0;
        }
        if(top < 0) {
            if(top + h <= 0)
                return;
            h += top;
            top = 0;
        }
        if(left + w > maxX) {
            if(left >= maxX)
                return;
            w = maxX - left;
        }
        if(top + h > maxY) {
            if(top >= maxY)
                return;
            h = maxY - top;
        }
        if(w > 0 && h > 0) {
            // Screen position plus the buffer origin gives the buffer position, which may pass the
            // right or bottom edge and is then wrapped back by maxX or maxY. Example: with maxX
            // 100, origin 70, screen x 50 and w 40, the buffer x is 120, so painting happens at
            // 20.
            int srcX = left + hintTimer;
            int srcY = top + animStep;
            // The area straddles the right edge, so it is split in two, or in four when it also
            // straddles the bottom edge.
            if(srcX + w > maxX && srcX < maxX) {
                if(srcY + h <= maxY || srcY >= maxY) {
                    int wrapY = srcY;
                    int baseY = srcY - animStep;
                    if(srcY >= maxY)
                        wrapY = srcY - maxY;
                    paintMap(bufferGraphics, srcX, wrapY, srcX - hintTimer, baseY,
                        maxX - srcX, h);
                    paintMap(bufferGraphics, 0, wrapY, maxX - hintTimer, baseY,
                        (srcX + w) - maxX, h);
                } else {
                    paintMap(bufferGraphics, srcX, srcY, srcX - hintTimer, srcY - animStep,
                        maxX - srcX, maxY - srcY);
                    paintMap(bufferGraphics, 0, srcY, maxX - hintTimer, srcY - animStep,
                        (srcX + w) - maxX, maxY - srcY);
                    paintMap(bufferGraphics, srcX, 0, srcX - hintTimer, maxY - animStep,
                        maxX - srcX, (srcY + h) - maxY);
                    paintMap(bufferGraphics, 0, 0, maxX - hintTimer, maxY - animStep,
                        (srcX + w) - maxX, (srcY + h) - maxY);
                }
            } else {
                int wrapX = srcX;
                int baseX = srcX - hintTimer;
                if(srcX >= maxX)
                    wrapX = srcX - maxX;
                if(srcY + h <= maxY) {
                    paintMap(bufferGraphics, wrapX, srcY, baseX, srcY - animStep, w, h);
                } else if(srcY < maxY) {
                    paintMap(bufferGraphics, wrapX, srcY, baseX, srcY - animStep, w, maxY - srcY);
                    paintMap(bufferGraphics, wrapX, 0, baseX, maxY - animStep, w, (srcY + h) - maxY);
                } else {
                    paintMap(bufferGraphics, wrapX, srcY - maxY, baseX, srcY - animStep, w, h);
                }
            }
        }
    }

    private static void drawQueue(int width, int height) {
        for(int i = 0; i < panelX; i++) {
            int depth;
            // Depths are stored as depth - 128 to fit a byte. Stored values 125..127, which are
            // depths 253..255, are skipped.
            if((depth = queueDepth[i]) < 125) {
                depth += 128;
                // Only sprite entries with a non-negative kind are drawn; loadSpriteData reads no
                // direction byte for the others.
                if(carKinds[depth] >= 0) {
                    tileToScreen(queueX[i], queueY[i]);
                    int drawX = screenX + spriteOffsetX[depth];
                    // Each queued row lifts the sprite by 22 pixels.
                    int drawY = (screenY + 22) + spriteOffsetY[depth] - queueRow[i] * 22;
                    drawArgs[0] = carKinds[depth];
                    drawArgs[1] = queueFrame[i];
                    byte flags;
                    int extraFlags = 0;
                    // Sprite flag 0x40 adds draw flag 0x2000 and moves the sprite 2 pixels right.
                    // Flag 0x80 adds 0x4000 and moves it 1 pixel down.
                    if(((flags = spriteFlags[depth]) & 0x40) > 0) {
                        extraFlags = 8192;
                        drawX += 2;
                    }
                    if((flags & 0x80) > 0) {
                        extraFlags |= 0x4000;
                        drawY++;
                    }
                    drawArgs[2] = extraFlags;
                    drawArgs[3] = -1;
                    setPackFrame(carDirs[depth], (byte)0);
                    computeSpriteBounds(drawArgs, boundsOut);
                    int spriteW = boundsOut[0];
                    int spriteH = boundsOut[1];
                    // The last two bounds values are subtracted from the position before culling,
                    // and the first two serve as width and height.
                    drawX -= boundsOut[2];
                    drawY -= boundsOut[3];
                    // The off-screen test is inclusive, so an area just touching an edge still
                    // reaches drawClipped, which then drops it.
                    if(drawX + offsetX <= width && drawY + offsetY <= height &&
                        drawX + offsetX + spriteW >= 0 && drawY + offsetY + spriteH >= 0) {
                        drawClipped(drawX, drawY, spriteW, spriteH, width, height);
                    }
                }
            }
        }
        panelX = 0;
    }

    // Works out which strips of the wrapping back buffer must be repainted after a scroll.
    private static void updateScroll(int dx, int dy) {
        int absDx = dx < 0 ? -dx : dx;
        int absDy = dy < 0 ? -dy : dy;
        int width = buffer2.getWidth();
        int height = buffer2.getHeight();
        int scrollX = hintTimer;
        int scrollY = animStep;
        inMenu = false;
        seamBEnabled = false;
        seamCEnabled = false;
        seamDEnabled = false;
        if(absDx < width && absDy < height) {
            // Scrolling right by dx exposes a dx-wide strip starting at the buffer's wrap origin.
            // Example: with width 100, origin 90 and dx 20, columns 90..99 are repainted as one
            // strip and columns 0..9 as a second, and the new origin is 10. When origin plus dx is
            // exactly the width, only the first strip is used and the origin becomes 0.
            if(dx > 0) {
                if(scrollX + dx >= width) {
                    fadeCounter = scrollX;
                    hudX = 0;
                    cursorStep = width - scrollX;
                    splitHeight = height;
                    barLeft = width - dx;
                    inMenu = true;
                    if(scrollX + dx > width) {
                        barTop = 0;
                        barWidth = 0;
                        barHeight = dx - cursorStep;
                        rowGap = height;
                        seamBEnabled = true;
                        rowHeight = barLeft + cursorStep;
                        hintTimer = barHeight;
                    } else {
                        hintTimer = 0;
                    }
                } else {
                    fadeCounter = scrollX;
                    hudX = 0;
                    cursorStep = dx;
                    splitHeight = height;
                    inMenu = true;
                    hintTimer = scrollX + dx;
                    barLeft = width - dx;
                }
            } else if(dx < 0) {
                // Scrolling left can wrap below column 0. The strip at the right end of the
                // buffer, absDx - origin wide, is repainted, plus columns 0..origin-1 when the
                // origin was not 0. Example: with width 100, origin 5 and dx -20, a 15-wide strip
                // at 85 and a 5-wide strip at 0 are repainted, and the new origin is 85.
                if(scrollX + dx < 0) {
                    barHeight = absDx - scrollX;
                    barTop = width - barHeight;
                    barWidth = 0;
                    rowGap = height;
                    rowHeight = 0;
                    seamBEnabled = true;
                    if(scrollX != 0) {
                        fadeCounter = 0;
                        hudX = 0;
                        cursorStep = scrollX;
                        splitHeight = height;
                        barLeft = barHeight;
                        inMenu = true;
                    }
                    hintTimer = barTop;
                } else {
                    fadeCounter = scrollX + dx;
                    hudX = 0;
                    cursorStep = absDx;
                    splitHeight = height;
                    inMenu = true;
                    barLeft = 0;
                    hintTimer = fadeCounter;
                }
            }
            // Rows use the same wrap arithmetic as columns. The seamC strip covers rows next to
            // the old origin, and seamD covers rows that wrap past the top or bottom edge of the
            // buffer.
            if(dy > 0) {
                if(scrollY + dy >= height) {
                    listGap = 0;
                    laps = scrollY;
                    lapTimer = width;
                    bestTimer = height - scrollY;
                    confirmTimer = height - dy;
                    seamCEnabled = true;
                    if(scrollY + dy > height) {
                        exitDelay = 0;
                        scrollStep = 0;
                        cursorX = width;
                        cursorY = dy - bestTimer;
                        frameDelay = confirmTimer + bestTimer;
                        seamDEnabled = true;
                        animStep = cursorY;
                    } else {
                        animStep = 0;
                    }
                } else {
                    listGap = 0;
                    laps = scrollY;
                    lapTimer = width;
                    bestTimer = dy;
                    seamCEnabled = true;
                    confirmTimer = height - dy;
                    animStep = scrollY + dy;
                }
            } else if(dy < 0) {
                if(scrollY + dy < 0) {
                    exitDelay = 0;
                    cursorY = absDy - scrollY;
                    scrollStep = height - cursorY;
                    cursorX = width;
                    frameDelay = 0;
                    seamDEnabled = true;
                    if(scrollY != 0) {
                        listGap = 0;
                        laps = 0;
                        lapTimer = width;
                        bestTimer = scrollY;
                        confirmTimer = cursorY;
                        seamCEnabled = true;
                    }
                    animStep = scrollStep;
                } else {
                    listGap = 0;
                    laps = scrollY + dy;
                    lapTimer = width;
                    bestTimer = absDy;
                    seamCEnabled = true;
                    confirmTimer = 0;
                    animStep = laps;
                }
            }
        } else {
            // A move of a whole buffer width or height or more leaves nothing to reuse. The origin
            // goes back to 0,0 and the whole buffer is repainted as one strip.
            hintTimer = 0;
            animStep = 0;
            hudX = 0;
            fadeCounter = 0;
            cursorStep = width;
            splitHeight = height;
            barLeft = 0;
            inMenu = true;
        }
    }

    public static void resetScroll() {
        fadeCounter = 0;
        cursorStep = buffer2.getWidth();
        hudX = 0;
        splitHeight = buffer2.getHeight();
        barLeft = 0;
        inMenu = true;
        hintTimer = 0;
        animStep = 0;
        seamBEnabled = false;
        seamCEnabled = false;
        seamDEnabled = false;
        // The next centerCamera measures its move from this offset.
        lastCameraX = offsetX;
        lastCameraY = offsetY;
        // Queued redraws are dropped, because the full repaint covers them.
        panelX = 0;
    }

    public static void requestRedraw() {
        playing = true;
    }

    public static void setTile(int tile, int param, int x, int y, int overlay) {
        // This is a row-major index over mapWidth columns. The tile is stored as tile - 128 so
        // that 0..255 fits a byte; for example, tile 200 is kept as 72.
        int index = y * mapWidth + x;
        cacheBuffer[index] = (byte)(tile - 128);
        overlayIndex[index] = (byte)overlay;
        overlayParam[index] = (byte)param;
    }

    public static void queueDraw(int depth, int frame, int x, int y, int row) {
        // Appends at panelX. There is room for 30 entries between clears by drawQueue or
        // resetScroll.
        queueX[panelX] = (byte)x;
        queueY[panelX] = (byte)y;
        queueRow[panelX] = (byte)row;
        queueDepth[panelX] = (byte)(depth - 128);
        queueFrame[panelX] = (byte)frame;
        panelX++;
    }

    private static void swapEntryTiles() {
        for(int i = 0; i < 30; i++) {
            // Only flag bytes with both 0x10 and the sign bit 0x80 set pass, because a positive
            // byte fails the <= 0 test. Swapping makes a second call undo the first.
            if((entryFlags[i] & 0x10) != 0 && entryFlags[i] <= 0) {
                setTileFromSprite(i);
                // Cells outside the map are left alone.
                if(isInBounds(cellX, cellY, cellZ)) {
                    int tileIdx = tileIndex(cellX, cellY, cellZ);
                    byte temp = entryTiles[i];
                    entryTiles[i] = tileMap[tileIdx];
                    tileMap[tileIdx] = temp;
                }
            }
        }
    }

    private static void centerCamera(int width, int height) {
        offsetX = -focusX + (width >> 1);
        offsetY = -currentTick + (height >> 1);
        if(controlsLocked) {
            // While controlsLocked, a scene narrower than the screen is centred, and a wider one
            // is pushed back so no gap shows past either bound. Example: width 240 with bounds
            // -100..100 gives offsetX ((240 - 200) >> 1) + 100 = 120.
            if(width >= boundRight2 - boundLeft2) {
                offsetX = ((width - (boundRight2 - boundLeft2) >> 1) - boundLeft2);
            } else {
                int rightGap;
                if((rightGap = width - (offsetX + boundRight2)) > 0)
                    offsetX += rightGap;
                int leftGap;
                if((leftGap = offsetX + boundLeft2) > 0)
                    offsetX -= leftGap;
            }
            if(height >= bottomBound - boundTop2) {
                offsetY = ((height - (bottomBound - boundTop2) >> 1) - boundTop2);
            } else {
                int bottomGap;
                if((bottomGap = height - (offsetY + bottomBound)) > 0)
                    offsetY += bottomGap;
                int topGap;
                if((topGap = offsetY + boundTop2) > 0)
                    offsetY -= topGap;
            }
        }
        if(!ready) {
            // The buffer scrolls opposite to the offset, so an offset drop of 10 is a buffer
            // scroll of +10.
            updateScroll(-(offsetX - lastCameraX), -(offsetY - lastCameraY));
            lastCameraX = offsetX;
            lastCameraY = offsetY;
        } else {
            // While ready is set, the whole buffer is repainted instead of scrolled. The flag is
            // then cleared, so it applies to one frame only.
            resetScroll();
            ready = false;
        }
    }

    public static int getSpriteType(int index) {
        // Low three bits, giving 0..7.
        return spriteFlags[index] & 7;
    }

    public static boolean isSpriteTall(int index) {
        if((spriteFlags[index] & 0x40) > 0)
            return true;
        return false;
    }

    public static boolean isEntryVisible(int index) {
        if((entryFlags[index] & 1) > 0)
            return true;
        return false;
    }

    public static boolean isEntryEnabled(int index) {
        // Bit 4 marks an entry disabled, so a clear bit means enabled.
        if((entryFlags[index] & 4) == 0)
            return true;
        return false;
    }

    public static void setEntryEnabled(int index, boolean enabled) {
        if(enabled)
            entryFlags[index] &= ~4;
        else
            entryFlags[index] |= 4;
    }

    public static void setEntryLayer(int index, int layer) {
        animFrames2[index] = (byte)layer;
    }
    
    public static DataInputStream openSpriteData() {
    	return new DataInputStream(openResourceStream(0));
    }
    
    private static void loadSpriteData() {
        try {
            DataInputStream dis = openSpriteData();
            // The data holds 2 skipped bytes, then a count byte stored as count - 128. Each entry
            // then has flags, x and y offsets, two more bytes when flag 0x20 is set, a short kind,
            // and a direction byte only when kind is not negative.
            dis.skip(2L);
            int count;
            // count is 0..255, so a stored -128 means no entries.
            spriteFlags = new byte[count = dis.readByte() + 128];
            spriteOffsetX = new byte[count];
            spriteOffsetY = new byte[count];
            carStates = new byte[count];
            carLanes = new byte[count];
            carKinds = new short[count];
            carDirs = new byte[count];
            for(int i = 0; i < count; i++) {
                spriteFlags[i] = dis.readByte();
                spriteOffsetX[i] = dis.readByte();
                spriteOffsetY[i] = dis.readByte();
                if((spriteFlags[i] & 0x20) > 0) {
                    carStates[i] = dis.readByte();
                    carLanes[i] = dis.readByte();
                } else {
                    // -106 marks entries that have no 0x20 data.
                    carStates[i] = -106;
                    carLanes[i] = -106;
                }
                carKinds[i] = dis.readShort();
                if(carKinds[i] >= 0) {
                    carDirs[i] = dis.readByte();
                } else {
                    carDirs[i] = -1;
                }
            }
            // Any failure ends loading quietly. Arrays allocated by then keep the entries read so
            // far, with zeros after them.
            dis.close();
        } catch(Exception e) {
        }
    }

    public static void updateBounds(boolean compact) {
        int inset = 0;
        if(compact)
            inset = 44;
        // Example: mapWidth 10 gives boundRight2 (5 + 1) * 88 = 528, or 484 when compact. With
        // gridHeight 8, bottomBound is ((17 >> 1) + 1) * 44 = 396.
        boundRight2 = ((mapWidth >> 1) + 1) * 88 - inset;
        boundLeft2 = -(((gridHeight >> 1) + 1) * 88 - inset);
        bottomBound = (((mapWidth + gridHeight - 1) >> 1) + 1) * 44;
        // boundTop2 drops 22 per layer and further by currentLevel, which initState sets to 176.
        // Example: 3 layers give -66 - 176 = -242.
        carCount = -22 * layerCount;
        boundTop2 = carCount - currentLevel;
    }

}
