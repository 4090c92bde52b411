package eu.bririvan.anacam;

import android.graphics.ImageFormat;

public class YuvDecoder
{

  static
    {
      // Loaded when the class initialises, so decodeYUV420SP is linked before any decode call.
      System.loadLibrary ("anacam");
    }

  private byte[] yuv = null;
  private int[] rgb = null;

  private int width;
  private int height;
  private int format;

  /**
   * Set the data to be used as input.  The output buffer is reallocated
   * only if none exists yet or the dimensions changed.
   * 
   * @param d The raw input buffer.
   * @param w The image's width.
   * @param h The image's height.
   * @param f The image's format.
   */
  public void
  setInput (byte[] d, int w, int h, int f)
  {
    // Reusing the buffer means a bitmap returned earlier is overwritten by the next decode at the
    // same size. After freeBuffers, the null check forces a new allocation.
    if (rgb == null || w != width || h != height)
      {
        // One int per pixel, so 640 x 480 gives 307200 entries.
        rgb = new int[w * h];
        width = w;
        height = h;
      }

    yuv = d;
    format = f;
  }

  /**
   * Free all buffers.
   */
  public void
  freeBuffers ()
  {
    rgb = null;
  }

  /**
   * Decode the current input given and return the resulting
   * bitmap.  The resulting bitmap points to an internal buffer.
   * 
   * @param grayscale Set to true if we should produce grey-scale.
   *
   * @return Bitmap of the current input.
   */
  public MyBitmap
  decode (boolean grayscale)
  {
    switch (format)
      {
        case ImageFormat.NV21:
          decodeYUV420SP (rgb, yuv, width, height, grayscale);
          break;

        default:
          // Any format other than NV21 fails here, and the input is kept.
          throw new RuntimeException ("Only support NV21 decoding for now.");
      }

    /* The data is not valid in the next call, thus make sure we notice
       if that happens.  */
    yuv = null;

    return new MyBitmap (rgb, width, height);
  }

  /**
   * JNI call to decode the YUV data to rgb format.
   * 
   * @param r Array of ints to store the rgb values.
   * @param yuv Input with YUV data.
   * @param width The width of the image.
   * @param height The height of the image.
   * @param grayscale Set to true if we should produce grey-scale.
   */
  private static native void decodeYUV420SP (int[] r, byte[] yuv, int width,
                                             int height, boolean grayscale);

}
