/*
 * Composes a picture on a mutable off-screen image: every draw method paints into that image's
 * Graphics, and getImage returns the result for drawing elsewhere.
 */
package com.dyna.media;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image put together from other images
 */
public final class ImageBuffer
{
	Image image;
	Graphics graphics;
	Image strip;
	int frameWidth;
	int frameHeight;

	public ImageBuffer(int width, int height)
	{
		image = Image.createImage(width, height);
		graphics = image.getGraphics();
	}

	public final void drawImage(String path, int x, int y)
	{
		graphics.drawImage(ImageLoader.load(path), x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final void drawRepeated(String path, int x, int y, int count, int dx, int dy)
	{
		for (int i = 0; i < count; i++)
		{
			// Copy i lands at (x + i * dx, y + i * dy).
			drawImage(path, x + i * dx, y + i * dy);
		}
	}

	public final void drawFrame(String path, int x, int y, int frameWidth, int frameHeight, int frame)
	{
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		drawLoadedFrame(path, ImageLoader.load(path), x, y, frame);
	}

	/**
	 * Draws a frame of the given strip, or with null of the strip of the last drawFrame
	 */
	public final void drawLoadedFrame(String path, Image strip, int x, int y, int frame)
	{
		// A null strip reuses the last one with the frame size of the last drawFrame; before any
		// strip is set, ImageLoader.drawFrame draws nothing.
		if (strip != null)
		{
			this.strip = strip;
		}
		ImageLoader.drawFrame(graphics, this.strip, frameWidth, frameHeight, frame, x, y);
	}

	public final Image getImage()
	{
		return image;
	}

	public final void release()
	{
		image = null;
		graphics = null;
		strip = null;
	}
}
