/*
 * Runs several mini-games as frame-driven state machines that share one set of layers, sprites and
 * per-stage tables. The owner picks a game with setMode, calls update and paint once per frame,
 * and forwards keys through keyPressed. update dispatches on mode, and each handler steps subState
 * through setup, play, result and exit, while handleKey advances the subStates that wait for
 * input. Modes 2 and 3 hand play to a sub-screen object and only watch its state; modes 0 and 1
 * run their rules here. Pausing swaps mode to 9000, later restores it and pushes the countdown
 * deadline back by the pause length.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

import com.dyna.media.ImageBox;
import com.dyna.media.ImageLoader;
import com.dyna.media.MovingImage;
import com.dyna.ui.SpriteView;
import com.dyna.ui.StatusBar;

/**
 * Driven entirely from outside: setMode chooses a game, update and paint run each frame,
 * keyPressed and keyReleased feed input, and release drops every resource and sets the tables and
 * graphics to null.
 */
public final class GameStage {

	// tilt sensor readings, updated by the owner of this stage
	int tiltX = 0;
	int tiltY = 0;
	Graphics graphics;
	/**
	 * Result code for the mode 1 game, read in subState 900: 1 when enough items passed, 2 after
	 * touching a type 1 item, 3 after crush, 4 when the deadline passed.
	 */
	private byte pendingResult = 0;
	/**
	 * Index into every per-stage table below; each game raises it by one after a win, so it has to
	 * stay below the tables' 40 entries.
	 */
	int stage = 0;
	/**
	 * Main screen layer; every state that rebuilds it releases the old one first, and it alone
	 * receives keyReleased.
	 */
	StatusBar uiLayer;
	/**
	 * Second layer, painted after the play layers; its first image is hidden whenever a timed
	 * phase ends.
	 */
	StatusBar overlayLayer;
	/**
	 * Sprite painted last, over everything; its image, size and position are reset by each mode.
	 */
	SpriteView motionSprite;
	/**
	 * Selector read by update and handleKey: 0 to 3 are the games, 100 the control menu, 9000 the
	 * pause menu, and -1 (set by resetMode) makes update do nothing.
	 */
	int mode = -1;
	/**
	 * Step within the current mode; values with no case in a handler's switch do nothing there,
	 * which is how several states wait for handleKey to move them on.
	 */
	int subState = -1;
	/**
	 * Mode last given to setMode; kept while mode is 100 or 9000 so the control menu can return to
	 * it and the pause menu can pick its orientation and sub-screen calls.
	 */
	int lastMode = -1;
	/**
	 * Landscape size; sub-screens and rotated layers receive these two swapped.
	 */
	int screenWidth;
	int screenHeight;
	/**
	 * When false, paint draws nothing and the window game's drop logic is frozen.
	 */
	boolean running = true;
	/**
	 * Set by resetMode when a game has exited, cleared again by setMode.
	 */
	public boolean ended = false;
	/**
	 * Play object for modes 2 and 3, built by createSubScreen and released on result, skip or
	 * release().
	 */
	StageView subScreen = null;
	/**
	 * Frame countdown reused by many subStates; in the garden's play state it instead holds the
	 * last key sent from tilt, and in the school's play state it is the wait before key 16 can be
	 * sent again.
	 */
	int timer = 0;
	/**
	 * True means keys drive play; false means the tilt readings do. Set in the control menu, where
	 * entry 0 makes it false.
	 */
	boolean easyMode = true;
	/**
	 * Set when a sub-screen game is built, ends, or is skipped during play; nothing in this class
	 * clears it.
	 */
	public boolean finished = false;
	/**
	 * Handed only to ShootStage when it is built.
	 */
	int volume = 50;
	/**
	 * True from pauseGame until the pause menu's last step; it blocks auto-pause, tilt input and
	 * key forwarding.
	 */
	boolean pauseActive = false;
	/**
	 * Built in pause subState 0 and released in subState 3.
	 */
	StatusBar pauseMenu = null;
	/**
	 * Restored when the pause menu closes, so play resumes exactly where it stopped.
	 */
	int savedMode = 0;
	int savedSubState = 0;
	/**
	 * Entry 0 resumes and entry 1 skips; reset to 0 each time the menu opens.
	 */
	int pauseSelection = 0;
	/**
	 * Time the pause began; on resume it is overwritten with the pause length in milliseconds.
	 */
	long startTime = 0L;

	/**
	 * Window game puzzles indexed by row and column; cells 0 to 8 fill the top row and cells 9 to
	 * 23 the 5 by 3 bottom grid. Loaded in subState 0 and dropped as soon as update runs another
	 * mode.
	 */
	int[][][] patternTable = null;
	/**
	 * Per puzzle, element 0 is the top-row column that shows the player's pick and element 1 is
	 * the cell that counts as right.
	 */
	int[][][] answerTable = null;
	/**
	 * Window game time allowed in milliseconds, one entry per stage.
	 */
	int[] timeLimits = { 65000, 65000, 60000, 60000, 60000, 60000, 60000,
			60000, 60000, 60000, 60000, 60000, 55000, 55000, 55000, 55000,
			55000, 55000, 55000, 55000, 55000, 55000, 50000, 50000, 50000,
			50000, 50000, 50000, 50000, 45000, 40000, 35000, 35000, 35000,
			35000, 35000, 35000, 35000, 35000, 35000 };
	/**
	 * The row is fixed by stage; the column is rerolled after every round.
	 */
	int patternRow = 0;
	int patternCol = 0;
	/**
	 * Random step used in subState 9 to move to the next column.
	 */
	int nextCol = 0;
	/**
	 * Rounds played in this run; the game ends after the eighth.
	 */
	int stepCount = 0;
	/**
	 * Cell picked by a key below 10 in subState 4, drawn in subState 5 and scored in subState 7.
	 */
	int targetCell = -1;

	/**
	 * Falls from 20 to 0 once dropCounter has run out; each multiple of 5 selects board frame
	 * dropHeight / 5, and input that lifts it past 19 resets the whole drop.
	 */
	int dropHeight = -1;
	/**
	 * Frames before each drop starts, per stage.
	 */
	int[] dropDelays = { 30, 30, 30, 30, 30, 20, 20, 20, 20, 20, 20, 20, 20,
			20, 20, 20, 20, 20, 20, 20, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10,
			10, 10, 10, 10, 10, 10, 10, 10, 10, 10 };
	/**
	 * Decremented each frame while running; the drop only moves once it is negative.
	 */
	int dropCounter = 0;
	/**
	 * Right answers in the window game; -1 marks a timeout for the verdict states.
	 */
	int hitCount = 0;
	/**
	 * Right answers needed to pass, per stage.
	 */
	int[] hitGoals = { 6, 6, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7,
			7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8 };
	/**
	 * Upper drop board, frame chosen by dropHeight / 5.
	 */
	ImageBox boardA;
	/**
	 * Drop board over the bottom grid, used only while hasRow is true.
	 */
	ImageBox boardB;
	/**
	 * True when the current puzzle's bottom grid has any nonzero cell, so boardB and bottomTiles
	 * are in play.
	 */
	boolean hasRow = false;
	/**
	 * Gates painting of bottomTiles.
	 */
	boolean showBottom = false;
	/**
	 * Frame 0 after a right answer, frame 1 after a wrong one.
	 */
	ImageBox resultBoard;
	TiledLayer topTiles;
	TiledLayer bottomTiles;

	/**
	 * Marks a timed phase; only then do key 17 and autoPause open the pause menu.
	 */
	boolean hasTimer = false;
	/**
	 * Set by choosing pause entry 1; the restored mode's handler sees it on its next update and
	 * jumps to its exit state.
	 */
	boolean skipRequested = false;

	/**
	 * Window game indicator whose frame follows the drop through the three helpers below.
	 */
	SpriteView cursorBox;
	/**
	 * Two copies of one background for mode 1 that paint keeps end to end.
	 */
	MovingImage scrollA;
	MovingImage scrollB;
	/**
	 * Mode 1 player, 62 by 59, starting at (32, 108).
	 */
	SpriteView playerSprite;
	/**
	 * Mode 1 player state: 0 set by startRun and startDash, 1 by stopScroll, 2 by startJump, 3 by
	 * startBlow, 4 by stumble, 5 by crush; the collision rules switch on it.
	 */
	int playerState = 0;
	/**
	 * True while startDash's double speed is in use, so newly spawned items move at the same
	 * speed.
	 */
	boolean dashing = false;
	/**
	 * True while an item is in play; a new item spawns only when it is false.
	 */
	boolean itemActive = false;
	/**
	 * Frames left before the next item spawns.
	 */
	int itemCooldown = -1;
	/**
	 * Replaced by a generator seeded from itself at each mode 1 setup; every nextInt() result is
	 * folded to non-negative before use.
	 */
	Random random = new Random();

	/**
	 * The single mode 1 item, released and rebuilt at each spawn.
	 */
	MovingImage itemSprite = null;
	/**
	 * 0 none; 1 and 2 slide in from the right at fixed heights; 3 and 4 fall from above the
	 * screen. Collision and blocking rules depend on it.
	 */
	int itemType = 0;
	/**
	 * Items that left the screen or were cleared; reaching itemQuotas[stage] wins mode 1.
	 */
	int itemPassCount = 0;

	/**
	 * Six cells: 1 and 2 show minutes, 4 and 5 seconds, while cells 0 and 3 hold the fixed tiles
	 * 11 and 12.
	 */
	TiledLayer timerTiles;
	/**
	 * While true, the handler redraws the countdown and checks the deadline every frame.
	 */
	boolean timerVisible = false;
	/**
	 * Wall-clock end of the timed phase; moved later on resume from pause.
	 */
	long deadline = 0L;

	/**
	 * Mode 1 time allowed in milliseconds, per stage.
	 */
	int[] deadlineTimes = { 40000, 40000, 40000, 40000, 40000, 40000, 40000,
			40000, 40000, 50000, 50000, 50000, 50000, 50000, 55000, 55000,
			55000, 55000, 55000, 60000, 60000, 60000, 60000, 60000, 65000,
			65000, 65000, 65000, 70000, 70000, 70000, 70000, 80000, 90000,
			100000, 110000, 120000, 130000, 140000, 140000 };
	/**
	 * Cumulative thresholds per stage for a roll of 0 to 99: below [0] gives type 1, below [1]
	 * type 2, below [2] type 3, anything else type 4.
	 */
	int[][] itemChances = { { 0, 0, 100, 100 }, { 0, 0, 100, 100 },
			{ 0, 0, 100, 100 }, { 0, 0, 100, 100 }, { 0, 20, 100, 100 },
			{ 0, 20, 100, 100 }, { 10, 40, 100, 100 }, { 10, 40, 100, 100 },
			{ 15, 45, 100, 100 }, { 15, 45, 100, 100 }, { 15, 45, 100, 100 },
			{ 20, 50, 100, 100 }, { 20, 50, 100, 100 }, { 30, 55, 100, 100 },
			{ 30, 55, 100, 100 }, { 30, 55, 100, 100 }, { 35, 55, 100, 100 },
			{ 35, 55, 100, 100 }, { 35, 55, 100, 100 }, { 35, 55, 100, 100 },
			{ 35, 55, 100, 100 }, { 35, 55, 100, 100 }, { 35, 55, 100, 100 },
			{ 35, 55, 100, 100 }, { 40, 60, 100, 100 }, { 40, 60, 100, 100 },
			{ 40, 60, 100, 100 }, { 40, 60, 100, 100 }, { 40, 60, 100, 100 },
			{ 40, 60, 100, 100 }, { 40, 60, 100, 100 }, { 40, 65, 100, 100 },
			{ 40, 65, 100, 100 }, { 40, 65, 100, 100 }, { 40, 65, 100, 100 },
			{ 40, 65, 100, 100 }, { 40, 65, 100, 100 }, { 40, 65, 100, 100 },
			{ 40, 65, 100, 100 }, { 40, 65, 100, 100 } };
	/**
	 * Frames between an item leaving and the next spawn, per stage.
	 */
	int[] itemIntervals = { 55, 55, 45, 45, 45, 55, 55, 45, 45, 45, 55, 55, 45,
			45, 45, 45, 45, 45, 45, 45, 35, 35, 35, 35, 35, 35, 35, 35, 35, 25,
			25, 25, 25, 25, 25, 25, 15, 15, 15, 15 };
	/**
	 * Items to pass to win mode 1, per stage.
	 */
	int[] itemQuotas = { 3, 3, 3, 3, 3, 3, 3, 4, 4, 4, 5, 5, 6, 6, 6, 6, 6, 7,
			7, 7, 8, 8, 9, 9, 9, 10, 10, 11, 11, 13, 14, 15, 15, 17, 19, 21,
			36, 36, 40, 43 };

