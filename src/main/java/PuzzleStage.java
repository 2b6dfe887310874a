/*
 * Builds a maze for the stage and places hazards and items off its only solution, then moves the
 * pet cell by cell on key presses against a countdown. carve must run before findPath, and
 * findPath before place, which reads the marked path. One Random seeded with the stage number
 * feeds both carving and placing, so a stage always gets the same layout. paint checks the clock
 * each frame, then draws the cells, whose byte values index COLORS.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Classmate's garden: a maze to walk to its exit before the time runs out. A clock adds time,
 * fire or a hole ends the game, a cake lets the next select clear a fire or hole beside the pet.
 * Mazes grow and time shrinks as stages rise.
 */
public final class PuzzleStage extends StageView
{
	static final byte FLOOR = 0;
	static final byte WALL = 1;
	static final byte EXIT = 2;
	static final byte CLOCK = 3;
	static final byte FIRE = 4;
	static final byte HOLE = 5;
	static final byte CAKE = 6;
	static final int CLOCK_MILLIS = 10000;
	static final int TOP = 20;
	static final int[] COLORS = { 0xFFFFFF, 0x505050, 0x00C000, 0x2060FF, 0xFF2000, 0x000000, 0xFF60C0 };
	byte[][] cells;
	int cols;
	int rows;
	int petCol = 1;
	int petRow = 1;
	long limit;
	boolean hasCake;
	int cellSize;

	public PuzzleStage(Graphics g, int stage, int width, int height, boolean easyMode)
	{
		super(g, stage, width, height);
		this.easyMode = easyMode;
		// Example stage 8: 4 rooms across, so cols 9 and rows 11, giving 5 room rows; limit is
		// 60000 - 4000 = 56000 ms.
		int roomCols = 3 + stage / 8;
		this.cols = roomCols * 2 + 1;
		this.rows = roomCols * 2 + 3;
		// Largest square cell that fits both ways below the TOP strip; e.g. 176x208 at stage 0
		// (7x9 cells) gives min(25, 20) = 20.
		this.cellSize = Math.min(width / this.cols, (height - TOP) / this.rows);
		this.limit = 60000 - stage * 500;
		Random random = new Random(stage);
		carve(random);
		// rows - 2 and cols - 2 are both odd, so the exit sits on the bottom-right room, which
		// carve reaches like every room.
		this.cells[this.rows - 2][this.cols - 2] = EXIT;
		boolean[] onPath = new boolean[this.cols * this.rows];
		findPath(1, 1, -1, onPath);
		place(random, onPath, FIRE, 1 + stage / 10);
		place(random, onPath, HOLE, 1 + stage / 15);
		place(random, onPath, CLOCK, 1);
		place(random, onPath, CAKE, 1);
		start();
	}

	/**
	 * A maze with one way between any two rooms (rooms at odd cells), dug from the first room
	 */
	private void carve(Random random)
	{
		this.cells = new byte[this.rows][this.cols];
		for (int r = 0; r < this.rows; r++)
		{
			for (int c = 0; c < this.cols; c++)
			{
				this.cells[r][c] = WALL;
			}
		}
		int[] stack = new int[this.cols * this.rows];
		int depth = 0;
		// Cells are stored as indices r * cols + c; each is pushed only as it turns from WALL to
		// FLOOR, so the stack never outgrows cols * rows.
		stack[depth++] = this.cols + 1;
		this.cells[1][1] = FLOOR;
		int[] steps = { 2, -2, 2 * this.cols, -2 * this.cols };
		while (depth > 0)
		{
			int cell = stack[depth - 1];
			int open = 0;
			int[] choices = new int[4];
			for (int i = 0; i < 4; i++)
			{
				int next = cell + steps[i];
				int r = next / this.cols;
				int c = next % this.cols;
				// The column check keeps a sideways step from wrapping onto another row; the
				// bounds keep the outer ring WALL, so neighbour lookups elsewhere never leave the
				// array.
				if (r > 0 && r < this.rows - 1 && c > 0 && c < this.cols - 1
						&& Math.abs(c - cell % this.cols) <= 2 && this.cells[r][c] == WALL)
				{
					choices[open++] = next;
				}
			}
			if (open == 0)
			{
				depth--;
				continue;
			}
			int next = choices[Math.abs(random.nextInt() % open)];
			// The mean of two indices two cells apart is the wall cell between them, e.g. 8 and 10
			// give 9.
			int between = (cell + next) / 2;
			this.cells[between / this.cols][between % this.cols] = FLOOR;
			this.cells[next / this.cols][next % this.cols] = FLOOR;
			stack[depth++] = next;
		}
	}

