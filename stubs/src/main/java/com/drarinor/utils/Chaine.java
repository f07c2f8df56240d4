package com.drarinor.utils;

import org.apache.commons.lang3.StringUtils;

/**
 * Stand-in for the CMS (host): string helpers.
 */
public final class Chaine {

    private Chaine() {
    }

    /**
     * Plain text as HTML: the special characters escaped and each line break turned into
     * &lt;br/&gt;; null gives "".
     */
    public static String formatToHtml(String text) {
        if (text == null) {
            return "";
        }
        return StringUtils.replaceEach(text, new String[] {"&", "<", ">", "\"", "'", "\r\n", "\r", "\n"},
            new String[] {"&amp;", "&lt;", "&gt;", "&quot;", "&#39;", "<br/>", "<br/>", "<br/>"});
    }
}
