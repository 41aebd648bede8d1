/*
 * Handler base that, for each message, calls onSessionExpired (a no-op unless overridden) when the
 * attached WebData reports error 28, and otherwise passes the message to returnToUI.
 */
package com.galrevex.sdk;

import android.os.Handler;
import android.os.Message;

abstract  class UIHandler extends Handler {
    public UIHandler(){}

    private WebData m_WebData;

    public WebData getData(){
        return m_WebData;
    }

    public void setData(WebData data){
        this.m_WebData = data;
    }

    public void onSessionExpired(){

    }

    @Override
    public void handleMessage(Message msg) {

        // setData must be called before any message arrives, or m_WebData is null and this call
        // throws.
        if(isSessionExpired(m_WebData.getError())){
            onSessionExpired();
        }else{
            returnToUI(msg);
        }
    }

    public abstract void returnToUI(Message msg);

    // Error code 28 marks an expired session
    public boolean isSessionExpired(int error){
        if(error == 28)
            return true;
        else
            return false;
    }

}
