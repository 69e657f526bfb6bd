/*
 * Drives the game in two ways that share the static state below. In the first, keys are fed to the
 * running loop, and tap, go and drive wait on the game's own fields (keysNewPending, startTime,
 * currentScreen) rather than on fixed delays. In the second, the loop is held by putting a
 * Graphics into g, and update, render and the level loader are called directly, so each frame runs
 * only when the test asks for it. Every held test loads its race with heldRace and calls leaveHeld
 * from a finally block, so a failure does not leave the loop frozen for the next test. editorSlots
 * runs once before all tests and writes the circuit that the rule tests load as level 10.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Practice and single race, played with keys through the game's screens; then the rules of the race
 * (laps, record, order and HUD, fuel, lane changer and pit, curve limit, contact), run frame by frame
 * through the game's own update while its loop is held. Slot 0 holds a circuit laid with the editor's
 * own placement (start piece with its pit lane, lane changer, curves, straights); slot 1 a broken
 * copy of it, which the circuit list leaves out.
 */
public class RaceTest
{
    /**
     * Key codes as GameRunner defines them; the held-loop calls to frame() use their own bit
     * values instead, such as 16 for fire held in keysHeldThisFrame.
     */
    static final int FIRE = GameRunner.FIRE, DOWN = GameRunner.DOWN;
    /**
     * Empty parameter list for reflective calls to methods that take no arguments.
     */
    static final Class<?>[] NONE = {};
    /**
     * The Graphics that hold() keeps in the game's g; it is made once, from a 240x260 image, and
     * reused by every test.
     */
    private static Graphics held;
    /**
     * Set after the first mainMenu has started the game; later calls only bring the game back to
     * screen 1.
     */
    private static boolean started;

    // ---- helpers, also used by ChampionshipTest and PauseTest ----

    static int screen() throws Exception
    {
        return GameRunner.getInt("currentScreen");
    }

    static int[] ints(String name) throws Exception
    {
        return (int[]) GameRunner.get(name);
    }

    static byte[] bytes(String name) throws Exception
    {
        return (byte[]) GameRunner.get(name);
    }

    static Object call(String name, Class<?>[] types, Object... args) throws Exception
    {
        return GameRunner.call(name, types, args);
    }

