package com.brinefen.sdk.activity;

import android.app.Activity;

/**
 * Base of the YoFi SDK's own screens.
 */
public class YofiBaseActivity extends Activity {
}
