/*
 * Boots the game's MIDlet on a background thread through MicroEmulator's headless entry point,
 * found by reflection. It then polls until the display shows a GameScreen and caches that canvas.
 * Every other helper acts on the cached canvas or on GameScreen's statics through reflection, so
 * start must run first; until then press, hold and release have a null canvas. Timing rests on
 * sleeping whole frames, and each wait polls a field until a deadline. Uncaught exceptions from
 * any thread collect in errors for the tests to check.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/**
 * Starts GameState in MicroEmulator's headless host, as the README's start command does, and lets a
 * test press keys on the game's canvas and read GameScreen's static state. Surefire gives each test
 * class its own JVM, so each class starts the game once.
 */
public final class GameRunner
{
    /**
     * Negative key codes for directions, fire and the two soft keys, the same ones MenuTest's key
     * map feeds to keyToAction; number keys come from key().
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

    /**
     * Filled by the default handler and by the host thread. Nothing here clears it, so it spans
     * the whole JVM run.
     */
    public static final List<Throwable> errors = new ArrayList<Throwable>();
    private static GameScreen canvas;

    private GameRunner()
    {
    }

    /** Starts the game once in this JVM and waits until its canvas is shown. */
    public static synchronized GameScreen start() throws Exception
    {
        // A second call returns the cached canvas. The method is synchronized, so two callers
        // cannot start two hosts.
        if (canvas != null)
        {
            return canvas;
        }
        // Installed before the host starts, so failures on emulator threads are recorded too.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
        {
            public void uncaughtException(Thread t, Throwable e)
            {
                errors.add(e);
                e.printStackTrace();
            }
        });
        System.setProperty("java.awt.headless", "true");
        // The property is set before this line loads the host class, so AWT runs without a
        // display.
        final Method main = Class.forName("org.microemu.app.Headless").getMethod("main", String[].class);
        Thread host = new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    // The cast to Object passes the array as main's single argument instead of
                    // spreading it as varargs.
                    main.invoke(null, (Object) new String[] {"--rms", "memory", "--appclassloader", "system",
                            "--resizableDevice", "240", "260", "GameState"});
                }
                catch (Exception e)
                {
                    errors.add(e);
                }
            }
        });
        // Daemon, so the JVM can exit when the tests end even though the host's main does not
        // return.
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 20000;
        while (canvas == null && System.currentTimeMillis() < end)
        {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            // getCurrentMIDlet stays null until the MIDlet exists, so both checks are needed
            // before the cast.
            if (m != null && Display.getDisplay(m).getCurrent() instanceof GameScreen)
            {
                canvas = (GameScreen) Display.getDisplay(m).getCurrent();
            }
            Thread.sleep(50);
        }
        if (canvas == null)
        {
            // The first recorded error, if any, becomes the cause, which shows why the start
            // failed.
            throw new IllegalStateException("the game's canvas was not shown", errors.isEmpty() ? null : errors.get(0));
        }
        return canvas;
    }

    /** Reads a static field of GameScreen by its name. */
    public static Object get(String name) throws Exception
    {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    public static int getInt(String name) throws Exception
    {
        // Going through Number reads byte, short and int fields alike; for example, a byte
        // currentScreen of 1 gives 1.
        return ((Number) get(name)).intValue();
    }

    public static void set(String name, Object value) throws Exception
    {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        // Field.set does not narrow a boxed Integer to a byte field, so callers must pass the
        // exact box type, as MenuTest does with (byte) 0.
        f.set(null, value);
    }

    /** Calls a static method of GameScreen, for the rules tests. */
    public static Object call(String name, Class<?>[] types, Object... args) throws Exception
    {
        Method m = GameScreen.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    /** Sleeps for about n frames of the game's 66 ms loop. */
    public static void frames(int n) throws InterruptedException
    {
        // 70 ms is a bit over one frame, so n frames have surely passed; 3 frames sleep 210 ms.
        Thread.sleep(70L * n);
    }

    /** A tap: down, one frame, up, one more frame for the game to act. */
    public static void press(int keyCode) throws InterruptedException
    {
        canvas.keyPressed(keyCode);
        // The key stays down for a frame so the game's loop sees it pressed before the release.
        frames(1);
        canvas.keyReleased(keyCode);
        frames(2);
    }

    public static void hold(int keyCode)
    {
        canvas.keyPressed(keyCode);
    }

    public static void release(int keyCode)
    {
        canvas.keyReleased(keyCode);
    }

    /** Waits until GameScreen's current screen is the given id; false on time-out. */
    public static boolean waitScreen(int screen, long millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end)
        {
            // levelLoadState must also be 0, so a screen that is still loading does not count as
            // reached.
            if (getInt("currentScreen") == screen && getInt("levelLoadState") == 0)
            {
                return true;
            }
            Thread.sleep(30);
        }
        return false;
    }

    /** Starts the game and goes through the splash and the sound prompt (sound off) to the main menu. */
    public static void toMainMenu() throws Exception
    {
        start();
        long end = System.currentTimeMillis() + 20000;
        // Step 3 is the sound prompt, reached after the splash stages.
        while (getInt("screenStep") != 3 && System.currentTimeMillis() < end)
        {
            Thread.sleep(30);
        }
        press(RSK);
        if (!waitScreen(1, 10000))
        {
            throw new IllegalStateException("no main menu, screen " + getInt("currentScreen"));
        }
    }

    public static int key(int num)
    {
        // MIDP number key codes are consecutive from KEY_NUM0, so key(5) is KEY_NUM5.
        return Canvas.KEY_NUM0 + num;
    }
}
