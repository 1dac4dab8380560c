/*
 * Shows the track-info dialog (id 2) filled only from the item's title and description, with
 * artist, album, year and the Shoutcast field empty. It first removes dialog 3 and clears the
 * activity's pending task and item.
 */
package com.Melrador.newalbum;

final class Audio546618_ShowBasicTrackInfo implements Runnable {
    final AudioItem item;
    final Audio546618 activity;


    Audio546618_ShowBasicTrackInfo(Audio546618 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Clearing both fields marks the lookup as finished, so the activity holds no stale task
        // or item.
        this.activity.pendingTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist= "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;

        // Scroll is reset so the dialog opens at the top, not at an earlier item's offset.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }

}
