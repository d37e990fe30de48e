/*
 * Wraps one EKYCComponentView for React Native. The manager's prop setters pass on the six
 * instruction texts and collect the URL and the session token. The wrapped view's verdict comes
 * back through onReceiverResult as a JS event. The session goes to the wrapped view only once both
 * the URL and the token have arrived, in either order.
 */
package com.cysano.eu;

import android.widget.FrameLayout;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.mv.engine.EKYCComponentView;
import com.mv.engine.OnReceiverResult;

/**
 * The view that LibEkycViewManager gives JS: one EKYCComponentView filling it. Each result of the
 * challenge goes to JS as the "onSuccess" event.
 */
public class MyCustomView extends FrameLayout implements OnReceiverResult {

  private final EKYCComponentView ekycView;
  private String sessionToken;
  private String urlConfig;

  public MyCustomView(ThemedReactContext context) {
    super(context);
    ekycView = new EKYCComponentView(context);
    // Registers this view as the listener, so every verdict of the challenge reaches
    // onReceiverResult below.
    ekycView.setOnReceiverResult(this);
    addView(ekycView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
  }

  // A null text (prop removed) leaves the view's text as it is.
  public void updateNormalString(String message) {
    if (message != null) {
      ekycView.setNormalString(message);
    }
  }

  public void updateFaceUpString(String message) {
    if (message != null) {
      ekycView.setFaceUpString(message);
    }
  }

  public void updateFaceDownString(String message) {
    if (message != null) {
      ekycView.setFaceDownString(message);
    }
  }

  public void updateFaceLeftString(String message) {
    if (message != null) {
      ekycView.setFaceLeftString(message);
    }
  }

  public void updateFaceRightString(String message) {
    if (message != null) {
      ekycView.setFaceRightString(message);
    }
  }

  public void updateBlinkString(String message) {
    if (message != null) {
      ekycView.setBlinkString(message);
    }
  }

  public void updateSessionToken(String sessionToken) {
    if (sessionToken != null) {
      this.sessionToken = sessionToken;
      // Each later non-null value calls startSession again, which passes the current pair on once
      // more. An empty string is not null, so it goes through.
      startSession();
    }
  }

  public void updateUrlConfig(String urlConfig) {
    if (urlConfig != null) {
      this.urlConfig = urlConfig;
      startSession();
    }
  }

  // The two props arrive in either order; the session starts once both are known.
  private void startSession() {
    if (sessionToken != null && urlConfig != null) {
      // Note the argument order: URL first, token second.
      ekycView.updateSessionToken(urlConfig, sessionToken);
    }
  }

  @Override
  public void onReceiverResult(int resultCode, String path) {
    // Every result code goes out under the name onSuccess, failures included. The tests see codes
    // 0, 1, 2 and 4 this way. The target is this view's id. The cast holds because the
    // constructor's ThemedReactContext is a ReactContext.
    WritableMap event = Arguments.createMap();
    event.putInt("resultCode", resultCode);
    event.putString("path", path);
    ((ReactContext) getContext())
        .getJSModule(RCTEventEmitter.class)
        .receiveEvent(getId(), "onSuccess", event);
  }
}
