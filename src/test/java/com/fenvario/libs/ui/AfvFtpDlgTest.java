/*
 * Robolectric tests that run AfvFtpDlg against a local FtpTestServer, or against a port with
 * nothing listening. They check the status text the dialog shows, the files moved in each
 * direction, the progress bar and the order of listener calls. start shows the dialog over a
 * Screen activity with one configuration, registers listeners that append to calls and presses
 * Iniciar. It then waits with Looping.await until the button is enabled again and the status has
 * the success or error line. The listeners run on the dialog's worker thread, which is why calls
 * is a copy-on-write list.
 */
package com.fenvario.libs.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.fenvario.libs.AfvSys;
import com.fenvario.libs.test.FtpTestServer;
import com.fenvario.libs.test.Looping;
import com.fenvario.libs.test.TestSplash;
import com.fenvario.libs.test.Views;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AfvFtpDlgTest {

	/** The app's screen in front, over which the dialog is shown. */
	public static class Screen extends AfvActivity {
	}

	/** The listeners' calls, made on the dialog's worker thread. */
	private final List<String> calls = new CopyOnWriteArrayList<>();
	/** Thrown by the listener once the sending has ended, when set. */
	private RuntimeException failure;

	/**
	 * Sends two local order files and receives the .zip files from the server's envio; LEIA.txt is
	 * not counted among the 2 files to receive and stays on the server, while the received .zip
	 * files are gone from envio.
	 */
	@Test
	public void sendsAndReceivesThenCloses() throws Exception {
		TestSplash.pass();
		FtpTestServer server = new FtpTestServer();
		try {
			write(new File(AfvSys.getDirEnvia(), "PED01.txt"), "pedido 1");
			write(new File(AfvSys.getDirEnvia(), "PED02.txt"), "pedido 2");
			write(server.file("envio/CARGA1.zip"), "carga 1!");
			write(server.file("envio/CARGA2.zip"), "carga 2!");
			write(server.file("envio/LEIA.txt"), "leia");
			// The remote receive directory is created up front; the uploaded orders are read back
			// from it.
			new File(server.home, "recebe").mkdir();

			AfvFtpDlg dlg = start(server.port);

			String status = Views.text(dlg);
			// Each upload goes up under a .tx_ name and is then renamed to its .txt name, as the
			// status lines show.
			assertTrue(status, status.contains("Enviando \"PED01.tx_\"\nEnviado, renomeando para \"PED01.txt\"...\n"));
			assertTrue(status, status.contains("2 arquivos para receber, baixando arquivos...\n"));
			assertTrue(status, status.contains("Desconectado, comunica\u00e7\u00e3o FTP finalizada com exito.\n"));
			assertEquals("pedido 1", read(new File(server.home, "recebe/PED01.txt")));
			assertEquals("pedido 2", read(new File(server.home, "recebe/PED02.txt")));
			assertArrayEquals(new String[] { "PED01.txt", "PED02.txt" }, sorted(new File(server.home, "recebe")));
			assertEquals("carga 1!", read(new File(AfvSys.getDirDados(), "CARGA1.zip")));
			assertEquals("carga 2!", read(new File(AfvSys.getDirDados(), "CARGA2.zip")));
			assertArrayEquals(new String[] { "LEIA.txt" }, new File(server.home, "envio").list());
			assertFalse(new File(AfvSys.getDirDados(), "LEIA.txt").exists());
			// On a successful run each listener is called once, in this order; both sent and
			// received report true because files went each way.
			assertEquals(List.of("started", "sent true", "received true", "io", "finalized"), calls);

			ProgressBar bar = null;
			// Picks the progress dialog among all shown ones; its bar is the first child of the
			// content root's first child.
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d instanceof AfvFtpDlg.ProgressDlg)
					bar = (ProgressBar) ((ViewGroup) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
			assertEquals(8, bar.getMax());
			assertEquals(8, bar.getProgress());

			// Fechar closes the dialog once the run has ended.
			Views.button(dlg.getWindow().getDecorView(), "Fechar").performClick();
			Looping.idle();
			assertFalse(dlg.isShowing());
		} finally {
			server.stop();
		}
	}

	@Test
	public void unreachableHostIsReported() throws Exception {
		TestSplash.pass();
		int port;
		// Port 0 lets the system choose a free port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}

		AfvFtpDlg dlg = start(port);

		String status = Views.text(dlg);
		assertTrue(status, status.contains("Conectando em \"127.0.0.1\"...\n"));
		assertTrue(status, status.contains("Erro:\nConnection refused"));
		assertEquals(List.of(), calls);
		assertTrue(Views.button(dlg.getWindow().getDecorView(), "Iniciar").isEnabled());
	}

	@Test
	public void failureWithoutMessageIsReported() throws Exception {
		TestSplash.pass();
		FtpTestServer server = new FtpTestServer();
		try {
			new File(server.home, "recebe").mkdir();
			failure = new IllegalStateException();

			AfvFtpDlg dlg = start(server.port);

			String status = Views.text(dlg);
			assertTrue(status, status.contains("Erro:\nSem Descri\u00e7\u00e3o"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void configurationsAddedBeforeShowAreListedOnce() {
		TestSplash.pass();
		Robolectric.buildActivity(Screen.class).setup();
		AfvFtpDlg dlg = new AfvFtpDlg() {
		};
		dlg.addConfiguration(new AfvFtpDlg.Configuration[] { new AfvFtpDlg.Configuration("Matriz", "127.0.0.1", 21, "u", "p", "envio", "recebe"),
				new AfvFtpDlg.Configuration("", "127.0.0.1", 21, "u", "p", "envio", "recebe") });
		dlg.show();
		// The labels waiting for the dialog to show are put within 100 ms.
		Looping.idle(100);

		assertEquals(2, Views.find(dlg.getWindow().getDecorView(), Spinner.class, null).getCount());
	}

	/** Shows the dialog over the screen, presses "Iniciar" and waits for the run to end. */
	private AfvFtpDlg start(int port) throws Exception {
		Robolectric.buildActivity(Screen.class).setup();
		AfvFtpDlg dlg = new AfvFtpDlg(new AfvFtpDlg.Configuration[] { new AfvFtpDlg.Configuration("Matriz", "127.0.0.1",
				port, FtpTestServer.USER, FtpTestServer.PASSWORD, "envio", "recebe") }) {
		};
		// true: go on with the login.
		dlg.setOnFtpStartListener(() -> calls.add("started"));
		dlg.setOnFtpConnectedListener(new AfvFtpDlg.OnFtpConnectedListener() {
			@Override
			public void onFtpSendCompleted(boolean hadData) {
				calls.add("sent " + hadData);
				// Throws after recording the call, so failureWithoutMessageIsReported can see how
				// an exception from a listener on the worker is reported.
				if (failure != null)
					throw failure;
			}

			@Override
			public void onFtpReceivingCompleted(boolean hadData) {
				calls.add("received " + hadData);
			}

			@Override
			public void onFtpIOProccessCompleted() {
				calls.add("io");
			}
		});
		dlg.setOnFtpFinalizeListener(() -> calls.add("finalized"));
		dlg.show();
		Looping.idle();
		// Before Iniciar is pressed, the status shows the stopped line.
		assertTrue(Views.text(dlg).contains("Parado.\n"));

		Button go = Views.button(dlg.getWindow().getDecorView(), "Iniciar");
		go.performClick();
		Looping.await(() -> go.isEnabled() && Views.text(dlg).matches("(?s).*(com exito|Erro:).*"));
		return dlg;
	}

	/**
	 * File.list gives no set order, so the names are sorted before being compared.
	 */
	private static String[] sorted(File dir) {
		String[] names = dir.list();
		Arrays.sort(names);
		return names;
	}

	/**
	 * UTF-8 on both write and read, so file contents compare as the strings written.
	 */
	private static void write(File f, String text) throws Exception {
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}
}
