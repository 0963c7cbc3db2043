/*
 * Checks that the orientation-aware web view reports orientation changes to its listener. The test
 * feeds four configurations through dispatchConfigurationChanged and collects, in a list, every
 * value the listener receives.
 */
package com.facebook.android;

import static org.junit.Assert.*;

import android.content.res.Configuration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The web view tells its listener when the orientation changes, once per change. */
@RunWith(stubs.host.HostRunner.class)
public class OrientationAwareWebViewTest {

    @Test
    public void tellsListenerOfOrientationChange() {
        OrientationAwareWebView view = new OrientationAwareWebView(RuntimeEnvironment.getApplication());
        List<Integer> heard = new ArrayList<Integer>();
        view.setOrientationListener(heard::add);
        Configuration config = new Configuration();
        // The sequence is portrait, landscape, landscape, portrait; from a portrait start only the
        // two real switches may reach the listener, and the repeated landscape must be dropped.
        for (int orientation : new int[] { Configuration.ORIENTATION_PORTRAIT, Configuration.ORIENTATION_LANDSCAPE,
                Configuration.ORIENTATION_LANDSCAPE, Configuration.ORIENTATION_PORTRAIT }) {
            config.orientation = orientation;
            view.dispatchConfigurationChanged(config);
        }
        assertEquals("changes only, from the portrait start",
                Arrays.asList(Configuration.ORIENTATION_LANDSCAPE, Configuration.ORIENTATION_PORTRAIT), heard);
    }
}
