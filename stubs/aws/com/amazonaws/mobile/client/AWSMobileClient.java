// Stand-in for the AWS mobile SDK's AWSMobileClient, part of the storage stand-in: initializing it
// has nothing to set up here.
package com.amazonaws.mobile.client;

import android.content.Context;

public final class AWSMobileClient {
    private static final AWSMobileClient instance = new AWSMobileClient();

    public static AWSMobileClient getInstance() {
        return instance;
    }

    public InitializeBuilder initialize(Context context) {
        return new InitializeBuilder();
    }

    public static final class InitializeBuilder {
        public void execute() {
        }
    }
}
