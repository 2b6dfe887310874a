/*
 * Runs the pet's home screen: it draws the home picture, the animated pet and a corner status
 * panel, and turns menu choices into multi-step actions such as using an item, showing status,
 * rankings, help or options, resetting, quitting or going out. The constructor builds the panel
 * and menu, and the first `updateNetwork` call after it loads the pet and moves `state` from -5 to
 * 0. After that, `keyPressed` picks a `request` from the menu with `requestStep` 0, and each later
 * `updateNetwork` call runs `dispatchRequest`. That calls the handler for the request, which does
 * the work for the current step and moves it on. Waiting steps move forward only through key
 * presses, and every handler ends by setting both `request` and `requestStep` back to -1.
 */
import com.dyna.TextUtil;
import com.dyna.media.ImageBox;
import com.dyna.media.ImageBuffer;
import com.dyna.ui.StatusBar;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class PetScreen extends BaseScreen {
	/**
	 * Current frame of the status panel's three-frame animation, from 0 to 2.
	 */
	int animationFrame;
	/**
	 * Picks which of the four wish texts `showWish` shows; it is fixed once in the constructor,
	 * from 0 to 3.
	 */
	int wishIndex;
	MainMenu menu;
	int animationPeriod;
	int animationCounter;
	/**
	 * When true, `update` fills the whole canvas with `backgroundColor` over the home and pet, and
	 * `dispatchRequest` lets only requests 31 and 70 through.
	 */
	boolean overlayActive;
	Random random;
	int backgroundColor;
	ImageBox selectorSprite;
	ImageBox homeImage;
	PetActorGroup pet;
	ImageBox extraImage;
	ImageBuffer barBuffer;
	/**
	 * Frame list for the volume selector sprite; `resetSelection` rewrites it so only the first
	 * volumeLevel + 1 entries are not -1.
	 */
	int[] selectionOrder;
	StatusBar statusPanel;

	/**
	 * Screen phase: -5 until the pet is loaded, 0 once it is ready. In `keyPressed`, a value of -3
	 * is dropped to 0 on any key and the dialog is closed.
	 */
	int state;
	/**
	 * Menu id of the action in progress, or -1 when none is running; while it is not -1, keys go
	 * to the panels instead of the menu.
	 */
	int request;

	String[] helpTitles;
	String[] helpBodies;
	int helpIndex;
	public PetScreen(Graphics g, GameCanvas2 c) {
		// The `statusPanel` null and the numbers that follow must be set before `initComponents`,
		// which reads `statusPanel` and `animationPeriod`.
		super(g, c);

		statusPanel = null;
		animationFrame = 0;
		animationPeriod = 50;
		animationCounter = animationPeriod;
		backgroundColor = 0x000000;
		panelWidth = 136;
		panelHeight = 100;

		state = -5;
		helpIndex = 0;

		// Two '|'-separated strings whose pieces pair up by position: element 0 holds the help
		// titles and element 1 the help bodies; "/n" marks line breaks for the help panel.
		helpText = new String[]{
				"Game instructions|Basic Control|Description of outdoor sites|Description of outdoor sites|Description of outdoor sites|Description of outdoor sites|Description of outdoor sites|Description of outdoor sites",
				"To take care of CJ7, player must feed, bathe and play with it. CJ7's status will change according to how well the player takes care of it./nPlayer can also take CJ7 outdoors to play games. Through the wish function, CJ7 will communicate its wishes to the player.|Up：「2 key」or「Up key」/nDown：「8 key」or「Down key」/nLeft：「4 key」or「Left key」/nRight：「6 key」or「Right key」/nConfirm：「5 key」or「Selection key」/nReturn to map：「Soft key」|Ironware Recycle Shop/n/nExchange items you combined at dumpster for money at the shop or purchase daily necessities here.|Dumpster/n/nSearch for treasures inside the dumpster. Player can collect up to 30 items before combining. Player can choose two different items to combine at a time and if successful, player can go to the Ironware Recycle Shop to exchange the combined item for money and purchase daily necessities./n/nNote:/nSome items will not combine successfully, player must guess and test which items can combine./n/nControl:/nPress selection key to start game/n/nUp: move up/nDown: move down/nLeft: move left/nRight: move right|Window Game/n/nAnswer the questions within the time limit. When the screen darkens, player must shake or press the selection key to brighten the screen again./n/nMotion control：/nPress number keys to answer/nShake mobile up and down to lighten screen/n/nKey control：/nPress number key to answer/nPress Up/Down key to lighten screen|School Site/n/nWhen the notes move within the 「」, shake the handset or press the selection key to make the notes disappear. For notes with a number, player must shake the handset according to the number or press the keys the number of times accordingly./n/nMotion Control：/nShake the mobile/n/nKey Control:/nPress the selection key to the beat |Classmate's garden/n/nWithin the time limit, use the motion sensor or keys to control CJ7 to help find the maze exit. A very important item is at the exit./n/nNote:/nBy touching a clock, the time limit will extend./nBy touching fire, the game will end./nFall into a hole, the game will end./nBy eating a cake, player can go to another obstacle and press the selection key to cancel that obstacle./n/nMotion Control:/nMove the mobile Up/Down/Left/Right to control CJ7. /n/nKey Control:/nUp: Move up/nDown: Move down/nLeft: Move left/nRight: Move right|Construction Site/n/nControl CJ7 to move forward while avoiding all obstacles./n/nNote:/nThere are 2 types of obstacles: /n1.CJ7 must avoid/n2.CJ7 must destroy/n/nMotion Control:/nShake mobile continuously for CJ7 to move forward/n/nPress up key to jump/nPress down key to dash/nPress left key to stop/nPress left key to blow object/n/nKey Control：/nPress up to jump/nPress down to dash/nPress left to stop/nPress right to blow object"
		};
		selectionOrder = new int[]{0, 1, 2, 3, 4, 5};
		random = new Random();
		// The first generator only supplies a long seed for the second, which is the one kept.
		random = new Random(random.nextLong());
		// `nextInt() % 4` can be negative, from -3 to 3, so the next line flips the sign; for
		// example -2 becomes 2, which always leaves an index from 0 to 3.
		wishIndex = random.nextInt() % 4;
		wishIndex *= wishIndex < 0 ? -1 : 1;

		menu = new MainMenu(g, canvasWidth);
		// The home picture is chosen by the canvas's `bonus` value, so a `bonus` of 2 loads
		// "/ho/h2.png".
		homeImage = new ImageBox(g, "/ho/h" + c.bonus + ".png");
		statusPanel = new StatusBar(g, 80, 35);
		// Pins the 80x35 panel to the bottom-right corner of the canvas.
		statusPanel.setPosition(canvasWidth - 80, canvasHeight - 35);
		statusPanel.addImage("/bar.png", 80, 35, 0, 0, 0, false);
		statusPanel.addImage("/showBar.png", 72, 8, 0, 2, 20, false);
		statusPanel.setVisible(true);
		initComponents();
		// `request` and `requestStep` start at -1 so the first key press goes to the menu.
		showSpriteView();
		request = -1;
		requestStep = -1;
	}

	/**
	 * Painting order matters: home and pet first, then the optional full-screen fill that hides
	 * them, then the base screen's own drawing and the menu with the status panel. The base
	 * drawing goes before the menu while the overlay is up and after it otherwise. Per-frame logic
	 * runs through `updateNetwork` only while the screen is active.
	 */
	public final void update() {
		if (active) {
			homeImage.draw();
			if (pet != null)
				pet.paint();

			if (overlayActive) {
				graphics.setColor(backgroundColor);
				graphics.setClip(0, 0, canvasWidth, canvasHeight);
				graphics.fillRect(0, 0, canvasWidth, canvasHeight);
			}
		}

		if (overlayActive)
			super.update();

		if (active) {
			menu.paint();
			statusPanel.paint();
		}

		if (!(overlayActive))
			super.update();

		if (active)
			updateNetwork();
	}

	/**
	 * Redraws the three mood bars into a 72x24 buffer, one 8-pixel row each, and hands the picture
	 * to image slot 1 of the status panel before freeing the buffer. It runs at start-up and again
	 * after an item changes the stats.
	 */
	private void initComponents() {
		barBuffer = new ImageBuffer(72, 24);
		barBuffer.drawImage("/showBar.png", 0, 0);
		// The width is moodLevels * 100 * 72 / 10000, so a level of 50 gives 360000 / 10000 = 36
		// and a level of 100 fills all 72 pixels; integer division rounds down.
		barBuffer.drawRepeated("/s1.png", 0, 0, (canvas.moodLevels[2] * 100 * 72) / 10000, 1, 0);
		barBuffer.drawRepeated("/s2.png", 0, 8, (canvas.moodLevels[1] * 100 * 72) / 10000, 1, 0);
		barBuffer.drawRepeated("/s3.png", 0, 16, (canvas.moodLevels[0] * 100 * 72) / 10000, 1, 0);
		statusPanel.setImage(barBuffer.getImage(), 1, 72, 8);
		barBuffer.release();
		barBuffer = null;
		animationFrame = 0;
		// Setting the counter to 0 makes the `advanceAnimation` call below switch frames at once:
		// the counter drops to -1, is reset to 50, and the frame becomes 1.
		animationCounter = 0;
		advanceAnimation();
	}

	/**
	 * Counts down one tick per call; every `animationPeriod` calls (50 by default) it moves both
	 * panel layers to the next frame in the cycle 0, 1, 2, 0.
	 */
	private void advanceAnimation() {
		if (--animationCounter <= 0) {
			animationCounter = animationPeriod;
			animationFrame = ++animationFrame % 3;
			statusPanel.setFrame(0, animationFrame);
			statusPanel.setFrame(1, animationFrame);
		}
	}

	protected final void updateNetwork() {
		super.updateNetwork();
		advanceAnimation();
		// Requests are stepped only once the pet has been built; in phase -5 this call loads the
		// pet instead.
		if (state == 0) {
			dispatchRequest();
		} else if (state == -5) {
			// The table's second row holds '~'-separated columns; the first three are turned into
			// per-action frame orders, frame timings and walk offsets, with '#' splitting actions
			// and '%' splitting values.
			textRows = TextUtil.parseTable(
					"|petActionOrder~petActionFrame~petWalkOffset~petImageW~petImageH~petStartY|#0%2#6%7%8#9%10%11#4%5%6#0%1%2#0%1%2#0%1%2#3%4%5#6%7%8~#3%3#3%3%3#3%3%3#3%3%3#3%3%3#15%8%5#8%8%8#8%8%8#8%8%8~10%14~86~105~160");
			int[][] petActionOrderArrays = TextUtil.parseIntTable(textRows[1][0], "#", "%");
			int[][] petActionFrameArrays = TextUtil.parseIntTable(textRows[1][1], "#", "%");
			int[] walkOffsets = TextUtil.parseIntList(textRows[1][2], "%");

			pet = null;
			pet = new PetActorGroup(graphics, canvasWidth, 79);
			pet.setPosition(0, 92);
			pet.setVisible(false);
			int[] petMovePositionsX = new int[]{22, 23, 10, 197, 31, 148, 48, 165, 61, 141};
			int[] petMovePositionsY = new int[]{0, 92, 96, 89, 70};
			// The X list holds pairs of values and the Y list holds five values; both are handed
			// to the pet together with the count 4.
			pet.setMovePoints(4, petMovePositionsX, petMovePositionsY);
			String[] spritePaths = new String[]{"/pt/pmX.png", "/pt/pm1.png",
					"/pt/pm2.png", "/pt/pm3.png", "/pt/pmA.png"};
			int[] imageSizes = new int[]{176, 212, 65, 79, 56, 68, 47, 58, 88, 105};
			pet.loadImages(spritePaths, imageSizes);
			pet.loadActions("/pt/pm1.png", 65, 79, petActionOrderArrays,
					petActionFrameArrays, walkOffsets, 4 * 1000);
			pet.setVisible(true);

			textRows = null;
			// The sprite view is hidden once the pet is ready, and `state` 0 from here on lets
			// `dispatchRequest` run.
			spriteView.setVisible(false);

			state = 0;
		}
	}

	/**
	 * Uses an item from category 1 (items 0-5, food), 2 (items 6-9, toys) or 3 (items 10-12,
	 * cleaning). Steps 2, 4 and 8 wait for the select key in `keyPressed`, and a soft key at step
	 * 2 or 4 backs out. Step 5 uses the chosen item, and step 6 counts `frameCount` down while the
	 * pet's action plays.
	 */
	private void useItem(int category) {
		switch (requestStep) {
			case 0 :
				showSpriteView();
				noItems = false;
				requestStep++;
				break;
			case 1 :
				spriteView.setVisible(false);
				int startIndex = 0;
				int endIndex = 0;
				// Any other category leaves the range as 0..0, so only item 0 is checked.
				switch (category) {
					case 1 :
						startIndex = 0;
						endIndex = 5;
						break;
					case 2 :
						startIndex = 6;
						endIndex = 9;
						break;
					case 3 :
						startIndex = 10;
						endIndex = 12;
						break;
				}

				int itemCount = 0;
				for (int i = startIndex; i <= endIndex; i++)
					if (canvas.itemCounts[i] > 0)
						itemCount++;

				System.out.println("itemCount:" + itemCount);

				if (itemCount == 0) {
					noItems = true;
					// Jumping to step 3 with `noItems` set shows the "please buy" message instead
					// of the confirm panel.
					requestStep = 3;
				} else {
					String[] items = new String[itemCount];
					int[] indexes = new int[itemCount];

					pendingItemIds = null;
					// `pendingItemIds` maps each list position to its real item index; with only
					// items 1 and 4 owned in the food range it becomes {1, 4}, so picking the
					// second row uses item 4.
					pendingItemIds = new int[itemCount];

					String[] countLabels = new String[itemCount];
					int j = 0;

					for (int k = startIndex; k <= endIndex; k++) {
						if (canvas.itemCounts[k] <= 0)
							continue;
						items[j] = canvas.itemNames[k];
						pendingItemIds[j] = k;
						indexes[j] = j;
						countLabels[j] = String.valueOf(canvas.itemCounts[k]);
						j++;
					}

					// The real item ids select the icons, and the list positions 0..itemCount-1
					// place labels and counts in the same order.
					buttonPanel.setIcons("/it/i.png", 25, pendingItemIds);
					buttonPanel.setLabels(items, indexes, 30, 100);
					buttonPanel.setCounts(countLabels, indexes, 80, 50);
					buttonPanel.setTitleImage("/piece01.png", 90, 17, 0);
					buttonPanel.setVisible(true);
					buttonPanel.setActive(true);

					requestStep++;
				}
				break;
			case 2 :
				break;
			case 3 :
				if (noItems) {
					buttonPanel.setVisible(false);
					buttonPanel.setActive(false);
					switch (category) {
						case 1 :
							dialogBox.setText("You have no food. Please buy!");
							break;
						case 2 :
							dialogBox.setText("You have no toys. Please buy!");
							break;
						case 3 :
							dialogBox.setText("You have no cleaning products. Please buy!");
							break;
					}
					dialogBox.setVisible(true);
					dialogBox.setActive(true);

					// The action ends here while the message stays open; with `request` back at
					// -1, the next select or soft key in `keyPressed` closes it.
					request = -1;
					requestStep = -1;
				} else {
					textPanel.setTitleImage("/piece01.png", 90, 17, 1);
					textPanel.setSelectedIndex(1);
					textPanel.setVisible(true);
					textPanel.setActive(true);
					buttonPanel.setActive(false);

					requestStep++;
				}
				break;
			case 4 :
				break;
			case 5 :
				// Selected index 0 means the use is confirmed, and any other index returns to the
				// item list at step 2. The panel starts on index 1 from step 3.
				if (textPanel.getSelectedIndex() == 0) {
					frameCount = actionDuration;
					// Action numbers 6, 7 and 8 match categories 1, 2 and 3.
					pet.playAction(5 + category);
					buttonPanel.setVisible(false);
					buttonPanel.setActive(false);
					int itemId = pendingItemIds[buttonPanel.getSelectedIndex()];
					canvas.itemCounts[itemId]--;
					// Each item owns three consecutive effect values, so item 7 passes
					// `itemEffects[21]`, `[22]` and `[23]`.
					canvas.adjustStats(canvas.itemEffects[itemId * 3],
							canvas.itemEffects[itemId * 3 + 1],
							canvas.itemEffects[itemId * 3 + 2]);
					canvas.setStateValue(3, itemId);
					// Redraws the corner mood bars so they show the stats just changed.
					initComponents();
					requestStep++;
				} else {
					buttonPanel.setActive(true);
					requestStep = 2;
				}
				textPanel.setVisible(false);
				textPanel.setActive(false);
				break;
			case 6 :
				// Waits `actionDuration` ticks for the pet's action before step 7 restores it.
				if (frameCount > 0)
					frameCount--;
				else
					requestStep++;
				break;
			case 7 :
				pet.resetAction();
				loadSprites();
				spriteView.setVisible(false);
				switch (category) {
					case 1 :
						dialogBox.setText("Delicious!");
						break;
					case 2 :
						dialogBox.setText("So funny!");
						break;
					case 3 :
						dialogBox.setText("I like cleaning!");
						break;
				}
				dialogBox.setVisible(true);
				dialogBox.setActive(true);
				requestStep++;
				break;
			case 8 :
				break;
			case 9 :
				dialogBox.setVisible(false);
				dialogBox.setActive(false);
				request = -1;
				requestStep = -1;
				break;
			default :
				System.out.println("useItem throw default");
				break;
		}
	}

	/**
	 * Shows the wish text chosen in the constructor and waits at step 1 until the select key moves
	 * it to step 2, which closes the dialog.
	 */
	private void showWish() {
		switch (requestStep) {
			case 0 :
				switch (wishIndex) {
					case 0 :
						dialogBox.setText("May I deliver the lunch today?");
						break;
					case 1 :
						dialogBox.setText("May I do homework with you today?");
						break;
					case 2 :
						dialogBox.setText("May I go to classmate home today?");
						break;
					case 3 :
						dialogBox.setText("Could you bring me school today?");
						break;
				}
				dialogBox.setVisible(true);
				dialogBox.setActive(true);
				requestStep++;
				break;
			case 1 :
				break;
			case 2 :
				dialogBox.setVisible(false);
				dialogBox.setActive(false);
				request = -1;
				requestStep = -1;
				break;
		}
	}

	/**
	 * Builds a full-screen status picture with the three mood bars and the cash amount, shows it,
	 * and waits at step 1 for the select key before hiding it at step 2.
	 */
	private void showStatus() {
		switch (requestStep) {
			case 0 :
				// A panel left by an earlier action is freed before a new one replaces it.
				if (statusBar != null) {
					statusBar.release();
					statusBar = null;
				}
				statusBar = new StatusBar(graphics, canvasWidth, canvasHeight);
				barBuffer = new ImageBuffer(canvasWidth, canvasHeight);
				barBuffer.drawImage("/status.png", 0, 0);
				barBuffer.drawRepeated("/s1.png", 134, 27, (canvas.moodLevels[2] * 100 * 72) / 10000, 1, 0);
				barBuffer.drawRepeated("/s2.png", 134, 65, (canvas.moodLevels[1] * 100 * 72) / 10000, 1, 0);
				barBuffer.drawRepeated("/s3.png", 134, 103, (canvas.moodLevels[0] * 100 * 72) / 10000, 1, 0);

				String cashStr = String.valueOf(canvas.cash);
				// Draws one 7x9 digit frame per character, 7 pixels apart: cash 305 draws frames
				// 3, 0 and 5 at x 135, 142 and 149. Only the first call gives the frame size; the
				// rest reuse the loaded image.
				barBuffer.drawFrame("/number.png", 135, 152, 7, 9, cashStr.charAt(0) - '0');
				for (int i = 1; i < cashStr.length(); i++)
					barBuffer.drawLoadedFrame("/number.png", null, 135 + i * 7, 152, cashStr.charAt(i) - '0');
				statusBar.addImage(barBuffer.getImage(), canvasWidth, canvasHeight, 0, 0, 0, false);
				statusBar.show(true, false);
				barBuffer.release();
				barBuffer = null;
				requestStep++;
				break;
			case 1 :
				break;
			case 2 :
				statusBar.show(false, false);
				request = -1;
				requestStep = -1;
				break;
		}
	}

	/**
	 * Builds a full-screen ranking picture from the four `gameStages` values as rows of marks plus
	 * their numbers at x 198, then waits at step 1 for the select key before hiding it.
	 */
	private void showRanking() {
		switch (requestStep) {
			case 0 :
				if (statusBar != null) {
					statusBar.release();
					statusBar = null;
				}
				statusBar = new StatusBar(graphics, canvasWidth, canvasHeight);
				barBuffer = new ImageBuffer(canvasWidth, canvasHeight);
				barBuffer.drawImage("/ranking.png", 0, 0);
				int gardenStage = canvas.gameStages[2];
				// odd counts put the extra mark on the upper row
				if (gardenStage % 2 != 0) {
					// A garden stage of 5 draws 3 marks on the upper row and 2 on the lower one; a
					// stage of 4 draws 2 on each.
					barBuffer.drawRepeated("/s01.png", 10, 42, gardenStage / 2 + 1, 9, 0);
					barBuffer.drawRepeated("/s01.png", 10, 52, gardenStage / 2, 9, 0);
				} else {
					barBuffer.drawRepeated("/s01.png", 10, 42, gardenStage / 2, 9, 0);
					barBuffer.drawRepeated("/s01.png", 10, 52, gardenStage / 2, 9, 0);
				}

				// The window game gets one row with one mark per stage, 4 pixels apart.
				barBuffer.drawRepeated("/s02.png", 9, 76, canvas.gameStages[0], 4, 0);

				int constructionStage = canvas.gameStages[1];
				if (constructionStage % 2 != 0) {
					barBuffer.drawRepeated("/s03.png", 13, 114, constructionStage / 2 + 1, 9, 0);
					barBuffer.drawRepeated("/s03.png", 13, 122, constructionStage / 2, 9, 0);
				} else {
					barBuffer.drawRepeated("/s03.png", 13, 114, constructionStage / 2, 9, 0);
					barBuffer.drawRepeated("/s03.png", 13, 122, constructionStage / 2, 9, 0);
				}
				int schoolStage = canvas.gameStages[3];
				// Each 18-pixel school mark stands for four stages; a stage of 9 draws 2 full
				// marks at x 16 and 34, then one extra mark at x 52 followed by 9 % 4 - 1 = 0
				// small marks.
				barBuffer.drawRepeated("/s06.png", 16, 146, schoolStage / 4, 18, 0);
				int extraMarks = schoolStage % 4;
				System.out.println("0456:" + extraMarks);
				if (extraMarks > 0) {
					barBuffer.drawImage("/s04.png", 16 + schoolStage / 4 * 18, 146);
					barBuffer.drawRepeated("/s05.png", 16 + schoolStage / 4 * 18 + 3, 146, schoolStage % 4 - 1, 4, 0);
				}

				String gardenStageStr = String.valueOf(canvas.gameStages[2]);
				// Subtracting 48, the code of '0', turns each digit character into its frame
				// index.
				barBuffer.drawFrame("/number.png", 198, 45, 7, 9, gardenStageStr.charAt(0) - 48);
				for (int i = 1; i < gardenStageStr.length(); i++)
					barBuffer.drawLoadedFrame("/number.png", null, 198 + i * 7, 45, gardenStageStr.charAt(i) - 48);
				String windowStageStr = String.valueOf(canvas.gameStages[0]);
				for (int i = 0; i < windowStageStr.length(); i++)
					barBuffer.drawLoadedFrame("/number.png", null, 198 + i * 7, 81, windowStageStr.charAt(i) - 48);
				String constructionStageStr = String.valueOf(canvas.gameStages[1]);
				for (int i = 0; i < constructionStageStr.length(); i++)
					barBuffer.drawLoadedFrame("/number.png", null, 198 + i * 7, 117, constructionStageStr.charAt(i) - 48);
				String schoolStageStr = String.valueOf(canvas.gameStages[3]);
				for (int i = 0; i < schoolStageStr.length(); i++)
					barBuffer.drawLoadedFrame("/number.png", null, 198 + i * 7, 150, schoolStageStr.charAt(i) - 48);

				statusBar.addImage(barBuffer.getImage(), canvasWidth, canvasHeight, 0, 0, 0, false);
				statusBar.show(true, false);
				barBuffer.release();
				barBuffer = null;
				requestStep++;
				break;
			case 1 :
				break;
			case 2 :
				statusBar.show(false, false);
				request = -1;
				requestStep = -1;
				break;
		}
	}

	/**
	 * Set when the chosen category holds no owned item, so step 3 of `useItem` shows the "please
	 * buy" message.
	 */
	boolean noItems;
	String[] helpText;
	int panelWidth;
	int panelHeight;
	int[] pendingItemIds;
	/**
	 * Splits the help strings into matching titles and bodies and shows the first page. Keys 13
	 * and 12 in `keyPressed` then move back and forward through the pages, and the select key at
	 * step 1 leads to step 2, which hides and frees the panel.
	 */
	private void showHelp() {
		switch (requestStep) {
			case 0 :
				helpTitles = null;
				helpTitles = TextUtil.split(helpText[0], "|");
				helpBodies = null;
				helpBodies = TextUtil.split(helpText[1], "|");
				helpIndex = 0;
				if (statusBar != null) {
					statusBar.release();
					statusBar = null;
				}
				statusBar = new StatusBar(graphics, canvasWidth, canvasHeight);

				statusBar.setBackground("/ui/hbg.png");
				statusBar.setTitle(helpTitles[helpIndex], 200, 20, 8, 10, 4);
				statusBar.setTextStyle(1, 0);
				statusBar.setBody(helpBodies[helpIndex], 200, 145, 8, 25);
				statusBar.show(true, true);
				statusBar.setFocused(false);
				requestStep++;
				break;
			case 1 :
				break;
			case 2 :
				statusBar.show(false, false);
				if (statusBar != null) {
					statusBar.release();
					statusBar = null;
				}
				request = -1;
				requestStep = -1;
				break;
		}
	}

	/**
	 * Asks for confirmation; index 0 goes on to leave, any other choice ends the action. Step 3
	 * only spends one update tick, and step 4 sets `currentScreen` to 0 and frees this screen.
	 */
	private void quit() {
		switch (requestStep) {
			case 0 :
				textPanel.setTitleImage("/piece01.png", 90, 17, 6);
				textPanel.setSelectedIndex(1);
				textPanel.setVisible(true);
				textPanel.setActive(true);
				requestStep++;
				break;
			case 1 :
				break;
			case 2 :
				if (textPanel.getSelectedIndex() == 0) {
					textPanel.setVisible(false);
					textPanel.setActive(false);
					requestStep++;
				} else {
					textPanel.setVisible(false);
					textPanel.setActive(false);
					request = -1;
					requestStep = -1;
				}
				break;
			case 3 :
				requestStep++;
				break;
			case 4 :
				active = false;
				canvas.currentScreen = 0;
				// The canvas drops its reference so a new pet screen is built the next time it is
				// needed.
				canvas.petScreen = null;
				release();
				break;
			default :
				System.out.println("logout throw default");
				break;
		}
	}

	/**
	 * Shows a warning, waits for select, then asks for confirmation and waits again; index 0 leads
	 * to step 5, which flushes the store, sets `currentScreen` to 3, frees this screen and exits
	 * the app.
	 */
	private void resetGame() {
		switch (requestStep) {
			case 0 :
				dialogBox.setText("All game data will be reset to default. Game will be then quitted.");
				dialogBox.setVisible(true);
				dialogBox.setActive(true);
				requestStep++;
				break;
			case 1 :
				break;
			case 2 :
				dialogBox.setVisible(false);
				dialogBox.setActive(false);
				textPanel.setTitleImage("/piece03.png", 120, 17, 3);
				textPanel.setSelectedIndex(1);
				textPanel.setVisible(true);
				textPanel.setActive(true);
				requestStep++;
				break;
			case 3 :
				break;
			case 4 :
				if (textPanel.getSelectedIndex() == 0) {
					textPanel.setVisible(false);
					textPanel.setActive(false);
					requestStep++;
				} else {
					textPanel.setVisible(false);
					textPanel.setActive(false);
					request = -1;
					requestStep = -1;
				}
				break;
			case 5 :
				canvas.flushStore();
				active = false;
				canvas.currentScreen = 3;
				canvas.petScreen = null;
				release();
				canvas.midlet.exitApp();
				break;
			default :
				System.out.println("logout throw default");
				break;
		}
	}

	/**
	 * Leaves at once on the first step: `currentScreen` becomes 2 and this screen is freed.
	 */
	private void goOut() {
		switch (requestStep) {
			case 0 :
				active = false;
				canvas.currentScreen = 2;
				canvas.petScreen = null;
				release();
				break;
			default :
				System.out.println("goOut throw default");
				break;
		}
	}

	/**
	 * Opens the volume panel with a selector whose lit frames follow `volumeLevel`. `keyPressed`
	 * changes the level with keys 13 and 12 while request 61 runs, and step 2 frees the panel and
	 * saves category 6.
	 */
	private void showOption() {
		switch (requestStep) {
			case 0 :
				selectorSprite = new ImageBox(graphics, "/sv.png", 9, 18, 6, 1);
				resetSelection(canvas.volumeLevel);
				selectorSprite.setFrames(selectionOrder);
				if (statusBar != null) {
					statusBar.release();
					statusBar = null;
				}
				statusBar = new StatusBar(graphics, panelWidth, panelHeight);
				statusBar.addImage("/sbg.png", panelWidth, panelHeight, 0, 0, 0, false);
				// (136 - 87) / 2 = 24, which is the x offset given to this title piece.
				statusBar.addImage("/piece03.png", 120, 17, 2, (panelWidth - 87) / 2, 10, false);
				// (136 - 116) / 2 = 10, which centres the 116-pixel strip in the 136-pixel panel.
				statusBar.addImage("/sn.png", 116, 26, 0, (panelWidth - 116) / 2, 30, true);
				statusBar.addSprite(selectorSprite, 56, 18, 69, 35, false);
				statusBar.setScreenSize(canvasWidth, canvasHeight);
				statusBar.show(true, true);
				requestStep++;
				break;
			case 1 :
				break;
			case 2 :
				if (statusBar != null) {
					statusBar.release();
					statusBar = null;
				}
				canvas.saveCategory(6);
				request = -1;
				requestStep = -1;
				break;
		}
	}

	// marks the first idx + 1 entries as selectable and clears the rest to -1
	private void resetSelection(int idx) {
		// With `idx` 2 the array becomes {0, 1, 2, -1, -1, -1}; `Math.min` keeps a large `idx`
		// within the six entries.
		TextUtil.fill(selectionOrder, -1);
		for (int i = 0; i < Math.min(idx + 1, selectionOrder.length); i++)
			selectionOrder[i] = i;
	}

	/**
	 * Called once from `keyPressed` when a request starts and then on every ready update tick, so
	 * each handler must act on `requestStep` and return rather than block. Ids with no handler are
	 * reset to -1.
	 */
	private void dispatchRequest() {
		// while the overlay is shown only requests 31 and 70 get through
		if (overlayActive && request != 31 && request != 70) {
			request = -1;
			return;
		}
		switch (request) {
			case 0 :
				useItem(1);
				break;
			case 10 :
				useItem(3);
				break;
			case 20 :
				useItem(2);
				break;
			case 30 :
				goOut();
				break;
			case 40 :
				showStatus();
				break;
			case 41 :
				showWish();
				break;
			case 50 :
				showRanking();
				break;
			case 60 :
				showHelp();
				break;
			case 61 :
				showOption();
				break;
			case 62 :
				resetGame();
				break;
			case 63 :
				quit();
				break;
			default :
				request = -1;
				return;
		}
	}

	/**
	 * The base screen and the pet see every key first. With no request running, keys go to the
	 * menu, and select or soft keys close any leftover dialog. With a request running, keys go to
	 * every panel and then move the request's waiting step forward.
	 */
	protected final void keyPressed(int keyCode) {
		super.keyPressed(keyCode);
		if (pet != null)
			pet.keyPressed(keyCode);

		if (state == -3) {
			state = 0;
			dialogBox.setVisible(false);
			dialogBox.setActive(false);
		}

		if (state == 0) {
			if (request == -1) {
				int id = -1;
				// A menu id starts its action right away at step 0 instead of waiting for the next
				// update tick.
				if ((id = menu.handleKey(keyCode)) != -1) {
					request = id;
					requestStep = 0;
					dispatchRequest();
				}
				if ((keyCode == 16 || keyCode == 17 || keyCode == 10)
						&& request == -1) {
					dialogBox.setVisible(false);
					dialogBox.setActive(false);
				}
			} else {
				buttonPanel.keyPressed(keyCode);
				textPanel.keyPressed(keyCode);
				dialogBox.keyPressed(keyCode);
				itemGrid.keyPressed(keyCode);
				listPanel.keyPressed(keyCode);
				if (keyCode == 13 && request == 61) {
					// Volume stays within 0 to 5 (`selectionOrder.length - 1`), and the selector
					// frames are rebuilt after each change.
					canvas.volumeLevel = Math.max(0, canvas.volumeLevel - 1);
					resetSelection(canvas.volumeLevel);
					selectorSprite.setFrames(selectionOrder);
				} else if (keyCode == 12 && request == 61) {
					canvas.volumeLevel = Math.min(selectionOrder.length - 1, canvas.volumeLevel + 1);
					resetSelection(canvas.volumeLevel);
					selectorSprite.setFrames(selectionOrder);
				} else if (keyCode == 13 && request == 60) {
					// Adding the length before the modulo keeps the index from going negative: on
					// page 0 with 8 pages, (0 - 1 + 8) % 8 gives page 7.
					helpIndex = (helpIndex - 1 + helpTitles.length) % helpTitles.length;
					statusBar.updateTitle(helpTitles[helpIndex], 0);
					statusBar.updateBody(helpBodies[helpIndex], 0);
				} else if (keyCode == 12 && request == 60) {
					helpIndex = (helpIndex + 1 + helpTitles.length)% helpTitles.length;
					statusBar.updateTitle(helpTitles[helpIndex], 0);
					statusBar.updateBody(helpBodies[helpIndex], 0);
				}

				// Key 16 moves a request only out of the steps where its handler waits: step 1 for
				// most actions, steps 2, 4 and 8 for item use, and steps 1 and 3 for reset.
				if (keyCode == 16) {
					switch (request) {
						case 0 :
						case 10 :
						case 20 :
							switch (requestStep) {
								case 2 :
								case 4 :
								case 8 :
									requestStep++;
									break;
								default :
									System.out.println("SELECT@" + request + ":" + requestStep);
									break;
							}
						case 21 :
							break;
						case 40 :
							switch (requestStep) {
								case 1 :
									requestStep++;
									break;
							}
							break;
						case 41 :
							switch (requestStep) {
								case 1 :
									requestStep++;
									break;
							}
							break;
						case 50 :
							switch (requestStep) {
								case 1 :
									requestStep++;
									break;
							}
							break;
						case 60 :
							switch (requestStep) {
								case 1 :
									requestStep++;
									break;
							}
							break;
						case 61 :
							switch (requestStep) {
								case 1 :
									requestStep++;
									break;
							}
							break;
						case 62 :
							switch (requestStep) {
								case 1 :
								case 3 :
									requestStep++;
									break;
							}
							break;
						case 63 :
							switch (requestStep) {
								case 1 :
									requestStep++;
									break;
							}
							break;
						default :
							System.out.println("press select throw default");
							break;
					}
				}

				// Keys 17 and 10 back out of item use: at step 2 they end the action and show the
				// menu again, and at step 4 they return from the confirm panel to the item list.
				if (keyCode == 17 || keyCode == 10) {
					switch (request) {
						case 0 :
						case 10 :
						case 20 :
							switch (requestStep) {
								case 2 :
									buttonPanel.setVisible(false);
									buttonPanel.setActive(false);
									request = -1;
									requestStep = -1;
									menu.show();
									loadSprites();
									break;
								case 4 :
									buttonPanel.setActive(true);
									textPanel.setVisible(false);
									textPanel.setActive(false);
									requestStep = 2;
							}
						case 21 :
							break;
						case 100 :
							switch (requestStep) {
								case 1 :
									request = -1;
									requestStep = -1;
									break;
							}
							break;
						case 50 :
							break;
						default :
							System.out.println("press soft throw default");
							break;
					}
				}
			}
		}
	}

	/**
	 * Releases are passed to the dialog and item grid only once the pet screen is ready.
	 */
	protected final void keyReleased(int keyCode) {
		super.keyReleased(keyCode);
		if (state == 0) {
			dialogBox.keyReleased(keyCode);
			itemGrid.keyReleased(keyCode);
		}
	}

	/**
	 * Frees each resource this screen owns and clears its field; the null checks skip anything
	 * never created or already freed.
	 */
	public final void release() {
		super.release();
		if (menu != null) {
			menu.release();
			menu = null;
		}

		if (homeImage != null) {
			homeImage.release();
			homeImage = null;
		}

		if (extraImage != null) {
			extraImage.release();
			extraImage = null;
		}

		if (pet != null) {
			pet.release();
			pet = null;
		}

		if (statusPanel != null) {
			statusPanel.release();
			statusPanel = null;
		}

		if (selectorSprite != null) {
			selectorSprite.release();
			selectorSprite = null;
		}

	}

}