	/**
	 * Key last handled in mode 1's free-play state.
	 */
	int lastKey = 0;
	/**
	 * In tilt play, whether the player may run; it lapses when scrollDelay runs out and is set
	 * false at setup.
	 */
	boolean scrollEnabled = true;
	/**
	 * Frames left before scrollEnabled lapses; each strong tilt resets it to 20.
	 */
	int scrollDelay = 0;
	/**
	 * Highlighted entry on intro screens, clamped to each mode's range.
	 */
	int selectedIndex = 0;
	/**
	 * Blocks repeated tilt input until the current sub-screen game's release rule is met.
	 */
	boolean tiltLatched = false;

	/**
	 * Stores only the drawing target and landscape size; nothing is loaded until a mode runs.
	 */
	public GameStage(Graphics graphics, int width, int height) {
		this.graphics = graphics;
		this.screenWidth = width;
		this.screenHeight = height;
	}

	public final void setRunning(boolean flag) {
		this.running = flag;
	}

	/**
	 * Every game starts at subState 0, which builds its screen; lastMode is recorded so mode can
	 * later be swapped for a menu and restored.
	 */
	public final void setMode(int mode) {
		this.subState = 0;
		this.ended = false;
		this.lastMode = mode;
		this.mode = mode;
	}

	/**
	 * Leaves update with nothing to run until setMode is called again; ended tells the owner the
	 * game is over.
	 */
	private void resetMode() { // 還原
		this.mode = -1;
		this.subState = -1;

		this.ended = true;

	}

	public final void setVolume(int volume) {
		this.volume = volume;
	}

	/**
	 * Swaps in a fresh sub-screen for the current mode; only modes 2 and 3 build one and only
	 * their handlers call this. Width and height are passed swapped, matching the rotated clip
	 * paint uses for the sub-screen.
	 */
	private void createSubScreen() {

		if (this.subScreen != null) {
			this.subScreen.release();
			this.subScreen = null;
		}

		if (this.mode == 2) {
			this.subScreen = new PuzzleStage(this.graphics, stage,
					this.screenHeight, this.screenWidth, easyMode);
		} else if (this.mode == 3) {
			this.subScreen = new ShootStage(this.graphics, stage,
					this.screenHeight, this.screenWidth, volume);
		}

		this.subScreen.easyMode = easyMode;
	}

	/**
	 * One frame of work: a game handler chosen by mode, or one of the two menus.
	 */
	public final void update() {
		switch (this.mode) {
		case 0:
			updateWindowGame();
			break;
		case 1:
			// Modes 1 to 3 drop the window game's tables every frame so they are not held after
			// leaving mode 0.
			patternTable = null;
			answerTable = null;
			updateConstructionSite();
			break;
		case 2:
			patternTable = null;
			answerTable = null;
			updateGarden();
			break;
		case 3:
			patternTable = null;
			answerTable = null;
			updateSchool();
		}
		// Checked after the switch; no game handler sets mode to 100 or 9000, so at most one
		// handler runs per frame.
		if (this.mode == 100) {
			showControlMenu();
		} else if (this.mode == 9000) {
			updatePauseMenu();
		}
	}

	/**
	 * Saves mode and subState, switches to the pause menu and records when the pause began; a
	 * sub-screen is paused too, with the extra pauseShooting call only when lastMode is 3.
	 */
	private void pauseGame() {
		this.savedMode = this.mode;
		this.savedSubState = this.subState;
		this.mode = 9000;
		this.subState = 0;
		this.pauseActive = true;
		this.startTime = System.currentTimeMillis();
		if (this.subScreen != null) {
			subScreen.pause();
			if (this.lastMode == 3) {
				this.subScreen.pauseShooting();
			}
		}
	}

	/**
	 * Four steps: 0 builds the two-entry menu, 1 waits for key 16 in handleKey, 2 applies the
	 * choice, 3 tears the menu down and restores the saved mode and subState.
	 */
	private void updatePauseMenu() { // 暫停

		switch (this.subState) {

		case 0:
			this.pauseSelection = 0;
			if (this.pauseMenu != null) {
				this.pauseMenu.release();
				this.pauseMenu = null;
			}

			// Modes 0 and 1 use landscape size; modes 2 and 3 swap width and height and place
			// rotated images elsewhere.
			if (this.lastMode < 2) {
				this.pauseMenu = new StatusBar(this.graphics, this.screenWidth,
						this.screenHeight);
				this.pauseMenu.addImage("/ga/pau01.png", 128, 32, 1, 46, 54, false);
				this.pauseMenu.addImage("/ga/pau02.png", 128, 32, 0, 46, 94, false);
			} else {
				// 垂直狀態
				this.pauseMenu = new StatusBar(this.graphics, this.screenHeight,
						this.screenWidth);

				this.pauseMenu.addImage("/ga/pau01_c.png", 32, 128, 1, 63, 44, false);
				this.pauseMenu.addImage("/ga/pau02_c.png", 32, 128, 0, 103, 44, false);
			}

			this.pauseMenu.setSelected(0);
			this.pauseMenu.setVisible(true, true);
			this.subState++;
			break;

		case 1:
			break;

		case 2:
			// Entry 1 requests a skip instead of resuming, and the deadline is left unchanged.
			if (this.pauseSelection == 1) {
				this.skipRequested = true;
			} else {
				// Pause length plus one extra second: a pause of 4000 ms moves the deadline 5000
				// ms later, so countdown time spent in the menu is given back.
				this.startTime = System.currentTimeMillis() - this.startTime;
				this.startTime += 1000L;
				this.deadline += this.startTime;
				if (subScreen != null) {

					this.subScreen.resume();
					if (lastMode == 3) {
						this.subScreen.resumeShooting();
					}
					// The same adjusted length is reported to the sub-screen.
					this.subScreen.addPausedTime(this.startTime);
				}
			}
			this.subState++;
			break;

		case 3:
			if (this.pauseMenu != null) {
				this.pauseMenu.release();
				this.pauseMenu = null;
			}
			// The saved subState resumes as it was; a pending skipRequested is handled by that
			// mode's next update.
			this.mode = this.savedMode;
			this.subState = this.savedSubState;
			this.pauseActive = false;
			break;
		}
	}

	/**
	 * Step 0 builds the two-entry menu, step 1 waits while handleKey sets easyMode from the choice
	 * on key 16, and step 2 returns to lastMode at subState 0, so that game starts again from its
	 * intro.
	 */
	private void showControlMenu() { // control mode selection menu
		switch (this.subState) {

		case 0:
			if (this.uiLayer != null) {
				this.uiLayer.release();
				this.uiLayer = null;
			}

			this.uiLayer = new StatusBar(this.graphics, this.screenWidth,
					this.screenHeight);
			this.uiLayer.setVisible(true, true);

			this.uiLayer.setBackground("/ga/control.png");
			// 選項文字
			this.uiLayer.addImage("/ga/sel.png", 158, 30, 1, 31, 55, true);
			this.uiLayer.addImage("/ga/sel2.png", 158, 30, 0, 31, 92, true);

			this.uiLayer.setSelected(0);
			this.subState++;
			break;
		case 1:
			break;
		case 2:
			if (this.uiLayer != null) {
				this.uiLayer.release();
				this.uiLayer = null;
			}
			this.mode = this.lastMode;
			this.subState = 0;
		}
	}

	/**
	 * The three helpers differ only in the frame shown, all at a 100 by 65 frame size unlike the
	 * 74 by 50 used when cursorBox is built: frame 0 when the drop reaches the bottom, 2 at each
	 * earlier step, 1 when the drop is reset.
	 */
	private void showTileZero() {
		int[] a = { 0 };
		int[] b = { 10 };
		this.cursorBox.setAnimation("/ga/wi/th.png", 100, 65, a, b);
		this.cursorBox.setVisible(true);
	}

	private void showTileOne() {
		int[] a = { 1 };
		int[] b = { 10 };
		this.cursorBox.setAnimation("/ga/wi/th.png", 100, 65, a, b);
		this.cursorBox.setVisible(true);
	}

	private void showTileTwo() {
		int[] a = { 2 };
		int[] b = { 10 };
		this.cursorBox.setAnimation("/ga/wi/th.png", 100, 65, a, b);
		this.cursorBox.setVisible(true);
	}

