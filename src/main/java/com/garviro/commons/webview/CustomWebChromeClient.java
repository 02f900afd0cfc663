/*
 * Connects web page requests for geolocation, camera capture and file picking to Android runtime
 * permissions and activity results. Each pending page request is held in fields until the host
 * forwards onRequestPermissionsResult or onActivityResult, which resolve and clear it. A location
 * prompt is not asked while a camera request is pending, and the reverse; the deferred one is
 * asked when the pending result arrives. Requests go through the configured listeners if set,
 * otherwise through the activity found from the bound view.
 */
package com.garviro.commons.webview;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.garviro.commons.UIUtils;

import java.util.Arrays;

public class CustomWebChromeClient extends WebChromeClient {

  // Geolocation
  private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 37938;
  /**
   * Callback and origin of the geolocation prompt awaiting a location permission result; a newer
   * prompt replaces both.
   */
  private GeolocationPermissions.Callback mGeolocationPermissionCallback;
  private String mGeolocationPermissionOrigin;

  // WebRTC
  private static final int PERMISSIONS_REQUEST_CAMERA = 37939;
  /**
   * Camera capture request awaiting the camera permission result; while non-null it also holds
   * back asking for location.
   */
  private PermissionRequest mCameraRequest;

  // FileChooser
  private static final int FILE_CHOOSER_INTENT = 37940;
  private ValueCallback<Uri[]> mFileChooserCallback;

  // Configure
  private RequestPermissionsListener mRequestPermissionsListener;
  private StartActivityForResultListener mStartActivityForResultListener;
  private boolean mShowConsoleMessages;

  private final View mView; // mView is bound to the webview instance

  public CustomWebChromeClient(@NonNull View view) {
    mView = view;
  }

  public boolean onConsoleMessage(ConsoleMessage cm) {
    if (mShowConsoleMessages) {
      Log.d("chromium", "[INFO:CONSOLE] " + cm.message() + " -- From line "
              + cm.lineNumber() + " of "
              + cm.sourceId() );
    }
    return true;
  }

  public void setRequestPermissionsListener(RequestPermissionsListener requestPermissionsListener) {
    mRequestPermissionsListener = requestPermissionsListener;
  }

  public void setStartActivityForResultListener(StartActivityForResultListener startActivityForResultListener) {
    mStartActivityForResultListener = startActivityForResultListener;
  }

