// Stand-in for the AWS mobile SDK's S3 client, part of the storage stand-in: TransferUtility stores
// the objects itself.
package com.amazonaws.services.s3;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;

public class AmazonS3Client {
    public AmazonS3Client(CognitoCachingCredentialsProvider credentialsProvider) {
    }
}