	/**
	 * Window game: 0 sets up, 1 holds the drop until key 16, 2 builds the play screen and starts
	 * the countdown, 3 lays out a puzzle, 4 waits for a key below 10, 5 to 8 reveal and score it,
	 * 9 picks the next puzzle, 10 shows the verdict, 16 waits, 17 shows the outcome and parks in
	 * 11 until a key leads to 12, which exits.
	 */
	private void updateWindowGame() {
		// A skip from the pause menu goes straight to the exit state and hides the timer.
		if (this.skipRequested) {
			this.skipRequested = false;
			this.timerVisible = false;
			this.subState = 12;
		}

		if (this.timerVisible) {
			// Digits come from the milliseconds left; 65000 ms shows as 1 minute 5 seconds.
			updateTimerDisplay((int) (this.deadline - System.currentTimeMillis()) / 1000);
			// Timeout overrides whatever subState was set and marks hitCount -1 for the verdict
			// states; subState 10 runs in this same frame and clears timerVisible, so this fires
			// once.
			if (System.currentTimeMillis() > this.deadline) {
				this.subState = 10;
				this.hitCount = -1;
			}
		}

		switch (this.subState) {

		case 0:
			if (this.uiLayer != null) {
				this.uiLayer.release();
				this.uiLayer = null;
			}

			this.uiLayer = new StatusBar(this.graphics, this.screenWidth,
					this.screenHeight);
			this.uiLayer.setVisible(true, true);
			this.uiLayer.setBackground("/ga/wi/bg01.png");
			this.selectedIndex = 0;
			// selectedIndex was just set to 0, so frame 0 of the intro image is shown.
			if (!easyMode) {
				this.uiLayer.addImage("/ga/wi/t1_1.png", 100, 140,
						this.selectedIndex, 11, 18, false);
			} else {
				this.uiLayer.addImage("/ga/wi/t1_2.png", 100, 140,
						this.selectedIndex, 11, 18, false);
			}

			this.boardA = new ImageBox(this.graphics, "/ga/wi/b.png", 220, 58);
			this.boardA.setPosition(0, 0);
			this.boardA.setVisible(false);
			this.boardB = new ImageBox(this.graphics, "/ga/wi/b2.png", 100, 78);
			this.boardB.setPosition(62, 73);
			this.boardB.setVisible(false);
			this.resultBoard = new ImageBox(this.graphics, "/ga/wi/result.png", 75,
					75);
			this.resultBoard.setPosition(75, 52);
			this.resultBoard.setVisible(false);

			if (this.motionSprite != null) {
				this.motionSprite.release();
				this.motionSprite = null;
			}
			this.motionSprite = new SpriteView(this.graphics, 28, 28);
			this.motionSprite.setPosition(188, 63);
			int[] anchorA = { 0, 1 };
			int[] timeA = { 10, 10 };
			if (!easyMode) {
				this.motionSprite.setAnimation("/ga/wi/motion.png", 28, 28, anchorA,
						timeA);
			} else {
				this.motionSprite.setAnimation("/ga/wi/motion2.png", 28, 28, anchorA,
						timeA);
			}
			this.motionSprite.setVisible(false);
			if (this.cursorBox != null) {
				this.cursorBox.release();
				this.cursorBox = null;
			}
			this.cursorBox = new SpriteView(this.graphics, 74, 50);
			this.cursorBox.setPosition(9, 69);
			int[] anchorD = { 1 };
			int[] timeD = { 10 };
			this.cursorBox.setAnimation("/ga/wi/th.png", 74, 50, anchorD, timeD);
			this.cursorBox.setVisible(false);
			// Stages 0 to 19 use the low table set and 20 onward the high set; the loader objects
			// are released once the arrays are taken.
			if (this.stage < 20) {
				StageDataLow lowData = new StageDataLow();
				this.patternTable = lowData.getPatterns();
				this.answerTable = lowData.getAnswers();
				lowData.release();
			} else {
				StageDataHigh highData = new StageDataHigh();
				this.patternTable = highData.getPatterns();
				this.answerTable = highData.getAnswers();
				highData.release();
			}
			// Four rows per set, five stages each: stage 13 gives 13 % 20 / 5 = 2, stage 27 gives
			// 7 / 5 = 1.
			this.patternRow = this.stage % 20 / 5;
			// nextInt() can be negative, so the remainder is folded to its absolute value, giving
			// a column from 0 to length - 1.
			this.patternCol = this.random.nextInt()
					% this.patternTable[this.patternRow].length;
			this.patternCol = this.patternCol < 0 ? -this.patternCol
					: this.patternCol;
			this.stepCount = 0;
			this.subState++;
			break;
		case 1:
			// Repeated every frame until key 16 moves on, so the drop cannot start during the
			// intro.
			this.dropCounter = this.dropDelays[this.stage];
			this.dropHeight = 20;
			break;
		case 2:
			this.motionSprite.setVisible(false);
			this.cursorBox.setVisible(true);
			if (this.uiLayer != null) {
				this.uiLayer.release();
				this.uiLayer = null;
			}
			this.uiLayer = new StatusBar(this.graphics, this.screenWidth,
					this.screenHeight);
			this.uiLayer.setVisible(true, true);
			this.uiLayer.addImage("/ga/wi/bg02.png", 220, 176, 0, 0, 0, false);
			try {
				// Both layers use the same 20 by 26 tiles: 9 across for the top row, and 5 by 3
				// for the bottom grid placed where boardB sits.
				this.topTiles = new TiledLayer(9, 1, Image.createImage("/ga/wi/num2.png"),
						20, 26);
				this.bottomTiles = new TiledLayer(5, 3,
						Image.createImage("/ga/wi/num2.png"), 20, 26);
			} catch (IOException ignored) {
			}
			this.topTiles.setPosition(20, 9);
			this.bottomTiles.setPosition(62, 73);

			if (this.overlayLayer != null) {
				this.overlayLayer.release();
				this.overlayLayer = null;
			}

			this.overlayLayer = new StatusBar(this.graphics, this.screenWidth,
					this.screenHeight);
			this.overlayLayer.setVisible(true, false);
			this.overlayLayer.addImage("/mp/09_c.png", 21, 41, 0, 0, 135, false);
			this.hasTimer = true;
			this.timerTiles = null;
			try {
				this.timerTiles = new TiledLayer(6, 1, Image.createImage("/ga/timer.png"),
						20, 30);
			} catch (IOException ignored) {
			}
			this.timerTiles.setPosition(90, 146);
			// Fixed tiles in cells 0 and 3; updateTimerDisplay fills the other four.
			this.timerTiles.setCell(0, 0, 11);
			this.timerTiles.setCell(3, 0, 12);
			// The countdown starts only here, after the intro, so time spent on the intro is not
			// charged.
			this.deadline = System.currentTimeMillis()
					+ this.timeLimits[this.stage];
			this.timerVisible = true;
			this.subState++;
			break;
		case 3:
			// Each round clears the bottom-grid flags and hides the last verdict before drawing
			// the new puzzle.
			this.hasRow = false;
			this.showBottom = false;
			this.resultBoard.setVisible(false);
			int idx;
			for (idx = 0; idx < 9; idx++) {
				this.topTiles.setCell(idx, 0,
						this.patternTable[this.patternRow][this.patternCol][idx]);
			}

			// Bottom cells are laid row by row: idx 7 goes to column 2, row 1, from puzzle cell
			// 16.
			for (idx = 0; idx < 15; idx++) {
				this.bottomTiles.setCell(idx % 5, idx / 5,
						this.patternTable[this.patternRow][this.patternCol][idx + 9]);

				if (this.patternTable[this.patternRow][this.patternCol][idx + 9] != 0) {
					this.hasRow = true;
					this.showBottom = true;
				}
			}
			// boardB is shown at once only if a drop is under way; otherwise just the bottom grid
			// is made visible.
			if (this.hasRow) {
				if (this.dropCounter < 0) {
					this.boardB.setVisible(true);
					this.boardB.setFrame(this.dropHeight / 5);
					this.motionSprite.setVisible(true);
				} else {
					this.showBottom = true;
				}
			} else {
				this.boardB.setVisible(false);
				this.motionSprite.setVisible(false);
			}
			// Moves to 4, which has no case here and waits for handleKey to store targetCell.
			this.subState++;
			break;
		case 5:// 5、result
			// The picked cell is drawn into the top-row column the answer names, as tile
			// targetCell + 1 because tile 0 of a TiledLayer is empty.
			this.topTiles.setCell(this.answerTable[this.patternRow][this.patternCol][0], 0,
					this.targetCell + 1);
			// Ten frames before the verdict appears.
			this.timer = 10;
			this.subState++;
			break;
		case 6:// 6、wait
			if (--this.timer == 0) {
				this.subState++;
			}
			break;
		case 7:// 7、show result
			// Scores only when the picked cell equals the stored answer.
			if (this.answerTable[this.patternRow][this.patternCol][1] == this.targetCell) {
				this.resultBoard.setFrame(0);
				this.hitCount++;
			} else {
				this.resultBoard.setFrame(1);
			}
			this.resultBoard.setVisible(true);
			this.timer = 10;
			this.subState++;
			break;
		case 8:// 8、wait
			if (--this.timer == 0) {
				this.subState++;
			}
			break;
		// Next column is (column + step + 5) % length: with 10 columns, column 3 and step 4 give
		// 12 % 10 = 2. After the eighth round the game ends; otherwise subState 3 lays out the new
		// puzzle.
		case 9:
			this.nextCol = this.random.nextInt()
					% this.patternTable[this.patternRow].length;
			this.nextCol = (this.nextCol < 0 ? -this.nextCol : this.nextCol);
			this.patternCol = ((this.patternCol + this.nextCol + 5) % this.patternTable[this.patternRow].length);
			this.stepCount++;
			if (this.stepCount == 8) {
				this.subState++;
			} else {
				this.subState = 3;
			}
			break;
		// Ends play: drops the timer and every puzzle layer, then shows one of four verdict
		// frames.
		case 10:
			this.hasTimer = false;
			this.overlayLayer.setImageVisible(0, false);
			this.timerVisible = false;
			if (this.motionSprite != null) {
				this.motionSprite.release();
				this.motionSprite = null;
			}
			if (this.cursorBox != null) {
				this.cursorBox.release();
				this.cursorBox = null;
			}
			if (this.boardA != null) {
				this.boardA.release();
				this.boardA = null;
			}
			if (this.boardB != null) {
				this.boardB.release();
				this.boardB = null;
			}
			this.topTiles = null;
			this.bottomTiles = null;
			if (this.resultBoard != null) {
				this.resultBoard.release();
				this.resultBoard = null;
			}
			if (this.uiLayer != null) {
				this.uiLayer.release();
				this.uiLayer = null;
			}

			this.uiLayer = new StatusBar(this.graphics, this.screenWidth,
					this.screenHeight);
			this.uiLayer.setVisible(true, true);
			this.uiLayer.setBackground("/ga/wi/rc.png");

			// Frame 2 for timeout, 0 when all 8 rounds were right, 1 when at least hitGoals[stage]
			// were, 3 otherwise.
			if (this.hitCount == -1) { // fail
				this.uiLayer.addImage("/ga/wi/g.png", 64, 32, 2, 63, 24, false);
			} else if (this.hitCount == 8) { // success

				this.uiLayer.addImage("/ga/wi/g.png", 64, 32, 0, 63, 24, false);
			} else if (this.hitCount >= this.hitGoals[this.stage]) {
				this.uiLayer.addImage("/ga/wi/g.png", 64, 32, 1, 63, 24, false);
			} else {
				this.uiLayer.addImage("/ga/wi/g.png", 64, 32, 3, 63, 24, false);
			}
			this.timer = 30;
			// Jumps to 16, which waits on the 30 set just above.
			this.subState = 16;

			break;
		case 12:
			resetMode();
			this.running = false;
			break;
		case 16:// 16、wait
			// Counts through 0 to -1, so the wait lasts 31 frames.
			if (--this.timer < 0) {
				this.subState++;
			}
			break;
		case 17:// 17、finish
			if (this.uiLayer != null) {
				this.uiLayer.release();
				this.uiLayer = null;
			}

			this.uiLayer = new StatusBar(this.graphics, this.screenWidth,
					this.screenHeight);
			this.uiLayer.setVisible(true, true);
			this.uiLayer.setBackground("/ga/wi/bg01.png");
			if (this.hitCount == -1) { // fail
				this.uiLayer.addImage("/ga/wi/t2.png", 100, 50, 2, 11, 18, false);
			} else if (this.hitCount >= this.hitGoals[this.stage]) {
				this.uiLayer.addImage("/ga/wi/t2.png", 100, 50, 0, 11, 18, false);
				this.stage++;
			} else {
				this.uiLayer.addImage("/ga/wi/t2.png", 100, 50, 1, 11, 18, false);
			}
			// Parks in 11, which has no case; any key then moves to 12 through handleKey.
			this.subState = 11;
		}

		// Drop logic runs every frame while running, whatever the subState.
		if (this.running) {
			// Once dropCounter is negative, dropHeight falls one per frame; at each multiple of 5
			// the boards take frame dropHeight / 5 (15 gives 3, 10 gives 2, 5 gives 1, 0 gives 0).
			if (--this.dropCounter < 0) {
				if (--this.dropHeight >= 0) {
					if (this.dropHeight % 5 == 0 && this.boardA != null) {
						this.motionSprite.setVisible(true);
						this.boardA.setVisible(true);
						this.boardA.setFrame(this.dropHeight / 5);
						// At the bottom the cursor and the intro image take their end frames and
						// the bottom board is hidden.
						if (this.dropHeight / 5 == 0) {
							showTileZero();
							this.uiLayer.setFrame(0, 1);
							if ((this.hasRow) && (this.boardB != null)) {
								this.boardB.setVisible(false);
							}
							this.showBottom = false;
						} else {
							showTileTwo();
							this.uiLayer.setFrame(0, 0);
							if ((this.hasRow) && (this.boardB != null)) {
								this.boardB.setVisible(true);
							}
							this.showBottom = true;
						}
						if (this.hasRow) {
							if (this.showBottom) {
								this.boardB.setVisible(true);
							}
							this.boardB.setFrame(this.dropHeight / 5);
						}
					}
				} else {
					// Pinned at 0; the next decrement gives -1 again, so the multiple-of-5 branch
					// does not repeat.
					this.dropHeight = 0;
				}
			}
			// Tilt lift: each frame beyond ±1500 adds 3 while the frame's fall takes 1, a net rise
			// of 2; passing 19 resets the drop to 20 and restarts dropCounter. handleKey does the
			// same for keys 14 and 15 in easy mode.
			if (!easyMode && !pauseActive && this.dropCounter < 0) {
				if ((this.tiltX < -1500) || (this.tiltX > 1500)) {
					this.dropHeight += 3;
				}
				if (this.dropHeight > 19) {
					this.dropCounter = this.dropDelays[this.stage];
					this.dropHeight = 20;
					if (this.boardA != null) {
						showTileOne();
						this.uiLayer.setFrame(0, 0);
						this.motionSprite.setVisible(false);
						this.boardA.setVisible(false);
						if (this.hasRow) {
							this.boardB.setVisible(false);
						}
					}
				}
			}
		}
	}

