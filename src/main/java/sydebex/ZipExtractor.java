/*
 * Extracts every entry of a ZIP file into a folder while publishing progress for other threads to
 * poll. extractAll walks the entries in order, creating folders and copying file data through a
 * CRC check. It stops with false at the first entry that points outside the target folder, fails
 * its checksum or raises an I/O error. Files written before that point stay on disk.
 */
package sydebex;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** 圧縮ファイルを展開するためのクラスです。 */
class ZipExtractor {
	/** 展開する圧縮ファイルです。 */
	private File zipfile;

	public ZipExtractor(File file) {
		zipfile = file;
	}

	/** 現在の展開状態を 0 から 1 の割合で保持します。 */
	private volatile double extractedState = 0;

	/** 現在の展開状態を 0 から 1 の割合で取得します。 */
	public double getExtractedState() {
		return extractedState;
	}

	/**
	 * ZIP ファイルのデータをすべて展開し、指定されたフォルダへ保存します。
	 *
	 * @param to
	 *            ファイルを保存するフォルダを指定します。
	 * @param filelist
	 *            この引数に文字列型の ArrayList を指定した場合、この中に展開したファイルの一覧が保存されます。
	 * @return すべてのファイルを展開した場合は true、そうでない場合は false が返されます。
	 */
	public synchronized boolean extractAll(File to, ArrayList<String> filelist) {
		// The method is synchronized, so one extraction per instance runs at a time, and the
		// progress field is volatile so another thread can read it through getExtractedState.
		try {
			extractedState = 0;
			ZipFile zip = new ZipFile(zipfile.getAbsolutePath());
			try {
				final int total = zip.size();
				int count = 0;
				Enumeration<? extends ZipEntry> enu = zip.entries();
				while (enu.hasMoreElements()) {
					ZipEntry entry = enu.nextElement();
					// Backslashes become forward slashes, and this normalized name is what
					// filelist records.
					String name = entry.getName().replaceAll("\\\\", "/");
					File file = new File(to, name);
					// 保存先フォルダの外を指すエントリは展開しない
					if (!file.getCanonicalPath().startsWith(to.getCanonicalPath() + File.separator)) {
						return false;
					}
					if (filelist != null) {
						// Names are recorded before extraction, so an entry that then fails is
						// still listed.
						filelist.add(name);
					}
					if (entry.isDirectory()) {
						if (!file.exists()) {
							file.mkdirs();
						}
						extractedState = (double) (++count) / total;
					} else {
						File dir = file.getParentFile();
						if (dir != null && !dir.exists()) {
							dir.mkdirs();
						}
						// Opened before the output file, so a failing entry leaves no file open; zip.close()
						// closes the entry if the output file fails.
						InputStream istream = zip.getInputStream(entry);
						CheckedInputStream cistream = new CheckedInputStream(istream, new CRC32());
						FileOutputStream fostream = new FileOutputStream(file);
						BufferedOutputStream bostream = new BufferedOutputStream(fostream);
						try {
							long totalSize = entry.getSize();
							long currentSize = 0;
							byte[] buff = new byte[4096];
							int len;
							while ((len = cistream.read(buff)) > 0) {
								bostream.write(buff, 0, len);
								currentSize += len;
								// Progress adds the fraction of the current entry's bytes to the
								// entries done: with 4 entries, 1 done and half of the second
								// copied, (0.5 + 1) / 4 = 0.375.
								extractedState = (((double) currentSize) / totalSize + count) / total;
							}
							long crc = entry.getCrc();
							// A CRC of -1 means the entry declares none, so no check is made.
							if (crc != -1 && cistream.getChecksum().getValue() != crc) {
								return false;
							}
							extractedState = (double) (++count) / total;
						} finally {
							cistream.close();
							istream.close();
							bostream.close();
							fostream.close();
						}
					}
				}
				return true;
			} finally {
				zip.close();
			}
		} catch (IOException e) {
			return false;
		}
	}
}
