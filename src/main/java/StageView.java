import javax.microedition.lcdui.Graphics;

/**
 * A game played on the turned screen: its state and its clock, which paused time does not
 * count against
 */
public abstract class StageView
{
	static final byte PLAYING = 0;
	static final byte WON = 2;
	static final byte LOST = 3;
	static final byte OUT_OF_TIME = 4;
	public boolean easyMode;
	Graphics graphics;
	int stage;
	int width;
	int height;
	byte state = PLAYING;
	long startTime;
	long pausedAt;

	public StageView(Graphics g, int stage, int width, int height)
	{
		this.graphics = g;
		this.stage = stage;
		this.width = width;
		this.height = height;
	}

	public final byte getState()
	{
		return this.state;
	}

	public final void setState(byte state)
	{
		this.state = state;
	}

	public void start()
	{
		this.startTime = System.currentTimeMillis();
	}

	public final void pause()
	{
		// While paused, elapsed stays at pausedAt.
		this.pausedAt = System.currentTimeMillis();
	}

	public final void resume()
	{
		// resume alone gives no time back; the paused span must be passed to addPausedTime or
		// elapsed jumps by it.
		this.pausedAt = 0;
	}

	public final void addPausedTime(long millis)
	{
		// Moving the start later by the paused span leaves that span uncounted.
		this.startTime += millis;
	}

	/**
	 * Milliseconds played since start(), the time paused left out
	 */
	final long elapsed()
	{
		// pausedAt 0 means running.
		return (this.pausedAt != 0 ? this.pausedAt : System.currentTimeMillis()) - this.startTime;
	}

	public void pauseShooting()
	{
	}

	public void resumeShooting()
	{
	}

	public abstract void keyPressed(int keyCode);

	public abstract void paint();

	public abstract void paintOverlay();

	public void release()
	{
		this.graphics = null;
	}
}
