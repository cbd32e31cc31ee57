package com.mivorio.dev459376.app768917;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a playlist on a MediaPlayer. The screens bind to it (with the START intent,
 * or with the PLAY intent they also start it with) to hand over their playlist and read its state,
 * and start it with the actions below. Each change is broadcast with category DEFAULT. A track
 * that the download cache holds complete plays from its file, another remote track is streamed,
 * and an asset track plays from the playlist's asset folder.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    private static final String ACTION = "com.mivorio.dev459376.app768917.audio.action.";
    private static final String BROADCAST = "com.mivorio.dev459376.app768917.broadcast.";
    private static final String EXTRA = "com.mivorio.dev459376.app768917.extra.";

    /** Who drives the player; the screens set 2, and STATE_CHANGED carries it back. */
    public int playerType;
    /** The playlist index of the track loaded; -1 before the first one. */
    public int currentTrackIndex = -1;
    public PlaybackState playbackState = PlaybackState.Stopped;

    private Playlist playlist;
    /** Set by the screens that hand over a playlist: the end of a track then follows its modes. */
    private boolean active;
    private MediaPlayer player;
    private AudioItem currentItem;
    /** The player holds the track ready (Playing or Paused). */
    private boolean prepared;
    private boolean playingFromCache;
    /** Where to start once the track is prepared (ms). */
    private int pendingSeek;
    private AudioCacheService cacheService;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            if (binder instanceof ServiceBinder) {
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * START only records the player type. PLAY resumes the paused track when TRACK_INDEX names it,
     * else loads that track (SEEK_TO ms in). PAUSE_IF_PLAYING and PLAY_IF_PAUSED are the
     * interstitial's: the second resumes only the AUDIO_ITEM it paused.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            if (action.equals(getPlayAction())) {
                if (playlist != null) {
                    int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex());
                    if (playlist.isValidIndex(index)) {
                        boolean sameTrack = index == currentTrackIndex
                                && AudioItem.areSameItem(playlist.getItem(index), currentItem);
                        if (sameTrack && isPaused()) {
                            resume();
                        } else if (!sameTrack || isStopped()) {
                            play(index, intent.getIntExtra(EXTRA + "SEEK_TO", 0));
                        }
                    }
                }
            } else if (action.equals(getPauseAction()) || action.equals(ACTION + "PAUSE_IF_PLAYING")) {
                if (isPlaying() || (action.equals(getPauseAction()) && playbackState == PlaybackState.Preparing)) {
                    pause();
                }
            } else if (action.equals(ACTION + "PLAY_IF_PAUSED")) {
                AudioItem item = intent.getParcelableExtra(EXTRA + "AUDIO_ITEM");
                if (isPaused() && AudioItem.areSameItem(item, currentItem)) {
                    resume();
                }
            } else if (action.equals(getStopAction())) {
                stop();
            } else if (action.equals(getNextAction()) || action.equals(getPrevAction())) {
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (action.equals(getNextAction())) {
                        playlist.next(Playlist.ChangeSource.MANUAL);
                    } else {
                        playlist.previous();
                    }
                    changeTrack(playlist.getCurrentIndex(), index);
                }
            }
        }
        if (isStopped()) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    /** A moved playlist cursor: a playing track gives way to the new one, a paused one stops. */
    private void changeTrack(int index, int previousIndex) {
        if (index == previousIndex) {
            return;
        }
        if (isPlaying() || playbackState == PlaybackState.Preparing) {
            play(index, 0);
        } else {
            stop();
            currentTrackIndex = index;
            sendTrackChanged();
        }
    }

    private void play(int index, int seekTo) {
        AudioItem item = playlist.getItem(index);
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setOnSeekCompleteListener(this);
        } else {
            player.reset();
        }
        prepared = false;
        pendingSeek = seekTo;
        currentItem = item;
        playlist.setCurrentIndex(index);
        if (index != currentTrackIndex) {
            currentTrackIndex = index;
            sendTrackChanged();
        }
        playingFromCache = !item.isAsset() && cacheService != null && cacheService.isCached(item.uri);
        setState(PlaybackState.Preparing);
        sendBroadcast(newBroadcast("NOW_PLAYING_TEXT_CHANGED"));
        try {
            if (item.isAsset()) {
                String path = playlist.assetFolder;
                // Asset uris are relative to the playlist's asset folder when one is set.
                path = path != null && path.length() > 0 ? path + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else if (playingFromCache) {
                player.setDataSource(cacheService.getPath(item.uri));
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            e.printStackTrace();
            fail();
        }
    }

    /** A pause that comes while the track is preparing keeps it from starting. */
    private void pause() {
        if (prepared) {
            player.pause();
        }
        setState(PlaybackState.Paused);
        sendPosition();
    }

    private void resume() {
        if (prepared) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Preparing);
        }
    }

    private void stop() {
        if (player != null) {
            player.reset();
        }
        prepared = false;
        if (!isStopped()) {
            setState(PlaybackState.Stopped);
            sendBroadcast(newBroadcast("NOW_PLAYING_TEXT_CHANGED"));
        }
    }

    /** The track cannot be played: the player stops and ERROR names the track. */
    private void fail() {
        String name = currentItem.title != null ? currentItem.title : currentItem.uri;
        stop();
        Intent intent = newBroadcast("ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.audio_unable_to_play, name));
        sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (pendingSeek > 0) {
            mp.seekTo(pendingSeek);
        }
        pendingSeek = 0;
        if (playbackState == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * With ONE_TRACK the track plays again, with ALL_TRACKS the next one plays (from the last
     * track, the first). Otherwise the playlist's MANUAL advance leaves the next track to the
     * listener, and the player stops; so it does when no screen has set it active.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        if (active && repeatMode == Playlist.RepeatMode.ONE_TRACK && playlist.isValidIndex(currentTrackIndex)) {
            play(currentTrackIndex, 0);
        } else if (active && repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
            // The playlist names no other source than the listener's.
            playlist.next(Playlist.ChangeSource.MANUAL);
            play(playlist.getCurrentIndex(), 0);
        } else {
            stop();
            stopSelf();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        stopSelf();
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        sendPosition();
    }

    private void setState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", state.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        intent.putExtra(EXTRA + "CURRENT_ITEM", getCurrentItem());
        sendBroadcast(intent);
    }

    private void sendTrackChanged() {
        Intent intent = newBroadcast("TRACK_CHANGED");
        intent.putExtra(EXTRA + "TRACK_INDEX", currentTrackIndex);
        sendBroadcast(intent);
    }

    private void sendPosition() {
        Intent intent = newBroadcast("POSITION_CHANGED");
        intent.putExtra(EXTRA + "SEEK_POSITION", Math.max(getPosition(), 0));
        intent.putExtra(EXTRA + "FILE", getCurrentItem().uri);
        sendBroadcast(intent);
    }

    private Intent newBroadcast(String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /** The track loaded last, also once stopped; AudioItem.empty() before the first. */
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    /** In ms; -1 while no track is ready. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 while no track is ready or its length is unknown. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** Seeks the track that is ready, or sets where the preparing one starts. */
    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
        } else if (playbackState == PlaybackState.Preparing) {
            pendingSeek = position;
        }
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** A track is loaded from the network. */
    public boolean isStreaming() {
        return !isStopped() && !playingFromCache && currentItem.isRemote();
    }

    /** A track is loaded from the download cache's file. */
    public boolean isCached() {
        return !isStopped() && playingFromCache;
    }

    /** A track is ready: playing or paused. */
    public boolean isLoaded() {
        return prepared;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public int getPlayerType() {
        return playerType;
    }

    /** The title of the track loaded, or the no_track text. */
    public String getNowPlayingText() {
        return !isStopped() && currentItem.title != null ? currentItem.title : getString(R.string.no_track);
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setShuffleMode(Playlist.ShuffleMode shuffleMode) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPrevAction() {
        return ACTION + "PREVIOUS";
    }
}
