/*
 * Launches the system document UI through BaseActivity.startForResult. Each method supplies a
 * contract that builds the intent, takes the Uri from the returned intent and hands it to a
 * callback. createDocument and openDocumentTree report only successful picks. openDocument also
 * looks up the picked file's display name and size, and it reports cancellation.
 */
package com.jalriro.common.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

import base.BaseActivity;
import base.ActivityResultContract;

public final class DocumentPicker {

    /**
     * type may be empty to leave the MIME type unset; saveFileName is offered as the suggested
     * name. The callback is not invoked when ok is false.
     */
    public static void createDocument(BaseActivity a, String type, String saveFileName, Consumer<Uri> callback) {
        a.startForResult(new ActivityResultContract<Uri>() {
            @Override
            public Intent createIntent(Context context) {
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                if (StringUtils.isNotEmpty(type)) {
                    intent.setType(type);
                }
                intent.putExtra(Intent.EXTRA_TITLE, saveFileName);
                return intent;
            }

            @Override
            public Uri parseResult(int resultCode, Intent i) {
                return i.getData();
            }

            @Override
            public void onActivityResult(boolean ok, Uri uri) {
                if (ok) {
                    callback.accept(uri);
                }
            }
        });
    }

    public static void openDocumentTree(BaseActivity a, Consumer<Uri> callback) {
        a.startForResult(new ActivityResultContract<Uri>() {
            @Override
            public Intent createIntent(Context context) {
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                // Requests both read and write grants on the chosen tree.
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                return i;
            }

            @Override
            public Uri parseResult(int resultCode, Intent i) {
                return i.getData();
            }

            @Override
            public void onActivityResult(boolean ok, Uri uri) {
                if (ok) {
                    callback.accept(uri);
                }
            }
        });
    }

    public static void openDocument(BaseActivity a, String[] extensions, DocumentCallback callback) {
        a.startForResult(new ActivityResultContract<Uri>() {
            @Override
            public Intent createIntent(Context context) {
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                i.setType("*/*");
                if (extensions != null && extensions.length > 0) {
                    String[] mimeTypes = new String[extensions.length];
                    for (int j = 0; j < extensions.length; j++) {
                        mimeTypes[j] = FileUtil.getMimeType("*." + extensions[j]);
                    }
                    i.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                }
                return i;
            }

            @Override
            public Uri parseResult(int resultCode, Intent i) {
                return i.getData();
            }

            @Override
            public void onActivityResult(boolean ok, Uri uri) {
                if (ok) {
                	// Columns come back in the order requested, so args[0] is the display name and
                	// args[1] the size.
                	String[] args = UrlUtil.query(a, uri, new String[]{
                			OpenableColumns.DISPLAY_NAME,
                			OpenableColumns.SIZE,
                	});
                	// If the query result is null or not exactly two values, the pick is dropped
                	// silently: neither onPicked nor onCancel is called.
                	if (args == null || args.length != 2) {
                		return;
                	}
                	String name = args[0];
                	if (name == null) {
                		name = "";
                	}
                	// Size defaults to 0 when the provider reports none or a non-numeric value;
                	// for example "abc" fails Long.valueOf, is logged, and 0 is passed on.
                	long size = 0;
                	if (args[1] != null) {
                		try {
                			size = Long.valueOf(args[1]);
                		} catch (Exception e) {
                			e.printStackTrace();
                		}
                	}
                	callback.onPicked(uri, name, size);
                } else {
                	callback.onCancel();
                }
            }

        });
    }

    /**
     * onPicked always receives a non-null name (empty when unknown) and a size of 0 when unknown;
     * onCancel fires only when the result is not ok.
     */
    public interface DocumentCallback {

    	void onPicked(Uri uri, String name, long size);
    	void onCancel();
    }
}
