/*
 * Walks a view's context through ContextWrapper base contexts to find its hosting activity,
 * returning null if none is found; the two methods differ only in the type matched.
 */
package com.garviro.commons;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class UIUtils {

  public static AppCompatActivity getAppCompatActivityFromView(View view) {
    Context context = view.getContext();
    // A view's context may wrap the activity; a non-wrapper context ends the search.
    while (context instanceof ContextWrapper) {
      if (context instanceof AppCompatActivity) {
        return (AppCompatActivity) context;
      }
      context = ((ContextWrapper) context).getBaseContext();
    }
    return null;
  }

  public static Activity getActivityFromView(View view) {
    Context context = view.getContext();
    while (context instanceof ContextWrapper) {
      if (context instanceof Activity) {
        return (Activity) context;
      }
      context = ((ContextWrapper) context).getBaseContext();
    }
    return null;
  }

}
