/*
 * Shows the canvas's version text in a visible dialog box; on key 16, the mapped fire key, it
 * stops, sets the canvas's currentScreen to 1 and releases itself.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The title screen: the select key goes home
 */
public final class MenuScreen extends BaseScreen
{
	public MenuScreen(Graphics g, GameCanvas2 canvas, int width, int height)
	{
		super(g, canvas);
		this.dialogBox.setText(canvas.version);
		this.dialogBox.setVisible(true);
	}

	protected final void keyPressed(int keyCode)
	{
		super.keyPressed(keyCode);
		if (keyCode == 16)
		{
			this.active = false;
			this.canvas.currentScreen = 1;
			this.canvas.menuScreen = null;
			release();
		}
	}
}
