import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest {
	@Test
	public void keysSkipTheIntroScrollAndWrapTheMenusAndOpenARow() {
		GameScreen2 game = Phone.start();
		Phone.press('5');
		assertEquals(16, game.gameState);

		Phone.press(Phone.DOWN);
		assertEquals(1, game.menuIndex);
		for (int i = 0; i < 6; i++) {
			Phone.press('8');
		}
		assertEquals("past the last row", 0, game.menuIndex);
		Phone.press(Phone.UP);
		assertEquals("before the first row", 6, game.menuIndex);

		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		Phone.press(Phone.SOFT_LEFT);
		assertEquals("scores", 23, game.gameState);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor(16);

		// The difficulty menu opens on its second row and scrolls the same way.
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(22, game.gameState);
		Phone.press(Phone.DOWN);
		assertEquals(2, game.menuIndex);
	}
}
