/*
 * Tests two colour helpers: PS_Sollario.getColourCode, which parses hex with or without a leading
 * hash and with six or eight digits, and the application's getTextColor, which picks black or
 * white text from the configured background. Six digits get full opacity added, so 1F3A5F yields
 * 0xFF1F3A5F, while eight digits keep their own alpha, 80 in the third case. A five-digit value
 * must throw IllegalArgumentException.
 */
package com.sollario.android.reader.framework.core;

import static org.junit.Assert.*;

import android.graphics.Color;

import com.sollario.android.reader.framework.xml.appsettings.PS_AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(stubs.host.HostRunner.class)
public class PS_SollarioTest {

    @Test
    public void colourCodeWithOrWithoutHash() {
        assertEquals(0xFF1F3A5F, PS_Sollario.getColourCode("#1F3A5F"));
        assertEquals(0xFF1F3A5F, PS_Sollario.getColourCode("1F3A5F"));
        assertEquals(0x801F3A5F, PS_Sollario.getColourCode("801F3A5F"));
        try {
            PS_Sollario.getColourCode("#12345");
            fail("malformed colour accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void textColourFollowsBackgroundBrightness() {
        PS_Application app = (PS_Application) RuntimeEnvironment.getApplication();
        // The settings object is installed once and then changed field by field, so getTextColor
        // must read bgColour on each call.
        PS_AppSettings settings = new PS_AppSettings();
        app.getAppSettingsManager().setAppSettings(settings);
        // With no background colour set, text is black.
        assertEquals("no colour: black", Color.BLACK, app.getTextColor());
        settings.bgColour = "#1F3A5F";
        assertEquals("dark: white", Color.WHITE, app.getTextColor());
        settings.bgColour = "ECEFF1";
        assertEquals("light: black", Color.BLACK, app.getTextColor());
        settings.bgColour = "#FF0000";
        // Pure red counts as dark even with its red channel at the maximum, so the choice does not
        // follow the largest channel alone.
        assertEquals("pure red is dark", Color.WHITE, app.getTextColor());
    }
}
