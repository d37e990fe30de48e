/*
 * Runs the whole challenge on recorded camera frames instead of synthetic ones. It sets the texts
 * and the session through the view manager. It then feeds one frame every 100 ms until JS receives
 * an event or 70 s pass, printing each new instruction and each result. PNG snapshots of the view
 * are written at the first instruction and at each result.
 */
package com.cysano.eu;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.facebook.react.bridge.WritableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The start: React Native and the phone played by EkycHost, the view taken from the package. Run as
 * the README says, with -Dekyc.frames (a folder of 640x480 NV21 frames, taken in name order, in a
 * loop, one each 100 ms), -Dekyc.token, -Dekyc.url and -Dekyc.pictures (where the PNGs of the view go).
 */
@RunWith(RobolectricTestRunner.class)
public class EkycExample {

  @Test
  public void run() throws Exception {
    File[] frames = new File(System.getProperty("ekyc.frames")).listFiles();
    // Frames are fed in sorted file-name order. The index wraps with a modulo, so a short folder
    // is replayed from its start.
    Arrays.sort(frames);
    File pictures = new File(System.getProperty("ekyc.pictures", "target/ekyc-pictures"));
    pictures.mkdirs();
    try (EkycHost host = new EkycHost()) {
      host.setTexts("Look straight at the camera", "Raise your chin", "Lower your chin",
          "Turn your head left", "Turn your head right", "Close your eyes");
      // A missing token falls back to the empty string, which still reaches the view. LibEkycTest
      // shows that an empty token ends with code 1.
      host.manager.setSessionToken(host.view, System.getProperty("ekyc.token", ""));
      host.manager.setUrlConfig(host.view, System.getProperty("ekyc.url", ""));
      long end = System.currentTimeMillis() + 70000;
      String shown = "";
      for (int next = 0; host.events.isEmpty() && System.currentTimeMillis() < end; next++) {
        host.feed(Files.readAllBytes(frames[next % frames.length].toPath()));
        // Runs the main looper, so the view's work for this frame and any posted result happen
        // before the instruction is read.
        host.idle();
        String instruction = host.instruction();
        if (!instruction.isEmpty() && !instruction.equals(shown)) {
          System.out.println("instruction: " + instruction);
          // Only the first instruction shown gets a picture; later changes are only printed.
          if (shown.isEmpty()) {
            snapshot(host, new File(pictures, "first-instruction.png"));
          }
          shown = instruction;
        }
        Thread.sleep(100);
      }
      for (EkycHost.Event event : host.events) {
        WritableMap payload = event.payload;
        File portrait = new File(payload.getString("path"));
        System.out.println("event: " + event.name + " resultCode=" + payload.getInt("resultCode")
            + " path=" + portrait + " exists=" + portrait.exists() + " size=" + portrait.length());
        // Each event overwrites the same result.png.
        snapshot(host, new File(pictures, "result.png"));
      }
      if (host.events.isEmpty()) {
        System.out.println("no event within 70 s");
      }
    }
  }

  private static void snapshot(EkycHost host, File file) throws IOException {
    Bitmap bitmap = Bitmap.createBitmap(host.view.getWidth(), host.view.getHeight(), Bitmap.Config.ARGB_8888);
    host.view.draw(new Canvas(bitmap));
    try (OutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("picture: " + file);
  }
}
