/*
 * Exposes a native view to React Native JavaScript under the name RNLibEkycModuleView and backs
 * each instance with a MyCustomView. String props set in JavaScript (normal, the four face
 * directions, blink, sessionToken and urlConfig) arrive through the @ReactProp setters, and each
 * setter forwards its value to the matching update method on the view. A bubbling onSuccess event
 * is also declared, so the view can deliver events to an onSuccess handler in JavaScript.
 */
package com.cysano.eu;

import android.util.Log;
import android.view.View;

import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

import javax.annotation.Nonnull;

public class LibEkycViewManager extends SimpleViewManager<View> {

  @Override
  protected @Nonnull View createViewInstance(@Nonnull final ThemedReactContext reactContext) {
    // A new view is built for each mounted component, and it receives the themed context of the
    // tree it joins.
    return new MyCustomView(reactContext);
  }

  @Override
  public Map getExportedCustomBubblingEventTypeConstants() {
    // Maps the native event name onSuccess to the bubbled registration name onSuccess, so that
    // JavaScript can receive the event through an onSuccess prop.
    return MapBuilder.builder()
    .put(
      "onSuccess",
      MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onSuccess"))).build();
  }

  @ReactProp(name = "normal")
  public void setNormalString(final View view, final String message) {
    // The manager is typed on plain View, so each setter checks the type before casting and
    // ignores any other view. The message may be null when JavaScript removes the prop.
    if (view instanceof MyCustomView) {
      ((MyCustomView) view).updateNormalString(message);
    }
  }

  @ReactProp(name = "faceUp")
  public void setFaceUpString(final View view, final String message) {
    if (view instanceof MyCustomView) {
      ((MyCustomView) view).updateFaceUpString(message);
    }
  }

  @ReactProp(name = "faceDown")
  public void setFaceDownString(final View view, final String message) {
    if (view instanceof MyCustomView) {
      ((MyCustomView) view).updateFaceDownString(message);
    }
  }

  @ReactProp(name = "faceLeft")
  public void setFaceLeftString(final View view, final String message) {
    if (view instanceof MyCustomView) {
      ((MyCustomView) view).updateFaceLeftString(message);
    }
  }

  @ReactProp(name = "faceRight")
  public void setFaceRightString(final View view, final String message) {
    if (view instanceof MyCustomView) {
      ((MyCustomView) view).updateFaceRightString(message);
    }
  }

  @ReactProp(name = "blink")
  public void setFaceBlinkString(final View view, final String message) {
    if (view instanceof MyCustomView) {
      ((MyCustomView) view).updateBlinkString(message);
    }
  }

  @ReactProp(name = "sessionToken")
  public void setSessionToken(final View view, final String message) {
    if (view instanceof MyCustomView) {
      ((MyCustomView) view).updateSessionToken(message);
    }
  }

  @ReactProp(name = "urlConfig")
  public void setUrlConfig(final View view, final String message) {
    // Logs at error level every time urlConfig is set.
    Log.e("'CustomView", "setUrlConfig");
    if (view instanceof MyCustomView) {
      ((MyCustomView) view).updateUrlConfig(message);
    }
  }

  @Override
  public @Nonnull String getName() {
    // JavaScript must look up the component by this exact name.
    return "RNLibEkycModuleView";
  }
}
