package com.fenvario.libs.ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.fenvario.libs.AfvDta;
import com.fenvario.libs.AfvSys;
import com.fenvario.libs.test.Views;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The app's communication screen, as an app would write it, with the tables the app would create.
 * Seller 7; the order ZIP is <getDirEnvia>/PEDIDOS.ZIP.
 */
public class TestComunicacao extends AfvComunicationActivity {

	public static int smtpPort, popPort;
	public static boolean exportou;
	public static Boolean exportouBD;
	public static int pedidosMarcados, reinicios;
	public static final List<String> enviadas = new ArrayList<String>();

	/**
	 * Opens the app database with new, empty communication tables (company 15) and resets what
	 * the screen reported. The card lives as long as the JVM, so earlier tests' tables go first.
	 */
	public static void criarTabelas() {
		AfvSys.openDatabase("app.db");
		for (String t : new String[] { "T_TELEFONE", "T_EMPRESA", "T_MENSAGENSEMAIL" })
			AfvDta.sqlRun("DROP TABLE IF EXISTS " + t);
		exportou = false;
		exportouBD = null;
		pedidosMarcados = reinicios = 0;
		enviadas.clear();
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

	/** Opens the screen with the given boolean extras set (e.g. INICIAR_COMUNICACAO). */
	public static TestComunicacao abrir(String... extras) {
		// The screen reads getExtras() unchecked, as its callers always pass some
		Intent ie = new Intent(Intent.ACTION_MAIN).putExtra("_", 0);
		for (String extra : extras)
			ie.putExtra(extra, true);
		return Robolectric.buildActivity(TestComunicacao.class, ie).setup().get();
	}

	/**
	 * Plays the main looper as a device would: its messages, then its idle handlers (Robolectric
	 * runs those only after a message, so a no-op one is posted).
	 */
	public static void rodar() {
		new Handler(Looper.getMainLooper()).post(() -> { });
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Plays the main looper until cond holds, for at most 30 s (the screen works on its own threads). */
	public static void esperar(BooleanSupplier cond) throws InterruptedException {
		long fim = System.currentTimeMillis() + 30000;
		do {
			rodar();
			if (cond.getAsBoolean())
				return;
			Thread.sleep(20);
		} while (System.currentTimeMillis() < fim);
		throw new AssertionError("Tempo esgotado");
	}

	public String texto() {
		return Views.text(findViewById(android.R.id.content));
	}

	/** The button showing this text. */
	public View botao(String texto) {
		ArrayList<View> views = new ArrayList<View>();
		findViewById(android.R.id.content).findViewsWithText(views, texto, View.FIND_VIEWS_WITH_TEXT);
		for (View v : views)
			if (v instanceof Button && texto.equals(((Button) v).getText().toString()))
				return v;
		throw new AssertionError(texto);
	}

	@Override
	protected boolean exportarTextos(boolean exportarBancoDados) {
		exportou = true;
		exportouBD = exportarBancoDados;
		return true;
	}

	@Override
	protected String nomeArquivoZip() {
		return AfvSys.getDirEnvia() + File.separator + "PEDIDOS.ZIP";
	}

	@Override
	protected String getCodigoVendedorAFV() {
		return "7";
	}

	@Override
	protected void marcarPedidos() {
		pedidosMarcados++;
	}

	@Override
	protected void reiniciarSistema() {
		reinicios++;
	}

	@Override
	protected Date dataEnvio() {
		return null;
	}

	@Override
	protected void marcarMensagemEnviada(String codigoEmail) {
		enviadas.add(codigoEmail);
		AfvDta.sqlRun("UPDATE T_MENSAGENSEMAIL SET DATAENVIO = DATETIME('now') WHERE CODIGO = " + codigoEmail);
	}

	@Override
	protected String diretorioTemporario() {
		return AfvSys.getDirTemp();
	}

	@Override
	protected String diretorioAnexos() {
		return AfvSys.getDirAnexos();
	}

	@Override
	protected boolean habilitarExportacaoBD() {
		return true;
	}

	@Override
	protected AfvSystemStartupActivity.APPTYPE tipoAplicacao() {
		return AfvSystemStartupActivity.APPTYPE.FORCAVENDA;
	}

	@Override
	protected int smtpPort() {
		return smtpPort;
	}

	@Override
	protected int popPort() {
		return popPort;
	}
}
