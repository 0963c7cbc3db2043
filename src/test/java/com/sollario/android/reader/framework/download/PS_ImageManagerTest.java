/*
 * Checks PS_ImageManager when one ImageView is reused. A second view first loads the 60-pixel
 * image, so it is held in memory; the test view then asks for the 120-pixel image, shows the
 * placeholder, and is switched to the 60-pixel URL, which comes from memory at once. After the
 * older download is complete in the images cache folder and another second has run, the view must
 * still show the 60-pixel image.
 */
package com.sollario.android.reader.framework.download;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.core.PS_Application;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubs.host.Host;

/** The covers rest on this: a recycled view shows the image asked for last, even when an older one lands later. */
@RunWith(stubs.host.HostRunner.class)
public class PS_ImageManagerTest {

    /**
     * %d is filled with the wanted height, and the fetched image comes back that tall, which is
     * how height() tells the two requests apart.
     */
    private static final String IMAGE = "http://images.example/get_image.aspx?h=%d&eid=mp-20261212";

    private static int height(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getHeight();
    }

    @Test
    public void reusedViewKeepsTheNewerImage() {
        PS_Application app = (PS_Application) RuntimeEnvironment.getApplication();
        PS_ImageManager images = app.getImageManager();
        ImageView other = new ImageView(app), view = new ImageView(app);
        images.loadImage(other, String.format(IMAGE, 60));
        assertTrue(Host.runUntil(() -> height(other) == 60, 20000));

        images.loadImage(view, String.format(IMAGE, 120));
        // A request that must wait for a download shows the placeholder resource meanwhile.
        assertEquals("placeholder while loading", R.drawable.placeholder, shadowOf(view.getDrawable()).getCreatedFromResId());
        images.loadImage(view, String.format(IMAGE, 60));
        assertEquals("kept in memory", 60, height(view));
        File folder = new File(app.getCacheDir(), "images");
        // Two files and no .part name mean both downloads, including the stale 120 one, are fully
        // written.
        assertTrue("older image downloaded", Host.runUntil(() -> folder.list().length == 2 && !String.join(" ", folder.list()).contains(".part"), 20000));
        // The extra second gives the stale result time to reach the view, so the check below
        // proves it was not applied.
        Host.runFor(1000);
        assertEquals("the newer image stays", 60, height(view));
    }
}
