/*
 * Gives Lua a set of Android utilities: require registers six functions under the module name that
 * report device model, API level, language and advertising id, save image bytes to the media
 * store, or open a share chooser. Small anonymous JavaFunctions delegate to methods of this
 * loader, which reach the activity and its context through TPNEnvironment. Saving needs storage
 * write permission from API 23 on, so it may finish later inside a permission listener. Sharing an
 * image first copies it into the app cache and exposes it through a FileProvider URI.
 */
package plugin.nativemisc;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;

import br.com.draderex.tpnlibrary.JF;
import br.com.draderex.tpnlibrary.LuaTools;
import br.com.draderex.tpnlibrary.TPNEnvironment;
import br.com.draderex.tpnlibrary.TPNPermissionListener;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaRuntimeException;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import org.love2d.android.GameActivity;

public class LuaLoader implements JavaFunction
{
	@Override
	public int invoke(LuaState L)
	{
		// The name passed by require becomes the table name, and the final return of 1 hands back
		// the table that register leaves on the stack.
		L.register(L.checkString(1), new NamedJavaFunction[]{
			new JF("getDeviceModel", new JavaFunction() {
				@Override
				public int invoke(LuaState L)
				{
					L.pushString( getAndroidModel() );

					return 1;
				}
			}),
			new JF("getAndroidApiLevel", new JavaFunction() {
				@Override
				public int invoke(LuaState L)
				{
					L.pushInteger( getAndroidApiLevel() );

					return 1;
				}
			}),
			new JF("saveToGallery", new JavaFunction() {
				@Override
				public int invoke(LuaState L)
				{
					return saveToGallery(L);
				}
			}),
			new JF("getDeviceLanguage", new JavaFunction() {
				@Override
				public int invoke(LuaState L)
				{
					return getDeviceLanguage(L);
				}
			}),
			new JF("getAdvertisingId", new JavaFunction() {
				@Override
				public int invoke(LuaState L)
				{
					return getAdvertisingId(L);
				}
			}),
			new JF("showActivityPopup", new JavaFunction() {
				@Override
				public int invoke(LuaState L)
				{
					return showActivityPopup(L);
				}
			}),
		});

		return 1;
	};

	/**
	 * Returns zero values when the info cannot be obtained, nil when the user has limited ad
	 * tracking, and otherwise the id string.
	 */
	private int getAdvertisingId(LuaState L)
	{
		int ret = 0;
		AdvertisingIdClient.Info adInfo = getAdvertisingIdClientInfo();

		if (adInfo != null) {
			if (adInfo.isLimitAdTrackingEnabled())
				L.pushNil();
			else
				L.pushString(adInfo.getId());

			ret = 1;
		}

		return ret;
	}

	private String getAndroidModel() {
		return android.os.Build.MODEL;
	}

	private int saveToGallery(LuaState L)
	{
		// Argument 1 is required and is taken as a byte array; the method returns no values, since
		// the write may happen only later.
		final byte[] bytes = L.checkBytes(1);

		// Local listener that writes the captured bytes once the permission request it belongs to
		// is answered.
		class WriteStorageListener implements TPNPermissionListener {
			private int writePermissionCode;
			private byte[] bytes;

			public WriteStorageListener(byte[] bytes) {
				this.bytes = bytes;
			}

			@Override
			public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
				// Only results carrying the code handed out at registration apply; other results
				// leave the listener registered.
				if (requestCode == writePermissionCode) {
					int i = 0;
					// permissions and grantResults are parallel arrays, so i tracks the index of p
					// in both.
					for (String p : permissions) {
						if (p.equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
							if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
								commitSaveToGallery(bytes);
							} else {
								Log.d("DENIED", "PERMISSION DENIED");
							}
						}
						i++;
					}
					// Unregistered after its own result whatever the answer, so after a denial the
					// bytes are dropped for good.
					TPNEnvironment.unregisterPermissionListeners(this);
				}
			}

