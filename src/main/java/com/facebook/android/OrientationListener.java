package com.facebook.android;

/**
 * Listener interface that will be notified when orientation
 *         change occurs. Example usage is in {@link OrientationAwareWebView}
 *         where the webview checks for the orientation change on
 *         onConfigurationChanged and calls its implementation of this listener
 */
public interface OrientationListener {
    /**
     * Notifies if the orientation of the webview has changed
     * 
     * @param orientation
     *            As defined in {@link android.content.res.Configuration}
     */
    public void orientationChanged(int orientation);
}
