package com.Melrador.newalbum;

/**
 * Fallback that shows the track-info dialog using only the item's title and description.
 */
final class Audio546618$18 implements Runnable {
    final AudioItem val$item;
    final Audio546618 this$0;


    Audio546618$18(Audio546618 audio546618, AudioItem audioItem) {
        this.this$0 = audio546618;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.pendingTask = null;
        this.this$0.pendingItem = null;
        // Same steps as the track-info listener, with every lookup field cleared.
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist= "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;

        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }

}
