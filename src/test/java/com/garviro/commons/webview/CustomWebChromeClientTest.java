/*
 * Exercises the WebChromeClient that CustomWebView installs, with the test playing both the page
 * and the system. Each callback handed to the client appends a line to page, so one list records
 * the order and content of every answer. Permission dialogs are read from the activity's shadow
 * and answered by replaying the last request into webView.onRequestPermissionsResult, and file
 * choosers are answered through webView.onActivityResult. Requests that arrive while a dialog is
 * open wait their turn, so the order of prompts and answers in each test matters.
 */
package com.garviro.commons.webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomWebChromeClientTest {

  private static final String ORIGIN = "https://example.com/";
  /**
   * The tests show that a video capture request leads to a CAMERA permission dialog.
   */
  private static final String VIDEO = PermissionRequest.RESOURCE_VIDEO_CAPTURE;
  private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED};
  private static final int[] DENIED = {PackageManager.PERMISSION_DENIED};

  private final Application application = RuntimeEnvironment.getApplication();
  /**
   * Set up, so that permission requests and activities started for a result are recorded on its
   * shadow.
   */
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
  private final CustomWebView webView = new CustomWebView(activity);
  /**
   * The client CustomWebView set on itself, taken from the shadow so that its callbacks can be
   * called directly.
   */
  private final WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
  /** What the page was told: geolocation answers, camera answers and chosen files. */
  private final List<String> page = new ArrayList<>();

  /**
   * Records origin, allow and retain; in every test here allow and retain come out equal.
   */
  private void promptGeolocation() {
    chrome.onGeolocationPermissionsShowPrompt(ORIGIN,
            (origin, allow, retain) -> page.add("geo " + origin + " " + allow + " " + retain));
  }

  /**
   * A request for one resource; grant logs only the first granted resource.
   */
  private PermissionRequest cameraRequest(String resource) {
    return new PermissionRequest() {
      @Override public Uri getOrigin() { return Uri.parse(ORIGIN); }
      @Override public String[] getResources() { return new String[] {resource}; }
      @Override public void grant(String[] resources) { page.add("grant " + resources[0]); }
      @Override public void deny() { page.add("deny"); }
    };
  }

  /**
   * Logs the first chosen Uri, or null when the chooser ended without one.
   */
  private ValueCallback<Uri[]> files(String name) {
    return uris -> page.add(name + " " + (uris == null ? null : uris[0]));
  }

  private static final WebChromeClient.FileChooserParams PARAMS = new WebChromeClient.FileChooserParams() {
    @Override public int getMode() { return MODE_OPEN; }
    @Override public String[] getAcceptTypes() { return new String[] {"*/*"}; }
    @Override public boolean isCaptureEnabled() { return false; }
    @Override public CharSequence getTitle() { return null; }
    @Override public String getFilenameHint() { return null; }
    @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
  };

  private ShadowActivity.PermissionsRequest lastAsked() {
    return shadowOf(activity).getLastRequestedPermission();
  }

  private void assertAsked(String permission) {
    assertArrayEquals(new String[] {permission}, lastAsked().requestedPermissions);
  }

  /**
   * Feeds back the request code and permissions of the latest dialog, as an activity would forward
   * its result.
   */
  private void answer(int[] results) {
    ShadowActivity.PermissionsRequest asked = lastAsked();
    webView.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
  }

  @Test
  public void geolocation_allowedAtOnceWhenGranted() {
    shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    promptGeolocation();
    // Already granted, so no dialog is shown and the page is allowed and told to retain at once.
    assertNull(lastAsked());
    assertEquals(Arrays.asList("geo " + ORIGIN + " true true"), page);
  }

  @Test
  public void geolocation_askedThenAllowedOrRefused() {
    promptGeolocation();
    assertAsked(Manifest.permission.ACCESS_FINE_LOCATION);
    answer(GRANTED);
    promptGeolocation();
    answer(DENIED);
    promptGeolocation();
    // An empty result array, as from a dismissed dialog, counts as a refusal.
    answer(new int[0]);
    assertEquals(Arrays.asList("geo " + ORIGIN + " true true", "geo " + ORIGIN + " false false",
            "geo " + ORIGIN + " false false"), page);
  }

  @Test
  public void permissions_askedThroughListenerWhenSet() {
    List<String> asked = new ArrayList<>();
    int[] code = new int[1];
    // With a listener set, permissions go to it instead of the activity, and the test must answer
    // with the code it was given.
    webView.setRequestPermissionsListener((permissions, requestCode) -> {
      asked.add(permissions[0]);
      code[0] = requestCode;
    });
    promptGeolocation();
    assertNull(lastAsked());
    webView.onRequestPermissionsResult(code[0], new String[] {asked.get(0)}, GRANTED);
    // This comes after the geolocation answer, so the listener sees one request at a time and
    // code[0] holds the code for this one.
    chrome.onPermissionRequest(cameraRequest(VIDEO));
    webView.onRequestPermissionsResult(code[0], new String[] {asked.get(1)}, GRANTED);
    assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA), asked);
    assertEquals(Arrays.asList("geo " + ORIGIN + " true true", "grant " + VIDEO), page);
  }

  @Test
  public void camera_grantedAtOnceOrAskedThenGrantedOrDenied() {
    chrome.onPermissionRequest(cameraRequest(VIDEO));
    assertAsked(Manifest.permission.CAMERA);
    answer(GRANTED);
    chrome.onPermissionRequest(cameraRequest(VIDEO));
    answer(DENIED);
    // Once the permission is held, the next request is granted without a dialog, so no answer
    // follows.
    shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
    chrome.onPermissionRequest(cameraRequest(VIDEO));
    assertEquals(Arrays.asList("grant " + VIDEO, "deny", "grant " + VIDEO), page);
  }

  @Test
  public void permissions_oneSystemDialogAtATime() {
    // An audio-only request raises no dialog and, as the final list shows, gets no answer at all.
    chrome.onPermissionRequest(cameraRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE));
    assertNull(lastAsked());
    chrome.onPermissionRequest(cameraRequest(VIDEO));
    promptGeolocation();
    assertAsked(Manifest.permission.CAMERA);
    answer(GRANTED);
    assertAsked(Manifest.permission.ACCESS_FINE_LOCATION);
    // Joins the queue behind the open geolocation dialog, which stays the one being asked.
    chrome.onPermissionRequest(cameraRequest(VIDEO));
    assertAsked(Manifest.permission.ACCESS_FINE_LOCATION);
    answer(GRANTED);
    assertAsked(Manifest.permission.CAMERA);
    answer(GRANTED);
    assertEquals(Arrays.asList("grant " + VIDEO, "geo " + ORIGIN + " true true", "grant " + VIDEO), page);
  }

  @Test
  public void fileChooser_resultReachesThePage() {
    assertTrue(chrome.onShowFileChooser(webView, files("first"), PARAMS));
    assertTrue(chrome.onShowFileChooser(webView, files("second"), PARAMS));
    // The result below is sent with this recorded request code and goes to the pending second
    // callback; first got null when second replaced it.
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
    webView.onActivityResult(started.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://a")));
    assertTrue(chrome.onShowFileChooser(webView, files("third"), PARAMS));
    // A cancel with no data reaches the third callback as null, through the same request code.
    webView.onActivityResult(started.requestCode, Activity.RESULT_CANCELED, null);
    assertEquals(Arrays.asList("first null", "second content://a", "third null"), page);
  }

  @Test
  public void fileChooser_failsWithoutActivityElseThroughListener() {
    CustomWebView appView = new CustomWebView(application);
    // Built on the application, the view has no activity to start the chooser from, so it refuses
    // at once.
    assertFalse(shadowOf(appView).getWebChromeClient().onShowFileChooser(appView, files("app"), PARAMS));

    // Robolectric now fails to start an activity when nothing can handle the intent, so the
    // chooser cannot open and a toast says so.
    shadowOf(application).checkActivities(true);
    assertFalse(chrome.onShowFileChooser(webView, files("none"), PARAMS));
    assertEquals("Cannot open file chooser", ShadowToast.getTextOfLatestToast());

    List<Intent> started = new ArrayList<>();
    // The listener takes over starting the intent, so the chooser opens even with no handling
    // activity.
    webView.setStartActivityForResultListener((intent, requestCode) -> started.add(intent));
    assertTrue(chrome.onShowFileChooser(webView, files("listener"), PARAMS));
    assertEquals(1, started.size());
    // No callback has run: the refusals did not answer the page, and the listener path waits for a
    // result.
    assertTrue(page.isEmpty());
  }

  @Test
  public void consoleMessages_loggedOnlyWhenShown() {
    ConsoleMessage message = new ConsoleMessage("hello", "page.js", 3, ConsoleMessage.MessageLevel.LOG);
    // Handled either way, but nothing is logged under the chromium tag until
    // showConsoleMessagesInRelease(true).
    assertTrue(chrome.onConsoleMessage(message));
    assertTrue(ShadowLog.getLogsForTag("chromium").isEmpty());
    webView.showConsoleMessagesInRelease(true);
    assertTrue(chrome.onConsoleMessage(message));
    // A LOG-level message is logged in the form shown, labelled INFO.
    assertEquals("[INFO:CONSOLE] hello -- From line 3 of page.js", ShadowLog.getLogsForTag("chromium").get(0).msg);
  }

  @Test
  public void defaultVideoPoster_isSmallBlankBitmap() {
    Bitmap poster = chrome.getDefaultVideoPoster();
    assertEquals(10, poster.getWidth());
    assertEquals(10, poster.getHeight());
    // 0 is a fully transparent pixel.
    assertEquals(0, poster.getPixel(5, 5));
  }
}
