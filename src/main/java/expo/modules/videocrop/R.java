package expo.modules.videocrop;

public final class R {
  private R() {}
}
