import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable
{
	public static final String[] packNames		=	{
		"cocheF1",
		"decoracion",
		"pack",
		"editor",
		"juego",
		"f"
	};

	public static final byte[] initParams		=	{
		7,
		0,
		0,
		0,
		0,
		2
	};

	public static final String[] imageNames		=	{
		"logolq",
		"portada",
		"logocom",
		"portada",
		"tec",
		"fondo",
	};

	public static long frameTimeMs;
	private static long lastTick;

	private static byte phase;

	public static int inputState;
	public static final String[] menuLabels;

	public static boolean gameOver;

	private static final String[] optionLabels;
	private static final String[] bankNames;

	private static long lastTime;

	private static boolean clampEnabled;

	public static byte[] spriteFlags;
	public static byte[] spriteOffsetX;
	public static byte[] spriteOffsetY;

	public static short[] carKinds;

	public static byte[] blockedFlags;
	public static byte[] animFrames2;
	public static byte[] animTimers;
	public static byte[] entryFlags;
	public static byte[] cornerFlags;

	private static boolean inMenu;

	private static int confirmTimer;

	private static Image tileImage;

	private static byte aiTimer;

	public static final int[] carFinished;
	public static byte cellKind;

	public static int currentLap;

	public static boolean aiEnabled;

	public static boolean hasTarget;

	private static byte abilityMask;

	private static byte carsToSort;
	private static byte[] carHeadings;
	private static byte[] carTargets;
	private static byte[] animFrame;
	private static byte[] carOffsets;
	private static int[] carX;
	private static int[] carY;
	private static int[] carZ;
	private static int[] carSprite;
	private static int[] animFrames;

	private static boolean[] attackFlags;

	private static int[] barValues;
	private static byte[] carFrames;

	private static int[] barLimits;
	private static int alertThreshold;
	private static int barMax;

	private static boolean[] carSpinning;

	private static byte carCount2;
	private static byte[] aiState;

	private static int[] carStartX;

	private static byte[] carRank;

	private static byte[] carSlots;

	private static int lastTile;

	public static final int[] keyCodes;

	private static int difficulty;

	private static final int[] speedTable;

	public static final byte[] dirDx;
	public static final byte[] dirDy;

	private static int minKey;
	private static int maxKey;

	private static int[] baseOffset;

	private static byte[] pathData;
	public static boolean comboDone;
	public static boolean fireLatched;
	public static boolean reloading;

	private static final void turnEntity(int index, int key)
	{
		byte heading = carHeadings[index];

		int isTarget = (lastTile == index) ? 1 : 0;

		//alternar el sentido dentro del mismo eje
		if (hasKeyCode(key))
		{
			// Headings run from 0 to 3 and index dirDx and dirDy. Toggling swaps 0 with 1 and 2
			// with 3.
			if ((heading % 2) == 0)
				++heading;
			else
				--heading;
		}

		//invertir el sentido
		if (isSecondaryKey(key))
			heading = (byte)((heading + 2) & 0x03);

		if (key >= minKey && key <= maxKey)
		{
			switch (key)
			{
				case 106:
				if (isTarget != 0 && animFrame[index] == 3 && heading == 0)
					heading = 1;
				else
					if (heading == 3)
					{
						// Turning away from this position clears spinning and gives up lastTile if
						// this car held it.
						heading = 2;
						carSpinning[index] = false;
						if (lastTile == index)
							lastTile = -1;
					}
				break;

				case 109:
				if (heading == 0)
					heading = 3;
				else
					if (heading == 1)
						heading = 2;
				break;

				case 112:
				if (heading == 0)
					heading = 1;
				else
					if (heading == 3)
						heading = 2;
				break;

				case 107:
				if (heading == 1)
					heading = 0;
				else
					if (heading == 2)
						heading = 3;
				break;

				case 115:
				if (heading == 2)
				{
					heading = 1;
					carSpinning[index] = false;
					if (lastTile == index)
						lastTile = -1;
				}
				else
					if (isTarget != 0 && animFrame[index] == 3 && heading == 3)
						heading = 0;
				break;

				case 114:
				if (heading == 1)
					heading = 2;
				else
					if (heading == 0)
						heading = 3;
				break;

				case 111:
				if (isTarget != 0 && animFrame[index] == 3 && heading == 1)
					heading = 0;
				else
					if (heading == 2)
					{
						heading = 3;
						carSpinning[index] = false;
						if (lastTile == index)
							lastTile = -1;
					}
				break;

				case 110:
				if (heading == 3)
				{
					heading = 0;
					carSpinning[index] = false;
					if (lastTile == index)
						lastTile = -1;
				}
				else
					if (isTarget != 0 && animFrame[index] == 3 && heading == 2)
						heading = 1;
				break;
			}
		}

		carHeadings[index] = heading;
	}

	private static final boolean hasKeyCode(int key)
	{
		for (int i = 0; i < keyCodes.length; ++i)
		{
			if (keyCodes[i] == key)
				return true;
		}

		return false;
	}

	private static final boolean isSecondaryKey(int key)
	{
		for (int i = 6; i < keyCodes.length; ++i)
		{
			if (keyCodes[i] == key)
				return true;
		}

		return false;
	}

	private static final void updateEntityState(int carIndex, int key, boolean pressed)
	{
		byte regionCode = regionOf(key);
		int isFocused	= (lastTile == carIndex) ? 1 : 0;
		int flagStep	= 0;

		switch (key)
		{
			case 110:
			case 111:
			case 115:
			case 106:
			if (isFocused != 0 && animFrame[carIndex] == 1)
				animFrame[carIndex] += 2;
			else
				if (animFrame[carIndex] > 1)
					animFrame[carIndex] -= 2;
			return;

			case 45:
			case 49:
			case 8:
			case 12:
			if (pressed && carHeadings[carIndex] > 1 || !pressed && carHeadings[carIndex] <= 1)
				flagStep = 1;
			break;

			case 39:
			case 52:
			if (pressed && carHeadings[carIndex] == regionCode || !pressed && carHeadings[carIndex] == 1 || !pressed && carHeadings[carIndex] == 0)
				flagStep = 1;
			break;

			case 57:
			case 61:
			if (pressed && carHeadings[carIndex] > 1 || !pressed && carHeadings[carIndex] == 1)
				flagStep = 1;
			break;

			case 56:
			case 60:
			if (pressed && carHeadings[carIndex] == 2 || !pressed && carHeadings[carIndex] == 0)
				flagStep = 1;
			break;

			case 41:
			case 4:
			if (!pressed && carHeadings[carIndex] <= 1 || pressed && carHeadings[carIndex] > 1)
				flagStep = 1;
			break;

			case 51:
			case 38:
			case 1:
			case 20:
			if (attackFlags[carIndex])
			{
				if (pressed)
				{
					if (carHeadings[carIndex] != 0 && carHeadings[carIndex] != 1)
					{
						if (regionCode == carHeadings[carIndex])
							animFrame[carIndex] += animFrame[carIndex] == 0 ? 3 : 1;
					}
					else
						if (regionCode == carHeadings[carIndex])
							animFrame[carIndex] += 2;
				}
				else
					if (carHeadings[carIndex] != 0 && carHeadings[carIndex] != 1)
					{
						if (regionCode != carHeadings[carIndex])
						{
							animFrame[carIndex] -= 2;
							attackFlags[carIndex] = false;
						}
					}
					else
						if (regionCode != carHeadings[carIndex])
						{
							animFrame[carIndex] -= animFrame[carIndex] == 3 ? 3 : 1;
							attackFlags[carIndex] = false;
						}
			}
			else
			{
				if (regionCode > 1)
					flagStep = 1;
			}
			break;

			case 37:
			case 50:
			flagStep = 1;
			break;

			case 53:
			case 40:
			flagStep = 1;
			break;

			case 54:
			flagStep = 1;
			break;

			case 113:
			case 108:
			animFrame[carIndex] = 0;
			break;

			case 112:
			case 114:
			case 109:
			case 107:
			animFrame[carIndex] = (byte)(pressed ? 0 : 1);
			break;

			case 18:
			if ((carHeadings[carIndex] & 0x01) == 1)
				animFrame[carIndex] += pressed ? 2 : -2;
			return;
		}

		//alternar el bit bajo del cuadro
		if (flagStep != 0)
		{
			// This flips only the low bit of animFrame. The plus and minus 2 steps above change
			// the other bit.
			if ((animFrame[carIndex] & 1) == 0)
				++animFrame[carIndex];
			else
				--animFrame[carIndex];
		}
	}

	private static final boolean isAdjacentFree(byte index)
	{
		//sentido del recorrido del tile según la dirección del coche
		byte heading = carHeadings[index];

		switch (carSprite[index])
		{
			case 56:
			case 60:
			case 25:
			case 29:
			if (heading != 3 && heading != 0)
				return true;
			else
				return false;

			case 23:
			case 54:
			if (heading == 2 || heading == 1)
				return false;
			else if (heading == 0 || heading == 3)
				return true;
			else if (heading > 1)
				return true;
			else
				return false;

			case 27:
			case 26:
			case 59:
			case 55:
			case 61:
			case 31:
			case 30:
			case 57:
			if (heading != 1 && heading != 2)
				return true;
			else
				return false;

			case 6:
			case 9:
			case 46:
			case 42:
			case 10:
			case 5:
			case 48:
			case 44:
			if (heading <= 1)
				return true;
			else
				return false;

			case 38:
			case 39:
			case 40:
			case 51:
			case 52:
			case 53:
			if (heading <= 1)
				return false;
			else
				return true;

			case 37:
			case 50:
			return true;

			case 12:
			case 8:
			case 45:
			case 49:
			if (heading > 1)
				return true;
			else
				return false;

			case 110:
			if (heading == 2)
				return false;
			else if (heading == 3)
				return true;
			else if (heading == 1)
				return true;
			case 109:
			if (heading == 1)
				return false;
			case 115:
			if (heading == 3)
				return false;
			else if (heading == 2)
				return true;
			else if (heading == 0)
				return true;
			case 114:
			if (heading == 0)
				return false;
			break;
		}

		if (heading <= 1)
			return true;
		else
			return false;
	}

	private static final byte computeSpriteFrame(byte index)
	{
		//seleccionar sprite adecuado
		int spriteIndex = 0;
		switch (carSprite[index])
		{
			case 15:
			spriteIndex = carHeadings[index] == 0 ? 19 : 18;
			break;

			case 17:
			spriteIndex = carHeadings[index] == 0 ? 17 : 16;
			break;

			case 34:
			spriteIndex = carHeadings[index] == 1 ? 23 : 22;
			break;

			case 36:
			spriteIndex = carHeadings[index] == 1 ? 21 : 20;
			break;
		}

		// The fixed frames 16 to 23 are all nonzero, so 0 here means the angle must be computed.
		if (spriteIndex > 0)
			return (byte) spriteIndex;

		//determinar el ángulo entre los puntos del camino

		//posición de los datos del camino
		int base = baseOffset[index] + carOffsets[index] * 2;

		//puntos de entrada y salida
		int[] from	= { -1, -1 };
		int[] to	= { -1, -1 };

		// Swapping entry and exit reverses dx and dy, which turns the frame around by half the
		// circle.
		if (isAdjacentFree(index))
		{
			from[0] = pathData[base		];
			from[1] = pathData[base + 1	];
			to[0]	= pathData[base + 2	];
			to[1]	= pathData[base + 3	];
		}
		else
		{
			to[0]	= pathData[base		];
			to[1]	= pathData[base + 1	];
			from[0]	= pathData[base + 2	];
			from[1]	= pathData[base + 3	];
		}

		//coordenadas reflejadas
		if ((spriteFlags[carSprite[index]] & 0x40) > 0)
		{
			//voltear horizontalmente
			from[0] = 0x58 - from[0];
			to[0]	= 0x58 - to[0];
		}

		// Unlike the 0x40 test, the vertical flip happens when bit 0x80 is clear.
		if ((spriteFlags[carSprite[index]] & 0x80) == 0)
		{
			//voltear verticalmente
			from[1]	= 0x2c - from[1];
			to[1]	= 0x2c - to[1];
		}

		int dx = to[0] - from[0];
		int dy = to[1] - from[1];

		//determinar cuadrante del ángulo
		int quadrant = 0;
		// Bit 1 of quadrant is set for dy < 0 and bit 0 for dx >= 0. Quadrant 1 keeps frames 4 to
		// 8 as they are.
		if (dy < 0)
			quadrant += 2;
		if (dx >= 0)
			++quadrant;

		int scaledDx;
		int absDy;
		scaledDx = Math.abs(dx) * 1000;

		//evitar la división por cero
		if ((absDy = Math.abs(dy)) == 0)
		{
			spriteIndex = 4;
		}
		else
		{
			// The ratio is |dx|/|dy| times 1000. For example, dx 3 and dy 4 give 750, which is
			// frame 7.
			int ratio = scaledDx / absDy;
			if (ratio >= 0 && ratio < 350)
				spriteIndex = 8;
			else
			if (ratio >= 350 && ratio < 1350)
				spriteIndex = 7;
			else
			if (ratio >= 1350 && ratio < 3500)
				spriteIndex = 6;
			else
			if (ratio >= 3500 && ratio < 7500)
				spriteIndex = 5;
			else
			if (ratio >= 7500)
				spriteIndex = 4;
		}

		//convertir spriteIndex en el índice real del cuadro con arreglo al cuadrante
		switch (quadrant)
		{
			case 0:
			spriteIndex = 12 - (spriteIndex - 4);
			break;

			case 2:
			if (spriteIndex == 8)
				spriteIndex = 0;
			else
				spriteIndex = 12 + (spriteIndex - 4);
			break;

			case 3:
			if (spriteIndex == 8)
				spriteIndex = 0;
			else
				spriteIndex = 4 - (spriteIndex - 4);
			break;
		}

		return (byte) spriteIndex;
	}

	private static final void setSlotLevel(byte code, byte car)
	{
		//convertir el código en índice de cuadro y bit de marca
		int i = code;

		// The flag bit is cleared first, so only the flagged ranges below leave it set.
		entryFlags[animFrames[car]] &= ~0x01;

		if (code >= 0x10 && code <= 0x13)
		{
			// Codes 0x10 to 0x13 become 9 to 12. Codes 0x14 to 0x17 become the same 9 to 12 with
			// the flag. Codes 9 to 15 become 7 down to 1 with the flag. Any other code is stored
			// as is.
			i -= 7;
		}
		else
		if (code >= 0x14 && code <= 0x17)
		{
			entryFlags[animFrames[car]] |= 0x01;
			i -= 11;
		}
		else
		if (i >= 9 && i <= 15)
		{
			entryFlags[animFrames[car]] |= 0x01;
			i = 16 - i;
		}

		animTimers[animFrames[car]] = (byte) i;
	}

	private static final void buildDrawOrder(byte mode)
	{
		//construir la secuencia ordenada de dibujado para los coches
		//modo: 0 y 1 ordenan por valor descendente, 2 y 3 en orden inverso

		if (mode == 2 || mode == 3)
		{
			// The reversed modes fill carsToSort slots, while the sorted modes fill carCount2
			// slots.
			for (byte j = 0; j < carsToSort; ++j)
				carSlots[j] = (byte)(carsToSort - 1 - j);
		}
		else
		{
			for (byte j = 0; j < carCount2; ++j)
				carSlots[j] = j;
			int[] keys = (mode == 0) ? carStartX : carFinished;

			for (int pass = 0; pass < carCount2 - 1; ++pass)
			{
				for (int k = 0; k < carCount2 - 1 - pass; ++k)
				{
					//intercambiar si el valor de k+1 es mayor que el de k
					if (keys[carSlots[k + 1]] > keys[carSlots[k]])
					{
						byte j = carSlots[k];
						carSlots[k] = carSlots[k + 1];
						carSlots[k + 1] = j;
					}
				}
			}
		}
	}

	private static final byte scanAhead(byte steps, byte car)
	{
		//recorrer el camino por delante del coche

		//#1	la barra del jugador alcanza el límite de un tile del recorrido
		//#2	se encuentra una celda de tipo 1
		//#4	se encuentra una celda 0x1a / 0x1e en el sentido de la marcha

		byte result = 0;

		int x = carX[car];
		int y = carY[car];
		int z = carZ[car] - 1;

		int tile;
		//valor >= 0xfd: probar en la otra capa
		if ((tile = getTileHeight(x, y, z)) >= 0xfd)
		{
			// Any layer other than 0 switches to 0, and layer 0 switches to 2.
			z = (z == 0) ? 2 : 0;
			tile = getTileHeight(x, y, z);
		}

		byte cell = codeToCategory(tile);
		int heading = carHeadings[car];
		int leftSide = (heading & 0x01) == 0 ? 1 : 0;

		if (cell >= 27 && cell <= 29)
		{
			// On categories 27 and 29 the scan gives up. On 28 it steps one cell sideways, along y
			// for even headings and along x for odd ones.
			if (cell != 28)
				return 0;

			if (leftSide != 0)
				++y;
			else
				++x;

			cell = codeToCategory(tile = getTileHeight(x, y, z));
		}

		if (cell == 0x1a || cell == 0x1e)
		{
			int sideCheck = (regionOf(tile) & 0x01) == 0 ? 1 : 0;

			if (sideCheck != leftSide)
				return 0;
		}

		byte prevCell = cell;

		boolean found = false;

		// The loop runs steps + 1 times, so scanAhead(5, i) looks at six cells.
		for (int step = 0; step <= steps; ++step)
		{
			// Bits 2 and 4 exclude each other, because each is set only while the other is still
			// clear.
			if ((result & 2) == 0)
			{
				if (cell != 0)
				{
					if (cell == 0x1a && heading <= 1 && prevCell != 0x1a
					||
					cell == 0x1e && heading >= 2 && prevCell != 0x1e)
						result |= 4;
				}
			}

			if ((result & 4) == 0)
			{
				if (cell == 1 && prevCell != 1)
					result |= 2;
			}

			if (isPlainTile(tile))
			{
				if (barValues[0] >= getLimit(carKinds[tile]))
					found = true;
			}

			// The scan stops early only when the bar limit is reached and a cell bit is already
			// set.
			if (found && result != 0)
				break;

			//alternar el sentido dentro del mismo eje
			if (hasKeyCode(tile))
			{
				if ((heading % 2) == 0)
					++heading;
				else
					--heading;
			}

			//invertir el sentido
			if (isSecondaryKey(tile))
				heading = (byte)((heading + 2) & 0x03);

			x += dirDx[heading];
			y += dirDy[heading];
			if ((tile = getTileHeight(x, y, z)) >= 0xfd)
			{
				z = (z == 0) ? 2 : 0;
				tile = getTileHeight(x, y, z);
			}

			cell = codeToCategory(tile);
		}

		if (found)
			result |= 1;

		return result;
	}

	private static final byte evaluateEdge(int index)
	{
		byte heading = carHeadings[index];

		//comprobar la celda adelantada
		int tile;
		byte cell = codeToCategory(tile = getTileHeight(carX[index] + dirDx[heading], carY[index] + dirDy[heading], 0));

		if (heading <= 1 && cell == 0x1a || heading >= 0 && cell == 0x1e)
		{
			int sameSide = hasSideFlag(carSprite[index]) == hasSideFlag(tile) ? 1 : 0;
			int bit;

			// The result is 1 when the low frame bit disagrees with the side flags matching, or
			// when any car holds lastTile. It is 0 otherwise, and -1 when no 0x1a or 0x1e cell
			// lies ahead.
			if ((bit = animFrame[index] & 1) == 1 && sameSide == 0
			||
			bit == 0 && sameSide != 0)
			{
				return 1;
			}

			if (lastTile != -1)
				return 1;

			return 0;
		}
		else
			return -1;
	}

	private static final boolean isSelectedAndActive(int index)
	{
		byte cell;

		if (lastTile != index)
			return false;

		if ((cell = codeToCategory(carSprite[index])) >= 27 && cell <= 29)
			return true;

		return false;
	}

	private static final boolean isOnSpecialTile(int index)
	{
		byte cell;

		if ((cell = codeToCategory(carSprite[index])) != 28)
			return false;

		byte heading = carHeadings[index];

		//comprobar la celda adelantada
		byte check = codeToCategory(getTileHeight(carX[index] + dirDx[heading], carY[index] + dirDy[heading], 0));
		// Headings 0 and 1 look for category 29 ahead, and headings 2 and 3 look for 27.
		if (heading <= 1 && check == 29 || (heading > 1) && check == 27)
			return true;

		return false;
	}

	private static final boolean isBlockedBehind(int index)
	{
		byte cell;
		if ((cell = codeToCategory(carSprite[index])) != 28)
			return false;

		byte heading = carHeadings[index];

		//comprobar la celda trasera
		byte check = codeToCategory(getTileHeight(carX[index] - dirDx[heading], carY[index] - dirDy[heading], 0));

		// This is true only when both this cell and the one behind are category 28.
		if (check != 28)
			return false;
		else
			return true;
	}

	private static final void handleInput3()
	{
		if (isPressedThisFrame(0x00040000))
			isLastKey((byte) 2);
		else
		if (isLastKey(0x00008000) && comboDone)
		{
			// In a mode 0 draw order, 10,000 sorts the player ahead of every car with a smaller
			// carStartX, and 0 sorts the player behind them.
			carStartX[0] = 10_000;
			carRank[0] = (byte) currentLap;
			inputState = 0;
		}
		else
		if (isLastKey(0x00010000) && comboDone)
		{
			carStartX[0] = 0;
			carRank[0] = (byte) currentLap;
			inputState = 0;
		}
		else
			if (anyPressedThisFrame() && !isPressedThisFrame(0x00000010))
			{
				if ((abilityMask & 0x02) > 0 && carTargets[0] != 0x4)
				{
					attackFlags[0] = true;
				}
				if ((abilityMask & 0x04) > 0 && carTargets[0] < 0x1a)
				{
					carSpinning[0] = true;
					reloading = false;
				}
			}

		updatePlayerEnergy(true);
	}

	private static int scaleBySpeed(int value)
	{
		int speed;

		//obtener la velocidad actual de las animaciones con arreglo al tiempo transcurrido desde el último fotograma
		if ((speed = (int) frameTimeMs) > 66)
		{
			//límite para que el cálculo no se desborde
			if (speed > 132)
				speed = 132;

			//determinar el aumento de valor con arreglo a la velocidad de reloj
			return value * (speed * 992) >> 16;
		}
		else
			return value;
	}

	private static void updatePlayerEnergy(boolean flag)
	{
		boolean selected = isSelectedAndActive(0);
		boolean firePressed	= isHeld(16) && flag;
			System.out.println("wpf: " + firePressed + "  EwCanvas.wasPressed(EW_FIRE): "+ isHeld(16));
			if (selected && isOnSpecialTile(0) && !reloading)
			{
				reloading = true;

				barValues[0] = 0;
				//no seguir cargando mientras el fuego siga pulsado
				fireLatched = true;
			}

		// The latch clears only when fire is released while this car is the selected one.
		if (selected && !firePressed)
			fireLatched = false;

		// An unlatched press counts as not selected, so the charging branch below runs.
		if (firePressed && !fireLatched)
			selected = false;

		//controles para el jugador
		if (aiState[0] == 0 || aiState[0] == 2 || aiState[0] == 5)
		{
			if (firePressed && !selected)
			{
				int limit = (hasTarget || barLimits[0] > 0) ? 4_096 : 2_048;

				// Above the limit the bar eases down by one scaled step per frame rather than
				// snapping, so a lowered limit slows the car gradually.
				if (barValues[0] > limit)
				{
					barValues[0] -= scaleBySpeed(128);
				}
				else
				{
					int drag;
					// Drag grows with the bar itself and with barLimits. With barLimits 0 the bar
					// stops gaining at 4096, where 4096 >> 5 = 128 cancels the 128 step. With
					// barLimits equal to barMax, drag gains (256 * 16) >> 8 = 16. barMax must be
					// nonzero.
					drag = (barValues[0] >> 5) + ((((barLimits[0] << 8) / barMax) * 16) >> 8);
					barValues[0] += scaleBySpeed(128 - drag);

					if (barValues[0] > limit)
						barValues[0] = limit;
				}
			}
			else
			{
				if (isOnSpecialTile(0) && !reloading)
				{
					barValues[0] = 0;

					//no seguir cargando mientras el fuego siga pulsado
					fireLatched = true;
				}

				barValues[0] -= scaleBySpeed(128);

				if (barValues[0] < 0)
					barValues[0] = 0;
			}
		}
	}

	private static final void updateAiEntities(boolean flanksEnabled)
	{
		//bucle con todos los coches salvo el del jugador
		for (byte i = 1; i < carCount2; ++i)
		{
			boolean selected = isSelectedAndActive(i);

			if (aiState[i] == 5)
			{
				if (!selected)
					aiState[i] = 0;

				if (lastTile == i)
					selected = false;
			}

			//controles de IA
			if (flanksEnabled && aiEnabled && !selected && (aiState[i] == 0 || aiState[i] == 2 || aiState[i] == 5))
			{
				// carFrames selects the speedTable entry; the values assigned below are 3 or
				// randomRange(1, 3).
				int limit = barLimits[i] > 0 ? speedTable[carFrames[i]] : 2_048;

				if (barValues[i] > limit)
				{
					barValues[i] -= scaleBySpeed(128);
				}
				else
				{
					int drag;
					drag = (barValues[i] >> 5) + ((((barLimits[i] << 8) / barMax) * 16) >> 8);
					barValues[i] += scaleBySpeed(128 - drag);

					if (barValues[i] > limit)
						barValues[i] = limit;
				}

				// aiTimer is shared and reset inside the loop. Only the first car reached after it
				// hits 75 gets a new carFrames value that frame.
				if (aiTimer >= 75)
				{
					aiTimer = 0;

					if (cellKind == 2 && difficulty == 2)
						carFrames[i] = 3;
					else
						carFrames[i] = (byte) randomRange(1, 3);
				}

				byte scanResult;
				if (((scanResult = scanAhead((byte) 5, i)) & 2) > 0 && carTargets[i] != 0x4)
				{
					attackFlags[i] = randomRange(0, 4) == 0;
				}

				// Spinning starts only while barLimits is below alertThreshold.
				if ((scanResult & 4) > 0 && carTargets[i] < 0x1a && barLimits[i] < alertThreshold)
				{
					carSpinning[i] = true;
				}
			}
			else
			{
				boolean special = isOnSpecialTile(i);

				if (barValues[i] == 0)
				{
					if (lastTile == i && !special)
					{
						// A stalled car that holds lastTile gets a 2048 kick. The decrement below
						// runs in the same pass, so at 66 ms it ends the frame near 1920.
						barValues[i] = 2_048;
					}
				}

				barValues[i] -= scaleBySpeed(128);

				if ( special )
					barValues[i] = 0;

				if (barValues[i] < 0)
					barValues[i] = 0;
			}
		}
	}
}
