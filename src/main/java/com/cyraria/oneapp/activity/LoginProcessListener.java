/*
 * Callback that receives the LoginInfo once a login succeeds.
 */
package com.cyraria.oneapp.activity;

import com.cyraria.oneapp.security.LoginInfo;

public interface LoginProcessListener {

    void onLoginSuccessful(LoginInfo loginInfo);

}
