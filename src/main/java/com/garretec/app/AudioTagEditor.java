/*
 * Writes a new title and/or front-cover image into a local audio file with jaudiotagger, then
 * reads the file again to confirm both changes took effect. Lyrics, artist and album must come
 * back unchanged, or the edit counts as failed. Any mismatch throws an IOException after the file
 * has already been committed.
 */
package com.garretec.app;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.images.AndroidArtwork;
import org.jaudiotagger.tag.images.Artwork;

final class AudioTagEditor {
    static boolean supported(String extension) {
        // The match ignores case, so "MP3" and "Flac" are accepted.
        return Arrays.asList("mp3", "flac", "m4a", "mp4", "ogg", "aif", "aiff")
                .contains(extension.toLowerCase(Locale.ROOT));
    }

    /**
     * A null title or null artwork leaves that field untouched; width and height come from the
     * caller, not from decoding the image.
     */
    static synchronized void edit(File file, String title, byte[] artwork, int width, int height) throws Exception {
        TagOptionSingleton.getInstance().setAndroid(true);
        AudioFile audio = AudioFileIO.read(file);
        Tag tag = audio.getTagOrCreateAndSetDefault();
        // Read before any change so the check after the commit can compare against them.
        String protectedLyrics = tag.getFirst(FieldKey.LYRICS), protectedArtist = tag.getFirst(FieldKey.ARTIST);
        String protectedAlbum = tag.getFirst(FieldKey.ALBUM);
        if (title != null) tag.setField(FieldKey.TITLE, title);
        if (artwork != null) {
            // Reports the caller's size instead of decoding the bytes, and accepts the image only
            // when both sides are positive.
            AndroidArtwork image = new AndroidArtwork() {
                @Override public int getWidth() { return width; }
                @Override public int getHeight() { return height; }
                @Override public boolean setImageFromData() { return width > 0 && height > 0; }
            };
            // Picture type 3 is the front cover; the old artwork is deleted first so only this
            // image remains.
            image.setBinaryData(artwork); image.setMimeType("image/jpeg"); image.setPictureType(3);
            image.setDescription("Front cover"); tag.deleteArtworkField(); tag.setField(image);
        }
        audio.commit();
        AudioFile verifiedFile = AudioFileIO.read(file); Tag verified = verifiedFile.getTag();
        if (verified == null) throw new IOException("Tag verification failed");
        if (title != null && !title.equals(verified.getFirst(FieldKey.TITLE))) throw new IOException("Title verification failed");
        if (artwork != null) {
            Artwork embedded = verified.getFirstArtwork();
            if (embedded == null || !Arrays.equals(artwork, embedded.getBinaryData())) throw new IOException("Artwork verification failed");
        }
        if (!protectedLyrics.equals(verified.getFirst(FieldKey.LYRICS)) ||
                !protectedArtist.equals(verified.getFirst(FieldKey.ARTIST)) ||
                !protectedAlbum.equals(verified.getFirst(FieldKey.ALBUM))) {
            throw new IOException("Existing metadata changed");
        }
    }
}
