/*
 * Holds a screen's tracks and tracks which one is current, how playback advances and how the list
 * is saved. PlaylistBuilder collects four parallel string arrays (files, titles, descriptions,
 * types) and build() turns them into a Playlist through setTracks, which rebuilds the AudioItem
 * rows, resets the play order to identity and clears the current row. next() and previous() move
 * currentIndex by mapping rows to positions of the play order with positionOf and back with rowAt,
 * which consult the order array only in SHUFFLE mode. PlaylistLoader saves a list as JSON in the
 * app's private files and restores it; readHeader must run before readPlaylist, because readHeader
 * sets the file that readPlaylist opens. Both nested classes let another thread cancel them
 * through a volatile state field.
 */
package com.mivorio.dev758665.app890630;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks, built from its resource arrays (files, titles, descriptions, track
 * types), with the current track, the play order and the shuffle and repeat modes. The rows show
 * the tracks in the arrays' order; shuffling changes only the order that next and previous follow.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * ONE_TRACK matters only to an AUTOMATIC next(); a MANUAL next() and previous() treat it like
     * OFF.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** How a builder turns the resource entries into tracks. */
    public enum ExpandMode { AUTOMATIC }

    /** MANUAL is a user's next or previous; AUTOMATIC is the end of a track. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /** Identifies the list: the asset path it was built for. */
    public String id;
    /**
     * Set from the builder's name, which is the activity title or the name passed to the
     * id-and-name constructor, and may be null.
     */
    public String name;
    /** The asset folder that the asset tracks' uris are relative to. */
    public String folder;
    /** The screen that shows this list, so the player can reopen it. */
    public String ownerClassName;
    public String author;
    public String imageUrl;
    public String description;
    public String link;
    /**
     * These four flags are copied from the builder and round-tripped through the JSON file.
     */
    public boolean forShuffle = true;
    public boolean allowRepeats = true;
    public boolean allowSkip = true;
    public boolean allowPause = true;
    /**
     * These arrays are stored as passed to setTracks, without copying, and trackTypes is what
     * toJson writes as each track's "type".
     */
    public String[] files = new String[0];
    public String[] titles = new String[0];
    public String[] descriptions = new String[0];
    public String[] trackTypes = new String[0];
    /**
     * Decides whether rowAt and positionOf go through the order array; in SEQUENTIAL mode the play
     * order is simply the row order.
     */
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Shown by PlaylistAdapter on the current row and saved and restored with the list.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * One AudioItem per file, in the arrays' order; the rows the adapter shows are indexes into
     * this list.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /** The play order: positions of the tracks in shuffled order. */
    private int[] order = new int[0];
    /**
     * A row index into items, not a play-order position; -1 means no track is current.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /** Sets the tracks from the four parallel arrays; a missing title or type is left empty. */
    private void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        // The arrays are kept by reference, so later changes to the caller's arrays show in these
        // fields but not in the AudioItems already built.
        this.files = files;
        this.titles = titles;
        this.descriptions = descriptions;
        this.trackTypes = types;
        items.clear();
        // The number of tracks comes from files alone. If titles is shorter, for example 3 files
        // and 2 titles, the third track gets a null title through entry.
        for (int i = 0; i < files.length; i++) {
            String type = entry(types, i);
            // The track's source kind is chosen by AudioItem.Source.fromType from its type entry
            // and file path.
            items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                    AudioItem.Source.fromType(type, files[i])));
        }
        // Any new track set starts in identity order, so a shuffled order is lost until shuffle()
        // is called again.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // Clears the current row, because the old index may not point at the same track or may be
        // out of range.
        currentIndex = -1;
    }

    private static String entry(String[] array, int i) {
        // Returns null both for a null array and for an index past its end, which lets parallel
        // arrays be shorter than files.
        return array != null && i < array.length ? array[i] : null;
    }

    private static String folderOf(String path) {
        // Drops the last path segment: "shows/news" gives "shows", while "news", null or any path
        // without a slash gives "".
        int slash = path == null ? -1 : path.lastIndexOf('/');
        return slash < 0 ? "" : path.substring(0, slash);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The track at a row, or null when there is none. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /** The current row, -1 for none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Any index outside 0..size()-1 clears the current row, so setting 5 on a 3-track list
        // leaves -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check makes isCurrentIndex(-1) false even when no track is current.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first row whose item AudioItem.isSameItem matches, so with duplicates
            // only the earliest row is found.
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Rows with a null uri never match, and a null argument returns -1 because
            // String.equals(null) is false.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The row played at a position of the play order. */
    private int rowAt(int position) {
        // In SHUFFLE mode, order maps a position to a row; otherwise position and row are the same
        // number.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /** The position of a row in the play order, -1 for none. */
    private int positionOf(int row) {
        // In SEQUENTIAL mode the row is its own position; -1 passes through in both modes, so
        // callers can treat "no current track" as the position before the first.
        if (shuffleMode != ShuffleMode.SHUFFLE || row == -1) {
            return row;
        }
        // A linear search, since order maps positions to rows and not the other way round.
        for (int i = 0; i < order.length; i++) {
            if (order[i] == row) {
                return i;
            }
        }
        // Unreachable for a valid row while order is a permutation of the rows; -1 then means the
        // row is not in the order.
        return -1;
    }

    /**
     * Moves to the next track of the play order. At the end of a track, ONE_TRACK repeats it; past
     * the last track ALL_TRACKS starts over and OFF stays put.
     *
     * @return false when there is no next track
     */
    public boolean next(AdvanceMode mode) {
        // With no tracks there is nothing to move to, whatever the repeat mode.
        int count = items.size();
        if (count == 0) {
            return false;
        }
        // At the end of a track, ONE_TRACK keeps the same row and reports success, so the caller
        // replays it; this applies only when a track is current.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track, position is -1, so the next step goes to play-order position 0.
        int position = positionOf(currentIndex);
        // Example with 3 tracks in SEQUENTIAL mode and current row 1: position 1, and 2 < 3, so
        // row 2 becomes current.
        if (position + 1 < count) {
            currentIndex = rowAt(position + 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = rowAt(0);
        } else {
            // With OFF, or with ONE_TRACK on a MANUAL next, currentIndex is left on the last
            // track.
            return false;
        }
        return true;
    }

    /**
     * Moves to the previous track of the play order; before the first one ALL_TRACKS goes to the
     * last, otherwise it stays on the first.
     *
     * @return false when there is no previous track
     */
    public boolean previous() {
        // previous() takes no AdvanceMode and never applies ONE_TRACK.
        int count = items.size();
        if (count == 0) {
            return false;
        }
        // positionOf gives -1 when nothing is current, which the second branch turns into the
        // first track of the play order.
        int position = positionOf(currentIndex);
        if (position > 0) {
            currentIndex = rowAt(position - 1);
        } else if (position == -1) {
            currentIndex = rowAt(0);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = rowAt(count - 1);
        } else {
            // At position 0 without ALL_TRACKS, currentIndex stays on the first track.
            return false;
        }
        return true;
    }

    /** Makes a new random play order. */
    public void shuffle() {
        // Builds the row numbers 0..size()-1 and lets Collections.shuffle permute them with its
        // default random source.
        List<Integer> rows = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            rows.add(i);
        }
        Collections.shuffle(rows);
        // order has as many entries as items because setTracks sizes both together. currentIndex
        // keeps its row; only that row's position in the play order changes. The new order is
        // written in SEQUENTIAL mode too but only takes effect in SHUFFLE.
        for (int i = 0; i < order.length; i++) {
            order[i] = rows.get(i);
        }
    }

    public boolean hasSameOrder(Playlist other) {
        // Compares the two play orders element by element; a null other gives false.
        return other != null && Arrays.equals(order, other.order);
    }

    /** The same list (by id), whatever its tracks; false for null. */
    public boolean isSamePlaylist(Playlist other) {
        // A list with a null id is never the same as any other list, including itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same list with the same tracks in the same rows. */
    public boolean isEqualTo(Playlist other) {
        // Only ids and the rows' items are compared; the play order, current row, modes and flags
        // are ignored here.
        if (!isSamePlaylist(other) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // Rows are compared position by position, so the same tracks in a different row order
            // are not equal.
            if (!items.get(i).isSameItem(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Called before comparing a service's list with a screen's; lists need no preparing. */
    public static void prepareSync() {
    }

    /**
     * True when the resource tracks are not all packaged assets: such lists are built by the
     * playlist manager, kept in a file and can be refreshed.
     */
    public static boolean isExpandable(Context context, int typesArray, int filesArray) {
        // Reads both arrays for every call; a missing type entry is passed to fromType as null.
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArray);
        String[] files = resources.getStringArray(filesArray);
        for (int i = 0; i < files.length; i++) {
            // Returns at the first track whose source is not ASSET, so an empty files array gives
            // false.
            if (AudioItem.Source.fromType(entry(types, i), files[i]) != AudioItem.Source.ASSET) {
                return true;
            }
        }
        return false;
    }

    /**
     * A builder goes PENDING, then RUNNING on its first addTracks, then FINISHED when build
     * succeeds; cancel() can set CANCELLED from any state.
     */
    private enum BuilderState { PENDING, RUNNING, FINISHED, CANCELLED }

    /**
     * Builds a playlist from resource arrays or from entries handed to it. cancel() may come from
     * another thread; a cancelled builder builds nothing.
     */
    public static class PlaylistBuilder {
        /** "folder/name": the folder holds the asset tracks, the whole path is the list's id. */
        public String assetPath;
        /**
         * Stored on the builder; build() does not copy it into the Playlist.
         */
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String author;
        public String imageUrl;
        public String description;
        public String link;
        public boolean forShuffle = true;
        public boolean allowRepeats = true;
        public boolean allowSkip = true;
        public boolean allowPause = true;
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;
        /**
         * Set only by the id-and-name constructor; when it is null, build() uses assetPath as the
         * id.
         */
        private String id;
        private String name;
        /**
         * Volatile so a cancel() from another thread is seen by the checks inside build().
         */
        private volatile BuilderState state = BuilderState.PENDING;

        /** A builder for a screen's list, named after the screen's title. */
        public PlaylistBuilder(Context context) {
            // Only an Activity with a non-null title supplies a name; any other context leaves
            // name null.
            if (context instanceof Activity && ((Activity) context).getTitle() != null) {
                name = ((Activity) context).getTitle().toString();
            }
        }

        /** A builder that rebuilds the list with this id and name. */
        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the tracks of four parallel resource arrays. */
        public PlaylistBuilder addTracks(Context context, int filesArray, int titlesArray,
                int descriptionsArray, int typesArray) {
            // Each of the four resource ids must name an existing string array.
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesArray),
                    resources.getStringArray(titlesArray),
                    resources.getStringArray(descriptionsArray),
                    resources.getStringArray(typesArray));
        }

        /** Adds tracks after those the builder holds; the arrays run in parallel with the files. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            // Only a PENDING builder moves to RUNNING, so adding tracks after cancel() does not
            // clear the cancellation.
            if (state == BuilderState.PENDING) {
                state = BuilderState.RUNNING;
            }
            // The held file count decides where new entries start. Every array is padded or cut to
            // that count plus the new files' count, which keeps all four parallel.
            int start = this.files == null ? 0 : this.files.length;
            // files must not be null, since its length sets how many entries are added.
            this.files = append(this.files, start, files, files.length);
            this.titles = append(this.titles, start, titles, files.length);
            this.descriptions = append(this.descriptions, start, descriptions, files.length);
            this.trackTypes = append(this.trackTypes, start, types, files.length);
            return this;
        }

        /**
         * The result always has start + count entries. Example: 2 held titles, 3 new files and a
         * titles array of 1 give 5 entries, with entries 3 and 4 null.
         */
        private static String[] append(String[] held, int start, String[] added, int count) {
            String[] result = new String[start + count];
            for (int i = 0; i < start; i++) {
                result[i] = entry(held, i);
            }
            for (int i = 0; i < count; i++) {
                result[start + i] = entry(added, i);
            }
            return result;
        }

        /** The playlist, or null once cancelled. */
        public Playlist build() {
            // A builder cancelled before build() does no work.
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            // An id passed to the constructor wins over assetPath, so a rebuilt list keeps its old
            // id.
            playlist.id = id != null ? id : assetPath;
            playlist.name = name;
            // The folder comes from assetPath, or from the id when assetPath is null: "shows/news"
            // gives "shows".
            playlist.folder = folderOf(assetPath != null ? assetPath : id);
            playlist.ownerClassName = ownerClassName;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.description = description;
            playlist.link = link;
            playlist.forShuffle = forShuffle;
            playlist.allowRepeats = allowRepeats;
            playlist.allowSkip = allowSkip;
            playlist.allowPause = allowPause;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Arrays the builder never received become empty arrays, because setTracks reads their
            // length and entries.
            String[] none = new String[0];
            playlist.setTracks(files != null ? files : none, titles != null ? titles : none,
                    descriptions != null ? descriptions : none,
                    trackTypes != null ? trackTypes : none);
            // A cancel() that arrives while the tracks are being built still discards the result.
            if (isCancelled()) {
                return null;
            }
            state = BuilderState.FINISHED;
            return playlist;
        }

        public boolean isPending() {
            return state == BuilderState.PENDING;
        }

        public boolean isRunning() {
            return state == BuilderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == BuilderState.CANCELLED;
        }

        public void cancel() {
            state = BuilderState.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist file (JSON) in the app's files. readHeader finds the file and its
     * save time; readPlaylist then reads the list. The state may be set to CANCELLED from another
     * thread, which stops a read.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Public and volatile so another thread can set CANCELLED, which setState then never
         * overwrites.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was last written. */
        public long savedAtMillis;
        /**
         * Given to the writing constructor, or set by readPlaylist after a successful parse.
         */
        private Playlist playlist;
        /**
         * Set by readHeader and read by readPlaylist, which fails if readHeader has not run.
         */
        private File file;

        public PlaylistLoader() {
        }

        /** A loader that writes this playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * CANCELLED is final: RUNNING, FAILED and FINISHED are ignored once a cancel has been
         * seen.
         */
        private void setState(LoaderState newState) {
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        /** Finds the file and its save time; FileNotFoundException when there is none. */
        public void readHeader(Context context, String fileName) throws IOException {
            setState(LoaderState.RUNNING);
            // getFileStreamPath resolves the name inside the app's private files directory, the
            // same place openFileInput and openFileOutput use.
            file = context.getFileStreamPath(fileName);
            // A missing file, or a directory with that name, marks the loader FAILED before
            // throwing.
            if (!file.isFile()) {
                setState(LoaderState.FAILED);
                throw new FileNotFoundException(file.getPath());
            }
            savedAtMillis = file.lastModified();
        }

        /** Reads the list of the file found by readHeader; null once cancelled. */
        public Playlist readPlaylist(Context context) throws IOException {
            // A loader cancelled after readHeader skips the read entirely.
            if (isCancelled()) {
                return null;
            }
            try {
                // Opens by the file's bare name, which openFileInput looks up in the same private
                // directory readHeader checked.
                InputStream in = context.openFileInput(file.getName());
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                try {
                    // Reads the whole file into memory in 8 KB chunks; the finally block closes
                    // the stream on both success and error.
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        text.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // Decodes the bytes as UTF-8 and parses them; fromJson throws JSONException when a
                // required key is missing or has the wrong type.
                playlist = fromJson(new JSONObject(text.toString("UTF-8")));
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            }
            // A cancel during the read makes this return null, although the playlist field already
            // holds the parsed list.
            if (isCancelled()) {
                return null;
            }
            setState(LoaderState.FINISHED);
            return playlist;
        }

        /** Writes the playlist this loader was made with. */
        public void writePlaylist(Context context, String fileName) throws IOException {
            setState(LoaderState.RUNNING);
            try {
                // playlist must have been given to the constructor; with the no-argument
                // constructor toJson would receive null.
                byte[] text = toJson(playlist).toString().getBytes("UTF-8");
                // MODE_PRIVATE replaces any existing file of that name instead of appending to it.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(text);
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            }
            setState(LoaderState.FINISHED);
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isFinished() {
            return state == LoaderState.FINISHED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasError() {
            return state == LoaderState.FAILED;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            // With org.json, put with a null value stores no key, so null strings are simply
            // absent from the file and text() reads them back as null.
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("folder", playlist.folder);
            json.put("ownerClassName", playlist.ownerClassName);
            json.put("author", playlist.author);
            json.put("imageUrl", playlist.imageUrl);
            json.put("description", playlist.description);
            json.put("link", playlist.link);
            json.put("forShuffle", playlist.forShuffle);
            json.put("allowRepeats", playlist.allowRepeats);
            json.put("allowSkip", playlist.allowSkip);
            json.put("allowPause", playlist.allowPause);
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("playerState", playlist.playerState.name());
            // Saves the row index and not the play-order position; fromJson validates it again
            // through setCurrentIndex.
            json.put("currentIndex", playlist.currentIndex);
            JSONArray tracks = new JSONArray();
            for (int i = 0; i < playlist.items.size(); i++) {
                AudioItem item = playlist.items.get(i);
                JSONObject track = new JSONObject();
                track.put("file", item.uri);
                track.put("title", item.title);
                track.put("description", item.description);
                // The type comes from the trackTypes array, not from the AudioItem, and is null
                // when that array is shorter than the track list.
                track.put("type", entry(playlist.trackTypes, i));
                track.put("album", item.album);
                track.put("artist", item.artist);
                track.put("year", item.year);
                // Each track stores the row that plays at its own position i, so order[i] is saved
                // in full and a shuffled order survives a save and reload.
                track.put("order", playlist.order[i]);
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private static String text(JSONObject json, String key) {
            // isNull is true both for a missing key and for JSON null, so both read as null; any
            // other value is returned as a string.
            return json.isNull(key) ? null : json.optString(key);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = text(json, "id");
            playlist.name = text(json, "name");
            playlist.folder = text(json, "folder");
            playlist.ownerClassName = text(json, "ownerClassName");
            playlist.author = text(json, "author");
            playlist.imageUrl = text(json, "imageUrl");
            playlist.description = text(json, "description");
            playlist.link = text(json, "link");
            // getBoolean throws JSONException when the key is missing, which readPlaylist turns
            // into a FAILED IOException.
            playlist.forShuffle = json.getBoolean("forShuffle");
            playlist.allowRepeats = json.getBoolean("allowRepeats");
            playlist.allowSkip = json.getBoolean("allowSkip");
            playlist.allowPause = json.getBoolean("allowPause");
            // The names saved by toJson through name() are parsed back here with valueOf.
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
            JSONArray tracks = json.getJSONArray("tracks");
            int count = tracks.length();
            String[] files = new String[count];
            String[] titles = new String[count];
            String[] descriptions = new String[count];
            String[] types = new String[count];
            for (int i = 0; i < count; i++) {
                JSONObject track = tracks.getJSONObject(i);
                files[i] = text(track, "file");
                titles[i] = text(track, "title");
                descriptions[i] = text(track, "description");
                types[i] = text(track, "type");
            }
            // setTracks rebuilds the items and resets order and currentIndex, so both have to be
            // restored after this call.
            playlist.setTracks(files, titles, descriptions, types);
            // A second pass is needed because the AudioItems exist only after setTracks has built
            // them.
            for (int i = 0; i < count; i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = playlist.items.get(i);
                item.album = text(track, "album");
                item.artist = text(track, "artist");
                item.year = text(track, "year");
                // Overwrites the identity order that setTracks set with the saved play order.
                playlist.order[i] = track.getInt("order");
            }
            // An out-of-range saved index, for example one from a file with fewer tracks, becomes
            // -1.
            playlist.setCurrentIndex(json.getInt("currentIndex"));
            return playlist;
        }
    }
}
