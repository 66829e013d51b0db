/*
 * Lets code give an activity the Facebook callback manager to use.
 */
package com.norrador.smartervegas_android.common.interfaces;

import com.facebook.CallbackManager;

public interface FacebookCallbackActivity {
    void setFacebookCallbackManager (CallbackManager callbackManager);
}