	/**
	 * One digit per cell, digit d as tile d + 1: 125 s fills cells 1, 2, 4 and 5 with tiles 1, 3,
	 * 1 and 6. The first minute digit is seconds / 600, so it counts tens of minutes.
	 */
	private void updateTimerDisplay(int seconds) {
		this.timerTiles.setCell(1, 0, seconds / 600 + 1);
		this.timerTiles.setCell(2, 0, seconds / 60 % 10 + 1);
		this.timerTiles.setCell(4, 0, seconds % 60 / 10 + 1);
		this.timerTiles.setCell(5, 0, seconds % 10 + 1);
	}

	/**
	 * The two backgrounds are always started and stopped together.
	 */
	private void enableScroll() {
		this.scrollA.setMoving(true);
		this.scrollB.setMoving(true);
	}

	private void disableScroll() {
		this.scrollA.setMoving(false);
		this.scrollB.setMoving(false);
	}

	/**
	 * Puts the player back to running, unless tilt play has scrolling off, in which case it stops
	 * instead. A type 2 item less than 55 px ahead of a stopped player keeps the player stopped.
	 */
	private void startRun() {
		if (easyMode || scrollEnabled) {
			if (this.itemSprite != null) {
				if (this.itemType == 2) {
					if ((this.playerState == 1)
							&& (this.itemSprite.getX() < (this.playerSprite
									.getX() + 55))) {
						stopScroll();
						return;
					}
				}
			}
			// Resets the height after a jump so the raised position is not kept.
			if (this.playerState == 2) {
				this.playerSprite.setPosition(32, 108);
			}
			this.playerState = 0;
			this.dashing = false;
			int[] a = { 0, 2, 3 };
			int[] b = { 3, 3, 3 };

			this.playerSprite.setAnimation("/ga/pl/p2.png", 62, 59, a,
					b);
			this.playerSprite.setVisible(true);
			// Falling items keep their vertical speed; others move only sideways.
			if (this.itemSprite != null) {
				if ((this.itemType == 3) || (this.itemType == 4)) {
					this.itemSprite.setVelocity(-10000, this.itemSprite.getVelocityY());
				} else {
					this.itemSprite.setVelocity(-10000, 0);
				}
				this.itemSprite.setMoving(true);
			}
			this.scrollA.setVelocity(-10000, 0);
			this.scrollB.setVelocity(-10000, 0);
			enableScroll();
			if (!easyMode) {
				this.motionSprite.setVisible(false);
			}
		} else {
			stopScroll();
			// When running is not allowed, only the item's sideways motion is halted; falling
			// items keep falling.
			if (this.itemType > 0) {
				this.itemSprite.setVelocity(0, this.itemSprite.getVelocityY());
			}
		}
	}

	/**
	 * Like startRun at twice the speed, except any type 2 item keeps a stopped player stopped,
	 * however far away.
	 */
	private void startDash() {
		if (easyMode || scrollEnabled) {
			if (this.itemType == 2)
				if (this.playerState == 1) {
					stopScroll();
					return;
				}
			this.playerState = 0;
			this.dashing = true;
			int[] a = { 0, 2, 3 };
			int[] b = { 2, 2, 2 };
			this.playerSprite.setAnimation("/ga/pl/p2.png", 62, 59, a,
					b);
			this.playerSprite.setVisible(true);

			if (this.itemSprite != null) {
				if ((this.itemType == 3) || (this.itemType == 4)) {
					this.itemSprite.setVelocity(-20000, this.itemSprite.getVelocityY());
				} else {
					this.itemSprite.setVelocity(-20000, 0);
				}
				this.itemSprite.setMoving(true);
			}
			this.scrollA.setVelocity(-20000, 0);
			this.scrollB.setVelocity(-20000, 0);
			enableScroll();
			if (!easyMode) {
				this.motionSprite.setVisible(false);
			}
		} else {
			stopScroll();
			if (this.itemType > 0) {
				this.itemSprite.setVelocity(0, this.itemSprite.getVelocityY());
			}
		}

	}

	/**
	 * Stops the player and backgrounds; falling items keep falling in place while other items
	 * freeze. In tilt play motionSprite is shown while stopped.
	 */
	private void stopScroll() {
		this.playerState = 1;
		this.dashing = false;
		int[] a = { 0 };
		int[] b = { 10 };
		this.playerSprite.setAnimation("/ga/pl/p2.png", 62, 59, a,
				b);
		this.playerSprite.setVisible(true);
		if (this.itemSprite != null) {
			if ((this.itemType == 3) || (this.itemType == 4)) {
				this.itemSprite.setVelocity(0, this.itemSprite.getVelocityY());
			} else {
				this.itemSprite.setMoving(false);
			}
		}
		disableScroll();
		if (!easyMode) {
			this.motionSprite.setVisible(true);
		}
	}

	/**
	 * Resets the player to (32, 108) and stops the backgrounds; items of type 3 and 4 keep moving
	 * while others stop. subState 30 restarts running after 10 frames.
	 */
	private void stumble() {
		this.playerState = 4;
		this.dashing = false;
		int[] a = { 1 };
		int[] b = { 10 };
		this.playerSprite.setAnimation("/ga/pl/p2.png", 62, 59, a,
				b);
		this.playerSprite.setVisible(true);
		this.playerSprite.setPosition(32, 108);
		if (this.itemSprite != null) {
			if ((this.itemType != 3) && (this.itemType != 4)) {
				if ((this.itemType == 3) || (this.itemType == 4)) {
					this.itemSprite.setVelocity(0, this.itemSprite.getVelocityY());
				} else {
					this.itemSprite.setMoving(false);
				}
			}
		}
		disableScroll();
		if (!easyMode) {
			this.motionSprite.setVisible(false);
		}
	}

	/**
	 * Hides the player, rests the item at y = screenHeight - 20 - its height and freezes
	 * everything; the stage then ends with result 3.
	 */
	private void crush() {
		this.playerState = 5;
		this.dashing = false;
		this.playerSprite.setVisible(false);
		this.itemSprite.setPosition(this.itemSprite.getX(), this.screenHeight - 20
				- this.itemSprite.height);
		this.itemSprite.setMoving(false);
		disableScroll();
		if (!easyMode) {
			this.motionSprite.setVisible(false);
		}
	}

	/**
	 * Sets only the animation; the height changes come from subStates 4 to 7. Backgrounds and item
	 * keep moving only when scrolling is allowed and the item is not type 2.
	 */
	private void startJump() {
		this.playerState = 2;
		this.dashing = false;
		int[] a = { 6, 7, 5, 8, 9, 5, 5 };

		int[] b = { 3, 3, 3, 3, 3, 3, 3 };
		this.playerSprite.setAnimation("/ga/pl/p2.png", 62, 59, a,
				b);
		this.playerSprite.setVisible(true);
		if (this.itemSprite != null) {
			if ((this.itemType != 2) && (this.scrollEnabled)) {
				enableScroll();
				this.itemSprite.setMoving(true);
			}
		} else if (this.scrollEnabled) {
			enableScroll();
		}
		if (!easyMode) {
			this.motionSprite.setVisible(false);
		}
	}

	/**
	 * Stops backgrounds and item while the animation plays; subState 20 checks after 20 frames
	 * whether a type 2 item was reached.
	 */
	private void startBlow() {
		this.playerState = 3;
		this.dashing = false;
		int[] a = { 4, 5 };
		int[] b = { 10, 10 };

		this.playerSprite.setAnimation("/ga/pl/p2.png", 62, 59, a,
				b);
		this.playerSprite.setVisible(true);
		if (this.itemSprite != null) {
			if ((this.itemType == 3) || (this.itemType == 4)) {
				this.itemSprite.setVelocity(0, this.itemSprite.getVelocityY());
			} else {
				this.itemSprite.setMoving(false);
			}
		}
		disableScroll();
		if (!easyMode) {
			this.motionSprite.setVisible(false);
		}
	}

