package com.selrenix.valocloud.clean_arch_try;

import android.net.Uri;
import android.support.annotation.Nullable;

import com.selrenix.valocloud.utils.UtilWeb;

import java.io.IOException;

import retrofit2.Response;

public class UrlMaker {

    public static String getFullUrl(String url) {
        Uri uri = Uri.parse(url);
        String parsedUrl;
        // Input that has a scheme is probed as given. Without one, https is tried before http.
        if (uri.getScheme() != null) {
            parsedUrl = getRealUrl(url);
        } else {
            parsedUrl = getValidUrl(url);
        }

        if (parsedUrl != null) {
            Uri parsedUri = Uri.parse(parsedUrl);
            return parsedUri.getScheme() + "://" + parsedUri.getHost();
        }
        return null;
    }


    //сначала пробуем https, затем http
    @Nullable
    private static String getValidUrl(String url) {
        String parsedUrl;
        parsedUrl = getUrlWithProtocol("https", url);

        if (parsedUrl == null) {
            parsedUrl = getUrlWithProtocol("http", url);
        }

        return parsedUrl;
    }

    private static String getUrlWithProtocol(String protocol, String url) {
        String urlHttps = UtilWeb.addProtocol(protocol, url);
        return getRealUrl(urlHttps);
    }

    @Nullable
    private static String getRealUrl(String url) {
        LoginApi loginApi = LoginApiBuilder.create(url);
        Response<?> response = makeRequest(loginApi);


        if (UtilWeb.checkResponse(response)) {
            // Takes the URL of the final request, so if OkHttp followed a redirect, the redirected
            // host is the one returned.
            return response.raw().request().url().toString();
        } else return null;
    }

    @Nullable
    private static Response<?> makeRequest(LoginApi loginApi) {
        try {
            return loginApi.getServerConfig().execute();
        } catch (IOException e) {
            return null;
        }
    }
}
