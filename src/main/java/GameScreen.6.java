import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {

    public static final String[] packNames = new String[]{"cocheF1", "decoracion", "pack", "editor", "juego", "f"};
    public static final byte[] initParams = new byte[]{7, 0, 0, 0, 0, 2};
    public static final String[] imageNames = new String[]{"logolq", "portada", "logocom", "portada", "tec", "fondo"};
    public static boolean running = false;
    private static long lastFrameTime = 0L;
    public static long frameTimeMs = 0L;
    private static long lastTick = 0L;
    private static Random random;
    private static byte phase;
    public static byte currentPackIndex;
    public static final String[] menuLabels;
    private static final String[] optionLabels;
    public static boolean audioEnabled;
    public static byte[] levelData;
    public static int offsetX;
    private static boolean clampEnabled;
    public static byte[] spriteFlags;
    public static byte[] auxBuffer;
    public static byte[] entryTimers;
    private static int fadeCounter;
    private static int hudX;
    private static int cursorStep;
    private static int barGap;
    private static int barLeft;
    private static int barTop;
    private static int barWidth;
    private static int barHeight;
    private static int rowGap;
    private static int rowHeight;
    private static int listGap;
    private static Graphics bufferGraphics;
    public static int[] drawArgs;
    private static Graphics bufferGraphics2;
    private static byte currentScreen;
    private static int cursorPos;
    private static int menuCursor;
    private static byte fadeProgress;
    private static boolean needsRedraw;
    public static Image backgroundImage;
    private static byte aiTimer;
    public static final int[] carFinished;
    public static int[] carPositions;
    public static int bottomY;
    public static int listTop;
    public static int footerY;
    public static final int[] menuItems;
    public static final int[] mainItems;
    public static byte cellKind;
    public static int currentLap;
    private static byte levelIndex;
    public static final int[] levelNames;
    private static byte carsToSort;
    public static final int[] levelIds;
    public static final int[] levelSizes;
    private static byte[] carOrder;
    private static byte[] choiceIds;
    private static int[] statLabels;
    private static byte carCount2;
    private static int[] bestTimes;
    private static byte[] carSlots;
    private static int difficulty;
    private static byte nextScreen;
    private static boolean isFinished;
    public static final int[] konamiKeys;
    public static int keyComboIndex;
    public static boolean comboDone;
    private static int gameTime;
    private static int shakeStep;
    private static int wipeLimit;
    private static int wipePos;
    private static int wipeTimer;
    private static int wipeState;
    private static int starState;
    private static int starTimer;
    private static int starDir;
    private static int starX;
    private static int starY;
    private static final int[] starImageX;
    private static final int[] starImageY;
    private static final int[] starDx;
    private static final int[] starDy;

    private static final void drawSlotMenu() {

        if (!needsRedraw) {
            return;
        }

        int tableW;
        int tableH;
        int tableX;
        int tableY;
        // Cursor values of 3 and above show the pop-up list instead of the table, with item
        // menuCursor - 3 highlighted.
        if (menuCursor >= 3) {
            tableW = maxMeasure(menuItems) + 12;
            // The height is 18 pixels per item plus 6 of padding: 3 items give 4 * 12 + 2 * 6 = 60
            // = 3 * 18 + 6. The box is anchored to the right edge and to y 242.
            tableH = (menuItems.length + 1) * 12 + (menuItems.length - 1) * 6;
            tableX = 240 - tableW;
            tableY = 242 - tableH;

            bufferGraphics2.setColor(0x131C27);
            bufferGraphics2.fillRect(tableX, tableY, tableW, tableH);

            // tableY takes the top padding, and tableH is reused as the row index once the box has
            // been filled.
            for (tableY += 6, tableH = 0; tableH < menuItems.length; ++tableH) {
                setFont((byte) 5, tableH == menuCursor - 3 ? (byte) 1 : (byte) 0);
                // Subtraction binds tighter than >>, so this centres each label inside the box.
                drawActiveText(tableX + (tableW - measureFrom(menuItems[tableH]) >> 1), tableY + tableH * 18, menuItems[tableH]);
            }

            return;
        }

        // The title is 0 for cursor 0, otherwise 6, or 7 when the selected record's first byte is
        // non-zero.
        int numChecks = menuCursor == 0 ? 0 : 6;
        if (numChecks == 6 && levelData[levelIndex * 19] != 0) {
            numChecks = 7;
        }

        drawTitle((byte) numChecks);
        // tableW now holds the last row index. Cursor 0 lists 10 fixed names followed by
        // countLevels() stored entries; otherwise rows 0 to 19 are listed. Because of the byte
        // cast, values above 127 wrap to negative.
        tableW = (byte) (menuCursor == 0 ? 10 + countLevels() - 1 : 19);
        tableH = (byte) ((260 - bottomY - 18) / 18);

        setPackFrame((byte) 3, (byte) 0);
        drawArgs[0] = 25;
        drawArgs[1] = 0;
        drawArgs[2] = 0;
        // The window ends on levelIndex, so once the list has scrolled the selection is the bottom
        // row. When rows are hidden above, a marker is drawn with flag 16384 and the flag is then
        // reset, because every later sprite shares drawArgs.
        int startIdx = levelIndex - tableH + 1;
        if (startIdx <= 0) {
            startIdx = 0;
        } else {
            drawArgs[2] = 16384;
            drawSprite(220, footerY + getFrameHeight(drawArgs[0], drawArgs[1]), drawArgs);
            drawArgs[2] = 0;
        }

        int endIdx = startIdx + tableH - 1;
        // The range is clamped to the last index; if rows remain below, a second marker goes on
        // the bottom row.
        if (endIdx >= tableW) {
            endIdx = tableW;
        } else {
            drawSprite(220, footerY + (tableH - 1) * 18, drawArgs);
        }

        setFont((byte) 5, (byte) 0);
        numChecks = 0;
        byte[] buf = new byte[10];

        tableX = footerY;
        tableY = 0;
        // The selected row is skipped here and its y is kept in tableY, so it can be drawn
        // afterwards with the highlighted font.
        for (int i = startIdx; i <= endIdx; ++i) {
            if (i == levelIndex) {
                tableY = tableX;
            } else if (menuCursor == 0) {
                if (i < 10) {
                    drawActiveText(38, tableX, levelNames[i]);
                    drawArgs[0] = 1;
                } else {
                    // Indices from 10 upward map to stored records through findLevelRow(i - 10).
                    byte row = findLevelRow((byte) (i - 10));
                    copyLevelRow(row, buf);
                    drawBytes(buf, 38, tableX, 0, buf.length - 1);

                    // levelData holds 19-byte records. The sign of the first byte picks the icon:
                    // 0 gives frame 32, positive gives 3, negative gives 28.
                    if (levelData[row * 19] == 0) {
                        drawArgs[0] = 32;
                    } else if (levelData[row * 19] > 0) {
                        drawArgs[0] = 3;
                    } else {
                        drawArgs[0] = 28;
                    }
                }
            } else {
                copyLevelRow((byte) i, buf);
                drawBytes(buf, 38, tableX, 0, buf.length - 1);

                if (levelData[i * 19] == 0) {
                    drawArgs[0] = 32;
                } else if (levelData[i * 19] > 0) {
                    drawArgs[0] = 3;
                } else {
                    drawArgs[0] = 28;
                }
            }

            if (i != levelIndex) {
                drawSprite(20, tableX - 4, drawArgs);
            }
            tableX += 18;
        }

        // The selected row is drawn last, with the highlighted font
        setFont((byte) 5, (byte) 1);
        if (menuCursor == 0) {
            if (levelIndex < 10) {
                drawActiveText(38, tableY, levelNames[levelIndex]);
                drawArgs[0] = 1;
            } else {
                byte row = findLevelRow((byte) (levelIndex - 10));
                copyLevelRow(row, buf);
                drawBytes(buf, 38, tableY, 0, buf.length - 1);

                if (levelData[row * 19] == 0) {
                    drawArgs[0] = 32;
                } else if (levelData[row * 19] > 0) {
                    drawArgs[0] = 3;
                } else {
                    drawArgs[0] = 28;
                }
            }
        } else {
            copyLevelRow(levelIndex, buf);
            drawBytes(buf, 38, tableY, 0, buf.length - 1);

            if (levelData[levelIndex * 19] == 0) {
                drawArgs[0] = 32;
            } else if (levelData[levelIndex * 19] > 0) {
                drawArgs[0] = 3;
            } else {
                drawArgs[0] = 28;
            }
        }

        drawSprite(20, tableY - 4, drawArgs);
        drawArgs[0] = 30;
        drawSprite(4, tableY, drawArgs);
        // This is cleared so the table is not redrawn until a change sets needsRedraw again.
        needsRedraw = false;
    }

    private static final void handleMenuInput(int menuId) {
        int[] items = getMenuArray(menuId);
        // Menus 4 and 5 have no array and count carCount2 entries; menu 6 counts currentLap
        // entries rather than the array length.
        int count = items != null ? items.length : (int) carCount2;
        if (menuId == 6) {
            count = currentLap;
        }

        // Rows are 18 pixels tall; with bottomY 80, (260 - 80 - 18) / 18 = 9 rows fit. This must
        // match the page size in drawMenuPage.
        int pageSize = (260 - bottomY - 18) / 18;
        int nextState = -1;
        int page = menuCursor / pageSize;
        // This is ceiling division minus one. A count of 10 with pageSize 4 gives 2 + 1 - 1 = 2,
        // so pages run 0 to 2. A count of 0 gives -1, so paging forward never happens.
        int lastPage = count / pageSize + (count % pageSize > 0 ? 1 : 0) - 1;
        if (isPressedThisFrame(1)) {
            if (menuId < 4) {
                if (menuCursor > 0) {
                    --menuCursor;
                }
            } else if (page > 0) {
                page--;
                // Menus 4 and above scroll a whole page at a time. The cursor is parked on the
                // page's last row so that drawMenuPage's window (cursor - pageSize + 1 up to the
                // cursor) shows exactly that page. For example, page 1 with 9 rows puts the cursor
                // on 17 and shows rows 9 to 17.
                menuCursor = (page + 1) * pageSize - 1;
            }
        } else if (isPressedThisFrame(2)) {
            if (menuId < 4) {
                // Menus below 4 move one row at a time and stop at the ends instead of wrapping.
                if (menuCursor < items.length - 1) {
                    ++menuCursor;
                }
            } else if (page < lastPage) {
                page++;
                // On the last page the cursor can point past the final entry; drawMenuPage clamps
                // the drawn range to the last index.
                menuCursor = (page + 1) * pageSize - 1;
            }
        } else if (isPressedThisFrame(131088)) {
            if (menuId != 2) {
                if (menuId == 0) {
                    carOrder[0] = choiceIds[menuCursor];
                } else if (menuId == 1) {
                    carsToSort = (byte) levelIds[menuCursor];
                } else if (menuId == 3) {
                    // Only the first currentLap times are cleared, so levelSizes values must not
                    // exceed bestTimes.length.
                    currentLap = levelSizes[menuCursor];

                    for (int i = 0; i < currentLap; ++i) {
                        bestTimes[i] = 0;
                    }
                }

                if (menuId == 0) {
                    if (cellKind == 1) {
                        nextState = 15;
                    } else if (cellKind != 2) {
                        menuCursor = 0;
                        nextState = 5;
                    } else {
                        nextState = 14;
                    }
                } else if (menuId == 1) {
                    if (cellKind == 1) {
                        menuCursor = 0;
                        nextState = 5;
                    } else {
                        nextState = 14;
                    }
                } else if (menuId == 3) {
                    nextState = 13;
                }
            }
        } else if (isPressedThisFrame(262144)) {
            if (menuId == 0) {
                nextState = 9;
            } else if (menuId != 1) {
                if (menuId == 3) {
                    if (cellKind == 2) {
                        if (cellKind == 1) {
                            nextState = 15;
                        } else {
                            nextState = 6;
                        }
                    } else {
                        menuCursor = 0;
                        nextState = 5;
                    }
                }
            } else {
                nextState = 6;
            }
        }

        if (nextState != -1) {
            changeState((byte) nextState);
        }

        // aiTimer counts 0, 1, 2, and cursorPos advances on the third frame, so the 16 animation
        // positions cycle every 48 frames.
        if (menuId == 0) {
            if (aiTimer > 1) {
                aiTimer = 0;
                cursorPos++;
                if (cursorPos > 15) {
                    cursorPos = 0;
                }
            } else {
                aiTimer++;
            }
        }

    }

    private static final int[] getMenuArray(int menuId) {
        int[] items = null;
        switch (menuId) {
            case 0:
                items = mainItems;
                break;
            case 1:
                items = levelIds;
                break;
            case 3:
                items = levelSizes;
                break;
            case 4:
                items = null;
                break;
            case 5:
                items = null;
                break;
            case 6:
                items = bestTimes;
                break;
            default:
                break;
        }

        return items;
    }

    private static final void drawMenuPage(int menuId) {
        int pageSize = (260 - bottomY - 18) / 18;
        int titleId = 0;
        switch (menuId) {
            case 0:
                titleId = 1;
                break;
            case 1:
                titleId = 5;
                break;
            case 3:
                titleId = 4;
                break;
            case 4:
                titleId = 9;
                break;
            case 5:
                titleId = 10;
                break;
            case 6:
                titleId = 11;
                break;
            default:
                break;
        }

        int[] items = getMenuArray(menuId);
        // An empty list gives -1, so the row loop below draws nothing.
        int lastIdx = (items == null ? (int) carCount2 : items.length) - 1;
        if (menuId == 6) {
            lastIdx = currentLap - 1;
        }

        drawTitle((byte) titleId);
        setPackFrame((byte) 3, (byte) 0);
        drawArgs[0] = 25;
        drawArgs[1] = 0;
        drawArgs[2] = 0;
        int startIdx = menuCursor - pageSize + 1;
        if (startIdx <= 0) {
            startIdx = 0;
        } else {
            drawArgs[2] = 16384;
            drawSprite(220, footerY + getFrameHeight(drawArgs[0], drawArgs[1]), drawArgs);
            drawArgs[2] = 0;
        }

        int endIdx = startIdx + pageSize - 1;
        if (endIdx >= lastIdx) {
            endIdx = lastIdx;
        } else {
            drawSprite(220, footerY + (pageSize - 1) * 18, drawArgs);
        }

        if (menuId < 4) {
            setPackFrame((byte) 3, (byte) 0);
            // Menus 0 and 1 use frame 27 as their row icon; menu 3 uses frame 1.
            drawArgs[0] = menuId <= 1 ? 27 : 1;
            drawArgs[1] = 0;
            drawArgs[2] = 0;
        }

        int textX = 38;
        int rowY = footerY;
        int selectedY = 0;
        // Result lists (menus 4 and above) start with no highlighted row.
        int selected = menuId < 4 ? menuCursor : -1;
        int bestTime = bestTimes[0];
        // Highlight the fastest time
        if (cellKind == 0 && currentScreen == 10) {
            for (int i = 0; i < bestTimes.length; ++i) {
                if (bestTimes[i] < bestTime) {
                    bestTime = bestTimes[i];
                    selected = i;
                }
            }
        }

        for (int i = startIdx; i <= endIdx; ++i) {
            if (menuId < 4) {
                drawSprite(20, rowY - 4, drawArgs);
            }

            // For menus 4 and 5, when cellKind is not 0, the row whose slot is 0 is highlighted.
            if (cellKind != 0 && menuId >= 4 && menuId < 6 && carSlots[i] == 0) {
                selected = i;
            }

            if (i == selected) {
                selectedY = rowY;
                setFont((byte) 5, (byte) 1);
            } else {
                setFont((byte) 5, (byte) 0);
            }

            if (menuId >= 4) {
                // Result rows put the rank i + 1 at x 19 and shift the text to x 36.
                textX = 19;
                drawText(19, rowY, String.valueOf(i + 1), 20);
                textX += 17;
            }

            switch (menuId) {
                case 0:
                    drawActiveText(38, rowY, items[i]);
                    break;
                case 1:
                case 3:
                    drawText(38, rowY, String.valueOf(items[i]), 20);
                    break;
                case 4:
                case 5:
                    drawActiveText(textX, rowY, statLabels[carOrder[carSlots[i]]]);
                    if (menuId == 5) {
                        // Menu 5 places the value at a fixed column: the width of text 886 plus 10
                        // pixels past the name's start.
                        textX += 10 + measureFrom(886);
                        drawText(textX, rowY, String.valueOf(carFinished[carSlots[i]]), 20);
                    }
                    break;
                case 6:
                    drawTime(items[i], textX, rowY);
                    break;
                default:
                    break;
            }

            rowY += 18;
        }

        if (menuId < 4) {
            drawArgs[0] = 30;
            drawSprite(4, selectedY, drawArgs);
        }

        if (menuId == 0) {
            // Positions 9 to 15 reuse frames 7 down to 1 with flag 8192, so 16 positions need only
            // frames 0 to 8; for example, position 12 shows frame 4 with the flag.
            if (cursorPos >= 9 && cursorPos <= 15) {
                drawArgs[1] = 16 - cursorPos;
                drawArgs[2] = 8192;
            } else {
                drawArgs[1] = cursorPos;
            }

            setPackFrame((byte) 0, choiceIds[menuCursor]);
            drawArgs[0] = 0;
            // The preview is right-aligned to x 240 using frame 4's width and centred vertically
            // in the list area below bottomY.
            drawSprite(240 - getFrameWidth(0, 4), bottomY + (260 - bottomY - 18 >> 1), drawArgs);
        }

    }

    private static final void updateIntro() {
        if (cursorPos == 3) {
            // Mask 15 flips the choice. 131072 and 262144 set audio on or off and continue, while
            // 16 continues with the current setting. isFinished asks drawIntroFrame to repaint.
            if (isPressedThisFrame(15)) {
                isFinished = true;
                audioEnabled = !audioEnabled;
            } else if (isPressedThisFrame(131072)) {
                audioEnabled = true;
                changeState((byte) 16);
            } else if (isPressedThisFrame(262144)) {
                audioEnabled = false;
                changeState((byte) 16);
            } else if (isPressedThisFrame(16)) {
                changeState((byte) 16);
            }

        } else {
            // aiTimer counts frames on each splash, and the next stage starts after 45 frames.
            // Stage 2 is skipped, so the sequence is 0, 1, 3.
            ++aiTimer;
            if (aiTimer > 45 || anyPressedThisFrame() && cursorPos > 1) {
                cursorPos++;
                if (cursorPos == 2) {
                    ++cursorPos;
                }

                isFinished = true;
                if (cursorPos < 3) {
                    loadScreen(cursorPos);
                    aiTimer = 0;
                } else if (currentScreen == 17) {
                    running = false;
                } else {
                    printLine("gameState: " + currentScreen);
                    printLine("introState: " + cursorPos);
                    loadScreen(3);
                }
            }

        }
    }

    private static void loadScreen(int screen) {
        backgroundImage = null;
        backgroundImage = loadBannerImage(screen);
    }

    private static final void drawIntroFrame() {
        if (!isFinished) {
            return;
        } else {
            isFinished = false;
            if (currentScreen == 0) {
                bufferGraphics2.setColor(0x3F6497);
            } else {
                bufferGraphics2.setColor(16777215);
            }

            bufferGraphics2.fillRect(0, 0, 240, 260);
            // Anchor 17 is HCENTER | TOP, so images taller than the 260-pixel screen show their
            // top. Shorter images use 3 (HCENTER | VCENTER) and are centred at (120, 130).
            if (backgroundImage.getHeight() > 260) {
                bufferGraphics2.drawImage(backgroundImage, 120, 0, 17);
            } else {
                bufferGraphics2.drawImage(backgroundImage, 120, 130, 3);
            }

            if (cursorPos == 3) {
                bufferGraphics2.setColor(0, 0, 0);
                bufferGraphics2.fillRect(0, 226, 240, 34);
                setFont((byte) 5, (byte) 0);
                // Precedence makes this (240 - width) >> 1, which centres the prompt.
                drawActiveText(240 - measureFrom(927) >> 1, 228, 927);
                // The choice matching audioEnabled is drawn highlighted.
                setFont((byte) 5, audioEnabled ? (byte) 1 : (byte) 0);
                drawActiveText(5, 238, 943);
                setFont((byte) 5, !audioEnabled ? (byte) 1 : (byte) 0);
                drawActiveText(235 - measureFrom(947), 238, 947);
            }

        }
    }

    private static final void updateFade() {
        // Values above 50 mark the second pass of the same loading steps
        int step = fadeProgress;
        boolean firstPass = true;
        if (fadeProgress > 50) {
            step -= 50;
            firstPass = false;
        }

        // Each call performs one loading step and jumps fadeProgress to the next threshold, so the
        // value also serves as the loading-bar width. The first pass runs 1, 5, 15, 25, 40, 50,
        // then 0; the second pass runs 51, 55, 65, 75, 90, 100, then 0. A value of exactly 50
        // belongs to the first pass because only values above 50 are shifted, and 0 does nothing.
        if (step > 0 && step < 5) {
            fadeProgress = (byte) (5 + (firstPass ? 0 : 50));
        } else if (step >= 5 && step < 15) {
            loadPack2((byte) 3);
            fadeProgress = (byte) (15 + (firstPass ? 0 : 50));
        } else if (step >= 15 && step < 25) {
            loadPack2((byte) 0);

            for (int i = 0; i < initParams[0]; ++i) {
                loadRawImage(i, 0);
            }

            fadeProgress = (byte) (25 + (firstPass ? 0 : 50));
        } else if (step >= 25 && step < 40) {
            loadFrame(1, 5);
            fadeProgress = (byte) (40 + (firstPass ? 0 : 50));
        } else if (step >= 40 && step < 50) {
            fadeProgress = (byte) (50 + (firstPass ? 0 : 50));
        } else if (step >= 50) {
            fadeProgress = 0;
            loadScreen(5);
            System.gc();
        }

    }

    private static final void drawLoadingBar() {
        // The background is repainted only on the first loading frame of screens 6 and 7; later
        // frames draw just the panel over it.
        if (currentScreen == 6 && fadeProgress == 1 || currentScreen == 7 && fadeProgress == 60 && levelIndex == -1) {
            bufferGraphics2.setColor(0x131C27);
            bufferGraphics2.fillRect(0, 0, 240, 260);
            bufferGraphics2.drawImage(backgroundImage, 240 - backgroundImage.getWidth() >> 1, 0, 20);
        }

        int boxWidth;
        if ((boxWidth = measureFrom(253)) < 50) {
            boxWidth = 50;
        }

        boxWidth += 24;
        int boxX = 240 - boxWidth >> 1;
        // Second-pass values are shifted back by 50, so the fill is always 0 to 50 pixels,
        // matching the 50-pixel inner bar at x 95.
        int progress = fadeProgress >= 51 ? fadeProgress - 50 : (int) fadeProgress;
        drawPanel(boxX, 100, boxWidth, 60);
        boxX += 12;
        setFont((byte) 5, (byte) 0);
        drawActiveText(boxX, 112, 253);
        bufferGraphics2.setColor(16777215);
        bufferGraphics2.drawRect(93, 134, 53, 15);
        bufferGraphics2.drawRect(94, 135, 51, 13);
        bufferGraphics2.setColor(0x2D484A);
        bufferGraphics2.fillRect(95, 136, 50, 12);
        bufferGraphics2.setColor(0x66A1A5);
        bufferGraphics2.fillRect(95, 136, progress, 12);
    }

    private static final void updateTitleMenu() {
        updateStars();
        // gameTime swings between -3 and 3 because the step flips once the magnitude passes 2: 0,
        // 1, 2, 3, 2, 1, 0, -1, -2, -3, -2. Its starting values come from updateWipe.
        gameTime += shakeStep;
        if (Math.abs(gameTime) > 2) {
            shakeStep = -shakeStep;
        }

        if (isPressedThisFrame(16)) {
            switch (menuCursor) {
                case 1:
                    changeState((byte) 9);
                    return;
                case 2:
                    changeState((byte) 5);
                    return;
                case 3:
                    audioEnabled = !audioEnabled;
                    if (!audioEnabled) {
                        stopPlayer();
                    } else {
                        playTrack(0);
                    }

                    needsRedraw = true;
                    return;
                case 4:
                    // Difficulty cycles 1, 2, 1; this code never produces 0.
                    ++difficulty;
                    if (difficulty > 2) {
                        difficulty = 1;
                    }

                    needsRedraw = true;
                    return;
                case 5:
                    changeState((byte) 11);
                    return;
                case 6:
                    changeState((byte) 18);
                    return;
                case 7:
                    nextScreen = 17;
                    changeState((byte) 21);
                    break;
                default:
                    break;
            }
        } else if (!comboDone && anyPressedThisFrame()) {
            // Hidden key sequence; any wrong key starts it over
            if (isPressedThisFrame(konamiKeys[keyComboIndex])) {
                // After six correct keys, comboDone stops further checking. Only frames with a new
                // key press count, and a wrong key is not retried as the first key of the
                // sequence.
                ++keyComboIndex;
                if (keyComboIndex == 6) {
                    comboDone = true;
                }
            } else {
                keyComboIndex = 0;
            }
        }
    }

    private static void drawItemList() {
        if (!needsRedraw) {
            return;
        }
        int[] frameArgs = new int[]{30, 0, 0};
        bufferGraphics2.setColor(0x131C27);
        bufferGraphics2.fillRect(0, 0, 240, 260);
        bufferGraphics2.drawImage(backgroundImage, 240 - backgroundImage.getWidth() >> 1, 0, 20);
        // There are six visible rows, and the 102-pixel block is centred between listTop and the
        // bottom of the screen.
        int rowY = listTop + (260 - listTop - 102 >> 1);
        setPackFrame((byte) 3, (byte) 0);
        drawArgs[0] = 25;
        drawArgs[1] = 0;
        drawArgs[2] = 0;
        int first;
        // Entries equal to -1 are hidden. When entry 0 is hidden, the list starts at 1 and no up
        // marker is drawn for first = 1.
        if ((first = menuCursor - 6 + 1) > 0 && (first != 1 || carPositions[0] != -1)) {
            drawArgs[2] = 16384;
            drawSprite(112, rowY - 6, drawArgs);
            drawArgs[2] = 0;
        } else {
            first = carPositions[0] != -1 ? 0 : 1;
        }

        int last;
        if ((last = first + 6 - 1) >= carPositions.length - 1) {
            last = (byte) (carPositions.length - 1);
        } else {
            drawSprite(112, rowY + 102 + 12, drawArgs);
        }

        // The clip keeps the stars and rows below listTop, so the header image stays intact.
        bufferGraphics2.setClip(0, listTop, 240, 260 - listTop);
        drawStars();
        setPackFrame((byte) 3, (byte) 0);

        for (int i = first; i <= last; ++i) {
            if (carPositions[i] != -1) {
                if (i == menuCursor) {
                    setFont((byte) 5, (byte) 1);
                } else {
                    setFont((byte) 5, (byte) 0);
                }

                drawItemRow(i, rowY);
                rowY += 18;
            }
        }

        if (comboDone) {
            bufferGraphics2.setColor(16711680);
            bufferGraphics2.fillRect(180, 195, 60, 65);
        }

    }

    private static void updateWipe() {
        // In state 6, wipePos grows 12 pixels per frame and is clamped to wipeLimit. States 5 to 0
        // then last two frames each, as wipeTimer goes 36, 24, 12 and 12 is under 18. After state
        // 0, the shake is reset and state 1 begins.
        if (wipeState != 6) {
            wipeTimer -= 12;
            if (wipeTimer < 18) {
                --wipeState;
                if (wipeState < 0) {
                    gameTime = 0;
                    shakeStep = 1;
                    changeState((byte) 1);
                    return;
                }

                wipeTimer = 36;
            }
        } else {
            wipePos += 12;
            if (wipePos > wipeLimit) {
                --wipeState;
                wipeTimer = 36;
                wipePos = wipeLimit;
            }
        }

    }

    private static int drawItemRow(int index, int y) {
        int width = measureFrom(carPositions[index]);
        int space = 240 - width;
        int valueText = -1;
        // Rows 3 and 4 append their current setting, and the label and value are centred together
        // as one line. With a label of 100 and a value of 40 on row 3: width is 105, total is 145,
        // space is 96, so the label is drawn at 48 and the value at 153.
        if (index == 3) {
            valueText = audioEnabled ? 943 : 947;
            width += 5;
        } else if (index == 4) {
            valueText = difficulty == 1 ? 277 : 282;
            ++width;
        }

        if (valueText >= 0) {
            int total = width + measureFrom(valueText);
            space = 240 - total + 1;
            drawActiveText((space >> 1) + width, y, valueText);
            width = total;
        }

        drawActiveText(space >> 1, y, carPositions[index]);
        return width;
    }

    private static void resetStars() {
        starState = 0;
        starTimer = 60;
    }

    private static void updateStars() {
        if (starState == 0) {
            --starTimer;
            if (starTimer <= 0) {
                // A repeat of the last direction is bumped to the next one, mod 4, so two
                // consecutive stars never share a direction.
                int dir = randomRange(0, 3);
                if (dir == starDir) {
                    starDir = ++starDir & 3;
                } else {
                    starDir = dir;
                }

                // Start from the corner matching the direction
                if (starDir == 0) {
                    starX = 0;
                    starY = 0;
                } else if (starDir == 1) {
                    starX = 0;
                    starY = 260;
                } else if (starDir == 2) {
                    starX = 240;
                    starY = 260;
                } else {
                    starX = 240;
                    starY = 0;
                }

                starState = 1;
            }
        } else {
            // Each frame moves the star 4 pixels times its direction's step; leaving the 240 x 260
            // area restarts the 60-frame wait.
            starX += starDx[starDir] * 4;
            starY += starDy[starDir] * 4;
            if (starX < 0 || starX > 240 || starY < 0 || starY > 260) {
                starState = 0;
                starTimer = 60;
            }
        }

    }

    private static void drawStars() {
        if (starState == 1) {
            int[] args = new int[]{0, starImageX[starDir], starImageY[starDir]};
            setPackFrame((byte) 0, (byte) 1);
            drawSprite(starX, starY, args);
        }

    }

    private static void moveMenuSelection(int[] items) {
        if (isPressedThisFrame(1)) {
            --menuCursor;
            // On screen 1, item 0 is skipped in both directions: moving up from 1 wraps to the
            // last item, and moving down past the end lands on 1.
            if (menuCursor == 0 && currentScreen == 1) {
                --menuCursor;
            }

            if (menuCursor < 0) {
                menuCursor = (byte) (items.length - 1);
            }

            needsRedraw = true;
        } else if (isPressedThisFrame(2)) {
            ++menuCursor;
            if (menuCursor >= items.length && currentScreen == 1) {
                menuCursor = 1;
            } else if (menuCursor >= items.length) {
                menuCursor = 0;
            }

            needsRedraw = true;
        }

    }


}
