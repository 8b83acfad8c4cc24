package com.alvilia.djminangremixfullbassviraloffline;

/**
 * Listener for stream resolution of one item; passes the resolved stream back to the activity.
 */
final class Audioplayer_1614844373_718cae5126$16 implements StreamResolver.Listener {

	final Audioplayer_1614844373_718cae5126 this$0;
	final AudioItem val$item;

	Audioplayer_1614844373_718cae5126$16( Audioplayer_1614844373_718cae5126 activity, AudioItem item ) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void onResolved( ResolvedStream stream ) {
		Audioplayer_1614844373_718cae5126.access$3300( this.this$0, this.val$item, stream );
	}

	@Override
	public final void onStatus( String message, int code ) {
		// Only codes -3 and -1 store the message for later display; other status codes are
		// ignored.
		if ( ( code == -3 ) || ( code == -1 ) ) {
			this.this$0.streamErrorMessage = message;
		}
	}

}
