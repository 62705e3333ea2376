/*
 * Removes dialog 3 from the owning screen, then shows the unable_to_get_track_info message as a
 * long toast.
 */
package com.fensaDex;

import android.widget.Toast;

/*
 * Runnable for track info error
 */
final class TrackInfoErrorRunnable605353 implements Runnable {
    final Audio605353 owner;

    TrackInfoErrorRunnable605353(Audio605353 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dialog 3 is the same one TrackInfoReadyCallback605353 removes when tags do arrive.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
