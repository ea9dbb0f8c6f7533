import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class JavaGame extends MIDlet {
	public GameScreen canvas;

	public void startApp() {
		// startApp runs again on resume, which keeps the screen and its timer.
		if (this.canvas == null) {
			this.canvas = new GameScreen(this);
		}
		// The canvas draws only once shown, because showNotify sets the started flag that
		// FrameTask checks.
		Display.getDisplay(this).setCurrent(this.canvas);
	}

	public void destroyApp(boolean unconditional) {
	}

	public void pauseApp() {
	}
}
