// Stand-in for react-native-webrtc's WebRTCModuleOptions: the options the app sets at start.
package com.oney.WebRTCModule;

public class WebRTCModuleOptions {
  private static final WebRTCModuleOptions INSTANCE = new WebRTCModuleOptions();

  public boolean enableMediaProjectionService;

  public static WebRTCModuleOptions getInstance() {
    return INSTANCE;
  }
}
