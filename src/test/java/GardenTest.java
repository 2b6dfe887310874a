/*
 * Checks the maze game at site 4. A breadth-first search finds the keys that lead to the exit for
 * a full run, and small hand-made grids test walls, pickups, hazards, clearing with the fire key
 * and the time limit directly on PuzzleStage.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class GardenTest
{
	/**
	 * The keys that walk the pet to the exit, round fire and holes
	 */
	static int[] wayOut(PuzzleStage maze)
	{
		// Cells are numbered row * cols + col; each is queued at most once, so a queue the size of
		// the grid is enough.
		int size = maze.cols * maze.rows;
		int[] from = new int[size];
		java.util.Arrays.fill(from, -1);
		int[] queue = new int[size];
		int start = maze.petRow * maze.cols + maze.petCol;
		int head = 0;
		int tail = 0;
		queue[tail++] = start;
		// Marking the start as its own parent keeps it from being queued again and ends the path
		// walks below.
		from[start] = start;
		int[] keys = { 12, 13, 15, 14 };
		// Same order as keys: right is +1, left -1, down +cols, up -cols.
		int[] steps = { 1, -1, maze.cols, -maze.cols };
		int exit = -1;
		while (head < tail)
		{
			int cell = queue[head++];
			if (maze.cells[cell / maze.cols][cell % maze.cols] == PuzzleStage.EXIT)
			{
				exit = cell;
				break;
			}
			for (int i = 0; i < 4; i++)
			{
				int next = cell + steps[i];
				byte thing = maze.cells[next / maze.cols][next % maze.cols];
				if (from[next] == -1 && thing != PuzzleStage.WALL && thing != PuzzleStage.FIRE
						&& thing != PuzzleStage.HOLE)
				{
					from[next] = cell;
					queue[tail++] = next;
				}
			}
		}
		int length = 0;
		// The first pass counts the steps back from the exit so the array can be filled from its
		// end.
		for (int cell = exit; cell != start; cell = from[cell])
		{
			length++;
		}
		int[] way = new int[length];
		for (int cell = exit; cell != start; cell = from[cell])
		{
			int step = cell - from[cell];
			// For example, with cols 5, a step from 6 to 7 is +1 (key 12), and from 6 to 11 is +5
			// (key 15).
			way[--length] = step == 1 ? 12 : step == -1 ? 13 : step > 0 ? 15 : 14;
		}
		return way;
	}

	@Test
	public void walkingToTheExitWinsTheStage() throws Exception
	{
		GameRig rig = GameRig.fresh();
		GameStage game = MapTest.play(rig, 4);
		rig.frames(30);
		assertFalse(rig.canvas.turned);
		PuzzleStage maze = (PuzzleStage) game.subScreen;
		int[] way = wayOut(maze);
		for (int i = 0; i < way.length; i++)
		{
			rig.press(way[i]);
		}
		rig.frames(30);
		assertTrue(rig.canvas.turned);
		assertEquals(1, game.stage);
		rig.press(16);
		rig.frames(3);
		assertEquals(1, rig.canvas.gameStages[2]);
		assertEquals(10, rig.canvas.playScreen.mode);
	}

	static PuzzleStage maze(byte[][] cells)
	{
		// A bare PuzzleStage on an offscreen image; its grid is then replaced by the test's cells.
		PuzzleStage maze = new PuzzleStage(Image.createImage(176, 220).getGraphics(), 0, 176, 220, true);
		maze.cells = cells;
		maze.rows = cells.length;
		maze.cols = cells[0].length;
		return maze;
	}

	@Test
	public void wallsStopAndClockFireHoleAndCakeActOnEntry()
	{
		byte[][] cells = { { 1, 1, 1, 1, 1 }, { 1, 0, 3, 4, 1 }, { 1, 6, 1, 5, 1 }, { 1, 1, 1, 1, 1 } };
		PuzzleStage maze = maze(cells);
		// The row above is wall, so the pet stays in row 1.
		maze.keyPressed(14);
		assertEquals(1, maze.petRow);
		long limit = maze.limit;
		maze.keyPressed(12);
		assertEquals(limit + PuzzleStage.CLOCK_MILLIS, maze.limit);
		assertEquals(PuzzleStage.FLOOR, cells[1][2]);
		maze.keyPressed(12);
		assertEquals(PuzzleStage.LOST, maze.getState());
		// After the loss, keys no longer move the pet.
		maze.keyPressed(13);
		assertEquals(3, maze.petCol);

		// The same cells array is reused, so the cell taken in the first run is already floor.
		maze = maze(cells);
		maze.keyPressed(15);
		assertTrue(maze.hasCake);
		maze.keyPressed(14);
		maze.keyPressed(12);
		maze.keyPressed(12);
		maze.keyPressed(15);
		assertEquals(PuzzleStage.LOST, maze.getState());
	}

	@Test
	public void cakeLetsSelectClearAnObstacleBeside()
	{
		byte[][] cells = { { 1, 1, 1, 1, 1 }, { 1, 0, 6, 4, 1 }, { 1, 1, 1, 2, 1 }, { 1, 1, 1, 1, 1 } };
		PuzzleStage maze = maze(cells);
		maze.keyPressed(16);
		assertEquals(PuzzleStage.FLOOR, cells[1][1]);
		maze.keyPressed(12);
		maze.keyPressed(16);
		assertEquals(PuzzleStage.FLOOR, cells[1][3]);
		assertFalse(maze.hasCake);
		maze.keyPressed(12);
		maze.keyPressed(15);
		assertEquals(PuzzleStage.WON, maze.getState());
	}

	@Test
	public void timeRunsOutButNotWhilePaused() throws Exception
	{
		PuzzleStage maze = maze(new byte[][] { { 1, 1, 1 }, { 1, 0, 1 }, { 1, 1, 1 } });
		// Leaves 200 ms of the limit before a 300 ms pause.
		maze.startTime -= maze.limit - 200;
		maze.pause();
		Thread.sleep(300);
		maze.paint();
		assertEquals(PuzzleStage.PLAYING, maze.getState());
		maze.resume();
		// The 300 ms spent paused is credited back, so time has not run out; the next 300 ms use
		// up the rest.
		maze.addPausedTime(300);
		maze.paint();
		assertEquals(PuzzleStage.PLAYING, maze.getState());
		Thread.sleep(300);
		maze.paint();
		assertEquals(PuzzleStage.OUT_OF_TIME, maze.getState());
		maze.keyPressed(12);
		assertEquals(1, maze.petCol);
	}
}
