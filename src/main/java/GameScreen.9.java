import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {
    public static final String[] packNames = { "cocheF1", "decoracion", "pack", "editor", "juego", "f" };
    public static final String[] imageNames = { "logolq", "portada", "logocom", "portada", "tec", "fondo" };
    private static Thread gameThread;
    private static long lastFrameTime = 0L;
    public static long frameTimeMs = 0L;
    private static long lastTick = 0L;
    private static Random random;
    private static byte phase;
    private static byte mode = 0;
    public static final String[] menuLabels;
    private static final String[] optionLabels;
    private static final String[] bankNames;
    public static byte[] levelData;
    public static int offsetX;
    public static int offsetY;
    public static int mapWidth;
    public static int gridHeight;
    public static int currentLevel2;
    public static int boundLeft;
    private static int animFrame2;
    public static short[] carX2;
    public static short[] cellFlags;
    public static byte[] entryTimers;
    public static byte[] entryCounters;
    private static int fadeCounter;
    private static int exitDelay;
    private static int scrollStep;
    private static int cursorX;
    private static int cursorY;
    private static int frameDelay;
    private static int hintTimer;
    private static int animStep;
    private static int lastCameraX;
    private static int lastCameraY;
    private static int panelX;
    public static int cellX;
    public static int cellY;
    public static int pixelX;
    public static int pixelY;
    public static int screenX;
    public static int screenY;
    private static int activeSlot;
    private static int menuState;
    private static int canvasWidth;
    private static int canvasHeight;
    public static int[] drawArgs;
    private static Graphics bufferGraphics2;
    private static byte currentScreen;
    private static int menuCursor;
    private static int animFrame3;
    private static boolean needsRedraw2;
    public static Image backgroundImage;
    private static byte aiTimer;
    public static final int[] carFinished;
    public static final String[] levelFiles;
    public static final int[] pieceColors;
    private static byte levelIndex;
    public static boolean aiEnabled;
    public static boolean hasTarget;
    public static boolean crashed;
    public static boolean showExtras;
    public static boolean hintsEnabled;
    public static boolean shadowsEnabled;
    private static byte cheatIndex;
    private static final int[] cheatCode;
    public static final int[] menuItemIds;
    private static int[] barValues;
    private static int[] barLimits;
    private static int barMax;
    private static int regionAltEnd;
    private static int[] regionOffsets;
    private static byte difficulty2;
    public static boolean isAnimating;
    private static byte lastCommand;
    private static byte[] nameBuffer;
    private static byte cursorSymbol;
    private static byte cursorPos2;
    private static boolean showHud;
    private static int anchorX;
    private static int anchorY;
    private static int selectedX;
    private static int selectedY;
    private static byte currentItem;
    private static byte difficulty3;
    private static byte altItem;
    private static boolean flashing;
    private static boolean hasChanged;
    private static byte viewMode;
    private static byte[] scratchBuffer;
    public static final int[] captionIds;
    public static final short[] spriteIds;
    private static byte listMin;
    private static byte listMax;
    private static byte visibleSlots;
    private static byte listLeft;
    public static final int[] menuIds;
    private static boolean blinkOn;
    private static int heldFrames;
    
    private static void drawGauge(Graphics g, int y) {
        int x = scaleForScreen(8, 0);
        final int width = 240 - x - x - 1;
        // barValues[0] is scaled to a fraction of 256 by dividing by 16, so a value of 4096 gives
        // 256, a full bar.
        final int level = barValues[0] * 16 >> 8;
        // Filled pixels for that fraction; for example a width of 223 and a level of 128 give 111.
        final int filled = width * level >> 8;
        g.setColor(0);
        g.drawRect(x, y, width, 9);
        g.setColor(8421504);
        g.fillRect(x + 1, y + 1, width - 1, 9 - 1);
        // Integer division, so a bar wider than 255 pixels gets a step of 0 and stays yellow; a
        // width of 223 gives 1 per pixel.
        int colorStep = 255 / width;
        // Fill from yellow towards red in 4-pixel steps
        for (int i = 0; i < filled; i += 4) {
            g.setColor(255, 255 - colorStep * i, 0);
            // The last block is always 4 pixels wide, so it can run up to 3 pixels past the filled
            // length.
            g.fillRect(x + 1 + i, y + 1, 4, 9 - 1);
        }
        setPackFrame((byte)2, (byte)0);
        drawArgs[0] = 33;
        drawArgs[1] = 0;
        drawArgs[2] = 0;
        drawSprite(5, y + 9 - 4, drawArgs);
    }
    
    private static void drawSegmentedGauge(final Graphics g, final int y) {
        final int margin = scaleForScreen(8, 0);
        int x = margin;
        setPackFrame((byte)2, (byte)0);
        x += getFrameWidth(28, 0) - 2;
        int width = 240 - margin - x - 1;
        // Fixed point: barLimits[0] / barMax as a fraction of 256, times the track width; barMax
        // must be nonzero. With 50 of 100 and a width of 200, this gives 128 * 200 >> 8 = 100.
        final int filled = ((barLimits[0] << 8) / barMax) * width >> 8;
        // From here on, width is the width of one segment, an eighth of the track.
        width /= 8;
        // Rounds up, so a partial segment is shown whole: 100 pixels at 25 per segment gives 4
        // segments, and 101 gives 5.
        int segments = filled / width + ((filled % width <= 0) ? 0 : 1);
        if (segments > 8) {
            segments = 8;
        }
        // The first two segments are drawn red, the rest green
        for (int i = 0; i < segments; ++i) {
            g.setColor(0);
            g.drawRect(x, y, width, 7);
            g.setColor((i <= 1) ? 14483456 : 56576);
            g.fillRect(x + 1, y + 1, width - 1, 7 - 1);
            g.setColor((i <= 1) ? 16711680 : 65280);
            g.fillRect(x + 1, y + 1, width - 1, 2);
            g.setColor((i <= 1) ? 11141120 : 43520);
            // A 2-pixel dark band near the bottom, matching the 2-pixel highlight at the top.
            g.fillRect(x + 1, y + 7 - 3, width - 1, 1 + 6 - 5);
            x += width;
        }
        // Blink the icon while the bar is empty
        if (barLimits[0] <= 0) {
            // The countdown reloads to 7, so the icon toggles every 8 calls while the bar is
            // empty; any positive value keeps it shown.
            if (animFrame3 > 0) {
                --animFrame3;
            }
            else {
                blinkOn = !blinkOn;
                animFrame3 = 7;
            }
        }
        else {
            blinkOn = true;
        }
        if (blinkOn) {
            drawArgs[0] = 28;
            drawArgs[1] = 0;
            drawArgs[2] = 0;
            drawSprite(margin, y + 7 - getFrameHeight(28, 0) + 3, drawArgs);
        }
    }
    
    private static final void checkCheatCode(final int key) {
        // A key value of 0 leaves progress untouched, so frames without a key do not break the
        // sequence.
        if (key != 0) {
            if (GameScreen.cheatCode[GameScreen.cheatIndex] == key) {
                ++GameScreen.cheatIndex;
                if (GameScreen.cheatIndex == GameScreen.cheatCode.length) {
                    // Reached only once every entry of cheatCode has arrived in order.
                    changeState((byte)12);
                }
            }
            else {
                // A mismatch restarts at the first entry without testing this key against it.
                GameScreen.cheatIndex = 0;
            }
        }
    }
    
    private static final void drawOptionsMenu() {
        // Paints only after needsRedraw2 is set; the flag is cleared at the end, so the panel is
        // drawn once per change.
        if (!GameScreen.needsRedraw2) {
            return;
        }
        // Panel width: the longest label, 12 pixels of padding on each side, a 5-pixel gap, and
        // the width of text 947 as the value column.
        final int width = maxMeasure(GameScreen.menuItemIds) + 24 + 5 + measureFrom(947);
        // Rows are 12 high with 6 between, giving the 18-pixel pitch used below, plus one 12-pixel
        // padding row above and one below.
        final int height = (GameScreen.menuItemIds.length + 2) * 12 + GameScreen.menuItemIds.length * 6;
        // Centred in a 240 by 260 area.
        int left = 240 - width >> 1;
        int top = 260 - height >> 1;
        drawPanel(left, top, width, height);
        setFont((byte)5, (byte)0);
        left += 12;
        top += 12;
        final int valueX = left + maxMeasure(GameScreen.menuItemIds) + 5;
        int valueId = 0;
        // Items 2..7 show an on/off value next to their label
        for (int i = 0; i < GameScreen.menuItemIds.length; ++i) {
            switch (i) {
                case 2: {
                    valueId = (GameScreen.hasTarget ? 943 : 947);
                    break;
                }
                case 3: {
                    valueId = (GameScreen.aiEnabled ? 943 : 947);
                    break;
                }
                case 4: {
                    valueId = (GameScreen.crashed ? 943 : 947);
                    break;
                }
                case 5: {
                    valueId = (GameScreen.showExtras ? 943 : 947);
                    break;
                }
                case 6: {
                    valueId = (GameScreen.hintsEnabled ? 943 : 947);
                    break;
                }
                case 7: {
                    valueId = (GameScreen.shadowsEnabled ? 943 : 947);
                    break;
                }
                default: {
                    valueId = -1;
                    break;
                }
            }
            // The row under the cursor is skipped here and drawn last in the highlight style.
            if (i != GameScreen.menuCursor) {
                drawActiveText(left, top + 18 * i, GameScreen.menuItemIds[i]);
                if (valueId != -1) {
                    drawActiveText(valueX, top + 18 * i, valueId);
                }
            }
        }
        setFont((byte)5, (byte)2);
        drawActiveText(left, top + 18 * GameScreen.menuCursor, GameScreen.menuItemIds[GameScreen.menuCursor]);
        // Must choose the same value as the loop above does for the same row.
        switch (GameScreen.menuCursor) {
            case 2: {
                valueId = (GameScreen.hasTarget ? 943 : 947);
                break;
            }
            case 3: {
                valueId = (GameScreen.aiEnabled ? 943 : 947);
                break;
            }
            case 4: {
                valueId = (GameScreen.crashed ? 943 : 947);
                break;
            }
            case 5: {
                valueId = (GameScreen.showExtras ? 943 : 947);
                break;
            }
            case 6: {
                valueId = (GameScreen.hintsEnabled ? 943 : 947);
                break;
            }
            case 7: {
                valueId = (GameScreen.shadowsEnabled ? 943 : 947);
                break;
            }
            default: {
                valueId = -1;
                break;
            }
        }
        if (valueId != -1) {
            drawActiveText(valueX, top + 18 * GameScreen.menuCursor, valueId);
        }
        GameScreen.needsRedraw2 = false;
    }
    
    private static final void initGame(final boolean resume) {
        loadPack2((byte)2);
        loadPack2((byte)1);
        loadPack2((byte)3);
        // Resuming only re-enters state 0; the level slot, cursor and buffers from before are
        // kept.
        if (resume) {
            setGameState((byte)0, (byte)(-1));
        }
        else {
            clearEntryFlags();
            setShift(0, 20);
            setCanvasSize(240, 240);
            resetView();
            GameScreen.scratchBuffer = new byte[1024];
            GameScreen.altItem = 0;
            loadSlot(GameScreen.levelIndex);
            setGameState((byte)0, (byte)(-1));
            GameScreen.viewMode = 0;
            GameScreen.listMin = 0;
            GameScreen.listMax = 12;
            GameScreen.visibleSlots = 12;
            // 12 slots on a 19-pixel pitch (a 16-pixel icon plus a 3-pixel gap) span 225 pixels
            // without the trailing gap, so (240 - 225) / 2 = 7.
            GameScreen.listLeft = (byte)(240 - (GameScreen.visibleSlots * 19 - 3) >> 1);
            GameScreen.currentItem = 0;
            GameScreen.difficulty3 = 0;
            GameScreen.flashing = false;
            GameScreen.hasChanged = false;
            GameScreen.showHud = true;
            final int[] viewPoint = { 52, 202, 108 };
            setViewPoint(viewPoint);
            setFlagged(GameScreen.showHud);
            // Start with the cursor in the middle of the map
            GameScreen.anchorX = GameScreen.mapWidth >> 1;
            GameScreen.anchorY = GameScreen.gridHeight >> 1;
            setPixelFromTile(GameScreen.anchorX, GameScreen.anchorY, 0);
            cellToScreen(GameScreen.pixelX + 11, GameScreen.pixelY + 11);
            GameScreen.selectedX = GameScreen.screenX;
            GameScreen.selectedY = GameScreen.screenY;
            setScreenPosition(GameScreen.selectedX, GameScreen.selectedY);
            requestRedraw();
            // Ten bytes, the name length that setGameState copies from a slot record.
            GameScreen.nameBuffer = new byte[10];
        }
    }
    
    private static final void freeResources() {
        unloadPack(2);
        unloadPack(1);
        unloadPack(3);
        releaseBuffer();
        setShift(0, 0);
        // 4 is none of the sub-states 1 to 3, so a later setGameState runs neither cleanup branch.
        GameScreen.difficulty2 = 4;
        // Dropped before System.gc() so the buffer can be collected.
        GameScreen.scratchBuffer = null;
        System.gc();
    }
    
    private static final void handleInput4() {
        // difficulty2 holds the sub-state: 1 is the option list, 2 the slot menu, 3 key input; any
        // other value is the editor itself.
        if (GameScreen.difficulty2 == 1) {
            moveMenuSelection(GameScreen.menuIds);
            handleOptionAction();
        }
        else if (GameScreen.difficulty2 == 2) {
            handleInput2();
        }
        else if (GameScreen.difficulty2 == 3) {
            handleKeyInput();
        }
        else {
            // Because this is an else-if chain, at most one action runs per frame, and the cursor
            // moves only when none of these keys was pressed.
            if (isPressedThisFrame(16)) {
                if (GameScreen.viewMode == 2) {
                    return;
                }
                // Items 12 and 20 clear the cell under the anchor instead of placing a piece.
                if (GameScreen.currentItem == 12 || GameScreen.currentItem == 20) {
                    resetCell(GameScreen.anchorX, GameScreen.anchorY, true);
                }
                else {
                    applyMove();
                }
            }
            else if (isPressedThisFrame(262144)) {
                setGameState((byte)1, (byte)(-1));
            }
            else if (isPressedThisFrame(32768)) {
                // Cycle through the three item lists
                ++GameScreen.viewMode;
                if (GameScreen.viewMode > 2) {
                    GameScreen.viewMode = 0;
                }
                if (GameScreen.viewMode == 0) {
                    GameScreen.listMin = 0;
                    GameScreen.listMax = 12;
                    GameScreen.currentItem = 0;
                }
                else if (GameScreen.viewMode == 1) {
                    GameScreen.listMin = 13;
                    GameScreen.listMax = 20;
                    GameScreen.currentItem = 13;
                }
                else {
                    GameScreen.listMin = 0;
                    // In list 2 the selection stays at altItem, kept from the last visit.
                    GameScreen.listMax = (byte)(GameScreen.levelFiles.length - 1);
                }
                // The variant resets on every list change because its range differs per item.
                GameScreen.difficulty3 = 0;
            }
            else if (isPressedThisFrame(65536)) {
                GameScreen.showHud = !GameScreen.showHud;
                setFlagged(GameScreen.showHud);
                requestRedraw();
            }
            else if (isPressedThisFrame(160)) {
                adjustSelection();
            }
            else if (isPressedThisFrame(10240)) {
                if (GameScreen.viewMode == 2) {
                    return;
                }
                adjustStep();
            }
            else {
                moveCursor();
            }
            // While flashing, aiTimer counts down once per call, and flashing ends when the timer
            // drops below zero.
            if (GameScreen.flashing) {
                --GameScreen.aiTimer;
                if (GameScreen.aiTimer < 0) {
                    GameScreen.flashing = false;
                }
            }
        }
    }
    
    private static final void render() {
        switch (GameScreen.difficulty2) {
            case 1: {
                // The scene behind the option list is repainted only when a redraw has been
                // flagged.
                if (GameScreen.needsRedraw2) {
                    drawTileStrip();
                }
                drawItemList(GameScreen.menuIds);
                break;
            }
            case 2: {
                drawSlotMenu();
                break;
            }
            case 3: {
                drawTileStrip();
                drawScreen();
                break;
            }
            default: {
                drawTileStrip();
                break;
            }
        }
    }
    
    private static final void drawTileStrip() {
        int captionY = 21;
        setScreenPosition(GameScreen.selectedX, GameScreen.selectedY);
        paintScene(GameScreen.bufferGraphics2);
        drawCursorFrame();
        setPackFrame((byte)3, (byte)0);
        GameScreen.drawArgs[0] = 4;
        GameScreen.drawArgs[1] = 0;
        GameScreen.drawArgs[2] = 0;
        drawSprite(GameScreen.selectedX + GameScreen.offsetX, GameScreen.selectedY + GameScreen.offsetY + 20, GameScreen.drawArgs);
        final byte selected = (GameScreen.viewMode == 2) ? GameScreen.altItem : GameScreen.currentItem;
        int captionIndex = selected;
        // Captions of the third list follow those of the first two
        if (GameScreen.viewMode == 2) {
            // Lists 0 and 1 cover items 0 to 20, so the captions for list 2 start at index 21.
            captionIndex += 21;
        }
        setFont((byte)5, (byte)0);
        final int captionWidth = measureFrom(GameScreen.captionIds[captionIndex]);
        drawActiveText(240 - captionWidth >> 1, 21, GameScreen.captionIds[captionIndex]);
        GameScreen.bufferGraphics2.setColor(8421504);
        // The 20-pixel grey band behind the item strip is repainted every frame.
        GameScreen.bufferGraphics2.fillRect(0, 0, 240, 20);
        // For example, list 1 (items 13 to 20) has 8 items, leaving 4 of the 12 slots spare.
        int slotCount = GameScreen.listMax - GameScreen.listMin + 1;
        final int spare = GameScreen.visibleSlots - slotCount;
        int slotX = GameScreen.listLeft;
        if (spare < 0) {
            slotCount = GameScreen.visibleSlots;
        }
        else {
            // About half a 19-pixel pitch per spare slot centres a shorter strip; 4 spare slots
            // shift it 36 pixels.
            slotX += spare * 9;
        }
        // First visible item, keeping the selection centred where possible
        int first;
        // Centre the selection, then clamp so the window stays within listMin to listMax.
        if ((first = selected - (slotCount >> 1)) < GameScreen.listMin) {
            first = GameScreen.listMin;
        }
        if (slotCount + first > GameScreen.listMax) {
            first = GameScreen.listMax - slotCount + 1;
        }
        for (int i = 0; i < slotCount; ++i) {
            if (GameScreen.viewMode == 2) {
                GameScreen.bufferGraphics2.setColor(GameScreen.pieceColors[i]);
                GameScreen.bufferGraphics2.fillRect(slotX, 2, 16, 16);
            }
            else {
                GameScreen.drawArgs[0] = GameScreen.spriteIds[i + first];
                GameScreen.drawArgs[1] = 0;
                GameScreen.drawArgs[2] = 0;
                drawSprite(slotX, 2, GameScreen.drawArgs);
            }
            slotX += 19;
        }
        // Corner brackets around the selected slot
        GameScreen.bufferGraphics2.setColor(0, 0, 255);
        // Uses the same spare shift as the strip so the brackets land on the selected slot; the -1
        // puts them just outside the 16-pixel icon.
        final int markX = GameScreen.listLeft + ((spare > 0) ? (spare * 9) : 0) + 19 * (selected - first) - 1;
        // Two passes, the second one pixel further out, make each bracket 2 pixels thick.
        for (int k = 0; k < 2; ++k) {
            GameScreen.bufferGraphics2.drawLine(markX - k, 1 - k, markX + 5, 1 - k);
            GameScreen.bufferGraphics2.drawLine(markX - k, 1 - k, markX - k, 6);
            GameScreen.bufferGraphics2.drawLine(markX - k, 18 + k, markX + 5, 18 + k);
            GameScreen.bufferGraphics2.drawLine(markX - k, 18 + k, markX - k, 13);
            GameScreen.bufferGraphics2.drawLine(markX + 16 + 1 + k, 1 - k, markX + 16 + 1 - 5, 1 - k);
            GameScreen.bufferGraphics2.drawLine(markX + 16 + 1 + k, 1 - k, markX + 16 + 1 + k, 6);
            GameScreen.bufferGraphics2.drawLine(markX + 16 + 1 + k, 18 + k, markX + 16 + 1 + k - 5 - k, 18 + k);
            GameScreen.bufferGraphics2.drawLine(markX + 16 + 1 + k, 18 + k, markX + 16 + 1 + k, 13);
        }
        // The overlay icons below are drawn only while isAnimating is set, which happens in state
        // 0.
        if (!GameScreen.isAnimating) {
            return;
        }
        final int cornerWidth = getFrameWidth(29, 0);
        final int[] arrowSize = { getFrameWidth(34, 0), getFrameHeight(34, 0) };
        final int frameHeight = getFrameHeight(26, 0);
        final int frameWidth = getFrameWidth(36, 0);
        final int frameWidth2 = getFrameWidth(33, 0);
        // Move the top icons down when the caption would overlap them
        if (captionWidth > 240 - cornerWidth * 2 - frameWidth * 2 - 8 - 8) {
            captionY += 12;
        }
        final int[] sprites = { 29, 37, 29, 36, 34, 35, 34, 33, 26, 31, 0 };
        final int[] xs = { 4, 6 + cornerWidth, 236, 234 - cornerWidth - frameWidth, 4 + arrowSize[0], 6 + arrowSize[0], 236 - arrowSize[0], 234 - arrowSize[0] - frameWidth2, 240 - getFrameWidth(26, 0) - 4, 240 - getFrameWidth(31, 0) - getFrameWidth(0, 0) - 2 >> 1, (240 - getFrameWidth(31, 0) - getFrameWidth(0, 0) - 2 >> 1) + getFrameWidth(31, 0) + 2 };
        final int[] ys = { captionY + 2, captionY + 2, captionY + 2, captionY + 2, 260 - frameHeight - arrowSize[1] - 4, 260 - frameHeight - arrowSize[1] - 4, 260 - frameHeight - arrowSize[1] - 4, 260 - frameHeight - arrowSize[1] - 4, 260 - frameHeight - 2, 260 - frameHeight - arrowSize[1] - 4, 260 - frameHeight - arrowSize[1] - 4 + (getFrameHeight(31, 0) >> 2) };
        final int[] transforms = { 0, 0, 8192, 0, 8192, 0, 0, 0, 0, 0, 0 };
        // Entries 4 to 7 are left out in list 2; drawArgs[1] stays 0 from the strip drawing above.
        for (int j = 0; j < sprites.length; ++j) {
            if (GameScreen.viewMode != 2 || j < 4 || j > 7) {
                GameScreen.drawArgs[0] = sprites[j];
                GameScreen.drawArgs[2] = transforms[j];
                drawSprite(xs[j], ys[j], GameScreen.drawArgs);
            }
        }
    }
    
    private static final void setGameState(byte state, byte lastCommand) {
        // Cleans up the state being left; difficulty2 is overwritten only at the end, so this
        // switch still sees the old value.
        switch (GameScreen.difficulty2) {
            case 1: {
                unloadFrame(2, 5);
                break;
            }
            case 2: {
                GameScreen.backgroundImage = null;
                System.gc();
                resetView();
                requestRedraw();
                break;
            }
        }
        switch (state) {
            case 0: {
                GameScreen.isAnimating = true;
                break;
            }
            case 1: {
                GameScreen.isAnimating = false;
                GameScreen.menuCursor = 0;
                GameScreen.needsRedraw2 = true;
                break;
            }
            case 2: {
                releaseBuffer();
                loadScreen(5);
                GameScreen.menuCursor = 2;
                GameScreen.needsRedraw2 = true;
                break;
            }
            case 3: {
                GameScreen.isAnimating = false;
                GameScreen.lastCommand = lastCommand;
                if (lastCommand == 8) {
                    // Each slot record in levelData is 19 bytes; a 0 in byte 0 marks an empty
                    // slot, and the name occupies bytes 9 to 18.
                    final int offset = GameScreen.levelIndex * 19;
                    // Empty slot: start with a blank name
                    if (GameScreen.levelData[offset] == 0) {
                        for (int i = 0; i < 10; ++i) {
                            GameScreen.nameBuffer[i] = -1;
                        }
                        GameScreen.cursorPos2 = 0;
                        GameScreen.cursorSymbol = 24;
                        break;
                    }
                    final int nameOffset = offset + 9;
                    byte lastPos = -1;
                    // Padding bytes are -1; lastPos ends on the character before the first padding
                    // byte, so "ABC" followed by padding puts the cursor on index 2.
                    for (byte pos = 0; pos < 10; ++pos) {
                        GameScreen.nameBuffer[pos] = GameScreen.levelData[nameOffset + pos];
                        if (GameScreen.nameBuffer[pos] == -1 && lastPos == -1) {
                            lastPos = (byte)(pos - 1);
                        }
                    }
                    // A name with no padding leaves lastPos at -1, and the cursor goes to the last
                    // character.
                    if (lastPos < 0 || lastPos >= 10) {
                        lastPos = 9;
                    }
                    GameScreen.cursorSymbol = GameScreen.nameBuffer[lastPos];
                    GameScreen.cursorPos2 = lastPos;
                    break;
                }
                break;
            }
        }
        GameScreen.difficulty2 = state;
    }
    
    private static final void moveCursor() {
        final int selectedX = GameScreen.selectedX;
        final int selectedY = GameScreen.selectedY;
        // Mask 15 covers all four directions, so any held direction keeps building speed.
        if (isHeld(15)) {
            ++GameScreen.heldFrames;
        }
        else {
            GameScreen.heldFrames = 0;
        }
        // Speed grows while a direction is held, up to 10
        final int step = (GameScreen.heldFrames < 10) ? GameScreen.heldFrames : 10;
        int x;
        int y;
        // Only one axis moves per frame: left wins over right, then up, then down.
        if (isHeld(4)) {
            x = selectedX - step;
            y = selectedY;
        }
        else if (isHeld(8)) {
            x = selectedX + step;
            y = selectedY;
        }
        else if (isHeld(1)) {
            x = selectedX;
            y = selectedY - step;
        }
        else {
            if (!isHeld(2)) {
                return;
            }
            x = selectedX;
            y = selectedY + step;
        }
        if (GameScreen.flashing) {
            GameScreen.flashing = false;
        }
        // A move that would leave the map is dropped whole rather than clamped, while the speed
        // keeps building.
        computeTileFromScreen(x, y);
        if (GameScreen.cellX < 0 || GameScreen.cellX >= GameScreen.mapWidth || GameScreen.cellY < 0 || GameScreen.cellY >= GameScreen.gridHeight) {
            return;
        }
        GameScreen.anchorX = GameScreen.cellX;
        GameScreen.anchorY = GameScreen.cellY;
        GameScreen.selectedX = x;
        GameScreen.selectedY = y;
        // Only the anchor cell is clamped; selectedX and selectedY keep the pointer position.
        clampPosition();
    }
    
    private static final void adjustSelection() {
        byte item = (GameScreen.viewMode == 2) ? GameScreen.altItem : GameScreen.currentItem;
        if (isPressedThisFrame(32)) {
            // Both ends wrap: below listMin goes to listMax, and past listMax goes to listMin.
            if (--item < GameScreen.listMin) {
                item = GameScreen.listMax;
            }
        }
        else if (isPressedThisFrame(128) && ++item > GameScreen.listMax) {
            item = GameScreen.listMin;
        }
        if (GameScreen.viewMode == 2) {
            loadLevelImage((short)(GameScreen.altItem = item));
            requestRedraw();
            GameScreen.hasChanged = true;
        }
        else {
            // Subtracting 2 maps variants 2 and 3 to 0 and 1, keeping the parity that
            // clampPosition reads for items 1 and 2.
            if ((GameScreen.currentItem = item) != 0 && GameScreen.currentItem != 3 && GameScreen.currentItem != 4 && GameScreen.currentItem != 5 && GameScreen.currentItem != 6 && GameScreen.difficulty3 > 1) {
                GameScreen.difficulty3 -= 2;
            }
            computeTileFromScreen(GameScreen.selectedX, GameScreen.selectedY);
            GameScreen.anchorX = GameScreen.cellX;
            GameScreen.anchorY = GameScreen.cellY;
            if (GameScreen.viewMode == 0) {
                clampPosition();
            }
            else {
                // In list 1 a newly chosen item always starts at variant 0.
                GameScreen.difficulty3 = 0;
            }
            if (GameScreen.currentItem == 12 || GameScreen.currentItem == 20) {
                GameScreen.flashing = false;
            }
        }
    }
    
    private static final void adjustStep() {
        GameScreen.flashing = false;
        // Items 11, 12 and 20 have no variants.
        if (GameScreen.currentItem == 11 || GameScreen.currentItem == 12 || GameScreen.currentItem == 20) {
            return;
        }
        byte maxStep;
        if (GameScreen.viewMode == 0) {
            final byte defaultMax = 1;
            // These items have four variants, 0 to 3; all the others have two.
            if (GameScreen.currentItem == 0 || GameScreen.currentItem == 3 || GameScreen.currentItem == 5 || GameScreen.currentItem == 6 || GameScreen.currentItem == 4 || GameScreen.currentItem == 9) {
                maxStep = 3;
            }
            else {
                maxStep = defaultMax;
            }
        }
        else {
            // The number of variants is the size of the item's region
            final byte piece = fromDisplayIndex(GameScreen.currentItem);
            byte region;
            if ((region = findRegionIndex(computeTileIndex(piece, GameScreen.difficulty3))) < GameScreen.regionOffsets.length - 1) {
                // A region's variants run up to the start of the next region; offsets of 4 and 9
                // give a maxStep of 4.
                maxStep = (byte)(GameScreen.regionOffsets[region + 1] - GameScreen.regionOffsets[region] - 1);
            }
            else {
                // The last region ends at regionAltEnd, inclusive.
                maxStep = (byte)(GameScreen.regionAltEnd - GameScreen.regionOffsets[region]);
            }
        }
        if (isPressedThisFrame(2048)) {
            // Wraps at both ends of 0 to maxStep.
            if (--GameScreen.difficulty3 < 0) {
                GameScreen.difficulty3 = maxStep;
            }
        }
        else if (isPressedThisFrame(8192)) {
            if (++GameScreen.difficulty3 > maxStep) {
                GameScreen.difficulty3 = 0;
            }
        }
        if (GameScreen.viewMode == 0) {
            clampPosition();
        }
    }
    
    private static final void clampPosition() {
        int minX = 0;
        int minY = 0;
        int maxX = GameScreen.mapWidth - 1;
        int maxY = GameScreen.gridHeight - 1;
        // Item 0 stays off row and column 0; variants 0 and 2 also keep two columns free at the
        // right edge, and variants 1 and 3 keep two rows free at the bottom. With a mapWidth of
        // 20, variant 0 keeps anchorX in 1 to 17.
        if (GameScreen.currentItem == 0) {
            minX = 1;
            minY = 1;
            if (GameScreen.difficulty3 == 0 || GameScreen.difficulty3 == 2) {
                maxX -= 2;
            }
            else {
                maxY -= 2;
            }
        }
        else if (GameScreen.currentItem >= 5 && GameScreen.currentItem <= 6) {
            minX = 1;
            minY = 1;
        }
        else {
            if (GameScreen.currentItem < 1 || GameScreen.currentItem > 2) {
                return;
            }
            // Even variants stay off column 0, odd variants off row 0.
            if ((GameScreen.difficulty3 & 0x1) == 0x0) {
                minX = 1;
            }
            else {
                minY = 1;
            }
        }
        if (GameScreen.anchorX < minX) {
            GameScreen.anchorX = minX;
        }
        if (GameScreen.anchorY < minY) {
            GameScreen.anchorY = minY;
        }
        // Only item 0 is clamped at the right and bottom edges.
        if (GameScreen.currentItem == 0) {
            if (GameScreen.anchorX > maxX) {
                GameScreen.anchorX = maxX;
            }
            if (GameScreen.anchorY > maxY) {
                GameScreen.anchorY = maxY;
            }
        }
    }
}
