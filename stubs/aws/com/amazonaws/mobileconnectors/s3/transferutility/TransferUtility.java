// Stand-in for the AWS mobile SDK's TransferUtility (S3 can't be reached from here): an upload
// stores a copy of the file as the object in a folder that stands in for the configuration's
// bucket, under the app's own storage. Transfer ids count from 1 for the app.
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.content.Context;
import android.content.SharedPreferences;
import com.amazonaws.mobile.config.AWSConfiguration;
import com.amazonaws.services.s3.AmazonS3Client;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import org.json.JSONObject;

public class TransferUtility {
    private final Context context;
    private final String bucket;

    private TransferUtility(Context context, AWSConfiguration configuration) {
        this.context = context;
        JSONObject s3 = configuration.optJsonObject("S3TransferUtility");
        this.bucket = s3.optString("Bucket");
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The folder that stands in for a bucket. */
    public static File bucketDir(Context context, String bucket) {
        return new File(context.getDir("s3", Context.MODE_PRIVATE), bucket);
    }

    public TransferObserver upload(String key, File file) {
        SharedPreferences prefs = context.getSharedPreferences("com.amazonaws.mobileconnectors.s3.transferutility", 0);
        int id = prefs.getInt("lastTransferId", 0) + 1;
        prefs.edit().putInt("lastTransferId", id).apply();
        File object = new File(bucketDir(context, bucket), key);
        try {
            object.getParentFile().mkdirs();
            Files.copy(file.toPath(), object.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new TransferObserver(id, object.length(), object.length(), null);
        } catch (IOException e) {
            return new TransferObserver(id, 0, file.length(), e);
        }
    }

    public static class Builder {
        private Context context;
        private AWSConfiguration configuration;

        public Builder context(Context context) {
            this.context = context.getApplicationContext();
            return this;
        }

        public Builder awsConfiguration(AWSConfiguration configuration) {
            this.configuration = configuration;
            return this;
        }

        public Builder s3Client(AmazonS3Client s3Client) {
            return this;
        }

        public TransferUtility build() {
            return new TransferUtility(context, configuration);
        }
    }
}
