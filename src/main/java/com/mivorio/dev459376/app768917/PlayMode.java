package com.mivorio.dev459376.app768917;

/** Podcast31019's name for PlaybackMode (see GAPS.md C2): its play mode field takes PlaybackMode values. */
public interface PlayMode {
    PlaybackMode STREAM = PlaybackMode.STREAM;
}
