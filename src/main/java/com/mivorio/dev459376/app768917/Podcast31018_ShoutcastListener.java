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
    public final void onError(String resultHtml, int statusCode) {
        // Only status codes -1 and -3 keep the returned HTML; other errors are ignored.
        switch (statusCode) {
        case -1:
        case -3:
            owner.lastBadHtml = resultHtml;
            break;
        }
    }
}
