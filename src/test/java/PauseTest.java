/*
 * Starts a race from the main menu's second row, pauses it with the left soft key and resumes it,
 * then pauses with the right soft key and leaves through the pause menu's second row.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PauseTest {
	@Test
	public void aSoftKeyPausesTheRaceWhichResumesOrLeavesForTheMenu() {
		GameScreen2 game = Phone.startAtMenu();
		Phone.press(Phone.DOWN);
		Phone.confirmThrough(new int[]{24, 32});

		Phone.press(Phone.SOFT_LEFT);
		assertEquals(40, game.gameState);
		int distance = game.distanceTravelled;
		Phone.sleep(500);
		// The distance is unchanged after half a second, so the race does not advance while
		// paused.
		assertEquals("paused", distance, game.distanceTravelled);
		Phone.press(Phone.SOFT_LEFT);
		assertEquals("resumed", 32, game.gameState);

		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(40, game.gameState);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SOFT_LEFT);
		assertEquals("main menu", 16, game.gameState);
		assertNull(game.skyImage);
	}
}
