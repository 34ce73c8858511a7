/*
 * Tracks cached audio per source uri in an access-ordered LinkedHashMap guarded by the map's own
 * monitor, and persists it as a JSON array through load() and save(). Any setter that touches an
 * unknown key creates the item through obtainItem(), which can evict old items and delete their
 * files. Listeners are read from volatile fields and, for status changes, called outside the lock.
 * File paths are built from getDirectory() on external storage plus each item's stored file name.
 */
package com.ixlerel.dev257677.app807177;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache items keyed by their source uri, least recently used first. An item's file is kept in
 * getDirectory() under the item's fileName. Adding an item beyond the capacity evicts the least
 * recently used one and deletes its file.
 */
public class AudioCacheMap {

    public interface DeleteResultListener {
        void onDeleteResult(String fromUri, String toPath, boolean success);
    }

    /**
     * With capacity 0, evict() drops every item right after obtainItem creates it, so setters
     * leave this map empty.
     */
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    volatile DeleteResultListener deleteListener;
    volatile StatusListener statusListener;

    private final int capacity;
    /**
     * The access-order flag makes get() move a key to the end, so iteration starts at the least
     * recently used item. containsKey() does not count as a use.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap() {
        this(AudioCacheService.getDefaultCacheCapacity(), null);
    }

    public AudioCacheMap(int capacity, DeleteResultListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Callers hold the monitor. The new item is the most recent entry, so evict() removes older
     * items before it unless the capacity is 0.
     */
    private CacheItem obtainItem(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            evict();
        }
        return item;
    }

    /**
     * Removes from the eldest end until the size fits. With capacity 2 holding a, b, adding c
     * evicts a. A file is deleted only for an item marked downloaded with a non-empty fileName,
     * and the listener gets the key, the path and whether delete() succeeded.
     */
    private void evict() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > capacity && iterator.hasNext()) {
            Map.Entry<String, CacheItem> eldest = iterator.next();
            iterator.remove();
            CacheItem item = eldest.getValue();
            if (item.downloaded && item.fileName.length() > 0) {
                String path = new File(getDirectory(), item.fileName).getAbsolutePath();
                boolean success = new File(path).delete();
                DeleteResultListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleteResult(eldest.getKey(), path, success);
                }
            }
        }
    }

    public synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Unknown keys get CacheItem.empty() instead of null, so getStatus() can read a field
        // without a check.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.ItemStatus getStatus(String key) {
        return getItem(key).status;
    }

    public void setStatus(String key, CacheItem.ItemStatus status) {
        // The lock covers only the item update. The listener is called afterwards, without the
        // monitor, so it can call back into this map freely.
        synchronized (this) {
            obtainItem(key).status = status;
        }
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setFlag(String key, boolean downloaded) {
        obtainItem(key).downloaded = downloaded;
    }

    public synchronized boolean isCached(String key) {
        // Uses get(), so checking a key also marks it as recently used.
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    /**
     * @param key The key of an item, or the fileName of an item.
     * @return The full path of the item's file; empty if there is no file name.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        // An unknown key is treated as a file name. getPath("x.mp3") gives getDirectory() +
        // "/x.mp3" when "x.mp3" is not a key, and "" for an empty name.
        String fileName = item != null ? item.fileName : key;
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getAbsolutePath() : "";
    }

    /**
     * @param path A file in getDirectory().
     */
    public synchronized void setPath(String key, String path) {
        // Only the last path segment is stored, so the file must live in getDirectory() for
        // getPath() to find it again.
        obtainItem(key).fileName = new File(path).getName();
    }

    public synchronized String getTempPath(String key) {
        String path = getPath(key);
        // The ".tmp" suffix is added only when there is a path, so an item without a file name
        // gets "".
        return path.length() > 0 ? path + ".tmp" : "";
    }

    public synchronized void setSize(String key, int size) {
        obtainItem(key).size = size;
    }

    /**
     * The two steps take the lock separately, so a reader can see the new size before the new
     * status.
     */
    public void setSizeAndStatus(String key, int size, CacheItem.ItemStatus status) {
        setSize(key, size);
        setStatus(key, status);
    }

    public String getDirectory() {
        // The directory lies on external storage under the package name of this class and is not
        // created here.
        File dir = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio");
        return dir.getAbsolutePath();
    }

    /**
     * @return A path in getDirectory() for the file of the given uri, unique per uri.
     */
    public String generatePath(String key) {
        // The name is the hex of the uri's hashCode, an underscore, then URLUtil's guess of a file
        // name from the uri.
        String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        return new File(getDirectory(), name).getAbsolutePath();
    }

    public void mergeFrom(AudioCacheMap other) {
        LinkedHashMap<String, CacheItem> otherItems;
        // The other map is copied under its own lock, then applied under this lock, so the two
        // monitors are never held together.
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                // Entries are applied from the other map's eldest to its newest, so its recency
                // order carries over here, and the added items can evict this map's older ones.
                CacheItem item = obtainItem(entry.getKey());
                item.fileName = entry.getValue().fileName;
                item.status = entry.getValue().status;
                item.downloaded = entry.getValue().downloaded;
                item.size = entry.getValue().size;
            }
        }
    }

    /**
     * Reads the items saved in the app-private file filename into this map.
     *
     * @throws java.io.FileNotFoundException if there is no such file.
     */
    public void load(Context context, String filename, CancelSignal cancelSignal) throws IOException {
        StringBuilder text = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
        try {
            String line;
            // Lines are joined without separators, which JSON parsing tolerates. Cancellation is
            // checked before each further line.
            while ((line = reader.readLine()) != null && !cancelSignal.isCancelled()) {
                text.append(line);
            }
        } finally {
            reader.close();
        }
        if (cancelSignal.isCancelled()) {
            // A cancelled load returns before parsing, leaving the map untouched.
            return;
        }
        try {
            JSONArray array = new JSONArray(text.toString());
            synchronized (this) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    // Items are applied one at a time, so entries before a bad one stay in the map
                    // when an exception follows. A missing "key" or "status" throws JSONException.
                    // Missing optional fields become "", false or 0.
                    CacheItem item = obtainItem(object.getString("key"));
                    item.fileName = object.optString("fileName");
                    // An unknown status name makes valueOf throw IllegalArgumentException, which
                    // is also reported as an IOException.
                    item.status = CacheItem.ItemStatus.valueOf(object.getString("status"));
                    item.downloaded = object.optBoolean("downloaded");
                    item.size = object.optInt("size");
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Invalid cache file " + filename, e);
        }
    }

    /**
     * Writes the items of this map to the app-private file filename, unless cancelled first.
     */
    public void save(Context context, String filename, CancelSignal cancelSignal) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Only the JSON snapshot is built under the lock. The file write happens afterwards,
            // without blocking other users of the map.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                            .put("key", entry.getKey())
                            .put("fileName", item.fileName)
                            .put("status", item.status.name())
                            .put("downloaded", item.downloaded)
                            .put("size", item.size));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // Checked before the file is opened, so a cancelled save leaves the previous file as it
        // was.
        if (cancelSignal.isCancelled()) {
            return;
        }
        // MODE_PRIVATE replaces any earlier contents of the file.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
