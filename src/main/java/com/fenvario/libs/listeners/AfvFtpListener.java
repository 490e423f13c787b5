package com.fenvario.libs.listeners;

import com.fenvario.libs.AfvFtpAsyncTask;

import java.util.ArrayList;

/**
 * Callbacks for an FTP transfer; onFinish reports whether any file was received, the error text
 * and the failed files.
 */
public interface AfvFtpListener {
	void onFinish(boolean received, String strErrorMessage, ArrayList<AfvFtpAsyncTask.AfvFileError> errorFiles);

    void onFilesSend(ArrayList<String> filesSend);

	boolean onFilesReceived(ArrayList<String> filesReceived);
}
