/*
 * Process-wide entry point for the SDK. getInstance creates one manager for the process, and its
 * constructor builds the application, network and core components in dependency order.
 * getRemoteConfigClient hands out one RemoteConfigClient per client id: it builds the client
 * through the core component's factory on the first request and returns the cached instance after
 * that. The client cache is static and is accessed only from the synchronized
 * getRemoteConfigClient, so with a single manager all access happens under one lock.
 */
package com.amazon.tv.remoteconfig;

import android.content.Context;

import com.amazon.tv.remoteconfig.dagger.ApplicationComponent;
import com.amazon.tv.remoteconfig.dagger.ApplicationModule;
import com.amazon.tv.remoteconfig.dagger.DaggerApplicationComponent;
import com.amazon.tv.remoteconfig.network.DaggerNetworkComponent;
import com.amazon.tv.remoteconfig.network.NetworkComponent;
import com.amazon.tv.remoteconfig.network.NetworkModule;

import dagger.internal.Preconditions;

import java.util.HashMap;
import java.util.Map;

import lombok.NonNull;

/**
 * Manager class which keeps the global state of the SDK and is used to get {@link RemoteConfigClient}
 * objects tailored with necessary params.
 */
public final class RemoteConfigManager {

    /**
     * Volatile, so the unlocked read in getInstance sees a manager that another thread has fully
     * constructed and published.
     */
    private static volatile RemoteConfigManager sRemoteConfigManager;

    /**
     * Contains a list of {@link RemoteConfigClient} that are valid based on the unique client ids
     */
    private static final Map<String, RemoteConfigClient> REMOTE_CONFIG_CLIENT_INSTANCE_MAP
            = new HashMap<>();

    private final ApplicationComponent applicationComponent;
    private final NetworkComponent networkComponent;
    private final RemoteConfigCoreComponent remoteConfigCoreComponent;

    /**
     * Order matters here. The network component is built from the application component, and the
     * core component needs both, so each one is created before the component that uses it.
     */
    private RemoteConfigManager(@NonNull final Context applicationContext) {
        if (applicationContext == null) {
            throw new NullPointerException("applicationContext");
        }

        // Initialize Dagger
        ApplicationModule applicationModule = new ApplicationModule(applicationContext);
        RemoteConfigCoreModule remoteConfigCoreModule = new RemoteConfigCoreModule();
        NetworkModule networkModule = new NetworkModule();

        DaggerApplicationComponent.Builder applicationComponentBuilder = DaggerApplicationComponent.builder();
        applicationComponentBuilder.applicationModule = Preconditions.checkNotNull(applicationModule);
        if (applicationComponentBuilder.applicationModule == null) {
            throw new IllegalStateException(ApplicationModule.class.getCanonicalName() + " must be set");
        }
        // The byte argument only selects the package-visible constructor.
        applicationComponent = new DaggerApplicationComponent(applicationComponentBuilder, (byte) 0);

        DaggerNetworkComponent.Builder networkComponentBuilder = DaggerNetworkComponent.builder();
        networkComponentBuilder.applicationComponent = Preconditions.checkNotNull(applicationComponent);
        networkComponentBuilder.networkModule = Preconditions.checkNotNull(networkModule);
        if (networkComponentBuilder.networkModule == null) {
            networkComponentBuilder.networkModule = new NetworkModule();
        }
        if (networkComponentBuilder.applicationComponent == null) {
            throw new IllegalStateException(ApplicationComponent.class.getCanonicalName() + " must be set");
        }
        networkComponent = new DaggerNetworkComponent(networkComponentBuilder, (byte) 0);

        DaggerRemoteConfigCoreComponent.Builder remoteConfigCoreComponentBuilder =
                new DaggerRemoteConfigCoreComponent.Builder((byte) 0);
        remoteConfigCoreComponentBuilder.remoteConfigCoreModule = Preconditions.checkNotNull(remoteConfigCoreModule);
        remoteConfigCoreComponentBuilder.applicationComponent = Preconditions.checkNotNull(applicationComponent);
        remoteConfigCoreComponentBuilder.networkComponent = Preconditions.checkNotNull(networkComponent);
        if (remoteConfigCoreComponentBuilder.remoteConfigCoreModule == null) {
            remoteConfigCoreComponentBuilder.remoteConfigCoreModule = new RemoteConfigCoreModule();
        }
        if (remoteConfigCoreComponentBuilder.applicationComponent == null) {
            throw new IllegalStateException(ApplicationComponent.class.getCanonicalName() + " must be set");
        }
        if (remoteConfigCoreComponentBuilder.networkComponent == null) {
            throw new IllegalStateException(NetworkComponent.class.getCanonicalName() + " must be set");
        }
        // After this line all three components exist, and they live as long as the manager.
        remoteConfigCoreComponent = new DaggerRemoteConfigCoreComponent(remoteConfigCoreComponentBuilder, (byte) 0);
    }

