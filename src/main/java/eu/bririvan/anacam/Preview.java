package eu.bririvan.anacam;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;

import java.io.IOException;
import java.util.List;

/**
 * Camera frames are decoded and shown as bitmaps in an ImageView. The SurfaceView only gives the
 * camera a display. While a first picture is set, each frame is shown combined with it as an
 * anaglyph.
 */
public class Preview implements SurfaceHolder.Callback, Camera.PreviewCallback
{

/* The camera object we use to display the preview.  */
private Camera cam = null;

/* Parameters to use for the camera.  */
private Camera.Parameters param = null;

/* Preference values.  */
private SharedPreferences pref;

/* Have we already a first picture to display instead of the normal
   preview?  */
private boolean haveFirst;

/* Combines the anaglyphs.  */
private Anaglyph ana;

/* Converter from YUV to RGB.  */
private YuvDecoder yuvDecoder;

/* The preview frames are shown as bitmaps in an image view.  This is the
   previously displayed image (which can now be recycled), the dummy
   surface used to make the camera work and the image view.  */
private Bitmap previewBmp;
private SurfaceView dummySurface;
private ImageView previewImage;

public
Preview (Activity c, SharedPreferences p)
{

  pref = p;
  previewBmp = null;
  ana = new Anaglyph (pref);
  // This needs ana to exist already. With null it does not touch param, which stays null until the
  // surface is created.
  setFirstPicture (null);
  yuvDecoder = new YuvDecoder ();

  dummySurface = (SurfaceView) c.findViewById (R.id.preview_surface);
  previewImage = (ImageView) c.findViewById (R.id.real_preview);

  SurfaceHolder holder = dummySurface.getHolder ();
  holder.addCallback (this);
  holder.setType (SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

}

/* Call takePicture with the given callback.  */
public void
takePicture (Camera.PictureCallback cb)
{
  // cam is null until surfaceCreated, so this must not be called earlier.
  cam.takePicture (null, null, null, cb);
}

/* Set the first picture to display.  The argument contains its JPEG data.
   This method can be called with null as data, to simply display previews.  */
public void
setFirstPicture (byte[] f)
{

  if (f != null)
    {

      /* Get the size of the preview image; the first picture is scaled
         to it.  */
      Camera.Size s = param.getPreviewSize ();

      /* We first decode the image to find out its size.  It is then
         subsampled directly when decoding, to avoid any OutOfMemoryException
         due to not enough allocatable memory.  */
      BitmapFactory.Options opts = new BitmapFactory.Options ();
      opts.inJustDecodeBounds = true;
      BitmapFactory.decodeByteArray (f, 0, f.length, opts);
      final float dw = (float) opts.outWidth / s.width;
      final float dh = (float) opts.outHeight / s.height;
      // The smaller ratio is rounded down, so the decoded image is never smaller than the preview.
      // For example, 2592x1944 to 640x480 gives 4.05 → 4, and the image decodes at 648x486. Values
      // of 1 or less decode at full size.
      final int sampleFactor = (int) Math.floor (Math.min (dw, dh));
      Log.d (AnaCam.TAG, String.format ("Subsampling: %d", sampleFactor));

      opts = new BitmapFactory.Options ();
      opts.inSampleSize = sampleFactor;

      final Bitmap bmp = BitmapFactory.decodeByteArray (f, 0, f.length, opts);
      // Scaling to exactly the preview size keeps combine's dimension check passing for every
      // frame.
      final Bitmap scaled = Bitmap.createScaledBitmap (bmp, s.width, s.height, true);
      AnaCam.logMemory ("after scaling bitmaps");
      bmp.recycle ();

      // The pixels are copied, so both Bitmaps can be recycled. setFirst then moves the copy to
      // native memory.
      final MyBitmap myScaled = new MyBitmap (scaled);
      if (wantGray ())
        myScaled.toGrayscale ();
      ana.setFirst (myScaled);

      scaled.recycle ();

    }
  else
    ana.setFirst (null);

  haveFirst = (f != null);
}

/* Start up the preview.  */
public void
start ()
{
  cam.startPreview ();
}

public int
getJpegQuality ()
{
  return param.getJpegQuality ();
}

/* Forward a call to all pieces that have their own buffers, to parts
   with them and to free them.  */
public void
freeBuffers ()
{
  ana.freeBuffers ();
  yuvDecoder.freeBuffers ();
}

/* Create actual camera when the surface is created.  */
public void
surfaceCreated (SurfaceHolder holder)
{
  assert (cam == null);
  cam = Camera.open ();
  cam.setPreviewCallback (this);

  try
    {
      // A failure here is only logged.
      cam.setPreviewDisplay (holder);
    }
  catch (IOException exc)
    {
      exc.printStackTrace ();
    }

  param = cam.getParameters ();

  Log.i (AnaCam.TAG, String.format ("Preview is %dx%d.",
                                    param.getPreviewSize ().width,
				    param.getPreviewSize ().height));
  Log.i (AnaCam.TAG, String.format ("Format is %d.",
                                    param.getPreviewFormat ()));
  Log.i (AnaCam.TAG, String.format ("Quality is %d.",
				    param.getJpegQuality ()));

  List<Camera.Size> sizes = param.getSupportedPictureSizes ();
  Log.i (AnaCam.TAG, "Supported picture sizes:");
  int maxW = 0;
  int maxH = 0;
  for (Camera.Size s : sizes)
    {
      Log.i (AnaCam.TAG, String.format (" * %dx%d", s.width, s.height));
      // Picks the widest supported size along with its own height. For example, from 2048x1536 and
      // 1600x1200 it picks 2048x1536. On equal widths the first size listed wins.
      if (s.width > maxW)
	{
	  maxW = s.width;
	  maxH = s.height;
	}
    }
  Log.i (AnaCam.TAG, String.format ("Chosen size: %dx%d", maxW, maxH));
  param.setPictureSize (maxW, maxH);
  cam.setParameters (param);

  cam.startPreview ();
}

/* Destroy the camera object on destruction.  */
public void
surfaceDestroyed (SurfaceHolder holder)
{
  // Remove the callback before stopping, so no frame arrives after release.
  cam.setPreviewCallback (null);
  cam.stopPreview ();
  cam.release ();
  cam = null;
  param = null;
}

/* Only log the new size on a size change.  */
public void
surfaceChanged (SurfaceHolder holder, int fmt, int w, int h)
{
  Log.i (AnaCam.TAG, String.format ("Display size is %dx%d.", w, h));
}

/* Used as preview callback.  */
public void
onPreviewFrame (byte[] data, Camera camera)
{
  assert (camera == cam);

  final int w = param.getPreviewSize ().width;
  final int h = param.getPreviewSize ().height;
  final int fmt = param.getPreviewFormat ();

  yuvDecoder.setInput (data, w, h, fmt);
  final MyBitmap bmp = yuvDecoder.decode (wantGray ());

  final MyBitmap preview;
  if (haveFirst)
    {
      ana.setSecond (bmp);
      // The result shares ana's output array. createBitmap copies it, so the next frame may
      // overwrite it.
      preview = ana.combine (false);
      ana.setSecond (null);
    }
  else
    preview = bmp;

  Bitmap newBmp = Bitmap.createBitmap (preview.getData (), w, h, Bitmap.Config.ARGB_8888);

  previewImage.setImageBitmap (newBmp);
  // Recycle the old bitmap only after the view shows the new one.
  if (previewBmp != null)
    previewBmp.recycle ();
  previewBmp = newBmp;
}

/* Return true if we want a grey-scale preview image.  */
private boolean
wantGray ()
{
  // A grayscale output always implies a grayscale preview.
  return pref.getBoolean ("grayscale", false)
	 || pref.getBoolean ("grayPreview", false);
}

} /* class Preview */
