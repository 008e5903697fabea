/*
 * Builds Retrofit clients whose requests are authorised by HTTPRequestInterceptor, with one
 * process-wide instance holding a shared AccountManager. Each getRetrofit call creates a new
 * OkHttpClient and Retrofit, so nothing is cached between calls. Responses go first through
 * NullOnEmptyConverterFactory, which turns an empty body into null and passes anything else to the
 * Gson converter registered after it.
 */
package com.amazon.tv.easyupgrade.network;

import android.content.Context;

import com.amazon.tv.easyupgrade.network.service.api.BaseUrl;
import com.amazon.tv.easyupgrade.network.service.api.DpcServiceApi;
import com.google.gson.Gson;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import lombok.NonNull;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Manager class to deal with networking and request creation
 */
public final class NetworkManager {
    private static volatile NetworkManager sInstance;
    private final AccountManager mAccountManager;

    private NetworkManager(@NonNull final Context context) {
        // The AccountManager is created once from the application context and shared by every
        // client built afterwards.
        mAccountManager = new AccountManager(context.getApplicationContext());
    }

    /**
     * Returns an instance of network manager
     * @param context {@link Context}
     * @return {@link NetworkManager}
     */
    public static NetworkManager getInstance(@NonNull final Context context) {
        // Double-checked locking, so only the first call's context is used.
        if (sInstance == null) {
            synchronized (NetworkManager.class) {
                if (sInstance == null) {
                    sInstance = new NetworkManager(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * A factory for DpcServiceApi
     * @return {@link DpcServiceApi}
     */
    public final DpcServiceApi getDpcServiceClient() {
        // A new Retrofit instance, and with it a new HTTP client, is built on each call.
        return getRetrofit(BaseUrl.DPC_SERVICE.value).create(DpcServiceApi.class);
    }

    /**
     * A base retrofit factory whose requests carry the access token.
     * @param baseUrl base URL of the service, ending in /
     * @return {@link Retrofit}
     */
    public final Retrofit getRetrofit(@NonNull final String baseUrl) {
        final Retrofit.Builder builder = new Retrofit.Builder();
        final Gson gson = new Gson();
        final OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        final HTTPRequestInterceptor httpInterceptor = new HTTPRequestInterceptor(mAccountManager);
        httpClientBuilder.addInterceptor(httpInterceptor);
        // Retrofit asks converter factories in registration order, so the empty-body check must
        // come before Gson. Retrofit rejects a base URL whose path does not end in /.
        builder.baseUrl(baseUrl)
                .addConverterFactory(new NullOnEmptyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(httpClientBuilder.build());
        return builder.build();
    }

    private final class NullOnEmptyConverterFactory extends Converter.Factory {

        @Override
        public final Converter<ResponseBody, ?> responseBodyConverter(final Type type, final Annotation[] annotations, final Retrofit retrofit) {
            // nextResponseBodyConverter skips this factory and returns the next one able to handle
            // the type, here the Gson converter.
            final Converter<ResponseBody, ?> delegate = retrofit.nextResponseBodyConverter(this, type, annotations);
            return new Converter<ResponseBody, Object>() {

                @Override
                public final Object convert(@NonNull final ResponseBody body) throws IOException {
                    // Only a declared length of exactly 0 yields null, and an unknown length of -1
                    // still goes to the delegate.
                    if (body.contentLength() == 0) {
                        return null;
                    } else {
                        return delegate.convert(body);
                    }
                }
            };
        }
    }
}
