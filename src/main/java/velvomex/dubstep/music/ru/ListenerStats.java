package velvomex.dubstep.music.ru;

/**
 * What a Shoutcast server's status page {@code /7.html} reports, in its order: current listeners,
 * stream status (non-zero while a source is on the air), peak listeners, max listeners, unique
 * listeners, bitrate (kbps) and the song title. {@link #empty()} is the one value for "no stats",
 * which the stations compare by identity.
 */
public class ListenerStats {
    private static final ListenerStats EMPTY = new ListenerStats(new int[6], "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    private ListenerStats(int[] numbers, String songTitle) {
        this.currentListeners = numbers[0];
        this.status = numbers[1];
        this.peakListeners = numbers[2];
        this.maxListeners = numbers[3];
        this.uniqueListeners = numbers[4];
        this.bitrate = numbers[5];
        this.songTitle = songTitle;
    }

    public static ListenerStats empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads the page's one line, "current,status,peak,max,unique,bitrate,song" (the song may hold
     * commas, or be missing while the stream is off the air). Null when the page has no such line.
     */
    static ListenerStats parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 6) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new ListenerStats(numbers, fields.length > 6 ? fields[6] : "");
    }
}
