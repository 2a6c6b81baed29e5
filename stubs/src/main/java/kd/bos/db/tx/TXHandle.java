// Stand-in for the platform's kd.bos.db.tx.TXHandle: an open transaction over the in-memory store. close() ends
// it; when markRollback() was called, the store goes back to what it held when the transaction began.
package kd.bos.db.tx;

import kd.bos.stub.Store;

public class TXHandle implements AutoCloseable {
    private final Object snapshot = Store.snapshot();
    private boolean rollback;

    TXHandle() {
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            Store.restore(snapshot);
        }
    }
}