			public void setWritePermissionCode(int writePermissionCode) {
				this.writePermissionCode = writePermissionCode;
			}
		}

		WriteStorageListener listener = new WriteStorageListener(bytes);
		// The code must be known before requestPermissions so the result can be matched to this
		// listener.
		int permissionCode = TPNEnvironment.registerPermissionListeners(listener);
		listener.setWritePermissionCode(permissionCode);

		final GameActivity activity = TPNEnvironment.getActivity();
		// Runtime permissions exist only from API 23 (M); below that, or when already granted, the
		// write happens now and the listener is released at once.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || activity.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			commitSaveToGallery(bytes);
			TPNEnvironment.unregisterPermissionListeners(listener);
		} else {
			activity.requestPermissions(new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionCode);
		}
		return 0;
	}

	/**
	 * Inserts a new image row stamped with the current time and a PNG mime type, then streams the
	 * bytes to the URI the resolver returns. The bytes are written as given, so the caller must
	 * supply PNG data.
	 */
	private void commitSaveToGallery(byte[] bytes) {
		ContentValues v = new ContentValues();
		v.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());

		v.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		ContentResolver r = TPNEnvironment.getActivity().getContentResolver();
		Uri uri = r.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		assert uri != null;
		// Open and write failures are rethrown as Lua runtime errors; try-with-resources closes
		// the stream on every path.
		try (OutputStream output = r.openOutputStream(uri)) {
			assert output != null;
			output.write(bytes);
		} catch (FileNotFoundException e) {
			throw new LuaRuntimeException("Unable to open output file: " + e);
		} catch (IOException e) {
			throw new LuaRuntimeException("Unable to write output file: " + e);
		}
	}

	public int getDeviceLanguage(LuaState L)
	{
		// getLanguage gives only the language code of the default locale without the region, e.g.
		// "pt" for Portuguese as used in Brazil.
		L.pushString( Locale.getDefault().getLanguage() );

		return 1;
	}

	public int showActivityPopup(LuaState L)
	{
		// Argument 1 is a table read into a Bundle; message, url and imagePath are all optional
		// keys.
		Bundle params = LuaTools.checkBundle(L, 1);
		Intent intent = new Intent(Intent.ACTION_SEND);
		String message = params.getString("message");

		// message becomes the share subject and url the body text.
		if (message != null)
			intent.putExtra(Intent.EXTRA_SUBJECT, message);

		String url = params.getString("url");

		if (url != null)
			intent.putExtra(Intent.EXTRA_TEXT, url);

		String filePath = params.getString("imagePath");

		if (filePath != null)
		{
			try
			{
				// Every share reuses sharedImage.png in the cache directory, so each new image
				// share overwrites the previous copy.
				File imagePath = new File(TPNEnvironment.getActivity().getCacheDir(), "sharedImage.png");
				copyFile(new File(filePath), imagePath);
				// The authority is the package name plus .fileprovider, which must match a
				// provider declared for the app that covers the cache directory, or getUriForFile
				// throws.
				Uri uri = FileProvider.getUriForFile(TPNEnvironment.getActivity(),
					TPNEnvironment.getActivity().getPackageName() + ".fileprovider",
					imagePath);
				// Lets the chosen app read the content URI without any storage permission of its
				// own.
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				intent.setType("image/png");
			}
			catch(IOException ex)
			{
				throw new LuaRuntimeException("Unable to execute copy file: " + ex);
			}
		}
		else
			intent.setType("text/plain");

		TPNEnvironment.getActivity().startActivity(Intent.createChooser(intent, "Share"));

		return 1;
	}

	private void copyFile(File src, File dst) throws IOException
	{
		try (InputStream in = new FileInputStream(src);
			OutputStream out = new FileOutputStream(dst))
		{
			// Copies in 1024-byte chunks until read returns -1 at end of file; both streams close
			// even when a write fails.
			byte[] buf = new byte[1024];
			int len;

			while ((len = in.read(buf)) > 0)
				out.write(buf, 0, len);
		}
	}

	private AdvertisingIdClient.Info getAdvertisingIdClientInfo() {
		AdvertisingIdClient.Info adInfo;
		try {
			// Play services being missing or needing repair, an I/O error, or a call on the main
			// thread (IllegalStateException) all give null.
			adInfo = AdvertisingIdClient.getAdvertisingIdInfo(TPNEnvironment.getActivity().getApplicationContext());
		} catch (IllegalStateException | IOException | GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
			adInfo = null;
		}

		return adInfo;
	}

	private int getAndroidApiLevel() {
		// The API level of the running device, e.g. 23 on Android 6.0.
		return Build.VERSION.SDK_INT;
	}
}
