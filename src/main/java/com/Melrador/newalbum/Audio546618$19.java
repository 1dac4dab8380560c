package com.Melrador.newalbum;

import android.widget.Toast;

/**
 * Runs when track info cannot be fetched: removes dialog 3 and shows a long toast.
 */
final class Audio546618$19 implements Runnable {
    final Audio546618 this$0;


    Audio546618$19(Audio546618 audio546618) {
        this.this$0 = audio546618;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }

}