	/**
	 * Mode 1: 0 intro, 1 waits for key 16 while 14 and 15 move selectedIndex, 2 builds the runner
	 * and starts the countdown, 3 free play, 4 to 7 a jump, 20 and 21 a blow, 30 a short recovery,
	 * 898 to 903 the result, 1000 exit. The spawning, collision and tilt code after the switch
	 * runs only in states 3 to 799.
	 */
	private void updateConstructionSite() {
		if (this.skipRequested) { // 是否跳過標記
			this.skipRequested = false;
			this.timerVisible = false;
			this.subState = 1000;
		}

		if (this.timerVisible) { // 顯示時間數字
			updateTimerDisplay((int) (this.deadline - System
					.currentTimeMillis()) / 1000);
			// Timeout records result 4; subState 900 runs in the same frame and clears
			// timerVisible, so this fires once.
			if (System.currentTimeMillis() > this.deadline) {
				this.pendingResult = 4;
				this.subState = 900;
			}
		}

		switch (this.subState) {

		case 0:
			// Each run starts a new generator seeded from the previous one.
			this.random = new Random(this.random.nextLong());
			if (this.uiLayer != null) {
				this.uiLayer.release();
				this.uiLayer = null;
			}
			this.uiLayer = new StatusBar(this.graphics, this.screenWidth,
					this.screenHeight);
			this.uiLayer.setVisible(true, true);
			this.uiLayer.setBackground("/ga/pl/s.png");
			if (!easyMode)
				this.uiLayer.addImage("/ga/pl/t121.png", 100, 140,
						this.selectedIndex, 14, 16, false);
			else {
				this.uiLayer.addImage("/ga/pl/t122.png", 100, 140,
						this.selectedIndex, 14, 16, false);
			}
			this.subState++;
			break;

		case 1:
			break;

		case 2:
			if (this.uiLayer != null) {
				this.uiLayer.release();
				this.uiLayer = null;
			}
			if (this.overlayLayer != null) {
				this.overlayLayer.release();
				this.overlayLayer = null;
			}

			this.overlayLayer = new StatusBar(this.graphics, this.screenWidth,
					this.screenHeight);
			this.overlayLayer.setVisible(true, true);
			this.overlayLayer.addImage("/mp/09_c.png", 21, 41, 0, 0, 135, false);
			this.hasTimer = true;

			if (this.scrollA != null) {
				this.scrollA.release();
				this.scrollA = null;
			}
			if (this.scrollB != null) {
				this.scrollB.release();
				this.scrollB = null;
			}
			if (this.motionSprite != null) {
				this.motionSprite.release();
				this.motionSprite = null;
			}
			if (!easyMode) {
				this.motionSprite = new SpriteView(this.graphics, 40, 40);
				this.motionSprite.setPosition(276, 73);
				int[] a = { 0, 1 };
				int[] b = { 10, 10 };
				this.motionSprite.setAnimation("/ga/wi/motion.png", 40, 40, a, b);
				this.motionSprite.setVisible(false);
			}

			// Two copies of the 314-wide background start at -20 and 310; on the first paint
			// scrollB is pulled to 290, 310 behind scrollA.
			this.scrollA = new MovingImage(this.graphics, "/ga/pl/bg.png", 314,
					176);
			this.scrollA.setPosition(-20, 0);
			this.scrollA.setVelocity(-10000, 0);
			this.scrollB = new MovingImage(this.graphics, "/ga/pl/bg.png", 314,
					176);
			this.scrollB.setPosition(310, 0);
			this.scrollB.setVelocity(-10000, 0);
			this.playerSprite = new SpriteView(this.graphics, 62, 59);
			this.playerSprite.setPosition(32, 108);
			this.playerSprite.setVisible(false);
			// Tilt play starts stopped; a strong tilt starts the run.
			if (!easyMode) {
				this.scrollEnabled = false;
				stopScroll();
			} else {
				startRun();
			}
			this.timerTiles = null;
			try {
				this.timerTiles = new TiledLayer(6, 1,
						Image.createImage("/ga/timer.png"), 20, 30);
			} catch (IOException ignored) {
			}
			this.timerTiles.setPosition(90, 10);
			this.timerTiles.setCell(0, 0, 11);
			this.timerTiles.setCell(3, 0, 12);
			this.deadline = System.currentTimeMillis()
					+ this.deadlineTimes[this.stage];
			this.timerVisible = true;
			// The first item arrives after 10 counted frames.
			this.itemCooldown = 10;
			this.subState++;
			break;
		case 4:
			// Jump curve: up 15 after 3 frames, up 15 after 3 more, down 15 after 9, down 15 after
			// 3, then running resumes; 18 frames, 30 px at the peak.
			if (--this.timer == 0) {
				this.playerSprite.setPosition(this.playerSprite.getX(),
						this.playerSprite.getY() - 15);
				this.timer = 3;
				this.subState++;
			}

			break;
		case 5:
			if (--this.timer == 0) {
				this.playerSprite.setPosition(this.playerSprite.getX(),
						this.playerSprite.getY() - 15);
				this.timer = 9;
				this.subState++;
			}

			break;
		case 6:
			if (--this.timer == 0) {
				this.playerSprite.setPosition(this.playerSprite.getX(),
						this.playerSprite.getY() + 15);
				this.timer = 3;
				this.subState++;
			}

			break;
		case 7:
			if (--this.timer == 0) {
				this.playerSprite.setPosition(this.playerSprite.getX(),
						this.playerSprite.getY() + 15);
				startRun();
				this.subState = 3;
			}
			break;

		case 20:
			// After 20 frames: a type 2 item within 60 px advances one image frame and goes to 21;
			// otherwise running resumes.
			if (--this.timer == 0) {
				stopScroll();
				if ((this.itemSprite.getX() < this.playerSprite
						.getX() + 60) && (this.itemType == 2)) {
					this.itemSprite.nextFrame();
					this.timer = 3;
					this.subState++;
					break;
				}
				startRun();
				this.subState = 3;
			}
			break;
		case 21:
			// After 3 more frames the type 2 item is gone and counts as passed, which can end the
			// stage with result 1 just as an item leaving the screen does.
			if (--this.timer == 0) {
				this.itemSprite.setVisible(false);
				this.itemType = 0;
				this.itemActive = false;
				this.itemPassCount++;
				if (this.itemPassCount >= this.itemQuotas[this.stage]) {
					this.timerVisible = false;
					this.timer = 30;
					this.subState = 898;
					this.pendingResult = 1;
					this.scrollEnabled = true;
					startRun();
					this.scrollDelay = 40;
					break;
				}
				startRun();
				this.subState = 3;
				// Returning skips the item and collision code for this frame.
				return;
			}
			break;
		case 30:
			if (--this.timer == 0) {
				startRun();
				this.subState = 3;
			}
			break;
		case 40:
			if (--this.timer == 0) {
				resetMode();
			}
			break;
		case 898:
			// Waits the frames set by the caller, 30 after a collision or quota, before the result
			// screen.
			if (--this.timer == 0) {
				this.subState = 900;
			}
			break;
		// Collision ending: hides the player and freezes the item, then waits in 898.
		case 899:
			this.hasTimer = false;
			this.overlayLayer.setImageVisible(0, false);
			this.playerSprite.setVisible(false);
			this.itemSprite.setMoving(false);
			this.timerVisible = false;
			this.subState = 898;
			break;
		case 900:
			this.hasTimer = false;
			this.overlayLayer.setImageVisible(0, false);
			this.playerSprite.setVisible(false);
			this.timerVisible = false;
			if (this.uiLayer != null) {
				this.uiLayer.release();
				this.uiLayer = null;
			}
			if (this.overlayLayer != null) {
				this.overlayLayer.release();
				this.overlayLayer = null;
			}
			this.overlayLayer = new StatusBar(this.graphics, this.screenWidth,
					this.screenHeight);
			this.overlayLayer.setVisible(true, true);
			// 1 (win): hide the play layers, raise stage and wait 20 frames in 903; 2, 3 and 4 add
			// one of three result frames and move to 901, which waits for any key.
			switch (this.pendingResult) { // 比賽結果縣示
			case 1:
				if (this.itemSprite != null) {
					this.itemSprite.setVisible(false);
				}
				this.scrollA.setVisible(false);
				this.scrollB.setVisible(false);
				this.overlayLayer.setBackground("/ga/pl/e.png");
				this.stage++;
				this.timer = 20;
				this.subState = 903;
				break;
			case 2:
				this.overlayLayer.addImage("/ga/pl/t2.png", 140, 71, 1, 45, 35,
						false);
				disableScroll();
				this.subState++;
				break;
			case 3:
				this.overlayLayer.addImage("/ga/pl/t2.png", 140, 71, 0, 45, 35,
						false);
				this.subState++;
				break;
			case 4:
				if (this.itemSprite != null) {
					this.itemSprite.setVisible(false);
				}
				disableScroll();
				this.overlayLayer.addImage("/ga/pl/t2.png", 140, 71, 2, 45, 35,
						false);
				this.subState++;
			}
			break;
		case 902:
			if (this.itemSprite != null) {
				this.itemSprite.setVisible(false);
			}
			// Reached from 901 by any key; 1000 exits on the next frame.
			this.scrollA.setVisible(false);
			this.scrollB.setVisible(false);
			this.subState = 1000;
			break;
		case 903:
			if (--this.timer == 0) {
				this.overlayLayer.addImage("/ga/pl/t2.png", 140, 71, 3, 45, 35,
						false);
				this.subState = 901;
			}
			break;
		case 1000:
			resetMode();
			this.running = false;
		}

		// Result and exit states stop here, so items and collisions freeze.
		if (this.subState >= 800) {
			return;
		}
		// States 0 to 2 come before the runner exists.
		if (this.subState > 2) {

			if (!this.itemActive) {
				// In tilt play the spawn countdown pauses while the player is stopped.
				if ((easyMode) || (this.playerState != 1)) {
					this.itemCooldown -= 1;
				}
				if (this.itemCooldown < 0) {
					if (this.itemSprite != null) {
						this.itemSprite.release();
						this.itemSprite = null;
					}
					// Roll 0 to 99 against itemChances: at stage 6 ({10, 40, 100, 100}) a roll of
					// 5 gives type 1, 25 type 2, 70 type 3; at stage 0 every roll gives type 3.
					this.itemType = this.random.nextInt() % 100;

					this.itemType = (this.itemType < 0 ? -this.itemType
							: this.itemType);
					this.itemCooldown = itemIntervals[this.stage];
					if (this.itemType < this.itemChances[this.stage][0]) {
						System.out.println("itemType1");
						this.itemType = 1;
						this.itemSprite = new MovingImage(this.graphics,
								"/ga/pl/01.png", 66, 12);
						this.itemSprite.setPosition(230, 153);

						// New items match the current speed only if scrolling is allowed and the
						// player is in state 0 or 2; otherwise no velocity is set here.
						if ((scrollEnabled)
								&& ((playerState == 0) || (playerState == 2))) {
							if (this.dashing) {
								this.itemSprite.setVelocity(-20000, 0);
							} else {
								this.itemSprite.setVelocity(-10000, 0);
							}
						}
					}

					else if (this.itemType < this.itemChances[this.stage][1]) {
						System.out.println("itemType2");
						this.itemType = 2;
						this.itemSprite = new MovingImage(this.graphics,
								"/ga/pl/02.png", 49, 45);
						this.itemSprite.setPosition(230, 122);

						if ((scrollEnabled)
								&& ((playerState == 0) || (playerState == 2))) {
							if (this.dashing) {
								this.itemSprite.setVelocity(-20000, 0);
							} else {
								this.itemSprite.setVelocity(-10000, 0);
							}
						}

					}

					else if (this.itemType < this.itemChances[this.stage][2]) {
						// Picks one of sixteen images numbered 2 to 17 after folding the sign:
						// both -5 and 5 become 7.
						this.itemType = this.random.nextInt() % 16;
						this.itemType = (this.itemType < 0 ? -this.itemType + 2
								: this.itemType + 2);

						System.out.println("itemType3:" + this.itemType);
						String image = "/ga/pl/i" + this.itemType + ".png";
						Image img = ImageLoader.load(image);
						this.itemType = 3;
						this.itemSprite = new MovingImage(this.graphics, image,
								img.getWidth(), img.getHeight());
						// Starts above the screen and falls at vertical speed 10000.
						this.itemSprite.setPosition(230, -100);

						if (scrollEnabled) {
							if ((playerState == 0) || (playerState == 2)) {
								if (this.dashing) {
									this.itemSprite.setVelocity(-20000, 10000);
								} else {
									this.itemSprite.setVelocity(-10000, 10000);
								}
							}
						} else {
							this.itemSprite.setVelocity(0, 10000);
						}
					}
					else {
						System.out.println("itemType4");
						// Image 0 or 1.
						this.itemType = this.random.nextInt() % 2;
						this.itemType = (this.itemType < 0 ? -this.itemType
								: this.itemType);
						System.out.println("itemType4:" + this.itemType);
						String image = "/ga/pl/i" + this.itemType + ".png";
						Image img = ImageLoader.load(image);
						this.itemType = 4;
						this.itemSprite = new MovingImage(this.graphics, image,
								img.getWidth(), img.getHeight());
						this.itemSprite.setPosition(230, -100);

						if (scrollEnabled) {
							if ((playerState == 0) || (playerState == 2)) {
								if (this.dashing)
									this.itemSprite.setVelocity(-20000, 10000);
								else {
									this.itemSprite.setVelocity(-10000, 10000);
								}
							}
						} else {
							this.itemSprite.setVelocity(0, 10000);
						}
					}
					// One item at a time: itemActive stays true until it leaves or is cleared.
					this.itemSprite.setVisible(true);
					this.itemSprite.setMoving(true);
					this.itemActive = true;
				}
			} else if (this.itemSprite != null) {
				// the item has left the screen on the left or at the bottom
				if ((this.itemSprite.getX() + this.itemSprite.width) < 0) {
					this.itemActive = false;
				} else if ((this.itemSprite.getY() + this.itemSprite.height) > 176) {
					this.itemActive = false;
				}
				// Leaving the screen counts as a pass; reaching the quota ends the stage with
				// result 1 after a 30-frame wait.
				if (!this.itemActive) {
					System.out.println("passItem:" + this.itemPassCount);
					this.itemPassCount++;
					if (this.itemPassCount >= this.itemQuotas[this.stage]) {
						this.timerVisible = false;
						this.timer = 30;
						this.subState = 898;
						this.pendingResult = 1;
						this.scrollEnabled = true;
						startRun();
						this.scrollDelay = 40;
					}
					this.itemSprite.setVisible(false);
					this.itemType = 0;
					this.itemSprite.setMoving(false);
				}
			}
			// Collision rules by player state; state 5 has none.
			if (itemActive) {
				switch (playerState) {
				case 0:// 正常狀態
					if (itemType > 0) {
						switch (itemType) {
						case 1:
							// Sideways overlap: player.x + width/3 - item.width < item.x <
							// player.x + width/6*5. With the player at 32, 62 wide, and a 66-wide
							// item, item.x must lie between -14 and 82.
							if (((playerSprite.getX() + playerSprite.width
									/ 3 - itemSprite.width) < itemSprite.getX())
									&& ((playerSprite.getX() + playerSprite.width
											/ 6 * 5) > itemSprite.getX())) {
								disableScroll();
								playerSprite.setVisible(false);
								itemSprite.setMoving(false);
								// On contact the item takes another image, moves up 15 and gets
								// height 27 before the stage ends with result 2.
								itemSprite.setImage(ImageLoader
										.load("/ga/pl/f.png"));

								itemSprite.setPosition(itemSprite.getX(), itemSprite.getY()
										- 15);
								itemSprite.height = 27;
								this.timer = 30;
								subState = 899;
								pendingResult = 2;
							}
							break;

						case 2:
							// A type 2 item stops a running player 60 px before it; only a blow in
							// subState 20 removes it.
							if (this.itemSprite.getX() < (this.playerSprite
									.getX() + 60)) {
								this.itemSprite.setMoving(false);
								stopScroll();
							}
							break;

						case 3:
							// Falling items need the sideways overlap plus the item's top below
							// player.y + height/3 - item.height. Type 3 knocks the player down for
							// 10 frames; type 4 ends the stage with result 3.
							if (((playerSprite.getX() + playerSprite.width
									/ 3 - itemSprite.width) < itemSprite.getX())
									&& ((playerSprite.getX() + playerSprite.width) > itemSprite
											.getX())
									&& ((playerSprite.getY() + playerSprite.height
											/ 3 - itemSprite.height) < itemSprite
												.getY())) {
								itemSprite.setVisible(false);
								itemType = 0;
								stumble();
								timer = 10;
								subState = 30;
							}
							break;

						case 4:

							if (((playerSprite.getX() + playerSprite.width
									/ 3 - itemSprite.width) < itemSprite.getX())
									&& ((playerSprite.getX() + playerSprite.width) > itemSprite
											.getX())
									&& ((playerSprite.getY() + playerSprite.height
											/ 3 - itemSprite.height) < itemSprite
												.getY())) {
								crush();
								timer = 30;
								subState = 899;
								pendingResult = 3;
							}
							break;
						}
					}
					break;
				// A stopped player ignores types 1 and 2; falling items still hit.
				case 1:
					if (itemType > 0) {
						switch (itemType) {
						case 3:
							if (((playerSprite.getX() + playerSprite.width
									/ 3 - itemSprite.width) < itemSprite.getX())
									&& ((playerSprite.getX() + playerSprite.width) > itemSprite
											.getX())
									&& ((playerSprite.getY() + playerSprite.height
											/ 3 - itemSprite.height) < itemSprite
												.getY())) {
								itemSprite.setVisible(false);
								itemType = 0;
								stumble();
								timer = 10;
								subState = 30;
							}
							break;
						case 4:
							if (((playerSprite.getX() + playerSprite.width
									/ 3 - itemSprite.width) < itemSprite.getX())
									&& ((playerSprite.getX() + playerSprite.width) > itemSprite
											.getX())
									&& ((playerSprite.getY() + playerSprite.height
											/ 3 - itemSprite.height) < itemSprite
												.getY())) {
								crush();
								timer = 30;
								subState = 899;
								pendingResult = 3;
							}
							break;

						}
					}
					break;
				// While jumping type 1 is not tested, so a jump clears it; a type 2 item still
				// halts the backgrounds.
				case 2:
					if (itemType > 0) {
						switch (itemType) {
						case 2:
							if (this.itemSprite.getX() < (this.playerSprite
									.getX() + 60)) {
								this.disableScroll();
								this.itemSprite.setMoving(false);
							}
							break;
						case 3:
							if (((playerSprite.getX() + playerSprite.width
									/ 3 - itemSprite.width) < itemSprite.getX())
									&& ((playerSprite.getX() + playerSprite.width) > itemSprite
											.getX())
									&& ((playerSprite.getY() + playerSprite.height
											/ 3 - itemSprite.height) < itemSprite
												.getY())) {
								itemSprite.setVisible(false);
								itemType = 0;
								stumble();
								timer = 10;
								subState = 30;
							}
							break;
						case 4:
							if (((playerSprite.getX() + playerSprite.width
									/ 3 - itemSprite.width) < itemSprite.getX())
									&& ((playerSprite.getX() + playerSprite.width) > itemSprite
											.getX())
									&& ((playerSprite.getY() + playerSprite.height
											/ 3 - itemSprite.height) < itemSprite
												.getY())) {
								crush();
								timer = 30;
								subState = 899;
								pendingResult = 3;
							}
							break;

						}
					}
					break;

				// During a blow only falling items are tested.
				case 3:
					if (itemType > 0) {
						switch (itemType) {

						case 3:
							if (((playerSprite.getX() + playerSprite.width
									/ 3 - itemSprite.width) < itemSprite.getX())
									&& ((playerSprite.getX() + playerSprite.width) > itemSprite
											.getX())
									&& ((playerSprite.getY() + playerSprite.height
											/ 3 - itemSprite.height) < itemSprite
												.getY())) {
								itemSprite.setVisible(false);
								itemType = 0;
								stumble();
								timer = 10;
								subState = 30;
							}
							break;

						case 4:
							if (((playerSprite.getX() + playerSprite.width
									/ 3 - itemSprite.width) < itemSprite.getX())
									&& ((playerSprite.getX() + playerSprite.width) > itemSprite
											.getX())
									&& ((playerSprite.getY() + playerSprite.height
											/ 3 - itemSprite.height) < itemSprite
												.getY())) {
								crush();
								timer = 30;
								subState = 899;
								pendingResult = 3;
							}
							break;

						}
					}
					break;

				// After a stumble only falling items are tested as well.
				case 4:
					if (itemType > 0) {
						switch (itemType) {
						case 3:

							if (((playerSprite.getX() + playerSprite.width
									/ 3 - itemSprite.width) < itemSprite.getX())
									&& ((playerSprite.getX() + playerSprite.width) > itemSprite
											.getX())
									&& ((playerSprite.getY() + playerSprite.height
											/ 3 - itemSprite.height) < itemSprite
												.getY())) {
								itemSprite.setVisible(false);
								itemType = 0;
								stumble();
								timer = 10;
								subState = 30;
							}
							break;

						case 4:
							if (((playerSprite.getX() + playerSprite.width
									/ 3 - itemSprite.width) < itemSprite.getX())
									&& ((playerSprite.getX() + playerSprite.width) > itemSprite
											.getX())
									&& ((playerSprite.getY() + playerSprite.height
											/ 3 - itemSprite.height) < itemSprite
												.getY())) {
								crush();
								timer = 30;
								subState = 899;
								pendingResult = 3;
							}
							break;
						}
					}
					break;
				}
			}

			// Tilt play: running lasts while scrollDelay counts down; a tilt beyond ±2000
			// refreshes it to 20, or, if the player is stopped with scrolling off, turns scrolling
			// on and starts running. When it lapses a running player stops.
			if ((!easyMode) && (!this.pauseActive)) {
				if ((this.scrollEnabled) && (--this.scrollDelay < 0)) {
					this.scrollEnabled = false;
					if (this.playerState == 0) {
						stopScroll();
					}
				}
				if ((this.tiltX < -2000) || (this.tiltX > 2000)) {

					if ((this.scrollEnabled)
							|| (this.playerState != 1)) {
						this.scrollDelay = 20;
					} else {
						this.scrollEnabled = true;
						this.scrollDelay = 20;
						startRun();
					}
				}
			}
		}
	}

