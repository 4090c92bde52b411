package eu.bririvan.anacam;

import android.content.SharedPreferences;

/**
 * Combines two pictures of equal size into a colour anaglyph. Both inputs are kept in native
 * memory.
 */
public class Anaglyph
{

static
{
  System.loadLibrary ("anacam");
}

/* Preference values.  */
private SharedPreferences pref;

/* Input bitmaps (kept in native format).  */
private MyBitmap first;
private MyBitmap second;

/* Output array, reused to avoid constantly reallocating it.  */
private int res[];

public
Anaglyph (SharedPreferences p)
{
  pref = p;
  first = second = null;
  res = null;
}

/* Copy the image to the native buffers.  */
public void
setFirst (MyBitmap img)
{
  first = img;
  if (first != null)
    first.toNative ();
}

/* Likewise.  */
public void
setSecond (MyBitmap img)
{
  second = img;
  if (second != null)
    second.toNative ();
}

public void
freeBuffers ()
{
  res = null;
}

/* Creates the combined bitmap from first/second, either in native or in
   Java format.  */
public MyBitmap
combine (boolean native_out)
{
  assert (first != null && second != null);

  final int w = first.width;
  final int h = first.height;
  if (second.width != w || second.height != h)
    throw new RuntimeException ("Image dimensions mismatch for anaglyph.");

  // These preference values come from the XML defaults. A missing value makes equals throw a
  // NullPointerException.
  final String type = pref.getString ("type", null);
  final String order = pref.getString ("order", null);
  // ARGB masks with full alpha. One mask is passed to native code for each input.
  final int red = 0xFFFF0000;
  final int green = 0xFF00FF00;
  final int blue = 0xFF0000FF;
  final int cyan = 0xFF00FFFF;
  int col1, col2;

  if (type.equals ("red-cyan"))
    {
      col1 = red;
      col2 = cyan;
    }
  else if (type.equals ("red-green"))
    {
      col1 = red;
      col2 = green;
    }
  else if (type.equals ("red-blue"))
    {
      col1 = red;
      col2 = blue;
    }
  else
    throw new RuntimeException ("Invalid type preference!");

  // With "left" the first picture gets the cyan, green or blue mask and the second picture gets
  // red.
  if (order.equals ("left"))
    {
      final int tmp = col1;
      col1 = col2;
      col2 = tmp;
    }
  else
    assert (order.equals ("right"));

  /* Do the actual job.  */
  MyBitmap resBmp;
  // Native output allocates a new buffer owned by the returned bitmap. Java output writes into
  // res, so the returned bitmap shares that array and is overwritten by the next combine.
  if (native_out)
    {
      final long p = doCombine (col1, col2, first.getNativeData (),
				second.getNativeData (), w * h);
      resBmp = new MyBitmap (p, w, h);
    }
  else
    {
      assert (!native_out);
      // Reallocate only when the size changes. For example, a 640x480 preview needs 307200 ints.
      if (res == null || res.length != w * h)
	res = new int[w * h];
      doCombine (col1, col2, first.getNativeData (), second.getNativeData (), res);
      resBmp = new MyBitmap (res, w, h);
    }

  return resBmp;
}

/* Do the job in native code.  */
private static native long doCombine (int c1, int c2,
  long p1, long p2, int n);
private static native void doCombine (int c1, int c2,
				      long p1, long p2, int[] dst);

} /* class Anaglyph */
