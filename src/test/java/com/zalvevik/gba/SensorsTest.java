/*
 * Runs test ROMs whose game codes select cartridges with extra hardware, which answers to the
 * device's sensors and vibrator, and also checks a MOGA controller and the trackball as inputs.
 * Each test sets the preferences and sensors it needs, starts the ROM and feeds events through
 * Robolectric's shadows. It then checks the square's movement, a pixel's colour, the vibrator or a
 * warning dialog. Tests that measure exact movement drop window focus and step the core by hand
 * one frame at a time, and close() ends the game after every test.
 */
package com.zalvevik.gba;

import static com.zalvevik.gba.GameHarness.squareX;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

import com.zalvevik.gba.red.R;

import moga.Controller;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;

/** The cartridges' sensors, with Robolectric's sensors and vibrator as the device's, and the other inputs. */
@RunWith(RobolectricTestRunner.class)
public class SensorsTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
	private GameHarness game;

	/** Starts a ROM with that game code, its saves apart from other tests', on a device with those sensors. */
	private void start(final String gameCode, final int... sensorTypes) throws Exception {
		// The sensors are added before the game starts, so they are present from its first frame.
		for (final int type : sensorTypes) {
			shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
		}
		game = GameHarness.start(TestRoms.write(gameCode + ".gba", TestRoms.rom("TEST", gameCode)));
		game.frames(3);
	}

	@After
	public void close() {
		game.close();
	}

	private void send(final int type, final float... values) {
		// Events go to the default sensor of that type, so start must have added one.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(type)).setValues(values).build());
	}

	private void key(final int keyCode, final boolean down) {
		game.activity.dispatchKeyEvent(new KeyEvent(down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, keyCode));
	}

	/**
	 * Ten frames after the input, the square's x must be greater than before.
	 */
	private void assertMovesRight(final Runnable input) {
		final int x = squareX();
		input.run();
		game.frames(10);
		assertTrue(squareX() > x);
	}

	private static void assertWarning(final int messageId) {
		assertEquals(RuntimeEnvironment.getApplication().getString(messageId),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** One frame of the paused game: how far the square went. */
	private static int[] step() {
		// Steps the core directly, so one call is exactly one frame, and the result is that
		// frame's change in x and y.
		final com.zalvevik.gba.core.GbaCore core = Link.getInstance().currentConsole.core;
		final int x = core.getX(), y = core.getY();
		core.step();
		return new int[] { core.getX() - x, core.getY() - y };
	}

	@Test
	public void solarCartridgeReadsLightSensorWhenChosen() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("solarEmulation", "light_sensor").commit();
		start("U3IE", Sensor.TYPE_LIGHT);
		// With the light preference the pixel is not black at first, and a reading of 0 turns it
		// black within five frames.
		assertNotEquals(Color.BLACK, game.pixel(100, 100));
		send(Sensor.TYPE_LIGHT, 0);
		game.frames(5);
		assertEquals(Color.BLACK, game.pixel(100, 100));
	}

	@Test
	public void solarFallbackWarnsAndTakesButtons() throws Exception {
		start("U3IE", Sensor.TYPE_LIGHT);
		// Without that preference a warning shows, and holding L1 lowers the pixel's green
		// instead.
		assertWarning(R.string.solar_warning);
		final int before = game.pixel(100, 100);
		key(KeyEvent.KEYCODE_BUTTON_L1, true);
		game.frames(5);
		assertTrue(Color.green(game.pixel(100, 100)) < Color.green(before));
	}

	@Test
	public void tiltCartridgeReadsAccelerometer() throws Exception {
		start("KYGE", Sensor.TYPE_ACCELEROMETER);
		// A reading of -5 on the device's x axis, with most of gravity on z, must move the square
		// right.
		assertMovesRight(() -> send(Sensor.TYPE_ACCELEROMETER, -5, 0, 8.4f));
	}

	@Test
	public void tiltTurnsWithDisplay() throws Exception {
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		start("KYGE", Sensor.TYPE_ACCELEROMETER);
		game.activity.onWindowFocusChanged(false);
		// the device's right edge is the screen's top
		send(Sensor.TYPE_ACCELEROMETER, -9, 0, 3);
		// With the display turned 90 degrees, that reading moves the square by 0 in x and -3 in y
		// in one frame.
		assertArrayEquals(new int[] { 0, -3 }, step());
	}

	@Test
	public void rumbleVibrates() throws Exception {
		start("V49E");
		final Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		// Holding A must start the vibrator and releasing it must stop it, each within five
		// frames.
		key(KeyEvent.KEYCODE_BUTTON_A, true);
		game.frames(5);
		assertTrue(shadowOf(vibrator).isVibrating());
		key(KeyEvent.KEYCODE_BUTTON_A, false);
		game.frames(5);
		assertFalse(shadowOf(vibrator).isVibrating());
	}

	@Test
	public void noGyroscopeWarnsAndTurnsWithButtons() throws Exception {
		start("RZWE");
		assertWarning(R.string.gyro_warning);
		// Without a gyroscope a warning shows, and R1 turns instead, moving the square right.
		assertMovesRight(() -> key(KeyEvent.KEYCODE_BUTTON_R1, true));
	}

	@Test
	public void gyroSensitivitySetsTurningSpeed() throws Exception {
		start("RZWE", Sensor.TYPE_GYROSCOPE);
		game.activity.onWindowFocusChanged(false);
		// The same -2 reading on z moves the square 1 pixel in a frame at sensitivity 1 and 8 at
		// sensitivity 10, and the change applies without restarting the game.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("gyroSensitivity", 1).commit();
		send(Sensor.TYPE_GYROSCOPE, 0, 0, -2);
		assertEquals(1, step()[0]);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("gyroSensitivity", 10).commit();
		send(Sensor.TYPE_GYROSCOPE, 0, 0, -2);
		assertEquals(8, step()[0]);
	}

	@Test
	public void tiltingDevicePressesDpad() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("useSensor", "accelerometer").commit();
		start("DPDE", Sensor.TYPE_ACCELEROMETER);
		// A first reading arrives before the measured one; the second, with x at -5, must press
		// right.
		send(Sensor.TYPE_ACCELEROMETER, 0, 5, 8.4f);
		assertMovesRight(() -> send(Sensor.TYPE_ACCELEROMETER, -5, 5, 7));
	}

	@Test
	public void mogaControllerKeysReachGame() throws Exception {
		start("MOGE");
		// MOGA keys arrive through the controller's handKey and must reach the game like the
		// device's own keys.
		assertMovesRight(() -> Controller.getInstance(app).handKey(KeyEvent.KEYCODE_DPAD_RIGHT, true));
	}

	@Test
	public void trackballMovesSquare() throws Exception {
		start("TRKE");
		// A trackball move of 0.5 in x must move the square right.
		assertMovesRight(() -> game.activity.dispatchTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0.5f, 0, 0)));
	}
}
