import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GameScreen extends FullCanvas {
	public MIDlet midlet;
	public Timer frameTimer;
	public FrameTask frameTask;
	/**
	 * Static, so every GameScreen shares this one state object, and FrameTask reaches it through
	 * getState().
	 */
	private static GameScreen2 state = new GameScreen2();

	/**
	 * showNotify and hideNotify gate FrameTask, so frames are drawn and counted only while the
	 * canvas is visible.
	 */
	public void showNotify() {
		state.started = true;
	}

	public void hideNotify() {
		state.started = false;
	}

	public GameScreen(MIDlet midlet) {
		this.midlet = midlet;

		state.screenWidth = this.getWidth();
		state.screenHeight = this.getHeight();

		state.font = null;
		// Face system, style plain, size small in MIDP Font constants.
		state.font = Font.getFont(0, 0, 8);

		state.frameCount = 0;

		frameTask = null;
		frameTask = new FrameTask(this);

		frameTimer = null;
		frameTimer = new Timer();
		// First tick after 1000 ms, then every 50 ms, about 20 per second; at fixed rate, late
		// ticks run back to back to catch up.
		frameTimer.scheduleAtFixedRate(frameTask, 1000, 50);

		// Start of the first 20-frame timing window read by FrameTask.
		state.frameStartMillis = System.currentTimeMillis();
	}

	/**
	 * Sets held flags in three independent groups, so one key can set several, e.g. 50 sets
	 * upPressed and unusedFlagZ.
	 */
	public void keyPressed(int keyCode) {
		if (keyCode == state.resources.keyFire) {
			state.restartRequested = true;
		} else if (keyCode == state.resources.keySoftRight) {
			state.confirmPressed = true;
		} else if (keyCode == state.resources.keySoftLeft) {
			state.cancelPressed = true;
		}

		// Digit keys 6/4/2/8 act as directions alongside the device's own codes
		if (keyCode == 54 || keyCode == state.resources.keyLeft) {
			state.rightPressed = true;
		} else if (keyCode == 52 || keyCode == state.resources.keyRight) {
			state.leftPressed = true;
		} else if (keyCode == 50 || keyCode == state.resources.keyUp) {
			state.upPressed = true;
		} else if (keyCode == 56 || keyCode == state.resources.keyDown) {
			state.downPressed = true;
		}

		if (keyCode == 48) {
			state.unusedFlagP = true;
		} else if (keyCode == 49) {
			state.rightAttackPressed = true;
		} else if (keyCode == 50) {
			state.unusedFlagZ = true;
		} else if (keyCode == 51) {
			state.leftAttackPressed = true;
		} else if (keyCode == 52) {
			state.unusedFlagDUpper = true;
		} else if (keyCode == 53) {
			state.useItemPressed = true;
		} else if (keyCode == 54) {
			state.unusedFlagA = true;
		} else if (keyCode == 55) {
			state.leftHeld = true;
		} else if (keyCode == 56) {
			state.unusedFlagT = true;
		} else if (keyCode == 57) {
			state.rightHeld = true;
		}

		state.onTimerTick(keyCode);
	}

	/**
	 * Clears held flags and also sets one-tick release flags, which FrameTask resets after every
	 * tick.
	 */
	public void keyReleased(int keyCode) {
		if (keyCode == state.resources.keyFire) {
			state.restartRequested = false;
		} else if (keyCode == state.resources.keySoftRight) {
			state.confirmPressed = false;
		} else if (keyCode == state.resources.keySoftLeft) {
			state.cancelPressed = false;
		}

		if (keyCode == 54 || keyCode == state.resources.keyLeft) {
			state.rightPressed = false;
			state.nameLocked = true;
		} else if (keyCode == 52 || keyCode == state.resources.keyRight) {
			state.leftPressed = false;
			state.optionChanged = true;
		} else if (keyCode == 50 || keyCode == state.resources.keyUp) {
			state.upPressed = false;
			state.inputLocked = true;
		} else if (keyCode == 56 || keyCode == state.resources.keyDown) {
			state.downPressed = false;
			state.vibrationToggled = true;
		}

		if (keyCode == 48) {
			state.unusedFlagLUpper = true;
			state.unusedFlagP = false;
		} else if (keyCode == 49) {
			state.unusedFlagG = true;
			state.rightAttackPressed = false;
		} else if (keyCode == 50) {
			state.unusedFlagI = true;
			state.unusedFlagZ = false;
		} else if (keyCode == 51) {
			state.unusedFlagH = true;
			state.leftAttackPressed = false;
		} else if (keyCode == 52) {
			state.unusedFlagL = true;
			state.unusedFlagDUpper = false;
		} else if (keyCode == 53) {
			state.unusedFlagV = true;
			state.useItemPressed = false;
		} else if (keyCode == 54) {
			state.unusedFlagY = true;
			state.unusedFlagA = false;
		} else if (keyCode == 55) {
			state.unusedFlagF = true;
			state.leftHeld = false;
		} else if (keyCode == 56) {
			state.unusedFlagUpper = true;
			state.unusedFlagT = false;
		} else if (keyCode == 57) {
			state.unusedFlagD = true;
			state.rightHeld = false;
		}

		// Each release's raw key code is handed on, as presses are to onTimerTick.
		state.handleMenuInput(keyCode);
	}

	public void paint(Graphics g) {
		state.renderFrame(g);
	}

	/**
	 * Returns the shared instance itself, so callers write straight into game state.
	 */
	public static GameScreen2 getState() {
		return state;
	}
}
