/*
 * Stand-in for the push SDK's registration callback (com.umeng.message). The SDK (served as
 * com.umeng.umsdk:push) registers only through its vendor's servers, which nothing here reaches;
 * see PushAgent.
 */
package com.umeng.message;

public interface IUmengRegisterCallback {
    void onSuccess(String deviceToken);

    void onFailure(String errCode, String errDesc);
}
