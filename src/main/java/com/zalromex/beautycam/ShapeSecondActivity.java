/*
 * Loads the picture whose path comes in the "imagePath" intent extra, shows it in the preview, and
 * lets the circle and square buttons choose how it is cut. Each click stores the clicked view's id
 * in shape, highlights that button through resetViews, rebuilds final_image in save from the
 * untouched decoded picture, and shows the result, so picking another shape starts again from the
 * full picture rather than from the last cut.
 */
package com.zalromex.beautycam;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.ads.InterstitialAd;

/**
 * Cuts the picture at imagePath to the chosen shape.
 */
public class ShapeSecondActivity extends Activity implements View.OnClickListener {

	private static final int CHOSEN = 0xFFFFB300;
	private static final int NOT_CHOSEN = 0xFFE0E0E0;

	protected String imagePath;
	protected Bitmap final_image;
	protected InterstitialAd mInterstitial;

	private Bitmap image;
	private ImageView preview;
	private View[] shapes;
	// Id of the chosen shape button, 0 for none
	private int shape;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shape_second);
		mInterstitial = new InterstitialAd(this);
		imagePath = getIntent().getStringExtra("imagePath");
		image = BitmapFactory.decodeFile(imagePath);
		preview = findViewById(R.id.shape_preview);
		preview.setImageBitmap(image);
		shapes = new View[] {findViewById(R.id.shape_circle), findViewById(R.id.shape_square)};
		for (View button : shapes) {
			button.setOnClickListener(this);
		}
		findViewById(R.id.shape_done_btn).setOnClickListener(this);
		// No button equals null, so every button starts out not chosen, matching shape still being
		// 0.
		resetViews(null);
	}

	@Override
	public void onClick(View v) {
		// The id must be stored before save, which reads shape to pick the cut.
		shape = v.getId();
		resetViews(v);
		save();
		preview.setImageBitmap(final_image);
	}

	/**
	 * Shows v as the chosen shape button, the others as not chosen.
	 */
	protected void resetViews(View v) {
		for (View button : shapes) {
			button.setBackgroundColor(button == v ? CHOSEN : NOT_CHOSEN);
		}
	}

	/**
	 * Square: the centred square of the picture; Circle: its inscribed circle.
	 */
	protected void save() {
		// With no shape chosen, final_image is the decoded picture object itself, uncut.
		if (shape == 0) {
			final_image = image;
			return;
		}
		// The shorter edge sets the square's side; a 40x20 picture gives side 20.
		int side = Math.min(image.getWidth(), image.getHeight());
		final_image = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(final_image);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		if (shape == R.id.shape_circle) {
			// The circle is drawn first as an opaque mask; with SRC_IN the picture drawn next
			// keeps only the pixels inside it, so the corners stay transparent.
			canvas.drawCircle(side / 2f, side / 2f, side / 2f, paint);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		}
		// The offsets centre the picture on the square: for 40x20 they are (20-40)/2 = -10 and 0,
		// so source columns 10 to 29 fill the 20x20 result. For the square shape the paint has no
		// transfer mode and the picture is simply cropped.
		canvas.drawBitmap(image, (side - image.getWidth()) / 2f, (side - image.getHeight()) / 2f, paint);
	}
}
