/*
 * Runs AfvFtpAsyncTask batches against a local FtpTestServer that is started for each test and
 * stopped afterwards. Each task uses passive mode, downloads into a temporary local folder, and
 * sends names starting with "PRE_" to its "pre" subfolder. The listener records the received and
 * sent names and the onFinish results. note() snapshots notification 1 after execute, after each
 * progress update and at finish. The tests cover a mixed batch with its progress texts, a missing
 * remote file, relative remote folders, and a task cancelled before it starts.
 */
package com.fenvario.libs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.fenvario.libs.AfvFtpAsyncTask.AfvFile;
import com.fenvario.libs.AfvFtpAsyncTask.AfvFileError;
import com.fenvario.libs.listeners.AfvFtpListener;
import com.fenvario.libs.test.FtpTestServer;
import com.fenvario.libs.test.Looping;
import com.fenvario.libs.test.TestSplash;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AfvFtpAsyncTaskTest {

	private FtpTestServer server;
	private File local;
	private final List<String> received = new CopyOnWriteArrayList<>();
	private final List<String> sent = new CopyOnWriteArrayList<>();
	private final List<String> shown = new ArrayList<>();
	private boolean success;
	private String errorText;
	/**
	 * Stays null until onFinish runs; run() waits on that change.
	 */
	private ArrayList<AfvFileError> errors;

	@Before
	public void setUp() throws Exception {
		TestSplash.pass();
		server = new FtpTestServer();
		local = Files.createTempDirectory("local").toFile();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void batchDownloadsAndUploadsWithNotification() throws Exception {
		// Server paths are relative to its home; "saida" is the folder the downloads read from.
		write(server.file("saida/CLI.txt"), "clientes");
		write(server.file("saida/PRE_TAB.txt"), "tabela");
		File up1 = write(new File(local, "PED1.txt"), "pedido 1");
		File up2 = write(new File(local, "PED2.txt"), "pedido 2");
		File pre = new File(local, "pre");
		pre.mkdir();

		// Two downloads from /saida and two uploads to /entrada: four files in all.
		run(new AfvFile("CLI.txt", "/saida", true), new AfvFile("PRE_TAB.txt", "/saida", true),
				new AfvFile(up1.getPath(), "/entrada", false), new AfvFile(up2.getPath(), "/entrada", false));

		assertEquals("clientes", read(new File(local, "CLI.txt")));
		// The "PRE_" prefix sends this download to the pre folder instead of the default folder.
		assertEquals("tabela", read(new File(pre, "PRE_TAB.txt")));
		assertEquals("pedido 1", read(new File(server.home, "entrada/PED1.txt")));
		assertEquals("pedido 2", read(new File(server.home, "entrada/PED2.txt")));
		// Received names are reported wrapped in single quotes.
		assertEquals(List.of("'CLI.txt'", "'PRE_TAB.txt'"), received);
		assertEquals("'" + up2.getPath() + "'", sent.get(sent.size() - 1));
		assertTrue(success);
		assertEquals("", errorText);
		assertTrue(errors.isEmpty());
		// Progress goes from 0% to 100% in steps of 25%, one per file: 100 / 4 = 25 for four
		// files.
		assertArrayEquals(new String[] { "Sincroniza\u00e7\u00e3o|Iniciando...",
				"Sincronizando...|Processo em andamento... 0% - Total de Arquivos: 4",
				"Sincronizando...|Processo em andamento... 25% - Total de Arquivos: 4",
				"Sincronizando...|Processo em andamento... 50% - Total de Arquivos: 4",
				"Sincronizando...|Processo em andamento... 75% - Total de Arquivos: 4",
				"Sincronizando...|Processo em andamento... 100% - Total de Arquivos: 4",
				"Sincronizando...|", "Finalizado|Finalizado com sucesso" }, shown.toArray());
	}

	@Test
	public void missingFileErrorReachesOnFinish() throws Exception {
		write(server.file("saida/CLI.txt"), "clientes");

		// The missing file comes first, and CLI.txt is still downloaded after it.
		run(new AfvFile("FALTA.txt", "/saida", true), new AfvFile("CLI.txt", "/saida", true));

		assertEquals("clientes", read(new File(local, "CLI.txt")));
		assertFalse(new File(local, "FALTA.txt").exists());
		// A missing file still finishes with success true, but it is reported in the message and
		// in the error list.
		assertTrue(success);
		assertEquals("Problema no recebimento de alguns arquivos\n", errorText);
		assertEquals(1, errors.size());
		assertEquals("FALTA.txt", errors.get(0).getFile());
		assertTrue(errors.get(0).getError(), errors.get(0).getError().contains("FALTA.txt"));
		// The final notification carries the error message instead of "Finalizado com sucesso".
		assertEquals("Finalizado|" + errorText, shown.get(shown.size() - 1));
	}

	@Test
	public void filesSharingRelativeFoldersGoToThoseFolders() throws Exception {
		write(server.file("saida/CLI.txt"), "clientes");
		write(server.file("saida/PRO.txt"), "produtos");
		File up = write(new File(local, "PED1.txt"), "pedido 1");

		// Remote folders are given without a leading slash and are shared by two files each.
		run(new AfvFile("CLI.txt", "saida", true), new AfvFile("PRO.txt", "saida", true), new AfvFile(up.getPath(), "entrada", false));

		assertEquals("produtos", read(new File(local, "PRO.txt")));
		assertEquals("pedido 1", read(new File(server.home, "entrada/PED1.txt")));
		assertEquals("", errorText);
		// A second relative change into "saida" from inside it would have created saida/saida;
		// this checks that did not happen.
		assertFalse(new File(server.home, "saida/saida").exists());
	}

	@Test
	public void cancelledBeforeStartingFinishesWithNothingDone() throws Exception {
		// An executor that only queues tasks never runs them, so the task is cancelled before
		// doInBackground starts.
		List<Runnable> queued = new ArrayList<>();
		AfvFtpAsyncTask task = task();
		task.executeOnExecutor(queued::add, new AfvFile("CLI.txt", "/saida", true));
		task.cancel(true);
		Looping.idle();

		// Cancelling still reaches onFinish, with false, an empty message and an empty error list.
		assertFalse(success);
		assertEquals("", errorText);
		assertTrue(errors.isEmpty());
	}

	/** Runs the batch and waits for onFinish, noting each notification as it is posted (each with its small icon). */
	private void run(AfvFile... files) throws Exception {
		AfvFtpAsyncTask task = task();
		task.execute(files);
		// Records the "Iniciando..." notification posted when the task starts.
		note();
		Looping.await(() -> errors != null);
	}

	private AfvFtpAsyncTask task() {
		Context ctx = RuntimeEnvironment.getApplication();
		AfvFtpConfig cfg = new AfvFtpConfig();
		cfg.setHost("127.0.0.1");
		cfg.setPort(server.port);
		cfg.setUser(FtpTestServer.USER);
		cfg.setPassword(FtpTestServer.PASSWORD);
		cfg.setPassiveMode(true);
		// Downloads that match no prefix land in this folder.
		cfg.setDefaultDirectory(local.getPath());
		AfvFtpListener listener = new AfvFtpListener() {
			@Override
			public void onFinish(boolean ok, String msg, ArrayList<AfvFileError> errorFiles) {
				success = ok;
				errorText = msg;
				errors = errorFiles;
				note();
			}

			@Override
			public void onFilesSend(ArrayList<String> filesSend) {
				sent.addAll(filesSend);
			}

			@Override
			public boolean onFilesReceived(ArrayList<String> filesReceived) {
				received.addAll(filesReceived);
				return true;
			}
		};
		AfvFtpAsyncTask task = new AfvFtpAsyncTask(ctx, cfg, listener) {
			@Override
			protected void onProgressUpdate(Integer... values) {
				// The notification is read only after the superclass has updated it.
				super.onProgressUpdate(values);
				note();
			}
		};
		task.addPrefixDirectory("PRE_", new File(local, "pre").getPath());
		return task;
	}

	private void note() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Every notification of the task is read from id 1.
		Notification n = shadowOf(nm).getNotification(1);
		assertTrue("no small icon on notification " + shown.size(), n.getSmallIcon() != null);
		// Stored as "title|text", the format the expected arrays and strings use.
		shown.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + "|" + n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	private static File write(File f, String text) throws Exception {
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}
}
