/*
 * Drives AnaCam end to end under Robolectric, building a fresh activity for each test. The tests
 * play the host's surface callbacks, queue JPEGs on StandInCamera, deliver NV21 frames and click
 * the layout or menu. They then check what reaches the preview ImageView, toasts, dialogs, saved
 * files and the default shared preferences. The helpers frame and picture build inputs, shown and
 * assertColour read results, and takeAndSave chains the two taps of a capture and waits for the
 * save. Tests that touch the camera call surface(true) first.
 */
package eu.bririvan.anacam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of AnaCam, driven as the phone and its user do: the host calls
 * the surface callbacks, the camera stand-in delivers frames and pictures,
 * and the user taps, long presses and picks menu items.
 */
@RunWith (RobolectricTestRunner.class)
public class AnaCamTest
{

// A fresh folder for each test, which picture uses for its JPEGs and the save tests use as the
// target folder.
@Rule
public TemporaryFolder tmp = new TemporaryFolder ();

private AnaCam activity;
// The default shared preferences, the same store that Preferences writes, so edits here take
// effect in the activity.
private SharedPreferences pref;

@Before
public void
start ()
{
  // setup runs the activity through create, start and resume, so the defaults that the first test
  // checks are already in place.
  activity = Robolectric.buildActivity (AnaCam.class).setup ().get ();
  pref = PreferenceManager.getDefaultSharedPreferences (activity);
}

/* The host creates or destroys the preview surface.  */
private void
surface (boolean created)
{
  final SurfaceView v = activity.findViewById (R.id.preview_surface);
  // The fake holder keeps the callbacks that the activity registered, and this helper plays the
  // host by calling all of them.
  final ShadowSurfaceView.FakeSurfaceHolder h
    = ((ShadowSurfaceView) shadowOf (v)).getFakeSurfaceHolder ();
  for (SurfaceHolder.Callback c : h.getCallbacks ())
    if (created)
      c.surfaceCreated (h);
    else
      c.surfaceDestroyed (h);
}

/* An NV21 preview frame of 640x480 whose quadrants have the given YUV
   colours, each {Y, U, V}: top left, top right, bottom left, bottom
   right.  */
private static byte[]
frame (int[]... q)
{
  final int w = 640, h = 480;
  // NV21 needs 640*480 luma bytes plus half as many interleaved chroma bytes, 460800 bytes in all.
  final byte[] f = new byte[w * h * 3 / 2];
  for (int y = 0; y < h; ++y)
    for (int x = 0; x < w; ++x)
      {
	// Index 0 to 3 picks the quadrant: for example (x=400, y=300) gives 2 + 1 = 3, the bottom
	// right colour.
	final int[] c = q[(y < h / 2 ? 0 : 2) + (x < w / 2 ? 0 : 1)];
	f[y * w + x] = (byte) c[0];
	// Chroma is stored once for each 2x2 block, so only even x and y write it.
	if (y % 2 == 0 && x % 2 == 0)
	  {
	    // Each chroma row holds w bytes of V,U pairs in NV21 order, V first: for pixel (2,2), V
	    // goes to w*h + 640 + 2 and U to the next byte.
	    f[w * h + y / 2 * w + x] = (byte) c[2];
	    f[w * h + y / 2 * w + x + 1] = (byte) c[1];
	  }
      }
  return f;
}

// YUV triples that the live preview test shows as pure red, green, blue and white within the
// 4-step tolerance of assertColour.
private static final int[] RED = { 81, 90, 240 };
private static final int[] GREEN = { 145, 54, 34 };
private static final int[] BLUE = { 41, 240, 110 };
private static final int[] WHITE = { 235, 128, 128 };

/* A picture of the given colour as the camera's JPEG.  */
private byte[]
picture (int colour, int w, int h) throws Exception
{
  final int[] px = new int[w * h];
  Arrays.fill (px, colour);
  final MyBitmap b = new MyBitmap (px, w, h);
  // The pixels are moved to native form before saveJpeg, as the JPEG test in LibAnacamTest also
  // does.
  b.toNative ();
  final File f = tmp.newFile ();
  b.saveJpeg (f, 95);
  return Files.readAllBytes (f.toPath ());
}

/* The pixel shown in the preview.  */
private int
shown (int x, int y)
{
  final ImageView v = activity.findViewById (R.id.real_preview);
  final Bitmap b = ((BitmapDrawable) v.getDrawable ()).getBitmap ();
  // The preview bitmap has the frame's 640x480 size, so x and y can be given in frame coordinates.
  assertEquals (640, b.getWidth ());
  assertEquals (480, b.getHeight ());
  return b.getPixel (x, y);
}

private static void
assertColour (int r, int g, int b, int px)
{
  final String msg = Integer.toHexString (px);
  // Alpha must be fully opaque, while each colour channel may be off by up to 4, which leaves room
  // for YUV rounding and JPEG loss. The hex pixel is the failure message.
  assertEquals (msg, 0xff, Color.alpha (px));
  assertEquals (msg, r, Color.red (px), 4);
  assertEquals (msg, g, Color.green (px), 4);
  assertEquals (msg, b, Color.blue (px), 4);
}

private View
layout ()
{
  return activity.findViewById (R.id.layout);
}

/* Tap twice and wait until saving has ended.  */
private void
takeAndSave (byte[] first, byte[] second) throws Exception
{
  // StandInCamera hands out queued pictures in order, so the first tap gets first and the second
  // tap gets second.
  StandInCamera.current ().givePicture (first);
  StandInCamera.current ().givePicture (second);
  layout ().performClick ();
  layout ().performClick ();
  // The second tap opens a progress dialog while saving, and the test waits for that dialog to
  // close.
  final Dialog progress = ShadowDialog.getLatestDialog ();
  assertTrue (progress.isShowing ());
  final long end = System.currentTimeMillis () + 20000;
  // Each round runs what is queued on the main looper and then sleeps 10 ms, giving the save time
  // to finish. The 20 s deadline stops a save that never ends from hanging the test.
  while (progress.isShowing () && System.currentTimeMillis () < end)
    {
      shadowOf (Looper.getMainLooper ()).idle ();
      Thread.sleep (10);
    }
  assertFalse (progress.isShowing ());
  // Saving must leave the camera previewing again.
  assertTrue (StandInCamera.current ().isPreviewing ());
}

@Test
public void
startShowsFullScreenPreviewWithDefaults ()
{
  assertTrue (activity.findViewById (R.id.preview_surface)
	      instanceof SurfaceView);
  assertTrue (activity.findViewById (R.id.real_preview) instanceof ImageView);
  assertTrue (layout ().isClickable ());
  assertTrue ((activity.getWindow ().getAttributes ().flags
	       & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

  // These values exist right after start, before the settings screen was ever opened, so the
  // activity itself fills in the defaults.
  assertEquals ("red-cyan", pref.getString ("type", null));
  assertEquals ("left", pref.getString ("order", null));
  assertEquals ("both", pref.getString ("saveWhat", null));
  assertNotNull (pref.getString ("folder", null));
  assertTrue (pref.contains ("grayscale"));
  assertTrue (pref.contains ("grayPreview"));
}

@Test
public void
livePreviewShowsFramesUntilSurfaceIsDestroyed ()
{
  surface (true);
  final StandInCamera cam = StandInCamera.current ();
  assertTrue (cam.isPreviewing ());
  // The picture size set when the surface was created has a width of 800.
  assertEquals (800, cam.getParameters ().getPictureSize ().width);

  cam.invokePreviewCallback (frame (RED, GREEN, BLUE, WHITE));
  assertColour (255, 0, 0, shown (10, 10));
  assertColour (0, 255, 0, shown (630, 10));
  assertColour (0, 0, 255, shown (10, 470));
  assertColour (255, 255, 255, shown (630, 470));

  pref.edit ().putBoolean ("grayPreview", true).commit ();
  cam.invokePreviewCallback (frame (RED, GREEN, BLUE, WHITE));
  // Setting the preference between two frames changes the second one, so it is read again for each
  // frame. Pure red and green turn into the same greys that LibAnacamTest expects.
  assertColour (76, 76, 76, shown (10, 10));
  assertColour (150, 150, 150, shown (630, 10));

  surface (false);
  // Destroying the surface both stops the preview and releases the camera.
  assertTrue (cam.isReleased ());
  assertFalse (cam.isPreviewing ());
}

@Test
public void
firstTapShowsAnaglyphOfPictureAndFrame () throws Exception
{
  surface (true);
  final StandInCamera cam = StandInCamera.current ();
  cam.givePicture (picture (0xff3060c0, 800, 600));
  layout ().performClick ();
  // StandInCamera stops the preview to take a picture, so this shows that the activity restarts it
  // after the first tap.
  assertTrue (cam.isPreviewing ());

  /* Order left: the first picture gets cyan, the frame red.  */
  cam.invokePreviewCallback (frame (WHITE, WHITE, WHITE, WHITE));
  // With order left, red comes from the white frame (255) and green and blue from the picture
  // (0x60, 0xc0). The 800x600 picture still ends up in a 640x480 preview.
  assertColour (255, 0x60, 0xc0, shown (320, 240));

  pref.edit ().putString ("order", "right").commit ();
  cam.invokePreviewCallback (frame (WHITE, WHITE, WHITE, WHITE));
  // With order right the roles swap: red 0x30 comes from the picture and green and blue (255, 255)
  // come from the white frame.
  assertColour (0x30, 255, 255, shown (320, 240));
}

@Test
public void
longPressDropsOnlyPendingFirstPicture () throws Exception
{
  surface (true);
  final StandInCamera cam = StandInCamera.current ();
  // With no first picture pending, the long press is not consumed (it returns false) and shows no
  // toast.
  assertFalse (layout ().performLongClick ());
  assertEquals (0, ShadowToast.shownToastCount ());

  cam.givePicture (picture (0xff3060c0, 800, 600));
  layout ().performClick ();
  assertTrue (layout ().performLongClick ());
  assertEquals (activity.getString (R.string.cancel_msg),
		ShadowToast.getTextOfLatestToast ());

  cam.invokePreviewCallback (frame (WHITE, WHITE, WHITE, WHITE));
  // After the cancel, a white frame shows plain white, so no anaglyph is made any more.
  assertColour (255, 255, 255, shown (320, 240));
}

@Test
public void
secondTapSavesUnderNextFreeNumber () throws Exception
{
  // The folder does not exist yet, so the save has to create it.
  final File dir = new File (tmp.getRoot (), "pictures");
  pref.edit ().putString ("folder", dir.getPath ()).commit ();
  surface (true);
  final byte[] first = picture (0xff3060c0, 800, 600);
  final byte[] second = picture (0xffe0a020, 800, 600);

  takeAndSave (first, second);
  assertEquals (String.format (activity.getString (R.string.saveSuccess),
			       "anacam_0001"),
		ShadowToast.getTextOfLatestToast ());
  // The originals are written byte for byte as the camera gave them. With order left, the first
  // picture is the left file.
  assertTrue (Arrays.equals
	      (first, Files.readAllBytes (new File (dir, "anacam_0001_left.jpg")
					  .toPath ())));
  assertTrue (Arrays.equals
	      (second, Files.readAllBytes (new File (dir,
						     "anacam_0001_right.jpg")
					   .toPath ())));
  final Bitmap ana
    = BitmapFactory.decodeFile (new File (dir, "anacam_0001.jpg").getPath ());
  assertEquals (800, ana.getWidth ());
  assertEquals (600, ana.getHeight ());
  // The anaglyph keeps the 800x600 picture size. Its red 0xe0 comes from the second picture and
  // its green and blue (0x60, 0xc0) from the first.
  assertColour (0xe0, 0x60, 0xc0, ana.getPixel (400, 300));

  /* Originals only, in the other order, under the next number.  */
  pref.edit ().putString ("saveWhat", "originals")
    .putString ("order", "right").commit ();
  // The number goes up to 0002 because files numbered 0001 already exist.
  takeAndSave (first, second);
  // With order right, the second picture becomes the left file.
  assertTrue (Arrays.equals
	      (second, Files.readAllBytes (new File (dir,
						     "anacam_0002_left.jpg")
					   .toPath ())));
  // With saveWhat set to originals, no anaglyph file is written.
  assertFalse (new File (dir, "anacam_0002.jpg").exists ());
}

@Test
public void
saveErrorsAreShown () throws Exception
{
  final File file = tmp.newFile ();
  // The folder path names an ordinary file, which the error message reports as not a directory.
  pref.edit ().putString ("folder", file.getPath ()).commit ();
  surface (true);
  final byte[] pic = picture (0xff3060c0, 320, 240);

  takeAndSave (pic, pic);
  ShadowAlertDialog dlg = shadowOf (ShadowAlertDialog.getLatestAlertDialog ());
  assertEquals (activity.getString (R.string.saveError_title), dlg.getTitle ());
  assertEquals (String.format (activity.getString (R.string.error_noDir),
			       file.getPath ()), dlg.getMessage ());

  final File full = tmp.newFolder ();
  // Takes every four-digit number from 0001 to 9999 with a left file, leaving no free number.
  for (int i = 1; i < 10000; ++i)
    new File (full, String.format ("anacam_%04d_left.jpg", i)).createNewFile ();
  pref.edit ().putString ("folder", full.getPath ()).commit ();
  takeAndSave (pic, pic);
  dlg = shadowOf (ShadowAlertDialog.getLatestAlertDialog ());
  assertEquals (activity.getString (R.string.error_numsFull), dlg.getMessage ());
}

@Test
public void
helpShowsDialogWithLink ()
{
  assertTrue (shadowOf (activity).clickMenuItem (R.id.help));
  final Dialog dlg = ShadowDialog.getLatestDialog ();
  assertTrue (dlg.isShowing ());
  assertEquals (activity.getString (R.string.help_title),
		shadowOf (dlg).getTitle ());
  final TextView link = dlg.findViewById (R.id.help_link);
  assertTrue (link.getMovementMethod () instanceof LinkMovementMethod);
  final Spanned text = (Spanned) link.getText ();
  // The help text must carry exactly one link span, made clickable by LinkMovementMethod.
  assertEquals (1, text.getSpans (0, text.length (), URLSpan.class).length);
}

@Test
public void
aboutShowsNameAndVersion ()
{
  assertTrue (shadowOf (activity).clickMenuItem (R.id.about));
  final Dialog dlg = ShadowDialog.getLatestDialog ();
  assertEquals (activity.getString (R.string.about_title),
		shadowOf (dlg).getTitle ());
  final TextView v = dlg.findViewById (R.id.about_version);
  assertEquals ("AnaCam, version 1.0", v.getText ().toString ());
  for (int id : new int[] { R.id.about_link1, R.id.about_link2 })
    {
      final TextView link = dlg.findViewById (id);
      assertTrue (link.getMovementMethod () instanceof LinkMovementMethod);
      assertTrue (link.getText () instanceof Spanned);
    }
}

@Test
public void
preferencesItemStartsPreferences ()
{
  assertTrue (shadowOf (activity).clickMenuItem (R.id.preferences));
  // The menu item starts Preferences through an explicit intent. Building that activity from the
  // intent shows the six keys and their widget types.
  final Intent started = shadowOf (activity).getNextStartedActivity ();
  assertEquals (Preferences.class.getName (),
		started.getComponent ().getClassName ());

  final Preferences p
    = Robolectric.buildActivity (Preferences.class, started).setup ().get ();
  assertTrue (p.findPreference ("type") instanceof ListPreference);
  assertTrue (p.findPreference ("order") instanceof ListPreference);
  assertTrue (p.findPreference ("saveWhat") instanceof ListPreference);
  assertTrue (p.findPreference ("grayscale") instanceof CheckBoxPreference);
  assertTrue (p.findPreference ("grayPreview") instanceof CheckBoxPreference);
  assertTrue (p.findPreference ("folder") instanceof EditTextPreference);

  ((ListPreference) p.findPreference ("type")).setValue ("red-blue");
  // A change made on the settings screen writes through to the default preferences that the
  // activity reads.
  assertEquals ("red-blue", pref.getString ("type", null));
}

} /* class AnaCamTest */
