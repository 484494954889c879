// Stand-in for the Flutter embedding: an engine's plug-ins.
package io.flutter.embedding.engine.plugins;

public interface PluginRegistry {
    void add(FlutterPlugin plugin);
}
