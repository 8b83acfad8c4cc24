package com.alvilia.djminangremixfullbassviraloffline;

/**
 * One track of a playlist: its title, where it is (a bundled asset or a URL), a description and
 * the name of its track type.
 */
public class AudioItem {
    public final String title;
    public final String location;
    public final String description;
    public final String type;

    public AudioItem(String title, String location, String description, String type) {
        this.title = title;
        this.location = location;
        this.description = description;
        this.type = type;
    }

    /** True for a track streamed from the network rather than read from the app's assets. */
    public final boolean isUrl() {
        return location.startsWith("http://") || location.startsWith("https://");
    }
}
