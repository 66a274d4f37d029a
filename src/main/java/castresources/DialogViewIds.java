package castresources;

import com.jalriro.download.R;

/**
 * View ids of the cast button's dialog (cast_dialog).
 */
public class DialogViewIds {
    /**
     * Look these ids up in a view inflated from DialogStyles.DEFAULT.
     */
    public static int CANCEL_BUTTON = R.id.cancelButton;
    public static int CAST_BUTTON = R.id.castButton;
    public static int REMOTE_BUTTON = R.id.remoteButton;
}
