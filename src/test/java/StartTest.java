/*
 * Checks that startup ends on the title menu after the intro stages, and that going home clears it
 * and shows screen 1 with its pet and icon grid.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
	@Test
	public void logosThenTitleThenHome() throws Exception
	{
		GameRig rig = GameRig.fresh();
		assertEquals(3, rig.canvas.introStage);
		assertNotNull(rig.canvas.menuScreen);
		assertEquals("CJ7", GameRig.text(rig.canvas.menuScreen.dialogBox));
		PetScreen home = rig.home();
		assertNull(rig.canvas.menuScreen);
		assertEquals(1, rig.canvas.currentScreen);
		assertNotNull(home.pet);
		assertEquals(0, home.state);
		assertTrue(GameRig.visible(home.menu.iconGrid));
	}
}
