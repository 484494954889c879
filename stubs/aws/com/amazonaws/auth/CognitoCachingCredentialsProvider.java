// Stand-in for the AWS mobile SDK's Cognito credentials provider (S3 and Cognito can't be reached
// from here): the storage stand-in needs no credentials.
package com.amazonaws.auth;

import android.content.Context;
import com.amazonaws.regions.Regions;

public class CognitoCachingCredentialsProvider {
    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
    }
}
