/*
 * Wraps creation of a RestLoginApi for a host in a Single: nothing is built until subscription,
 * when LoginApiBuilder.create(host) runs and the resulting API object is emitted as the single
 * value or error.
 */
package com.selrenix.valocloud.clean_arch_try.actions;

import com.selrenix.valocloud.clean_arch_try.LoginApiBuilder;
import com.selrenix.valocloud.clean_arch_try.RestLoginApi;

import io.reactivex.Single;

import java.util.concurrent.Callable;

public class CreateRestApiAction implements Callable<RestLoginApi> {

    private String host; // cmd input

    public static Single<RestLoginApi> observe(String host) {
        return Single.fromCallable(new CreateRestApiAction(host));
    }

    public CreateRestApiAction(String host) {
        this.host = host;
    }

    @Override
    public RestLoginApi call() throws Exception {
        return new RestLoginApi(LoginApiBuilder.create(host));
    }
}
