/*
 * Finds localized property files in locale folders and reads keys from them, filling in
 * placeholders. getFiles scans the application's locale folder and the scripts folder's locale
 * folder, scores each subfolder by how well its name matches English (US) and the current locale,
 * and orders the files it finds. getBundle loads those files into a cached instance, and its
 * lookups try each file in that order. The current locale is static state shared by all bundles,
 * and changing it clears the cache so later getBundle calls reload. attachBundle builds chained
 * instances that consult their attached bundles before their own files.
 */
package sydebex;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SydebexLocalization {
	private static Locale locale;
	/**
	 * Captured once at class load, before setLocale changes the JVM default, so that setLocale()
	 * can restore it.
	 */
	private static final Locale defaultLocale = Locale.getDefault();
	/**
	 * Cache keyed by file name; it is also the lock for locale changes and loads, and it is
	 * emptied whenever the locale changes.
	 */
	private static HashMap<String, SydebexLocalization> loadedBundles = new HashMap<>();

	private static class FileData {
		public FileData(Locale l, File f, int p) {
			locale = l;
			file = f;
			priority = p;
		}

		public Locale locale;
		public File file;
		public int priority;

		@Override
		public int hashCode() {
			return file.hashCode();
		}

		public boolean equals(FileData data) {
			return hashCode() == data.hashCode();
		}
	};

	/**
	 * Collects each existing file named name inside a locale subfolder, sorted by descending
	 * priority. In the score, i is 0 for the application folder and 1 for the scripts folder, so
	 * the scripts copy wins a tie; point (1 to 5) grows with how many of language, country and
	 * variant match; the pass against the current locale adds 100. Example with current locale
	 * ja-JP: scripts/locale/ja-JP scores 1 + 50 + 100 = 151, and the application's locale/en-US
	 * scores 0 + 50 + 0 = 50.
	 */
	private static FileData[] getFiles(String name) {
		ArrayList<FileData> files = new ArrayList<FileData>();
		// Folder names look like ja, ja-JP or ja-JP-variant; groups 2 and 3 are null when those
		// parts are absent.
		Pattern pattern = Pattern.compile("([a-z]{2})(?:-([A-Z]{2})(?:-([A-Za-z_]+))?)?");
		// Index 0 is the English (US) fallback and index 1 the current locale; j below picks which
		// set is compared.
		String[] languages = { "en", getLocale().getLanguage() };
		String[] countries = { "US", getLocale().getCountry() };
		String[] variants = { "", getLocale().getVariant() };
		for (int i = 0; i < 2; i++) {
			File parent;
			if (i == 0) {
				parent = new File(SydebexInterface.getFullPath("locale"));
			} else {
				parent = new File(SydebexGame.getScriptsDirectory(), "locale");
			}
			if (parent.isDirectory()) {
				File[] dirs = parent.listFiles(new FileFilter() {
					@Override
					public boolean accept(File dir) {
						return dir.isDirectory();
					}
				});
				// Two passes over the same folders: j = 0 scores against en-US and j = 1 against
				// the current locale.
				for (int j = 0; j < 2; j++) {
					for (File dir : dirs) {
						Matcher matcher = pattern.matcher(dir.getName());
						if (matcher.matches()) {
							int point = 0;
							String language = matcher.group(1) != null ? matcher.group(1) : "";
							String country = matcher.group(2) != null ? matcher.group(2) : "";
							String variant = matcher.group(3) != null ? matcher.group(3) : "";
							if (languages[j].equals(language)) {
								if (countries[j].equals(country)) {
									if (variants[j].equals(variant)) {
										point = 5;
									} else if (variants[j].isEmpty()) {
										point = 4;
									} else {
										point = 3;
									}
								} else if (countries[j].isEmpty()) {
									point = 2;
								} else {
									point = 1;
								}
								File file = new File(dir, name);
								if (file.exists()) {
									FileData data = new FileData(new Locale(language, country, variant), file,
											i + point * 10 + 100 * j);
									if (!files.contains(data)) {
										files.add(data);
									}
								}
							} else {
								// Folders for other languages still contribute, at priority 0,
								// below any folder whose language matches.
								File file = new File(dir, name);
								if (file.exists()) {
									FileData data = new FileData(new Locale(language, country, variant), file, 0);
									if (!files.contains(data)) {
										files.add(data);
									}
								}
							}
						} else {
							// A folder whose name is not a locale code ranks last at -1 and
							// reports Locale.ROOT.
							File file = new File(dir, name);
							if (file.exists()) {
								FileData data = new FileData(Locale.ROOT, file, -1);
								if (!files.contains(data)) {
									files.add(data);
								}
							}
						}
					}
				}
			}
		}
		// Higher priority comes first; equal priorities fall back to comparing file names.
		Collections.sort(files, new Comparator<FileData>() {
			@Override
			public int compare(FileData data1, FileData data2) {
				if (data1.priority != data2.priority) {
					return data2.priority - data1.priority;
				}
				return data1.file.getName().compareTo(data2.file.getName());
			}
		});
		return files.toArray(new FileData[0]);
	}

	/**
	 * Drops any override, restores the JVM default captured at load and empties the cache; it does
	 * nothing when no override is set.
	 */
	public static void setLocale() {
		synchronized (loadedBundles) {
			if (locale != null) {
				locale = null;
				Locale.setDefault(defaultLocale);
				loadedBundles.clear();
			}
		}
	}

	/**
	 * Null, or a locale equal to the current one, is ignored, so the cache survives a no-op
	 * change; otherwise the JVM default is changed as well.
	 */
	public static void setLocale(Locale newLocale) {
		synchronized (loadedBundles) {
			if (newLocale != null && !getLocale().equals(newLocale)) {
				locale = newLocale;
				Locale.setDefault(locale);
				loadedBundles.clear();
			}
		}
	}

	/**
	 * Parses language[-COUNTRY[-variant]]; for example "ja-JP" gives new Locale("ja", "JP").
	 * Strings that don't match are ignored, as is any exception. Group 2 is empty when no country
	 * follows, and group 4 is read only after a country has matched, when it is present though
	 * possibly empty.
	 */
	public static void setLocale(String localeString) {
		Matcher matcher = Pattern.compile("([a-z]{2})((?:-([A-Z]{2})((?:-([A-Za-z_]+))?))?)").matcher(localeString);
		try {
			if (matcher.matches() && !matcher.group(1).isEmpty()) {
				Locale locale;
				if (!matcher.group(2).isEmpty()) {
					if (!matcher.group(4).isEmpty()) {
						locale = new Locale(matcher.group(1), matcher.group(3), matcher.group(5));
					} else {
						locale = new Locale(matcher.group(1), matcher.group(3));
					}
				} else {
					locale = new Locale(matcher.group(1));
				}
				setLocale(locale);
			}
		} catch (Exception e) {
		}
	}

	public static Locale getLocale() {
		return (locale != null) ? locale : defaultLocale;
	}

	public static String getLocaleString() {
		String language = getLocale().getLanguage();
		String country = getLocale().getCountry();
		String variant = getLocale().getVariant();
		if (!variant.isEmpty()) {
			return language + "-" + country + "-" + variant;
		} else if (!country.isEmpty()) {
			return language + "-" + country;
		} else {
			return language;
		}
	}

	/**
	 * True only while no setLocale(Locale) override is active.
	 */
	public static boolean isLocaleDefault() {
		return (locale == null);
	}

	/**
	 * Returns the highest-priority match from getFiles, or null when no locale folder holds the
	 * file.
	 */
	public static File getFile(String name) {
		FileData[] files = getFiles(name);
		if (files.length > 0) {
			return files[0].file;
		} else {
			return null;
		}
	}

	/**
	 * Loads once per name while the locale stays unchanged. Each matching file is read as UTF-8
	 * into its own Properties, kept in priority order, and the top file's locale becomes the
	 * bundle's actual locale. Any failure, including finding no file at all, prints the trace and
	 * returns null without caching, so a later call tries again.
	 */
	public static SydebexLocalization getBundle(String name) {
		synchronized (loadedBundles) {
			if (!loadedBundles.containsKey(name)) {
				try {
					FileData[] files = getFiles(name);
					ArrayList<Properties> properties = new ArrayList<>();
					for (FileData data : files) {
						Properties props = new Properties();
						FileInputStream fin = new FileInputStream(data.file);
						InputStreamReader in = new InputStreamReader(fin, "UTF-8");
						try {
							// 65279 is U+FEFF, the byte order mark. If the first char is not the
							// mark, the stream is reopened so that char isn't lost; if it is the
							// mark, loading continues after it.
							if (in.read() != 65279) {
								fin.close();
								in.close();
								fin = new FileInputStream(data.file);
								in = new InputStreamReader(fin, "UTF-8");
							}
							props.load(in);
							properties.add(props);
						} finally {
							fin.close();
							in.close();
						}
					}
					if (properties.size() == 0) {
						throw new Exception("Failed to get the localized file.");
					}
					loadedBundles.put(name,
							new SydebexLocalization(properties.toArray(new Properties[0]), files[0].locale));
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}
			return loadedBundles.get(name);
		}
	}

	/**
	 * Returns a new instance and leaves this one unchanged.
	 */
	public SydebexLocalization attachBundle(String name) {
		return attachBundle(getBundle(name));
	}

	/**
	 * The new bundle goes ahead of the earlier attached ones, so lookups search the most recently
	 * attached bundle first, then older ones, then this instance's own files. The result shares
	 * this instance's Properties array and takes its actual locale from the new bundle.
	 */
	public SydebexLocalization attachBundle(SydebexLocalization bundle) {
		SydebexLocalization[] bundles;
		if (attachedBundles != null) {
			bundles = new SydebexLocalization[attachedBundles.length + 1];
			bundles[0] = bundle;
			for (int i = 0; i < attachedBundles.length; i++) {
				bundles[i + 1] = attachedBundles[i];
			}
		} else {
			bundles = new SydebexLocalization[] { bundle };
		}
		return new SydebexLocalization(bundles, properties);
	}

	/**
	 * Null for bundles built from files; set only through attachBundle.
	 */
	private SydebexLocalization[] attachedBundles = null;
	/**
	 * Files in priority order; earlier entries win when keys repeat.
	 */
	private Properties[] properties;
	private Locale actualLocale;

	private SydebexLocalization(Properties[] prop, Locale aclocale) {
		properties = prop;
		actualLocale = aclocale;
	}

	private SydebexLocalization(SydebexLocalization[] bundles, Properties[] prop) {
		properties = prop;
		attachedBundles = bundles;
		actualLocale = bundles[0].getActualLocale();
	}

	public Locale getActualLocale() {
		return actualLocale;
	}

	public String getActualLocaleString() {
		String language = getActualLocale().getLanguage();
		String country = getActualLocale().getCountry();
		String variant = getActualLocale().getVariant();
		if (!variant.isEmpty()) {
			return language + "-" + country + "-" + variant;
		} else if (!country.isEmpty()) {
			return language + "-" + country;
		} else {
			return language;
		}
	}

	/**
	 * Returns the key itself when no file has it, so a missing translation shows the key.
	 */
	public String getString(String key, Object... parameters) {
		return getString(false, key, parameters);
	}

	/**
	 * In the text, %S takes parameters in order and %n$S takes parameter n, counting from 1. With
	 * one parameter, every %S gets it; with more, %S is filled only when there are at least as
	 * many parameters as %S markers. For example, "%S and %S" with (a, b) gives "a and b", and
	 * "%2$S %1$S" with (a, b) gives "b a". Out-of-range indexes and unparsable markers stay as
	 * written, and without parameters the text comes back unchanged.
	 */
	private String getString(boolean allowNull, String key, Object... parameters) {
		String localized = null;
		if (attachedBundles != null) {
			// Attached bundles are asked with allowNull, so a miss there falls through instead of
			// returning the key.
			for (int i = 0; i < attachedBundles.length && localized == null; i++) {
				localized = attachedBundles[i].getString(true, key, parameters);
			}
		}
		for (int i = 0; i < properties.length && localized == null; i++) {
			localized = properties[i].getProperty(key);
		}
		if (localized != null && parameters.length > 0) {
			StringBuilder sb = new StringBuilder(localized);
			ArrayList<int[]> points = new ArrayList<>();
			int anonymous = 0;
			// Scans backwards for each % and pairs it with the next S; points are recorded from
			// the end, so replacing them in that order never shifts the offsets of those still to
			// do.
			for (int from = sb.length(), to; from > 0 && (from = sb.lastIndexOf("%", from - 1)) >= 0;) {
				if ((to = sb.indexOf("S", from)) >= 0) {
					if (to - from == 1) {
						points.add(new int[] { 0, from, to + 1 });
						anonymous++;
					} else {
						try {
							// Skips the % and the one character before S, so %12$S yields 12.
							int index = Integer.parseInt(sb.substring(from + 1, to - 1));
							if (index > 0) {
								points.add(new int[] { index, from, to + 1 });
							}
						} catch (NumberFormatException e) {
						}
					}
				}
			}
			String[] strparams = new String[parameters.length];
			for (int i = 0; i < strparams.length; i++) {
				strparams[i] = String.valueOf(parameters[i]);
			}
			for (int i = 0; i < points.size(); i++) {
				int index = points.get(i)[0];
				int start = points.get(i)[1];
				int end = points.get(i)[2];
				if (index > 0) {
					if (index <= strparams.length) {
						sb.replace(start, end, strparams[index - 1]);
					}
				} else if (strparams.length == 1) {
					sb.replace(start, end, strparams[0]);
				} else if (anonymous <= strparams.length) {
					// Points run from last to first, so counting anonymous down gives the last %S
					// the last parameter.
					sb.replace(start, end, strparams[--anonymous]);
				}
			}
			localized = sb.toString();
		}
		return (localized != null) ? localized : (allowNull ? null : key);
	}
}
