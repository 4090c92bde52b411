/*
 * Tests the native bitmap code through Anaglyph and MyBitmap: channel masking by anaglyph type and
 * order, greyscale conversion and JPEG saving and loading. Native pixel data is read back with
 * pixels, which combines a bitmap with itself under red-cyan and order left, so every channel
 * comes out unchanged. Each test gets its own temporary folder, and named preference stores carry
 * type and order into each Anaglyph.
 */
package eu.bririvan.anacam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import java.io.File;
import java.util.Arrays;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * libanacam through the classes that call it: anaglyph combining, grey
 * scale and JPEG saving and loading.
 */
@RunWith (RobolectricTestRunner.class)
public class LibAnacamTest
{

@Rule
public TemporaryFolder tmp = new TemporaryFolder ();

private static SharedPreferences
prefs (String name, String type, String order)
{
  // A named store, not the default one. Reusing a name overwrites its type and order, and commit
  // makes them take effect before the Anaglyph reads them.
  final SharedPreferences p = RuntimeEnvironment.getApplication ()
    .getSharedPreferences (name, Context.MODE_PRIVATE);
  p.edit ().putString ("type", type).putString ("order", order).commit ();
  return p;
}

/* The pixels of a native bitmap, read back as the red and cyan parts of the
   bitmap combined with itself.  */
private static int[]
pixels (MyBitmap b)
{
  // With order left, red comes from one bitmap and alpha, green and blue from the other (see
  // combineMasksByTypeAndOrder). Using the same bitmap twice therefore returns every pixel
  // unchanged.
  final Anaglyph a = new Anaglyph (prefs ("readBack", "red-cyan", "left"));
  a.setFirst (b);
  a.setSecond (b);
  // clone gives the caller an array of its own.
  return a.combine (false).getData ().clone ();
}

private static MyBitmap
solid (int colour, int w, int h)
{
  final int[] px = new int[w * h];
  Arrays.fill (px, colour);
  return new MyBitmap (px, w, h);
}

@Test
public void
combineMasksByTypeAndOrder ()
{
  final int a = 0xff123456;
  final int b = 0xffabcdef;
  final String[] types = { "red-cyan", "red-green", "red-blue" };
  final int[] masks = { 0xff00ffff, 0xff00ff00, 0xff0000ff };
  final int red = 0xffff0000;

  for (int t = 0; t < types.length; ++t)
    for (String order : new String[] { "left", "right" })
      {
	final boolean left = order.equals ("left");
	// Order left keeps the type's mask for the first picture and red for the second. For red-cyan:
	// 0xff003456 | 0xffab0000 = 0xffab3456. Both masks keep alpha.
	final int want = (a & (left ? masks[t] : red))
	  | (b & (left ? red : masks[t]));
	final Anaglyph ana = new Anaglyph (prefs ("combine", types[t], order));
	ana.setFirst (solid (a, 2, 2));
	ana.setSecond (solid (b, 2, 2));
	assertEquals (types[t] + order, want, ana.combine (false).getData ()[3]);
	// The native result of combine(true) is read back through pixels and must match the Java
	// result.
	assertEquals (types[t] + order, want, pixels (ana.combine (true))[3]);
      }

  final Anaglyph ana = new Anaglyph (prefs ("combine", "red-cyan", "left"));
  ana.setFirst (solid (a, 2, 2));
  ana.setSecond (solid (b, 2, 1));
  // Bitmaps of different sizes (2x2 and 2x1) cannot be combined, and the call throws.
  assertThrows (RuntimeException.class, () -> ana.combine (false));
}

@Test
public void
grayscaleIsTheSameInJavaAndNativeData ()
{
  // The third pixel has alpha 0x80, to show that the conversion keeps alpha.
  final int[] px = { 0xffff0000, 0xff00ff00, 0x800000ff, 0xff102030 };
  final MyBitmap inJava = new MyBitmap (px.clone (), 2, 2);
  final MyBitmap nat = new MyBitmap (px.clone (), 2, 2);
  inJava.toGrayscale ();
  nat.toNative ();
  nat.toGrayscale ();

  final int[] grey = inJava.getData ();
  // Java and native conversion must give identical pixels.
  assertEquals (Arrays.toString (grey),
		Arrays.toString (pixels (nat)));
  for (int i = 0; i < px.length; ++i)
    {
      assertEquals (Color.alpha (px[i]), Color.alpha (grey[i]));
      assertEquals (Color.red (grey[i]), Color.green (grey[i]));
      assertEquals (Color.red (grey[i]), Color.blue (grey[i]));
    }
  // Pure red and pure green become greys of 76 and 150, within 1.
  assertEquals (76, Color.red (grey[0]), 1);
  assertEquals (150, Color.red (grey[1]), 1);
}

@Test
public void
savedJpegLoadsBackWithSizeAndColours () throws Exception
{
  final int[] px = new int[16 * 8];
  for (int i = 0; i < px.length; ++i)
    px[i] = i % 16 < 8 ? 0xff3060c0 : 0xffe0a020;
  final MyBitmap b = new MyBitmap (px, 16, 8);
  b.toNative ();
  final File f = new File (tmp.getRoot (), "saved.jpg");
  b.saveJpeg (f, 95);

  final MyBitmap loaded = new MyBitmap (Files.readAllBytes (f.toPath ()));
  // Loading the JPEG bytes through the MyBitmap byte constructor gives back the 16x8 size.
  assertEquals (16, loaded.width);
  assertEquals (8, loaded.height);
  final int[] back = pixels (loaded);
  for (int i : new int[] { 0, 16 * 8 - 1 })
    {
      assertEquals (Color.red (px[i]), Color.red (back[i]), 4);
      assertEquals (Color.green (px[i]), Color.green (back[i]), 4);
      assertEquals (Color.blue (px[i]), Color.blue (back[i]), 4);
    }

  final File bad = new File (tmp.getRoot (), "missing/saved.jpg");
  final Exception e = assertThrows (Exception.class,
				    () -> b.saveJpeg (bad, 95));
  // Saving into a folder that does not exist throws, with the file's path in the message.
  assertTrue (e.getMessage (), e.getMessage ().contains (bad.getPath ()));

  /* A full storage: the write fails with an exception, not an exit.  */
  assertThrows (Exception.class, () -> b.saveJpeg (new File ("/dev/full"), 95));
}

} /* class LibAnacamTest */
