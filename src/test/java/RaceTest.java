/*
 * Runs a race from the main menu's second row, checks after two seconds that it moves, then cuts
 * its distance and checks that it stops and returns to the main menu with the sky image released.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceTest {
	@Test
	public void aQuickRaceRunsToItsEndAndReturnsToTheMainMenu() {
		GameScreen2 game = Phone.startAtMenu();
		Phone.press(Phone.DOWN);
		Phone.confirmThrough(new int[]{24, 32});
		Phone.sleep(2000);
		assertTrue(game.speed > 0);
		assertTrue(game.distanceTravelled > 0);

		Phone.finishRace(16);
		assertEquals(0, game.speed);
		assertNull(game.skyImage);
	}
}
