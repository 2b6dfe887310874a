/*
 * Draws one strip as a grid: frames holds one frame number per cell, row-major, and paint places
 * cell i at column i % cols, row i / cols. Negative or out-of-range frames draw nothing, because
 * ImageLoader.drawFrame skips them.
 */
package com.dyna.media;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.dyna.TextUtil;

/**
 * An image shown as a grid of cols x rows cells, each cell one frame of the strip (-1 = empty)
 */
public final class ImageBox
{
	Graphics graphics;
	Image image;
	int frameWidth;
	int frameHeight;
	int cols;
	int[] frames;
	int x;
	int y;
	boolean visible = true;

	public ImageBox(Graphics g, String path)
	{
		// Uses the whole image as one frame; the cache makes both loads return the same image.
		this(g, path, ImageLoader.load(path).getWidth(), ImageLoader.load(path).getHeight());
	}

	public ImageBox(Graphics g, String path, int frameWidth, int frameHeight)
	{
		this(g, path, frameWidth, frameHeight, 1, 1);
	}

	public ImageBox(Graphics g, String path, int frameWidth, int frameHeight, int cols, int rows)
	{
		graphics = g;
		image = ImageLoader.load(path);
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		this.cols = cols;
		// All cells start at frame 0.
		frames = new int[cols * rows];
	}

	public final void setFrame(int frame)
	{
		TextUtil.fill(frames, frame);
	}

	public final void setFrames(int[] frames)
	{
		this.frames = frames;
	}

	public final void setImage(Image image)
	{
		this.image = image;
	}

	public final void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	/**
	 * Centres the box on a screen of that size
	 */
	public final void setScreenSize(int width, int height)
	{
		x = (width - frameWidth * cols) / 2;
		// The row count comes from frames.length / cols, so it follows setFrames; e.g. 3x2 cells
		// of 16 px on 176x208 give x 64, y 88.
		y = (height - frameHeight * (frames.length / cols)) / 2;
	}

	public final void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	public final void draw()
	{
		paint();
	}

	public final void paint()
	{
		if (visible && image != null)
		{
			for (int i = 0; i < frames.length; i++)
			{
				ImageLoader.drawFrame(graphics, image, frameWidth, frameHeight, frames[i],
						x + i % cols * frameWidth, y + i / cols * frameHeight);
			}
		}
	}

	public final void release()
	{
		image = null;
	}
}
