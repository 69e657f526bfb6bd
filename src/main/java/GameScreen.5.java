import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {
  public static final String[] packNames = {"cocheF1", "decoracion", "pack", "editor", "juego", "f"};
  public static final byte[] resourceCounts = {7, 0, 0, 0, 0, 2};
  public static final String[] bunaryNames = {"logolq", "portada", "logocom", "portada", "tec", "fondo"};
  private static Thread gameThread;
  public static boolean running = false;
  private static long lastTime = 0L;
  private static Random random;
  private static boolean paused = false;
  private static byte fontIndex;
  private static byte fontStyle = 0;
  public static byte[] defaultData;
  private static Vector messages = new Vector(1, 1);
  public static byte languageIndex;
  public static final String[] strings;
  private static final String[] menuLabels;
  private static final String[] helpLines;
  public static byte[] levelBuffer;
  public static int frameCount;
  private static int keysDown;
  private static int keysPressed;
  public static int mapWidth;
  public static int mapHeight;
  public static int mapLayers;
  public static int tickCount;
  public static byte[] tileMap;
  public static int frameDelay;
  private static int viewX;
  private static int viewY;
  public static byte[] tileFlags;
  public static short[] objectXs;
  public static short[] objectYs;
  public static byte[] objectTypes;
  private static int scrollX;
  private static int scrollY;
  private static Graphics bufferGraphics;
  public static int cellX;
  public static int cellY;
  public static int cellZ;
  private static int selectedTile;
  public static int[] drawArgs;
  private static Graphics graphics;
  private static byte currentScreen;
  private static int cursorPos;
  private static int menuCursor;
  private static int savAction;
  private static byte levelLoadState;
  private static int animFrame3;
  private static boolean updateMenu;
  public static Image background;
  private static byte animTimer;
  public static final int[] perdedores;
  public static int[] focusIndex;
  public static int titleY;
  public static byte gameType;
  public static int levelVariant;
  public static final String[] levelImages;
  private static byte levelIndex;
  public static final short[] levelOffsets;
  private static int[] smallMap;
  private static boolean nextMap2;
  private static byte cheatCount;
  private static byte picsNum;
  private static byte[] challengeCarIDs;
  private static byte[] availableCars;
  private static int[] animFrames;
  private static int[] carFuel;
  private static int fuel_min;
  private static int fuel_med;
  private static int fuel_max;
  private static byte totalCars;
  private static byte[] aiState;
  private static byte[] carOrder;
  private static int activeGoal;
  private static int speed;
  private static final int[] CARS_SPEED;
  private static byte menuMode;
  private static byte[] buffer;
  private static byte oldAction;
  public static final int[] screenTitles;
  private static boolean isFinished;
  private static int gameTime;
  private static int shakeStep;

  private static void changeState(byte newScreen)
  {
    // leaving the current screen
    switch (currentScreen)
    {
    case 1:
      if ((newScreen == 5) && (menuCursor == 2))
      {
        background = null;
      }
      if (newScreen == 20)
      {
        background = null;
        try
        {
          Image.createImage("/orange.png");
        }
        catch (IOException localIOException)
        {
          localIOException.printStackTrace();
        }
      }
      break;
    case 2:
      releasePackImages(2, 5);
      if (newScreen == 16)
        freeGameResources();
      break;
    case 3:
      if (newScreen != 11)
      {
        freeMenu();
      }
      break;
    case 5:
      if (menuMode != 4)
        background = null;
      break;
    case 6:
      cursorPos = 0;
      if (newScreen == 9)
      {
        freeResource(0);
        freeResource(3);
        background = null;
        releasePackImages(1, 5);
        levelIndex = 0;
      }
      System.gc();
      break;
    case 7:
      animTimer = 0;
      break;
    case 10:
      // Going to 16 frees all game resources; any other target frees only resource 3.
      if (newScreen == 16)
        freeGameResources();
      else
        freeResource(3);
      releasePackImages(2, 5);
      freeResource(4);
      background = null;
      System.gc();
      break;
    case 11:
    case 18:
      background = null;
      System.gc();
      break;
    case 13:
      releasePackImages(2, 5);
      break;
    case 14:
      if (newScreen == 13)
      {
        freeResource(3);
        background = null;
        resetRaceState();
        System.gc();
      }
      break;
    case 20:
      if (newScreen == 16)
      {
        loadBackground(5);
        System.gc();
      }
      break;
    default:
      break;
    }
    // entering the new screen
    switch (newScreen)
    {
    case 0:
      loadBackground(0);
      animTimer = 0;
      break;
    case 16:
      menuMode = 4;
      loadBackground(5);
      loadGraphicsSet((byte) 3);
      loadGraphicsSet((byte) 0);
      loadPackImage(0, 0);
      menuCursor = 1;
      focusIndex[0] = -1;
      if ((currentScreen == 11) || (currentScreen == 18) || (currentScreen == 20)) {
        menuCursor = savAction;
      }
      gameTime = 0;
      shakeStep = 1;
      initTextSet((byte) 3, (byte) 0);
      // Screen 16 rewrites itself to 1 and runs into case 1, so currentScreen ends as 1 and never
      // holds 16.
      newScreen = 1;
      startSound(0);
      // falls through into the main menu setup
    case 1:
      initMenu();
      menuCursor = 1;
      focusIndex[0] = -1;
      if ((currentScreen == 11) || (currentScreen == 18) || (currentScreen == 20)) {
        menuCursor = savAction;
      }
      updateMenu = true;
      break;
    case 2:
      loadPackImages(2, 5);
      updateMenu = true;
      menuCursor = 0;
      cheatCount = 0;
      break;
    case 3:
      resetRaceState();
      startLevelSelect(currentScreen == 11);
      break;
    case 4:
      animFrame3 = 0;
      break;
    case 5:
      if (background == null)
      {
        loadBackground(5);
      }
      loadGraphicsSet((byte) 3);
      loadPackImages(1, 5);
      // Remaps the main-menu choice to the matching item on screen 5. Choice 2 also clears
      // menuMode.
      if (currentScreen == 1)
      {
        if (menuCursor == 1)
          menuCursor = 0;
        else if (menuCursor == 2)
        {
          menuCursor = 1;
          menuMode = 0;
        }
      }
      levelIndex = 0;
      updateMenu = true;
      break;
    case 6:
      menuCursor = 0;
      cursorPos = 0;
      animTimer = 0;
      if (currentScreen == 9)
        levelLoadState = 1;
      break;
    case 7:
      releasePackImages(1, 5);
      menuCursor = 0;
      cursorPos = 0;
      menuCursor = 11;
      break;
    case 8:
      if (aiState[0] == 2)
      {
        restoreCar(animFrames[0], true);
        aiState[0] = 0;
      }
      nextMap2 = false;
      break;
    case 9:
      gameType = 0;
      if (currentScreen != 1)
      {
        loadBackground(5);
      }
      if (currentScreen == 6)
      {
        loadGraphicsSet((byte) 3);
        loadGraphicsSet((byte) 0);
        loadPackImage(0, 0);
      }
      loadPackImages(1, 5);
      loadPackImages(2, 5);
      updateMenu = true;
      break;
    case 10:
      loadBackground(5);
      loadPackImages(1, 5);
      loadGraphicsSet((byte) 4);
      drawArgs[0] = 0;
      drawArgs[1] = 0;
      drawArgs[2] = 0;
      loadGraphicsSet((byte) 3);
      cursorPos = 0;
      menuCursor = 0;
      break;
    case 11:
    case 18:
      loadBackground(5);
      if (currentScreen == 1)
      {
        loadGraphicsSet((byte) 3);
      }
      // Keeps the main-menu cursor so that returning from 11, 18 or 20 puts it back where it was.
      savAction = menuCursor;
      menuCursor = 0;
      cursorPos = 1;
      updateMenu = true;
      break;
    case 12:
      menuCursor = 0;
      updateMenu = true;
      break;
    case 13:
      menuCursor = 1;
      // Coming from screen 2 restarts the current level and does not reset the race.
      if (currentScreen == 2)
      {
        resetLevelLoadState(true);
        break;
      }
      // A fresh race starts, and the loader is set to its first stage, unless a gameType 2 series
      // is already past its first level.
      if (((gameType == 2) && (levelIndex <= 0)) || (gameType != 2))
      {
        resetRaceState();
        levelLoadState = 51;
        resetLevelLoadState(false);
      }
      break;
    case 14:
    case 15:
      menuCursor = 0;
      break;
    case 17:
      isFinished = true;
      loadBackground(4);
      cursorPos = 4;
      animTimer = 0;
      break;
    case 21:
      updateMenu = true;
      oldAction = currentScreen;
      break;
    default:
      break;
    }
    // Assigned only after both switches, because each of them reads currentScreen as the screen
    // being left; the entry branches use it to tell which screen the player came from.
    currentScreen = newScreen;
  }

  private static final void loadLevelBackground(short index)
  {
    try
    {
      // Clears the old image before the new one is decoded, so both never sit in memory together.
      // On any failure the level is left with no image.
      setLevelImage((Image) null);
      Image image;
      setLevelImage(image = Image.createImage(levelImages[index]));
      setLevelBounds(0, 0, image.getWidth(), image.getHeight());
      return;
    }
    catch (Exception e)
    {
      return;
    }
  }

  // Loads the level in several steps, driven by levelLoadState.
  private static void resetLevelLoadState(boolean restart)
  {
    if (restart)
    {
      loadLevel2(levelIndex, restart);
    }
    if ((levelLoadState > 50) && (levelLoadState < 56))
    {
      levelLoadState = (byte) 56;
      return;
    }
    if ((levelLoadState >= 56) && (levelLoadState < 70))
    {
      loadGraphicsSet((byte) 2);
      levelLoadState = (byte) 70;
      return;
    }
    if ((levelLoadState >= 70) && (levelLoadState < 80))
    {
      loadGraphicsSet((byte) 1);
      levelLoadState = (byte) 80;
      return;
    }
    if ((levelLoadState >= 80) && (levelLoadState < 85))
    {
      loadLevel2(levelIndex, false);
      setScreenSize(240, 260);
      scrollTo(0, 0);
      updateView();
      refreshView(false);
      levelLoadState = (byte) 85;
      return;
    }
    if ((levelLoadState >= 85) && (levelLoadState < 95))
    {
      if ((gameType == 2) && (levelIndex > 0))
      {
        for (int i = 0; i < totalCars; i++)
        {
          loadPackImage(i, 0);
        }
      }
      else
      {
        // release the images of every car that is not in the race
        for (byte b1 = 0; b1 <= resourceCounts[0]; b1 = (byte) (b1 + 1))
        {
          boolean bool1 = false;
          for (int j = 0; j < totalCars; j++)
          {
            if (challengeCarIDs[j] == b1)
            {
              bool1 = true;
            }
          }
          if (!bool1)
          {
            releasePackImages(b1, 0);
          }
        }
      }
      levelLoadState = (byte) 95;
      return;
    }
    if ((levelLoadState >= 95) && (levelLoadState < 100))
    {
      // In gameType 2, level 0 stores the chosen speed at levelBuffer[382] and a resumed run
      // (levelIndex -1) reads it back, so every race in the series keeps one speed.
      int k = speed;
      if (gameType == 2)
      {
        if (levelIndex == -1)
        {
          k = levelBuffer[382];
        }
        else if (levelIndex == 0)
        {
          levelBuffer[382] = ((byte) k);
        }
      }
      if (k == 0)
      {
        CARS_SPEED[1] = 2864;
        CARS_SPEED[2] = 3888;
        CARS_SPEED[3] = 3680;
      }
      else if (k == 1)
      {
        CARS_SPEED[1] = 2864;
        CARS_SPEED[2] = 3680;
        CARS_SPEED[3] = 3264;
      }
      else
      {
        CARS_SPEED[1] = 3024;
        CARS_SPEED[2] = 3472;
        CARS_SPEED[3] = 3072;
      }
      // Loser counts are kept during a gameType 2 series past its first level, and also on resume,
      // where loadLevel2 restores them from levelBuffer[383..388].
      if ((gameType != 2) || ((gameType == 2) && (levelIndex == 0))) {
        for (int m = 0; m < totalCars; m++)
        {
          perdedores[m] = 0;
        }
      }
      levelLoadState = (byte) 100;
      return;
    }
    if (levelLoadState >= 100) {
      levelLoadState = (byte) 0;
    }
    System.gc();
  }

  private static final void freeGameResources()
  {
    freeResource(2);
    freeResource(1);
    freeResource(0);
    setLevelImage((Image) null);
    clearEditor();
    levelIndex = (byte) 0;
    System.gc();
  }

  private static final Image loadImage(int index)
  {
    try
    {
      return Image.createImage("/" + bunaryNames[index] + ".png");
    }
    catch (IOException localIOException)
    {
    }
    return null;
  }

  private static final void loadLevel2(byte level, boolean restart) {
    // Read before clearLevel and before levelIndex is overwritten; -1 means resume from the level
    // and variant saved at levelBuffer[380] and [381].
    boolean bool1 = false;
    if (levelIndex == -1) {
      bool1 = true;
    }
    clearLevel();
    if (!restart) {
      if (level < 10) {
        if (bool1) {
          levelIndex = levelBuffer[380];
          levelVariant = levelBuffer[381];
          picsNum = 6;
        } else {
          levelIndex = level;
          levelBuffer[381] = (byte) levelVariant;
        }
        debugLog("CARGANDO NIVEL: " + levelIndex);

        loadLevelData(levelIndex);
        loadLevelBackground(levelOffsets[levelIndex]);

        debugLog("NIVEL CARGADO!!");
      } else {
        // levels from 10 on are editor levels
        levelIndex = toEditorSlot((byte) (level - 10));
        buffer = new byte[1024];
        loadEditorLevel(levelIndex);
        buffer = null;
      }
      spawnTileObjects();
      refreshMap(false);
      initRace();
    }
    smallMap = findGoals();

    debugLog("[loadLevel(" + level + ")] -> Numero de metas: " + smallMap.length);

    int i1 = 0;
    if (!restart)
    {
      if (!bool1)
      {
        if ((gameType == 2) && (levelIndex > 0)) {
          i1 = 1;
        }
        else
        {
          // Sort type 1 keeps a running series in order, 2 is used by gameType 0 and 3 by the
          // rest.
          i1 = gameType == 0 ? 2 : 3;
        }
      }
      else
      {
        for (int j = 0; j < 6; j++) {
          perdedores[j] = levelBuffer[383 + j];
        }
        i1 = 1;
        totalCars = 6;
      }
    }
    else
    {
      if ((gameType == 2) && (levelIndex > 0))
      {
        i1 = 1;
        totalCars = picsNum;
      }
      else
      {
        i1 = gameType == 0 ? 2 : 3;
      }
      debugLog("loadLevel -> Reiniciando nivel, tipo de ordenacion: " + i1);
    }
    sortCars((byte) i1);

    debugLog("[loadLevel(" + level + ")] -> Orden de los coches: " + carOrder[0] + "," + carOrder[1] + "," + carOrder[2] + "," + carOrder[3] + "," + carOrder[4] + "," + carOrder[5]);

    if (totalCars > 0) {
      totalCars = 0;
    }
    if (!restart)
    {
      if ((gameType == 1) || ((gameType == 2) && (levelIndex == 0))) {
        randomizeCarIds(picsNum);
      } else if (bool1) {
        for (int k = 0; k < 6; k++) {
          challengeCarIDs[k] = levelBuffer[389 + k];
        }
      }
    }
    int m = tracePath(false);

    if (m < 0) {
      debugLog("ERROR FATAL: La pista es erronea, no se han podido contar los tiles");
    }
    // The fuel levels scale with the track tile count. For example, 40 tiles gives min 40 (50 at
    // speed 1, which adds a quarter), med twice min and max three times min. A negative count is
    // only logged, and the values are still derived from it.
    fuel_min = m;
    if (speed == 1)
    {
      fuel_min += m >> 2;
    }
    fuel_med = (fuel_min << 1);
    fuel_max = (fuel_min * 3);
    debugLog("[GASOLINA] -> Tiles: " + m + ", MIN: " + fuel_min + ", MED: " + fuel_med + ", MAX: " + fuel_max);

    placeCars(carOrder, smallMap);
    activeGoal = -1;
    System.gc();
  }

  private static final void placeCars(byte[] order, int[] goals)
  {
    totalCars = 0;
    int goal = 0;
    for (int i = 0; i < picsNum; i++)
    {
      // Cars pair up on the goals: cars 0 and 1 use goals[0], cars 2 and 3 use goals[1], and so
      // on. So goals needs at least (picsNum + 1) / 2 entries, and at least two because goals[1]
      // is always passed.
      addCar(order[i], goals[goal], i, goals[1]);
      // two cars start at each goal
      if ((i & 1) > 0)
      {
        goal++;
      }
    }
    // Starts at 1, so car 0 keeps its fuel and only rivals get min, med or max.
    for (byte car = 1; car < picsNum; car++)
    {
      int choice;
      if ((choice = randomRange(0, 9) % 3) == 0)
      {
        carFuel[car] = fuel_min;
      }
      else if (choice == 1)
      {
        carFuel[car] = fuel_med;
      }
      else if (choice == 2)
      {
        carFuel[car] = fuel_max;
      }
    }
  }

  // Gives every rival car a random id that no other car has.
  private static void randomizeCarIds(int count)
  {
    for (int i = 1; i < count; i++)
    {
      challengeCarIDs[i] = (byte) randomRange(0, availableCars.length - 1);
    }
    for (int i = 1; i < count; i++)
    {
      challengeCarIDs[i] = (byte) randomRange(0, availableCars.length - 1);
      boolean repeated = true;
      while (repeated)
      {
        repeated = false;
        for (int j = 0; j < count; j++)
        {
          if (i != j && challengeCarIDs[i] == challengeCarIDs[j])
          {
            challengeCarIDs[i] = (byte) randomRange(0, availableCars.length - 1);
            repeated = true;
            break;
          }
        }
      }
    }
    if (gameType == 2)
    {
      for (int i = 0; i < 6; i++)
      {
        // Stored at levelBuffer[389..394] so a resumed series can restore the same rivals.
        levelBuffer[389 + i] = challengeCarIDs[i];
      }
    }
  }

  private static void spawnTileObjects()
  {
    int count = mapWidth * mapHeight * mapLayers;
    for (int i = 0; i < count; i++)
    {
      int tile;
      int object;
      // Adding 128 turns the signed tile byte, -128..127, into 0..255.
      if ((object = tileToObject(tile = tileMap[i] + 128)) != 253)
      {
        indexToCell(i);
        addObject(object, 0, cellX, cellY, cellZ);
      }
    }
  }

  // Maps a tile to the object placed on it, 253 for none.
  private static final int tileToObject(int tile)
  {
    switch (tile)
    {
    case 0:
    case 13:
      return 68;
    case 14:
      return 69;
    case 18:
      return 70;
    case 19:
    case 32:
      return 76;
    case 23:
      return 63;
    case 24:
      return 64;
    case 27:
      return 65;
    case 28:
      return 66;
    case 31:
      return 67;
    case 33:
      return 77;
    case 37:
      return 13;
    case 50:
      return 32;
    case 54:
      return 71;
    case 55:
      return 73;
    case 58:
      return 72;
    case 59:
      return 74;
    case 62:
      return 75;
    default:
      return 253;
    }
  }

  private static void resetSlotName(int offset)
  {
    for (int i = 0; i < 10; i++)
    {
      // The first five name bytes come from defaultData[656..660]; the other five are -1.
      levelBuffer[offset + 9 + i] = i <= 4 ? defaultData[656 + i] : (byte) -1;
    }
  }

  private static final void initSaveData()
  {
    if (levelBuffer.length > 1)
    {
      return;
    }
    levelBuffer = new byte[435];
    for (int i = 0; i < 20; i++)
    {
      int offset = i * 19;
      levelBuffer[offset] = 0;
      writeInt(-1, levelBuffer, offset + 1);
      writeInt(Integer.MAX_VALUE, levelBuffer, offset + 5);
      resetSlotName(offset);
    }
    levelBuffer[380] = 0;
    levelBuffer[381] = 0;
    for (int i = 395; i < 435; i += 4)
    {
      writeInt(Integer.MAX_VALUE, levelBuffer, i);
    }
    loadSaved();
    byte[] empty = {-1};
    // Runs after loadSaved, so the int at +1 of every slot is rewritten even when data was loaded.
    for (int i = 0; i < 20; i++)
    {
      writeInt(checksum(-1, empty, empty.length), levelBuffer, i * 19 + 1);
    }
    System.gc();
  }

  private static final void drawPanel(int x, int y, int width, int height)
  {
    graphics.setColor(13096411);
    graphics.fillRoundRect(x, y, width, height, 20, 20);
    graphics.setColor(0, 0, 0);
    graphics.drawRoundRect(x, y, width, height, 20, 20);
  }

  private static final void drawScreenBackground(byte screen)
  {
    // Subtraction binds before the shift, so the image is centred. A 200-pixel image gives x = 20.
    // Anchor 20 is TOP|LEFT.
    int x = 240 - background.getWidth() >> 1;
    graphics.drawImage(background, x, 0, 20);
    // Only screens up to 11, other than 2, have a title.
    if (screen <= 11 && screen != 2)
    {
      setFont((byte) 5, (byte) 0);
      drawString(4, titleY, screenTitles[screen]);
    }
    drawSoftKeys(screen);
  }

  private static final void drawSoftKeys(byte screen)
  {
    // -1 hides that soft key. The right label is drawn 5 pixels from the right edge.
    int left = screen == 12 ? 0 : 7;
    int right = 29;
    switch (screen)
    {
    case 2:
    case 9:
    case 10:
    case 11:
      right = -1;
      break;
    case 3:
    case 8:
      left = -1;
      break;
    case 7:
      right = 14;
      break;
    case 12:
      right = 4;
      break;
    default:
      break;
    }
    setFont((byte) 5, (byte) 0);
    if (left != -1)
    {
      drawString(5, 242, left);
    }
    if (right != -1)
    {
      drawString(240 - stringWidth(right) - 5, 242, right);
    }
  }

  private static final void handleGameScreen() {
    // The upper limit for levelIndex: with cursor 0 it is the last editor level, counted from 10,
    // otherwise the last of the 20 save slots.
    byte b1 = (byte) (menuCursor == 0 ? 10 + customLevelCount() - 1 : 19);
    if (isPressedThisFrame(1)) {
      // Cursors 3 and 4 form a two-item choice that wraps within itself, while lower cursors
      // change levelIndex instead.
      if (menuCursor >= 3) {
        menuCursor -= 1;
        if (menuCursor < 3) {
          menuCursor = 4;
        }
      } else if (levelIndex > 0) {
        levelIndex = (byte)(levelIndex - 1);
      }
      updateMenu = true;
      return;
    }
    if (isPressedThisFrame(2))
    {
      if (menuCursor >= 3) {
        menuCursor += 1;
        if (menuCursor > 4) {
          menuCursor = 3;
        }
      } else if (levelIndex < b1) {
        levelIndex = (byte)(levelIndex + 1);
      }
      updateMenu = true;
      return;
    }
    if (isPressedThisFrame(131088))
    {
      switch (menuCursor)
      {
      case 0:
        changeState((byte) 14);
        break;
      case 1:
        changeState((byte) 3);
        break;
      case 2:
        loadEditorLevel(levelIndex);
        setGameState((byte) 0, (byte) -1);
        break;
      case 3:
        if (currentScreen == 5) {
          changeState((byte) 16);
        }
        else if (currentScreen == 3) {
          setGameState((byte) 0, (byte) -1);
        }
        break;
      case 4:
        deleteSlot(levelIndex);
        if (currentScreen == 5)
        {
          // Back on screen 5 the cursor returns to 0 when the menu came from screen 16 (menuMode
          // 4), otherwise to 1.
          menuCursor = menuMode == 4 ? 0 : 1;
        }
        else
        {
          menuCursor = 2;
        }
        break;
      default:
        break;
      }
      return;
    }
    if (isPressedThisFrame(262144))
    {
      switch (menuCursor)
      {
      case 0:
        if (gameType == 1)
          changeState((byte) 15);
        else
          changeState((byte) 6);
        break;
      case 1:
      case 2:
        // A nonzero first byte in the slot sends the cursor to choice 3 instead of leaving at
        // once.
        if (levelBuffer[levelIndex * 19] != 0) {
          menuCursor = 3;
        } else if (currentScreen == 5) {
          changeState((byte) 16);
        } else if (currentScreen == 3) {
          setGameState((byte) 0, (byte) -1);
        }
        updateMenu = true;
        break;
      case 3:
      case 4:
        changeState((byte) 16);
        break;
      default:
        break;
      }
    }
  }

}
