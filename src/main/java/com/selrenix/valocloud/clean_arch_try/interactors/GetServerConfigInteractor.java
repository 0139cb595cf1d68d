/*
 * Fetches the server configuration through LoginApi.getServerConfigRx when execute is called, and
 * reports the result or the error to the CallBack given at construction. No schedulers are set
 * here, so the callback runs on whatever thread the Single emits on.
 */
package com.selrenix.valocloud.clean_arch_try.interactors;

import com.selrenix.valocloud.clean_arch_try.LoginApi;
import com.selrenix.valocloud.model.ServerConfig;

import io.reactivex.SingleObserver;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;

public class GetServerConfigInteractor implements Interactor {
    private LoginApi mApi;



    public interface CallBack{
        void onSuccess(ServerConfig serverConfig);
        void onError(Throwable throwable);
    }

    private CallBack mCallBack;

    public GetServerConfigInteractor(LoginApi api, CallBack callBack){
        mApi = api;
        mCallBack = callBack;
    }


    @Override
    public void execute() {
        mApi.getServerConfigRx().subscribe(new SingleObserver<ServerConfig>() {
            @Override
            public void onSubscribe(@NonNull Disposable d) {

            }

            @Override
            public void onSuccess(@NonNull ServerConfig serverConfig) {
                // A null callback is allowed, and the result is then dropped.
                if (mCallBack != null) {
                    mCallBack.onSuccess(serverConfig);
                }
            }

            @Override
            public void onError(@NonNull Throwable e) {
                if (mCallBack != null){
                    mCallBack.onError(e);
                }
            }
        });
    }
}
