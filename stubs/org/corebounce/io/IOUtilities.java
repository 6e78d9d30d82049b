// Stands in for the host application's org.corebounce.io.IOUtilities.
package org.corebounce.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class IOUtilities {
	/** Extracts every entry of a zip archive below dstDir, creating folders and overwriting files. */
	public static void unzip(File zip, File dstDir) throws IOException {
		Path dst = dstDir.toPath().toAbsolutePath().normalize();
		try (ZipFile zf = new ZipFile(zip)) {
			for (Enumeration<? extends ZipEntry> en = zf.entries(); en.hasMoreElements();) {
				ZipEntry e = en.nextElement();
				Path p = dst.resolve(e.getName()).normalize();
				if (!p.startsWith(dst))
					throw new IOException("zip entry outside the target folder: " + e.getName());
				if (e.isDirectory()) {
					Files.createDirectories(p);
				} else {
					Files.createDirectories(p.getParent());
					Files.copy(zf.getInputStream(e), p, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
