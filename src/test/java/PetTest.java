/*
 * Checks that the pet wanders on its own, then holds still in an item's action for a set span
 * before resting and moving again.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PetTest
{
	@Test
	public void petWalksAndPlaysTheItemsActionForItsTime() throws Exception
	{
		GameRig rig = GameRig.fresh();
		rig.canvas.itemCounts[7] = 1;
		PetActorGroup pet = rig.home().pet;
		rig.frames(120);
		assertTrue(pet.petX != 0 || pet.petY != 92);
		// Uses the single stocked item through the menu, so the pet takes that item's action
		// number.
		rig.menu(2, 0);
		rig.press(16);
		rig.press(13);
		rig.press(16);
		assertEquals(7, pet.action);
		int x = pet.petX;
		// The action lasts more than 30 but at most 45 frames, and the pet stays put meanwhile.
		rig.frames(30);
		assertEquals(7, pet.action);
		assertEquals(x, pet.petX);
		rig.frames(15);
		assertEquals(PetActorGroup.REST, pet.action);
		rig.frames(200);
		assertTrue(pet.petX != x);
	}
}
