/* Stand-in for the Google Maps add-on that the device provides (uses-library com.google.android.maps): a plain map, no tiles. */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
