package com.dalnobex.pharis.moein3;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks with its properties; it is read from and written to app storage by
 * PlaylistFile and built from resource arrays by PlaylistExpander.
 */
public class Playlist {
	String id;
	String name;
	int options;
	String extras;
	String metadata;
	String attributes;
	final List<Track> tracks = new ArrayList<Track>();

	Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	Playlist(PlaylistFile file, Context context, byte flags) {
		this(file.id, file.name);
		options = file.options;
		extras = file.extras;
		metadata = file.metadata;
		attributes = file.attributes;
		tracks.addAll(file.tracks);
	}

	/**
	 * One playlist in app storage: the time of writing, id, name, the four properties, then the
	 * tracks. Each string is preceded by a flag telling whether it is present, so nulls survive.
	 */
	static class PlaylistFile {
		enum FileState {
			PENDING, RUNNING, COMPLETED, FAILED, CANCELLED
		}

		/**
		 * Volatile, so a cancel set from another thread is seen by load between tracks.
		 */
		volatile FileState state = FileState.PENDING;
		long timestamp;
		String id;
		String name;
		int options;
		String extras;
		String metadata;
		String attributes;
		final List<Track> tracks = new ArrayList<Track>();

		PlaylistFile() {
		}

		PlaylistFile(Playlist playlist) {
			id = playlist.id;
			name = playlist.name;
			options = playlist.options;
			extras = playlist.extras;
			metadata = playlist.metadata;
			attributes = playlist.attributes;
			tracks.addAll(playlist.tracks);
		}

		boolean isCancelled() {
			return state == FileState.CANCELLED;
		}

		/**
		 * Reads the file; a read error marks the load FAILED and is thrown on, and a cancel stops
		 * it between tracks.
		 */
		void load(Context context, String filename) throws IOException {
			DataInputStream in = new DataInputStream(new BufferedInputStream(
					context.openFileInput(filename)));
			try {
				// RUNNING is set only once the file is open. A missing file throws
				// FileNotFoundException with the state still PENDING.
				state = FileState.RUNNING;
				timestamp = in.readLong();
				id = readString(in);
				name = readString(in);
				options = in.readInt();
				extras = readString(in);
				metadata = readString(in);
				attributes = readString(in);
				// A count of zero or below gives no tracks.
				int count = in.readInt();
				for (int i = 0; i < count && !isCancelled(); i++)
					tracks.add(new Track(readString(in), readString(in),
							readString(in), readString(in)));
				// A cancelled load keeps the tracks read so far, and its state stays CANCELLED.
				if (!isCancelled())
					state = FileState.COMPLETED;
			} catch (IOException e) {
				// An EOFException from a truncated file lands here too.
				state = FileState.FAILED;
				throw e;
			} finally {
				in.close();
			}
		}

		void write(DataOutputStream out) throws IOException {
			// The timestamp changes even if a later write throws.
			timestamp = System.currentTimeMillis();
			out.writeLong(timestamp);
			writeString(out, id);
			writeString(out, name);
			out.writeInt(options);
			writeString(out, extras);
			writeString(out, metadata);
			writeString(out, attributes);
			out.writeInt(tracks.size());
			for (Track track : tracks) {
				writeString(out, track.file);
				writeString(out, track.title);
				writeString(out, track.description);
				writeString(out, track.type);
			}
		}

		private static String readString(DataInputStream in) throws IOException {
			// A false flag means null. A true flag is followed by a modified-UTF-8 string of at
			// most 65535 bytes.
			return in.readBoolean() ? in.readUTF() : null;
		}

		private static void writeString(DataOutputStream out, String s) throws IOException {
			out.writeBoolean(s != null);
			if (s != null)
				out.writeUTF(s);
		}
	}

	/**
	 * Builds a playlist with one track per file from parallel arrays of files, titles,
	 * descriptions and track types.
	 */
	static class PlaylistExpander {
		enum ExpanderState {
			PENDING, RUNNING, COMPLETED, CANCELLED
		}

		volatile ExpanderState state = ExpanderState.PENDING;
		// Kept apart from state so that a cancel arriving before expand starts is not lost.
		private volatile boolean cancelled;
		final String id;
		final String name;
		int options;
		String extras;
		String metadata;
		String attributes;
		private final List<Track> tracks = new ArrayList<Track>();

		PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		void cancel() {
			cancelled = true;
			state = ExpanderState.CANCELLED;
		}

		boolean isCancelled() {
			return cancelled;
		}

		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes) {
			// A cancel made before this line is overwritten here, but it still stops the loop
			// through cancelled.
			state = ExpanderState.RUNNING;
			// titles, descriptions and trackTypes need at least files.length entries, or this
			// throws ArrayIndexOutOfBoundsException. Extra entries are ignored.
			for (int i = 0; i < files.length && !cancelled; i++)
				tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
			// A cancelled expansion keeps the tracks added so far.
			state = cancelled ? ExpanderState.CANCELLED : ExpanderState.COMPLETED;
			return this;
		}

		Playlist toPlaylist() {
			Playlist playlist = new Playlist(id, name);
			playlist.options = options;
			playlist.extras = extras;
			playlist.metadata = metadata;
			playlist.attributes = attributes;
			// The playlist gets a list of its own. Later changes to the expander's list do not
			// reach it, but the Track objects are shared.
			playlist.tracks.addAll(tracks);
			return playlist;
		}
	}
}
