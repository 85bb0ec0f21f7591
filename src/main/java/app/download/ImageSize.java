package app.download;

/**
 * Image dimensions with a check that both are positive.
 */
public final class ImageSize extends org.jaudiotagger.tag.images.AndroidArtwork {
  public final int width, height;

  public ImageSize(int width, int height) {
    this.width = width;
    this.height = height;
    setWidth(width);
    setHeight(height);
  }

  /**
   * False when either side is zero or negative.
   */
  @Override
  public final boolean setImageFromData() {
    return width > 0 && height > 0;
  }
}
