/*
 * Reports how an operation ended: success with no data, or failure with a code and an optional
 * message.
 */
package crypto.callback;

import org.jetbrains.annotations.Nullable;

public interface ResultCallback {

    void onSuccess();
    void onFailure(int code, @Nullable String msg);
}
