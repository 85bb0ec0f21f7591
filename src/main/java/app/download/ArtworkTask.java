/*
 * Fetches a track's cover art in two phases of the same class. Mode 0 finds the cover bytes,
 * decodes a downsampled Bitmap and posts a new mode-1 task to the service handler. Mode 1 installs
 * that Bitmap as the service artwork and refreshes the metadata and the session. Both phases
 * compare requestId with the service's loadToken, so a cover for a track that has since been
 * replaced is dropped.
 */
package app.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.garretec.app.PlaybackService;

public final class ArtworkTask implements Runnable {
    public final int mode;
    public final PlaybackService service;
    public final long requestId;
    public final Object payload;

    public ArtworkTask(PlaybackService service, long requestId, Object payload, int mode) {
        this.mode = mode;
        this.service = service;
        this.requestId = requestId;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // Loads and downsamples the cover off the main thread, then hands it back as mode 1
                String uri = (String) payload;
                PlaybackService s = service;
                // A task queued for a track that is no longer loading does no work and posts
                // nothing.
                if (requestId == s.loadToken) {
                    Bitmap image = null;
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    // Any exception or OutOfMemoryError while reading or decoding leaves image
                    // null; the retriever is released in finally either way.
                    try {
                        byte[] pic = CoverStore.readCoverFile(s, uri);
                        if (pic == null) {
                            if (uri.startsWith("audiocom://")) {
                                pic = EqualizerController.getInstance(s).loadCover(uri);
                            } else if (uri.startsWith("cloud://")) {
                                pic = CloudCache
                                        .getInstance(s)
                                        .loadCoverBytes(uri.substring("cloud://".length()));
                            } else {
                                retriever.setDataSource(s, Uri.parse(uri));
                                pic = retriever.getEmbeddedPicture();
                            }
                        }

                        // Covers larger than 8,000,000 bytes are skipped, which leaves image null.
                        if (pic != null && pic.length <= 8000000) {
                            BitmapFactory.Options o = new BitmapFactory.Options();
                            // This first decode only fills outWidth and outHeight and allocates no
                            // pixels.
                            o.inJustDecodeBounds = true;
                            BitmapFactory.decodeByteArray(pic, 0, pic.length, o);
                            o.inSampleSize = 1;
                            // Doubles the power-of-two sample size until both sides fit within 768
                            // px; for example, 3000x2000 goes 1, 2, 4 and decodes at 750x500.
                            while (o.outWidth / o.inSampleSize > 768 || o.outHeight / o.inSampleSize > 768) {
                                o.inSampleSize *= 2;
                            }
                            o.inJustDecodeBounds = false;
                            o.inPreferredConfig = Bitmap.Config.ARGB_8888;
                            image = BitmapFactory.decodeByteArray(pic, 0, pic.length, o);
                        }
                    } catch (Exception | OutOfMemoryError ignored) {
                    } finally {
                        try {
                            retriever.release();
                        } catch (Exception ignored) {
                        }
                    }

                    // Posted even when image is null, so mode 1 then clears any earlier artwork
                    // for this token.
                    s.handler.post(new ArtworkTask(s, requestId, image, 1));
                }

                return;
            default:
                PlaybackService media = service;
                // Checked again because a newer load may have started while this task waited on
                // the handler.
                if (requestId == media.loadToken) {
                    media.artwork = (Bitmap) payload;
                    media.updateMetadata();
                    media.updateSession();
                }

                return;
        }
    }
}
