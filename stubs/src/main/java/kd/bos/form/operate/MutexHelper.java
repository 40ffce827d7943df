// Stand-in for the host platform's class: names the data-mutex group of an operation.
package kd.bos.form.operate;

public class MutexHelper {

    public static String getMutexGroupId(String entityNumber, String operationKey) {
        throw new UnsupportedOperationException("data mutex stand-in: batch-update issue");
    }
}
