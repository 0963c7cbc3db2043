/*
 * Opens the reader tab, waits until the viewer has put a child into its container, then creates
 * two empty files in the app cache: the shared cache.pdf and a copy named after an edition id.
 * Pressing the reader's exit button must finish the activity, and polling must then see cache.pdf
 * gone while the edition file remains.
 */
package com.sollario.android.reader.framework.core;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.TabActivity;
import android.view.ViewGroup;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.activities.tabs.PS_TabHostActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubs.host.Host;

/** Closing the reader deletes the viewer's shared cache file, not the per-edition copies. */
@RunWith(stubs.host.HostRunner.class)
public class PS_CacheCleanerTest {

    @Test
    public void closingTheReaderDeletesCachePdf() throws Exception {
        TabActivity tabs = Host.launchToTabs();
        tabs.getTabHost().setCurrentTabByTag(PS_TabHostActivity.READER_TAB);
        Activity reader = tabs.getLocalActivityManager().getActivity(PS_TabHostActivity.READER_TAB);
        ViewGroup container = (ViewGroup) reader.findViewById(R.id.pdfcontainer);
        assertTrue("viewer set up", Host.runUntil(() -> container.getChildCount() > 0, 20000));
        File cacheDir = RuntimeEnvironment.getApplication().getCacheDir();
        File shared = new File(cacheDir, "cache.pdf");
        File edition = new File(cacheDir, "mp-20261212.pdf");
        // createNewFile returns false when the file already exists, so this also asserts neither
        // file was there before.
        assertTrue(shared.createNewFile() && edition.createNewFile());

        reader.findViewById(R.id.ps_reader_exit_btn).performClick();
        assertTrue(reader.isFinishing());
        // The deletion may land after finish returns, hence the polling.
        assertTrue("cache.pdf deleted", Host.runUntil(() -> !shared.exists(), 20000));
        assertTrue("edition copy kept", edition.exists());
    }
}
