/*
 * Tests how MaterialInfoHelper picks the orgs allowed to create a material's bd_materialmftinfo
 * record. The test builds an org view registered as the material control view, places orgs in it
 * by long number, registers the creatable orgs, then varies the material's control strategy,
 * create org and group org. getInfoCreateOrg returns the allowed ids in order, and
 * showCreateOrgFilter puts filters on a list parameter that select the same orgs.
 */
package kd.bd.sbd.business.helper;

import static kd.bd.sbd.SbdFixture.newId;
import static kd.bd.sbd.SbdFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class MaterialInfoHelperTest {

    /**
     * Set at the start of the test and read by org(), so it must be saved before any org is
     * placed.
     */
    private DynamicObject view;

    /** 视图中长编码为 longNumber 的已审核可用组织 */
    private long org(String longNumber, boolean frozen) {
        // Each org is saved audited and enabled, then gets a structure row in view whose long
        // number separates levels with !.
        DynamicObject org = save("bos_org", "number", "O-" + newId(), "status", "C", "enable", true);
        save("bos_org_structure", "org", org, "view", view, "longnumber", longNumber, "isfreeze", frozen);
        return (Long) org.getPkValue();
    }

    /** 控制策略、创建组织如给定，分组明细的创建组织为 groupOrg 的物料 */
    private static long material(String strategy, long createOrg, long groupOrg) {
        DynamicObject material = save("bd_material", "number", "M-" + newId(), "ctrlstrategy", strategy, "createorg", createOrg);
        // The group detail's createorg is a separate input from the material's own createorg.
        save("bd_materialgroupdetail", "material", material, "createorg", groupOrg);
        return (Long) material.getPkValue();
    }

    private static BaseShowParameter param(long material) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("bd_materialmftinfo");
        // The helper reads the material id from this custom param.
        parameter.setCustomParam("materialid", material);
        return parameter;
    }

    @Test
    void createOrgsFollowTheStrategyAndTheGroupOrgTree() {
        view = save("bos_org_viewschema");
        save("bos_basedatactrl", "entitynumber", "bd_material", "ctrlview", view);
        // 组织树 R -> A -> A1，R -> B，R -> F（冻结）；X 不在 R 下
        long r = org("R", false);
        long a = org("R!A", false);
        long a1 = org("R!A!A1", false);
        long b = org("R!B", false);
        long f = org("R!F", true);
        long x = org("X", false);
        save("bos_basedatactrl", "entitynumber", "bd_materialmftinfo", "createorgs", List.of(r, a, a1, b, f, x));
        long assigned = material("1", r, r);
        // Registering b as a use org of assigned makes strategy 1 return the create org r plus b.
        DB.execute(DBRoute.of("sys"), "insert into t_bd_materialusereg (FDATAID, FUSEORGID) values (?, ?)",
                new Object[] {assigned, b});
        MaterialInfoHelper helper = new MaterialInfoHelper();

        assertEquals(List.of(r, b), helper.getInfoCreateOrg(param(assigned), null));
        // Strategy 5 with create org r gives r and its subtree, without the frozen f and without
        // x, which lies outside.
        assertEquals(List.of(r, a, a1, b), helper.getInfoCreateOrg(param(material("5", r, r)), null));
        // Strategy 6 with create org a gives a and its subtree a1 even though the group org is r.
        assertEquals(List.of(a, a1), helper.getInfoCreateOrg(param(material("6", a, r)), null));
        // Strategy 7 gives the create org alone.
        assertEquals(List.of(a), helper.getInfoCreateOrg(param(material("7", a, r)), null));

        ListShowParameter list = new ListShowParameter();
        // The filters written to the list select the same orgs as getInfoCreateOrg does for
        // strategy 6.
        helper.showCreateOrgFilter(param(material("6", a, r)), list);
        List<Long> shown = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org", "id",
                list.getListFilterParameter().getQFilters().toArray(new QFilter[0]))) {
            shown.add(row.getLong("id"));
        }
        assertEquals(List.of(a, a1), shown);
    }
}
