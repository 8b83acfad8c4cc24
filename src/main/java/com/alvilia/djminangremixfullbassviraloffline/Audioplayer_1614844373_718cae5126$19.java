package com.alvilia.djminangremixfullbassviraloffline;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports that track info could not be retrieved.
 */
final class Audioplayer_1614844373_718cae5126$19 implements Runnable {

	final Audioplayer_1614844373_718cae5126 this$0;

	Audioplayer_1614844373_718cae5126$19( Audioplayer_1614844373_718cae5126 activity ) {
		this.this$0 = activity;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog( 3 );
		Toast.makeText( this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}

}
