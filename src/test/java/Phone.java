import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts JavaGame the way the README run does, through MicroEmulator's headless launcher, and
 * presses the phone's keys on the real GameScreen. The game's state is static, so there is one
 * game for each JVM: each test class runs in a JVM of its own.
 */
public class Phone {
	public static final int SOFT_LEFT = -6;
	public static final int SOFT_RIGHT = -7;
	public static final int UP = -1;
	public static final int DOWN = -2;
	public static final int LEFT = -3;
	public static final int RIGHT = -4;

	public static GameScreen2 start() {
		Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "JavaGame"});
		waitFor(0);
		waitForFrame(1);
		return GameScreen.getState();
	}

	/**
	 * Starts the game and skips its intro with a key, as a player would.
	 */
	public static GameScreen2 startAtMenu() {
		GameScreen2 game = start();
		press('5');
		return waitFor(16);
	}

	/**
	 * Presses the left soft key once for each state on the way, checking each state reached.
	 */
	public static void confirmThrough(int[] gameStates) {
		for (int i = 0; i < gameStates.length; i++) {
			press(SOFT_LEFT);
			waitFor(gameStates[i]);
		}
	}

	/**
	 * Runs the race to its end, with the stage's distance cut short so that the test does not ride
	 * for minutes, and waits for the state the game goes to then.
	 */
	public static GameScreen2 finishRace(int nextState) {
		while (GameScreen.getState().gameState == 32) {
			GameScreen.getState().distanceLeft = 0;
			sleep(20);
		}
		return waitFor(nextState);
	}

	/**
	 * Waits up to 30 s for the game to reach the state, and throws past that.
	 */
	public static GameScreen2 waitFor(int gameState) {
		long end = System.currentTimeMillis() + 30000;

		while (GameScreen.getState().gameState != gameState) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("gameState " + GameScreen.getState().gameState + ", not " + gameState);
			}
			sleep(20);
		}

		return GameScreen.getState();
	}

	/**
	 * Presses and releases a key, holding it for three frames as a person would, then waits for the
	 * game to draw seven more, long enough for a menu to finish its scroll.
	 */
	public static void press(int keyCode) {
		int frame = GameScreen.getState().frameCount;
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		waitForFrame(frame + 3);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
		waitForFrame(frame + 10);
	}

	/**
	 * Waits up to 30 s for the game to have drawn the frame, and throws past that.
	 */
	static void waitForFrame(int frame) {
		long end = System.currentTimeMillis() + 30000;

		while (GameScreen.getState().frameCount < frame) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the game stopped drawing");
			}
			sleep(10);
		}
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The records of the game's store, in the order the game enumerates them.
	 */
	public static byte[][] records() throws Exception {
		RecordStore store = RecordStore.openRecordStore(GameScreen2.config.title, true);
		javax.microedition.rms.RecordEnumeration re = store.enumerateRecords(null, null, false);
		byte[][] records = new byte[re.numRecords()][];

		for (int i = 0; i < records.length; i++) {
			records[i] = store.getRecord(re.nextRecordId());
		}

		store.closeRecordStore();
		return records;
	}
}
