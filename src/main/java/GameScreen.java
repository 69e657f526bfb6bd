import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameScreen extends GameCanvas implements Runnable
{

    // Definiciones de las animaciones del juego
    public final static String[] PROPS_SPRITES_NAMES = {"cocheF1", "decoracion", "pack", "editor", "juego", "f"};

    /**
     * Parallel to PROPS_SPRITES_NAMES; one entry per sprite set, in the same order.
     */
    public final static byte PROPS_SPRITES_NUMANIMFRAMES[] = {7, 0, 0, 0, 0, 2};

    public static final String[] imageNames =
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

    public static byte screen;

    private static byte transition = 0;

    public static byte[] sharedData;

    /**
     * Capacity 1 grows by 1 per element. The queue holds only pending hide and show events (1 and
     * 2).
     */
    private static Vector events = new Vector(1, 1);

    // Utiles para KeyPressed, KeyReleased
    private static int keyPressed;
    private static int keyReleased;
    private static int keysOn;
    private static int keysOff;
    private static int keysPressed;
    public static int lastK;

    // Combinaciones de giro (bits 0x1ff) y volteo (0x2000 horizontal, 0x4000 vertical)
    public static final int[] charMasks = {0, 90, 24576, 24666, 8192, 16474, 16384, 8282};
    public static final int[] spriteTransforms = {0, 5, 3, 6, 2, 7, 1, 4};

    private static int[] drawParams;
    private static Image backgroundImage2;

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

    public static SpritePack levels[];

    public static byte currentPackIndex;
    public static byte currentPackFrame;

    public static final String[] carImagePaths;

    public static boolean exit;

    private static final String[] optionLabels;
    private static final String[] bankNames;

    private static final int playerDurations[];

    public static boolean musicOn;
    private static int currentSound;
    private static long soundStartTime;
    private static long soundElapsed;
    private static byte[] soundData;
    public static boolean[] soundLoaded;
    public static boolean[] soundLooping;
    private static Player[] players;
    public static RecordStore recordStore;
    public static byte[] recordData;
    public static int saveRecordId;
    public static int saveSize;
    private static int menuOption;
    private static int menuOffset;
    private static boolean menuActive;
    private static int menuCount;
    public static int scrollX;
    public static int scrollY;
    public static int viewWidth;
    public static int viewHeight;
    public static int tileSize;
    public static byte[] mapData;
    public static int mapWidth;
    public static int mapHeight;
    public static int cursorX;
    public static int cursorY;
    public static int cursorLayer;
    private static int loadStep;
    private static int loadTotal;
    private static byte[] pieceTypes;
    private static byte[] pieceRotations;
    private static byte[] pieceHeights;
    public static byte[] trackTiles;
    public static byte[] trackDirs;
    public static byte[] trackFlags;
    public static byte[] trackOrder;
    public static byte[] trackLinks;
    public static short[] trackPosX;
    public static byte[] trackLanes;
    public static short[] trackPosY;
    public static byte[] carPositions;
    public static byte[] carLaps;
    public static byte[] carStates;
    public static byte[] carTypes;
    public static short[] carX;
    public static short[] carY;
    public static short[] carSpeed;
    public static byte[] carDirs;
    public static byte[] carColors;
    public static byte[] carSegments;
    public static byte[] carTargets;
    public static byte[] carDamage;
    public static byte[] carGears;
    private static byte[] decoTypes;
    private static short[] decoX;
    private static short[] decoY;
    private static short[] decoZ;
    private static short decoCount;
    private static int cameraX;
    private static int cameraY;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static int cameraSpeed;
    private static boolean cameraLocked;
    private static int raceTime;
    private static int lapTime;
    private static int bestLap;
    private static int countdown;
    private static int raceState;
    private static int playerLap;
    private static int playerPosition;
    private static int playerSpeed;
    private static int playerAccel;
    private static int playerAngle;
    private static int playerSegment;
    private static int playerOffset;
    private static int playerFuel;
    private static int playerTyres;
    private static int playerScore;
    private static boolean braking;
    private static boolean accelerating;
    private static boolean turboOn;
    private static int turboTime;
    private static int pitTime;
    private static int pitState;
    private static int pitCounter;
    private static boolean inPit;
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    private static int bufferState;
    private static byte[] editorPieces;
    private static byte[] editorRotations;
    private static byte[] editorHeights;
    private static byte[] editorUndo;
    private static byte[] editorClipboard;
    private static boolean editorChanged;
    public static int editorX;
    public static int editorY;
    public static int editorWidth;
    public static int editorHeight;
    public static int editorPiece;
    public static int editorRotation;
    public static int editorPage;
    public static int editorMode;
    public static int[] clipRect;
    private static int[] currentColor;
    private static int fadeStep;
    private static int fadeSteps;
    private static int fadeTarget;
    private static int fadeAlpha;
    private static boolean fadeDone;
    private static int[] targetColor;
    private static int flashTimer;
    private static Image tempImage;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static short[] textOffsets;
    public static int[] textLines;
    public static final String[] resourceFiles;
    private static Graphics textGraphics;
    private static byte language;
    private static int textScroll;
    private static int textX;
    private static int textY;
    private static byte fontId;
    private static int textWidth;
    private static boolean textDirty;
    public static Image fontImage;
    private static byte fontColor;
    public static final byte[] stepSizes;
    public static final int[] bestTimes;
    public static int[] menuTextIds;
    public static final int[] optionTextIds;
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static int menuHeight;
    public static final int[] menuMargins;
    public static final int[] carTextIds;
    public static byte selectedCar;
    public static int carCount;
    public static final int[] confirmTextIds;
    public static final int[] pauseTextIds;
    public static final String[] circuitImagePaths;
    public static final int[] circuitColors;
    private static byte selectedCircuit;
    public static final int[] circuitTextIds;
    public static final short[] circuitOrder;
    public static final int[] editorTextIds;
    private static int optionIndex;
    private static int[] optionValues;
    private static boolean optionsChanged;
    public static boolean soundOn;
    public static boolean vibrationOn;
    public static boolean difficultyHard;
    public static boolean cupMode;
    public static boolean practiceMode;
    public static boolean demoMode;
    private static byte gameMode;
    private static final int[] editorKeys;
    public static final int[] helpTextIds;
    private static byte helpPage;
    private static byte helpLine;
    public static final int[] lapOptions;
    public static final int[] rivalOptions;
    private static byte[] carOrder;
    private static byte[] gridOrder;
    private static byte[] raceResults;
    private static byte[] standingsOrder;
    private static int[] carNameIds;
    private static byte[] segmentTypes;
    private static byte[] segmentDirs;
    private static byte[] segmentHeights;
    private static byte[] segmentFlags;
    private static byte[] segmentLinks;
    private static int[] segmentX;
    private static int[] segmentY;
    private static int[] segmentZ;
    private static int[] segmentLength;
    private static int[] segmentStart;
    private static boolean[] segmentVisible;
    private static int[] segmentOrder;
    private static byte[] segmentSprites;
    private static int[] segmentScreenY;
    private static int segmentCount;
    private static int visibleSegments;
    private static int firstSegment;
    private static int drawDistance;
    private static boolean[] carVisible;
    private static byte carFocus;
    private static byte[] carAi;
    private static int[] carPosX;
    private static int[] carPosY;
    private static int[] carPosZ;
    private static byte[] carFrame;
    private static int[] carDistance;
    private static int[] carLapTime;
    private static int[] carBestTime;
    private static byte[] carLane;
    private static byte[] carSteer;
    private static byte[] carSpriteIndex;
    private static int leaderIndex;
    public static final int[] pitPositions;
    private static int zoomLevel;
    private static final int[] rotationMatrix;
    public static final byte[] dirX;
    public static final byte[] dirY;
    private static byte[] barOffsets;
    private static int barX;
    private static int barSpacing;
    private static int barY;
    private static int barBottom;
    private static int panelX;
    private static int panelY;
    private static int[] panelColumns;
    private static byte[] hudDigits;
    private static byte[] hudFlags;
    private static int[] hudValues;
    private static int[] hudPositions;
    private static byte[] hudIcons;
    private static final short[] stringOffsets;
    private static byte maxRivals;
    public static boolean showHud;
    private static byte hudState;
    public static final int[] trophyStart;
    public static final int[] trophyEnd;
    private static byte[] trophies;
    private static byte cupRace;
    private static byte cupCount;
    private static boolean cupFinished;
    private static int podiumX;
    private static int podiumY;
    private static int podiumTimer;
    private static int podiumStep;
    private static byte resultPage;
    private static byte resultLine;
    private static byte resultCar;
    private static boolean newRecord;
    private static boolean newBestLap;
    private static boolean raceWon;
    private static byte messageId;
    private static byte[] messageQueue;
    public static final int[] messageTextIds;
    public static final short[] tileOrder;
    private static byte pieceCategory;
    private static byte pieceIndex;
    private static byte pieceCount;
    private static byte pieceScroll;
    public static final int[] categoryTextIds;
    private static byte validationState;
    private static byte validationError;
    public static int trackLength;
    private static final byte[] digitTiles;
    private static int[] scrollOffsetsX;
    private static int[] scrollOffsetsY;
    private static byte maxPieces;
    public static final int[] infoTextIds;
    private static boolean firstRun;
    public static final int[] keyHints;
    public static int savedTracks;
    public static boolean trackSaved;
    private static int animTimer;
    private static int animFrame;
    private static int blinkTimer;
    private static int shakeX;
    private static int shakeY;
    private static int flagTimer;
    private static int lightState;
    private static int lightTimer;
    private static int startTimer;
    private static int finishTimer;
    private static int replayFrame;
    private static final int[] arrowFrames;
    private static final int[] arrowFlips;
    private static final int[] arrowDx;
    private static final int[] arrowDy;
    private static byte[] carPartOffsets;
    private static final int[] frameSequence;
    public static boolean paused;
    public static boolean pauseRequested;
    private static boolean needsRedraw;
    private static int pauseOption;
    private static byte[] pauseData;
    public static final int[] speedLevels;

    static
    {
        int[] transformOrder = {0, 24666, 24576, 90, 8192, 8282, 16384, 16474};
        drawParams = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        // -1 means no sprite pack is selected yet.
        currentPackIndex = -1;
        currentPackFrame = 0;
        carImagePaths = new String[]{"/cocheF12.png", "/cocheF13.png", "/cocheF14.png", "/cocheF15.png", "/cocheF16.png",
                "/cocheF17.png", "/cocheF18.png"};
        exit = true;
        new StringBuffer();
        optionLabels = new String[]{"/s0.bin", "/s1.bin", "/s2.bin"};
        bankNames = new String[]{"audio/midi", "audio/midi", "audio/midi"};
        playerDurations = new int[]{500, 200, 200};
        int[] stepX = {0, -1, 0, 1};
        int[] stepY = {-1, 0, 1, 0};
        loadStep = 0;
        loadTotal = 0;
        bufferState = 0;
        clipRect = new int[]{0, 0, 0, 0};
        currentColor = new int[]{0, 0, 0};
        fadeDone = true;
        targetColor = new int[]{255, 0, 0};
        tempImage = null;
        resourceFiles = new String[]{"iso_map.bin", "textos.tx", "textosh.tx", "textose.tx", "cocheF1.png", "cocheF1.bin",
                "decoracion.png", "decoracion.bin", "decoracion_01.png", "decoracion_02.png", "pack.png", "pack.bin",
                "pack_01.png", "pack_02.png", "pack_03.png", "pack_04.png", "editor.png", "editor.bin", "juego.png",
                "juego.bin", "f.png", "f.bin"};
        language = -1;
        textScroll = 0;
        textDirty = true;
        stepSizes = new byte[]{14, 12, 10, 8, 6, 4};
        bestTimes = new int[]{0, 0, 0, 0, 0, 0};
        menuTextIds = new int[]{-1, 34, 39, 46, 264, 60, 54, 90};
        optionTextIds = new int[]{95, 104, 117};
        menuMargins = new int[]{29, 22};
        carTextIds = new int[]{843, 852, 857, 864, 870, 878, 886, 894};
        selectedCar = 0;
        carCount = 6;
        confirmTextIds = new int[]{182, 177, 155};
        pauseTextIds = new int[]{997, 1008, 1017, 1027};
        circuitImagePaths = new String[]{"/c1.png", "/c2.png", "/c4.png", "/c3.png", "/c5.png"};
        circuitColors = new int[]{563261, 1861547, 14011525, 16052978, 8891527};
        circuitTextIds = new int[]{584, 592, 600, 606, 613, 621, 627, 633, 641, 648};
        circuitOrder = new short[]{1, 2, 0, 4, 3, 2, 4, 3, 1, 0};
        editorTextIds = new int[]{962, 978, 987};
        soundOn = true;
        vibrationOn = false;
        difficultyHard = false;
        cupMode = false;
        practiceMode = false;
        demoMode = false;
        gameMode = 0;
        editorKeys = new int[]{4, 2048, 128, 8, 128};
        helpTextIds = new int[]{223, 194, 202, 207, 218, 235, 242, 248};
        lapOptions = new int[]{2, 3, 4, 5, 6};
        rivalOptions = new int[]{6, 8, 10, 12};
        gridOrder = new byte[]{0, 1, 2, 3, 4, 5};
        standingsOrder = new byte[]{0, 1, 2, 3, 4, 5, 6, 7};
        carNameIds = new int[]{843, 852, 857, 864, 870, 878, 886, 894};
        firstSegment = 0;
        drawDistance = 10;
        pitPositions = new int[]{4, 41, 6, 44, 10, 48, 23, 54, 27, 55, 31, 59};
        zoomLevel = 1;
        rotationMatrix = new int[]{4096, 0, 0, 0};
        dirX = new byte[]{-1, 0, 1, 0};
        dirY = new byte[]{0, -1, 0, 1};
        barOffsets = new byte[]{0, 19, 37, 50};
        barX = 62;
        barSpacing = 5;
        barY = 106;
        // 106 + (5 << 1) - 1 = 115.
        barBottom = barY + (barSpacing << 1) - 1;
        panelX = 79;
        panelY = 105;
        panelColumns = new int[]{79, 83, 85, 86, 90, 94, 96};
        stringOffsets = new short[]{0, 11, 22, 35, 50, 75, 96, 107, 118, 129, 148, 167, 182, 195, 214, 227, 238, 257, 276, 287,
                306, 314, 320, 328};
        maxRivals = 4;
        showHud = true;
        trophyStart = new int[]{685, 717, 729, 741, 760, 777, 792, 803};
        trophyEnd = new int[]{715, 727, 739, 758, 775, 790, 801, 814};
        messageTextIds = new int[]{352, 359, 370, 382, 390, 407, 413, 427, 436, 446, 461, 468, 478, 491, 497, 504, 511, 516, 522,
                533, 540, 558, 563, 573, 568, 578};
        tileOrder = new short[]{17, 5, 9, 8, 11, 12, 13, 22, 14, 20, 21, 10, 2, 6, 7, 15, 19, 23, 16, 24, 2};
        categoryTextIds = new int[]{130, 145, 150, 60, 117};
        digitTiles = new byte[]{10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
        scrollOffsetsX = new int[]{0, -925, 0, -925, 0};
        scrollOffsetsY = new int[]{-908, 0, -923, 0};
        int[] scrollTail = {0, -923, 0};
        maxPieces = 19;
        infoTextIds = new int[]{1043, 1052, 1057, 1068, 1073, 1078, 1085, 1085, 1092, 1098, 1106, 1114};
        firstRun = true;
        keyHints = new int[]{16384, 64, 16384, 2048, 4096, 128};
        savedTracks = 0;
        trackSaved = false;
        arrowFrames = new int[]{2, 6, 6, 2};
        arrowFlips = new int[]{0, 0, 8192, 8192};
        arrowDx = new int[]{2, 2, -2, -2};
        arrowDy = new int[]{1, -1, -1, 1};
        carPartOffsets = new byte[]{1, -8, 1, 3, -5, -7, 3, 4, -10, -7, 1, 1, -11, -3, 3, 1, -14, 0, 3, 0, -11, 2, 3, -1, -11, 6,
                1, 0, -7, 8, 0, 0, 1, 0, 1, 8, -9, 0, 5, 0, -3, 0, 9, 0, -7, -7, 5, 4, -5, -4, 6, 6};
        frameSequence = new int[]{0, 6, 7, 8, 32, 34, 35, 36, 37, 27, 1, 2, 3, 4, 5};
        paused = false;
        pauseRequested = false;
        needsRedraw = true;
        speedLevels = new int[]{4, 6, 10, 16, 18, 20};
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

        this.initLevels();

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
     * keysOff gets a bit only when the key was not already down, so it marks a fresh press rather
     * than auto-repeat. keysPressed latches the press, so a tap released before the next frame is
     * still seen once.
     */
    public void keyPressed(int keyCode)
    {
        int k = keyToAction(keyCode);

        if (k == 0)
            return;

        if ((keysOn & k) == 0)
        {
            keysOff |= k;
        }

        keysPressed |= k;
        keysOn |= k;
        lastK = k;

        // Las teclas soft no se mantienen pulsadas
        if (k == 131072 || k == 262144)
            keysOn &= ~k;
    }

    public void keyReleased(int keyCode)
    {
        int k = keyToAction(keyCode);

        if (k == 0)
            return;

        keysOn &= ~k;
    }

    /**
     * Called once per frame before update. keyPressed holds keys down now or tapped since the last
     * frame, and keyReleased holds only the fresh presses. keysOff is cleared so each press is
     * reported for one frame. Masking keysPressed with keysOn drops keys already let go.
     */
    private static void updateKeys()
    {
        keyPressed = keysPressed;
        keyReleased = keysOff;
        keysOff = 0;

        keysPressed &= keysOn;
    }

    public static boolean isHeld(int action)
    {
        return ((keyPressed & action) != 0) ? true : false;
    }

    public static boolean isLastKey(int key)
    {
        return lastK == key ? true : false;
    }

    /**
     * Tests keyReleased, which holds new presses, not releases.
     */
    public static boolean isPressedThisFrame(int key)
    {
        return (keyReleased & key) != 0 ? true : false;
    }

    public static boolean anyPressedThisFrame()
    {
        return keyReleased != 0 ? true : false;
    }

    /**
     * Returns the lowest fresh-press bit, or 0 if none. Bits 0..30 are scanned, which covers the
     * soft keys at 131072 and 262144.
     */
    public static int firstPressedKey()
    {
        if (keyReleased == 0)
        {
            return 0;
        }
        int key = 1;
        for (int i = 0; i < 31; i++)
        {
            if ((keyReleased & key) != 0)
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
    private static final void drawSprite()
    {
        GameScreen.g.drawRegion(backgroundImage2,
                GameScreen.drawParams[2], GameScreen.drawParams[3],
                GameScreen.drawParams[4], GameScreen.drawParams[5],
                GameScreen.drawParams[8],
                GameScreen.drawParams[0] - GameScreen.drawParams[6], GameScreen.drawParams[1] - GameScreen.drawParams[7],
                Graphics.TOP | Graphics.LEFT);
        backgroundImage2 = null;
    }

    /**
     * Requires currentPackIndex to be set first; it starts at -1. The image is kept only until the
     * next drawSprite call.
     */
    private static final void loadSprite()
    {
        SpritePack p = levels[currentPackIndex];
        backgroundImage2 = levels[currentPackIndex].frameImages[p.currentFrame];
    }

    /**
     * Adjusts the draw offset in drawParams[6..7] for a charMasks transform. The layout is: [0..1]
     * screen position, [2..3] source position, [4..5] source width and height, [6..7] offset
     * subtracted from the position, [8] the Sprite transform. Example with w=10, h=20, offset
     * (3,5) and 90 plus a horizontal flip: the turn gives offset (15,3) and w/h 20/10. The flip
     * then gives x = 20-15 = 5. The swap back restores w/h 10/20.
     */
    private static final void applyTransform(int trans)
    {
        int tr_t = charMasks[trans];
        boolean swap = false;
        // Giro de 90 grados
        if ((tr_t & 0x1ff) == 90)
        {
            int tmp = drawParams[6];
            drawParams[6] = drawParams[5] - drawParams[7];
            drawParams[7] = tmp;

            tmp = drawParams[4];
            drawParams[4] = drawParams[5];
            drawParams[5] = tmp;

            swap = true;
        }

        // Volteo vertical
        if ((tr_t & 0x4000) == 16384)
            drawParams[7] = drawParams[5] - drawParams[7];

        // Volteo horizontal
        if ((tr_t & 0x2000) == 8192)
            drawParams[6] = drawParams[4] - drawParams[6];

        if (swap)
        {
            int tmp = drawParams[4];
            drawParams[4] = drawParams[5];
            drawParams[5] = tmp;

        }
    }

    /**
     * Maps a rotation plus flip mask to its charMasks index. Angles over 90 are reduced first: 270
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

        for (int i = 0; i < charMasks.length; i++)
        {
            if (trans == charMasks[i])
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
    private void initLevels()
    {
        GameScreen.levels = new SpritePack[PROPS_SPRITES_NAMES.length];
        for (int i = 0; i < PROPS_SPRITES_NAMES.length; i++)
        {
            GameScreen.levels[i] = new SpritePack();
        }
    }
}
