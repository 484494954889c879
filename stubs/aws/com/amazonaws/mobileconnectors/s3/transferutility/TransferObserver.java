// Stand-in for the AWS mobile SDK's TransferObserver, part of the storage stand-in: a new listener
// is told the transfer's progress and its state later, on the main thread, as the SDK tells it.
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.os.Handler;
import android.os.Looper;

public class TransferObserver {
    private final int id;
    private final long bytesTransferred;
    private final long bytesTotal;
    private final Exception error;

    TransferObserver(int id, long bytesTransferred, long bytesTotal, Exception error) {
        this.id = id;
        this.bytesTransferred = bytesTransferred;
        this.bytesTotal = bytesTotal;
        this.error = error;
    }

    public void setTransferListener(TransferListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.onProgressChanged(id, bytesTransferred, bytesTotal);
            listener.onStateChanged(id, error == null ? TransferState.COMPLETED : TransferState.FAILED);
            if (error != null) {
                listener.onError(id, error);
            }
        });
    }
}
