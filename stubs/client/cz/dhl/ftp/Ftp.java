/*
 * Stand-in for the cz.dhl FTP client library (no registry serves it): one FTP session, handing the
 * protocol to Apache Commons Net. Calls are serialized; a transfer holds the session until its
 * stream is closed. A command that fails with an I/O error closes the session.
 */
package cz.dhl.ftp;

import cz.dhl.ui.CoConsole;
import java.io.Closeable;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.locks.ReentrantLock;
import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class Ftp {
	private final FTPClient client = new FTPClient();
	private final ReentrantLock lock = new ReentrantLock();
	private final Context context = new Context();
	private volatile boolean connected;
	private String home;
	/** The data stream of the running transfer. */
	private Closeable transfer;
	/** The working folder, read by pwd without asking the server. */
	volatile String cwd;

	public class Context {
		public void setConsole(final CoConsole console) {
			client.addProtocolCommandListener(new ProtocolCommandListener() {
				public void protocolCommandSent(ProtocolCommandEvent e) { console.print(e.getMessage().trim()); }
				public void protocolReplyReceived(ProtocolCommandEvent e) { console.print(e.getMessage().trim()); }
			});
		}
	}

	private interface Command<T> {
		T run() throws IOException;
	}

	public Context getContext() { return context; }

	/** Logs in and enters the URL's folder; true when both worked. */
	public boolean connect(FtpConnect cn) {
		lock.lock();
		try {
			client.connect(cn.host, cn.port);
			if (!client.login(cn.user, cn.pass)) {
				disconnect();
				return false;
			}
			client.enterLocalPassiveMode();
			client.setFileType(FTP.BINARY_FILE_TYPE);
			home = cwd = client.printWorkingDirectory();
			connected = true;
			if (cn.path.isEmpty() || cd(cn.path)) return true;
			disconnect();
			return false;
		} catch (IOException e) {
			disconnect();
			return false;
		} finally {
			lock.unlock();
		}
	}

	/** Answers from what the last command found, without asking the server. */
	public boolean isConnected() { return connected; }

	public void disconnect() {
		connected = false;
		try {
			client.disconnect();
		} catch (IOException e) {}
	}

	public String pwd() throws IOException {
		if (!connected) throw new IOException("Not connected");
		return cwd;
	}

	/** path may also be ".." or "~", the login home. */
	public boolean cd(final String path) {
		return call(() -> {
			if (!client.changeWorkingDirectory(path.equals("~") ? home : path)) return false;
			cwd = client.printWorkingDirectory();
			return true;
		}, false);
	}

	public boolean mkdir(String dir) { return call(() -> client.makeDirectory(dir), false); }
	public boolean rmdir(String dir) { return call(() -> client.removeDirectory(dir), false); }
	public boolean rm(String file) { return call(() -> client.deleteFile(file), false); }
	public boolean mv(String from, String to) { return call(() -> client.rename(from, to), false); }

	/** mode is octal, as in "644". */
	public boolean chmod(String mode, String path) {
		return call(() -> client.sendSiteCommand("CHMOD " + mode + " " + path), false);
	}

	/** The entries of a folder, or null when it can't be listed. */
	FTPFile[] list(String dir) {
		return call(() -> {
			FTPFile[] files = client.listFiles(dir);
			return client.getReplyCode() < 300 ? files : null;
		}, null);
	}

	/** RETR; the session stays held until the stream is closed. */
	InputStream retrieve(String path) throws IOException {
		final InputStream in = hold(() -> client.retrieveFileStream(path));
		return new FilterInputStream(in) {
			public void close() throws IOException { release(in); }
		};
	}

	/** STOR; the session stays held until the stream is closed. */
	OutputStream store(String path) throws IOException {
		final OutputStream out = hold(() -> client.storeFileStream(path));
		return new FilterOutputStream(out) {
			public void write(byte[] b, int off, int len) throws IOException { out.write(b, off, len); }
			public void close() throws IOException { release(out); }
		};
	}

	/** Opens a data stream and keeps the session held for it, or fails when there is none. */
	private <T extends Closeable> T hold(Command<T> open) throws IOException {
		lock.lock();
		T stream = call(open, null);
		if (stream == null) {
			lock.unlock();
			throw new IOException(client.getReplyString());
		}
		transfer = stream;
		return stream;
	}

	/** Closes the running transfer's data stream, ends the transfer and lets the session go; once. */
	private void release(Closeable stream) throws IOException {
		if (transfer != stream) return;
		transfer = null;
		try {
			stream.close();
			if (!call(() -> client.completePendingCommand(), false)) throw new IOException(client.getReplyString());
		} finally {
			lock.unlock();
		}
	}

	private <T> T call(Command<T> command, T failed) {
		lock.lock();
		try {
			return connected ? command.run() : failed;
		} catch (IOException e) {
			disconnect();
			return failed;
		} finally {
			lock.unlock();
		}
	}
}
