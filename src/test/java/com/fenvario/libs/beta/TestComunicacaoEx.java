package com.fenvario.libs.beta;

import android.widget.Button;

import com.fenvario.libs.AfvDta;
import com.fenvario.libs.AfvSys;
import com.fenvario.libs.test.CommunicationSetup;
import com.fenvario.libs.test.Views;
import com.fenvario.libs.ui.AfvSystemStartupActivity;

import java.io.File;
import java.util.Date;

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

	/** Opens the app database with empty communication tables and resets the test's settings. */
	public static void criarTabelas() {
		CommunicationSetup.createTables();
		smtpPort = popPort = port2 = 0;
		host2 = "";
		pedidosMarcados = reinicios = 0;
	}

	/** Opens the screen with the given boolean extras set (e.g. INICIAR_COMUNICACAO). */
	public static TestComunicacaoEx abrir(String... extras) {
		return CommunicationSetup.open(TestComunicacaoEx.class, extras);
	}

	public String texto() {
		return Views.text(findViewById(android.R.id.content));
	}

	public Button botao(String texto) {
		return Views.button(findViewById(android.R.id.content), texto);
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
