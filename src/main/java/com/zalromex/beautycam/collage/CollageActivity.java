/*
 * Builds a collage from images picked through the system content picker: picked pictures become
 * draggable layers inside a container view, one picture can fill a background view, and the
 * container's rendering can be shared as a PNG. Menu item ids double as activity request codes, so
 * a menu choice goes through pickFile and comes back in onActivityResult. A new layer is first
 * copied to the external cache by createFile and sent to CollageImageEditActivity, whose EDIT
 * result is then decoded by readFile; if the copy fails, the picked URI is decoded directly.
 * Storage permissions are requested at creation, and the activity closes when they are refused.
 */
package com.zalromex.beautycam.collage;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalromex.beautycam.MultiTouchListener;
import com.zalromex.beautycam.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class CollageActivity extends Activity {

	/**
	 * Request code for the permission dialog; onRequestPermissionsResult
	 * matches on it.
	 */
	private static final int PERMISSION_REQUEST = 1;
	
	/**
	 * Fixed names in the external cache directory, so each pick overwrites the previous copy and
	 * each share overwrites the previous collage.
	 */
	private static final String IMAGE = "image.png";
	private static final String COLLAGE = "collage.png";
	
	private static final String PERMS[] = new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE};
	

	/**
	 * PICK_FILE, BACKGROUND and SHARE are menu item ids, and the first two are also passed
	 * straight on as picker request codes; EDIT is only the request code for the editor.
	 */
	private static final int PICK_FILE = 12;
	private static final int BACKGROUND = 13;
	private static final int SHARE = 14;
	private static final int EDIT = 15;

	private ImageView back;
	private ViewGroup root;
	private View pickFile;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.collage);
		getActionBar().setTitle(getString(R.string.collage).toUpperCase());
		back = findViewById(R.id.back);
		pickFile = findViewById(R.id.pick_file); 
		root = findViewById(R.id.root);
		// The share action compresses this drawing cache into the collage PNG.
		root.setDrawingCacheEnabled(true);
		requestPermission();
	}
	
	/**
	 * Asks for the whole PERMS set as soon as any one permission is missing, and reports whether
	 * all were already granted.
	 */
	private boolean requestPermission() {
		boolean granted = true;
		for (String perm : PERMS) {
			int result = ContextCompat.checkSelfPermission(this, perm);
			if (result != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, PERMS, PERMISSION_REQUEST);
				granted = false;
				break;
			}
		}
		return granted;
	}
	
	private void pickFile(int action) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		startActivityForResult(intent, action);
	}
		
	/**
	 * Opens the URI twice, because the bounds-only pass consumes the stream before the real
	 * decode.
	 */
	private void readFile(Uri file, int action) {
		try {
			InputStream iss = getContentResolver().openInputStream(file);
			int width = root.getWidth(), height = root.getHeight();
			if (action == PICK_FILE) {
				width = width / 2;
				height =  height / 2;
			}
			// First pass reads only the image bounds to choose a sample size
			BitmapFactory.Options bOpt = new BitmapFactory.Options();
			bOpt.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(iss, null, bOpt);
			iss.close();
			// Sizes against half the container: for a 1000x1600 container and a 2000x4000 portrait
			// image, width_tmp = 2000*800/4000 = 400 and inSampleSize = round(1600/400) = 4,
			// decoding about 500x1000.
			if (bOpt.outHeight > bOpt.outWidth) {
				float width_tmp = (float) (bOpt.outWidth * (root.getHeight()/2)) / bOpt.outHeight;
				bOpt.inSampleSize = Math.round(root.getHeight() / width_tmp);
			} else {
				float height_tmp = (float) (bOpt.outHeight * (root.getWidth()/2)) / bOpt.outWidth;
				bOpt.inSampleSize = Math.round(root.getWidth() / height_tmp);
			}
			bOpt.inJustDecodeBounds = false;
			iss = getContentResolver().openInputStream(file);
			Bitmap data = BitmapFactory.decodeStream(iss, null, bOpt);
			iss.close();
			if (data == null) {
				return;
			}
			// Edited results and direct picks become new touch-movable layers added on top, while
			// BACKGROUND replaces the background image.
			if (action == EDIT || action == PICK_FILE) {
				ImageView new_iv = new ImageView(this);
				new_iv.setImageBitmap(data);
				root.addView(new_iv);
				new_iv.setOnTouchListener(new MultiTouchListener());
			} else {
				back.setImageBitmap(data);
			}
			// The pick prompt is hidden once any image has been placed.
			pickFile.setVisibility(View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private File createFile(Uri data_uri) {
		File saveFile;
		try {
			Cursor returnCursor = getContentResolver().query(data_uri, null, null, null, null);
			if (returnCursor != null && returnCursor.moveToFirst()) {
				String fileName = returnCursor.getString(returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
				returnCursor.close();
				// A display name without an extension makes this return null, so the caller
				// decodes the URI directly instead of editing it; a null cursor skips this check.
				if (fileName.lastIndexOf(".") == -1) {
					return null;
				}
			}
	
			InputStream iss = getContentResolver().openInputStream(data_uri);
			saveFile = new File(getExternalCacheDir(), IMAGE);
			if (!saveFile.exists()) {
				saveFile.createNewFile();
			}
			FileOutputStream out = new FileOutputStream(saveFile);
			// Re-encodes the picture as PNG whatever its source format; a failed decode throws and
			// ends in a null return.
			Bitmap imageBm = BitmapFactory.decodeStream(iss);
			imageBm.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			iss.close();
		} catch (Exception e) {
			saveFile = null;
		}
		return saveFile;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST: {
				// Only the first grant result is checked, and a refusal closes the activity.
				if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					finish();	
				}
			}
		}
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch(item.getItemId()) {
			case PICK_FILE:
			case BACKGROUND: {
				pickFile(item.getItemId());
				break;
			}
			case SHARE: {
				// Sharing is skipped when the container has no child views.
				if (root.getChildCount() <= 0) {
					break;
				}
				try {
					File new_file= new File(getExternalCacheDir(), COLLAGE);
					if (!new_file.exists()) {
						new_file.createNewFile();
					}
					FileOutputStream out = new FileOutputStream(new_file);
					// Destroying the cache first forces it to be rebuilt from the current layout
					// rather than from an earlier rendering.
					root.destroyDrawingCache();
					root.buildDrawingCache();
					Bitmap bitmap = root.getDrawingCache();
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.close();
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new_file));
					shareIntent.setType("image/*");
					startActivity(Intent.createChooser(shareIntent, "Share image File"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			default: {
				handled = super.onOptionsItemSelected(item);
				break;
			}
		}
		return handled;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item = menu.add(Menu.NONE, PICK_FILE, 1, getString(R.string.pickfile));
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(Menu.NONE, BACKGROUND, 1, getString(R.string.set_backg));
		menu.add(Menu.NONE, SHARE, 1, getString(R.string.share));
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
    public void onActivityResult(int actId, int resCode, Intent data) {
        switch (actId) {
        	case PICK_FILE: 
        	case EDIT: 
        	case BACKGROUND: {
        		// Cancelled picks and results without data are ignored.
        		if (resCode == RESULT_OK && data != null) {
        			Uri data_uri = data.getData();
        			// A picked picture is copied and goes through the editor, whose result comes back
        			// as EDIT.
        			File file = actId == PICK_FILE ? createFile(data_uri) : null;
        			if (file != null) {
        				Intent edit = new Intent(this, CollageImageEditActivity.class);
        				edit.putExtra(CollageImageEditActivity.IMAGE, file.getPath());
        				startActivityForResult(edit, EDIT);
        			} else {
        				readFile(data_uri, actId);
        			}
        		}
        		break;
        	}
        	default: break;
        }
    }
}
