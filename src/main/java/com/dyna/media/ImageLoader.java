package com.dyna.media;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Loads the game's images once each, and draws frames of image strips
 */
public final class ImageLoader
{
	/**
	 * Shared by every load; images stay until ResourceLoader.release clears it.
	 */
	static Hashtable cache = new Hashtable();

	public static Image load(String path)
	{
		Image image = (Image) cache.get(path);
		if (image == null)
		{
			try
			{
				image = Image.createImage(path);
			} catch (Exception e)
			{
				// Any load failure becomes an IllegalArgumentException naming the path.
				throw new IllegalArgumentException("no image " + path);
			}
			cache.put(path, image);
		}
		return image;
	}

	/**
	 * Draws a frame of a strip whose frames are cut from left to right, row after row;
	 * a frame that lies outside the image is not drawn
	 */
	public static void drawFrame(Graphics g, Image image, int frameWidth, int frameHeight,
			int frame, int x, int y)
	{
		// Frames per row: a 64 px wide strip of 16 px frames has 4, so frame 5 is cut at (16, 16);
		// a strip narrower than a frame draws nothing.
		int cols = image == null ? 0 : image.getWidth() / frameWidth;
		if (cols > 0 && frame >= 0 && (frame / cols + 1) * frameHeight <= image.getHeight())
		{
			g.drawRegion(image, frame % cols * frameWidth, frame / cols * frameHeight, frameWidth,
					frameHeight, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}
}
