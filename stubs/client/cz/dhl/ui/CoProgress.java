/* Stand-in for the cz.dhl FTP client library (no registry serves it): what CoLoad tells of a copy. */
package cz.dhl.ui;

public interface CoProgress {
	void setFile(String name, long size);

	/** inc is the count of bytes copied since the last call. */
	void setProgress(int inc);

	void setComplete(String name, boolean succ);

	/** A copy stops when this answers true. */
	boolean isAborted();
}
