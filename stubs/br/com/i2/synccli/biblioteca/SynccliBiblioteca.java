// Stand-in for the SyncCli client library (br.com.i2.synccli.biblioteca) written for this project from its calls;
// not the original. The SyncCli app and its server are a separate program, not rebuilt here.
package br.com.i2.synccli.biblioteca;

import android.app.Activity;
import android.content.Intent;

/**
 * Inicia o app SyncCli (pacote "br.com.i2.synccli") para a tela, passando as configurações como
 * extras do Intent. O resultado volta em onActivityResult da tela com o código 666 (extras "id" e
 * "mensagem", lidos pela tela).
 */
public class SynccliBiblioteca {

	private static final String PACOTE_SYNCCLI = "br.com.i2.synccli";
	private static final int REQUEST_CODE = 666;

	/**
	 * Extra names. The app's real protocol is not known here; these names are this stand-in's own.
	 */
	private static final String EXTRA_ENDERECO1 = "endereco1";
	private static final String EXTRA_ENDERECO2 = "endereco2";
	private static final String EXTRA_ENDERECO3 = "endereco3";
	private static final String EXTRA_PORTA = "porta";
	private static final String EXTRA_USUARIO = "usuario";
	private static final String EXTRA_SENHA = "senha";
	private static final String EXTRA_DIRETORIO_PRINCIPAL = "diretorioPrincipal";
	private static final String EXTRA_DIRETORIO_UPLOAD = "diretorioUpload";
	private static final String EXTRA_DIRETORIO_DOWNLOAD = "diretorioDownload";

	private final Activity _activity;
	private SynccliConfiguracao _configuracao = null;

	public SynccliBiblioteca(Activity activity) {
		_activity = activity;
	}

	public void setSynccliConfiguracao(SynccliConfiguracao configuracao) {
		_configuracao = configuracao;
	}

	/**
	 * Inicia o SyncCli e retorna em seguida; não espera o fim da comunicação.
	 */
	public void iniciarComunicacao() throws Exception {
		if (_configuracao == null)
			throw new Exception("Configuração do SyncCli não definida.");

		final Intent intent = _activity.getPackageManager().getLaunchIntentForPackage(PACOTE_SYNCCLI);

		if (intent == null)
			throw new Exception("O SyncCli (" + PACOTE_SYNCCLI + ") não está instalado.");

		// The launch intent carries FLAG_ACTIVITY_NEW_TASK, which makes startActivityForResult
		// deliver RESULT_CANCELED at once instead of the app's result.
		intent.setFlags(0);

		intent.putExtra(EXTRA_ENDERECO1, _configuracao.getEndereco1());
		intent.putExtra(EXTRA_ENDERECO2, _configuracao.getEndereco2());
		intent.putExtra(EXTRA_ENDERECO3, _configuracao.getEndereco3());
		intent.putExtra(EXTRA_PORTA, _configuracao.getPorta());
		intent.putExtra(EXTRA_USUARIO, _configuracao.getUsuario());
		intent.putExtra(EXTRA_SENHA, _configuracao.getSenha());
		intent.putExtra(EXTRA_DIRETORIO_PRINCIPAL, _configuracao.getDiretorioPrincipal());
		intent.putExtra(EXTRA_DIRETORIO_UPLOAD, _configuracao.getDiretorioUpload());
		intent.putExtra(EXTRA_DIRETORIO_DOWNLOAD, _configuracao.getDiretorioDownload());

		_activity.startActivityForResult(intent, REQUEST_CODE);
	}
}
