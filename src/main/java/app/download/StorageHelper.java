/*
 * Stores and resolves the user's download directory through the Storage Access Framework. The
 * chosen tree URI is kept as a string under "DownloadLocation", and getDownloadDir turns it back
 * into a DocumentFile. pickDownloadDir lets the user pick a tree, takes persistable read/write
 * permission on it and may save it.
 */
package app.download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.jalriro.common.util.DocumentPicker;
import com.jalriro.common.util.KeyValueUtil;

import java.util.function.Consumer;

import base.BaseActivity;

public class StorageHelper {
	
	public static DocumentFile getDownloadDir(Context context) {
		DocumentFile dir = null;
		try {
			// If the key is missing, Uri.parse(null) throws. That exception and any other are
			// swallowed, so the method returns null.
			Uri uri = Uri.parse(KeyValueUtil.getString("DownloadLocation", null));
			dir = DocumentFile.fromTreeUri(context, uri);					
		} catch(Exception e) {}
		return dir;
	}
	
	public static String getDirName(DocumentFile dir) {
		if(dir != null) {
			return dir.getName();
		}
		return "";
	}
	
	public static void pickDownloadDir(final BaseActivity activity, final boolean forceChanged, final Consumer<DocumentFile> action) {
		DocumentPicker.openDocumentTree(activity, uri -> {
			if(uri == null) {
				Toast.makeText(activity, "failed to access dir", Toast.LENGTH_SHORT).show();
			} else {
				final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
				// Persistable permission keeps the tree URI usable after the app restarts.
				activity.getContentResolver().takePersistableUriPermission(uri, takeFlags);
				// The pick becomes the stored default only when no directory resolves yet or
				// forceChanged is set. Otherwise it is still handed to action.
				if(getDownloadDir(activity) == null || forceChanged) {
					KeyValueUtil.put("DownloadLocation", uri.toString());
				}
				DocumentFile pickedDir = DocumentFile.fromTreeUri(activity, uri);
				action.accept(pickedDir);
			}				
		});
	} 

}
