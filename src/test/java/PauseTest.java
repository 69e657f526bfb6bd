/*
 * Runs practice races and checks the first car's fuel, laps and speed, and the pause box, through
 * GameScreen's statics. The throttle key changes carSpeed[0], so index 0 is the driven car. Each
 * test starts at the main menu through the @Before step. Afterwards, the error list filled by
 * GameRunner's handler must still be empty.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Driving a practice race on the editor's circuit (throttle, fuel, the pit stop) and the pause menu
 * (right soft key and hideNotify; continue, restart and quit with their confirmation), in a game
 * start of their own. Helpers are RaceTest's.
 */
public class PauseTest
{
    static final int FIRE = GameRunner.FIRE, UP = GameRunner.UP, DOWN = GameRunner.DOWN, RSK = GameRunner.RSK;

    @BeforeClass
    public static void editorSlots() throws Exception
    {
        RaceTest.editorSlots();
    }

    @After
    public void noErrorInTheGame()
    {
        // The error list lasts for the whole class run, so one game error also fails every later
        // test.
        assertTrue(GameRunner.errors.toString(), GameRunner.errors.isEmpty());
    }

    @Before
    public void atMainMenu() throws Exception
    {
        RaceTest.resume();
        RaceTest.mainMenu();
    }

    /** Practice on list row level, medium fuel, countdown shortened. */
    static void practice(int level) throws Exception
    {
        RaceTest.raceMode(0);
        RaceTest.go(FIRE, 6);
        RaceTest.go(FIRE, 5);
        for (int i = 0; i < level; i++)
        {
            RaceTest.tap(DOWN);
        }
        // Extra down presses stop at the last row: level 11 gives min(11, 10) = 10, and level 3
        // gives 3.
        assertEquals(Math.min(level, 10), GameRunner.getInt("levelIndex"));
        RaceTest.go(FIRE, 14);
        RaceTest.tap(FIRE);
        RaceTest.fuelAndCountdown(true);
    }

    /**
     * The first entry is the driven car's count of tiles, which later steps compare with fuel and
     * with pause.
     */
    static int tiles() throws Exception
    {
        return RaceTest.ints("carTilesDriven")[0];
    }

    @Test
    public void fireIsTheThrottleFuelFallsPerTileAndTheKeyAtThePitIconStopsTheCarInThePit() throws Exception
    {
        // Ten built-in circuits and the one valid editor slot: the list stops at row 10.
        practice(11);
        final int fuel = RaceTest.ints("carFuel")[0];
        GameRunner.hold(FIRE);
        // The throttle is held until the speed passes 1500, then released to check that the car
        // slows on its own by more than 500.
        RaceTest.waitFor("speed", 5000, () -> RaceTest.ints("carSpeed")[0] > 1500);
        GameRunner.release(FIRE);
        final int speed = RaceTest.ints("carSpeed")[0];
        RaceTest.waitFor("slowing down", 5000, () -> RaceTest.ints("carSpeed")[0] < speed - 500);
        // Bit value 4 of abilityMask marks that the pit icon is available.
        RaceTest.drive("the pit icon", 2900, 20000, () -> (GameRunner.getInt("abilityMask") & 4) != 0);
        // Fuel drops one unit per tile driven; for example, 40 at the start and 12 tiles leaves
        // 28.
        assertEquals(fuel - tiles(), RaceTest.ints("carFuel")[0]);
        assertEquals(0, RaceTest.bytes("carLapsDone")[0]);
        RaceTest.tap(UP);
        // The car is in the box when carInPit is 0, its tile category is 28 and its speed is 0.
        RaceTest.drive("the pit box", 2900, 10000, () -> GameRunner.getInt("carInPit") == 0
                && RaceTest.category(RaceTest.ints("carTile")[0]) == 28 && RaceTest.ints("carSpeed")[0] == 0);
        assertEquals(1, RaceTest.bytes("carLapsDone")[0]);   // the lap counts in the pit box
        final int full = GameRunner.getInt("fuelMax");
        RaceTest.drive("a full tank", 1, 5000, () -> RaceTest.ints("carFuel")[0] == full);
        RaceTest.pass();        // fire let go: the car is held in the box until then
        RaceTest.pass();
        assertEquals(0, RaceTest.ints("carSpeed")[0]);
        RaceTest.drive("leaving the pit", 2900, 5000, () -> GameRunner.getInt("carInPit") == -1);
        // Back on the track, the tile category is below 26, unlike the pit box's 28.
        assertTrue(RaceTest.category(RaceTest.ints("carTile")[0]) < 26);
        RaceTest.bytes("carLapsDone")[0] = (byte) GameRunner.getInt("lapCount");
        // Waits for screen 10, and fire then leads back to the main menu, screen 1.
        RaceTest.toScreen(10, 15000);
        RaceTest.tap(FIRE);
        RaceTest.go(FIRE, 1);
    }

    @Test
    public void pauseByRightSoftKeyOrHideNotifyThenContinueRestartAndQuitEachConfirmed() throws Exception
    {
        practice(3);
        RaceTest.drive("a few tiles", 2900, 10000, () -> tiles() >= 2);
        RaceTest.go(RSK, 2);
        // The tile count must stay the same over five frames while paused.
        int at = tiles();
        GameRunner.frames(5);
        assertEquals(at, tiles());
        RaceTest.go(FIRE, 4);   // continue
        RaceTest.drive("driving on", 2900, 10000, () -> tiles() > at);
        RaceTest.go(RSK, 2);
        // One down selects restart; its confirm box targets screen 13.
        RaceTest.tap(DOWN);
        RaceTest.go(FIRE, 21);
        assertEquals(13, GameRunner.getInt("nextScreen"));
        RaceTest.go(RSK, 2);    // no
        RaceTest.go(FIRE, 21);
        // Cloned so the check after the restart compares against a copy taken before it.
        int[] grid = RaceTest.ints("goalCells").clone();
        RaceTest.go(FIRE, 13);  // yes: the same circuit again, the cars back on the grid
        assertEquals(3, GameRunner.getInt("levelIndex"));
        assertArrayEquals(grid, RaceTest.ints("goalCells"));
        assertEquals(0, tiles());
        assertEquals(0, RaceTest.bytes("carLapsDone")[0]);
        // The car is back on the first goal cell of the grid.
        assertEquals(grid[0], RaceTest.cell(RaceTest.ints("carX")[0], RaceTest.ints("carY")[0]));
        RaceTest.fuelAndCountdown(true);
        GameScreen canvas = GameRunner.start();
        canvas.hideNotify();
        RaceTest.waitFor("the suspended state", 5000, () -> RaceTest.screen() == 19);
        canvas.showNotify();
        RaceTest.toScreen(2, 5000);
        // Two downs select quit, whose confirm box targets 16 and returns to the menu with
        // levelIndex 0.
        RaceTest.tap(DOWN);
        RaceTest.tap(DOWN);
        RaceTest.go(FIRE, 21);
        assertEquals(16, GameRunner.getInt("nextScreen"));
        RaceTest.go(FIRE, 1);   // quit
        assertEquals(0, GameRunner.getInt("levelIndex"));
    }
}
