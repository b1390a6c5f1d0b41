/*
 * Checks the nativemisc Lua plugin's device queries, its save-to-gallery call and its share popup,
 * each through a LuaGame whose activity Robolectric shadows. The gallery tests register an output
 * stream on the content resolver for the first image row. This lets the bytes written after the
 * insert be read back. The tests also answer the storage permission request themselves by calling
 * onRequestPermissionsResult. The popup test reads the started chooser activities back from the
 * shadow activity.
 */
package plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import br.com.draderex.love.LuaGame;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NativeMiscTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final LuaGame game = new LuaGame();

	/**
	 * JUnit builds a new instance for each test, so every test gets its own game with the plugin
	 * already loaded as misc.
	 */
	public NativeMiscTest() {
		game.lua("misc = require 'plugin.nativemisc'");
	}

	@Test
	public void deviceHelpersGiveTheDevicesValues() {
		assertEquals(Build.MODEL + " " + Build.VERSION.SDK_INT + " " + Locale.getDefault().getLanguage(),
				game.eval("misc.getDeviceModel() .. ' ' .. misc.getAndroidApiLevel() .. ' ' .. misc.getDeviceLanguage()"));
	}

	@Test
	public void advertisingIdIsMissingWithoutPlayServices() {
		// select('#', ...) counts the returned values, so this expects getAdvertisingId to return
		// nothing at all, not even nil.
		assertEquals("0", game.eval("select('#', misc.getAdvertisingId())"));
	}

	@Test
	public void saveToGalleryAsksForStorageAndWritesOnceGranted() {
		String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		// Runs the same steps twice on a fresh game, first denying and then granting, so one loop
		// checks both answers.
		for (int result : new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
			LuaGame game = new LuaGame();
			ShadowContentResolver resolver = shadowOf(game.activity.getContentResolver());
			ByteArrayOutputStream saved = new ByteArrayOutputStream();
			// The stream is registered for the image collection URI with row id 1, the URI the
			// first insert is expected to return.
			resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), saved);

			// The Java "\\137" reaches Lua as \137, a decimal escape for byte 137, so the payload
			// is the four bytes 137, P, N, G checked below.
			game.lua("require('plugin.nativemisc').saveToGallery('\\137PNG')");
			ShadowActivity.PermissionsRequest request = shadowOf(game.activity).getLastRequestedPermission();
			assertArrayEquals(storage, request.requestedPermissions);
			// Sends the user's answer back under the request's own code, as the system would after
			// its dialog.
			game.activity.onRequestPermissionsResult(request.requestCode, storage, new int[] {result});
			if (result == PackageManager.PERMISSION_DENIED) {
				assertEquals(0, resolver.getInsertStatements().size());
			} else {
				assertEquals("image/png", resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));
				assertArrayEquals(new byte[] {(byte) 137, 'P', 'N', 'G'}, saved.toByteArray());
			}
		}
	}

	@Test
	public void saveToGalleryWritesWithoutAskingBeforeApi23() {
		// Lowers SDK_INT to 22, below API 23 where runtime permissions begin. The plugin is then
		// expected to insert at once without asking.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
		ShadowContentResolver resolver = shadowOf(game.activity.getContentResolver());
		resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), new ByteArrayOutputStream());
		game.lua("misc.saveToGallery('PNG')");
		assertNull(shadowOf(game.activity).getLastRequestedPermission());
		assertEquals(1, resolver.getInsertStatements().size());
	}

	@Test
	public void activityPopupSharesTextOrAnImage() throws Exception {
		File image = folder.newFile("shot.png");
		Files.write(image.toPath(), new byte[] {1, 2, 3});

		game.lua("misc.showActivityPopup{message = 'Look', url = 'http://game'}"
				+ " misc.showActivityPopup{message = 'Look', imagePath = '" + image.getPath() + "'}");
		// the newest first
		Intent picture = shadowOf(game.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// Each popup starts a chooser, and the share intent itself is carried as its EXTRA_INTENT.
		// The image is expected to be copied into the cache directory as sharedImage.png and sent
		// as a file-provider content URI.
		Uri shared = picture.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("image/png", picture.getType());
		assertEquals("content://br.com.draderex.love.fileprovider/shared/sharedImage.png", shared.toString());
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(game.activity.getCacheDir(), "sharedImage.png").toPath()));
		// The read-grant flag lets the receiving app open that content URI.
		assertTrue((picture.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

		Intent text = shadowOf(game.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, text.getAction());
		// The text share carries the message as subject and the url as text.
		assertEquals("Look http://game text/plain",
				text.getStringExtra(Intent.EXTRA_SUBJECT) + " " + text.getStringExtra(Intent.EXTRA_TEXT) + " " + text.getType());
	}
}
