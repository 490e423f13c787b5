// Stand-in for the com.chilkatsoft library, written for this project from its calls; not the original.
// Licensing is not emulated beyond refusing unlock: UnlockComponent/IsUnlocked return false, the rest works.
package com.chilkatsoft;

import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamException;
import org.apache.commons.net.io.CopyStreamListener;
import org.apache.commons.net.io.Util;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

/**
 * FTP client handing its work on to commons-net: FTPClient, or FTPSClient when put_Ssl (implicit)
 * or put_AuthTls (explicit) is set. Failures return false with the reason in lastErrorText().
 * Transfers are binary. One asynchronous transfer at a time runs on a worker thread.
 */
public class CkFtp2 {
	private static final int BUFFER_SIZE = 8192;

	private String _hostname = "";
	private int _port = 21;
	private String _username = "";
	private String _password = "";
	private boolean _passive = true;
	private boolean _passiveUseHostAddr;
	private boolean _authTls;
	private boolean _ssl;
	/** In seconds: the project passes 100, far too short for a connect if taken as milliseconds. */
	private int _connectTimeout = 30;
	private boolean _verboseLogging;

	private FTPClient _client;
	private int _connectFailReason;
	private boolean _connectVerified;
	private volatile String _lastError = "";
	private final StringBuffer _sessionLog = new StringBuffer();

	private String _listPattern = "*";
	private List<FTPFile> _dirCache;

	private final Object _asyncLock = new Object();
	private volatile Thread _asyncThread;
	private volatile boolean _asyncFinished = true;
	private volatile boolean _asyncSuccess;
	private boolean _asyncAborted;
	private Closeable _asyncStream;
	private final StringBuffer _asyncLog = new StringBuffer();
	private final AtomicLong _asyncBytesReceived = new AtomicLong();
	private final AtomicLong _asyncBytesSent = new AtomicLong();
	private volatile int _downloadRate;
	private volatile int _uploadRate;

	public CkFtp2() {
	}

	/** Licence check: this stand-in holds no key, so every code is refused. */
	public boolean UnlockComponent(String unlockCode) {
		_lastError = "UnlockComponent: the component was not unlocked (no licence available).";
		return false;
	}

	public boolean IsUnlocked() {
		return false;
	}

	/** The last failure: what failed, the exception and the server's last reply. */
	public String lastErrorText() {
		return _verboseLogging ? _lastError + "\r\nSession log:\r\n" + _sessionLog : _lastError;
	}

	public void put_Hostname(String hostname) {
		_hostname = hostname == null ? "" : hostname.trim();
	}

	public void put_Port(int port) {
		_port = port;
	}

	public void put_Username(String username) {
		_username = username == null ? "" : username;
	}

	public void put_Password(String password) {
		_password = password == null ? "" : password;
	}

	public void put_Passive(boolean passive) {
		_passive = passive;
	}

	/** In passive mode, open data connections to the control connection's host, not the PASV address. */
	public void put_PassiveUseHostAddr(boolean passiveUseHostAddr) {
		_passiveUseHostAddr = passiveUseHostAddr;
	}

	public void put_AutoFix(boolean autoFix) {
		// No-op: commons-net has no settings fix-up; the settings are used as given.
	}

	public void put_AutoXcrc(boolean autoXcrc) {
		// No-op: commons-net has no per-transfer XCRC check.
	}

	/** Connect and reply timeout, in seconds. */
	public void put_ConnectTimeout(int seconds) {
		_connectTimeout = seconds;
	}

	/** When set, lastErrorText() also carries the session log. */
	public void put_VerboseLogging(boolean verbose) {
		_verboseLogging = verbose;
	}

	public void ClearSessionLog() {
		_sessionLog.setLength(0);
	}

	/** Explicit FTPS (AUTH TLS on the normal port); applies to the next connect. */
	public void put_AuthTls(boolean authTls) {
		_authTls = authTls;
	}

	/** Implicit FTPS (TLS from the start); applies to the next connect. */
	public void put_Ssl(boolean ssl) {
		_ssl = ssl;
	}

	/** Connects and logs in. */
	public boolean Connect() {
		return ConnectOnly() && LoginAfterConnectOnly();
	}

