// Stand-in for the base library com.p.libs written for this project from its calls; not the original.
package com.p.libs;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Static file helpers. Name filters are regular expressions matched against the whole file name.
 */
public class FileSystem {

	/**
	 * Accepts the files (not folders) whose name matches a regular expression.
	 */
	public static class FileFilter implements java.io.FileFilter {

		private final String _regex;

		public FileFilter(String regex) {
			_regex = regex;
		}

		@Override
		public boolean accept(File file) {
			return file.isFile() && file.getName().matches(_regex);
		}
	}

	/** Copies one file, replacing the target. True on success. */
	public static boolean copyFile(String from, String to) {
		try {
			copy(new File(from), new File(to));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static void copy(File from, File to) throws IOException {
		InputStream in = new FileInputStream(from);
		try {
			OutputStream out = new FileOutputStream(to);
			try {
				IOUtils.copy(in, out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/** Creates one directory (its parent must exist). */
	public static void createDir(String dir) throws IOException {
		File f = new File(dir);
		if (!f.mkdir() && !f.isDirectory()) {
			throw new IOException("Could not create directory " + dir);
		}
	}

	/** Creates the directory and any missing parents. True if it exists afterwards. */
	public static boolean createDirRecursivety(String dir) {
		File f = new File(dir);
		return f.mkdirs() || f.isDirectory();
	}

	/** Deletes the files inside the directory, keeping the directory. True if all were deleted. */
	public static boolean deleteAllFiles(String dir) {
		File[] files = new File(dir).listFiles();
		if (files == null) {
			return false;
		}
		boolean ok = true;
		for (File f : files) {
			if (f.isFile() && !f.delete()) {
				ok = false;
			}
		}
		return ok;
	}

	/** Deletes a directory and everything in it. */
	public static void deleteDirRecursive(String dir) {
		deleteDirRecursive(new File(dir));
	}

	/** Deletes a directory and everything in it. */
	public static void deleteDirRecursive(File dir) {
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) {
					deleteDirRecursive(child);
				} else {
					child.delete();
				}
			}
		}
		dir.delete();
	}

	/** Deletes one file. */
	public static void deleteFile(String path) {
		new File(path).delete();
	}

	/**
	 * Deletes one file. When failIfNotDeleted is true, an IOException reports a file that is
	 * still there afterwards.
	 */
	public static void deleteFile(String path, boolean failIfNotDeleted) throws IOException {
		File f = new File(path);
		if (!f.delete() && failIfNotDeleted && f.exists()) {
			throw new IOException("Could not delete " + path);
		}
	}

	/** Deletes the files in the directory whose name matches the regular expression. */
	public static void deleteFiles(String dir, String regex) {
		File[] files = listFiles(dir, regex);
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}

	/** True if the file or directory exists. */
	public static boolean fileExists(String path) {
		return new File(path).exists();
	}

	/** True if at least one file in the directory matches the regular expression. */
	public static boolean fileExists(String dir, String regex) {
		File[] files = listFiles(dir, regex);
		return files != null && files.length > 0;
	}

	/** The last component of the path. */
	public static String getName(String path) {
		return new File(path).getName();
	}

	/** The parent directory of the path. */
	public static String getPath(String path) {
		return new File(path).getParent();
	}

	/** The files in the directory whose name matches; null if the directory cannot be listed. */
	public static File[] listFiles(String dir, String regex) {
		return new File(dir).listFiles(new FileFilter(regex));
	}

	/** Moves every file of fromDir into toDir. */
	public static void moveAllFiles(String fromDir, String toDir) {
		File[] files = new File(fromDir).listFiles();
		if (files != null) {
			moveInto(files, toDir);
		}
	}

	/** Moves the files of fromDir whose name matches into toDir. */
	public static void moveFiles(String fromDir, String toDir, String regex) {
		File[] files = listFiles(fromDir, regex);
		if (files != null) {
			moveInto(files, toDir);
		}
	}

	private static void moveInto(File[] files, String toDir) {
		createDirRecursivety(toDir);
		for (File f : files) {
			if (f.isFile()) {
				moveFile(f.getPath(), toDir + File.separator + f.getName());
			}
		}
	}

	/**
	 * Moves or renames one file, replacing the target. Falls back to copy and delete when a
	 * rename is not possible (e.g. across storages). True on success.
	 */
	public static boolean moveFile(String from, String to) {
		File src = new File(from);
		File dest = new File(to);
		if (!src.isFile()) {
			return false;
		}
		if (dest.isFile()) {
			dest.delete();
		}
		if (src.renameTo(dest)) {
			return true;
		}
		if (copyFile(from, to)) {
			if (src.delete()) {
				return true;
			}
			dest.delete();
		}
		return false;
	}

	/**
	 * Zips the files of srcDir into the zip file, with names relative to srcDir. The zip file
	 * itself is left out when it lies inside srcDir. With recursive, sub-folders are included.
	 *
	 * @return false if srcDir cannot be listed
	 */
	public static boolean zipFiles(String srcDir, String zip, boolean recursive) throws IOException {
		File dir = new File(srcDir);
		File zipFile = new File(zip);
		if (dir.listFiles() == null) {
			return false;
		}
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
		try {
			addToZip(out, dir, "", zipFile.getCanonicalFile(), recursive);
		} finally {
			out.close();
		}
		return true;
	}

	private static void addToZip(ZipOutputStream out, File dir, String prefix, File zipFile, boolean recursive)
			throws IOException {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				if (recursive) {
					out.putNextEntry(new ZipEntry(prefix + f.getName() + "/"));
					out.closeEntry();
					addToZip(out, f, prefix + f.getName() + "/", zipFile, true);
				}
			} else if (f.isFile() && !f.getCanonicalFile().equals(zipFile)) {
				out.putNextEntry(new ZipEntry(prefix + f.getName()));
				InputStream in = new FileInputStream(f);
				try {
					IOUtils.copy(in, out);
				} finally {
					in.close();
				}
				out.closeEntry();
			}
		}
	}

	/**
	 * Extracts the zip into destDir, creating folders as needed. Existing files are replaced
	 * when overwrite is true, otherwise kept.
	 */
	public static void unzipFiles(String zip, String destDir, boolean overwrite) throws IOException {
		File dest = new File(destDir);
		ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
		try {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File target = new File(dest, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					target.getParentFile().mkdirs();
					if (overwrite || !target.exists()) {
						OutputStream out = new FileOutputStream(target);
						try {
							IOUtils.copy(in, out);
						} finally {
							out.close();
						}
					}
				}
				in.closeEntry();
			}
		} finally {
			in.close();
		}
	}
}
