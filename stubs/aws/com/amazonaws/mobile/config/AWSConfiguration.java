// Stand-in for the AWS mobile SDK's AWSConfiguration, part of the storage stand-in: the
// configuration of the given name, read from a raw JSON resource.
package com.amazonaws.mobile.config;

import android.content.Context;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import org.json.JSONException;
import org.json.JSONObject;

public class AWSConfiguration {
    private final JSONObject json;
    private final String configName;

    public AWSConfiguration(Context context, int configResourceId, String configName) {
        try (InputStream in = context.getResources().openRawResource(configResourceId);
             Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
            this.json = new JSONObject(scanner.hasNext() ? scanner.next() : "");
        } catch (java.io.IOException | JSONException e) {
            throw new RuntimeException("Failed to read awsconfiguration.json", e);
        }
        this.configName = configName;
    }

    /** The configuration of this name in the given section, e.g. "S3TransferUtility". */
    public JSONObject optJsonObject(String key) {
        JSONObject section = json.optJSONObject(key);
        return section == null ? null : section.optJSONObject(configName);
    }
}
