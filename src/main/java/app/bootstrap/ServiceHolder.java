/*
 * Holds the shared volatile ContentHolder registry that CameraQuirks queries. Loading the class
 * binds the default FontConfig to new NotificationParams in ServiceBinder.
 */
package app.bootstrap;

import common.ParamHolder;

import config.ServiceBinder;

import app.compat.ContentHolder;

import app.messaging.NotificationParams;

import font.FontConfig;

public abstract class ServiceHolder {

    public static volatile ContentHolder registry;

    // Registers the default binding when the class is loaded.
    static {
        ServiceBinder binder = ServiceBinder.instance;
        binder.bindings.bind(FontConfig.getDefault(), new NotificationParams(9, new ParamHolder(2)));
    }
}
