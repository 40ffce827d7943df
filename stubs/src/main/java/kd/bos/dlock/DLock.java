// Stand-in for the host platform's class: a named lock, a ReentrantLock per key within this JVM.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class DLock implements AutoCloseable {

    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    private final ReentrantLock lock;

    private DLock(String key) {
        this.lock = LOCKS.computeIfAbsent(key, k -> new ReentrantLock());
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public void lock() {
        lock.lock();
    }

    @Override
    public void close() {
        while (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }
}
