package com.calrafen.core.config;

import com.jsbsoft.jtf.lang.CharEncoding;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Stand-in for the CMS (host): the settings of the core (classpath /host/core.properties) and of
 * each extension (/&lt;ext&gt;/&lt;ext&gt;.properties). A system property of the same key overrides
 * the value of a file.
 */
public final class PropertyHelper {

    private static final String CORE_FILE = "/host/core.properties";

    private static final Map<String, Properties> FILES = new ConcurrentHashMap<>();

    private PropertyHelper() {
    }

    /**
     * The extension's setting, else the core's; null when neither has it.
     */
    public static String getProperty(String extension, String key) {
        String value = getExtensionProperty(extension, key);
        return value != null ? value : getCoreProperty(key);
    }

    /**
     * The extension's own setting, null when it has none.
     */
    public static String getExtensionProperty(String extension, String key) {
        if (StringUtils.isBlank(extension)) {
            return null;
        }
        return read(String.format("/%s/%s.properties", extension, extension), key);
    }

    public static String getCoreProperty(String key) {
        return read(CORE_FILE, key);
    }

    /**
     * The setting as an int; the default when it is missing or not a number.
     */
    public static int getPropertyAsInt(String extension, String key, int defaultValue) {
        String value = StringUtils.trim(getProperty(extension, key));
        try {
            return StringUtils.isEmpty(value) ? defaultValue : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static String read(String file, String key) {
        if (key == null) {
            return null;
        }
        String value = System.getProperty(key);
        return value != null ? value : load(file).getProperty(key);
    }

    /**
     * The properties of a classpath file read as UTF-8, empty when there is no such file; each file
     * is read once.
     */
    public static Properties load(String file) {
        return FILES.computeIfAbsent(file, name -> {
            Properties properties = new Properties();
            try (InputStream in = PropertyHelper.class.getResourceAsStream(name)) {
                if (in != null) {
                    try (Reader reader = new InputStreamReader(in, Charset.forName(CharEncoding.DEFAULT))) {
                        properties.load(reader);
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("Unable to read " + name, e);
            }
            return properties;
        });
    }
}
