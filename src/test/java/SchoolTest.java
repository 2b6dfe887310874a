/*
 * Tests the note-hitting school minigame in two ways. One run plays it from the map, pressing only
 * for notes inside the bracket. A second run waits until the game ends. Other tests build a
 * ShootStage directly to check bracket hits, multi-press notes and the miss allowance.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SchoolTest
{
	@Test
	public void hittingTheNotesWinsAndLettingThemPassLoses() throws Exception
	{
		GameRig rig = GameRig.fresh();
		GameStage game = MapTest.play(rig, 1);
		rig.frames(10);
		ShootStage notes = (ShootStage) game.subScreen;
		assertEquals(100, notes.volume);
		assertFalse(rig.canvas.turned);
		// Presses once per note that still needs presses and sits in the bracket, for at most 1000
		// frames or until the sub-screen closes.
		for (int i = 0; i < 1000 && game.subScreen != null; i++)
		{
			for (int n = 0; n < notes.noteY.length; n++)
			{
				if (notes.presses[n] > 0 && notes.inBracket(n))
				{
					rig.press(16);
				}
			}
			rig.frames(1);
		}
		assertEquals(1, game.stage);
		rig.frames(5);
		rig.press(16);
		rig.frames(3);
		assertEquals(1, rig.canvas.gameStages[3]);

		rig.press(16);
		game = rig.canvas.playScreen.minigame;
		rig.frames(2);
		rig.press(16);
		rig.frames(400);
		assertTrue(rig.canvas.turned);
		assertEquals(1, game.stage);
		rig.press(16);
		rig.frames(3);
		assertEquals(1, rig.canvas.gameStages[3]);
	}

	static ShootStage notes(int[] presses)
	{
		// Builds the stage on a 176 by 220 image, with every note placed at zero so each test sets
		// note positions by hand.
		ShootStage notes = new ShootStage(Image.createImage(176, 220).getGraphics(), 0, 176, 220, 0);
		notes.presses = presses;
		notes.noteY = new int[presses.length];
		notes.start();
		return notes;
	}

	@Test
	public void onlyANoteInTheBracketIsHitAndNumberedNotesTakeThatManyPresses()
	{
		ShootStage notes = notes(new int[] { 3 });
		notes.noteY[0] = notes.bracketY - 40;
		notes.keyPressed(16);
		// A press outside the bracket is ignored, so all three presses remain.
		assertEquals(3, notes.presses[0]);
		notes.noteY[0] = notes.bracketY;
		notes.keyPressed(16);
		notes.keyPressed(16);
		assertEquals(1, notes.presses[0]);
		notes.keyPressed(16);
		assertEquals(1, notes.hits);
		notes.paint();
		assertEquals(ShootStage.WON, notes.getState());
	}

	@Test
	public void missesUpToTheAllowanceStillWin()
	{
		ShootStage notes = notes(new int[] { 1, 1, 1, 1 });
		// Notes at 500 have passed and count as misses, while the fourth is then hit.
		notes.noteY = new int[] { 500, 500, 500, 0 };
		notes.paint();
		assertEquals(3, notes.misses);
		notes.noteY[3] = notes.bracketY;
		notes.keyPressed(16);
		notes.paint();
		assertEquals(ShootStage.WON, notes.getState());

		// Four passed notes out of five are beyond the allowance, so the stage is lost.
		notes = notes(new int[] { 1, 1, 1, 1, 1 });
		notes.noteY = new int[] { 500, 500, 500, 500, 0 };
		notes.paint();
		assertEquals(ShootStage.LOST, notes.getState());
	}
}