	/** Opens the control connection and checks the greeting; no login. */
	public boolean ConnectOnly() {
		closeClient();
		_connectVerified = false;
		_connectFailReason = 0;
		if (_hostname.length() == 0) {
			_connectFailReason = 1;
			return fail("ConnectOnly", "no host name set", null);
		}
		final FTPClient client = _ssl ? new FTPSClient(true) : _authTls ? new FTPSClient(false) : new FTPClient();
		client.addProtocolCommandListener(new PrintCommandListener(new PrintWriter(new LogWriter(_sessionLog), true), true));
		final int timeoutMs = Math.max(1, _connectTimeout) * 1000;
		client.setConnectTimeout(timeoutMs);
		client.setDefaultTimeout(timeoutMs);
		client.setDataTimeout(timeoutMs);
		try {
			client.connect(_hostname, _port > 0 ? _port : client.getDefaultPort());
			if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
				_connectFailReason = 200;
				fail("ConnectOnly", "server refused the connection", client);
				disconnectQuietly(client);
				return false;
			}
		} catch (Exception e) {
			_connectFailReason = reasonOf(e);
			fail("ConnectOnly", e.toString(), client);
			disconnectQuietly(client);
			return false;
		}
		_client = client;
		_connectVerified = true;
		return true;
	}

	/** Sends USER/PASS on the connection opened by ConnectOnly, then sets binary transfers. */
	public boolean LoginAfterConnectOnly() {
		final FTPClient client = _client;
		if (client == null || !client.isConnected()) {
			return fail("LoginAfterConnectOnly", "not connected", null);
		}
		try {
			if (!client.login(_username, _password)) {
				_connectFailReason = 301;
				return fail("LoginAfterConnectOnly", "login refused", client);
			}
			if (client instanceof FTPSClient) {
				// Protect the data connections too.
				((FTPSClient) client).execPBSZ(0);
				((FTPSClient) client).execPROT("P");
			}
			if (!client.setFileType(FTP.BINARY_FILE_TYPE)) {
				return fail("LoginAfterConnectOnly", "binary mode refused", client);
			}
			_connectFailReason = 0;
			return true;
		} catch (Exception e) {
			_connectFailReason = reasonOf(e);
			return fail("LoginAfterConnectOnly", e.toString(), client);
		}
	}

	/**
	 * Why the last connect or login failed: 0 ok, 1 no host, 2 DNS failure, 5 network failure,
	 * 6 timeout, 7 refused, 100 TLS error, 103 TLS handshake failed, 200 server refused or closed
	 * the session, 201 AUTH TLS refused, 301 login refused.
	 */
	public int get_ConnectFailReason() {
		return _connectFailReason;
	}

	public boolean get_ConnectVerified() {
		return _connectVerified;
	}

	public boolean get_IsConnected() {
		final FTPClient client = _client;
		return client != null && client.isConnected();
	}

	/** Stops any transfer, logs out and closes. True when there was nothing to close. */
	public boolean Disconnect() {
		AsyncAbort();
		final FTPClient client = _client;
		_client = null;
		_dirCache = null;
		_connectVerified = false;
		if (client == null || !client.isConnected()) {
			return true;
		}
		try {
			client.logout();
		} catch (IOException e) {
			// The server may already have closed the session; the socket is closed below anyway.
		}
		try {
			client.disconnect();
			return true;
		} catch (IOException e) {
			return fail("Disconnect", e.toString(), client);
		}
	}

	/** Changes the remote directory; ".." goes up one level. */
	public boolean ChangeRemoteDir(String dir) {
		try {
			final FTPClient client = connected();
			_dirCache = null;
			final boolean ok = "..".equals(dir) ? client.changeToParentDirectory() : client.changeWorkingDirectory(dir);
			return ok || fail("ChangeRemoteDir", "cannot change to " + dir, client);
		} catch (IOException e) {
			return fail("ChangeRemoteDir", e.toString(), _client);
		}
	}

	public boolean CreateRemoteDir(String dir) {
		try {
			final FTPClient client = connected();
			_dirCache = null;
			return client.makeDirectory(dir) || fail("CreateRemoteDir", "cannot create " + dir, client);
		} catch (IOException e) {
			return fail("CreateRemoteDir", e.toString(), _client);
		}
	}

	public boolean DeleteRemoteFile(String remoteName) {
		try {
			final FTPClient client = connected();
			_dirCache = null;
			return client.deleteFile(remoteName) || fail("DeleteRemoteFile", "cannot delete " + remoteName, client);
		} catch (IOException e) {
			return fail("DeleteRemoteFile", e.toString(), _client);
		}
	}

	public boolean RenameRemoteFile(String from, String to) {
		try {
			final FTPClient client = connected();
			_dirCache = null;
			return client.rename(from, to) || fail("RenameRemoteFile", "cannot rename " + from + " to " + to, client);
		} catch (IOException e) {
			return fail("RenameRemoteFile", e.toString(), _client);
		}
	}

	/** Synchronous download. */
	public boolean GetFile(String remoteName, String localPath) {
		if (isAsyncRunning()) {
			return fail("GetFile", "an asynchronous transfer is in progress", null);
		}
		resetTransfer(true, remoteName, localPath);
		return transfer(true, remoteName, localPath, "GetFile");
	}

	/** Synchronous upload. */
	public boolean PutFile(String localPath, String remoteName) {
		if (isAsyncRunning()) {
			return fail("PutFile", "an asynchronous transfer is in progress", null);
		}
		resetTransfer(false, remoteName, localPath);
		return transfer(false, remoteName, localPath, "PutFile");
	}

	/** Drops the cached listing; the next listing call reads the directory again. */
	public void ClearDirCache() {
		_dirCache = null;
	}

	/**
	 * Glob ('*' any run, '?' one character) that filters the next listing. Matching ignores
	 * case. An empty pattern lists everything.
	 */
	public void put_ListPattern(String pattern) {
		_listPattern = pattern == null || pattern.length() == 0 ? "*" : pattern;
		_dirCache = null;
	}

	/** Files and directories of the current remote directory matching the pattern; -1 on error. */
	public int get_NumFilesAndDirs() {
		try {
			return listing().size();
		} catch (IOException e) {
			fail("get_NumFilesAndDirs", e.toString(), _client);
			return -1;
		}
	}

	public boolean GetIsDirectory(int index) {
		final FTPFile file = entry(index, "GetIsDirectory");
		return file != null && file.isDirectory();
	}

	public String getFilename(int index) {
		final FTPFile file = entry(index, "getFilename");
		return file == null ? null : file.getName();
	}

	/** Local IP address of the control connection, or "" when not connected. */
	public void get_ClientIpAddress(CkString out) {
		final FTPClient client = _client;
		final InetAddress local = client != null && client.isConnected() ? client.getLocalAddress() : null;
		if (out != null) {
			out.setString(local == null ? "" : local.getHostAddress());
		}
	}

	/** Remote file size (SIZE, else from a listing); -1 on failure. */
	public long GetSizeByName(String remoteName) {
		try {
			final FTPClient client = connected();
			final String size = client.getSize(remoteName);
			if (size != null) {
				try {
					return Long.parseLong(size.trim());
				} catch (NumberFormatException e) {
					// Fall through to the listing.
				}
			}
			applyDataSettings(client);
			final FTPFile[] files = client.listFiles(remoteName);
			if (files.length == 1 && files[0] != null && files[0].isFile()) {
				return files[0].getSize();
			}
			fail("GetSizeByName", "size of " + remoteName + " unknown", client);
		} catch (IOException e) {
			fail("GetSizeByName", e.toString(), _client);
		}
		return -1;
	}

	/** Starts a download on a worker thread; poll get_AsyncFinished. */
	public boolean AsyncGetFileStart(String remoteName, String localPath) {
		return startAsync(true, remoteName, localPath, "AsyncGetFileStart");
	}

	/** Starts an upload on a worker thread; poll get_AsyncFinished. */
	public boolean AsyncPutFileStart(String localPath, String remoteName) {
		return startAsync(false, remoteName, localPath, "AsyncPutFileStart");
	}

	/** True when no asynchronous transfer is running (also before the first one). */
	public boolean get_AsyncFinished() {
		return _asyncFinished;
	}

	public boolean get_AsyncSuccess() {
		return _asyncSuccess;
	}

	public long get_AsyncBytesReceived() {
		return _asyncBytesReceived.get();
	}

	public long get_AsyncBytesSent() {
		return _asyncBytesSent.get();
	}

	/** Bytes per second of the current or last download. */
	public int get_DownloadTransferRate() {
		return _downloadRate;
	}

	/** Bytes per second of the current or last upload. */
	public int get_UploadTransferRate() {
		return _uploadRate;
	}

	public void SleepMs(int millis) {
		try {
			Thread.sleep(Math.max(0, millis));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Log of the current or last transfer (asynchronous or not). */
	public String asyncLog() {
		return _asyncLog.toString();
	}

	/** Cancels the running asynchronous transfer by closing its data connection, and waits for it. */
	public void AsyncAbort() {
		final Thread worker = _asyncThread;
		if (worker == null || !worker.isAlive()) {
			return;
		}
		final Closeable stream;
		synchronized (_asyncLock) {
			_asyncAborted = true;
			stream = _asyncStream;
		}
		closeQuietly(stream);
		try {
			worker.join(Math.max(1, _connectTimeout) * 1000L);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private boolean startAsync(final boolean download, final String remoteName, final String localPath,
			final String method) {
		if (isAsyncRunning()) {
			return fail(method, "an asynchronous transfer is already in progress", null);
		}
		if (!get_IsConnected()) {
			return fail(method, "not connected", null);
		}
		resetTransfer(download, remoteName, localPath);
		_asyncSuccess = false;
		_asyncFinished = false;
		final Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					_asyncSuccess = transfer(download, remoteName, localPath, method);
				} finally {
					_asyncFinished = true;
				}
			}
		}, "CkFtp2-async");
		worker.setDaemon(true);
		_asyncThread = worker;
		worker.start();
		return true;
	}

	private boolean isAsyncRunning() {
		final Thread worker = _asyncThread;
		return worker != null && worker.isAlive();
	}

	/** Clears the counters and the log before a transfer starts. */
	private void resetTransfer(boolean download, String remoteName, String localPath) {
		synchronized (_asyncLock) {
			_asyncAborted = false;
			_asyncStream = null;
		}
		_asyncLog.setLength(0);
		_asyncLog.append(download ? "GET " + remoteName + " -> " + localPath : "PUT " + localPath + " -> " + remoteName)
				.append("\r\n");
		if (download) {
			_asyncBytesReceived.set(0);
			_downloadRate = 0;
		} else {
			_asyncBytesSent.set(0);
			_uploadRate = 0;
		}
	}

	/**
	 * One transfer over a data connection, counting bytes with a CopyStreamListener. Used by the
	 * synchronous and asynchronous members alike. A failed download removes the local file.
	 */
	private boolean transfer(final boolean download, String remoteName, String localPath, String method) {
		final AtomicLong counter = download ? _asyncBytesReceived : _asyncBytesSent;
		final long start = System.currentTimeMillis();
		final FTPClient client = _client;
		InputStream in = null;
		OutputStream out = null;
		Closeable dataStream = null;
		boolean localCreated = false;
		try {
			connected();
			applyDataSettings(client);
			if (download) {
				out = new FileOutputStream(localPath);
				localCreated = true;
				in = client.retrieveFileStream(remoteName);
				dataStream = in;
			} else {
				in = new FileInputStream(localPath);
				out = client.storeFileStream(remoteName);
				dataStream = out;
				_dirCache = null;
			}
			if (dataStream == null) {
				throw new IOException("the server refused the transfer");
			}
			synchronized (_asyncLock) {
				if (_asyncAborted) {
					throw new IOException("transfer aborted");
				}
				_asyncStream = dataStream;
			}
			Util.copyStream(in, out, BUFFER_SIZE, CopyStreamEvent.UNKNOWN_STREAM_SIZE, new CopyStreamListener() {
				@Override
				public void bytesTransferred(CopyStreamEvent event) {
					bytesTransferred(event.getTotalBytesTransferred(), event.getBytesTransferred(), event.getStreamSize());
				}

				@Override
				public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) {
					counter.set(totalBytesTransferred);
					final int rate = (int) (totalBytesTransferred * 1000L / Math.max(1L, System.currentTimeMillis() - start));
					if (download) {
						_downloadRate = rate;
					} else {
						_uploadRate = rate;
					}
				}
			}, false);
			in.close();
			out.close();
			dataStream = null;
			final boolean ok = client.completePendingCommand();
			_asyncLog.append(client.getReplyString());
			if (!ok) {
				throw new IOException("the transfer was not completed");
			}
			_asyncLog.append(counter.get()).append(" bytes\r\n");
			return true;
		} catch (IOException e) {
			closeQuietly(in);
			closeQuietly(out);
			if (dataStream != null && client != null) {
				// Read the server's reply to the broken transfer so the control connection stays usable.
				try {
					client.completePendingCommand();
				} catch (IOException ignored) {
					// The reply is lost; the failure below is reported anyway.
				}
			}
			if (download && localCreated) {
				new File(localPath).delete();
			}
			final boolean aborted;
			synchronized (_asyncLock) {
				aborted = _asyncAborted;
			}
			final IOException cause = e instanceof CopyStreamException ? ((CopyStreamException) e).getIOException() : e;
			fail(method, (aborted ? "transfer aborted: " : "") + cause, client);
			_asyncLog.append(_lastError).append("\r\n");
			return false;
		} finally {
			synchronized (_asyncLock) {
				_asyncStream = null;
			}
		}
	}

	/** Data-connection settings, applied before each transfer since they may change after login. */
	private void applyDataSettings(final FTPClient client) {
		if (_passive) {
			client.enterLocalPassiveMode();
		} else {
			client.enterLocalActiveMode();
		}
		client.setPassiveNatWorkaroundStrategy(!_passiveUseHostAddr ? null : new FTPClient.HostnameResolver() {
			@Override
			public String resolve(String hostname) {
				final InetAddress remote = client.getRemoteAddress();
				return remote == null ? hostname : remote.getHostAddress();
			}
		});
	}

	private List<FTPFile> listing() throws IOException {
		if (_dirCache == null) {
			final FTPClient client = connected();
			applyDataSettings(client);
			final FTPFile[] files = client.listFiles();
			if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
				throw new IOException("listing failed: " + client.getReplyString().trim());
			}
			final Pattern pattern = globToRegex(_listPattern);
			final List<FTPFile> result = new ArrayList<FTPFile>();
			for (FTPFile file : files) {
				if (file != null && !".".equals(file.getName()) && !"..".equals(file.getName())
						&& pattern.matcher(file.getName()).matches()) {
					result.add(file);
				}
			}
			_dirCache = result;
		}
		return _dirCache;
	}

	private FTPFile entry(int index, String method) {
		try {
			final List<FTPFile> files = listing();
			if (index >= 0 && index < files.size()) {
				return files.get(index);
			}
			fail(method, "index " + index + " out of range", null);
		} catch (IOException e) {
			fail(method, e.toString(), _client);
		}
		return null;
	}

	private static Pattern globToRegex(String glob) {
		final StringBuilder regex = new StringBuilder();
		for (int i = 0; i < glob.length(); i++) {
			final char ch = glob.charAt(i);
			if (ch == '*') {
				regex.append(".*");
			} else if (ch == '?') {
				regex.append('.');
			} else {
				regex.append(Pattern.quote(String.valueOf(ch)));
			}
		}
		return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	}

	private FTPClient connected() throws IOException {
		final FTPClient client = _client;
		if (client == null || !client.isConnected()) {
			throw new IOException("not connected");
		}
		return client;
	}

	private int reasonOf(Exception e) {
		if (e instanceof UnknownHostException) {
			return 2;
		}
		if (e instanceof SocketTimeoutException) {
			return 6;
		}
		if (e instanceof ConnectException) {
			return 7;
		}
		if (e instanceof SSLHandshakeException) {
			return 103;
		}
		if (e instanceof SSLException) {
			// FTPSClient reports a refused AUTH TLS as an SSLException carrying the reply.
			return _authTls && !_ssl ? 201 : 100;
		}
		if (e instanceof FTPConnectionClosedException) {
			return 200;
		}
		return 5;
	}

	private boolean fail(String method, String what, FTPClient client) {
		final String reply = client == null ? null : client.getReplyString();
		_lastError = method + ": " + what
				+ (reply == null || reply.trim().length() == 0 ? "" : "\r\nLast server reply: " + reply.trim());
		return false;
	}

	private void closeClient() {
		AsyncAbort();
		final FTPClient client = _client;
		_client = null;
		_dirCache = null;
		disconnectQuietly(client);
	}

	private static void disconnectQuietly(FTPClient client) {
		if (client != null && client.isConnected()) {
			try {
				client.disconnect();
			} catch (IOException e) {
				// Already closed.
			}
		}
	}

	private static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// Nothing more to do.
			}
		}
	}

	/** Appends the control-connection transcript to the session log. */
	private static final class LogWriter extends Writer {
		private final StringBuffer _log;

		LogWriter(StringBuffer log) {
			_log = log;
		}

		@Override
		public void write(char[] chars, int offset, int length) {
			_log.append(chars, offset, length);
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() {
		}
	}
}
