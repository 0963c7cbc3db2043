/*
 * Tracks the screen orientation of a WebView and tells an OrientationListener when it changes.
 * Every constructor records the starting orientation by comparing the default display's width and
 * height. When a configuration change later arrives, its orientation is compared with the recorded
 * one. Only a difference calls the listener and updates the record. The listener is supplied
 * through the setter and read back through the getter.
 */
package com.facebook.android;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

/**
 * 
 *         WebView that notifies an {@link OrientationListener} when the
 *         screen orientation changes
 * 
 */
public class OrientationAwareWebView extends WebView {

    private int currentOrientation;
    private OrientationListener orientationListener;

    public OrientationAwareWebView(Context context) {
        super(context);
        init();
    }

    public OrientationAwareWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OrientationAwareWebView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        this.currentOrientation = getScreenOrientation();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Configuration changes that leave the orientation equal fire nothing. A listener must be
        // set before the first real change, since it is called directly.
        if (currentOrientation != newConfig.orientation) {
            orientationListener.orientationChanged(newConfig.orientation);
            currentOrientation = newConfig.orientation;
        }
    }

    /**
     * Sets the orientation listener that would be notified when the orientation
     * changes
     * 
     * @param orientationListener
     */
    public void setOrientationListener(OrientationListener orientationListener) {
        this.orientationListener = orientationListener;
    }

    /**
     * Gets the orientation listener added to the object
     * 
     * @return {@link OrientationListener} which would be notified on
     *         orientation change
     */
    public OrientationListener getOrientationListener() {
        return orientationListener;
    }

    private int getScreenOrientation() {
        WindowManager windowManager = (WindowManager) getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int orientation;
        // A 480 by 800 display has the smaller width, giving portrait; 800 by 480 gives landscape,
        // and equal sides give square.
        if (display.getWidth() == display.getHeight()) {
            orientation = Configuration.ORIENTATION_SQUARE;
        } else {
            if (display.getWidth() < display.getHeight()) {
                orientation = Configuration.ORIENTATION_PORTRAIT;
            } else {
                orientation = Configuration.ORIENTATION_LANDSCAPE;
            }
        }
        return orientation;
    }

}
