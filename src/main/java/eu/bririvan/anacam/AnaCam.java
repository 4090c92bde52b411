package eu.bririvan.anacam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Camera screen for taking an anaglyph. The first tap takes and keeps the first picture, the
 * second tap saves both in a SaverThread, and a long press drops a pending first picture.
 */
public class AnaCam extends Activity
  implements Camera.PictureCallback, View.OnClickListener,
	     View.OnLongClickListener
{

/* Hook for logging current memory usage while debugging.  Does nothing
   here.  */
public static void logMemory (String note)
{
}

/* Log tag.  */
public static final String TAG = "AnaCam";

/* Profiling states.  */
public static final int PROFILING = 0;
public static final int PROFILE_NONE = 0;
public static final int PROFILE_FIRST = 1;
public static final int PROFILE_SECOND = 2;
public static final int PROFILE_SAVING = 3;

/* Dialog ids.  */
private static final int DIALOG_HELP = 0;
private static final int DIALOG_ABOUT = 1;
private static final int DIALOG_PROGRESS = 2;

/* Preferences.  */
private SharedPreferences pref;

/* Preview view.  */
private Preview preview;

/* Raw JPEG data of the first picture, or null if none has been taken yet.  */
private byte[] firstJpeg;

/* See super.  Set up the full-screen layout, the preview and the click
   handlers.  */
public void
onCreate (Bundle state)
{
  super.onCreate (state);
  // With readAgain false, the XML defaults are written only for keys that were never set. Later
  // code reads "type", "order", "folder" and "saveWhat" with a null default and calls equals on
  // the result, so it relies on these defaults.
  PreferenceManager.setDefaultValues (this, R.xml.preferences, false);
  pref = PreferenceManager.getDefaultSharedPreferences (this);

  // Window features must be requested before setContentView, or Android throws.
  requestWindowFeature (Window.FEATURE_NO_TITLE);
  getWindow ().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN,
			 WindowManager.LayoutParams.FLAG_FULLSCREEN);

  setContentView (R.layout.main);

  // Preview looks up its views by id, so it must be created after setContentView.
  preview = new Preview (this, pref);

  firstJpeg = null;

  final View layout = findViewById (R.id.layout);
  layout.setOnClickListener (this);
  layout.setOnLongClickListener (this);

}

/* Click on the layout shall take a picture.  */
public void
onClick (View c)
{
  preview.takePicture (this);
}

/* A long click means to cancel the current anaglyph.  */
public boolean
onLongClick (View v)
{
  boolean res = false;
  // Only a pending first picture can be cancelled. Returning false otherwise leaves the long press
  // unconsumed.
  if (firstJpeg != null)
    {
      firstJpeg = null;
      preview.setFirstPicture (null);
      Toast t = Toast.makeText (this, getString (R.string.cancel_msg),
				Toast.LENGTH_SHORT);
      t.show ();
      AnaCam.logMemory ("after cancelling current anaglyph");
      res = true;
    }

  return res;
}

/* This is called when a picture has been taken.  The first picture is kept
   and shown in the preview; the second one starts saving both in a
   background thread.  */
