// Stand-in for the host platform's class: names the data-mutex group of an operation.
package kd.bos.form.operate;

public class MutexHelper {

    /** 替身中每个操作自成一个互斥组，组标识即操作标识 */
    public static String getMutexGroupId(String entityNumber, String operationKey) {
        return operationKey;
    }
}
