package velvomex.dubstep.music.ru;

import java.util.Locale;

/** Formats a player position given in milliseconds as minutes and seconds, M:SS. */
public class TimeFormatter {

    public static String format(long millis) {
        long seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
