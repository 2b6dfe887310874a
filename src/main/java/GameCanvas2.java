/*
 * Full-screen canvas that runs the game loop, draws into an off-screen buffer, persists player
 * state and routes keys to the active screen. A thread from startThread requests a repaint about
 * every frameDelay milliseconds. Each paint first shows three intro logos in turn, then updates
 * and lazily creates the screen picked by currentScreen, and copies the buffer to the display
 * through a rotatable Sprite. Player state in the arrays and fields is mirrored into five record
 * stores, which are loaded or initialised during construction and rewritten by the save methods.
 * destroy stops the loop and frees stores, images and screens.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import com.dyna.AgentInfo;
import com.dyna.KeyMapper;
import com.dyna.RmsStore;
import com.dyna.media.ImageBox;
import com.dyna.media.ResourceLoader;

public final class GameCanvas2 extends Canvas implements Runnable
{
	Midlet midlet;
	public byte frameRate = 10;
	/**
	 * Derived from frameRate, which is initialised on the line above: 1000 / 10 = 100 ms per
	 * frame. Changing frameRate later does not update this value.
	 */
	private int frameDelay = 1000 / frameRate;
	int screenWidth = 220;
	int screenHeight = 176;
	int fontHeight;
	/**
	 * Clip size of the real display, captured on the first paint and reused for every full-screen
	 * clear.
	 */
	int clipWidth;
	int clipHeight;
	Image offscreen = null;
	Graphics bufferGraphics = null;
	/**
	 * Wraps the off-screen image so it can be drawn rotated onto the display; toggleOrientation
	 * switches its transform.
	 */
	Sprite bufferSprite = null;
	Thread gameThread = null;
	boolean running;
	String version = "CJ7";
	/**
	 * Derived from frameRate: 10 / 2 = 5, so tickGc collects garbage on every sixth paint.
	 */
	int gcInterval = frameRate / 2;
	int gcCounter = 0;
	/**
	 * The intro counter runs from 10 down to -1, so each logo stays on screen for 11 paints.
	 */
	int introFrames = 10;
	int introCounter = introFrames;
	ImageBox introLogo0;
	ImageBox introLogo1;
	ImageBox introLogo2;
	int introStage = 0;
	/**
	 * 16777215 is 0xFFFFFF, white; the buffer is filled with it every frame.
	 */
	int bgColor = 16777215;
	boolean firstPaint = true;
	ResourceLoader resourceLoader = new ResourceLoader();
	protected String serverUrl = "http://203.0.113.24/game/";
	String serverVersion = "1";
	int score = 0;
	int bonus = 0;
	int cellWidth = 60;
	int cellHeight = 60;
	int selectedItem = -1;
	int volumeLevel = 5;
	PetScreen petScreen;
	boolean visible;
	MenuScreen menuScreen;
	/**
	 * Selects the screen: 0 is the menu, 1 the pet screen and 2 the play screen. Other values show
	 * nothing and drop keys.
	 */
	int currentScreen;
	GameCanvas playScreen;
	int cash;
	AgentInfo userAgent;
	public boolean spriteVisible;
	int[] itemCounts;
	int[] foundItems;
	int[] combinedItems;
	int[] gameStages;
	int[] moodLevels;
	String[] itemNames;
	int[] itemIds;
	int[] itemEffects;
	RmsStore mainStore;
	RmsStore gameStageStore;
	RmsStore foundItemStore;
	RmsStore combinedItemStore;
	RmsStore itemCountStore;
	/**
	 * When true, the buffer is drawn rotated by 270 degrees and cleared as a square; it starts out
	 * true.
	 */
	boolean turned;

	public GameCanvas2(Midlet midlet)
	{
		this.visible = true;
		this.currentScreen = 0;
		this.cash = 200;
		this.userAgent = new AgentInfo("/ua");
		this.spriteVisible = true;
		// 13 counts, one per entry of itemNames.
		this.itemCounts = (new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
		this.foundItems = (new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
		this.combinedItems = (new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
		this.gameStages = new int[] { 0, 0, 0, 0 };
		this.moodLevels = new int[] { 100, 100, 100 };
		this.itemNames = (new String[] { "Sandwich", "Apple", "Bread",
				"Cookie", "Fried rice", "Noodles", "Balloon", "Puzzle",
				"Drawing set", "Bubbles", "Bath liquid", "Shower gel", "Soap" });
		this.itemIds = (new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 });
		// 39 values, which is three for each of the 13 item names.
		this.itemEffects = (new int[] { 0, 20, -5, 0, 10, -5, 0, 15, -5, 0, 25,
				-10, 0, 30, -10, 0, 35, -10, 10, -5, -5, 40, -10, -10, 60, -10,
				-10, 20, -5, -5, 0, -15, 40, 0, -10, 20, 0, -5, 10 });
		// The main store keeps five string records: 1 is volume, 2 to 4 are the three mood levels
		// and 5 is cash. The other stores are sized to the lengths of their arrays.
		this.mainStore = new RmsStore(this.version, 5);
		this.gameStageStore = new RmsStore("CJ7L", this.gameStages.length);
		this.foundItemStore = new RmsStore("CJ7OI", this.foundItems.length);
		this.combinedItemStore = new RmsStore("CJ7NI", this.combinedItems.length);
		this.itemCountStore = new RmsStore("CJSL", this.itemCounts.length);
		this.turned = true;
		this.midlet = midlet;
		setFullScreenMode(true);
		// initBuffer must run after the stores exist, because it decides whether to load the state
		// or write the initial state.
		initBuffer();
	}

	private void initBuffer()
	{
		// The image is screenWidth square (220 by 220), so both the upright 220-by-176 view and
		// the turned view fit without reallocating.
		this.offscreen = Image.createImage(this.screenWidth, this.screenWidth);
		this.bufferGraphics = this.offscreen.getGraphics();
		this.bufferSprite = new Sprite(this.offscreen);
		this.bufferSprite.setTransform(Sprite.TRANS_ROT270);
		this.bufferSprite.setPosition(0, 0);
		this.fontHeight = this.bufferGraphics.getFont().getHeight();
		// A default font taller than 20 pixels is swapped for the small system font, and
		// fontHeight is measured again afterwards.
		if (this.fontHeight > 20)
		{
			this.bufferGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		}

		this.fontHeight = this.bufferGraphics.getFont().getHeight();
		this.introLogo0 = new ImageBox(this.bufferGraphics, "/l0.png");
		this.introLogo0.setScreenSize(this.screenWidth, this.screenHeight);
		this.introLogo1 = new ImageBox(this.bufferGraphics, "/l1.png");
		this.introLogo1.setScreenSize(this.screenWidth, this.screenHeight);
		this.introLogo2 = new ImageBox(this.bufferGraphics, "/l2.png");
		this.introLogo2.setScreenSize(this.screenWidth, this.screenHeight);

		System.out.println("rms:" + this.mainStore.getRecordCount());

		// Any count other than five, such as an empty store on first launch, rewrites every store
		// from the defaults above; otherwise the saved values replace the defaults.
		if (this.mainStore.getRecordCount() != 5)
		{
			saveState();
		} else
		{
			loadState();
		}

		resetIntro();
	}

	/**
	 * Writes all state; the record numbers here must match those read in loadState and written in
	 * saveCategory.
	 */
	private void saveState()
	{
		String volumeLevelStr = String.valueOf(this.volumeLevel);
		this.mainStore.setRecord(volumeLevelStr, 1);
		String str = String.valueOf(this.moodLevels[0]);
		this.mainStore.setRecord(str, 2);
		str = String.valueOf(this.moodLevels[1]);
		this.mainStore.setRecord(str, 3);
		str = String.valueOf(this.moodLevels[2]);
		this.mainStore.setRecord(str, 4);
		str = String.valueOf(this.cash);
		this.mainStore.setRecord(str, 5);
		this.gameStageStore.saveAll(this.gameStages);
		this.foundItemStore.saveAll(this.foundItems);
		this.combinedItemStore.saveAll(this.combinedItems);
		this.itemCountStore.saveAll(this.itemCounts);
	}

	/**
	 * index picks the array: 0 is stages, 1 found, 2 combined and 3 counts. The second argument is
	 * used as the slot, and that slot's current array value is written to the same slot of its
	 * store. Other indexes do nothing.
	 */
	public final void setStateValue(int index, int value)
	{
		switch (index)
		{
		case 0:
			this.gameStageStore.saveValue(value, this.gameStages[value]);
			return;
		case 1:
			this.foundItemStore.saveValue(value, this.foundItems[value]);
			return;
		case 2:
			this.combinedItemStore.saveValue(value, this.combinedItems[value]);
			return;
		case 3:
			this.itemCountStore.saveValue(value, this.itemCounts[value]);
			return;
		default:
			return;
		}
	}

	/**
	 * Indexes 0 to 3 rewrite a whole array store, 4 writes the three mood records, 5 cash and 6
	 * volume; any other value is ignored.
	 */
	public final void saveCategory(int index)
	{
		String str;
		switch (index)
		{
		case 0:
			this.gameStageStore.saveAll(this.gameStages);
			return;
		case 1:
			this.foundItemStore.saveAll(this.foundItems);
			return;
		case 2:
			this.combinedItemStore.saveAll(this.combinedItems);
			return;
		case 3:
			this.itemCountStore.saveAll(this.itemCounts);
			return;
		case 4:
			str = String.valueOf(this.moodLevels[0]);
			this.mainStore.setRecord(str, 2);
			str = String.valueOf(this.moodLevels[1]);
			this.mainStore.setRecord(str, 3);
			str = String.valueOf(this.moodLevels[2]);
			this.mainStore.setRecord(str, 4);
			return;
		case 5:
			str = String.valueOf(this.cash);
			this.mainStore.setRecord(str, 5);
			return;
		case 6:
			str = String.valueOf(this.volumeLevel);
			this.mainStore.setRecord(str, 1);
			return;
		}
	}

	/**
	 * Only the main store is flushed; the four array stores are not touched here.
	 */
	public final void flushStore()
	{
		this.mainStore.flush();
	}

	private void loadState()
	{
		// Only volume is clamped, to the range 0 to 5; moods and cash are taken as stored. A
		// non-numeric record makes parseInt throw NumberFormatException, which escapes the
		// constructor.
		this.volumeLevel = Integer.parseInt(this.mainStore.getRecord(1));
		this.volumeLevel = Math.max(0, Math.min(5, this.volumeLevel));
		this.moodLevels[0] = Integer.parseInt(this.mainStore.getRecord(2));
		this.moodLevels[1] = Integer.parseInt(this.mainStore.getRecord(3));
		this.moodLevels[2] = Integer.parseInt(this.mainStore.getRecord(4));
		this.cash = Integer.parseInt(this.mainStore.getRecord(5));
		// loadAll replaces the arrays, so their lengths come from the stores rather than from the
		// defaults.
		this.gameStages = this.gameStageStore.loadAll();
		this.foundItems = this.foundItemStore.loadAll();
		this.combinedItems = this.combinedItemStore.loadAll();
		this.itemCounts = this.itemCountStore.loadAll();
	}

	/**
	 * Adds each delta and clamps the result to 0 to 100; for example, 95 + 10 becomes 100 and 3 -
	 * 5 becomes 0. It then persists all three moods through saveCategory(4).
	 */
	public final void adjustStats(int str, int dex, int intel)
	{
		this.moodLevels[0] += str;
		if (this.moodLevels[0] > 100)
		{
			this.moodLevels[0] = 100;
		}
		if (this.moodLevels[0] < 0)
		{
			this.moodLevels[0] = 0;
		}
		this.moodLevels[1] += dex;
		if (this.moodLevels[1] > 100)
		{
			this.moodLevels[1] = 100;
		}
		if (this.moodLevels[1] < 0)
		{
			this.moodLevels[1] = 0;
		}
		this.moodLevels[2] += intel;
		if (this.moodLevels[2] > 100)
		{
			this.moodLevels[2] = 100;
		}
		if (this.moodLevels[2] < 0)
		{
			this.moodLevels[2] = 0;
		}
		saveCategory(4);
	}

	private void resetIntro()
	{
		this.running = true;
		this.gcCounter = 0;
	}

	public final void run()
	{
		long lastFrameTime = 0L;
		System.gc();

		while (this.running)
		{
			// repaint only queues a paint, so the elapsed time is small. The sleep fills the rest
			// of the 100 ms frame and is never negative.
			lastFrameTime = System.currentTimeMillis();
			repaint();
			try
			{
				long frameDuration = System.currentTimeMillis()
						- lastFrameTime;
				Thread.sleep(Math.max(0L, this.frameDelay
						- frameDuration));
			} catch (Exception e)
			{
				// An interrupt or any other exception ends the loop for good; startThread must be
				// called again to resume.
				break;
			}
		}
	}

	protected final void paint(Graphics g)
	{
		// Captures the display clip once and fills it with the background colour.
		if (this.firstPaint)
		{
			g.setColor(this.bgColor);
			this.clipWidth = g.getClipWidth();
			this.clipHeight = g.getClipHeight();
			g.fillRect(0, 0, this.clipWidth, this.clipHeight);
			this.firstPaint = false;
		}
		// Each frame clears the display and then the buffer. The buffer clear covers a square when
		// turned and the upright size otherwise, one pixel larger in each direction.
		g.setColor(16777215);
		g.fillRect(0, 0, this.clipWidth, this.clipHeight);
		this.bufferGraphics.setColor(this.bgColor);

		if (this.turned)
		{
			this.bufferGraphics.setClip(0, 0, this.screenWidth + 1,
					this.screenWidth + 1);
			this.bufferGraphics.fillRect(0, 0, this.screenWidth + 1,
					this.screenWidth + 1);
		} else
		{
			this.bufferGraphics.setClip(0, 0, this.screenWidth + 1,
					this.screenHeight + 1);
			this.bufferGraphics.fillRect(0, 0, this.screenWidth + 1,
					this.screenHeight + 1);
		}

		// While the counter is non-negative, the logo for introStage is drawn and the counter
		// counts down. At -1 the stage advances and the counter resets to 10. After the third logo
		// the images are released and the counter stays at -1, so later paints go to updateScreen.
		if (this.introCounter >= 0)
		{
			this.introCounter--;
			switch (this.introStage)
			{
			case 0:
				this.introLogo0.draw();
				break;
			case 1:
				this.introLogo1.draw();
				break;
			case 2:
				this.introLogo2.draw();
				break;
			}
			if (this.introCounter == -1)
			{
				this.introStage++;
				if (this.introStage == 3)
				{
					this.introLogo0.release();
					this.introLogo0 = null;
					this.introLogo1.release();
					this.introLogo1 = null;
					this.introLogo2.release();
					this.introLogo2 = null;
				} else
				{
					this.introCounter = this.introFrames;
				}
			}
		} else
		{
			updateScreen();
		}

		// The buffer reaches the display only through bufferSprite; when spriteVisible is false, a
		// white clipHeight square is painted instead.
		if (this.spriteVisible)
		{
			this.bufferSprite.paint(g);
		} else
		{
			g.setColor(16777215);
			g.setClip(0, 0, this.clipHeight, this.clipHeight);
			g.fillRect(0, 0, this.clipHeight, this.clipHeight);
		}
		tickGc();
	}

	/**
	 * Skipped while hidden. The current screen is updated first and created afterwards if missing,
	 * so a newly selected screen is built on one frame and first updated on the next.
	 */
	private void updateScreen()
	{
		if (this.visible)
		{
			switch (this.currentScreen)
			{
			case 0:
				if (this.menuScreen != null)
				{
					this.menuScreen.update();
				}
				break;
			case 1:
				if (this.petScreen != null)
				{
					this.petScreen.update();
				}
				break;
			case 2:
				if (this.playScreen != null)
				{
					this.playScreen.update();
				}
				break;
			}
			createScreen();
		}
	}

	private void createScreen()
	{
		switch (this.currentScreen)
		{
		case 0:
			if (this.menuScreen == null)
			{
				this.menuScreen = new MenuScreen(this.bufferGraphics, this,
						this.screenWidth, this.screenHeight);
			}
			break;
		case 1:
			if (this.petScreen == null)
			{
				this.petScreen = new PetScreen(this.bufferGraphics, this);
			}
			break;
		case 2:
			if (this.playScreen == null)
			{
				this.playScreen = new GameCanvas(this.bufferGraphics, this);
			}
			break;
		}
	}

	/**
	 * Clears the buffer to white, then switches the sprite between a 270-degree rotation and no
	 * transform. The buffer clear in paint also follows turned.
	 */
	public final void toggleOrientation()
	{
		this.turned = !this.turned;
		this.bufferGraphics.setColor(16777215);
		this.bufferGraphics.setClip(0, 0, this.clipHeight, this.clipHeight);
		this.bufferGraphics.fillRect(0, 0, this.clipHeight, this.clipHeight);
		if (this.turned)
		{
			this.bufferSprite.setTransform(Sprite.TRANS_ROT270);
			this.bufferSprite.setPosition(0, 0);
		} else
		{
			this.bufferSprite.setTransform(Sprite.TRANS_NONE);
			this.bufferSprite.setRefPixelPosition(0, 0);
		}
	}

	/**
	 * Translates the raw code with getGameAction and KeyMapper, then forwards it to the current
	 * screen only; if that screen has not been created yet, the key is dropped.
	 */
	protected final void keyPressed(int keyCode)
	{
		int action = getGameAction(keyCode);
		int mappedKey = KeyMapper.mapPressed(keyCode, action);
		switch (this.currentScreen)
		{
		case 0:
			if (this.menuScreen != null)
			{
				this.menuScreen.keyPressed(mappedKey);
				return;
			}
			break;
		case 1:
			if (this.petScreen != null)
			{
				this.petScreen.keyPressed(mappedKey);
				return;
			}
			break;
		case 2:
			if (this.playScreen != null)
			{
				this.playScreen.keyPressed(mappedKey);
				return;
			}
			break;
		}
	}

	/**
	 * Release events use the same mapping and routing as presses.
	 */
	protected final void keyReleased(int keyCode)
	{
		int action = getGameAction(keyCode);
		int unmappedKey = KeyMapper.mapPressed(keyCode, action);
		switch (this.currentScreen)
		{
		case 0:
			if (this.menuScreen != null)
			{
				this.menuScreen.keyReleased(unmappedKey);
				return;
			}
			break;
		case 1:
			if (this.petScreen != null)
			{
				this.petScreen.keyReleased(unmappedKey);
				return;
			}
			break;
		case 2:
			if (this.playScreen != null)
			{
				this.playScreen.keyReleased(unmappedKey);
				return;
			}
			break;
		}
	}

	public final void startThread()
	{
		// running is set before the thread starts so that the loop in run is entered.
		this.running = true;
		this.gameThread = new Thread(this);
		this.gameThread.start();
	}

	private void stopThread()
	{
		// Clearing running lets run exit after its current sleep; the thread is neither joined nor
		// interrupted.
		this.running = false;
		this.gameThread = null;
	}

	public final void destroy()
	{
		// Stops the loop first, then closes every store and releases resources, nulling each one
		// so a repeated call skips it.
		stopThread();
		if (this.mainStore != null)
		{
			this.mainStore.close();
			this.mainStore = null;
		}
		if (this.gameStageStore != null)
		{
			this.gameStageStore.close();
			this.gameStageStore = null;
		}
		if (this.foundItemStore != null)
		{
			this.foundItemStore.close();
			this.foundItemStore = null;
		}
		if (this.combinedItemStore != null)
		{
			this.combinedItemStore.close();
			this.combinedItemStore = null;
		}
		if (this.itemCountStore != null)
		{
			this.itemCountStore.close();
			this.itemCountStore = null;
		}
		if (this.resourceLoader != null)
		{
			this.resourceLoader.release();
			this.resourceLoader = null;
		}
		if (this.introLogo0 != null)
		{
			this.introLogo0.release();
			this.introLogo0 = null;
		}
		if (this.introLogo1 != null)
		{
			this.introLogo1.release();
			this.introLogo1 = null;
		}
		if (this.introLogo2 != null)
		{
			this.introLogo2.release();
			this.introLogo2 = null;
		}
		if (this.menuScreen != null)
		{
			// The menu screen only has its network clients reset, while the pet and play screens
			// are released.
			this.menuScreen.resetNetwork();
		}
		if (this.petScreen != null)
		{
			this.petScreen.release();
		}
		if (this.playScreen != null)
		{
			this.playScreen.release();
		}
		this.offscreen = null;
		this.bufferGraphics = null;
		System.gc();
	}

	/**
	 * Counts paints. Once the count passes gcInterval (5), it resets, runs System.gc and sets the
	 * device backlight to level 100 through the Nokia DeviceControl API.
	 */
	private void tickGc()
	{
		this.gcCounter += 1;
		if (this.gcCounter > this.gcInterval)
		{
			this.gcCounter = 0;
			System.gc();
			DeviceControl.setLights(0, 100);
		}
	}

	/**
	 * Hiding stops screen updates by clearing visible and pauses the play screen if one exists.
	 */
	protected final void hideNotify()
	{
		this.visible = false;
		if (this.playScreen != null)
		{
			this.playScreen.pause();
		}
	}

	/**
	 * Only sets visible again, so paint resumes calling updateScreen.
	 */
	protected final void showNotify()
	{
		this.visible = true;
	}
}