	/**
	 * Marks the way from a cell to the exit; true if the exit lies that way
	 */
	private boolean findPath(int col, int row, int from, boolean[] onPath)
	{
		if (this.cells[row][col] == EXIT)
		{
			onPath[row * this.cols + col] = true;
			return true;
		}
		int[][] moves = { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } };
		for (int i = 0; i < 4; i++)
		{
			int c = col + moves[i][0];
			int r = row + moves[i][1];
			// Skipping only the cell just come from is enough, because the carved maze has no
			// loops.
			if (r * this.cols + c != from && this.cells[r][c] != WALL
					&& findPath(c, r, row * this.cols + col, onPath))
			{
				onPath[row * this.cols + col] = true;
				return true;
			}
		}
		return false;
	}

	/**
	 * Puts things on floor cells off the way to the exit
	 */
	private void place(Random random, boolean[] onPath, byte thing, int count)
	{
		// At most 500 draws, so fewer than count things may be placed when free floor is scarce.
		for (int tries = 0; count > 0 && tries < 500; tries++)
		{
			int cell = Math.abs(random.nextInt() % (this.cols * this.rows));
			if (!onPath[cell] && this.cells[cell / this.cols][cell % this.cols] == FLOOR)
			{
				this.cells[cell / this.cols][cell % this.cols] = thing;
				count--;
			}
		}
	}

	public final void keyPressed(int keyCode)
	{
		if (this.state != PLAYING)
		{
			return;
		}
		if (keyCode == 16 && this.hasCake)
		{
			// With a cake, select clears the first fire or hole found right, left, below or above
			// and ends there; otherwise the key falls through as a move of zero.
			int[][] beside = { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } };
			for (int i = 0; i < 4; i++)
			{
				byte[] row = this.cells[this.petRow + beside[i][1]];
				int col = this.petCol + beside[i][0];
				if (row[col] == FIRE || row[col] == HOLE)
				{
					row[col] = FLOOR;
					this.hasCake = false;
					return;
				}
			}
		}
		// Keys 12 and 13 move right and left, 15 and 14 down and up; other keys leave the pet in
		// place.
		int col = this.petCol + (keyCode == 12 ? 1 : keyCode == 13 ? -1 : 0);
		int row = this.petRow + (keyCode == 15 ? 1 : keyCode == 14 ? -1 : 0);
		if (this.cells[row][col] == WALL)
		{
			return;
		}
		this.petCol = col;
		this.petRow = row;
		switch (this.cells[row][col])
		{
		case EXIT:
			this.state = WON;
			break;
		case FIRE:
		case HOLE:
			this.state = LOST;
			break;
		case CLOCK:
			this.limit += CLOCK_MILLIS;
			this.cells[row][col] = FLOOR;
			break;
		case CAKE:
			this.hasCake = true;
			this.cells[row][col] = FLOOR;
			break;
		}
	}

	final long timeLeft()
	{
		return Math.max(0, this.limit - elapsed());
	}

	public final void paint()
	{
		// Time runs out only when paint is called.
		if (this.state == PLAYING && timeLeft() == 0)
		{
			this.state = OUT_OF_TIME;
		}
		this.graphics.setColor(0xFFFFFF);
		this.graphics.fillRect(0, 0, this.width, this.height);
		int left = (this.width - this.cols * this.cellSize) / 2;
		for (int r = 0; r < this.rows; r++)
		{
			for (int c = 0; c < this.cols; c++)
			{
				this.graphics.setColor(COLORS[this.cells[r][c]]);
				this.graphics.fillRect(left + c * this.cellSize, TOP + r * this.cellSize, this.cellSize,
						this.cellSize);
			}
		}
		this.graphics.setColor(0xFF9000);
		this.graphics.fillArc(left + this.petCol * this.cellSize + 1, TOP + this.petRow * this.cellSize + 1,
				this.cellSize - 2, this.cellSize - 2, 0, 360);
	}

	public final void paintOverlay()
	{
		this.graphics.setColor(0);
		this.graphics.drawString("Time " + timeLeft() / 1000 + (this.hasCake ? "  Cake" : ""), 2, 2,
				Graphics.TOP | Graphics.LEFT);
	}
}
