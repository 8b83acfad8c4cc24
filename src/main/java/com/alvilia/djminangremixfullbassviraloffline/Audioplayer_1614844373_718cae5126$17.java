package com.alvilia.djminangremixfullbassviraloffline;

/**
 * Fills the activity's track info fields from retrieved metadata, then shows dialog 2.
 */
final class Audioplayer_1614844373_718cae5126$17 implements TrackInfoListener {

	final Audioplayer_1614844373_718cae5126 this$0;
	final AudioItem val$item;

	Audioplayer_1614844373_718cae5126$17( Audioplayer_1614844373_718cae5126 activity, AudioItem item ) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfo( TrackInfo trackInfo ) {
		// Dialog 3 is removed before the info dialog is shown.
		this.this$0.removeDialog( 3 );
		Audioplayer_1614844373_718cae5126.access$5300( this.this$0 );
		this.this$0.infoTitle = this.val$item.title;
		// With no metadata, the artist, album and year fields are cleared so values from an
		// earlier track are not shown.
		if ( trackInfo != null ) {
			this.this$0.infoArtist = trackInfo.artist;
			this.this$0.infoAlbum = trackInfo.album;
			this.this$0.infoYear = trackInfo.year;
		} else {
			this.this$0.infoArtist = "";
			this.this$0.infoAlbum = "";
			this.this$0.infoYear = "";
		}
		this.this$0.infoComment = "";
		this.this$0.infoLocation = this.val$item.location;
		Audioplayer_1614844373_718cae5126.access$5100( this.this$0 );
		this.this$0.showTrackInfo = true;
		Audioplayer_1614844373_718cae5126.access$5500( this.this$0 );
		// The fields must be set before showDialog, which is called last.
		this.this$0.showDialog( 2 );
	}

}
