// Stand-in for the host platform's class: the result of an operation; it succeeds when it holds no error.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class OperationResult {

    private final List<Object> successPkIds = new ArrayList<>();

    private final List<IOperateInfo> allErrorOrValidateInfo = new ArrayList<>();

    public boolean isSuccess() {
        return allErrorOrValidateInfo.isEmpty();
    }

    public String getMessage() {
        return allErrorOrValidateInfo.stream().map(IOperateInfo::getMessage).collect(Collectors.joining("\r\n"));
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return allErrorOrValidateInfo;
    }
}
