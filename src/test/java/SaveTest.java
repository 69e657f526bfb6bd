/*
 * Runs its four tests in name order, because they share one game and one in-memory record store.
 * Test a checks what the first start wrote, and b writes a changed record 1 and reruns the
 * start-up read. Test c answers the sound prompt, and z exits through the menu and compares record
 * 1 with the table the game left in memory. Fields are read by name through GameRunner, and the
 * store is opened directly through RecordStore under the game's name.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The save record on a first start (the headless host's memory store starts empty in each JVM),
 * its read-back by the game's own start-up code, and, last, the exit that writes it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest
{
    static int i(String f) throws Exception
    {
        return GameRunner.getInt(f);
    }

    static byte[] table() throws Exception
    {
        return (byte[]) GameRunner.get("levelData");
    }

    static byte[] record1() throws Exception
    {
        // Opens the existing store without creating it, reads record 1, and closes the store even
        // when the read fails.
        RecordStore rs = RecordStore.openRecordStore("Scalextric", false);
        try
        {
            return rs.getRecord(1);
        }
        finally
        {
            rs.closeRecordStore();
        }
    }

    @Test
    public void a_firstStartBuildsTheTableInRecord1AndReservesRecords2To21() throws Exception
    {
        GameRunner.start();
        byte[] names = (byte[]) GameRunner.get("bytetxt");
        RecordStore rs = RecordStore.openRecordStore("Scalextric", false);
        // Record 1 plus one record for each of the 20 slots, ids 2 to 21.
        assertEquals(21, rs.getNumRecords());
        byte[] rec = rs.getRecord(1);
        // 435 bytes: 20 slot entries of 19 bytes (0 to 379), bytes 380 to 394, then 10 best-lap
        // ints from 395 to 434.
        assertEquals(435, rec.length);
        byte[] mem = table();
        assertEquals(435, mem.length);
        for (int s = 0; s < 20; s++)
        {
            // Each entry as checked here: byte 0 a flag, bytes 1 to 4 the record id, 5 to 8 the
            // best lap, and 9 to 18 the name.
            int o = s * 19;
            assertEquals(0, rec[o]);
            // The slot's reserved record id: the first start writes record 1 before it reserves
            // the records, so the ids reach the store when release() writes the table (z_).
            assertEquals(s + 2, GameScreen.readInt(mem, o + 1));
            assertArrayEquals(new byte[] {-1}, rs.getRecord(s + 2));
            assertEquals(Integer.MAX_VALUE, GameScreen.readInt(rec, o + 5));
            for (int k = 0; k < 10; k++)
            {
                // The first five name bytes are copied from bytetxt at 656; the other five are -1.
                assertEquals(k < 5 ? names[656 + k] : -1, rec[o + 9 + k]);
            }
        }
        assertEquals(0, rec[380]);
        for (int o = 395; o < 435; o += 4)
        {
            assertEquals(Integer.MAX_VALUE, GameScreen.readInt(rec, o));
        }
        rs.closeRecordStore();
        // Apart from the slot ids, record 1 is the table in memory.
        for (int o = 0; o < 435; o++)
        {
            // Skips bytes 1 to 4 of each entry below 380, the ids that record 1 does not hold yet;
            // for example, o = 20 is byte 1 of slot 1 and is skipped.
            if (o >= 380 || o % 19 < 1 || o % 19 > 4)
            {
                assertEquals("byte " + o, mem[o], rec[o]);
            }
        }
    }

    @Test
    public void b_startUpCodeReadsTheStoredTableBack() throws Exception
    {
        GameRunner.start();
        // Record 1 as a previous run left it: a championship to resume at stage 4, a best lap on
        // circuit 0 and a renamed slot 3.
        byte[] saved = table().clone();
        saved[380] = 4;
        GameRunner.call("writeInt", new Class<?>[] {int.class, byte[].class, int.class}, 1234, saved, 395);
        saved[3 * 19 + 9] = 7;
        RecordStore rs = RecordStore.openRecordStore("Scalextric", false);
        // Overwrites record 1 in place; the store keeps all 21 records.
        rs.setRecord(1, saved, 0, saved.length);
        rs.closeRecordStore();
        // What the constructor and initGame run at a start: the store is opened and read, and the
        // table is built only when none was read.
        GameRunner.call("openSaveStore", new Class<?>[0]);
        GameRunner.call("initSaveData", new Class<?>[0]);
        // The table in memory now equals the changed record byte for byte, so it was read back,
        // not rebuilt.
        assertArrayEquals(saved, table());
        assertEquals(21, ((RecordStore) GameRunner.get("recordStore")).getNumRecords());
    }

    @Test
    public void c_rightSoftAtTheSoundPromptTurnsSoundOff() throws Exception
    {
        GameRunner.start();
        long end = System.currentTimeMillis() + 20000;
        // Waits up to 20 s for the sound prompt, screenStep 3 on screen 0.
        while (i("screenStep") != 3 && System.currentTimeMillis() < end)
        {
            Thread.sleep(30);
        }
        assertEquals(0, i("currentScreen"));
        assertTrue((Boolean) GameRunner.get("audioEnabled"));
        GameRunner.press(GameRunner.RSK);
        assertTrue(GameRunner.waitScreen(1, 10000));
        assertFalse((Boolean) GameRunner.get("audioEnabled"));
        assertEquals(-1, i("currentPlayer"));
    }

    @Test
    public void z_exitYesShowsThePictureThenQuitsWritingRecord1() throws Exception
    {
        GameRunner.start();
        // When the game is still on screen 0, as it is if the sound-prompt test did not get past
        // the prompt, it is walked to the main menu here.
        if (i("currentScreen") == 0)
        {
            GameRunner.toMainMenu();
        }
        assertTrue(GameRunner.waitScreen(1, 10000));
        MIDlet game = MIDletBridge.getCurrentMIDlet();
        assertTrue(game instanceof GameState);
        // The championship's laps, as a race would set them.
        table()[381] = 8;
        // This copy is what record 1 must hold after the exit writes the table.
        byte[] expected = table().clone();
        // Presses UP at most eight times, stopping when the cursor reaches row 7, the exit row.
        for (int n = 0; n < 8 && i("menuCursor") != 7; n++)
        {
            GameRunner.press(GameRunner.UP);
        }
        assertEquals(7, i("menuCursor"));
        GameRunner.press(GameRunner.FIRE);
        // Fire on the exit row opens the confirmation, screen 21.
        assertTrue(GameRunner.waitScreen(21, 5000));
        // Yes (left soft, as fire) shows the exit picture for 45 frames or until a key.
        GameRunner.press(GameRunner.LSK);
        assertTrue(GameRunner.waitScreen(17, 5000));
        assertNotNull(GameRunner.get("backgroundImage"));
        assertTrue((Boolean) GameRunner.get("running"));
        // Fire ends the picture early; the test then polls for up to 10 s until the current MIDlet
        // changes.
        GameRunner.press(GameRunner.FIRE);
        long end = System.currentTimeMillis() + 10000;
        while (MIDletBridge.getCurrentMIDlet() == game && System.currentTimeMillis() < end)
        {
            Thread.sleep(30);
        }
        assertFalse((Boolean) GameRunner.get("running"));
        // quit() ran: release() closed the store (dropping the table) and freed the players, and
        // the MIDlet was destroyed (the host went back to its launcher).
        assertNull(table());
        assertNull(GameRunner.get("players"));
        assertTrue(MIDletBridge.getCurrentMIDlet() != game);
        assertArrayEquals(expected, record1());
    }
}
