package eu.bririvan.anacam;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

/**
 * Saves the originals and/or the anaglyph off the UI thread. It reports through the handler and
 * always ends with MSG_DISMISS.
 */
public class SaverThread extends Thread
{

/* Different states for the messages that can be send to the handler.   */
public static final int MSG_OK = 0;
public static final int MSG_ERROR = 1;
public static final int MSG_DISMISS = 2;

/* Two images that shall be saved, the quality for the anaglyph and the
   preferences for the whereabouts.  */
private byte[] firstJpeg;
private byte[] secondJpeg;
private int quality;
private SharedPreferences pref;

/* The context for this thread (for getString).  */
private Context context;

/* Handler through which to send messages to the UI thread to display
   errors or success.  */
private Handler handler;

public SaverThread (byte[] first, byte[] second, int q, SharedPreferences p,
                    Context c, Handler h)
{
  firstJpeg = first;
  secondJpeg = second;
  quality = q;
  pref = p;
  context = c;
  handler = h;
}

public void
run ()
{
  try
    {

      /* Determine the output files we want to write to.  */

      OutputFiles files = new OutputFiles ();
      // Throws a RuntimeException with a localized message. The catch below shows that message to
      // the user.
      final String shortFile = files.initialise (pref, context);

      /* Parse user preferences.  */

      final String saveWhat = pref.getString ("saveWhat", null);

      final boolean saveOriginals;
      final boolean saveAnaglyph;
      if (saveWhat.equals ("anaglyph"))
	{
	  saveOriginals = false;
	  saveAnaglyph = true;
	}
      else if (saveWhat.equals ("originals"))
	{
	  saveOriginals = true;
	  saveAnaglyph = false;
	}
      else
	{
	  // With assertions off, any other value is treated as "both".
	  assert (saveWhat.equals ("both"));
	  saveOriginals = true;
	  saveAnaglyph = true;
	}

      /* Do the actual saving job.  */

      if (saveOriginals)
	{
	  final String order = pref.getString ("order", null);
	  // With "left" the first picture is the left one, matching the colour swap in Anaglyph.
	  if (order.equals ("left"))
	    files.writeOriginals (firstJpeg, secondJpeg);
	  else
	    files.writeOriginals (secondJpeg, firstJpeg);
	}

      if (saveAnaglyph)
	{

	  /* Check for whether we shall use a grayscale setting for the
	     anaglyph.  */
	  final boolean gray = pref.getBoolean ("grayscale", false);

	  /* Prepare the anaglyph.  */

	  final Anaglyph anaBuilder = new Anaglyph (pref);
        
	  /* Explicitely set the 'jpeg' variables to null whenever possible
	     to help the GC in freeing memory as much as possible.  */

	  AnaCam.logMemory ("before allocating first bitmap");
	  final MyBitmap firstBitmap = new MyBitmap (firstJpeg);
	  // Drop the JPEG once it is decoded, so it can be collected before the second one is decoded.
	  firstJpeg = null;

	  if (gray)
	    firstBitmap.toGrayscale ();
	  anaBuilder.setFirst (firstBitmap);

	  AnaCam.logMemory ("before allocating second bitmap");
	  final MyBitmap secondBitmap = new MyBitmap (secondJpeg);
	  secondJpeg = null;

	  if (gray)
	    secondBitmap.toGrayscale ();
	  anaBuilder.setSecond (secondBitmap);

	  AnaCam.logMemory ("before combining anaglyph");
	  // Native output is required, because saveJpeg only accepts native data.
	  final MyBitmap anaglyph = anaBuilder.combine (true);

	  AnaCam.logMemory ("before saving");

	  /* Write the anaglyph to the output file.  */

	  anaglyph.saveJpeg (files.getAnaglyphFile (), quality);

	}
      else
	firstJpeg = secondJpeg = null;

      /* Return message is Ok.  */
      String message = context.getString (R.string.saveSuccess);
      message = String.format (message, shortFile);
      handler.sendMessage (Message.obtain (handler, MSG_OK, message));

    }
  catch (Exception exc)
    {
      handler.sendMessage (Message.obtain (handler, MSG_ERROR,
					   exc.getMessage ()));
    }
  finally
    {
      // Sent last, even after an error, so the UI always closes the dialog and restarts the
      // preview.
      handler.sendEmptyMessage (MSG_DISMISS);
    }
}

}
