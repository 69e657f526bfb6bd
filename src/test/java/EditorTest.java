/*
 * Drives the game's circuit editor through its keys, one test per step of the job, then calls the
 * editor's own methods to check the map record, the circuit check and multi-cell pieces. All tests
 * share one running game: helpers tap or hold a key, wait until the game has read it, then poll a
 * field until the expected change shows. Tests that call editor methods first freeze the loop on
 * screen 19 so no frame runs alongside them, and thaw it afterwards. Each saving test uses its own
 * slot, so one test's circuit cannot disturb another.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The circuit editor (screen 3) and its slot list (screen 5): one test per step of the job, each
 * started from the main menu and driven by keys, then the rules the editor rests on (map record,
 * circuit check, multi-cell pieces), run on the editor's own code while the game's loop is held.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EditorTest
{
    /**
     * STAR and POUND are MIDP's key codes for * and #; the other keys are GameRunner's own values.
     */
    static final int UP = GameRunner.UP, DOWN = GameRunner.DOWN, LEFT = GameRunner.LEFT, RIGHT = GameRunner.RIGHT,
            FIRE = GameRunner.FIRE, LSK = GameRunner.LSK, RSK = GameRunner.RSK, STAR = Canvas.KEY_STAR,
            POUND = Canvas.KEY_POUND;

    /**
     * The smallest valid circuit, as item, rotation, x, y: a start piece at (7,8) whose row runs over
     * x 6..9 (pit lane on row 7), corners at x 5 and 10 on rows 8 and 9, and four straights on row 9.
     */
    static final int[][] LOOP = {{0, 0, 7, 8}, {4, 0, 10, 8}, {4, 1, 10, 9}, {4, 2, 5, 9}, {4, 3, 5, 8},
        {3, 2, 6, 9}, {3, 0, 7, 9}, {3, 2, 8, 9}, {3, 0, 9, 9}};

    @BeforeClass
    public static void startGame() throws Exception
    {
        // One game serves the whole class; each test finds its way back to the main menu through
        // toMenu.
        GameRunner.toMainMenu();
    }

    // Step 1: open ----------------------------------------------------------------------------------

    @Test
    public void step1OpenListsTheSlotsAndGivesAnEmptyMapForAnEmptySlot() throws Exception
    {
        toEditorList();
        // In the slot list menuCursor reads 1 and levelIndex holds the selected slot.
        assertEquals(1, i("menuCursor"));
        assertEquals(0, i("levelIndex"));
        while (i("levelIndex") < 19)
        {
            step(DOWN, "levelIndex");
        }
        // A last DOWN on slot 19 must not move, so the list has 20 slots and does not wrap; press
        // is used because step would wait for a change.
        GameRunner.press(DOWN);
        assertEquals("the list has 20 slots", 19, i("levelIndex"));
        tap(FIRE, () -> i("currentScreen") == 3 && i("editorState") == 0);
        // An empty slot opens as a 16x16 map with 4 layers and no piece, start piece or unsaved
        // change.
        assertEquals(16, i("mapWidth"));
        assertEquals(16, i("gridHeight"));
        assertEquals(4, i("layerCount"));
        assertEquals(0, pieceCells());
        assertFalse(bool("hasStartPiece"));
        assertFalse(bool("hasChanged"));
        assertEquals("the cursor starts in the middle", 8, i("anchorX"));
        assertEquals(8, i("anchorY"));
        noErrors();
    }

    @Test
    public void step1bFireOnAUsedSlotOpensItsCircuit() throws Exception
    {
        // Slot 6 gets the loop with background 3; its map and overlays are copied before the
        // editor opens it again.
        byte[] saved = storeLoop(6, 3);
        byte[] savedOverlays = overlays;
        toEditorList();
        while (i("levelIndex") < 6)
        {
            step(DOWN, "levelIndex");
        }
        tap(FIRE, () -> i("currentScreen") == 3 && i("editorState") == 0);
        assertSameMap(saved, (byte[]) GameRunner.get("tileMap"));
        assertArrayEquals("the pieces' overlay objects", savedOverlays, (byte[]) GameRunner.get("cacheBuffer"));
        assertEquals("its background", 3, i("backgroundIndex"));
        // The background is checked by its top-left colour against the same image loaded fresh.
        assertEquals(backgroundColour(3), pixel(background()));
        assertTrue("a start piece is there", bool("hasStartPiece"));
        // Loading does not count as a change.
        assertFalse(bool("hasChanged"));
        noErrors();
    }

    // Step 2: edit ----------------------------------------------------------------------------------

    @Test
    public void step2aHeldArrowsMoveTheCursorFasterAndKeepItInTheMap() throws Exception
    {
        openSlot(1);
        GameRunner.hold(RIGHT);
        // selectedX is sampled at frames 2, 4, 12 and 15 of the hold.
        int[] a = heldSample(2), b = heldSample(4), c = heldSample(12), d = heldSample(15);
        GameRunner.release(RIGHT);
        waitFor("stopped", () -> i("heldFrames") == 0);
        // Early frames move less than 10 pixels each: between frames 2 and 4 the pointer moves,
        // but by less than 20.
        assertTrue("moves right, slowly at first", b[1] > a[1] && b[1] - a[1] < 10 * (b[0] - a[0]));
        // By frame 12 the speed has reached 10, so three frames later the pointer is exactly 30
        // pixels on.
        assertEquals("then 10 pixels a frame", 10 * (d[0] - c[0]), d[1] - c[1]);
        // Held up far past the map's edge: the pointer stops on row 0, and the anchor of the start
        // piece is kept off row 0.
        GameRunner.hold(UP);
        waitFor("at the edge", () -> i("heldFrames") > 50);
        int y = i("selectedY");
        GameRunner.frames(2);
        GameRunner.release(UP);
        assertEquals("stopped", y, i("selectedY"));
        // The cell under the clamped pointer is worked out directly, so cellY can be set against
        // the anchor.
        GameRunner.call("computeTileFromScreen", new Class<?>[] {int.class, int.class}, i("selectedX"), y);
        assertEquals(0, i("cellY"));
        assertEquals(1, i("anchorY"));
        noErrors();
    }

    @Test
    public void step2bKeysChoosePieceRotationListAndBackgroundAndToggleTheGrid() throws Exception
    {
        openSlot(1);
        // Key 3 steps the item forward and key 1 back, wrapping from 0 to 12, the eraser.
        tap(GameRunner.key(3), () -> i("currentItem") == 1);
        tap(GameRunner.key(1), () -> i("currentItem") == 0);
        tap(GameRunner.key(1), () -> i("currentItem") == 12);
        tap(GameRunner.key(3), () -> i("currentItem") == 0);
        // Keys 9 and 7 step the rotation, wrapping from 0 to 3.
        tap(GameRunner.key(9), () -> i("pieceVariant") == 1);
        tap(GameRunner.key(7), () -> i("pieceVariant") == 0);
        tap(GameRunner.key(7), () -> i("pieceVariant") == 3);
        // *: decorations, backgrounds, back to track pieces
        tap(STAR, () -> i("paletteList") == 1 && i("currentItem") == 13);
        // A decoration's variants run over its region, here 4 of them.
        tap(GameRunner.key(9), () -> i("pieceVariant") == 1);
        tap(GameRunner.key(7), () -> i("pieceVariant") == 0);
        tap(GameRunner.key(7), () -> i("pieceVariant") == 3);
        // The third list holds the backgrounds: keys 3 and 1 step backgroundIndex, which wraps
        // from 0 to 4, so there are five.
        tap(STAR, () -> i("paletteList") == 2);
        Image before = background();
        // The image is replaced after backgroundIndex is set: wait for the new one.
        tap(GameRunner.key(3), () -> i("backgroundIndex") == 1 && background() != null && background() != before);
        assertEquals(backgroundColour(1), pixel(background()));
        // Choosing a background counts as a change to save.
        assertTrue(bool("hasChanged"));
        tap(GameRunner.key(1), () -> i("backgroundIndex") == 0);
        Image second = background();
        tap(GameRunner.key(1), () -> i("backgroundIndex") == 4 && background() != null && background() != second);
        assertEquals(backgroundColour(4), pixel(background()));
        tap(STAR, () -> i("paletteList") == 0 && i("currentItem") == 0);
        // #: grid off and on
        assertTrue(bool("gridVisible"));
        // # switches both flags together.
        tap(POUND, () -> !bool("showGrid") && !bool("gridVisible"));
        tap(POUND, () -> bool("showGrid") && bool("gridVisible"));
        noErrors();
    }

    @Test
    public void step2cFirePlacesRefusesASecondStartAndTheEraserRemovesAPiece() throws Exception
    {
        openSlot(1);
        int ax = i("anchorX"), ay = i("anchorY");
        // The anchor and the cell to its right both read 0, the cells beyond them 106 and 110; the
        // other four of the 8 cells are not checked here.
        tap(FIRE, () -> pieceCells() == 8);
        assertEquals(0, code(ax, ay, 0));
        assertEquals(0, code(ax + 1, ay, 0));
        assertEquals(106, code(ax + 2, ay, 0));
        assertEquals(110, code(ax - 1, ay, 0));
        assertTrue(bool("hasStartPiece"));
        assertTrue(bool("hasChanged"));
        // A second start piece on a cell that holds no start code is refused with message 0.
        moveTo(ax - 1, ay + 1);
        // A second start on an empty cell is refused: the message opens with number 0 and the cell
        // stays 255, empty.
        tap(FIRE, () -> i("editorState") == 3);
        assertEquals(0, i("editorDialog"));
        assertEquals(8, pieceCells());
        assertEquals(255, code(ax - 1, ay + 1, 0));
        // LSK closes the message and returns to editing.
        tap(LSK, () -> i("editorState") == 0);
        // The eraser (item 12) on a pit cell removes the whole start piece.
        moveTo(ax - 1, ay);
        tap(GameRunner.key(1), () -> i("currentItem") == 12);
        // Erasing one of its cells removes all 8 and clears hasStartPiece.
        tap(FIRE, () -> pieceCells() == 0);
        assertFalse(bool("hasStartPiece"));
        noErrors();
    }

    // Step 3: option list ---------------------------------------------------------------------------

    @Test
    public void step3OptionListContinuesShowsHelpAndExitsAskingAboutChanges() throws Exception
    {
        openSlot(1);
        // RSK opens the option list on row 0; FIRE on that row goes back to editing.
        tap(RSK, () -> i("editorState") == 1);
        assertEquals(0, i("menuCursor"));
        tap(FIRE, () -> i("editorState") == 0);
        // Help: the editor's text (state 5), and right soft goes back to the editor.
        tap(RSK, () -> i("editorState") == 1);
        option(3, () -> GameRunner.waitScreen(11, 10));
        assertEquals(5, i("editorState"));
        tap(RSK, () -> i("currentScreen") == 3 && i("editorState") == 0);
        // Exit with unsaved changes asks first (message 1); right soft leaves without saving.
        tap(FIRE, () -> bool("hasChanged"));
        tap(RSK, () -> i("editorState") == 1);
        option(4, () -> i("editorState") == 3);
        assertEquals(1, i("editorDialog"));
        // On message 1, RSK goes on without saving, so slot 1's status byte at levelData[19] stays
        // 0.
        tap(RSK, () -> GameRunner.waitScreen(1, 10));
        assertEquals("nothing was saved", 0, ((byte[]) GameRunner.get("levelData"))[1 * 19]);
        // Exit without changes goes straight to the main menu.
        openSlot(1);
        tap(RSK, () -> i("editorState") == 1);
        option(4, () -> GameRunner.waitScreen(1, 10));
        noErrors();
    }

    // Step 4: save ----------------------------------------------------------------------------------

    @Test
    public void step4SaveTakesTheNameChecksTheCircuitAndStoresTheSlot() throws Exception
    {
        openSlot(2);
        // Each slot owns 19 bytes of levelData: status at 0, the record id as an int from 1, the
        // 10-byte name from 9.
        byte[] save = (byte[]) GameRunner.get("levelData");
        int id = GameScreen.readInt(save, 2 * 19 + 1);
        // The empty map first, under a name made with the keys.
        tap(RSK, () -> i("editorState") == 1);
        option(2, () -> i("editorState") == 3);
        assertEquals("name entry", 8, i("editorDialog"));
        assertEquals(0, i("nameCursorPos"));
        // DOWN and UP step the symbol at the name cursor, RIGHT and FIRE move the cursor on, LEFT
        // moves it back.
        tap(DOWN, () -> i("cursorSymbol") == 25);
        tap(DOWN, () -> i("cursorSymbol") == 26);
        tap(RIGHT, () -> i("nameCursorPos") == 1);
        tap(UP, () -> i("cursorSymbol") == 25);
        tap(FIRE, () -> i("nameCursorPos") == 2);
        tap(LEFT, () -> i("nameCursorPos") == 1);
        // Left erased cell 2; the letter being edited is written at the cursor after each key.
        byte[] name = ((byte[]) GameRunner.get("nameBuffer")).clone();
        assertArrayEquals(new byte[] {26, 25, -1, -1, -1, -1, -1, -1, -1, -1}, name);
        tap(LSK, () -> i("editorDialog") != 8);
        // LSK ends the name entry and runs the check; the empty map has no start piece, so the
        // verdict is 5.
        assertEquals("message: no start piece", 5, i("editorDialog"));
        // The status is the background number plus 1, negative when the check fails: background 0
        // gives -1 here and 1 once the loop is valid.
        assertEquals("status: invalid, first background", -1, save[2 * 19]);
        byte[] stored = new byte[10];
        System.arraycopy(save, 2 * 19 + 9, stored, 0, 10);
        assertArrayEquals(name, stored);
        // Left soft goes on to the "saved" message, then back to editing.
        tap(LSK, () -> i("editorDialog") == 2);
        tap(LSK, () -> i("editorState") == 0);
        // The small loop, saved again: the name entry starts on the slot's name.
        build(LOOP);
        byte[] map = ((byte[]) GameRunner.get("tileMap")).clone();
        tap(RSK, () -> i("editorState") == 1);
        option(2, () -> i("editorState") == 3);
        // The name entry reopens on the stored name, cursor on cell 1 with symbol 25.
        assertArrayEquals(name, (byte[]) GameRunner.get("nameBuffer"));
        assertEquals(1, i("nameCursorPos"));
        assertEquals(25, i("cursorSymbol"));
        tap(LSK, () -> i("editorDialog") != 8);
        assertEquals("message: valid", 2, i("editorDialog"));
        assertEquals("status: valid, first background", 1, save[2 * 19]);
        System.arraycopy(save, 2 * 19 + 9, stored, 0, 10);
        assertArrayEquals(name, stored);
        // A second save writes into the slot's existing record rather than taking a new id.
        assertEquals("the slot keeps its record", id, GameScreen.readInt(save, 2 * 19 + 1));
        byte[] rec = ((RecordStore) GameRunner.get("recordStore")).getRecord(id);
        // rec[2] is the first entry's id byte; section 0 is stored as -128, as in the rules test.
        assertEquals("record of map 0", -128, rec[2]);
        assertFalse(bool("hasChanged"));
        tap(LSK, () -> i("editorState") == 0);
        // The record reads back into the map that was saved.
        freeze();
        try
        {
            // The loop stays frozen while loadFromBytes rewrites the map, so no frame runs in
            // between.
            assertTrue(loadFromBytes(rec));
            assertSameMap(map, (byte[]) GameRunner.get("tileMap"));
        }
        finally
        {
            thaw();
        }
        noErrors();
    }

    // Step 5: load ----------------------------------------------------------------------------------

    @Test
    public void step5LoadReplacesTheEditedCircuitAfterAsking() throws Exception
    {
        // Slot 3 gets the loop with background 0; slot 0 is then opened and changed so that
        // loading asks first.
        byte[] saved = storeLoop(3, 0);
        byte[] savedOverlays = overlays;
        openSlot(0);
        tap(FIRE, () -> bool("hasChanged"));
        tap(RSK, () -> i("editorState") == 1);
        option(1, () -> i("editorState") == 3);
        assertEquals("asks first", 1, i("editorDialog"));
        // RSK on message 1 goes on without saving, into the load list, state 2.
        tap(RSK, () -> i("editorState") == 2);
        assertEquals("the load list", 2, i("menuCursor"));
        while (i("levelIndex") < 3)
        {
            step(DOWN, "levelIndex");
        }
        // FIRE on slot 3 loads it and returns to editing.
        tap(FIRE, () -> i("editorState") == 0);
        assertSameMap(saved, (byte[]) GameRunner.get("tileMap"));
        // The overlay objects of the pieces come back too, as when the pieces were placed.
        assertArrayEquals(savedOverlays, (byte[]) GameRunner.get("cacheBuffer"));
        assertTrue("the loaded circuit has its start piece", bool("hasStartPiece"));
        assertFalse(bool("hasChanged"));
        noErrors();
    }

    // Step 6: delete --------------------------------------------------------------------------------

    @Test
    public void step6DeleteRemovesTheRecordAndRestoresTheSlot() throws Exception
    {
        storeLoop(4, 0);
        byte[] save = (byte[]) GameRunner.get("levelData");
        int id = GameScreen.readInt(save, 4 * 19 + 1);
        RecordStore rs = (RecordStore) GameRunner.get("recordStore");
        assertTrue(rs.getRecord(id).length > 5);
        toEditorList();
        while (i("levelIndex") < 4)
        {
            step(DOWN, "levelIndex");
        }
        // RSK on a slot opens its menu at row 3; row 4 deletes, after which the list returns with
        // menuCursor 1.
        tap(RSK, () -> i("menuCursor") == 3);
        tap(DOWN, () -> i("menuCursor") == 4);
        tap(FIRE, () -> i("menuCursor") == 1);
        assertEquals(5, i("currentScreen"));
        // The deleted slot reads as never used: status 0, id -1 and the default name, five bytes
        // of the game's text from 656 with the rest -1.
        assertEquals(0, save[4 * 19]);
        assertEquals(-1, GameScreen.readInt(save, 4 * 19 + 1));
        byte[] text = (byte[]) GameRunner.get("bytetxt");
        for (int k = 0; k < 10; k++)
        {
            assertEquals("default name", k < 5 ? text[656 + k] : -1, save[4 * 19 + 9 + k]);
        }
        // The record itself is gone: getRecord must throw InvalidRecordIDException.
        try
        {
            rs.getRecord(id);
            fail("record " + id + " is still in the store");
        }
        catch (InvalidRecordIDException expected)
        {
        }
        noErrors();
    }

    // Rules -----------------------------------------------------------------------------------------

    @Test
    public void rulesAMapRecordIsWrittenBySerializeMapAndReadBackByReadSection() throws Exception
    {
        // editorHeld gives an empty 16x16 map with the loop frozen; thaw in finally lets the game
        // run on even when an assert fails.
        editorHeld();
        try
        {
            place(0, 1, 3, 3);     // start piece along y
            place(5, 2, 12, 12);   // 2x2 curve
            place(1, 1, 14, 2);    // 2-cell piece
            place(9, 0, 10, 5);    // ramp
            place(3, 0, 11, 5);    // straight, with the bridge deck above it on layer 2
            place(10, 0, 11, 5);
            place(13, 2, 1, 14);   // decoration
            place(11, 0, 15, 15);  // crossing in the last cell
            byte[] map = ((byte[]) GameRunner.get("tileMap")).clone();
            byte[] buf = new byte[1024];
            // serializeMap writes the entry into buf from offset 0 and returns its length with the
            // 2-byte big-endian length word included, so the word holds len - 2.
            int len = serializeMap(buf);
            assertEquals("length word: id and body", len - 2, (buf[0] & 0xFF) << 8 | buf[1] & 0xFF);
            assertEquals("id 0", -128, buf[2]);
            assertEquals("2x2 blocks of 8x8 cells", 0x22, buf[3]);
            assertEquals("4 layers", 8, buf[4]);
            // Two zero bytes after the entry end the list.
            assertEquals(0, buf[len]);
            assertEquals(0, buf[len + 1]);
            byte[] rec = new byte[len + 2];
            System.arraycopy(buf, 0, rec, 0, len + 2);
            // The map is shrunk to 8x8 first, so a width of 16 afterwards can only come from the
            // record.
            GameRunner.call("initMap", new Class<?>[] {int.class, int.class, int.class}, 1, 1, 4);
            assertTrue(loadFromBytes(rec));
            assertEquals(16, i("mapWidth"));
            assertSameMap(map, (byte[]) GameRunner.get("tileMap"));
            // Layer 0 keeps the straight under the bridge deck, and the crossing in the last cell
            // reads back too.
            assertEquals(3, code(11, 5, 0));
            assertEquals("bridge on layer 2", 16, category(code(11, 5, 2)));
            assertEquals(18, code(15, 15, 0));
            // Saving again into the same buffer replaces the entry rather than adding a second one.
            assertEquals(len, serializeMap(buf));
            assertEquals(0, buf[len]);
            assertEquals(0, buf[len + 1]);
            // In a list that holds another section, the map is added after it and read back past it.
            buf[2] = 5 - 128;
            // With the first entry marked as section 5, the save adds a new entry at offset len,
            // its id at len + 2, and the zero end marker moves to 2 * len and 2 * len + 1.
            assertEquals(len, serializeMap(buf));
            assertEquals("section 5 kept", 5 - 128, buf[2]);
            assertEquals("id 0 after it", -128, buf[len + 2]);
            assertEquals(0, buf[2 * len] | buf[2 * len + 1]);
            GameRunner.call("initMap", new Class<?>[] {int.class, int.class, int.class}, 1, 1, 4);
            // loadFromBytes has to pass over section 5's entry to find id 0.
            assertTrue(loadFromBytes(buf));
            assertSameMap(map, (byte[]) GameRunner.get("tileMap"));
        }
        finally
        {
            thaw();
        }
        noErrors();
    }

    @Test
    public void rulesBCircuitCheckGivesEachVerdict() throws Exception
    {
        editorHeld();
        try
        {
            build(LOOP);
            // -1 means the circuit passed; 5 is the same number as the no-start-piece message in
            // step 4.
            assertEquals("valid", -1, verify());
            // The lap counts 12 cells: rows 8 and 9 from x 5 to 10.
            assertEquals("lap length", 12, GameRunner.call("tracePath", new Class<?>[] {boolean.class}, false));
            place(3, 0, 13, 13);
            assertEquals("a piece off the circuit", 7, verify());
            erase(13, 13);
            // Turning the straight at (7,9) to rotation 2 puts two rotation-2 straights side by
            // side at x 6 and 7.
            place(3, 2, 7, 9);
            assertEquals("two straights of one kind in a row", 6, verify());
            place(3, 0, 7, 9);
            assertEquals(-1, verify());
            erase(10, 9);
            assertEquals("a gap", 6, verify());
            // Each fault is undone before the next, so each verdict comes from a single fault.
            place(4, 1, 10, 9);
            erase(7, 8);
            assertEquals("no start piece", 5, verify());
            // Saved as it is: the status byte is negative for a circuit that fails the check.
            GameRunner.set("levelIndex", (byte) 9);
            GameRunner.set("backgroundIndex", (byte) 2);
            assertEquals(5, ((Number) GameRunner.call("saveSlot", new Class<?>[0])).intValue());
            byte[] save = (byte[]) GameRunner.get("levelData");
            assertEquals(-3, save[9 * 19]);
            // deleteSlot empties the slot and removes its record, so the next save must take a
            // fresh id.
            assertTrue((Boolean) GameRunner.call("deleteSlot", new Class<?>[] {byte.class}, (byte) 9));
            assertEquals(0, save[9 * 19]);
            // With its record deleted, the slot gets a new one on the next save.
            assertEquals(5, ((Number) GameRunner.call("saveSlot", new Class<?>[0])).intValue());
            int id = GameScreen.readInt(save, 9 * 19 + 1);
            assertTrue(id > 21);
            assertTrue(((RecordStore) GameRunner.get("recordStore")).getRecord(id).length > 5);
            // Deleted again so the slot ends empty.
            assertTrue((Boolean) GameRunner.call("deleteSlot", new Class<?>[] {byte.class}, (byte) 9));
        }
        finally
        {
            thaw();
        }
        noErrors();
    }

    @Test
    public void rulesCMultiCellPiecesArePlacedAndErasedWhole() throws Exception
    {
        editorHeld();
        try
        {
            // 2-cell piece: the second cell lies in the rotation's direction.
            place(1, 0, 5, 5);
            assertEquals(1, code(5, 5, 0));
            // Rotation 0 puts the second cell at x - 1, rotation 1 at y - 1.
            assertEquals(38, code(4, 5, 0));
            place(2, 1, 9, 2);
            assertEquals(21, code(9, 2, 0));
            assertEquals(52, code(9, 1, 0));
            // Erasing the second cell clears both cells of that piece and leaves the other piece.
            erase(4, 5);
            assertEquals("erased from its second cell", 255, code(5, 5, 0));
            assertEquals(255, code(4, 5, 0));
            assertEquals(21, code(9, 2, 0));
            // 2x2 curve: anchor and the three cells towards x-1, y-1.
            place(6, 0, 8, 8);
            int[][] block = {{8, 8}, {7, 8}, {8, 7}, {7, 7}};
            int[] codes = {9, 10, 11, 12};
            for (int k = 0; k < 4; k++)
            {
                assertEquals(codes[k], code(block[k][0], block[k][1], 0));
            }
            // The curve is placed anew for each of its four cells, and erasing from any of them
            // must clear all four.
            for (int[] from : block)
            {
                place(6, 0, 8, 8);
                erase(from[0], from[1]);
                for (int[] c : block)
                {
                    assertEquals("erased from " + from[0] + "," + from[1], 255, code(c[0], c[1], 0));
                }
            }
            // A piece placed over one cell of another removes the whole other piece.
            place(5, 0, 8, 8);
            // The straight lands on (7,7), one cell of the curve, so the curve goes; 3 is the
            // straight plus the 2-cell piece at (9,2).
            place(3, 0, 7, 7);
            assertEquals(3, code(7, 7, 0));
            assertEquals("the straight and the 2-cell piece", 3, pieceCells());
            // Start piece along y: 8 cells, erased whole from a pit cell.
            place(0, 1, 12, 10);
            assertEquals(19, code(12, 10, 0));
            assertEquals(19, code(12, 11, 0));
            assertEquals(111, code(12, 12, 0));
            assertEquals(115, code(12, 9, 0));
            assertEquals(11, pieceCells());
            // Erasing at (11,11) removes all 8 cells and clears hasStartPiece.
            erase(11, 11);
            assertEquals(3, pieceCells());
            assertFalse(bool("hasStartPiece"));
            // The bridge deck replaces a ramp under it and goes on layer 2; the eraser takes the
            // deck first, then the piece below.
            place(9, 0, 3, 12);
            // Categories are checked rather than codes: 15 for the ramp on layer 0, 16 for the
            // deck on layer 2.
            assertEquals(15, category(code(3, 12, 0)));
            place(10, 0, 3, 12);
            assertEquals(255, code(3, 12, 0));
            assertEquals(16, category(code(3, 12, 2)));
            // A straight put in the cell leaves the deck above it in place.
            place(3, 0, 3, 12);
            assertEquals(16, category(code(3, 12, 2)));
            erase(3, 12);
            assertEquals(255, code(3, 12, 2));
            assertEquals(3, code(3, 12, 0));
            erase(3, 12);
            assertEquals(255, code(3, 12, 0));
        }
        finally
        {
            thaw();
        }
        noErrors();
    }

    // helpers ---------------------------------------------------------------------------------------

    static int i(String name) throws Exception
    {
        return GameRunner.getInt(name);
    }

    static boolean bool(String name) throws Exception
    {
        return (Boolean) GameRunner.get(name);
    }

    static int code(int x, int y, int z) throws Exception
    {
        // Tile code at (x, y) on layer z from the game's getTileCode; empty cells read 255 in the
        // tests above.
        return (Integer) GameRunner.call("getTileCode", new Class<?>[] {int.class, int.class, int.class}, x, y, z);
    }

    static int category(int code) throws Exception
    {
        return ((Number) GameRunner.call("codeToCategory", new Class<?>[] {int.class}, code)).intValue();
    }

    static int verify() throws Exception
    {
        return ((Number) GameRunner.call("verifyPath", new Class<?>[0])).intValue();
    }

    static int serializeMap(byte[] buf) throws Exception
    {
        return (Integer) GameRunner.call("serializeMap", new Class<?>[] {int.class, byte[].class, int.class}, 0, buf, 0);
    }

    static boolean loadFromBytes(byte[] rec) throws Exception
    {
        return (Boolean) GameRunner.call("loadFromBytes", new Class<?>[] {int.class, byte[].class, int.class}, 0, rec, 0);
    }

    static Image background() throws Exception
    {
        return (Image) GameRunner.get("tileImage");
    }

    /** The colour of background k's image (the placeholders are one colour each, all different). */
    static int backgroundColour(int k) throws Exception
    {
        // Loaded fresh from its path so its colour can be set against the image the editor shows.
        return pixel(Image.createImage(((String[]) GameRunner.get("circuitImagePaths"))[k]));
    }

    static int pixel(Image img)
    {
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        // The alpha byte is masked off so only the colour is compared.
        return rgb[0] & 0xFFFFFF;
    }

    /** Layers of the map that hold a piece (code below 253). */
    static int pieceCells() throws Exception
    {
        int n = 0;
        for (byte b : (byte[]) GameRunner.get("tileMap"))
        {
            // b + 128 maps the signed byte -128..127 onto 0..255, so 253 and up are the empty
            // markers.
            if (b + 128 < 253)
            {
                n++;
            }
        }
        return n;
    }

    /** Same pieces in the same places; the empty markers 253 and 255 count as one. */
    static void assertSameMap(byte[] want, byte[] got)
    {
        assertEquals(want.length, got.length);
        for (int k = 0; k < want.length; k++)
        {
            int a = want[k] + 128, b = got[k] + 128;
            // Bytes where both sides are empty markers are skipped, so a cell marked 253 matches
            // one marked 255.
            if (a < 253 || b < 253)
            {
                assertEquals("map byte " + k, a, b);
            }
        }
    }

    interface Cond
    {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Cond c) throws Exception
    {
        // Polls every 5 ms and fails after 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!c.ok())
        {
            if (System.currentTimeMillis() > end)
            {
                fail("timed out: " + what);
            }
            Thread.sleep(5);
        }
    }

    static void noErrors()
    {
        assertTrue(GameRunner.errors.toString(), GameRunner.errors.isEmpty());
    }

    /**
     * A key tapped between two frames; waits until the game has taken it, then until the condition
     * holds.
     */
    static void tap(int key, Cond until) throws Exception
    {
        // Held and released at once, the key arrives as a tap; keysPressed at 0 shows the game has
        // read it.
        GameRunner.hold(key);
        GameRunner.release(key);
        waitFor("key taken", () -> i("keysPressed") == 0);
        waitFor("after key " + key, until);
    }

    /** A key tapped to move a cursor: waits until the field has changed. */
    static void step(int key, String field) throws Exception
    {
        // Reads the field first, then waits for it to differ; a key that leaves it unchanged makes
        // this time out.
        int before = i(field);
        tap(key, () -> i(field) != before);
    }

    /** Back to the main menu through the keys, from the editor, its lists and messages, or help. */
    static void toMenu() throws Exception
    {
        // Up to 20 rounds, each giving the game 150 ms to reach the main menu before another key
        // is sent.
        for (int n = 0; n < 20 && !GameRunner.waitScreen(1, 150); n++)
        {
            int s = i("currentScreen");
            int state = i("editorState");
            if (s == 3 && state == 1)
            {
                // In the option list, row 4 exits.
                option(4, () -> true);
            }
            else if (s == 3 && state == 3 && i("editorDialog") != 1 && i("editorDialog") != 8)
            {
                GameRunner.press(LSK);
            }
            else
            {
                // Otherwise RSK backs out, and on message 1 leaves without saving.
                GameRunner.press(RSK);
            }
        }
        assertTrue("main menu", GameRunner.waitScreen(1, 5000));
    }

    static void toEditorList() throws Exception
    {
        toMenu();
        // Row 2 of the main menu opens the slot list, screen 5.
        while (i("menuCursor") != 2)
        {
            step(i("menuCursor") < 2 ? DOWN : UP, "menuCursor");
        }
        tap(FIRE, () -> GameRunner.waitScreen(5, 10));
    }

    static void openSlot(int slot) throws Exception
    {
        toEditorList();
        while (i("levelIndex") < slot)
        {
            step(DOWN, "levelIndex");
        }
        // FIRE opens the selected slot; the wait ends once the editor is in state 0.
        tap(FIRE, () -> i("currentScreen") == 3 && i("editorState") == 0);
    }

    /** Selects a row of the option list (state 1) and fires it. */
    static void option(int row, Cond until) throws Exception
    {
        // Only meaningful with the option list open, state 1.
        assertEquals(1, i("editorState"));
        while (i("menuCursor") != row)
        {
            // Steps the shorter way round five rows: from row 0 to row 4, (4 - 0 + 5) % 5 = 4 is
            // above 2, so UP.
            step((row - i("menuCursor") + 5) % 5 <= 2 ? DOWN : UP, "menuCursor");
        }
        tap(FIRE, until);
    }

    /** {heldFrames, selectedX} of one frame, once heldFrames has reached the given count. */
    static int[] heldSample(int frames) throws Exception
    {
        waitFor("held " + frames, () -> i("heldFrames") >= frames);
        while (true)
        {
            // Read between two frames: the same values a few milliseconds apart.
            int h = i("heldFrames"), x = i("selectedX");
            Thread.sleep(4);
            if (h == i("heldFrames") && x == i("selectedX"))
            {
                return new int[] {h, x};
            }
        }
    }

    /** Moves the pointer with held arrows to the middle of the given cell. */
    static void moveTo(int tx, int ty) throws Exception
    {
        // The cell's middle on screen: cx = 44 * (tx - ty), cy = 22 * (tx + ty + 1); for (7,8)
        // that is (-44, 352).
        int cx = 44 * (tx - ty), cy = 22 * (tx + ty + 1);
        // Up to six rounds of a horizontal then a vertical slide, until the anchor is the cell and
        // the pointer lies within 12 and 8 pixels of its middle.
        for (int n = 0; n < 6 && (i("anchorX") != tx || i("anchorY") != ty || Math.abs(cx - i("selectedX")) > 12
                || Math.abs(cy - i("selectedY")) > 8); n++)
        {
            slide("selectedX", cx, LEFT, RIGHT, 4);
            slide("selectedY", cy, UP, DOWN, 3);
        }
        assertEquals(tx, i("anchorX"));
        assertEquals(ty, i("anchorY"));
    }

    /** Holds one arrow until the pointer is near the target; the speed grows by 1 a frame. */
    private static void slide(String field, int target, int less, int more, int tolerance) throws Exception
    {
        int d = target - i(field);
        // Nothing is held when the pointer is already within tolerance.
        if (Math.abs(d) <= tolerance)
        {
            return;
        }
        int key = d < 0 ? less : more;
        GameRunner.hold(key);
        // The hold gives up after 5 seconds.
        long end = System.currentTimeMillis() + 5000;
        int last = i(field);
        int step = 0;
        while (System.currentTimeMillis() < end)
        {
            int now = i(field);
            if (now != last)
            {
                step = Math.abs(now - last);
                last = now;
            }
            // left is the distance still to go in the direction of travel; it turns negative after
            // an overshoot.
            int left = (target - now) * Integer.signum(d);
            // Stops within tolerance or when the next frame, one pixel faster than the last move,
            // would reach the target. Example: last move 6 with 7 left gives 7 <= 6 + 1, so the
            // key is let go.
            if (left <= tolerance || left <= step + 1)
            {
                break;
            }
            Thread.sleep(2);
        }
        GameRunner.release(key);
        // Waiting for heldFrames to fall to 0 lets the next hold start again from the slowest
        // speed.
        waitFor("stopped", () -> i("heldFrames") == 0);
    }

    /** Holds the game's loop (screen 19 updates and draws nothing) so that a test can run editor code. */
    static void freeze() throws Exception
    {
        // Three frames are waited so that no frame still under way touches the editor's state.
        GameRunner.set("currentScreen", (byte) 19);
        GameRunner.frames(3);
    }

    static void thaw() throws Exception
    {
        // A full redraw is asked for before the editor returns, since place and erase empty the
        // redraw queue.
        GameRunner.call("requestRedraw", new Class<?>[0]);
        GameRunner.set("currentScreen", (byte) 3);
        GameRunner.frames(2);
    }

    /** In the editor with an empty 16x16 map, the loop held. */
    static void editorHeld() throws Exception
    {
        if (i("currentScreen") != 3 || i("editorState") != 0)
        {
            // Slot 0 is opened only when the editor is not already in state 0.
            openSlot(0);
        }
        freeze();
        // initMap(2, 2, 4) gives a 16x16 map of 2x2 blocks of 8 cells with 4 layers.
        GameRunner.call("initMap", new Class<?>[] {int.class, int.class, int.class}, 2, 2, 4);
        // Cleared so a start piece can be placed on the new map without being refused as a second
        // one.
        GameRunner.set("hasStartPiece", false);
    }

    /** Places an item with the editor's own placePiece at the given anchor (loop held). */
    static void place(int item, int rot, int x, int y) throws Exception
    {
        GameRunner.set("currentItem", (byte) item);
        GameRunner.set("pieceVariant", (byte) rot);
        GameRunner.set("anchorX", x);
        GameRunner.set("anchorY", y);
        GameRunner.call("placePiece", new Class<?>[0]);
        // The 30-entry redraw queue is emptied as a frame would; thaw() repaints everything.
        GameRunner.set("queueCount", 0);
    }

    /** The eraser at a cell (loop held). */
    static void erase(int x, int y) throws Exception
    {
        GameRunner.call("resetCell", new Class<?>[] {int.class, int.class, boolean.class}, x, y, true);
        // The queue is emptied as in place().
        GameRunner.set("queueCount", 0);
    }

    static void build(int[][] pieces) throws Exception
    {
        // build works both inside a frozen test and from a live editor, and freezes and thaws only
        // in the second case.
        boolean held = i("currentScreen") == 19;
        if (!held)
        {
            freeze();
        }
        for (int[] p : pieces)
        {
            place(p[0], p[1], p[2], p[3]);
        }
        // Item and rotation go back to 0, so later keys start from the start piece in rotation 0.
        GameRunner.set("currentItem", (byte) 0);
        GameRunner.set("pieceVariant", (byte) 0);
        if (!held)
        {
            thaw();
        }
    }

    /** Overlay objects per cell of the map last stored by storeLoop. */
    static byte[] overlays;

    /**
     * Saves the small loop into a slot through the editor's option list, with the given background
     * number in the status; returns the map saved.
     */
    static byte[] storeLoop(int slot, int background) throws Exception
    {
        openSlot(slot);
        build(LOOP);
        // The background is set directly rather than with keys, and map and overlays are copied
        // before the save.
        GameRunner.set("backgroundIndex", (byte) background);
        byte[] map = ((byte[]) GameRunner.get("tileMap")).clone();
        overlays = ((byte[]) GameRunner.get("cacheBuffer")).clone();
        tap(RSK, () -> i("editorState") == 1);
        // Option 2 opens the name entry; LSK keeps the shown name and, the loop being valid,
        // brings message 2; a second LSK returns to editing.
        option(2, () -> i("editorState") == 3);
        tap(LSK, () -> i("editorDialog") == 2);
        tap(LSK, () -> i("editorState") == 0);
        toMenu();
        return map;
    }
}
