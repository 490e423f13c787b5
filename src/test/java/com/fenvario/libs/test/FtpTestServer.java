/*
 * Starts an Apache FtpServer on loopback with a single user that has write permission and a new
 * temp folder as its home. Tests set up and inspect the server's side by writing and reading files
 * directly in that folder through file(), and they must call stop() when done.
 */
package com.fenvario.libs.test;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

/**
 * An FTP server on 127.0.0.1 at a free port, with one user whose home is a fresh folder.
 */
public class FtpTestServer {

	public static final String USER = "vendedor";
	public static final String PASSWORD = "senha";

	public final File home;
	public final int port;
	private final FtpServer server;

	public FtpTestServer() throws Exception {
		home = Files.createTempDirectory("ftp").toFile();
		FtpServerFactory sf = new FtpServerFactory();
		ListenerFactory lf = new ListenerFactory();
		lf.setServerAddress("127.0.0.1");
		// Port 0 lets the system pick any free port, so several servers can run at once.
		lf.setPort(0);
		sf.addListener("default", lf.createListener());
		BaseUser u = new BaseUser();
		u.setName(USER);
		u.setPassword(PASSWORD);
		u.setHomeDirectory(home.getPath());
		// WritePermission lets the client upload, rename and delete files in the home folder.
		u.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		sf.getUserManager().save(u);
		server = sf.createServer();
		server.start();
		// The real port is known only once the listener is bound, so it is read after start().
		port = ((DefaultFtpServer) server).getListener("default").getPort();
	}

	/** A file under the user's home, its folders made. */
	public File file(String path) {
		File f = new File(home, path);
		// Creating the parent folders lets callers write nested paths at once, or take the parent
		// as a ready folder to list.
		f.getParentFile().mkdirs();
		return f;
	}

	public void stop() {
		server.stop();
	}
}
