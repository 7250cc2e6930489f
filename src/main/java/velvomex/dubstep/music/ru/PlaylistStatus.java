package velvomex.dubstep.music.ru;

/**
 * What a playlist manager (RadioNNNNN_PlaylistManager) is doing or last did with its playlist. The
 * managers keep its name in their SharedPreferences and send it in their broadcasts' STATUS extra.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
