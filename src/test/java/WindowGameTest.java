/*
 * Tests the window arithmetic game, played from the map with eight questions and one answered
 * wrong. It checks the stage result and the stored record. It also confirms every stored answer in
 * both data sets by writing it into its pattern and checking the sum digit by digit.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class WindowGameTest
{
	/**
	 * Answers the window game's eight questions, the first wrong ones wrong
	 */
	static void answer(GameRig rig, GameStage game, int wrong) throws Exception
	{
		for (int i = 0; i < 8; i++)
		{
			// Index 1 of the answer entry is the right key, and a wrong press uses the next digit,
			// so 9 wraps to 0.
			int right = game.answerTable[game.patternRow][game.patternCol][1];
			rig.press(i < wrong ? (right + 1) % 10 : right);
			rig.frames(12);
			// Twelve frames after the press, mark frame 1 shows a wrong answer and 0 a right one.
			int[] mark = (int[]) GameRig.field(game.resultBoard, "frames");
			assertEquals(i < wrong ? 1 : 0, mark[0]);
			rig.frames(12);
		}
	}

	@Test
	public void eightAnswersPassTheStage() throws Exception
	{
		GameRig rig = GameRig.fresh();
		GameStage game = MapTest.play(rig, 3);
		rig.frames(60);
		assertTrue(GameRig.visible(game.boardA));
		rig.press(15, 20);
		assertFalse(GameRig.visible(game.boardA));
		answer(rig, game, 1);
		rig.frames(40);
		assertEquals(1, game.stage);
		rig.press(16);
		rig.frames(2);
		assertEquals(1, rig.canvas.gameStages[0]);
		// The cleared stage is stored as the text "1" in record 1.
		assertEquals("1", rig.canvas.gameStageStore.getRecord(1));
		assertEquals(10, rig.canvas.playScreen.mode);
	}

	@Test
	public void everyStoredDigitAnswersItsQuestion()
	{
		checkAnswers(new StageDataLow().getPatterns(), new StageDataLow().getAnswers());
		checkAnswers(new StageDataHigh().getPatterns(), new StageDataHigh().getAnswers());
	}

	/**
	 * Writes each answer into its cell and checks the sum: the bottom grid's rows and the top
	 * row's terms before '=' add up to the number after it
	 */
	static void checkAnswers(int[][][] patterns, int[][][] answers)
	{
		assertEquals(4, patterns.length);
		for (int row = 0; row < 4; row++)
		{
			for (int q = 0; q < patterns[row].length; q++)
			{
				int[] cells = (int[]) patterns[row][q].clone();
				// The answer cell must be blank, and digit d is written as code d+1, so 0 stays
				// free for blank cells.
				assertEquals(0, cells[answers[row][q][0]]);
				cells[answers[row][q][0]] = answers[row][q][1] + 1;
				int left = 0;
				for (int r = 0; r < 3; r++)
				{
					// Cells 9 to 23 hold the bottom grid as three rows of five cells, each read as
					// one number and added in.
					left += number(cells, 9 + r * 5, 14 + r * 5);
				}
				int equals = 0;
				// Code 12 marks '=' and 11 separates terms, so cells {3,11,4,12,6} read as 2 + 3 =
				// 5.
				while (cells[equals] != 12)
				{
					equals++;
				}
				for (int start = 0; start < equals;)
				{
					int end = start;
					while (end < equals && cells[end] != 11)
					{
						end++;
					}
					left += number(cells, start, end);
					start = end + 1;
				}
				assertEquals("row " + row + " question " + q, left, number(cells, equals + 1, 9));
			}
		}
	}

	static int number(int[] cells, int from, int to)
	{
		int value = 0;
		for (int i = from; i < to; i++)
		{
			// Only codes 1 to 10 are digits 0 to 9, and other codes are skipped, so {2,4} reads as
			// 13.
			if (cells[i] >= 1 && cells[i] <= 10)
			{
				value = value * 10 + cells[i] - 1;
			}
		}
		return value;
	}
}
