/*
 * A callback that takes no arguments and returns nothing, used for outcomes.
 */
package com.norrador.smartervegas_android.common.interfaces;

public interface Action {
    public void execute();
}
