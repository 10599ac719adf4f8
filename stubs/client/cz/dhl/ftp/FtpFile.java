/* Stand-in for the cz.dhl FTP client library (no registry serves it): a file or folder on an FTP server. */
package cz.dhl.ftp;

import cz.dhl.io.CoFile;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import org.apache.commons.net.ftp.FTPFile;

public class FtpFile implements CoFile {
	private final Ftp ftp;
	private final String path;
	/** The entry's listing line, read when first asked for. */
	private FTPFile entry;

	/** A relative path is taken from the session's working folder. */
	public FtpFile(String path, Ftp ftp) {
		this.ftp = ftp;
		if (path.startsWith("./")) path = path.substring(2);
		if (!path.startsWith("/") && ftp.cwd != null) path = ftp.cwd.replaceAll("/$", "") + "/" + path;
		this.path = path.length() > 1 ? path.replaceAll("/$", "") : path;
	}

	private FTPFile entry() {
		if (entry == null) {
			int cut = path.lastIndexOf('/');
			FTPFile[] files = ftp.list(cut > 0 ? path.substring(0, cut) : cut == 0 ? "/" : ".");
			for (int i = 0; files != null && i < files.length; i++) {
				if (files[i].getName().equals(getName())) entry = files[i];
			}
		}
		return entry;
	}

	public String getName() { return path.substring(path.lastIndexOf('/') + 1); }
	public String getAbsolutePath() { return path; }
	public boolean exists() { return entry() != null; }
	public boolean isFile() { return exists() && entry.isFile(); }
	public boolean isDirectory() { return exists() && entry.isDirectory(); }
	public long length() { return exists() ? entry.getSize() : 0; }

	public boolean canRead() {
		return exists() && entry.hasPermission(FTPFile.USER_ACCESS, FTPFile.READ_PERMISSION);
	}

	public String lastModifiedString() {
		return exists() ? new SimpleDateFormat(DATE_FORMAT).format(entry.getTimestamp().getTime()) : "";
	}

	public CoFile[] listCoFiles() {
		FTPFile[] files = ftp.list(path);
		if (files == null) return null;
		CoFile[] entries = new CoFile[files.length];
		for (int i = 0; i < files.length; i++) {
			FtpFile child = child(files[i].getName());
			child.entry = files[i];
			entries[i] = child;
		}
		return entries;
	}

	public FtpFile child(String name) { return new FtpFile(path.replaceAll("/$", "") + "/" + name, ftp); }
	public boolean mkdir() { return ftp.mkdir(path); }
	public InputStream getInputStream() throws IOException { return ftp.retrieve(path); }
	public OutputStream getOutputStream() throws IOException { return ftp.store(path); }
}
