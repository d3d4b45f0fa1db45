package com.tencentcloudapi.cls.android;

import com.tencentcloudapi.cls.plugin.network_diagnosis.CLSNetDiagnosisPlugin;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the CLS Android SDK's adapter, which no registry serves: it starts its plug-ins. */
public final class CLSAdapter {

    private static final CLSAdapter INSTANCE = new CLSAdapter();
    private final List<CLSNetDiagnosisPlugin> plugins = new ArrayList<>();

    private CLSAdapter() {
    }

    public static CLSAdapter getInstance() {
        return INSTANCE;
    }

    public synchronized void addPlugin(CLSNetDiagnosisPlugin plugin) {
        plugins.add(plugin);
    }

    public synchronized void init(CLSConfig config) {
        for (CLSNetDiagnosisPlugin plugin : plugins) {
            plugin.init(config);
        }
    }
}
