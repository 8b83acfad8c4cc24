/*
 * Holds one playlist and two ways to fill it. FileHandler writes a JSON object with id, title, the
 * INFO keys, a tracks array of title, location, description and type, and a "saved" time, and
 * reads that shape back. Its volatile state moves from PENDING to RUNNING, then to DONE or FAILED.
 * Each step checks for CANCELLED, which can be set through the public field. Expander appends
 * tracks from parallel arrays and copies them into a plain Playlist on build.
 */
package com.alvilia.djminangremixfullbassviraloffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, title, metadata and tracks. FileHandler keeps it in a JSON file among the
 * app's private files; Expander builds a new one from the bundled string arrays.
 */
public class Playlist {
    /**
     * The index ties each JSON key to a field: getInfo and setInfo must list the fields in this
     * same order.
     */
    private static final String[] INFO = { "description", "creator", "genre", "artwork", "created",
            "modified", "info", "source", "category", "version" };

    public final String id;
    public final String title;
    public String description, creator, genre, artwork, created, modified, info, source, category, version;
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /** The metadata in the order of INFO. */
    final String[] getInfo() {
        return new String[] { description, creator, genre, artwork, created, modified, info, source, category, version };
    }

    /**
     * Needs at least ten entries, or an ArrayIndexOutOfBoundsException is thrown.
     */
    final void setInfo(String[] v) {
        description = v[0]; creator = v[1]; genre = v[2]; artwork = v[3]; created = v[4];
        modified = v[5]; info = v[6]; source = v[7]; category = v[8]; version = v[9];
    }

    /**
     * Reads and writes one playlist file. A read or write stops once its state turns CANCELLED; a
     * missing file is a FileNotFoundException and a damaged one an IOException, both leaving the
     * handler failed.
     */
    public static class FileHandler {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED written from another thread is seen by the loops in read
         * and write.
         */
        public volatile State state = State.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public FileHandler() {
        }

        public FileHandler(Playlist playlist) {
            this.playlist = playlist;
        }

        public final boolean isPending() { return state == State.PENDING; }
        public final boolean isRunning() { return state == State.RUNNING; }
        public final boolean isCancelled() { return state == State.CANCELLED; }
        public final boolean isFailed() { return state == State.FAILED; }

        /** The playlist that the last read gave, or the one given to write. */
        public final Playlist toPlaylist(Context context) {
            // The context is unused. The result is null for a handler built without a playlist
            // until a read succeeds.
            return playlist;
        }

        public final void read(Context context, String name) throws IOException {
            // A cancelled handler does nothing and stays CANCELLED; the state is never reset.
            if (isCancelled()) return;
            state = State.RUNNING;
            try (InputStream in = context.openFileInput(name)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Cancellation is checked after each chunk of up to 8192 bytes, so a cancel stops
                // the copy within one chunk.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                // A cancelled read returns with the state still CANCELLED and the earlier playlist
                // left unchanged.
                if (isCancelled()) return;
                JSONObject o = new JSONObject(bytes.toString("UTF-8"));
                Playlist p = new Playlist(o.getString("id"), o.getString("title"));
                String[] info = new String[INFO.length];
                for (int i = 0; i < INFO.length; i++) {
                    // Missing keys stay null. write omits null metadata, because JSONObject.put
                    // with a null value removes the key, so null round-trips as null.
                    info[i] = o.optString(INFO[i], null);
                }
                p.setInfo(info);
                JSONArray tracks = o.getJSONArray("tracks");
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    // A missing title or location raises a JSONException, which becomes an
                    // IOException. A missing description or type becomes "", so a null description
                    // written out reads back as "".
                    p.tracks.add(new AudioItem(t.getString("title"), t.getString("location"),
                            t.optString("description"), t.optString("type")));
                }
                timestamp = o.getLong("saved");
                if (isCancelled()) return;
                // The playlist is replaced only after the whole file parsed without a cancel.
                playlist = p;
                state = State.DONE;
            } catch (IOException | JSONException e) {
                state = State.FAILED;
                // IOExceptions, including FileNotFoundException from openFileInput, pass through
                // unchanged. A JSONException is wrapped with the file name.
                throw e instanceof IOException ? (IOException) e : new IOException("Damaged playlist file " + name, e);
            }
        }

        public final void write(Context context, String name) throws IOException {
            if (isCancelled()) return;
            state = State.RUNNING;
            try {
                // Needs a playlist, from the constructor or an earlier successful read.
                JSONObject o = new JSONObject().put("id", playlist.id).put("title", playlist.title);
                String[] info = playlist.getInfo();
                for (int i = 0; i < INFO.length; i++) {
                    o.put(INFO[i], info[i]);
                }
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("title", item.title).put("location", item.location)
                            .put("description", item.description).put("type", item.type));
                }
                // The same time goes into the field and into the file's "saved" key, which read
                // loads back into timestamp.
                timestamp = System.currentTimeMillis();
                o.put("tracks", tracks).put("saved", timestamp);
                if (isCancelled()) return;
                // The file is opened only after the last cancel check, so a cancel before this
                // point leaves the old file untouched. MODE_PRIVATE replaces its contents.
                try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                    out.write(o.toString().getBytes("UTF-8"));
                }
                state = State.DONE;
            } catch (IOException | JSONException e) {
                state = State.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e.getMessage(), e);
            }
        }
    }

    /**
     * Builds a new playlist with the given id and title, the metadata set on it and one track for
     * each entry of the bundled arrays.
     */
    public static class Expander extends Playlist {
        /**
         * A state separate from the Playlist fields; no path sets it to FAILED.
         */
        private volatile FileHandler.State state = FileHandler.State.PENDING;

        public Expander(String id, String title) {
            super(id, title);
        }

        public final boolean isPending() { return state == FileHandler.State.PENDING; }
        public final boolean isRunning() { return state == FileHandler.State.RUNNING; }
        public final boolean isCancelled() { return state == FileHandler.State.CANCELLED; }

        public final void cancel() {
            state = FileHandler.State.CANCELLED;
        }

        /**
         * Parallel arrays: titles, descriptions and trackTypes must be at least as long as files.
         * With three files, tracks gain three items, the first built from titles[0], files[0],
         * descriptions[0] and trackTypes[0]. Repeated calls append.
         */
        public final Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (isCancelled()) return this;
            state = FileHandler.State.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /** The new playlist, or null once cancelled. */
        public final Playlist build() {
            if (isCancelled()) return null;
            // Copies into a plain Playlist, so the caller gets a new list holding the same
            // AudioItem objects, not the Expander itself.
            Playlist p = new Playlist(id, title);
            p.setInfo(getInfo());
            p.tracks.addAll(tracks);
            state = FileHandler.State.DONE;
            return p;
        }
    }
}
