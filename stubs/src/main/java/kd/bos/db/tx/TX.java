// Stand-in for the platform's kd.bos.db.tx.TX: starts transactions over the in-memory store (see TXHandle).
package kd.bos.db.tx;

public class TX {
    public static TXHandle requiresNew(String name) {
        return new TXHandle();
    }
}
