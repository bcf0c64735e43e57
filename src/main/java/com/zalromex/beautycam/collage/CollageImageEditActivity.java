/*
 * Lets the inherited shape editor return its result to CollageActivity: the done button writes the
 * edited image as a PNG next to the input file and hands back its URI as the activity result,
 * while other clicks keep the inherited handling.
 */
package com.zalromex.beautycam.collage;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.zalromex.beautycam.R;
import com.zalromex.beautycam.ShapeSecondActivity;

import java.io.File;
import java.io.FileOutputStream;

public class CollageImageEditActivity extends ShapeSecondActivity {

	public static final String IMAGE = "imagePath";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.shape_done_btn ) {
			resetViews(null);
			save();
			if (mInterstitial.isLoaded()) {
				mInterstitial.show();
			}
			File imageFile = new File(imagePath);
			// Appending "_e" keeps the copied input, so image.png is saved as image.png_e.
			File newFile = new File(imageFile.getParentFile(), imageFile.getName()+"_e");

			try {
				FileOutputStream out = new FileOutputStream(newFile);
				final_image.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
				Intent i = new Intent();
				i.setData(Uri.fromFile(newFile));
				setResult(RESULT_OK, i);
				finish();
			} catch (Exception e) {
				// On a write failure the activity stays open and shows the exception text.
				Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
			}
		} else {
			super.onClick(v);
		}
	}

}
