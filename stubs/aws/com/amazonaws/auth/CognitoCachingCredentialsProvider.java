// Stand-in for the AWS mobile SDK's Cognito credentials provider (S3 and Cognito can't be reached
// from here): it holds what it was given; the storage stand-in needs no credentials.
package com.amazonaws.auth;

import android.content.Context;
import com.amazonaws.regions.Regions;

public class CognitoCachingCredentialsProvider {
    private final String identityPoolId;
    private final Regions region;

    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
        this.identityPoolId = identityPoolId;
        this.region = region;
    }
}
