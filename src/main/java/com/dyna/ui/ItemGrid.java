package com.dyna.ui;

import javax.microedition.lcdui.Graphics;

/**
 * A panel with a background or title image
 */
public final class ItemGrid extends Panel
{
	/**
	 * Framed by default, so a white box with a black border is drawn behind its content.
	 */
	public ItemGrid(Graphics g, int width, int height)
	{
		this(g, width, height, true);
	}

	public ItemGrid(Graphics g, int width, int height, boolean framed)
	{
		super(g, width, height, framed);
	}
}
