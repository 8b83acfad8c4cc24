package com.alvilia.djminangremixfullbassviraloffline;

/**
 * Shows the info dialog with only title and location, leaving the metadata fields blank.
 */
final class Audioplayer_1614844373_718cae5126$18 implements Runnable {

	final Audioplayer_1614844373_718cae5126 this$0;
	final AudioItem val$item;

	Audioplayer_1614844373_718cae5126$18( Audioplayer_1614844373_718cae5126 activity, AudioItem item ) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog( 3 );
		Audioplayer_1614844373_718cae5126.access$5300( this.this$0 );
		Audioplayer_1614844373_718cae5126.access$5500( this.this$0 );
		this.this$0.infoTitle = this.val$item.title;
		this.this$0.infoArtist = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoYear = "";
		this.this$0.infoComment = "";
		this.this$0.infoLocation = this.val$item.location;
		Audioplayer_1614844373_718cae5126.access$5100( this.this$0 );
		this.this$0.showTrackInfo = true;
		this.this$0.showDialog( 2 );
	}

}