	/**
	 * Mode 2 delegates play: 0 intro, 1 waits for key 16, 2 and 300 show a picture for 20 frames,
	 * 200 stops painting, 3 builds the sub-screen, 4 feeds it input and watches its state; 5 to 8
	 * and 109 (win), 50 to 53, or 90 to 93 lead to a result frame in 9, which waits for a key into
	 * 10 and exit.
	 */
	private void updateGarden() {
		if (this.skipRequested) {
			this.skipRequested = false;
			// Counts as finished only during play; the sub-screen is given added time of 100000
			// before release, and exit runs on the next frame.
			if (this.subState == 4) {
				this.finished = true;
			}
			if (this.subScreen != null) {
				this.subScreen.addPausedTime(100000L);
				this.subScreen.release();
				this.subScreen = null;
			}
			this.subState = 10;
			return;
		}
		switch (this.subState) {

		case 0:
			if (this.uiLayer != null) {
				this.uiLayer.release();
				this.uiLayer = null;
			}

			this.uiLayer = new StatusBar(this.graphics, this.screenWidth,
					this.screenHeight);
			this.uiLayer.setVisible(true, true);
			this.uiLayer.setBackground("/ga/05.png");
			selectedIndex = 0;
			if (!easyMode) {
				this.uiLayer.addImage("/ga/t11_1.png", 100, 140,
						this.selectedIndex, 12, 18, false);
			} else {
				this.uiLayer.addImage("/ga/t11_2.png", 100, 140,
						this.selectedIndex, 12, 18, false);
			}
			if (this.motionSprite != null) {
				this.motionSprite.release();
				this.motionSprite = null;
			}
			this.motionSprite = new SpriteView(this.graphics, 201, 160);
			this.motionSprite.setPosition((this.screenWidth - 201) / 2,
					(this.screenHeight - 160) / 2);
			int[] a = { 0 };
			int[] b = { 50 };
			this.motionSprite.setAnimation("/ga/003.png", 201, 160, a, b);
			this.motionSprite.setVisible(false);
			// Used by subState 300.
			this.timer = 20;
			this.subState = 1;
			break;
		case 1:
			break;
		case 2:
			this.motionSprite.setVisible(true);
			this.subState = 300;
			break;
		case 3:
			if (this.uiLayer != null) {
				this.uiLayer.release();
				this.uiLayer = null;
			}
			this.finished = true;
			createSubScreen();
			if (this.motionSprite != null) {
				this.motionSprite.release();
				this.motionSprite = null;
			}
			this.motionSprite = new SpriteView(this.graphics, 40, 40);
			this.motionSprite.setPosition(189, 2);
			int[] a1 = { 0 };
			int[] b1 = { 1000 };
			if (!easyMode) {
				this.motionSprite.setAnimation("/motion3.png", 40, 40, a1, b1);
			} else {
				this.motionSprite.setAnimation("/motion4.png", 40, 40, a1, b1);
			}
			this.motionSprite.setVisible(true);
			if (this.overlayLayer != null) {
				this.overlayLayer.release();
				this.overlayLayer = null;
			}

			// Rotated overlay: width and height are swapped and its image sits at the bottom-right
			// corner of the rotated area.
			this.overlayLayer = new StatusBar(this.graphics, this.screenHeight,
					this.screenWidth);
			this.overlayLayer.setVisible(true, false);
			this.overlayLayer.addImage("/mp/09_c2.png", 41, 21, 0,
					this.screenHeight - 41, this.screenWidth - 21, false);
			this.hasTimer = true;
			this.subState += 1;
			break;
		case 4:
			// Tilt to keys: x > 400 sends 14, x < -400 sends 15, y > 400 sends 13, y < -400 sends
			// 12, x taking precedence. timer holds the last key sent, and the latch opens only
			// when the tilt names a different key, so holding one direction sends it once; an
			// unlatched neutral reading sends nothing but still sets the latch.
			if ((!easyMode) && (!this.pauseActive)) {
				// release the latch once the tilt differs from the last direction sent
				if (this.tiltLatched) {
					if (this.tiltX > 400) {
						if (this.timer != 14) {
							this.tiltLatched = false;
						}
					} else if (this.tiltX < -400) {
						if (this.timer != 15) {
							this.tiltLatched = false;
						}
					} else if (this.tiltY > 400) {
						if (this.timer != 13) {
							this.tiltLatched = false;
						}
					} else if ((this.tiltY < -400) && (this.timer != 12)) {
						this.tiltLatched = false;
					}
				}
				if (!this.tiltLatched) {
					this.tiltLatched = true;
					if (this.tiltX > 400) {
						this.timer = 14;
						this.subScreen.keyPressed(14);
					} else if (this.tiltX < -400) {
						this.timer = 15;
						this.subScreen.keyPressed(15);
					} else if (this.tiltY > 400) {
						this.timer = 13;
						this.subScreen.keyPressed(13);
					} else if (this.tiltY < -400) {
						this.timer = 12;
						this.subScreen.keyPressed(12);
					}
				}
			}
			// Sub-screen state 2 is a win (stage raised, go to 5), 3 goes to 50, 4 goes to 90; any
			// other state keeps playing.
			switch (this.subScreen.getState()) {
			case 2:
				if (this.motionSprite != null) {
					this.motionSprite.release();
					this.motionSprite = null;
				}
				this.running = false;
				this.hasTimer = false;
				this.overlayLayer.setImageVisible(0, false);
				this.stage += 1;
				this.subState += 1;
				break;
			case 3:
				if (this.motionSprite != null) {
					this.motionSprite.release();
					this.motionSprite = null;
				}
				this.subState = 50;
				this.running = false;
				this.hasTimer = false;
				this.overlayLayer.setImageVisible(0, false);
				break;
				case 4:
					if (this.motionSprite != null) {
						this.motionSprite.release();
						this.motionSprite = null;
					}
					this.subState = 90;
					this.running = false;
					this.hasTimer = false;
					this.overlayLayer.setImageVisible(0, false);
			}
			break;
		case 5:
			this.finished = true;
			if (this.subScreen != null) {
				this.subScreen.release();
				this.subScreen = null;
			}
			this.subState += 1;
			break;
		// Falls through, so subState 7's body runs in the same frame.
		case 6:
			this.subState += 1;
		case 7:
			this.running = true;
			if (this.uiLayer != null) {
				this.uiLayer.release();
				this.uiLayer = null;
			}
			this.uiLayer = new StatusBar(this.graphics, this.screenWidth,
					this.screenHeight);
			this.uiLayer.setVisible(true, true);
			if (this.motionSprite != null) {
				this.motionSprite.release();
				this.motionSprite = null;
			}
			this.motionSprite = new SpriteView(this.graphics, 201, 160);
			this.motionSprite.setPosition((this.screenWidth - 201) / 2,
					(this.screenHeight - 160) / 2);
			int[] a2 = { 0 };
			int[] b2 = { 50 };
			this.motionSprite.setAnimation("/ga/003.png", 201, 160, a2, b2);
			this.motionSprite.setVisible(true);
			this.timer = 20;
			// 8 waits 20 frames, then 109 shows the win frame.
			this.subState += 1;
			break;
		case 8:
			if (--this.timer <= 0) {
				this.motionSprite.setVisible(false);
				this.subState = 109;
			}
			break;
		case 9:
			break;
		case 10:
			resetMode();
			this.subState += 1;
			break;
		case 11:
			this.running = true;
			break;
		// Sets the sub-screen's state to 2 before release, then falls into 51 and 52 and reaches
		// 53 one frame later.
		case 50:
			this.finished = true;
			this.subScreen.setState((byte) 2);
			if (this.subScreen != null) {
				this.subScreen.release();
				this.subScreen = null;
			}
			if (this.motionSprite != null) {
				this.motionSprite.release();
				this.motionSprite = null;
			}
			this.subState += 1;
		case 51:
		case 52:
			this.subState += 1;
			break;
		case 53:
			this.running = true;
			if (this.uiLayer != null) {
				this.uiLayer.release();
				this.uiLayer = null;
			}
			this.uiLayer = new StatusBar(this.graphics, this.screenWidth,
					this.screenHeight);
			this.uiLayer.setVisible(true, true);
			this.uiLayer.setBackground("/ga/05.png");

			// Result frame 1 here; 93 shows frame 2 and 109 frame 0.
			this.uiLayer.addImage("/ga/t20.png", 100, 50, 1, 12, 18, false);
			this.subState = 9;
			break;
		case 90:
			this.finished = true;
			this.subScreen.setState((byte) 2);
			if (this.subScreen != null) {
				this.subScreen.release();
				this.subScreen = null;
			}
			if (this.motionSprite != null) {
				this.motionSprite.release();
				this.motionSprite = null;
			}
			this.subState += 1;
		case 91:
		case 92:
			this.subState += 1;
			break;
		case 93:
			this.running = true;
			if (this.uiLayer != null) {
				this.uiLayer.release();
				this.uiLayer = null;
			}
			this.uiLayer = new StatusBar(this.graphics, this.screenWidth,
					this.screenHeight);
			this.uiLayer.setVisible(true, true);
			this.uiLayer.setBackground("/ga/05.png");

			this.uiLayer.addImage("/ga/t20.png", 100, 50, 2, 12, 18, false);
			this.subState = 9;
			break;
		  case 109:
			this.uiLayer.setBackground("/ga/05.png");
			this.uiLayer.addImage("/ga/t20.png", 100, 50, 0, 12, 18, false);
			this.subState = 9;
			break;
		// With running false, paint draws nothing until a result screen sets it true again.
		case 200:
			this.running = false;
			this.subState = 3;
			break;
		case 300:
			if (--this.timer <= 0) {
				this.motionSprite.setVisible(false);
				this.subState = 200;
			}
		}
	}

