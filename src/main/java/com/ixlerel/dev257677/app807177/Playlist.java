/*
 * Keeps AudioItems with a current index and steps through them with next() and previous() under
 * repeat and shuffle modes. Shuffled play order lives in order, a permutation of item indices. It
 * is used only while shuffleMode is SHUFFLE and its size matches the items; otherwise play order
 * is list order. PlaylistExpander builds a Playlist from parallel track arrays, flattening
 * downloaded .m3u and .pls playlists and RSS feeds into their entries. PlaylistLoader saves a
 * Playlist as JSON in a private app file and reads it back through the private toJson and
 * fromJson.
 */
package com.ixlerel.dev257677.app807177;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Playlist {

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum ExpandPolicy {
        AUTOMATIC
    }

    public enum TrackAdvance {
        MANUAL, AUTOMATIC
    }

    /**
     * Asset folder of the bundled tracks: an asset is opened as folder + "/" + uri.
     */
    static final String DEFAULT_FOLDER = "audio";

    public String id;
    public String title;
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Not read by navigation and not written by toJson, so it is Stopped again after a save and
     * load.
     */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    public String activityClassName;
    public ExpandPolicy expandPolicy = ExpandPolicy.AUTOMATIC;

    /**
     * Tracks in list order; currentIndex and every entry of order are indices into this list.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Play order when shuffled: order.get(p) is the index played at position p. It stays empty
     * until shuffle() or fromJson fills it.
     */
    private final List<Integer> order = new ArrayList<>();
    /**
     * -1 means no current track; setCurrentIndex does no range check, so readers go through
     * isValidIndex.
     */
    private int currentIndex = -1;

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    static void init() {
    }

    /**
     * True once any track's type, parsed from its type entry and file name, is expandable. Only
     * files is looped over, so a shorter type array gives null types for the rest.
     */
    public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesRes);
        String[] files = res.getStringArray(trackFilesRes);
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.Type.parse(valueAt(types, i), files[i]).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null for a missing array or an index past its end, so optional arrays may be shorter than
     * the files array.
     */
    private static String valueAt(String[] values, int i) {
        return (values != null && i < values.length) ? values[i] : null;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int i) {
        currentIndex = i;
    }

    public boolean isCurrentIndex(int i) {
        return i == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int i) {
        AudioItem item = getItem(i);
        return (item != null) ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Exact string match; items with a null uri never match, and a null argument matches nothing.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public boolean hasSameId(Playlist other) {
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /**
     * True for the same id and items that match by isSameAs in list order; titles, modes and
     * shuffle order are not compared.
     */
    public boolean contentEquals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Playlist) || !hasSameId((Playlist) o)) {
            return false;
        }
        Playlist other = (Playlist) o;
        if (other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares play order, mapping each side through its own shuffle order, and ignores ids.
     * Example: items [x, y] shuffled as [1, 0] match items [y, x] unshuffled, since both play y
     * first.
     */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int pos = 0; pos < items.size(); pos++) {
            if (!items.get(indexAt(pos)).isSameAs(other.items.get(other.indexAt(pos)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rebuilds order as a fresh random permutation of every index, whatever shuffleMode is. A
     * valid current track is moved to position 0, so it stays first and next() goes on into the
     * rest of the shuffle.
     */
    public void shuffle() {
        order.clear();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf selects remove(Object); remove(int) would drop whatever sits at that
            // position instead.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /**
     * An order of a different size, such as the empty one before any shuffle, counts as
     * unshuffled.
     */
    private boolean isShuffled() {
        return shuffleMode == ShuffleMode.SHUFFLE && order.size() == items.size();
    }

    private int indexAt(int position) {
        return isShuffled() ? order.get(position) : position;
    }

    /**
     * -1 when a shuffled order lacks the index; previous() then wraps or stops, and next() starts
     * at position 0.
     */
    private int positionOf(int index) {
        return isShuffled() ? order.indexOf(index) : index;
    }

    /**
     * Steps back one play position, or goes to position 0 with no valid current track. Before the
     * first position it wraps to the last only under ALL_TRACKS. Otherwise it returns false with
     * currentIndex unchanged; ONE_TRACK plays no part here.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) - 1 : 0;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * An automatic advance under ONE_TRACK keeps the current track; a manual one moves on. Past
     * the end it wraps to 0 unless repeat is OFF. Example: order [2, 0, 1] with current index 0 at
     * position 1 moves to index 1.
     */
    public boolean next(TrackAdvance advance) {
        if (items.isEmpty()) {
            return false;
        }
        if (advance == TrackAdvance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) + 1 : 0;
        if (position >= items.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Writes every field but state. JSONObject.put drops a key whose value is null, so null
     * strings come back as null through optString's fallback.
     */
    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("title", title);
        json.put("folder", folder);
        json.put("repeatMode", repeatMode.name());
        json.put("shuffleMode", shuffleMode.name());
        json.put("activityClassName", activityClassName);
        json.put("expandPolicy", expandPolicy.name());
        json.put("currentIndex", currentIndex);
        // order is written even when empty or unshuffled, so a reload keeps a past shuffle.
        json.put("order", new JSONArray(order));
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            JSONObject entry = new JSONObject();
            entry.put("uri", item.uri);
            entry.put("title", item.title);
            entry.put("description", item.description);
            entry.put("album", item.album);
            entry.put("artist", item.artist);
            entry.put("year", item.year);
            entry.put("type", item.type.name());
            array.put(entry);
        }
        json.put("items", array);
        return json;
    }

    /**
     * A missing required key throws JSONException and an unknown enum name throws
     * IllegalArgumentException; PlaylistLoader.read turns both into IOException. order is not
     * checked against items, and a wrong length only makes isShuffled false.
     */
    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist(json.optString("id", null), json.optString("title", null));
        playlist.folder = json.optString("folder", null);
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.activityClassName = json.optString("activityClassName", null);
        playlist.expandPolicy = ExpandPolicy.valueOf(json.getString("expandPolicy"));
        playlist.currentIndex = json.getInt("currentIndex");
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            AudioItem item = new AudioItem(entry.optString("uri", null), entry.optString("title", null),
                    entry.optString("description", null), AudioItem.Type.valueOf(entry.getString("type")));
            item.album = entry.optString("album", null);
            item.artist = entry.optString("artist", null);
            item.year = entry.optString("year", null);
            playlist.items.add(item);
        }
        JSONArray order = json.getJSONArray("order");
        for (int i = 0; i < order.length(); i++) {
            playlist.order.add(order.getInt(i));
        }
        return playlist;
    }

    /**
     * Builds a playlist from the parallel track arrays; expand() downloads and parses the remote
     * playlists and podcast feeds among them, on the calling thread, until cancel() is called.
     */
    public static class PlaylistExpander {
        private static final int TIMEOUT_MILLIS = 30000;
        /**
         * The first standalone four-digit number in a pubDate is taken as the year.
         */
        private static final Pattern YEAR = Pattern.compile("\\b(\\d{4})\\b");
        /**
         * Matches FileN, TitleN or LengthN lines of a .pls in any case, capturing key, number and
         * the untrimmed value; " Title2 = News" gives title, 2 and " News".
         */
        private static final Pattern PLS_ENTRY = Pattern.compile("(?i)\\s*(file|title|length)(\\d+)\\s*=(.*)");

        private enum State {
            PENDING, RUNNING, FINISHED, FAILED
        }

        public String id;
        public String title;
        public ExpandPolicy expandPolicy = ExpandPolicy.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;
        /**
         * The open download's connection, kept so cancel() can disconnect it and end a blocked
         * read; null between downloads.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
            activityClassName = context.getClass().getName();
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds every track as given, even PLAYLIST or PODCAST ones, with no downloading; shorter
         * titles, descriptions or types give nulls.
         */
        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes,
                                              int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], valueAt(titles, i), valueAt(descriptions, i),
                        AudioItem.Type.parse(valueAt(types, i), files[i])));
            }
            return this;
        }

        /**
         * PLAYLIST tracks are replaced by the entries in their downloaded text and PODCAST tracks
         * by their feed's episodes. Items append to any already added. A failure keeps earlier
         * items but marks the expander FAILED, so build() returns null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] types) {
            state = State.RUNNING;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem item = new AudioItem(files[i], valueAt(titles, i),
                            valueAt(descriptions, i), AudioItem.Type.parse(valueAt(types, i), files[i]));
                    if (item.type == AudioItem.Type.PLAYLIST) {
                        items.addAll(parsePlaylist(download(item.uri), item));
                    } else if (item.type == AudioItem.Type.PODCAST) {
                        items.addAll(parseFeed(download(item.uri), item));
                    } else {
                        items.add(item);
                    }
                }
                state = State.FINISHED;
            } catch (IOException | XmlPullParserException | RuntimeException e) {
                // a cancel disconnects the connection, which can fail a pending read with a RuntimeException
                if (!cancelled) {
                    e.printStackTrace();
                }
                state = State.FAILED;
            }
            return this;
        }

        /**
         * Null after a cancel or failure; otherwise a new Playlist with DEFAULT_FOLDER, these
         * settings and a copy of the items. An expander still PENDING or RUNNING builds from the
         * items it has so far.
         */
        public Playlist build() {
            if (cancelled || state == State.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist(id, title);
            playlist.folder = DEFAULT_FOLDER;
            playlist.expandPolicy = expandPolicy;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = activityClassName;
            playlist.items.addAll(items);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        /**
         * The flag is set before the disconnect, so the exception this causes in expand() is taken
         * as a cancel and not printed. connection is read once so a clear in download() cannot
         * null it between check and use.
         */
        public void cancel() {
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        private byte[] download(String address) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
            // Published before the cancel check: a cancel after this line can disconnect c, and
            // one before it is caught by the check.
            connection = c;
            try {
                if (cancelled) {
                    throw new IOException("cancelled");
                }
                c.setConnectTimeout(TIMEOUT_MILLIS);
                c.setReadTimeout(TIMEOUT_MILLIS);
                // Only 200 is accepted; any other status, including a redirect the connection did
                // not follow, throws.
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + c.getResponseCode() + " for " + address);
                }
                InputStream in = c.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                // The flag is checked before each read, so a cancel stops at the next buffer even
                // if the disconnect has not broken the stream.
                while (!cancelled && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                in.close();
                if (cancelled) {
                    throw new IOException("cancelled");
                }
                return out.toByteArray();
            } finally {
                // Cleared first so a later cancel() finds nothing to disconnect; c itself is
                // disconnected on every exit.
                connection = null;
                c.disconnect();
            }
        }

        /**
         * Entries of a .m3u or .pls: a positive length makes a file, no length (or -1) a live stream.
         */
        private static List<AudioItem> parsePlaylist(byte[] data, AudioItem source) throws IOException {
            List<AudioItem> result = new ArrayList<>();
            // Splits on \r\n, \n or a lone \r, so line endings of any platform give the same
            // lines.
            String[] lines = new String(data, StandardCharsets.UTF_8).split("\r?\n|\r");
            int first = 0;
            while (first < lines.length && lines[first].trim().isEmpty()) {
                first++;
            }
            // A first non-blank line of [playlist], in any case, marks the .pls format; anything
            // else is read as .m3u.
            if (first < lines.length && lines[first].trim().equalsIgnoreCase("[playlist]")) {
                // Keyed by entry number, so File1, File2 and on come out in numeric order whatever
                // the line order, and a repeated key for one number keeps the last line. A number
                // too large for int throws NumberFormatException, which expand() treats as a
                // failure.
                Map<Integer, String[]> entries = new TreeMap<>();
                for (String line : lines) {
                    Matcher m = PLS_ENTRY.matcher(line);
                    if (m.matches()) {
                        int number = Integer.parseInt(m.group(2));
                        if (!entries.containsKey(number)) {
                            entries.put(number, new String[3]);
                        }
                        String key = m.group(1).toLowerCase(Locale.US);
                        entries.get(number)["file".equals(key) ? 0 : "title".equals(key) ? 1 : 2] = m.group(3).trim();
                    }
                }
                for (String[] entry : entries.values()) {
                    if (entry[0] != null) {
                        result.add(playlistEntry(source, entry[0], entry[1], entry[2]));
                    }
                }
            } else {
                // In .m3u, an #EXTINF:length,title line sets the length and title for the next
                // line that is neither blank nor a comment. They are cleared once used, and other
                // # lines are skipped.
                String entryTitle = null;
                String entryLength = null;
                for (String line : lines) {
                    line = line.trim();
                    if (line.regionMatches(true, 0, "#EXTINF:", 0, 8)) {
                        int comma = line.indexOf(',');
                        entryLength = (comma >= 0) ? line.substring(8, comma) : line.substring(8);
                        entryTitle = (comma >= 0) ? line.substring(comma + 1) : null;
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        result.add(playlistEntry(source, line, entryTitle, entryLength));
                        entryTitle = null;
                        entryLength = null;
                    }
                }
            }
            return result;
        }

        private static AudioItem playlistEntry(AudioItem source, String location, String entryTitle,
                                               String length) throws IOException {
            boolean timed;
            try {
                // Only the first whitespace-separated token counts, so "-1 a=b" reads as -1 and
                // gives a STREAM while "245" gives a FILE; an empty or unparsable length counts as
                // untimed.
                timed = length != null && Float.parseFloat(length.trim().split("\\s")[0]) > 0;
            } catch (NumberFormatException e) {
                timed = false;
            }
            // Relative locations are resolved against the playlist's own URL and absolute ones
            // kept. One that cannot be parsed throws MalformedURLException, an IOException,
            // failing the whole expand().
            String uri = new URL(new URL(source.uri), location).toString();
            // A blank title falls back to the playlist track's title; the description always comes
            // from it.
            String name = (entryTitle != null && !entryTitle.trim().isEmpty()) ? entryTitle.trim() : source.title;
            return new AudioItem(uri, name, source.description,
                    timed ? AudioItem.Type.FILE : AudioItem.Type.STREAM);
        }

        /**
         * The episodes of an RSS feed are its items with an enclosure.
         */
        private static List<AudioItem> parseFeed(byte[] data, AudioItem source)
                throws IOException, XmlPullParserException {
            List<AudioItem> result = new ArrayList<>();
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces off, getName() returns prefixed names such as itunes:author, which
            // the checks below rely on.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new ByteArrayInputStream(data), null);
            String channelTitle = null;
            String channelAuthor = null;
            AudioItem episode = null;
            // Text of the latest TEXT event, cleared at every start and end tag, so an element
            // with child tags keeps only the text after its last child.
            String text = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    text = null;
                    if ("item".equals(parser.getName())) {
                        episode = new AudioItem(null, null, null, AudioItem.Type.FILE);
                    } else if (episode != null && "enclosure".equals(parser.getName())) {
                        episode.uri = parser.getAttributeValue(null, "url");
                    }
                } else if (event == XmlPullParser.TEXT) {
                    text = parser.getText().trim();
                } else if (event == XmlPullParser.END_TAG) {
                    String name = parser.getName();
                    // Outside an item only the first title, the channel's, and the latest
                    // itunes:author are kept.
                    if (episode == null) {
                        if ("title".equals(name) && channelTitle == null) {
                            channelTitle = text;
                        } else if ("itunes:author".equals(name)) {
                            channelAuthor = text;
                        }
                    } else if ("title".equals(name)) {
                        episode.title = text;
                    } else if ("description".equals(name)) {
                        episode.description = text;
                    } else if ("itunes:author".equals(name)) {
                        episode.artist = text;
                    } else if ("pubDate".equals(name) && text != null) {
                        Matcher m = YEAR.matcher(text);
                        episode.year = m.find() ? m.group(1) : null;
                    } else if ("item".equals(name)) {
                        // Items without an enclosure url are dropped. Kept ones get the url
                        // resolved against the feed's, the channel title read so far as album, and
                        // the channel author and feed track's title where their own are missing.
                        if (episode.uri != null) {
                            episode.uri = new URL(new URL(source.uri), episode.uri).toString();
                            episode.album = channelTitle;
                            if (episode.artist == null) {
                                episode.artist = channelAuthor;
                            }
                            if (episode.title == null) {
                                episode.title = source.title;
                            }
                            result.add(episode);
                        }
                        episode = null;
                    }
                    text = null;
                }
            }
            return result;
        }
    }

    /**
     * Saves a playlist as JSON into the app's private files, or opens and reads one back.
     */
    public static class PlaylistLoader {
        /**
         * CANCELLED can only come from writing the public state field; once set, start() and
         * finish() never leave it.
         */
        public enum LoaderState {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * The opened file's last-modified time in ms, set by open(); save() leaves it unchanged.
         */
        public long timestamp;

        /**
         * What save() writes; null for the no-argument loader, which is for open() and read().
         */
        private final Playlist playlist;
        private String fileName;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Only checks that the named private file exists and is readable, then keeps its name and
         * timestamp with state left RUNNING. read() does the reading and needs this called first;
         * a failed check sets FAILED before throwing.
         */
        public void open(Context context, String name) throws IOException {
            if (!start()) {
                return;
            }
            File file = context.getFileStreamPath(name);
            if (!file.exists()) {
                state = LoaderState.FAILED;
                throw new FileNotFoundException(file.getPath());
            }
            if (!file.isFile() || !file.canRead()) {
                state = LoaderState.FAILED;
                throw new IOException("Cannot read " + file.getPath());
            }
            fileName = name;
            timestamp = file.lastModified();
        }

        /**
         * Returns null once cancelled; otherwise reads the whole file as UTF-8 JSON and rebuilds
         * the Playlist, setting FINISHED or, on any failure, FAILED.
         */
        public Playlist read(Context context) throws IOException {
            if (isCancelled()) {
                return null;
            }
            try {
                InputStream in = context.openFileInput(fileName);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                Playlist result = fromJson(new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8)));
                finish(LoaderState.FINISHED);
                return result;
            } catch (IOException | JSONException | IllegalArgumentException e) {
                finish(LoaderState.FAILED);
                // IOException passes through; JSON and enum errors are wrapped so callers handle
                // one type.
                throw (e instanceof IOException) ? (IOException) e : new IOException(e);
            }
        }

        /**
         * MODE_PRIVATE without MODE_APPEND replaces any earlier content of the file.
         */
        public void save(Context context, String name) throws IOException {
            if (!start()) {
                return;
            }
            try {
                // Built in memory before the file is opened, so a JSONException leaves an existing
                // file untouched.
                byte[] data = playlist.toJson().toString().getBytes(StandardCharsets.UTF_8);
                OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                finish(LoaderState.FINISHED);
            } catch (IOException | JSONException e) {
                finish(LoaderState.FAILED);
                throw (e instanceof IOException) ? (IOException) e : new IOException(e);
            }
        }

        /**
         * False, with state left CANCELLED, makes open() and save() return without doing anything.
         */
        private boolean start() {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        private void finish(LoaderState end) {
            if (state != LoaderState.CANCELLED) {
                state = end;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
