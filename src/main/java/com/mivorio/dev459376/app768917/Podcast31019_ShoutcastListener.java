package com.mivorio.dev459376.app768917;

/**
 * Receives the shoutcast lookup for one item; on success the owner shows its track info.
 */
final class Podcast31019_ShoutcastListener implements ShoutcastInfoTask.Listener {
    final Podcast31019 owner;
    final AudioItem item;

    Podcast31019_ShoutcastListener(Podcast31019 podcast, AudioItem audioItem) {
        owner = podcast;
        item = audioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        Podcast31019.showTrackInfo(owner, item, shoutcastInfo);
    }

    @Override
    public final void onError(String streamUrl, int statusCode) {
        // Only an unreachable status page or one without a status line records the stream URL;
        // other errors are ignored.
        switch (statusCode) {
        case ShoutcastInfoTask.ERROR_UNREACHABLE:
        case ShoutcastInfoTask.ERROR_NOT_A_STATUS_PAGE:
            owner.lastFailedStreamUrl = streamUrl;
            break;
        }
    }
}
