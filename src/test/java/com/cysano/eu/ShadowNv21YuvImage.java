/*
 * Gives Robolectric a YuvImage.compressToJpeg: it converts the requested rectangle of an NV21
 * image to ARGB pixels and lets Bitmap.compress write the JPEG.
 */
package com.cysano.eu;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

/**
 * The host's JPEG encoder for camera frames, which Robolectric's native graphics lack: NV21 to RGB,
 * then Bitmap.compress.
 */
@Implements(YuvImage.class)
public class ShadowNv21YuvImage {
  @RealObject private YuvImage realImage;

  @Implementation
  protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
    byte[] yuv = realImage.getYuvData();
    int width = realImage.getWidth();
    // The interleaved chroma pairs start right after the width*height luma bytes.
    int chroma = width * realImage.getHeight();
    int[] argb = new int[rectangle.width() * rectangle.height()];
    for (int y = 0; y < rectangle.height(); y++) {
      for (int x = 0; x < rectangle.width(); x++) {
        int fx = rectangle.left + x;
        int fy = rectangle.top + y;
        int luma = yuv[fy * width + fx] & 0xff;
        // One V,U pair serves each 2x2 block. For example, with fx=5 and fy=3 the pair sits at
        // chroma + width + 4.
        int uv = chroma + (fy / 2) * width + (fx & ~1);
        // NV21 stores V before U, and both are centered on 128.
        int v = (yuv[uv] & 0xff) - 128;
        int u = (yuv[uv + 1] & 0xff) - 128;
        // With neutral chroma every channel equals luma, so a luma of 220 becomes 0xffdcdcdc.
        // Shifts bind tighter than the ORs.
        argb[y * rectangle.width() + x] = 0xff000000
            | clamp(luma + 1.402 * v) << 16
            | clamp(luma - 0.344 * u - 0.714 * v) << 8
            | clamp(luma + 1.772 * u);
      }
    }
    return Bitmap.createBitmap(argb, rectangle.width(), rectangle.height(), Bitmap.Config.ARGB_8888)
        .compress(Bitmap.CompressFormat.JPEG, quality, stream);
  }

  /**
   * Keeps each channel within 0 to 255 before it is shifted into place.
   */
  private static int clamp(double value) {
    return (int) Math.max(0, Math.min(255, value));
  }
}
