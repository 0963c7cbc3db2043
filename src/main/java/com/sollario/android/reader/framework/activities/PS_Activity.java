package com.sollario.android.reader.framework.activities;

import android.app.Activity;

/**
 * Base of the framework's stand-alone screens (the splash).
 */
public class PS_Activity extends Activity
{
}
