/*
 * Fills four text views on the developer screen with fixed version strings and a commit hash
 * written as literals, not read from package data. The same version and hash also appear as
 * literals in SendLog's email text, so a change to one should be matched in the other.
 */
package com.obronex.sonoapp.activity.developer;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.util.App;

public class VersionDetails extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().getLogger().debug("VersionDetails", "onCreate this Activity.");
        setContentView(R.layout.activity_developer_version_details);

        TextView shortVersion = (TextView) findViewById(R.id.developer_short_version);
        shortVersion.setText("1.21.1");

        TextView fullVersion = (TextView) findViewById(R.id.developer_full_version);
        fullVersion.setText("1.21.1.3069");

        TextView packageVersion = (TextView) findViewById(R.id.developer_package_version);
        packageVersion.setText("1.21.1.3069-13497f38");

        TextView gitHash = (TextView) findViewById(R.id.developer_git_hash);
        gitHash.setText("13497f386cd9cabb77d6a439b2bf5237dfea6471");
    }
}
