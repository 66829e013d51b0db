/*
 * A one-argument callback that delivers a typed result, such as a loaded list.
 */
package com.norrador.smartervegas_android.common.interfaces;

public interface TAction<T> {
    void execute(T param);
}
