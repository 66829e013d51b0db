/*
 * Stores login start and finish callbacks, set together and read back individually.
 */
package com.norrador.smartervegas_android.common.interfaces;

public interface LoginCallbackActivity {
    Action getLoginFinishedCallback();

    Action getLoginStartedCallback();

    void setLoginCallbacks (final Action loginFinishedCallback, final Action loginStartedCallback);
}
