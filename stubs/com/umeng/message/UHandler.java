/*
 * Stand-in for the push SDK's message handler (com.umeng.message); see PushAgent.
 */
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

public interface UHandler {
    void handleMessage(Context context, UMessage msg);
}
