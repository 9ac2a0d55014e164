/*
 * Escapes XML special characters, with angle brackets escaped only on request. Ampersands are
 * replaced first so the entities added afterwards aren't escaped again.
 */
package com.lanmetra.util;

public class XmlEscape {
    private static Bounds limits = new Bounds(2, 80);

    public static String escapeXml(String value, boolean escapeAngles) {
        String result = value
                .replace("&", "&amp;")
                .replace("'", "&apos;")
                .replace("\"", "&quot;");

        if (escapeAngles) {
            result = result
                .replace("<", "&lt;")
                .replace(">", "&gt;");
        }

        return result;
    }

    /**
     * Pairs a line count with a per-line character count; limits holds 2 lines of 80 characters.
     */
    private static class Bounds {
        private int lineCount;
        private int charsPerLine;

        public Bounds(int lineCount, int charsPerLine) {
            this.lineCount = lineCount;
            this.charsPerLine = charsPerLine;
        }
    }
}
