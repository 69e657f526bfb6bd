/*
 * Plays a whole championship through the game's keys and checks it against points worked out here.
 * Before the tests, each of the ten circuits is loaded with the loop held and its map copied, so
 * every stage can be checked for the right circuit. Each stage forces a finishing order by writing
 * the cars' distance driven and the player's laps, then walks the results and standings while
 * adding POINTS into the static points array. The tests share that array and the game's progress,
 * so they pass only in name order: a plays stages 0 to 3, b and bb leave and resume at stage 4, c
 * plays 4 to 9.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The championship, begun on difficulty 2: ten stages of six cars, each finished by setting the
 * finishing order right before the line (the results, points, standings and the next stage run
 * through the game), left after stage 4 and resumed from the race-mode menu (a second time with the
 * menu on difficulty 1), then played to the final page. The tests run in name order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChampionshipTest
{
    static final int FIRE = GameRunner.FIRE, DOWN = GameRunner.DOWN, RSK = GameRunner.RSK;
    /**
     * Points for places 1 to 6, added each stage to the totals in points, which is indexed by car
     * number with the player as car 0.
     */
    static final int[] POINTS = {14, 12, 10, 8, 6, 4};
    static final byte[][] maps = new byte[10][];
    static final int[] points = new int[6];

    @BeforeClass
    public static void circuits() throws Exception
    {
        RaceTest.mainMenu();
        // The loop is held while sections load, and resumed in finally even if a load fails, so
        // the tests meet a running game.
        RaceTest.hold();
        try
        {
            for (int k = 0; k < 10; k++)
            {
                RaceTest.call("loadSection", new Class<?>[] {int.class}, k);
                // A copy is kept because tileMap is read again after the next load.
                maps[k] = RaceTest.bytes("tileMap").clone();
            }
        }
        finally
        {
            RaceTest.resume();
        }
    }

    @After
    public void noErrorInTheGame()
    {
        // Runs after every test, so an error the game logged fails the test that caused it.
        assertTrue(GameRunner.errors.toString(), GameRunner.errors.isEmpty());
    }

    /** Finishing order of stage s: the player wins even stages and is fourth on odd ones. */
    static byte[] order(int s)
    {
        byte[] o = new byte[6];
        // The player takes place (s % 2) * 3, first or fourth; the other places cycle through cars
        // 1 to 5 from an offset of s. Example s = 1: places get cars 2, 3, 4, 0, 5, 1.
        for (int p = 0, k = 0; p < 6; p++)
        {
            o[p] = (byte) (p == (s % 2) * 3 ? 0 : 1 + (k++ + s) % 5);
        }
        return o;
    }

    /** Plays stage s from its fuel screen to the next stage's fuel screen (or the final page). */
    static void stage(int s) throws Exception
    {
        RaceTest.toScreen(13, 15000);
        assertEquals(s, GameRunner.getInt("levelIndex"));
        assertArrayEquals("circuit of stage " + s, maps[s], RaceTest.bytes("tileMap"));
        assertEquals(6, GameRunner.getInt("activeCarCount"));
        RaceTest.fuelAndCountdown(true);
        byte[] o = order(s);
        // Distance driven decides the order: the car at place p gets 1000 * (6 - p) tiles, 6000
        // for the winner down to 1000 for last, and the player's laps are set to the race length.
        int[] tiles = RaceTest.ints("carTilesDriven");
        for (int p = 0; p < 6; p++)
        {
            tiles[o[p]] = 1000 * (6 - p);
        }
        RaceTest.bytes("carLapsDone")[0] = (byte) GameRunner.getInt("lapCount");
        RaceTest.toScreen(10, 15000);
        // The first FIRE on the results shows the finishing order in carSlots; the second moves on
        // to the standings.
        RaceTest.tap(FIRE);
        assertArrayEquals(o, RaceTest.bytes("carSlots"));
        RaceTest.tap(FIRE);
        assertEquals(2, GameRunner.getInt("screenStep"));   // the standings
        for (int p = 0; p < 6; p++)
        {
            points[o[p]] += POINTS[p];
        }
        assertArrayEquals(points, RaceTest.ints("carPoints"));
        int[] standings = new int[6];
        for (int p = 0; p < 6; p++)
        {
            // On the standings carSlots lists the cars by rank, so their totals must never rise
            // from one row to the next.
            standings[p] = points[RaceTest.bytes("carSlots")[p]];
        }
        for (int p = 1; p < 6; p++)
        {
            assertTrue(standings[p - 1] >= standings[p]);
        }
        RaceTest.tap(FIRE);
        // The array is taken before the wait and read after it, so the checks see what the game
        // has written into that same array: the next stage at 380 and each car's total from 383.
        // Nine stages give at most 9 * 14 = 126, so every total still fits a signed byte.
        byte[] save = RaceTest.bytes("levelData");
        if (s < 9)
        {
            RaceTest.toScreen(13, 15000);
            assertEquals(s + 1, save[380]);
            for (int c = 0; c < 6; c++)
            {
                assertEquals(points[c], save[383 + c]);
            }
        }
    }

    /** Main menu: presses the difficulty row (4) until it reads d, then goes back to row 1. */
    static void difficulty(int d) throws Exception
    {
        MenuTest.toRow(4);
        // Each FIRE on the row moves difficulty on; the loop stops once it reads d.
        while (GameRunner.getInt("difficulty") != d)
        {
            RaceTest.tap(FIRE);
        }
        MenuTest.toRow(1);
    }

    /** From the fuel screen: races, pauses and quits the series to the main menu. */
    static void leave() throws Exception
    {
        RaceTest.fuelAndCountdown(true);
        // RSK pauses the race; two DOWN taps reach the row whose FIRE quits the series to the main
        // menu.
        RaceTest.go(RSK, 2);
        RaceTest.tap(DOWN);
        RaceTest.tap(DOWN);
        RaceTest.go(FIRE, 21);
        RaceTest.go(FIRE, 1);
    }

    @Test
    public void a_stagesScorePointsShowTheStandingsAndLoadTheNextCircuit() throws Exception
    {
        difficulty(2);
        RaceTest.raceMode(2);
        RaceTest.go(FIRE, 6);
        RaceTest.tap(DOWN);
        RaceTest.tap(DOWN);
        RaceTest.go(FIRE, 14);
        RaceTest.tap(FIRE);
        // Six cars and six laps come from the keys above; stage() relies on both.
        assertEquals(6, GameRunner.getInt("chosenCarCount"));
        assertEquals(6, GameRunner.getInt("lapCount"));
        for (int s = 0; s < 4; s++)
        {
            stage(s);
        }
    }

    @Test
    public void b_leftAfterFourStagesTheRaceModeMenuResumesThereWithThosePoints() throws Exception
    {
        // Test a ended on stage 4's fuel screen; the car list is copied before leaving.
        RaceTest.toScreen(13, 15000);
        byte[] cars = RaceTest.bytes("challengeCarIDs").clone();
        leave();
        // Points, car list and lap count are overwritten in memory, so the values seen after
        // resuming can only come from the saved series.
        Arrays.fill(RaceTest.ints("carPoints"), 0);
        Arrays.fill(RaceTest.bytes("challengeCarIDs"), (byte) 0);
        GameRunner.set("lapCount", 12);
        RaceTest.raceMode(2);
        RaceTest.tap(FIRE);
        assertEquals(-1, GameRunner.getInt("levelIndex"));   // the resume prompt
        RaceTest.tap(FIRE);
        RaceTest.toScreen(13, 15000);
        assertEquals(4, GameRunner.getInt("levelIndex"));
        assertEquals(6, GameRunner.getInt("lapCount"));
        assertEquals(2, cars[0]);
        assertArrayEquals(cars, RaceTest.bytes("challengeCarIDs"));
        // points still holds the totals after stage 3, which the resumed series must have brought
        // back.
        assertArrayEquals(points, RaceTest.ints("carPoints"));
    }

    @Test
    public void bb_aSeriesBegunOnDifficulty2ResumesWithItsSpeedsWhileTheMenuIsOn1() throws Exception
    {
        RaceTest.toScreen(13, 15000);
        leave();
        // The menu now reads difficulty 1, yet the resumed series must keep the speeds of
        // difficulty 2 it began on.
        difficulty(1);
        RaceTest.raceMode(2);
        RaceTest.tap(FIRE);
        RaceTest.tap(FIRE);
        RaceTest.toScreen(13, 15000);
        assertEquals(4, GameRunner.getInt("levelIndex"));
        assertArrayEquals(new int[] {4096, 3024, 3472, 3072}, RaceTest.ints("CARS_SPEED"));
    }

    @Test
    public void c_theTenthStageEndsOnTheFinalPageAndClearsTheResume() throws Exception
    {
        for (int s = 4; s < 10; s++)
        {
            stage(s);
        }
        assertEquals(3, GameRunner.getInt("screenStep"));    // the final page
        assertEquals(0, RaceTest.bytes("carSlots")[0]);     // the player leads the standings
        assertEquals(1, GameRunner.getInt("resultCaptionIndex")); // won
        // Save byte 380 back at 0 means no series is left to resume.
        assertEquals(0, RaceTest.bytes("levelData")[380]);
        // A new race-mode 2 series is started after the final page; no assert follows, so only the
        // error check after the test judges it.
        RaceTest.go(FIRE, 1);
        RaceTest.raceMode(2);
        RaceTest.go(FIRE, 6);
    }
}