	/**
	 * Mode 3 follows mode 2's pattern: 0 intro, 1 waits for key 16, 2 stops painting, 3 builds the
	 * sub-screen, 300 waits 5 frames and starts it, 4 forwards tilt and reads its state, 5 to 7
	 * show the win frame, 50 to 53 the other, 9 waits for a key, 10 exits.
	 */
	private void updateSchool() {
		// Unlike mode 2 this falls into the switch, so subState 10 runs in the same frame.
		if (this.skipRequested) {
			this.skipRequested = false;
			if ((this.subState == 4) || (this.subState == 300)) {
				this.finished = true;
			}
			if (this.subScreen != null) {
				this.subScreen.release();
				this.subScreen = null;
			}
			this.subState = 10;
		}
		switch (this.subState) {
		case 0:
			if (this.uiLayer != null) {
				this.uiLayer.release();
				this.uiLayer = null;
			}
			this.uiLayer = new StatusBar(this.graphics, this.screenWidth,
					this.screenHeight);
			this.uiLayer.setVisible(true, true);
			this.uiLayer.setBackground("/ga/03.png");
			if (!easyMode) {
				this.uiLayer.addImage("/ga/t21_1.png", 100, 140, 0, 12, 19,
						false);
			} else {
				this.uiLayer
						.addImage("/ga/t21_2.png", 100, 140, 0, 12, 19, false);
			}
			this.subState += 1;
			break;
		case 1:
			break;
		case 2:
			this.running = false;
			this.subState += 1;
			break;
		case 3:
			if (this.uiLayer != null) {
				this.uiLayer.release();
				this.uiLayer = null;
			}
			if (this.overlayLayer != null) {
				this.overlayLayer.release();
				this.overlayLayer = null;
			}

			this.overlayLayer = new StatusBar(this.graphics, this.screenHeight,
					this.screenWidth);
			this.overlayLayer.setVisible(true, true);

			this.overlayLayer.addImage("/mp/09_c2.png", 41, 21, 0,
					this.screenHeight - 41, this.screenWidth - 21, false);

			this.hasTimer = true;
			this.finished = true;
			createSubScreen();
			this.timer = 5;
			this.subState = 300;

			break;
		case 4:
			if ((!easyMode) && (!this.pauseActive)) {
				// While latched, timer counts 8 down to -1 before releasing, a wait of 9 frames.
				if (tiltLatched) {
					if (this.timer >= 0) {
						this.timer -= 1;
						if (this.timer < 0)
							this.tiltLatched = false;
					}
				}
				// A tilt beyond ±1200 on x sends key 16 once per wait.
				if (((this.tiltX < -1200) || (this.tiltX > 1200)) && (!tiltLatched)) {
					this.tiltLatched = true;
					this.timer = 8;
					this.subScreen.keyPressed(16);
				}
			}
			// State 2 wins and raises stage; state 3 goes to 50; other states keep playing.
			switch (this.subScreen.getState()) {

			case 2:
				this.stage += 1;
				this.hasTimer = false;
				this.overlayLayer.setImageVisible(0, false);
				this.subState += 1;
				break;
			case 3:
				this.subState = 50;
				this.hasTimer = false;
				this.running = false;
				this.overlayLayer.setImageVisible(0, false);
			}
			break;
		case 5:
			this.finished = true;
			if (this.subScreen != null) {
				this.subScreen.release();
				this.subScreen = null;
			}
			this.subState += 1;
			break;
		// Falls through, so subState 7's body runs in the same frame.
		case 6:
			this.subState += 1;
		case 7:
			this.running = true;
			if (this.uiLayer != null) {
				this.uiLayer.release();
				this.uiLayer = null;
			}
			this.uiLayer = new StatusBar(this.graphics, this.screenWidth,
					this.screenHeight);
			this.uiLayer.setVisible(true, true);
			this.uiLayer.setBackground("/ga/03.png");

			this.uiLayer.addImage("/ga/t02.png", 100, 55, 0, 12, 19, false);
			this.subState = 9;
			break;
		case 9:
			break;
		case 10:
			resetMode();
			this.subState += 1;
			break;
		case 11:
			this.running = true;
			break;
		case 50:
			this.finished = true;
			if (this.subScreen != null) {
				this.subScreen.release();
				this.subScreen = null;
			}
			this.subState += 1;
		case 51:
		case 52:
			this.subState += 1;
			break;
		case 53:
			this.running = true;
			if (this.uiLayer != null) {
				this.uiLayer.release();
				this.uiLayer = null;
			}
			this.uiLayer = new StatusBar(this.graphics, this.screenWidth,
					this.screenHeight);
			this.uiLayer.setVisible(true, true);
			this.uiLayer.setBackground("/ga/03.png");

			this.uiLayer.addImage("/ga/t02.png", 100, 55, 1, 12, 19, false);
			this.subState = 9;
			break;
		case 300:
			if (--this.timer <= 0) {
				this.subState = 4;
				this.subScreen.start();
			}
		}
	}

	/**
	 * Opens the pause menu only during a timed phase and when not already paused.
	 */
	protected final void autoPause() {
		if ((this.hasTimer) && (!this.pauseActive)) {
			pauseGame();
		}
	}

