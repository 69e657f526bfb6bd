import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {
    public static final String[] packNames = {
            "cocheF1",
            "decoracion",
            "pack",
            "editor",
            "juego",
            "f"
    };

    public static final byte[] initParams = {7, 0, 0, 0, 0,
            2};

    public static final String[] imageNames = new String[]{"logolq", "portada", "logocom", "portada", "tec", "fondo"};

    private static long frameStartTime = 0L;
    private static long lastFrameTime = 0L;
    private static Random random;
    private static byte loadPhase;

    private static byte mode = 0;

    public static byte[] textBytes;

    private static int keysDown;
    private static int keysPressed;
    public static final String[] textResources;
    private static final String[] soundResources;
    private static final String[] dataResources;

    public static boolean audioEnabled;
    private static int currentPlayer;

    /**
     * Index 380 holds the championship stage to resume, or 0 when there is none. Indexes 383 to
     * 388 hold the cars' points as bytes.
     */
    public static byte[] levelData;

    private static int focusX;
    private static boolean clampEnabled;
    public static int mapWidth;
    public static int gridHeight;
    public static int boundLeft;

    public static int boundTop;

    private static int animFrame2;
    public static byte[] carLanes;
    public static byte[] auxBuffer;

    private static int hudX;

    private static int cursorStep;

    private static int loadStep;

    private static int barLeft;

    private static int barTop;

    private static int barWidth;

    private static int barHeight;

    private static int scrollOffset;

    private static int scrollLimit;

    private static int confirmTimer;

    private static int exitDelay;

    private static int cursorX;

    private static int cursorY;

    private static int animSpeed;

    public static int[] drawArgs;

    private static Graphics g;

    private static byte currentScreen;

    private static int cursorPos;

    private static int menuCursor;

    private static byte fadeProgress;

    private static boolean needsRedraw;

    public static Image backgroundImage;

    private static byte aiTimer;

    public static final byte[] costTable;

    /**
     * Points per car, indexed by car. costTable gives the points for each finishing place.
     */
    public static final int[] carFinished;

    public static int[] carPositions;

    public static final int[] helpItems;

    public static int carSpacing;

    public static int footerY;

    public static byte cellKind;

    public static int currentLap;

    public static final int[] mainMenuItems;
    public static final int[] optionMenuItems;
    private static byte levelIndex;
    public static final int[] levelNames;
    public static final int[] resultLabels;

    private static int raceTime;
    private static boolean newRecord;
    public static boolean showExtras;
    public static boolean hintsEnabled;

    private static byte abilityMask;

    private static byte carsToSort;

    private static byte[] buffer;

    public static int[] animFrames;

    private static int[] barValues;

    private static int[] barLimits;

    private static int alertThreshold;
    private static int fuelMed;

    private static int barMax;

    private static byte carCount2;

    private static int[] carStartX;

    private static byte[] carRank;

    private static byte[] carSlots;

    private static byte difficulty2;

    public static int selectedItem;

    private static final byte[] digitGlyphs;
    private static int[] timeFields;
    private static int[] labelFields;

    private static byte previousScreen;

    /**
     * Runs one frame of logic for the current screen. Render reads state left here, and screen
     * 11/18 scrolling in turn reads cursorPos set by render.
     */
    public static final void update() {
        // screen 19 is the suspended state
        if (currentScreen == 19) {
            return;
        }

        // Values 1 to 50 animate the fade and anything above 50 ends it. In both cases screen
        // logic is skipped for that frame, and 0 means no transition. Render draws only the
        // loading bar for any positive value.
        if ((fadeProgress > 0) && (fadeProgress <= 50)) {
            updateFade();
            return;
        } else if (fadeProgress > 50) {
            endTransition(false);
            return;
        }

        switch (currentScreen) {
            case 0:
            case 17:
                updateIntro();
                return;
            case 1:
                moveMenuSelection(carPositions);
                updateTitleMenu();
                levelIndex = 0;
                return;
            case 2:
                moveMenuSelection(helpItems);
                handleCommand();
                return;
            case 3:
                handleInput2();
                return;
            case 4:
                handleInput3();
                updateAiEntities(true);
                updateCars(true);
                abilityMask = scanAhead((byte) 5, (byte) 0);
                // The newRecord notice lasts 31 frames, counted in cursorPos. While it runs,
                // drawHud shows the time instead of the labels.
                if (newRecord) {
                    if (cursorPos < 30) {
                        cursorPos++;
                    } else {
                        newRecord = false;
                        cursorPos = 0;
                    }

                }
                // The race ends when carRank[0] reaches currentLap. Screen 8 then keeps running
                // the cars without input until barValues[0] drops to 0.
                if (carRank[0] == currentLap) {
                    changeState((byte) 8);
                }
                aiTimer++;

                break;
            case 5:
                handleInput();
                return;
            case 6:
                handleMenuInput(0);
                return;
            case 7:
                updatePlayerEnergy(true);
                // cursorPos slides the countdown sprite from x 0 to 120 in steps of 10, taking 12
                // frames. The track starts on arrival, and track 2 plays only for frame 12.
                if (cursorPos < 120) {
                    cursorPos += 10;
                    if (cursorPos >= 120) {
                        cursorPos = 120;
                        playTrack(menuCursor != 12 ? 1 : 2);
                        return;
                    }
                } else {
                    // Countdown order: frames above 9 other than 12 step down by one, 9 is
                    // followed by 12, and after 12 (or below 9) the race starts on screen 4 with
                    // barValues[0] cleared. Each step replays the slide from cursorPos 0.
                    if ((menuCursor > 9)
                            && (menuCursor != 12)) {
                        menuCursor--;
                        cursorPos = 0;
                        return;
                    } else if (menuCursor == 9) {
                        menuCursor = 12;
                        cursorPos = 0;
                        return;
                    } else {
                        barValues[0] = 0;
                        changeState((byte) 4);
                        return;
                    }
                }
                break;
            case 8:
                if (barValues[0] > 0) {
                    updatePlayerEnergy(false);
                    updateAiEntities(false);
                    updateCars(false);

                } else {
                    changeState((byte) 10);
                }
                return;
            case 9:
                if (isPressedThisFrame(1)) {
                    if (levelIndex < 0) {
                        return;
                    }
                    cellKind--;
                    if (cellKind < 0)
                        cellKind = (byte) (mainMenuItems.length - 1);
                    needsRedraw = true;
                } else if (isPressedThisFrame(2)) {
                    if (levelIndex < 0) {
                        return;
                    }
                    // Only moving down copies the selection into menuCursor.
                    cellKind++;
                    if (cellKind >= mainMenuItems.length)
                        cellKind = 0;
                    menuCursor = cellKind;
                    needsRedraw = true;
                } else if (isPressedThisFrame(131088)) {
                    if (cellKind == 0)
                        carsToSort = 1;
                    else if (cellKind == 1)
                        carsToSort = 2;
                    else if (cellKind == 2)
                        carsToSort = 6;
                    if (cellKind != 2)
                        changeState((byte) 6);
                    else {
                        // A non-zero levelData[380] marks a saved championship. The first confirm
                        // shows the two-line prompt by setting levelIndex to -1, and a second
                        // confirm moves to screen 13. Up and down are ignored while the prompt is
                        // shown.
                        if ((levelIndex == 0) && (levelData[380] != 0)) {
                            levelIndex = -1;
                            needsRedraw = true;
                            return;
                        } else if (levelIndex == -1) {
                            changeState((byte) 13);
                            return;
                        } else {
                            changeState((byte) 6);
                            return;
                        }
                    }


                } else if (isPressedThisFrame(262144)) {
                    // This reduces to cellKind being 2 with levelIndex not 0, which covers the
                    // resume prompt (levelIndex -1). There, back returns to screen 6 and resets
                    // levelIndex; otherwise back leaves through screen 16.
                    if ((cellKind == 2)
                            && ((cellKind != 2) || (levelIndex != 0))) {
                        changeState((byte) 6);
                        levelIndex = 0;
                        return;
                    }
                    changeState((byte) 16);
                    levelIndex = 0;

                }
                break;
            case 10:
                if (anyPressedThisFrame()) {
                    // Key 3 on pages 1 and 2 is passed to that page's handler. The numbers must
                    // match the page chosen in render: 6 when cellKind is 0, otherwise 4 for page
                    // 1 and 5 for page 2.
                    if (isPressedThisFrame(3)
                            && ((cursorPos == 1) || (cursorPos == 2))) {
                        int n = 6;
                        if (cellKind != 0) {
                            if (cursorPos == 1) {
                                n = 4;
                            } else {
                                n = 5;
                            }
                        }
                        handleMenuInput(n);
                        return;
                    } else {
                        if (cellKind != 0) {
                            if ((isPressedThisFrame(131072))
                                    || (isPressedThisFrame(262144))
                                    || (isPressedThisFrame(16))) {
                                switch (cursorPos) {
                                    case 3:
                                        changeState((byte) 16);
                                        return;
                                    case 0:
                                        buildDrawOrder((byte) 0);
                                        cursorPos++;
                                        break;
                                    case 1:
                                        // award the points of each finishing position
                                        for (int i = 0; i < carCount2; i++) {
                                            // costTable is indexed by place i and carFinished by
                                            // the car stored in carSlots[i]. carSlots[0] being 0
                                            // selects drawArgs[0] 2 and resultLabels entry 1; any
                                            // other value selects 1 and 2.
                                            carFinished[carSlots[i]] += costTable[i];
                                        }
                                        if (cellKind == 2) {
                                            buildDrawOrder((byte) 1);
                                            cursorPos++;
                                            menuCursor = 0;
                                        } else {
                                            cursorPos += 2;
                                        }
                                        drawArgs[0] = ((carSlots[0] == 0)
                                                ? 2
                                                : 1);
                                        drawArgs[1] = 0;
                                        drawArgs[2] = 0;
                                        selectedItem = ((carSlots[0] == 0)
                                                ? 1
                                                : 2);
                                        break;
                                    case 2:
                                        levelIndex++;
                                        drawArgs[0] = ((carSlots[0] == 0)
                                                ? 2
                                                : 1);
                                        drawArgs[1] = 0;
                                        drawArgs[2] = 0;
                                        if (cellKind == 2) {
                                            if (levelIndex >= 10) {
                                                cursorPos++;
                                                // Finishing all 10 stages clears the resume marker,
                                                // so screen 9 no longer shows the prompt.
                                                levelData[380] = 0;
                                                break;
                                            }
                                            setEntryEnabled(levelIndex, false);
                                            changeState((byte) 13);
                                            // Index 380 records the stage reached, so screen 9
                                            // offers to resume. Indexes 383 to 388 store the six
                                            // cars' points, cast to byte, so totals above 127
                                            // wrap.
                                            levelData[380] = levelIndex;
                                            for (int i = 0; i < 6; i++) {
                                                levelData[(383 + i)] = ((byte) carFinished[i]);
                                            }
                                        } else {
                                            if (cellKind != 1) {
                                                break;
                                            }
                                            cursorPos++;
                                        }
                                        break;
                                }


                                return;
                            }
                        } else {
                            if (cursorPos == 0) {
                                cursorPos++;
                                return;
                            }
                            changeState((byte) 16);

                        }
                    }
                }
                break;
            case 11:
            case 18:
                // Held keys scroll continuously. Up stops at 0, and down works only while render
                // has left cursorPos at 0.
                if (isKeyHeld(1)) {
                    if (menuCursor > 0) {
                        needsRedraw = true;
                        menuCursor--;
                        return;
                    }
                    break;
                }
                if (isKeyHeld(2)) {
                    if (cursorPos == 0) {
                        menuCursor++;
                        needsRedraw = true;
                        return;
                    }
                    break;
                }
                if (isPressedThisFrame(262144)) {
                    if (difficulty2 == 5) {
                        changeState((byte) 3);
                        setGameState((byte) 0, (byte) -1);
                        return;
                    }
                    changeState((byte) 16);
                    return;
                }
                break;
            case 13:
                if (isPressedThisFrame(1)) {
                    menuCursor--;
                    if (menuCursor < 1)
                        menuCursor = 3;
                } else if (isPressedThisFrame(2)) {
                    menuCursor++;
                    if (menuCursor > 3)
                        menuCursor = 1;
                } else if (isPressedThisFrame(131088)) {
                    changeState((byte) 7);
                }
                // menuCursor wraps within 1 to 3 because row 0 is the heading, which render draws
                // in style 1 and never highlights. barLimits[0] follows the highlighted choice on
                // every frame, before confirm.
                if (menuCursor == 1)
                    barLimits[0] = alertThreshold;
                else if (menuCursor == 2)
                    barLimits[0] = fuelMed;
                else if (menuCursor == 3)
                    barLimits[0] = barMax;
                break;
            case 14:
                handleMenuInput(3);
                return;
            case 15:
                handleMenuInput(1);
                return;
            case 16:
                updateWipe();
                return;
            case 21:
                updateOptionsMenu();
                return;
            default:
                break;
        }

    }

    public static final void render(Graphics graphics) {
        if (currentScreen == 19) {
            return;
        }
        g = graphics;
        if (fadeProgress > 0) {
            drawLoadingBar();
            return;
        }

        switch (currentScreen) {
            case 0:
            case 17:
                drawIntroFrame();
                return;
            case 1:
                drawItemList();
                return;
            case 2:
                renderTransition();
                return;
            case 3:
                drawCurrentScreen();
                return;
            case 4:
                setScreenFromSprite(animFrames[0]);
                paintScene(g);
                if (showExtras) {
                    drawRoutes();
                }
                if (hintsEnabled) {
                    drawDebugMarkers(g);
                }
                // Screens 4 and 8 break to the drawHud call at the end; all other screens return.
                break;
            case 5:
                drawInputScreen();
                return;
            case 6:
                drawMenuPage(0);
                return;
            case 7:
                setScreenFromSprite(animFrames[0]);
                paintScene(g);
                drawHud();

                if (cellKind == 2) {
                    int j = measureFrom(923);
                    int k = measureFrom(levelNames[levelIndex]);
                    String hora = String.valueOf(levelIndex + 1);
                    // In Java >> binds looser than -, so 240 - k >> 1 is (240 - k) / 2, the x that
                    // centres width k on the 240-wide screen. Example: k = 100 gives 70.
                    int r = 240 - (24 + j) >> 1;
                    setFont((byte) 5, (byte) 0);
                    drawPanel((240 - k >> 1) - (12), 47, k + 24, 36);
                    drawActiveText(240 - k >> 1, 47 + 4, levelNames[levelIndex]);
                    // A one-digit stage number moves 5 right before drawing; a two-digit one moves
                    // after. Either way text 923 starts at the first r plus 12.
                    if (levelIndex < 9) {
                        r += 5;
                    }
                    drawText(r, 47 + 18, hora, 20);
                    if (levelIndex >= 9) {
                        r += 5;
                    }
                    r += 7;
                    drawActiveText(r, 47 + 18, 923);
                    r += j;
                    drawText(
                            r,
                            47 + 18, String.valueOf(10), 20);
                }


                setPackFrame((byte) 2, (byte) 0);
                drawArgs[0] = menuCursor;
                drawArgs[1] = 0;
                drawArgs[2] = 0;
                // The countdown sprite's x is the sliding cursorPos, and its frame is menuCursor.
                drawSprite(cursorPos, 130, drawArgs);

                return;
            case 8:
                setScreenFromSprite(animFrames[0]);
                paintScene(g);
                break;
            case 9:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 240, 260);
                g.drawImage(backgroundImage, (240 - backgroundImage.getWidth()) >> 1, 0, 20);
                int yText = 0;
                int[] items = new int[]{662, 671};
                int boxWidth;
                int boxHeight;
                if (levelIndex < 0) {
                    boxWidth = maxMeasure(items) + 24;
                    // The prompt box holds its two lines at yStart + 12 and yStart + 30.
                    boxHeight = 60;
                } else {
                    boxWidth = maxMeasure(mainMenuItems) + 24;
                    // Each row takes 18 px, plus 24 of padding: 3 items give 78. yStart centres
                    // the box above the 18 px footer strip.
                    boxHeight = (mainMenuItems.length + 2) * 12 + 6 * mainMenuItems.length;
                }
                int xStart = 240 - boxWidth >> 1;
                int yStart = 260 - boxHeight - 18 >> 1;
                drawPanel(xStart, yStart, boxWidth, boxHeight);
                drawFooterIcons((levelIndex < 0) ? (byte) 12 : (byte) 0);
                needsRedraw = false;
                yText = 12 + yStart;
                setFont((byte) 5, (byte) 0);
                if (levelIndex < 0) {
                    for (int i = 0; i < items.length; i++) {
                        drawActiveText((240 - measureFrom(items[i])) >> 1, yStart
                                + ((i == 0) ? 12 : 30), items[i]);
                    }

                    return;
                } else {
                    // the selected entry is drawn last with the highlight font
                    int yText2 = 0;
                    for (int i = 0; i < mainMenuItems.length; i++) {

                        if (i != cellKind) {
                            drawActiveText((240 - measureFrom(mainMenuItems[i])) >> 1, yText, mainMenuItems[i]);
                        } else {
                            yText2 = yText;
                        }
                        yText += 18;

                    }
                    setFont((byte) 5, (byte) 2);
                    drawActiveText(
                            240 - measureFrom(mainMenuItems[cellKind]) >> 1, yText2,
                            mainMenuItems[cellKind]);
                }
                return;
            case 10:
                if ((cursorPos != 0) && (cursorPos != 3)) {
                    int n = (cellKind == 0) ? 6 : ((cursorPos == 1) ? 4 : 5);
                    drawMenuPage(n);
                    return;
                } else {

                    if (cursorPos == 3) {
                        drawTitle((byte) 2);
                    }
                    setPackFrame((byte) 4, (byte) 0);
                    drawSprite(120,
                            (cursorPos != 0) ? (carSpacing
                                    + (260 - carSpacing - 18 >> 1)) : 130,
                            drawArgs);
                    if (cursorPos == 0) {
                        selectedItem = 0;
                    }
                    drawActiveText((240 - measureFrom(resultLabels[selectedItem])) >> 1,
                            124, resultLabels[selectedItem]);
                    return;
                }
            case 11:
            case 18:
                drawTitle((currentScreen == 11) ? (byte) 3
                        : (byte) 8);

                int textPage = 2161;
                int xPage = 2787;
                if (difficulty2 == 5) {
                    textPage = 2789;
                    xPage = 3223;
                } else if (currentScreen == 18) {
                    textPage = 3225;
                    xPage = 3964;
                }
                setFont((byte) 5, (byte) 0);
                // cursorPos is rewritten on every frame: 1 when fitsText returns true, otherwise
                // 0. Update on screens 11 and 18 allows scrolling down only at 0, and the down
                // arrow is drawn only at 0, so both follow the last drawn frame.
                cursorPos = ((byte) (fitsText(12, footerY
                        + 12 - 3, 200, 218 - footerY,
                        textPage, xPage - 1, menuCursor) ? 1
                        : 0));
                setPackFrame((byte) 3, (byte) 0);
                drawArgs[0] = 25;
                drawArgs[1] = 0;
                drawArgs[2] = 0;
                if (menuCursor != 0) {
                    drawArgs[2] = 16384;
                    drawSprite(212, footerY
                            + getFrameHeight(25, 0),
                            drawArgs);
                    drawArgs[2] = 0;
                }
                if (cursorPos == 0) {
                    drawSprite(212, 236 - getFrameHeight(25, 0), drawArgs);
                }
                needsRedraw = false;
                return;
            case 12:
                drawSlotMenu();
                return;
            case 13:
                setScreenFromSprite(animFrames[0]);
                paintScene(g);
                drawHud();
                int boxWidth2 = maxMeasure(optionMenuItems) + 24;
                int boxHeight2 = (optionMenuItems.length + 2) * 12 + 6
                        * optionMenuItems.length;
                int x0ptions = 240 - boxWidth2 >> 1;
                int y0ptions2 = 260 - boxHeight2 >> 1;
                drawPanel(x0ptions, y0ptions2, boxWidth2, boxHeight2);
                y0ptions2 += 12;
                for (int i = 0; i < optionMenuItems.length; i++) {
                    if (i == 0) {
                        setFont((byte) 5, (byte) 1);
                    } else if (i == menuCursor) {
                        setFont((byte) 5, (byte) 2);
                    } else {
                        setFont((byte) 5, (byte) 0);
                    }
                    drawActiveText(240 - measureFrom(optionMenuItems[i]) >> 1, y0ptions2, optionMenuItems[i]);
                    y0ptions2 += 18;
                }
                return;
            case 14:
                drawMenuPage(3);
                return;
            case 15:
                drawMenuPage(1);
                return;
            case 21:
                drawOptionsMenu();
                return;
            default:
                return;
        }


        drawHud();
    }

    private static void drawHud() {
        paintLayer(g, 3);
        paintFrame(g, 15);
        if (currentScreen == 4 && abilityMask != 0) {
            drawArgs[1] = 0;
            drawArgs[2] = 0;
            setPackFrame((byte) 2, (byte) 0);
            // abilityMask bit 1 shows frame 30 at the top right. Bit 2 shows frame 29 in the
            // centre, and bit 4 shows frame 31 only when bit 2 is clear.
            drawArgs[0] = (abilityMask & 1) > 0 ? 30 : -1;
            if (drawArgs[0] != -1) {
                drawSprite(240 - getFrameWidth(8, 0) - 16, 9, drawArgs);
            }
            if ((abilityMask & 2) > 0) {
                drawArgs[0] = 29;
            } else if ((abilityMask & 4) > 0) {
                drawArgs[0] = 31;
            } else {
                drawArgs[0] = -1;
            }
            if (drawArgs[0] != -1) {
                drawSprite(120, 65, drawArgs);
            }
        }
        setFont((byte) 5, (byte) 0);
        // This returns early, so the indicator and corner arrow are not drawn while the time is
        // shown.
        if (newRecord && barValues[0] > 0) {
            drawActiveText(2, 243, 816);
            drawTimer(raceTime, -2, -1);
            return;
        }
        int x;
        if (cellKind != 0) {
            int width = drawLabel(908, (byte) -1, (byte) -1);
            // Centres the mapWidth*2-wide indicator in the gap between the left label and the
            // right label, or the screen edge when cellKind is 0. Example: left 60, right 50,
            // mapWidth 20 gives 60 + 65 - 20 = 105.
            x = width + (240 - drawLabel(918, (byte) -2, (byte) -1) - width >> 1) - (mapWidth * 2 >> 1);
        } else {
            int width = drawLabel(908, (byte) -1, (byte) -1);
            x = width + (240 - width >> 1) - (mapWidth * 2 >> 1);
        }
        // The y value makes gridHeight*2 rows end at the bottom edge, 260.
        drawIndicator(x, 260 - gridHeight * 2);
        // small downward arrow in the bottom-right corner
        g.setColor(14540032);
        g.drawLine(218, 253, 228, 253);
        g.drawLine(218, 253, 223, 258);
        g.drawLine(223, 258, 228, 253);
    }

    // Negative entries are offsets of text in textBytes, the rest are numbers written as digits.
    private static final int buildText(byte[] buffer, int[] storage, boolean isTime) {
        int j = 0;
        for (int i = 0; i < storage.length; i++) {
            int k;
            if ((k = storage[i]) < 0) {
                k = -k;
                while (GameScreen.textBytes[k] != -2) {
                    buffer[j] = GameScreen.textBytes[k];
                    k++;
                    j++;
                }
            } else {
                char[] r = Integer.toString(k).toCharArray();
                // With isTime, single digits get a leading digitGlyphs[0]: 7 becomes two glyphs,
                // for 0 and 7.
                if ((isTime) && (r.length < 2) && (k < 10)) {
                    buffer[j] = digitGlyphs[0];
                    j++;
                }
                for (int m = 0; m < r.length; m++) {
                    // Subtracting 48 turns the characters '0' to '9' into indexes 0 to 9.
                    buffer[j] = digitGlyphs[(r[m] - 48)];
                    j++;
                }
            }
        }
        return j - 1;
    }

    /**
     * s counts ticks at 15 per second. Example: s = 1000 gives 1 minute, 6 seconds and a remainder
     * of 10, so field 4 is 60. Field 4 always runs from 0 to 84 in steps of 6.
     */
    private static final void drawTimer(int s, int x, int y) {
        int r = s / 15;
        timeFields[4] = s % 15 * 6;
        timeFields[0] = (r / 60);
        timeFields[2] = (r % 60);
        int k = buildText(buffer, timeFields, true);
        int j = measureFrom(925);
        int d = 1;
        // x -1 places the text at 3, while -2 and -3 derive x from the width of text 925. Any
        // other x is used as given, without the added 1.
        if (x == -1) {
            d += 2;
        } else if (x == -2) {
            d += 196 - (j << 1);
        } else if (x == -3) {
            d += 196 - (j << 1) >> 1;
        } else {
            d = x;
        }
        int b = 0;
        if (y == -1) {
            b = 244;
        } else if (y == -2) {
            b = 242;
        } else {
            b = y;
        }
        drawBytes(buffer, d, b, 0, k);
    }

    private static final int drawLabel(int s, byte x, byte y) {
        labelFields[0] = -s;
        byte b;
        if (s != 918) {
            // Shows carRank[0] + 1. A rank of -1 shows 1 rather than 0, and the value is capped at
            // currentLap.
            if ((b = (byte) (carRank[0] + 1)) == 0) {
                b = (byte) (b + 1);
            } else if (b > currentLap) {
                b = (byte) currentLap;
            }
            labelFields[3] = currentLap;
        } else {
            // Position starts at carsToSort and drops by one for each other car whose carStartX is
            // below car 0's.
            b = carsToSort;
            for (int i = 1; i < carCount2; i++) {
                if (carStartX[0] > carStartX[i]) {
                    b--;
                }
            }
            labelFields[3] = carsToSort;
        }
        labelFields[1] = b;
        // Only text 908 pads single digits with a leading zero glyph.
        int j = buildText(buffer, labelFields, s == 908);
        int r = measureBytes(buffer, 0, j);
        int k = 1;
        if (x == -1) {
            k += 2;
        } else if (x == -2) {
            // x -2 right-aligns the text to end at 239. Example: r = 50 gives 189.
            k += 238 - r;
        }
        int d = 0;
        if (y == -1) {
            d = 240;
        } else if (y == -2) {
            d = 242;
        } else if (y == 50) {
            d = 283;
        } else {
            d = y;
        }
        drawBytes(buffer, k, d, 0, j);
        return r;
    }


    // 0 suspends the game and saves the current screen; any other value restores it.
    public static final void togglePause(int state) {
        // Suspend path: audio stops first, screen 4 goes through changeState(2) and screen 3
        // through setGameState(1, -1), and only then is currentScreen saved.
        if (state == 0) {
            if (audioEnabled) {
                stopPlayer();
            }
            if (currentScreen == 4) {
                changeState((byte) 2);
            } else if (currentScreen == 3) {
                setGameState((byte) 1, (byte) -1);
            }
            previousScreen = currentScreen;
            currentScreen = 19;
        } else {
            // previousScreen 19 means nothing is saved, so a resume without a pause does nothing.
            // Resetting it to 19 makes a second resume do nothing as well.
            if (previousScreen == 19) {
                return;
            }
            currentScreen = previousScreen;
            previousScreen = 19;
            // Only the listed menu screens restart track 0 here; no other screen restarts music on
            // resume.
            if (audioEnabled) {
                switch (currentScreen) {
                    case 1:
                    case 5:
                    case 6:
                    case 9:
                    case 11:
                    case 14:
                    case 15:
                    case 18:
                    case 21:
                        playTrack(0);
                        break;
                    default:
                        break;
                }
            }

        }
    }
}
