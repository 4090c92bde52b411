/* Stand-in for the camera device, not the app's code: a Robolectric shadow
   of android.hardware.Camera on top of Robolectric's own ShadowCamera.  It
   gives the parameters a JPEG quality, as a device has, answers takePicture
   with the pictures that its caller gave it, and lets its caller deliver
   preview frames (invokePreviewCallback).  */

package eu.bririvan.anacam;

import android.hardware.Camera;

import java.util.ArrayDeque;
import java.util.Queue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

@Implements (Camera.class)
public class StandInCamera extends ShadowCamera
{

/* JPEG quality that the device reports.  */
private static final int JPEG_QUALITY = 90;

/* The camera that this shadows.  */
@RealObject
private Camera real;

/* The camera opened last.  */
private static StandInCamera current;

/* The pictures that takePicture hands on, JPEG data, first one first.  */
private final Queue<byte[]> pictures = new ArrayDeque<byte[]> ();

/* Return the camera opened last.  */
public static StandInCamera
current ()
{
  return current;
}

/* Give the next picture that takePicture hands on.  */
public void
givePicture (byte[] jpeg)
{
  pictures.add (jpeg);
}

@Implementation
protected static Camera
open ()
{
  final Camera c = ShadowCamera.open ();
  current = (StandInCamera) Shadow.extract (c);
  return c;
}

@Implementation
protected Camera.Parameters
getParameters ()
{
  final Camera.Parameters p = super.getParameters ();
  if (p.get ("jpeg-quality") == null)
    p.setJpegQuality (JPEG_QUALITY);
  return p;
}

/* A camera stops its preview to take the picture.  */
@Implementation
protected void
takePicture (Camera.ShutterCallback shutter, Camera.PictureCallback raw,
	     Camera.PictureCallback postview, Camera.PictureCallback jpeg)
{
  stopPreview ();
  if (jpeg != null)
    jpeg.onPictureTaken (pictures.remove (), real);
}

} /* class StandInCamera */
