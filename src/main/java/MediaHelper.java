/*
 * Platform helper that holds remappable key codes and device option flags, and wraps Nokia
 * vibration, backlight, sound and DirectGraphics calls. Sounds are read as a bank from a JAR
 * resource by loadSounds through readSounds, and playSound then plays entries by index, stopping
 * whichever one is still playing. drawImage needs setGraphics to have been called first, because
 * it draws through the stored DirectGraphics. The image helpers draw a source image onto a new
 * image and lay a translucent white overlay over it.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MediaHelper {
	/**
	 * GameScreen compares raw key codes with these fields, so changing one remaps that action.
	 */
	public int keyRight = -4;
	public int keyLeft = -3;
	public int keyUp = -1;
	public int keyDown = -2;
	public int keyFire = -5;
	public int keySoftLeft = -6;
	public int keySoftRight = -7;
	public boolean lightsEnabled = true;
	public boolean vibrationEnabled = true;
	public boolean soundEnabled = true;
	public boolean lightsOn = false;
	public boolean vibrating = false;
	public boolean mediumLayout = true;
	public boolean paused = false;
	public boolean largeLayout = false;
	public boolean soundLoaded = false;
	public boolean imageLoaded = false;

	private Sound[] sounds;
	private Sound currentSound;
	private DirectGraphics directGraphics;

	public void setGraphics(Graphics g) {
		this.directGraphics = DirectUtils.getDirectGraphics(g);
	}

	public void vibrate(int duration) {
		if (!this.vibrationEnabled) {
			return;
		}

		try {
			// Frequency 50 with the caller's duration; an IllegalStateException from the device is
			// swallowed so the caller goes on.
			DeviceControl.startVibra(50, duration);
		} catch (IllegalStateException ignored) {
		}

	}

	public void setLights(boolean on) {
		if (!on) {
			// Light 0 is switched to level 0 for off or to level 100 for on.
			DeviceControl.setLights(0, 0);
		} else {
			DeviceControl.setLights(0, 100);
		}

	}

	public void playSound(int index) {
		// Returns silently when no bank is loaded or the index is out of range, e.g. index 3 with
		// three sounds.
		if (this.sounds == null || index < 0 || index >= this.sounds.length || this.sounds[index] == null) return;

		// Stopping the previous sound means only one sound plays at a time; play(1) then plays the
		// new one once.
		if (this.currentSound != null && this.currentSound.getState() == Sound.SOUND_PLAYING) {
			this.currentSound.stop();
		}

		this.currentSound = this.sounds[index];
		this.currentSound.play(1);
	}

	public String[] loadStrings(String resourceName) {
		String[] strings = null;

		// Any exception, including a missing resource, leaves strings null, so callers must handle
		// a null array.
		try {
			DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream(resourceName));
			strings = readStrings(dis);
			dis.close();
		} catch (Exception ignored) {
		}

		return strings;
	}

	/**
	 * Layout: a signed short count, then that many modified-UTF strings; a negative count throws
	 * NegativeArraySizeException.
	 */
	public static String[] readStrings(DataInputStream dis) throws IOException {
		short count = dis.readShort();
		String[] strings = new String[count];

		for (int i = 0; i < count; i++) {
			strings[i] = dis.readUTF();
		}

		return strings;
	}

	public void loadSounds(String resourceName) {
		try {
			DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream(resourceName));
			readSounds(dis);
			dis.close();
		} catch (Exception ignored) {
		}

	}

	public void readSounds(DataInputStream dis) throws IOException {
		// Layout: a signed byte count, then for each sound a format byte, a short length and that
		// many data bytes; a count above 127 reads as negative.
		byte count = dis.readByte();
		this.sounds = new Sound[count];

		for (int i = 0; i < count; i++) {
			byte format = dis.readByte();
			short dataLength = dis.readShort();
			byte[] data = new byte[dataLength];
			dis.readFully(data, 0, dataLength);

			// Format byte 1 marks WAV data, anything else tone data
			Sound sound;
			if (format == 1) {
				sound = new Sound(data, Sound.FORMAT_WAV);
			} else {
				sound = new Sound(data, Sound.FORMAT_TONE);
			}

			this.sounds[i] = sound;
		}

	}

	public void setClip(Graphics g, int x, int y, int width, int height) {
		g.setClip(x, y, width, height);
	}

	public void drawImage(Image image, int x, int y, int anchor, Graphics g) {
		// Always mirrored horizontally, through the DirectGraphics stored by setGraphics.
		this.directGraphics.drawImage(image, x, y, anchor, DirectGraphics.FLIP_HORIZONTAL);
	}

	public Image loadImage(String resourceName) {
		try {
			// Returns null when the resource cannot be read.
			return Image.createImage(resourceName);
		} catch (IOException ignored) {
			return null;
		}
	}

	public Image createGradientImage(Image source, int width, int height) {
		Image gradientImage = Image.createImage(width, height);
		Graphics g = gradientImage.getGraphics();
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		g.drawImage(source, 0, 0, 0);

		// One white line per row, growing more opaque towards the bottom
		for (int i = 0; i < height; i++) {
			// Alpha rises linearly from 0 and stays below 256; for height 4 the rows get 0, 64,
			// 128 and 192.
			int alpha = i * 256 / height;
			// 16777215 is 0xFFFFFF, white, and the alpha goes into the top byte to form an ARGB
			// colour.
			int color = alpha << 24 | 16777215;
			dg.fillPolygon(new int[]{0, gradientImage.getWidth(), gradientImage.getWidth(), 0}, 0, new int[]{i, i, i + 1, i + 1}, 0, 4, color);
		}

		return gradientImage;
	}

	public Image createFadedImage(Image source, int width, int height, int opacity) {
		Image fadedImage = Image.createImage(width, height);
		Graphics g = fadedImage.getGraphics();
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		g.drawImage(source, 0, 0, 0);
		// One overlay of uniform alpha covers the whole image, so opacity is expected in the range
		// 0 to 255.
		int color = opacity << 24 | 16777215;
		dg.fillPolygon(new int[]{0, fadedImage.getWidth(), fadedImage.getWidth(), 0}, 0, new int[]{0, 0, height, height}, 0, 4, color);
		return fadedImage;
	}

	public Image echoImage(Image sourceImage, String version) {
		// Returns the given image as it is.
		return sourceImage;
	}
}
