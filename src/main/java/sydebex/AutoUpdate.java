/*
 * Decides from an update manifest DOM which signed application and standard-script packages are
 * newer than what is installed, and stages their files in a hidden ".updates" directory.
 * getUpdateList scans the manifest and records the chosen application and script elements.
 * getUpdateFiles calls it first and turns those elements into file elements. Both cache their
 * result under syncObj, so later calls reuse it. update downloads each file, checks its SHA-256
 * hash, extracts zipped files and finally writes a ".updated" list, while getUpdatedState may be
 * polled from another thread through the volatile progress fields.
 */
package sydebex;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class AutoUpdate {
    private SydebexLocalization strings;

    private Document updates = null;
    private Element application = null;
    private Element stdscript = null;

    private Object syncObj;

    public AutoUpdate(Document doc) {
        updates = doc;
        strings = SydebexLocalization.getBundle("SydebexInterface.properties");
        syncObj = new Object();
    }

    /**
     * Only the sign of the result matters. null ranks lowest. Versions split on '.' or '+', and
     * the first differing component decides: a longer component wins, and equal lengths compare as
     * text. So "1.10" beats "1.9" (length 2 against 1), and when one version is a prefix of the
     * other, the one with more components wins: "1.2" against "1.2.1" gives 2 - 3 = -1. An empty
     * string gives one empty component, so it ranks below any non-empty version.
     */
    private int compareVersion(String v1s, String v2s) {
        if (v1s == null && v2s == null) return 0;
        if (v1s == null) return -1;
        if (v2s == null) return 1;
        if (v1s.equals(v2s)) return 0;

        String v1a[] = v1s.split("[.+]");
        String v2a[] = v2s.split("[.+]");

        int len = Math.min(v1a.length, v2a.length);
        for (int i = 0; i < len; i++) {
            if (!v1a[i].equals(v2a[i])) {
                if (v1a[i].length() == v2a[i].length()) return v1a[i].compareTo(v2a[i]);
                return v1a[i].length() - v2a[i].length();
            }
        }

        return v1a.length - v2a.length;
    }

    private String updatelist[][] = null;
    public String[][] getUpdateList() {
        synchronized (syncObj) {
            if (updatelist == null) {
                File scripts = new File(SydebexInterface.getFullPath("scripts"));
                // Script directories are named "GJSS" followed by dotted digits, for example
                // "GJSS2.1".
                final Pattern ptn = Pattern.compile("GJSS[0-9]+(?:\\.[0-9]+)*");
                File targetdirs[] = scripts.isDirectory()?
                                scripts.listFiles(new FileFilter() {
                                    public boolean accept(File dir) {
                                        return dir.isDirectory() && ptn.matcher(dir.getName()).matches();
                                    }
                                }) :
                                new File[0];

                String scriptVersion = null;
                for (File dir : targetdirs) {
                    // Strips the four-letter "GJSS" prefix, so "GJSS2.1" yields "2.1". With no
                    // such directory scriptVersion stays null, and any manifest script version
                    // then counts as newer.
                    String sver = dir.getName().substring(4);
                    if (compareVersion(scriptVersion, sver) < 0) scriptVersion = sver;
                }

                ArrayList<String[]> list = new ArrayList<String[]>();
                // The platform name must equal both an application entry's name and a script
                // target's name to match.
                String platform = SydebexInterface.isWindows?"SydebexSE-Windows":(SydebexInterface.isMac?"SydebexSE-MacOSX":"SydebexSE");

                NodeList ups = updates.getElementsByTagName("update");
                for (int i = 0; i < ups.getLength(); i++) {
                    Element up = (Element)ups.item(i);
                    String type = up.getAttribute("type");
                    String name = up.getAttribute("name");
                    String version = up.getAttribute("version");
                    // Accepts only this platform's package newer than the running version. Unsigned entries are
                    // skipped. A later match replaces application but still adds its own list row.
                    if (type.equals("application")
                        && name.equals(platform)
                        && compareVersion(SydebexInterface.version, version) < 0) {
                        
                        if (Verification.checkSignature(up)) {
                            application = up;
                            list.add(new String[] { strings.getString("jinrose"), version });
                        }
                    } else if (type.equals("script")
                               && name.equals("GJSS-Standard")
                               && compareVersion(scriptVersion, version) < 0) {
                        
                        if (Verification.checkSignature(up)) {
                            NodeList targets = up.getElementsByTagName("target");
                            for (int j = 0; j < targets.getLength(); j++) {
                                Element target = (Element)targets.item(j);
                                String tname = target.getAttribute("name");
                                String tminver = target.getAttribute("minversion");
                                String tmaxver = target.getAttribute("maxversion");
                                // An empty minversion compares below any version, so it sets no
                                // lower bound. An empty maxversion is checked explicitly and means
                                // no upper bound.
                                if (tname.equals(platform)
                                    && compareVersion(tminver, SydebexInterface.version) <= 0
                                    && (tmaxver.isEmpty() || compareVersion(SydebexInterface.version, tmaxver) <= 0)) {

                                    // The break stops after the first matching target, so each
                                    // script entry adds at most one row. A later qualifying entry
                                    // replaces stdscript.
                                    stdscript = up;
                                    list.add(new String[] { strings.getString("gjss"), version });
                                    break;
                                }
                            }
                        }
                    }
                }

                // Cached even when empty, so the manifest is scanned only once per instance.
                updatelist = list.toArray(new String[0][]);
            }

            return updatelist;
        }
    }

    private Element updateFiles[] = null;
    public Element[] getUpdateFiles() {
        synchronized(syncObj) {
            if (updateFiles == null) {
                // Called for its side effect of setting application and stdscript, which are read
                // just below.
                getUpdateList();

                ArrayList<Element> elements = new ArrayList<Element>();

                if (application != null || stdscript != null) {
                    // The application's files come first, then the script's files, and update
                    // processes them in this order.
                    Element targets[] = application != null
                                        ? (stdscript != null? new Element[] { application, stdscript } : new Element[] { application })
                                        : new Element[] { stdscript };

                    for (int i = 0; i < targets.length; i++) {
                        NodeList files = targets[i].getElementsByTagName("file");
                        for (int j = 0; j < files.getLength(); j++) {
                            // Every script file is taken. Application files need an "updated"
                            // version above the running one; a missing attribute compares lower and
                            // is skipped.
                            if (targets[i] == stdscript
                                || compareVersion(
                                             SydebexInterface.version,
                                             ((Element)files.item(j)).getAttribute("updated")) < 0) {

                                elements.add((Element)files.item(j));
                            }
                        }
                    }
                }

                updateFiles = elements.toArray(new Element[0]);
            }
            return updateFiles;
        }
    }

    private volatile double updatedState = 0.0;
    public double getUpdatedState() {
        // Each file is worth 0.98/total of the bar, half for its download and half for its
        // extraction or completion. For example, with total 2, finishing the first file sets
        // updatedState to 2 * 0.49 / 2 = 0.49.
        int total = getUpdateFiles().length;
        // The volatile field is read once, so update setting it to null between the check and the
        // call has no effect here.
        ZipExtractor extractor = this.extractor;
        if (extractor != null) {
            // A zipped file is in progress: its download fraction and then its extraction state
            // each fill its 0.49/total share. downloaded drops to 0 once the download ends.
            return updatedState + (downloaded + extractor.getExtractedState()) / total * 0.49;
        } else {
            // A plain file's whole 0.98/total share follows its download fraction. The guard
            // avoids dividing by zero when nothing needs updating.
            return updatedState + (total > 0 ? downloaded / total : 0.0) * 0.98;
        }
    }

    private volatile ZipExtractor extractor = null;

    /**
     * Returns true only when every file is downloaded, verified and, if zipped, extracted, and the
     * ".updated" list is written. On any failure the staging directory is removed.
     */
    public synchronized boolean update() {
        Element files[] = getUpdateFiles();
        int count = 0;
        int total = files.length;

        ArrayList<String> updates = new ArrayList<String>();

        // delete is overridden to empty the directory recursively first, because File.delete
        // cannot remove a non-empty directory.
        File updatedir = new File(SydebexInterface.getFullPath(".updates/")) {
            public boolean delete() {
                if (delete(this)) return super.delete();
                return false;
            }
            // Subdirectories are emptied before they are deleted. The result is false if any
            // single deletion failed.
            public boolean delete(File deldir) {
                boolean result = true;
                for (File delfile : deldir.listFiles()) {
                    if (delfile.isDirectory()) result &= delete(delfile);
                    result &= delfile.delete();
                }
                return result;
            }
        };
        // Leftovers from an earlier run are removed, so mkdir starts from an empty directory.
        if (updatedir.exists()) updatedir.delete();
        if (!updatedir.mkdir()) return false;
        try {
            // Runs the Windows attrib command to hide the directory. An IOException, such as when
            // the command cannot be started, is ignored.
            Runtime.getRuntime().exec(new String[] { "attrib", "+h", updatedir.getCanonicalPath() });
        } catch (IOException e) {}

        // count advances twice per file: once for the download, once for the extraction or completion
        for (int i = 0; i < total; i++) {
            Element file = files[i];
            if (file.getAttribute("zipped").equals("true")) {
                // The extractor is created before the download so that getUpdatedState already
                // uses the zipped weighting during it.
                extractor = new ZipExtractor(new File(updatedir, file.getAttribute("name")));
                if (download(updatedir,
                             file.getAttribute("url"),
                             file.getAttribute("name"),
                             file.getAttribute("hash"))
                    == DOWNLOAD_OK) {

                    ++count;
                    updatedState = (double)count * 0.49 / total;

                    ArrayList<String> extracted = new ArrayList<String>();
                    String tos = file.getAttribute("extractto");
                    // An empty "extractto" attribute extracts straight into the staging directory.
                    File tof = tos.isEmpty() ? updatedir : new File(updatedir, tos);
                    boolean within;
                    try {
                        // A target that resolves outside the staging directory, such as "../x",
                        // stops the loop. count then stays short, so the update fails.
                        within = isWithin(updatedir, tof);
                    } catch (IOException e) {
                        within = false;
                    }
                    if (!within) {
                        extractor = null;
                        break;
                    }
                    if (extractor.extractAll(tof, extracted)) {
                        for (int j = 0; j < extracted.size(); j++) {
                            // Recorded paths are relative to the staging directory, prefixed with
                            // extractto when it is given.
                            updates.add(tos.isEmpty() ? extracted.get(j) : tos + "/" + extracted.get(j));
                        }
                    } else {
                        extractor = null;
                        break;
                    }
                    extractor = null;
                } else {
                    break;
                }
            } else {
                if (download(updatedir,
                             file.getAttribute("url"),
                             file.getAttribute("name"),
                             file.getAttribute("hash"))
                    == DOWNLOAD_OK) {

                    updates.add(file.getAttribute("name"));
                    // Together with the increment after the branch, this gives a plain file the
                    // same two counts as a zipped one.
                    ++count;
                } else {
                    break;
                }
            }
            ++count;
            updatedState = (double)count * 0.49 / total;
        }
        // Any break leaves count below twice the file count. For example, failing on the second of
        // 3 files gives 2 < 6, and everything staged is discarded.
        if (count < total * 2) {
            updatedir.delete();
            return false;
        } else {
            try {
                // The UTF-8 list holds the application version, then the script version (each
                // empty if not chosen), then one staged path per line.
                FileOutputStream fostream = new FileOutputStream(new File(updatedir, ".updated"));
                OutputStreamWriter oswriter = new OutputStreamWriter(fostream, "UTF-8");
                BufferedWriter bwriter = new BufferedWriter(oswriter);
                try {
                    String appver = application != null ? application.getAttribute("version") : "";
                    bwriter.write(appver, 0, appver.length());
                    bwriter.newLine();

                    String stdver = stdscript != null ? stdscript.getAttribute("version") : "";
                    bwriter.write(stdver, 0, stdver.length());
                    bwriter.newLine();

                    updatedState = 0.99;

                    for (int i = 0; i < updates.size(); i++) {
                        bwriter.write(updates.get(i), 0, updates.get(i).length());
                        bwriter.newLine();
                    }
                } finally {
                    bwriter.close();
                    oswriter.close();
                    fostream.close();
                }
            } catch (IOException e) {
                updatedir.delete();
                return false;
            }

            updatedState = 1.0;
            return true;
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links. The trailing separator stops "/a/upd" from
     * accepting "/a/updates2". The base directory itself is accepted.
     */
    private static boolean isWithin(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }

    private volatile double downloaded = 0.0;

    public final int DOWNLOAD_TIMEOUT = 0;
    public final int DOWNLOAD_ERROR = 1;
    public final int DOWNLOAD_INVALID = 2;
    public final int DOWNLOAD_OK = 3;
    /**
     * Returns one of the four codes. update treats every code except DOWNLOAD_OK as a failure.
     */
    private int download(File dir, String path, String name, String hashcode) {
        try {
            File dlfile = new File(dir, name);
            // Names such as "../x" that would leave the staging directory are refused.
            if (!isWithin(dir, dlfile)) return DOWNLOAD_ERROR;
            // Creates the parent directories for names that contain subdirectories, such as
            // "lib/a.jar".
            if (dlfile.getParentFile().exists() || dlfile.getParentFile().mkdirs()) {
                FileOutputStream fos = new FileOutputStream(dlfile);
                try {
                    HttpURLConnection httpconn = (HttpURLConnection)((new URL(path)).openConnection());
                    httpconn.setRequestMethod("GET");
                    httpconn.setInstanceFollowRedirects(true);
                    httpconn.setConnectTimeout(10000);
                    httpconn.setReadTimeout(20000);
                    httpconn.connect();

		    if (httpconn.getResponseCode() == HttpURLConnection.HTTP_OK) {
		        int totalSize = httpconn.getContentLength();
		        int currentSize = 0;
		        byte[] buff = new byte[4096];
	        	DataInputStream dis = new DataInputStream(httpconn.getInputStream());
	    		try {
			        int num = 0;
		        	while ((num = dis.read(buff)) != -1) {
		        		fos.write(buff, 0, num);

		        		currentSize += num;
                                        // A content length below 1 (for example -1 when the server
                                        // sends none) keeps the fraction at 0.0.
                                        downloaded = (totalSize < 1)? 0.0 : (double)currentSize / (double)totalSize;
		            }
		        }finally {
                            dis.close();
                        }

		        FileInputStream fis = new FileInputStream(dlfile);
		        try {
		            // The written file is read back and its SHA-256 hash is compared as a string
		            // with the manifest value.
		            if (Verification.hash(fis, "SHA-256").equals(hashcode)) return DOWNLOAD_OK;
                            else return DOWNLOAD_INVALID;
                        } finally {
                            fis.close();
                        }
		    } else {
		    	return DOWNLOAD_ERROR;
		    }
                } finally {
                    fos.close();
                }
            } else {
                return DOWNLOAD_ERROR;
            }
        } catch (SocketTimeoutException e) {
            // Raised when the 10-second connect timeout or the 20-second read timeout passes.
            return DOWNLOAD_TIMEOUT;
        } catch (Exception e) {
            return DOWNLOAD_ERROR;
        } finally {
            // Reset on every exit, so the next file's progress starts at zero.
            downloaded = 0;
        }
    }
}
