package expo.modules.proximawidget;

public final class R {
  private R() {}
}
