/*
 * Drives the running game through its menus with key taps and checks the game's own static fields
 * after each step. Every check polls with a deadline, because the game reacts on its own frame
 * thread. All tests share one game in this JVM and run in fixed name order, so each relies on the
 * one before leaving the main menu on screen; toRow's wait for screen 1 guards that.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Launch and the sound prompt, the main menu and its rows, help/about, the exit box's "no",
 * suspend/resume, and the key mapping, on one game start. The tests run in name order:
 * a_launch... goes through the launch, the later ones each start from the main menu and come back
 * to it. The right soft answer to the prompt and the exit's "yes" are in SaveTest.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
    static final int UP = GameRunner.UP, DOWN = GameRunner.DOWN, LEFT = GameRunner.LEFT, RIGHT = GameRunner.RIGHT,
            FIRE = GameRunner.FIRE, LSK = GameRunner.LSK, RSK = GameRunner.RSK;

    static int i(String f) throws Exception
    {
        return GameRunner.getInt(f);
    }

    static boolean b(String f) throws Exception
    {
        return (Boolean) GameRunner.get(f);
    }

    /**
     * Polls every 20 ms for up to 10 s. The final assertEquals reports the field name and its last
     * value on time-out instead of failing quietly.
     */
    static void waitFor(String field, int value) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        while (i(field) != value && System.currentTimeMillis() < end)
        {
            Thread.sleep(20);
        }
        assertEquals(field, value, i(field));
    }

    /** Presses a key and waits until a field takes the value. */
    static void tap(int key, String field, int value) throws Exception
    {
        GameRunner.press(key);
        waitFor(field, value);
    }

    /** Presses a key and waits until the sound flag is the given one. */
    static void tapSound(int key, boolean on) throws Exception
    {
        GameRunner.press(key);
        long end = System.currentTimeMillis() + 5000;
        // The same polling as waitFor, on a boolean and with a 5 s limit.
        while (b("audioEnabled") != on && System.currentTimeMillis() < end)
        {
            Thread.sleep(20);
        }
        assertEquals("audioEnabled", on, b("audioEnabled"));
    }

    /**
     * Waits until the game plays the given track (-1: none) and returns the one it plays: the
     * track it asked for (currentPlayer), whose player state is 1 (playing). The headless host has
     * no audio device, so this is the game's own state, not real sound.
     */
    static int track(int expected) throws Exception
    {
        long end = System.currentTimeMillis() + 5000;
        while (i("currentPlayer") != expected && System.currentTimeMillis() < end)
        {
            Thread.sleep(20);
        }
        // The field is read again after the wait, so a time-out returns whatever is actually
        // playing for the caller's assertion.
        int t = i("currentPlayer");
        // -1 means no track, so only a real index is looked up in playerStates.
        if (t >= 0)
        {
            assertEquals(1, ((byte[]) GameRunner.get("playerStates"))[t]);
        }
        return t;
    }

    /** Moves the main-menu cursor to a row with down presses (the menu wraps). */
    static void toRow(int row) throws Exception
    {
        assertTrue(GameRunner.waitScreen(1, 10000));
        // Rows run from 1 to 7, and any row is at most 6 downs away. The bound of 8 stops an
        // endless loop if the cursor sticks. The next expected row is cursor % 7 + 1: 7 gives 1
        // and 3 gives 4.
        for (int n = 0; n < 8 && i("menuCursor") != row; n++)
        {
            tap(DOWN, "menuCursor", i("menuCursor") % 7 + 1);
        }
        assertEquals(row, i("menuCursor"));
    }

    @Test
    public void a_launchShowsTheSplashesThenTheSoundPromptThenTheMenuWithMusic() throws Exception
    {
        GameRunner.start();
        // Each splash stage seen, and whether its picture was loaded.
        Set<String> stages = new LinkedHashSet<String>();
        long end = System.currentTimeMillis() + 20000;
        // Records which splash stages had a picture until the prompt's step 3. The screen must
        // stay 0 throughout, and the ordered set keeps each stage once, in the order it was seen.
        while (i("screenStep") != 3 && System.currentTimeMillis() < end)
        {
            assertEquals(0, i("currentScreen"));
            if (GameRunner.get("backgroundImage") != null)
            {
                stages.add("image " + i("screenStep"));
            }
            Thread.sleep(20);
        }
        // "logolq", then "portada", then the prompt over "portada": stage 2 is skipped.
        assertEquals("[image 0, image 1]", stages.toString());
        assertEquals(0, i("currentScreen"));
        assertTrue(b("audioEnabled"));
        // A direction toggles the choice and stays on the prompt.
        tapSound(UP, false);
        tapSound(RIGHT, true);
        tapSound(DOWN, false);
        assertEquals(0, i("currentScreen"));
        // No track plays while the prompt is up.
        assertEquals(-1, track(-1));
        // Left soft turns sound on and opens the main menu, which plays track 0 in a loop.
        tapSound(LSK, true);
        assertTrue(GameRunner.waitScreen(1, 10000));
        assertEquals(1, i("menuCursor"));
        assertEquals(0, track(0));
        // Track 0 is flagged to loop.
        assertTrue(((boolean[]) GameRunner.get("loops"))[0]);
    }

    /**
     * Under NAME_ASCENDING this sorts before a_launch ('k' before 'l'), so it runs while the
     * splash is still showing. It only calls keyToAction and sends no key event, so it leaves the
     * launch untouched.
     */
    @Test
    public void a_keyMapping() throws Exception
    {
        GameScreen canvas = GameRunner.start();
        // Each expected action is a single bit. Keys 2, 4, 6, 8 and 5 share the bits of up, left,
        // right, down and fire, and a key the game does not know, 'a', maps to 0.
        int[][] map = {{UP, 1}, {DOWN, 2}, {LEFT, 4}, {RIGHT, 8}, {FIRE, 16}, {LSK, 131072}, {RSK, 262144},
                {Canvas.KEY_NUM0, 16384}, {Canvas.KEY_NUM1, 32}, {Canvas.KEY_NUM2, 1}, {Canvas.KEY_NUM3, 128},
                {Canvas.KEY_NUM4, 4}, {Canvas.KEY_NUM5, 16}, {Canvas.KEY_NUM6, 8}, {Canvas.KEY_NUM7, 2048},
                {Canvas.KEY_NUM8, 2}, {Canvas.KEY_NUM9, 8192}, {Canvas.KEY_STAR, 32768},
                {Canvas.KEY_POUND, 65536}, {'a', 0}};
        // keyToAction is an instance method, so it is invoked on the canvas, not on null.
        java.lang.reflect.Method m = GameScreen.class.getDeclaredMethod("keyToAction", int.class);
        m.setAccessible(true);
        for (int[] k : map)
        {
            assertEquals("key " + k[0], k[1], m.invoke(canvas, k[0]));
        }
    }

    @Test
    public void b_menuUpDownWrapOverTheSevenRowsSkippingTheHiddenRow() throws Exception
    {
        toRow(1);
        // Up from row 1 wraps to 7, and down from 7 wraps back to 1.
        tap(UP, "menuCursor", 7);
        tap(DOWN, "menuCursor", 1);
        for (int row = 2; row <= 7; row++)
        {
            tap(DOWN, "menuCursor", row);
        }
        tap(UP, "menuCursor", 6);
        assertEquals(1, i("currentScreen"));
    }

    @Test
    public void c_fireOnEachMenuRow() throws Exception
    {
        // Play: the race-mode menu; its right soft key comes back to the menu.
        toRow(1);
        GameRunner.press(FIRE);
        assertTrue(GameRunner.waitScreen(9, 5000));
        GameRunner.press(RSK);
        assertTrue(GameRunner.waitScreen(1, 5000));
        // Editor: the slot list (screen 5 with cursor 1 = the 20 slots).
        toRow(2);
        GameRunner.press(FIRE);
        assertTrue(GameRunner.waitScreen(5, 5000));
        // On this screen menuCursor selects the list shown, and 1 is the slot list.
        assertEquals(1, i("menuCursor"));
        GameRunner.press(RSK);
        assertTrue(GameRunner.waitScreen(1, 5000));
        // Sound: off stops the music, on plays track 0 again.
        toRow(3);
        tapSound(FIRE, false);
        assertEquals(-1, track(-1));
        tapSound(FIRE, true);
        assertEquals(0, track(0));
        // Difficulty: 1 -> 2 -> 1, in the field the race set-up reads.
        toRow(4);
        // Each fire on this row alternates difficulty between 1 and 2, so two presses restore the
        // starting value for later tests.
        assertEquals(1, i("difficulty"));
        tap(FIRE, "difficulty", 2);
        tap(FIRE, "difficulty", 1);
        assertEquals(1, i("currentScreen"));
        // Help and About: see d_.
    }

    @Test
    public void c_exitAsksToConfirmAndNoReturnsToTheMenu() throws Exception
    {
        // The confirm box keeps the menu as its return screen and the exit picture as its target.
        toRow(7);
        GameRunner.press(FIRE);
        assertTrue(GameRunner.waitScreen(21, 5000));
        assertEquals(1, i("prevState"));
        assertEquals(17, i("nextScreen"));
        GameRunner.press(RSK);
        assertTrue(GameRunner.waitScreen(1, 5000));
        // The cursor is kept at 7, so the menu comes back on the exit row.
        assertEquals(7, i("menuCursor"));
    }

    /** Help and About: held up/down scroll the text, right soft returns to the same menu row. */
    void scrollsAndReturns(int row, int screen) throws Exception
    {
        toRow(row);
        GameRunner.press(FIRE);
        assertTrue(GameRunner.waitScreen(screen, 5000));
        // On the text screens menuCursor holds the scroll line and starts at 0.
        assertEquals(0, i("menuCursor"));
        GameRunner.hold(DOWN);
        waitFor("menuCursor", 3);
        GameRunner.release(DOWN);
        // After release, the line read three frames later must not move over three more frames:
        // scrolling happens only while the key is held.
        GameRunner.frames(3);
        int line = i("menuCursor");
        GameRunner.frames(3);
        assertEquals(line, i("menuCursor"));
        GameRunner.hold(UP);
        waitFor("menuCursor", 0);
        GameRunner.release(UP);
        // A key still held in a frame hides a fresh right soft press (the held branch comes first).
        GameRunner.frames(2);
        GameRunner.press(RSK);
        assertTrue(GameRunner.waitScreen(1, 5000));
        // The menu comes back on the row that opened the screen.
        assertEquals(row, i("menuCursor"));
    }

    @Test
    public void d_helpScrollsWhileHeldAndBackReturnsToTheSameRow() throws Exception
    {
        scrollsAndReturns(5, 11);
    }

    @Test
    public void d_aboutScrollsWhileHeldAndBackReturnsToTheSameRow() throws Exception
    {
        scrollsAndReturns(6, 18);
    }

    @Test
    public void e_suspendAndResume() throws Exception
    {
        toRow(4);
        // hideNotify is called directly on the canvas. The game moves to screen 19 and stops the
        // music, and the fire press below leaves it there.
        GameRunner.start().hideNotify();
        assertTrue(GameRunner.waitScreen(19, 5000));
        assertEquals(-1, track(-1));
        GameRunner.press(FIRE);
        assertEquals(19, i("currentScreen"));
        GameRunner.start().showNotify();
        // showNotify brings back the menu with its cursor, its difficulty and track 0.
        assertTrue(GameRunner.waitScreen(1, 5000));
        assertEquals(4, i("menuCursor"));
        assertEquals(1, i("difficulty"));
        assertEquals(0, track(0));
        // A show with nothing suspended (as when the canvas is first shown) changes nothing.
        GameRunner.start().showNotify();
        GameRunner.frames(3);
        assertEquals(1, i("currentScreen"));
    }

    @Test
    public void f_fireAtTheSoundPromptKeepsTheChoice() throws Exception
    {
        // Sound off from the menu, then back on the prompt as the launch leaves it (the game has no
        // way back there; the second start of this JVM's game is not possible).
        toRow(3);
        tapSound(FIRE, false);
        assertEquals(-1, track(-1));
        // Writing both fields recreates the prompt state. currentScreen is set through a Byte
        // because Field.set needs the exact box type.
        GameRunner.set("screenStep", 3);
        GameRunner.set("currentScreen", (byte) 0);
        GameRunner.press(FIRE);
        assertTrue(GameRunner.waitScreen(1, 5000));
        // Unlike left soft in a_launch, fire keeps the current choice, so sound stays off.
        assertFalse(b("audioEnabled"));
        assertEquals(-1, track(-1));
    }
}
