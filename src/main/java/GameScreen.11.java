import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {
    public static final String[] packNames = {"cocheF1", "decoracion", "pack", "editor", "juego", "f"};
    public static final byte[] initParams = {7, 0, 0, 0, 0, 2};
    public static final String[] imageNames = {"logolq", "portada", "logocom", "portada", "tec", "fondo"};
    public static Graphics graphics;
    private static byte phase;
    public static final String[] menuLabels;
    private static final String[] bankNames;
    public static byte[] levelData;
    public static int offsetX;
    public static int offsetY;
    public static int mapWidth;
    public static int gridHeight;
    public static int layerCount;
    public static byte[] tileMap;
    public static int boundRight;
    public static byte[] spriteFlags;
    public static byte[] carStates;
    public static short[] carKinds;
    public static byte[] carDirs;
    public static short[] cellFlags;
    public static short[] entryPosZ;
    public static byte[] auxBuffer;
    private static short[] entryLeft;
    private static short[] entryTop;
    private static short bestLapTime;
    private static Image buffer2;
    private static Graphics bufferGraphics;
    public static int cellX;
    public static int cellY;
    public static int screenX;
    public static int screenY;
    public static int[] boundsOut;
    private static int menuState;
    private static int canvasWidth;
    private static int canvasHeight;
    private static int cursorIndex;
    private static Image tileImage;
    private static int animSpeed;
    private static int clipHeight;
    private static int animTimer;
    private static Graphics bufferGraphics2;
    private static byte currentScreen;
    private static int menuCursor;
    public static final int[] carFinished;
    public static byte cellKind;
    private static byte currentLevel;
    private static byte[] carTargets;
    private static byte[] animFrame;
    private static byte[] carOffsets;
    private static int[] animFrames;
    private static byte carCount2;
    public static final byte[] dirDx;
    public static final byte[] dirDy;
    private static byte[] regionBounds;
    private static int maxLow;
    private static int regionStep;
    private static int minKey;
    private static int maxKey;
    private static int rangeStart;
    private static int regionAltEnd;
    private static int[] regionOffsets;
    private static byte[] routeX;
    private static byte[] routeY;
    private static int[] carPathIndex;
    private static int[] baseOffset;
    private static byte[] pathData;
    private static final short[] routeDataOffsets;
    private static byte lastCommand;
    public static final int[] widthTable;
    public static final int[] heightTable;
    private static byte[] nameBuffer;
    private static byte cursorSymbol;
    private static byte cursorPos2;
    private static byte difficulty3;
    private static boolean hasChanged;
    private static byte[] visitedFlags;

    /**
     * Only codes 0..3 are checked, each against one partner (0-3, 1-22, 2-40, 3-53). Any other
     * code passes.
     */
    private static boolean isValidPair(int code, int other) {
        if (code == 0 && other != 3 || code == 2 && other != 40 || code == 1 && other != 22 || code == 3 && other != 53) {
            return false;
        }
        return true;
    }

    /**
     * This uses the same partners with codes 0 and 2 swapped, and 1 and 3 swapped.
     */
    private static boolean isMirroredPair(int code, int other) {
        if (code == 0 && other != 40 || code == 2 && other != 3 || code == 1 && other != 53 || code == 3 && other != 22) {
            return false;
        }
        return true;
    }

    /**
     * levelData holds 20 records of 19 bytes. A first byte above 0 marks a used slot, and bytes
     * 9..18 hold a 10-byte name.
     */
    private static final int countLevels() {
        int count = 0;

        for(int row = 0; row < 20; ++row) {
            if (levelData[row * 19] > 0) {
                ++count;
            }
        }

        return count;
    }

    private static final void copyLevelRow(byte row, byte[] target) {
        if (row >= 0 && row < 20) {
            if (target == null) {
                target = new byte[10];
            }

            // Row 2 copies bytes 47..56. Rows outside 0..19 copy nothing.
            int start = row * 19 + 9;

            for(int i = 0; i < 10; ++i) {
                target[i] = levelData[start + i];
            }
        }
    }

    /**
     * This maps the n-th used slot to its row. For example, with rows 1 and 4 used, index 1 gives
     * 4. It returns -1 when there are too few used slots or the index is out of range.
     */
    private static final byte findLevelRow(byte index) {
        if (index >= 0 && index < 20) {
            int found = -1;

            for(int row = 0; row < 20; ++row) {
                if (levelData[row * 19] > 0) {
                    ++found;
                }

                if (found == index) {
                    return (byte)row;
                }
            }

            return -1;
        } else {
            return -1;
        }
    }

    private static final void handleOptionAction() {
        if (isKeyPressed(393232)) {
            switch(menuCursor) {
            case 0:
                switchScreen((byte)0, (byte)-1);
                break;
            case 1:
                // With unsaved edits, cursors 1 and 4 show command 1 first instead of acting at
                // once.
                if (hasChanged) {
                    switchScreen((byte)3, (byte)1);
                } else {
                    switchScreen((byte)2, (byte)-1);
                }
                break;
            case 2:
                switchScreen((byte)3, (byte)8);
                break;
            case 3:
                switchScreen((byte)5, (byte)-1);
                showMenu((byte)11);
                break;
            case 4:
                if (hasChanged) {
                    switchScreen((byte)3, (byte)1);
                } else {
                    showMenu((byte)16);
                }
                break;
            }

        }
    }

    private static final void handleKeyInput() {
        if (lastCommand == 8) {
            // name editor: up/down cycle the symbol, left/right move the cursor
            if (anyKeyPressed() && !isKeyPressed(131072)) {
                hasChanged = true;
            }

            if (isKeyPressed(1)) {
                // The symbol cycles through 24..49 and wraps at both ends.
                if (cursorSymbol == 24) {
                    cursorSymbol = 49;
                } else {
                    --cursorSymbol;
                }
            } else if (isKeyPressed(2)) {
                if (cursorSymbol == 49) {
                    cursorSymbol = 24;
                } else {
                    ++cursorSymbol;
                }
            } else if (isKeyPressed(4)) {
                if (cursorPos2 > 0) {
                    // The slot being left is cleared to -1 before the cursor steps back. Slot 0 is
                    // never cleared this way.
                    nameBuffer[cursorPos2] = -1;
                    --cursorPos2;
                }
            } else if (isKeyPressed(24)) {
                if (cursorPos2 < 9) {
                    ++cursorPos2;
                }
            } else if (isKeyPressed(131072)) {
                // With no edits this switches to command 2 but does not return, so the save below
                // still runs and a second switchScreen follows.
                if (!hasChanged) {
                    switchScreen((byte)3, (byte)2);
                }

                byte result = checkLevelSlot();
                // A result of -2 skips writing the name. The name goes into bytes 9..18 of the
                // currentLevel record.
                if (result != -2) {
                    for(int i = 0; i < 10; ++i) {
                        levelData[currentLevel * 19 + 9 + i] = nameBuffer[i];
                    }
                }

                // -1 becomes command 2 and -2 becomes command 3. Any other result is used directly
                // as the next command.
                if (result == -1) {
                    result = 2;
                } else if (result == -2) {
                    result = 3;
                }

                switchScreen((byte)3, result);
            } else if (isKeyPressed(262144)) {
                switchScreen((byte)0, (byte)-1);
            }

            // The current symbol is written at the cursor after every key, including after a move.
            // Moving right therefore stamps the symbol into the new slot. Moving left leaves -1 in
            // the slot that was left.
            nameBuffer[cursorPos2] = cursorSymbol;
        } else if (lastCommand == 1) {
            // Command 1 offers two keys. One opens the name editor (command 8). The other carries
            // on with the action that cursor 1 or 4 would have taken without the prompt.
            if (isKeyPressed(131088)) {
                switchScreen((byte)3, (byte)8);
            } else if (isKeyPressed(262144)) {
                if (menuCursor == 4) {
                    showMenu((byte)16);
                } else if (menuCursor == 1) {
                    switchScreen((byte)2, (byte)-1);
                }
            }
        } else if (isKeyPressed(131072)) {
            if (lastCommand >= 5 && lastCommand <= 7) {
                switchScreen((byte)3, (byte)2);
                return;
            }
            if (lastCommand == 2 || lastCommand == 3) {
                if (menuCursor == 4) {
                    showMenu((byte)16);
                    return;
                }
                if (menuCursor == 1) {
                    switchScreen((byte)2, (byte)-1);
                    return;
                }
            }
            switchScreen((byte)0, (byte)-1);
        }

    }

    private static final void drawScreen() {
        drawBackground((byte)5, (byte)0);
        if (lastCommand == 8) {
            int width = measureBytes(nameBuffer, 0, nameBuffer.length - 1) + 24;
            int unusedY = 0;
            // Subtraction binds tighter than the shift, so this centres the panel in 240 pixels. A
            // width of 100 gives 70.
            int left = 240 - width >> 1;
            int unusedTop = 0;
            drawPanel(left, 109, width, 42);
            drawBytes(nameBuffer, left + 12, 121, 0, nameBuffer.length - 1);
            drawActiveText(left + 12 + measureBytes(nameBuffer, 0, cursorPos2 - 1), 129, 950);
        } else {
            int height = measureWrapped(220, widthTable[lastCommand], heightTable[lastCommand], 0) + 24;
            int unusedX = 0;
            int unusedLeft = 0;
            int top = 260 - height >> 1;
            drawPanel(3, top + 10, 234, height);
            fitsText(13, top + 12, 214, 1000, widthTable[lastCommand], heightTable[lastCommand], 0);
        }

        int keys = 12;
        if (lastCommand != 1) {
            // Here command 8 gets soft keys 0 and every other command gets 2. Command 1 keeps 12.
            keys = lastCommand != 8 && lastCommand != 1 ? 2 : 0;
        }

        drawSoftKeys((byte)keys);
    }

    /**
     * Levels 5..8, 9..12 and 26..30 each collapse to one display index, so fromDisplayIndex cannot
     * give back the original value for them.
     */
    private static final byte toDisplayIndex(byte index) {
        if (index >= 19 && index <= 25) {
            return (byte)(index - 6);
        } else if (index == 0 || index >= 26 && index <= 30) {
            return 0;
        } else if (index > 0 && index < 5) {
            return index;
        } else if (index >= 5 && index < 9) {
            return 5;
        } else {
            return index >= 9 && index < 13 ? 6 : (byte)(index - 6);
        }
    }

    private static final byte fromDisplayIndex(byte index) {
        if (index >= 13) {
            return (byte)(index + 6);
        }
        switch(index) {
            case 0:
                return 0;
            case 5:
                return 5;
            case 6:
                return 9;
            case 9:
                // Display index 9 gives 15 when difficulty3 is 1 or less, and 17 otherwise.
                return (byte)(difficulty3 <= 1 ? 15 : 17);
            case 11:
                return 18;
            default:
                return (byte)(index < 5 ? index : index + 6);
        }
    }

    /**
     * -1 marks a car slot with no route loaded.
     */
    private static final void initRoutes() {
        routeX = new byte[6];
        routeY = new byte[6];
        carPathIndex = new int[6];
        baseOffset = new int[6];
        for(int i = 0; i < 6; ++i) {
            routeX[i] = -1;
            routeY[i] = -1;
            carPathIndex[i] = -1;
            baseOffset[i] = -1;
        }
        pathData = loadResource("/routes.bin");
    }

    private static final byte routeExtent(byte car) {
        // This compares point carOffsets[car] with the point after it, so that next point must
        // exist.
        int offset = baseOffset[car] + carOffsets[car] * 2;
        byte extentX = (byte)Math.abs(pathData[offset] - pathData[offset + 2]);
        byte extentY = (byte)Math.abs(pathData[offset + 1] - pathData[offset + 3]);
        // This is the larger of |dx| and |dy|. For (10,4) to (16,9) it gives 6.
        return extentX > extentY ? extentX : extentY;
    }

    private static final void loadRouteEntry(byte car) {
        byte target = carTargets[car];
        short routeStart = routeDataOffsets[target];
        // A route record is a count N, then N point counts, then all points as (x, y) byte pairs.
        int lengthsStart = routeStart + 1;
        routeY[car] = pathData[routeStart];
        carPathIndex[car] = lengthsStart + animFrame[car];
        int pointsStart = routeStart + pathData[routeStart] + 1;
        int skipped = 0;

        for(int i = 0; i < animFrame[car]; ++i) {
            skipped += pathData[lengthsStart + i];
        }

        // This skips the points of earlier routes, two bytes each. For example, with counts 4,5,6
        // and animFrame 2, the points start at routeStart + 4 + 18.
        baseOffset[car] = pointsStart + skipped * 2;
    }

    private static final byte tileCategory(int code) {
        // Codes from maxLow up to minKey have no route. Other codes map by kind to an index into
        // routeDataOffsets.
        if (code >= maxLow && code < minKey) {
            return -1;
        } else {
            switch(carKinds[code]) {
                case 0:
                    return 4;
                case 1:
                    return 19;
                case 2:
                    return 20;
                case 3:
                    return 21;
                case 4:
                    return 22;
                case 5:
                    return 23;
                case 6:
                    return 2;
                case 7:
                    return 3;
                case 8:
                    return 5;
                case 13:
                    return 9;
                case 14:
                    return 10;
                case 16:
                    return 11;
                case 17:
                    return 12;
                case 19:
                    return 16;
                case 20:
                    return 15;
                case 21:
                    return 13;
                case 23:
                    return 14;
                case 24:
                    return 17;
                case 26:
                    return 18;
                case 27:
                    return 1;
                case 32:
                case 37:
                    return 0;
                case 34:
                    return 6;
                case 35:
                    return 7;
                case 36:
                    return 8;
                default:
                    return -1;
            }
        }
    }

    private static final int sign(int value) {
        if (value > 0) {
            return 1;
        } else {
            return value < 0 ? -1 : 0;
        }
    }

    private static final int absValue(int value) {
        return value < 0 ? -value : value;
    }

    // Bresenham-style walk from (x0, y0) towards (x1, y1), at most maxSteps steps
    private static final void plotLine(int[] point, int x0, int y0, int x1, int y1, int maxSteps) {
        int dx = x1 - x0;
        int dy = y1 - y0;
        int signX = sign(dx);
        int signY = sign(dy);
        int stepX = signX;
        int stepY = 0;
        int major = absValue(dx);
        int minor = absValue(dy);
        if (major <= minor) {
            stepX = 0;
            stepY = signY;
            major = minor;
            minor = absValue(dx);
        }

        if (major < maxSteps) {
            maxSteps = major;
        }

        int error = major >> 1;

        for(int step = 0; step < maxSteps; ++step) {
            // The point is stored before each step, so on return it holds the position one step
            // short of where the walk stopped. For example, (0,0) to (4,2) with maxSteps 10 leaves
            // (3,2), not (4,2). If maxSteps is 0 or less, or the two ends are equal, point is left
            // untouched.
            point[0] = x0;
            point[1] = y0;
            // Error starts at half the major length, so the minor axis advances in the middle of
            // each run. When the error wraps, the step is diagonal; otherwise it moves along the
            // major axis only.
            if ((error += minor) >= major) {
                error -= major;
                x0 += signX;
                y0 += signY;
            } else {
                x0 += stepX;
                y0 += stepY;
            }
        }

    }

    private static final int computeTileIndex(byte category, byte direction) {
        boolean alternate = category >= 26 && category <= 30;
        if (category >= 19 && !alternate) {
            return regionOffsets[category - 19] + direction;
        } else if (category == 18) {
            return 18;
        } else {
            // Categories 13..17 and 26..30 have only two orientations: direction 2 folds to 0, and
            // direction 3 folds to 1.
            if (category >= 13 && category <= 17 || alternate) {
                if (direction == 2) {
                    direction = 0;
                } else if (direction == 3) {
                    direction = 1;
                }
            }

            // Categories 26..30 lie in the block starting at minKey, one stride of regionStep per
            // direction. The rest start at regionBounds[direction].
            return alternate ? minKey + (category - 26) + direction * regionStep : regionBounds[direction] + category;
        }
    }

    private static final byte codeToCategory(int code) {
        // Codes 253 and above never map to a category; drawRoutes skips them the same way.
        if (code >= 253) {
            return -1;
        } else {
            // The bound here includes maxLow, whereas tileCategory treats maxLow itself as having
            // no route.
            if (code <= maxLow || code >= minKey && code <= maxKey) {
                short kind = carKinds[code];
                switch(kind) {
                    case 0:
                        return 1;
                    case 1:
                        return 26;
                    case 2:
                        return 27;
                    case 3:
                        return 28;
                    case 4:
                        return 29;
                    case 5:
                        return 30;
                    case 6:
                        return 3;
                    case 7:
                        return 2;
                    case 8:
                        return 18;
                    case 13:
                    case 14:
                        return 4;
                    case 15:
                    case 16:
                    case 17:
                    case 21:
                    case 22:
                    case 23:
                        return 5;
                    case 18:
                    case 19:
                    case 20:
                    case 24:
                    case 25:
                    case 26:
                        return 9;
                    case 27:
                        return 14;
                    case 32:
                        return 0;
                    case 34:
                        return 15;
                    case 35:
                        return 16;
                    case 36:
                        return 17;
                    case 37:
                        return 13;
                    default:
                        return -1;
                }
            } else {
                // Codes outside every region range fall back to region 0, giving category 19.
                byte region = 0;

                for(int i = 1; i < regionOffsets.length; ++i) {
                    if (code >= regionOffsets[i - 1] && code < regionOffsets[i]) {
                        region = (byte)(i - 1);
                        break;
                    }
                }

                return (byte)(19 + region);
            }
        }
    }

    private static final byte regionOf(int code) {
        // Region codes return their offset from the region start. Low codes return which
        // regionBounds band holds them. The minKey block splits at regionStep into 0 and 1.
        // Anything else returns -1.
        if (code >= rangeStart && (code < minKey || code > maxKey)) {
            byte region = findRegionIndex(code);
            return (byte)(code - regionOffsets[region]);
        } else if (code >= regionBounds[0] && code < regionBounds[1]) {
            return 0;
        } else if (code >= regionBounds[1] && code < regionBounds[2]) {
            return 1;
        } else if (code >= regionBounds[2] && code < regionBounds[3]) {
            return 2;
        } else if (code >= regionBounds[3] && code <= maxLow) {
            return 3;
        } else if (code >= minKey && code < minKey + regionStep) {
            return 0;
        } else {
            return (byte)(code >= minKey + regionStep && code <= maxKey ? 1 : -1);
        }
    }

    private static final byte findRegionIndex(int code) {
        byte region = -1;

        for(int i = 1; i < regionOffsets.length; ++i) {
            if (code >= regionOffsets[i - 1] && code < regionOffsets[i]) {
                region = (byte)(i - 1);
                break;
            }
        }

        // Region 6 is checked after the loop and runs up to regionAltEnd inclusive, so it wins
        // over any earlier match. This needs at least seven offsets. The result is -1 when nothing
        // matches.
        if (code >= regionOffsets[6] && code <= regionAltEnd) {
            region = 6;
        }

        return region;
    }

    private static final int[] findTargetPoints() {
        if (tileMap == null) {
            return null;
        } else {
            int index = 0;
            int code = 255;
            boolean found = false;

            while(!found && index < tileMap.length) {
                // Map bytes are signed, so adding 128 gives codes 0..255.
                code = tileMap[index] + 128;
                if (codeToCategory(code) == 0) {
                    found = true;
                } else {
                    ++index;
                }
            }

            if (!found) {
                return null;
            } else {
                // The result holds three cell indices. For directions 0 and 1 they are the found
                // cell, then one and two cells behind it. For directions 2 and 3 the swap below
                // makes them ahead, found, behind. The result is null when there is no map or no
                // cell of category 0.
                int[] points = new int[]{index, -1, -1};
                setTileFromIndex(index);
                int x = cellX;
                int y = cellY;
                byte direction = regionOf(code);
                byte stepX = dirDx[direction];
                byte stepY = dirDy[direction];
                if (direction <= 1) {
                    points[1] = cellIndex(x - stepX, y - stepY, 0);
                    points[2] = cellIndex(x - (stepX << 1), y - (stepY << 1), 0);
                } else {
                    points[1] = points[0];
                    points[0] = cellIndex(x - stepX, y - stepY, 0);
                    points[2] = cellIndex(x + stepX, y + stepY, 0);
                }

                if (direction >= 2) {
                    int swap = points[0];
                    points[0] = points[2];
                    points[2] = swap;
                }

                return points;
            }
        }
    }

    private static void drawRoutes() {
        int unusedA = 0;
        int unusedB = 0;
        // These arrays and the four colours (red, green, blue, yellow) allow at most four routes
        // per record.
        int[] starts = new int[]{-1, -1, -1, -1};
        int[] lengths = new int[]{-1, -1, -1, -1};
        int[] colors = new int[]{255, 0, 0, 0, 255, 0, 0, 0, 255, 255, 255, 0};

        for(int index = 0; index < tileMap.length; ++index) {
            int code = tileMap[index] + 128;
            if (code < 253) {
                byte category = tileCategory(code);
                if (category != -1) {
                    setTileFromIndex(index);
                    tileToScreen(cellX, cellY);
                    // The route coordinates use an 88x44 tile box, shifted left by 44 from the
                    // tile's screen position.
                    int baseX = screenX + offsetX - 44 + 1;
                    int baseY = screenY + offsetY;
                    if (code == 34 || code == 15 || code == 35 || code == 16) {
                        baseY -= 22;
                    }

                    byte routeCount = pathData[routeDataOffsets[category]];

                    for(int i = 0; i < routeCount; ++i) {
                        lengths[i] = pathData[routeDataOffsets[category] + 1 + i];
                    }

                    // Every route first gets the offset just past the header. The next loop adds
                    // the bytes taken by the routes before it.
                    for(int i = 0; i < routeCount; ++i) {
                        starts[i] = routeDataOffsets[category] + 1 + routeCount;
                    }

                    int skipped = 0;

                    for(int i = 0; i < routeCount; ++i) {
                        starts[i] += skipped;
                        skipped += lengths[i] * 2;
                    }

                    for(int route = 0; route < routeCount; ++route) {
                        bufferGraphics2.setColor(colors[route * 3], colors[route * 3 + 1], colors[route * 3 + 2]);

                        for(int point = 0; point < lengths[route] - 1; ++point) {
                            int fromX = pathData[starts[route] + point * 2];
                            int fromY = pathData[starts[route] + point * 2 + 1];
                            int toX = pathData[starts[route] + point * 2 + 2];
                            int toY = pathData[starts[route] + point * 2 + 3];
                            // mirror flags of the tile
                            if ((spriteFlags[code] & 64) > 0) {
                                // Flag 64 mirrors within the 88-pixel width and flag 128 within
                                // the 44-pixel height. For example, x 10 becomes 78.
                                fromX = 88 - fromX;
                                toX = 88 - toX;
                            }

                            if ((spriteFlags[code] & 128) > 0) {
                                fromY = 44 - fromY;
                                toY = 44 - toY;
                            }

                            bufferGraphics2.drawLine(fromX + baseX, fromY + baseY, toX + baseX, toY + baseY);
                        }
                    }
                }
            }
        }

    }

    /**
     * This scales a 178x208 coordinate to 240x260, multiplying before dividing. For example, x 89
     * becomes 120 and y 104 becomes 130.
     */
    private static final int scaleForScreen(int value, int axis) {
        if (axis == 0) {
            return value * 240 / 178;
        } else {
            return value * 260 / 208;
        }
    }

    private static void allocVisitedFlags() {
        visitedFlags = new byte[32];
    }

    // one bit per map column group, set where a matching tile lies
    private static void computeVisitedFlags() {
        int byteIndex = 0;
        int bit = 0;
        int length = tileMap.length;

        // Bits are only ORed in below, so stale bits must be cleared first.
        for(int i = 0; i < visitedFlags.length; ++i) {
            visitedFlags[i] = 0;
        }

        for(int cell = 0; cell < length; cell += layerCount) {
            for(int layer = 0; layer < layerCount; ++layer) {
                // Only codes 0..88 (bytes -128..-40) are tested. The first layer whose direction
                // is 2 decides the cell, and later layers are ignored.
                if (tileMap[cell + layer] <= -40) {
                    int code = tileMap[cell + layer] + 128;
                    if (carDirs[code] == 2) {
                        short kind;
                        // Kinds 13..26 set the bit only for 13, 14, 15, 18, 21 and 24. Any other
                        // kind with direction 2 always sets it.
                        if ((kind = carKinds[code]) >= 13 && kind <= 26) {
                            if (kind != 13 && kind != 14 && kind != 15 && kind != 21 && kind != 18 && kind != 24) {
                                break;
                            }
                            visitedFlags[byteIndex] |= 1 << bit;
                            break;
                        }
                        visitedFlags[byteIndex] |= 1 << bit;
                        break;
                    }
                }
            }

            // One bit per cell, lowest bit first, eight cells per byte. The 32 bytes allocated
            // therefore cover at most 256 cells.
            if (++bit == 8) {
                bit = 0;
                ++byteIndex;
            }
        }

    }

    private static void drawOverlay(int left, int top) {
        if (tileMap != null) {
            int x = left;
            int y = top;
            // The clip is reset to the full 240x260 area before drawing.
            bufferGraphics2.setClip(0, 0, 240, 260);
            bufferGraphics2.setColor(255, 0, 0);
            // Each map row takes mapWidth >> 3 flag bytes, so the layout assumes rows of a
            // multiple of 8 cells. Each cell is 2x2 pixels.
            int bytesPerRow = mapWidth >> 3;
            int flagIndex = 0;
            // The black plus-shaped outline is drawn for every set cell before any red fill, so
            // the fills cover the outline arms that reach into neighbouring cells.
            bufferGraphics2.setColor(0, 0, 0);

            // outline pass
            for(int row = 0; row < gridHeight; ++row) {
                for(int column = 0; column < bytesPerRow; ++column) {
                    for(int mask = 1; mask < 129; mask <<= 1) {
                        if ((visitedFlags[flagIndex] & mask) != 0) {
                            bufferGraphics2.fillRect(x - 2, y, 2, 2);
                            bufferGraphics2.fillRect(x + 2, y, 2, 2);
                            bufferGraphics2.fillRect(x, y - 2, 2, 2);
                            bufferGraphics2.fillRect(x, y + 2, 2, 2);
                        }

                        x += 2;
                    }

                    ++flagIndex;
                }

                x = left;
                y += 2;
            }

            int rowBytes = mapWidth >> 3;
            int index = 0;
            int px = left;
            int py = top;
            bufferGraphics2.setColor(255, 0, 0);

            for(int row = 0; row < gridHeight; ++row) {
                for(int column = 0; column < rowBytes; ++column) {
                    for(int mask = 1; mask < 129; mask <<= 1) {
                        if ((visitedFlags[index] & mask) != 0) {
                            bufferGraphics2.fillRect(px, py, 2, 2);
                        }

                        px += 2;
                    }

                    ++index;
                }

                px = left;
                py += 2;
            }

            // Car 0 is marked in white and the other cars in green, each at its cell from
            // animFrames.
            for(int car = 0; car < carCount2; ++car) {
                setTileFromSprite(animFrames[car]);
                int carX = left + cellX * 2;
                int carY = top + cellY * 2;
                if (car == 0) {
                    bufferGraphics2.setColor(255, 255, 255);
                } else {
                    bufferGraphics2.setColor(0, 255, 0);
                }

                bufferGraphics2.drawRect(carX, carY, 2, 2);
            }

        }
    }
}
