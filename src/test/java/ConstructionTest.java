/*
 * Plays the game at map site 5 through GameRig, checking a jump, a win, a loss to a hazard,
 * pausing and quitting, and the ending after the last stage.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ConstructionTest
{
	@Test
	public void runnerJumpsAndPassesEnoughObstaclesToWin() throws Exception
	{
		GameRig rig = GameRig.fresh();
		GameStage game = MapTest.play(rig, 5);
		assertEquals(3, game.subState);
		int y = game.playerSprite.getY();
		rig.press(14);
		assertEquals(4, game.subState);
		rig.frames(20);
		// After twenty frames the jump is over and the sprite is back at its starting height.
		assertEquals(y, game.playerSprite.getY());
		rig.press(12);
		assertEquals(20, game.subState);
		// Runs for up to 600 frames, stopping as soon as subState reaches 901.
		for (int i = 0; i < 600 && game.subState != 901; i++)
		{
			rig.frames(1);
		}
		assertEquals(1, game.stage);
		rig.press(16);
		rig.frames(3);
		assertEquals(1, rig.canvas.gameStages[1]);
		// The win is kept both in gameStages[1] and as text in record 2 of the stage store.
		assertEquals("1", rig.canvas.gameStageStore.getRecord(2));
	}

	@Test
	public void aFallingHazardEndsTheRun() throws Exception
	{
		GameRig rig = GameRig.fresh();
		GameStage game = MapTest.play(rig, 5);
		game.itemCooldown = 100;
		rig.frames(1);
		game.itemSprite = new com.dyna.media.MovingImage(game.graphics, "/ga/pl/i0.png", 30, 30);
		// An active item of type 4 is placed 20 pixels right of the player, at the same height.
		game.itemSprite.setPosition(game.playerSprite.getX() + 20, game.playerSprite.getY());
		game.itemType = 4;
		game.itemActive = true;
		rig.frames(40);
		assertEquals(901, game.subState);
		rig.press(16);
		rig.frames(3);
		// Losing leaves that stage count at 0.
		assertEquals(0, rig.canvas.gameStages[1]);
	}

	@Test
	public void pauseStopsTheClockAndQuitEndsTheGame() throws Exception
	{
		GameRig rig = GameRig.fresh();
		GameStage game = MapTest.play(rig, 5);
		rig.press(17);
		assertEquals(9000, game.mode);
		long deadline = game.deadline;
		Thread.sleep(300);
		rig.press(16);
		rig.frames(2);
		assertEquals(1, game.mode);
		// The deadline moved back by at least the 300 ms the game spent paused.
		assertTrue(game.deadline - deadline >= 300);

		// Hiding the canvas pauses the game the same way key 17 does.
		rig.canvas.hideNotify();
		assertEquals(9000, game.mode);
		rig.canvas.showNotify();
		rig.frames(1);
		rig.press(15);
		rig.press(16);
		rig.frames(5);
		assertNull(rig.canvas.playScreen.minigame);
		assertEquals(10, rig.canvas.playScreen.mode);
	}

	@Test
	public void finishingTheLastStageShowsTheEnding() throws Exception
	{
		GameRig rig = GameRig.fresh();
		// Every stage count is preset to 40, so finishing this game leads on to the ending screen
		// in mode 1006.
		rig.canvas.gameStages = new int[] { 40, 40, 40, 40 };
		GameStage game = MapTest.play(rig, 3);
		GameCanvas map = rig.canvas.playScreen;
		assertEquals(39, game.stage);
		WindowGameTest.answer(rig, game, 0);
		rig.frames(40);
		rig.press(16);
		rig.frames(3);
		assertEquals(1006, map.mode);
		assertTrue(GameRig.visible(map.dialog));
		rig.press(16);
		rig.frames(1);
		assertEquals(10, map.mode);
	}
}
