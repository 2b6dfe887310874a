package com.dyna;

import javax.microedition.lcdui.Canvas;

/**
 * Turns the phone's key codes into the game's key numbers:
 * number keys 0-9 as 0-9, RIGHT 12, LEFT 13, UP 14, DOWN 15, FIRE 16,
 * the soft keys 17 and 10 (back), '#' 11; -1 for any other key
 */
public final class KeyMapper
{
	public static int mapPressed(int keyCode, int gameAction)
	{
		// The number keys' codes are the characters '0' to '9', so the difference gives 0 to 9.
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
		{
			return keyCode - Canvas.KEY_NUM0;
		}
		switch (keyCode)
		{
		case -6:
			return 17;
		case -7:
			return 10;
		case Canvas.KEY_POUND:
			return 11;
		}
		// Game actions come last, so a key with its own code and a game action gets the code's
		// number.
		switch (gameAction)
		{
		case Canvas.RIGHT:
			return 12;
		case Canvas.LEFT:
			return 13;
		case Canvas.UP:
			return 14;
		case Canvas.DOWN:
			return 15;
		case Canvas.FIRE:
			return 16;
		}
		return -1;
	}
}
