package com.selrenix.valocloud.clean_arch_try.actions;

import com.selrenix.valocloud.clean_arch_try.LoginApi;
import com.selrenix.valocloud.clean_arch_try.LoginApiBuilder;
import com.selrenix.valocloud.clean_arch_try.utils.WebUtils;
import com.selrenix.valocloud.model.ServerConfig;

import io.reactivex.Single;

import java.util.concurrent.Callable;

import retrofit2.Call;
import retrofit2.Response;

public class DefineServerUrlAction implements Callable<ServerConfig> {

    private String mUserUrl;

    public static Single<ServerConfig> observe(String host) {
        return Single.fromCallable(new DefineServerUrlAction(host));
    }

    private DefineServerUrlAction(String pUserUrl) {
        mUserUrl =pUserUrl;
    }

    @Override
    public ServerConfig call() throws Exception {
        return work();
    }

    private ServerConfig work() throws Exception {
        String protocol;
        LoginApi mLoginApi;
        ServerConfig serverConfig = null;

        if (WebUtils.getProtocolByUrl(mUserUrl)!=null) { // пробуем протокол внутри домена скушать

            // смотрим, не описал ли пользователь нам протокол
            // создаем инстанс, который будет обеспечивать работу с нашим сервером
            mLoginApi=createApi(mUserUrl);
            // Получаем конфиг с сервверааааа...
            serverConfig = getServerConfig(mLoginApi);
        } else {

            //если не получилось, значит, нам протокола не описали...
            //сначала пробуем https
            protocol = "https";
            // пишем протокол в шапку
            mLoginApi = createApi(WebUtils.addProtocol(protocol, mUserUrl));
            // Получаем конфиг с сервверааааа...
            serverConfig = getServerConfig(mLoginApi);
            if (serverConfig==null) {

                // если не вышло на https
                protocol = "http";
                // еще раз пробуем уже по протоколу http
                mLoginApi = createApi(WebUtils.addProtocol(protocol, mUserUrl));
                // Получаем конфиг с сервера
                serverConfig = getServerConfig(mLoginApi);
            }
        }
        return serverConfig;
    }

    private LoginApi createApi(String pUrl) {
        return LoginApiBuilder.create(pUrl);
    }

    private ServerConfig getServerConfig(LoginApi pLoginApi) throws Exception {
        Call<ServerConfig> serverConfigCall = pLoginApi.getServerConfig();

        Response<ServerConfig> response = null;
        try {
            response = serverConfigCall.execute();
        } catch (Exception e) {

        }
        if (WebUtils.checkResponse(response)) {
            return response.body(); // желанный и искомый конфиг
        } else {
            return null;
        }
    }
}
