/*
 * Starts the game and checks the intro image and the step from intro to main menu. It then checks
 * that pausing and restarting the MIDlet keeps the same canvas, and that the frame task survives a
 * burst of ticks while hidden.
 */
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
	@Test
	public void showsTheIntroThenTheMainMenuAndRunsOnOncePausedOrHidden() throws Exception {
		GameScreen2 game = Phone.start();
		assertTrue(game.backgroundImage != null);

		Phone.waitFor(1);
		Phone.waitFor(16);

		JavaGame midlet = (JavaGame) MIDletBridge.getCurrentMIDlet();
		GameScreen canvas = midlet.canvas;
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		assertSame("the screen and its timer kept", canvas, midlet.canvas);

		// While hidden, the timer's catch-up ticks can fall within one millisecond.
		canvas.hideNotify();
		Phone.sleep(200);
		// Rounds frameCount up to the next multiple of 20, so 47 becomes 60, before 100
		// back-to-back ticks.
		game.frameCount = 20 * (game.frameCount / 20 + 1);
		for (int i = 0; i < 100; i++) {
			canvas.frameTask.run();
		}
		canvas.showNotify();
		// The game must still draw 20 more frames after showNotify, so the burst left drawing
		// running.
		Phone.waitForFrame(game.frameCount + 20);
	}
}
