package com.dyna.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/**
 * The game's information page, on the MIDlet's own display
 */
public final class InfoPanel
{
	MIDlet midlet;
	Canvas canvas;

	public InfoPanel(MIDlet midlet, Canvas canvas)
	{
		this.midlet = midlet;
		this.canvas = canvas;
	}

	public final void release()
	{
		// Drops both references so they are not held after release.
		midlet = null;
		canvas = null;
	}
}
