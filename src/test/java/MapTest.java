/*
 * Covers the outdoor map and its shop and dumpster through GameRig. Other tests also use outdoors
 * and play to reach a site or its game.
 */
import static org.junit.Assert.*;

import java.util.Random;
import java.util.Vector;

import org.junit.Test;

public class MapTest
{
	/**
	 * From the home screen out to the map, its cursor on site index
	 */
	static GameCanvas outdoors(GameRig rig, int site)
	{
		rig.home();
		rig.menu(3, 0);
		// Six frames let the arrival dialog close before the cursor moves.
		rig.frames(6);
		rig.press(12, site);
		return rig.canvas.playScreen;
	}

	/**
	 * From the home screen into the game at site index, past its instructions
	 */
	static GameStage play(GameRig rig, int site)
	{
		GameCanvas map = outdoors(rig, site);
		rig.press(16);
		rig.frames(2);
		// The second fire passes the game's instructions.
		rig.press(16);
		return map.minigame;
	}

	static int namePlate(GameCanvas map) throws Exception
	{
		Vector images = (Vector) GameRig.field(map.sceneView.view, "images");
		// Reads the frame of the ninth image in the scene layer by reflection, since the images
		// list and Item.frame are package-private.
		return ((Integer) GameRig.field(images.elementAt(8), "frame")).intValue();
	}

	@Test
	public void mapMovesAmongTheSitesAndGoesHome() throws Exception
	{
		GameRig rig = GameRig.fresh();
		rig.home();
		rig.menu(3, 0);
		GameCanvas map = rig.canvas.playScreen;
		assertEquals("At outdoor!", GameRig.text(map.dialogBox));
		rig.frames(6);
		assertFalse(GameRig.visible(map.dialogBox));
		rig.press(13);
		// Left from the first site wraps round to plate 6; three right presses then show plate 2.
		assertEquals(6, namePlate(map));
		rig.press(12, 3);
		assertEquals(2, namePlate(map));
		rig.press(16);
		rig.frames(2);
		// Fire on that site leads home: screen 1, with the home screen built.
		assertEquals(1, rig.canvas.currentScreen);
		assertNotNull(rig.canvas.petScreen);
	}

	@Test
	public void shopBuysAndSellsForCash() throws Exception
	{
		GameRig rig = GameRig.fresh();
		GameCanvas2 canvas = rig.canvas;
		GameCanvas shop = outdoors(rig, 0);
		rig.press(16);
		rig.press(16);
		rig.press(16);
		rig.press(15);
		rig.press(16);
		rig.press(12);
		rig.press(16);
		assertEquals("Item bought!", GameRig.text(shop.dialogBox));
		// The 200 starting cash minus 10 for item 1.
		assertEquals(190, canvas.cash);
		assertEquals(1, canvas.itemCounts[1]);
		assertEquals("190", canvas.mainStore.getRecord(5));
		// The item count store uses the item index plus one, so itemCounts[1] is record 2.
		assertEquals("1", canvas.itemCountStore.getRecord(2));

		rig.press(16);
		rig.press(15);
		rig.press(16);
		assertEquals("Nothing for sell!", GameRig.text(shop.dialogBox));
		canvas.combinedItems[3] = 2;
		rig.press(16);
		rig.press(15);
		rig.press(16);
		rig.press(16);
		rig.press(13);
		rig.press(16);
		// 190 plus the 80 gives the 270 saved below, and both units of combinedItems[3] are gone.
		assertEquals("Item sold! Get 80 dollars!", GameRig.text(shop.dialogBox));
		assertEquals("270", canvas.mainStore.getRecord(5));
		assertEquals(0, canvas.combinedItems[3]);

		canvas.cash = 5;
		rig.press(16);
		rig.press(16);
		rig.press(16);
		rig.press(13);
		rig.press(16);
		// With cash at 5 the purchase is refused and item 0 stays at zero.
		assertEquals("Not enough money!", GameRig.text(shop.dialogBox));
		assertEquals(0, canvas.itemCounts[0]);
		rig.press(16);
		rig.press(15, 2);
		rig.press(16);
		assertEquals(10, shop.mode);
	}

	@Test
	public void dumpsterFindsAndCombines() throws Exception
	{
		GameRig rig = GameRig.fresh();
		GameCanvas2 canvas = rig.canvas;
		GameCanvas dump = outdoors(rig, 6);
		rig.press(16);
		rig.press(15, 5);
		assertEquals(3, dump.pageIndex);
		rig.press(16);
		rig.press(13);
		assertEquals(8, dump.selected);
		rig.press(16);
		rig.frames(40);
		int found = dump.selected;
		assertEquals(dump.itemNames[found] + " found!", GameRig.text(dump.dialogBox));
		assertEquals(1, canvas.foundItems[found]);

		rig.press(16, 3);
		canvas.foundItems[found] = 0;
		canvas.foundItems[0] = 1;
		canvas.foundItems[12] = 1;
		canvas.foundItems[1] = 1;
		// An anonymous Random whose nextInt always returns 0 makes the next search find nothing.
		dump.random = new Random()
		{
			public int nextInt()
			{
				return 0;
			}
		};
		rig.press(16);
		rig.frames(40);
		assertEquals("No items found!", GameRig.text(dump.dialogBox));
		rig.press(16);
		rig.press(16);
		rig.press(15);
		rig.press(16);
		rig.press(16);
		rig.press(15, 2);
		rig.press(16);
		rig.press(13);
		rig.press(16);
		assertNotNull(dump.itemPopup);
		assertEquals(1, canvas.combinedItems[1]);
		// Found items 0 and 12, records 1 and 13, are cleared to 0 when combinedItems[1] becomes
		// 1.
		assertEquals("0", canvas.foundItemStore.getRecord(1));
		assertEquals("0", canvas.foundItemStore.getRecord(13));
		rig.press(16);
		rig.frames(2);
		assertEquals(10, dump.mode);
	}
}
