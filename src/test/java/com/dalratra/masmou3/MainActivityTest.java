package com.dalratra.masmou3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test public void startLoadsPageWithBridgeAndAsksForNotificationsOnce() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        ShadowWebView w = shadowOf(a.web);
        assertEquals("file:///android_asset/index.html", w.getLastLoadedUrl());
        assertTrue(w.getJavascriptInterface("NativeDL") instanceof MainActivity.Bridge);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);

        MainActivity again = Robolectric.setupActivity(MainActivity.class);
        assertNull(shadowOf(again).getLastRequestedPermission());
    }
}
