/*
 * Keeps key/value settings in a UTF-8 properties file, with one cached instance per file.
 * getSettings loads the file, or creates it if missing. setData changes only the in-memory
 * Properties until store writes the whole set back. The typed getters parse the stored text and
 * fall back to a default when the key is missing or unparsable. removeCache drops the instance, so
 * the next getSettings reads the file afresh.
 */
package sydebex;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Properties;

public class SydebexSettings {
	private File settingsFile;
	private Properties settingsProperties;

	private static HashMap<String, SydebexSettings> loadedSettings = new HashMap<>();

	private SydebexSettings(File file, Properties properties) {
		settingsFile = file;
		settingsProperties = properties;
	}

	/**
	 * The file sits beside the first class path entry, or in the working folder if that can't be
	 * resolved. Instances are cached by canonical path, so one file shares one object. A missing
	 * file is created empty; any failure returns null without caching.
	 */
	public static SydebexSettings getSettings(String name) {
		File file;
		try {
			file = new File(new File(System.getProperty("java.class.path").split(File.pathSeparator)[0]).getParent(), name);
		} catch (Exception e) {
			file = new File(name);
		}
		try {
			String path = file.getCanonicalPath();
			synchronized (loadedSettings) {
				if (!loadedSettings.containsKey(path)) {
					try {
						// Creates an empty file only when none exists; an existing file is left as
						// it is.
						file.createNewFile();
						Properties properties = new Properties();
						FileInputStream fis = new FileInputStream(file);
						InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
						BufferedReader br = new BufferedReader(isr);
						try {
							properties.load(br);
						} finally {
							br.close();
							isr.close();
							fis.close();
						}
						loadedSettings.put(path, new SydebexSettings(file, properties));
					} catch (Exception e) {
						return null;
					}
				}
				return loadedSettings.get(path);
			}
		} catch (Exception e) {
			return null;
		}
	}

	public boolean hasData(String key) {
		return settingsProperties.getProperty(key) != null;
	}

	/**
	 * Stored as String.valueOf text, so null becomes "null"; nothing reaches the file until
	 * store().
	 */
	public void setData(String key, Object value) {
		settingsProperties.setProperty(key, String.valueOf(value));
	}

	/**
	 * Rewrites the whole file from the in-memory set; I/O failures are caught and not reported to
	 * the caller.
	 */
	public void store() {
		try {
			FileOutputStream fos = new FileOutputStream(settingsFile);
			OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
			BufferedWriter bw = new BufferedWriter(osw);
			try {
				settingsProperties.store(bw, null);
			} finally {
				bw.close();
				osw.close();
				fos.close();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Removes only the cached entry for its path. This object stays usable and store() still
	 * writes its file, but the next getSettings for that file loads a new instance.
	 */
	public void removeCache() {
		synchronized (loadedSettings) {
			if (loadedSettings.containsValue(this)) {
				try {
					loadedSettings.remove(settingsFile.getCanonicalPath());
				} catch (Exception e) {
				}
			}
		}
	}

	public String getStringData(String key, String defaultValue) {
		String result = settingsProperties.getProperty(key);
		return (result != null) ? result : defaultValue;
	}

	public String getStringData(String key) {
		return getStringData(key, "");
	}

	/**
	 * A missing key gives defaultValue. Otherwise the result is false only for "false" in any
	 * case, for "0" or for an empty value, so "FALSE" is false and "yes" is true.
	 */
	public boolean getBoolData(String key, boolean defaultValue) {
		String result = getStringData(key, null);
		return (result != null) ? (!result.toLowerCase().equals("false") && !result.equals("0") && !result.isEmpty())
				: defaultValue;
	}

	public boolean getBoolData(String key) {
		return getBoolData(key, false);
	}

	public int getIntData(String key, int defaultValue) {
		try {
			// A missing key yields "", which fails to parse, so the default is returned; the long,
			// float and double getters behave the same way.
			return Integer.parseInt(getStringData(key));
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public int getIntData(String key) {
		return getIntData(key, 0);
	}

	public long getLongData(String key, long defaultValue) {
		try {
			return Long.parseLong(getStringData(key));
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public long getLongData(String key) {
		return getLongData(key, 0L);
	}

	public float getFloatData(String key, float defaultValue) {
		try {
			return Float.parseFloat(getStringData(key));
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public float getFloatData(String key) {
		return getFloatData(key, 0.0f);
	}

	public double getDoubleData(String key, double defaultValue) {
		try {
			return Double.parseDouble(getStringData(key));
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public double getDoubleData(String key) {
		return getDoubleData(key, 0.0);
	}
}
