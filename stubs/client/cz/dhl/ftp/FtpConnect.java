/* Stand-in for the cz.dhl FTP client library (no registry serves it): where and as whom to log in. */
package cz.dhl.ftp;

public class FtpConnect {
	String host;
	int port = 21;
	String path;
	String user = "anonymous";
	String pass = "";

	/** Reads ftp://host[:port][/dir]. */
	public static FtpConnect newConnect(String url) {
		FtpConnect cn = new FtpConnect();
		String rest = url.substring("ftp://".length());
		int slash = rest.indexOf('/');
		cn.path = slash < 0 ? "" : rest.substring(slash);
		cn.host = slash < 0 ? rest : rest.substring(0, slash);
		int colon = cn.host.lastIndexOf(':');
		if (colon >= 0) {
			cn.port = Integer.parseInt(cn.host.substring(colon + 1));
			cn.host = cn.host.substring(0, colon);
		}
		return cn;
	}

	public void setUserName(String user) { this.user = user; }
	public void setPassWord(String pass) { this.pass = pass; }
}
