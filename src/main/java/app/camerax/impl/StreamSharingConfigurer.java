/*
 * Prepares mutable camera configurations. One constructor wraps a given config and tags it as a
 * stream-sharing target, while the int constructor creates a fresh config tagged for CameraXConfig
 * (kind 1) or an untagged empty one. Tagging rejects a different existing target class, writes the
 * target class, and generates a unique target name only when none is set. getConfig,
 * getDefaultConfig and build expose the held config in different wrappers. create registers a
 * kind-0 MultiTaskAction with a ConfigBuilder.
 */
package app.camerax.impl;

import app.messaging.NotificationParams;

import camera.Config;
import camera.ConfigBuilder;
import camera.ConfigFactory;
import camera.ConfigUtils;
import camera.MutableConfig;
import camera.Option;
import camera.SessionType;
import camera.UseCaseConfig;

import datatransport.cct.CameraXConfig;
import datatransport.cct.ConfigProvider;

import hooks.ConfigOptions;

import sharing.StreamSharing;
import sharing.StreamSharingConfig;

import java.util.UUID;

public final class StreamSharingConfigurer implements ConfigProvider, ConfigFactory {

    /**
     * kind is 2 for the wrapping constructor and the given int for the other one, and getConfig
     * branches on it.
     */
    public final int kind;
    public final MutableConfig config;

    public StreamSharingConfigurer(MutableConfig config) {
        kind = 2;

        this.config = config;

        Option targetClassOption = ConfigOptions.TARGET_CLASS;
        Object targetName = null;
        Object configuredValue = null;
        try {
            // retrieve throws IllegalArgumentException for an absent option, which is treated here
            // as null.
            configuredValue = config.retrieve(targetClassOption);
        } catch (IllegalArgumentException e) {
            // option not set
        }
        Class<?> configuredClass = (Class<?>)configuredValue;
        // A missing target class or StreamSharing itself is accepted, and any other class aborts
        // construction.
        if (configuredClass != null && !configuredClass.equals(StreamSharing.class)) {
            throw new IllegalArgumentException(
                    "Invalid target class configuration for "
                            + this
                            + ": "
                            + configuredClass);
        }

        // The capture type is written unconditionally, replacing any earlier value.
        this.config.insert(UseCaseConfig.CAPTURE_TYPE,
                SessionType.STREAM_SHARING);

        MutableConfig target = this.config;
        target.insert(ConfigOptions.TARGET_CLASS,
                StreamSharing.class);
        Option targetNameOption = ConfigOptions.TARGET_NAME;
        try {
            targetName = target.retrieve(targetNameOption);
        } catch (IllegalArgumentException e) {
            // option not set
        }
        // An existing target name is kept; otherwise one like "<StreamSharing canonical
        // name>-<random UUID>" is generated, so each instance gets a distinct name.
        if (targetName == null) {
            String generatedName = StreamSharing.class.getCanonicalName() + "-" + UUID.randomUUID();
            target.insert(ConfigOptions.TARGET_NAME, generatedName);
        }
    }

    public static StreamSharingConfigurer create(ConfigBuilder builder) {
        // The provider is built with kind 0, and the registered MultiTaskAction(0, provider,
        // builder) uses each method's default branch.
        StreamSharingConfigurer provider = new StreamSharingConfigurer(0);

        builder.register(new MultiTaskAction(0, provider, builder));

        return provider;
    }


    public NotificationParams build() {
        return new NotificationParams(2, ConfigUtils.from(config));
    }


    @Override
    public Config getConfig() {
        // For kind 0, throw null raises a NullPointerException, and every other kind returns the
        // held config.
        switch (kind) {
            case 0:
                throw null;
            default:
                return config;
        }
    }


    @Override
    public UseCaseConfig getDefaultConfig() {
        return new StreamSharingConfig(ConfigUtils.from(config));
    }

    /**
     * Kind 1 creates and tags a CameraXConfig target, and any other kind gets an empty config with
     * no target options.
     */
    public StreamSharingConfigurer(int kind) {
        this.kind = kind;
        switch (kind) {
            case 1:
                {
                    MutableConfig created = MutableConfig.create();
                    config = created;

                    Option targetClassOption = ConfigOptions.TARGET_CLASS;
                    Object targetName = null;
                    Object configuredValue = null;
                    try {
                        configuredValue = created.retrieve(targetClassOption);
                    } catch (IllegalArgumentException e) {
                        // option not set
                    }
                    Class<?> configuredClass = (Class<?>)configuredValue;
                    // Same target-class check as the stream-sharing constructor, but against
                    // CameraXConfig.
                    if (configuredClass != null && !configuredClass.equals(CameraXConfig.class)) {
                        throw new IllegalArgumentException(
                                "Invalid target class configuration for "
                                        + this
                                        + ": "
                                        + configuredClass);
                    }

                    MutableConfig target = config;
                    target.insert(ConfigOptions.TARGET_CLASS, CameraXConfig.class);
                    Option targetNameOption = ConfigOptions.TARGET_NAME;
                    try {
                        targetName = target.retrieve(targetNameOption);
                    } catch (IllegalArgumentException e) {
                        // option not set
                    }
                    // The name is generated only when absent, using CameraXConfig's canonical name
                    // plus a random UUID.
                    if (targetName == null) {
                        String generatedName = CameraXConfig.class.getCanonicalName() + "-" + UUID.randomUUID();
                        target.insert(ConfigOptions.TARGET_NAME, generatedName);
                    }
                    return;
                }
            default:
                config = MutableConfig.create();
                return;
        }
    }

}
