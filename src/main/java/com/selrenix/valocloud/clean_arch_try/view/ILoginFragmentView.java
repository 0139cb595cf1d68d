/*
 * Contract a login screen fulfils so a presenter can drive it. The presenter reads and prefills
 * field text and shows or clears field and common errors by string resource id. It also toggles
 * progress, opens the next screen, and checks or requests the phone-state permission.
 */
package com.selrenix.valocloud.clean_arch_try.view;

import android.content.Context;

public interface ILoginFragmentView {
    void hideAllErrors();
    void showServerError(int resId);
    void hideServerError();
    void showLoginError(int resId);
    void hideLoginError();
    void showPasswordError(int resId);
    void hidePasswordError();
    void showCommonError(int resId);
    void showCommonError(String text);
    void hideCommonError();

    void setServerText(String text);
    void setLoginText(String text);

    String getServerText();
    String getLoginText();
    String getPasswordText();

    void showProgress();
    void hideProgress();

    void startApplication();
    void startPresentation();
    void startForgotPassword();
    Context getCtx();

    boolean checkPhoneStatePermission();

    void requestPhoneStatePermission();
}
