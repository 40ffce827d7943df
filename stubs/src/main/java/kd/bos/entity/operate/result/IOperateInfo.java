// Stand-in for the host platform's class: one message of an operation's result.
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    String getMessage();
}
