package com.fenvario.libs.test;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.fenvario.libs.AfvDta;
import com.fenvario.libs.AfvSys;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * What the tests of the communication screens (ui and beta) set up alike: the app's tables and
 * their phone rows, the SyncCli app, and the screen opened as the app opens it.
 */
public class CommunicationSetup {

	public static final String SYNCCLI = "br.com.i2.synccli";

	/**
	 * Opens the app database with new, empty communication tables (company 15). The card lives as
	 * long as the JVM, so earlier tests' tables go first.
	 */
	public static void createTables() {
		AfvSys.openDatabase("app.db");
		for (String t : new String[] { "T_TELEFONE", "T_EMPRESA", "T_MENSAGENSEMAIL" })
			AfvDta.sqlRun("DROP TABLE IF EXISTS " + t);
		AfvDta.sqlRun("CREATE TABLE T_TELEFONE (SEQTELEFONE INTEGER, DESCRICAO TEXT, TIPOCOMUNICACAO TEXT, "
				+ "IPSYNCHRO1 TEXT, IPSYNCHRO2 TEXT, IPSYNCHRO3 TEXT, USUARIOLOGIN TEXT, SENHALOGIN TEXT, HOSTFTP TEXT, "
				+ "USUARIOFTP TEXT, SENHAFTP TEXT, DIRRECEBEFTP TEXT, DIRENVIAFTP TEXT, PORTA INTEGER, SERVIDORPOP TEXT, "
				+ "USUARIOPOP TEXT, SENHAPOP TEXT, SERVIDORSMTP TEXT, EMAILDESTINO TEXT)");
		AfvDta.sqlRun("CREATE TABLE T_EMPRESA (CODIGO INTEGER)");
		AfvDta.sqlRun("INSERT INTO T_EMPRESA VALUES (15)");
		AfvDta.sqlRun("CREATE TABLE T_MENSAGENSEMAIL (CODIGO INTEGER PRIMARY KEY, ORIGEMNOME TEXT, ORIGEMENDERECO TEXT, "
				+ "DESTINONOME TEXT, DESTINOENDERECO TEXT, COPIAPARA TEXT, ASSUNTO TEXT, DATA TEXT, DATAENVIO TEXT, "
				+ "CORPO TEXT, ANEXO TEXT, CORPOTEXTOPURO TEXT, FLAGCONTROLE INTEGER)");
	}

	/** Phone 1: the FTP server on 127.0.0.1 at port, its folders "recebe" and "envia". */
	public static void addFtpPhone(int port, String password) {
		AfvDta.sqlRun("INSERT INTO T_TELEFONE (SEQTELEFONE, DESCRICAO, TIPOCOMUNICACAO, HOSTFTP, USUARIOFTP, SENHAFTP, "
				+ "DIRRECEBEFTP, DIRENVIAFTP, PORTA) VALUES (1, 'Matriz', 'F', '127.0.0.1', 'vendedor', '" + password
				+ "', 'recebe', 'envia', " + port + ")");
	}

	/** Phone 1: POP and SMTP on 127.0.0.1 (ports set by the screen), the orders mailed to destination. */
	public static void addMailPhone(String destination) {
		AfvDta.sqlRun("INSERT INTO T_TELEFONE (SEQTELEFONE, DESCRICAO, TIPOCOMUNICACAO, SERVIDORPOP, USUARIOPOP, SENHAPOP, "
				+ "SERVIDORSMTP, EMAILDESTINO) VALUES (1, 'Matriz', 'P', '127.0.0.1', 'vendedor', 'senha', '127.0.0.1', '"
				+ destination + "')");
	}

	/** Makes the SyncCli app installed, with a launcher activity. */
	public static void installSyncCli() {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo pi = new PackageInfo();
		pi.packageName = SYNCCLI;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = SYNCCLI;
		pm.installPackage(pi);
		ComponentName main = new ComponentName(SYNCCLI, SYNCCLI + ".Principal");
		pm.addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, filter);
	}

	/** Opens the screen with the given boolean extras set (e.g. INICIAR_COMUNICACAO). */
	public static <T extends Activity> T open(Class<T> screen, String... extras) {
		// The screen reads getExtras() unchecked, as its callers always pass some
		Intent ie = new Intent(Intent.ACTION_MAIN).putExtra("_", 0);
		for (String extra : extras)
			ie.putExtra(extra, true);
		return Robolectric.buildActivity(screen, ie).setup().get();
	}
}
