/* libanacam: native parts of AnaCam.  Pixels are ARGB ints, one per pixel,
   row by row; a native buffer is such an array from malloc, handed to Java
   as a long and released by MyBitmap.freeNative.  */

#include <jni.h>

#include <errno.h>
#include <setjmp.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include <jpeglib.h>

#define PIXELS(p) ((jint *) (intptr_t) (p))

/* Clamp a colour value in 10-bit fixed point and return it as a byte.  */
static int
clamp (int v)
{
  if (v < 0)
    return 0;
  if (v > 262143)
    return 255;
  return v >> 10;
}

/* Grey of an ARGB pixel from its luminance, alpha kept.  */
static jint
grey (jint px)
{
  const int r = (px >> 16) & 0xff;
  const int g = (px >> 8) & 0xff;
  const int b = px & 0xff;
  const int y = (77 * r + 150 * g + 29 * b) >> 8;
  return (px & 0xff000000) | (y << 16) | (y << 8) | y;
}

/* Turn n pixels grey in place.  */
static void
grey_all (jint *p, jint n)
{
  jint i;
  for (i = 0; i < n; ++i)
    p[i] = grey (p[i]);
}

/* Combine n pixels of a and b through the masks c1 and c2 into dst.  */
static void
combine (jint c1, jint c2, const jint *a, const jint *b, jint *dst, jint n)
{
  jint i;
  for (i = 0; i < n; ++i)
    dst[i] = (a[i] & c1) | (b[i] & c2);
}

/* Throw a Java exception of the given class with the given message.  */
static void
raise (JNIEnv *env, const char *cls, const char *msg)
{
  (*env)->ThrowNew (env, (*env)->FindClass (env, cls), msg);
}

/* libjpeg error manager that returns to the caller instead of exiting.  */
struct error
{
  struct jpeg_error_mgr mgr;
  jmp_buf back;
};

static void
error_exit (j_common_ptr cinfo)
{
  longjmp (((struct error *) cinfo->err)->back, 1);
}

/* Allocate a native buffer of n pixels, throwing OutOfMemoryError on
   failure.  */
static jint *
alloc (JNIEnv *env, jint n)
{
  jint *p = malloc ((size_t) n * sizeof (jint));
  if (p == NULL)
    raise (env, "java/lang/OutOfMemoryError", "no memory for native bitmap");
  return p;
}

/* NV21: a full Y plane, then interleaved V and U for each 2x2 block.  */
JNIEXPORT void JNICALL
Java_eu_bririvan_anacam_YuvDecoder_decodeYUV420SP (JNIEnv *env, jclass c,
						   jintArray rgb,
						   jbyteArray yuv, jint w,
						   jint h, jboolean gray)
{
  jint *out = (*env)->GetPrimitiveArrayCritical (env, rgb, NULL);
  unsigned char *in = (*env)->GetPrimitiveArrayCritical (env, yuv, NULL);
  int i, j;

  for (j = 0; j < h; ++j)
    {
      const unsigned char *vu = in + w * h + (j >> 1) * w;
      for (i = 0; i < w; ++i)
	{
	  int y = in[j * w + i] - 16;
	  if (y < 0)
	    y = 0;
	  y *= 1192;

	  if (gray)
	    {
	      const int v = clamp (y);
	      out[j * w + i] = 0xff000000 | (v << 16) | (v << 8) | v;
	    }
	  else
	    {
	      const int v = vu[i & ~1] - 128;
	      const int u = vu[(i & ~1) + 1] - 128;
	      out[j * w + i] = 0xff000000 | (clamp (y + 1634 * v) << 16)
		| (clamp (y - 833 * v - 400 * u) << 8) | clamp (y + 2066 * u);
	    }
	}
    }

  (*env)->ReleasePrimitiveArrayCritical (env, yuv, in, JNI_ABORT);
  (*env)->ReleasePrimitiveArrayCritical (env, rgb, out, 0);
}

JNIEXPORT jlong JNICALL
Java_eu_bririvan_anacam_MyBitmap_copyToNative (JNIEnv *env, jclass c,
					       jintArray px)
{
  const jint n = (*env)->GetArrayLength (env, px);
  jint *p = alloc (env, n);
  if (p != NULL)
    (*env)->GetIntArrayRegion (env, px, 0, n, p);
  return (jlong) (intptr_t) p;
}

JNIEXPORT void JNICALL
Java_eu_bririvan_anacam_MyBitmap_freeNative (JNIEnv *env, jclass c, jlong px)
{
  free (PIXELS (px));
}

JNIEXPORT void JNICALL
Java_eu_bririvan_anacam_MyBitmap_doGrayscale___3I (JNIEnv *env, jclass c,
						   jintArray px)
{
  const jint n = (*env)->GetArrayLength (env, px);
  jint *p = (*env)->GetPrimitiveArrayCritical (env, px, NULL);
  grey_all (p, n);
  (*env)->ReleasePrimitiveArrayCritical (env, px, p, 0);
}

JNIEXPORT void JNICALL
Java_eu_bririvan_anacam_MyBitmap_doGrayscale__JI (JNIEnv *env, jclass c,
						  jlong px, jint n)
{
  grey_all (PIXELS (px), n);
}

