/*
 * Drives the home screen through GameRig's menu helper, each case from a fresh start with wiped
 * stores. It covers quitting, saving and reloading data, menu wrapping, feeding, status, wish,
 * record, help, options and reset.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HomeTest
{
	@Test
	public void quitAsksThenReturnsToTitle() throws Exception
	{
		GameRig rig = GameRig.fresh();
		PetScreen home = rig.home();
		rig.press(13);
		rig.press(16);
		// Opens the fourth entry of the last column, reached by one left press from column 0.
		rig.press(15, 3);
		rig.press(16);
		assertEquals(63, home.request);
		assertTrue(GameRig.visible(home.textPanel));
		// Fire with the default answer closes the question and keeps the same home screen.
		rig.press(16);
		assertEquals(-1, home.request);
		assertSame(home, rig.canvas.petScreen);

		rig.menu(6, 3);
		// One up press flips the answer, so the same fire now quits to screen 0 and drops the home
		// screen.
		rig.press(14);
		rig.press(16);
		rig.frames(3);
		assertEquals(0, rig.canvas.currentScreen);
		assertNull(rig.canvas.petScreen);
		assertNotNull(rig.canvas.menuScreen);
		assertNotNull(rig.home());
	}

	@Test
	public void savedDataIsThereAfterARestart() throws Exception
	{
		GameRig rig = GameRig.fresh();
		rig.home();
		rig.menu(6, 1);
		rig.press(13, 3);
		rig.press(16);
		GameCanvas2 canvas = rig.canvas;
		canvas.cash = 77;
		canvas.saveCategory(5);
		canvas.adjustStats(-10, -20, -30);
		canvas.itemCounts[4] = 3;
		canvas.setStateValue(3, 4);
		canvas.foundItems[7] = 1;
		canvas.setStateValue(1, 7);
		canvas.combinedItems[2] = 2;
		canvas.setStateValue(2, 2);
		canvas.gameStages[3] = 12;
		canvas.setStateValue(0, 3);
		// The restart below reads the stores that destroyApp left, without wiping them.
		rig.midlet.destroyApp(true);

		canvas = GameRig.start().canvas;
		// The level set by the three left presses on the option page.
		assertEquals(2, canvas.volumeLevel);
		assertEquals(77, canvas.cash);
		assertArrayEquals(new int[] { 90, 80, 70 }, canvas.moodLevels);
		assertEquals(3, canvas.itemCounts[4]);
		assertEquals(1, canvas.foundItems[7]);
		assertEquals(2, canvas.combinedItems[2]);
		assertEquals(12, canvas.gameStages[3]);
	}

	@Test
	public void menuWrapsOpensMovesAndCloses() throws Exception
	{
		GameRig rig = GameRig.fresh();
		MainMenu menu = rig.home().menu;
		rig.press(13);
		// Left from entry 0 wraps to entry 6 of seven; right from 6 wraps back to 0.
		assertEquals(6, menu.selected);
		rig.press(12);
		assertEquals(0, menu.selected);
		rig.press(12, 6);
		rig.press(16);
		assertEquals(MainMenu.STATE_SUB, menu.state);
		assertTrue(GameRig.visible(menu.textPanel));
		rig.press(15, 2);
		assertEquals(2, menu.textPanel.getSelectedIndex());
		// Key 17 closes the submenu and hides its list.
		rig.press(17);
		assertEquals(MainMenu.STATE_MAIN, menu.state);
		assertFalse(GameRig.visible(menu.textPanel));
	}

	@Test
	public void feedingWithoutFoodAsksToBuy() throws Exception
	{
		GameRig rig = GameRig.fresh();
		PetScreen home = rig.home();
		rig.menu(1, 0);
		assertEquals("You have no cleaning products. Please buy!", GameRig.text(home.dialogBox));
		assertTrue(GameRig.visible(home.dialogBox));
	}

	@Test
	public void feedingUsesTheChosenFood() throws Exception
	{
		GameRig rig = GameRig.fresh();
		GameCanvas2 canvas = rig.canvas;
		canvas.itemCounts[1] = 2;
		canvas.itemCounts[4] = 1;
		// Set before entering home, so the screen starts with these counts and this mood.
		canvas.moodLevels[0] = 50;
		PetScreen home = rig.home();
		rig.menu(0, 0);
		assertTrue(GameRig.visible(home.buttonPanel));
		rig.press(15);
		rig.press(16);
		rig.press(17);
		// Key 17 steps back one request step, and fire then goes forward again.
		assertEquals(2, home.requestStep);
		rig.press(16);
		rig.press(13);
		rig.press(16);
		assertEquals(0, canvas.itemCounts[4]);
		assertEquals(2, canvas.itemCounts[1]);
		assertArrayEquals(new int[] { 50, 100, 90 }, canvas.moodLevels);
		// Store record ids here are the item index plus one: itemCounts[4] is record 5.
		assertEquals("0", canvas.itemCountStore.getRecord(5));
		assertEquals("90", canvas.mainStore.getRecord(4));
		rig.frames(45);
		assertEquals("Delicious!", GameRig.text(home.dialogBox));
		rig.press(16);
		assertEquals(-1, home.request);
	}

	@Test
	public void statusWishAndRecordShowAndClose() throws Exception
	{
		GameRig rig = GameRig.fresh();
		PetScreen home = rig.home();
		rig.menu(4, 0);
		assertEquals(40, home.request);
		assertTrue(GameRig.visible(home.statusBar));
		rig.press(16);
		rig.frames(1);
		assertFalse(GameRig.visible(home.statusBar));
		rig.menu(4, 1);
		// The wish text can open with either phrase.
		assertTrue(GameRig.text(home.dialogBox).startsWith("May I") || GameRig.text(home.dialogBox).startsWith("Could you"));
		rig.press(16);
		rig.frames(1);
		rig.menu(5, 0);
		assertEquals(50, home.request);
		assertTrue(GameRig.visible(home.statusBar));
	}

	@Test
	public void helpTurnsItsEightPagesAndStatusOpensAfterIt() throws Exception
	{
		GameRig rig = GameRig.fresh();
		PetScreen home = rig.home();
		rig.menu(6, 0);
		assertEquals(8, home.helpTitles.length);
		rig.press(13);
		assertEquals(7, home.helpIndex);
		rig.press(12, 2);
		assertEquals(1, home.helpIndex);
		rig.press(16);
		rig.frames(1);
		// Help leaves no status bar built; one is made when status is opened.
		assertNull(home.statusBar);
		rig.menu(4, 0);
		assertEquals(40, home.request);
		assertTrue(GameRig.visible(home.statusBar));
	}

	@Test
	public void optionSetsAndSavesTheLevel() throws Exception
	{
		GameRig rig = GameRig.fresh();
		PetScreen home = rig.home();
		rig.menu(6, 1);
		rig.press(12);
		assertEquals(5, rig.canvas.volumeLevel);
		// Seven left presses from 5 stop at 0 and go no lower.
		rig.press(13, 7);
		assertEquals(0, rig.canvas.volumeLevel);
		assertArrayEquals(new int[] { 0, -1, -1, -1, -1, -1 }, home.selectionOrder);
		rig.press(12);
		rig.press(16);
		rig.frames(1);
		// The level is saved as text in record 1 of the main store.
		assertEquals("1", rig.canvas.mainStore.getRecord(1));
	}

	@Test
	public void resetWipesTheSavedDataAndQuits() throws Exception
	{
		GameRig rig = GameRig.fresh();
		rig.canvas.cash = 5;
		rig.canvas.saveCategory(5);
		PetScreen home = rig.home();
		rig.menu(6, 2);
		assertTrue(GameRig.text(home.dialogBox).startsWith("All game data"));
		rig.press(16);
		rig.frames(1);
		// The first confirmation, with the default answer, cancels and leaves no request.
		rig.press(16);
		assertEquals(-1, home.request);
		rig.menu(6, 2);
		rig.press(16);
		rig.frames(1);
		rig.press(14);
		rig.press(16);
		assertEquals(3, rig.canvas.currentScreen);
		assertNull(rig.canvas.mainStore);
		// A restart after the wipe begins again with 200 cash.
		assertEquals(200, GameRig.start().canvas.cash);
	}
}
