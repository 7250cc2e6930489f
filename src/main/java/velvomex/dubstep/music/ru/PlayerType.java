package velvomex.dubstep.music.ru;

/** How the user wants audio items played; the stations start from STREAM. */
public enum PlayerType {
    STREAM
}
