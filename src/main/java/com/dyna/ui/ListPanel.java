package com.dyna.ui;

import javax.microedition.lcdui.Graphics;

/**
 * A framed panel as tall as its rows
 */
public final class ListPanel extends Panel
{
	public ListPanel(Graphics g, int width, String[] rows)
	{
		// One font line per row, so 3 rows in a 12-pixel font make a panel 36 pixels tall; an
		// empty array gives height 0.
		super(g, width, rows.length * g.getFont().getHeight(), true);
	}
}
