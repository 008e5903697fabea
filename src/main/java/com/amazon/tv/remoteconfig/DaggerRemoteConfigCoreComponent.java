/*
 * Assembles the remote config core from a network component and an application component. It
 * builds a RemoteConfigClientImpl.Factory from a store backed by SharedPreferences, an
 * AccountManager made from identity services and the package name, and a ConfigurationFetcher.
 * Each call to the factory method builds all of these objects anew, so nothing is cached between
 * clients. Every value taken from the other components passes through Preconditions.checkNotNull,
 * so a null from them fails right here with a NullPointerException.
 */
package com.amazon.tv.remoteconfig;

import android.content.Context;
import android.os.Handler;

import com.amazon.identity.auth.device.api.CustomerAttributeStore;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.api.TokenManagement;
import com.amazon.tv.remoteconfig.dagger.ApplicationComponent;
import com.amazon.tv.remoteconfig.network.AccountManager;
import com.amazon.tv.remoteconfig.network.NetworkComponent;

import dagger.internal.Preconditions;

import java.util.Map;

public final class DaggerRemoteConfigCoreComponent implements RemoteConfigCoreComponent {
  private RemoteConfigCoreModule remoteConfigCoreModule;

  private NetworkComponent networkComponent;

  private ApplicationComponent applicationComponent;

  // Package-visible entry point to the private constructor
  DaggerRemoteConfigCoreComponent(Builder builder, byte unused) {
    this(builder);
  }

  /**
   * Copies the builder's references. RemoteConfigManager checks that both components are set
   * before it calls this constructor.
   */
  private DaggerRemoteConfigCoreComponent(Builder builder) {
    this.networkComponent = builder.networkComponent;
    this.applicationComponent = builder.applicationComponent;
    this.remoteConfigCoreModule = builder.remoteConfigCoreModule;
  }

  @Override
  public final RemoteConfigClientImpl.Factory geRemoteConfigClientImplFactory() {
    // This makes two distinct store objects, one for the factory and one for the fetcher. Both
    // wrap the preferences file of the same name, so data written through one is visible through
    // the other.
    ConfigurationStore configurationStore = getConfigurationStore();
    ConfigurationStore fetcherConfigurationStore = getConfigurationStore();
    MAPAccountManager mapAccountManager = Preconditions.checkNotNull(
        networkComponent.getAccountManager(),
        "Cannot return null from a non-@Nullable component method");
    TokenManagement tokenManagement = Preconditions.checkNotNull(
        networkComponent.getTokenManagement(),
        "Cannot return null from a non-@Nullable component method");
    CustomerAttributeStore customerAttributeStore = Preconditions.checkNotNull(
        networkComponent.getCustomerAttributeStore(),
        "Cannot return null from a non-@Nullable component method");
    String packageName = Preconditions.checkNotNull(
        applicationComponent.getPackageName(),
        "Cannot return null from a non-@Nullable component method");
    // The account manager combines the identity services with the host package name. syncConfig
    // later asks it for a region when the client params carry none.
    AccountManager accountManager =
        new AccountManager(mapAccountManager, tokenManagement, customerAttributeStore, packageName);
    // Raw map from the network component, used by syncConfig to look up the Retrofit client for a
    // Region.
    Map retrofitClients = Preconditions.checkNotNull(
        networkComponent.getRetrofit(),
        "Cannot return null from a non-@Nullable component method");
    Context context = Preconditions.checkNotNull(
        applicationComponent.getApplicationContext(),
        "Cannot return null from a non-@Nullable component method");
    Handler handler = Preconditions.checkNotNull(
        applicationComponent.getMainHandler(),
        "Cannot return null from a non-@Nullable component method");
    ConfigurationFetcher configurationFetcher = new ConfigurationFetcher(
        fetcherConfigurationStore, accountManager, retrofitClients, context, handler);
    return Preconditions.checkNotNull(
        new RemoteConfigClientImpl.Factory(configurationStore, configurationFetcher),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Builds a new ConfigurationStore on each call, over the named preferences file. The mode 0 is
   * Context.MODE_PRIVATE, so the file is private to the app.
   */
  private ConfigurationStore getConfigurationStore() {
    return new ConfigurationStore(
        Preconditions.checkNotNull(
            Preconditions.checkNotNull(
                applicationComponent.getApplicationContext(),
                "Cannot return null from a non-@Nullable component method")
                .getSharedPreferences("REMOTECONFIG_SHARED_PREFS", 0),
            "Cannot return null from a non-@Nullable @Provides method"));
  }

  /**
   * RemoteConfigManager fills these fields in directly. The module may be left null and is then
   * replaced with a default, while both components are required.
   */
  public static final class Builder {
    RemoteConfigCoreModule remoteConfigCoreModule;

    ApplicationComponent applicationComponent;

    NetworkComponent networkComponent;

    // Package-visible entry point to the private constructor
    Builder(byte unused) {
      this();
    }

    private Builder() {
    }
  }
}
