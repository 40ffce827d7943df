/*
 * Test helper that, when the class loads, installs a RequestContext for a fixed test user and
 * saves that user as a bos_user. It also provides static builders that create, assign and save
 * DynamicObjects from alternating property-name/value varargs.
 */
package kd.bd.sbd;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 测试夹具：登录并保存测试数据
 */
public final class SbdFixture {

    public static final long USER_ID = 1900000000000000001L;

    static {
        // Runs once, when the class is first used, so any test that touches a helper already has a
        // current user in context.
        signIn();
    }

    private SbdFixture() {
    }

    /** 以测试用户登录，并保存该用户 */
    public static void signIn() {
        RequestContext context = new RequestContext();
        context.setCurrUserId(USER_ID);
        context.setUserName("测试员");
        RequestContext.set(context);
        save("bos_user", "id", USER_ID, "number", "tester", "name", "测试员");
    }

    /** 新对象，按 属性名, 值, ... 赋值 */
    public static DynamicObject create(String entity, Object... nameValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        set(obj, nameValues);
        return obj;
    }

    /** 按 属性名, 值, ... 赋值 */
    public static DynamicObject set(DynamicObject obj, Object... nameValues) {
        // Consumes arguments two at a time. An odd count throws ArrayIndexOutOfBoundsException on
        // the final name, and a name that is not a String throws ClassCastException.
        for (int i = 0; i < nameValues.length; i += 2) {
            obj.set((String) nameValues[i], nameValues[i + 1]);
        }
        return obj;
    }

    /** 新对象赋值后保存 */
    public static DynamicObject save(String entity, Object... nameValues) {
        return save(create(entity, nameValues));
    }

    public static DynamicObject save(DynamicObject obj) {
        // Returns the same instance it was given, so callers can keep using it after the save.
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /** 新的主键 */
    public static long newId() {
        return DB.genLongId("test");
    }
}
