/* Stand-in for the cz.dhl FTP client library (no registry serves it): a CoFile over java.io.File. */
package cz.dhl.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LocalFile implements CoFile {
	private final File file;

	public LocalFile(String path) {
		file = new File(path);
	}

	public LocalFile(String dir, String name) {
		file = new File(dir, name);
	}

	public String getName() { return file.getName(); }
	public String getAbsolutePath() { return file.getAbsolutePath(); }
	public boolean isFile() { return file.isFile(); }
	public boolean isDirectory() { return file.isDirectory(); }
	public long length() { return file.length(); }
	public boolean canRead() { return file.canRead(); }
	public boolean exists() { return file.exists(); }
	public boolean mkdir() { return file.mkdir(); }
	public CoFile child(String name) { return new LocalFile(file.getPath(), name); }

	public String lastModifiedString() {
		return new SimpleDateFormat(DATE_FORMAT).format(new Date(file.lastModified()));
	}

	public CoFile[] listCoFiles() {
		String[] names = file.list();
		if (names == null) return null;
		CoFile[] files = new CoFile[names.length];
		for (int i = 0; i < names.length; i++) files[i] = child(names[i]);
		return files;
	}

	public InputStream getInputStream() throws IOException { return new FileInputStream(file); }
	public OutputStream getOutputStream() throws IOException { return new FileOutputStream(file); }
}
