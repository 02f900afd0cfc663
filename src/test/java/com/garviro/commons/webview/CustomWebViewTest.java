/*
 * Checks what CustomWebView sets up when built on an activity and how its page-loaded and
 * URL-change listeners fire, by calling the WebViewClient it installs directly instead of loading
 * real pages.
 */
package com.garviro.commons.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomWebViewTest {

  private final CustomWebView webView =
          new CustomWebView(Robolectric.buildActivity(Activity.class).setup().get());
  private final WebViewClient client = shadowOf(webView).getWebViewClient();

  @Test
  public void setsUpSettingsAndChromeClient() {
    // Robolectric's WebView returns RoboWebSettings, whose getters read back what CustomWebView
    // set.
    RoboWebSettings settings = (RoboWebSettings) webView.getSettings();
    assertTrue(settings.getJavaScriptEnabled());
    assertTrue(settings.getGeolocationEnabled());
    assertFalse(settings.getMediaPlaybackRequiresUserGesture());
    assertTrue(shadowOf(webView).getWebChromeClient() instanceof CustomWebChromeClient);
  }

  @Test
  public void pageLoadedListener_calledOnceOnFirstPage() {
    int[] calls = {0};
    webView.setPageLoadedListener(() -> calls[0]++);
    // Two pages finish, yet the listener runs only once.
    client.onPageFinished(webView, "https://example.com/");
    client.onPageFinished(webView, "https://example.com/next");
    assertEquals(1, calls[0]);
  }

  @Test
  public void urlChangeListener_getsOldAndNewFromFirstLoadUrl() {
    List<String> changes = new ArrayList<>();
    webView.setUrlChangeListener((oldUrl, newUrl) -> changes.add(oldUrl + " > " + newUrl));
    // loadUrl itself reports nothing; this first URL only seeds the old value for the first
    // history update, and the second loadUrl, though still loaded, does not replace it.
    webView.loadUrl("https://example.com/a");
    webView.loadUrl("https://example.com/ignored");
    client.doUpdateVisitedHistory(webView, "https://example.com/b", false);
    // Later updates take the previous history URL as the old one.
    client.doUpdateVisitedHistory(webView, "https://example.com/c", false);
    assertEquals("https://example.com/ignored", shadowOf(webView).getLastLoadedUrl());
    assertEquals(Arrays.asList("https://example.com/a > https://example.com/b",
            "https://example.com/b > https://example.com/c"), changes);
  }
}
