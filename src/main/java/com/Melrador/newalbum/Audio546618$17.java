package com.Melrador.newalbum;

/**
 * Shows the track-info dialog once track info arrives for the item.
 */
final class Audio546618$17 implements TrackInfoListener {
    final AudioItem item;
    final Audio546618 this$0;

    Audio546618$17(Audio546618 audio546618, AudioItem audioItem) {
        this.this$0 = audio546618;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        Audio546618 audio546618;
        // The dialog with id 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.pendingTask = null;
        this.this$0.pendingItem = null;

        this.this$0.trackInfoTitle = item.title;
        // Null info still shows the dialog, with empty artist, album and year instead of stale
        // values from an earlier track.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        audio546618 = this.this$0;
        // The shoutcast field is always cleared here.
        this.this$0.trackInfoShoutcast = "";
        audio546618.trackInfoDescription = this.item.description;
        this.this$0.trackInfoScrollY = 0;
        // The flag is set before dialog 2 is shown so the dialog sees the new state.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }

}
