import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.media.Manager;

public class GameScreen extends GameCanvas implements Runnable
{

    // Definiciones de las animaciones del juego
    public final static String[] PROPS_SPRITES_NAMES = {"cocheF1", "decoracion", "pack", "editor", "juego", "f"};

    /**
     * Parallel to PROPS_SPRITES_NAMES; one entry per sprite set, in the same order.
     */
    public final static byte paletteCounts[] = {7, 0, 0, 0, 0, 2};

    public static final String[] bannerImageNames =
            {"logolq", "portada", "logocom", "portada", "tec", "fondo"};

    // Declaración de variables
    public static GameState game;

    private static Thread thread;
    public static boolean running = false;

    /**
     * Loop passes counted since timer was last reset.
     */
    private static int frames = 0;

    private static long timer = 0L;
    public static long elapsedTime = 0L;
    private static long startTime = 0L;

    private static Random rand;		        // Número aleatorio

    // Variables para dibujar en pantalla
    public static Graphics g; 				// Elemento gráfico principal

    private static Graphics oldActiveGraphics;
    private static boolean Inicializated = false;

    public static byte fuente;

    private static byte modoFuente = 0;

    public static byte[] bytetxt;

    /**
     * Capacity 1 grows by 1 per element. The queue holds only pending hide and show events (1 and
     * 2).
     */
    private static Vector events = new Vector(1, 1);

    // Utiles para KeyPressed, KeyReleased
    private static int keysHeldThisFrame;
    private static int keysNewThisFrame;
    private static int keysOn;
    private static int keysNewPending;
    private static int keysPressed;
    public static int lastK;

    // Combinaciones de giro (bits 0x1ff) y volteo (0x2000 horizontal, 0x4000 vertical)
    public static final int[] transformMasks = {0, 90, 24576, 24666, 8192, 16474, 16384, 8282};
    public static final int[] midpTransforms = {0, 5, 3, 6, 2, 7, 1, 4};

    private static int[] spriteData;
    private static Image spriteImage;

    public static class SpritePack
    {
        public Image[] frameImages;
        public short[] originX;
        public short[] originY;
        public short[] dimX;
        public short[] dimY;
        public short[] centerX;
        public short[] centerY;
        public short[] spritePointers;
        public short[] frameCount;
        public short[] hdChildCount;
        public short[] hdPointer;
        public short[] hdData;
        public byte currentFrame;
        public byte imageCount;
        public boolean loaded;
        public short flags;
    }

    public static SpritePack spritePacks[];

    public static byte activePackIndex;
    public static byte activePackFrame;

    public static final String[] carImagePaths;

    public static boolean shiftTextDown;

    private static final String[] TRACKS;
    private static final String[] trackContentTypes;

    private static final int playerDurations[];

    public static boolean audioEnabled;
    private static int currentPlayer;
    private static long remainingTime;
    private static long lastAudioTick;
    private static byte[] playerStates;
    public static boolean[] loops;
    public static boolean[] canInterrupt;
    private static Player[] players;
    public static RecordStore recordStore;
    public static byte[] levelData;
    public static int offsetX;
    public static int offsetY;
    private static int scrollX;
    private static int scrollY;
    private static boolean clampCamera;
    private static int extraTopMargin;
    public static int mapWidth;
    public static int gridHeight;
    public static int layerCount;
    public static int cellNum;
    public static int rowStride;
    public static byte[] tileMap;
    public static int boundRight;
    public static int boundLeft;
    public static int bottomBound;
    public static int boundTop;
    public static int topBoundBeforeMargin;
    private static int tileMargin;
    private static int occlusionRows;
    private static byte[] cacheBuffer;
    private static byte[] overlayIndex;
    private static byte[] overlayParam;
    public static byte[] spriteFlags;
    public static byte[] spriteOffsetX;
    public static byte[] spriteOffsetY;
    public static byte[] spriteExtentX;
    public static byte[] spriteExtentY;
    public static short[] spriteKinds;
    public static byte[] spritePackIds;
    public static short[] entryKinds;
    public static byte[] entryPackIds;
    public static byte[] entryPalettes;
    public static byte[] entryFrames;
    public static byte[] entryFlags;
    public static short[] entryPosX;
    public static short[] entryPosY;
    public static short[] entryPosZ;
    public static byte[] entryExtentX;
    public static byte[] entryExtentY;
    public static byte[] entryHeights;
    public static byte[] entryOffsetX;
    public static byte[] entryOffsetY;
    public static byte[] entrySortKeys;
    private static byte[] entryTiles;
    private static short[] entryLeft;
    private static short[] entryTop;
    private static short[] entryDepth;
    private static short visibleCount;
    private static int columnStripBufferX;
    private static int columnStripBufferY;
    private static int columnStripWidth;
    private static int columnStripHeight;
    private static int columnStripScreenX;
    private static boolean columnStripEnabled;
    private static int wrapColumnStripBufferX;
    private static int wrapColumnStripBufferY;
    private static int wrapColumnStripWidth;
    private static int wrapColumnStripHeight;
    private static int wrapColumnStripScreenX;
    private static int rowStripBufferX;
    private static int rowStripBufferY;
    private static int rowStripWidth;
    private static int rowStripHeight;
    private static int rowStripScreenY;
    private static int wrapRowStripBufferX;
    private static int wrapRowStripBufferY;
    private static int wrapRowStripWidth;
    private static int wrapRowStripHeight;
    private static int wrapRowStripScreenY;
    private static boolean wrapColumnStripEnabled;
    private static boolean rowStripEnabled;
    private static boolean wrapRowStripEnabled;
    private static int bufferOriginX;
    private static int bufferOriginY;
    private static int lastCameraX;
    private static int lastCameraY;
    private static boolean repaintAfterMapLoad;
    private static Image sceneBuffer;
    private static Graphics sceneBufferGraphics;
    private static int queueCount;
    private static byte[] queueX;
    private static byte[] queueY;
    private static byte[] queueLayer;
    private static byte[] queueTileCodes;
    private static byte[] queueFrame;
    private static boolean sceneRedrawRequested;
    public static int cellX;
    public static int cellY;
    public static int cellZ;
    public static int pixelX;
    public static int pixelY;
    public static int pixelZ;
    public static int screenX;
    public static int screenY;
    public static int[] boundsOut;
    private static int[] backColor;
    private static int sceneShiftX;
    private static int sceneShiftY;
    private static int canvasWidth;
    private static int canvasHeight;
    private static boolean gridVisible;
    private static int[] foreColor;
    private static int gridLayer;
    private static Image tileImage;
    private static int tileSourceX;
    private static int tileSourceY;
    private static int tileWidth;
    private static int tileHeight;
    private static short[] tileCodeCounts;
    public static int[] drawArgs;
    public static final String[] resourceNames;
    private static Graphics frameGraphics;
    private static byte currentScreen;
    private static int screenStep;
    private static int menuCursor;
    private static int savedMenuCursor;
    private static byte levelLoadState;
    private static int fuelBlinkTimer;
    private static boolean needsRedraw;
    public static Image backgroundImage;
    private static byte screenTimer;
    public static final byte[] placePoints;
    public static final int[] carPoints;
    public static int[] mainMenuTextIds;
    public static final int[] pauseMenuTextIds;
    public static int titleY;
    public static int bottomY;
    public static int listTop;
    public static int firstRowY;
    public static final int[] slotPopupTextIds;
    public static final int[] carTextIds;
    public static byte gameMode;
    public static int lapCount;
    public static final int[] raceModeTextIds;
    public static final int[] fuelMenuTextIds;
    public static final String[] circuitImagePaths;
    public static final int[] circuitColors;
    private static byte levelIndex;
    public static final int[] levelNames;
    public static final short[] circuitBackgrounds;
    public static final int[] resultLabels;
    private static int recordLapTime;
    private static int[] goalCells;
    private static boolean newRecord;
    public static boolean aiEnabled;
    public static boolean playerGodMode;
    public static boolean slideOffDisabled;
    public static boolean showRoutes;
    public static boolean showContactPoints;
    public static boolean shadowsEnabled;
    private static byte cheatIndex;
    private static final int[] cheatCode;
    public static final int[] debugMenuTextIds;
    private static byte abilityMask;
    private static byte chosenCarCount;
    public static final int[] carCountOptions;
    public static final int[] lapOptions;
    private static byte[] buffer;
    private static byte[] challengeCarIDs;
    private static byte[] carHeadings;
    private static byte[] availableCars;
    private static int[] carNameIds;
    private static byte[] carRouteRecord;
    private static byte[] carLane;
    private static byte[] carSegment;
    private static byte[] carProgress;
    private static byte[] carSegmentLength;
    private static int[] carX;
    private static int[] carY;
    private static int[] carZ;
    private static int[] carTile;
    private static int[] carEntity;
    private static boolean[] laneChangeRequested;
    private static int[] carSpeed;
    private static byte[] carSpeedLevel;
    private static int[] carFuel;
    private static int fuel_min;
    private static int fuel_med;
    private static int fuelMax;
    private static int refuelStep;
    private static boolean[] pitRequested;
    private static byte activeCarCount;
    private static byte[] aiState;
    private static int[] carTilesDriven;
    private static int[] carPrevX;
    private static int[] carPrevY;
    private static byte[] carLapsDone;
    private static int[] lapTimes;
    private static int[] elapsed;
    private static int[] stepCount;
    private static byte[] carSlots;
    private static byte[] carStateTimer;
    private static byte[] carSlideDirection;
    private static int carInPit;
    public static final int[] curveTileCodes;
    private static int difficulty;
    private static final int[] CARS_SPEED;
    public static final byte[] dirDx;
    public static final byte[] dirDy;
    private static byte[] regionBounds;
    private static int lastTrackCode;
    private static int regionStep;
    private static int firstPitCode;
    private static int lastPitCode;
    private static int firstDecorCode;
    private static int lastDecorCode;
    private static int[] regionOffsets;
    private static byte[] routeX;
    private static byte[] carRouteCount;
    private static int[] carPathIndex;
    private static int[] baseOffset;
    private static byte[] pathData;
    private static final short[] routeDataOffsets;
    private static byte editorState;
    public static boolean showEditorIcons;
    private static byte editorDialog;
    public static final int[] messageTextStarts;
    public static final int[] messageTextEnds;
    private static byte[] nameBuffer;
    private static byte cursorSymbol;
    private static byte nameCursorPos;
    private static boolean showGrid;
    private static int anchorX;
    private static int anchorY;
    private static int selectedX;
    private static int selectedY;
    private static byte currentItem;
    private static byte pieceVariant;
    private static byte backgroundIndex;
    private static boolean hasStartPiece;
    private static boolean flashing;
    private static boolean hasChanged;
    private static byte paletteList;
    private static byte[] scratchBuffer;
    public static final int[] captionIds;
    public static final short[] paletteIconFrames;
    private static byte listMin;
    private static byte listMax;
    private static byte visibleSlots;
    private static byte listLeft;
    public static final int[] menuIds;
    private static byte nextScreen;
    private static byte prevState;
    public static int resultCaptionIndex;
    private static final byte[] digitGlyphs;
    private static int[] timeFields;
    private static int[] labelFields;
    private static byte previousScreen;
    public static final int[] infoTextIds;
    private static boolean isFinished;
    public static final int[] comboKeys;
    public static int keyComboIndex;
    public static boolean comboDone;
    private static int heldFrames;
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
    private static final int[] arrowFrames;
    private static final int[] arrowFlips;
    private static final int[] arrowDx;
    private static final int[] arrowDy;
    private static byte[] carContactPoints;
    private static final int[] specialTiles;
    public static boolean fireLatched;
    public static boolean reloading;
    private static boolean needsRedraw2;
    private static int pauseOption;
    private static byte[] minimapBits;
    public static final int[] packOffsets;

