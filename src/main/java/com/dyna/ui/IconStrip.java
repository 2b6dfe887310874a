/*
 * Shows count icons from frames, starting at index first, each iconWidth plus gap apart; scroll
 * shifts first by one.
 */
package com.dyna.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.dyna.media.ImageLoader;

/**
 * count icons side by side out of a longer list of frames, scrolled one at a time
 */
public final class IconStrip extends Panel
{
	Image icons;
	int[] frames;
	int iconWidth;
	int iconHeight;
	int count;
	int gap;
	boolean loop;
	int first;

	public IconStrip(Graphics g, String path, String path2, int[] frames, int iconWidth, int iconHeight,
			int count, int rows)
	{
		super(g, count * iconWidth, rows * iconHeight, false);
		icons = ImageLoader.load(path);
		this.frames = frames;
		this.iconWidth = iconWidth;
		this.iconHeight = iconHeight;
		this.count = count;
	}

	public final void setOffset(int dx, int dy)
	{
		// dx becomes the gap between icons.
		gap = dx;
	}

	public final void setLoop(boolean loop)
	{
		this.loop = loop;
	}

	/**
	 * 0 scrolls left, 1 right
	 */
	public final void scroll(int direction)
	{
		int step = direction == 0 ? -1 : 1;
		if (loop)
		{
			// Looping wraps first around the list: with 5 frames, scrolling left from 0 gives 4.
			first = (first + step + frames.length) % frames.length;
		} else
		{
			first = Math.max(0, Math.min(frames.length - 1, first + step));
		}
	}

	void paintContent(int left, int top)
	{
		for (int i = 0; i < count; i++)
		{
			// With 5 frames, count 3 and first 4, looping shows frames 4, 0, 1; without looping
			// only index 4 is drawn and the other slots stay empty.
			int index = loop ? (first + i) % frames.length : first + i;
			if (index < frames.length)
			{
				ImageLoader.drawFrame(graphics, icons, iconWidth, iconHeight, frames[index],
						left + i * (iconWidth + gap), top);
			}
		}
	}

	public final void release()
	{
		super.release();
		icons = null;
	}
}
