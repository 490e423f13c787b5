package com.fenvario.libs.ui;

import android.widget.Button;

import com.fenvario.libs.AfvDta;
import com.fenvario.libs.AfvSys;
import com.fenvario.libs.test.CommunicationSetup;
import com.fenvario.libs.test.Views;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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

	/** Opens the app database with new, empty communication tables and resets what the screen reported. */
	public static void criarTabelas() {
		CommunicationSetup.createTables();
		exportou = false;
		exportouBD = null;
		pedidosMarcados = reinicios = 0;
		enviadas.clear();
	}

	/** Opens the screen with the given boolean extras set (e.g. INICIAR_COMUNICACAO). */
	public static TestComunicacao abrir(String... extras) {
		return CommunicationSetup.open(TestComunicacao.class, extras);
	}

	public String texto() {
		return Views.text(findViewById(android.R.id.content));
	}

	public Button botao(String texto) {
		return Views.button(findViewById(android.R.id.content), texto);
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
