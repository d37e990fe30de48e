/*
 * Drives the view end to end through EkycHost with synthetic NV21 frames and checks what JS sees:
 * the instruction shown, when the model files appear, which result code arrives and where the
 * portrait is. poses maps each instruction text to a frame that satisfies it, so runUntil can
 * answer whatever step the view asks for. The last three tests call EngineWrapper, FaceDetector
 * and assetFilePath directly. The timings asserted are real wall-clock times, because runUntil
 * sleeps between rounds.
 */
package com.cysano.eu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.mv.engine.EngineWrapper;
import com.mv.engine.FaceDetector;
import com.mv.engine.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedConstruction;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LibEkycTest {
  private static final String URL = "https://config.invalid/ekyc";
  private static final String TOKEN = "session-token";
  /**
   * The five asset files expected under the app's headpose folder once a session starts.
   */
  private static final String[] MODELS = {
      "data1.dat", "data2.dat", "model_qua_bin.dat", "model_qua_param.dat", "face_landmark.tflite"};
  /** A face inside the guide, looking straight. */
  private static final byte[] NORMAL = EkycHost.frame(120, 160, 360, 480);
  private static final Map<String, byte[]> DEFAULT_POSES =
      poses("Normal", "Face up", "Face down", "Face left", "Face right", "Blink");

  /** The frame that matches each instruction text. The view asks a turn to the left as the mirror pose. */
  private static Map<String, byte[]> poses(
      String normal, String up, String down, String left, String right, String blink) {
    Map<String, byte[]> poses = new HashMap<>();
    poses.put(normal, NORMAL);
    // Up and down slide the same 240-wide box to the top (rows 0 to 200) or to the bottom (rows
    // 440 to 640) of the upright picture.
    poses.put(up, EkycHost.frame(120, 0, 360, 200));
    poses.put(down, EkycHost.frame(120, 440, 360, 640));
    // Left puts the box on the right side (columns 330 to 480), and right puts it on the left side
    // (columns 0 to 150).
    poses.put(left, EkycHost.frame(330, 220, 480, 420));
    poses.put(right, EkycHost.frame(0, 220, 150, 420));
    // Blink is the normal box with rows 240 to 260 left dark.
    poses.put(blink, EkycHost.frame(120, 160, 360, 480, 1, 240, 260));
    return poses;
  }

  /**
   * Token before URL; either order starts the session, since MyCustomView.startSession waits for
   * both.
   */
  private static EkycHost startedHost() {
    EkycHost host = new EkycHost();
    host.manager.setSessionToken(host.view, TOKEN);
    host.manager.setUrlConfig(host.view, URL);
    return host;
  }

  private static int resultCode(EkycHost host) {
    // Reads the first event only; the tests call this after runUntil has seen at least one.
    return host.events.get(0).payload.getInt("resultCode");
  }

  @Test
  public void packageRegistersTheViewManagerWithItsOnSuccessEvent() {
    RnLibEkycModulePackage reactPackage = new RnLibEkycModulePackage();
    ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    assertTrue(reactPackage.createNativeModules(context).isEmpty());
    List<ViewManager> managers = reactPackage.createViewManagers(context);
    assertEquals(1, managers.size());
    assertEquals("RNLibEkycModuleView", managers.get(0).getName());
    // onSuccess must be exported as a bubbling event type, or JS would not receive what
    // MyCustomView sends under that name.
    Map<?, ?> onSuccess = (Map<?, ?>) managers.get(0).getExportedCustomBubblingEventTypeConstants().get("onSuccess");
    assertEquals("onSuccess", ((Map<?, ?>) onSuccess.get("phasedRegistrationNames")).get("bubbled"));
  }

  @Test
  public void textPropsSetTheInstructionsAndARemovedPropLeavesThem() throws Exception {
    try (EkycHost host = new EkycHost()) {
      host.setTexts("Look straight", "Chin up", "Chin down", "Turn left", "Turn right", "Close your eyes");
      // A null text must leave "Look straight" in place, which the assertions below check.
      host.manager.setNormalString(host.view, null);
      host.manager.setSessionToken(host.view, TOKEN);
      host.manager.setUrlConfig(host.view, URL);
      // No frames are fed: the first instruction appears without any face.
      assertTrue(host.runUntil(() -> !host.instruction().isEmpty(), 5000, null));
      assertEquals("Look straight", host.instruction());
      // The current step's text is also written to the first title row.
      assertEquals("Look straight", host.text(R.id.tv_title1));

      Map<String, byte[]> custom =
          poses("Look straight", "Chin up", "Chin down", "Turn left", "Turn right", "Close your eyes");
      // Feeding the matching pose for whatever is shown moves the view on to a step whose text is
      // one of the custom ones. That text is echoed in the second title row.
      assertTrue(host.runUntil(() -> !host.instruction().equals("Look straight"), 5000, custom::get));
      assertTrue(custom.containsKey(host.instruction()));
      assertEquals(host.instruction(), host.text(R.id.tv_title2));
    }
  }

  @Test
  public void sessionStartsOnceUrlAndTokenAreBothGiven() throws Exception {
    try (EkycHost host = new EkycHost()) {
      File models = new File(host.activity.getFilesDir(), "headpose");
      host.manager.setUrlConfig(host.view, URL);
      // With only the URL set, 300 ms pass without the model folder appearing.
      Thread.sleep(300);
      assertFalse(models.exists());

      host.manager.setSessionToken(host.view, TOKEN);
      long start = System.currentTimeMillis();
      assertTrue(host.runUntil(() -> host.instruction().equals("Normal"), 5000, null));
      // At least 2 s pass between the token and the first instruction.
      assertTrue(System.currentTimeMillis() - start >= 2000);
      for (String model : MODELS) {
        assertTrue(model, new File(models, model).exists());
      }
    }
  }

  @Test
  public void threePassesEndWithCodeZeroAndThePortraitSentToJs() throws Exception {
    try (EkycHost host = startedHost()) {
      // Answers each instruction with its pose until the one event arrives; 20 s covers all the
      // passes.
      assertTrue(host.runUntil(() -> !host.events.isEmpty(), 20000, DEFAULT_POSES::get));
      EkycHost.Event event = host.events.get(0);
      assertEquals(EkycHost.VIEW_TAG, event.target);
      assertEquals("onSuccess", event.name);
      assertEquals(0, event.payload.getInt("resultCode"));
      Bitmap portrait = BitmapFactory.decodeFile(event.payload.getString("path"));
      // The portrait has the upright size of 480x640, not the raw 640x480 of the frames.
      assertEquals(480, portrait.getWidth());
      assertEquals(640, portrait.getHeight());
      assertEquals(1, host.events.size());
    }
  }

  @Test
  public void theNormalPosePassesOnlyInsideTheGuideAndAboveTheScoreThreshold() throws Exception {
    try (EkycHost host = startedHost()) {
      // Where a passed normal step leaves its portrait.
      File portrait = new File(host.activity.getDir("portrait_image", Context.MODE_PRIVATE), "image_portrait.jpg");
      assertTrue(host.runUntil(() -> host.instruction().equals("Normal"), 5000, null));
      // A 120x120 box at the same center as NORMAL, half its size each way.
      byte[] outsideGuide = EkycHost.frame(180, 260, 300, 380);
      // The full NORMAL box with only every third row lit.
      byte[] lowScore = EkycHost.frame(120, 160, 360, 480, 3, 0, 0);
      // Neither frame gets past Normal in its window, and no portrait is written.
      assertFalse(host.runUntil(() -> !host.instruction().equals("Normal"), 1800, text -> outsideGuide));
      assertFalse(host.runUntil(() -> !host.instruction().equals("Normal"), 1200, text -> lowScore));
      assertFalse(portrait.exists());
      // The full NORMAL frame passes within 1.5 s and writes the portrait.
      assertTrue(host.runUntil(() -> !host.instruction().equals("Normal"), 1500, text -> NORMAL));
      assertTrue(portrait.exists());
    }
  }

  @Test
  public void failsTakeAPassBackAndMoreThanTwoInARowEndWithCodeTwo() throws Exception {
    try (EkycHost host = startedHost()) {
      // After two passes the third step stands in the third title row.
      assertTrue(host.runUntil(() -> !host.text(R.id.tv_title3).isEmpty(), 15000, DEFAULT_POSES::get));
      long start = System.currentTimeMillis();
      // The normal pose matches no later step: the fail after 5 s takes the second pass back.
      assertTrue(host.runUntil(() -> host.text(R.id.tv_title3).isEmpty(), 8000, text -> NORMAL));
      // The take-back comes no sooner than 5 s after NORMAL began to be fed.
      assertTrue(System.currentTimeMillis() - start >= 5000);
      // Keeping on with NORMAL gives more fails in a row, which end the run with code 2.
      assertTrue(host.runUntil(() -> !host.events.isEmpty(), 15000, text -> NORMAL));
      assertEquals(2, resultCode(host));
    }
  }

  @Test
  public void anEmptyTokenIsAConfigErrorWithCodeOne() throws Exception {
    try (EkycHost host = new EkycHost()) {
      host.manager.setUrlConfig(host.view, URL);
      // An empty string passes MyCustomView's null check, so the session starts and fails within 5
      // s with code 1.
      host.manager.setSessionToken(host.view, "");
      assertTrue(host.runUntil(() -> !host.events.isEmpty(), 5000, null));
      assertEquals(1, resultCode(host));
    }
  }

  @Test
  public void sixtySecondsAfterTheViewIsMadeEndWithCodeFour() throws Exception {
    // Taken before the host is made, since the 60 s are counted from the view's creation.
    long start = System.currentTimeMillis();
    // Neither camera opens (no permission, or busy): the view stands without one until the limit.
    try (MockedStatic<Camera> cameras = mockStatic(Camera.class)) {
      // Every Camera.open call throws, whatever the camera id.
      cameras.when(() -> Camera.open(anyInt())).thenThrow(new RuntimeException("camera busy"));
      try (EkycHost host = new EkycHost()) {
        // 70 s leaves room past the 60 s limit.
        assertTrue(host.runUntil(() -> !host.events.isEmpty(), 70000, null));
        assertTrue(System.currentTimeMillis() - start >= 60000);
        assertEquals(4, resultCode(host));
      }
    }
  }

  @Test
  public void engineWrapperDetectsChecksBlurAndMakesSessionsForALibraryCaller() {
    Context context = RuntimeEnvironment.getApplication();
    EngineWrapper engine = new EngineWrapper(context);
    assertEquals(0, engine.init(URL, TOKEN));
    // Orientation 7 turns the raw frame upright, as the view does.
    assertEquals(EngineWrapper.HEAD_POSE_NORMAL, engine.detect(NORMAL, 640, 480, 7, false).getHeadPose());
    // An all-dark frame holds no face, so detect returns null.
    assertNull(engine.detect(new byte[640 * 480 * 3 / 2], 640, 480, 7, false));

    Bitmap bitmap = Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.BLACK);
    assertNull(engine.detect(bitmap, false));
    // checkBlur gives 1 for the uniform black bitmap when 10 is its second argument.
    assertEquals(1, engine.checkBlur(bitmap, 10));
    Paint white = new Paint();
    white.setColor(Color.WHITE);
    new Canvas(bitmap).drawRect(12, 16, 36, 48, white);
    // A white 24x32 box in the middle of the 48x64 bitmap is enough for a face to be found.
    assertNotNull(engine.detect(bitmap, false));

    // generateSession gives the same value for the same token and a different value for a
    // different token.
    assertEquals(engine.generateSession(TOKEN), engine.generateSession(TOKEN));
    assertNotEquals(engine.generateSession(TOKEN), engine.generateSession("another-token"));
    engine.destroy();

    // A blink check asked for on a bitmap reaches the detector.
    try (MockedConstruction<FaceDetector> detectors = mockConstruction(FaceDetector.class)) {
      new EngineWrapper(context).detect(bitmap, true);
      // The true flag reaches detectBitmap unchanged.
      verify(detectors.constructed().get(0)).detectBitmap(bitmap, true);
    }
  }

  @Test
  public void faceDetectorRefusesAFrameOfTheWrongSizeAndABitmapThatIsNotArgb8888() {
    EngineWrapper engine = new EngineWrapper(RuntimeEnvironment.getApplication());
    // A 640x480 luma plane without its chroma half is refused.
    assertThrows(IllegalArgumentException.class, () -> engine.detect(new byte[640 * 480], 640, 480, 7, false));
    Bitmap rgb565 = Bitmap.createBitmap(8, 8, Bitmap.Config.RGB_565);
    // Both the blur check and a direct FaceDetector.detect refuse RGB_565 bitmaps.
    assertThrows(IllegalArgumentException.class, () -> engine.checkBlur(rgb565, 10));
    assertThrows(IllegalArgumentException.class, () -> new FaceDetector().detect(rgb565));
  }

  @Test
  public void aModelAssetIsCopiedOnceAndAMissingOrBrokenOneGivesAnEmptyPath() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    EngineWrapper engine = new EngineWrapper(context);
    File copy = new File(engine.assetFilePath(context, "data1.dat"));
    Files.write(copy.toPath(), "kept".getBytes("UTF-8"));
    // A second call finds the existing copy and returns its path without overwriting the changed
    // content.
    assertEquals(copy.getPath(), engine.assetFilePath(context, "data1.dat"));
    assertEquals("kept", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));
    // An asset that does not exist gives an empty path.
    assertEquals("", engine.assetFilePath(context, "missing.dat"));

    // A copy that breaks midway leaves no file behind, so the next call copies the asset again.
    AssetManager assets = mock(AssetManager.class);
    when(assets.open("headpose/data2.dat")).thenReturn(new InputStream() {
      @Override
      public int read() throws IOException {
        throw new IOException("disk full");
      }
    });
    Context failing = new ContextWrapper(context) {
      @Override
      public AssetManager getAssets() {
        return assets;
      }
    };
    assertEquals("", engine.assetFilePath(failing, "data2.dat"));
    // available() on the real asset stream stands for its full size in the final comparison.
    long size = context.getAssets().open("headpose/data2.dat").available();
    assertEquals(size, new File(engine.assetFilePath(context, "data2.dat")).length());
  }
}
