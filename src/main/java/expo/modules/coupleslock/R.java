package expo.modules.coupleslock;

public final class R {
  private R() {}
}
