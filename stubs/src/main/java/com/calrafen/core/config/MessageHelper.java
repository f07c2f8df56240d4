package com.calrafen.core.config;

import java.util.Locale;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * Stand-in for the CMS (host): the messages of the core (classpath /host/core-messages.properties)
 * and of each extension (/&lt;ext&gt;/messages.properties, and /&lt;ext&gt;/messages_&lt;lang&gt;.properties
 * for a locale, read first when it holds the key). A message that is nowhere is blank.
 */
public final class MessageHelper {

    private static final String CORE_FILE = "/host/core-messages.properties";

    private MessageHelper() {
    }

    /**
     * The extension's message, else the core's, else blank.
     */
    public static String getMessage(String extension, String key) {
        return getMessage(extension, null, key);
    }

    /**
     * The extension's message in that locale (its default file when the locale has none), else the
     * core's, else blank.
     */
    public static String getMessage(String extension, Locale locale, String key) {
        String value = find(extension, locale, key);
        if (value == null) {
            value = PropertyHelper.load(CORE_FILE).getProperty(key);
        }
        return StringUtils.defaultString(value);
    }

    /**
     * The extension's own message, blank when it has none.
     */
    public static String getExtensionMessage(String extension, String key) {
        return StringUtils.defaultString(find(extension, null, key));
    }

    public static String getCoreMessage(String key) {
        return StringUtils.defaultString(key == null ? null : PropertyHelper.load(CORE_FILE).getProperty(key));
    }

    private static String find(String extension, Locale locale, String key) {
        if (StringUtils.isBlank(extension) || key == null) {
            return null;
        }
        String value = null;
        if (locale != null && StringUtils.isNotEmpty(locale.getLanguage())) {
            value = PropertyHelper.load(String.format("/%s/messages_%s.properties", extension, locale.getLanguage())).getProperty(key);
        }
        if (value == null) {
            value = PropertyHelper.load(String.format("/%s/messages.properties", extension)).getProperty(key);
        }
        return value;
    }
}
