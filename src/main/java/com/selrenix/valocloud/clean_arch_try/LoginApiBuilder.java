package com.selrenix.valocloud.clean_arch_try;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.jackson.JacksonConverterFactory;

/**
 * Builds a LoginApi for a given base URL on top of a configured OkHttp client.
 */
public class LoginApiBuilder {

    private  static OkHttpClient getUnsafeOkHttpClient() {
        try {
            // Every call builds a new client with its own fixed pool of four threads for
            // asynchronous calls, 20-second read and connect timeouts, and basic request logging.
            return new OkHttpClient.Builder()

                    .dispatcher(new Dispatcher(Executors.newFixedThreadPool(4)))
                    .readTimeout(20, TimeUnit.SECONDS)
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .addInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC))
                    .addInterceptor(chain -> {
                        // The logging interceptor is added first, so it wraps this one and logs
                        // the already rewritten status code.
                        Response originalResponse = chain.proceed(chain.request());
                        //ответ 300 подменяется на 207
                        if(originalResponse.code() == 300){
                            // A 300 reply is handed on as 207, so Retrofit treats it as a success
                            // and parses its body.
                            return  originalResponse.newBuilder().code(207).build();
                        }
                        return originalResponse;
                    })
                    .build();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static LoginApi create(final String url){
        // The Jackson converter turns JSON bodies into the model types, and the RxJava2 adapter
        // enables the Single return types.
        return new Retrofit.Builder()
                    .client(getUnsafeOkHttpClient())
                    .addConverterFactory(JacksonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .baseUrl(url)
                    .build().create(LoginApi.class);
    }
}
