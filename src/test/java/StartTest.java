/*
 * Starts the game through GameRunner, then polls every 30 ms, for up to 20 s, until screenStep
 * reaches 3; it then checks that the game is still on screen 0 and has logged no errors.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The MIDlet starts in the emulator and the game's loop runs through its first frames. */
public class StartTest
{
    @Test
    public void loopRunsThroughTheSplashToTheSoundPrompt() throws Exception
    {
        GameRunner.start();
        assertTrue((Boolean) GameRunner.get("running"));
        long end = System.currentTimeMillis() + 20000;
        // Two splash images of 45 frames each, then stage 3: the sound prompt.
        while (GameRunner.getInt("screenStep") != 3 && System.currentTimeMillis() < end)
        {
            Thread.sleep(30);
        }
        assertEquals(0, GameRunner.getInt("currentScreen"));
        assertEquals(3, GameRunner.getInt("screenStep"));
        assertTrue(GameRunner.errors.toString(), GameRunner.errors.isEmpty());
    }
}
