import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void showsTheIntroThenTheMainMenu() {
		GameScreen2 game = Phone.start();
		assertTrue(game.backgroundImage != null);

		Phone.waitFor(1);
		Phone.waitFor(16);
	}
}
