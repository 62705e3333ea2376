package com.fensaDex;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio605352 outer;

	TrackInfoErrorRunnable(Audio605352 audio605352) {
		outer = audio605352;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed and no info dialog is shown.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}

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
        // Removes dialog 3 without showing dialog 2, and reports the failure with a toast.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
