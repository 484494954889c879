// Stand-in for the Flutter embedding: lets a plug-in registrant register with an engine.
package io.flutter.embedding.engine.plugins.shim;

import android.content.Context;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;

public class ShimPluginRegistry implements PluginRegistry {
    private final FlutterEngine engine;

    public ShimPluginRegistry(FlutterEngine engine) {
        this.engine = engine;
    }

    /**
     * Key ignored here; Flutter's shim throws IllegalStateException for a key already in use.
     */
    @Override
    public Registrar registrarFor(String pluginKey) {
        return new Registrar() {
            @Override
            public Context context() {
                return engine.getContext();
            }

            @Override
            public BinaryMessenger messenger() {
                return engine.getDartExecutor();
            }
        };
    }
}
