/*
 * A frame view that, when tapped, asks a caller-supplied supplier for a media URL and then either
 * calls startCast directly when the cast controller reports it is casting, or shows a
 * non-cancelable dialog offering cancel, cast or remote. Both controllers are given method
 * references that read the same supplier when called, so setMediaProvider can be called any time
 * after construction. The owner calls release to release both controllers.
 */
package com.jalriro.cast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.jalriro.common.util.DialogUtil;

import java.util.function.Supplier;

import castresources.DialogStyles;
import castresources.DialogViewIds;

import cast.CastController;

import remote.RemoteController;

public class CastButton extends FrameLayout {

    private CastController castController;
    private RemoteController remoteController;
    private Supplier<String> mediaProvider;

    public CastButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor preview no listener or controllers are created, so both controller
        // fields stay null, which release checks for.
        if (isInEditMode()) {
            return;
        }

        setOnClickListener(this::onButtonClick);
        // Controllers receive method references rather than a URL, so each reads whatever provider
        // is set at the moment it asks.
        castController = new CastController(context, this, this::getMediaUrl);
        remoteController = new RemoteController(context, this::getRemoteMediaUrl);
    }

    private void onButtonClick(View v) {
        showCastDialog();
    }

    private String getMediaUrl() {
        return mediaProvider != null ? mediaProvider.get() : null;
    }

    private String getRemoteMediaUrl() {
        return mediaProvider != null ? mediaProvider.get() : null;
    }

    private void onCastConfirm(Dialog dialog, View view) {
        castController.startCast();
        DialogUtil.dismiss(dialog);
    }

    private void onRemoteConfirm(Dialog dialog, View view) {
        remoteController.startRemote();
        DialogUtil.dismiss(dialog);
    }

    public void release() {
        if (castController != null) {
            castController.release();
        }
        if (remoteController != null) {
            remoteController.release();
        }
    }

    public void showCastDialog() {
        // Nothing happens until a provider is set and it yields a non-null URL.
        if (mediaProvider == null) {
            return;
        }
        String mediaUrl = mediaProvider.get();
        if (mediaUrl == null) {
            return;
        }

        // While casting, the dialog is skipped and startCast is called again.
        if (castController.isCasting()) {
            castController.startCast();
            return;
        }

        // The cast throws ClassCastException unless this view's context is an Activity.
        Dialog dialog = DialogUtil.createDialog((Activity) getContext(), DialogStyles.DEFAULT);
        // Back and outside taps cannot close the dialog, so only its three buttons end it.
        dialog.setCancelable(false);
        DialogUtil.show(dialog);

        View rootView = dialog.getWindow().getDecorView().getRootView();
        rootView.findViewById(DialogViewIds.CANCEL_BUTTON).setOnClickListener(v -> DialogUtil.dismiss(dialog));
        rootView.findViewById(DialogViewIds.CAST_BUTTON).setOnClickListener(v -> onCastConfirm(dialog, v));
        rootView.findViewById(DialogViewIds.REMOTE_BUTTON).setOnClickListener(v -> onRemoteConfirm(dialog, v));
    }

    /**
     * Set the media provider
     *
     * @param provider Media URL provider
     */
    public void setMediaProvider(Supplier<String> provider) {
        mediaProvider = provider;
    }
}
