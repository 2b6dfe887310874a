package com.dyna.ui;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.dyna.TextUtil;
import com.dyna.media.ImageLoader;

/**
 * What every widget has: a place and size, visible, active (takes keys),
 * a background or a title image, and a plain box behind it if framed
 */
public class Panel
{
	public int width;
	public int height;
	Graphics graphics;
	int x;
	int y;
	boolean visible = true;
	boolean active = true;
	boolean framed;
	Image background;
	Image titleImage;
	int titleWidth;
	int titleHeight;
	int titleFrame;

	public Panel(Graphics g, int width, int height, boolean framed)
	{
		graphics = g;
		this.width = width;
		this.height = height;
		this.framed = framed;
	}

	public final void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public final int getX()
	{
		return x;
	}

	public final int getY()
	{
		return y;
	}

	/**
	 * Centres the panel on a screen of that size
	 */
	public final void setScreenSize(int screenWidth, int screenHeight)
	{
		// Integer halves, so a panel wider than the screen gets a negative x: screen 176 and width
		// 200 give -12.
		x = (screenWidth - width) / 2;
		y = (screenHeight - height) / 2;
	}

	public final void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	public final void setVisible(boolean visible, boolean active)
	{
		this.visible = visible;
		this.active = active;
	}

	/**
	 * Only visibility changes; whether the panel takes keys stays as it was.
	 */
	public final void setEnabled(boolean visible)
	{
		setVisible(visible);
	}

	public final void setActive(boolean active)
	{
		this.active = active;
	}

	public final void setFocused(boolean active)
	{
		setActive(active);
	}

	public final void setBackground(String path)
	{
		background = ImageLoader.load(path);
	}

	public final void setTitleImage(String path, int frameWidth, int frameHeight, int frame)
	{
		titleImage = ImageLoader.load(path);
		titleWidth = frameWidth;
		titleHeight = frameHeight;
		titleFrame = frame;
	}

	public final void draw()
	{
		paint();
	}

	public final void paint()
	{
		if (visible)
		{
			if (framed)
			{
				graphics.setColor(0xFFFFFF);
				graphics.fillRect(x, y, width, height);
				graphics.setColor(0);
				// drawRect covers one pixel more than its size, so the border is drawn at width -
				// 1 and height - 1 to stay inside the filled box.
				graphics.drawRect(x, y, width - 1, height - 1);
			}
			if (background != null)
			{
				graphics.drawImage(background, x, y, Graphics.TOP | Graphics.LEFT);
			}
			// The title is centred on the top edge: width 100 and title width 60 put it at x + 20.
			ImageLoader.drawFrame(graphics, titleImage, titleWidth, titleHeight, titleFrame,
					x + (width - titleWidth) / 2, y);
			// Content moves down by the title height only when a title image is set.
			paintContent(x, titleImage == null ? y : y + titleHeight);
		}
	}

	/**
	 * Draws what the panel holds below its title
	 */
	void paintContent(int left, int top)
	{
	}

	public void keyPressed(int key)
	{
	}

	public void keyReleased(int key)
	{
	}

	public void release()
	{
		background = null;
		titleImage = null;
	}

	/**
	 * Breaks a text into lines no wider than width; "/n" breaks a line
	 */
	static String[] wrap(Font font, String text, int width)
	{
		// "/n" is the two characters slash and n, not a newline. Every paragraph gives at least
		// one line, so an empty text gives one empty line.
		Vector lines = new Vector();
		String[] paragraphs = TextUtil.split(text, "/n");
		for (int p = 0; p < paragraphs.length; p++)
		{
			String rest = paragraphs[p];
			do
			{
				int end = rest.length();
				// end stops at 1, so each line keeps at least one character even when a single
				// character or word is wider than width.
				while (end > 1 && font.substringWidth(rest, 0, end) > width)
				{
					// The break goes at the last space before end. A space at index 0 is not used,
					// and without a space one character is cut off at a time.
					int space = rest.lastIndexOf(' ', end - 1);
					end = space > 0 ? space : end - 1;
				}
				lines.addElement(rest.substring(0, end));
				// trim drops the space at the break and leading spaces of the next line: "ab cd"
				// with room for 3 characters gives "ab" and "cd".
				rest = rest.substring(end).trim();
			} while (rest.length() > 0);
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * Draws lines from the first given one down, as many as fit in height
	 */
	static void drawLines(Graphics g, String[] lines, int first, int x, int y, int height)
	{
		// Only whole lines are drawn: height 40 with 12-pixel lines shows 3, from line first on.
		int lineHeight = g.getFont().getHeight();
		for (int i = first; i < lines.length && (i - first + 1) * lineHeight <= height; i++)
		{
			g.drawString(lines[i], x, y + (i - first) * lineHeight, Graphics.TOP | Graphics.LEFT);
		}
	}
}
