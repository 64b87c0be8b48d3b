package expo.modules.backgroundupload;

public final class R {
  private R() {}
}
