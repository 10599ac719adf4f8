/* Stand-in for the cz.dhl FTP client library (no registry serves it): a local or remote file. */
package cz.dhl.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface CoFile {
	/** The form of lastModifiedString. */
	String DATE_FORMAT = "yyyy-MM-dd HH:mm";

	String getName();

	String getAbsolutePath();

	boolean isFile();

	boolean isDirectory();

	long length();

	String lastModifiedString();

	boolean canRead();

	boolean exists();

	/** True when the name ends with one of exts. */
	default boolean equalsExtTo(String[] exts) {
		for (String ext : exts) {
			if (getName().endsWith(ext)) return true;
		}
		return false;
	}

	/** The entries of this folder, or null when it can't be listed. */
	CoFile[] listCoFiles();

	/** The file of this name inside this folder. */
	CoFile child(String name);

	boolean mkdir();

	InputStream getInputStream() throws IOException;

	OutputStream getOutputStream() throws IOException;
}
