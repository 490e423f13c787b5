// Stand-in for the base library com.p.libs written for this project from its calls; not the original.
package com.p.libs;

import android.os.Handler;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Cliente FTP bloqueante sobre o FTPClient do commons-net. Falhas lançam IOException com a
 * resposta do servidor. O progresso das transferências vai para o Handler do construtor.
 */
public class FtpMgr {

	/** what das mensagens de progresso: arg1 = tamanho do arquivo, arg2 = bytes transferidos. */
	private static final int MSG_DOWNLOADING = 28688;
	private static final int MSG_UPLOADING = 28693;

	private final FTPClient _ftp = new FTPClient();
	private final Handler _hProgress;

	private boolean _bPassive = true;
	private String _strHomeDir = null;

	public FtpMgr(Handler progress) {
		_hProgress = progress;
	}

	/**
	 * Abre a conexão de controle. Porta 0 (PORTA nula no cadastro) usa a porta 21.
	 */
	public void connect(String host, int port) throws IOException {
		_strHomeDir = null;
		_ftp.connect(host, port > 0 ? port : FTP.DEFAULT_PORT);

		if (!FTPReply.isPositiveCompletion(_ftp.getReplyCode())) {
			final IOException ex = fail("Conexão recusada por \"" + host + "\"");
			_ftp.disconnect();
			throw ex;
		}
	}

	public void login(String user, String pass) throws IOException {
		if (!_ftp.login(user, pass))
			throw fail("Falha no login de \"" + user + "\"");

		// Relative dirs are resolved from here (see changeDir). Null if the server has no PWD.
		_strHomeDir = _ftp.printWorkingDirectory();
	}

	/**
	 * Entra no diretório. Um caminho relativo parte do diretório do login, assim as chamadas
	 * seguidas (diretório de recebimento, depois o de envio) não se aninham.
	 */
	public void changeDir(String dir) throws IOException {
		if (_strHomeDir != null && !dir.startsWith("/") && !_ftp.changeWorkingDirectory(_strHomeDir))
			throw fail("Falha ao voltar ao diretório \"" + _strHomeDir + "\"");

		if (!_ftp.changeWorkingDirectory(dir))
			throw fail("Falha ao acessar o diretório \"" + dir + "\"");
	}

	/**
	 * Envia o arquivo local (binário) e só retorna no fim da transferência.
	 */
	public void putFile(String local, String remote, boolean passive) throws IOException {
		prepareTransfer(passive);

		final long lSize = new File(local).length();
		final InputStream in = new FileInputStream(local);

		try {
			postProgress(MSG_UPLOADING, lSize, 0, true);
			_ftp.setCopyStreamListener(progressListener(MSG_UPLOADING, lSize));

			if (!_ftp.storeFile(remote, in))
				throw fail("Falha ao enviar \"" + remote + "\"");

			postProgress(MSG_UPLOADING, lSize, lSize, true);
		} finally {
			_ftp.setCopyStreamListener(null);
			in.close();
		}
	}

	/**
	 * Baixa o arquivo remoto para o local (binário). Se falhar, o arquivo local parcial é apagado.
	 */
	public void getFile(String local, String remote, boolean passive) throws IOException {
		prepareTransfer(passive);

		final long lSize = remoteSize(remote);
		final OutputStream out = new FileOutputStream(local);
		boolean bOk = false;

		try {
			postProgress(MSG_DOWNLOADING, lSize, 0, true);
			_ftp.setCopyStreamListener(progressListener(MSG_DOWNLOADING, lSize));

			if (!_ftp.retrieveFile(remote, out))
				throw fail("Falha ao receber \"" + remote + "\"");

			postProgress(MSG_DOWNLOADING, lSize, lSize, true);
			bOk = true;
		} finally {
			_ftp.setCopyStreamListener(null);
			out.close();

			if (!bOk)
				new File(local).delete();
		}
	}

	public void rename(String from, String to) throws IOException {
		if (!_ftp.rename(from, to))
			throw fail("Falha ao renomear \"" + from + "\" para \"" + to + "\"");
	}

	/**
	 * Lista o diretório atual.
	 */
	public FTPFile[] list() throws IOException {
		// No flag here: use the data mode of the last putFile/getFile (passive before any, the screens' default).
		setDataMode(_bPassive);

		final FTPFile[] files = _ftp.listFiles();

		if (!FTPReply.isPositiveCompletion(_ftp.getReplyCode()))
			throw fail("Falha ao listar o diretório");

		return files;
	}

	public void deleteFile(String remote) throws IOException {
		if (!_ftp.deleteFile(remote))
			throw fail("Falha ao apagar \"" + remote + "\"");
	}

	/**
	 * Fecha a conexão sem encerrar a sessão.
	 */
	public void disconnect() throws IOException {
		if (_ftp.isConnected())
			_ftp.disconnect();
	}

	/**
	 * Encerra a sessão (QUIT) e fecha a conexão, mesmo que o QUIT falhe.
	 */
	public void disconnectAndLogout() throws IOException {
		try {
			if (_ftp.isConnected() && !_ftp.logout())
				throw fail("Falha ao encerrar a sessão");
		} finally {
			disconnect();
		}
	}

	private void prepareTransfer(boolean passive) throws IOException {
		setDataMode(passive);

		if (!_ftp.setFileType(FTP.BINARY_FILE_TYPE))
			throw fail("Falha ao definir o modo binário");
	}

	/**
	 * The mode is set again before every data command: FTPClient goes back to active on connect.
	 */
	private void setDataMode(boolean passive) {
		_bPassive = passive;

		if (passive)
			_ftp.enterLocalPassiveMode();
		else
			_ftp.enterLocalActiveMode();
	}

	/**
	 * Tamanho do arquivo remoto (comando SIZE), ou 0 se o servidor não informar.
	 */
	private long remoteSize(String remote) throws IOException {
		final String strSize = _ftp.getSize(remote);

		try {
			return strSize != null ? Long.parseLong(strSize.trim()) : 0L;
		} catch (NumberFormatException e) {
			return 0L;
		}
	}

	private CopyStreamListener progressListener(final int what, final long size) {
		return new CopyStreamListener() {
			@Override
			public void bytesTransferred(CopyStreamEvent event) {
				bytesTransferred(event.getTotalBytesTransferred(), event.getBytesTransferred(), event.getStreamSize());
			}

			@Override
			public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) {
				postProgress(what, size, totalBytesTransferred, false);
			}
		};
	}

	/**
	 * While an update of the same kind is still queued, new ones are dropped, so the screen is not
	 * flooded (one message per buffer otherwise). The first and last ones are always sent.
	 */
	private void postProgress(int what, long size, long done, boolean always) {
		if (_hProgress == null || (!always && _hProgress.hasMessages(what)))
			return;

		_hProgress.sendMessage(_hProgress.obtainMessage(what, toInt(size), toInt(done)));
	}

	private static int toInt(long value) {
		return (int) Math.min(value, Integer.MAX_VALUE);
	}

	private IOException fail(String what) {
		final String strReply = _ftp.getReplyString();

		return new IOException(what + ": " + (strReply != null ? strReply.trim() : "sem resposta do servidor"));
	}
}
