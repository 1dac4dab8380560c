/*
 * Removes dialog 3 and shows a long toast saying track info could not be got. It leaves the
 * activity's pending task and item as they are.
 */
package com.Melrador.newalbum;

import android.widget.Toast;

final class Audio546618_TrackInfoFailed implements Runnable {
    final Audio546618 activity;


    Audio546618_TrackInfoFailed(Audio546618 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
