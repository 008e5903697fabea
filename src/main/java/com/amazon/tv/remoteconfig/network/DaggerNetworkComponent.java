/*
 * Implements NetworkComponent by hand-building objects from an ApplicationComponent's context and
 * package name. getRetrofit builds one Retrofit per region (NA, EU, FE), each with its own
 * OkHttpClient. Each client logs traffic and runs an HTTPRequestInterceptor backed by a fresh
 * AccountManager. Nothing is cached, so every getter call creates new instances.
 * applicationComponent must be set on the Builder before construction, or the getters throw
 * NullPointerException.
 */
package com.amazon.tv.remoteconfig.network;

import android.content.Context;

import com.amazon.identity.auth.device.api.CustomerAttributeStore;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.api.TokenManagement;
import com.amazon.tv.remoteconfig.dagger.ApplicationComponent;
import com.google.common.collect.ImmutableMap;

import dagger.internal.Preconditions;

import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class DaggerNetworkComponent implements NetworkComponent {
  private ApplicationComponent applicationComponent;

  private NetworkModule networkModule;

  /**
   * The byte argument is ignored and only makes this constructor visible outside the class; it
   * delegates to the private one.
   */
  public DaggerNetworkComponent(Builder builder, byte marker) {
    this(builder);
  }

  /**
   * Copies the builder's fields without checks, so a null applicationComponent only fails later,
   * inside a getter.
   */
  private DaggerNetworkComponent(Builder builder) {
    this.applicationComponent = builder.applicationComponent;
    this.networkModule = builder.networkModule;
  }

  /**
   * Returns a builder whose fields are both null; callers assign them directly because there are
   * no setters.
   */
  public static Builder builder() {
    return new Builder((byte) 0);
  }

  /**
   * Builds a new MAPAccountManager on every call from the application context; Preconditions
   * throws if that context is null.
   */
  @Override
  public final MAPAccountManager getAccountManager() {
    Context context = Preconditions.checkNotNull(applicationComponent.getApplicationContext(),
        "Cannot return null from a non-@Nullable component method");
    return Preconditions.checkNotNull(new MAPAccountManager(context),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public final TokenManagement getTokenManagement() {
    Context context = Preconditions.checkNotNull(applicationComponent.getApplicationContext(),
        "Cannot return null from a non-@Nullable component method");
    return Preconditions.checkNotNull(new TokenManagement(context),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public final CustomerAttributeStore getCustomerAttributeStore() {
    Context context = Preconditions.checkNotNull(applicationComponent.getApplicationContext(),
        "Cannot return null from a non-@Nullable component method");
    return Preconditions.checkNotNull(CustomerAttributeStore.getInstance(context),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Builds a new AccountManager for each client. OkHttp runs interceptors in the order they are
   * added, so the logging interceptor sees a request before HTTPRequestInterceptor handles it and
   * sees the response after it. Level BODY logs full request and response bodies.
   */
  private OkHttpClient getOkHttpClient() {
    AccountManager accountManager = new AccountManager(getAccountManager(), getTokenManagement(),
        getCustomerAttributeStore(),
        Preconditions.checkNotNull(applicationComponent.getPackageName(),
            "Cannot return null from a non-@Nullable component method"));
    HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
    loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
    return Preconditions.checkNotNull(new OkHttpClient.Builder().addInterceptor(loggingInterceptor)
        .addInterceptor(new HTTPRequestInterceptor(accountManager)).build(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Calls getOkHttpClient three times, so each region's client has its own AccountManager and
   * identity objects. The returned map is immutable and holds exactly these three keys; looking up
   * any other Region returns null.
   */
  @Override
  public final Map<Region, Retrofit> getRetrofit() {
    OkHttpClient naClient = getOkHttpClient();
    Retrofit naRetrofit = Preconditions.checkNotNull(new Retrofit.Builder()
        .baseUrl("https://remoteconfig-na.example").addConverterFactory(GsonConverterFactory.create())
        .client(naClient).build(), "Cannot return null from a non-@Nullable @Provides method");
    OkHttpClient euClient = getOkHttpClient();
    Retrofit euRetrofit = Preconditions.checkNotNull(new Retrofit.Builder()
        .baseUrl("https://remoteconfig-eu.example").addConverterFactory(GsonConverterFactory.create())
        .client(euClient).build(), "Cannot return null from a non-@Nullable @Provides method");
    OkHttpClient feClient = getOkHttpClient();
    Retrofit feRetrofit = Preconditions.checkNotNull(new Retrofit.Builder()
        .baseUrl("https://remoteconfig-fe.example").addConverterFactory(GsonConverterFactory.create())
        .client(feClient).build(), "Cannot return null from a non-@Nullable @Provides method");
    return ImmutableMap.of(Region.NA, naRetrofit, Region.EU, euRetrofit, Region.FE, feRetrofit);
  }

  public static final class Builder {
    public ApplicationComponent applicationComponent;

    public NetworkModule networkModule;

    Builder(byte marker) {
      this();
    }

    private Builder() {
    }
  }
}
