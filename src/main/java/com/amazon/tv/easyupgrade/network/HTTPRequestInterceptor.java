/*
 * Adds the access token to each outgoing OkHttp request, fetching it fresh through AccountManager
 * for every request. With no token the request is never sent. Instead a local HTTP 400 response
 * with an empty body is returned, so callers see an ordinary failed response rather than an
 * exception.
 */
package com.amazon.tv.easyupgrade.network;

import android.util.Log;

import com.amazon.tv.easyupgrade.EUTag;
import com.amazon.tv.easyupgrade.Utils;

import java.io.IOException;
import java.net.HttpURLConnection;

import lombok.NonNull;

import okhttp3.Interceptor;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Class to intercept HTTP requests and attach HTTP headers containing required authorisation tokens
 */
public class HTTPRequestInterceptor implements Interceptor {
    private final AccountManager mAccountManager;
    private static final String TAG = Utils.getSafeTag(HTTPRequestInterceptor.class.getSimpleName(), EUTag.COMMON);

    HTTPRequestInterceptor(@NonNull final AccountManager accountManager) {
        this.mAccountManager = accountManager;
    }

    @Override
    public final Response intercept(@NonNull final Chain chain) throws IOException {
        // This runs on the thread executing the request and can block for up to the 10-second
        // token fetch timeout.
        final String accessToken = mAccountManager.fetchAccessToken();
        if (accessToken != null) {
            final Request request = chain.request().newBuilder().addHeader("x-amz-access-token", accessToken).build();
            return chain.proceed(request);
        } else {
            Log.e(TAG, "Access token is empty and cannot make request now");
            return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                    .code(HttpURLConnection.HTTP_BAD_REQUEST).message("Access token is empty")
                    .body(ResponseBody.create(null, "")).build();
        }
    }
}
