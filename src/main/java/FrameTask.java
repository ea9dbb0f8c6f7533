import java.util.TimerTask;

/**
 * Runs on the Timer thread, not the UI thread, once per 50 ms period.
 */
public class FrameTask extends TimerTask {
	private final GameScreen canvas;

	FrameTask(GameScreen canvas) {
		this.canvas = canvas;
	}

	public void run() {
		// notifyDestroyed does not end this method, so the rest of the tick still runs.
		if (GameScreen.getState().quitRequested) {
			canvas.midlet.notifyDestroyed();
		}

		// Every 20 frames, derive a rate from the time those frames took
		if (GameScreen.getState().frameCount % 20 == 0) {
			long currentMillis = System.currentTimeMillis();
			long elapsedMillis = currentMillis - GameScreen.getState().frameStartMillis;
			GameScreen.getState().frameStartMillis = currentMillis;
			// 20 frames at 50 ms take about 1000 ms, giving 20000 / 1000 = 20. While hidden,
			// frameCount stays put, so this repeats every tick.
			// Catch-up ticks can run within the same millisecond, which gives no rate.
			if (elapsedMillis > 0) {
				GameScreen.getState().frameRate = 20000 / (int) elapsedMillis;
			}
		}

		if (GameScreen.getState().started) {
			canvas.repaint();
			// serviceRepaints blocks until paint returns, so frameCount counts finished frames.
			canvas.serviceRepaints();
			GameScreen.getState().frameCount++;
		}

		// Release flags only last for a single tick
		GameScreen.getState().key0Released = false;
		GameScreen.getState().key1Released = false;
		GameScreen.getState().key2Released = false;
		GameScreen.getState().key3Released = false;
		GameScreen.getState().key4Released = false;
		GameScreen.getState().key5Released = false;
		GameScreen.getState().key6Released = false;
		GameScreen.getState().key7Released = false;
		GameScreen.getState().key8Released = false;
		GameScreen.getState().key9Released = false;
	}
}
