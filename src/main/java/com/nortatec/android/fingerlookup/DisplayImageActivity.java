/*
 * Shows one image full-screen. onCreate takes a "Name" string and an "Image" byte array from the
 * Intent, uses the name as the action-bar title, decodes the bytes with BitmapFactory and fits the
 * bitmap in the ImageView. The Up button just closes the screen.
 */
package com.nortatec.android.fingerlookup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

public class DisplayImageActivity extends Activity {

	private byte[] m_oImage;
	private String m_sName = "";
	private ImageView m_imgImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_display_image);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		Intent i = getIntent();
		m_sName = i.getStringExtra("Name");
		// decodeByteArray returns null for bytes it cannot decode, which leaves the view empty; a
		// missing extra makes the .length read throw.
		m_oImage = i.getByteArrayExtra("Image");

		getActionBar().setTitle(m_sName);
		getActionBar().setSubtitle(R.string.app_name);
		
		// Get the ImageView control
		m_imgImageView = (ImageView)findViewById(R.id.imgImage);

		// Decode the image for the ImageView
        Bitmap oBMP = BitmapFactory.decodeByteArray(m_oImage, 0, m_oImage.length);

        // Set the image in the ImageView
        m_imgImageView.setImageBitmap(oBMP);
        // Scales the bitmap to fit, keeping its aspect ratio, and centres it.
        m_imgImageView.setScaleType(ScaleType.FIT_CENTER);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            	// Closes without setting a result.
            	finish();
        		return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
