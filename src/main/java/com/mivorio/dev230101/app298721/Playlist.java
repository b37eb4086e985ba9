package com.mivorio.dev230101.app298721;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A playlist of sounds: for each track its file, title, description and type, at the same index
 * of the four lists.
 */
public class Playlist {
    public final String id;
    public final String name;
    public final List<String> files;
    public final List<String> titles;
    public final List<String> descriptions;
    public final List<String> trackTypes;

    private Playlist(String id, String name, List<String> files, List<String> titles,
                     List<String> descriptions, List<String> trackTypes) {
        this.id = id;
        this.name = name;
        this.files = files;
        this.titles = titles;
        this.descriptions = descriptions;
        this.trackTypes = trackTypes;
    }

    public Playlist(PlaylistFileStore fileStore, Context context) {
        this(fileStore.id, fileStore.name, fileStore.files, fileStore.titles, fileStore.descriptions,
                fileStore.trackTypes);
    }

    /**
     * Reads and writes a playlist in the app's private files: the id on the first line, the name
     * on the second, then a line a track with its file, title, description and type separated by
     * tabs. A cancel, which sets state to CANCELLED from another thread, stops a load between
     * lines; a save always writes the whole playlist.
     */
    public static class PlaylistFileStore {
        public enum State {
            LOADING, LOADED, SAVING, CANCELLED
        }

        public volatile State state;
        public long lastModified;
        String id = "";
        String name = "";
        final List<String> files = new ArrayList<>();
        final List<String> titles = new ArrayList<>();
        final List<String> descriptions = new ArrayList<>();
        final List<String> trackTypes = new ArrayList<>();

        public PlaylistFileStore() {
        }

        public PlaylistFileStore(Playlist playlist) {
            id = playlist.id;
            name = playlist.name;
            files.addAll(playlist.files);
            titles.addAll(playlist.titles);
            descriptions.addAll(playlist.descriptions);
            trackTypes.addAll(playlist.trackTypes);
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void load(Context context, String filename) throws IOException {
            state = State.LOADING;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
                lastModified = context.getFileStreamPath(filename).lastModified();
                id = reader.readLine();
                name = reader.readLine();
                if (name == null) throw new IOException("No playlist in " + filename);
                String line;
                while (!isCancelled() && (line = reader.readLine()) != null) {
                    String[] fields = line.split("\t", -1);
                    if (fields.length < 4) throw new IOException("Bad track in " + filename + ": " + line);
                    files.add(fields[0]);
                    titles.add(fields[1]);
                    descriptions.add(fields[2]);
                    trackTypes.add(fields[3]);
                }
            }
            if (!isCancelled()) state = State.LOADED;
        }

        public void save(Context context, String filename) throws IOException {
            state = State.SAVING;
            try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
                writer.write(id + "\n" + name + "\n");
                for (int i = 0; i < files.size(); i++) {
                    writer.write(files.get(i) + "\t" + titles.get(i) + "\t" + descriptions.get(i) + "\t" + trackTypes.get(i) + "\n");
                }
            }
            state = State.LOADED;
        }
    }

    /**
     * Builds a playlist from the lists it is given and the resource arrays added to them. Once
     * cancelled from another thread, nothing is built.
     */
    public static class PlaylistExpander {
        public enum State {
            QUEUED, RUNNING, DONE, CANCELLED
        }

        public volatile State state = State.QUEUED;
        private final String id;
        private final String name;
        public List<String> files = new ArrayList<>();
        public List<String> titles = new ArrayList<>();
        public List<String> descriptions = new ArrayList<>();
        public List<String> trackTypes = new ArrayList<>();

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public PlaylistExpander withResources(String[] files, String[] titles, String[] descriptions, String[] types) {
            // All four arrays or none, so the lists keep one entry a track.
            if (!isCancelled()) {
                state = State.RUNNING;
                this.files.addAll(Arrays.asList(files));
                this.titles.addAll(Arrays.asList(titles));
                this.descriptions.addAll(Arrays.asList(descriptions));
                this.trackTypes.addAll(Arrays.asList(types));
            }
            return this;
        }

        public Playlist build() {
            if (isCancelled()) return null;
            state = State.DONE;
            return new Playlist(id, name, files, titles, descriptions, trackTypes);
        }
    }
}
