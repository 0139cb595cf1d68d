/*
 * String checks for user-entered names, domains, emails and server URLs, plus a Retrofit response
 * status check. Null inputs get fixed fallbacks instead of exceptions.
 */
package com.selrenix.valocloud.utils;

import android.util.Patterns;

import retrofit2.Response;

public class UtilWeb {

    public static String toLowCaseWithTrim(String username){
        if(username==null)return "" ;
        return username.trim().toLowerCase();
    }

    public static boolean isDomainValid(String domain) {
        if(domain==null)return false ;
        return Patterns.WEB_URL.matcher(domain).matches();
    }

    public static boolean isEmailValid(String email){
        if(email == null)return false;
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static String addProtocolToUrl(String url) {
        if(url == null)return "http://";

        if(url.length()>=7 && url.trim().startsWith("http://"))return url ;
        if(url.length()>=8 && url.trim().startsWith("https://"))
            return url ;

        return "http://"+url ;
    }

    public static String addProtocol(String protocol,  String url){
        return protocol+"://"+url;
    }

    public static String getProtocol(String url) {
        if(url == null)return null;

        if(url.length()>=7 && url.trim().startsWith("http://"))return "http" ;
        if(url.length()>=8 && url.trim().startsWith("https://"))
            return "https" ;
        // Returns null both for a null url and for any other scheme.
        return null;
    }

    public static boolean checkResponse(Response<?> response){
        if(response == null){
            return false;
        }
        // 2xx and 3xx count as success. Example: 304 gives true and 401 gives false.
        return (response.code() >= 200 &&
                response.code() < 400);
    }

}
