/*
 * Holds a layer of positioned items in two lists: images and sprites share one index sequence,
 * texts have their own, and a title and a body text sit beside them. Texts are wrapped when set,
 * using a font built from the current font with the chosen style, and painted with that same font,
 * so the line breaks match what is drawn. Painting goes images and sprites first, then the cursor
 * over the selected image, then all texts on top. The selection counts only images flagged
 * selectable, rebuilt from the list on each key and paint.
 */
package com.dyna.ui;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.dyna.media.ImageBox;
import com.dyna.media.ImageLoader;

/**
 * A layer of images, sprites and texts placed in it, each indexed in the order added
 * (images and texts apart); the arrow keys move a cursor among the selectable images while active
 */
public final class StatusBar extends Panel
{
	/**
	 * An image, sprite or text of the layer, at x, y in it
	 */
	static final class Item
	{
		Image image;
		ImageBox box;
		String[] lines;
		int width;
		int height;
		int frame;
		int x;
		int y;
		boolean selectable;
		boolean visible = true;
		int firstLine;
	}

	/**
	 * Images and sprites both go here, so an index given to setImage, setFrame or setImageVisible
	 * counts both kinds in the order they were added.
	 */
	Vector images = new Vector();
	Vector texts = new Vector();
	Item title;
	Item body;
	/**
	 * A position among the selectable images only, not an index into images.
	 */
	int selected;
	Image cursor;
	int cursorWidth;
	int cursorHeight;
	int cursorX;
	int cursorY;
	int textStyle = Font.STYLE_PLAIN;
	int textColor = 0;

	public StatusBar(Graphics g, int width, int height)
	{
		super(g, width, height, false);
	}

	public final void addImage(String path, int frameWidth, int frameHeight, int frame, int x, int y,
			boolean selectable)
	{
		addImage(ImageLoader.load(path), frameWidth, frameHeight, frame, x, y, selectable);
	}

	public final void addImage(Image image, int frameWidth, int frameHeight, int frame, int x, int y,
			boolean selectable)
	{
		Item item = place(x, y, frameWidth, frameHeight);
		item.image = image;
		item.frame = frame;
		item.selectable = selectable;
		images.addElement(item);
	}

	public final void addSprite(ImageBox box, int width, int height, int x, int y, boolean selectable)
	{
		Item item = place(x, y, width, height);
		item.box = box;
		item.selectable = selectable;
		images.addElement(item);
	}

	public final void addText(String text, int width, int height, int x, int y)
	{
		texts.addElement(place(x, y, width, height));
		// The new text was appended last, so its index is size minus one.
		setText(text, texts.size() - 1);
	}

	private Item place(int x, int y, int width, int height)
	{
		Item item = new Item();
		item.x = x;
		item.y = y;
		item.width = width;
		item.height = height;
		return item;
	}

	private Item image(int index)
	{
		return (Item) images.elementAt(index);
	}

	public final void setText(String text, int index)
	{
		Item item = (Item) texts.elementAt(index);
		// Wrapped at the item's own width; the item's height later limits how many lines are
		// drawn.
		item.lines = wrap(font(), text, item.width);
	}

	public final void setImage(Image image, int index, int frameWidth, int frameHeight)
	{
		Item item = image(index);
		item.image = image;
		item.width = frameWidth;
		item.height = frameHeight;
	}

	public final void setFrame(int index, int frame)
	{
		image(index).frame = frame;
	}

	public final void setImageVisible(int index, boolean visible)
	{
		image(index).visible = visible;
	}

	/**
	 * The cursor drawn at the selected image, moved by dx, dy
	 */
	public final void setCursor(String path, int frameWidth, int frameHeight, int dx, int dy)
	{
		cursor = ImageLoader.load(path);
		cursorWidth = frameWidth;
		cursorHeight = frameHeight;
		cursorX = dx;
		cursorY = dy;
	}

