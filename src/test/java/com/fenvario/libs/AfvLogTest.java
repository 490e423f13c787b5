/*
 * Checks that AfvSys.addLog writes into files under the logs folder, which is reachable once the
 * splash gate is passed, for both a plain message and an exception.
 */
package com.fenvario.libs;

import static org.junit.Assert.assertTrue;

import com.fenvario.libs.test.TestSplash;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class AfvLogTest {

	@Test
	public void addLogWritesIntoTheLogsFolder() throws Exception {
		TestSplash.pass();

		AfvSys.addLog("pedido 12 enviado");
		AfvSys.addLog(new IllegalStateException("falha no envio"));

		StringBuilder logs = new StringBuilder();
		// All log files are read together, so the test does not depend on which file each entry
		// lands in. An exception is expected as its class name, a colon and its message.
		for (File f : new File(AfvSys.getDirLogs()).listFiles())
			logs.append(FileUtils.readFileToString(f, StandardCharsets.UTF_8));
		assertTrue(logs.toString(), logs.indexOf("pedido 12 enviado") >= 0);
		assertTrue(logs.toString(), logs.indexOf("IllegalStateException: falha no envio") >= 0);
	}
}
