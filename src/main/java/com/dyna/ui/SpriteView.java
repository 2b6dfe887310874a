/*
 * Draws one frame of a strip image per paint, below any title. It moves to the next frame, looping
 * back to the first, once the current frame has been painted as many times as its delay. While
 * inactive the current frame is still drawn but the count stops.
 */
package com.dyna.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.dyna.media.ImageLoader;

/**
 * An animation of frames of a strip, each shown for its delay in frames; it plays while active
 */
public final class SpriteView extends Panel
{
	Image strip;
	int frameWidth;
	int frameHeight;
	int[] frames;
	int[] delays;
	int index;
	int counter;

	public SpriteView(Graphics g, int width, int height)
	{
		super(g, width, height, false);
	}

	public final void setAnimation(String path, int frameWidth, int frameHeight, int[] frames, int[] delays)
	{
		strip = ImageLoader.load(path);
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		this.frames = frames;
		this.delays = delays;
		index = 0;
		// delays needs at least one entry; for example, delays {3, 1} shows frame 0 for three
		// paints and frame 1 for one.
		counter = delays[0];
	}

	void paintContent(int left, int top)
	{
		if (frames != null)
		{
			ImageLoader.drawFrame(graphics, strip, frameWidth, frameHeight, frames[index], left, top);
			if (active && --counter <= 0)
			{
				index = (index + 1) % frames.length;
				counter = delays[index];
			}
		}
	}

	public final void release()
	{
		super.release();
		strip = null;
	}
}