    static
    {
        int[] transformOrder = {0, 24666, 24576, 90, 8192, 8282, 16384, 16474};
        spriteData = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        // -1 means no sprite pack is selected yet.
        activePackIndex = -1;
        activePackFrame = 0;
        carImagePaths = new String[]{"/cocheF12.png", "/cocheF13.png", "/cocheF14.png", "/cocheF15.png", "/cocheF16.png",
                "/cocheF17.png", "/cocheF18.png"};
        shiftTextDown = true;
        new StringBuffer();
        TRACKS = new String[]{"/s0.bin", "/s1.bin", "/s2.bin"};
        trackContentTypes = new String[]{"audio/midi", "audio/midi", "audio/midi"};
        playerDurations = new int[]{500, 200, 200};
        int[] stepX = {0, -1, 0, 1};
        int[] stepY = {-1, 0, 1, 0};
        tileMargin = 0;
        occlusionRows = 0;
        queueCount = 0;
        boundsOut = new int[]{0, 0, 0, 0};
        backColor = new int[]{0, 0, 0};
        gridVisible = true;
        foreColor = new int[]{255, 0, 0};
        tileImage = null;
        resourceNames = new String[]{"iso_map.bin", "textos.tx", "textosh.tx", "textose.tx", "cocheF1.png", "cocheF1.bin",
                "decoracion.png", "decoracion.bin", "decoracion_01.png", "decoracion_02.png", "pack.png", "pack.bin",
                "pack_01.png", "pack_02.png", "pack_03.png", "pack_04.png", "editor.png", "editor.bin", "juego.png",
                "juego.bin", "f.png", "f.bin"};
        currentScreen = -1;
        screenStep = 0;
        needsRedraw = true;
        placePoints = new byte[]{14, 12, 10, 8, 6, 4};
        carPoints = new int[]{0, 0, 0, 0, 0, 0};
        mainMenuTextIds = new int[]{-1, 34, 39, 46, 264, 60, 54, 90};
        pauseMenuTextIds = new int[]{95, 104, 117};
        slotPopupTextIds = new int[]{29, 22};
        carTextIds = new int[]{843, 852, 857, 864, 870, 878, 886, 894};
        gameMode = 0;
        lapCount = 6;
        raceModeTextIds = new int[]{182, 177, 155};
        fuelMenuTextIds = new int[]{997, 1008, 1017, 1027};
        circuitImagePaths = new String[]{"/c1.png", "/c2.png", "/c4.png", "/c3.png", "/c5.png"};
        circuitColors = new int[]{563261, 1861547, 14011525, 16052978, 8891527};
        levelNames = new int[]{584, 592, 600, 606, 613, 621, 627, 633, 641, 648};
        circuitBackgrounds = new short[]{1, 2, 0, 4, 3, 2, 4, 3, 1, 0};
        resultLabels = new int[]{962, 978, 987};
        aiEnabled = true;
        playerGodMode = false;
        slideOffDisabled = false;
        showRoutes = false;
        showContactPoints = false;
        shadowsEnabled = false;
        cheatIndex = 0;
        cheatCode = new int[]{4, 2048, 128, 8, 128};
        debugMenuTextIds = new int[]{223, 194, 202, 207, 218, 235, 242, 248};
        carCountOptions = new int[]{2, 3, 4, 5, 6};
        lapOptions = new int[]{6, 8, 10, 12};
        challengeCarIDs = new byte[]{0, 1, 2, 3, 4, 5};
        availableCars = new byte[]{0, 1, 2, 3, 4, 5, 6, 7};
        carNameIds = new int[]{843, 852, 857, 864, 870, 878, 886, 894};
        fuelMax = 0;
        refuelStep = 10;
        curveTileCodes = new int[]{4, 41, 6, 44, 10, 48, 23, 54, 27, 55, 31, 59};
        difficulty = 1;
        CARS_SPEED = new int[]{4096, 0, 0, 0};
        dirDx = new byte[]{-1, 0, 1, 0};
        dirDy = new byte[]{0, -1, 0, 1};
        regionBounds = new byte[]{0, 19, 37, 50};
        lastTrackCode = 62;
        regionStep = 5;
        firstPitCode = 106;
        // 106 + (5 << 1) - 1 = 115.
        lastPitCode = firstPitCode + (regionStep << 1) - 1;
        firstDecorCode = 79;
        lastDecorCode = 105;
        regionOffsets = new int[]{79, 83, 85, 86, 90, 94, 96};
        routeDataOffsets = new short[]{0, 11, 22, 35, 50, 75, 96, 107, 118, 129, 148, 167, 182, 195, 214, 227, 238, 257, 276, 287,
                306, 314, 320, 328};
        editorState = 4;
        showEditorIcons = true;
        messageTextStarts = new int[]{685, 717, 729, 741, 760, 777, 792, 803};
        messageTextEnds = new int[]{715, 727, 739, 758, 775, 790, 801, 814};
        captionIds = new int[]{352, 359, 370, 382, 390, 407, 413, 427, 436, 446, 461, 468, 478, 491, 497, 504, 511, 516, 522,
                533, 540, 558, 563, 573, 568, 578};
        paletteIconFrames = new short[]{17, 5, 9, 8, 11, 12, 13, 22, 14, 20, 21, 10, 2, 6, 7, 15, 19, 23, 16, 24, 2};
        menuIds = new int[]{130, 145, 150, 60, 117};
        digitGlyphs = new byte[]{10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
        timeFields = new int[]{0, -925, 0, -925, 0};
        labelFields = new int[]{-908, 0, -923, 0};
        int[] scrollTail = {0, -923, 0};
        previousScreen = 19;
        infoTextIds = new int[]{1043, 1052, 1057, 1068, 1073, 1078, 1085, 1085, 1092, 1098, 1106, 1114};
        isFinished = true;
        comboKeys = new int[]{16384, 64, 16384, 2048, 4096, 128};
        keyComboIndex = 0;
        comboDone = false;
        arrowFrames = new int[]{2, 6, 6, 2};
        arrowFlips = new int[]{0, 0, 8192, 8192};
        arrowDx = new int[]{2, 2, -2, -2};
        arrowDy = new int[]{1, -1, -1, 1};
        carContactPoints = new byte[]{1, -8, 1, 3, -5, -7, 3, 4, -10, -7, 1, 1, -11, -3, 3, 1, -14, 0, 3, 0, -11, 2, 3, -1, -11, 6,
                1, 0, -7, 8, 0, 0, 1, 0, 1, 8, -9, 0, 5, 0, -3, 0, 9, 0, -7, -7, 5, 4, -5, -4, 6, 6};
        specialTiles = new int[]{0, 6, 7, 8, 32, 34, 35, 36, 37, 27, 1, 2, 3, 4, 5};
        fireLatched = false;
        reloading = false;
        needsRedraw2 = true;
        packOffsets = new int[]{4, 6, 10, 16, 18, 20};
    }

    /**
     * The order matters: the save store, sprite slots and audio are set up before initGame, and
     * the loop thread starts last. The timer is read just before the thread starts so the first
     * second of frame counting begins then.
     */
    public GameScreen(GameState game)
    {
        super(false);

        setFullScreenMode(true);

        GameScreen.game = game;

        GameScreen.openSaveStore();

        GameScreen.rand = new Random(System.currentTimeMillis());

        this.initSpritePacks();

        GameScreen.initAudio();

        GameScreen.initGame();

        GameScreen.timer = System.currentTimeMillis();

        System.gc();

        GameScreen.thread = new Thread(this);
        if (GameScreen.thread != null)
        {
            // Set before start() so the loop condition holds on its first check.
            GameScreen.running = true;
            GameScreen.thread.start();
        }
    }

    /**
     * The platform callback only queues event 1. The pause itself runs on the game thread at the
     * start of the next loop pass.
     */
    public final synchronized void hideNotify()
    {
        events.addElement(new Integer(1));
    }

    private static void onHide()
    {
        togglePause(0);
    }

    /**
     * Queues event 2 for the game thread, as hideNotify does.
     */
    public final synchronized void showNotify()
    {
        events.addElement(new Integer(2));
    }

    private static void onShow()
    {
        togglePause(1);
    }

    public final void run()
    {
        while (GameScreen.running)
        {
            int intValue;

            // Events are handled in arrival order, so a quick hide then show leaves the game
            // unpaused.
            while (events.size() > 0)
            {
                intValue = ((Integer) events.elementAt(0)).intValue();
                events.removeElementAt(0);
                if (intValue == 1)
                {
                    GameScreen.onHide();
                }
                else if (intValue == 2)
                {
                    GameScreen.onShow();
                }
            }

            if (isShown())
            {
                renderFrame();
                flushGraphics();
            }

            // frames counts loop passes within the current one-second window and restarts at 0
            // when the window rolls over.
            if ((System.currentTimeMillis() - GameScreen.timer) > 1000)
            {
                GameScreen.timer = System.currentTimeMillis();
                GameScreen.frames = 0;
            }
            else
            {
                GameScreen.frames++;
            }

            // Aseguramos que el juego se ejecute siempre a la misma velocidad y que no esté limitado por las velocidad del móvil
            GameScreen.elapsedTime = System.currentTimeMillis()
                    - GameScreen.startTime;
            if (GameScreen.elapsedTime < 66L)
            {
                try
                {
                    Thread.sleep(66L
                            - GameScreen.elapsedTime);
                }
                catch (final InterruptedException e)
                {
                }
            }
            // Taken after the sleep, so the next elapsedTime covers only that pass's event, update
            // and draw work.
            GameScreen.startTime = System.currentTimeMillis();
        }

        // Runs on the game thread once running goes false, after the last frame has finished.
        game.quit();
    }

    private static void updateState()
    {
        updateKeys();

        update();
        updatePlayerTimer();
    }

    private void renderFrame()
    {
        // Any non-null g means a context is active, either pushed by pushGraphics or from a frame
        // still drawing. Returning here skips both the update and the draw for this pass, so game
        // state advances only on frames that are actually rendered.
        if (GameScreen.g != null)
        {
            return;
        }

        updateState();

        GameScreen.g = super.getGraphics();
        // The clip is a fixed 240x260 area, whatever size the full-screen canvas really has.
        GameScreen.g.setClip(0, 0, 240, 260);

        this.render(GameScreen.g);

        // Cleared so the guard above lets the next frame through.
        GameScreen.g = null;
    }

    public static final void release()
    {
        GameScreen.closeSaveStore();
        GameScreen.releaseAudio();
    }

    /**
     * Game actions are checked before raw key codes. On devices where the number pad reports
     * UP/LEFT/RIGHT/DOWN/FIRE, keys 2/4/6/8/5 give the same bits as their fallback cases below (UP
     * and NUM2 both give 1). Unmapped keys give 0, which keyPressed and keyReleased ignore.
     */
    private final int keyToAction(int k)
    {
        // Teclas soft izquierda y derecha
        if (k == -6)
            return 131072;
        if (k == -7)
            return 262144;

        int ga = getGameAction(k);
        switch (ga)
        {
            case Canvas.UP:
                return 1;
            case Canvas.LEFT:
                return 4;
            case Canvas.RIGHT:
                return 8;
            case Canvas.DOWN:
                return 2;
            case Canvas.FIRE:
                return 16;
            default:
                switch (k)
                {
                    case Canvas.KEY_POUND:
                        return 65536;
                    case Canvas.KEY_STAR:
                        return 32768;
                    case Canvas.KEY_NUM0:
                        return 16384;
                    case Canvas.KEY_NUM1:
                        return 32;
                    case Canvas.KEY_NUM2:
                        return 1;
                    case Canvas.KEY_NUM3:
                        return 128;
                    case Canvas.KEY_NUM4:
                        return 4;
                    case Canvas.KEY_NUM5:
                        return 16;
                    case Canvas.KEY_NUM6:
                        return 8;
                    case Canvas.KEY_NUM7:
                        return 2048;
                    case Canvas.KEY_NUM8:
                        return 2;
                    case Canvas.KEY_NUM9:
                        return 8192;
                    default:
                        return 0;
                }
        }
    }

    /**
     * keysNewPending gets a bit only when the key was not already down, so it marks a fresh press rather
     * than auto-repeat. keysPressed latches the press, so a tap released before the next frame is
     * still seen once.
     */
    public void keyPressed(int keyCode)
    {
        int k = keyToAction(keyCode);

        if (k == 0)
            return;

        // The key fields are shared with updateKeys on the game thread.
        synchronized (GameScreen.class)
        {
            if ((keysOn & k) == 0)
            {
                keysNewPending |= k;
            }

            keysPressed |= k;
            keysOn |= k;
            lastK = k;

            // Las teclas soft no se mantienen pulsadas
            if (k == 131072 || k == 262144)
                keysOn &= ~k;
        }
    }

    public void keyReleased(int keyCode)
    {
        int k = keyToAction(keyCode);

        if (k == 0)
            return;

        synchronized (GameScreen.class)
        {
            keysOn &= ~k;
        }
    }

    /**
     * Called once per frame before update. keysHeldThisFrame holds keys down now or tapped since the last
     * frame, and keysNewThisFrame holds only the fresh presses. keysNewPending is cleared so each press is
     * reported for one frame. Masking keysPressed with keysOn drops keys already let go.
     */
    private static synchronized void updateKeys()
    {
        keysHeldThisFrame = keysPressed;
        keysNewThisFrame = keysNewPending;
        keysNewPending = 0;

        keysPressed &= keysOn;
    }

    public static boolean isHeld(int action)
    {
        return ((keysHeldThisFrame & action) != 0) ? true : false;
    }

    public static boolean isLastKey(int key)
    {
        return lastK == key ? true : false;
    }

    /**
     * Tests keysNewThisFrame, which holds new presses, not releases.
     */
    public static boolean isPressedThisFrame(int key)
    {
        return (keysNewThisFrame & key) != 0 ? true : false;
    }

    public static boolean anyPressedThisFrame()
    {
        return keysNewThisFrame != 0 ? true : false;
    }

    /**
     * Returns the lowest fresh-press bit, or 0 if none. Bits 0..30 are scanned, which covers the
     * soft keys at 131072 and 262144.
     */
    public static int firstPressedKey()
    {
        if (keysNewThisFrame == 0)
        {
            return 0;
        }
        int key = 1;
        for (int i = 0; i < 31; i++)
        {
            if ((keysNewThisFrame & key) != 0)
            {
                return key;
            }
            key <<= 1;
        }
        return 0;
    }

    /**
     * Draws at the position minus the offset, anchored top-left. It then drops the image, so each
     * draw needs its own loadSprite call.
     */
    private static final void drawSpriteRegion()
    {
        GameScreen.g.drawRegion(spriteImage,
                GameScreen.spriteData[2], GameScreen.spriteData[3],
                GameScreen.spriteData[4], GameScreen.spriteData[5],
                GameScreen.spriteData[8],
                GameScreen.spriteData[0] - GameScreen.spriteData[6], GameScreen.spriteData[1] - GameScreen.spriteData[7],
                Graphics.TOP | Graphics.LEFT);
        spriteImage = null;
    }

    /**
     * Requires activePackIndex to be set first; it starts at -1. The image is kept only until the
     * next drawSpriteRegion call.
     */
    private static final void loadSprite()
    {
        SpritePack p = spritePacks[activePackIndex];
        spriteImage = spritePacks[activePackIndex].frameImages[p.currentFrame];
    }

    /**
     * Adjusts the draw offset in drawParams[6..7] for a transformMasks transform. The layout is: [0..1]
     * screen position, [2..3] source position, [4..5] source width and height, [6..7] offset
     * subtracted from the position, [8] the Sprite transform. Example with w=10, h=20, offset
     * (3,5) and 90 plus a horizontal flip: the turn gives offset (15,3) and w/h 20/10. The flip
     * then gives x = 20-15 = 5. The swap back restores w/h 10/20.
     */
    private static final void applyTransform(int trans)
    {
        int tr_t = transformMasks[trans];
        boolean swap = false;
        // Giro de 90 grados
        if ((tr_t & 0x1ff) == 90)
        {
            int tmp = spriteData[6];
            spriteData[6] = spriteData[5] - spriteData[7];
            spriteData[7] = tmp;

            tmp = spriteData[4];
            spriteData[4] = spriteData[5];
            spriteData[5] = tmp;

            swap = true;
        }

        // Volteo vertical
        if ((tr_t & 0x4000) == 16384)
            spriteData[7] = spriteData[5] - spriteData[7];

        // Volteo horizontal
        if ((tr_t & 0x2000) == 8192)
            spriteData[6] = spriteData[4] - spriteData[6];

        if (swap)
        {
            int tmp = spriteData[4];
            spriteData[4] = spriteData[5];
            spriteData[5] = tmp;

        }
    }

    /**
     * Maps a rotation plus flip mask to its transformMasks index. Angles over 90 are reduced first: 270
     * with no flips toggles both flips and becomes 90, giving 24666 at index 3 (spriteTransforms
     * 6). 180 becomes 0 with both flips, giving 24576 at index 2. A mask that matches nothing
     * falls back to index 0, no transform.
     */
    private static final int rotationIndex(int trans)
    {
        int angle = trans & 0x1ff;

        // Un giro mayor de 90 equivale a voltear en ambos ejes y restar 180
        if (angle > 90)
        {
            // XOR with both bits toggles each flip, rather than setting it, so flips already
            // present cancel out.
            int flips = (trans ^ 0x4000 ^ 0x2000) & 0x6000;
            angle -= 180;
            trans = flips | angle;
        }

        for (int i = 0; i < transformMasks.length; i++)
        {
            if (trans == transformMasks[i])
                return i;
        }

        return 0;
    }

    /**
     * Only the first push saves the previous context. Further pushes just replace g, and a single
     * popGraphics returns to the context saved before the first push, so pushes do not nest.
     */
    public static final void pushGraphics(Graphics g)
    {
        if (!Inicializated)
        {
            oldActiveGraphics = GameScreen.g;
            Inicializated = true;
        }
        GameScreen.g = g;
    }

    /**
     * A pop with no matching push does nothing.
     */
    public static final void popGraphics()
    {
        if (Inicializated)
        {
            GameScreen.g = oldActiveGraphics;
            Inicializated = false;
        }
    }

    /**
     * Creates one empty, unloaded SpritePack per entry of PROPS_SPRITES_NAMES. The images and
     * tables are filled in later.
     */
    private void initSpritePacks()
    {
        GameScreen.spritePacks = new SpritePack[PROPS_SPRITES_NAMES.length];
        for (int i = 0; i < PROPS_SPRITES_NAMES.length; i++)
        {
            GameScreen.spritePacks[i] = new SpritePack();
        }
    }


	/**
	 * Loads pack b: slot 0 gets the base image, then the header resource at packOffsets[b] + 1 is
	 * parsed. A pack already marked loaded returns at once. Any exception is swallowed and leaves
	 * loaded false, so a later call repeats the whole load.
	 */
	public static final void loadPack (byte b) {
		SpritePack gpk = spritePacks[b];
		log("[loadPack( " + b + " )] -> Cargando pack: " + PROPS_SPRITES_NAMES[b]);
		
		if (gpk.loaded)                        
			return;
		
		if (gpk.frameImages == null) {
			// One slot for the base image plus one per extra palette; for "cocheF1", 7 palettes
			// give 8 slots.
			gpk.frameImages = new Image[paletteCounts[b] + 1];
			gpk.imageCount = 0;
		}
		// Cargar la imagen
		gpk.frameImages[0] = createFrameImage (b, 0);
		gpk.imageCount++;
		
		if (gpk.loaded) {
				return;
		}
		
		try {
			DataInputStream dis;
			InputStream in = openResourceStream (packOffsets[b] + 1);
			
			dis = new DataInputStream(in);
			
			// Leer la cabecera de información del sprite
			short ssd_pntr_l = dis.readShort();
			short frames_l = dis.readShort();
			short hd_l = dis.readShort();
			gpk.flags = dis.readShort();
			short md_l = 0;
			// Bit 32768 adds an extra length word. It is shifted left, so a stored 5 becomes 10
			// shorts to read.
			if ((gpk.flags & 32768) > 0) {
				md_l = (short)(dis.readShort() << 1);
			}
			
			// The arrays come in a fixed flag-bit order, and each present array must be read even
			// if unused. Skipping or reordering one would misalign every later read.
			log("Array ORIG_X: ");
			if ((gpk.flags & 1) > 0) {
				gpk.originX = readShorts (ssd_pntr_l, dis);
			}
			log("Array ORIG_Y: ");
			if ((gpk.flags & 2) > 0) {
				gpk.originY = readShorts (ssd_pntr_l, dis);
			}
			log("Array DIM_X: ");
			if ((gpk.flags & 4) > 0) {
				gpk.dimX = readShorts (ssd_pntr_l, dis);
			}
			log("Array DIM_Y: ");
			if ((gpk.flags & 8) > 0) {
				gpk.dimY = readShorts (ssd_pntr_l, dis);
			}
			log("Array CENTER_X: ");
			if ((gpk.flags & 16) > 0) {
				gpk.centerX = readShorts (ssd_pntr_l, dis);
			}
			log("Array CENTER_Y: ");
			if ((gpk.flags & 32) > 0) {
				gpk.centerY = readShorts (ssd_pntr_l, dis);
			}
			
			log("Array MANIPULATION: ");
			if ((gpk.flags & 32768 /* MANIPULATION */) > 0) {
				// Read only to advance the stream; the values are discarded.
				readShorts (ssd_pntr_l, dis);
			}
			log("Array SSD_POINTER: ");
			if ((gpk.flags & 64 /* SSD POINTER */) > 0) {
				gpk.spritePointers = readShorts (frames_l, dis);
			}
			log("Array PACKiNFO_FRAMES: ");
			if ((gpk.flags & 128 /* PACKINFO FRAMES */) > 0) {
				gpk.frameCount = readShorts (frames_l, dis);
			}
			log("Array PACKiNFO_HD_CHILDREN: ");                        
			if ((gpk.flags & 256 /* PACKINFO HD CHILDREN */) > 0) {
				gpk.hdChildCount = readShorts (frames_l, dis);
			}
			log("Array PACKINFO_HDPOINTER: ");
			if ((gpk.flags & 512 /* PACKINFO HDPOINTER */) > 0) {
				gpk.hdPointer = readShorts (frames_l, dis);
			}
			
			log("Array HD: ");
			if (hd_l > 0) {
				gpk.hdData = readShorts (hd_l, dis);
			}
			log("Array MD: ");
			if (md_l > 0) // MD
				readShorts (md_l, dis);
			dis.close();

			// Set only after every array has been read.
			gpk.loaded = true;
		} catch (Exception ex) { }
	}
	
	// <editor-fold defaultstate=collapsed desc="Funciones de administracion de imagenes del juego">                
	/*
	Libera las imágenes y los datos de un pack cargado
	*/
	public static final void unloadPack (int p) {
		
		SpritePack gpk = spritePacks[p];
		if (!gpk.loaded) {
			return;
		}
		
		for (int i = 0; i < gpk.frameImages.length; i++) {
			gpk.frameImages[i] = null;
		}
		gpk.imageCount = 0;
		gpk.frameImages = null;
		
		// If the freed pack is the active one, activePackIndex is cleared so drawing cannot reach the nulled
		// arrays.
		if (activePackIndex == p) {
			activePackIndex = -1;
			activePackFrame = 0;
		}
		
		gpk.originX = null;
		gpk.originY = null;
		gpk.dimX = null;
		gpk.dimY = null;
		gpk.centerX = null;
		gpk.centerY = null;
		gpk.spritePointers = null;
		gpk.frameCount = null;
		gpk.hdChildCount = null;
		gpk.hdPointer = null;
		gpk.hdData = null;
		gpk.loaded = false;
	}
	
	/**
	 * After this call the frame slot is never null. If the palette image cannot be built, the base
	 * image from slot 0 is reused.
	 */
	public static final void setPackFrame (byte pack, byte frame) {
		SpritePack gpk = spritePacks[pack];
		if (!gpk.loaded) {
			activePackIndex = -1;
			return;
		}                        
		if (gpk.frameImages[frame] == null) {
			loadFrame (frame, pack);
			if (gpk.frameImages[frame] == null) {
				gpk.frameImages[frame] = gpk.frameImages[0];
			}
		}
		
		activePackIndex = pack;
		activePackFrame = frame;
		gpk.currentFrame = frame;
	}
	
	/**
	 * Frame 0 is the plain image. Frame n re-reads the image bytes and overwrites one region with
	 * palette n-1 from the ".pal" resource. That resource holds a count byte, then ints at 1
	 * (region size), 5 (region start) and 9 + 4*p (where palette p begins).
	 */
	private static final Image createFrameImage (int pack, int frame) {                
		Image f = null;
		if (frame == 0) {
			Image img = loadImage(packOffsets[pack]); 
			System.gc();
			return img;
		}
		
		frame--;
		
		// Cargar imagen
		byte[] buffer = loadResourceBytes (packOffsets[pack]);
		// Cargar paleta
		byte[] palette = loadResource ("/" + PROPS_SPRITES_NAMES[pack] + ".pal");
		
		// Returns null when the pack has fewer palettes than requested.
		if (frame >= palette[0]) {
			return null;
		}
		// Parametros paleta
		int size = readInt (palette, 1);
		int pos = readInt (palette, 5);
		// donde esta esa paleta en concreto
		int addr = readInt (palette, 9 + frame*4);        
		for (int i = 0; i < size; i++) {
			buffer[pos + i] = palette [addr + i];
		}                                 

		try {
			f = Image.createImage (buffer, 0, buffer.length);
		}
		catch (Exception EX) {}
		
		System.gc();
		return f;
	}
	
	public static final void loadFrame (int frame, int pack) {   
		SpritePack gpk = spritePacks[pack];
		if (gpk == null) {
			return;
		}
		
		if (gpk.frameImages[frame] == null) {
			gpk.frameImages[frame] = createFrameImage (pack, frame);
			gpk.imageCount++;
		}    
	}
	
	public static final void loadRawImage (int frame, int pack) {
		try {
			// Slot frame + 1, because slot 0 holds the base image.
			spritePacks[pack].frameImages[frame + 1] = Image.createImage(carImagePaths[frame]);
			spritePacks[pack].imageCount++;
		} catch (IOException ex) {
		}
	}
	
	public static final void unloadFrame (int frame, int pack) {
		SpritePack gpk = spritePacks[pack];
		if (gpk == null) {
			return;
		}
		if (gpk.frameImages[frame] != null) {
			gpk.frameImages[frame] = null;
			gpk.imageCount--;
			// The pack itself is unloaded only when the count drops below zero.
			if (gpk.imageCount < 0) {
				unloadPack (pack);
			}
			System.gc();
		}
	}
	
	// - Funciones de dibujado de sprites ---------------------------------------------------------
	public static final void drawSprite (int mx, int my, int[] a) {
		if (g == null) {
			return;
		}

		SpritePack gpk = spritePacks[activePackIndex];

		// Control de overflow de frame para el pack
		int frames = 1;
		if (gpk.frameCount != null) {
			// Dar el número de frames para el sprite actual
			frames = gpk.frameCount[a[0]];
		}
		if (a[1] >= frames) {
			return;
		}
		// spritePointers gives the first entry of each sprite; frames are stored consecutively
		// after it.
		int k = gpk.spritePointers[a[0]] + a[1];

		spriteData[0] = mx;
		spriteData[1] = my;
		int flipRot = a.length >=3 ? a[2] : 0;                    
		drawSpritePart(k,flipRot);
		
		// Children are only considered when at least one triple follows the first three values.
		if(a.length<=3)
			return;

		int hdcount = 0;

		if (gpk.hdChildCount != null) {
			// Obtener el hd child count para este sprite
			hdcount = gpk.hdChildCount[a[0]];
		}

		if (hdcount < 1 || a[3] == -1) {
			return;
		}
		
		// Number of child triples, capped at the sprite's child count, then turned into an end
		// index. With a.length 10 and 3 children, (10-3)/3 = 2, so c = 9 and the loop visits i = 3
		// and 6.
		int c = (a.length - 3) / 3;
		if (c > hdcount) {
			c = hdcount;
		}
		c = c * 3 + 3;

		// Coordenadas para 'chaining'
		int pmx = gpk.hdPointer[a[0]];
		// Esquina y tamaño del sprite padre
		int px = spriteData[0] - spriteData[6];
		int py = spriteData[1] - spriteData[7];
		int pw = spriteData[4];
		int ph = spriteData[5];
		for (int i = 3; i < c; i += 3) {
			// A child index of -1 ends the list early.
			if (a[i] == -1) {
				return;
			}
			if (a[i] >= hdcount) {
				continue;
			}
			// Obtener el sprite-pointer del dato hd
			k = gpk.spritePointers[gpk.hdData[pmx + a[i]]] + a[i + 1];

			// The hd block starts at pmx with one sprite id per child. After that, each frame
			// stores an x,y offset pair per child. With 3 children, frame 2 and child 1: pmx + 3 +
			// 12 + 2 = pmx + 17.
			int hdk = pmx + gpk.hdChildCount[a[0]] + gpk.hdChildCount[a[0]] * a[1] * 2 + a[i] * 2;
			// An offset of -1 hides this child in this frame.
			if (gpk.hdData[hdk] != -1) {
				// Coordenadas de dibujado
				spriteData [0] = px;
				spriteData [1] = py;
				// Desplazar con relación al punto pivote
				int ox = gpk.hdData[hdk];
				int oy = gpk.hdData[hdk + 1];

				if (flipRot != 0) {
					// Bits 8192 and 16384 mirror the child offset across the parent width or
					// height, keeping children aligned with a flipped parent.
					if ((flipRot & 8192) == 8192) {
						ox = pw - ox;
					}
					if ((flipRot & 16384) == 16384) {
						oy = ph - oy;
					}
				}
				spriteData [0] += ox;
				spriteData [1] += oy;
				// Dibujar la parte
				drawSpritePart (k, a[i + 2]);
			}
		}             
	}
	
	private static final void drawSpritePart (int k, int flipRot) {
		SpritePack ipk = spritePacks[activePackIndex];                
		spriteData [2] = ipk.originX[k];
		spriteData [3] = ipk.originY[k];
		spriteData [4] = ipk.dimX[k];
		spriteData [5] = ipk.dimY[k];
		spriteData [6] = ipk.centerX[k];
		spriteData [7] = ipk.centerY[k];
		spriteData [8] = flipRot;

		loadSprite();
		
		if (spriteData [8] != 0) {
			int i = rotationIndex (spriteData [8]);
			applyTransform (i);
			spriteData [8] = midpTransforms[i];
		}
		drawSpriteRegion();
	}
	
	/**
	 * Fills area with width, height, centerX and centerY of the sprite plus its visible children.
	 * The parent is measured at origin 0,0.
	 */
	public static final void computeSpriteBounds (int[] a, int[] area) {
		SpritePack ipk = spritePacks[activePackIndex];

		int frames = 1;
		if (ipk.frameCount != null) {
			// Dar el número de frames para el sprite actual
			frames = ipk.frameCount[a[0]];
		}
		if (a[1] >= frames) {
			return;
		}

		int k = ipk.spritePointers[a[0]] + a[1];
		
		spriteData[0] = 0;
		spriteData[1] = 0;
		spriteData[4] = ipk.dimX[k];
		spriteData[5] = ipk.dimY[k];
		spriteData[6] = ipk.centerX[k];
		spriteData[7] = ipk.centerY[k];
		spriteData[8] = a.length >= 3 ? a[2] : 0;

		loadSprite();
	
		if (spriteData [8] != 0) {
			int i = rotationIndex (spriteData [8]);
			applyTransform (i);
		}                    
		// Área de delimitación ahora en area
		
		area [0] = spriteData[4];
		area [1] = spriteData[5];
		area [2] = spriteData[6];
		area [3] = spriteData[7];

		int hdcount = 0;

		if (ipk.hdChildCount != null) {
			// Obtener el hd child count para este sprite
			hdcount = ipk.hdChildCount[a[0]];
		}

		if (a.length > 3 && hdcount >= 1) {
			// Coordenadas para 'chaining'
			int pmx = ipk.hdPointer[a[0]];
			// Esquina y tamaño del sprite padre
			int mx = spriteData[0] - spriteData[6];
			int my = spriteData[1] - spriteData[7];
			int parentWidth = spriteData[4];
			int parentHeight = spriteData[5];
			int parentTransform = spriteData[8];
			// li and lm keep the leftmost and topmost edge found so far, relative to the parent
			// position.
			int li = 0;
			int lm = 0;

			int c = (a.length - 3) / 3;
			if (c > hdcount) {
				c = hdcount;
			}
			c = c * 3 + 3;

			for (int i = 3; i < c; i += 3) {
				if (a[i] == -1) {
					return;
				}
				if (a[i] >= hdcount) {
					continue;
				}
				// Obtener el sprite-pointer del dato hd
				k = ipk.spritePointers[ipk.hdData[pmx + a[i]]] + a[i + 1];

				int hdk = pmx + ipk.hdChildCount[a[0]] + ipk.hdChildCount[a[0]] * a[1] * 2 + a[i] * 2;

				if (ipk.hdData[hdk] != -1) {
				
					// Extraer información del sprite hijo
					spriteData [0] = mx ;
					spriteData [1] = my ;
					spriteData [4] = ipk.dimX[k];
					spriteData [5] = ipk.dimY[k];
					spriteData [6] = ipk.centerX[k];
					spriteData [7] = ipk.centerY[k];
					spriteData [8] = a[i + 2];

					// Desplazamiento respecto al padre
					int ox = ipk.hdData[hdk];
					int oy = ipk.hdData[hdk + 1];
	 
					if (parentTransform != 0) {
						if ((parentTransform & 8192) == 8192) {
							ox = parentWidth - ox;
						}
						if ((parentTransform & 16384) == 16384) {
							oy = parentHeight - oy;
						}
					}

					spriteData [0] += ox;
					spriteData [1] += oy;
					if (spriteData [8] != 0) {
						int transformIndex = rotationIndex (spriteData [8]);
						applyTransform (transformIndex);
					}
					// Actualizar los límites, primero izquierda y arriba
					int tl = area [0];
					int tu = area [1];
					// Izquierda
					int ti = spriteData[0] - spriteData[6];
					int pl = li - area [2];
					int tr;

					// When a child sticks out left of the box, width and center grow by the
					// overshoot so the pivot stays fixed. With width 20, center 10 and a child
					// edge at -15, tr = -10 - (-15) = 5, giving width 25 and center 15.
					if ((tr = pl - ti) > 0) {
						li = ti;
						area [0] += tr;
						area [2] += tr;
					}
					// Arriba
					int th = spriteData[1] - spriteData[7];
					int pt = lm - area [3];
					int tb;
					if ((tb = pt - th) > 0) {
						lm = th;
						area [1] += tb;
						area [3] += tb;
					}
					// Derecha y abajo
					if ((tr = ti + spriteData[4] - (pl + tl)) > 0) {
						area [0] += tr;
					}
					if ((tb = th + spriteData[5] - (pt + tu)) > 0) {
						area [1] += tb;
					}
				}
			}
			spriteImage = null;
		}
	}

	/**
	 * Returns -1 with no active pack and 0 when the pack has no width array.
	 */
	public static final int getFrameWidth (int sprite, int frame) {
		if (activePackIndex < 0) {
			return -1;
		}
		SpritePack gpk = spritePacks[activePackIndex];
		if (gpk.dimX != null) {
			return gpk.dimX [gpk.spritePointers[sprite] + frame];
		}
		return 0;
	}
	public static final int getFrameHeight (int sprite, int frame) {
		if (activePackIndex < 0) {
			return -1;
		}
		SpritePack gpk = spritePacks[activePackIndex];
		if (gpk.dimY != null) {
			return gpk.dimY [gpk.spritePointers[sprite] + frame];
		}
		return 0;
	}
	// </editor-fold>

	// <editor-fold defaultstate=collapsed desc="Funciones de dibujado de fuentes">
	public static final void setFont (byte f, byte bank) {
		modoFuente = bank;
		fuente = f;
	}
	
	public static final void drawText (int x, int y, String str, int anchor) {
		if (shiftTextDown) {
			y += 10;
		}
		// Text is treated as 10 pixels tall for bottom anchoring.
		if  ((anchor & Graphics.BOTTOM) > 0) {
			y -= 10;
		}          
		if ((anchor & Graphics.RIGHT) > 0) {
			x -= measureText (str);
		}
		// Dibuja la cadena carácter a carácter
		for (int i = 0; i < str.length(); i++) {
			// Characters map to glyphs by code minus 48 plus 10, so '0' is glyph 10 and '5' is
			// glyph 15.
			x += drawGlyph(str.charAt (i) - 48 + 10, x, y);
		}
	}
	
	public static final int measureText (String t) {
		SpritePack gpk = spritePacks[fuente];                
		int sizex = 0;
		int spriteno;
		for (int i = 0; i < t.length(); i++) {
			spriteno = t.charAt (i);
			spriteno -= 48;
			spriteno += 10;
			sizex += gpk.dimX[spriteno] - gpk.centerX[spriteno];
		}
		return sizex;                
	}
	
	/**
	 * Returns the horizontal advance (width minus center). Glyph -2 draws nothing and advances 0;
	 * glyph -1 is a 5-pixel space.
	 */
	private static final int drawGlyph (int glyph, int x, int y) {
		if (glyph == -2) {
			return 0;
		}                
		if (glyph == -1) {
			// Espacio
			return 5;
		}
		
		SpritePack gpk = spritePacks[fuente];
		short si = gpk.spritePointers[glyph];
		// Datos de dibujado del glifo
		spriteData [0] = x;
		spriteData [1] = y;
		spriteData [2] = gpk.originX [si];
		spriteData [3] = gpk.originY [si];
		spriteData [4] = gpk.dimX [si];
		spriteData [5] = gpk.dimY [si];
		spriteData [6] = gpk.centerX [si];
		spriteData [7] = gpk.centerY [si];
		spriteData [8] = 0;
		// Conservar el pack actual para restaurarlo al terminar
		byte savedbk = activePackIndex, savedbc = activePackFrame;
		setPackFrame (fuente, modoFuente);
		loadSprite();
		drawSpriteRegion();
		// Restaurar pack anterior
		if (savedbk >= 0)
			setPackFrame (savedbk, savedbc);
		x = spriteData[4] - spriteData[6];
		return x;
	}

	/* Imprimir bytes de texto con la fuente actual,
	   desde startPos hasta endPos (-1 para seguir hasta un salto de línea) */
	public static final void drawBytes (byte[] bytetxt, int x, int y, int startPos, int endPos) {
		if (shiftTextDown) {
			y += 10;
		}
		// With endPos -1 the loop ends only at a -2 byte.
		for (int i = startPos; i <= endPos || endPos == -1; i++) {
			if (bytetxt [i] == -1) {
				x += 5;
			}
			else if (bytetxt [i] == -2) {
				return;
			}
			else {
				x += drawGlyph (bytetxt [i] & 0xFF, x, y);
			}
		}
	}
	
	public static final void drawActiveText (int x, int y, int startPos) {
		drawBytes(bytetxt, x, y, startPos, -1);
	}
	
	// Determinar si un cuadro de texto cabe o no dentro del marco especificado
	
	public static final boolean drawWrappedText (int x, int y, int maxWidth, int spaceY, int startPos, int endPos, int skipLines) {
		if (layoutText (x, y, maxWidth, spaceY, startPos, endPos, skipLines, true) > spaceY) {
			return false;
		}
		return true;
	}
	
	public static final int measureWrapped (int maxWidth, int startPos, int endPos, int skipLines) {
		// A 1000-pixel limit keeps the overflow return out of the way for normal texts. The extra
		// 12 accounts for the height of the last line.
		return layoutText (0, 0, maxWidth, 1000, startPos, endPos, skipLines, false) + 12;
	}
	// Medir o dibujar texto formateado en un cuadro de texto dado
	// draw false para omitir el dibujado
	public static final int layoutText (int textX, int textY, int maxWidth, int spaceY, int startPos, int endPos, int skipLines, boolean draw) {
		int iy = textY; // Y de impresion
		int ix = 0; // Avance en la línea actual
		int i = startPos;
		int j = startPos; // Inicio de la palabra actual
		int w;
		int x; // Coordenada X de impresion
		// Ajuste de palabra
		while (true) {
			if (bytetxt [i] == -1 || i >= endPos || bytetxt [i] == -2) {
				w = measureRange (j, i);
				if (i == endPos) {
					// The end position is treated as one pixel wider.
					w++;
				}
				if (ix + w > maxWidth) {
					if (--skipLines < 0) {
						iy += 12;
					}
					x = textX;
					ix = w + 5;
				} else {
					x = ix + textX;
					ix += w + 5;
				}
				if (textY + spaceY <= iy + 12) {
					// spaceY + 1 signals overflow; drawWrappedText relies on it being greater than
					// spaceY.
					return spaceY + 1;
				}
				if (skipLines <= 0 && draw) {
					drawBytes (bytetxt, x, iy, j, i);
				}
				// Próximo
				if (bytetxt [i] == -2) {
					// Saltarse cualquier salto de línea consecutivo
					for (; i < endPos && bytetxt [i] == -2; i++) {
						if (--skipLines < 0) {
							iy += 12;
						}
					}
					ix = 0;
					j = i;
				} else {
					j = i + 1;
				}
				if (i >= endPos) {
					return iy - textY;
				}
			}
			i++;
		}
	}
	
	public static final void loadText (int index) {
		bytetxt = loadResourceBytes (index);
	}
	
	/*
	 * Mide el ancho de bytetxt desde begin (incluido) hasta end (excluido)
	 */
	public static final int measureRange (int begin, int end) {
		SpritePack gpk = spritePacks[fuente];
		int size = 0;
		for (int i = begin; i < end; i++) {
			size += gpk.dimX [bytetxt[i] & 0xff] - gpk.centerX[bytetxt[i] & 0xff];
		}
		return size;
	}
	
	/*
	 * medida desde start hasta el final del texto cargado
	 */
	
	public static final int measureFrom (int start) {
		return measureBytes(bytetxt, start, bytetxt.length - 1);
	}
	
	/*
	 * medida desde start hasta end o hasta el primer salto de línea
	 */
	
	public static final int measureBytes (byte[]bytetxt, int start, int end) {
		SpritePack gpk = spritePacks[fuente];
		int size = 0;
		int i;
		// Clamped so end may point past the text.
		int cap = Math.min (end, bytetxt.length - 1);
		for (i = start; i <= cap && bytetxt [i] != -2; i++) {
			if (bytetxt [i] == -1) {
				size += 5;
			} else {
				size += gpk.dimX [(int)(bytetxt[i] & 0xff)] - gpk.centerX[(int)(bytetxt[i] & 0xff)];
			}
		}
		return size;
	}

	/*
	 * Mayor ancho entre varias líneas que empiezan en las posiciones dadas
	 */
	
	public static final int maxMeasure (int[] startPositions) {
		int max = 0;
		int curLen = 0;
		for (int i = 0; i < startPositions.length; i++) {
			if ((curLen = measureFrom(startPositions[i])) > max) {
				max = curLen;
			}
		}
		return max;
	}

	// </editor-fold>
	
	// <editor-fold defaultstate=collapsed desc="Funciones de administración de sonidos y música">
	private static final void createPlayers () {
		players = new Player [TRACKS.length];
	}
	public static final boolean loadPlayer (int i) {
		if (i < 0) {
			return false;
		}
		try {
			// Each call closes the slot's old player and builds a new one from the resource stream;
			// a failure leaves the slot null and returns false.
			if (players[i] != null) {
				players[i].close();
			}
			InputStream is = Class.forName("GameScreen").getResourceAsStream(TRACKS[i]);
			players[i] = Manager.createPlayer(is, trackContentTypes[i]);
			players[i].realize();
		} catch (Exception ex) {
			players[i] = null;
		}
		return players[i] != null;
	}
	private static final void releasePlayer (int i) {
		if (currentPlayer == i) {
			stopPlayer ();
		}
		if (players[i] == null) {
			return;
		}
		players[i] = null;
	}
	private static final boolean startPlayer (int i) {
		// Crear de nuevo el reproductor antes de iniciarlo
		if (!loadPlayer (i)) {
			return false;
		}
		try {
			players[i].prefetch();
			// A loop count of -1 repeats without end; otherwise the track plays once.
			players[i].setLoopCount (loops[i] ? -1 : 1);
			players[i].start();
		} catch (Exception ex) {
			return false;
		}
		return true;
	}
	private static final void stopCurrentPlayer () {
		try {
			// The player is stopped, deallocated, closed and dropped. Any failure is swallowed,
			// and the slot may then stay set.
			players[currentPlayer].stop();
			players[currentPlayer].deallocate();
			players[currentPlayer].close();
			players[currentPlayer] = null;
		} catch (Exception ex) {}
	}       
	private static final void initAudio () {
		loops = new boolean [TRACKS.length];
		canInterrupt = new boolean [TRACKS.length];
		playerStates = new byte [TRACKS.length];
		audioEnabled = true;
		currentPlayer = -1;
		createPlayers();
	}
	/**
	 * Counts down the duration of a non-looping track in milliseconds and stops it when the time
	 * runs out.
	 */
	private static final void updatePlayerTimer () {
		if (!audioEnabled || currentPlayer < 0) return;
		if (loops[currentPlayer]) return; // Los bucles infinitos no necesitan un temporizador
		if (playerStates[currentPlayer] == 1) {
			remainingTime -= System.currentTimeMillis() - lastAudioTick;
			if (remainingTime <= 0) {
				stopPlayer ();
			} else {
				lastAudioTick = System.currentTimeMillis();
			}
		}
	}
	private static final void releaseAudio () {
		for (int i = 0; i < TRACKS.length; i++)
			releasePlayer (i);
		players = null;
		playerStates = null;
		loops = null;
		canInterrupt = null;
	}
	public static final void playTrack (int i) {
		if (!audioEnabled || i < 0) return; // No hay soporte de audio, forzar el silencio
		if (currentPlayer == i) return; // Ya se reproduce esta pista
		if (currentPlayer != -1) {
			// Ya se reproduce una pista                               
			if (!canInterrupt[i]) return; // Esta pista no puede interrumpir a la actual
			stopPlayer ();
		}
		// Iniciar
		if (!startPlayer (i)) return;
		currentPlayer = i;
		playerStates[i] = 1; // Reproduciendo
		remainingTime = playerDurations[i];
		lastAudioTick = System.currentTimeMillis();
	}   
	public static final void stopPlayer () {
		if (currentPlayer < 0) return;
		// Detener y deseleccionar
		stopCurrentPlayer ();
		// Eliminar la pista de reproducción
		playerStates[currentPlayer] = 0;
		currentPlayer = -1;
		remainingTime = -1;
		lastAudioTick = 0;
	}
	// </editor-fold>   

	// <editor-fold defaultstate=collapsed desc="Funciones de administración de RecordStores">
	private static final void openSaveStore () {
		// Datos por defecto: un solo byte
		levelData = new byte [1];
		levelData[0] = -1;            
		try {
			recordStore = RecordStore.openRecordStore ("Scalextric", true);                    
			if (recordStore.getNumRecords() == 0) {
				// Escribir el registro inicial
				recordStore.addRecord (levelData, 0, levelData.length);
			} else {
				// Recuperar datos guardados
				loadSaveData ();
			}
		} catch (Exception ex) {
			// With a null store, later reads and writes fail inside their try blocks.
			recordStore = null; // Inhabilitar la recuperación
		}
	}
	private static void closeSaveStore () {
		try {
			// Almacenar info de niveles
			writeSaveData ();
			recordStore.closeRecordStore();
		} catch (Exception ex) {}
		levelData = null;
	}
	public static final void loadSaveData () {
		try {
			levelData = recordStore.getRecord (1);
		} catch (Exception ex) {
		}
	}
	
	public static final boolean writeSaveData () {
		try {                    
			recordStore.setRecord (1, levelData, 0, levelData.length);
		} catch (Exception ex) {
			return false;
		}
		return true;
	}  
	/**
	 * Returns the number of bytes read, or 0 on any failure.
	 */
	public static int readRecord (int index, byte[] buffer) {
		int read = 0;
		try {
			int recordLen = recordStore.getRecordSize (index);
			if (buffer == null)
				buffer = new byte [recordLen];
			read = recordStore.getRecord (index, buffer, 0);
		} catch (Exception ex) {}
		return read;
	}

    /**
     * Inverts tileToScreen: sx + 2*sy is 88*tx and sx - 2*sy is -88*ty. Feeding back (44, 22), the
     * screen point of tile (1, 0), gives n = 44, cellX = 88/88 = 1 and cellY = 0/-88 = 0.
     */
    public static void computeTileFromScreen(int sx, int sy) {
        int n = sy << 1;
        cellX = (sx + n) / 88;
        cellY = (sx - n) / -88;
        // Integer division truncates toward zero, so a negative sum that is not a whole number of
        // cells would otherwise land in the cell nearer zero; this steps it one cell lower.
        if (cellX <= 0 && (sx + n) % 88 < 0) {
            --cellX;
        }
        if (cellY <= 0 && (n - sx) % 88 < 0) {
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
        GameScreen.setTileFromPosition(entryPosX[index], entryPosY[index], entryPosZ[index]);
    }

    /**
     * World positions use 22 units per cell along every axis.
     */
    public static void setTileFromPosition(int posX, int posY, int posZ) {
        cellX = posX / 22;
        cellY = posY / 22;
        cellZ = posZ / 22;
        // Only x and y are stepped down for negative input; for example -5 gives cell -1 instead
        // of 0, while -22 stays cell -1.
        if (posX % 22 < 0) {
            --cellX;
        }
        if (posY % 22 < 0) {
            --cellY;
        }
    }

    public static void setPixelFromTile(int tx, int ty, int tz) {
        pixelX = tx * 22;
        pixelY = ty * 22;
        pixelZ = tz * 22;
    }

    public static void updateSpriteScreen(int index) {
        GameScreen.positionToScreen(entryPosX[index], entryPosY[index]);
        int xPos = screenX + entryOffsetX[index] + offsetX;
        int yPos = screenY + entryOffsetY[index] + offsetY - entryPosZ[index];
        // Byte fields are stored biased by -128, so adding 128 recovers 0..255.
        int tx = entryExtentX[index] + 128;
        int ty = entryExtentY[index] + 128;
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

    public static void setTileCode(int value, int tx, int ty, int tz) {
        int idx = GameScreen.tileIndex(tx, ty, tz);
        // Tile values at 253 and above act as markers rather than tiles: getTileCode returns 253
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
     * extent of 22 that gives 44 + 11 - 11 = 44. With all 30 slots in use nothing is added and -1
     * is returned.
     */
    public static int addSprite(int spriteIndex, int tx, int ty, int tz) {
        int slot = GameScreen.findFreeSpriteSlot();
        if (slot < 0) {
            return slot;
        }
        entryKinds[slot] = spriteKinds[spriteIndex];
        entryPackIds[slot] = spritePackIds[spriteIndex];
        entryExtentX[slot] = spriteExtentX[spriteIndex];
        entryExtentY[slot] = spriteExtentY[spriteIndex];
        entryOffsetX[slot] = spriteOffsetX[spriteIndex];
        entryOffsetY[slot] = spriteOffsetY[spriteIndex];
        entryPalettes[slot] = 0;
        entryFrames[slot] = 0;
        entryPosZ[slot] = (short)(tz * 22);
        entrySortKeys[slot] = 0;
        entryPosX[slot] = (short)(tx * 22 + 11 - (spriteExtentX[spriteIndex] + 128 >> 1));
        entryPosY[slot] = (short)(ty * 22 + 11 - (spriteExtentY[spriteIndex] + 128 >> 1));
        int type = spriteFlags[spriteIndex];
        // Bit 0x10 marks the slot as used for findFreeSpriteSlot. The top two bits of the type are
        // kept in the low bits.
        entryFlags[slot] = (byte)(0x10 | type >> 6 & 3);
        entryHeights[slot] = (byte)(type & 7);
        if ((type & 0x10) > 0) {
            GameScreen.fillTileColumn(tx, ty, tz, entryHeights[slot], 254);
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
        entryPosX[index] = (short)(entryPosX[index] + dx);
        entryPosY[index] = (short)(entryPosY[index] + dy);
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
     * z is the innermost axis. setTileFromIndex undoes this only when rowStride equals
     * mapWidth * layerCount.
     */
    public static int tileIndex(int x, int y, int z) {
        return y * rowStride + x * layerCount + z;
    }

    public static void setTileFromIndex(int index) {
        cellZ = index % layerCount;
        int n = index / layerCount;
        cellX = n % mapWidth;
        cellY = n / mapWidth;
    }

    public static int getTileCode(int x, int y, int z) {
        if (x >= 0 && y >= 0 && z >= 0 && x < mapWidth && y < gridHeight && z < layerCount) {
            return tileMap[GameScreen.tileIndex(x, y, z)] + 128;
        }
        // Coordinates outside the map read as the 253 marker.
        return 253;
    }

    public static void setScreenFromSprite(int index) {
        GameScreen.positionToScreen(entryPosX[index], entryPosY[index]);
        scrollX = screenX + entryOffsetX[index];
        scrollY = screenY + entryOffsetY[index] - entryPosZ[index];
    }

    public static void setScreenPosition(int newX, int newY) {
        scrollX = newX;
        scrollY = newY;
    }

    public static void setGridVisible(boolean on) {
        gridVisible = on;
    }

    public static void setGridColor(int[] values) {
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
            tileSourceX = 0;
            tileSourceY = 0;
            tileWidth = tile.getWidth();
            tileHeight = tile.getHeight();
        }
    }

    public static final void setTileSource(int speed, int timer, int tick, int clip) {
        tileSourceX = speed;
        tileSourceY = timer;
        tileWidth = tick;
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
        int col0 = relX >= 0 ? relX / tileWidth : (relX + 1) / tileWidth - 1;
        int row0 = relY >= 0 ? relY / tileHeight : (relY + 1) / tileHeight - 1;
        int col1 = (relX + width - 1) >= 0 ? (relX + width - 1) / tileWidth : (relX + width) / tileWidth - 1;
        int row1 = (relY + height - 1) >= 0 ? (relY + height - 1) / tileHeight : (relY + height) / tileHeight - 1;
        int drawX = col0 * tileWidth + GameScreen.offsetX - (x - scrollX);
        int drawY = row0 * tileHeight + GameScreen.offsetY - (y - scrollY);
        int origDrawX = drawX;
        int startCol = col0;
        for (int row = row0; row <= row1; ++row) {
            for (int col = startCol; col <= col1; ++col) {
                // clipRect only narrows the clip, so the full area is restored before each tile's
                // rectangle is intersected.
                graphics.setClip(scrollX, scrollY, width, height);
                graphics.clipRect(drawX, drawY, tileWidth, tileHeight);
                // tileSourceX and tileSourceY select the source offset inside tileImage. Anchor 20 is
                // TOP | LEFT.
                graphics.drawImage(tileImage, drawX - tileSourceX, drawY - tileSourceY, 20);
                drawX += tileWidth;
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
            System.arraycopy(data, pos + chunkLen, data, pos - 2, data.length - pos - chunkLen);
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
        // The new entry goes at the end of the list, where the terminator stands.
        start = pos;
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
        int blockRowStart = 0;
        pos = start + 2;
        buffer[pos++] = (byte)(id - 128);
        buffer[pos++] = (byte)(cols << 4 | rows);
        buffer[pos++] = (byte)(layerCount << 1);
        for (int csX = 0; csX < cols; ++csX) {
            int blockColumnStart = blockRowStart;
            for (int csY = 0; csY < rows; ++csY) {
                int blockStart = blockColumnStart;
                for (int stripZ = 0; stripZ < stripsY; ++stripZ) {
                    int i;
                    int tile;
                    for (i = 0; i < 256; ++i) {
                        tileCodeCounts[i] = 0;
                    }
                    int rowStart = blockStart;
                    for (int y = 0; y < 8; ++y) {
                        int countCellIndex = rowStart;
                        for (int x = 0; x < 8; ++x) {
                            int countZ;
                            for (countZ = 0; countZ < 4; ++countZ) {
                                tile = tileMap[countCellIndex + countZ] + 128;
                                if (tile >= 253) continue;
                                ++tileCodeCounts[tile];
                            }
                            countCellIndex += layerCount;
                        }
                        rowStart += strideX;
                    }
                    tile = 0;
                    for (i = 0; i < 256; ++i) {
                        if (tileCodeCounts[i] <= 0) continue;
                        ++tile;
                    }
                    // Block layout: number of distinct values, then for each value its byte, its
                    // count, and that many position bytes.
                    buffer[pos++] = (byte)(tile - 128);
                    if (tile > 0) {
                        for (i = 0; i < 256; ++i) {
                            if (tileCodeCounts[i] <= 0) continue;
                            buffer[pos++] = (byte)(i - 128);
                            buffer[pos] = (byte)(tileCodeCounts[i] - 128);
                            // From here tileCodeCounts[i] becomes the write cursor for that value's
                            // positions. For a count of 3 written at p, pos moves to p + 5 and the
                            // cursor to p + 2.
                            pos += tileCodeCounts[i] + 1;
                            tileCodeCounts[i] = (short)(pos - tileCodeCounts[i]);
                        }
                    }
                    rowStart = blockStart;
                    for (int y2 = 0; y2 < 8; ++y2) {
                        int writeCellIndex = rowStart;
                        for (int x2 = 0; x2 < 8; ++x2) {
                            int writeZ;
                            for (writeZ = 0; writeZ < 4; ++writeZ) {
                                tile = tileMap[writeCellIndex + writeZ] + 128;
                                if (tile >= 253) continue;
                                int positionOffset = tileCodeCounts[tile]++;
                                // Position byte: x in bits 0-2, y in bits 3-5, z in bits 6-7.
                                buffer[positionOffset] = (byte)(y2 << 3 | x2 | writeZ << 6);
                            }
                            writeCellIndex += layerCount;
                        }
                        rowStart += strideX;
                    }
                    blockStart += 4;
                }
                blockColumnStart += strideZ;
            }
            blockRowStart += strideY;
        }
        // The stored length counts the id byte and the body, as the readers skip it, and must fit
        // in 16 bits. The returned length also counts the 2-byte header. Two zero bytes then
        // terminate the list.
        int len = pos - start;
        buffer[start] = (byte)(len - 2 >> 8);
        buffer[start + 1] = (byte)(len - 2 & 0xFF);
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
        GameScreen.allocMinimapFlags();
        GameScreen.initState();
        GameScreen.setTileMargin(4);
        GameScreen.setExtraTopMargin(0);
        GameScreen.initRoutes();
        GameScreen.initArrays();
        GameScreen.loadPack((byte)5);
        GameScreen.setFont((byte)5, (byte)0);
        GameScreen.loadText(1);
        GameScreen.initSaveData();
        GameScreen.changeState((byte)0);
        titleY = 85;
        listTop = titleY;
        // The footer sits two 12-pixel lines below the list top: 85 + 24 = 109.
        firstRowY = titleY + 12 + 12;
        bottomY = firstRowY;
        buffer = new byte[20];
        GameScreen.loops[0] =  true;
        GameScreen.loadPlayer(0);
        GameScreen.loadPlayer(1);
        GameScreen.loadPlayer(2);
    }

    private static void drawPauseMenu() {
        // Repaints only after handleConfirmInput or another caller sets needsRedraw. drawConfirmDialog
        // clears it.
        if (!needsRedraw) {
            return;
        }
        GameScreen.paintScene(frameGraphics);
        GameScreen.drawHud();
        GameScreen.drawItemList(pauseMenuTextIds);
    }

    private static void handleConfirmInput() {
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

    private static void drawConfirmDialog() {
        if (prevState == 1 || prevState == 3) {
            frameGraphics.setColor(0x131C27);
            frameGraphics.fillRect(0, 0, 240, 260);
            if (backgroundImage != null) {
                // Shift binds looser than minus, so this centres the image across the 240-pixel
                // width.
                frameGraphics.drawImage(backgroundImage, 240 - backgroundImage.getWidth() >> 1, 0, 20);
            }
        } else if (prevState == 2) {
            GameScreen.paintScene(frameGraphics);
            GameScreen.drawHud();
        }
        int titleBottom = GameScreen.measureWrapped(220, 3966, 3978, 0) + 24;
        // Centres the panel in the 260-pixel height: a panel 100 high starts at 80.
        int panelY = 260 - titleBottom >> 1;
        GameScreen.drawPanel(3, panelY, 234, titleBottom);
        GameScreen.setFont((byte)5, (byte)0);
        GameScreen.drawWrappedText(13, panelY + 12, 214, 1000, 3966, 3978, 0);
        frameGraphics.setColor(0x131C27);
        // The bottom 20 pixels, from y 240, are cleared for the footer icons.
        frameGraphics.fillRect(0, 240, 240, 20);
        GameScreen.drawSoftKeys((byte)12);
        needsRedraw = false;
    }

    /**
     * Runs one frame of logic for the current screen. Render reads state left here, and screen
     * 11/18 scrolling in turn reads screenStep set by render.
     */
    public static final void update() {
        // screen 19 is the suspended state
        if (currentScreen == 19) {
            return;
        }

        // Values 1 to 50 animate the fade and anything above 50 ends it. In both cases screen
        // logic is skipped for that frame, and 0 means no transition. Render draws only the
        // loading bar for any positive value.
        if ((levelLoadState > 0) && (levelLoadState <= 50)) {
            advanceMenuLoad();
            return;
        } else if (levelLoadState > 50) {
            advanceLevelLoad(false);
            return;
        }

        switch (currentScreen) {
            case 0:
            case 17:
                updateIntro();
                return;
            case 1:
                moveMenuSelection(mainMenuTextIds);
                updateTitleMenu();
                levelIndex = 0;
                return;
            case 2:
                moveMenuSelection(pauseMenuTextIds);
                handlePauseMenuInput();
                return;
            case 3:
                handleEditorInput();
                return;
            case 4:
                handleRaceInput();
                updateAiEntities(true);
                updateCars(true);
                abilityMask = scanAhead((byte) 5, (byte) 0);
                // The newRecord notice lasts 31 frames, counted in screenStep. While it runs,
                // drawHud shows the time instead of the labels.
                if (newRecord) {
                    if (screenStep < 30) {
                        screenStep++;
                    } else {
                        newRecord = false;
                        screenStep = 0;
                    }

                }
                // The race ends when carLapsDone[0] reaches lapCount. Screen 8 then keeps running
                // the cars without input until carSpeed[0] drops to 0.
                if (carLapsDone[0] == lapCount) {
                    changeState((byte) 8);
                }
                screenTimer++;

                break;
            case 5:
                handleSlotMenuInput();
                return;
            case 6:
                handleMenuInput(0);
                return;
            case 7:
                updatePlayerSpeed(true);
                // screenStep slides the countdown sprite from x 0 to 120 in steps of 10, taking 12
                // frames. The track starts on arrival, and track 2 plays only for frame 12.
                if (screenStep < 120) {
                    screenStep += 10;
                    if (screenStep >= 120) {
                        screenStep = 120;
                        playTrack(menuCursor != 12 ? 1 : 2);
                        return;
                    }
                } else {
                    // Countdown order: frames above 9 other than 12 step down by one, 9 is
                    // followed by 12, and after 12 (or below 9) the race starts on screen 4 with
                    // carSpeed[0] cleared. Each step replays the slide from screenStep 0.
                    if ((menuCursor > 9)
                            && (menuCursor != 12)) {
                        menuCursor--;
                        screenStep = 0;
                        return;
                    } else if (menuCursor == 9) {
                        menuCursor = 12;
                        screenStep = 0;
                        return;
                    } else {
                        carSpeed[0] = 0;
                        changeState((byte) 4);
                        return;
                    }
                }
                break;
            case 8:
                if (carSpeed[0] > 0) {
                    updatePlayerSpeed(false);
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
                    gameMode--;
                    if (gameMode < 0)
                        gameMode = (byte) (raceModeTextIds.length - 1);
                    needsRedraw = true;
                } else if (isPressedThisFrame(2)) {
                    if (levelIndex < 0) {
                        return;
                    }
                    // Only moving down copies the selection into menuCursor.
                    gameMode++;
                    if (gameMode >= raceModeTextIds.length)
                        gameMode = 0;
                    menuCursor = gameMode;
                    needsRedraw = true;
                } else if (isPressedThisFrame(131088)) {
                    if (gameMode == 0)
                        chosenCarCount = 1;
                    else if (gameMode == 1)
                        chosenCarCount = 2;
                    else if (gameMode == 2)
                        chosenCarCount = 6;
                    if (gameMode != 2)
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
                    // This reduces to gameMode being 2 with levelIndex not 0, which covers the
                    // resume prompt (levelIndex -1). There, back returns to screen 6 and resets
                    // levelIndex; otherwise back leaves through screen 16.
                    if ((gameMode == 2)
                            && ((gameMode != 2) || (levelIndex != 0))) {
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
                    // match the page chosen in render: 6 when gameMode is 0, otherwise 4 for page
                    // 1 and 5 for page 2.
                    if (isPressedThisFrame(3)
                            && ((screenStep == 1) || (screenStep == 2))) {
                        int n = 6;
                        if (gameMode != 0) {
                            if (screenStep == 1) {
                                n = 4;
                            } else {
                                n = 5;
                            }
                        }
                        handleMenuInput(n);
                        return;
                    } else {
                        if (gameMode != 0) {
                            if ((isPressedThisFrame(131072))
                                    || (isPressedThisFrame(262144))
                                    || (isPressedThisFrame(16))) {
                                switch (screenStep) {
                                    case 3:
                                        changeState((byte) 16);
                                        return;
                                    case 0:
                                        buildDrawOrder((byte) 0);
                                        screenStep++;
                                        break;
                                    case 1:
                                        // award the points of each finishing position
                                        for (int i = 0; i < activeCarCount; i++) {
                                            // placePoints is indexed by place i and carPoints by
                                            // the car stored in carSlots[i]. carSlots[0] being 0
                                            // selects drawArgs[0] 2 and resultLabels entry 1; any
                                            // other value selects 1 and 2.
                                            carPoints[carSlots[i]] += placePoints[i];
                                        }
                                        if (gameMode == 2) {
                                            buildDrawOrder((byte) 1);
                                            screenStep++;
                                            menuCursor = 0;
                                        } else {
                                            screenStep += 2;
                                        }
                                        drawArgs[0] = ((carSlots[0] == 0)
                                                ? 2
                                                : 1);
                                        drawArgs[1] = 0;
                                        drawArgs[2] = 0;
                                        resultCaptionIndex = ((carSlots[0] == 0)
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
                                        if (gameMode == 2) {
                                            if (levelIndex >= 10) {
                                                screenStep++;
                                                // Finishing all 10 stages clears the resume marker,
                                                // so screen 9 no longer shows the prompt.
                                                levelData[380] = 0;
                                                break;
                                            }
                                            loadRaceLevel(levelIndex, false);
                                            changeState((byte) 13);
                                            // Index 380 records the stage reached, so screen 9
                                            // offers to resume. Indexes 383 to 388 store the six
                                            // cars' points, cast to byte, so totals above 127
                                            // wrap.
                                            levelData[380] = levelIndex;
                                            for (int i = 0; i < 6; i++) {
                                                levelData[(383 + i)] = ((byte) carPoints[i]);
                                            }
                                        } else {
                                            if (gameMode != 1) {
                                                break;
                                            }
                                            screenStep++;
                                        }
                                        break;
                                }


                                return;
                            }
                        } else {
                            if (screenStep == 0) {
                                screenStep++;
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
                // has left screenStep at 0.
                if (isHeld(1)) {
                    if (menuCursor > 0) {
                        needsRedraw = true;
                        menuCursor--;
                        return;
                    }
                    break;
                }
                if (isHeld(2)) {
                    if (screenStep == 0) {
                        menuCursor++;
                        needsRedraw = true;
                        return;
                    }
                    break;
                }
                if (isPressedThisFrame(262144)) {
                    if (editorState == 5) {
                        changeState((byte) 3);
                        setEditorState((byte) 0, (byte) -1);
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
                // in style 1 and never highlights. carFuel[0] follows the highlighted choice on
                // every frame, before confirm.
                if (menuCursor == 1)
                    carFuel[0] = fuel_min;
                else if (menuCursor == 2)
                    carFuel[0] = fuel_med;
                else if (menuCursor == 3)
                    carFuel[0] = fuelMax;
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
                handleConfirmInput();
                return;
            default:
                break;
        }

    }

    public static final void render(Graphics graphics) {
        if (currentScreen == 19) {
            return;
        }
        frameGraphics = graphics;
        if (levelLoadState > 0) {
            drawLoadingBar();
            return;
        }

        switch (currentScreen) {
            case 0:
            case 17:
                drawIntroFrame();
                return;
            case 1:
                drawMainMenu();
                return;
            case 2:
                drawPauseMenu();
                return;
            case 3:
                drawEditor();
                return;
            case 4:
                setScreenFromSprite(carEntity[0]);
                paintScene(frameGraphics);
                if (showRoutes) {
                    drawRoutes();
                }
                if (showContactPoints) {
                    drawDebugMarkers(frameGraphics);
                }
                // Screens 4 and 8 break to the drawHud call at the end; all other screens return.
                break;
            case 5:
                drawSlotMenu();
                return;
            case 6:
                drawMenuPage(0);
                return;
            case 7:
                setScreenFromSprite(carEntity[0]);
                paintScene(frameGraphics);
                drawHud();

                if (gameMode == 2) {
                    int separatorWidth = measureFrom(923);
                    int levelNameWidth = measureFrom(levelNames[levelIndex]);
                    String hora = String.valueOf(levelIndex + 1);
                    // In Java >> binds looser than -, so 240 - levelNameWidth >> 1 is (240 - levelNameWidth) / 2, the x that
                    // centres width levelNameWidth on the 240-wide screen. Example: levelNameWidth = 100 gives 70.
                    int stageX = 240 - (24 + separatorWidth) >> 1;
                    setFont((byte) 5, (byte) 0);
                    drawPanel((240 - levelNameWidth >> 1) - (12), 47, levelNameWidth + 24, 36);
                    drawActiveText(240 - levelNameWidth >> 1, 47 + 4, levelNames[levelIndex]);
                    // A one-digit stage number moves 5 right before drawing; a two-digit one moves
                    // after. Either way text 923 starts at the first stageX plus 12.
                    if (levelIndex < 9) {
                        stageX += 5;
                    }
                    drawText(stageX, 47 + 18, hora, 20);
                    if (levelIndex >= 9) {
                        stageX += 5;
                    }
                    stageX += 7;
                    drawActiveText(stageX, 47 + 18, 923);
                    stageX += separatorWidth;
                    drawText(
                            stageX,
                            47 + 18, String.valueOf(10), 20);
                }


                setPackFrame((byte) 2, (byte) 0);
                drawArgs[0] = menuCursor;
                drawArgs[1] = 0;
                drawArgs[2] = 0;
                // The countdown sprite's x is the sliding screenStep, and its frame is menuCursor.
                drawSprite(screenStep, 130, drawArgs);

                return;
            case 8:
                setScreenFromSprite(carEntity[0]);
                paintScene(frameGraphics);
                break;
            case 9:
                frameGraphics.setColor(0, 0, 0);
                frameGraphics.fillRect(0, 0, 240, 260);
                frameGraphics.drawImage(backgroundImage, (240 - backgroundImage.getWidth()) >> 1, 0, 20);
                int yText = 0;
                int[] items = new int[]{662, 671};
                int boxWidth;
                int boxHeight;
                if (levelIndex < 0) {
                    boxWidth = maxMeasure(items) + 24;
                    // The prompt box holds its two lines at yStart + 12 and yStart + 30.
                    boxHeight = 60;
                } else {
                    boxWidth = maxMeasure(raceModeTextIds) + 24;
                    // Each row takes 18 px, plus 24 of padding: 3 items give 78. yStart centres
                    // the box above the 18 px footer strip.
                    boxHeight = (raceModeTextIds.length + 2) * 12 + 6 * raceModeTextIds.length;
                }
                int xStart = 240 - boxWidth >> 1;
                int yStart = 260 - boxHeight - 18 >> 1;
                drawPanel(xStart, yStart, boxWidth, boxHeight);
                drawSoftKeys((levelIndex < 0) ? (byte) 12 : (byte) 0);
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
                    int selectedTextY = 0;
                    for (int i = 0; i < raceModeTextIds.length; i++) {

                        if (i != gameMode) {
                            drawActiveText((240 - measureFrom(raceModeTextIds[i])) >> 1, yText, raceModeTextIds[i]);
                        } else {
                            selectedTextY = yText;
                        }
                        yText += 18;

                    }
                    setFont((byte) 5, (byte) 2);
                    drawActiveText(
                            240 - measureFrom(raceModeTextIds[gameMode]) >> 1, selectedTextY,
                            raceModeTextIds[gameMode]);
                }
                return;
            case 10:
                if ((screenStep != 0) && (screenStep != 3)) {
                    int n = (gameMode == 0) ? 6 : ((screenStep == 1) ? 4 : 5);
                    drawMenuPage(n);
                    return;
                } else {

                    if (screenStep == 3) {
                        drawScreenBackground((byte) 2);
                    }
                    setPackFrame((byte) 4, (byte) 0);
                    drawSprite(120,
                            (screenStep != 0) ? (titleY
                                    + (260 - titleY - 18 >> 1)) : 130,
                            drawArgs);
                    if (screenStep == 0) {
                        resultCaptionIndex = 0;
                    }
                    drawActiveText((240 - measureFrom(resultLabels[resultCaptionIndex])) >> 1,
                            124, resultLabels[resultCaptionIndex]);
                    return;
                }
            case 11:
            case 18:
                drawScreenBackground((currentScreen == 11) ? (byte) 3
                        : (byte) 8);

                int textPage = 2161;
                int xPage = 2787;
                if (editorState == 5) {
                    textPage = 2789;
                    xPage = 3223;
                } else if (currentScreen == 18) {
                    textPage = 3225;
                    xPage = 3964;
                }
                setFont((byte) 5, (byte) 0);
                // screenStep is rewritten on every frame: 1 when drawWrappedText returns true, otherwise
                // 0. Update on screens 11 and 18 allows scrolling down only at 0, and the down
                // arrow is drawn only at 0, so both follow the last drawn frame.
                screenStep = ((byte) (drawWrappedText(12, firstRowY
                        + 12 - 3, 200, 218 - firstRowY,
                        textPage, xPage - 1, menuCursor) ? 1
                        : 0));
                setPackFrame((byte) 3, (byte) 0);
                drawArgs[0] = 25;
                drawArgs[1] = 0;
                drawArgs[2] = 0;
                if (menuCursor != 0) {
                    drawArgs[2] = 16384;
                    drawSprite(212, firstRowY
                            + getFrameHeight(25, 0),
                            drawArgs);
                    drawArgs[2] = 0;
                }
                if (screenStep == 0) {
                    drawSprite(212, 236 - getFrameHeight(25, 0), drawArgs);
                }
                needsRedraw = false;
                return;
            case 12:
                drawDebugMenu();
                return;
            case 13:
                setScreenFromSprite(carEntity[0]);
                paintScene(frameGraphics);
                drawHud();
                int optionsBoxWidth = maxMeasure(fuelMenuTextIds) + 24;
                int optionsBoxHeight = (fuelMenuTextIds.length + 2) * 12 + 6
                        * fuelMenuTextIds.length;
                int optionsBoxX = 240 - optionsBoxWidth >> 1;
                int optionsY = 260 - optionsBoxHeight >> 1;
                drawPanel(optionsBoxX, optionsY, optionsBoxWidth, optionsBoxHeight);
                optionsY += 12;
                for (int i = 0; i < fuelMenuTextIds.length; i++) {
                    if (i == 0) {
                        setFont((byte) 5, (byte) 1);
                    } else if (i == menuCursor) {
                        setFont((byte) 5, (byte) 2);
                    } else {
                        setFont((byte) 5, (byte) 0);
                    }
                    drawActiveText(240 - measureFrom(fuelMenuTextIds[i]) >> 1, optionsY, fuelMenuTextIds[i]);
                    optionsY += 18;
                }
                return;
            case 14:
                drawMenuPage(3);
                return;
            case 15:
                drawMenuPage(1);
                return;
            case 21:
                drawConfirmDialog();
                return;
            default:
                return;
        }


        drawHud();
    }

    private static void drawHud() {
        drawGauge(frameGraphics, 3);
        drawSegmentedGauge(frameGraphics, 15);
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
        if (newRecord && carSpeed[0] > 0) {
            drawActiveText(2, 243, 816);
            drawTimer(recordLapTime, -2, -1);
            return;
        }
        int x;
        if (gameMode != 0) {
            int width = drawLabel(908, (byte) -1, (byte) -1);
            // Centres the mapWidth*2-wide indicator in the gap between the left label and the
            // right label, or the screen edge when gameMode is 0. Example: left 60, right 50,
            // mapWidth 20 gives 60 + 65 - 20 = 105.
            x = width + (240 - drawLabel(918, (byte) -2, (byte) -1) - width >> 1) - (mapWidth * 2 >> 1);
        } else {
            int width = drawLabel(908, (byte) -1, (byte) -1);
            x = width + (240 - width >> 1) - (mapWidth * 2 >> 1);
        }
        // The y value makes gridHeight*2 rows end at the bottom edge, 260.
        drawMinimap(x, 260 - gridHeight * 2);
        // small downward arrow in the bottom-right corner
        frameGraphics.setColor(14540032);
        frameGraphics.drawLine(218, 253, 228, 253);
        frameGraphics.drawLine(218, 253, 223, 258);
        frameGraphics.drawLine(223, 258, 228, 253);
    }

    // Negative entries are offsets of text in textBytes, the rest are numbers written as digits.
    private static final int buildText(byte[] buffer, int[] storage, boolean isTime) {
        int j = 0;
        for (int i = 0; i < storage.length; i++) {
            int k;
            if ((k = storage[i]) < 0) {
                k = -k;
                while (GameScreen.bytetxt[k] != -2) {
                    buffer[j] = GameScreen.bytetxt[k];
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
     * tickCount counts ticks at 15 per second. Example: tickCount = 1000 gives 1 minute, 6 seconds and a remainder
     * of 10, so field 4 is 60. Field 4 always runs from 0 to 84 in steps of 6.
     */
    private static final void drawTimer(int tickCount, int x, int y) {
        int totalSeconds = tickCount / 15;
        timeFields[4] = tickCount % 15 * 6;
        timeFields[0] = (totalSeconds / 60);
        timeFields[2] = (totalSeconds % 60);
        int textEnd = buildText(buffer, timeFields, true);
        int separatorWidth = measureFrom(925);
        int textX = 1;
        // x -1 places the text at 3, while -2 and -3 derive x from the width of text 925. Any
        // other x is used as given, without the added 1.
        if (x == -1) {
            textX += 2;
        } else if (x == -2) {
            textX += 196 - (separatorWidth << 1);
        } else if (x == -3) {
            textX += 196 - (separatorWidth << 1) >> 1;
        } else {
            textX = x;
        }
        int textY = 0;
        if (y == -1) {
            textY = 244;
        } else if (y == -2) {
            textY = 242;
        } else {
            textY = y;
        }
        drawBytes(buffer, textX, textY, 0, textEnd);
    }

    private static final int drawLabel(int textId, byte x, byte y) {
        labelFields[0] = -textId;
        byte shownValue;
        if (textId != 918) {
            // Shows carLapsDone[0] + 1. A count of -1 shows 1 rather than 0, and the value is capped at
            // lapCount.
            if ((shownValue = (byte) (carLapsDone[0] + 1)) == 0) {
                shownValue = (byte) (shownValue + 1);
            } else if (shownValue > lapCount) {
                shownValue = (byte) lapCount;
            }
            labelFields[3] = lapCount;
        } else {
            // Position starts at chosenCarCount and drops by one for each other car whose carTilesDriven is
            // below car 0'textId.
            shownValue = chosenCarCount;
            for (int i = 1; i < activeCarCount; i++) {
                if (carTilesDriven[0] > carTilesDriven[i]) {
                    shownValue--;
                }
            }
            labelFields[3] = chosenCarCount;
        }
        labelFields[1] = shownValue;
        // Only text 908 pads single digits with a leading zero glyph.
        int textEnd = buildText(buffer, labelFields, textId == 908);
        int textWidth = measureBytes(buffer, 0, textEnd);
        int textX = 1;
        if (x == -1) {
            textX += 2;
        } else if (x == -2) {
            // x -2 right-aligns the text to end at 239. Example: textWidth = 50 gives 189.
            textX += 238 - textWidth;
        }
        int textY = 0;
        if (y == -1) {
            textY = 240;
        } else if (y == -2) {
            textY = 242;
        } else if (y == 50) {
            textY = 283;
        } else {
            textY = y;
        }
        drawBytes(buffer, textX, textY, 0, textEnd);
        return textWidth;
    }


    // 0 suspends the game and saves the current screen; any other value restores it.
    public static final void togglePause(int state) {
        // Suspend path: audio stops first, screen 4 goes through changeState(2) and screen 3
        // through setEditorState(1, -1), and only then is currentScreen saved.
        if (state == 0) {
            if (audioEnabled) {
                stopPlayer();
            }
            if (currentScreen == 4) {
                changeState((byte) 2);
            } else if (currentScreen == 3) {
                setEditorState((byte) 1, (byte) -1);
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

  private static void changeState(byte newScreen)
  {
    // leaving the current screen
    switch (currentScreen)
    {
    case 1:
      if ((newScreen == 5) && (menuCursor == 2))
      {
        backgroundImage = null;
      }
      if (newScreen == 20)
      {
        backgroundImage = null;
        try
        {
          Image.createImage("/orange.png");
        }
        catch (IOException localIOException)
        {
          localIOException.printStackTrace();
        }
      }
      break;
    case 2:
      unloadFrame(2, 5);
      if (newScreen == 16)
        freeGameResources();
      break;
    case 3:
      if (newScreen != 11)
      {
        freeEditorResources();
      }
      break;
    case 5:
      if (editorState != 4)
        backgroundImage = null;
      break;
    case 6:
      screenStep = 0;
      if (newScreen == 9)
      {
        unloadPack(0);
        unloadPack(3);
        backgroundImage = null;
        unloadFrame(1, 5);
        levelIndex = 0;
      }
      System.gc();
      break;
    case 7:
      screenTimer = 0;
      break;
    case 10:
      // Going to 16 frees all game resources; any other target frees only resource 3.
      if (newScreen == 16)
        freeGameResources();
      else
        unloadPack(3);
      unloadFrame(2, 5);
      unloadPack(4);
      backgroundImage = null;
      System.gc();
      break;
    case 11:
    case 18:
      backgroundImage = null;
      System.gc();
      break;
    case 13:
      unloadFrame(2, 5);
      break;
    case 14:
      if (newScreen == 13)
      {
        unloadPack(3);
        backgroundImage = null;
        initArrays();
        System.gc();
      }
      break;
    case 20:
      if (newScreen == 16)
      {
        loadBackgroundImage(5);
        System.gc();
      }
      break;
    default:
      break;
    }
    // entering the new screen
    switch (newScreen)
    {
    case 0:
      loadBackgroundImage(0);
      screenTimer = 0;
      break;
    case 16:
      editorState = 4;
      loadBackgroundImage(5);
      loadPack((byte) 3);
      loadPack((byte) 0);
      loadRawImage(0, 0);
      menuCursor = 1;
      mainMenuTextIds[0] = -1;
      if ((currentScreen == 11) || (currentScreen == 18) || (currentScreen == 20)) {
        menuCursor = savedMenuCursor;
      }
      heldFrames = 0;
      shakeStep = 1;
      setPackFrame((byte) 3, (byte) 0);
      // Screen 16 rewrites itself to 1 and runs into case 1, so currentScreen ends as 1 and never
      // holds 16.
      newScreen = 1;
      playTrack(0);
      // falls through into the main menu setup
    case 1:
      resetStars();
      menuCursor = 1;
      mainMenuTextIds[0] = -1;
      if ((currentScreen == 11) || (currentScreen == 18) || (currentScreen == 20)) {
        menuCursor = savedMenuCursor;
      }
      needsRedraw = true;
      break;
    case 2:
      loadFrame(2, 5);
      needsRedraw = true;
      menuCursor = 0;
      cheatIndex = 0;
      break;
    case 3:
      initArrays();
      initEditor(currentScreen == 11);
      break;
    case 4:
      fuelBlinkTimer = 0;
      break;
    case 5:
      if (backgroundImage == null)
      {
        loadBackgroundImage(5);
      }
      loadPack((byte) 3);
      loadFrame(1, 5);
      // Remaps the main-menu choice to the matching item on screen 5. Choice 2 also clears
      // editorState.
      if (currentScreen == 1)
      {
        if (menuCursor == 1)
          menuCursor = 0;
        else if (menuCursor == 2)
        {
          menuCursor = 1;
          editorState = 0;
        }
      }
      levelIndex = 0;
      needsRedraw = true;
      break;
    case 6:
      menuCursor = 0;
      screenStep = 0;
      screenTimer = 0;
      if (currentScreen == 9)
        levelLoadState = 1;
      break;
    case 7:
      unloadFrame(1, 5);
      menuCursor = 0;
      screenStep = 0;
      menuCursor = 11;
      break;
    case 8:
      if (aiState[0] == 2)
      {
        setEntryEnabled(carEntity[0], true);
        aiState[0] = 0;
      }
      newRecord = false;
      break;
    case 9:
      gameMode = 0;
      if (currentScreen != 1)
      {
        loadBackgroundImage(5);
      }
      if (currentScreen == 6)
      {
        loadPack((byte) 3);
        loadPack((byte) 0);
        loadRawImage(0, 0);
      }
      loadFrame(1, 5);
      loadFrame(2, 5);
      needsRedraw = true;
      break;
    case 10:
      loadBackgroundImage(5);
      loadFrame(1, 5);
      loadPack((byte) 4);
      drawArgs[0] = 0;
      drawArgs[1] = 0;
      drawArgs[2] = 0;
      loadPack((byte) 3);
      screenStep = 0;
      menuCursor = 0;
      break;
    case 11:
    case 18:
      loadBackgroundImage(5);
      if (currentScreen == 1)
      {
        loadPack((byte) 3);
      }
      // Keeps the main-menu cursor so that returning from 11, 18 or 20 puts it back where it was.
      savedMenuCursor = menuCursor;
      menuCursor = 0;
      screenStep = 1;
      needsRedraw = true;
      break;
    case 12:
      menuCursor = 0;
      needsRedraw = true;
      break;
    case 13:
      menuCursor = 1;
      // Coming from screen 2 restarts the current level and does not reset the race.
      if (currentScreen == 2)
      {
        advanceLevelLoad(true);
        break;
      }
      // A fresh race starts, and the loader is set to its first stage, unless a gameMode 2 series
      // is already past its first level.
      if (((gameMode == 2) && (levelIndex <= 0)) || (gameMode != 2))
      {
        initArrays();
        levelLoadState = 51;
        advanceLevelLoad(false);
      }
      break;
    case 14:
    case 15:
      menuCursor = 0;
      break;
    case 17:
      isFinished = true;
      loadBackgroundImage(4);
      screenStep = 4;
      screenTimer = 0;
      break;
    case 21:
      needsRedraw = true;
      prevState = currentScreen;
      break;
    default:
      break;
    }
    // Assigned only after both switches, because each of them reads currentScreen as the screen
    // being left; the entry branches use it to tell which screen the player came from.
    currentScreen = newScreen;
  }

  private static final void loadLevelBackground(short index)
  {
    try
    {
      // Clears the old image before the new one is decoded, so both never sit in memory together.
      // On any failure the level is left with no image.
      setTileImage((Image) null);
      Image image;
      setTileImage(image = Image.createImage(circuitImagePaths[index]));
      setTileSource(0, 0, image.getWidth(), image.getHeight());
      return;
    }
    catch (Exception e)
    {
      return;
    }
  }

  // Loads the level in several steps, driven by levelLoadState.
  private static void advanceLevelLoad(boolean restart)
  {
    if (restart)
    {
      loadRaceLevel(levelIndex, restart);
    }
    if ((levelLoadState > 50) && (levelLoadState < 56))
    {
      levelLoadState = (byte) 56;
      return;
    }
    if ((levelLoadState >= 56) && (levelLoadState < 70))
    {
      loadPack((byte) 2);
      levelLoadState = (byte) 70;
      return;
    }
    if ((levelLoadState >= 70) && (levelLoadState < 80))
    {
      loadPack((byte) 1);
      levelLoadState = (byte) 80;
      return;
    }
    if ((levelLoadState >= 80) && (levelLoadState < 85))
    {
      loadRaceLevel(levelIndex, false);
      setCanvasSize(240, 260);
      setShift(0, 0);
      resetView();
      setGridVisible(false);
      levelLoadState = (byte) 85;
      return;
    }
    if ((levelLoadState >= 85) && (levelLoadState < 95))
    {
      if ((gameMode == 2) && (levelIndex > 0))
      {
        for (int i = 0; i < activeCarCount; i++)
        {
          loadRawImage(i, 0);
        }
      }
      else
      {
        // release the images of every car that is not in the race
        for (byte carId = 0; carId <= paletteCounts[0]; carId = (byte) (carId + 1))
        {
          boolean inRace = false;
          for (int j = 0; j < activeCarCount; j++)
          {
            if (challengeCarIDs[j] == carId)
            {
              inRace = true;
            }
          }
          if (!inRace)
          {
            unloadFrame(carId, 0);
          }
        }
      }
      levelLoadState = (byte) 95;
      return;
    }
    if ((levelLoadState >= 95) && (levelLoadState < 100))
    {
      // In gameMode 2, level 0 stores the chosen speed at levelData[382] and a resumed run
      // reads it back into difficulty in loadRaceLevel, so every race in the series keeps one speed.
      int k = difficulty;
      if (gameMode == 2)
      {
        if (levelIndex == 0)
        {
          levelData[382] = ((byte) k);
        }
      }
      if (k == 0)
      {
        CARS_SPEED[1] = 2864;
        CARS_SPEED[2] = 3888;
        CARS_SPEED[3] = 3680;
      }
      else if (k == 1)
      {
        CARS_SPEED[1] = 2864;
        CARS_SPEED[2] = 3680;
        CARS_SPEED[3] = 3264;
      }
      else
      {
        CARS_SPEED[1] = 3024;
        CARS_SPEED[2] = 3472;
        CARS_SPEED[3] = 3072;
      }
      // Loser counts are kept during a gameMode 2 series past its first level, and also on resume,
      // where loadRaceLevel restores them from levelData[383..388].
      if ((gameMode != 2) || ((gameMode == 2) && (levelIndex == 0))) {
        for (int m = 0; m < activeCarCount; m++)
        {
          carPoints[m] = 0;
        }
      }
      levelLoadState = (byte) 100;
      return;
    }
    if (levelLoadState >= 100) {
      levelLoadState = (byte) 0;
    }
    System.gc();
  }

  private static final void freeGameResources()
  {
    unloadPack(2);
    unloadPack(1);
    unloadPack(0);
    setTileImage((Image) null);
    releaseBuffer();
    levelIndex = (byte) 0;
    System.gc();
  }

  private static final Image loadBannerImage(int index)
  {
    try
    {
      return Image.createImage("/" + bannerImageNames[index] + ".png");
    }
    catch (IOException localIOException)
    {
    }
    return null;
  }

  private static final void loadRaceLevel(byte level, boolean restart) {
    // Read before clearLevel and before levelIndex is overwritten; -1 means resume from the level,
    // variant and difficulty saved at levelData[380], [381] and [382].
    boolean resumeSaved = false;
    if (levelIndex == -1) {
      resumeSaved = true;
    }
    clearEntryFlags();
    if (!restart) {
      if (level < 10) {
        if (resumeSaved) {
          levelIndex = levelData[380];
          lapCount = levelData[381];
          difficulty = levelData[382];
          chosenCarCount = 6;
        } else {
          levelIndex = level;
          levelData[381] = (byte) lapCount;
        }
        log("CARGANDO NIVEL: " + levelIndex);

        loadSection(levelIndex);
        loadLevelBackground(circuitBackgrounds[levelIndex]);

        log("NIVEL CARGADO!!");
      } else {
        // levels from 10 on are editor levels
        scratchBuffer = new byte[1024];
        loadSlot(findLevelRow((byte) (level - 10)));
        scratchBuffer = null;
      }
      spawnTileObjects();
      computeBounds(false);
      computeMinimapFlags();
    }
    goalCells = findStartCells();

    log("[loadLevel(" + level + ")] -> Numero de metas: " + goalCells.length);

    int sortType = 0;
    if (!restart)
    {
      if (!resumeSaved)
      {
        if ((gameMode == 2) && (levelIndex > 0)) {
          sortType = 1;
        }
        else
        {
          // Sort type 1 keeps a running series in order, 2 is used by gameMode 0 and 3 by the
          // rest.
          sortType = gameMode == 0 ? 2 : 3;
        }
      }
      else
      {
        for (int j = 0; j < 6; j++) {
          carPoints[j] = levelData[383 + j];
        }
        sortType = 1;
        activeCarCount = 6;
      }
    }
    else
    {
      if ((gameMode == 2) && (levelIndex > 0))
      {
        sortType = 1;
        activeCarCount = chosenCarCount;
      }
      else
      {
        sortType = gameMode == 0 ? 2 : 3;
      }
      log("loadLevel -> Reiniciando nivel, tipo de ordenacion: " + sortType);
    }
    buildDrawOrder((byte) sortType);

    log("[loadLevel(" + level + ")] -> Orden de los coches: " + carSlots[0] + "," + carSlots[1] + "," + carSlots[2] + "," + carSlots[3] + "," + carSlots[4] + "," + carSlots[5]);

    if (activeCarCount > 0) {
      activeCarCount = 0;
    }
    if (!restart)
    {
      if ((gameMode == 1) || ((gameMode == 2) && (levelIndex == 0))) {
        randomizeCarIds(chosenCarCount);
      } else if (resumeSaved) {
        for (int k = 0; k < 6; k++) {
          challengeCarIDs[k] = levelData[389 + k];
        }
      }
    }
    int m = tracePath(false);

    if (m < 0) {
      log("ERROR FATAL: La pista es erronea, no se han podido contar los tiles");
    }
    // The fuel levels scale with the track tile count. For example, 40 tiles gives min 40 (50 at
    // speed 1, which adds a quarter), med twice min and max three times min. A negative count is
    // only logged, and the values are still derived from it.
    fuel_min = m;
    if (difficulty == 1)
    {
      fuel_min += m >> 2;
    }
    fuel_med = (fuel_min << 1);
    fuelMax = (fuel_min * 3);
    log("[GASOLINA] -> Tiles: " + m + ", MIN: " + fuel_min + ", MED: " + fuel_med + ", MAX: " + fuelMax);

    placeCars(carSlots, goalCells);
    carInPit = -1;
    System.gc();
  }

  private static final void placeCars(byte[] order, int[] goals)
  {
    activeCarCount = 0;
    int goal = 0;
    for (int i = 0; i < chosenCarCount; i++)
    {
      // Cars pair up on the goals: cars 0 and 1 use goals[0], cars 2 and 3 use goals[1], and so
      // on. So goals needs at least (chosenCarCount + 1) / 2 entries, and at least two because goals[1]
      // is always passed.
      spawnCar(order[i], goals[goal], i, goals[1]);
      // two cars start at each goal
      if ((i & 1) > 0)
      {
        goal++;
      }
    }
    // Starts at 1, so car 0 keeps its fuel and only rivals get min, med or max.
    for (byte car = 1; car < chosenCarCount; car++)
    {
      int choice;
      if ((choice = randomRange(0, 9) % 3) == 0)
      {
        carFuel[car] = fuel_min;
      }
      else if (choice == 1)
      {
        carFuel[car] = fuel_med;
      }
      else if (choice == 2)
      {
        carFuel[car] = fuelMax;
      }
    }
  }

  // Gives every rival car a random id that no other car has.
  private static void randomizeCarIds(int count)
  {
    for (int i = 1; i < count; i++)
    {
      challengeCarIDs[i] = (byte) randomRange(0, availableCars.length - 1);
    }
    for (int i = 1; i < count; i++)
    {
      challengeCarIDs[i] = (byte) randomRange(0, availableCars.length - 1);
      boolean repeated = true;
      while (repeated)
      {
        repeated = false;
        for (int j = 0; j < count; j++)
        {
          if (i != j && challengeCarIDs[i] == challengeCarIDs[j])
          {
            challengeCarIDs[i] = (byte) randomRange(0, availableCars.length - 1);
            repeated = true;
            break;
          }
        }
      }
    }
    if (gameMode == 2)
    {
      for (int i = 0; i < 6; i++)
      {
        // Stored at levelData[389..394] so a resumed series can restore the same rivals.
        levelData[389 + i] = challengeCarIDs[i];
      }
    }
  }

  private static void spawnTileObjects()
  {
    int count = mapWidth * gridHeight * layerCount;
    for (int i = 0; i < count; i++)
    {
      int tile;
      int object;
      // Adding 128 turns the signed tile byte, -128..127, into 0..255.
      if ((object = tileToObject(tile = tileMap[i] + 128)) != 253)
      {
        setTileFromIndex(i);
        setCellOverlay(object, 0, cellX, cellY, cellZ);
      }
    }
  }

  // Maps a tile to the object placed on it, 253 for none.
  private static final int tileToObject(int tile)
  {
    switch (tile)
    {
    case 0:
    case 13:
      return 68;
    case 14:
      return 69;
    case 18:
      return 70;
    case 19:
    case 32:
      return 76;
    case 23:
      return 63;
    case 24:
      return 64;
    case 27:
      return 65;
    case 28:
      return 66;
    case 31:
      return 67;
    case 33:
      return 77;
    case 37:
      return 13;
    case 50:
      return 32;
    case 54:
      return 71;
    case 55:
      return 73;
    case 58:
      return 72;
    case 59:
      return 74;
    case 62:
      return 75;
    default:
      return 253;
    }
  }

  private static void resetSlotName(int offset)
  {
    for (int i = 0; i < 10; i++)
    {
      // The first five name bytes come from defaultData[656..660]; the other five are -1.
      levelData[offset + 9 + i] = i <= 4 ? bytetxt[656 + i] : (byte) -1;
    }
  }

  private static final void initSaveData()
  {
    if (levelData.length > 1)
    {
      return;
    }
    levelData = new byte[435];
    for (int i = 0; i < 20; i++)
    {
      int offset = i * 19;
      levelData[offset] = 0;
      writeInt(-1, levelData, offset + 1);
      writeInt(Integer.MAX_VALUE, levelData, offset + 5);
      resetSlotName(offset);
    }
    levelData[380] = 0;
    levelData[381] = 0;
    for (int i = 395; i < 435; i += 4)
    {
      writeInt(Integer.MAX_VALUE, levelData, i);
    }
    writeSaveData();
    byte[] empty = {-1};
    // Runs after loadSaved, so the int at +1 of every slot is rewritten even when data was loaded.
    for (int i = 0; i < 20; i++)
    {
      writeInt(saveRecord(-1, empty, empty.length), levelData, i * 19 + 1);
    }
    System.gc();
  }

  private static final void drawPanel(int x, int y, int width, int height)
  {
    frameGraphics.setColor(13096411);
    frameGraphics.fillRoundRect(x, y, width, height, 20, 20);
    frameGraphics.setColor(0, 0, 0);
    frameGraphics.drawRoundRect(x, y, width, height, 20, 20);
  }

  private static final void drawScreenBackground(byte screen)
  {
    // Subtraction binds before the shift, so the image is centred. A 200-pixel image gives x = 20.
    // Anchor 20 is TOP|LEFT.
    int x = 240 - backgroundImage.getWidth() >> 1;
    frameGraphics.drawImage(backgroundImage, x, 0, 20);
    // Only screens up to 11, other than 2, have a title.
    if (screen <= 11 && screen != 2)
    {
      setFont((byte) 5, (byte) 0);
      drawActiveText(4, titleY, infoTextIds[screen]);
    }
    drawSoftKeys(screen);
  }

  private static final void drawSoftKeys(byte screen)
  {
    // -1 hides that soft key. The right label is drawn 5 pixels from the right edge.
    int left = screen == 12 ? 0 : 7;
    int right = 29;
    switch (screen)
    {
    case 2:
    case 9:
    case 10:
    case 11:
      right = -1;
      break;
    case 3:
    case 8:
      left = -1;
      break;
    case 7:
      right = 14;
      break;
    case 12:
      right = 4;
      break;
    default:
      break;
    }
    setFont((byte) 5, (byte) 0);
    if (left != -1)
    {
      drawActiveText(5, 242, left);
    }
    if (right != -1)
    {
      drawActiveText(240 - measureFrom(right) - 5, 242, right);
    }
  }

  private static final void handleSlotMenuInput() {
    // The upper limit for levelIndex: with cursor 0 it is the last editor level, counted from 10,
    // otherwise the last of the 20 save slots.
    byte maxLevelIndex = (byte) (menuCursor == 0 ? 10 + countLevels() - 1 : 19);
    if (isPressedThisFrame(1)) {
      // Cursors 3 and 4 form a two-item choice that wraps within itself, while lower cursors
      // change levelIndex instead.
      if (menuCursor >= 3) {
        menuCursor -= 1;
        if (menuCursor < 3) {
          menuCursor = 4;
        }
      } else if (levelIndex > 0) {
        levelIndex = (byte)(levelIndex - 1);
      }
      needsRedraw = true;
      return;
    }
    if (isPressedThisFrame(2))
    {
      if (menuCursor >= 3) {
        menuCursor += 1;
        if (menuCursor > 4) {
          menuCursor = 3;
        }
      } else if (levelIndex < maxLevelIndex) {
        levelIndex = (byte)(levelIndex + 1);
      }
      needsRedraw = true;
      return;
    }
    if (isPressedThisFrame(131088))
    {
      switch (menuCursor)
      {
      case 0:
        changeState((byte) 14);
        break;
      case 1:
        changeState((byte) 3);
        break;
      case 2:
        loadSlot(levelIndex);
        setEditorState((byte) 0, (byte) -1);
        break;
      case 3:
        if (currentScreen == 5) {
          changeState((byte) 16);
        }
        else if (currentScreen == 3) {
          setEditorState((byte) 0, (byte) -1);
        }
        break;
      case 4:
        deleteSlot(levelIndex);
        if (currentScreen == 5)
        {
          // Back on screen 5 the cursor returns to 0 when the menu came from screen 16 (editorState
          // 4), otherwise to 1.
          menuCursor = editorState == 4 ? 0 : 1;
        }
        else
        {
          menuCursor = 2;
        }
        break;
      default:
        break;
      }
      return;
    }
    if (isPressedThisFrame(262144))
    {
      switch (menuCursor)
      {
      case 0:
        if (gameMode == 1)
          changeState((byte) 15);
        else
          changeState((byte) 6);
        break;
      case 1:
      case 2:
        // A nonzero first byte in the slot sends the cursor to choice 3 instead of leaving at
        // once.
        if (levelData[levelIndex * 19] != 0) {
          menuCursor = 3;
        } else if (currentScreen == 5) {
          changeState((byte) 16);
        } else if (currentScreen == 3) {
          setEditorState((byte) 0, (byte) -1);
        }
        needsRedraw = true;
        break;
      case 3:
      case 4:
        changeState((byte) 16);
        break;
      default:
        break;
      }
    }
  }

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
            tableW = maxMeasure(slotPopupTextIds) + 12;
            // The height is 18 pixels per item plus 6 of padding: 3 items give 4 * 12 + 2 * 6 = 60
            // = 3 * 18 + 6. The box is anchored to the right edge and to y 242.
            tableH = (slotPopupTextIds.length + 1) * 12 + (slotPopupTextIds.length - 1) * 6;
            tableX = 240 - tableW;
            tableY = 242 - tableH;

            frameGraphics.setColor(0x131C27);
            frameGraphics.fillRect(tableX, tableY, tableW, tableH);

            // tableY takes the top padding, and tableH is reused as the row index once the box has
            // been filled.
            for (tableY += 6, tableH = 0; tableH < slotPopupTextIds.length; ++tableH) {
                setFont((byte) 5, tableH == menuCursor - 3 ? (byte) 1 : (byte) 0);
                // Subtraction binds tighter than >>, so this centres each label inside the box.
                drawActiveText(tableX + (tableW - measureFrom(slotPopupTextIds[tableH]) >> 1), tableY + tableH * 18, slotPopupTextIds[tableH]);
            }

            return;
        }

        // The title is 0 for cursor 0, otherwise 6, or 7 when the selected record's first byte is
        // non-zero.
        int numChecks = menuCursor == 0 ? 0 : 6;
        if (numChecks == 6 && levelData[levelIndex * 19] != 0) {
            numChecks = 7;
        }

        drawScreenBackground((byte) numChecks);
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
            drawSprite(220, firstRowY + getFrameHeight(drawArgs[0], drawArgs[1]), drawArgs);
            drawArgs[2] = 0;
        }

        int endIdx = startIdx + tableH - 1;
        // The range is clamped to the last index; if rows remain below, a second marker goes on
        // the bottom row.
        if (endIdx >= tableW) {
            endIdx = tableW;
        } else {
            drawSprite(220, firstRowY + (tableH - 1) * 18, drawArgs);
        }

        setFont((byte) 5, (byte) 0);
        numChecks = 0;
        byte[] buf = new byte[10];

        tableX = firstRowY;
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
        // Menus 4 and 5 have no array and count activeCarCount entries; menu 6 counts lapCount
        // entries rather than the array length.
        int count = items != null ? items.length : (int) activeCarCount;
        if (menuId == 6) {
            count = lapCount;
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
                    challengeCarIDs[0] = availableCars[menuCursor];
                } else if (menuId == 1) {
                    chosenCarCount = (byte) carCountOptions[menuCursor];
                } else if (menuId == 3) {
                    // Only the first lapCount times are cleared, so lapOptions values must not
                    // exceed lapTimes.length.
                    lapCount = lapOptions[menuCursor];

                    for (int i = 0; i < lapCount; ++i) {
                        lapTimes[i] = 0;
                    }
                }

                if (menuId == 0) {
                    if (gameMode == 1) {
                        nextState = 15;
                    } else if (gameMode != 2) {
                        menuCursor = 0;
                        nextState = 5;
                    } else {
                        nextState = 14;
                    }
                } else if (menuId == 1) {
                    if (gameMode == 1) {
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
                    if (gameMode == 2) {
                        if (gameMode == 1) {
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

        // screenTimer counts 0, 1, 2, and screenStep advances on the third frame, so the 16 animation
        // positions cycle every 48 frames.
        if (menuId == 0) {
            if (screenTimer > 1) {
                screenTimer = 0;
                screenStep++;
                if (screenStep > 15) {
                    screenStep = 0;
                }
            } else {
                screenTimer++;
            }
        }

    }

    private static final int[] getMenuArray(int menuId) {
        int[] items = null;
        switch (menuId) {
            case 0:
                items = carTextIds;
                break;
            case 1:
                items = carCountOptions;
                break;
            case 3:
                items = lapOptions;
                break;
            case 4:
                items = null;
                break;
            case 5:
                items = null;
                break;
            case 6:
                items = lapTimes;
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
        int lastIdx = (items == null ? (int) activeCarCount : items.length) - 1;
        if (menuId == 6) {
            lastIdx = lapCount - 1;
        }

        drawScreenBackground((byte) titleId);
        setPackFrame((byte) 3, (byte) 0);
        drawArgs[0] = 25;
        drawArgs[1] = 0;
        drawArgs[2] = 0;
        int startIdx = menuCursor - pageSize + 1;
        if (startIdx <= 0) {
            startIdx = 0;
        } else {
            drawArgs[2] = 16384;
            drawSprite(220, firstRowY + getFrameHeight(drawArgs[0], drawArgs[1]), drawArgs);
            drawArgs[2] = 0;
        }

        int endIdx = startIdx + pageSize - 1;
        if (endIdx >= lastIdx) {
            endIdx = lastIdx;
        } else {
            drawSprite(220, firstRowY + (pageSize - 1) * 18, drawArgs);
        }

        if (menuId < 4) {
            setPackFrame((byte) 3, (byte) 0);
            // Menus 0 and 1 use frame 27 as their row icon; menu 3 uses frame 1.
            drawArgs[0] = menuId <= 1 ? 27 : 1;
            drawArgs[1] = 0;
            drawArgs[2] = 0;
        }

        int textX = 38;
        int rowY = firstRowY;
        int selectedY = 0;
        // Result lists (menus 4 and above) start with no highlighted row.
        int selected = menuId < 4 ? menuCursor : -1;
        int bestTime = Integer.MAX_VALUE;
        // Highlight the fastest of the times shown
        if (gameMode == 0 && currentScreen == 10) {
            for (int i = 0; i < lapCount; ++i) {
                if (lapTimes[i] < bestTime) {
                    bestTime = lapTimes[i];
                    selected = i;
                }
            }
        }

        for (int i = startIdx; i <= endIdx; ++i) {
            if (menuId < 4) {
                drawSprite(20, rowY - 4, drawArgs);
            }

            // For menus 4 and 5, when gameMode is not 0, the row whose slot is 0 is highlighted.
            if (gameMode != 0 && menuId >= 4 && menuId < 6 && carSlots[i] == 0) {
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
                    drawActiveText(textX, rowY, carNameIds[challengeCarIDs[carSlots[i]]]);
                    if (menuId == 5) {
                        // Menu 5 places the value at a fixed column: the width of text 886 plus 10
                        // pixels past the name's start.
                        textX += 10 + measureFrom(886);
                        drawText(textX, rowY, String.valueOf(carPoints[carSlots[i]]), 20);
                    }
                    break;
                case 6:
                    drawTimer(items[i], textX, rowY);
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
            if (screenStep >= 9 && screenStep <= 15) {
                drawArgs[1] = 16 - screenStep;
                drawArgs[2] = 8192;
            } else {
                drawArgs[1] = screenStep;
            }

            setPackFrame((byte) 0, availableCars[menuCursor]);
            drawArgs[0] = 0;
            // The preview is right-aligned to x 240 using frame 4's width and centred vertically
            // in the list area below bottomY.
            drawSprite(240 - getFrameWidth(0, 4), bottomY + (260 - bottomY - 18 >> 1), drawArgs);
        }

    }

    private static final void updateIntro() {
        if (screenStep == 3) {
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
            // screenTimer counts frames on each splash, and the next stage starts after 45 frames.
            // Stage 2 is skipped, so the sequence is 0, 1, 3.
            ++screenTimer;
            if (screenTimer > 45 || anyPressedThisFrame() && screenStep > 1) {
                screenStep++;
                if (screenStep == 2) {
                    ++screenStep;
                }

                isFinished = true;
                if (screenStep < 3) {
                    loadBackgroundImage(screenStep);
                    screenTimer = 0;
                } else if (currentScreen == 17) {
                    running = false;
                } else {
                    log("gameState: " + currentScreen);
                    log("introState: " + screenStep);
                    loadBackgroundImage(3);
                }
            }

        }
    }

    private static void loadBackgroundImage(int screen) {
        backgroundImage = null;
        backgroundImage = loadBannerImage(screen);
    }

    private static final void drawIntroFrame() {
        if (!isFinished) {
            return;
        } else {
            isFinished = false;
            if (currentScreen == 0) {
                frameGraphics.setColor(0x3F6497);
            } else {
                frameGraphics.setColor(16777215);
            }

            frameGraphics.fillRect(0, 0, 240, 260);
            // Anchor 17 is HCENTER | TOP, so images taller than the 260-pixel screen show their
            // top. Shorter images use 3 (HCENTER | VCENTER) and are centred at (120, 130).
            if (backgroundImage.getHeight() > 260) {
                frameGraphics.drawImage(backgroundImage, 120, 0, 17);
            } else {
                frameGraphics.drawImage(backgroundImage, 120, 130, 3);
            }

            if (screenStep == 3) {
                frameGraphics.setColor(0, 0, 0);
                frameGraphics.fillRect(0, 226, 240, 34);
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

    private static final void advanceMenuLoad() {
        // Values above 50 mark the second pass of the same loading steps
        int step = levelLoadState;
        boolean firstPass = true;
        if (levelLoadState > 50) {
            step -= 50;
            firstPass = false;
        }

        // Each call performs one loading step and jumps fadeProgress to the next threshold, so the
        // value also serves as the loading-bar width. The first pass runs 1, 5, 15, 25, 40, 50,
        // then 0; the second pass runs 51, 55, 65, 75, 90, 100, then 0. A value of exactly 50
        // belongs to the first pass because only values above 50 are shifted, and 0 does nothing.
        if (step > 0 && step < 5) {
            levelLoadState = (byte) (5 + (firstPass ? 0 : 50));
        } else if (step >= 5 && step < 15) {
            loadPack((byte) 3);
            levelLoadState = (byte) (15 + (firstPass ? 0 : 50));
        } else if (step >= 15 && step < 25) {
            loadPack((byte) 0);

            for (int i = 0; i < paletteCounts[0]; ++i) {
                loadRawImage(i, 0);
            }

            levelLoadState = (byte) (25 + (firstPass ? 0 : 50));
        } else if (step >= 25 && step < 40) {
            loadFrame(1, 5);
            levelLoadState = (byte) (40 + (firstPass ? 0 : 50));
        } else if (step >= 40 && step < 50) {
            levelLoadState = (byte) (50 + (firstPass ? 0 : 50));
        } else if (step >= 50) {
            levelLoadState = 0;
            loadBackgroundImage(5);
            System.gc();
        }

    }

    private static final void drawLoadingBar() {
        // The background is repainted only on the first loading frame of screens 6 and 7; later
        // frames draw just the panel over it.
        if (currentScreen == 6 && levelLoadState == 1 || currentScreen == 7 && levelLoadState == 60 && levelIndex == -1) {
            frameGraphics.setColor(0x131C27);
            frameGraphics.fillRect(0, 0, 240, 260);
            frameGraphics.drawImage(backgroundImage, 240 - backgroundImage.getWidth() >> 1, 0, 20);
        }

        int boxWidth;
        if ((boxWidth = measureFrom(253)) < 50) {
            boxWidth = 50;
        }

        boxWidth += 24;
        int boxX = 240 - boxWidth >> 1;
        // Second-pass values are shifted back by 50, so the fill is always 0 to 50 pixels,
        // matching the 50-pixel inner bar at x 95.
        int progress = levelLoadState >= 51 ? levelLoadState - 50 : (int) levelLoadState;
        drawPanel(boxX, 100, boxWidth, 60);
        boxX += 12;
        setFont((byte) 5, (byte) 0);
        drawActiveText(boxX, 112, 253);
        frameGraphics.setColor(16777215);
        frameGraphics.drawRect(93, 134, 53, 15);
        frameGraphics.drawRect(94, 135, 51, 13);
        frameGraphics.setColor(0x2D484A);
        frameGraphics.fillRect(95, 136, 50, 12);
        frameGraphics.setColor(0x66A1A5);
        frameGraphics.fillRect(95, 136, progress, 12);
    }

    private static final void updateTitleMenu() {
        updateStars();
        // heldFrames swings between -3 and 3 because the step flips once the magnitude passes 2: 0,
        // 1, 2, 3, 2, 1, 0, -1, -2, -3, -2. Its starting values come from updateWipe.
        heldFrames += shakeStep;
        if (Math.abs(heldFrames) > 2) {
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
            if (isPressedThisFrame(comboKeys[keyComboIndex])) {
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

    private static void drawMainMenu() {
        if (!needsRedraw) {
            return;
        }
        int[] frameArgs = new int[]{30, 0, 0};
        frameGraphics.setColor(0x131C27);
        frameGraphics.fillRect(0, 0, 240, 260);
        frameGraphics.drawImage(backgroundImage, 240 - backgroundImage.getWidth() >> 1, 0, 20);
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
        if ((first = menuCursor - 6 + 1) > 0 && (first != 1 || mainMenuTextIds[0] != -1)) {
            drawArgs[2] = 16384;
            drawSprite(112, rowY - 6, drawArgs);
            drawArgs[2] = 0;
        } else {
            first = mainMenuTextIds[0] != -1 ? 0 : 1;
        }

        int last;
        if ((last = first + 6 - 1) >= mainMenuTextIds.length - 1) {
            last = (byte) (mainMenuTextIds.length - 1);
        } else {
            drawSprite(112, rowY + 102 + 12, drawArgs);
        }

        // The clip keeps the stars and rows below listTop, so the header image stays intact.
        frameGraphics.setClip(0, listTop, 240, 260 - listTop);
        drawStars();
        setPackFrame((byte) 3, (byte) 0);

        for (int i = first; i <= last; ++i) {
            if (mainMenuTextIds[i] != -1) {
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
            frameGraphics.setColor(16711680);
            frameGraphics.fillRect(180, 195, 60, 65);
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
                    heldFrames = 0;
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
        int width = measureFrom(mainMenuTextIds[index]);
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

        drawActiveText(space >> 1, y, mainMenuTextIds[index]);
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
            starX += arrowDx[starDir] * 4;
            starY += arrowDy[starDir] * 4;
            if (starX < 0 || starX > 240 || starY < 0 || starY > 260) {
                starState = 0;
                starTimer = 60;
            }
        }

    }

    private static void drawStars() {
        if (starState == 1) {
            int[] args = new int[]{0, arrowFrames[starDir], arrowFlips[starDir]};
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

    private static void handlePauseMenuInput() {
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
        activeCarCount = 0;

        carHeadings = new byte[6];
        carRouteRecord = new byte[6];
        carLane = new byte[6];
        carSegment = new byte[6];
        carProgress = new byte[6];
        carSegmentLength = new byte[6];
        carX = new int[6];
        carY = new int[6];
        carZ = new int[6];
        carTile = new int[6];
        carEntity = new int[6];
        laneChangeRequested = new boolean[6];
        pitRequested = new boolean[6];
        carFuel = new int[6];
        carSpeed = new int[6];
        carSpeedLevel = new byte[6];
        aiState = new byte[6];
        carStateTimer = new byte[6];
        carSlideDirection = new byte[6];
        carTilesDriven = new int[6];
        carLapsDone = new byte[6];
        carPrevX = new int[6];
        carPrevY = new int[6];
        elapsed = new int[6];
        stepCount = new int[6];
        carSlots = new byte[6];
        lapTimes = new int[12];
        for (int i = 0; i < lapTimes.length; i++) {
            // MAX_VALUE makes any first lap time lower.
            lapTimes[i] = Integer.MAX_VALUE;
        }

        for (int i = 0; i < 6; i++) {
            // -1 marks a car with no target yet.
            carRouteRecord[i] = -1;
        }
    }

    private static final void spawnCar(byte car, int x, int flags, int heading) {
        setTileFromIndex(x);
        setPixelFromTile(cellX, cellY, cellZ);

        carX[car] = cellX;
        carY[car] = cellY;
        carZ[car] = cellZ + 1;

        // Adding 128 turns the signed byte into an index from 0 to 255.
        carTile[car] = tileMap[x] + 128;
        carHeadings[car] = codeToDirection(tileMap[heading] + 128);
        
        carLane[car] = (byte)(flags & 1);
        carSegment[car] = 0;

        carRouteRecord[car] = routeRecordOf(carTile[car]);
        loadRouteEntry(car);

        carSegmentLength[car] = routeExtent(car);
        // Cars start halfway along their first segment.
        carProgress[car] = (byte)(carSegmentLength[car] / 2);
        carEntity[car] = addSprite(
            78,
            carX[car],
            carY[car],
            carZ[car]
        );
        setEntryPalette(carEntity[car], challengeCarIDs[car]);
        setEntryEnabled(carEntity[car], true);
        if (car == 0) {
            // The view follows car 0.
            setScreenFromSprite(carEntity[car]);
        }

        updateSprite(car);
        setCarFrame(computeSpriteFrame(car), car);
        aiState[car] = 0;
        carTilesDriven[car] = 0;
        carLapsDone[car] = (byte)(flags <= 1 ? 0 : -1);
        elapsed[car] = 0;
        stepCount[car] = 0;
        carSpeed[car] = 0;
        carSpeedLevel[car] = car == 0 ? 0 : (byte)randomRange(1, 3);
        laneChangeRequested[car] = false;
        pitRequested[car] = false;

        activeCarCount++;
    }

    /**
     * Car AI states: 0 drives, 1 slides sideways after a hit, 3 waits, 2 drives again while
     * recovering, and 5 is set when a non-player car's fuel reaches fuelMax. The order runs 0, 1, 3,
     * 2 and back to 0, each step driven by carStateTimer.
     */
    private static void updateCars(boolean tick) {
        for (int i = 0; i < activeCarCount; i++)
        {
            if (tick) {
                elapsed[i]++;
                stepCount[i]++;
            }
            carPrevX[i] = carX[i];
            carPrevY[i] = carY[i];

            if (aiState[i] == 1)
            {
                updateSlide(i);
            } else {
                if (aiState[i] != 3)
                steerCar((byte)i, true);
            }
        }
        if (tick) {
            // colliding cars start sliding to the side
            for (int i = 0; i < activeCarCount; i++) {
                if (aiState[i] == 0) {
                    byte carHeadingA = carHeadings[i];
                    // Flipping the low bit of the heading gives the side to slide towards, so 0
                    // and 1 pair up, as do 2 and 3; heading 5 gives 4.
                    int sideA = ((carHeadingA & 1) == 0 ? carHeadingA + 1 : carHeadingA - 1);
                    
                    for (int j = i + 1; j < activeCarCount; j++) {            
                        if (aiState[j] == 0 || (aiState[j] == 2 && i == 0)) {
                            if (collides(i, j)) {
                                byte carHeadingB = carHeadings[j];

                                int sideB = ((carHeadingB & 1) == 0 ? carHeadingB + 1 : carHeadingB - 1);

                                if (aiState[i] == 0 && (!playerGodMode || i != 0)) {
                                    // A slide lasts as long as the speed: updateSlide removes 256
                                    // per step, so 2048 gives steps of 7, 6 and so on down to 1,
                                    // then reaches 0 on the eighth call.
                                    if (carSpeed[i] < 2048) {
                                        carSpeed[i] = 2048;
                                    }
                                    carSlideDirection[i] = (byte)sideA;
                                    carStateTimer[i] = computeSpriteFrame((byte)i);
                                    // carStateTimer is reused as a 0 to 15 sprite frame while sliding,
                                    // so an out-of-range frame restarts at 0.
                                    if (carStateTimer[i] > 15) carStateTimer[i] = 0;
                                    aiState[i] = 1;
                                }

                                if (aiState[j] == 0 && (!playerGodMode || j != 0)) {
                                    if (carSpeed[j] < 2048) {
                                        carSpeed[j] = 2048;
                                    }
                                    carSlideDirection[j] = (byte)sideB;
                                    carStateTimer[j] = computeSpriteFrame((byte)j);
                                    if (carStateTimer[j] > 15) carStateTimer[j] = 0;
                                    aiState[j] = 1;
                                }
                                // Cars on the same cell are pushed to opposite ends of their
                                // segments; otherwise both move to the middle.
                                if (carX[i] == carX[j] && carY[i] == carY[j]) {
                                    carSegment[i] = 0;
                                    carSegment[j] = carSegmentLength[j];
                                } else{
                                    carSegment[i] = (byte)(carSegmentLength[i] >> 1);
                                    carSegment[j] = (byte)(carSegmentLength[j] >> 1);
                                }
                            }
                        }
                    }
                }
            }
        }
        for (int i = 0; i < activeCarCount; i++) {
            if (aiState[i] == 3) {
                carStateTimer[i]--;

                if (carStateTimer[i] < 0)
                {
                    updateSprite((byte) i);
                    setCarFrame(computeSpriteFrame((byte) i), (byte) i);
                    carStateTimer[i] = 0;
                    aiState[i] = 2;
                    // The player recovers for a fixed 30 steps; other cars get a random count from
                    // randomRange(15, 30).
                    carStateTimer[i] = (byte) (i == 0 ? 30 : randomRange(15, 30));
                }
            }
        }
        for (int i = 0; i < activeCarCount; i++) {
            if (aiState[i] == 2)
            {
                carStateTimer[i]--;

                if (carStateTimer[i] < 0)
                {
                    aiState[i] = 0;
                }
                if (i == 0) {
                    // the player's car blinks until the timer runs out
                    int entry;
                    // Toggling each step makes the player's sprite blink; it is forced visible
                    // once the timer runs out so it never stays hidden.
                    boolean enable = !isEntryEnabled(entry = carEntity[0]);
                    if (carStateTimer[i] < 0) {
                        enable = true;
                    }
                    setEntryEnabled(entry, enable);
                }
            }
        }
        // Lap counting, pitRequested and the boost below run only on ticks.
        if (!tick) {
            return;
        }
        for (int i = 0; i < activeCarCount; i++) {
            if (carPrevX[i] != carX[i] || carPrevY[i] != carY[i]) {
                carTilesDriven[i]++;

                // A lap counts when a moved car stands on goalCells[0] at layer 0, or when
                // isOnSecondPitBoxCell holds. The player's score is recorded before its count goes up,
                // and carLapsDone never passes lapCount.
                if (tileIndex(carX[i], carY[i], 0) == goalCells[0] || isOnSecondPitBoxCell(i)) {
                    if (i == 0) {
                        recordScore();
                    }
                    if (carLapsDone[i] < lapCount) {
                        carLapsDone[i]++;
                    }
                }
            }
        }
        for (int i = 0; i < activeCarCount; i++) {
            if (pitRequested[i]) {
                byte edge;
                if ((edge = checkPitEntry(i)) == 1) {
                    pitRequested[i] = false;
                    return;
                }
                if (edge == 0) {
                    // carInPit holds a car index, not a tile; -1 means no car has been picked.
                    carInPit = i;
                } else {
                    if (carInPit == -1) {
                        continue;
                    }
                }
            }
            // The fuel level grows only for the car held in carInPit, on category 28 and with the
            // speed at 0. The method returns after the first such car.
            if (carInPit == i && codeToCategory(carTile[i]) == 28 && carSpeed[i] == 0) {
                carFuel[i] += refuelStep;
                if (carFuel[i] >= fuelMax) {
                    carFuel[i] = fuelMax;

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
        // Cars spawned with flags above 1 have carLapsDone -1 and never record a score.
        if (carLapsDone[0] < 0) {
            return;
        }
        if (gameMode == 0) {
            // lapTimes is indexed by laps done, which stays within lapCount.
            lapTimes[carLapsDone[0]] = elapsed[0];
        }
        int offset;
        // Levels below 10 keep their best time in a 4-byte slot from 395, so level 3 reads at 407.
        // Other levels use 19-byte rows from offset 5, so row 2 reads at 43.
        if (levelIndex < 10) {
            offset = 395 + (levelIndex << 2);
        } else {
            offset = findLevelRow((byte)(levelIndex - 10)) * 19 + 5;
        }
        int stored = readInt(levelData, offset);

        // A lower elapsed count is better; a new best is written back into levelData at once.
        if (elapsed[0] < stored) {
            recordLapTime = elapsed[0];

            writeInt(recordLapTime, levelData, offset);

            newRecord = true;
            screenStep = 0;
        }
        
        // Time keeps running across the final lap, so elapsed is reset only while laps remain.
        if (carLapsDone[0] < lapCount - 1) {
            elapsed[0] = 0;
        }
    }

    private static void drawDebugMarkers(Graphics graphics)
    {
        graphics.setColor(255, 0, 0);
        for (int i = 0; i < activeCarCount; i++) {
            updateSpriteScreen(carEntity[i]);
            // These markers use the same contact points that collides tests.
            int k = entryFrames[carEntity[i]] << 2;
            int x1 = carContactPoints[k++];
            byte y1 = carContactPoints[k++];
            int x2 = carContactPoints[k++];
            byte y2 = carContactPoints[k];
            if (isEntryFlipped(carEntity[i])) {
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
        // scaleBySpeed(speed) must reach 256 for the car to move at all; below that the steering and
        // the sprite stay as they are.
        if ((push = scaleBySpeed(carSpeed[car]) >> 8) <= 0) {
            return;
        }
        int frame = entryFrames[carEntity[car]];
        boolean flipped = isEntryFlipped(carEntity[car]);
        carProgress[car] += push;
        int overflow, advanceResult;
        // Progress past the end of the segment moves on inside the route. tryAdvance returns -1
        // when the route runs out, and then the car enters the next tile with the leftover
        // progress.
        if ((overflow = getOverflow(car)) > 0 && (advanceResult = tryAdvance(car, overflow)) < 0) {
            boolean special = isSpecialTile(carTile[car]);
            byte headingC = carHeadings[car];
            carSlideDirection[car] = (byte)((headingC & 1) == 0 ? headingC + 1 : headingC - 1);
            moveCar(car, overflow);
            // Leaving a special tile for a plain one at or above the speed limit starts a slide
            // unless the slideOffDisabled flag is set.
            if (tick && special && isPlainTile(carTile[car]) && carSpeed[car] >= getLimit(spriteKinds[carTile[car]]) && !slideOffDisabled) {
                carStateTimer[car] = computeSpriteFrame(car);
                if (carStateTimer[car] > 15) carStateTimer[car] = 0;
                setEntryEnabled(carEntity[car], true);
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
            setCarFrame(frameNo, car);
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
        setCarFrame((byte)(frame & 0xf), car);
    }

    private static void updateSlide(int car)
    {
        carSpeed[car] -= 256;

        if (carSpeed[car] <= 0)
        {
            carSpeed[car] = 0;
            carStateTimer[car] = (byte)randomRange(7, 22);
            aiState[car] = 3;
        } else {
            // The slide distance in pixels is the speed divided by 256.
            int step = carSpeed[car] >> 8;
            int entry;
            moveSpriteByDirection(
                entry = carEntity[car],
                carSlideDirection[car],
                step
            );

            // Sliding spins the sprite one frame per step, wrapping within 16.
            carStateTimer[car] = (byte)(carStateTimer[car] + 1 & 0xf);
            setCarFrame(carStateTimer[car], (byte)car);
        }
        
    }

    private static boolean isSpecialTile(int tile) {
        for (int i = 0; i < specialTiles.length; i++) {
            if (spriteKinds[tile] == specialTiles[i]) {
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
        // Categories 13 and 14 use CARS_SPEED[3]; all others use CARS_SPEED[2].
        if (tile == 13 || tile == 14)
        {
            return CARS_SPEED[3];
        }
        return CARS_SPEED[2];
    }

    private static boolean collides(int a, int b) {
        // Cars on different layers never collide.
        if (entryPosZ[carEntity[a]] != entryPosZ[carEntity[b]]) {
            return false;
        } else {
            updateSpriteScreen(carEntity[a]);
            int tX1 = screenX;
            int tY1 = screenY;

            // carContactPoints holds four bytes per frame, x1, y1, x2 and y2, so frame 3 starts
            // at 12. Mirrored sprites negate the x values.
            int k = entryFrames[carEntity[a]] << 2;
            int ax1 = carContactPoints[k++];
            byte ay1 = carContactPoints[k++];
            int ax2 = carContactPoints[k++];
            byte ay2 = carContactPoints[k];
            if (isEntryFlipped(carEntity[a])) {
                ax1 = -ax1;
                ax2 = -ax2;
            }
            updateSpriteScreen(carEntity[b]);
            int tX2 = screenX;
            int tY2 = screenY;

            int m = entryFrames[carEntity[b]] << 2;
            int bx1 = carContactPoints[m++];
            byte by1 = carContactPoints[m++];
            int bx2 = carContactPoints[m++];
            byte by2 = carContactPoints[m];
            if (isEntryFlipped(carEntity[b])) {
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
        int base = baseOffset[car] + carSegment[car] * 2;
        int segmentStartX = pathData[base];
        int segmentStartY = pathData[base + 1];
        int segmentEndX = pathData[base + 2];
        int segmentEndY = pathData[base + 3];

        // Flag 0x40 mirrors the route across x within 88, and 0x80 mirrors it across y within 44.
        if ((spriteFlags[carTile[car]] & 0x40) > 0) {
            segmentStartX = 88 - segmentStartX;
            segmentEndX = 88 - segmentEndX;
        }

        if ((spriteFlags[carTile[car]] & 0x80) > 0) {
            segmentStartY = 44 - segmentStartY;
            segmentEndY = 44 - segmentEndY;
        }
        
        int[] out = {-1,-1};

        // The direction of travel decides which end of the segment progress counts from.
        if (isRouteForward(car))
        {
            plotLine(out, segmentStartX, segmentStartY, segmentEndX, segmentEndY, carProgress[car] + 1);
        } else {
            plotLine(out, segmentEndX, segmentEndY, segmentStartX, segmentStartY, carProgress[car] + 1);
        }

        int px = -45 + out[0];
        int py = -22 + out[1];

        byte category;

        // Categories 15 and 16 draw 22 pixels lower, and 17 draws 44 pixels lower.
        if (
            (category = codeToCategory(carTile[car])) == 16 ||
            category == 15
        ) {
            py += 22;
        }

        if (category == 17) {
            py += 44;
        }

        setPixelFromTile(carX[car], carY[car], carZ[car]);

        entryPosX[carEntity[car]] = (short)pixelX;
        entryPosY[carEntity[car]] = (short)pixelY;
        entryPosZ[carEntity[car]] = (short)pixelZ;
        entryOffsetX[carEntity[car]] = (byte)px;
        entryOffsetY[carEntity[car]] = (byte)(py + 22);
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
        if ((tile = getTileCode(x, y, z - 1)) >= 253)
        {
            tile = getTileCode(x, y, z == 1 ? 2 : 0);
        }

        byte category;

        int wasTurning = (category = codeToCategory(tile)) == 15 || category == 17 || category == 16 ? 1 : 0;
        turnEntity(car, tile);
        updateCarLane(car, tile, false);

        int nx = startX + dirDx[carHeadings[car]];
        int ny = startY + dirDy[carHeadings[car]];

        int nextTile;

        if ((nextTile = getTileCode(nx, ny, z - 1)) >= 253) {
            nextTile = getTileCode(nx, ny, z == 1 ? 2 : 0);
        }

        byte nextCategory;

        int nowTurning = (nextCategory = codeToCategory(nextTile)) == 15 || nextCategory == 17 || nextCategory == 16 ? 1 : 0;
        
        // Entering or leaving categories 15 to 17 swaps the car between layers 1 and 3.
        if (wasTurning == 0 && nowTurning != 0) {
            z = z == 1 ? 3 : 1;
        }
        if (wasTurning != 0 && nowTurning == 0) {
            z = z == 1 ? 3 : 1;
        }
        updateCarLane(car, nextTile, true);
        carRouteRecord[car] = routeRecordOf(nextTile);
        loadRouteEntry(car);
        carTile[car] = nextTile;
        carX[car] = nx;
        carY[car] = ny;
        carZ[car] = z;

        if (isRouteForward(car))
        {
            carSegment[car] = 0;
        } else {
            // Driving backwards starts at the last segment; a point count of 5 gives offset 3.
            carSegment[car] = (byte)(pathData[carPathIndex[car]] - 2);
        }

        carProgress[car] = (byte)progress;
        carSegmentLength[car] = routeExtent(car);
        setCarFrame(computeSpriteFrame(car), car);
        // The fuel level drops by one for each tile entered.
        if (carFuel[car] > 0) {
            carFuel[car]--;
        }
    }

    private static final int tryAdvance(byte car, int progress) {
        carProgress[car] = (byte) progress;

        boolean adjacent = isRouteForward(car);
        // The route can be crossed in either direction. With a point count of 5, offsets 0 to 3
        // are valid.
        carSegment[car] += adjacent ? 1 : -1;

        int limit = (pathData[carPathIndex[car]] - 1);
        
        if (carSegment[car] < 0 || carSegment[car] >= limit) {
            carSegment[car] = 0;
            return -1;
        }

        carSegmentLength[car] = routeExtent(car);

        // At most two segments are crossed per call, carrying the excess into the second.
        if (carSegmentLength[car] < progress) {
            carSegment[car] += adjacent ? 1 : -1;

            if (carSegment[car] < 0 || carSegment[car] >= limit) {
                carSegment[car] = 0;
                return -1;
            }

            carProgress[car] = (byte)(progress - carSegmentLength[car]);
            carSegmentLength[car] = routeExtent(car);
        }

        byte frameOut;
        setCarFrame(frameOut = computeSpriteFrame(car), car);
        return 0;
    }

    private static final int getOverflow(byte car) {
        int diff;
        // With a length of 10 and progress 13, the overflow is 3; progress within the length gives
        // 0.
        if ((diff = (carSegmentLength[car] - carProgress[car])) >= 0) {
            return 0;
        }
        return Math.abs(diff);
    }

	private static final void turnEntity(int index, int key)
	{
		byte heading = carHeadings[index];

		int isTarget = (carInPit == index) ? 1 : 0;

		//alternar el sentido dentro del mismo eje
		if (isCurveTile(key))
		{
			// Headings run from 0 to 3 and index dirDx and dirDy. Toggling swaps 0 with 1 and 2
			// with 3.
			if ((heading % 2) == 0)
				++heading;
			else
				--heading;
		}

		//invertir el sentido
		if (isReversingCurveTile(key))
			heading = (byte)((heading + 2) & 0x03);

		if (key >= firstPitCode && key <= lastPitCode)
		{
			switch (key)
			{
				case 106:
				if (isTarget != 0 && carLane[index] == 3 && heading == 0)
					heading = 1;
				else
					if (heading == 3)
					{
						// Turning away from this position clears pitRequested and gives up carInPit if
						// this car held it.
						heading = 2;
						pitRequested[index] = false;
						if (carInPit == index)
							carInPit = -1;
					}
				break;

				case 109:
				if (heading == 0)
					heading = 3;
				else
					if (heading == 1)
						heading = 2;
				break;

				case 112:
				if (heading == 0)
					heading = 1;
				else
					if (heading == 3)
						heading = 2;
				break;

				case 107:
				if (heading == 1)
					heading = 0;
				else
					if (heading == 2)
						heading = 3;
				break;

				case 115:
				if (heading == 2)
				{
					heading = 1;
					pitRequested[index] = false;
					if (carInPit == index)
						carInPit = -1;
				}
				else
					if (isTarget != 0 && carLane[index] == 3 && heading == 3)
						heading = 0;
				break;

				case 114:
				if (heading == 1)
					heading = 2;
				else
					if (heading == 0)
						heading = 3;
				break;

				case 111:
				if (isTarget != 0 && carLane[index] == 3 && heading == 1)
					heading = 0;
				else
					if (heading == 2)
					{
						heading = 3;
						pitRequested[index] = false;
						if (carInPit == index)
							carInPit = -1;
					}
				break;

				case 110:
				if (heading == 3)
				{
					heading = 0;
					pitRequested[index] = false;
					if (carInPit == index)
						carInPit = -1;
				}
				else
					if (isTarget != 0 && carLane[index] == 3 && heading == 2)
						heading = 1;
				break;
			}
		}

		carHeadings[index] = heading;
	}

	private static final boolean isCurveTile(int key)
	{
		for (int i = 0; i < curveTileCodes.length; ++i)
		{
			if (curveTileCodes[i] == key)
				return true;
		}

		return false;
	}

	private static final boolean isReversingCurveTile(int key)
	{
		for (int i = 6; i < curveTileCodes.length; ++i)
		{
			if (curveTileCodes[i] == key)
				return true;
		}

		return false;
	}

	private static final void updateCarLane(int carIndex, int key, boolean pressed)
	{
		byte regionCode = codeToDirection(key);
		int isFocused	= (carInPit == carIndex) ? 1 : 0;
		int flagStep	= 0;

		switch (key)
		{
			case 110:
			case 111:
			case 115:
			case 106:
			if (isFocused != 0 && carLane[carIndex] == 1)
				carLane[carIndex] += 2;
			else
				if (carLane[carIndex] > 1)
					carLane[carIndex] -= 2;
			return;

			case 45:
			case 49:
			case 8:
			case 12:
			if (pressed && carHeadings[carIndex] > 1 || !pressed && carHeadings[carIndex] <= 1)
				flagStep = 1;
			break;

			case 39:
			case 52:
			if (pressed && carHeadings[carIndex] == regionCode || !pressed && carHeadings[carIndex] == 1 || !pressed && carHeadings[carIndex] == 0)
				flagStep = 1;
			break;

			case 57:
			case 61:
			if (pressed && carHeadings[carIndex] > 1 || !pressed && carHeadings[carIndex] == 1)
				flagStep = 1;
			break;

			case 56:
			case 60:
			if (pressed && carHeadings[carIndex] == 2 || !pressed && carHeadings[carIndex] == 0)
				flagStep = 1;
			break;

			case 41:
			case 4:
			if (!pressed && carHeadings[carIndex] <= 1 || pressed && carHeadings[carIndex] > 1)
				flagStep = 1;
			break;

			case 51:
			case 38:
			case 1:
			case 20:
			if (laneChangeRequested[carIndex])
			{
				if (pressed)
				{
					if (carHeadings[carIndex] != 0 && carHeadings[carIndex] != 1)
					{
						if (regionCode == carHeadings[carIndex])
							carLane[carIndex] += carLane[carIndex] == 0 ? 3 : 1;
					}
					else
						if (regionCode == carHeadings[carIndex])
							carLane[carIndex] += 2;
				}
				else
					if (carHeadings[carIndex] != 0 && carHeadings[carIndex] != 1)
					{
						if (regionCode != carHeadings[carIndex])
						{
							carLane[carIndex] -= 2;
							laneChangeRequested[carIndex] = false;
						}
					}
					else
						if (regionCode != carHeadings[carIndex])
						{
							carLane[carIndex] -= carLane[carIndex] == 3 ? 3 : 1;
							laneChangeRequested[carIndex] = false;
						}
			}
			else
			{
				if (regionCode > 1)
					flagStep = 1;
			}
			break;

			case 37:
			case 50:
			flagStep = 1;
			break;

			case 53:
			case 40:
			flagStep = 1;
			break;

			case 54:
			flagStep = 1;
			break;

			case 113:
			case 108:
			carLane[carIndex] = 0;
			break;

			case 112:
			case 114:
			case 109:
			case 107:
			carLane[carIndex] = (byte)(pressed ? 0 : 1);
			break;

			case 18:
			if ((carHeadings[carIndex] & 0x01) == 1)
				carLane[carIndex] += pressed ? 2 : -2;
			return;
		}

		//alternar el bit bajo del cuadro
		if (flagStep != 0)
		{
			// This flips only the low bit of carLane. The plus and minus 2 steps above change
			// the other bit.
			if ((carLane[carIndex] & 1) == 0)
				++carLane[carIndex];
			else
				--carLane[carIndex];
		}
	}

	private static final boolean isRouteForward(byte index)
	{
		//sentido del recorrido del tile según la dirección del coche
		byte heading = carHeadings[index];

		switch (carTile[index])
		{
			case 56:
			case 60:
			case 25:
			case 29:
			if (heading != 3 && heading != 0)
				return true;
			else
				return false;

			case 23:
			case 54:
			if (heading == 2 || heading == 1)
				return false;
			else if (heading == 0 || heading == 3)
				return true;
			else if (heading > 1)
				return true;
			else
				return false;

			case 27:
			case 26:
			case 59:
			case 55:
			case 61:
			case 31:
			case 30:
			case 57:
			if (heading != 1 && heading != 2)
				return true;
			else
				return false;

			case 6:
			case 9:
			case 46:
			case 42:
			case 10:
			case 5:
			case 48:
			case 44:
			if (heading <= 1)
				return true;
			else
				return false;

			case 38:
			case 39:
			case 40:
			case 51:
			case 52:
			case 53:
			if (heading <= 1)
				return false;
			else
				return true;

			case 37:
			case 50:
			return true;

			case 12:
			case 8:
			case 45:
			case 49:
			if (heading > 1)
				return true;
			else
				return false;

			case 110:
			if (heading == 2)
				return false;
			else if (heading == 3)
				return true;
			else if (heading == 1)
				return true;
			case 109:
			if (heading == 1)
				return false;
			case 115:
			if (heading == 3)
				return false;
			else if (heading == 2)
				return true;
			else if (heading == 0)
				return true;
			case 114:
			if (heading == 0)
				return false;
			break;
		}

		if (heading <= 1)
			return true;
		else
			return false;
	}

	private static final byte computeSpriteFrame(byte index)
	{
		//seleccionar sprite adecuado
		int spriteIndex = 0;
		switch (carTile[index])
		{
			case 15:
			spriteIndex = carHeadings[index] == 0 ? 19 : 18;
			break;

			case 17:
			spriteIndex = carHeadings[index] == 0 ? 17 : 16;
			break;

			case 34:
			spriteIndex = carHeadings[index] == 1 ? 23 : 22;
			break;

			case 36:
			spriteIndex = carHeadings[index] == 1 ? 21 : 20;
			break;
		}

		// The fixed frames 16 to 23 are all nonzero, so 0 here means the angle must be computed.
		if (spriteIndex > 0)
			return (byte) spriteIndex;

		//determinar el ángulo entre los puntos del camino

		//posición de los datos del camino
		int base = baseOffset[index] + carSegment[index] * 2;

		//puntos de entrada y salida
		int[] from	= { -1, -1 };
		int[] to	= { -1, -1 };

		// Swapping entry and exit reverses dx and dy, which turns the frame around by half the
		// circle.
		if (isRouteForward(index))
		{
			from[0] = pathData[base		];
			from[1] = pathData[base + 1	];
			to[0]	= pathData[base + 2	];
			to[1]	= pathData[base + 3	];
		}
		else
		{
			to[0]	= pathData[base		];
			to[1]	= pathData[base + 1	];
			from[0]	= pathData[base + 2	];
			from[1]	= pathData[base + 3	];
		}

		//coordenadas reflejadas
		if ((spriteFlags[carTile[index]] & 0x40) > 0)
		{
			//voltear horizontalmente
			from[0] = 0x58 - from[0];
			to[0]	= 0x58 - to[0];
		}

		// Unlike the 0x40 test, the vertical flip happens when bit 0x80 is clear.
		if ((spriteFlags[carTile[index]] & 0x80) == 0)
		{
			//voltear verticalmente
			from[1]	= 0x2c - from[1];
			to[1]	= 0x2c - to[1];
		}

		int dx = to[0] - from[0];
		int dy = to[1] - from[1];

		//determinar cuadrante del ángulo
		int quadrant = 0;
		// Bit 1 of quadrant is set for dy < 0 and bit 0 for dx >= 0. Quadrant 1 keeps frames 4 to
		// 8 as they are.
		if (dy < 0)
			quadrant += 2;
		if (dx >= 0)
			++quadrant;

		int scaledDx;
		int absDy;
		scaledDx = Math.abs(dx) * 1000;

		//evitar la división por cero
		if ((absDy = Math.abs(dy)) == 0)
		{
			spriteIndex = 4;
		}
		else
		{
			// The ratio is |dx|/|dy| times 1000. For example, dx 3 and dy 4 give 750, which is
			// frame 7.
			int ratio = scaledDx / absDy;
			if (ratio >= 0 && ratio < 350)
				spriteIndex = 8;
			else
			if (ratio >= 350 && ratio < 1350)
				spriteIndex = 7;
			else
			if (ratio >= 1350 && ratio < 3500)
				spriteIndex = 6;
			else
			if (ratio >= 3500 && ratio < 7500)
				spriteIndex = 5;
			else
			if (ratio >= 7500)
				spriteIndex = 4;
		}

		//convertir spriteIndex en el índice real del cuadro con arreglo al cuadrante
		switch (quadrant)
		{
			case 0:
			spriteIndex = 12 - (spriteIndex - 4);
			break;

			case 2:
			if (spriteIndex == 8)
				spriteIndex = 0;
			else
				spriteIndex = 12 + (spriteIndex - 4);
			break;

			case 3:
			if (spriteIndex == 8)
				spriteIndex = 0;
			else
				spriteIndex = 4 - (spriteIndex - 4);
			break;
		}

		return (byte) spriteIndex;
	}

	private static final void setCarFrame(byte code, byte car)
	{
		//convertir el código en índice de cuadro y bit de marca
		int i = code;

		// The flag bit is cleared first, so only the flagged ranges below leave it set.
		entryFlags[carEntity[car]] &= ~0x01;

		if (code >= 0x10 && code <= 0x13)
		{
			// Codes 0x10 to 0x13 become 9 to 12. Codes 0x14 to 0x17 become the same 9 to 12 with
			// the flag. Codes 9 to 15 become 7 down to 1 with the flag. Any other code is stored
			// as is.
			i -= 7;
		}
		else
		if (code >= 0x14 && code <= 0x17)
		{
			entryFlags[carEntity[car]] |= 0x01;
			i -= 11;
		}
		else
		if (i >= 9 && i <= 15)
		{
			entryFlags[carEntity[car]] |= 0x01;
			i = 16 - i;
		}

		entryFrames[carEntity[car]] = (byte) i;
	}

	private static final void buildDrawOrder(byte mode)
	{
		//construir la secuencia ordenada de dibujado para los coches
		//modo: 0 y 1 ordenan por valor descendente, 2 y 3 en orden inverso

		if (mode == 2 || mode == 3)
		{
			// The reversed modes fill chosenCarCount slots, while the sorted modes fill activeCarCount
			// slots.
			for (byte j = 0; j < chosenCarCount; ++j)
				carSlots[j] = (byte)(chosenCarCount - 1 - j);
		}
		else
		{
			for (byte j = 0; j < activeCarCount; ++j)
				carSlots[j] = j;
			int[] keys = (mode == 0) ? carTilesDriven : carPoints;

			for (int pass = 0; pass < activeCarCount - 1; ++pass)
			{
				for (int k = 0; k < activeCarCount - 1 - pass; ++k)
				{
					//intercambiar si el valor de k+1 es mayor que el de k
					if (keys[carSlots[k + 1]] > keys[carSlots[k]])
					{
						byte j = carSlots[k];
						carSlots[k] = carSlots[k + 1];
						carSlots[k + 1] = j;
					}
				}
			}
		}
	}

	private static final byte scanAhead(byte steps, byte car)
	{
		//recorrer el camino por delante del coche

		//#1	la barra del jugador alcanza el límite de un tile del recorrido
		//#2	se encuentra una celda de tipo 1
		//#4	se encuentra una celda 0x1a / 0x1e en el sentido de la marcha

		byte result = 0;

		int x = carX[car];
		int y = carY[car];
		int z = carZ[car] - 1;

		int tile;
		//valor >= 0xfd: probar en la otra capa
		if ((tile = getTileCode(x, y, z)) >= 0xfd)
		{
			// Any layer other than 0 switches to 0, and layer 0 switches to 2.
			z = (z == 0) ? 2 : 0;
			tile = getTileCode(x, y, z);
		}

		byte cell = codeToCategory(tile);
		int heading = carHeadings[car];
		int leftSide = (heading & 0x01) == 0 ? 1 : 0;

		if (cell >= 27 && cell <= 29)
		{
			// On categories 27 and 29 the scan gives up. On 28 it steps one cell sideways, along y
			// for even headings and along x for odd ones.
			if (cell != 28)
				return 0;

			if (leftSide != 0)
				++y;
			else
				++x;

			cell = codeToCategory(tile = getTileCode(x, y, z));
		}

		if (cell == 0x1a || cell == 0x1e)
		{
			int sideCheck = (codeToDirection(tile) & 0x01) == 0 ? 1 : 0;

			if (sideCheck != leftSide)
				return 0;
		}

		byte prevCell = cell;

		boolean found = false;

		// The loop runs steps + 1 times, so scanAhead(5, i) looks at six cells.
		for (int step = 0; step <= steps; ++step)
		{
			// Bits 2 and 4 exclude each other, because each is set only while the other is still
			// clear.
			if ((result & 2) == 0)
			{
				if (cell != 0)
				{
					if (cell == 0x1a && heading <= 1 && prevCell != 0x1a
					||
					cell == 0x1e && heading >= 2 && prevCell != 0x1e)
						result |= 4;
				}
			}

			if ((result & 4) == 0)
			{
				if (cell == 1 && prevCell != 1)
					result |= 2;
			}

			if (isPlainTile(tile))
			{
				if (carSpeed[0] >= getLimit(spriteKinds[tile]))
					found = true;
			}

			// The scan stops early only when the speed limit is reached and a cell bit is already
			// set.
			if (found && result != 0)
				break;

			//alternar el sentido dentro del mismo eje
			if (isCurveTile(tile))
			{
				if ((heading % 2) == 0)
					++heading;
				else
					--heading;
			}

			//invertir el sentido
			if (isReversingCurveTile(tile))
				heading = (byte)((heading + 2) & 0x03);

			x += dirDx[heading];
			y += dirDy[heading];
			if ((tile = getTileCode(x, y, z)) >= 0xfd)
			{
				z = (z == 0) ? 2 : 0;
				tile = getTileCode(x, y, z);
			}

			cell = codeToCategory(tile);
		}

		if (found)
			result |= 1;

		return result;
	}

	private static final byte checkPitEntry(int index)
	{
		byte heading = carHeadings[index];

		//comprobar la celda adelantada
		int tile;
		byte cell = codeToCategory(tile = getTileCode(carX[index] + dirDx[heading], carY[index] + dirDy[heading], 0));

		if (heading <= 1 && cell == 0x1a || heading >= 2 && cell == 0x1e)
		{
			int sameSide = isTileMirroredX(carTile[index]) == isTileMirroredX(tile) ? 1 : 0;
			int bit;

			// The result is 1 when the low frame bit disagrees with the side flags matching, or
			// when any car holds carInPit. It is 0 otherwise, and -1 when no 0x1a or 0x1e cell
			// lies ahead.
			if ((bit = carLane[index] & 1) == 1 && sameSide == 0
			||
			bit == 0 && sameSide != 0)
			{
				return 1;
			}

			if (carInPit != -1)
				return 1;

			return 0;
		}
		else
			return -1;
	}

	private static final boolean isInPitLane(int index)
	{
		byte cell;

		if (carInPit != index)
			return false;

		if ((cell = codeToCategory(carTile[index])) >= 27 && cell <= 29)
			return true;

		return false;
	}

	private static final boolean isAtPitStop(int index)
	{
		byte cell;

		if ((cell = codeToCategory(carTile[index])) != 28)
			return false;

		byte heading = carHeadings[index];

		//comprobar la celda adelantada
		byte check = codeToCategory(getTileCode(carX[index] + dirDx[heading], carY[index] + dirDy[heading], 0));
		// Headings 0 and 1 look for category 29 ahead, and headings 2 and 3 look for 27.
		if (heading <= 1 && check == 29 || (heading > 1) && check == 27)
			return true;

		return false;
	}

	private static final boolean isOnSecondPitBoxCell(int index)
	{
		byte cell;
		if ((cell = codeToCategory(carTile[index])) != 28)
			return false;

		byte heading = carHeadings[index];

		//comprobar la celda trasera
		byte check = codeToCategory(getTileCode(carX[index] - dirDx[heading], carY[index] - dirDy[heading], 0));

		// This is true only when both this cell and the one behind are category 28.
		if (check != 28)
			return false;
		else
			return true;
	}

	private static final void handleRaceInput()
	{
		if (isPressedThisFrame(0x00040000))
			changeState((byte) 2);
		else
		if (isLastKey(0x00008000) && comboDone)
		{
			// In a mode 0 draw order, 10,000 sorts the player ahead of every car with a smaller
			// carTilesDriven, and 0 sorts the player behind them.
			carTilesDriven[0] = 10_000;
			carLapsDone[0] = (byte) lapCount;
			lastK = 0;
		}
		else
		if (isLastKey(0x00010000) && comboDone)
		{
			carTilesDriven[0] = 0;
			carLapsDone[0] = (byte) lapCount;
			lastK = 0;
		}
		else
			if (anyPressedThisFrame() && !isPressedThisFrame(0x00000010))
			{
				if ((abilityMask & 0x02) > 0 && carRouteRecord[0] != 0x4)
				{
					laneChangeRequested[0] = true;
				}
				if ((abilityMask & 0x04) > 0 && carRouteRecord[0] < 0x1a)
				{
					pitRequested[0] = true;
					reloading = false;
				}
			}

		updatePlayerSpeed(true);
	}

	private static int scaleBySpeed(int value)
	{
		int speed;

		//obtener la velocidad actual de las animaciones con arreglo al tiempo transcurrido desde el último fotograma
		if ((speed = (int) elapsedTime) > 66)
		{
			//límite para que el cálculo no se desborde
			if (speed > 132)
				speed = 132;

			//determinar el aumento de valor con arreglo a la velocidad de reloj
			return value * (speed * 992) >> 16;
		}
		else
			return value;
	}

	private static void updatePlayerSpeed(boolean flag)
	{
		boolean selected = isInPitLane(0);
		boolean firePressed	= isHeld(16) && flag;
			System.out.println("wpf: " + firePressed + "  EwCanvas.wasPressed(EW_FIRE): "+ isHeld(16));
			if (selected && isAtPitStop(0) && !reloading)
			{
				reloading = true;

				carSpeed[0] = 0;
				//no seguir cargando mientras el fuego siga pulsado
				fireLatched = true;
			}

		// The latch clears only when fire is released while this car is the selected one.
		if (selected && !firePressed)
			fireLatched = false;

		// An unlatched press counts as not selected, so the charging branch below runs.
		if (firePressed && !fireLatched)
			selected = false;

		//controles para el jugador
		if (aiState[0] == 0 || aiState[0] == 2 || aiState[0] == 5)
		{
			if (firePressed && !selected)
			{
				int limit = (playerGodMode || carFuel[0] > 0) ? 4_096 : 2_048;

				// Above the limit the speed eases down by one scaled step per frame rather than
				// snapping, so a lowered limit slows the car gradually.
				if (carSpeed[0] > limit)
				{
					carSpeed[0] -= scaleBySpeed(128);
				}
				else
				{
					int drag;
					// Drag grows with the speed itself and with carFuel. With carFuel 0 the speed
					// stops gaining at 4096, where 4096 >> 5 = 128 cancels the 128 step. With
					// carFuel equal to fuelMax, drag gains (256 * 16) >> 8 = 16. fuelMax must be
					// nonzero.
					drag = (carSpeed[0] >> 5) + ((((carFuel[0] << 8) / fuelMax) * 16) >> 8);
					carSpeed[0] += scaleBySpeed(128 - drag);

					if (carSpeed[0] > limit)
						carSpeed[0] = limit;
				}
			}
			else
			{
				if (isAtPitStop(0) && !reloading)
				{
					carSpeed[0] = 0;

					//no seguir cargando mientras el fuego siga pulsado
					fireLatched = true;
				}

				carSpeed[0] -= scaleBySpeed(128);

				if (carSpeed[0] < 0)
					carSpeed[0] = 0;
			}
		}
	}

	private static final void updateAiEntities(boolean flanksEnabled)
	{
		//bucle con todos los coches salvo el del jugador
		for (byte i = 1; i < activeCarCount; ++i)
		{
			boolean selected = isInPitLane(i);

			if (aiState[i] == 5)
			{
				if (!selected)
					aiState[i] = 0;

				if (carInPit == i)
					selected = false;
			}

			//controles de IA
			if (flanksEnabled && aiEnabled && !selected && (aiState[i] == 0 || aiState[i] == 2 || aiState[i] == 5))
			{
				// carSpeedLevel selects the CARS_SPEED entry; the values assigned below are 3 or
				// randomRange(1, 3).
				int limit = carFuel[i] > 0 ? CARS_SPEED[carSpeedLevel[i]] : 2_048;

				if (carSpeed[i] > limit)
				{
					carSpeed[i] -= scaleBySpeed(128);
				}
				else
				{
					int drag;
					drag = (carSpeed[i] >> 5) + ((((carFuel[i] << 8) / fuelMax) * 16) >> 8);
					carSpeed[i] += scaleBySpeed(128 - drag);

					if (carSpeed[i] > limit)
						carSpeed[i] = limit;
				}

				// screenTimer is shared and reset inside the loop. Only the first car reached after it
				// hits 75 gets a new carSpeedLevel value that frame.
				if (screenTimer >= 75)
				{
					screenTimer = 0;

					if (gameMode == 2 && difficulty == 2)
						carSpeedLevel[i] = 3;
					else
						carSpeedLevel[i] = (byte) randomRange(1, 3);
				}

				byte scanResult;
				if (((scanResult = scanAhead((byte) 5, i)) & 2) > 0 && carRouteRecord[i] != 0x4)
				{
					laneChangeRequested[i] = randomRange(0, 4) == 0;
				}

				// pitRequested starts only while carFuel is below fuel_min.
				if ((scanResult & 4) > 0 && carRouteRecord[i] < 0x1a && carFuel[i] < fuel_min)
				{
					pitRequested[i] = true;
				}
			}
			else
			{
				boolean special = isAtPitStop(i);

				if (carSpeed[i] == 0)
				{
					if (carInPit == i && !special)
					{
						// A stalled car that holds carInPit gets a 2048 kick. The decrement below
						// runs in the same pass, so at 66 ms it ends the frame near 1920.
						carSpeed[i] = 2_048;
					}
				}

				carSpeed[i] -= scaleBySpeed(128);

				if ( special )
					carSpeed[i] = 0;

				if (carSpeed[i] < 0)
					carSpeed[i] = 0;
			}
		}
	}
    
    private static void drawGauge(Graphics g, int y) {
        int x = scaleForScreen(8, 0);
        final int width = 240 - x - x - 1;
        // carSpeed[0] is scaled to a fraction of 256 by dividing by 16, so a value of 4096 gives
        // 256, a full bar.
        final int level = carSpeed[0] * 16 >> 8;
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
        // Fixed point: carFuel[0] / fuelMax as a fraction of 256, times the track width; fuelMax
        // must be nonzero. With 50 of 100 and a width of 200, this gives 128 * 200 >> 8 = 100.
        final int filled = ((carFuel[0] << 8) / fuelMax) * width >> 8;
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
        if (carFuel[0] <= 0) {
            // The countdown reloads to 7, so the icon toggles every 8 calls while the bar is
            // empty; any positive value keeps it shown.
            if (fuelBlinkTimer > 0) {
                --fuelBlinkTimer;
            }
            else {
                isFinished = !isFinished;
                fuelBlinkTimer = 7;
            }
        }
        else {
            isFinished = true;
        }
        if (isFinished) {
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
    
    private static final void drawDebugMenu() {
        // Paints only after needsRedraw is set; the flag is cleared at the end, so the panel is
        // drawn once per change.
        if (!GameScreen.needsRedraw) {
            return;
        }
        // Panel width: the longest label, 12 pixels of padding on each side, a 5-pixel gap, and
        // the width of text 947 as the value column.
        final int width = maxMeasure(GameScreen.debugMenuTextIds) + 24 + 5 + measureFrom(947);
        // Rows are 12 high with 6 between, giving the 18-pixel pitch used below, plus one 12-pixel
        // padding row above and one below.
        final int height = (GameScreen.debugMenuTextIds.length + 2) * 12 + GameScreen.debugMenuTextIds.length * 6;
        // Centred in a 240 by 260 area.
        int left = 240 - width >> 1;
        int top = 260 - height >> 1;
        drawPanel(left, top, width, height);
        setFont((byte)5, (byte)0);
        left += 12;
        top += 12;
        final int valueX = left + maxMeasure(GameScreen.debugMenuTextIds) + 5;
        int valueId = 0;
        // Items 2..7 show an on/off value next to their label
        for (int i = 0; i < GameScreen.debugMenuTextIds.length; ++i) {
            switch (i) {
                case 2: {
                    valueId = (GameScreen.playerGodMode ? 943 : 947);
                    break;
                }
                case 3: {
                    valueId = (GameScreen.aiEnabled ? 943 : 947);
                    break;
                }
                case 4: {
                    valueId = (GameScreen.slideOffDisabled ? 943 : 947);
                    break;
                }
                case 5: {
                    valueId = (GameScreen.showRoutes ? 943 : 947);
                    break;
                }
                case 6: {
                    valueId = (GameScreen.showContactPoints ? 943 : 947);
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
                drawActiveText(left, top + 18 * i, GameScreen.debugMenuTextIds[i]);
                if (valueId != -1) {
                    drawActiveText(valueX, top + 18 * i, valueId);
                }
            }
        }
        setFont((byte)5, (byte)2);
        drawActiveText(left, top + 18 * GameScreen.menuCursor, GameScreen.debugMenuTextIds[GameScreen.menuCursor]);
        // Must choose the same value as the loop above does for the same row.
        switch (GameScreen.menuCursor) {
            case 2: {
                valueId = (GameScreen.playerGodMode ? 943 : 947);
                break;
            }
            case 3: {
                valueId = (GameScreen.aiEnabled ? 943 : 947);
                break;
            }
            case 4: {
                valueId = (GameScreen.slideOffDisabled ? 943 : 947);
                break;
            }
            case 5: {
                valueId = (GameScreen.showRoutes ? 943 : 947);
                break;
            }
            case 6: {
                valueId = (GameScreen.showContactPoints ? 943 : 947);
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
        GameScreen.needsRedraw = false;
    }
    
    private static final void initEditor(final boolean resume) {
        loadPack((byte)2);
        loadPack((byte)1);
        loadPack((byte)3);
        // Resuming only re-enters state 0; the level slot, cursor and buffers from before are
        // kept.
        if (resume) {
            setEditorState((byte)0, (byte)(-1));
        }
        else {
            clearEntryFlags();
            setShift(0, 20);
            setCanvasSize(240, 240);
            resetView();
            GameScreen.scratchBuffer = new byte[1024];
            GameScreen.backgroundIndex = 0;
            loadSlot(GameScreen.levelIndex);
            setEditorState((byte)0, (byte)(-1));
            GameScreen.paletteList = 0;
            GameScreen.listMin = 0;
            GameScreen.listMax = 12;
            GameScreen.visibleSlots = 12;
            // 12 slots on a 19-pixel pitch (a 16-pixel icon plus a 3-pixel gap) span 225 pixels
            // without the trailing gap, so (240 - 225) / 2 = 7.
            GameScreen.listLeft = (byte)(240 - (GameScreen.visibleSlots * 19 - 3) >> 1);
            GameScreen.currentItem = 0;
            GameScreen.pieceVariant = 0;
            GameScreen.flashing = false;
            GameScreen.hasChanged = false;
            GameScreen.showGrid = true;
            final int[] viewPoint = { 52, 202, 108 };
            setGridColor(viewPoint);
            setGridVisible(GameScreen.showGrid);
            // Start with the cursor in the middle of the map
            GameScreen.anchorX = GameScreen.mapWidth >> 1;
            GameScreen.anchorY = GameScreen.gridHeight >> 1;
            setPixelFromTile(GameScreen.anchorX, GameScreen.anchorY, 0);
            positionToScreen(GameScreen.pixelX + 11, GameScreen.pixelY + 11);
            GameScreen.selectedX = GameScreen.screenX;
            GameScreen.selectedY = GameScreen.screenY;
            setScreenPosition(GameScreen.selectedX, GameScreen.selectedY);
            requestRedraw();
            // Ten bytes, the name length that setEditorState copies from a slot record.
            GameScreen.nameBuffer = new byte[10];
        }
    }
    
    private static final void freeEditorResources() {
        unloadPack(2);
        unloadPack(1);
        unloadPack(3);
        releaseBuffer();
        setShift(0, 0);
        // 4 is none of the sub-states 1 to 3, so a later setEditorState runs neither cleanup branch.
        GameScreen.editorState = 4;
        // Dropped before System.gc() so the buffer can be collected.
        GameScreen.scratchBuffer = null;
        System.gc();
    }
    
    private static final void handleEditorInput() {
        // editorState holds the sub-state: 1 is the option list, 2 the slot menu, 3 key input; any
        // other value is the editor itself.
        if (GameScreen.editorState == 1) {
            moveMenuSelection(GameScreen.menuIds);
            handleOptionAction();
        }
        else if (GameScreen.editorState == 2) {
            handleSlotMenuInput();
        }
        else if (GameScreen.editorState == 3) {
            handleEditorMessageInput();
        }
        else {
            // Because this is an else-if chain, at most one action runs per frame, and the cursor
            // moves only when none of these keys was pressed.
            if (isPressedThisFrame(16)) {
                if (GameScreen.paletteList == 2) {
                    return;
                }
                // Items 12 and 20 clear the cell under the anchor instead of placing a piece.
                if (GameScreen.currentItem == 12 || GameScreen.currentItem == 20) {
                    resetCell(GameScreen.anchorX, GameScreen.anchorY, true);
                }
                else {
                    placePiece();
                }
            }
            else if (isPressedThisFrame(262144)) {
                setEditorState((byte)1, (byte)(-1));
            }
            else if (isPressedThisFrame(32768)) {
                // Cycle through the three item lists
                ++GameScreen.paletteList;
                if (GameScreen.paletteList > 2) {
                    GameScreen.paletteList = 0;
                }
                if (GameScreen.paletteList == 0) {
                    GameScreen.listMin = 0;
                    GameScreen.listMax = 12;
                    GameScreen.currentItem = 0;
                }
                else if (GameScreen.paletteList == 1) {
                    GameScreen.listMin = 13;
                    GameScreen.listMax = 20;
                    GameScreen.currentItem = 13;
                }
                else {
                    GameScreen.listMin = 0;
                    // In list 2 the selection stays at backgroundIndex, kept from the last visit.
                    GameScreen.listMax = (byte)(GameScreen.circuitImagePaths.length - 1);
                }
                // The variant resets on every list change because its range differs per item.
                GameScreen.pieceVariant = 0;
            }
            else if (isPressedThisFrame(65536)) {
                GameScreen.showGrid = !GameScreen.showGrid;
                setGridVisible(GameScreen.showGrid);
                requestRedraw();
            }
            else if (isPressedThisFrame(160)) {
                adjustSelection();
            }
            else if (isPressedThisFrame(10240)) {
                if (GameScreen.paletteList == 2) {
                    return;
                }
                adjustVariant();
            }
            else {
                moveCursor();
            }
            // While flashing, screenTimer counts down once per call, and flashing ends when the timer
            // drops below zero.
            if (GameScreen.flashing) {
                --GameScreen.screenTimer;
                if (GameScreen.screenTimer < 0) {
                    GameScreen.flashing = false;
                }
            }
        }
    }
    
    private static final void drawEditor() {
        switch (GameScreen.editorState) {
            case 1: {
                // The scene behind the option list is repainted only when a redraw has been
                // flagged.
                if (GameScreen.needsRedraw) {
                    drawEditorView();
                }
                drawItemList(GameScreen.menuIds);
                break;
            }
            case 2: {
                drawSlotMenu();
                break;
            }
            case 3: {
                drawEditorView();
                drawEditorMessage();
                break;
            }
            default: {
                drawEditorView();
                break;
            }
        }
    }
    
    private static final void drawEditorView() {
        int captionY = 21;
        setScreenPosition(GameScreen.selectedX, GameScreen.selectedY);
        paintScene(GameScreen.frameGraphics);
        drawCursorFrame();
        setPackFrame((byte)3, (byte)0);
        GameScreen.drawArgs[0] = 4;
        GameScreen.drawArgs[1] = 0;
        GameScreen.drawArgs[2] = 0;
        drawSprite(GameScreen.selectedX + GameScreen.offsetX, GameScreen.selectedY + GameScreen.offsetY + 20, GameScreen.drawArgs);
        final byte selected = (GameScreen.paletteList == 2) ? GameScreen.backgroundIndex : GameScreen.currentItem;
        int captionIndex = selected;
        // Captions of the third list follow those of the first two
        if (GameScreen.paletteList == 2) {
            // Lists 0 and 1 cover items 0 to 20, so the captions for list 2 start at index 21.
            captionIndex += 21;
        }
        setFont((byte)5, (byte)0);
        final int captionWidth = measureFrom(GameScreen.captionIds[captionIndex]);
        drawActiveText(240 - captionWidth >> 1, 21, GameScreen.captionIds[captionIndex]);
        GameScreen.frameGraphics.setColor(8421504);
        // The 20-pixel grey band behind the item strip is repainted every frame.
        GameScreen.frameGraphics.fillRect(0, 0, 240, 20);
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
            if (GameScreen.paletteList == 2) {
                GameScreen.frameGraphics.setColor(GameScreen.circuitColors[i]);
                GameScreen.frameGraphics.fillRect(slotX, 2, 16, 16);
            }
            else {
                GameScreen.drawArgs[0] = GameScreen.paletteIconFrames[i + first];
                GameScreen.drawArgs[1] = 0;
                GameScreen.drawArgs[2] = 0;
                drawSprite(slotX, 2, GameScreen.drawArgs);
            }
            slotX += 19;
        }
        // Corner brackets around the selected slot
        GameScreen.frameGraphics.setColor(0, 0, 255);
        // Uses the same spare shift as the strip so the brackets land on the selected slot; the -1
        // puts them just outside the 16-pixel icon.
        final int markX = GameScreen.listLeft + ((spare > 0) ? (spare * 9) : 0) + 19 * (selected - first) - 1;
        // Two passes, the second one pixel further out, make each bracket 2 pixels thick.
        for (int k = 0; k < 2; ++k) {
            GameScreen.frameGraphics.drawLine(markX - k, 1 - k, markX + 5, 1 - k);
            GameScreen.frameGraphics.drawLine(markX - k, 1 - k, markX - k, 6);
            GameScreen.frameGraphics.drawLine(markX - k, 18 + k, markX + 5, 18 + k);
            GameScreen.frameGraphics.drawLine(markX - k, 18 + k, markX - k, 13);
            GameScreen.frameGraphics.drawLine(markX + 16 + 1 + k, 1 - k, markX + 16 + 1 - 5, 1 - k);
            GameScreen.frameGraphics.drawLine(markX + 16 + 1 + k, 1 - k, markX + 16 + 1 + k, 6);
            GameScreen.frameGraphics.drawLine(markX + 16 + 1 + k, 18 + k, markX + 16 + 1 + k - 5 - k, 18 + k);
            GameScreen.frameGraphics.drawLine(markX + 16 + 1 + k, 18 + k, markX + 16 + 1 + k, 13);
        }
        // The overlay icons below are drawn only while showEditorIcons is set, which happens in state
        // 0.
        if (!GameScreen.showEditorIcons) {
            return;
        }
        final int cornerWidth = getFrameWidth(29, 0);
        final int[] arrowSize = { getFrameWidth(34, 0), getFrameHeight(34, 0) };
        final int frameHeight = getFrameHeight(26, 0);
        final int frameWidth = getFrameWidth(36, 0);
        final int lowerRightIconWidth = getFrameWidth(33, 0);
        // Move the top icons down when the caption would overlap them
        if (captionWidth > 240 - cornerWidth * 2 - frameWidth * 2 - 8 - 8) {
            captionY += 12;
        }
        final int[] sprites = { 29, 37, 29, 36, 34, 35, 34, 33, 26, 31, 0 };
        final int[] xs = { 4, 6 + cornerWidth, 236, 234 - cornerWidth - frameWidth, 4 + arrowSize[0], 6 + arrowSize[0], 236 - arrowSize[0], 234 - arrowSize[0] - lowerRightIconWidth, 240 - getFrameWidth(26, 0) - 4, 240 - getFrameWidth(31, 0) - getFrameWidth(0, 0) - 2 >> 1, (240 - getFrameWidth(31, 0) - getFrameWidth(0, 0) - 2 >> 1) + getFrameWidth(31, 0) + 2 };
        final int[] ys = { captionY + 2, captionY + 2, captionY + 2, captionY + 2, 260 - frameHeight - arrowSize[1] - 4, 260 - frameHeight - arrowSize[1] - 4, 260 - frameHeight - arrowSize[1] - 4, 260 - frameHeight - arrowSize[1] - 4, 260 - frameHeight - 2, 260 - frameHeight - arrowSize[1] - 4, 260 - frameHeight - arrowSize[1] - 4 + (getFrameHeight(31, 0) >> 2) };
        final int[] transforms = { 0, 0, 8192, 0, 8192, 0, 0, 0, 0, 0, 0 };
        // Entries 4 to 7 are left out in list 2; drawArgs[1] stays 0 from the strip drawing above.
        for (int j = 0; j < sprites.length; ++j) {
            if (GameScreen.paletteList != 2 || j < 4 || j > 7) {
                GameScreen.drawArgs[0] = sprites[j];
                GameScreen.drawArgs[2] = transforms[j];
                drawSprite(xs[j], ys[j], GameScreen.drawArgs);
            }
        }
    }
    
    private static final void setEditorState(byte state, byte dialog) {
        // Cleans up the state being left; editorState is overwritten only at the end, so this
        // switch still sees the old value.
        switch (GameScreen.editorState) {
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
                GameScreen.showEditorIcons = true;
                break;
            }
            case 1: {
                GameScreen.showEditorIcons = false;
                GameScreen.menuCursor = 0;
                GameScreen.needsRedraw = true;
                break;
            }
            case 2: {
                releaseBuffer();
                loadBackgroundImage(5);
                GameScreen.menuCursor = 2;
                GameScreen.needsRedraw = true;
                break;
            }
            case 3: {
                GameScreen.showEditorIcons = false;
                GameScreen.editorDialog = dialog;
                if (dialog == 8) {
                    // Each slot record in levelData is 19 bytes; a 0 in byte 0 marks an empty
                    // slot, and the name occupies bytes 9 to 18.
                    final int offset = GameScreen.levelIndex * 19;
                    // Empty slot: start with a blank name
                    if (GameScreen.levelData[offset] == 0) {
                        for (int i = 0; i < 10; ++i) {
                            GameScreen.nameBuffer[i] = -1;
                        }
                        GameScreen.nameCursorPos = 0;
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
                    GameScreen.nameCursorPos = lastPos;
                    break;
                }
                break;
            }
        }
        GameScreen.editorState = state;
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
        byte item = (GameScreen.paletteList == 2) ? GameScreen.backgroundIndex : GameScreen.currentItem;
        if (isPressedThisFrame(32)) {
            // Both ends wrap: below listMin goes to listMax, and past listMax goes to listMin.
            if (--item < GameScreen.listMin) {
                item = GameScreen.listMax;
            }
        }
        else if (isPressedThisFrame(128) && ++item > GameScreen.listMax) {
            item = GameScreen.listMin;
        }
        if (GameScreen.paletteList == 2) {
            loadLevelBackground((short)(GameScreen.backgroundIndex = item));
            requestRedraw();
            GameScreen.hasChanged = true;
        }
        else {
            // Subtracting 2 maps variants 2 and 3 to 0 and 1, keeping the parity that
            // clampPosition reads for items 1 and 2.
            if ((GameScreen.currentItem = item) != 0 && GameScreen.currentItem != 3 && GameScreen.currentItem != 4 && GameScreen.currentItem != 5 && GameScreen.currentItem != 6 && GameScreen.pieceVariant > 1) {
                GameScreen.pieceVariant -= 2;
            }
            computeTileFromScreen(GameScreen.selectedX, GameScreen.selectedY);
            GameScreen.anchorX = GameScreen.cellX;
            GameScreen.anchorY = GameScreen.cellY;
            if (GameScreen.paletteList == 0) {
                clampPosition();
            }
            else {
                // In list 1 a newly chosen item always starts at variant 0.
                GameScreen.pieceVariant = 0;
            }
            if (GameScreen.currentItem == 12 || GameScreen.currentItem == 20) {
                GameScreen.flashing = false;
            }
        }
    }
    
    private static final void adjustVariant() {
        GameScreen.flashing = false;
        // Items 11, 12 and 20 have no variants.
        if (GameScreen.currentItem == 11 || GameScreen.currentItem == 12 || GameScreen.currentItem == 20) {
            return;
        }
        byte maxStep;
        if (GameScreen.paletteList == 0) {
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
            if ((region = findRegionIndex(buildTileCode(piece, GameScreen.pieceVariant))) < GameScreen.regionOffsets.length - 1) {
                // A region's variants run up to the start of the next region; offsets of 4 and 9
                // give a maxStep of 4.
                maxStep = (byte)(GameScreen.regionOffsets[region + 1] - GameScreen.regionOffsets[region] - 1);
            }
            else {
                // The last region ends at lastDecorCode, inclusive.
                maxStep = (byte)(GameScreen.lastDecorCode - GameScreen.regionOffsets[region]);
            }
        }
        if (isPressedThisFrame(2048)) {
            // Wraps at both ends of 0 to maxStep.
            if (--GameScreen.pieceVariant < 0) {
                GameScreen.pieceVariant = maxStep;
            }
        }
        else if (isPressedThisFrame(8192)) {
            if (++GameScreen.pieceVariant > maxStep) {
                GameScreen.pieceVariant = 0;
            }
        }
        if (GameScreen.paletteList == 0) {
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
            if (GameScreen.pieceVariant == 0 || GameScreen.pieceVariant == 2) {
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
            if ((GameScreen.pieceVariant & 0x1) == 0x0) {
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
			if (codeToCategory(getTileCode(anchorX, anchorY, 2)) == 16) {
				lineY[0] -= 19;
				lineY[1] -= 19;
				lineY[2] -= 19;
				lineY[3] -= 19;
			}
		} else {
			byte piece = fromDisplayIndex(currentItem);

			trayCell[0] = buildTileCode(piece, pieceVariant);
			switch (currentItem) {
			case 5:
			case 6:
				cellCount = 4;
				// A four-cell piece fills a 2x2 block. These screen offsets match the cells
				// placePiece fills at (x-1,y), (x,y-1) and (x-1,y-1).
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

				trayCell[1] = buildTileCode((byte) (6 + (piece == 9 ? 4 : 0)), pieceVariant);
				trayCell[2] = trayCell[1] + 1;
				trayCell[3] = trayCell[1] + 2;
				break;
			case 1:
			case 2:
				cellCount = 2;
				// pieceVariant is the rotation 0..3. Cases 0..3 put the second cell 44 px and 22 px
				// toward x-1, y-1, x+1 and y+1, and the outline is widened on that side.
				switch (pieceVariant) {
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
				trayCell[1] = buildTileCode(piece, (byte) (pieceVariant + 2));
				break;
			case 0:
				cellCount = 8;

				// The eight-cell piece is a 4x2 block. Rotations 0 and 2 share one layout, and so
				// do 1 and 3.
				switch (pieceVariant) {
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

				trayCell[2] = buildTileCode((byte) 26, pieceVariant);
				trayCell[3] = trayCell[2] + 1;
				trayCell[4] = trayCell[2] + 2;
				trayCell[5] = trayCell[4];
				trayCell[6] = trayCell[2] + 3;
				trayCell[7] = trayCell[2] + 4;
				break;
			}

			for (int i = 0; i < cellCount; i++) {
				drawTileSprite(xPos[i], yPos[i], trayCell[i]);
				int spriteId;
				// 253 means the tile has no overlay sprite.
				if ((spriteId = tileToObject(trayCell[i])) != 253) {
					drawTileSprite(xPos[i] + spriteOffsetX[spriteId], yPos[i] + spriteOffsetY[spriteId], spriteId);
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

		frameGraphics.setColor(color);
		frameGraphics.drawLine(lineX[0], lineY[0], lineX[1], lineY[1]);
		frameGraphics.drawLine(lineX[1], lineY[1], lineX[2], lineY[2]);
		frameGraphics.drawLine(lineX[2], lineY[2], lineX[3], lineY[3]);
		frameGraphics.drawLine(lineX[3], lineY[3], lineX[0], lineY[0]);
	}

    /**
     * Sets bit 32<<8 of the draw flags and moves x by 2 when sprite flag bit 64 is set. Sets bit
     * 64<<8 and moves y by 1 when flag bit 128 is set.
     */
    private static final void drawTileSprite(int x, int y, int graf) {
        byte params = spriteFlags[graf];
        int flipTransform = 0;
        if ((params&64)>0) {
            flipTransform = 32 << 8;
            x += 2;
        }
        if ((params&128)>0) {
            flipTransform |= (64 << 8);
            y++;
        }
		
        drawArgs[0] = spriteKinds[graf];
        drawArgs[1] = 0;
        drawArgs[2] = flipTransform;
        byte pack = 2;
        // Tiles from firstStaticTile up to, but not including, firstUpperTrackTile come from pack
        // 1. All others come from pack 2.
        if (graf >= firstDecorCode && graf < firstPitCode) {
            pack = 1;
        }
        setPackFrame(pack, (byte) 0);
        drawSprite(x, y, drawArgs);
    }
	
	/**
	 * Places the current item at the anchor. It first clears whatever groups occupy the target
	 * cells, then writes the tiles and overlays and queues redraws.
	 */
	private static final void placePiece() {
		int[] cellX = new int[8];
		int[] cellY = new int[8];
		int[] cellIds = new int[8];
		int cellCount = 1;

		for (int i = 0; i < cellX.length; i++) {
			cellX[i] = anchorX;
			cellY[i] = anchorY;
		}

		byte graf = fromDisplayIndex(currentItem);
		cellIds[0] = buildTileCode(graf, pieceVariant);

		switch (currentItem) {
		case 5:
		case 6:
			cellCount = 4;
			cellX[1]--;
			cellY[2]--;
			cellX[3]--;
			cellY[3]--;

			cellIds[1] = buildTileCode((byte) (6 + (graf == 9 ? 4 : 0)), pieceVariant);
			cellIds[2] = cellIds[1] + 1;
			cellIds[3] = cellIds[1] + 2;
			break;
		case 1:
		case 2:
			cellCount = 2;
			cellX[1] = cellX[1] + dirDx[pieceVariant];
			cellY[1] = cellY[1] + dirDy[pieceVariant];

			cellIds[1] = buildTileCode(graf, (byte) (pieceVariant + 2));
			break;
		case 0:
			cellCount = 8;

			switch (pieceVariant) {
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

			cellIds[2] = buildTileCode((byte) 26, pieceVariant);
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
				if ((tile = getTileCode(cellX[i], cellY[i], 0)) < 253 && codeToCategory(tile) == 0) {
					overwritesStart = true;
					break;
				}
			}
			// hasStartPiece is true while a start piece exists. Dialog 3 aborts the move before any
			// cell is changed.
			if (!overwritesStart && hasStartPiece) {
				setEditorState((byte) 3, (byte) 0);
				return;
			}
			if (!hasStartPiece) {
				hasStartPiece = true;
			}
		}

		// Piece 16 is written on layer 2. When it lands on a category 15 or 17 cell, that cell's
		// layer-0 group is cleared first.
		if (graf == 16) {
			byte type;
			if ((type = codeToCategory(getTileCode(cellX[0], cellY[0], 0))) == 15 || type == 17) {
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
			if ((ver = tileToObject(cellIds[i])) != 253) {
				setCellOverlay(ver, 0, cellX[i], cellY[i], 0);
				queueDraw(ver, 0, cellX[i], cellY[i], 0);
			}
		}

		if (currentItem == 0) {
			hasStartPiece = true;
		}

		// flashing turns the outline blue.
		flashing = true;
		screenTimer = 15;
		hasChanged = true;
	}

	/**
	 * With cursor set, clears only an upper-layer tile when one exists. Otherwise clears the whole
	 * layer-0 group that contains (x, y), together with its overlays.
	 */
	private static final void resetCell(int x, int y, boolean cursor) {
        if (cursor) {
			int pos = tileIndex(x, y, 2);
			int tileCode;
			if ((tileCode = tileMap[pos]+128) < 253) {
				tileMap[pos]=127;
				queueDraw(tileCode, 0, x, y, 2);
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
                if ((ver = tileToObject(old)) != 253) {
                    setCellOverlay(255, 0, cellXs[i], cellYs[i], 0);
                    queueDraw(ver, 0, cellXs[i], cellYs[i], 0);
                }
                tileMap[pos] = 127;
				// Removing any start-piece cell clears the start flag, so a new start can be
				// placed.
				if (codeToCategory(old) == 0) {
					hasStartPiece = false;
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
        byte region = codeToDirection(old);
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
                    int tileCode;
                    if ((tileCode = tileMap[i]+128) == 0 || tileCode == 37 || tileCode == 19 || tileCode == 50 || tileCode >= 106 && tileCode <= 115) {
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
                switch (old-buildTileCode(type, region)) {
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
			backgroundIndex = 0;
			loadLevelBackground((short) backgroundIndex);
			initMap(2, 2, 4);
			requestRedraw();
			hasStartPiece = false;
			levelData[i+1+4] = 0; 
			levelData[i+1+5] = 0; 
			levelData[i+1+6] = 0; 
			levelData[i+1+7] = 0;
			hasChanged = false;
			return true;
		}
		int rec = readRecord(readInt(levelData, ptr+1), scratchBuffer);

		loadFromBytes(0, scratchBuffer, 0);
		spawnTileObjects();

		// The sign of the status byte only records whether the path check passed. The magnitude
		// minus 1 is the item.
		backgroundIndex = (byte) (Math.abs(levelData[ptr])-1);
		loadLevelBackground((short) backgroundIndex);

		if (rec > 0) {
			int[] targetCells;
			hasStartPiece = (targetCells = findStartCells())!=null;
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
		if ((n = saveRecord(readInt(levelData, ptr+1), scratchBuffer, len+2)) != -1) {
			byte check = verifyPath();
			if (check==-1) {
				// A positive status marks a level whose path passed. A negative status marks one
				// that failed.
				levelData[ptr] = (byte) (backgroundIndex+1);
			} else {
				levelData[ptr] = (byte) -(backgroundIndex+1);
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
		resetSlotName(ptr);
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
            int tileCode;
			if ((tileCode = tileMap[i]+128) <= lastTrackCode || (tileCode >= firstPitCode && tileCode <= lastPitCode)) {
                sum++;
				// Tile 18 counts twice, just as the trace counts special tiles twice.
				if (tileCode == 18) {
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
		if ((targetCells = findStartCells()) == null) {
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
		int value = getTileCode(x, y, z);
		byte lastType = 0;
		byte dir = codeToDirection(value);
		boolean goal = false;
		int len = 0;
		while (!goal) {
			byte currType;

			// Toggles the low bit, turning direction 0 and 1 into each other, and 2 and 3 into
			// each other.
			if (isCurveTile(value)) {
				if ((dir&1) == 0) {
					dir++;
				} else {
					dir--;
				}
			}
			
            // Reverses direction, for example 1 becomes 3.
            if (isReversingCurveTile(value)) {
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
			if ((value = getTileCode(x, y, z)) >= 253) {
				//Try up or down
				z += (z < 2)? 2:-2;
				if ((value = getTileCode(x, y, z)) >= 253) {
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
        if (isPressedThisFrame(393232)) {
            switch(menuCursor) {
            case 0:
                setEditorState((byte)0, (byte)-1);
                break;
            case 1:
                // With unsaved edits, cursors 1 and 4 show command 1 first instead of acting at
                // once.
                if (hasChanged) {
                    setEditorState((byte)3, (byte)1);
                } else {
                    setEditorState((byte)2, (byte)-1);
                }
                break;
            case 2:
                setEditorState((byte)3, (byte)8);
                break;
            case 3:
                setEditorState((byte)5, (byte)-1);
                changeState((byte)11);
                break;
            case 4:
                if (hasChanged) {
                    setEditorState((byte)3, (byte)1);
                } else {
                    changeState((byte)16);
                }
                break;
            }

        }
    }

    private static final void handleEditorMessageInput() {
        if (editorDialog == 8) {
            // name editor: up/down cycle the symbol, left/right move the cursor
            if (anyPressedThisFrame() && !isPressedThisFrame(131072)) {
                hasChanged = true;
            }

            if (isPressedThisFrame(1)) {
                // The symbol cycles through 24..49 and wraps at both ends.
                if (cursorSymbol == 24) {
                    cursorSymbol = 49;
                } else {
                    --cursorSymbol;
                }
            } else if (isPressedThisFrame(2)) {
                if (cursorSymbol == 49) {
                    cursorSymbol = 24;
                } else {
                    ++cursorSymbol;
                }
            } else if (isPressedThisFrame(4)) {
                if (nameCursorPos > 0) {
                    // The slot being left is cleared to -1 before the cursor steps back. Slot 0 is
                    // never cleared this way.
                    nameBuffer[nameCursorPos] = -1;
                    --nameCursorPos;
                }
            } else if (isPressedThisFrame(24)) {
                if (nameCursorPos < 9) {
                    ++nameCursorPos;
                }
            } else if (isPressedThisFrame(131072)) {
                // With no edits this switches to command 2 but does not return, so the save below
                // still runs and a second switchScreen follows.
                if (!hasChanged) {
                    setEditorState((byte)3, (byte)2);
                }

                byte result = saveSlot();
                // A result of -2 skips writing the name. The name goes into bytes 9..18 of the
                // levelIndex record.
                if (result != -2) {
                    for(int i = 0; i < 10; ++i) {
                        levelData[levelIndex * 19 + 9 + i] = nameBuffer[i];
                    }
                }

                // -1 becomes command 2 and -2 becomes command 3. Any other result is used directly
                // as the next command.
                if (result == -1) {
                    result = 2;
                } else if (result == -2) {
                    result = 3;
                }

                setEditorState((byte)3, result);
            } else if (isPressedThisFrame(262144)) {
                setEditorState((byte)0, (byte)-1);
            }

            // The current symbol is written at the cursor after every key, including after a move.
            // Moving right therefore stamps the symbol into the new slot. Moving left leaves -1 in
            // the slot that was left.
            nameBuffer[nameCursorPos] = cursorSymbol;
        } else if (editorDialog == 1) {
            // Command 1 offers two keys. One opens the name editor (command 8). The other carries
            // on with the action that cursor 1 or 4 would have taken without the prompt.
            if (isPressedThisFrame(131088)) {
                setEditorState((byte)3, (byte)8);
            } else if (isPressedThisFrame(262144)) {
                if (menuCursor == 4) {
                    changeState((byte)16);
                } else if (menuCursor == 1) {
                    setEditorState((byte)2, (byte)-1);
                }
            }
        } else if (isPressedThisFrame(131072)) {
            if (editorDialog >= 5 && editorDialog <= 7) {
                setEditorState((byte)3, (byte)2);
                return;
            }
            if (editorDialog == 2 || editorDialog == 3) {
                if (menuCursor == 4) {
                    changeState((byte)16);
                    return;
                }
                if (menuCursor == 1) {
                    setEditorState((byte)2, (byte)-1);
                    return;
                }
            }
            setEditorState((byte)0, (byte)-1);
        }

    }

    private static final void drawEditorMessage() {
        setFont((byte)5, (byte)0);
        if (editorDialog == 8) {
            int width = measureBytes(nameBuffer, 0, nameBuffer.length - 1) + 24;
            int unusedY = 0;
            // Subtraction binds tighter than the shift, so this centres the panel in 240 pixels. A
            // width of 100 gives 70.
            int left = 240 - width >> 1;
            int unusedTop = 0;
            drawPanel(left, 109, width, 42);
            drawBytes(nameBuffer, left + 12, 121, 0, nameBuffer.length - 1);
            drawActiveText(left + 12 + measureBytes(nameBuffer, 0, nameCursorPos - 1), 129, 950);
        } else {
            int height = measureWrapped(220, messageTextStarts[editorDialog], messageTextEnds[editorDialog], 0) + 24;
            int unusedX = 0;
            int unusedLeft = 0;
            int top = 260 - height >> 1;
            drawPanel(3, top + 10, 234, height);
            drawWrappedText(13, top + 12, 214, 1000, messageTextStarts[editorDialog], messageTextEnds[editorDialog], 0);
        }

        int keys = 12;
        if (editorDialog != 1) {
            // Here command 8 gets soft keys 0 and every other command gets 2. Command 1 keeps 12.
            keys = editorDialog != 8 && editorDialog != 1 ? 2 : 0;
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
                // Display index 9 gives 15 when pieceVariant is 1 or less, and 17 otherwise.
                return (byte)(pieceVariant <= 1 ? 15 : 17);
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
        carRouteCount = new byte[6];
        carPathIndex = new int[6];
        baseOffset = new int[6];
        for(int i = 0; i < 6; ++i) {
            routeX[i] = -1;
            carRouteCount[i] = -1;
            carPathIndex[i] = -1;
            baseOffset[i] = -1;
        }
        pathData = loadResource("/routes.bin");
    }

    private static final byte routeExtent(byte car) {
        // This compares point carSegment[car] with the point after it, so that next point must
        // exist.
        int offset = baseOffset[car] + carSegment[car] * 2;
        byte extentX = (byte)Math.abs(pathData[offset] - pathData[offset + 2]);
        byte extentY = (byte)Math.abs(pathData[offset + 1] - pathData[offset + 3]);
        // This is the larger of |dx| and |dy|. For (10,4) to (16,9) it gives 6.
        return extentX > extentY ? extentX : extentY;
    }

    private static final void loadRouteEntry(byte car) {
        byte target = carRouteRecord[car];
        short routeStart = routeDataOffsets[target];
        // A route record is a count N, then N point counts, then all points as (x, y) byte pairs.
        int lengthsStart = routeStart + 1;
        carRouteCount[car] = pathData[routeStart];
        carPathIndex[car] = lengthsStart + carLane[car];
        int pointsStart = routeStart + pathData[routeStart] + 1;
        int skipped = 0;

        for(int i = 0; i < carLane[car]; ++i) {
            skipped += pathData[lengthsStart + i];
        }

        // This skips the points of earlier routes, two bytes each. For example, with counts 4,5,6
        // and carLane 2, the points start at routeStart + 4 + 18.
        baseOffset[car] = pointsStart + skipped * 2;
    }

    private static final byte routeRecordOf(int code) {
        // Codes from lastTrackCode up to firstPitCode have no route. Other codes map by kind to an index into
        // routeDataOffsets.
        if (code >= lastTrackCode && code < firstPitCode) {
            return -1;
        } else {
            switch(spriteKinds[code]) {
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

    private static final int buildTileCode(byte category, byte direction) {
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

            // Categories 26..30 lie in the block starting at firstPitCode, one stride of regionStep per
            // direction. The rest start at regionBounds[direction].
            return alternate ? firstPitCode + (category - 26) + direction * regionStep : regionBounds[direction] + category;
        }
    }

    private static final byte codeToCategory(int code) {
        // Codes 253 and above never map to a category; drawRoutes skips them the same way.
        if (code >= 253) {
            return -1;
        } else {
            // The bound here includes lastTrackCode, whereas routeRecordOf treats lastTrackCode itself as having
            // no route.
            if (code <= lastTrackCode || code >= firstPitCode && code <= lastPitCode) {
                short kind = spriteKinds[code];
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

    private static final byte codeToDirection(int code) {
        // Region codes return their offset from the region start. Low codes return which
        // regionBounds band holds them. The firstPitCode block splits at regionStep into 0 and 1.
        // Anything else returns -1.
        if (code >= firstDecorCode && (code < firstPitCode || code > lastPitCode)) {
            byte region = findRegionIndex(code);
            return (byte)(code - regionOffsets[region]);
        } else if (code >= regionBounds[0] && code < regionBounds[1]) {
            return 0;
        } else if (code >= regionBounds[1] && code < regionBounds[2]) {
            return 1;
        } else if (code >= regionBounds[2] && code < regionBounds[3]) {
            return 2;
        } else if (code >= regionBounds[3] && code <= lastTrackCode) {
            return 3;
        } else if (code >= firstPitCode && code < firstPitCode + regionStep) {
            return 0;
        } else {
            return (byte)(code >= firstPitCode + regionStep && code <= lastPitCode ? 1 : -1);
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

        // Region 6 is checked after the loop and runs up to lastDecorCode inclusive, so it wins
        // over any earlier match. This needs at least seven offsets. The result is -1 when nothing
        // matches.
        if (code >= regionOffsets[6] && code <= lastDecorCode) {
            region = 6;
        }

        return region;
    }

    private static final int[] findStartCells() {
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
                byte direction = codeToDirection(code);
                byte stepX = dirDx[direction];
                byte stepY = dirDy[direction];
                if (direction <= 1) {
                    points[1] = tileIndex(x - stepX, y - stepY, 0);
                    points[2] = tileIndex(x - (stepX << 1), y - (stepY << 1), 0);
                } else {
                    points[1] = points[0];
                    points[0] = tileIndex(x - stepX, y - stepY, 0);
                    points[2] = tileIndex(x + stepX, y + stepY, 0);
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
                byte category = routeRecordOf(code);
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
                        frameGraphics.setColor(colors[route * 3], colors[route * 3 + 1], colors[route * 3 + 2]);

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

                            frameGraphics.drawLine(fromX + baseX, fromY + baseY, toX + baseX, toY + baseY);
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

    private static void allocMinimapFlags() {
        minimapBits = new byte[32];
    }

    // one bit per map column group, set where a matching tile lies
    private static void computeMinimapFlags() {
        int byteIndex = 0;
        int bit = 0;
        int length = tileMap.length;

        // Bits are only ORed in below, so stale bits must be cleared first.
        for(int i = 0; i < minimapBits.length; ++i) {
            minimapBits[i] = 0;
        }

        for(int cell = 0; cell < length; cell += layerCount) {
            for(int layer = 0; layer < layerCount; ++layer) {
                // Only codes 0..88 (bytes -128..-40) are tested. The first layer whose direction
                // is 2 decides the cell, and later layers are ignored.
                if (tileMap[cell + layer] <= -40) {
                    int code = tileMap[cell + layer] + 128;
                    if (spritePackIds[code] == 2) {
                        short kind;
                        // Kinds 13..26 set the bit only for 13, 14, 15, 18, 21 and 24. Any other
                        // kind with direction 2 always sets it.
                        if ((kind = spriteKinds[code]) >= 13 && kind <= 26) {
                            if (kind != 13 && kind != 14 && kind != 15 && kind != 21 && kind != 18 && kind != 24) {
                                break;
                            }
                            minimapBits[byteIndex] |= 1 << bit;
                            break;
                        }
                        minimapBits[byteIndex] |= 1 << bit;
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

    private static void drawMinimap(int left, int top) {
        if (tileMap != null) {
            int x = left;
            int y = top;
            // The clip is reset to the full 240x260 area before drawing.
            frameGraphics.setClip(0, 0, 240, 260);
            frameGraphics.setColor(255, 0, 0);
            // Each map row takes mapWidth >> 3 flag bytes, so the layout assumes rows of a
            // multiple of 8 cells. Each cell is 2x2 pixels.
            int bytesPerRow = mapWidth >> 3;
            int flagIndex = 0;
            // The black plus-shaped outline is drawn for every set cell before any red fill, so
            // the fills cover the outline arms that reach into neighbouring cells.
            frameGraphics.setColor(0, 0, 0);

            // outline pass
            for(int row = 0; row < gridHeight; ++row) {
                for(int column = 0; column < bytesPerRow; ++column) {
                    for(int mask = 1; mask < 129; mask <<= 1) {
                        if ((minimapBits[flagIndex] & mask) != 0) {
                            frameGraphics.fillRect(x - 2, y, 2, 2);
                            frameGraphics.fillRect(x + 2, y, 2, 2);
                            frameGraphics.fillRect(x, y - 2, 2, 2);
                            frameGraphics.fillRect(x, y + 2, 2, 2);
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
            frameGraphics.setColor(255, 0, 0);

            for(int row = 0; row < gridHeight; ++row) {
                for(int column = 0; column < rowBytes; ++column) {
                    for(int mask = 1; mask < 129; mask <<= 1) {
                        if ((minimapBits[index] & mask) != 0) {
                            frameGraphics.fillRect(px, py, 2, 2);
                        }

                        px += 2;
                    }

                    ++index;
                }

                px = left;
                py += 2;
            }

            // Car 0 is marked in white and the other cars in green, each at its cell from
            // carEntity.
            for(int car = 0; car < activeCarCount; ++car) {
                setTileFromSprite(carEntity[car]);
                int carX = left + cellX * 2;
                int carY = top + cellY * 2;
                if (car == 0) {
                    frameGraphics.setColor(255, 255, 255);
                } else {
                    frameGraphics.setColor(0, 255, 0);
                }

                frameGraphics.drawRect(carX, carY, 2, 2);
            }

        }
    }

    // Writes to an existing record, or adds a new one when recordId is -1.
    public static int saveRecord(int recordId, byte[] data, int length) {
        // Returns -1 for null data, a length past the array end, or any RecordStore failure.
        // Otherwise it returns the record id.
        if(data != null && length <= data.length) {
            int result = -1;
            try {
                if(recordId != -1) {
                    recordStore.setRecord(recordId, data, 0, length);
                    result = recordId;
                } else {
                    result = recordStore.addRecord(data, 0, length);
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
            InputStream in = Class.forName("GameScreen").getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for(int read = in.read(); read >= 0; read = in.read()) {
                out.write(read);
            }
            in.close();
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
            return Class.forName("GameScreen").getResourceAsStream("/" + resourceNames[index]);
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
        return ((rand.nextInt() >>> 1) % (b + 1 - a)) + a;
    }

    public static void initState() {
        tileCodeCounts = new short[256];
        entryKinds = new short[30];
        entryPackIds = new byte[30];
        entryPalettes = new byte[30];
        entryFrames = new byte[30];
        entryFlags = new byte[30];
        entryPosX = new short[30];
        entryPosY = new short[30];
        entryPosZ = new short[30];
        entryExtentX = new byte[30];
        entryExtentY = new byte[30];
        entryHeights = new byte[30];
        entryOffsetX = new byte[30];
        entryOffsetY = new byte[30];
        entrySortKeys = new byte[30];
        entryTiles = new byte[30];
        entryLeft = new short[30];
        entryTop = new short[30];
        entryDepth = new short[30];
        queueX = new byte[30];
        queueY = new byte[30];
        queueLayer = new byte[30];
        queueTileCodes = new byte[30];
        queueFrame = new byte[30];

        loadSpriteData();
        canvasWidth = 10;
        canvasHeight = 10;
        clampCamera = true;
        extraTopMargin = 176;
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
        sceneShiftX = x;
        sceneShiftY = y;
    }

    public static void setCanvasSize(int width, int height) {
        canvasWidth = width;
        canvasHeight = height;
    }

    public static void resetView() {
        offsetX = 0;
        offsetY = 0;
        scrollX = 0;
        scrollY = 0;
        lastCameraX = offsetX;
        lastCameraY = offsetY;
        // The buffer is created only once, at the size set before the first call. A later
        // setCanvasSize takes effect only after releaseBuffer.
        if(sceneBuffer == null) {
        	sceneBuffer = javax.microedition.lcdui.Image.createImage(canvasWidth, canvasHeight);
        	sceneBufferGraphics = sceneBuffer.getGraphics();
        	sceneBufferGraphics.setColor(0, 0, 0);
        }
    }

    public static void releaseBuffer() {
        sceneBuffer = null;
        sceneBufferGraphics = null;
    }

    public static void setExtraTopMargin(int value) {
        extraTopMargin = value;
    }

    public static void setTileMargin(int value) {
        tileMargin = value;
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
        if(sceneRedrawRequested) {
            resetScroll();
        }
        pushGraphics(sceneBufferGraphics);
        // Entry tiles are swapped into tileMap only while the buffer is painted. The second call
        // after the sprites swaps them back, so tileMap is unchanged once the frame is done, as
        // long as the same cells are found both times.
        swapEntryTiles();
        int scrollX = bufferOriginX;
        int scrollY = bufferOriginY;
        if(columnStripEnabled) {
            // A column strip spans the full height, so with a vertical origin it is painted in two
            // parts, split where the buffer rows wrap.
            if(bufferOriginY == 0) {
                paintMap(sceneBufferGraphics, columnStripBufferX, columnStripBufferY, columnStripScreenX,
                    0, columnStripWidth, columnStripHeight);
            } else {
                paintMap(sceneBufferGraphics, columnStripBufferX, scrollY, columnStripScreenX,
                    0, columnStripWidth, height - scrollY);
                paintMap(sceneBufferGraphics, columnStripBufferX, 0, columnStripScreenX,
                    height - scrollY, columnStripWidth, scrollY);
            }
        }
        if(wrapColumnStripEnabled) {
            if(bufferOriginY == 0) {
                paintMap(sceneBufferGraphics, wrapColumnStripBufferX, wrapColumnStripBufferY, wrapColumnStripScreenX,
                    0, wrapColumnStripWidth, wrapColumnStripHeight);
            } else {
                paintMap(sceneBufferGraphics, wrapColumnStripBufferX, scrollY, wrapColumnStripScreenX,
                    0, wrapColumnStripWidth, height - scrollY);
                paintMap(sceneBufferGraphics, wrapColumnStripBufferX, 0, wrapColumnStripScreenX,
                    height - scrollY, wrapColumnStripWidth, scrollY);
            }
        }
        if(rowStripEnabled) {
            if(bufferOriginX == 0) {
                paintMap(sceneBufferGraphics, rowStripBufferX, rowStripBufferY, 0,
                    rowStripScreenY, rowStripWidth, rowStripHeight);
            } else {
                paintMap(sceneBufferGraphics, scrollX, rowStripBufferY, 0,
                    rowStripScreenY, width - scrollX, rowStripHeight);
                paintMap(sceneBufferGraphics, 0, rowStripBufferY, width - scrollX,
                    rowStripScreenY, scrollX, rowStripHeight);
            }
        }
        if(wrapRowStripEnabled) {
            if(bufferOriginX == 0) {
                paintMap(sceneBufferGraphics, wrapRowStripBufferX, wrapRowStripBufferY,
                    0, wrapRowStripScreenY, wrapRowStripWidth, wrapRowStripHeight);
            } else {
                paintMap(sceneBufferGraphics, scrollX, wrapRowStripBufferY,
                    0, wrapRowStripScreenY, width - scrollX, wrapRowStripHeight);
                paintMap(sceneBufferGraphics, 0, wrapRowStripBufferY,
                    width - scrollX, wrapRowStripScreenY, scrollX, wrapRowStripHeight);
            }
        }
        // After a full repaint the queued redraws are dropped, since the whole buffer was
        // repainted. Otherwise the queued areas are repainted into the buffer.
        if(sceneRedrawRequested) {
            sceneRedrawRequested = false;
            queueCount = 0;
        } else {
            drawQueue(width, height);
        }
        popGraphics();
        g2.translate(sceneShiftX, sceneShiftY);
        g2.setClip(0, 0, width, height);
        // The back buffer wraps around; draw it in up to four pieces.
        if(bufferOriginX == 0) {
            // Anchor 20 is TOP|LEFT. The buffer is drawn shifted back by its origin, and drawn
            // again at width - origin or height - origin for the wrapped part, so the buffer's
            // origin column and row appear at screen 0,0.
            if(bufferOriginY == 0) {
                g2.drawImage(sceneBuffer, 0, 0, 20);
            } else {
                g2.drawImage(sceneBuffer, 0, -scrollY, 20);
                g2.drawImage(sceneBuffer, 0, height - scrollY, 20);
            }
        } else if(bufferOriginY == 0) {
            g2.drawImage(sceneBuffer, -scrollX, 0, 20);
            g2.drawImage(sceneBuffer, width - scrollX, 0, 20);
        } else {
            // With both origins set, each of the four quarters is drawn under its own clip so the
            // pieces never overlap.
            g2.drawImage(sceneBuffer, -scrollX, -scrollY, 20);
            g2.setClip(width - scrollX, 0, scrollX, height - scrollY);
            g2.drawImage(sceneBuffer, width - scrollX, -scrollY, 20);
            g2.setClip(0, height - scrollY, width - scrollX, scrollY);
            g2.drawImage(sceneBuffer, -scrollX, height - scrollY, 20);
            g2.setClip(width - scrollX, height - scrollY, scrollX, scrollY);
            g2.drawImage(sceneBuffer, width - scrollX, height - scrollY, 20);
        }
        g2.setClip(0, 0, width, height);
        sortSprites();
        paintSprites(g2, width, height);
        swapEntryTiles();
        // Translation and the caller's clip are restored, so the Graphics passed in is left as it
        // came.
        g2.translate(-sceneShiftX, -sceneShiftY);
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
            int srcX = left + bufferOriginX;
            int srcY = top + bufferOriginY;
            // The area straddles the right edge, so it is split in two, or in four when it also
            // straddles the bottom edge.
            if(srcX + w > maxX && srcX < maxX) {
                if(srcY + h <= maxY || srcY >= maxY) {
                    int wrapY = srcY;
                    int baseY = srcY - bufferOriginY;
                    if(srcY >= maxY)
                        wrapY = srcY - maxY;
                    paintMap(sceneBufferGraphics, srcX, wrapY, srcX - bufferOriginX, baseY,
                        maxX - srcX, h);
                    paintMap(sceneBufferGraphics, 0, wrapY, maxX - bufferOriginX, baseY,
                        (srcX + w) - maxX, h);
                } else {
                    paintMap(sceneBufferGraphics, srcX, srcY, srcX - bufferOriginX, srcY - bufferOriginY,
                        maxX - srcX, maxY - srcY);
                    paintMap(sceneBufferGraphics, 0, srcY, maxX - bufferOriginX, srcY - bufferOriginY,
                        (srcX + w) - maxX, maxY - srcY);
                    paintMap(sceneBufferGraphics, srcX, 0, srcX - bufferOriginX, maxY - bufferOriginY,
                        maxX - srcX, (srcY + h) - maxY);
                    paintMap(sceneBufferGraphics, 0, 0, maxX - bufferOriginX, maxY - bufferOriginY,
                        (srcX + w) - maxX, (srcY + h) - maxY);
                }
            } else {
                int wrapX = srcX;
                int baseX = srcX - bufferOriginX;
                if(srcX >= maxX)
                    wrapX = srcX - maxX;
                if(srcY + h <= maxY) {
                    paintMap(sceneBufferGraphics, wrapX, srcY, baseX, srcY - bufferOriginY, w, h);
                } else if(srcY < maxY) {
                    paintMap(sceneBufferGraphics, wrapX, srcY, baseX, srcY - bufferOriginY, w, maxY - srcY);
                    paintMap(sceneBufferGraphics, wrapX, 0, baseX, maxY - bufferOriginY, w, (srcY + h) - maxY);
                } else {
                    paintMap(sceneBufferGraphics, wrapX, srcY - maxY, baseX, srcY - bufferOriginY, w, h);
                }
            }
        }
    }

    private static void drawQueue(int width, int height) {
        for(int i = 0; i < queueCount; i++) {
            int depth;
            // Depths are stored as depth - 128 to fit a byte. Stored values 125..127, which are
            // depths 253..255, are skipped.
            if((depth = queueTileCodes[i]) < 125) {
                depth += 128;
                // Only sprite entries with a non-negative kind are drawn; loadSpriteData reads no
                // direction byte for the others.
                if(spriteKinds[depth] >= 0) {
                    tileToScreen(queueX[i], queueY[i]);
                    int drawX = screenX + spriteOffsetX[depth];
                    // Each queued row lifts the sprite by 22 pixels.
                    int drawY = (screenY + 22) + spriteOffsetY[depth] - queueLayer[i] * 22;
                    drawArgs[0] = spriteKinds[depth];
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
                    setPackFrame(spritePackIds[depth], (byte)0);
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
        queueCount = 0;
    }

    // Works out which strips of the wrapping back buffer must be repainted after a scroll.
    private static void updateScroll(int dx, int dy) {
        int absDx = dx < 0 ? -dx : dx;
        int absDy = dy < 0 ? -dy : dy;
        int width = sceneBuffer.getWidth();
        int height = sceneBuffer.getHeight();
        int scrollX = bufferOriginX;
        int scrollY = bufferOriginY;
        columnStripEnabled = false;
        wrapColumnStripEnabled = false;
        rowStripEnabled = false;
        wrapRowStripEnabled = false;
        if(absDx < width && absDy < height) {
            // Scrolling right by dx exposes a dx-wide strip starting at the buffer's wrap origin.
            // Example: with width 100, origin 90 and dx 20, columns 90..99 are repainted as one
            // strip and columns 0..9 as a second, and the new origin is 10. When origin plus dx is
            // exactly the width, only the first strip is used and the origin becomes 0.
            if(dx > 0) {
                if(scrollX + dx >= width) {
                    columnStripBufferX = scrollX;
                    columnStripBufferY = 0;
                    columnStripWidth = width - scrollX;
                    columnStripHeight = height;
                    columnStripScreenX = width - dx;
                    columnStripEnabled = true;
                    if(scrollX + dx > width) {
                        wrapColumnStripBufferX = 0;
                        wrapColumnStripBufferY = 0;
                        wrapColumnStripWidth = dx - columnStripWidth;
                        wrapColumnStripHeight = height;
                        wrapColumnStripEnabled = true;
                        wrapColumnStripScreenX = columnStripScreenX + columnStripWidth;
                        bufferOriginX = wrapColumnStripWidth;
                    } else {
                        bufferOriginX = 0;
                    }
                } else {
                    columnStripBufferX = scrollX;
                    columnStripBufferY = 0;
                    columnStripWidth = dx;
                    columnStripHeight = height;
                    columnStripEnabled = true;
                    bufferOriginX = scrollX + dx;
                    columnStripScreenX = width - dx;
                }
            } else if(dx < 0) {
                // Scrolling left can wrap below column 0. The strip at the right end of the
                // buffer, absDx - origin wide, is repainted, plus columns 0..origin-1 when the
                // origin was not 0. Example: with width 100, origin 5 and dx -20, a 15-wide strip
                // at 85 and a 5-wide strip at 0 are repainted, and the new origin is 85.
                if(scrollX + dx < 0) {
                    wrapColumnStripWidth = absDx - scrollX;
                    wrapColumnStripBufferX = width - wrapColumnStripWidth;
                    wrapColumnStripBufferY = 0;
                    wrapColumnStripHeight = height;
                    wrapColumnStripScreenX = 0;
                    wrapColumnStripEnabled = true;
                    if(scrollX != 0) {
                        columnStripBufferX = 0;
                        columnStripBufferY = 0;
                        columnStripWidth = scrollX;
                        columnStripHeight = height;
                        columnStripScreenX = wrapColumnStripWidth;
                        columnStripEnabled = true;
                    }
                    bufferOriginX = wrapColumnStripBufferX;
                } else {
                    columnStripBufferX = scrollX + dx;
                    columnStripBufferY = 0;
                    columnStripWidth = absDx;
                    columnStripHeight = height;
                    columnStripEnabled = true;
                    columnStripScreenX = 0;
                    bufferOriginX = columnStripBufferX;
                }
            }
            // Rows use the same wrap arithmetic as columns. The seamC strip covers rows next to
            // the old origin, and seamD covers rows that wrap past the top or bottom edge of the
            // buffer.
            if(dy > 0) {
                if(scrollY + dy >= height) {
                    rowStripBufferX = 0;
                    rowStripBufferY = scrollY;
                    rowStripWidth = width;
                    rowStripHeight = height - scrollY;
                    rowStripScreenY = height - dy;
                    rowStripEnabled = true;
                    if(scrollY + dy > height) {
                        wrapRowStripBufferX = 0;
                        wrapRowStripBufferY = 0;
                        wrapRowStripWidth = width;
                        wrapRowStripHeight = dy - rowStripHeight;
                        wrapRowStripScreenY = rowStripScreenY + rowStripHeight;
                        wrapRowStripEnabled = true;
                        bufferOriginY = wrapRowStripHeight;
                    } else {
                        bufferOriginY = 0;
                    }
                } else {
                    rowStripBufferX = 0;
                    rowStripBufferY = scrollY;
                    rowStripWidth = width;
                    rowStripHeight = dy;
                    rowStripEnabled = true;
                    rowStripScreenY = height - dy;
                    bufferOriginY = scrollY + dy;
                }
            } else if(dy < 0) {
                if(scrollY + dy < 0) {
                    wrapRowStripBufferX = 0;
                    wrapRowStripHeight = absDy - scrollY;
                    wrapRowStripBufferY = height - wrapRowStripHeight;
                    wrapRowStripWidth = width;
                    wrapRowStripScreenY = 0;
                    wrapRowStripEnabled = true;
                    if(scrollY != 0) {
                        rowStripBufferX = 0;
                        rowStripBufferY = 0;
                        rowStripWidth = width;
                        rowStripHeight = scrollY;
                        rowStripScreenY = wrapRowStripHeight;
                        rowStripEnabled = true;
                    }
                    bufferOriginY = wrapRowStripBufferY;
                } else {
                    rowStripBufferX = 0;
                    rowStripBufferY = scrollY + dy;
                    rowStripWidth = width;
                    rowStripHeight = absDy;
                    rowStripEnabled = true;
                    rowStripScreenY = 0;
                    bufferOriginY = rowStripBufferY;
                }
            }
        } else {
            // A move of a whole buffer width or height or more leaves nothing to reuse. The origin
            // goes back to 0,0 and the whole buffer is repainted as one strip.
            bufferOriginX = 0;
            bufferOriginY = 0;
            columnStripBufferY = 0;
            columnStripBufferX = 0;
            columnStripWidth = width;
            columnStripHeight = height;
            columnStripScreenX = 0;
            columnStripEnabled = true;
        }
    }

    public static void resetScroll() {
        columnStripBufferX = 0;
        columnStripWidth = sceneBuffer.getWidth();
        columnStripBufferY = 0;
        columnStripHeight = sceneBuffer.getHeight();
        columnStripScreenX = 0;
        columnStripEnabled = true;
        bufferOriginX = 0;
        bufferOriginY = 0;
        wrapColumnStripEnabled = false;
        rowStripEnabled = false;
        wrapRowStripEnabled = false;
        // The next centerCamera measures its move from this offset.
        lastCameraX = offsetX;
        lastCameraY = offsetY;
        // Queued redraws are dropped, because the full repaint covers them.
        queueCount = 0;
    }

    public static void requestRedraw() {
        sceneRedrawRequested = true;
    }

    public static void setCellOverlay(int tile, int param, int x, int y, int overlay) {
        // This is a row-major index over mapWidth columns. The tile is stored as tile - 128 so
        // that 0..255 fits a byte; for example, tile 200 is kept as 72.
        int index = y * mapWidth + x;
        cacheBuffer[index] = (byte)(tile - 128);
        overlayIndex[index] = (byte)overlay;
        overlayParam[index] = (byte)param;
    }

    public static void queueDraw(int depth, int frame, int x, int y, int row) {
        // Appends at queueCount. There is room for 30 entries between clears by drawQueue or
        // resetScroll.
        queueX[queueCount] = (byte)x;
        queueY[queueCount] = (byte)y;
        queueLayer[queueCount] = (byte)row;
        queueTileCodes[queueCount] = (byte)(depth - 128);
        queueFrame[queueCount] = (byte)frame;
        queueCount++;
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
        offsetX = -scrollX + (width >> 1);
        offsetY = -scrollY + (height >> 1);
        if(clampCamera) {
            // While clampCamera, a scene narrower than the screen is centred, and a wider one
            // is pushed back so no gap shows past either bound. Example: width 240 with bounds
            // -100..100 gives offsetX ((240 - 200) >> 1) + 100 = 120.
            if(width >= boundRight - boundLeft) {
                offsetX = ((width - (boundRight - boundLeft) >> 1) - boundLeft);
            } else {
                int rightGap;
                if((rightGap = width - (offsetX + boundRight)) > 0)
                    offsetX += rightGap;
                int leftGap;
                if((leftGap = offsetX + boundLeft) > 0)
                    offsetX -= leftGap;
            }
            if(height >= bottomBound - boundTop) {
                offsetY = ((height - (bottomBound - boundTop) >> 1) - boundTop);
            } else {
                int bottomGap;
                if((bottomGap = height - (offsetY + bottomBound)) > 0)
                    offsetY += bottomGap;
                int topGap;
                if((topGap = offsetY + boundTop) > 0)
                    offsetY -= topGap;
            }
        }
        if(!repaintAfterMapLoad) {
            // The buffer scrolls opposite to the offset, so an offset drop of 10 is a buffer
            // scroll of +10.
            updateScroll(-(offsetX - lastCameraX), -(offsetY - lastCameraY));
            lastCameraX = offsetX;
            lastCameraY = offsetY;
        } else {
            // While repaintAfterMapLoad is set, the whole buffer is repainted instead of scrolled. The flag is
            // then cleared, so it applies to one frame only.
            resetScroll();
            repaintAfterMapLoad = false;
        }
    }

    public static int getTileCellHeight(int index) {
        // Low three bits, giving 0..7.
        return spriteFlags[index] & 7;
    }

    public static boolean isTileMirroredX(int index) {
        if((spriteFlags[index] & 0x40) > 0)
            return true;
        return false;
    }

    public static boolean isEntryFlipped(int index) {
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

    public static void setEntryPalette(int index, int layer) {
        entryPalettes[index] = (byte)layer;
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
            spriteExtentX = new byte[count];
            spriteExtentY = new byte[count];
            spriteKinds = new short[count];
            spritePackIds = new byte[count];
            for(int i = 0; i < count; i++) {
                spriteFlags[i] = dis.readByte();
                spriteOffsetX[i] = dis.readByte();
                spriteOffsetY[i] = dis.readByte();
                if((spriteFlags[i] & 0x20) > 0) {
                    spriteExtentX[i] = dis.readByte();
                    spriteExtentY[i] = dis.readByte();
                } else {
                    // -106 marks entries that have no 0x20 data.
                    spriteExtentX[i] = -106;
                    spriteExtentY[i] = -106;
                }
                spriteKinds[i] = dis.readShort();
                if(spriteKinds[i] >= 0) {
                    spritePackIds[i] = dis.readByte();
                } else {
                    spritePackIds[i] = -1;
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
        // Example: mapWidth 10 gives boundRight (5 + 1) * 88 = 528, or 484 when compact. With
        // gridHeight 8, bottomBound is ((17 >> 1) + 1) * 44 = 396.
        boundRight = ((mapWidth >> 1) + 1) * 88 - inset;
        boundLeft = -(((gridHeight >> 1) + 1) * 88 - inset);
        bottomBound = (((mapWidth + gridHeight - 1) >> 1) + 1) * 44;
        // boundTop drops 22 per layer and further by extraTopMargin, which initState sets to 176.
        // Example: 3 layers give -66 - 176 = -242.
        topBoundBeforeMargin = -22 * layerCount;
        boundTop = topBoundBeforeMargin - extraTopMargin;
    }

  /**
   * Calcula los limites en pantalla de los tiles ocupados del mapa
   */
  public static void computeBounds(boolean full) {
    // If no layer holds a drawable tile, the bounds keep these sentinel values.
    int leftBound = 32767;
    int rightBound = -32767;
    int topBound = 32767;
    int botBound = -32767;

    for (int row = 0; row < gridHeight; row++) {
      int rowOffset = row * rowStride;
      for (int col = 0; col < mapWidth; col++) {
        int tileIndex = rowOffset + col * layerCount;
        for (int l = 0; l < layerCount; l++) {
          int tile;
          if ((tile = tileMap[tileIndex + l]) < 125) {
            // A negative spriteKinds entry means the tile has no sprite, so it adds nothing to the
            // bounds.
            if (spriteKinds[tile += 128] >= 0) {
              tileToScreen(col, row);
              if (screenX < leftBound) { leftBound = screenX; }
              if (screenX > rightBound) { rightBound = screenX; }

              // This shifts the shared screenY field itself, so the value from tileToScreen is
              // gone after this line.
              screenY += 44;
              int yPos = screenY - spriteOffsetY[tile] - 22 * (l + getTileCellHeight(tile));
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
    topBoundBeforeMargin     = topBound;
    boundTop    = topBound - extraTopMargin;
    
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
      int recordSection;
      while (true) {
        // Each record is a short length followed by a section id byte. A length of 0 ends the
        // list, so a missing section returns false.
        if ((readed=i.readShort()) == 0) {
          return false;
        }
        recordSection = i.readByte() + 128;
        if (recordSection != section) {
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
      int mapLayerCount = i.readByte() >> 1;

      // Number of 4-layer slabs, rounded up: for example mapLayerCount = 6 gives 1 + 1 = 2.
      accum = 0;
      if ((mapLayerCount & 0x03) != 0) {
        accum++;
      }
      accum += mapLayerCount >> 2;

      // The map is reset before the blocks are read. If a read then fails, the map stays partly
      // filled and repaintAfterMapLoad is left as it was.
      initMap(blocksX, blocksY, mapLayerCount);

      for (int row = 0; row < blocksY; row++) {
        for (int col = 0; col < blocksX; col++) {
          for (int level = 0; level < accum; level++) {
            readBlock(i, col, row, level);
          }
        }
      }
      markEmptyCells();
      repaintAfterMapLoad = true;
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
          setTileCode(type, x, y, z);
        }
        totalTiles--;
      }
      totalSpriteTypes--;
    }
  }


  public static void initMap(int w, int v, int t) {
    // Sizes are in 8-cell blocks. For example w=2, v=3, t=4 gives a 16x24 map, cellNum 384,
    // rowStride 64 and 1536 tile bytes.
    mapWidth  = w << 3;
    gridHeight = v << 3;
    layerCount = t;

    cellNum = mapWidth * gridHeight;
    rowStride = mapWidth * layerCount;
    tileMap = new byte[cellNum * layerCount];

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
  private static void markEmptyCells() {
    int cellIdx = 0;
    for (int c = 0; c < cellNum; c++) {
      boolean allFree = true;
      for (int l = 0; l < layerCount; l++) {
        // A cell counts as free only if every layer is still 127.
        if (tileMap[cellIdx + l] != 127) {
          allFree = false;
          break;
        }
      }

      // Fully empty cells get 125 so they can be told apart from partly empty ones. The draw loops
      // skip both, because they test for values below 125.
      if (allFree) {
        for (int l = 0; l < layerCount; l++) {
          tileMap[cellIdx + l] = 125;
        }
      }
      cellIdx += layerCount;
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
    // Lines are 22 pixels apart. Stacked layers and extraTopMargin lift tiles upward, so rows below
    // the view can still show.
    int lines = (visibleHeight + 22 * layerCount + extraTopMargin) / 22 + 3 + tileMargin;
    tileToScreen(tileCol, tileRow);

    int drawX = screenX + offsetX - (px - x);
    int drawY = screenY + 22 + offsetY - (py - y);
    int rowBreak = 1;
    int clipRight = x + visibleWidth;
    int clipBottom = y + visibleHeight;

    int col = tileCol;
    int row = tileRow;
    int currentX = drawX;
    int currentY = drawY;
    // One step right on screen is col+1 and row-1, so the index moves by one cell forward and one
    // map row back.
    int tileInc = layerCount - rowStride;

    int idx = row * rowStride + col * layerCount;
    int tileIdxInc = 0 + (1 - mapWidth);
    int tileIdx = row * mapWidth + col;

    // draw things
    for (int line = 0; line < lines; line++) {
      int baseCol = col;
      int baseRow = row;
      int baseIdx = idx;
      int baseTileIdx = tileIdx;

      for (int step = 0; step < tilesPerLine && row >= 0 && col < mapWidth; step++) {
        // Cells off the map are skipped but still advance the walk. The loop condition stops once
        // the walk can only leave the map.
        if (col < 0 || row >= gridHeight) {
          col++;
          row--;
          currentX += 88;
          idx += tileInc;
          tileIdx += tileIdxInc;
          continue;
        }
        for (int l = 0; l < layerCount; l++) {
          // The cursor diamond, 88 wide and 44 tall, is drawn before this layer's tile, so the
          // tile covers it.
          if (gridVisible && l == gridLayer) {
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
            if (spriteKinds[tileIndex] >= 0) {
              int spriteOffset = 22 * l;

              drawArgs[0] = spriteKinds[tileIndex];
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
              if (cursorState != spritePackIds[tileIndex]) {
                cursorState = (byte) spritePackIds[tileIndex];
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
            if (spriteKinds[tileIndex] >= 0) {
              int overlayFrame = (int) overlayParam[tileIdx];
              int spriteOffset = 22 * l;

              drawArgs[0] = spriteKinds[tileIndex];
              int drawSpriteX = currentX + spriteOffsetX[tileIndex];
              int drawSpriteY = currentY + spriteOffsetY[tileIndex] - spriteOffset;
              drawArgs[1] = overlayFrame;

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

              if (cursorState != spritePackIds[tileIndex]) {
                cursorState = (byte) spritePackIds[tileIndex];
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
        col++;
        row--;
        currentX += 88;
        idx += tileInc;
        tileIdx += tileIdxInc;
      }
      // Lines alternate: one starts a column further along at the same x, the next starts a row
      // further along and 44 pixels to the left. Each line is 22 pixels lower.
      rowBreak = rowBreak == 0 ? 1 : 0;
      currentY += 22;
      currentX = drawX;
      if (rowBreak != 0) {
        col = baseCol + 1;
        row = baseRow;
        idx = baseIdx + layerCount;
        tileIdx = baseTileIdx + 1;
      } else {
        col = baseCol;
        row = baseRow + 1;
        idx = baseIdx + rowStride;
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
      if (entryKinds[c] < 0) {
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
        positionToScreen(entryPosX[c], entryPosY[c]);
        entryLeft[visibleCount] = (short) c;
        entryTop[visibleCount] = (short) screenX;
        entryDepth[visibleCount] = (short) screenY;
        visibleCount++;
      }
    }

    // Selection sort: lower entrySortKeys are drawn first. Ties are broken by height overlap, then
    // by screen depth, then by depth plus Z, then by entry index.
    for (int i = 0; i < visibleCount; i++) {
      int cur = i;
      for (int j = i + 1; j < visibleCount; j++) {
        byte candidateKey = entrySortKeys[entryLeft[j]];
        byte bestKey = entrySortKeys[entryLeft[cur]];

        if (candidateKey < bestKey) {
          cur = j;
        } else if (candidateKey == bestKey) {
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
        positionToScreen(entryPosX[index], entryPosY[index]);
        entryTop[i]= (short) screenX;
        entryDepth[i]= (short) screenY;
      }
    }

  }

  private static void paintSprites(Graphics g, int width, int height) {
    for (int i = 0; i < visibleCount; i++) {
      int indx = (int) entryLeft[i];
      setPackFrame(entryPackIds[indx], entryPalettes[indx]);

      // posZ lifts the sprite upward on screen.
      int anchorX = entryTop[i] + entryOffsetX[indx] + offsetX;
      int anchorY = entryDepth[i] + entryOffsetY[indx] + offsetY - entryPosZ[indx];

      int spriteX = entryExtentX[indx] + 128;
      int spriteY = entryExtentY[indx] + 128;

      // The sub-offsets are projected 2:1. For example spriteX=5, spriteY=3 gives x+2 and y+2+1,
      // plus 1 more because spriteX is odd, so y+4.
      int finalX = anchorX + (spriteX - spriteY);
      int finalY = anchorY + ((spriteX >> 1) + (spriteY >> 1));
      if ((spriteX & 1) > 0) {
        finalY++;
      }

      if ((entryFlags[indx] & 0x08) <= 0) {
        drawArgs[0] = entryKinds[indx];
        drawArgs[1] = (int) entryFrames[indx];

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
      int w = boundsOut[0];
      int h = boundsOut[1];
      int drawX = finalX - boundsOut[2];
      int drawY = finalY - boundsOut[3];

      if (drawX < width
          && drawY < height
          && drawX + w > 0
          && drawY + h > 0) {
        g.setClip(0, 0, width, height);

        drawSprite(finalX, finalY, drawArgs);

        // Unless flag 0x20 is set, the map blocks in front of the sprite are redrawn over it.
        if ((entryFlags[indx] & 0x20) <= 0) {
          paintLayer(g, width, height, drawX, drawY, w, h,
              entryPosX[indx], entryPosY[indx], entryPosZ[indx],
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
    int lines = occlusionRows;
    tileToScreen(mapScrX, mapScrY);
    int baseX = screenX + offsetX;
    int baseY = screenY + 22 + offsetY;

    int spriteScrRight = spriteScrX + spriteWidth;
    int spriteScrBottom = spriteScrY + spriteHeight;
    int left = mapX + sx;
    int top = mapY + sy;
    // Sprite far corner: position plus sub-offset on x and y, and base plus height on Z.
    int spriteTopZ = mapTop + sh;

    int offs = 0;
    int col = mapScrX;
    int row = mapScrY;
    int blockScreenX = baseX;
    int mapNum = row * rowStride + col * layerCount;
    int xInc = layerCount - rowStride;

    int overlayCell = row * mapWidth + col;
    int overlayCellInc = 0 + (1 - mapWidth);
    // draw blocks in MAP
    for (int j = 0; j < lines; j++) {
      int baseCol = col;
      int baseRow = row;
      int curMapNum = mapNum;
      int curOverlayCell = overlayCell;

      for (int i = 0; i < 3 && row >= 0 && col < mapWidth; i++) {
        if (col < 0 || row >= gridHeight) {
          col++;
          row--;
          blockScreenX += 88;
          mapNum += xInc;
          overlayCell += overlayCellInc;
          continue;
        }

        for (int l = 0; l < layerCount; l++) {
          int curBlock = tileMap[mapNum + l];
          if (curBlock < 125) {
            curBlock += 128;
            // Blocks with flag 0x08 are never drawn over sprites. The block height is the low 3
            // flag bits times 22.
            if (spriteKinds[curBlock] >= 0 && (spriteFlags[curBlock] & 0x08) <= 0) {
              int blockZ = l * 22;

              int h = (spriteFlags[curBlock] & 0x07) * 22;
              int blockX = col * 22;
              int blockY = row * 22;
              // The block must reach above the sprite's base, extend past its near x and y, and
              // lie in front on at least one axis.
              if (mapTop < blockZ + h
                  && mapX < blockX + 22
                  && mapY < blockY + 22
                  && (blockX >= left || blockY >= top || blockZ >= spriteTopZ)) {
                int spriteNum = curBlock;
                int drawX = blockScreenX + spriteOffsetX[spriteNum];
                int drawY = baseY + spriteOffsetY[spriteNum] - blockZ;

                drawArgs[0] = spriteKinds[spriteNum];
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
                if (cursorState != spritePackIds[spriteNum]) {
                  cursorState = (byte) spritePackIds[spriteNum];
                  setPackFrame(cursorState, (byte)0);
                }

                // check if we need to draw this sprite
                computeSpriteBounds(drawArgs, boundsOut);
                int drawBoxLeft = drawX - boundsOut[2];
                int drawBoxTop = drawY - boundsOut[3];
                int drawBoxRight;
                int drawBoxBottom;
                if (drawBoxLeft < width
                    && drawBoxTop < height
                    && (drawBoxRight = drawBoxLeft + boundsOut[0]) > 0
                    && (drawBoxBottom = drawBoxTop + boundsOut[1]) > 0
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
          if ((curBlock = cacheBuffer[overlayCell]) < 125 && l == (int) overlayIndex[overlayCell]) {
            int spriteNum = curBlock + 128;
            if (spriteKinds[spriteNum] >= 0 && (spriteFlags[spriteNum] & 0x08) <= 0) {
              int blockZ = l * 22;
              int h = (spriteFlags[spriteNum] & 0x07) * 22;
              int blockX = col * 22;
              int blockY = row * 22;

              if (mapTop < blockZ + h
                  && mapX < blockX + 22
                  && mapY < blockY + 22
                  && (blockX >= left || blockY >= top || blockZ >= spriteTopZ)) {
                int drawX = blockScreenX + spriteOffsetX[spriteNum];
                int drawY = baseY + spriteOffsetY[spriteNum] - blockZ;

                drawArgs[0] = spriteKinds[spriteNum];
                drawArgs[1] = (int) overlayParam[overlayCell];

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

                if (cursorState != spritePackIds[spriteNum]) {
                  cursorState = (byte) spritePackIds[spriteNum];
                  setPackFrame(cursorState, (byte)0);
                }

                computeSpriteBounds(drawArgs, boundsOut);
                int drawBoxLeft = drawX - boundsOut[2];
                int drawBoxTop = drawY - boundsOut[3];
                int drawBoxRight;
                int drawBoxBtm;

                if (drawBoxLeft < width
                    && drawBoxTop < height
                    && (drawBoxRight = drawBoxLeft + boundsOut[0]) > 0
                    && (drawBoxBtm = drawBoxTop + boundsOut[1]) > 0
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
        col++;
        row--;
        blockScreenX += 88;

        mapNum += xInc;
        overlayCell += overlayCellInc;
      }
      // Same line alternation as paintMap: col+1 shifts 44 pixels right, row+1 shifts 44 pixels
      // left.
      offs = offs == 0 ? 1 : 0;
      baseY += 22;

      if (offs != 0) {
        col = baseCol + 1;
        row = baseRow;
        mapNum  = curMapNum + layerCount;
        overlayCell = curOverlayCell + 1;
        blockScreenX = baseX + 44;
      } else {
        col = baseCol;
        row = baseRow + 1;
        mapNum  = curMapNum + rowStride;
        overlayCell = curOverlayCell + mapWidth;
        blockScreenX = baseX;
      }

    }
  }
 
  /**
   * Convierte una posicion del mapa en coordenadas isometricas de pantalla (screenX, screenY)
   */
  public static void positionToScreen(int nW, int nH) {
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
