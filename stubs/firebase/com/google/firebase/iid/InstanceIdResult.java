// Stand-in for Firebase's InstanceIdResult, part of the push-messaging stand-in.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
