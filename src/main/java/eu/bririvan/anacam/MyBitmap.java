package eu.bririvan.anacam;

import android.graphics.Bitmap;

import java.io.File;

/**
 * Pixel buffer held either as a Java int array or as native memory, never both after toNative.
 */
public class MyBitmap
{

static
{
  System.loadLibrary ("anacam");
}

/* Data present as integers.  Exists only as long as no native buffer exists
   at the same time.  */
private int[] data;

/* Data present as long pointer.  Exists only as long as no Java data buffer
   exists at the same time.  */
private long nativeData;

/* Dimensions.  */
public final int width;
public final int height;

public
MyBitmap (int[] px, int w, int h)
{
  data = px;
  nativeData = 0L;
  width = w;
  height = h;
}

public
MyBitmap (long px, int w, int h)
{
  data = null;
  nativeData = px;
  width = w;
  height = h;
}

public
MyBitmap (byte[] jpeg)
{
  data = null;
  nativeData = 0L;
  width = 0;
  height = 0;
  loadJpeg (jpeg);
  // Both fields start at 0. loadJpeg must fill nativeData, width and height from the JPEG, as the
  // assertion checks.
  assert (nativeData != 0L && width > 0 && height > 0);
}

/* Construction from a Bitmap.  Will copy data from it!  */
public
MyBitmap (Bitmap bmp)
{
  width = bmp.getWidth ();
  height = bmp.getHeight ();
  nativeData = 0L;
  // One ARGB int per pixel, with the row stride equal to the width.
  data = new int[width * height];
  bmp.getPixels (data, 0, width, 0, 0, width, height);
}

/* Return Java data (only allowed if existent!).  */
public int[]
getData ()
{
  assert (data != null);
  return data;
}

/* Provide native data.  */
public long
getNativeData ()
{
  assert (nativeData != 0L);
  return nativeData;
}

public void
toNative ()
{
  // Does nothing if the data is already native. Any older native buffer is freed before it is
  // replaced.
  if (data != null)
    {
      if (nativeData != 0L)
        freeNative (nativeData);
      nativeData = copyToNative (data);
      data = null;
    }
}

public void
toGrayscale ()
{
  // Converts in place, in whichever storage currently holds the pixels.
  if (data != null)
    doGrayscale (data);
  else
    {
      assert (nativeData != 0L);
      doGrayscale (nativeData, width * height);
    }
}

/* Save into a JPEG.  It must be stored in native format.  */
public void
saveJpeg (File f, int quality)
{
  assert (nativeData != 0L);
  saveToJpeg (nativeData, width, height, f.getAbsolutePath (), quality);
}

protected void
finalize ()
{
  // Native memory is released here, when the object is collected.
  if (nativeData != 0L)
    freeNative (nativeData);
}

/* Conversion methods.  */
private static native long copyToNative (int[] px);
private static native void freeNative (long px);
private static native void doGrayscale (int[] px);
private static native void doGrayscale (long px, int n);
private static native void saveToJpeg (long px, int w, int h,
				       String fn, int q);
private native void loadJpeg (byte[] buf);

} /* class MyBitmap */
