// Stand-in for the host platform's class: who is signed in; the host (or a test) sets it at sign-in.
package kd.bos.context;

public class RequestContext {

    private static volatile RequestContext current = new RequestContext();

    private long currUserId;

    private String userName;

    private String userId;

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
        this.userId = String.valueOf(currUserId);
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
