package com.dyna.ui;

import javax.microedition.lcdui.Graphics;

/**
 * A box with a message, wrapped to its width
 */
public final class DialogBox extends Panel
{
	String[] lines = new String[0];

	public DialogBox(Graphics g, int width, int height)
	{
		super(g, width, height, true);
	}

	public final void setText(String text)
	{
		// Lines are wrapped once here with the current font, leaving 4 px padding each side;
		// paintContent draws them in black inside the same padding.
		lines = wrap(graphics.getFont(), text, width - 8);
	}

	public final void setMessage(String text)
	{
		setText(text);
	}

	void paintContent(int left, int top)
	{
		graphics.setColor(0);
		drawLines(graphics, lines, 0, left + 4, top + 4, height - 8);
	}
}
