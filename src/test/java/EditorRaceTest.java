/*
 * Builds a small circuit in editor slot 0 with keys alone, saves it, then picks it from the race's
 * circuit list and races it to the results. Every key waits, through EditorTest's tap and step,
 * until the game shows the expected change, and putAt checks the code each piece leaves in its
 * cell. The map is copied before saving so the circuit loaded for the race can be compared with
 * it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Step 7 of the editor's job, in a game of its own: a circuit built and saved in the editor through
 * the keys alone appears in the race's circuit list after the ten built-in circuits, and a race on it
 * runs to the results.
 */
public class EditorRaceTest
{
    @BeforeClass
    public static void startGame() throws Exception
    {
        GameRunner.toMainMenu();
    }

    /** A start piece, four corners and four straights, in the order the keys place them. */
    @Test
    public void step7ACircuitSavedAsValidIsRacedToTheResults() throws Exception
    {
        EditorTest.openSlot(0);
        // Start piece (item 0, rotation 0).
        EditorTest.moveTo(7, 8);
        // The start piece fills 8 cells, so the tap waits for that count.
        EditorTest.tap(GameRunner.FIRE, () -> EditorTest.pieceCells() == 8);
        // Straights (item 3): rotation 0 gives code 3, rotation 2 code 40.
        for (int k = 0; k < 3; k++)
        {
            // Three taps of key 3 step currentItem from 0 to 3; the rotation stays 0.
            EditorTest.step(GameRunner.key(3), "currentItem");
        }
        putAt(7, 9, 3);
        putAt(9, 9, 3);
        // Two taps of key 9 take the rotation from 0 to 2 and keep the item.
        EditorTest.step(GameRunner.key(9), "pieceVariant");
        EditorTest.step(GameRunner.key(9), "pieceVariant");
        putAt(8, 9, 40);
        putAt(6, 9, 40);
        // Corners (item 4): the rotation picks the turn.
        EditorTest.step(GameRunner.key(3), "currentItem");
        // The rotation carries over from the straights as 2; later taps of key 9 give 3, then wrap
        // to 0 and 1, matching LOOP's four corners.
        putAt(5, 9, 41);
        EditorTest.step(GameRunner.key(9), "pieceVariant");
        putAt(5, 8, 54);
        EditorTest.step(GameRunner.key(9), "pieceVariant");
        putAt(10, 8, 4);
        EditorTest.step(GameRunner.key(9), "pieceVariant");
        putAt(10, 9, 23);
        byte[] map = ((byte[]) GameRunner.get("tileMap")).clone();
        // Save with the default name: the check says valid.
        EditorTest.tap(GameRunner.RSK, () -> EditorTest.i("editorState") == 1);
        EditorTest.option(2, () -> EditorTest.i("editorState") == 3);
        EditorTest.tap(GameRunner.LSK, () -> EditorTest.i("editorDialog") != 8);
        assertEquals("message: valid", 2, EditorTest.i("editorDialog"));
        // Slot 0's status byte reads 1: valid, first background.
        assertEquals(1, ((byte[]) GameRunner.get("levelData"))[0]);
        EditorTest.tap(GameRunner.LSK, () -> EditorTest.i("editorState") == 0);
        EditorTest.toMenu();

        // Play, practice (one car), the first car, then the circuit list.
        EditorTest.tap(GameRunner.FIRE, () -> GameRunner.waitScreen(9, 10));
        EditorTest.tap(GameRunner.FIRE, () -> GameRunner.waitScreen(6, 10));
        EditorTest.tap(GameRunner.FIRE, () -> GameRunner.waitScreen(5, 10));
        assertEquals("the circuit list", 0, EditorTest.i("menuCursor"));
        // Steps the list past the ten built-in circuits, 0 to 9.
        while (EditorTest.i("levelIndex") < 10)
        {
            EditorTest.step(GameRunner.DOWN, "levelIndex");
        }
        // press is used because one more DOWN must leave levelIndex at 10, and step would wait for
        // a change.
        GameRunner.press(GameRunner.DOWN);
        assertEquals("the saved circuit is the only one after the ten built-in ones", 10, EditorTest.i("levelIndex"));
        EditorTest.tap(GameRunner.FIRE, () -> GameRunner.waitScreen(14, 10));
        EditorTest.tap(GameRunner.FIRE, () -> EditorTest.i("currentScreen") == 13);
        assertTrue("the circuit loads", GameRunner.waitScreen(13, 20000));
        EditorTest.assertSameMap(map, (byte[]) GameRunner.get("tileMap"));
        EditorTest.tap(GameRunner.FIRE, () -> GameRunner.waitScreen(4, 10));
        // One lap instead of six, to keep the test short; the race itself runs as played.
        GameRunner.set("lapCount", 1);
        // FIRE stays held for the whole race and is released in finally, so a failed wait leaves
        // no key down.
        GameRunner.hold(GameRunner.FIRE);
        try
        {
            assertTrue("the race ends", GameRunner.waitScreen(8, 40000));
        }
        finally
        {
            GameRunner.release(GameRunner.FIRE);
        }
        assertTrue("the results", GameRunner.waitScreen(10, 20000));
        // The player's car completed exactly the one lap set above.
        assertEquals(1, ((byte[]) GameRunner.get("carLapsDone"))[0]);
        EditorTest.noErrors();
    }

    /** Moves to a cell and fires the current piece there, which must give the expected code. */
    private static void putAt(int x, int y, int code) throws Exception
    {
        EditorTest.moveTo(x, y);
        EditorTest.tap(GameRunner.FIRE, () -> EditorTest.code(x, y, 0) == code);
    }
}
