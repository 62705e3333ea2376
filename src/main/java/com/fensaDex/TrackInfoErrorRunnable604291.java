/*
 * Removes the owner's dialog 3 and shows unable_to_get_track_info as a long toast on the owner
 * activity.
 */
package com.fensaDex;

import android.widget.Toast;

final class TrackInfoErrorRunnable604291 implements Runnable {
    final Audio604291 owner;

    TrackInfoErrorRunnable604291(Audio604291 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
