package base;

import android.content.Context;
import android.content.Intent;

/**
 * One request started with {@link BaseActivity#startForResult}: the intent to start, how to read
 * the result and what to do with it.
 */
public abstract class ActivityResultContract<T> {

    /**
     * Called once per startForResult, with the starting activity as context.
     */
    public abstract Intent createIntent(Context context);

    /**
     * Called only for a RESULT_OK answer.
     */
    public abstract T parseResult(int resultCode, Intent data);

    /**
     * ok is true for RESULT_OK; result is then what parseResult returned, otherwise null.
     */
    public abstract void onActivityResult(boolean ok, T result);
}
