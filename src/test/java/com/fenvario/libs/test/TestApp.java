package com.fenvario.libs.test;

import android.os.Environment;

import com.fenvario.libs.AfvApplication;
import com.fenvario.libs.AfvSys;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * The test app: an Application that extends AfvApplication, on a mounted card that lives as long
 * as the JVM. AfvSys.startUp runs once per process, so later tests of a class only hand over the
 * new context.
 */
public class TestApp extends AfvApplication {

	private static File card;

	@Override
	public void onCreate() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		try {
			if (card != null) {
				ShadowEnvironment.setExternalStorageDirectory(card.toPath());
				AfvSys.setApplicationContext(this);
				return;
			}
			card = Files.createTempDirectory("sdcard").toFile();
			ShadowEnvironment.setExternalStorageDirectory(card.toPath());
		}
		catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
		super.onCreate();
	}

	public static File card() {
		return card;
	}
}
