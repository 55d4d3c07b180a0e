/*
 * Compresses and expands byte ranges in gzip format, and packs or unpacks folders as zip archives.
 * The array methods work only in memory. The folder methods stream file contents through copy,
 * which closes neither stream, so each caller closes what it opened.
 */
package fox.core.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Gzip of byte arrays (message contents, gzip-encoded replies) and zip archives of folders.
 */
public class GZIPUtil {

	public static byte[] zip(byte[] content, int pos, int len) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		GZIPOutputStream gos = new GZIPOutputStream(bos);
		gos.write(content, pos, len);
		// Closing finishes the gzip stream and writes its trailer; reading bos before this would
		// give incomplete data.
		gos.close();
		return bos.toByteArray();
	}

	public static byte[] unzip(byte[] zipBytes, int pos, int len) throws IOException {
		// The constructor reads the gzip header at once, so a range that is not gzip data fails
		// here with an IOException.
		GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(zipBytes, pos, len));
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			copy(gis, bos);
			return bos.toByteArray();
		} finally {
			gis.close();
		}
	}

	/**
	 * Zips the folder's content into zipFile, each entry named base plus its path below the folder.
	 */
	public static void zipDirectory(File dir, File zipFile, String base) throws IOException {
		ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
		try {
			// A null base becomes "". With base "a/" and a folder holding sub/x.txt, the entries
			// are "a/sub/" and "a/sub/x.txt"; with no trailing slash on base, names run together.
			zipEntries(zos, dir, base == null ? "" : base);
		} finally {
			zos.close();
		}
	}

	private static void zipEntries(ZipOutputStream zos, File dir, String base) throws IOException {
		File[] files = dir.listFiles();
		// listFiles gives null for something that is not a readable folder; the archive is then
		// written with no entries.
		if (files == null) {
			return;
		}
		for (File file : files) {
			String name = base + file.getName();
			if (file.isDirectory()) {
				// Each folder gets its own entry ending in "/", so empty folders survive
				// unpacking.
				zos.putNextEntry(new ZipEntry(name + "/"));
				zos.closeEntry();
				// The recursion passes the name plus "/", so nested entries carry the full
				// relative path.
				zipEntries(zos, file, name + "/");
			} else {
				zos.putNextEntry(new ZipEntry(name));
				InputStream in = new BufferedInputStream(new FileInputStream(file));
				try {
					copy(in, zos);
				} finally {
					in.close();
				}
				zos.closeEntry();
			}
		}
	}

	/**
	 * Unpacks the zip file into the folder, reading the entry names in the given charset.
	 */
	public static void unzipFile(File zipFile, File dir, String charset) throws IOException {
		// The charset decodes the entry names, which matters for archives whose names are not
		// UTF-8.
		ZipFile zip = new ZipFile(zipFile, Charset.forName(charset));
		try {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				// The entry's name is taken as a path under dir just as written.
				File file = new File(dir, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// A file entry may come before, or without, the entry for its folder, so its
				// parent folders are created here.
				file.getParentFile().mkdirs();
				InputStream in = zip.getInputStream(entry);
				OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
				try {
					copy(in, out);
				} finally {
					in.close();
					out.close();
				}
			}
		} finally {
			zip.close();
		}
	}

	/**
	 * Copies until end of stream in 8192-byte chunks and leaves both streams open for the caller
	 * to close.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}
}
