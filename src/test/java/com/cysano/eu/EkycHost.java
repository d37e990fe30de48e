package com.cysano.eu;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.mv.engine.R;

import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/**
 * Plays React Native's and the phone's part for the tests and the example: an Activity, a
 * ReactApplicationContext whose JS event emitter records what it receives, a front camera, the
 * surface callbacks and the frames. The view comes from RnLibEkycModulePackage's view manager.
 */
class EkycHost implements AutoCloseable {
  /**
   * Set as the view's id, so it is the target MyCustomView reports with each event.
   */
  static final int VIEW_TAG = 11;

  /** One onSuccess (or other) event that JS received. */
  static final class Event {
    final int target;
    final String name;
    final WritableMap payload;

    Event(int target, String name, WritableMap payload) {
      this.target = target;
      this.name = name;
      this.payload = payload;
    }
  }

  final List<Event> events = new ArrayList<>();
  final Activity activity;
  final LibEkycViewManager manager;
  final MyCustomView view;
  private final MockedStatic<Arguments> arguments;
  private final Camera.PreviewCallback camera;

  EkycHost() {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    Camera.CameraInfo front = new Camera.CameraInfo();
    front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    front.orientation = 270;
    // Registered before the view is made, so it is in place by the time the surface callbacks
    // below run.
    ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, front);

    CatalystInstance catalyst = mock(CatalystInstance.class);
    // initializeWithInstance reads the queue configuration from the instance, so this must not
    // return null.
    when(catalyst.getReactQueueConfiguration()).thenReturn(mock(ReactQueueConfiguration.class));
    when(catalyst.getJSModule(RCTEventEmitter.class)).thenReturn(new RCTEventEmitter() {
      @Override
      public void receiveEvent(int target, String name, WritableMap payload) {
        // Every event the view sends lands here in arrival order; the tests read events.get(0) as
        // the first result.
        events.add(new Event(target, name, payload));
      }

      @Override
      public void receiveTouches(String name, WritableArray touches, WritableArray changed) {
      }
    });
    ReactApplicationContext reactContext = new ReactApplicationContext(activity.getApplicationContext());
    reactContext.initializeWithInstance(catalyst);

    // The package's first view manager is taken to be LibEkycViewManager; the cast fails
    // otherwise.
    manager = (LibEkycViewManager) new RnLibEkycModulePackage().createViewManagers(reactContext).get(0);
    view = (MyCustomView) manager.createView(new ThemedReactContext(reactContext, activity), null);
    view.setId(VIEW_TAG);
    activity.setContentView(view);

    ShadowSurfaceView.FakeSurfaceHolder holder =
        shadowOf((SurfaceView) view.findViewById(R.id.surface_view)).getFakeSurfaceHolder();
    // Takes the first callback the view registered on its SurfaceView and plays the surface
    // lifecycle at 640x480 NV21.
    SurfaceHolder.Callback callback = holder.getCallbacks().iterator().next();
    callback.surfaceCreated(holder);
    callback.surfaceChanged(holder, ImageFormat.NV21, 640, 480);
    // The same callback object also takes preview frames, so feed can hand frames to it directly.
    camera = (Camera.PreviewCallback) callback;
    arguments = Mockito.mockStatic(Arguments.class);
    // Each createMap call then returns a fresh JavaOnlyMap, so event payloads are plain Java maps
    // the tests can read. This static mock stays active until close.
    arguments.when(Arguments::createMap).thenAnswer(invocation -> new JavaOnlyMap());
    // Runs whatever the view posted while it was being set up.
    idle();
  }

  /** Sets the six instruction texts through the manager's @ReactProp setters, as React Native does. */
  void setTexts(String normal, String faceUp, String faceDown, String faceLeft, String faceRight, String blink) {
    manager.setNormalString(view, normal);
    manager.setFaceUpString(view, faceUp);
    manager.setFaceDownString(view, faceDown);
    manager.setFaceLeftString(view, faceLeft);
    manager.setFaceRightString(view, faceRight);
    manager.setFaceBlinkString(view, blink);
  }

  String text(int id) {
    return ((TextView) view.findViewById(id)).getText().toString();
  }

  String instruction() {
    return text(R.id.tv_content);
  }

  void feed(byte[] frame) {
    camera.onPreviewFrame(frame, null);
  }

  void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Runs the main looper in real time until done, feeding every 100 ms the frame that frames gives
   * for the instruction shown (none for null). Returns whether done came true before the timeout.
   */
  boolean runUntil(BooleanSupplier done, long timeoutMillis, Function<String, byte[]> frames)
      throws InterruptedException {
    long end = System.currentTimeMillis() + timeoutMillis;
    while (System.currentTimeMillis() < end) {
      idle();
      if (done.getAsBoolean()) {
        return true;
      }
      // A null frame function, or a null answer for the current instruction, skips feeding for
      // that round while the clock still runs.
      byte[] frame = frames == null ? null : frames.apply(instruction());
      if (frame != null) {
        feed(frame);
        // A second idle lets the frame's outcome show before done is checked again.
        idle();
      }
      Thread.sleep(100);
    }
    return false;
  }

  /** Detaches the view, so that its timers' late posts never run, and ends the JS side. */
  @Override
  public void close() {
    ((ViewGroup) view.getParent()).removeView(view);
    // Runs the detach work before the static mock of Arguments is released.
    idle();
    arguments.close();
  }

  /**
   * A 640x480 NV21 frame whose upright picture (480x640, as the view's orientation 7 turns it) is
   * dark but for a bright box; only every rowStep-th row of it is lit, and the rows from gapTop to
   * gapBottom stay dark.
   */
  static byte[] frame(int left, int top, int right, int bottom, int rowStep, int gapTop, int gapBottom) {
    byte[] frame = new byte[640 * 480 * 3 / 2];
    // The chroma half after the 640*480 luma bytes is set to 128, which is neutral, so every pixel
    // is gray: 220 inside the box and 0 elsewhere.
    Arrays.fill(frame, 640 * 480, frame.length, (byte) 128);
    for (int uy = top; uy < bottom; uy++) {
      // With rowStep 3, only rows top, top+3, top+6 and so on are lit. A gap from 240 to 260
      // leaves a dark band across the box.
      if ((uy - top) % rowStep != 0 || (uy >= gapTop && uy < gapBottom)) {
        continue;
      }
      for (int ux = left; ux < right; ux++) {
        // Upright point (ux, uy) is stored at raw row 479-ux, column 639-uy. For example, ux=0,
        // uy=0 lands on index 479*640+639, the last luma byte, and ux=479, uy=639 lands on index
        // 0.
        frame[(479 - ux) * 640 + (639 - uy)] = (byte) 220;
      }
    }
    return frame;
  }

  static byte[] frame(int left, int top, int right, int bottom) {
    // A solid box: every row is lit, and the gap from 0 to 0 covers no row.
    return frame(left, top, right, bottom, 1, 0, 0);
  }
}
