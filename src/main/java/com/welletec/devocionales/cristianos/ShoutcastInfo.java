/*
 * parse either returns a new filled instance or the one shared EMPTY, so callers tell "no info" by
 * comparing against empty() by identity.
 */
package com.welletec.devocionales.cristianos;

/**
 * The status line of a SHOUTCAST v1 server's 7.html page.
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int status, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    String songTitle = "";

    /** Never null. */
    public String getSongTitle() {
        return songTitle;
    }

    /** The shared no-info instance (compared by identity). */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * Parses "&lt;html&gt;&lt;body&gt;CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
     * UNIQUELISTENERS,BITRATE,SONGTITLE&lt;/body&gt;&lt;/html&gt;"; empty() when malformed.
     */
    public static ShoutcastInfo parse(String html) {
        // The lower-case copy only finds the tags in any letter case; the text itself is cut from
        // the original, so the title keeps its case.
        String lower = html.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            return EMPTY;
        }
        // Adding 6 skips "<body>"; the limit of 7 keeps commas in the title, for example
        // "5,1,9,100,4,128,A, B" gives the title "A, B".
        String[] parts = html.substring(start + 6, end).split(",", 7); // the title may hold commas
        if (parts.length < 7) {
            return EMPTY;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(parts[0].trim());
            info.status = Integer.parseInt(parts[1].trim());
            info.peakListeners = Integer.parseInt(parts[2].trim());
            info.maxListeners = Integer.parseInt(parts[3].trim());
            info.uniqueListeners = Integer.parseInt(parts[4].trim());
            info.bitrate = Integer.parseInt(parts[5].trim());
        } catch (NumberFormatException e) {
            return EMPTY;
        }
        info.songTitle = parts[6].trim();
        return info;
    }
}
