/*
 * Walks the zip archive entry by entry and writes each entry below location, creating directories
 * for directory entries and for the parents of file entries. Returns true only when the whole
 * archive was read. Any IOException is logged and turned into false, possibly after some files
 * were already written.
 */
package com.evsavel.guides.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts every entry of a zip file under a folder, creating its sub folders.
 */
public class Decompress {
	private String zipFile;
	private String location;

	public Decompress(String zipFile, String location) {
		this.zipFile = zipFile;
		this.location = location;
	}

	public Boolean unzip() {
		try {
			ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
			ZipEntry entry;
			byte[] buffer = new byte[8192];
			while ((entry = zin.getNextEntry()) != null) {
				File f = new File(location, entry.getName());
				if (entry.isDirectory()) {
					f.mkdirs();
				} else {
					// Parent folders are created even when the archive lists no directory entry
					// for them.
					f.getParentFile().mkdirs();
					BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(f));
					int count;
					// zin.read returns -1 at the end of the current entry, not of the whole
					// archive.
					while ((count = zin.read(buffer)) != -1) {
						out.write(buffer, 0, count);
					}
					out.close();
				}
				zin.closeEntry();
			}
			zin.close();
			return true;
		} catch (IOException e) {
			Util.log("unzip", "Can't unzip " + zipFile + ": " + e.getMessage());
			return false;
		}
	}
}
