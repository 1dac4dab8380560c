/*
 * Takes a track-info result, removes dialog 3, clears the activity's pending task and item, copies
 * the result into the activity's track-info fields, and shows dialog 2.
 */
package com.Melrador.newalbum;

final class Audio546618_TrackInfoListener implements TrackInfoListener {
    final AudioItem item;
    final Audio546618 activity;

    Audio546618_TrackInfoListener(Audio546618 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.pendingTask = null;
        this.activity.pendingItem = null;

        // The title always comes from the playlist item, never from the result.
        this.activity.trackInfoTitle = item.title;
        // A null result still shows the dialog, with empty strings rather than nulls for artist,
        // album and year.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // This listener never fills the Shoutcast field.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }

}
