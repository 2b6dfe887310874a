import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start of the game: shows the game's canvas and runs it
 */
public final class Midlet extends MIDlet
{
	GameCanvas2 canvas;

	protected void startApp()
	{
		// startApp runs again after every pause, so the canvas and its thread are made only the
		// first time.
		if (this.canvas == null)
		{
			this.canvas = new GameCanvas2(this);
			Display.getDisplay(this).setCurrent(this.canvas);
			this.canvas.startThread();
		}
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
		this.canvas.destroy();
	}

	public final void exitApp()
	{
		destroyApp(true);
		notifyDestroyed();
	}
}
