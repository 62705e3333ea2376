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
		// Dialog 3 is removed and no info dialog is shown.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
