package com.alvilia.djminangremixfullbassviraloffline;

/**
 * What MediaPlayer plays for one track: the name of a bundled asset, or the URL to stream.
 */
public class AudioItemResult {
    public final String location;
    /**
     * When true, location is an asset name for openFd. When false, it is a URL for setDataSource.
     */
    public final boolean isAsset;

    public AudioItemResult(String location, boolean isAsset) {
        this.location = location;
        this.isAsset = isAsset;
    }
}
