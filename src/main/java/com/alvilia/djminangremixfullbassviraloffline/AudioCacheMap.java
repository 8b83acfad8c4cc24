package com.alvilia.djminangremixfullbassviraloffline;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cached audio files by url, oldest first. Holds at most its capacity: the oldest items go
 * and their files are deleted, each deletion told to deleteListener. Each status change is told to
 * statusListener. Kept in a JSON file among the app's private files.
 */
public class AudioCacheMap {
    public interface FileDeleteListener {
        void onFileDeleted(String url, String file, boolean deleted);
    }

    /** Stands for no cache. */
    static final AudioCacheMap NONE = new AudioCacheMap(0, null);

    /** Where downloads are placed; the app sets it when it starts. */
    static String directory;

    private final int capacity;
    /**
     * The iteration order is insertion order, so trim meets the oldest-added url first. Updating
     * an existing url never moves it.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    FileDeleteListener deleteListener;
    CacheController.CacheStatusListener statusListener;

    public AudioCacheMap(int capacity, FileDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /** The item of url, added as the newest when there is none. */
    private synchronized CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            items.put(url, item = new CacheItem());
            trim();
        }
        return item;
    }

    /**
     * Called only with the lock held, so deleteListener also runs under it. It removes the oldest
     * items until the size is at most the capacity. For example, capacity 2 with 3 items drops
     * only the first.
     */
    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        while (items.size() > capacity && oldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = oldest.next();
            oldest.remove();
            File file = new File(entry.getValue().path);
            // An item with no recorded path, or whose file is already gone, is dropped without a
            // delete or a report.
            if (entry.getValue().path.length() > 0 && file.exists()) {
                boolean deleted = file.delete();
                if (deleteListener != null) {
                    deleteListener.onFileDeleted(entry.getKey(), entry.getValue().path, deleted);
                }
            }
        }
    }

    public synchronized boolean hasItem(String url) {
        return items.containsKey(url);
    }

    /** The item of url, or an empty one. */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // The empty item is not added, so a lookup of an unknown url never evicts older items.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheStatus getStatus(String url) {
        return getItem(url).status;
    }

    public void setStatus(String url, CacheItem.CacheStatus status) {
        // item() locks on its own. The compare and set run in a second locked block, and the
        // listener is called after the lock is released.
        CacheItem item = item(url);
        boolean changed;
        synchronized (this) {
            // An unchanged status is not reported, so repeated setProgress calls with the same
            // status notify only once.
            changed = item.status != status;
            item.status = status;
        }
        if (changed && statusListener != null) {
            statusListener.onStatusChanged(url, status);
        }
    }

    public synchronized void setAvailable(String url, boolean available) {
        item(url).available = available;
    }

    public synchronized void setSize(String url, int size) {
        item(url).size = size;
    }

    public void setProgress(String url, int progress, CacheItem.CacheStatus status) {
        synchronized (this) {
            // The status is set only after this lock is released, so setStatus calls the listener
            // outside it.
            item(url).progress = progress;
        }
        setStatus(url, status);
    }

    public synchronized void setPath(String url, String path) {
        item(url).path = path;
    }

    /** True when the file of url has been downloaded and not deleted since. */
    public synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        // Needs both the available flag and a non-empty path. An item known only by its status or
        // progress is not cached.
        return item != null && item.available && item.path.length() > 0;
    }

    public String getFilePath(String url) {
        return getItem(url).path;
    }

    /** The name of the file of url: that of its path, else one made unique from the url. */
    public String getItemFileName(String url) {
        String path = getFilePath(url);
        if (path.length() > 0) {
            return new File(path).getName();
        }
        // The hex hash of the url keeps two urls with the same file name apart. If the hash is 255
        // and guessFileName gives song.mp3, the name is ff_song.mp3.
        return Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null);
    }

    public String getDirectory() {
        // While directory is null, getTempPath builds new File(null, name), which is just the file
        // name, a relative path.
        return directory;
    }

    /** Where the file of url is downloaded to. */
    public String getTempPath(String url) {
        return new File(getDirectory(), getItemFileName(url)).getPath();
    }

    /** Adds the items of other that this cache lacks. */
    public void mergeFrom(AudioCacheMap other) {
        // Entries are copied under other's lock and added under this lock, so the two locks are
        // never held together. CacheItem objects are shared, not copied, so later changes show in
        // both maps.
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // Urls already in this map keep their own item. Added items become the newest, so
                // trim may delete the files of this map's oldest items.
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
            trim();
        }
    }

    /** Writes the cache to the app's private file fileName. */
    synchronized void write(Context context, String fileName) throws IOException {
        // Runs under the lock, so items cannot change while it is iterated. The status is stored
        // by enum name so read can pass it to valueOf.
        try {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("url", entry.getKey()).put("path", item.path).put("size", item.size)
                        .put("progress", item.progress).put("status", item.status.name()).put("available", item.available));
            }
            // MODE_PRIVATE replaces the whole file rather than appending.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(array.toString().getBytes("UTF-8"));
            }
        } catch (JSONException e) {
            // JSON errors are rethrown as IOException, so callers handle a single failure type.
            throw new IOException(e.getMessage(), e);
        }
    }

    /** Reads the cache in the app's private file fileName: FileNotFoundException when there is none. */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        // Uses today's default capacity, not the one the file was written with. Items beyond it
        // are trimmed while loading, oldest first, and their files deleted without a listener.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        // The buffer is sized from the file length. readFully throws EOFException, an IOException,
        // if fewer bytes can be read.
        byte[] bytes = new byte[(int) context.getFileStreamPath(fileName).length()];
        try (DataInputStream in = new DataInputStream(context.openFileInput(fileName))) {
            in.readFully(bytes);
            JSONArray array = new JSONArray(new String(bytes, "UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // A url repeated in the file reuses its item, so the later fields overwrite the
                // earlier ones.
                CacheItem item = cache.item(o.getString("url"));
                item.path = o.getString("path");
                item.size = o.getInt("size");
                item.progress = o.getInt("progress");
                item.status = CacheItem.CacheStatus.valueOf(o.getString("status"));
                item.available = o.getBoolean("available");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Damaged cache file " + fileName, e);
        }
        return cache;
    }
}
