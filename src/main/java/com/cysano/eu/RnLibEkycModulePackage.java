/*
 * Plugs the eKYC view into a React Native app: it provides no native modules and one view manager,
 * LibEkycViewManager, so the app can render RNLibEkycModuleView from JavaScript.
 */
package com.cysano.eu;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

public class RnLibEkycModulePackage implements ReactPackage {

  @Override
  public @Nonnull List<NativeModule> createNativeModules(@Nonnull ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }

  @Override
  public @Nonnull List<ViewManager> createViewManagers(@Nonnull ReactApplicationContext reactContext) {
    // A fresh manager is created each time React Native asks this package for its view managers.
    return Arrays.<ViewManager>asList(
            new LibEkycViewManager()
    );
  }
}
