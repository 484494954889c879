// Stand-in for the Flutter embedding: the registry that a plug-in registrant registers with.
package io.flutter.plugin.common;

import android.content.Context;

public interface PluginRegistry {
    Registrar registrarFor(String pluginKey);

    interface Registrar {
        Context context();

        BinaryMessenger messenger();
    }

    interface PluginRegistrantCallback {
        void registerWith(PluginRegistry registry);
    }
}
