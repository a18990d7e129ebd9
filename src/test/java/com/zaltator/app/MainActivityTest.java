/*
 * Starts MainActivity through to resumed and checks two things: the window's decor background is a
 * plain colour equal to the splash_background resource, and the bridge holds a plug-in named
 * MediaGallery.
 */
package com.zaltator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the app starts with its splash colour and the MediaGallery plug-in on its bridge. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithSplashBackgroundAndMediaGalleryPlugin() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The cast throws ClassCastException for any background but a ColorDrawable, which fails
        // the test as surely as a wrong colour.
        ColorDrawable background = (ColorDrawable) activity.getWindow().getDecorView().getBackground();
        assertEquals(activity.getColor(R.color.splash_background), background.getColor());
        assertNotNull(activity.getBridge().getPlugin("MediaGallery"));
    }
}
