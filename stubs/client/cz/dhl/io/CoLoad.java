/* Stand-in for the cz.dhl FTP client library (no registry serves it): copies between CoFiles. */
package cz.dhl.io;

import cz.dhl.ui.CoProgress;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CoLoad {
	/** Copies the file from into the file to; true only when all of it went through. */
	public static boolean copy(CoFile to, CoFile from, CoProgress progress) {
		progress.setFile(from.getName(), from.length());
		boolean succ;
		try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
			byte[] buf = new byte[8192];
			int n;
			while (!progress.isAborted() && (n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				progress.setProgress(n);
			}
			succ = !progress.isAborted();
		} catch (IOException e) {
			succ = false;
		}
		progress.setComplete(from.getName(), succ);
		return succ;
	}

	/** Copies files into the folder to, folders recursively; true only when all went through. */
	public static boolean copy(CoFile to, CoFile[] files, CoProgress progress) {
		if (files == null) return false;
		boolean succ = true;
		for (CoFile from : files) {
			if (progress.isAborted()) return false;
			CoFile dest = to.child(from.getName());
			if (from.isDirectory()) {
				succ &= (dest.exists() || dest.mkdir()) && copy(dest, from.listCoFiles(), progress);
			} else {
				succ &= copy(dest, from, progress);
			}
		}
		return succ;
	}
}
