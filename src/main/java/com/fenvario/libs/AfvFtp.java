package com.fenvario.libs;

import com.chilkatsoft.CkFtp2;
import com.chilkatsoft.chilkatJNI;

/**
 * Classe de download/upload via CkChilkatJava (JniLib)
 *
 */
public class AfvFtp {
    private final CkFtp2 _ftp;

    
    static {
        // The native library is loaded once, when the class is first used, before the constructor
        // creates any CkFtp2.
        chilkatJNI.load();
    }

    public AfvFtp() {
       _ftp = new CkFtp2();
       // The component is unlocked in the constructor so every later call on _ftp runs on an
       // unlocked instance.
       _ftp.UnlockComponent("CHILKAT_UNLOCK_CODE_PLACEHOLDER");
    }
    
    /**
     * These exception classes are inner, non-static classes, so each instance is tied to an AfvFtp
     * object and is created as ftp.new AfvFtpConnectException(...).
     */
    public class AfvFtpConnectException extends Exception {
		private static final long serialVersionUID = 1L;

		public AfvFtpConnectException(String message) {
			super(message);
		}
    }
    
    public class AfvFtpChangeDirException extends Exception {
		private static final long serialVersionUID = 1L;

		public AfvFtpChangeDirException(String message) {
			super(message);
		}
    }
    
    public class AfvFtpGetFileException extends Exception {
		private static final long serialVersionUID = 1L;

		public AfvFtpGetFileException(String message) {
			super(message);
		}
    }

    public class AfvFtpPutFileException extends Exception {
		private static final long serialVersionUID = 1L;

		public AfvFtpPutFileException(String message) {
			super(message);
		}
    }
    
    public class AfvDisconnectException extends Exception {
		private static final long serialVersionUID = 1L;
		
		public AfvDisconnectException(String message) {
			super(message);
		}
    }  
    
    /**
     * Conecta ao servidor FTP
     * @param hostName
     * @param port
     * @param userName
     * @param password
     * @param passiveMode
     * @throws AfvFtpConnectException
     */
    public void connect(String hostName, int port, String userName, String password, boolean passiveMode) throws AfvFtpConnectException{
    	_ftp.put_Hostname(hostName);
    	_ftp.put_Port(port);
    	_ftp.put_Username(userName);
    	_ftp.put_Password(password);
    	_ftp.put_Passive(passiveMode);
    	_ftp.put_PassiveUseHostAddr(passiveMode);
    	// All connection settings must be set before Connect(). A failure throws with the
    	// library's last error text.
    	if (!_ftp.Connect()) {
    		throw new AfvFtpConnectException(_ftp.lastErrorText());
    	}
    }
    
    /**
     * Entra em um diretório de nome especificado ou caminho relativo, criando-o caso não exista
     * @param remoteDir - nome do diretório ou Caminho relativo
     * @throws AfvFtpChangeDirException
     */
    public void changeDir(String remoteDir) throws AfvFtpChangeDirException{
    	// The directory is created only when entering it fails, and entering is then retried once.
    	// The exception carries the error text of the last call that failed, whether create or
    	// change.
    	boolean isDirChanged = _ftp.ChangeRemoteDir(remoteDir);
    	if (!isDirChanged) {
    		if (_ftp.CreateRemoteDir(remoteDir)) {
    			isDirChanged = _ftp.ChangeRemoteDir(remoteDir);
    		}
    	}
        if (!isDirChanged) {
        	throw new AfvFtpChangeDirException(_ftp.lastErrorText());
        }
    }

    /**
     * @param remoteFileDownload Arquivo no sistema FTP
     * @param localFileDownload Arquivo no sistema local
     * @throws AfvFtpGetFileException
     */
    public void getFile(String remoteFileDownload, String localFileDownload) throws AfvFtpGetFileException{
        if (!_ftp.GetFile(remoteFileDownload, localFileDownload)) {
        	throw new AfvFtpGetFileException(_ftp.lastErrorText());
        }
    }

    /**
     * 
     * @param localFileUpload Arquivo no sistema local
     * @param remoteFileUpload Arquivo no sistema FTP
     * @throws AfvFtpPutFileException
     */
    public void setFile(String localFileUpload, String remoteFileUpload) throws AfvFtpPutFileException{
    	if ( !_ftp.PutFile(localFileUpload, remoteFileUpload)){
    		throw new AfvFtpPutFileException(_ftp.lastErrorText());
    	}
    }
    
    /**
     * Desconecta do sistema FTP
     * @throws AfvDisconnectException
     */
    public void disconnect() throws AfvDisconnectException{
    	// A failed disconnect throws, so callers that only want to release the connection must
    	// catch it.
    	if (!_ftp.Disconnect()){
    		throw new AfvDisconnectException(_ftp.lastErrorText());
    	}
    }
}
