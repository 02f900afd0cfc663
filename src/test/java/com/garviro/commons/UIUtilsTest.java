/*
 * Checks, under Robolectric, the two UIUtils lookups that find the activity behind a view: each
 * must see through a ContextThemeWrapper to the activity, and must return null when the view's
 * context holds no activity of the wanted kind, such as the application, or a plain Activity when
 * an AppCompatActivity is asked for.
 */
package com.garviro.commons;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.ContextThemeWrapper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UIUtilsTest {

  @Test
  public void getActivityFromView_walksWrappedContexts() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    assertSame(activity, UIUtils.getActivityFromView(new View(new ContextThemeWrapper(activity, 0))));
    assertNull(UIUtils.getActivityFromView(new View(RuntimeEnvironment.getApplication())));
  }

  @Test
  public void getAppCompatActivityFromView_skipsPlainActivities() {
    // Only built, not set up, so no lifecycle callbacks have run; the lookup still finds it
    // through the wrapper.
    AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
    assertSame(activity, UIUtils.getAppCompatActivityFromView(new View(new ContextThemeWrapper(activity, 0))));
    Activity plain = Robolectric.buildActivity(Activity.class).setup().get();
    assertNull(UIUtils.getAppCompatActivityFromView(new View(plain)));
  }
}
