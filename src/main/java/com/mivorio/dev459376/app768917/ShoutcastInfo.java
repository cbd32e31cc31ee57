package com.mivorio.dev459376.app768917;

/**
 * A Shoutcast server's status for its stream, as its status page (7.html) gives it:
 * "currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,song title".
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /** 1 while the source is on the air, 0 when not. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    private String currentSong = "";

    /** The one instance that stands for "no status"; compare with it by reference. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The title of the song on the air; "" when none. */
    public String getCurrentSong() {
        return currentSong;
    }

    /** Reads a status page's body text; null when it is not a status line. */
    static ShoutcastInfo parse(String body) {
        String[] fields = body.trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.currentSong = fields[6];
        return info;
    }
}
