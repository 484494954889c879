// Stand-in for the AWS mobile SDK's transfer states, part of the storage stand-in.
package com.amazonaws.mobileconnectors.s3.transferutility;

public enum TransferState {
    COMPLETED,
    FAILED
}
