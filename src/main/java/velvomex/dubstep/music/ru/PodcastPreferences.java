package velvomex.dubstep.music.ru;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's audio settings, kept in the app's default shared preferences. */
public class PodcastPreferences {
    /** The preference that holds the name of the {@link PlayerType}. */
    public static final String PLAYER_TYPE = "player_type";

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
