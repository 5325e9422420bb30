/*
 * Runs once per process, when Android creates the manifest's Application, and builds an
 * AppOpenManager without keeping a reference to it here.
 */
package mygame.plugin;

import android.app.Application;

import mygame.plugin.openad.AppOpenManager;

/** The plug-in's start: Android creates it from the manifest, and it starts AppOpenManager. */
public class PluginApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        new AppOpenManager(this);
    }
}
