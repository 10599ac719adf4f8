/* Stand-in for the cz.dhl FTP client library (no registry serves it): where a session prints its dialogue. */
package cz.dhl.ui;

public interface CoConsole {
	/** Called with each command sent and each reply read. */
	void print(String message);
}
