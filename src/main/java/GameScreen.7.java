import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas
        implements Runnable
{

    public static final String[] packNames = {/*0*/"cocheF1",/*1*/"decoracion",/*2*/"pack",/*3*/"editor",/*4*/"juego",/*5*/"f"};

    public static final String[] imageNames = {/*0*/"logolq",/*1*/"portada",/*2*/"logocom",/*3*/"portada",/*4*/"tec",/*5*/"fondo"};

    public static GameState game;

    private static long lastTick = 0;

    private static Random random;

    private static byte phase;

    private static byte mode = 0;

    private static Vector events = new Vector(1,1);

    public static final String[] menuLabels;

    public static boolean gameOver;

    private static final String[] optionLabels;

    private static final String[] bankNames;

    public static byte[] levelData;

    private static boolean clampEnabled;

    public static int cellCount;

    public static byte[] tileMap;
    public static byte[] spriteFlags;
    public static byte[] spriteOffsetX;
    public static byte[] spriteOffsetY;

    public static byte[] carStates;
    public static byte[] carLanes;
    public static short[] carKinds;
    public static byte[] carDirs;

    public static byte[] blockedFlags;

    public static byte[] animTimers;
    public static short[] carY2;

    public static short[] cellFlags;
    public static short[] entryPosZ;
    public static byte[] entryPhases;
    public static byte[] entryCounters;

    private static short bestLapTime;

    private static boolean inMenu;
    private static int laps;
    private static int lapTimer;
    private static int bestTimer;
    public static int cellX;
    public static int cellY;
    public static int cellZ;
    public static int pixelX;
    public static int pixelY;
    public static int pixelZ;
    public static int screenX;
    public static int screenY;
    private static Image tileImage;

    private static int cursorPos;

    private static int menuCursor;

    private static boolean needsRedraw;

    public static byte cellKind;
    public static int currentLap;

    private static byte levelIndex;

    private static int bestScoreIndex;

    private static int[] goalTiles;

    private static boolean newRecord;

    public static boolean hasTarget;

    public static boolean crashed;

    private static byte[] carOrder;

    private static byte[] carHeadings;
    private static byte carCount2;

    private static byte[] carTargets;
    private static byte[] carOffsets;
    private static byte[] carProgress;
    private static byte[] carLengths;
    private static byte[] animFrame;
    private static byte[] carTimerB;
    private static byte[] aiState;
    private static byte[] carLaneTarget;
    private static int[] carX;
    private static int[] carY;
    private static int[] carZ;
    private static int[] carSprite;
    private static int[] animFrames;
    private static boolean[] attackFlags;
    private static int[] barValues;
    private static byte[] carFrames;
    private static int[] barLimits;
    private static int barMax;
    private static int boostStep;
    private static boolean[] carSpinning;
    private static int[] carStartX;
    private static int[] carPrevX;
    private static int[] carPrevY;
    private static byte[] carRank;
    private static int[] bestTimes;
    private static int[] elapsed;
    private static int[] stepCount;
    private static byte[] carSlots;
    private static int lastTile;
    private static final int[] speedTable;

    public static final byte[] dirDx;
    public static final byte[] dirDy;
    private static int[] carPathIndex;
    private static int[] baseOffset;
    private static byte[] pathData;
    private static byte nextScreen;
    private static byte[] spriteSheetCoords;
    private static final int[] specialTiles;

    private static void drawItemList(int[] items) {
        if (!needsRedraw)
            return;
        int rowHeight = 12 + 6;

        int w = maxMeasure(items) + 12 * 2;
        int h = (2 + items.length) * 12 + items.length * 6;

        // Panels are centred on a 240 by 260 area. Three items give a height of 5*12 + 3*6 = 78,
        // so y = 91.
        int x = (240 - w) >> 1;
        int y = (260 - h) >> 1;

        drawPanel(x, y, w, h);

        setFont((byte)5 ,(byte)0);

        y += 12;

        for (int i = 0; i < items.length; i++) {
            // Entries of -1 leave an empty row.
            if (i != menuCursor && items[i] != -1) {
                drawActiveText(
                    (240 - measureFrom(items[i])) >> 1,
                    y + rowHeight * i,
                    items[i]
                );
            }
        }

        // the selected item is drawn last, in the highlight font
        setFont((byte)5, (byte)2);

        drawActiveText(
            (240 - measureFrom(items[menuCursor]) >> 1),
            y + rowHeight * menuCursor,
            items[menuCursor]
        );
        needsRedraw = false;
    }

    private static void handleCommand() {
        int key = firstPressedKey();
        checkCheatCode(key);
        // The cheat check sees every key; menu choices act only on the tested key mask.
        if (isPressedThisFrame(393232))
        switch (menuCursor) {
            case 0: changeState((byte)4); break;
            case 1:
                nextScreen = 13;
                changeState((byte)21);
                break;
            case 2:
                nextScreen = 16;
                changeState((byte)21);
        }
    }

    private static final void initArrays() {
        carCount2 = 0;

        carHeadings = new byte[6];
        carTargets = new byte[6];
        animFrame = new byte[6];
        carOffsets = new byte[6];
        carProgress = new byte[6];
        carLengths = new byte[6];
        carX = new int[6];
        carY = new int[6];
        carZ = new int[6];
        carSprite = new int[6];
        animFrames = new int[6];
        attackFlags = new boolean[6];
        carSpinning = new boolean[6];
        barLimits = new int[6];
        barValues = new int[6];
        carFrames = new byte[6];
        aiState = new byte[6];
        carTimerB = new byte[6];
        carLaneTarget = new byte[6];
        carStartX = new int[6];
        carRank = new byte[6];
        carPrevX = new int[6];
        carPrevY = new int[6];
        elapsed = new int[6];
        stepCount = new int[6];
        carSlots = new byte[6];
        bestTimes = new int[12];
        for (int i = 0; i < bestTimes.length; i++) {
            // MAX_VALUE makes any first lap time lower.
            bestTimes[i] = Integer.MAX_VALUE;
        }

        for (int i = 0; i < 6; i++) {
            // -1 marks a car with no target yet.
            carTargets[i] = -1;
        }
    }

    private static final void spawnCar(byte car, int x, int flags, int heading) {
        setTileFromIndex(x);
        setPixelFromTile(cellX, cellY, cellZ);

        carX[car] = cellX;
        carY[car] = cellY;
        carZ[car] = cellZ + 1;

        // Adding 128 turns the signed byte into an index from 0 to 255.
        carSprite[car] = tileMap[x] + 128;
        carHeadings[car] = regionOf(tileMap[heading] + 128);
        
        animFrame[car] = (byte)(flags & 1);
        carOffsets[car] = 0;

        carTargets[car] = tileCategory((int)carSprite[car]);
        loadRouteEntry(car);

        carLengths[car] = routeExtent(car);
        // Cars start halfway along their first segment.
        carProgress[car] = (byte)(carLengths[car] / 2);
        animFrames[car] = addSprite(
            78,
            carX[car],
            carY[car],
            carZ[car]
        );
        setEntryLayer(animFrames[car], carOrder[car]);
        setEntryEnabled(animFrames[car], true);
        if (car == 0) {
            // The view follows car 0.
            setScreenFromSprite(animFrames[car]);
        }

        updateSprite(car);
        setSlotLevel(computeSpriteFrame(car), car);
        aiState[car] = 0;
        carStartX[car] = 0;
        carRank[car] = (byte)(flags <= 1 ? 0 : -1);
        elapsed[car] = 0;
        stepCount[car] = 0;
        barValues[car] = 0;
        carFrames[car] = car == 0 ? 0 : (byte)randomRange(1, 3);
        attackFlags[car] = false;
        carSpinning[car] = false;

        carCount2++;
    }

    /**
     * Car AI states: 0 drives, 1 slides sideways after a hit, 3 waits, 2 drives again while
     * recovering, and 5 is set when a non-player car's bar reaches barMax. The order runs 0, 1, 3,
     * 2 and back to 0, each step driven by carTimerB.
     */
    private static void updateCars(boolean tick) {
        for (int i = 0; i < carCount2; i++)
        {
            if (tick) {
                elapsed[i]++;
                stepCount[i]++;
            }
            carPrevX[i] = carX[i];
            carPrevY[i] = carY[i];

            if (aiState[i] == 1)
            {
                updateBrake(i);
            } else {
                if (aiState[i] != 3)
                steerCar((byte)i, true);
            }
        }
        if (tick) {
            // colliding cars start sliding to the side
            for (int i = 0; i < carCount2; i++) {
                if (aiState[i] == 0) {
                    byte carHeadingA = carHeadings[i];
                    // Flipping the low bit of the heading gives the side to slide towards, so 0
                    // and 1 pair up, as do 2 and 3; heading 5 gives 4.
                    int sideA = ((carHeadingA & 1) == 0 ? carHeadingA + 1 : carHeadingA - 1);
                    
                    for (int j = i + 1; j < carCount2; j++) {            
                        if (aiState[j] == 0 || (aiState[j] == 2 && i == 0)) {
                            if (collides(i, j)) {
                                byte carHeadingB = carHeadings[j];

                                int sideB = ((carHeadingB & 1) == 0 ? carHeadingB + 1 : carHeadingB - 1);

                                if (aiState[i] == 0 && (!hasTarget || i != 0)) {
                                    // A slide lasts as long as the bar: updateBrake removes 256
                                    // per step, so 2048 gives steps of 7, 6 and so on down to 1,
                                    // then reaches 0 on the eighth call.
                                    if (barValues[i] < 2048) {
                                        barValues[i] = 2048;
                                    }
                                    carLaneTarget[i] = (byte)sideA;
                                    carTimerB[i] = computeSpriteFrame((byte)i);
                                    // carTimerB is reused as a 0 to 15 sprite frame while sliding,
                                    // so an out-of-range frame restarts at 0.
                                    if (carTimerB[i] > 15) carTimerB[i] = 0;
                                    aiState[i] = 1;
                                }

                                if (aiState[j] == 0 && (!hasTarget || j != 0)) {
                                    if (barValues[i] < 2048) {
                                        barValues[i] = 2048;
                                    }
                                    carLaneTarget[j] = (byte)sideB;
                                    carTimerB[j] = computeSpriteFrame((byte)j);
                                    if (carTimerB[j] > 15) carTimerB[j] = 0;
                                    aiState[j] = 1;
                                }
                                // Cars on the same cell are pushed to opposite ends of their
                                // segments; otherwise both move to the middle.
                                if (carX[i] == carX[j] && carY[i] == carY[j]) {
                                    carOffsets[i] = 0;
                                    carOffsets[j] = carLengths[j];
                                } else{
                                    carOffsets[i] = (byte)(carLengths[i] >> 1);
                                    carOffsets[j] = (byte)(carLengths[j] >> 1);
                                }
                            }
                        }
                    }
                }
            }
        }
        for (int i = 0; i < carCount2; i++) {
            if (aiState[i] == 3) {
                carTimerB[i]--;

                if (carTimerB[i] < 0)
                {
                    updateSprite((byte) i);
                    setSlotLevel(computeSpriteFrame((byte) i), (byte) i);
                    carTimerB[i] = 0;
                    aiState[i] = 2;
                    // The player recovers for a fixed 30 steps; other cars get a random count from
                    // randomRange(15, 30).
                    carTimerB[i] = (byte) (i == 0 ? 30 : randomRange(15, 30));
                }
            }
        }
        for (int i = 0; i < carCount2; i++) {
            if (aiState[i] == 2)
            {
                carTimerB[i]--;

                if (carTimerB[i] < 0)
                {
                    aiState[i] = 0;
                }
                if (i == 0) {
                    // the player's car blinks until the timer runs out
                    int entry;
                    // Toggling each step makes the player's sprite blink; it is forced visible
                    // once the timer runs out so it never stays hidden.
                    boolean enable = !isEntryEnabled(entry = animFrames[0]);
                    if (carTimerB[i] < 0) {
                        enable = true;
                    }
                    setEntryEnabled(entry, enable);
                }
            }
        }
        // Lap counting, spinning and the boost below run only on ticks.
        if (!tick) {
            return;
        }
        for (int i = 0; i < carCount2; i++) {
            if (carPrevX[i] != carX[i] || carPrevY[i] != carY[i]) {
                carStartX[i]++;

                // A lap counts when a moved car stands on goalTiles[0] at layer 0, or when
                // isBlockedBehind holds. The player's score is recorded before its rank goes up,
                // and rank never passes currentLap.
                if (tileIndex(carX[i], carY[i], 0) == goalTiles[0] || isBlockedBehind(i)) {
                    if (i == 0) {
                        recordScore();
                    }
                    if (carRank[i] < currentLap) {
                        carRank[i]++;
                    }
                }
            }
        }
        for (int i = 0; i < carCount2; i++) {
            if (carSpinning[i]) {
                byte edge;
                if ((edge = evaluateEdge(i)) == 1) {
                    carSpinning[i] = false;
                    return;
                }
                if (edge == 0) {
                    // lastTile holds a car index, not a tile; -1 means no car has been picked.
                    lastTile = i;
                } else {
                    if (lastTile == -1) {
                        continue;
                    }
                }
            }
            // The bar limit grows only for the car held in lastTile, on category 28 and with the
            // bar at 0. The method returns after the first such car.
            if (lastTile == i && codeToCategory((int)carSprite[i]) == 28 && barValues[i] == 0) {
                barLimits[i] += boostStep;
                if (barLimits[i] >= barMax) {
                    barLimits[i] = barMax;

                    if (i != 0) {
                        aiState[i] = 5;
                        return;
                    } 
                }
                return;
            }
        }
    }

    private static void recordScore() {
        // Cars spawned with flags above 1 have rank -1 and never record a score.
        if (carRank[0] < 0) {
            return;
        }
        if (cellKind == 0) {
            // bestTimes is indexed by lap rank, which stays within currentLap.
            bestTimes[carRank[0]] = elapsed[0];
        }
        int offset;
        // Levels below 10 keep their best time in a 4-byte slot from 395, so level 3 reads at 407.
        // Other levels use 19-byte rows from offset 5, so row 2 reads at 43.
        if (levelIndex < 10) {
            offset = 395 + (levelIndex << 2);
        } else {
            levelIndex = findLevelRow((byte)(levelIndex - 10));
            offset = levelIndex * 19 + 5;
        }
        int stored = readInt(levelData, offset);

        // A lower elapsed count is better; a new best is written back into levelData at once.
        if (elapsed[0] < stored) {
            bestScoreIndex = elapsed[0];

            writeInt(bestScoreIndex, levelData, offset);

            newRecord = true;
            cursorPos = 0;
        }
        
        // Time keeps running across the final lap, so elapsed is reset only while laps remain.
        if (carRank[0] < currentLap - 1) {
            elapsed[0] = 0;
        }
    }

    private static void drawDebugMarkers(Graphics graphics)
    {
        graphics.setColor(255, 0, 0);
        for (int i = 0; i < carCount2; i++) {
            setScreenFromEntry(animFrames[i]);
            // These markers use the same contact points that collides tests.
            int k = animTimers[animFrames[i]] << 2;
            int x1 = spriteSheetCoords[k++];
            byte y1 = spriteSheetCoords[k++];
            int x2 = spriteSheetCoords[k++];
            byte y2 = spriteSheetCoords[k];
            if (isEntryVisible(animFrames[i])) {
                x1 = -x1;
                x2 = -x2;
            }

            graphics.drawLine(screenX + x1, screenY + y1, screenX + x1, screenY + y1);
            graphics.drawLine(screenX + x2, screenY + y2, screenX + x2, screenY + y2);
            graphics.drawRect(screenX + x1 - 5, screenY + y1 - 5, 10, 10);
            graphics.drawRect(screenX + x2 - 5, screenY + y2 - 5, 10, 10);
        }
    }

    private static void steerCar(byte car, boolean tick) {
        int push;
        // scaleBySpeed(bar) must reach 256 for the car to move at all; below that the steering and
        // the sprite stay as they are.
        if ((push = scaleBySpeed(barValues[car]) >> 8) <= 0) {
            return;
        }
        int frame = animTimers[animFrames[car]];
        boolean flipped = isEntryVisible(animFrames[car]);
        carProgress[car] += push;
        int overflow, i2;
        // Progress past the end of the segment moves on inside the route. tryAdvance returns -1
        // when the route runs out, and then the car enters the next tile with the leftover
        // progress.
        if ((overflow = getOverflow(car)) > 0 && (i2 = tryAdvance(car, overflow)) < 0) {
            boolean special = isSpecialTile(carSprite[car]);
            byte headingC = carHeadings[car];
            carLaneTarget[car] = (byte)((headingC & 1) == 0 ? headingC + 1 : headingC - 1);
            moveCar(car, overflow);
            // Leaving a special tile for a plain one at or above the speed limit starts a slide
            // unless the car has already crashed.
            if (tick && special && isPlainTile(carSprite[car]) && barValues[car] >= getLimit(carKinds[carSprite[car]]) && !crashed) {
                carTimerB[car] = computeSpriteFrame(car);
                if (carTimerB[car] > 15) carTimerB[car] = 0;
                setEntryEnabled(animFrames[car], true);
                aiState[car] = 1;
            }
        }
        updateSprite(car);
        byte frameNo;
        if (((frameNo = computeSpriteFrame(car)) & 2) > 0) {
            return;
        }
        // Only displayed frames up to 8 and wanted frames 0 to 15 are turned; mirrored sprites
        // count from the other side, 16 - frame.
        if (frame > 8 || frameNo > 15) {
            return;
        }
        if (flipped) {
            frame = 16 - frame;
        }
        // turn the sprite one step towards the wanted frame
        int diff;
        // Neighbours, including 15 and 0 across the wrap, snap straight to the wanted frame.
        if ((diff = Math.abs(frame - (int)frameNo)) == 1 || diff == 15) {
            setSlotLevel(frameNo, car);
            return;
        }
        if (diff < 2) {
            return;
        }
        // Across half a turn or more, the sprite turns the short way round the 16 frames. Frame 14
        // with target 2 gives a difference of 12, so it steps to 15, then to 0.
        if (diff >= 8) {
            if (frame > 8 && frameNo < 8) {
                frame++;
            } else {
                frame--;
            }
        } else {

            // Frame 2 with target 5 steps up to 3.
            if (frame - frameNo < 0) {
                frame++;
            } else {
                frame--;
            }
        }
        // The mask keeps the frame in 0 to 15, so 16 becomes 0.
        setSlotLevel((byte)(frame & 0xf), car);
    }

    private static void updateBrake(int car)
    {
        barValues[car] -= 256;

        if (barValues[car] <= 0)
        {
            barValues[car] = 0;
            carTimerB[car] = (byte)randomRange(7, 22);
            aiState[car] = 3;
        } else {
            // The slide distance in pixels is the bar divided by 256.
            int step = barValues[car] >> 8;
            int entry;
            moveSpriteByDirection(
                entry = animFrames[car],
                carLaneTarget[car],
                step
            );

            // Sliding spins the sprite one frame per step, wrapping within 16.
            carTimerB[car] = (byte)(carTimerB[car] + 1 & 0xf);
            setSlotLevel(carTimerB[car], (byte)car);
        }
        
    }

    private static boolean isSpecialTile(int tile) {
        for (int i = 0; i < specialTiles.length; i++) {
            if (carKinds[tile] == specialTiles[i]) {
                return true;
            }
        }

        return false;
    }

    private static boolean isPlainTile(int tile)
    {
        if (isSpecialTile(tile))
        {
            return false;
        }
        return true;
    }

    private static int getLimit(int tile) {
        // Categories 13 and 14 use speedTable[3]; all others use speedTable[2].
        if (tile == 13 || tile == 14)
        {
            return speedTable[3];
        }
        return speedTable[2];
    }

    private static boolean collides(int a, int b) {
        // Cars on different layers never collide.
        if (entryPosZ[animFrames[a]] != entryPosZ[animFrames[b]]) {
            return false;
        } else {
            setScreenFromEntry(animFrames[a]);
            int tX1 = screenX;
            int tY1 = screenY;

            // spriteSheetCoords holds four bytes per frame, x1, y1, x2 and y2, so frame 3 starts
            // at 12. Mirrored sprites negate the x values.
            int k = animTimers[animFrames[a]] << 2;
            int ax1 = spriteSheetCoords[k++];
            byte ay1 = spriteSheetCoords[k++];
            int ax2 = spriteSheetCoords[k++];
            byte ay2 = spriteSheetCoords[k];
            if (isEntryVisible(animFrames[a])) {
                ax1 = -ax1;
                ax2 = -ax2;
            }
            setScreenFromEntry(animFrames[b]);
            int tX2 = screenX;
            int tY2 = screenY;

            int m = animTimers[animFrames[b]] << 2;
            int bx1 = spriteSheetCoords[m++];
            byte by1 = spriteSheetCoords[m++];
            int bx2 = spriteSheetCoords[m++];
            byte by2 = spriteSheetCoords[m];
            if (isEntryVisible(animFrames[b])) {
                bx1 = -bx1;
                bx2 = -bx2;
            }

            int p1x = tX1 + ax1;
            int p2x = tX1 + ax2;
            int p1y = tY1 + ay1;
            int p2y = tY1 + ay2;

            int q1x = tX2 + bx1;
            int q2x = tX2 + bx2;
            int q1y = tY2 + by1;
            int q2y = tY2 + by2;

            // any pair of contact points closer than 10 pixels on both axes
            if (Math.abs(p1x - q1x) < 10 && Math.abs(p1y - q1y) < 10) {
                return true;
            }
            if (Math.abs(p1x - q2x) < 10 && Math.abs(p1y - q2y) < 10) {
                return true;
            }
            if (Math.abs(p2x - q1x) < 10 && Math.abs(p2y - q1y) < 10) {
                return true;
            }
            if (Math.abs(p2x - q2x) < 10 && Math.abs(p2y - q2y) < 10) {
                return true;
            }
        }
        return false;
    }

    private static void updateSprite(byte car) {
        // Each route offset advances two bytes, so segment n runs from point n to point n+1 and
        // neighbouring segments share a point.
        int base = baseOffset[car] + carOffsets[car] * 2;
        int c0 = pathData[base];
        int c1 = pathData[base + 1];
        int c2 = pathData[base + 2];
        int c3 = pathData[base + 3];

        // Flag 0x40 mirrors the route across x within 88, and 0x80 mirrors it across y within 44.
        if ((spriteFlags[carSprite[car]] & 0x40) > 0) {
            c0 = 88 - c0;
            c2 = 88 - c2;
        }

        if ((spriteFlags[(int)carSprite[car]] & 0x80) > 0) {
            c1 = 44 - c1;
            c3 = 44 - c3;
        }
        
        int[] out = {-1,-1};

        // The direction of travel decides which end of the segment progress counts from.
        if (isAdjacentFree(car))
        {
            plotLine(out, c0, c1, c2, c3, carProgress[car] + 1);
        } else {
            plotLine(out, c2, c3, c0, c1, carProgress[car] + 1);
        }

        int px = -45 + out[0];
        int py = -22 + out[1];

        byte category;

        // Categories 15 and 16 draw 22 pixels lower, and 17 draws 44 pixels lower.
        if (
            (category = codeToCategory((int)carSprite[car])) == 16 ||
            category == 15
        ) {
            py += 22;
        }

        if (category == 17) {
            py += 44;
        }

        setPixelFromTile(carX[car], carY[car], carZ[car]);

        carY2[animFrames[car]] = (short)pixelX;
        cellFlags[animFrames[car]] = (short)pixelY;
        entryPosZ[animFrames[car]] = (short)pixelZ;
        entryPhases[animFrames[car]] = (byte)px;
        entryCounters[animFrames[car]] = (byte)(py + 22);
    }

    private static final void moveCar(byte car, int progress)
    {
        int x = carX[car];
        int y = carY[car];
        int z = carZ[car];
        int startX = x;
        int startY = y;
        int startZ = z;
        
        int tile;
        
        // Heights of 253 and above mean nothing is found under the car, so the other layer is read
        // instead: 2 from layer 1, otherwise 0.
        if ((tile = getTileHeight(x, y, z - 1)) >= 253)
        {
            tile = getTileHeight(x, y, z == 1 ? 2 : 0);
        }

        byte category;

        int wasTurning = (category = codeToCategory(tile)) == 15 || category == 17 || category == 16 ? 1 : 0;
        turnEntity(car, tile);
        applyTile(car, tile, false);

        int nx = startX + dirDx[carHeadings[car]];
        int ny = startY + dirDy[carHeadings[car]];

        int nextTile;

        if ((nextTile = getTileHeight(nx, ny, z - 1)) >= 253) {
            nextTile = getTileHeight(nx, ny, z == 1 ? 2 : 0);
        }

        byte category2;

        int nowTurning = (category2 = codeToCategory(nextTile)) == 15 || category2 == 17 || category2 == 16 ? 1 : 0;
        
        // Entering or leaving categories 15 to 17 swaps the car between layers 1 and 3.
        if (wasTurning == 0 && nowTurning != 0) {
            z = z == 1 ? 3 : 1;
        }
        if (wasTurning != 0 && nowTurning == 0) {
            z = z == 1 ? 3 : 1;
        }
        applyTile(car, nextTile, true);
        carTargets[car] = tileCategory(nextTile);
        loadRouteEntry(car);
        carSprite[car] = nextTile;
        carX[car] = nx;
        carY[car] = ny;
        carZ[car] = z;

        if (isAdjacentFree(car))
        {
            carOffsets[car] = 0;
        } else {
            // Driving backwards starts at the last segment; a point count of 5 gives offset 3.
            carOffsets[car] = (byte)(pathData[carPathIndex[car]] - 2);
        }

        carProgress[car] = (byte)progress;
        carLengths[car] = routeExtent(car);
        setSlotLevel(computeSpriteFrame(car), car);
        // The bar limit drops by one for each tile entered.
        if (barLimits[car] > 0) {
            barLimits[car]--;
        }
    }

    private static final int tryAdvance(byte car, int progress) {
        carProgress[car] = (byte) progress;

        boolean adjacent = isAdjacentFree(car);
        // The route can be crossed in either direction. With a point count of 5, offsets 0 to 3
        // are valid.
        carOffsets[car] += adjacent ? 1 : -1;

        int limit = (pathData[carPathIndex[car]] - 1);
        
        if (carOffsets[car] < 0 || carOffsets[car] >= limit) {
            carOffsets[car] = 0;
            return -1;
        }

        carLengths[car] = routeExtent(car);

        // At most two segments are crossed per call, carrying the excess into the second.
        if (carLengths[car] < progress) {
            carOffsets[car] += adjacent ? 1 : -1;

            if (carOffsets[car] < 0 || carOffsets[car] >= limit) {
                carOffsets[car] = 0;
                return -1;
            }

            carProgress[car] = (byte)(progress - carLengths[car]);
            carLengths[car] = routeExtent(car);
        }

        byte frameOut;
        setSlotLevel(frameOut = computeSpriteFrame(car), car);
        return 0;
    }

    private static final int getOverflow(byte car) {
        int diff;
        // With a length of 10 and progress 13, the overflow is 3; progress within the length gives
        // 0.
        if ((diff = (carLengths[car] - carProgress[car])) >= 0) {
            return 0;
        }
        return Math.abs(diff);
    }
}
