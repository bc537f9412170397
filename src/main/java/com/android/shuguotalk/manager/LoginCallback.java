/*
 * Receives progress of a LoginManager run: each step's start and result, then completion.
 */
package com.android.shuguotalk.manager;

public interface LoginCallback {
    public void stepStart(LoginManager.Step step);
    public void stepFinish(LoginManager.Step step, int result, String error);
    public void loginFinish();
}
