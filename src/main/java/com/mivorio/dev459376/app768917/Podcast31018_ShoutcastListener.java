package com.mivorio.dev459376.app768917;

/**
 * Receives the shoutcast lookup for one item; on success the owner shows its track info.
 */
final class Podcast31018_ShoutcastListener implements ShoutcastInfoTask.Listener {
    final Podcast31018 owner;
    final AudioItem item;

    Podcast31018_ShoutcastListener(Podcast31018 podcast, AudioItem audioItem) {
        owner = podcast;
        item = audioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        Podcast31018.showTrackInfo(owner, item, shoutcastInfo);
    }

    @Override
    public final void onError(String streamUrl, int statusCode) {
        // Only an unreachable status page or a page without status remembers the stream URL, so
        // it is not asked again; other errors are ignored.
        switch (statusCode) {
        case ShoutcastInfoTask.ERROR_UNREACHABLE:
        case ShoutcastInfoTask.ERROR_NOT_A_STATUS_PAGE:
            owner.lastFailedStreamUrl = streamUrl;
            break;
        }
    }
}