	/**
	 * Draws the non-null layers back to front; nothing while running is false, and only the pause
	 * menu while paused.
	 */
	public final void paint() {
		if (!this.running) {
			return;
		}
		if (this.pauseActive) {
			// The pause clip uses swapped dimensions in every mode.
			this.graphics.setClip(0, 0, this.screenHeight + 1, this.screenWidth + 1);
			if (this.pauseMenu != null) {
				this.pauseMenu.paint();
				return;
			}
		} else {
			if (this.uiLayer != null) {
				this.uiLayer.paint();
			}
			if (this.topTiles != null) {
				this.topTiles.paint(this.graphics);
			}
			if (this.cursorBox != null) {
				this.cursorBox.paint();
			}
			// Clip goes back to the landscape screen after the top-row layers.
			this.graphics.setClip(0, 0, this.screenWidth + 1, this.screenHeight + 1);

			if ((this.showBottom) && (this.bottomTiles != null)) {
				this.bottomTiles.paint(this.graphics);
			}
			if (this.boardA != null) {
				this.boardA.paint();
			}
			if (this.boardB != null) {
				this.boardB.paint();
			}
			if (this.resultBoard != null) {
				this.resultBoard.paint();
			}
			// the two background halves wrap around each other
			if (this.scrollA != null) {
				// Each 314-wide copy is put 310 behind the other when that one reaches x -30 or
				// -20 (280 - (-30) = 310), so they overlap by 4 px; only those exact x values
				// trigger it.
				if (this.scrollB.getX() == -30) {
					this.scrollA.setPosition(280, 0);
				}
				if (this.scrollB.getX() == -20) {
					this.scrollA.setPosition(290, 0);
				}
				this.scrollA.paint();
			}
			if (this.scrollB != null) {
				if (this.scrollA.getX() == -30) {
					this.scrollB.setPosition(280, 0);
				}
				if (this.scrollA.getX() == -20) {
					this.scrollB.setPosition(290, 0);
				}
				this.scrollB.paint();
			}
			if (this.playerSprite != null) {
				this.playerSprite.paint();
			}
			if (this.itemSprite != null) {
				this.itemSprite.paint();
			}
			this.graphics.setClip(0, 0, this.screenWidth + 1, this.screenHeight + 1);

			if ((this.timerTiles != null) && (this.timerVisible)) {
				this.timerTiles.paint(this.graphics);
			}

			if (this.subScreen != null) {
				// Sub-screens draw in the swapped dimensions.
				this.graphics.setClip(0, 0, this.screenHeight + 1,
						this.screenWidth + 1);
				this.subScreen.paint();
				this.subScreen.paintOverlay();
			}
			this.graphics.setClip(0, 0, this.screenWidth + 1, this.screenHeight + 1);

			if (this.overlayLayer != null) {
				this.overlayLayer.paint();
			}
			if (this.motionSprite != null) {
				this.motionSprite.paint();
			}
			this.graphics.setClip(0, 0, this.screenWidth + 1, this.screenHeight + 1);
		}
	}

	/**
	 * Runs after keyPressed's forwarding, even while paused. Advances waiting subStates per mode
	 * and finally moves selectedIndex for modes 0, 2 and 3 in their subState 1.
	 */
	private void handleKey(int keyCode) {
		switch (this.mode) {
		case 0:
			// Easy-mode version of the tilt lift: keys 14 and 15 add 3 to dropHeight, and passing
			// 19 resets the drop.
			if (easyMode && (this.dropCounter < 0)) {
				if ((keyCode == 14) || (keyCode == 15)) {
					this.dropHeight += 3;
				}
				if (this.dropHeight > 19) {
					this.dropCounter = this.dropDelays[this.stage];
					this.dropHeight = 20;
					showTileOne();
					this.uiLayer.setFrame(0, 0);
					this.motionSprite.setVisible(false);
					this.boardA.setVisible(false);
					if (this.hasRow) {
						this.boardB.setVisible(false);
					}
				}
			}
			switch (this.subState) {
			case 1:
				if (keyCode == 16) {
					this.subState += 1;
				}
				break;
			case 4:
				// Any key code below 10 is taken as the picked cell.
				if (keyCode < 10) {
					this.targetCell = keyCode;
					this.subState += 1;
				}
				break;
			case 11:
				this.subState += 1;
			}
			break;
		case 1:
			// Free-play keys: 14 jumps, 12 blows, 13 stops and 15 dashes; the last two hold for 10
			// frames in subState 30 before running resumes.
			if (this.subState == 3) {
				this.lastKey = keyCode;
				if (keyCode == 14) {
					startJump();
					this.timer = 3;
					this.subState = 4;
				} else if (keyCode == 12) {
					startBlow();
					this.timer = 20;
					this.subState = 20;
				} else if (this.lastKey == 13) {
					stopScroll();
					if (!this.easyMode) {
						this.scrollEnabled = false;
					}
					this.timer = 10;
					this.subState = 30;
				} else if (this.lastKey == 15) {
					startDash();
					this.timer = 10;
					this.subState = 30;
				}
			}
			switch (this.subState) {
			case 1:
				if (keyCode == 16) {
					this.subState += 1;
				} else if (keyCode == 14) {
					this.selectedIndex -= 1;
					if (this.selectedIndex < 0) {
						this.selectedIndex = 0;
					}
					this.uiLayer.setFrame(0, this.selectedIndex);
				} else if (keyCode == 15) {
					this.selectedIndex += 1;
					if (this.selectedIndex > 2) {
						this.selectedIndex = 2;
					}
					this.uiLayer.setFrame(0, this.selectedIndex);
				}
				break;
			case 901:
				this.subState += 1;
			}
			break;
		case 2:
			switch (this.subState) {
			case 1:
				if (keyCode == 16) {
					this.subState += 1;
				}
				break;
			case 9:
				this.subState += 1;
			}
			break;
		case 3:
			switch (this.subState) {
			case 1:
				if (keyCode == 16) {
					this.subState += 1;
				}
				break;
			case 9:
				this.subState += 1;
			}
			break;
		// On key 16, entry 0 selects tilt play and any other entry key play. Other keys highlight
		// the StatusBar's selected entry and dim the other of the two.
		case 100:
			if (keyCode == 16) {
				if (this.subState == 1) {
					if (this.uiLayer.getSelectedIndex() == 0) {
						this.easyMode = false;
					} else {
						this.easyMode = true;
					}
					this.subState += 1;
				}
			} else {
				this.uiLayer.setFrame(this.uiLayer.getSelectedIndex(), 1);
				this.uiLayer.setFrame((this.uiLayer.getSelectedIndex() + 1) % 2, 0);
			}
			break;
		case 9000:
			System.out.println("??");
			if (keyCode == 16) {
				if (this.subState == 1) {
					this.subState += 1;
				}
			} else if (keyCode == 14) {
				// With two entries both keys toggle: (0 - 1 + 2) % 2 = 1 and (1 + 1 + 2) % 2 = 0.
				this.pauseSelection = ((this.pauseSelection - 1 + 2) % 2);
				this.pauseMenu.setFrame(this.pauseSelection, 1);
				this.pauseMenu.setFrame((this.pauseSelection + 1) % 2, 0);
			} else if (keyCode == 15) {
				this.pauseSelection = ((this.pauseSelection + 1 + 2) % 2);
				this.pauseMenu.setFrame(this.pauseSelection, 1);
				this.pauseMenu.setFrame((this.pauseSelection + 1) % 2, 0);
			}
			break;
		}
		// Modes 0 and 3 clamp selectedIndex to 0..1, mode 2 to 0..2; mode 1 handles its own in the
		// switch above.
		if (keyCode == 14) {
			switch (this.mode) {
			case 0:
				if (this.subState == 1) {
					this.selectedIndex -= 1;
					if (this.selectedIndex < 0) {
						this.selectedIndex = 0;
					}
					this.uiLayer.setFrame(0, this.selectedIndex);
				}
				break;
			case 2:
				if (this.subState == 1) {
					this.selectedIndex -= 1;
					if (this.selectedIndex < 0) {
						this.selectedIndex = 0;
					}
					this.uiLayer.setFrame(0, this.selectedIndex);
				}
				break;
			case 3:
				if (this.subState == 1) {
					this.selectedIndex -= 1;
					if (this.selectedIndex < 0) {
						this.selectedIndex = 0;
					}
					this.uiLayer.setFrame(0, this.selectedIndex);
				}
			}
		} else if (keyCode == 15) {
			switch (this.mode) {
			case 0:
				if (this.subState == 1) {
					this.selectedIndex += 1;
					if (this.selectedIndex > 1) {
						this.selectedIndex = 1;
					}
					this.uiLayer.setFrame(0, this.selectedIndex);
				}
				break;
			case 2:
				if (this.subState == 1) {
					this.selectedIndex += 1;
					if (this.selectedIndex > 2) {
						this.selectedIndex = 2;
					}
					this.uiLayer.setFrame(0, this.selectedIndex);
				}
				break;
			case 3:
				if (this.subState == 1) {
					this.selectedIndex += 1;
					if (this.selectedIndex > 1) {
						this.selectedIndex = 1;
					}
					this.uiLayer.setFrame(0, this.selectedIndex);
				}
				break;
			}
		}
	}

	/**
	 * Key 17 pauses during a timed phase. When not paused, keys reach uiLayer and the sub-screen:
	 * every key in easy mode, only key 16 in garden tilt play. handleKey always runs last.
	 */
	public final void keyPressed(int keyCode) {
		if ((keyCode == 17) && (this.hasTimer) && (!this.pauseActive)) {
			pauseGame();
		}
		if (!this.pauseActive) {
			if (this.uiLayer != null) {
				this.uiLayer.keyPressed(keyCode);
			}
			// In garden tilt play the sub-screen's direction keys come from the tilt code instead.
			if ((!easyMode) && (this.lastMode == 2) && (this.subScreen != null)) {
				if (keyCode == 16) {
					this.subScreen.keyPressed(keyCode);
				}
			}
			if ((easyMode) && (this.subScreen != null)) {
				this.subScreen.keyPressed(keyCode);
			}
		}
		handleKey(keyCode);
	}

	/**
	 * Only uiLayer receives key releases.
	 */
	public final void keyReleased(int keyCode) {
		if (this.uiLayer != null) {
			this.uiLayer.keyReleased(keyCode);
		}
	}

	/**
	 * Releases every layer and sprite, then drops the tables, the generator and graphics, so no
	 * further update or paint can run.
	 */
	public final void release() {
		if (this.subScreen != null) {
			this.subScreen.release();
			this.subScreen = null;
		}
		if (this.uiLayer != null) {
			this.uiLayer.release();
			this.uiLayer = null;
		}
		if (this.overlayLayer != null) {
			this.overlayLayer.release();
			this.overlayLayer = null;
		}
		if (this.boardA != null) {
			this.boardA.release();
			this.boardA = null;
		}
		if (this.boardB != null) {
			this.boardB.release();
			this.boardB = null;
		}
		if (this.resultBoard != null) {
			this.resultBoard.release();
			this.resultBoard = null;
		}
		if (this.scrollA != null) {
			this.scrollA.release();
			this.scrollA = null;
		}
		if (this.scrollB != null) {
			this.scrollB.release();
			this.scrollB = null;
		}
		if (this.playerSprite != null) {
			this.playerSprite.release();
			this.playerSprite = null;
		}
		if (this.itemSprite != null) {
			this.itemSprite.release();
			this.itemSprite = null;
		}
		if (this.motionSprite != null) {
			this.motionSprite.release();
			this.motionSprite = null;
		}
		if (this.cursorBox != null) {
			this.cursorBox.release();
			this.cursorBox = null;
		}
		if (this.pauseMenu != null) {
			this.pauseMenu.release();
			this.pauseMenu = null;
		}
		this.bottomTiles = null;
		this.topTiles = null;
		this.timerTiles = null;

		this.deadlineTimes = null;
		this.itemIntervals = null;
		this.itemQuotas = null;
		this.itemChances = null;
		this.patternTable = null;
		this.answerTable = null;
		this.timeLimits = null;

		this.dropDelays = null;
		this.hitGoals = null;

		this.random = null;
		this.graphics = null;
	}
}
