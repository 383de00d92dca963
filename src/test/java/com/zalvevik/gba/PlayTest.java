package com.zalvevik.gba;

import static org.junit.Assert.*;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {
	@Test
	public void keyMovesSquareOnScreen() throws Exception {
		GameHarness game = GameHarness.start(TestRoms.write("game.gba", TestRoms.rom("TEST", "ABCE")));
		game.frames(3);
		int x = GameHarness.squareX();
		game.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		game.frames(10);
		game.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertTrue(GameHarness.squareX() > x);
		System.out.println("pixel " + Integer.toHexString(game.pixel(240, 100)));
		game.close();
	}
}
