/*
 * Lets a result callback travel inside a Parcel as a binder. On the sending side, the first write
 * lazily creates a ReceiverStub. A result arriving on that stub runs onReceiveResult, posted
 * through handler when one is set.
 */
package app.resultreceiver;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

public class ResultReceiver implements Parcelable {
    final boolean isLocal;
    final Handler handler;
    IResultReceiver receiver;
    public static final Creator<ResultReceiver> CREATOR = new Creator<ResultReceiver>() {
        @Override
        public ResultReceiver createFromParcel(Parcel in) {
            return new ResultReceiver(in);
        }

        @Override
        public ResultReceiver[] newArray(int size) {
            return new ResultReceiver[size];
        }
    };

    /**
     * Leaves handler null; receiver wraps whatever binder was read, which is the stub itself when
     * it lives in this process.
     */
    ResultReceiver(Parcel in) {
        this.isLocal = false;
        this.handler = null;
        this.receiver = IResultReceiver.ResultReceiverStub.asInterface(in.readStrongBinder());
    }

    /**
     * Does nothing by default; subclasses override it to consume the code and Bundle.
     */
    protected void onReceiveResult(int resultCode, Bundle resultData) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Synchronized so concurrent writes create at most one ReceiverStub and parcels carry the
        // same binder.
        synchronized (this) {
            if (this.receiver == null) {
                this.receiver = new ResultReceiver.ReceiverStub();
            }

            out.writeStrongBinder(this.receiver.asBinder());
        }
    }

    class ResultRunnable implements Runnable {
        final int resultCode;
        final Bundle resultData;

        ResultRunnable(int resultCode, Bundle resultData) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }

        @Override
        public void run() {
            ResultReceiver.this.onReceiveResult(this.resultCode, this.resultData);
        }
    }

    class ReceiverStub extends IResultReceiver.ResultReceiverStub {
        ReceiverStub() {
        }

        @Override
        public void sendResult(int resultCode, Bundle resultData) {
            // With no handler, the callback runs on whichever thread delivers the Binder call.
            if (ResultReceiver.this.handler != null) {
                ResultReceiver.this.handler.post(ResultReceiver.this.new ResultRunnable(resultCode, resultData));
            } else {
                ResultReceiver.this.onReceiveResult(resultCode, resultData);
            }

        }
    }
}
