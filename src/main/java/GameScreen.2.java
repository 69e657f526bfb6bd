import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameScreen extends GameCanvas implements Runnable {

	// <editor-fold defaultstate=collapsed desc="Datos de packs">
	public static final String packNames[] = { 
        "cocheF1",
        "decoracion",
        "pack",
        "editor",
        "juego",
        "f"
    };    
    // Número de paletas adicionales de cada pack
    public static final byte []packPaletteCounts = { 7, 0, 0, 0, 0, 2 } ;        
    public static final String images[] = { 
        "logolq",
        "portada",
        "logocom",
        "portada",
        "tec",
        "fondo"
    };        
    public static GameState game;
	private static Thread gameThread;
    public static boolean running = false;
	private static long lastDraw = 0L;
	public static long frameTimeMs = 0L;
	private static long lastTime = 0L;
	private static Random rand;
	public static Graphics graphics;
	private static Graphics bufferGraphics;
    private static byte fuente;
    private static byte modoFuente = 0;
    // </editor-fold>

    // <editor-fold defaultstate=collapsed desc="Variables de dibujado">
    public static byte[] bytetxt;
    public static int teclasPulsadas;
	public static final int[] HORIZ_MASK = {0, 90, 24576, 24666, 8192, 16474, 16384, 8282};
	public static final int[] HORIZ_INDS = {0, 5, 3, 6, 2, 7, 1, 4};
	
	// Datos del sprite en curso: posición, origen, tamaño, centro y transformación
	private static int[] spriteData;

	private static Image SIMG;
	// Informacion de imagenes de packs
	public static SpritePack[] levels;
    public static byte BK;  // pack actual
    public static byte BC;  // Frame actual del pack
    public static final String[] rawImageNames;
    public static boolean gameOver;
	// </editor-fold>

	// <editor-fold defaultstate=collapsed desc="Variables de sonido y datos guardados">
	private static final String[] TRACKS;
	private static final String[] MIMETYPES;
	private static final int[] MUSIC_DURATIONS;
	public static boolean audioSupported;
	private static int currentPlayer;
	private static long remainingTime;
	private static long lastAudioTick;
	private static byte[] playerStates;
	public static boolean[] loops;
	public static boolean[] loopDurations;
	private static Player[] players;
	public static RecordStore recordStore;
	public static byte[] levelData;
	// </editor-fold>

	public static int sharedInt0;
	public static int sharedInt1;
	public static int sharedInt2;
	public static int sharedInt3;
	public static int sharedInt4;
	private static byte[] privateBytes;
	public static byte[] sharedBytes0;
	public static byte[] sharedBytes1;
	private static boolean privateFlag0;
	private static boolean privateFlag1;
	private static boolean privateFlag2;
	public static final int[] packOffsets;

	/**
	 * Loads pack b: slot 0 gets the base image, then the header resource at packOffsets[b] + 1 is
	 * parsed. A pack already marked loaded returns at once. Any exception is swallowed and leaves
	 * loaded false, so a later call repeats the whole load.
	 */
	public static final void loadPack (byte b) {
		SpritePack gpk = levels[b];
		printLine("[loadPack( " + b + " )] -> Cargando pack: " + packNames[b]);
		
		if (gpk.loaded)                        
			return;
		
		if (gpk.frameImages == null) {
			// One slot for the base image plus one per extra palette; for "cocheF1", 7 palettes
			// give 8 slots.
			gpk.frameImages = new Image[packPaletteCounts[b] + 1];
			gpk.imageCount = 0;
		}
		// Cargar la imagen
		gpk.frameImages[0] = createFrameImage (b, 0);
		gpk.imageCount++;
		
		if (gpk.loaded) {
				return;
		}
		
		try {
			DataInputStream dis;
			InputStream in = openResourceStream (packOffsets[b] + 1);
			
			dis = new DataInputStream(in);
			
			// Leer la cabecera de información del sprite
			short ssd_pntr_l = dis.readShort();
			short frames_l = dis.readShort();
			short hd_l = dis.readShort();
			gpk.flags = dis.readShort();
			short md_l = 0;
			// Bit 32768 adds an extra length word. It is shifted left, so a stored 5 becomes 10
			// shorts to read.
			if ((gpk.flags & 32768) > 0) {
				md_l = (short)(dis.readShort() << 1);
			}
			
			// The arrays come in a fixed flag-bit order, and each present array must be read even
			// if unused. Skipping or reordering one would misalign every later read.
			printLine("Array ORIG_X: ");
			if ((gpk.flags & 1) > 0) {
				gpk.originX = readShortArray (ssd_pntr_l, dis);
			}
			printLine("Array ORIG_Y: ");
			if ((gpk.flags & 2) > 0) {
				gpk.originY = readShortArray (ssd_pntr_l, dis);
			}
			printLine("Array DIM_X: ");
			if ((gpk.flags & 4) > 0) {
				gpk.dimX = readShortArray (ssd_pntr_l, dis);
			}
			printLine("Array DIM_Y: ");
			if ((gpk.flags & 8) > 0) {
				gpk.dimY = readShortArray (ssd_pntr_l, dis);
			}
			printLine("Array CENTER_X: ");
			if ((gpk.flags & 16) > 0) {
				gpk.centerX = readShortArray (ssd_pntr_l, dis);
			}
			printLine("Array CENTER_Y: ");
			if ((gpk.flags & 32) > 0) {
				gpk.centerY = readShortArray (ssd_pntr_l, dis);
			}
			
			printLine("Array MANIPULATION: ");
			if ((gpk.flags & 32768 /* MANIPULATION */) > 0) {
				// Read only to advance the stream; the values are discarded.
				readShortArray (ssd_pntr_l, dis);
			}
			printLine("Array SSD_POINTER: ");
			if ((gpk.flags & 64 /* SSD POINTER */) > 0) {
				gpk.spritePointers = readShortArray (frames_l, dis);
			}
			printLine("Array PACKiNFO_FRAMES: ");
			if ((gpk.flags & 128 /* PACKINFO FRAMES */) > 0) {
				gpk.frameCount = readShortArray (frames_l, dis);
			}
			printLine("Array PACKiNFO_HD_CHILDREN: ");                        
			if ((gpk.flags & 256 /* PACKINFO HD CHILDREN */) > 0) {
				gpk.hdChildCount = readShortArray (frames_l, dis);
			}
			printLine("Array PACKINFO_HDPOINTER: ");
			if ((gpk.flags & 512 /* PACKINFO HDPOINTER */) > 0) {
				gpk.hdPointer = readShortArray (frames_l, dis);
			}
			
			printLine("Array HD: ");
			if (hd_l > 0) {
				gpk.hdData = readShortArray (hd_l, dis);
			}
			printLine("Array MD: ");
			if (md_l > 0) // MD
				readShortArray (md_l, dis);
			dis.close();

			// Set only after every array has been read.
			gpk.loaded = true;
		} catch (Exception ex) { }
	}
	
	// <editor-fold defaultstate=collapsed desc="Funciones de administracion de imagenes del juego">                
	/*
	Libera las imágenes y los datos de un pack cargado
	*/
	public static final void unloadPack (int p) {
		
		SpritePack gpk = levels[p];
		if (!gpk.loaded) {
			return;
		}
		
		for (int i = 0; i < gpk.frameImages.length; i++) {
			gpk.frameImages[i] = null;
		}
		gpk.imageCount = 0;
		gpk.frameImages = null;
		
		// If the freed pack is the active one, BK is cleared so drawing cannot reach the nulled
		// arrays.
		if (BK == p) {
			BK = -1;
			BC = 0;
		}
		
		gpk.originX = null;
		gpk.originY = null;
		gpk.dimX = null;
		gpk.dimY = null;
		gpk.centerX = null;
		gpk.centerY = null;
		gpk.spritePointers = null;
		gpk.frameCount = null;
		gpk.hdChildCount = null;
		gpk.hdPointer = null;
		gpk.hdData = null;
		gpk.loaded = false;
	}
	
	/**
	 * After this call the frame slot is never null. If the palette image cannot be built, the base
	 * image from slot 0 is reused.
	 */
	public static final void setPackFrame (byte pack, byte frame) {
		SpritePack gpk = levels[pack];
		if (!gpk.loaded) {
			BK = -1;
			return;
		}                        
		if (gpk.frameImages[frame] == null) {
			loadFrame (frame, pack);
			if (gpk.frameImages[frame] == null) {
				gpk.frameImages[frame] = gpk.frameImages[0];
			}
		}
		
		BK = pack;
		gpk.currentFrame = frame;
	}
	
	/**
	 * Frame 0 is the plain image. Frame n re-reads the image bytes and overwrites one region with
	 * palette n-1 from the ".pal" resource. That resource holds a count byte, then ints at 1
	 * (region size), 5 (region start) and 9 + 4*p (where palette p begins).
	 */
	private static final Image createFrameImage (int pack, int frame) {                
		Image f = null;
		if (frame == 0) {
			Image img = loadImage(packOffsets[pack]); 
			System.gc();
			return img;
		}
		
		frame--;
		
		// Cargar imagen
		byte[] buffer = loadResourceBytes (packOffsets[pack]);
		// Cargar paleta
		byte[] palette = loadResource ("/" + packNames[pack] + ".pal");
		
		// Returns null when the pack has fewer palettes than requested.
		if (frame >= palette[0]) {
			return null;
		}
		// Parametros paleta
		int size = readInt (palette, 1);
		int pos = readInt (palette, 5);
		// donde esta esa paleta en concreto
		int addr = readInt (palette, 9 + frame*4);        
		for (int i = 0; i < size; i++) {
			buffer[pos + i] = palette [addr + i];
		}                                 

		try {
			f = Image.createImage (buffer, 0, buffer.length);
		}
		catch (Exception EX) {}
		
		System.gc();
		return f;
	}
	
	public static final void loadFrame (int frame, int pack) {   
		SpritePack gpk = levels[pack];
		if (gpk == null) {
			return;
		}
		
		if (gpk.frameImages[frame] == null) {
			gpk.frameImages[frame] = createFrameImage (pack, frame);
			gpk.imageCount++;
		}    
	}
	
	public static final void loadRawImage (int frame, int pack) {
		try {
			// Slot frame + 1, because slot 0 holds the base image.
			levels[pack].frameImages[frame + 1] = Image.createImage(rawImageNames[frame]);
			levels[pack].imageCount++;
		} catch (IOException ex) {
		}
	}
	
	public static final void unloadFrame (int frame, int pack) {
		SpritePack gpk = levels[pack];
		if (gpk == null) {
			return;
		}
		if (gpk.frameImages[frame] != null) {
			gpk.frameImages[frame] = null;
			gpk.imageCount--;
			// The pack itself is unloaded only when the count drops below zero.
			if (gpk.imageCount < 0) {
				unloadPack (pack);
			}
			System.gc();
		}
	}
	
	// - Funciones de dibujado de sprites ---------------------------------------------------------
	public static final void drawSprite (int mx, int my, int[] a) {
		if (graphics == null) {
			return;
		}

		SpritePack gpk = levels[BK];

		// Control de overflow de frame para el pack
		int frames = 1;
		if (gpk.frameCount != null) {
			// Dar el número de frames para el sprite actual
			frames = gpk.frameCount[a[0]];
		}
		if (a[1] >= frames) {
			return;
		}
		// spritePointers gives the first entry of each sprite; frames are stored consecutively
		// after it.
		int k = gpk.spritePointers[a[0]] + a[1];

		spriteData[0] = mx;
		spriteData[1] = my;
		int flipRot = a.length >=3 ? a[2] : 0;                    
		drawSpritePart(k,flipRot);
		
		// Children are only considered when at least one triple follows the first three values.
		if(a.length<=3)
			return;

		int hdcount = 0;

		if (gpk.hdChildCount != null) {
			// Obtener el hd child count para este sprite
			hdcount = gpk.hdChildCount[a[0]];
		}

		if (hdcount < 1 || a[3] == -1) {
			return;
		}
		
		// Number of child triples, capped at the sprite's child count, then turned into an end
		// index. With a.length 10 and 3 children, (10-3)/3 = 2, so c = 9 and the loop visits i = 3
		// and 6.
		int c = (a.length - 3) / 3;
		if (c > hdcount) {
			c = hdcount;
		}
		c = c * 3 + 3;

		// Coordenadas para 'chaining'
		int pmx = gpk.hdPointer[a[0]];
		// Esquina y tamaño del sprite padre
		int px = spriteData[0] - spriteData[6];
		int py = spriteData[1] - spriteData[7];
		int pw = spriteData[4];
		int ph = spriteData[5];
		for (int i = 3; i < c; i += 3) {
			// A child index of -1 ends the list early.
			if (a[i] == -1) {
				return;
			}
			if (a[i] >= hdcount) {
				continue;
			}
			// Obtener el sprite-pointer del dato hd
			k = gpk.spritePointers[gpk.hdData[pmx + a[i]]] + a[i + 1];

			// The hd block starts at pmx with one sprite id per child. After that, each frame
			// stores an x,y offset pair per child. With 3 children, frame 2 and child 1: pmx + 3 +
			// 12 + 2 = pmx + 17.
			int hdk = pmx + gpk.hdChildCount[a[0]] + gpk.hdChildCount[a[0]] * a[1] * 2 + a[i] * 2;
			// An offset of -1 hides this child in this frame.
			if (gpk.hdData[hdk] != -1) {
				// Coordenadas de dibujado
				spriteData [0] = px;
				spriteData [1] = py;
				// Desplazar con relación al punto pivote
				int ox = gpk.hdData[hdk];
				int oy = gpk.hdData[hdk + 1];

				if (flipRot != 0) {
					// Bits 8192 and 16384 mirror the child offset across the parent width or
					// height, keeping children aligned with a flipped parent.
					if ((flipRot & 8192) == 8192) {
						ox = pw - ox;
					}
					if ((flipRot & 16384) == 16384) {
						oy = ph - oy;
					}
				}
				spriteData [0] += ox;
				spriteData [1] += oy;
				// Dibujar la parte
				drawSpritePart (k, a[i + 2]);
			}
		}             
	}
	
	private static final void drawSpritePart (int k, int flipRot) {
		SpritePack ipk = levels[BK];                
		spriteData [2] = ipk.originX[k];
		spriteData [3] = ipk.originY[k];
		spriteData [4] = ipk.dimX[k];
		spriteData [5] = ipk.dimY[k];
		spriteData [6] = ipk.centerX[k];
		spriteData [7] = ipk.centerY[k];
		spriteData [8] = flipRot;

		loadSprite();
		
		if (spriteData [8] != 0) {
			int i = rotationIndex (spriteData [8]);
			applyTransform (i);
			spriteData [8] = HORIZ_INDS[i];
		}
		renderSprite();
	}
	
	/**
	 * Fills area with width, height, centerX and centerY of the sprite plus its visible children.
	 * The parent is measured at origin 0,0.
	 */
	public static final void computeSpriteBounds (int[] a, int[] area) {
		SpritePack ipk = levels[BK];

		int frames = 1;
		if (ipk.frameCount != null) {
			// Dar el número de frames para el sprite actual
			frames = ipk.frameCount[a[0]];
		}
		if (a[1] >= frames) {
			return;
		}

		int k = ipk.spritePointers[a[0]] + a[1];
		
		spriteData[0] = 0;
		spriteData[1] = 0;
		spriteData[4] = ipk.dimX[k];
		spriteData[5] = ipk.dimY[k];
		spriteData[6] = ipk.centerX[k];
		spriteData[7] = ipk.centerY[k];
		spriteData[8] = a.length >= 3 ? a[2] : 0;

		loadSprite();
	
		if (spriteData [8] != 0) {
			int i = rotationIndex (spriteData [8]);
			applyTransform (i);
		}                    
		// Área de delimitación ahora en area
		
		area [0] = spriteData[4];
		area [1] = spriteData[5];
		area [2] = spriteData[6];
		area [3] = spriteData[7];

		int hdcount = 0;

		if (ipk.hdChildCount != null) {
			// Obtener el hd child count para este sprite
			hdcount = ipk.hdChildCount[a[0]];
		}

		if (a.length > 3 && hdcount >= 1) {
			// Coordenadas para 'chaining'
			int pmx = ipk.hdPointer[a[0]];
			// Esquina y tamaño del sprite padre
			int mx = spriteData[0] - spriteData[6];
			int my = spriteData[1] - spriteData[7];
			int l = spriteData[4];
			int w = spriteData[5];
			int r = spriteData[8];
			// li and lm keep the leftmost and topmost edge found so far, relative to the parent
			// position.
			int li = 0;
			int lm = 0;

			int c = (a.length - 3) / 3;
			if (c > hdcount) {
				c = hdcount;
			}
			c = c * 3 + 3;

			for (int i = 3; i < c; i += 3) {
				if (a[i] == -1) {
					return;
				}
				if (a[i] >= hdcount) {
					continue;
				}
				// Obtener el sprite-pointer del dato hd
				k = ipk.spritePointers[ipk.hdData[pmx + a[i]]] + a[i + 1];

				int hdk = pmx + ipk.hdChildCount[a[0]] + ipk.hdChildCount[a[0]] * a[1] * 2 + a[i] * 2;

				if (ipk.hdData[hdk] != -1) {
				
					// Extraer información del sprite hijo
					spriteData [0] = mx ;
					spriteData [1] = my ;
					spriteData [4] = ipk.dimX[k];
					spriteData [5] = ipk.dimY[k];
					spriteData [6] = ipk.centerX[k];
					spriteData [7] = ipk.centerY[k];
					spriteData [8] = a[i + 2];

					// Desplazamiento respecto al padre
					int ox = ipk.hdData[hdk];
					int oy = ipk.hdData[hdk + 1];
	 
					if (r != 0) {
						if ((r & 8192) == 8192) {
							ox = l - ox;
						}
						if ((r & 16384) == 16384) {
							oy = w - oy;
						}
					}

					spriteData [0] += ox;
					spriteData [1] += oy;
					if (spriteData [8] != 0) {
						int i2 = rotationIndex (spriteData [8]);
						applyTransform (i2);
					}
					// Actualizar los límites, primero izquierda y arriba
					int tl = area [0];
					int tu = area [1];
					// Izquierda
					int ti = spriteData[0] - spriteData[6];
					int pl = li - area [2];
					int tr;

					// When a child sticks out left of the box, width and center grow by the
					// overshoot so the pivot stays fixed. With width 20, center 10 and a child
					// edge at -15, tr = -10 - (-15) = 5, giving width 25 and center 15.
					if ((tr = pl - ti) > 0) {
						li = ti;
						area [0] += tr;
						area [2] += tr;
					}
					// Arriba
					int th = spriteData[1] - spriteData[7];
					int pt = lm - area [3];
					int tb;
					if ((tb = pt - th) > 0) {
						lm = th;
						area [1] += tb;
						area [3] += tb;
					}
					// Derecha y abajo
					if ((tr = ti + spriteData[4] - (pl + tl)) > 0) {
						area [0] += tr;
					}
					if ((tb = th + spriteData[5] - (pt + tu)) > 0) {
						area [1] += tb;
					}
				}
			}
			SIMG = null;
		}
	}

	/**
	 * Returns -1 with no active pack and 0 when the pack has no width array.
	 */
	public static final int getFrameWidth (int sprite, int frame) {
		if (BK < 0) {
			return -1;
		}
		SpritePack gpk = levels[BK];
		if (gpk.dimX != null) {
			return gpk.dimX [gpk.spritePointers[sprite] + frame];
		}
		return 0;
	}
	public static final int getFrameHeight (int sprite, int frame) {
		if (BK < 0) {
			return -1;
		}
		SpritePack gpk = levels[BK];
		if (gpk.dimY != null) {
			return gpk.dimY [gpk.spritePointers[sprite] + frame];
		}
		return 0;
	}
	// </editor-fold>

	// <editor-fold defaultstate=collapsed desc="Funciones de dibujado de fuentes">
	public static final void setFont (byte f, byte bank) {
		modoFuente = bank;
		fuente = f;
	}
	
	public static final void drawText (int x, int y, String str, int anchor) {
		if (gameOver) {
			y += 10;
		}
		// Text is treated as 10 pixels tall for bottom anchoring.
		if  ((anchor & Graphics.BOTTOM) > 0) {
			y -= 10;
		}          
		if ((anchor & Graphics.RIGHT) > 0) {
			x -= measureText (str);
		}
		// Dibuja la cadena carácter a carácter
		for (int i = 0; i < str.length(); i++) {
			// Characters map to glyphs by code minus 48 plus 10, so '0' is glyph 10 and '5' is
			// glyph 15.
			x += drawGlyph(str.charAt (i) - 48 + 10, x, y);
		}
	}
	
	public static final int measureText (String t) {
		SpritePack gpk = levels[fuente];                
		int sizex = 0;
		int spriteno;
		for (int i = 0; i < t.length(); i++) {
			spriteno = t.charAt (i);
			spriteno -= 48;
			spriteno += 10;
			sizex += gpk.dimX[spriteno] - gpk.centerX[spriteno];
		}
		return sizex;                
	}
	
	/**
	 * Returns the horizontal advance (width minus center). Glyph -2 draws nothing and advances 0;
	 * glyph -1 is a 5-pixel space.
	 */
	private static final int drawGlyph (int glyph, int x, int y) {
		if (glyph == -2) {
			return 0;
		}                
		if (glyph == -1) {
			// Espacio
			return 5;
		}
		
		SpritePack gpk = levels[fuente];
		short si = gpk.spritePointers[glyph];
		// Datos de dibujado del glifo
		spriteData [0] = x;
		spriteData [1] = y;
		spriteData [2] = gpk.originX [si];
		spriteData [3] = gpk.originY [si];
		spriteData [4] = gpk.dimX [si];
		spriteData [5] = gpk.dimY [si];
		spriteData [6] = gpk.centerX [si];
		spriteData [7] = gpk.centerY [si];
		spriteData [8] = 0;
		// Conservar el pack actual para restaurarlo al terminar
		byte savedbk = BK, savedbc = BC;
		setPackFrame (fuente, modoFuente);
		loadSprite();
		renderSprite();
		// Restaurar pack anterior
		if (savedbk >= 0)
			setPackFrame (savedbk, savedbc);
		x = spriteData[4] - spriteData[6];
		return x;
	}

	/* Imprimir bytes de texto con la fuente actual,
	   desde startPos hasta endPos (-1 para seguir hasta un salto de línea) */
	public static final void drawBytes (byte[] bytetxt, int x, int y, int startPos, int endPos) {
		if (gameOver) {
			y += 10;
		}
		// With endPos -1 the loop ends only at a -2 byte.
		for (int i = startPos; i <= endPos || endPos == -1; i++) {
			if (bytetxt [i] == -1) {
				x += 5;
			}
			else if (bytetxt [i] == -2) {
				return;
			}
			else {
				x += drawGlyph (bytetxt [i] & 0xFF, x, y);
			}
		}
	}
	
	public static final void drawActiveText (int x, int y, int startPos) {
		drawBytes(bytetxt, x, y, startPos, -1);
	}
	
	// Determinar si un cuadro de texto cabe o no dentro del marco especificado
	
	public static final boolean fitsText (int x, int y, int maxWidth, int spaceY, int startPos, int endPos, int skipLines) {
		if (layoutText (x, y, maxWidth, spaceY, startPos, endPos, skipLines, true) > spaceY) {
			return false;
		}
		return true;
	}
	
	public static final int measureWrapped (int maxWidth, int startPos, int endPos, int skipLines) {
		// A 1000-pixel limit keeps the overflow return out of the way for normal texts. The extra
		// 12 accounts for the height of the last line.
		return layoutText (0, 0, maxWidth, 1000, startPos, endPos, skipLines, false) + 12;
	}
	// Medir o dibujar texto formateado en un cuadro de texto dado
	// draw false para omitir el dibujado
	public static final int layoutText (int textX, int textY, int maxWidth, int spaceY, int startPos, int endPos, int skipLines, boolean draw) {
		int iy = textY; // Y de impresion
		int ix = 0; // Avance en la línea actual
		int i = startPos;
		int j = startPos; // Inicio de la palabra actual
		int w;
		int x; // Coordenada X de impresion
		// Ajuste de palabra
		while (true) {
			if (bytetxt [i] == -1 || i >= endPos || bytetxt [i] == -2) {
				w = measureRange (j, i);
				if (i == endPos) {
					// The end position is treated as one pixel wider.
					w++;
				}
				if (ix + w > maxWidth) {
					if (--skipLines < 0) {
						iy += 12;
					}
					x = textX;
					ix = w + 5;
				} else {
					x = ix + textX;
					ix += w + 5;
				}
				if (textY + spaceY <= iy + 12) {
					// spaceY + 1 signals overflow; fitsText relies on it being greater than
					// spaceY.
					return spaceY + 1;
				}
				if (skipLines <= 0 && draw) {
					drawBytes (bytetxt, x, iy, j, i);
				}
				// Próximo
				if (bytetxt [i] == -2) {
					// Saltarse cualquier salto de línea consecutivo
					for (; i < endPos && bytetxt [i] == -2; i++) {
						if (--skipLines < 0) {
							iy += 12;
						}
					}
					ix = 0;
					j = i;
				} else {
					j = i + 1;
				}
				if (i >= endPos) {
					return iy - textY;
				}
			}
			i++;
		}
	}
	
	public static final void loadText (int index) {
		bytetxt = loadResourceBytes (index);
	}
	
	/*
	 * Mide el ancho de bytetxt desde begin (incluido) hasta end (excluido)
	 */
	public static final int measureRange (int begin, int end) {
		SpritePack gpk = levels[fuente];
		int size = 0;
		for (int i = begin; i < end; i++) {
			size += gpk.dimX [bytetxt[i] & 0xff] - gpk.centerX[bytetxt[i] & 0xff];
		}
		return size;
	}
	
	/*
	 * medida desde start hasta el final del texto cargado
	 */
	
	public static final int measureFrom (int start) {
		return measureBytes(bytetxt, start, bytetxt.length - 1);
	}
	
	/*
	 * medida desde start hasta end o hasta el primer salto de línea
	 */
	
	public static final int measureBytes (byte[]bytetxt, int start, int end) {
		SpritePack gpk = levels[fuente];
		int size = 0;
		int i;
		// Clamped so end may point past the text.
		int cap = Math.min (end, bytetxt.length - 1);
		for (i = start; i <= cap && bytetxt [i] != -2; i++) {
			if (bytetxt [i] == -1) {
				size += 5;
			} else {
				size += gpk.dimX [(int)(bytetxt[i] & 0xff)] - gpk.centerX[(int)(bytetxt[i] & 0xff)];
			}
		}
		return size;
	}

	/*
	 * Mayor ancho entre varias líneas que empiezan en las posiciones dadas
	 */
	
	public static final int maxMeasure (int[] startPositions) {
		int max = 0;
		int curLen = 0;
		for (int i = 0; i < startPositions.length; i++) {
			if ((curLen = measureFrom(startPositions[i])) > max) {
				max = curLen;
			}
		}
		return max;
	}

	// </editor-fold>
	
	// <editor-fold defaultstate=collapsed desc="Funciones de administración de sonidos y música">
	private static final void createPlayers () {
		players = new Player [TRACKS.length];
	}
	public static final boolean loadPlayer (int i) {
		if (i < 0) {
			return false;
		}
		try {
			// Each call builds a new player from the resource stream; a failure leaves the slot
			// null and returns false.
			InputStream is = Class.forName("a").getResourceAsStream(TRACKS[i]);
			players[i] = Manager.createPlayer(is, MIMETYPES[i]);
			players[i].realize();
		} catch (Exception ex) {
			players[i] = null;
		}
		return players[i] != null;
	}
	private static final void releasePlayer (int i) {
		if (currentPlayer == i) {
			stopPlayer ();
		}
		if (players[i] == null) {
			return;
		}
		players[i] = null;
	}
	private static final boolean startPlayer (int i) {
		// Crear de nuevo el reproductor antes de iniciarlo
		if (!loadPlayer (i)) {
			return false;
		}
		try {
			players[i].prefetch();
			// A loop count of -1 repeats without end; otherwise the track plays once.
			players[i].setLoopCount (loops[i] ? -1 : 1);
			players[i].start();
		} catch (Exception ex) {
			return false;
		}
		return true;
	}
	private static final void stopCurrentPlayer () {
		try {
			// The player is stopped, deallocated, closed and dropped. Any failure is swallowed,
			// and the slot may then stay set.
			players[currentPlayer].stop();
			players[currentPlayer].deallocate();
			players[currentPlayer].close();
			players[currentPlayer] = null;
		} catch (Exception ex) {}
	}       
	private static final void initAudio () {
		loops = new boolean [TRACKS.length];
		loopDurations = new boolean [TRACKS.length];
		playerStates = new byte [TRACKS.length];
		audioSupported = true;
		currentPlayer = -1;
		createPlayers();
	}
	/**
	 * Counts down the duration of a non-looping track in milliseconds and stops it when the time
	 * runs out.
	 */
	private static final void updatePlayerTimer () {
		if (!audioSupported || currentPlayer < 0) return;
		if (loops[currentPlayer]) return; // Los bucles infinitos no necesitan un temporizador
		if (playerStates[currentPlayer] == 1) {
			remainingTime -= System.currentTimeMillis() - lastAudioTick;
			if (remainingTime <= 0) {
				stopPlayer ();
			} else {
				lastAudioTick = System.currentTimeMillis();
			}
		}
	}
	private static final void releaseAudio () {
		for (int i = 0; i < TRACKS.length; i++)
			releasePlayer (i);
		players = null;
		playerStates = null;
		loops = null;
		loopDurations = null;
	}
	public static final void playTrack (int i) {
		if (!audioSupported || i < 0) return; // No hay soporte de audio, forzar el silencio
		if (currentPlayer == i) return; // Ya se reproduce esta pista
		if (currentPlayer != -1) {
			// Ya se reproduce una pista                               
			if (!loopDurations[i]) return; // Esta pista no puede interrumpir a la actual
			stopPlayer ();
		}
		// Iniciar
		if (!startPlayer (i)) return;
		currentPlayer = i;
		playerStates[i] = 1; // Reproduciendo
		remainingTime = MUSIC_DURATIONS[i];
		lastAudioTick = System.currentTimeMillis();
	}   
	public static final void stopPlayer () {
		if (currentPlayer < 0) return;
		// Detener y deseleccionar
		stopCurrentPlayer ();
		// Eliminar la pista de reproducción
		playerStates[currentPlayer] = 0;
		currentPlayer = -1;
		remainingTime = -1;
		lastAudioTick = 0;
	}
	// </editor-fold>   

	// <editor-fold defaultstate=collapsed desc="Funciones de administración de RecordStores">
	private static final void openSaveStore () {
		// Datos por defecto: un solo byte
		levelData = new byte [1];
		levelData[0] = -1;            
		try {
			recordStore = RecordStore.openRecordStore ("Scalextric", true);                    
			if (recordStore.getNumRecords() == 0) {
				// Escribir el registro inicial
				recordStore.addRecord (levelData, 0, levelData.length);
			} else {
				// Recuperar datos guardados
				loadSaveData ();
			}
		} catch (Exception ex) {
			// With a null store, later reads and writes fail inside their try blocks.
			recordStore = null; // Inhabilitar la recuperación
		}
	}
	private static void closeSaveStore () {
		try {
			// Almacenar info de niveles
			writeSaveData ();
			recordStore.closeRecordStore();
		} catch (Exception ex) {}
		levelData = null;
	}
	public static final void loadSaveData () {
		try {
			levelData = recordStore.getRecord (1);
		} catch (Exception ex) {
		}
	}
	
	public static final boolean writeSaveData () {
		try {                    
			recordStore.setRecord (1, levelData, 0, levelData.length);
		} catch (Exception ex) {
			return false;
		}
		return true;
	}  
	/**
	 * Returns the number of bytes read, or 0 on any failure.
	 */
	public static int readRecord (int index, byte[] buffer) {
		int read = 0;
		try {
			int recordLen = recordStore.getRecordSize (index);
			if (buffer == null)
				buffer = new byte [recordLen];
			read = recordStore.getRecord (index, buffer, 0);
		} catch (Exception ex) {}
		return read;
	}   
	// </editor-fold>
	
}
