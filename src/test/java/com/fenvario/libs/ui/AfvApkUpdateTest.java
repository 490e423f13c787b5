/*
 * Checks the APK update path under Robolectric. Received packages are sorted into backup folders,
 * lose write access for other users, and the new one is handed to the installer as a view intent.
 * The version is then read back from the archive info. The test app declares Vendas.apk as its own
 * package. Because of that, Vendas.apk is expected under nova with the older copy moved to antiga,
 * while Mapas.apk goes under terceiros.
 */
package com.fenvario.libs.ui;

import static com.fenvario.libs.ui.StartupApp.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.fenvario.libs.AfvSys;
import com.fenvario.libs.test.TestApp;
import com.fenvario.libs.test.TestSplash;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = AfvApkUpdateTest.VendasApp.class)
public class AfvApkUpdateTest {

	/** The test app, whose own APK is Vendas.apk. */
	public static class VendasApp extends TestApp {
		@Override
		protected String addPkName() {
			return "Vendas.apk";
		}
	}

	@Test
	public void receivedApksAreSortedAndTheNewOneIsOfferedToTheInstaller() throws Exception {
		// The splash is passed first so the library lets the test in. The screen is built
		// afterwards because the installer intent is started from the screen in front.
		TestSplash.pass();
		// The installer is started from the screen in front.
		StartupApp.Main screen = Robolectric.buildActivity(StartupApp.Main.class).setup().get();
		String backup = AfvSys.getDirAppBackup();
		// Starting state: a v1 already waits in nova, and a v2 of the app plus another package
		// arrive in the data folder.
		write(new File(backup, "nova/Vendas.apk"), "v1");
		write(new File(AfvSys.getDirDados(), "Vendas.apk"), "v2");
		write(new File(AfvSys.getDirDados(), "Mapas.apk"), "m");

		// Expected to return the absolute paths of the two packages awaiting install: the app's
		// own update and the other package.
		List<String> apks = AfvSystemStartupActivity.getExistsNewApplicationUpdate();

		File nova = new File(backup, "nova/Vendas.apk");
		File terceiros = new File(backup, "terceiros/Mapas.apk");
		assertEquals(2, apks.size());
		assertTrue(apks.contains(nova.getAbsolutePath()) && apks.contains(terceiros.getAbsolutePath()));
		// The received v2 has replaced nova, the previous v1 now sits in antiga, and the data
		// folder copy is gone.
		assertEquals("v2", FileUtils.readFileToString(nova, StandardCharsets.ISO_8859_1));
		assertEquals("v1", FileUtils.readFileToString(new File(backup, "antiga/Vendas.apk"), StandardCharsets.ISO_8859_1));
		assertTrue(terceiros.isFile());
		assertFalse(new File(AfvSys.getDirDados(), "Vendas.apk").exists());
		// No other app may swap a package before it is installed (chmod runs as a process of its own).
		ProcessHandle.current().children().forEach(p -> p.onExit().join());
		// Child processes are joined first so the chmod has finished. The check then covers the
		// backup folder, the nova folder and the package file itself.
		for (File f : new File[] { new File(backup), nova.getParentFile(), nova })
			assertFalse(f.getPath(), Files.getPosixFilePermissions(f.toPath()).contains(PosixFilePermission.OTHERS_WRITE));

		// Expected to return true and start, from the screen in front, an ACTION_VIEW on the file
		// URI with the package-archive MIME type.
		assertTrue(AfvSystemStartupActivity.executeUpdateApplication(nova.getAbsolutePath()));
		Intent install = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(nova), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());

		// What the package installer reads from that archive.
		PackageInfo info = new PackageInfo();
		info.packageName = "com.fenvario.vendas";
		info.versionName = "2.0";
		// Makes the shadow package manager answer archive queries for this path with the given
		// package name and version.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackageArchiveInfo(nova.getAbsolutePath(), info);
		final String[] last = new String[2];
		// The array is checked right after the call, so the listener must already have run when
		// lastVersionReceive returns. It is expected to get nova's path and the archive's version
		// name.
		AfvSys.lastVersionReceive("Vendas.apk", new AfvSys.AfvVersionListener() {
			@Override
			public void onLastVersion(String fullPathOfNewAPK, String apkVersion) {
				last[0] = fullPathOfNewAPK;
				last[1] = apkVersion;
			}
		});
		assertArrayEquals(new String[] { nova.getPath(), "2.0" }, last);
	}
}
