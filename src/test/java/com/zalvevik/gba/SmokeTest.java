package com.zalvevik.gba;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void gameLoads() throws Exception {
		File rom = TestRoms.write("game.gba", TestRoms.rom("TEST", "ABCE"));
		EmulatorActivity activity = Robolectric.buildActivity(EmulatorActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.fromFile(rom))).setup().get();
		for (int i = 0; i < 50 && Link.getInstance().currentConsole == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull(Link.getInstance().currentConsole);
		activity.finish();
	}
}
