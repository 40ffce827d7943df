// Stand-in for the host platform's class: an operation-log entry.
package kd.bos.log.api;

public class OpLogAppInfo {

    private String bizAppID;

    private String bizObjID;

    private String opName;

    private String opDescription;

    private String modifyContentTag;

    public String getBizAppID() {
        return bizAppID;
    }

    public void setBizAppID(String bizAppID) {
        this.bizAppID = bizAppID;
    }

    public String getBizObjID() {
        return bizObjID;
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public String getOpName() {
        return opName;
    }

    public void setOpName(String opName, String opNameResId) {
        this.opName = opName;
    }

    public String getOpDescription() {
        return opDescription;
    }

    public void setOpDescription(String opDescription) {
        this.opDescription = opDescription;
    }

    public String getModifyContentTag() {
        return modifyContentTag;
    }

    public void setModifyContentTag(String modifyContentTag) {
        this.modifyContentTag = modifyContentTag;
    }
}
