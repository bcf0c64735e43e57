/*
 * Drives the app's launcher activity under Robolectric through its options menu, activity results
 * and touch events, checking the storage permission request, the menu, the path of a picked
 * picture through CollageImageEditActivity into the root layout, the shape cut, dragging, pinching
 * and twisting, the background picture and sharing. launch sets activity and root, which select,
 * addPicture and touch read, so each test that uses them calls launch first; edit builds its own
 * editor and needs neither.
 */
package com.zalromex.beautycam.collage;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.*;
import android.widget.ImageView;

import com.android.internal.view.menu.MenuItemImpl;
import com.zalromex.beautycam.MultiTouchListener;
import com.zalromex.beautycam.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.*;

/**
 * Native graphics mode makes bitmaps really encode, decode and draw, so pixel colours and sizes
 * can be asserted.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollageActivityTest {

	private static final String[] STORAGE = {"android.permission.READ_EXTERNAL_STORAGE",
			"android.permission.WRITE_EXTERNAL_STORAGE"};

	private Activity activity;
	private ViewGroup root;

	// Starts the launcher entry with these permissions held
	private void launch(String... granted) throws Exception {
		// Permissions are granted before the activity is built so that its check at creation
		// already sees them; with none granted it asks for them.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.zalromex.beautycam");
		// The activity class is found through the package's launcher intent rather than named
		// here.
		activity = Robolectric.buildActivity(Class.forName(launcher.getComponent()
				.getClassName()).asSubclass(Activity.class), launcher).setup().get();
		root = activity.findViewById(R.id.root);
	}

	/**
	 * Writes a solid-colour PNG to a temp file and returns an intent carrying its file Uri, shaped
	 * like a picker's or editor's result.
	 */
	private static Intent png(int width, int height, int color) throws Exception {
		File file = File.createTempFile("test", ".png");
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(file));
		return new Intent().setData(Uri.fromFile(file));
	}

	/**
	 * Every item with a matching title is selected; the return is whatever activity that started,
	 * or null if none was.
	 */
	private Intent select(String title) {
		Menu menu = shadowOf(activity).getOptionsMenu();
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(menu.getItem(i).getTitle())) {
				activity.onOptionsItemSelected(menu.getItem(i));
			}
		}
		return shadowOf(activity).getNextStartedActivity();
	}

	// Picks a picture and hands the editor's result back
	private View addPicture() throws Exception {
		ShadowActivity shadow = shadowOf(activity);
		shadow.receiveResult(select("Pick file"), RESULT_OK, png(100, 100, Color.BLUE));
		Intent editor = shadow.getNextStartedActivity();
		assertEquals(CollageImageEditActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals(new File(activity.getExternalCacheDir(), "image.png").getPath(),
				editor.getStringExtra(CollageImageEditActivity.IMAGE));
		// The editor's result is a red picture; idling the main looper runs posted work so the new
		// view is in root before it is read as the last child.
		shadow.receiveResult(editor, RESULT_OK, png(100, 100, Color.RED));
		shadowOf(Looper.getMainLooper()).idle();
		return root.getChildAt(root.getChildCount() - 1);
	}

	@Test
	public void opensAndAsksForStorage() throws Exception {
		launch();
		assertEquals("COLLAGE", activity.getActionBar().getTitle());
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(STORAGE, request.requestedPermissions);
		// 0 is PERMISSION_GRANTED, so the activity keeps running; -1 is PERMISSION_DENIED, which
		// must finish it.
		activity.onRequestPermissionsResult(request.requestCode, STORAGE, new int[] {0, 0});
		assertFalse(activity.isFinishing());
		activity.onRequestPermissionsResult(request.requestCode, STORAGE, new int[] {-1, -1});
		assertTrue(activity.isFinishing());
		launch(STORAGE);
		assertNull(shadowOf(activity).getLastRequestedPermission());
	}

	@Test
	public void menuShowsPickFileAsAction() throws Exception {
		launch(STORAGE);
		Menu menu = shadowOf(activity).getOptionsMenu();
		assertEquals(3, menu.size());
		assertEquals("Pick file", menu.getItem(0).getTitle());
		assertTrue(((MenuItemImpl) menu.getItem(0)).requiresActionButton());
		assertEquals("Set background", menu.getItem(1).getTitle());
		assertEquals("Share", menu.getItem(2).getTitle());
	}

	@Test
	public void pickedPictureGoesThroughEditorIntoRoot() throws Exception {
		launch(STORAGE);
		int children = root.getChildCount();
		// A cancelled pick must start no editor and add no view.
		shadowOf(activity).receiveResult(select("Pick file"), Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(children, root.getChildCount());
		assertTrue(shadowOf(addPicture()).getOnTouchListener() instanceof MultiTouchListener);
		assertEquals(children + 1, root.getChildCount());
		assertEquals(View.GONE, activity.findViewById(R.id.pick_file).getVisibility());
	}

	// A 40x20 picture edited with this shape button
	private static Bitmap edit(int shape) throws Exception {
		// The editor is expected to write its result next to the input, at the same path plus
		// "_e".
		String path = png(40, 20, Color.RED).getData().getPath();
		Activity editor = Robolectric.buildActivity(CollageImageEditActivity.class,
				new Intent().putExtra(CollageImageEditActivity.IMAGE, path)).setup().get();
		editor.findViewById(shape).performClick();
		editor.findViewById(R.id.shape_done_btn).performClick();
		assertEquals(RESULT_OK, shadowOf(editor).getResultCode());
		assertEquals(Uri.fromFile(new File(path + "_e")), shadowOf(editor).getResultIntent().getData());
		return BitmapFactory.decodeFile(path + "_e");
	}

	@Test
	public void editorCutsToChosenShape() throws Exception {
		Bitmap circle = edit(R.id.shape_circle);
		// The circle cut of a 40x20 picture is 20 wide; pixel (0,0) lies outside the inscribed
		// circle and (10,10) at its centre.
		assertEquals(20, circle.getWidth());
		assertEquals(Color.TRANSPARENT, circle.getPixel(0, 0));
		assertEquals(Color.RED, circle.getPixel(10, 10));
		// The square cut keeps even its corner pixel.
		assertEquals(Color.RED, edit(R.id.shape_square).getPixel(0, 0));
	}

	private void touch(int action, float... xy) {
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < at.length; i++) {
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xy[2 * i];
			at[i].y = xy[2 * i + 1];
		}
		// Pointers get ids 0 and 1 in coordinate order; coordinates are in root's frame, so root
		// routes them to the child under them.
		root.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at.length, new int[] {0, 1}, at, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void addedPictureDragsPinchesAndTwists() throws Exception {
		launch(STORAGE);
		View picture = addPicture();
		touch(MotionEvent.ACTION_DOWN, 10, 10);
		touch(MotionEvent.ACTION_MOVE, 40, 30);
		// Down at (10,10) then a move to (40,30) shifts the picture by 30 and 20.
		assertEquals(30, picture.getTranslationX(), 0.01);
		assertEquals(20, picture.getTranslationY(), 0.01);
		// The second pointer going down changes the count, so the listener only records a new
		// start: span 20, angle 0.
		touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 40, 30, 60, 30);
		// Pointers at (40,30) and (40,70) give span 40 and angle atan2(40, 0) = 90 degrees, so
		// scale 40/20 = 2 and rotation 0 + 90 - 0 = 90.
		touch(MotionEvent.ACTION_MOVE, 40, 30, 40, 70);
		assertEquals(2, picture.getScaleX(), 0.01);
		assertEquals(90, picture.getRotation(), 0.01);
	}

	@Test
	public void backgroundShowsPickedPicture() throws Exception {
		launch(STORAGE);
		Intent picker = select("Set background");
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		assertEquals("image/*", picker.getType());
		// An empty Uri loads nothing, so the pick-file prompt must stay visible.
		shadowOf(activity).receiveResult(picker, RESULT_OK, new Intent().setData(Uri.EMPTY));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pick_file).getVisibility());
		shadowOf(activity).receiveResult(picker, RESULT_OK, png(9, 9, Color.GREEN));
		ImageView back = activity.findViewById(R.id.back);
		assertEquals(Color.GREEN, ((BitmapDrawable) back.getDrawable()).getBitmap().getPixel(0, 0));
		assertEquals(View.GONE, activity.findViewById(R.id.pick_file).getVisibility());
	}

	@Test
	public void shareSendsRootAsPng() throws Exception {
		launch(STORAGE);
		addPicture();
		// The started intent carries the send intent under EXTRA_INTENT, as a chooser intent does.
		Intent send = select("Share").getParcelableExtra(Intent.EXTRA_INTENT);
		File collage = new File(activity.getExternalCacheDir(), "collage.png");
		Bitmap shared = BitmapFactory.decodeFile(collage.getPath());
		// Matching widths show that the whole root layout was drawn into collage.png.
		assertEquals(root.getWidth(), shared.getWidth());
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		assertEquals(Uri.fromFile(collage), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
