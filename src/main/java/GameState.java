/*
 * Runs the game as a MIDlet: startApp builds one GameScreen and shows it, and quit releases
 * GameScreen's static resources before ending the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it creates the one GameScreen, shows it, and ends the application when the game's
 * loop stops.
 */
public class GameState extends MIDlet
{
    private GameScreen screen;

    protected void startApp()
    {
        // Only the first start builds the screen; a later startApp shows the same one again.
        if (screen == null)
        {
            screen = new GameScreen(this);
        }
        Display.getDisplay(this).setCurrent(screen);
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }

    /** Called by GameScreen when its loop ends: saves, frees sound and closes the MIDlet. */
    public void quit()
    {
        GameScreen.release();
        notifyDestroyed();
    }
}
