/*
 * Each entry holds a downloaded flag, a file name, a CacheState and a progress int. Writers go
 * through obtain, which creates an entry on first use. Readers go through find, which never does,
 * so a query for an unknown key leaves the map unchanged. write and read share one binary layout:
 * an entry count, then per entry the key, the flag, the file name, the status name and the
 * progress.
 */
package com.mivorio.dev758665.app890630;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, keyed by the track's URI. Files live in getDirectory() and
 * an entry keeps only its file name. Read by AudioCacheLoader and written by AudioCacheSaver,
 * which may run while the service changes it, hence the concurrent map.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean result);
    }

    /**
     * One instance is shared by every caller that uses it, so an entry added through it is seen by
     * all of them.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final String DIRECTORY = "audio_cache";

    public volatile DeleteListener deleteListener;
    public volatile StatusListener statusListener;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * A null key gives null here instead of reaching ConcurrentHashMap, which throws on null keys.
     */
    private CacheItem find(final String key) {
        return key != null ? items.get(key) : null;
    }

    /**
     * key must not be null, since ConcurrentHashMap throws NullPointerException for it.
     */
    private CacheItem obtain(final String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public boolean hasItem(final String key) {
        return find(key) != null;
    }

    /**
     * Never null: an unknown key gives an empty item.
     */
    public CacheItem getItem(final String key) {
        CacheItem item = find(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getStatus(final String key) {
        return getItem(key).status;
    }

    /**
     * Creates the item when the key is unknown. The status listener hears of real changes only.
     */
    public void setStatus(final String key, CacheItem.CacheState status) {
        CacheItem item = obtain(key);
        if (item.status != status) {
            item.status = status;
            // Copied to a local so that a listener cleared on another thread after the check
            // cannot be called as null.
            StatusListener listener = statusListener;
            if (listener != null)
                listener.setStatus(key, status);
        }
    }

    public void setDownloaded(final String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    public void setProgress(final String key, int current) {
        obtain(key).progress = current;
    }

    public boolean isCached(final String key) {
        return getItem(key).downloaded;
    }

    /**
     * The full path of the key's file. A bare file name that is no key (the screens pass
     * CacheItem.fileName) gives that file's path in the cache directory; otherwise "".
     */
    public String getPath(final String key) {
        CacheItem item = find(key);
        String name = item != null ? item.fileName : key;
        // For example, an unknown key song.mp3 gives the cache directory plus /song.mp3, while an
        // unknown key a/b.mp3 contains '/' and gives "".
        if (name == null || name.length() == 0 || (item == null && name.indexOf('/') >= 0))
            return "";
        return new File(getDirectory(), name).getPath();
    }

    /**
     * Keeps the file name of path, which lies in getDirectory() (see createPath).
     */
    public void setPath(final String key, final String path) {
        obtain(key).fileName = new File(path).getName();
    }

    /**
     * A path in the cache directory named after the key: its hash and its last path segment.
     */
    public String createPath(final String key) {
        String name = key;
        int i = name.lastIndexOf('/');
        if (i >= 0)
            name = name.substring(i + 1);
        i = name.indexOf('?');
        if (i >= 0)
            name = name.substring(0, i);
        // For key a/b/song.mp3?x=1 the name becomes the key's hashCode in hex followed by
        // _song.mp3. The hash prefix keeps a/x.mp3 and b/x.mp3 apart unless their hashCodes
        // collide.
        name = Integer.toHexString(key.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), name).getPath();
    }

    public String getDirectory() {
        return new File(MivorioApplication.getAppContext().getFilesDir(), DIRECTORY).getPath();
    }

    /**
     * Copies the other map's items into this one; they replace items with the same key.
     */
    public void merge(final AudioCacheMap other) {
        // The CacheItem objects are shared, not copied, and the status listener is not called for
        // them.
        items.putAll(other.items);
    }

    void write(final DataOutputStream out) throws IOException {
        // Copied first so the count written matches the entries that follow, even if another
        // thread changes the map meanwhile.
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        out.writeInt(snapshot.size());
        for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.fileName != null ? item.fileName : "");
            // Stored by enum name, so renaming a CacheState constant makes older files fail in
            // read.
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }
    }

    static AudioCacheMap read(final DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = new CacheItem();
            String key = in.readUTF();
            item.downloaded = in.readBoolean();
            item.fileName = in.readUTF();
            try {
                item.status = CacheItem.CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                // An unknown status name surfaces as IOException, so callers treat it like a
                // damaged file.
                throw new IOException(e);
            }
            item.progress = in.readInt();
            map.items.put(key, item);
        }
        return map;
    }
}
