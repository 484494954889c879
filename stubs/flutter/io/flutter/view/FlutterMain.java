// Stand-in for the Flutter embedding: where the app's Dart bundle lies.
package io.flutter.view;

import android.content.Context;

public class FlutterMain {
    public static String findAppBundlePath(Context applicationContext) {
        return "flutter_assets";
    }
}