JNIEXPORT void JNICALL
Java_eu_bririvan_anacam_MyBitmap_saveToJpeg (JNIEnv *env, jclass c, jlong px,
					     jint w, jint h, jstring fn,
					     jint q)
{
  struct jpeg_compress_struct cinfo;
  struct error jerr;
  const jint *p = PIXELS (px);
  const char *name = (*env)->GetStringUTFChars (env, fn, NULL);
  FILE *f = fopen (name, "wb");
  unsigned char *row;
  jint i;

  if (f == NULL)
    {
      char msg[1024];
      snprintf (msg, sizeof (msg), "%s: %s", name, strerror (errno));
      (*env)->ReleaseStringUTFChars (env, fn, name);
      raise (env, "java/io/IOException", msg);
      return;
    }
  (*env)->ReleaseStringUTFChars (env, fn, name);

  row = malloc ((size_t) w * 3);
  cinfo.err = jpeg_std_error (&jerr.mgr);
  jerr.mgr.error_exit = error_exit;
  if (setjmp (jerr.back))
    {
      /* A write failed, e.g. on a full storage: close and throw.  */
      char msg[JMSG_LENGTH_MAX];
      (*jerr.mgr.format_message) ((j_common_ptr) &cinfo, msg);
      jpeg_destroy_compress (&cinfo);
      free (row);
      fclose (f);
      raise (env, "java/io/IOException", msg);
      return;
    }
  jpeg_create_compress (&cinfo);
  jpeg_stdio_dest (&cinfo, f);
  cinfo.image_width = w;
  cinfo.image_height = h;
  cinfo.input_components = 3;
  cinfo.in_color_space = JCS_RGB;
  jpeg_set_defaults (&cinfo);
  jpeg_set_quality (&cinfo, q, TRUE);
  jpeg_start_compress (&cinfo, TRUE);

  while (cinfo.next_scanline < cinfo.image_height)
    {
      const jint *src = p + (size_t) cinfo.next_scanline * w;
      for (i = 0; i < w; ++i)
	{
	  row[3 * i] = (src[i] >> 16) & 0xff;
	  row[3 * i + 1] = (src[i] >> 8) & 0xff;
	  row[3 * i + 2] = src[i] & 0xff;
	}
      jpeg_write_scanlines (&cinfo, &row, 1);
    }

  jpeg_finish_compress (&cinfo);
  jpeg_destroy_compress (&cinfo);
  free (row);
  fclose (f);
}

JNIEXPORT void JNICALL
Java_eu_bririvan_anacam_MyBitmap_loadJpeg (JNIEnv *env, jobject self,
					   jbyteArray buf)
{
  struct jpeg_decompress_struct cinfo;
  struct jpeg_error_mgr jerr;
  const jint len = (*env)->GetArrayLength (env, buf);
  jbyte *data = (*env)->GetByteArrayElements (env, buf, NULL);
  jclass cls = (*env)->GetObjectClass (env, self);
  unsigned char *row;
  jint *p;
  jint w, h, i;

  cinfo.err = jpeg_std_error (&jerr);
  jpeg_create_decompress (&cinfo);
  jpeg_mem_src (&cinfo, (unsigned char *) data, len);
  jpeg_read_header (&cinfo, TRUE);
  cinfo.out_color_space = JCS_RGB;
  jpeg_start_decompress (&cinfo);
  w = cinfo.output_width;
  h = cinfo.output_height;

  p = alloc (env, w * h);
  row = malloc ((size_t) w * 3);
  while (p != NULL && cinfo.output_scanline < cinfo.output_height)
    {
      jint *dst = p + (size_t) cinfo.output_scanline * w;
      jpeg_read_scanlines (&cinfo, &row, 1);
      for (i = 0; i < w; ++i)
	dst[i] = 0xff000000 | (row[3 * i] << 16) | (row[3 * i + 1] << 8)
	  | row[3 * i + 2];
    }

  if (p != NULL)
    jpeg_finish_decompress (&cinfo);
  jpeg_destroy_decompress (&cinfo);
  free (row);
  (*env)->ReleaseByteArrayElements (env, buf, data, JNI_ABORT);
  if (p == NULL)
    return;

  (*env)->SetLongField (env, self,
			(*env)->GetFieldID (env, cls, "nativeData", "J"),
			(jlong) (intptr_t) p);
  (*env)->SetIntField (env, self, (*env)->GetFieldID (env, cls, "width", "I"),
		       w);
  (*env)->SetIntField (env, self, (*env)->GetFieldID (env, cls, "height", "I"),
		       h);
}

JNIEXPORT jlong JNICALL
Java_eu_bririvan_anacam_Anaglyph_doCombine__IIJJI (JNIEnv *env, jclass c,
						   jint c1, jint c2,
						   jlong p1, jlong p2, jint n)
{
  jint *p = alloc (env, n);
  if (p != NULL)
    combine (c1, c2, PIXELS (p1), PIXELS (p2), p, n);
  return (jlong) (intptr_t) p;
}

JNIEXPORT void JNICALL
Java_eu_bririvan_anacam_Anaglyph_doCombine__IIJJ_3I (JNIEnv *env, jclass c,
						     jint c1, jint c2,
						     jlong p1, jlong p2,
						     jintArray dst)
{
  const jint n = (*env)->GetArrayLength (env, dst);
  jint *p = (*env)->GetPrimitiveArrayCritical (env, dst, NULL);
  combine (c1, c2, PIXELS (p1), PIXELS (p2), p, n);
  (*env)->ReleasePrimitiveArrayCritical (env, dst, p, 0);
}
