/*
 * Runs a batch of FTP downloads and uploads on a background thread and reports the outcome through
 * a listener and, when the config enables it, a progress notification. doInBackground connects
 * once and walks the files in order. It changes remote directory only when the path differs from
 * the previous file's. It collects successes and deduplicated error messages in one AfvFileResult.
 * updateFlag hands that result's received and sent names to the listener every progressBy files
 * and again in onPostExecute, then onFinish passes the final flag, errors and per-file failures.
 */
package com.fenvario.libs;

import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;

import com.fenvario.libs.listeners.AfvFtpListener;
import com.fenvario.libs.stringutils.StringUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class AfvFtpAsyncTask extends AsyncTask<AfvFtpAsyncTask.AfvFile, Integer, AfvFtpAsyncTask.AfvFileResult> {

	/**
	 *  Arquivo a ser processado
	 */
	public static class AfvFile implements Serializable {
		
		private static final long serialVersionUID = 1L;
		private final String mName;
		private final String mRemotePath;
		/**
		 * True fetches the remote file into a local folder chosen by getLocalFile; false uploads
		 * the local path given as the name.
		 */
		private final boolean mDownload;
		
		public AfvFile(String name, String remotePath, boolean download) {
			super();
			mName = name;
			mRemotePath = remotePath;
			mDownload = download;
		}

		public String getName() {
			return mName;
		}

		public String getRemotePath() {
			return mRemotePath;
		}

		public boolean isDownload() {
			return mDownload;
		}
	}
	
	/**
	 * One failed transfer: the name as queued and the FTP exception's message, which may be blank;
	 * toErrorOnlyMessage skips blank ones.
	 */
	public class AfvFileError implements Serializable {
		
		private static final long serialVersionUID = 1L;
		private final String mFile;
		private final String mError;
		
		public AfvFileError(String file, String error) {
			super();
			mFile = file;
			mError = error;
		}
		
		public String getFile() {
			return mFile;
		}
		
		public String getError() {
			return mError;
		}
		
	}
	
	/**
	 * Armazena o resultado do processo
	 */
	public class AfvFileResult implements Serializable {
		
		private static final long serialVersionUID = 1L;
		
		private final ArrayList<String> mErrors = new ArrayList<>();
		private final ArrayList<String> mFilesDownload = new ArrayList<>();
		private final ArrayList<String> mFilesUpload = new ArrayList<>();
		private final ArrayList<AfvFileError> mFilesError = new ArrayList<>();
		/**
		 * Set by the first new download and left true after clearFiles empties the list, so
		 * onFinish still reports that files came in.
		 */
		private boolean mReceived = false;
		
		/**
		 * Blank or repeated messages are ignored, so ten failed downloads still give one 'Problema
		 * no recebimento' line.
		 */
		public void addError(String error) {
			if(StringUtils.isBlank(error))
				return;
			if(mErrors.contains(error))
				return;
			mErrors.add(error);
		}
		
		public void addFileDownload(String file) {
			if(StringUtils.isBlank(file))
				return;
			if(mFilesDownload.contains(file))
				return;
			mReceived = true;
			mFilesDownload.add(file);
		}
		
		public void addFileUpload(String file) {
			if(StringUtils.isBlank(file) || mFilesUpload.contains(file))
				return;
			mFilesUpload.add(file);
		}
		
		/**
		 * Unlike the string lists, failures are not deduplicated: a file failing twice adds two
		 * entries.
		 */
		public void addFileError(AfvFileError file) {
			if(file == null)
				return;
			mFilesError.add(file);
		}
		
		public ArrayList<String> getErros() {
			return mErrors;
		}
		
		public ArrayList<String> getFilesDownload() {
			return mFilesDownload;
		}
		
		public ArrayList<String> getFilesUpload() {
			return mFilesUpload;
		}
		
		public ArrayList<AfvFileError> getFilesError() {
			return mFilesError;
		}
		
		/**
		 * Only the download list is emptied; uploads, errors and the received flag stay.
		 */
		public void clearFiles() {
			mFilesDownload.clear();
		}
		
		public boolean isReceived() {
			return mReceived;
		}
	}
	
	/**
	 * A single id, so every notify replaces the same notification: start, progress and end share
	 * one entry.
	 */
	private final int NOTIFICATION_ID = 1;
	private final AfvFtpConfig mConfig;
	private final AfvFtpListener mListener;
	/**
	 * Maps a substring of a file name to the local folder its download is written to; see
	 * getLocalFile.
	 */
	private final HashMap<String, String> mPrefixDirectory;
	private final NotificationManager mNotificationManager;
	private final NotificationCompat.Builder mNotificationBuilder;
	
	
	public AfvFtpAsyncTask(Context context, AfvFtpConfig config, AfvFtpListener listener) {
		// Each argument is required; any null throws before a field is set.
		if(context == null || config == null || listener == null)
			throw new IllegalArgumentException();
		mConfig = config;
		mListener = listener;
		mPrefixDirectory = new HashMap<>();
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationBuilder = new NotificationCompat.Builder(context)
			.setAutoCancel(true)
			.setProgress(0, 0, false)
			;
	}
	
	/**
	 * Adiciona o diretorio base do arquivo  baseado no nome
	 */
	public void addPrefixDirectory(String prefix, String directory) {
		// A second call with the same prefix replaces its directory.
		mPrefixDirectory.put(prefix, directory);
	}
	

	/**
	 * Joins non-blank messages with a newline between them and none at the end, e.g. "a", "", "b"
	 * give "a\nb"; null gives an empty string.
	 */
	public static String toErrorOnlyMessage(ArrayList<AfvFileError> erros) {
		if(erros == null)
			return "";
		String messageError = "";
		for (AfvFileError error : erros) {
			if(StringUtils.isBlank(error.getError()))
				continue;
			messageError += (StringUtils.isNotBlank(messageError) ? "\n" : "") + error.getError();
		}
		return messageError;
	}
	
	@Override
	protected void onPreExecute() {
		// The icon is set before the first notify so the starting notification carries it.
		invalidateIcon(android.R.drawable.stat_sys_download);
		showMessage("Sincronização", "Iniciando...");
		super.onPreExecute();
	}
	
	@Override
	protected AfvFtpAsyncTask.AfvFileResult doInBackground(
			AfvFtpAsyncTask.AfvFile... files) {
		AfvFtpAsyncTask.AfvFileResult result = new AfvFileResult();
		// A null, empty or already cancelled batch returns an empty result without connecting.
		if(files == null || files.length <= 0 || isCancelled())
			return result;
		publishProgress(files.length, 0);
		try {
			AfvFtp ftp = new AfvFtp();
			
			ftp.connect(mConfig.getHost(), mConfig.getPort(), mConfig.getUser(), mConfig.getPassword(), mConfig.isPassiveMode());
			int count = 0;
			// Reports about every one percent: 250 files give 250 / 100 = 2, so every second file,
			// while 150 files give 1 and every file reports.
			int progressBy = files.length > 100 ? files.length / 100 : 1;
			// The remote path the session is in, so files sharing it do not enter it again.
			String remoteDir = null;
			
			for (AfvFtpAsyncTask.AfvFile file : files) {
				
				// Per-file failures are caught inside the loop so one bad file does not stop the
				// rest; skipped entries still count in the finally block.
				try {
					if(isCancelled())
						break;
					
					if(file == null || StringUtils.isBlank(file.getRemotePath()) || StringUtils.isBlank(file.getName()))
						continue;
					
					if(!file.getRemotePath().equals(remoteDir)) {
						// A relative path is taken from the login folder, so a relative one entered
						// before is left first, one ".." per part.
						if(remoteDir != null && !remoteDir.startsWith("/"))
							for (String part : remoteDir.split("/"))
								if(!part.isEmpty())
									ftp.changeDir("..");
						// Cleared before changeDir so that if it throws, the next file changes
						// directory again and takes no '..' steps for a folder never entered.
						remoteDir = null;
						ftp.changeDir(file.getRemotePath());
						remoteDir = file.getRemotePath();
					}
					
					if(file.isDownload()) {
						ftp.getFile(file.getName(), getLocalFile(file.getName()));
						// Names are recorded in single quotes, e.g. a.txt becomes 'a.txt'.
						result.addFileDownload(String.format("'%s'", file.getName()));
					}
					else {
						// The second argument is the last path segment of the name, e.g.
						// /sdcard/out/a.txt gives a.txt.
						ftp.setFile(file.getName(), new File(file.getName()).getName());
						result.addFileUpload(String.format("'%s'", file.getName()));
					}
					
				} catch (AfvFtp.AfvFtpChangeDirException ftpe) {
					// Reported once; the loop goes on and the next file retries changeDir since
					// remoteDir is null.
					AfvSys.addLog(ftpe);
					result.addError("Problema ao acessar o diretório");
				} catch (AfvFtp.AfvFtpGetFileException ftpe) {
					AfvSys.addLog(ftpe);
					result.addError("Problema no recebimento de alguns arquivos");
					result.addFileError(new AfvFileError(file.getName(), ftpe.getMessage()));
				} catch (AfvFtp.AfvFtpPutFileException ftpe) {
					AfvSys.addLog(ftpe);
					result.addError("Problema no envio de alguns arquivos");
					result.addFileError(new AfvFileError(file.getName(), ftpe.getMessage()));
				} finally {
					count++;
					if(count % progressBy == 0) {
						// Lets the listener take names finished so far while the batch runs; this
						// call is on the worker thread.
						updateFlag(result);
						publishProgress(files.length, count);
					}
				}
			}
			ftp.disconnect();
		} catch (AfvFtp.AfvFtpConnectException ftpe) {
			AfvSys.addLog(ftpe);
			result.addError("Problema ao conectar no servidor");
		} catch (AfvFtp.AfvDisconnectException ftpd) {
			AfvSys.addLog(ftpd);
			result.addError("Problema ao desconectar");
		} catch (Exception ex) {
			// Any other exception, including a runtime error from one file, ends the whole batch
			// with one generic message.
			AfvSys.addLog(ex);
			result.addError("Problema de conexão");
		}
		finally {
			// Sends 0 of 0, which in onProgressUpdate blanks the text and removes the progress
			// bar.
			publishProgress(0, 0);
		}
		return result;
	}

	private String getLocalFile(String fileName) {
		String directory = mConfig.getDefaultDirectory();
		
		// Takes the first prefix found anywhere in the name, in HashMap iteration order, else the
		// config default folder; e.g. prefix ped mapped to /data/in turns ped01.txt into
		// /data/in/ped01.txt.
		for (String prefix : mPrefixDirectory.keySet()) {
			if(fileName.indexOf(prefix) == -1)
				continue;
			directory = mPrefixDirectory.get(prefix);
			break;
		}
		return directory + File.separator + fileName;
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		if(mConfig.isNotification() && values != null && values.length == 2) {
			int total = values[0];
			int current = values[1];

			mNotificationBuilder.setContentTitle("Sincronizando...");
			// Integer percent: 3 of 8 gives 300 / 8 = 37%. A total of 0 leaves the text empty and
			// avoids dividing by zero.
			mNotificationBuilder.setContentText(total > 0 ? String.format("Processo em andamento... %d%% - Total de Arquivos: %d", ((current * 100) / total), total) : "");
			mNotificationBuilder.setProgress(total, current, false);
			mNotificationManager.notify(NOTIFICATION_ID, mNotificationBuilder.build());
		}
		super.onProgressUpdate(values);
	}
	
	@Override
	protected void onPostExecute(AfvFtpAsyncTask.AfvFileResult result) {
		// A final pass on the UI thread hands over whatever finished since the last progress step.
		updateFlag(result);
		invalidateIcon(android.R.drawable.stat_sys_download_done);
		// Each message ends with a newline, e.g. two errors give "A\nB\n"; empty means success.
		String errorMessage = getErrorMessage(result.getErros());
		showMessage("Finalizado", StringUtils.isNotBlank(errorMessage) ? errorMessage : "Finalizado com sucesso");
		onFinish(result);
		super.onPostExecute(result);
	}
	
	private void onFinish(AfvFtpAsyncTask.AfvFileResult result) {
		mListener.onFinish(result.isReceived(), getErrorMessage(result.getErros()), result.getFilesError());
	}
	
	private void updateFlag(AfvFtpAsyncTask.AfvFileResult result) {
		if(result == null)
			return;
		// The upload list is never cleared, so each call passes every upload done so far.
		if(result.getFilesUpload().size() > 0)
			mListener.onFilesSend(result.getFilesUpload());
		if(result.getFilesDownload().size() > 0) {
			// Returning true empties the download list so the same names are not passed again at
			// the next call.
			boolean bClear = mListener.onFilesReceived(result.getFilesDownload());
			if(bClear) 
				result.clearFiles();
		}
	}
	
	private String getErrorMessage(ArrayList<String> errors) {
		String errorMessage = "";
		if(errors != null && !errors.isEmpty()) {
			for (String error : errors) {
				errorMessage += error + "\n";
			}
		}
		return errorMessage;
	}
	
	@Override
	protected void onCancelled(AfvFtpAsyncTask.AfvFileResult result) {
		// On cancel AsyncTask calls this in place of onPostExecute, so no final updateFlag runs
		// here.
		showMessage("Finalizado", "Processo cancelado");
		// Cancelled before doInBackground ran, the result is null: nothing was done.
		onFinish(result != null ? result : new AfvFileResult());
		super.onCancelled(result);
	}
	
	private void invalidateIcon(int icon) {
		// With notifications off these helpers do nothing and the builder is never shown.
		if(!mConfig.isNotification())
			return;
		
		mNotificationBuilder.setSmallIcon(icon);
	}
	
	private void showMessage(String title, String message) {
		if(!mConfig.isNotification())
			return;
		
		mNotificationBuilder.setContentTitle(title);
		mNotificationBuilder.setContentText(message);
		mNotificationManager.notify(NOTIFICATION_ID, mNotificationBuilder.build());
	}
}
