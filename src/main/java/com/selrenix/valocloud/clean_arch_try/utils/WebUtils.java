/*
 * Static helpers for network code: a success test on Retrofit responses, plus joining and
 * splitting a scheme and host through android.net.Uri.
 */
package com.selrenix.valocloud.clean_arch_try.utils;

import android.net.Uri;

import retrofit2.Response;

public class WebUtils {
    public static boolean checkResponse(Response<?> pResponse) {
        if (pResponse == null) {
            return false;
        } else {
            // Null fails; any status from 200 to 399 passes, so 302 counts as success and 404 does
            // not.
            return !(pResponse.code() < 200 || pResponse.code() >= 400);
        }
    }

    public static String addProtocol(String url, String hostname){
        return url + "://" + hostname;
    }
    public static String getHostnameByUrl(String url){
        return Uri.parse(url).getHost();
    }
    public static String getProtocolByUrl(String url){
        return Uri.parse(url).getScheme();
    }
}
