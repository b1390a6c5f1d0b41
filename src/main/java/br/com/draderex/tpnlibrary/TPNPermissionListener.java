/*
 * Receives permission request results forwarded from the activity.
 */
package br.com.draderex.tpnlibrary;

public interface TPNPermissionListener {
	void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
