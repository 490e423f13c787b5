package com.fenvario.libs.beta;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.fenvario.libs.AfvDta;
import com.fenvario.libs.AfvSys;
import com.fenvario.libs.test.Views;
import com.fenvario.libs.ui.AfvSystemStartupActivity;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.function.BooleanSupplier;

/**
 * The app's communication screen on the beta classes, as an app would write it. Seller 7,
 * company 15; the order ZIP is <getDirEnvia>/PEDIDOS.ZIP. Static fields set the test's servers.
 */
public class TestComunicacaoEx extends AfvComunicationActivityEx {

	public static int smtpPort, popPort;
	/** Second FTP server: host, port and its folders; an empty host means none. */
	public static String host2 = "";
	public static int port2;
	public static int pedidosMarcados, reinicios;

	/** Opens the app database with empty communication tables, as the app would create them. */
	public static void criarTabelas() {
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
		smtpPort = popPort = port2 = 0;
		host2 = "";
		pedidosMarcados = reinicios = 0;
	}

	/** Opens the screen with the given boolean extras set (e.g. INICIAR_COMUNICACAO). */
	public static TestComunicacaoEx abrir(String... extras) {
		Intent ie = new Intent(Intent.ACTION_MAIN).putExtra("_", 0);
		for (String extra : extras)
			ie.putExtra(extra, true);
		return Robolectric.buildActivity(TestComunicacaoEx.class, ie).setup().get();
	}

	/**
	 * Plays the main looper until it is idle. A message is posted first, since Robolectric runs
	 * the queue's idle handlers (which the screen uses) only after it handled a message.
	 */
	public static void ocioso() {
		new Handler(Looper.getMainLooper()).post(() -> { });
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Plays the main looper until cond holds, for at most 30 s (the screen works on its own threads). */
	public static void esperar(BooleanSupplier cond) throws InterruptedException {
		long fim = System.currentTimeMillis() + 30000;
		do {
			ocioso();
			if (cond.getAsBoolean())
				return;
			Thread.sleep(20);
		} while (System.currentTimeMillis() < fim);
		throw new AssertionError("Tempo esgotado");
	}

	public String texto() {
		return Views.text(findViewById(android.R.id.content));
	}

	/** The button showing exactly this text. */
	public Button botao(String texto) {
		ArrayList<View> views = new ArrayList<View>();
		findViewById(android.R.id.content).findViewsWithText(views, texto, View.FIND_VIEWS_WITH_TEXT);
		for (View v : views)
			if (v instanceof Button && ((Button) v).getText().toString().equals(texto))
				return (Button) v;
		throw new AssertionError("Sem botão " + texto);
	}

	@Override
	protected boolean exportarTextos(boolean bExportarBancoDados) {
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
	protected void marcarMensagemEnviada(String codigoMensagem) {
		AfvDta.sqlRun("UPDATE T_MENSAGENSEMAIL SET DATAENVIO = DATETIME('now') WHERE CODIGO = " + codigoMensagem);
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
		return false;
	}

	@Override
	protected AfvSystemStartupActivity.APPTYPE tipoAplicacao() {
		return AfvSystemStartupActivity.APPTYPE.FORCAVENDA;
	}

	@Override
	protected int smtpPort(int sequenciaTelefone) {
		return smtpPort;
	}

	@Override
	protected int popPort(int sequenciaTelefone) {
		return popPort;
	}

	@Override
	protected boolean popTls(int sequenciaTelefone) {
		return false;
	}

	@Override
	protected String getHostFtpSecundario(int sequenciaTelefone) {
		return host2;
	}

	@Override
	protected int getPortaFtpSecundario(int sequenciaTelefone) {
		return port2;
	}

	@Override
	protected String getDiretorioEnviaFtpSecundario(int sequenciaTelefone, String dirEnviaFtpPrimario) {
		return "saida";
	}

	@Override
	protected String getDiretorioRecebeFtpSecundario(int sequenciaTelefone, String dirRecebeFtpPrimario) {
		return "entrada";
	}
}
