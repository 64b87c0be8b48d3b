/*
 * Answers a WebView's requests to listed ad and tracking hosts with an empty 204 reply, so those
 * resources never load. A caller checks on() for the WebView first, then asks blocks() about each
 * request's URI, and returns the response from empty() when it says yes. HOSTS is one fixed set
 * shared by all WebViews, and a root entry in it covers every subdomain because blocks() strips
 * labels from the left.
 */
package com.reactnativecommunity.webview;

import android.net.Uri;
import android.view.View;
import android.view.ViewParent;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Android-нативный ad-блок для WebView.
 *
 * Запросы к известным рекламным/трекинг-доменам (корень и любой его поддомен)
 * получают пустой 204-ответ — картинка/скрипт/iframe не загружаются.
 *
 * Активируется ТОЛЬКО когда родительское вью помечено nativeID `proxima-adguard`.
 */
final class ProximaAdGuard {
  /**
   * Основные рекламные/popunder/трекинг домены (корень; покрывает все поддомены).
   * Никаких широких «.ads.» — только явные корни, чтобы не задеть контент.
   */
  private static final Set<String> HOSTS = new HashSet<>(Arrays.asList(new String[] {
    // Google рекламные
    "doubleclick.net", "googlesyndication.com", "googleadservices.com",
    "googletagservices.com", "adservice.google.com", "google-analytics.com",
    "googletagmanager.com", "imasdk.googleapis.com",
    // Popunder / clickunder / push-сети
    "popads.net", "popcash.net", "propellerads.com", "propellerclick.com",
    "onclickads.net", "onclkds.com", "adsterra.com", "adsterratools.com",
    "highperformanceformat.com", "highcpmgate.com", "effectiveratecpm.com",
    "profitablecpmrate.com", "profitablegatecpm.com", "exoclick.com", "exosrv.com",
    "exdynsrv.com", "juicyads.com", "hilltopads.net", "hilltopads.com",
    "clickadu.com", "clickaine.com", "a-ads.com", "adcash.com", "admaven.com",
    "ad-maven.com", "monetag.com", "mobmoon.com", "pushame.com", "richpush.co",
    "galaksion.com", "trafficjunky.net", "trafficstars.com", "tsyndicate.com",
    "plugrush.com", "adxpansion.com",
    // Native / recommendation widgets
    "mgid.com", "revcontent.com", "taboola.com", "outbrain.com",
    "zergnet.com", "bidvertiser.com", "popmyads.com", "poptm.com",
    "adspyglass.com", "acint.net", "dolohen.com",
    // Аналитика / SSP / DSP
    "whos.amung.us", "adnxs.com", "rubiconproject.com", "pubmatic.com",
    "openx.net", "criteo.com", "criteo.net", "casalemedia.com",
    "smartadserver.com", "adform.net", "amazon-adsystem.com",
    "media.net", "yieldmo.com", "sharethrough.com", "33across.com",
    "teads.tv", "spotxchange.com", "springserve.com", "lijit.com",
    "sovrn.com", "indexww.com", "contextweb.com", "gumgum.com",
    "undertone.com", "adroll.com", "moatads.com",
    "scorecardresearch.com", "quantserve.com", "adsrvr.org", "bidswitch.net",
    "3lift.com", "yieldlove.com", "advertising.com", "zedo.com",
    // Видео-реклама / outstream
    "vidoomy.com", "aniview.com", "connatix.com", "primis.tech",
    "vidazoo.com", "adsafeprotected.com", "doubleverify.com",
    "serving-sys.com", "innovid.com",
    // Прочие сети
    "adskeeper.com", "adskeeper.co.uk", "yllix.com", "propu.sh",
  }));

  /** Действует ли блокировщик для данного WebView (родитель помечен proxima-adguard). */
  static boolean on(WebView view) {
    // Only the direct parent is checked, so a tag set on a higher ancestor leaves blocking off.
    ViewParent parent = view.getParent();
    // A WebView that is not attached, or whose parent is not a View, is never blocked.
    if (!(parent instanceof View)) return false;
    // The literal is compared with equals, so a missing tag (null) gives false instead of
    // throwing.
    return "proxima-adguard".equals(((View) parent).getTag(com.facebook.react.R.id.view_tag_native_id));
  }

  /** Совпадает ли хост URL (или любой его родительский домен) с рекламным/трекинг-доменом. */
  static boolean blocks(Uri uri) {
    String host = uri.getHost();
    // URIs without a host, such as data: or about: ones, are never blocked.
    if (host == null) return false;
    // HOSTS entries are all lowercase, so the host is lowered to match whatever case the URL uses.
    host = host.toLowerCase();
    while (true) {
      // Example: for ads.x.doubleclick.net the loop checks ads.x.doubleclick.net, then
      // x.doubleclick.net, then doubleclick.net, which matches; for cdn.example.org it checks down
      // to org, finds no dot left and returns false.
      if (HOSTS.contains(host)) return true;
      int dot = host.indexOf('.');
      if (dot < 0) return false;
      // Drops the leftmost label. A lone suffix such as net is still looked up, but HOSTS has no
      // single-label entry, so it cannot match.
      host = host.substring(dot + 1);
    }
  }

  /** Пустой 204-ответ — запрос остаётся без «тела», ничего не грузится. */
  static WebResourceResponse empty() {
    // Status 204 with null headers and a new empty stream on every call, since a stream can be
    // read only once.
    return new WebResourceResponse(
        "text/plain", "utf-8", 204, "No Content", null, new ByteArrayInputStream(new byte[0]));
  }
}
