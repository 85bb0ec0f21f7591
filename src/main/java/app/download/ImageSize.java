package app.download;

/**
 * Image dimensions with a check that both are positive.
 */
public final class ImageSize extends common.TagEntryFull {
  public final int width, height;

  public ImageSize(int width, int height) {
    this.width = width;
    this.height = height;
  }

  /**
   * False when either side is zero or negative.
   */
  public final boolean hasPositiveSize() {
    return width > 0 && height > 0;
  }
}