    /**
     * This method is used to instantiate the {@link RemoteConfigManager} object and act as the
     * single point of entry for this SDK
     *
     * @param applicationContext Application context from where the fetch has to be called
     * @return The instance of {@link RemoteConfigManager} for the applicationContext
     */
    public static RemoteConfigManager getInstance(@NonNull Context applicationContext) {
        if (applicationContext == null) {
            throw new NullPointerException("applicationContext");
        }
        // Fast path that skips locking once the manager exists. The context passed on later calls
        // is ignored, so the manager keeps the application context from the first successful call.
        if (sRemoteConfigManager != null) {
            return sRemoteConfigManager;
        }
        // Only the application context is kept, so an Activity passed in here is not held for the
        // life of the process.
        if (applicationContext.getApplicationContext() == null) {
            throw new IllegalArgumentException("Context should not be null");
        }
        // Double-checked locking: the second null check inside the lock stops two threads that
        // both passed the fast path from each creating a manager.
        synchronized (RemoteConfigManager.class) {
            if (sRemoteConfigManager == null) {
                sRemoteConfigManager = new RemoteConfigManager(
                        applicationContext.getApplicationContext());
            }
        }
        return sRemoteConfigManager;
    }

    /**
     * Gets an instance of {@link RemoteConfigClient} for the clientId in remoteConfigClientParams
     *
     * @param remoteConfigClientParams Attributes necessary to get a {@link RemoteConfigClient}
     * @return Valid instance of {@link RemoteConfigClient} already synced if called previously
     */
    public final synchronized RemoteConfigClient getRemoteConfigClient(
            @NonNull RemoteConfigClientParams remoteConfigClientParams) {
        if (remoteConfigClientParams == null) {
            throw new NullPointerException("remoteConfigClientParams");
        }
        // Clients are cached by client id alone. A later call with the same id but different
        // params, such as another default or region, gets the first client, and its own params are
        // ignored.
        String clientId = remoteConfigClientParams.clientId;
        if (REMOTE_CONFIG_CLIENT_INSTANCE_MAP.containsKey(clientId)) {
            return REMOTE_CONFIG_CLIENT_INSTANCE_MAP.get(clientId);
        }
        // Each new client gets a fresh factory, so each client has its own store and fetcher
        // objects, though all stores share one preferences file.
        RemoteConfigClientImpl.Factory remoteConfigFactory
                = this.remoteConfigCoreComponent.geRemoteConfigClientImplFactory();
        if (remoteConfigClientParams == null) {
            throw new NullPointerException("remoteConfigClientParams");
        }
        // Constructing the client stores the default configuration when none is saved yet for
        // these params.
        RemoteConfigClientImpl remoteConfigClient = new RemoteConfigClientImpl(remoteConfigClientParams,
                remoteConfigFactory.configurationStore, remoteConfigFactory.configurationFetcher);
        // The client is cached before it is returned, so later calls for this id skip construction
        // and the default-seeding step.
        REMOTE_CONFIG_CLIENT_INSTANCE_MAP.put(clientId, remoteConfigClient);
        return remoteConfigClient;
    }

}