	/**
	 * The place of the selection among the selectable images
	 */
	public final int getSelectedIndex()
	{
		return selected;
	}

	public final void setSelected(int index)
	{
		selected = index;
	}

	private Vector selectables()
	{
		Vector result = new Vector();
		for (int i = 0; i < images.size(); i++)
		{
			if (image(i).selectable)
			{
				result.addElement(image(i));
			}
		}
		return result;
	}

	public final void setTitle(String text, int width, int height, int x, int y, int anchor)
	{
		title = place(x, y, width, height);
		updateTitle(text, 0);
	}

	public final void setBody(String text, int width, int height, int x, int y)
	{
		body = place(x, y, width, height);
		updateBody(text, 0);
	}

	/**
	 * New title text, shown from the given line
	 */
	public final void updateTitle(String text, int firstLine)
	{
		title.lines = wrap(font(), text, title.width);
		title.firstLine = firstLine;
	}

	public final void updateBody(String text, int firstLine)
	{
		body.lines = wrap(font(), text, body.width);
		body.firstLine = firstLine;
	}

	/**
	 * The font style (Font.STYLE_*) and colour of the texts
	 */
	public final void setTextStyle(int style, int color)
	{
		textStyle = style;
		textColor = color;
	}

	private Font font()
	{
		Font font = graphics.getFont();
		// Keeps the face and size of the current font and swaps in textStyle, so wrap and paint
		// measure the same font.
		return Font.getFont(font.getFace(), textStyle, font.getSize());
	}

	public final void show(boolean visible, boolean active)
	{
		setVisible(visible, active);
	}

	public final void keyPressed(int key)
	{
		int count = selectables().size();
		if (active && count > 0 && key >= 12 && key <= 15)
		{
			// Keys 12 and 15 step forward; 13 and 14 step back by adding count - 1, which is -1
			// modulo count. For example, with 3 selectables and 0 selected, key 13 gives (0 + 2) %
			// 3 = 2.
			selected = (selected + (key == 12 || key == 15 ? 1 : count - 1)) % count;
		}
	}

	void paintContent(int left, int top)
	{
		for (int i = 0; i < images.size(); i++)
		{
			Item item = image(i);
			if (item.visible && item.box != null)
			{
				// A sprite is moved to the item's place relative to the content origin before it
				// paints itself, so every paint repositions it.
				item.box.setPosition(left + item.x, top + item.y);
				item.box.paint();
			} else if (item.visible)
			{
				ImageLoader.drawFrame(graphics, item.image, item.width, item.height, item.frame,
						left + item.x, top + item.y);
			}
		}
		Vector selectables = selectables();
		if (cursor != null && selected < selectables.size())
		{
			Item item = (Item) selectables.elementAt(selected);
			// The cursor is drawn at frame 0, offset by the dx, dy from setCursor from the
			// selected item's corner, and after the images so it lies on top.
			ImageLoader.drawFrame(graphics, cursor, cursorWidth, cursorHeight, 0,
					left + item.x + cursorX, top + item.y + cursorY);
		}
		// The caller's font is saved here and restored at the end, so whatever is painted later
		// with the same Graphics keeps its font.
		Font font = graphics.getFont();
		graphics.setFont(font());
		graphics.setColor(textColor);
		for (int i = 0; i < texts.size(); i++)
		{
			paintText((Item) texts.elementAt(i), left, top);
		}
		paintText(title, left, top);
		paintText(body, left, top);
		graphics.setFont(font);
	}

	private void paintText(Item item, int left, int top)
	{
		if (item != null)
		{
			// firstLine lets the title and body scroll; lines that would pass the item's height
			// are not drawn.
			drawLines(graphics, item.lines, item.firstLine, left + item.x, top + item.y, item.height);
		}
	}

	public final void release()
	{
		super.release();
		images.removeAllElements();
		texts.removeAllElements();
		cursor = null;
	}
}
