/*
 * Stand-in for Nokia's com.nokia.mid.ui.DeviceControl, which no registry serves.
 * A phone without Nokia's UI API has no backlight control: the call does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl
{
	/**
	 * Nokia's own call sets light num to level. This one ignores both.
	 */
	public static void setLights(int num, int level)
	{
	}
}