    static void waitFor(String what, long millis, Callable<Boolean> c) throws Exception
    {
        // Polls the condition every 10 ms; once the deadline has passed, the next false poll
        // fails, and the message names the current screen to show where the game stopped.
        long end = System.currentTimeMillis() + millis;
        while (!c.call())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out waiting for " + what + ", screen " + screen());
            }
            Thread.sleep(10);
        }
    }

    static void toScreen(final int s, long millis) throws Exception
    {
        assertTrue("screen " + s + " not reached, now " + screen(), GameRunner.waitScreen(s, millis));
    }

    /** Polls until the int field has the value. */
    static void is(final int value, final String field) throws Exception
    {
        // The message is built once, before polling starts, so the value it reports is the one
        // seen at the start of the wait.
        waitFor(field + " = " + value + " (is " + GameRunner.getInt(field) + ")", 3000,
                () -> GameRunner.getInt(field) == value);
    }

    /** A key tap that waits until a frame has taken it and finished, however slow the frames. */
    static void tap(int key) throws Exception
    {
        GameScreen c = GameRunner.start();
        c.keyPressed(key);
        // The key is released only after the game has consumed it, so a slow frame cannot miss a
        // press that was too short.
        waitFor("the key to be read", 5000, () -> GameRunner.getInt("keysNewPending") == 0);
        c.keyReleased(key);
        // Waiting for one more frame end ensures that the key's effects are in place before the
        // caller reads any fields.
        pass();
    }

    /** Waits until the game's loop has ended a frame. */
    static void pass() throws Exception
    {
        final Object pass = GameRunner.get("startTime");
        // startTime changes when a frame ends; it is compared with equals because the field comes
        // back as an Object.
        waitFor("the frame to end", 5000, () -> !pass.equals(GameRunner.get("startTime")));
    }

    /** Taps a key and waits for the screen it leads to. */
    static void go(int key, int screen) throws Exception
    {
        tap(key);
        toScreen(screen, 15000);
    }

    /** Holds the game's loop: a non-null GameScreen.g makes it skip update and render. */
    static void hold() throws Exception
    {
        if (held == null)
        {
            held = Image.createImage(240, 260).getGraphics();
        }
        // The loop may replace g between polls, so g is set again on every pass until three polls
        // in a row find the held Graphics still there; starting from a null g, that takes four
        // passes, about 400 ms.
        for (int stable = 0; stable < 3; Thread.sleep(100))
        {
            stable = GameRunner.get("g") == held ? stable + 1 : 0;
            GameRunner.set("g", held);
        }
    }

    static void resume()
    {
        try
        {
            // A null g lets the loop update and render again; the checked exception is rethrown
            // unchecked so that callers need not declare it.
            GameRunner.set("g", null);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /** Starts the game (once), or brings it back to the main menu after a failed test. */
    static void mainMenu() throws Exception
    {
        if (!started)
        {
            // The first test to run starts the emulator and walks it to the main menu.
            GameRunner.toMainMenu();
            started = true;
        }
        else if (screen() != 1)
        {
            // The loop is held while changeState runs, so the state change cannot overlap a frame;
            // leaveHeld uses the same state 16 to get back to screen 1.
            hold();
            call("changeState", new Class<?>[] {byte.class}, (byte) 16);
            resume();
            toScreen(1, 10000);
        }
    }

    /** Race-mode menu from the main menu: row 0 practice, 1 race, 2 championship. */
    static void raceMode(int row) throws Exception
    {
        // Fire on the main menu opens the race-mode menu (screen 9); each DOWN moves one row, and
        // gameMode follows the row.
        go(FIRE, 9);
        for (int i = 0; i < row; i++)
        {
            tap(DOWN);
        }
        is(row, "gameMode");
    }

    /** Fuel screen 13 after loading: moves to row 2 (med) and confirms, then waits for the race. */
    static void fuelAndCountdown(boolean shorten) throws Exception
    {
        toScreen(13, 15000);
        tap(DOWN);
        // The practice test shows that a second DOWN gives 3 * fuel_min and a third wraps back to
        // fuel_min.
        assertEquals(GameRunner.getInt("fuel_med"), ints("carFuel")[0]);
        go(FIRE, 7);
        if (shorten)
        {
            // 12 is the countdown's last (go) frame, as the practice test's "lkjm" sequence shows,
            // so setting it skips the count straight to the start.
            GameRunner.set("menuCursor", 12);
        }
        toScreen(4, 10000);
    }

    /** Fire held while the speed is below limit, until the condition holds. */
    static void drive(String what, int limit, long millis, Callable<Boolean> until) throws Exception
    {
        // Fire is pressed or released only when the wanted state changes, so the game sees one
        // press and one release each time the speed crosses the limit, not a press every 10 ms.
        boolean on = false;
        GameScreen c = GameRunner.start();
        long end = System.currentTimeMillis() + millis;
        try
        {
            while (!until.call())
            {
                assertTrue("timed out driving until " + what, System.currentTimeMillis() < end);
                // With limit 2900, a speed of 2800 presses fire and a speed of 3000 releases it,
                // which keeps the car close to the limit.
                boolean want = ints("carSpeed")[0] < limit;
                if (want != on)
                {
                    if (want)
                        c.keyPressed(FIRE);
                    else
                        c.keyReleased(FIRE);
                    on = want;
                }
                Thread.sleep(10);
            }
        }
        finally
        {
            // Fire is released even when the condition or the deadline throws, so the next test
            // does not start with the key down.
            c.keyReleased(FIRE);
        }
    }

    /** Loads a race with the game's own staged loader while the loop is held; screen 4 is set. */
    static void heldRace(int level, int cars, int laps) throws Exception
    {
        // The loop is held first so that it cannot run a frame on half-loaded arrays.
        hold();
        // gameMode 0 is practice with one car and 1 is a race, the same rows that raceMode
        // selects.
        GameRunner.set("gameMode", (byte) (cars == 1 ? 0 : 1));
        GameRunner.set("chosenCarCount", (byte) cars);
        GameRunner.set("lapCount", laps);
        GameRunner.set("levelIndex", (byte) level);
        call("initArrays", NONE);
        // The staged loader is started at state 51 and stepped here by hand, without drawing,
        // until it reports 0.
        GameRunner.set("levelLoadState", (byte) 51);
        while (GameRunner.getInt("levelLoadState") != 0)
        {
            call("advanceLevelLoad", new Class<?>[] {boolean.class}, false);
        }
        // The fuel screen is skipped, so the tank is filled as the med choice would fill it.
        ints("carFuel")[0] = GameRunner.getInt("fuel_med");
        // Screen 4 is the race screen that the countdown leads to.
        GameRunner.set("currentScreen", (byte) 4);
    }

    /** One frame of the game's update with these keys held and freshly pressed. */
    static void frame(int heldKeys, int freshKeys) throws Exception
    {
        // The fields that update reads for input are set directly, because the loop that would
        // fill them from key events is held.
        GameRunner.set("keysHeldThisFrame", heldKeys);
        GameRunner.set("keysNewThisFrame", freshKeys);
        call("update", NONE);
    }

    /** Frames with fire held below 2900, and key 2 (UP) pressed while the given icon bits show. */
    static void frames(int max, int iconKeys, Callable<Boolean> until) throws Exception
    {
        // f counts the frames run, and the assertion comes before each frame, so at most max
        // frames run before the test fails. For example, speed 2950 with iconKeys 4 and an
        // abilityMask of 4 gives frame(0, 1).
        for (int f = 0; !until.call(); f++)
        {
            assertTrue("no result in " + max + " frames", f < max);
            boolean icon = (GameRunner.getInt("abilityMask") & iconKeys) != 0;
            frame(ints("carSpeed")[0] < 2900 ? 16 : 0, icon ? 1 : 0);
        }
    }

    static void leaveHeld() throws Exception
    {
        // The state is changed only when the game is not already at the main menu; the loop is
        // always released afterwards.
        if (screen() != 1)
        {
            call("changeState", new Class<?>[] {byte.class}, (byte) 16);
        }
        resume();
    }

    static int category(int code) throws Exception
    {
        // The tests compare the category of a tile code against 1 for the lane changer, 4 for a
        // curve and 28 for the pit box.
        return (Byte) call("codeToCategory", new Class<?>[] {int.class}, code);
    }

    static void tile(int item, int rot, int x, int y) throws Exception
    {
        // Places one editor piece of type item, turned rot, at cell (x, y) through the editor's
        // own placePiece.
        GameRunner.set("anchorX", x);
        GameRunner.set("anchorY", y);
        GameRunner.set("currentItem", (byte) item);
        GameRunner.set("pieceVariant", (byte) rot);
        call("placePiece", NONE);
        GameRunner.set("queueCount", 0);
    }

    static int cell(int x, int y) throws Exception
    {
        // Returns the cell index of (x, y) in layer 0, in the same form as goalCells, so a car's
        // position can be compared with those cells.
        return (Integer) call("tileIndex", new Class<?>[] {int.class, int.class, int.class}, x, y, 0);
    }

    static byte save(int slot) throws Exception
    {
        GameRunner.set("levelIndex", (byte) slot);
        // saveSlot works in a 1024-byte scratch buffer that the test supplies and then removes;
        // editorSlots checks its byte result.
        GameRunner.set("scratchBuffer", new byte[1024]);
        byte r = (Byte) call("saveSlot", NONE);
        GameRunner.set("scratchBuffer", null);
        return r;
    }

    @BeforeClass
    public static void editorSlots() throws Exception
    {
        mainMenu();
        hold();
        try
        {
            // A new circuit in an empty slot: a clockwise loop over x 5..12, y 4..7 with the start
            // piece (start cells 9 and 10, pit lane on row 3, entrance at 8) and a lane changer.
            call("loadSlot", new Class<?>[] {byte.class}, (byte) 5);
            // Each row is {item, rot, x, y}: item 0 is the start piece at (9, 4), item 1 the lane
            // changer at (11, 7), and item 4 sits on the four corners (5, 4), (12, 4), (12, 7) and
            // (5, 7).
            int[][] pieces = {{4, 3, 5, 4}, {3, 2, 6, 4}, {3, 0, 7, 4}, {0, 2, 9, 4}, {4, 0, 12, 4},
                {3, 3, 12, 5}, {3, 1, 12, 6}, {4, 1, 12, 7}, {1, 0, 11, 7}, {3, 0, 9, 7}, {3, 2, 8, 7},
                {3, 0, 7, 7}, {3, 2, 6, 7}, {4, 2, 5, 7}, {3, 1, 5, 6}, {3, 3, 5, 5}};
            for (int[] p : pieces)
            {
                tile(p[0], p[1], p[2], p[3]);
            }
            GameRunner.set("backgroundIndex", (byte) 0);
            // saveSlot gives -1 for the closed loop.
            assertEquals(-1, save(0));
            // Clearing the piece at (6, 7) breaks the loop, and saving that copy to slot 1 returns
            // 6 instead.
            call("resetCell", new Class<?>[] {int.class, int.class, boolean.class}, 6, 7, false);
            assertEquals(6, save(1));
            // Slot entries in levelData are 19 bytes each (the layout SaveTest reads), so bytes 0
            // and 19 start slots 0 and 1: the good circuit is marked 1 and the broken one -1.
            assertEquals(1, bytes("levelData")[0]);
            assertEquals(-1, bytes("levelData")[19]);
        }
        finally
        {
            // The loop is resumed in finally so that a failed setup does not leave it held for
            // every test after this one.
            resume();
        }
    }

    @After
    public void noErrorInTheGame()
    {
        // Any entry in GameRunner.errors fails the test after it runs, with the list as the
        // message.
        assertTrue(GameRunner.errors.toString(), GameRunner.errors.isEmpty());
    }

    @Before
    public void atMainMenu() throws Exception
    {
        // A test that failed while holding the loop may have skipped its own resume, so the loop
        // is freed before the menu is reached.
        resume();
        mainMenu();
    }

    // ---- the steps ----

    @Test
    public void practiceRunsToTheLapTimesAndStoresANewRecord() throws Exception
    {
        raceMode(0);
        go(FIRE, 6);
        // Practice goes straight from screen 6 to screen 5, with a single car and no car-count
        // screen.
        assertEquals(1, GameRunner.getInt("chosenCarCount"));
        final int turn = GameRunner.getInt("screenStep");
        // The DOWN is sent only after the preview has changed step at least once.
        waitFor("the car preview to turn", 3000, () -> GameRunner.getInt("screenStep") != turn);
        tap(DOWN);
        go(FIRE, 5);
        // One DOWN on screen 6 chose car 1 for the player.
        assertEquals(1, bytes("challengeCarIDs")[0]);
        for (int i = 0; i < 6; i++)
        {
            tap(DOWN);
        }
        // Six DOWNs from circuit 0 select circuit 6.
        assertEquals(6, GameRunner.getInt("levelIndex"));
        go(FIRE, 14);
        tap(DOWN);
        tap(FIRE);
        waitFor("the loading bar", 3000, () -> GameRunner.getInt("levelLoadState") > 0);
        toScreen(13, 15000);
        assertEquals(8, GameRunner.getInt("lapCount"));
        assertEquals(1, GameRunner.getInt("activeCarCount"));
        int min = GameRunner.getInt("fuel_min");
        // With integer division this is 28 + 7 = 35; two DOWNs then give 3 * 35 = 105, and a third
        // wraps back to 35.
        assertEquals(28 + 28 / 4, min);
        tap(DOWN);
        tap(DOWN);
        assertEquals(3 * min, ints("carFuel")[0]);
        tap(DOWN);
        assertEquals(min, ints("carFuel")[0]);
        // Two laps instead of eight: the first lap makes the record, then the finish is set.
        GameRunner.set("lapCount", 2);
        tap(FIRE);
        // Records each countdown frame once, as the letter 'a' + menuCursor, and appends only when
        // it differs from the last letter, until race screen 4 appears; menuCursor 11, for
        // example, becomes 'l'.
        StringBuilder count = new StringBuilder();
        while (screen() != 4)
        {
            int f = GameRunner.getInt("menuCursor");
            if (screen() == 7 && (count.length() == 0 || count.charAt(count.length() - 1) != (char) ('a' + f)))
            {
                count.append((char) ('a' + f));
            }
            Thread.sleep(10);
        }
        assertEquals("lkjm", count.toString());   // frames 11, 10, 9, then 12 (go)
        drive("the first lap", 2900, 30000, () -> bytes("carLapsDone")[0] == 1);
        assertTrue((Boolean) GameRunner.get("newRecord"));
        int lap = ints("lapTimes")[0];
        assertTrue(lap > 0 && lap < Integer.MAX_VALUE);
        // The best laps of the built-in circuits are ints stored from byte 395, four bytes apiece,
        // so circuit 6's best lap is at 395 + 24 = 419.
        assertEquals(lap, GameScreen.readInt(bytes("levelData"), 395 + 4 * 6));
        // The finish: the run-out (screen 8) lets the car roll on until it stops.
        bytes("carLapsDone")[0] = 2;
        waitFor("the run-out", 3000, () -> screen() == 8);
        final short[] x = (short[]) GameRunner.get("entryPosX");
        final int entity = ints("carEntity")[0], rolling = x[entity];
        // The run-out still moves the car, so its x position in entryPosX must change.
        waitFor("the car to roll on", 3000, () -> x[entity] != rolling);
        toScreen(10, 15000);
        assertEquals(0, ints("carSpeed")[0]);
        assertEquals(0, GameRunner.getInt("screenStep"));
        tap(FIRE);
        assertEquals(1, GameRunner.getInt("screenStep"));   // the lap times page
        // The fastest lap shown, here the first, is the highlighted (yellow) row.
        hold();
        Image img = Image.createImage(240, 260);
        GameRunner.set("g", img.getGraphics());   // the sprites (the glyphs) are drawn on g
        call("render", new Class<?>[] {Graphics.class}, GameRunner.get("g"));
        resume();
        // The 36 rows read from firstRowY + 5 are split at 18 rows: p / (240 * 18) is 0 for the
        // first table row and 1 for the second, so pixel 4320 is the first pixel of band 1.
        int[] px = new int[240 * 36], rows = new int[2];
        img.getRGB(px, 0, 240, 0, GameRunner.getInt("firstRowY") + 5, 240, 36);
        for (int p = 0; p < px.length; p++)
        {
            // 0xFFDC00 is the highlight colour; the alpha byte is masked off before the
            // comparison.
            rows[p / (240 * 18)] += (px[p] & 0xFFFFFF) == 0xFFDC00 ? 1 : 0;
        }
        assertTrue(rows[0] + " " + rows[1], rows[0] > 0 && rows[1] == 0);
        go(FIRE, 1);
    }

    @Test
    public void singleRaceRivalsDriveAndTheResultsShowTheOrderThenLost() throws Exception
    {
        raceMode(1);
        go(FIRE, 6);
        go(FIRE, 15);
        tap(DOWN);
        tap(DOWN);
        go(FIRE, 5);
        // Two DOWNs on screen 15 chose four cars.
        assertEquals(4, GameRunner.getInt("chosenCarCount"));
        go(FIRE, 14);
        tap(FIRE);
        fuelAndCountdown(true);
        assertEquals(4, GameRunner.getInt("activeCarCount"));
        // The player never presses fire, so its tile count stays 0 while the three rivals drive.
        waitFor("the rivals to drive off", 10000,
                () -> ints("carTilesDriven")[1] > 1 && ints("carTilesDriven")[2] > 1 && ints("carTilesDriven")[3] > 1);
        assertEquals(0, ints("carTilesDriven")[0]);
        int[] tiles = ints("carTilesDriven");
        // These hand-set tile counts decide the order: 3000, 2000, 1000 and 500 for cars 1, 0, 2
        // and 3.
        tiles[0] = 2000;
        tiles[1] = 3000;
        tiles[2] = 1000;
        tiles[3] = 500;
        // Giving the player the full lap count ends the race.
        bytes("carLapsDone")[0] = (byte) GameRunner.getInt("lapCount");
        toScreen(10, 15000);
        tap(FIRE);
        // The order page lists the cars by tiles driven, most first.
        assertArrayEquals(new byte[] {1, 0, 2, 3}, Arrays.copyOf(bytes("carSlots"), 4));
        tap(FIRE);
        assertEquals(3, GameRunner.getInt("screenStep"));
        assertEquals(2, GameRunner.getInt("resultCaptionIndex"));   // lost
        // Points go by place, 14, 12, 10 and 8, so car 1 gets 14 and the player 12; the two unused
        // entries stay 0.
        assertArrayEquals(new int[] {12, 14, 10, 8, 0, 0}, ints("carPoints"));
        go(FIRE, 1);
    }

    // ---- the rules ----

    @Test
    public void lapsCountOnTheLineOrInThePitBoxAndTheRaceEndsAtTheLapsChosen() throws Exception
    {
        // Level 10 with one car and two laps is the circuit that editorSlots built.
        heldRace(10, 1, 2);
        try
        {
            final int[] at = new int[3];
            for (int lap = 1; lap <= 2; lap++)
            {
                final int l = lap;
                // Lap 1 is driven with no icon answered, so the car stays on the main line; on lap
                // 2, icon bit 4 is answered with a press, which takes the car into the pit.
                frames(2000, lap == 2 ? 4 : 0, () -> bytes("carLapsDone")[0] == l);
                at[lap] = cell(ints("carX")[0], ints("carY")[0]);
            }
            assertEquals(ints("goalCells")[0], at[1]);
            assertEquals(cell(10, 3), at[2]);   // the second cell of the pit box
            // carInPit 0 names car 0 as the holder of the pit, and -1 means the pit is free, as
            // the fuel test sets it.
            assertEquals(0, GameRunner.getInt("carInPit"));
            // After the last lap, run-out screen 8 follows.
            assertEquals(8, screen());
        }
        finally
        {
            leaveHeld();
        }
    }

    @Test
    public void aLapIsARecordOnlyWhenFasterAndIsStoredForItsCircuit() throws Exception
    {
        // Circuit 3 keeps its best lap at 395 + 4 * 3 = 407.
        heldRace(3, 1, 6);
        try
        {
            byte[] save = bytes("levelData");
            GameScreen.writeInt(500, save, 395 + 4 * 3);
            GameRunner.set("newRecord", false);
            // With a stored best of 500, a lap of 600 is slower and changes nothing, while 400 is
            // faster: it is stored, shown as lap 1 in lapTimes, sets newRecord and clears elapsed
            // for the next lap.
            ints("elapsed")[0] = 600;
            call("recordScore", NONE);
            assertFalse((Boolean) GameRunner.get("newRecord"));
            assertEquals(500, GameScreen.readInt(save, 395 + 4 * 3));
            ints("elapsed")[0] = 400;
            call("recordScore", NONE);
            assertTrue((Boolean) GameRunner.get("newRecord"));
            assertEquals(400, GameScreen.readInt(save, 395 + 4 * 3));
            assertEquals(400, ints("lapTimes")[0]);
            assertEquals(0, ints("elapsed")[0]);
            // An editor circuit keeps its best lap in its slot (0 after saving), never in circuit 0's.
            heldRace(10, 1, 6);
            int builtIn = GameScreen.readInt(save, 395);
            GameRunner.set("newRecord", false);
            // The slot's best lap is 0 after saving, so neither 100 nor, on the second call, the 0
            // left in elapsed beats it; newRecord stays false and circuit 0's entry at 395 is left
            // as it was.
            ints("elapsed")[0] = 100;
            call("recordScore", NONE);
            call("recordScore", NONE);
            assertFalse((Boolean) GameRunner.get("newRecord"));
            assertEquals(builtIn, GameScreen.readInt(save, 395));
            assertEquals(0, GameScreen.readInt(save, 5));
        }
        finally
        {
            leaveHeld();
        }
    }

    @Test
    public void theOrderIsByTilesDrivenTheStandingsByPointsAndTheHudShowsThem() throws Exception
    {
        heldRace(0, 4, 6);
        try
        {
            Class<?>[] b = {byte.class};
            int[] tiles = ints("carTilesDriven");
            System.arraycopy(new int[] {5, 9, 7, 9}, 0, tiles, 0, 4);
            // Mode 0 sorts by tiles, most first; cars 1 and 3 tie on 9, and the lower index comes
            // first.
            call("buildDrawOrder", b, (byte) 0);
            assertArrayEquals(new byte[] {1, 3, 2, 0}, Arrays.copyOf(bytes("carSlots"), 4));
            System.arraycopy(new int[] {10, 4, 30, 12}, 0, ints("carPoints"), 0, 4);
            // Mode 1 sorts by points: 30, 12, 10 and 4 give cars 2, 3, 0 and 1.
            call("buildDrawOrder", b, (byte) 1);
            assertArrayEquals(new byte[] {2, 3, 0, 1}, Arrays.copyOf(bytes("carSlots"), 4));
            // Mode 3 gives the indexes in reverse order here.
            call("buildDrawOrder", b, (byte) 3);
            assertArrayEquals(new byte[] {3, 2, 1, 0}, Arrays.copyOf(bytes("carSlots"), 4));
            // HUD: position 2 of 4 (two cars have driven fewer tiles).
            System.arraycopy(new int[] {7, 9, 5, 3}, 0, tiles, 0, 4);
            Image img = Image.createImage(240, 260);
            call("render", new Class<?>[] {Graphics.class}, img.getGraphics());
            // The second and fourth entries are the position and car count that the HUD shows.
            assertArrayEquals(new int[] {-918, 2, -923, 4}, ints("labelFields"));
            // Practice: lap 1 of 6, and the minimap with the track in red and the player in white.
            heldRace(6, 1, 6);
            call("render", new Class<?>[] {Graphics.class}, img.getGraphics());
            assertArrayEquals(new int[] {-908, 1, -923, 6}, ints("labelFields"));
            int[] px = new int[240 * 32];
            // The bottom 32 rows of the 260-row image, from y 228 down, hold the minimap.
            img.getRGB(px, 0, 240, 0, 228, 240, 32);
            int red = 0, white = 0;
            for (int p : px)
            {
                red += (p & 0xFFFFFF) == 0xFF0000 ? 1 : 0;
                white += (p & 0xFFFFFF) == 0xFFFFFF ? 1 : 0;
            }
            // Passing needs more than 56 red track pixels and exactly 8 white pixels for the
            // player.
            assertTrue(red + " " + white, red > 28 * 2 && white == 8);
        }
        finally
        {
            leaveHeld();
        }
    }

    @Test
    public void fuelFallsPerTileAnEmptyTankHalvesTheSpeedTheLaneChangerAndThePitBoxRefills() throws Exception
    {
        heldRace(10, 1, 6);
        try
        {
            // Starting from 3 units, the tank is at 0 by the time five tiles have been driven.
            ints("carFuel")[0] = 3;
            frames(200, 0, () -> ints("carTilesDriven")[0] == 5);
            assertEquals(0, ints("carFuel")[0]);
            int top = 0;
            // With fire held for sixty frames on an empty tank, the top speed reached is 2048.
            for (int f = 0; f < 60; f++)
            {
                frame(16, 0);
                top = Math.max(top, ints("carSpeed")[0]);
            }
            assertEquals(2048, top);
            // Lap A: the lane changer is taken, and from that lane the pit cannot be entered.
            frames(2000, 0, () -> ints("carX")[0] == 12 && ints("carY")[0] == 5);
            final int[] lane = {0};
            frames(2000, 6, () -> {
                if (category(ints("carTile")[0]) == 1)
                {
                    // Keeps the highest lane seen while on a lane-changer tile.
                    lane[0] = Math.max(lane[0], bytes("carLane")[0]);
                }
                return ints("carX")[0] == 9 && ints("carY")[0] == 4;
            });
            assertTrue(lane[0] >= 2);
            // Coming back to start cell (9, 4) from lane 2 or above, the car has not entered the
            // pit, even though bit 4 was answered.
            assertEquals(-1, GameRunner.getInt("carInPit"));
            // Lap B: back over the changer; while another car holds the pit, the request is dropped.
            GameRunner.set("carInPit", 3);
            frames(2000, 6, () -> ints("carX")[0] == 6 && ints("carY")[0] == 4);
            assertTrue(((boolean[]) GameRunner.get("pitRequested"))[0]);
            frames(2000, 0, () -> ints("carX")[0] == 9);
            assertFalse(((boolean[]) GameRunner.get("pitRequested"))[0]);
            // The car stayed on row 4, the main line, not pit row 3.
            assertEquals(4, ints("carY")[0]);
            // Lap C: the pit is free; the car enters it and stops in the box.
            GameRunner.set("carInPit", -1);
            // With the pit free, the car stops in the box (category 28), and carInPit names car 0.
            frames(2000, 4, () -> ints("carSpeed")[0] == 0 && GameRunner.getInt("carInPit") == 0);
            assertEquals(28, category(ints("carTile")[0]));
            int max = GameRunner.getInt("fuelMax");
            // Each frame in the box adds 10 up to fuelMax: with a max of 100 and fuel at 95, the
            // next frame gives 100, not 105.
            for (int f = 0, fuel = ints("carFuel")[0]; fuel < max; f++)
            {
                frame(16, 0);
                assertEquals(Math.min(fuel + 10, max), ints("carFuel")[0]);
                fuel = ints("carFuel")[0];
            }
            frame(16, 0);
            assertEquals(max, ints("carFuel")[0]);
            assertEquals(0, ints("carSpeed")[0]);   // held until fire is let go
        }
        finally
        {
            leaveHeld();
        }
    }

    @Test
    public void aCurveEnteredAtItsLimitMakesTheCarSlideAndBelowItDoesNot() throws Exception
    {
        heldRace(6, 1, 6);
        try
        {
            // CARS_SPEED[3] is taken as this curve's speed limit.
            final int limit = ints("CARS_SPEED")[3];
            frames(500, 0, () -> ints("carX")[0] == 10 && ints("carY")[0] == 4);
            // Just below the limit, the car passes the curve ahead and coasts ten frames without
            // sliding (aiState 0).
            ints("carSpeed")[0] = limit - 100;
            frames(100, 0, () -> ints("carX")[0] == 11);
            for (int f = 0; f < 10; f++)
            {
                frame(0, 0);
            }
            assertEquals(0, bytes("aiState")[0]);
            frames(500, 0, () -> ints("carY")[0] == 10);
            // On the row where carY is 10, the speed is set to exactly the limit and fire is held
            // until the car leaves that row; it then slides (aiState 1) on a curve tile.
            ints("carSpeed")[0] = limit;
            for (int f = 0; ints("carY")[0] == 10; f++)
            {
                assertTrue(f < 100);
                frame(16, 0);
            }
            assertEquals(1, bytes("aiState")[0]);
            assertEquals(4, category(ints("carTile")[0]));
        }
        finally
        {
            leaveHeld();
        }
    }

    @Test
    public void touchingACarMakesBothCarsSlide() throws Exception
    {
        heldRace(0, 2, 6);
        try
        {
            int[] goals = ints("goalCells");
            // Car 1 is put on the player's grid place (slot 1: cell goals[0], lane 1).
            call("spawnCar", new Class<?>[] {byte.class, int.class, int.class, int.class}, (byte) 1, goals[0], 1, goals[1]);
            GameRunner.set("activeCarCount", (byte) 2);
            int[] entity = ints("carEntity");
            short[] x = (short[]) GameRunner.get("entryPosX");
            short[] y = (short[]) GameRunner.get("entryPosY");
            // Positions before any frame, read from the entity arrays through each car's entity
            // index.
            int[] before = {x[entity[0]], y[entity[0]], x[entity[1]], y[entity[1]]};
            // One frame with no keys held: the overlap alone puts both cars into aiState 1.
            frame(0, 0);
            assertEquals(1, bytes("aiState")[0]);
            assertEquals(1, bytes("aiState")[1]);
            // Three more frames with no keys held, after which both cars' positions must differ
            // from the recorded ones.
            for (int f = 0; f < 3; f++)
            {
                frame(0, 0);
            }
            assertTrue("car 0 did not slide", x[entity[0]] != before[0] || y[entity[0]] != before[1]);
            assertTrue("car 1 did not slide", x[entity[1]] != before[2] || y[entity[1]] != before[3]);
        }
        finally
        {
            leaveHeld();
        }
    }
}
