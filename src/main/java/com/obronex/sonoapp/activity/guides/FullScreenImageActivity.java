/*
 * Shows a drawable resource full screen under a title, both taken from the launching intent's
 * EXTRA_IMAGE_RESOURCE_ID and EXTRA_TITLE extras.
 */
package com.obronex.sonoapp.activity.guides;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obronex.sonoapp.R;

public class FullScreenImageActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_full_screen_image);
		
		// Falls back to 0 when the intent carries no resource id.
		int resourceId = getIntent().getIntExtra("EXTRA_IMAGE_RESOURCE_ID", 0);
		ImageView imgView = (ImageView) findViewById(R.id.image);
		imgView.setImageResource(resourceId);
		
		TextView tv = (TextView) findViewById(R.id.header_title);
		tv.setText(getIntent().getStringExtra("EXTRA_TITLE"));
	}
}
