/*
 * Notes fall in one column toward a bracket; noteY and presses are parallel arrays, and a note
 * with presses 0 is gone, hit or missed. paint moves live notes while shooting and PLAYING, counts
 * misses and settles WON or LOST; keyPressed takes one press off the first live note in the
 * bracket. The Random is seeded with the stage, so a stage's notes are the same each time.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

/**
 * School: notes move down to the bracket; select while a note is inside it hits it, a numbered
 * note takes that many presses. A note that leaves the bracket unhit is a miss. More and faster
 * notes as stages rise.
 */
public final class ShootStage extends StageView
{
	static final int NOTE_SIZE = 16;
	static final int BRACKET_HEIGHT = 30;
	static final int ALLOWED_MISSES = 3;
	int volume;
	int[] noteY;
	int[] presses;
	int speed;
	int bracketY;
	int hits;
	int misses;
	boolean shooting;

	public ShootStage(Graphics g, int stage, int width, int height, int volume)
	{
		super(g, stage, width, height);
		this.volume = volume;
		this.speed = 2 + stage / 10;
		this.bracketY = height - 50;
		Random random = new Random(stage);
		int count = 8 + stage / 4;
		this.noteY = new int[count];
		this.presses = new int[count];
		for (int i = 0; i < count; i++)
		{
			// Each note starts 40 to 69 px above the one before, the first above y 0, so all begin
			// off screen and arrive spaced.
			this.noteY[i] = (i == 0 ? 0 : this.noteY[i - 1]) - 40 - Math.abs(random.nextInt() % 30);
			// A stage * 2 percent chance of a 2- or 3-press note; from stage 50 on, every note
			// gets one.
			this.presses[i] = Math.abs(random.nextInt() % 100) < stage * 2 ? 2 + Math.abs(random.nextInt() % 2) : 1;
		}
	}

	public final void start()
	{
		super.start();
		this.shooting = true;
	}

	public final void pauseShooting()
	{
		this.shooting = false;
	}

	public final void resumeShooting()
	{
		this.shooting = true;
	}

	final boolean inBracket(int note)
	{
		int middle = this.noteY[note] + NOTE_SIZE / 2;
		return middle >= this.bracketY && middle <= this.bracketY + BRACKET_HEIGHT;
	}

	public final void keyPressed(int keyCode)
	{
		if (keyCode != 16 || !this.shooting || this.state != PLAYING)
		{
			return;
		}
		for (int i = 0; i < this.noteY.length; i++)
		{
			if (this.presses[i] > 0 && inBracket(i))
			{
				if (--this.presses[i] == 0)
				{
					this.hits++;
				}
				try
				{
					// After the decrement, the final press plays note 72 and each earlier one is 2
					// lower per press still left; a failing tone is ignored so the press still
					// counts.
					Manager.playTone(72 - this.presses[i] * 2, 100, this.volume);
				} catch (Exception e)
				{
				}
				return;
			}
		}
	}

	public final void paint()
	{
		if (this.shooting && this.state == PLAYING)
		{
			int left = 0;
			for (int i = 0; i < this.noteY.length; i++)
			{
				if (this.presses[i] > 0)
				{
					this.noteY[i] += this.speed;
					// Passing the bracket bottom unhit is a miss; since the test below is misses >
					// 3, the fourth miss loses.
					if (this.noteY[i] + NOTE_SIZE / 2 > this.bracketY + BRACKET_HEIGHT)
					{
						this.presses[i] = 0;
						this.misses++;
					} else
					{
						left++;
					}
				}
			}
			if (this.misses > ALLOWED_MISSES)
			{
				this.state = LOST;
			} else if (left == 0)
			{
				this.state = WON;
			}
		}
		this.graphics.setColor(0xFFFFFF);
		this.graphics.fillRect(0, 0, this.width, this.height);
		int x = this.width / 2;
		this.graphics.setColor(0);
		this.graphics.drawLine(x - 20, this.bracketY, x - 20, this.bracketY + BRACKET_HEIGHT);
		this.graphics.drawLine(x - 20, this.bracketY, x - 12, this.bracketY);
		this.graphics.drawLine(x + 20, this.bracketY, x + 20, this.bracketY + BRACKET_HEIGHT);
		this.graphics.drawLine(x + 20, this.bracketY + BRACKET_HEIGHT, x + 12, this.bracketY + BRACKET_HEIGHT);
		for (int i = 0; i < this.noteY.length; i++)
		{
			// Drawn once its lower edge is below the top of the screen.
			if (this.presses[i] > 0 && this.noteY[i] > -NOTE_SIZE)
			{
				this.graphics.setColor(0x2040C0);
				this.graphics.fillArc(x - NOTE_SIZE / 2, this.noteY[i], NOTE_SIZE, NOTE_SIZE, 0, 360);
				if (this.presses[i] > 1)
				{
					this.graphics.setColor(0xFFFFFF);
					this.graphics.drawString(String.valueOf(this.presses[i]), x, this.noteY[i] + 1,
							Graphics.TOP | Graphics.HCENTER);
				}
			}
		}
	}

	public final void paintOverlay()
	{
		this.graphics.setColor(0);
		this.graphics.drawString("Hit " + this.hits + "  Miss " + this.misses + "/" + ALLOWED_MISSES, 2, 2,
				Graphics.TOP | Graphics.LEFT);
	}
}
