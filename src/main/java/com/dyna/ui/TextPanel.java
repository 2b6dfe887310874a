/*
 * Paints a two-cell yes/no row centred in the space under the title, and flips the choice between
 * 0 and 1 on any key from 12 to 15 while active.
 */
package com.dyna.ui;

import javax.microedition.lcdui.Graphics;

/**
 * A yes / no question under a title image: 0 yes, 1 no, turned by the arrow keys while active
 */
public final class TextPanel extends Panel
{
	static final String[] CHOICES = { "Yes", "No" };
	int choice;

	public TextPanel(Graphics g, int width, int height, boolean framed)
	{
		super(g, width, height, framed);
	}

	public final int getSelectedIndex()
	{
		return choice;
	}

	public final void setSelectedIndex(int choice)
	{
		this.choice = choice;
	}

	public final void keyPressed(int key)
	{
		if (active && key >= 12 && key <= 15)
		{
			choice = 1 - choice;
		}
	}

	void paintContent(int left, int top)
	{
		int lineHeight = graphics.getFont().getHeight() + 4;
		// Centres the row between top and the panel's bottom edge; for example, y 0, height 100,
		// top 20 and lineHeight 16 give rowY = 20 + 64 / 2 = 52.
		int rowY = top + (y + height - top - lineHeight) / 2;
		for (int i = 0; i < 2; i++)
		{
			int cellX = left + i * width / 2;
			graphics.setColor(0);
			if (i == choice)
			{
				graphics.fillRect(cellX + 2, rowY, width / 2 - 4, lineHeight);
				graphics.setColor(0xFFFFFF);
			}
			graphics.drawString(CHOICES[i], cellX + width / 4, rowY + 2, Graphics.TOP | Graphics.HCENTER);
		}
	}
}
