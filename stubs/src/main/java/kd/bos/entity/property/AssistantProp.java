// Stand-in for the host platform's class: an assistant-data field of one assistant-data type.
package kd.bos.entity.property;

public class AssistantProp extends BasedataProp {

    private String asstTypeId;

    public String getAsstTypeId() {
        return asstTypeId;
    }

    public void setAsstTypeId(String asstTypeId) {
        this.asstTypeId = asstTypeId;
    }
}
