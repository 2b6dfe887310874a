/*
 * Keeps its position in thousandths of a pixel so slow velocities still add up: paint first adds
 * the velocity when moving, even while hidden, then draws the current frame at the whole-pixel
 * position.
 */
package com.dyna.media;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A frame of a strip that moves by its velocity, in 1/1000 px a frame, while moving
 */
public final class MovingImage
{
	public int width;
	public int height;
	Graphics graphics;
	Image image;
	int frame;
	int x;
	int y;
	int velocityX;
	int velocityY;
	boolean moving;
	boolean visible = true;

	public MovingImage(Graphics g, String path, int frameWidth, int frameHeight)
	{
		graphics = g;
		image = ImageLoader.load(path);
		width = frameWidth;
		height = frameHeight;
	}

	public final void setPosition(int x, int y)
	{
		this.x = x * 1000;
		this.y = y * 1000;
	}

	public final int getX()
	{
		// Integer division truncates, e.g. 2999 gives 2.
		return x / 1000;
	}

	public final int getY()
	{
		return y / 1000;
	}

	public final void setVelocity(int velocityX, int velocityY)
	{
		this.velocityX = velocityX;
		this.velocityY = velocityY;
	}

	public final int getVelocityY()
	{
		return velocityY;
	}

	public final void setMoving(boolean moving)
	{
		this.moving = moving;
	}

	public final void nextFrame()
	{
		// Frames cycle through one row of the strip, e.g. a 64 px strip of 16 px frames gives 0 to
		// 3.
		frame = (frame + 1) % (image.getWidth() / width);
	}

	public final void setImage(Image image)
	{
		this.image = image;
		// A new strip starts at its first frame.
		frame = 0;
	}

	public final void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	public final void paint()
	{
		if (moving)
		{
			x += velocityX;
			y += velocityY;
		}
		if (visible)
		{
			ImageLoader.drawFrame(graphics, image, width, height, frame, getX(), getY());
		}
	}

	public final void release()
	{
		image = null;
	}
}
