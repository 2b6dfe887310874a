package com.dyna;

/**
 * A rectangle of the screen
 */
public final class ClipRegion
{
	public int x;
	public int y;
	public int width;
	public int height;

	public ClipRegion(int x, int y, int width, int height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