  // Geolocation
  public void onGeolocationPermissionsShowPrompt(
          String origin,
          GeolocationPermissions.Callback callback) {
    // Check if geolocation permission is already given
    if (ContextCompat.checkSelfPermission(mView.getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED) {
      // The two true arguments allow the origin and ask WebView to remember the decision.
      callback.invoke(origin, true, true); // Allowed
    } else {
      mGeolocationPermissionCallback = callback;
      mGeolocationPermissionOrigin = origin;
      // With a camera request pending, only the state is stored; the location prompt is asked from
      // onRequestPermissionsResult once the camera result arrives.
      if (mCameraRequest == null) {
        askGeolocPermissions();
      }
    }
  }

  private void askGeolocPermissions() {
    final String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    // A listener lets the host own the permission request; otherwise the activity found from the
    // view asks. With neither, nothing is asked and the callback stays pending.
    if (mRequestPermissionsListener != null) {
      mRequestPermissionsListener.onRequestPermissions(permissions, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
    } else {
      Activity activity = UIUtils.getActivityFromView(mView);
      if (activity != null) {
        ActivityCompat.requestPermissions(activity, permissions, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
      }
    }

  }

  // WebRTC
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public void onPermissionRequest(final PermissionRequest request) {
    // Requests without video capture are left unanswered, neither granted nor denied.
    if (!Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
      return;
    }
    // Check if camera permission is already given
    if (ContextCompat.checkSelfPermission(mView.getContext(), Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED) {
      // Only video capture is granted, even if the page asked for other resources too.
      request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
    } else {
      mCameraRequest = request;
      if (mGeolocationPermissionCallback == null) {
        askCameraPermissions();
      }
    }
  }

  private void askCameraPermissions() {
    final String[] permissions = new String[]{Manifest.permission.CAMERA};
    if (mRequestPermissionsListener != null) {
      mRequestPermissionsListener.onRequestPermissions(permissions, PERMISSIONS_REQUEST_CAMERA);
    } else {
      Activity activity = UIUtils.getActivityFromView(mView);
      if (activity != null) {
        ActivityCompat.requestPermissions(activity, permissions, PERMISSIONS_REQUEST_CAMERA);
      }
    }
  }

  public Bitmap getDefaultVideoPoster () {
    // Returns a new blank 10 by 10 bitmap on each call, used as the video poster in place of the
    // default.
    return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
  }

  public void onRequestPermissionsResult(int requestCode,
                                         @NonNull String[] permissions,
                                         @NonNull int[] grantResults) {
    boolean nextPermissionReached = false;
    switch (requestCode) {
      case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[0])) {
          mGeolocationPermissionCallback.invoke(mGeolocationPermissionOrigin, true, true);
        } else {
          mGeolocationPermissionCallback.invoke(mGeolocationPermissionOrigin, false, false);
        }
        mGeolocationPermissionCallback = null;
        mGeolocationPermissionOrigin = null;
        nextPermissionReached = true;
        break;
      case PERMISSIONS_REQUEST_CAMERA:
        // PermissionRequest exists only from Lollipop, so on older devices the stored request is
        // just dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED
                  && Manifest.permission.CAMERA.equals(permissions[0])) {
            mCameraRequest.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
          } else {
            mCameraRequest.deny();
          }
        }
        mCameraRequest = null;
        nextPermissionReached = true;
        break;
    }
    // After one result, a deferred request is asked next, camera first; at most one prompt is
    // started per result.
    if (nextPermissionReached) {
      if (mCameraRequest != null) {
        askCameraPermissions();
        return;
      }
      if (mGeolocationPermissionCallback != null) {
        askGeolocPermissions();
        return;
      }
    }
  }

  // FileChooser
  public boolean onShowFileChooser(WebView webView,
                                   ValueCallback<Uri[]> filePathCallback,
                                   WebChromeClient.FileChooserParams fileChooserParams) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      return false;
    }

    // A previous chooser still open is cancelled by handing it null before the new callback takes
    // its place.
    if (mFileChooserCallback != null) {
      mFileChooserCallback.onReceiveValue(null);
      mFileChooserCallback = null;
    }

    mFileChooserCallback = filePathCallback;

    Intent intent = fileChooserParams.createIntent();

    // With a listener, the host starts the activity and must route its result back into
    // onActivityResult with the same request code.
    if (mStartActivityForResultListener != null) {
      mStartActivityForResultListener.onStartActivityForResult(intent, FILE_CHOOSER_INTENT);
      return true;
    } else {
      Activity activity = UIUtils.getActivityFromView(mView);
      // Returning false without keeping the callback tells WebView the chooser was not shown.
      if (activity == null) {
        mFileChooserCallback = null;
        return false;
      }
      try {
        activity.startActivityForResult(intent, FILE_CHOOSER_INTENT);
      } catch (ActivityNotFoundException e) {
        mFileChooserCallback = null;
        Toast.makeText(activity, "Cannot open file chooser", Toast.LENGTH_LONG).show();
        return false;
      }
      return true;
    }

  }

  // ActivityResult
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      return;
    }
    // parseResult turns the result code and intent into the Uri array handed to the page.
    if (requestCode == FILE_CHOOSER_INTENT) {
      if (mFileChooserCallback == null) {
        return;
      }
      mFileChooserCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
      mFileChooserCallback = null;
    }
  }

  public void showConsoleMessagesInRelease(boolean showConsoleMessages) {
    mShowConsoleMessages = showConsoleMessages;
  }

  /**
   * Lets the host request permissions itself; it must forward the result to
   * onRequestPermissionsResult with the same request code.
   */
  public interface RequestPermissionsListener {
    void onRequestPermissions(@NonNull String[] permissions, int requestCode);
  }

  public interface StartActivityForResultListener {
    void onStartActivityForResult(Intent intent, int requestCode);
  }

}
