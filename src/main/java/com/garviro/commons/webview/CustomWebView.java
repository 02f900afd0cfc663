/*
 * Configures a WebView with JavaScript, geolocation and gesture-free media playback, and installs
 * a CustomWebChromeClient bound to itself plus a WebViewClient that reports the first finished
 * page load and each URL change to optional listeners. Host-facing setters and result callbacks
 * are forwarded to the chrome client, so the host must pass its permission and activity results
 * through this view.
 */
package com.garviro.commons.webview;

import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

public class CustomWebView extends WebView {

  /**
   * Set on the first onPageFinished and never reset, so the page-loaded listener fires once per
   * view.
   */
  private boolean isPageLoaded = false;
  /**
   * Last known URL, passed as the old URL to the change listener.
   */
  private String mCurrentUrl;

  protected CustomWebChromeClient mWebChromeClient;
  private PageLoadedListener mPageLoadedListener;
  private UrlChangeListener mUrlChangeListener;

  public CustomWebView(Context context) {
    super(context);
    init();
  }

  public CustomWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  @Override
  public void loadUrl(@NonNull String url) {
    // Only the first loadUrl sets it; later URLs are recorded through doUpdateVisitedHistory.
    if (mCurrentUrl == null) {
      mCurrentUrl = url;
    }
    super.loadUrl(url);
  }

  private void init() {
    WebSettings webSettings = getSettings();
    // These settings apply to every page loaded in this view; autoplay without a user gesture is
    // only set on Jelly Bean MR1 and later.
    webSettings.setJavaScriptEnabled(true);
    webSettings.setGeolocationEnabled(true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      webSettings.setMediaPlaybackRequiresUserGesture(false);
    }

    // The chrome client is bound to this view so it can find the hosting activity for permission
    // and file-chooser requests.
    mWebChromeClient = new CustomWebChromeClient(this);
    setWebChromeClient(mWebChromeClient);
    setWebViewClient(new WebViewClient() {
      @Override
      public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        super.onReceivedSslError(view, handler, error);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (!isPageLoaded) {
          isPageLoaded = true;
          if (mPageLoadedListener != null) {
            mPageLoadedListener.onPageLoaded();
          }
        }
      }

      @Override
      public void doUpdateVisitedHistory(WebView view, String urlString, boolean isReload) {
        if (mUrlChangeListener != null) {
          // The listener gets the previous URL before the field is updated; on the first
          // navigation that is the URL from the first loadUrl, or null if none was called.
          mUrlChangeListener.onUrlChange(mCurrentUrl, urlString);
        }
        mCurrentUrl = urlString;
        super.doUpdateVisitedHistory(view, urlString, isReload);

      }
    });
  }

  public void setPageLoadedListener(PageLoadedListener pageLoadedListener) {
    mPageLoadedListener = pageLoadedListener;
  }

  public void setUrlChangeListener(UrlChangeListener urlChangeListener) {
    mUrlChangeListener = urlChangeListener;
  }

  public void setRequestPermissionsListener(CustomWebChromeClient.RequestPermissionsListener requestPermissionsListener) {
    mWebChromeClient.setRequestPermissionsListener(requestPermissionsListener);
  }

  public void setStartActivityForResultListener(CustomWebChromeClient.StartActivityForResultListener startActivityForResultListener) {
    mWebChromeClient.setStartActivityForResultListener(startActivityForResultListener);
  }

  public void showConsoleMessagesInRelease(boolean showConsoleMessages) {
    mWebChromeClient.showConsoleMessagesInRelease(showConsoleMessages);
  }

  /**
   * The host must forward permission and activity results here so pending page requests are
   * resolved.
   */
  public void onRequestPermissionsResult(int requestCode,
                                         @NonNull String[] permissions,
                                         @NonNull int[] grantResults) {
    mWebChromeClient.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    mWebChromeClient.onActivityResult(requestCode, resultCode, intent);
  }

  public interface PageLoadedListener {
    void onPageLoaded();
  }

  public interface UrlChangeListener {
    void onUrlChange(String oldUrl, String newUrl);
  }
}
