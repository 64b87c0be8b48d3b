package expo.modules.callwindow;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int call_window_camera_off = 2131230919;
    public static int call_window_camera_on = 2131230920;
    public static int call_window_hang_up = 2131230921;
  }
}
