/*
 * Added to Apache FtpServer, which answers 502 to SITE CHMOD, for the tests and the README's start:
 * "SITE CHMOD <octal mode> <path>" sets the served file's permission bits.
 */
package ftpserver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;
import org.apache.ftpserver.command.AbstractCommand;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.impl.FtpIoSession;
import org.apache.ftpserver.impl.FtpServerContext;

public class SiteChmod extends AbstractCommand {
	public void execute(FtpIoSession session, FtpServerContext context, FtpRequest request) throws IOException, FtpException {
		session.resetState();
		String[] args = request.getArgument().split(" ", 3);
		FtpFile file = args.length == 3 ? session.getFileSystemView().getFile(args[2]) : null;
		if (file == null || !file.doesExist() || !args[1].matches("[0-7]{3}")) {
			session.write(new DefaultFtpReply(550, "SITE CHMOD failed."));
			return;
		}
		int mode = Integer.parseInt(args[1], 8);
		Set<PosixFilePermission> perms = EnumSet.noneOf(PosixFilePermission.class);
		// PosixFilePermission lists owner, group and others, each read, write, execute: 0400 down to 01.
		for (PosixFilePermission perm : PosixFilePermission.values()) {
			if ((mode & (0400 >> perm.ordinal())) != 0) perms.add(perm);
		}
		Files.setPosixFilePermissions(((File) file.getPhysicalFile()).toPath(), perms);
		session.write(new DefaultFtpReply(200, "SITE CHMOD command successful."));
	}
}
