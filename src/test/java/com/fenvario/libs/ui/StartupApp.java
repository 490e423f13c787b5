/*
 * The test helpers work together as follows: start builds the start-up screen with the operation
 * extra, and nextStarted waits for the screen's own thread to start the next activity. vendorDb,
 * write, photo and zip put databases and files on disk before a start. Startup supplies the tables
 * and screens that the start-up code asks for.
 */
package com.fenvario.libs.ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.CompoundButton;

import com.fenvario.libs.AfvSys;
import com.fenvario.libs.AfvTable;
import com.fenvario.libs.test.Looping;
import com.p.libs.ui.Spinner;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The small app the start-up tests use: its start-up screen (T_EMPRESA imported from EMPRESA.*
 * files, T_MENSAGENSEMAIL internal), main screen and communication screen.
 */
public class StartupApp {

	public static class Startup extends AfvSystemStartupActivity {
		@Override
		protected APPTYPE tipoAplicacao() {
			return APPTYPE.FORCAVENDA;
		}

		@Override
		protected ArrayList<AfvTable> tabelasImportacao() {
			// The import matches files named EMPRESA. followed by any extension, such as
			// EMPRESA.TXT and EMPRESA.ATU.
			AfvTable empresa = new AfvTable("CREATE TABLE T_EMPRESA (CODIGO VARCHAR(20) PRIMARY KEY, NOME VARCHAR(127))",
					"DELETE FROM T_EMPRESA", "EMPRESA\\..*");
			empresa.addImportField("CODIGO", "String", "1");
			empresa.addImportField("NOME", "String", "0");
			ArrayList<AfvTable> l = new ArrayList<AfvTable>();
			l.add(empresa);
			return l;
		}

		@Override
		protected ArrayList<AfvTable> tabelasInternas() {
			ArrayList<AfvTable> l = new ArrayList<AfvTable>();
			// An internal table is created with no delete statement and no file pattern, so no
			// data file feeds it.
			l.add(new AfvTable("CREATE TABLE T_MENSAGENSEMAIL (CODIGO INTEGER PRIMARY KEY, ORIGEMNOME VARCHAR(127), "
					+ "ORIGEMENDERECO VARCHAR(127), DESTINONOME VARCHAR(127), DESTINOENDERECO VARCHAR(127), "
					+ "COPIAPARA VARCHAR(256), ASSUNTO VARCHAR(256), DATA DATETIME, DATAENVIO DATETIME, CORPO TEXT, "
					+ "ANEXO TEXT, CORPOTEXTOPURO TEXT, FLAGCONTROLE INTEGER)", null, null));
			return l;
		}

		@Override
		protected Class<? extends AfvCommActivity> activityDeComunicacao() {
			return Comm.class;
		}

		@Override
		protected Class<? extends AfvActivity> activityPrincipal() {
			return Main.class;
		}
	}

	public static class Main extends AfvActivity {
	}

	/**
	 * The handlers are empty because the tests only need this screen to be started, not to respond
	 * to input.
	 */
	public static class Comm extends AfvCommActivity {
		@Override
		public void onClick(View v) {
		}

		@Override
		public void onSelChanged(Spinner ctrl, int selIndex) {
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		}
	}

	/** Starts the start-up screen with the operation, as the app's launcher would. */
	public static ActivityController<Startup> start(AfvSystemStartupActivity.OPERATION op) {
		// The operation goes in the extra named by OPERATION.getKeyName(), which is where the
		// start-up screen reads it.
		Intent ie = new Intent().putExtra(AfvSystemStartupActivity.OPERATION.getKeyName(), op);
		// setup() takes the activity through create, start, postCreate, resume and visible, so the
		// screen has begun its work when this returns.
		return Robolectric.buildActivity(Startup.class, ie).setup();
	}

	/** The next activity the screen started, waiting for it (the screen works on its own thread). */
	public static Intent nextStarted(android.app.Activity a) throws Exception {
		// Polls with peek so that the intent is not consumed while waiting; getNextStartedActivity
		// then takes it, so a second call waits for a later start.
		Looping.await(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	/** A vendor's database in the database folder, its T_EMPRESA holding the vendor. */
	public static void vendorDb(String name, String code, String vendor) {
		// Created directly with SQLiteDatabase, outside the app's own database handling, like a
		// file already on the device.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(AfvSys.getDirDb(), name), null);
		db.execSQL("CREATE TABLE T_EMPRESA (CODIGO VARCHAR(20) PRIMARY KEY, NOME VARCHAR(127))");
		// Bound arguments, so vendor names with quotes need no escaping.
		db.execSQL("INSERT INTO T_EMPRESA VALUES (?, ?)", new Object[] { code, vendor });
		// Closed, so that the start-up code can open, rename or delete the file.
		db.close();
	}

	public static void write(File f, String text) throws IOException {
		// Creates any missing parent folders; the text is written as ISO-8859-1, one byte per
		// character, and replaces any existing file.
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes(StandardCharsets.ISO_8859_1));
		out.close();
	}

	/** A small JPEG photo. */
	public static void photo(File f) throws IOException {
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		// A blank 40x20 bitmap saved at quality 80; only the fact that the file is a valid JPEG
		// matters.
		Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
		out.close();
	}

	/** A zip holding one text file. */
	public static void zip(File zip, String name, String text) throws IOException {
		// The text goes in as ISO-8859-1, and any existing zip at that path is overwritten.
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry(name));
		out.write(text.getBytes(StandardCharsets.ISO_8859_1));
		// The entry is closed before the stream, so the finished zip lists it.
		out.closeEntry();
		out.close();
	}
}
