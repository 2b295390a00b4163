/*
 * Stand-in for the push SDK's alias callback holder (com.umeng.message); see PushAgent.
 */
package com.umeng.message;

public class UTrack {
    private UTrack() {
    }

    public interface ICallBack {
        void onMessage(boolean isSuccess, String message);
    }
}
