/*
 * Shows a settings screen built from the ca_preference XML resource.
 */
package org.zaltefen.archidroid;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class CA_PreferenceActivity extends PreferenceActivity {
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.ca_preference);
	}
}
