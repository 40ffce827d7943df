// Stand-in for the host platform's class: a transaction scope (the stand-in's store does not roll back).
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
    }
}
