/*
 * Wraps the FTP client with connection, login, directory and listing helpers, and with file
 * transfers that run asynchronously while the calling thread polls them. login finishes a
 * connection opened by connect, so connect must succeed first; directory and transfer calls
 * follow, then disconnect. Progress goes to an optional Android Handler: MSG_CLEAR_VALUES before
 * and after each transfer, and about once a second a MSG_RECEIVING or MSG_SENDING message whose
 * Bundle holds bytes so far, transfer rate and total size. Library failures become Exceptions
 * carrying the library's last error text.
 */
package com.fenvario.libs.beta;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.fenvario.libs.AfvSys;
import com.chilkatsoft.CkFtp2;
import com.chilkatsoft.CkString;
import com.chilkatsoft.chilkatJNI;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class FtpMgrNew extends CkFtp2
{
	static { chilkatJNI.load(); }

	/**
	 * Handler message codes by which the receiver tells progress messages from reset messages.
	 */
	public static final int MSG_RECEIVING = 0x7010;
	public static final int MSG_SENDING = 0x7015;
	public static final int MSG_CLEAR_VALUES =  0x7020;
	public static final int MSG_FILE_SIZE = 0x7025;

	/**
	 * Bundle keys: BYTES_ and TRANSFER_ carry bytes moved and rate for their direction, FILE_SIZE
	 * the total for either.
	 */
	public static final String BYTES_RECEIVE = "BYTES_RECEIVE";
	public static final String BYTES_SENDING = "BYTES_SENDING";
	public static final String TRANSFER_RECEIVE = "TRANSFER_RECEIVE";
	public static final String TRANSFER_SENDING = "TRANSFER_SENDING";
	public static final String FILE_SIZE = "FILE_SIZE";

	private static final String PATTERN_ZIP = "*.zip";

	private Handler _hMessageReporter;

	/**
	 * Private, so instances come through the Handler constructor, which runs init before storing
	 * the handler.
	 */
	private FtpMgrNew() throws Exception
	{
		super();
		init();
	}

	public FtpMgrNew(Handler hMessagesReceiver) throws Exception
	{
		this();
		_hMessageReporter = hMessagesReceiver;
	}

	public void setMessageHandler(Handler h)
	{
		_hMessageReporter = h;
	}

	/**
	 * Unlock failures are logged through onSalveLastError and not rethrown, so construction
	 * completes either way.
	 */
	private final void init() throws Exception
	{
		try
		{
			if (!UnlockComponent("YOUR_CHILKAT_UNLOCK_CODE"))
				throw new Exception("Componente não pode ser Inicializado!");

			if (!IsUnlocked())
				throw new Exception("Componente Bloqueado!");
		}
		catch (Exception ex)
		{
			onSalveLastError(ex);
		}
	}

	/**
	 * Logs the exception, then the library's last error text; a failure while logging is itself
	 * logged instead of thrown.
	 */
	private void onSalveLastError(Exception ex)
	{
		try
		{
			AfvSys.addLog(ex);
			AfvSys.addLog(super.lastErrorText());
		}
		catch(Exception e)
		{
			AfvSys.addLog(e);
		}
	}

	/**
	 * Opens the control connection without logging in. A failed ConnectOnly or an unverified
	 * connection throws with the text from getConnectFailMessage followed by the last error, and
	 * any exception is wrapped in a new one with the original as cause.
	 */
	public void connect(String host, int port) throws Exception
	{
		try
		{
			super.put_Hostname(host);
			super.put_Port(port);
			super.put_AutoFix(true);
			super.put_AutoXcrc(true); 
			super.put_ConnectTimeout(100);
			// isDebug returns false, so verbose logging stays off.
			super.put_VerboseLogging(isDebug());
			super.ClearSessionLog();

			if (! super.ConnectOnly())
				throw new Exception(this.getConnectFailMessage(super.get_ConnectFailReason()) + super.lastErrorText());

			if (! super.get_ConnectVerified())
				throw new Exception(this.getConnectFailMessage(super.get_ConnectFailReason()) + super.lastErrorText());
		}
		catch (Exception e)
		{
			throw new Exception(e);
		}
	}

	private boolean isDebug()
	{
		return false;
	}

	public void disconnectAndLogout() throws Exception
	{
		disconnect();
	}

	public void disconnect() throws Exception
	{
		try
		{
			// Checked first so disconnecting an already closed connection does nothing.
			if (super.get_IsConnected())
				super.Disconnect();
		}
		catch (Exception e)
		{
			throw new Exception(e);
		}
	}

	public void login(String usr, String psw) throws Exception
	{
		try
		{
			super.put_Username(usr);
			super.put_Password(psw);

			if (!super.LoginAfterConnectOnly())
				throw new Exception(this.getConnectFailMessage(super.get_ConnectFailReason()) + super.lastErrorText());
		}
		catch (Exception e)
		{
			throw new Exception(e);
		}
	}

	public void setPassiveMode(boolean passive) throws Exception
	{
		try
		{
			// Both flags follow one argument, so passive mode also uses the host address.
			super.put_Passive(passive);
			super.put_PassiveUseHostAddr(passive);
		}
		catch (Exception e)
		{
			throw new Exception(e);
		}
	}

	public void setAuthTls(boolean authTls) throws Exception
	{
		try
		{
			super.put_AuthTls(authTls);
		}
		catch (Exception e)
		{
			throw new Exception(e);
		}
	}

	public void setSsl(boolean Ssl) throws Exception
	{
		try
		{
			super.put_Ssl(Ssl);
		}
		catch (Exception e)
		{
			throw new Exception(e);
		}
	}

	public void deleteFile(String fname) throws Exception
	{
		if (!super.DeleteRemoteFile(fname))
			throw new Exception("Problemas ao apagar o arquivo \"" + fname + "\" do servidor." + "\n" + super.lastErrorText());
	}

	/**
	 * Moves up one level before entering dir, so dir is taken relative to the parent of the
	 * current remote directory. From /in/a, changeDir("b") ends in /in/b, creating it when it
	 * cannot be entered.
	 */
	public void changeDir(String dir) throws Exception
	{
		if (!super.ChangeRemoteDir(".."))
			throw new Exception("Problemas ao alternar entre diretorios.\n" + super.lastErrorText());

		boolean changeDiretorySucess = super.ChangeRemoteDir(dir);

		if (!changeDiretorySucess)
		{
			if (!super.CreateRemoteDir(dir))
				throw new Exception("Problemas na tentativa de criar o diretorio.\n" + super.lastErrorText());

			if (!super.ChangeRemoteDir(dir))
				throw new Exception("Problemas ao alternar entre diretorios.\n" + super.lastErrorText());
		}
	}

	public void rename(String src, String dest) throws Exception
	{
		if (!super.RenameRemoteFile(src, dest))
			throw new Exception("Problemas ao renomear arquivo no diretorio.\n" + super.lastErrorText());
	}

	/**
	 * Sets a fresh *.zip listing for getNumberOfFiles and isDiretory, which index into it.
	 */
	protected void filterTypeFiles() throws Exception
	{
		try
		{
			super.ClearDirCache();
			super.put_ListPattern(PATTERN_ZIP);
		}
		catch (Exception e)
		{
			throw new Exception(e);
		}
	}

	protected int getNumberOfFiles() throws Exception
	{
		try
		{
			return super.get_NumFilesAndDirs();
		}
		catch (Exception e)
		{
			throw new Exception(e);
		}
	}

	protected boolean isDiretory(int i) throws Exception
	{
		try
		{
			return super.GetIsDirectory(i);
		}
		catch (Exception e) 
		{
			throw new Exception(e);
		}
	}

	/**
	 * When not connected, or if the query throws, returns whatever the new CkString holds.
	 */
	public String getLocalIpAddress()
	{
		final CkString ipAdress = new CkString();

		try
		{
			if (super.get_IsConnected())
				super.get_ClientIpAddress(ipAdress);
		}
		catch(Exception ex)
		{
			AfvSys.addLog(ex);
		}

		return ipAdress.getString();
	}

	public List<String> listZipFiles() throws Exception
	{
		return this.list(PATTERN_ZIP);
	}
	
	public List<String> listFiles(String extensionName) throws Exception
	{
		return this.list(extensionName);
	}

	/**
	 * Clearing the cache makes the count below come from a new listing under the new pattern. A
	 * negative count is a listing error; directories are skipped, so the result holds only
	 * matching file names in listing order.
	 */
	private List<String> list(final String patternFile) throws Exception
	{
		super.ClearDirCache();
		super.put_ListPattern(patternFile);

		List<String> arrayFiles = new ArrayList<String>();

		final int iNumberOfFiles = super.get_NumFilesAndDirs();

		if (iNumberOfFiles < 0)
			throw new Exception("Erro ao tentar listar Arquivos no servidor.\n" + super.lastErrorText());
		else if (iNumberOfFiles > 0)
		{
			for (int index = 0; index < iNumberOfFiles; index++)
				if (!super.GetIsDirectory(index))
					arrayFiles.add(super.getFilename(index));
		}

		return arrayFiles;
	}

	/**
	 * Blocks until the async download ends; the remote size is read first so progress can report a
	 * total.
	 */
	public void getFile(String localFile, String remoteFile) throws Exception
	{
		long lSize = 0;
		try
		{
			if (_hMessageReporter != null && !_hMessageReporter.hasMessages(MSG_CLEAR_VALUES))
				_hMessageReporter.sendEmptyMessage(MSG_CLEAR_VALUES);

			lSize = super.GetSizeByName(remoteFile);

			if (!super.AsyncGetFileStart(remoteFile, localFile))
				throw new Exception("Não foi possivel iniciar a recepção assyncrona dos arquivos no FTP " + super.lastErrorText());

			// Polls once a second and queues a progress message only when none with that code is
			// pending, so this loop keeps at most one waiting.
			while (!super.get_AsyncFinished())
			{
				if (_hMessageReporter != null && !_hMessageReporter.hasMessages(MSG_RECEIVING))
				{
					Bundle values = new Bundle();
					Message msg = _hMessageReporter.obtainMessage(MSG_RECEIVING, remoteFile);
					values.putLong(BYTES_RECEIVE, super.get_AsyncBytesReceived());
					values.putInt(TRANSFER_RECEIVE, super.get_DownloadTransferRate());
					values.putLong(FILE_SIZE, lSize);
					msg.setData(values);
					_hMessageReporter.sendMessage(msg);
				}

				super.SleepMs(1000);
			}

			if(!super.get_AsyncSuccess())
				throw new Exception("Não foi possivel realizar o DOWNLOAD dos arquivos no FTP " + super.asyncLog());
		}
		catch (Exception e)
		{
			// Any failure, including a transfer that ended unsuccessfully, aborts the async
			// operation before rethrowing it wrapped.
			super.AsyncAbort();
			throw new Exception(e);
		}
		finally
		{
			// Sends a reset after the transfer unless one is already queued, so the receiver gets
			// one on success and on failure.
			if (_hMessageReporter != null && !_hMessageReporter.hasMessages(MSG_CLEAR_VALUES))
				_hMessageReporter.sendEmptyMessage(MSG_CLEAR_VALUES);
		}
	}

	/**
	 * Mirrors getFile for uploads, reporting bytes sent and upload rate against the local file
	 * length.
	 */
	public void putFile(String localFile, String remoteFile) throws Exception
	{
		try
		{
			if (_hMessageReporter != null && !_hMessageReporter.hasMessages(MSG_CLEAR_VALUES))
				_hMessageReporter.sendEmptyMessage(MSG_CLEAR_VALUES);

			// File.length is 0 for a missing file, so progress then reports a total of zero.
			final long lSize = (new File(localFile) != null) ? new File(localFile).length() : 0L;

			if (!super.AsyncPutFileStart(localFile, remoteFile))
				throw new Exception("Não foi possivel listar os arquivos no FTP " + super.lastErrorText());

			while (!super.get_AsyncFinished())
			{
				if (_hMessageReporter != null && !_hMessageReporter.hasMessages(MSG_SENDING))
				{
					Bundle values = new Bundle();
					Message msg = _hMessageReporter.obtainMessage(MSG_SENDING, localFile);
					values.putLong(BYTES_SENDING, super.get_AsyncBytesSent());
					values.putInt(TRANSFER_SENDING, super.get_UploadTransferRate());
					values.putLong(FILE_SIZE, lSize);
					msg.setData(values);
					_hMessageReporter.sendMessage(msg);
				}

				super.SleepMs(1000);
			}

			if (!super.get_AsyncSuccess())
				throw new Exception("Não foi possivel realizar o UPLOAD dos arquivos no FTP " + super.asyncLog());
		}
		catch (Exception e)
		{
			super.AsyncAbort();
			throw new Exception(e);
		}
		finally
		{
			if (_hMessageReporter != null && !_hMessageReporter.hasMessages(MSG_CLEAR_VALUES))
				_hMessageReporter.sendEmptyMessage(MSG_CLEAR_VALUES);
		}
	}

	/**
	 * Maps the connect fail-reason code to a Portuguese message; codes not listed give the generic
	 * unknown-error text.
	 */
	private String getConnectFailMessage(int error)
	{
		switch (error)
		{
		case 0:
			return "FTP conectado com Successo !";
		case 1:
			return "O endereço do Host está Vazio !";
		case 2:
			return "A busca por DNS falhou !";
		case 3:
			return "A tempo de espera esgotada na resolução do DNS !";
		case 4:
			return "FTP foi abortado !";
		case 5:
			return "Houve uma falha na conexão de internet !";
		case 6:
			return "O tempo de espera se egostou, A internet não responde !";
		case 7:
			return "A conexão foi rejeitada ou falhou por um motivo desconhecido !";
		case 100:
			return "O canal SSL apresetou erro !";
		case 101:
			return "Falha ao criar as credenciais !";
		case 102:
			return "Falha ao enviar a mensagem inicial ao servidor !";
		case 103:
			return "Handshake failed";
		case 104:
			return "Falha ao obter a certificação remota do servidor !";
		case 105:
			return "Falha ao verificar o certificado com o servidor ! ";
		case 160:
			return "O servidor não possui a certificação requerida !";
		case 200:
			return "Conectado, mas falhou na recepção dos dados com o servidor FTP !";
		case 201:
			return "Falhou ao tentar utilizar a autenticação TLS ou SSL !";
		case 300:
			return "Operação assincrona in progresso !";
		case 301:
			return "Falha ao logar com o servidor FTP !";
		default:
			return "Erro desconhecido !";
		}
	}
}