public void
onPictureTaken (final byte[] data, Camera cam)
{
  if (firstJpeg == null)
    {
      // Drop the reusable preview buffers before decoding the full-size JPEG, so they can be
      // reclaimed first.
      preview.freeBuffers ();
      firstJpeg = data;
      logMemory ("before setting first picture for preview");
      preview.setFirstPicture (data);
      logMemory ("before starting preview with first picture taken");
      // The camera stops its preview after takePicture, so it has to be restarted here to show the
      // live anaglyph.
      preview.start ();
    }
  else
    {
      assert (firstJpeg != null);
      // Clearing the first picture stops preview frames from being combined. The buffers are freed
      // before the saver decodes two full-size pictures.
      preview.setFirstPicture (null);
      preview.freeBuffers ();
      final AnaCam activity = this;

      /* We need to set up a handler that has methods for displaying
	 a Toast on success, an AlertDialog on failure, and (to be called
	 from the UI thread), the code to close the progress dialog and
	 restart the preview.  */

      Handler handler = new Handler ()
	{

	  public void
	  handleMessage (Message msg)
	  {

	    // This runs on the UI thread because the handler was created there. SaverThread sends
	    // MSG_OK or MSG_ERROR first and always sends MSG_DISMISS last.
	    switch (msg.what)
	      {

	      case SaverThread.MSG_OK:
		{
		  Toast t = Toast.makeText (activity, (String) msg.obj,
					    Toast.LENGTH_SHORT);
		  t.show ();
		  break;
		}

	      case SaverThread.MSG_ERROR:
		{
		  AlertDialog dlg = new AlertDialog.Builder (activity).create ();
		  dlg.setTitle (getString (R.string.saveError_title));
		  dlg.setMessage ((String) msg.obj);
		  dlg.setIcon (android.R.drawable.ic_dialog_alert);
		  dlg.show ();
		  break;
		}

	      case SaverThread.MSG_DISMISS:
		{
		  // The preview stays stopped from the second picture until saving ends, so it is
		  // restarted only here.
		  dismissDialog (DIALOG_PROGRESS);
		  assert (firstJpeg == null);
		  AnaCam.logMemory ("before starting fresh preview");
		  preview.start ();
		  break;
		}

	      default:
		{
		  assert (false);
		}

	      } /* switch */

	  }

	};

      // Read the quality now, because the camera parameters may not be available once the saver
      // runs.
      int quality = preview.getJpegQuality ();
      Thread saver = new SaverThread (firstJpeg, data, quality,
				      pref, AnaCam.this, handler);

      // The saver keeps its own reference. Clearing this field makes the next picture count as a
      // new first picture, and it makes a long press a no-op while saving.
      firstJpeg = null;

      // The progress dialog cannot be cancelled, so it blocks taps until MSG_DISMISS arrives.
      showDialog (DIALOG_PROGRESS);
      saver.start ();

    } /* firstJpeg != null */
}

/* Inflate the menu with menu.xml.  */
public boolean
onCreateOptionsMenu (Menu menu)
{
    MenuInflater inflater = getMenuInflater ();
    inflater.inflate (R.menu.main, menu);
    return true;
}

/* Process callbacks from the option menu.  */
public boolean
onOptionsItemSelected (MenuItem itemData)
{
  boolean res = true;

  switch (itemData.getItemId ())
    {

    case R.id.help:
      showDialog (DIALOG_HELP);
      break;

    case R.id.about:
      showDialog (DIALOG_ABOUT);
      break;

    case R.id.preferences:
      startActivity (new Intent (this, Preferences.class));
      break;

    default:
      res = super.onOptionsItemSelected (itemData);

    }

  return res;
}

/* Create the actual dialog widgets.  Which one to display is set via
   showDialog!  */
public Dialog
onCreateDialog (int id)
{
  // showDialog caches the created dialog, so this runs once per id. Later calls reuse the same
  // widgets.
  Dialog dlg;

  if (id == DIALOG_PROGRESS)
    {
      ProgressDialog p = new ProgressDialog (this);
      dlg = p;

      p.setCancelable (false);
      p.setProgressStyle (ProgressDialog.STYLE_SPINNER);
      p.setMessage (getString (R.string.saving_msg));
    }
  else
    {
      dlg = new Dialog (this);

      switch (id)
	{

	case DIALOG_HELP:
	  dlg.setContentView (R.layout.help);
	  TextView tv = (TextView) dlg.findViewById (R.id.help_link);
	  tv.setMovementMethod (LinkMovementMethod.getInstance ());
	  dlg.setTitle (R.string.help_title);
	  break;

	case DIALOG_ABOUT:
	  dlg.setContentView (R.layout.about);
	  tv = (TextView) dlg.findViewById (R.id.about_version);
	  String s = getString (R.string.about_version);
	  String n = getString (R.string.app_name);
	  String v = getString (R.string.app_version);
	  // The about_version format takes the name and then the version.
	  tv.setText (String.format (s, n, v));

	  tv = (TextView) dlg.findViewById (R.id.about_link1);
	  tv.setMovementMethod (LinkMovementMethod.getInstance ());

	  tv = (TextView) dlg.findViewById (R.id.about_link2);
	  tv.setMovementMethod (LinkMovementMethod.getInstance ());

	  dlg.setTitle (R.string.about_title);
	  break;

	default:
	  assert (false);

	} /* switch */
    }

  return dlg;
}

} /* class AnaCam */
