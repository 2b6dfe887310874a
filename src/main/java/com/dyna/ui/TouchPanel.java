/*
 * Places the texts of three columns into rows by explicit row numbers, draws an optional icon per
 * row, and outlines the selected row. The row count comes from the highest row number any column
 * uses. Keys 14 and 15 move the selection while firstRow scrolls just enough to keep it among the
 * rows that fit. Each column setter puts the selection and scroll back at the top.
 */
package com.dyna.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.dyna.media.ImageLoader;

/**
 * A list of rows, each with an icon and up to three text columns;
 * up and down move the selection while active, and keep it in view
 */
public final class TouchPanel extends Panel
{
	int rowHeight;
	Image icons;
	int iconSize;
	int[] iconFrames;
	String[][] columnTexts = new String[3][];
	int[][] columnRows = new int[3][];
	int[] columnX = new int[3];
	int[] columnWidth = new int[3];
	int rowCount;
	int selected;
	int firstRow;

	public TouchPanel(Graphics g, int width, int height, int rowHeight)
	{
		this(g, width, height, rowHeight, true);
	}

	public TouchPanel(Graphics g, int width, int height, int rowHeight, boolean framed)
	{
		super(g, width, height, framed);
		this.rowHeight = rowHeight;
	}

	/**
	 * The icon of each row, as frames of a strip of size x size icons (-1 = none)
	 */
	public final void setIcons(String path, int size, int[] frames)
	{
		icons = ImageLoader.load(path);
		iconSize = size;
		iconFrames = frames;
	}

	public final void setItems(String[] texts, int[] rows, int x, int width)
	{
		setColumn(0, texts, rows, x, width);
	}

	public final void setLabels(String[] texts, int[] rows, int x, int width)
	{
		setColumn(1, texts, rows, x, width);
	}

	public final void setCounts(String[] texts, int[] rows, int x, int width)
	{
		setColumn(2, texts, rows, x, width);
	}

	/**
	 * Puts text i of a column in row rows[i], cut at the column's width; the selection goes
	 * back to the first row
	 */
	private void setColumn(int column, String[] texts, int[] rows, int x, int width)
	{
		columnTexts[column] = texts;
		columnRows[column] = rows;
		columnX[column] = x;
		columnWidth[column] = width;
		rowCount = 0;
		for (int c = 0; c < 3; c++)
		{
			for (int i = 0; columnTexts[c] != null && i < columnTexts[c].length; i++)
			{
				// rows[i] must exist for every text of the column; for example, rows {0, 2} make
				// rowCount 3, leaving row 1 empty.
				rowCount = Math.max(rowCount, columnRows[c][i] + 1);
			}
		}
		selected = 0;
		firstRow = 0;
	}

	public final int getSelectedIndex()
	{
		return selected;
	}

	public final void keyPressed(int key)
	{
		if (active && rowCount > 0)
		{
			if (key == 14)
			{
				selected = Math.max(0, selected - 1);
			} else if (key == 15)
			{
				selected = Math.min(rowCount - 1, selected + 1);
			}
			// The number of rows that fit below the title, at least one; for example, height 100,
			// rowHeight 20 and no title give 5.
			int shown = Math.max(1, (height - (titleImage == null ? 0 : titleHeight)) / rowHeight);
			// Scrolls down only when the selection passes the last shown row, and up only when it
			// goes above firstRow. For example, with 5 shown, moving to row 5 from firstRow 0
			// gives firstRow 1, and moving back to row 0 gives 0.
			firstRow = Math.min(selected, Math.max(firstRow, selected - shown + 1));
		}
	}

	void paintContent(int left, int top)
	{
		int bottom = y + height;
		// A row is drawn only if its whole height fits above the panel's bottom edge.
		for (int row = firstRow; row < rowCount && top + (row - firstRow + 1) * rowHeight <= bottom; row++)
		{
			int rowY = top + (row - firstRow) * rowHeight;
			if (iconFrames != null && row < iconFrames.length)
			{
				ImageLoader.drawFrame(graphics, icons, iconSize, iconSize, iconFrames[row], left, rowY);
			}
			graphics.setColor(0);
			int clipX = graphics.getClipX();
			int clipY = graphics.getClipY();
			int clipWidth = graphics.getClipWidth();
			int clipHeight = graphics.getClipHeight();
			for (int c = 0; c < 3; c++)
			{
				for (int i = 0; columnTexts[c] != null && i < columnTexts[c].length; i++)
				{
					if (columnRows[c][i] == row)
					{
						// clipRect narrows the current clip to the column's cell, so long texts
						// are cut at the column width. The saved clip is restored after each text
						// so the next cell starts from the full area.
						graphics.clipRect(left + columnX[c], rowY, columnWidth[c], rowHeight);
						graphics.drawString(columnTexts[c][i], left + columnX[c], rowY + 2,
								Graphics.TOP | Graphics.LEFT);
						graphics.setClip(clipX, clipY, clipWidth, clipHeight);
					}
				}
			}
			if (row == selected)
			{
				graphics.drawRect(left, rowY, width - 1, rowHeight - 1);
			}
		}
	}

	public final void release()
	{
		super.release();
		icons = null;
		columnTexts = null;
	}
}
