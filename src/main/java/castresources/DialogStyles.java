package castresources;

import com.jalriro.download.R;

/**
 * Layouts of the cast button's dialog.
 */
public class DialogStyles {
    /**
     * The layout that builds the cast button's dialog; the views inside it are listed in
     * DialogViewIds.
     */
    public static int DEFAULT = R.layout.cast_dialog;
}
