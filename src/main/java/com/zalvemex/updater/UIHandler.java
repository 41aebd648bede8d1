/*
 * Handler base that checks its WebData's error number before passing each message on: 28 goes to
 * onSessionExpired, which does nothing unless overridden, and anything else goes to returnToUI,
 * which subclasses implement. setData must run before the first message arrives.
 */
package com.zalvemex.updater;

import android.os.Handler;
import android.os.Message;

abstract class UIHandler extends Handler {
    private WebData m_WebData;

    public UIHandler() {
    }

    public WebData getData() {
        return m_WebData;
    }

    public void setData(WebData pw) {
        m_WebData = pw;
    }

    public void onSessionExpired() {
    }

    @Override
    public void handleMessage(Message msg) {
        if (isSessionExpired(m_WebData.getError())) {
            onSessionExpired();
        } else {
            returnToUI(msg);
        }
    }

    public boolean isSessionExpired(int error) {
        return error == 28;
    }

    public abstract void returnToUI(Message msg);
}
