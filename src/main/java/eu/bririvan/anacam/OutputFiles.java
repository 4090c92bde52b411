/*
 * Picks a free numbered set of left, right and anaglyph files in the preference folder and writes
 * the two original JPEGs into theirs. initialise must run first, once per instance, because it
 * sets the three fields that writeOriginals and getAnaglyphFile use.
 */
package eu.bririvan.anacam;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class OutputFiles
{

/* Output files to write to.  */
private File leftFile;
private File rightFile;
private File anaglyphFile;

public
OutputFiles ()
{
  leftFile = rightFile = anaglyphFile = null;
}

/* Find output file to write to.  Return the short name (for the file number)
   that can be displayed.  */
public String
initialise (SharedPreferences pref, Context c)
  throws RuntimeException
{
  assert (leftFile == null);
  assert (rightFile == null);
  assert (anaglyphFile == null);

  String folder = pref.getString ("folder", null);
  File dir = new File (folder);

  if (!dir.exists ())
    dir.mkdirs ();
  // The mkdirs result is not checked, so existence is tested again; a failed creation or a plain
  // file at that path gives the error message.
  if (!dir.exists () || !dir.isDirectory ())
    {
      String msg = c.getString (R.string.error_noDir);
      msg = String.format (msg, folder);
      throw new RuntimeException (msg);
    }

  int num = 0;
  // Tries numbers 1 to 9999 and takes the first one whose three files are all absent; for example,
  // if the left file for 1 exists, it moves on to 2.
  while (++num < 10000)
    {
      String name;

      name = String.format (c.getString (R.string.file_left), num);
      leftFile = new File (dir, name);
      if (leftFile.exists ())
	continue;

      name = String.format (c.getString (R.string.file_right), num);
      rightFile = new File (dir, name);
      if (rightFile.exists ())
	continue;

      name = String.format (c.getString (R.string.file_anaglyph), num);
      anaglyphFile = new File (dir, name);
      if (anaglyphFile.exists ())
	continue;

      return String.format (c.getString (R.string.file_short), num);
    }

  // Reached only when every number from 1 to 9999 has at least one existing file.
  throw new RuntimeException (c.getString (R.string.error_numsFull));
}

/* Write original (left/right) images to disk.  */
public void
writeOriginals (byte[] leftJpeg, byte[] rightJpeg)
  throws IOException
{
  // Uses the files chosen by initialise.
  FileOutputStream out = new FileOutputStream (leftFile);
  try
    {
      out.write (leftJpeg, 0, leftJpeg.length);
    }
  finally
    {
      out.close ();
    }

  out = new FileOutputStream (rightFile);
  try
    {
      out.write (rightJpeg, 0, rightJpeg.length);
    }
  finally
    {
      out.close ();
    }
}

/* Return the anaglyph file.  */
public File
getAnaglyphFile ()
{
  return anaglyphFile;
}

} /* class OutputFiles */
