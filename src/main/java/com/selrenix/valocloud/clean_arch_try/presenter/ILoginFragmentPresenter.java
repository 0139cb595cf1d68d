/*
 * Contract between the login screen and its presenter: attach or drop the view, and receive its
 * button, start and permission events.
 */
package com.selrenix.valocloud.clean_arch_try.presenter;

import com.selrenix.valocloud.clean_arch_try.view.ILoginFragmentView;

public interface ILoginFragmentPresenter {
    void attachView(ILoginFragmentView activityLoginView);
    void dropView();
    ILoginFragmentView getView();
    void onLoginButtonClick();
    void onForgotPasswordButtonClick();
    void onFragmentStart();
    void onPermissionAccept();
}
