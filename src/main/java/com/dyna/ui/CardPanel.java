package com.dyna.ui;

import javax.microedition.lcdui.Graphics;

/**
 * A panel of cards with a background image
 */
public final class CardPanel extends Panel
{
	public CardPanel(Graphics g, int width, int height, int cards, boolean framed)
	{
		super(g, width, height, framed);
	}
}
