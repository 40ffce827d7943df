/*
 * Runs the audit handler on a saved material production info and prints the matching production
 * BOM entries before and after. main sets a request context, saves a material, its production info
 * and a BOM that uses it, then passes an audit event naming the production info's pk to
 * MaterialMFTInfoAuditSynBOM.handleEvent. print reads the BOM entry table directly, so the output
 * shows stored values.
 */
package kd.bd.sbd.example;

import java.util.List;

import kd.bd.sbd.business.event.MaterialMFTInfoAuditSynBOM;
import kd.bos.algo.Row;
import kd.bos.bec.model.EntityEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 示例：物料生产信息审核后，事件中心调用插件同步生产BOM分录的物料属性和跳层标识
 */
public class BomAttrSyncExample {

    public static void main(String[] args) {
        // 登录
        RequestContext context = new RequestContext();
        // The save and query helpers read the current user from the RequestContext, so it is set
        // before any save.
        context.setCurrUserId(1900000000000000001L);
        context.setUserName("demo");
        RequestContext.set(context);

        // 物料及其生产信息（虚拟件）
        DynamicObject material = BusinessDataServiceHelper.newDynamicObject("bd_material");
        material.set("number", "M-1001");
        material.set("name", "电机组件");
        DynamicObject mftInfo = BusinessDataServiceHelper.newDynamicObject("bd_materialmftinfo");
        mftInfo.set("masterid", material);
        mftInfo.set("materialattr", "10020");
        // The production info is saved approved (status C) and enabled.
        mftInfo.set("status", "C");
        mftInfo.set("enable", "1");
        // The material is saved first because the production info references it through masterid.
        SaveServiceHelper.save(new DynamicObject[] {material});
        SaveServiceHelper.save(new DynamicObject[] {mftInfo});

        // 使用该物料的生产BOM
        DynamicObject bom = BusinessDataServiceHelper.newDynamicObject("pdm_mftbom");
        bom.set("number", "BOM-1001");
        DynamicObject entry = bom.getDynamicObjectCollection("entry").addNew();
        // The entry's material is the production info object, not the material.
        entry.set("entrymaterial", mftInfo);
        // The entry's attribute differs from the production info's, so the before and after output
        // can show a change.
        entry.set("entrymaterialattr", "10030");
        SaveServiceHelper.save(new DynamicObject[] {bom});

        print("before", bom);
        // 事件中心：审核事件
        new MaterialMFTInfoAuditSynBOM().handleEvent(new EntityEvent("audit", List.of(mftInfo.getPkValue().toString())));
        print("after", bom);
    }

    private static void print(String title, DynamicObject bom) {
        System.out.println(title + ":");
        // Queries the scm route with the BOM's pk as the only parameter and prints one line per
        // entry.
        for (Row row : DB.queryDataSet("example", DBRoute.of("scm"),
                "select fentryid, fmaterialid, fmaterialattr, fisjumplevel from t_pdm_mftbomentry where fid = ?",
                new Object[] {bom.getPkValue()})) {
            System.out.println("  fentryid=" + row.get("fentryid") + " fmaterialid=" + row.get("fmaterialid")
                    + " fmaterialattr=" + row.get("fmaterialattr") + " fisjumplevel=" + row.get("fisjumplevel"));
        }
    }
}
