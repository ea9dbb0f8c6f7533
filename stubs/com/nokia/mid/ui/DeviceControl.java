/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DeviceControl), which no registry
 * serves. Vibration and the display light are device hardware: these calls have no effect here.
 */
package com.nokia.mid.ui;

public class DeviceControl {
	public static void startVibra(int frequency, long duration) {
	}

	public static void setLights(int number, int level) {
	}
}
