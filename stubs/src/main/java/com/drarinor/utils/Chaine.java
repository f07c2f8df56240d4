package com.drarinor.utils;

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
        StringBuilder html = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    html.append("&amp;");
                    break;
                case '<':
                    html.append("&lt;");
                    break;
                case '>':
                    html.append("&gt;");
                    break;
                case '"':
                    html.append("&quot;");
                    break;
                case '\'':
                    html.append("&#39;");
                    break;
                case '\r':
                    if (i + 1 < text.length() && text.charAt(i + 1) == '\n') {
                        i++;
                    }
                    html.append("<br/>");
                    break;
                case '\n':
                    html.append("<br/>");
                    break;
                default:
                    html.append(c);
            }
        }
        return html.toString();
    }
}
