package com.Melrador.newalbum;

/**
 * Parse callback for an audio item; results go back to the activity for that same item.
 */
final class Audio546618_StreamStatsListener implements HtmlParser.Listener {
    final AudioItem item;

    Audio546618_StreamStatsListener(Audio546618 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onParsed(ShoutcastStats result) {
        // Passes the item captured when the parse started, not whichever item the activity shows
        // now.
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String uri, int code) {
        // Only error codes -3 and -1 keep the URI of the failing HTML; other errors are dropped
        // silently.
        if (code == -3 || code == -1)
            this.activity.lastBadHtml = uri;
    }

    final Audio546618 activity;

}
