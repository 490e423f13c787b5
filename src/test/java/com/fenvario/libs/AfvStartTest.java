/*
 * Checks AfvSys start-up. After the splash gate, the system folder is Acacia on the card given by
 * TestApp, and each working folder exists as a directory. When external storage is marked
 * unmounted, startUp throws with a message about the SD card.
 */
package com.fenvario.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import com.fenvario.libs.test.TestApp;
import com.fenvario.libs.test.TestSplash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AfvStartTest {

	@Test
	public void appStartBuildsTheTreeOnTheCard() {
		TestSplash.pass();

		File root = new File(TestApp.card(), "Acacia");
		assertEquals(root.getPath(), AfvSys.getDirSistema());
		// Each folder getter must name an existing directory, not just a path.
		for (String dir : new String[] { AfvSys.getDirEnvia(), AfvSys.getDirMiniaturasProdutos(), AfvSys.getDirLogs(),
				AfvSys.getDirDb(), AfvSys.getDirDados(), AfvSys.getDirAppBackup() })
			assertTrue(dir, new File(dir).isDirectory());
		assertEquals(new File(root, "arquivos/envia").getPath(), AfvSys.getDirEnvia());
		assertEquals(new File(root, "arquivos/imagens/produtos/miniaturas").getPath(), AfvSys.getDirMiniaturasProdutos());
	}

	@Test
	@Config(application = Application.class)
	public void unmountedCardIsRefused() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		AfvSys.setApplicationContext(RuntimeEnvironment.getApplication());
		try {
			AfvSys.startUp();
			fail();
		}
		catch (RuntimeException e) {
			// Only the start of the message is checked.
			assertTrue(e.getMessage(), e.getMessage().startsWith("O Cart\u00e3o SD"));
		}
	}
}
