import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Starts the game on MicroEmulator's headless device and plays it a frame and a key at a time
 */
public class GameRig
{
	/**
	 * Starts the headless device once per JVM, before any test creates an image or a record store.
	 */
	static
	{
		org.microemu.app.Headless.main(new String[0]);
	}

	static GameRig last;
	Midlet midlet;
	GameCanvas2 canvas;
	/**
	 * An offscreen 176 x 220 image stands for the phone screen.
	 */
	Graphics screen = Image.createImage(176, 220).getGraphics();

	/**
	 * A first start: the saved data wiped, the game started and past its logos
	 */
	static GameRig fresh() throws Exception
	{
		// The previous game is destroyed first so only one canvas runs at a time.
		if (last != null)
		{
			last.canvas.destroy();
		}
		// Every record store is deleted, so the game starts as on a first run.
		String[] stores = RecordStore.listRecordStores();
		for (int i = 0; stores != null && i < stores.length; i++)
		{
			RecordStore.deleteRecordStore(stores[i]);
		}
		return start();
	}

	/**
	 * Starts the game as the phone does, then drives its frames from the test
	 */
	static GameRig start() throws Exception
	{
		// Started as the phone would start it, without wiping the saved data, so a restart reads
		// what was saved before.
		GameRig rig = new GameRig();
		rig.midlet = new Midlet();
		rig.midlet.startApp();
		rig.canvas = rig.midlet.canvas;
		// Stopping the game's own thread and waiting for it leaves the test as the only caller of
		// paint, so frames run in a fixed order.
		rig.canvas.running = false;
		rig.canvas.gameThread.join();
		// 40 frames get past the logos.
		rig.frames(40);
		return last = rig;
	}

	void frames(int count)
	{
		for (int i = 0; i < count; i++)
		{
			canvas.paint(screen);
		}
	}

	/**
	 * Presses and releases the phone key for a game key number, then plays two frames
	 */
	void press(int key)
	{
		// Key numbers 10 and 17 map to fixed codes -7 and -6, the arrows and fire go through
		// getKeyCode, and any other number is a digit key: 3 gives KEY_NUM0 + 3.
		int code;
		switch (key)
		{
		case 10:
			code = -7;
			break;
		case 17:
			code = -6;
			break;
		case 12:
			code = canvas.getKeyCode(Canvas.RIGHT);
			break;
		case 13:
			code = canvas.getKeyCode(Canvas.LEFT);
			break;
		case 14:
			code = canvas.getKeyCode(Canvas.UP);
			break;
		case 15:
			code = canvas.getKeyCode(Canvas.DOWN);
			break;
		case 16:
			code = canvas.getKeyCode(Canvas.FIRE);
			break;
		default:
			code = Canvas.KEY_NUM0 + key;
		}
		canvas.keyPressed(code);
		canvas.keyReleased(code);
		frames(2);
	}

	void press(int key, int times)
	{
		for (int i = 0; i < times; i++)
		{
			press(key);
		}
	}

	/**
	 * From the title screen into the home screen, with the pet loaded
	 */
	PetScreen home()
	{
		press(16);
		frames(3);
		return canvas.petScreen;
	}

	/**
	 * Opens entry row of icon column of the home menu
	 */
	void menu(int column, int row)
	{
		// The menu has 7 columns and right wraps; adding 7 keeps the count non-negative: selected
		// 5 and column 1 give 3 presses.
		press(12, (column - canvas.petScreen.menu.selected + 7) % 7);
		press(16);
		press(15, row);
		press(16);
		frames(2);
	}

	/**
	 * The text a dialog box of the library shows, its lines joined by spaces
	 */
	static String text(Object dialog) throws Exception
	{
		// Reads the library's "lines" field by reflection.
		String[] lines = (String[]) field(dialog, "lines");
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < lines.length; i++)
		{
			text.append(i > 0 ? " " : "").append(lines[i]);
		}
		return text.toString();
	}

	static boolean visible(Object widget) throws Exception
	{
		return ((Boolean) field(widget, "visible")).booleanValue();
	}

	/**
	 * Looks up a field in the class and then its superclasses; a name found nowhere ends in a
	 * NullPointerException once past Object.
	 */
	static Object field(Object owner, String name) throws Exception
	{
		Class type = owner.getClass();
		while (true)
		{
			try
			{
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(owner);
			} catch (NoSuchFieldException e)
			{
				type = type.getSuperclass();
			}
		}
	}
}
