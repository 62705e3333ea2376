package com.fensaDex;

/**
 * What a live stream's server says about the stream on its status page. empty() stands for "no
 * metadata"; the screens compare with it by identity.
 */
final class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();

    /** 0 = off the air. */
    int streamStatus;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private String songTitle = "";

    static StreamMetadata empty() {
        return EMPTY;
    }

    /** The title now on the air, "" when none. */
    String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses a SHOUTcast v1 status page (7.html), whose body is
     * CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE (the title may hold commas). Null when the
     * text is not such a page.
     */
    static StreamMetadata parse(String html) {
        String lower = html.toLowerCase(java.util.Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            return null;
        }
        String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        StreamMetadata m = new StreamMetadata();
        try {
            m.currentListeners = Integer.parseInt(fields[0].trim());
            m.streamStatus = Integer.parseInt(fields[1].trim());
            m.peakListeners = Integer.parseInt(fields[2].trim());
            m.maxListeners = Integer.parseInt(fields[3].trim());
            m.uniqueListeners = Integer.parseInt(fields[4].trim());
            m.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        m.songTitle = fields[6].trim();
        return m;
    }
}
