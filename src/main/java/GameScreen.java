/*
 * A full-screen canvas that turns key events into flags on one static shared state object and
 * hands painting over to that object. The constructor reads the screen size and a small system
 * font into the state, then starts a Timer that runs FrameTask every 50 ms after a 1 s delay.
 * showNotify and hideNotify switch the state's started flag, and FrameTask checks that flag before
 * it repaints. Every press and release is also passed on as a raw key code, to onTimerTick and
 * handleMenuInput respectively.
 */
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
	 * Static, so it is created once when the class loads and is shared by every GameScreen and by
	 * FrameTask through getState.
	 */
	private static GameScreen2 state = new GameScreen2();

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

		state.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

		state.frameCount = 0;

		frameTask = new FrameTask(this);

		frameTimer = new Timer();
		// Fixed-rate scheduling lets late ticks run back to back to catch up, which is why
		// FrameTask guards against a zero elapsed time.
		frameTimer.scheduleAtFixedRate(frameTask, 1000, 50);

		// The first tick comes about 1000 ms after this, so the first 20-frame rate measurement is
		// counted from this moment.
		state.frameStartMillis = System.currentTimeMillis();
	}

	/**
	 * Sets held flags in three independent groups, so one key can set several, e.g. KEY_NUM2 sets
	 * upPressed and key2Pressed.
	 */
	public void keyPressed(int keyCode) {
		// These codes come from the state's resources fields, so remapping keys means changing
		// those values rather than this method.
		if (keyCode == state.resources.keyFire) {
			state.firePressed = true;
		} else if (keyCode == state.resources.keySoftLeft) {
			state.confirmPressed = true;
		} else if (keyCode == state.resources.keySoftRight) {
			state.cancelPressed = true;
		}

		// Digit keys 6/4/2/8 act as directions alongside the device's own codes
		if (keyCode == KEY_NUM6 || keyCode == state.resources.keyRight) {
			state.rightPressed = true;
		} else if (keyCode == KEY_NUM4 || keyCode == state.resources.keyLeft) {
			state.leftPressed = true;
		} else if (keyCode == KEY_NUM2 || keyCode == state.resources.keyUp) {
			state.upPressed = true;
		} else if (keyCode == KEY_NUM8 || keyCode == state.resources.keyDown) {
			state.downPressed = true;
		}

		// Keys 1, 3, 5, 7 and 9 set action flags such as rightAttackPressed and leftHeld instead
		// of their own keyNPressed flag.
		if (keyCode == KEY_NUM0) {
			state.key0Pressed = true;
		} else if (keyCode == KEY_NUM1) {
			state.rightAttackPressed = true;
		} else if (keyCode == KEY_NUM2) {
			state.key2Pressed = true;
		} else if (keyCode == KEY_NUM3) {
			state.leftAttackPressed = true;
		} else if (keyCode == KEY_NUM4) {
			state.key4Pressed = true;
		} else if (keyCode == KEY_NUM5) {
			state.useItemPressed = true;
		} else if (keyCode == KEY_NUM6) {
			state.key6Pressed = true;
		} else if (keyCode == KEY_NUM7) {
			state.leftHeld = true;
		} else if (keyCode == KEY_NUM8) {
			state.key8Pressed = true;
		} else if (keyCode == KEY_NUM9) {
			state.rightHeld = true;
		}

		// Called after all flags are set, so the handler already sees this press reflected in
		// them.
		state.onTimerTick(keyCode);
	}

	public void keyReleased(int keyCode) {
		if (keyCode == state.resources.keyFire) {
			state.firePressed = false;
		} else if (keyCode == state.resources.keySoftLeft) {
			state.confirmPressed = false;
		} else if (keyCode == state.resources.keySoftRight) {
			state.cancelPressed = false;
		}

		// A direction release clears its held flag and raises a matching released flag; one key
		// can again hit both this group and the digit group below.
		if (keyCode == KEY_NUM6 || keyCode == state.resources.keyRight) {
			state.rightPressed = false;
			state.rightReleased = true;
		} else if (keyCode == KEY_NUM4 || keyCode == state.resources.keyLeft) {
			state.leftPressed = false;
			state.leftReleased = true;
		} else if (keyCode == KEY_NUM2 || keyCode == state.resources.keyUp) {
			state.upPressed = false;
			state.upReleased = true;
		} else if (keyCode == KEY_NUM8 || keyCode == state.resources.keyDown) {
			state.downPressed = false;
			state.downReleased = true;
		}

		// The keyNReleased flags set here stay true for only one tick, because FrameTask clears
		// them at the end of each run.
		if (keyCode == KEY_NUM0) {
			state.key0Released = true;
			state.key0Pressed = false;
		} else if (keyCode == KEY_NUM1) {
			state.key1Released = true;
			state.rightAttackPressed = false;
		} else if (keyCode == KEY_NUM2) {
			state.key2Released = true;
			state.key2Pressed = false;
		} else if (keyCode == KEY_NUM3) {
			state.key3Released = true;
			state.leftAttackPressed = false;
		} else if (keyCode == KEY_NUM4) {
			state.key4Released = true;
			state.key4Pressed = false;
		} else if (keyCode == KEY_NUM5) {
			state.key5Released = true;
			state.useItemPressed = false;
		} else if (keyCode == KEY_NUM6) {
			state.key6Released = true;
			state.key6Pressed = false;
		} else if (keyCode == KEY_NUM7) {
			state.key7Released = true;
			state.leftHeld = false;
		} else if (keyCode == KEY_NUM8) {
			state.key8Released = true;
			state.key8Pressed = false;
		} else if (keyCode == KEY_NUM9) {
			state.key9Released = true;
			state.rightHeld = false;
		}

		// Each release's raw key code is handed on, as presses are to onTimerTick.
		state.handleMenuInput(keyCode);
	}

	/**
	 * Reached through the repaint and serviceRepaints calls in FrameTask, and also whenever the
	 * system asks for a redraw.
	 */
	public void paint(Graphics g) {
		state.renderFrame(g);
	}

	public static GameScreen2 getState() {
		return state;
	}
}
