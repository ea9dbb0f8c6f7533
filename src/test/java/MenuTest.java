/*
 * Drives the main menu's wrapping, the scores screen, the difficulty menu and text wrapping with
 * key presses on one shared game. The second method starts from the state the first leaves, so
 * name order matters.
 */
import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	static GameScreen2 game;

	@Test
	public void keysSkipTheIntroScrollAndWrapTheMenusAndOpenARow() {
		game = Phone.start();
		// The '5' key skips the intro straight to the main menu, state 16.
		Phone.press('5');
		assertEquals(16, game.gameState);

		Phone.press(Phone.DOWN);
		assertEquals(1, game.menuIndex);
		// The '8' key moves down like DOWN. Six presses from row 1 pass row 6, the last of seven
		// rows, and wrap to 0.
		for (int i = 0; i < 6; i++) {
			Phone.press('8');
		}
		assertEquals("past the last row", 0, game.menuIndex);
		Phone.press(Phone.UP);
		assertEquals("before the first row", 6, game.menuIndex);

		// Three UPs from row 6 reach row 3, which opens the scores screen; two right soft keys
		// lead back.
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
		// One DOWN reads 2, so the menu opened on row 1.
		Phone.press(Phone.DOWN);
		assertEquals(2, game.menuIndex);
	}

	@Test(timeout = 120000)
	public void longTextWrapsAtItsEndAndHelpPagesToItsLastLine() {
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor(16);

		// A line that is too wide for the screen only with its last letter
		String line = "a ";
		// Grows "a " with a's while they still fit, then adds one more, so the text overflows only
		// by its last letter and must break at the space.
		while (game.font.stringWidth(line + "a") <= game.screenWidth) {
			line += "a";
		}
		line += "a";

		game.texts[game.helpIndex] = line;
		for (int i = 0; i < 4; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor(18);
		// The two lines, joined by a space, give back the whole text, so the word was neither
		// split nor lost.
		assertEquals(line, game.wrappedLines[0] + " " + game.wrappedLines[1]);

		game.levelText = new String[]{line};
		// Wraps levelText[0] into the page lines, where the same text again takes two lines.
		game.wrapLines(0);
		assertEquals(2, game.pageLineCount);

		// Help of two screens and one line more
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor(16);
		game.helpIndex = 1;
		// Lines per screen are screen height over tile size. For example, 128 over 16 is 8, which
		// gives 18 here.
		game.helpEndIndex = 2 * (game.screenHeight / GameScreen2.config.tileSize) + 2;
		Phone.press(Phone.SOFT_LEFT);
		for (int i = 0; i < 3; i++) {
			Phone.press(Phone.DOWN);
		}
		// Three DOWNs page past two full screens to page 2, which holds the last line.
		assertEquals("the page of the last line", 2, game.textPageIndex);
	}
}
