package com.Melrador.newalbum;

/**
 * Parse callback for an audio item; results go back to the activity for that same item.
 */
final class Audio546618$16 implements HtmlParser.Listener {
    final AudioItem item;

    Audio546618$16(Audio546618 audio546618, AudioItem audioItem) {
        this.this$0 = audio546618;
        this.item = audioItem;
    }

    @Override
    public final void onParsed(ShoutcastStats result) {
        this.this$0.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 keep the failing HTML; other errors are dropped silently.
        if (i == -3 || i == -1)
            this.this$0.lastBadHtml = s;
    }

    final Audio546618 this$0;

}
