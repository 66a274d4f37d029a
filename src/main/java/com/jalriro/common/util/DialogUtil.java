package com.jalriro.common.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Dialogs and popup menus built in code.
 */
public final class DialogUtil {
    private DialogUtil() {
    }

    public static void show(Dialog dialog) {
        dialog.show();
    }

    /**
     * Closes the dialog if there is one and it is showing.
     */
    public static void dismiss(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Asks an OK/Cancel question; callback gets true for OK, false for Cancel or back.
     */
    public static void showConfirm(Activity activity, String message, Consumer<Boolean> callback) {
        // Exactly one of the three callbacks runs; back or any other cancel reports false.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (d, w) -> callback.accept(true))
                .setNegativeButton(android.R.string.cancel, (d, w) -> callback.accept(false))
                .setOnCancelListener(d -> callback.accept(false))
                .show();
    }

    /**
     * Shows a message with an OK button.
     */
    public static void showMessage(Activity activity, String message) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Asks for one line of text, prefilled with defValue; see InputCallback.
     */
    public static void showInputDialog(Activity activity, String title, String defValue, InputCallback callback) {
        EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setText(defValue);
        // Runs before the dialog is built, so the caller can change the field before it shows.
        callback.setupInput(input);
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(input)
                .setPositiveButton(android.R.string.ok, (d, w) -> callback.onResult(true, input.getText().toString()))
                .setNegativeButton(android.R.string.cancel, (d, w) -> callback.onResult(false, input.getText().toString()))
                .setOnCancelListener(d -> callback.onResult(false, input.getText().toString()))
                .show();
    }

    /**
     * Shows a list (title may be null); a tap closes it and passes the item's index to callback.
     * Backing out calls nothing.
     */
    public static void showSingleChoice(Activity activity, String title, String[] items, Consumer<Integer> callback) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setItems(items, (d, which) -> callback.accept(which))
                .show();
    }

    /**
     * A spinner dialog with an optional message, not yet shown (see show).
     */
    public static Dialog createProgress(Activity activity, String message, boolean cancelable, DialogInterface.OnCancelListener onCancel) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        // Only back can cancel it, and only when cancelable is true; a stray touch cannot end the
        // task's dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(onCancel);
        return dialog;
    }

    /**
     * A dialog without title whose content is the layout, not yet shown; its views can be looked
     * up through dialog.getWindow().getDecorView() at once.
     */
    public static Dialog createDialog(Activity activity, int layoutId) {
        Dialog dialog = new Dialog(activity);
        // The platform throws if this comes after setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layoutId);
        return dialog;
    }

    /**
     * A popup menu anchored at view; add items, then show it.
     */
    public static PopupMenu showPopupMenu(Activity activity, View anchor) {
        return new PopupMenu(activity, anchor);
    }

    /**
     * Result of showInputDialog: confirmed is true for OK; text is what the field holds.
     */
    public interface InputCallback {
        void onResult(boolean confirmed, String text);

        /**
         * Called before the dialog shows, e.g. to set the input type.
         */
        default void setupInput(EditText editText) {
        }
    }

    /**
     * Menu items in the order added; picking one runs its action.
     */
    public static final class PopupMenu {
        private final android.widget.PopupMenu menu;
        private final List<Runnable> actions = new ArrayList<>();

        /**
         * Built through DialogUtil.showPopupMenu.
         */
        PopupMenu(Activity activity, View anchor) {
            menu = new android.widget.PopupMenu(activity, anchor);
            menu.setOnMenuItemClickListener(item -> {
                // The item id is the index into actions, so a click runs the action that was added
                // with that item.
                actions.get(item.getItemId()).run();
                return true;
            });
        }

        public void addItem(String title, Runnable action) {
            // The current count serves as both id and order, so ids match list indexes and items
            // stay in the order added.
            menu.getMenu().add(0, actions.size(), actions.size(), title);
            actions.add(action);
        }

        public void show() {
            menu.show();
        }
    }
}
