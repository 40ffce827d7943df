/*
 * Exercises BatchUpdFieldHelper for purchase and sales material info. The batch-update form opens
 * only for rows whose createorg matches the list's cached org and where the user has modify
 * permission. The tests then check that picking a field shows the matching value control and
 * prepares F7 filters, combo options, units and display properties, and that batchUpdate writes
 * the value, respects data locks, reports the result and logs the operation. Each test follows the
 * same call order: open the list, open the form through showBatchUpdForm, choose a field, then
 * call the helper method under test.
 */
package kd.bd.sbd.business.helper;

import static kd.bd.sbd.SbdFixture.USER_ID;
import static kd.bd.sbd.SbdFixture.newId;
import static kd.bd.sbd.SbdFixture.save;
import static kd.bd.sbd.SbdFixture.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.AssistantProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class BatchUpdFieldHelperTest {

    private static final String PUR = "bd_materialpurchaseinfo", SAL = "bd_materialsalinfo";

    /**
     * Every value control or panel the helper may toggle. choose reports the visible subset, so a
     * correct mapping yields exactly one entry.
     */
    private static final String[] CONTROLS = {"updatevaluef7", "updatevaluecombo", "updatevaluemulcombo",
        "updatevaluecheckbox", "updatevalueqty", "updatevaluetext", "purinfoctrldaypanel", "purinfoctrlqtypanel",
        "saleinfoctrldaypanel", "saleinfoctrlqtypanel"};

    /** 物料信息列表，当前业务组织为 org，用户有修改权限时授权 */
    private static FormView list(String entity, long org, boolean permitted) {
        // A permission row is saved only when permitted. The denied case relies on the row being
        // absent, not on a negative entry.
        if (permitted) {
            save("perm_userorgperm", "user", USER_ID, "org", org, "app", "bd", "entity", entity, "permitem", "4715a0df000000ac");
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(entity);
        parameter.setAppId("bd");
        FormView list = FormView.open(parameter);
        // The helper compares each row's createorg with this cached value, so it must be set
        // before showBatchUpdForm is called.
        list.getService(IPageCache.class).put("createOrg", String.valueOf(org));
        return list;
    }

    private static DynamicObject info(String entity, long org, Object... nameValues) {
        // Saved twice because the number is derived from the primary key, which exists only after
        // the first save.
        DynamicObject info = save(entity, nameValues);
        return save(set(info, "number", "MI-" + info.getPkValue(), "createorg", org));
    }

    private static ListSelectedRowCollection rows(DynamicObject... infos) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (DynamicObject info : infos) {
            // Each selected row carries the pk, the number and the createorg id. The number is
            // what appears in the error messages asserted below.
            rows.add(new ListSelectedRow(info.getPkValue(), info.getString("number"), info.getLong("createorg_id")));
        }
        return rows;
    }

    /** 在列表上对这些记录打开批量修改界面 */
    private static FormView batchForm(FormView list, String entity, DynamicObject... infos) {
        // The form just opened is the last entry in the list's shown forms. getViewNoPlugin turns
        // its page id back into a view.
        BatchUpdFieldHelper.showBatchUpdForm(list, list.getService(IPageCache.class), entity, rows(infos));
        List<FormShowParameter> shown = list.getShownForms();
        return (FormView) list.getViewNoPlugin(shown.get(shown.size() - 1).getPageId());
    }

    /** 选择修改字段，返回界面上可见的批改值控件 */
    private static List<String> choose(FormView form, String field) {
        // The field chooser depends on the form's entityNumber parameter: purchase info uses
        // mtpurinfocombofield and anything else uses mtsaleinfocombofield.
        form.getModel().setValue(form.getFormShowParameter().getCustomParam("entityNumber").equals(PUR)
                ? "mtpurinfocombofield" : "mtsaleinfocombofield", field);
        BatchUpdFieldHelper.setUpdValVisibility(form);
        List<String> visible = new ArrayList<>();
        for (String control : CONTROLS) {
            // Boolean.TRUE.equals treats a null visibility as hidden, so controls that were never
            // toggled are not reported.
            if (Boolean.TRUE.equals(form.isVisible(control))) {
                visible.add(control);
            }
        }
        return visible;
    }

    @Test
    void showsTheFormForPermittedRowsOfTheCurrentOrgOnly() {
        long org = newId(), other = newId();
        FormView list = list(PUR, org, true);
        DynamicObject a = info(PUR, org), b = info(PUR, org), c = info(PUR, other), d = info(PUR, other);

        // Both rows are in the current org, so the modal form opens and receives the ids in
        // selection order plus an id-to-number map.
        FormView form = batchForm(list, PUR, a, b);
        FormShowParameter shown = form.getFormShowParameter();
        assertEquals("sbd_batchupdfield", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals(PUR, shown.getCustomParam("entityNumber"));
        assertEquals(List.of(a.getPkValue(), b.getPkValue()), shown.getCustomParam("dataIds"));
        assertEquals(Map.of(a.getPkValue(), a.getString("number"), b.getPkValue(), b.getString("number")),
                shown.getCustomParam("idNumberMap"));

        IPageCache cache = list.getService(IPageCache.class);
        // With one row from another org, the asserted outcome is a tip naming that row. The final
        // count shows that no form opens.
        BatchUpdFieldHelper.showBatchUpdForm(list, cache, PUR, rows(a, c));
        assertEquals(List.of(c.getString("number") + "：该基础数据的创建组织与当前业务组织不一致，不允许批量修改。"),
                list.getTipNotifications());
        // With both rows from another org, an operation-result form is opened as the second shown
        // form, and its error text includes each row's message.
        BatchUpdFieldHelper.showBatchUpdForm(list, cache, PUR, rows(c, d));
        FormShowParameter result = list.getShownForms().get(1);
        assertEquals("bos_operationresult", result.getFormId());
        assertTrue(result.getCustomParam("errorMsg").toString().contains(d.getString("number") + "：该基础数据的创建组织"));

        // No permission row was saved for the sales list, so the only result is a tip ending with
        // the no-permission message.
        FormView denied = list(SAL, org, false);
        BatchUpdFieldHelper.showBatchUpdForm(denied, denied.getService(IPageCache.class), SAL, rows(info(SAL, org)));
        assertTrue(denied.getTipNotifications().get(0).endsWith("：该用户在当前业务组织下没有修改权限。"));
        // 2 means the first batch form plus the result form: neither the mixed-org case nor the
        // denied case opened anything else.
        assertEquals(2, list.getShownForms().size() + denied.getShownForms().size());
    }

    @Test
    void showsAndPreparesTheValueControlOfTheChosenField() {
        long org = newId();
        // Two units with precision 4 and 2 are used further down to check which unit a quantity
        // field adopts.
        DynamicObject fine = save("bd_measureunits", "precision", 4), coarse = save("bd_measureunits", "precision", 2);
        FormView list = list(PUR, org, true);
        FormView form = batchForm(list, PUR, info(PUR, org, "purchaseunit", fine), info(PUR, org, "purchaseunit", coarse));
        IDataModel model = form.getModel();
        // On a purchase form only the purchase chooser is visible.
        BatchUpdFieldHelper.setUpdFieldVisibility(form);
        assertEquals(true, form.isVisible("mtpurinfocombofield"));
        assertEquals(false, form.isVisible("mtsaleinfocombofield"));

        assertEquals(List.of("updatevaluetext"), choose(form, "remark"));
        assertEquals(List.of("updatevaluef7"), choose(form, "purchasecategory"));
        // The assistant-data group comes from the purchasecategory property's metadata, so the
        // filter must match that group id.
        long type = Long.parseLong(((AssistantProp) EntityMetadataCache.getDataEntityType(PUR)
                .findProperty("purchasecategory")).getAsstTypeId());
        // Only the first of these three rows matches both the group and the org. The other two
        // differ in one of the two, so the filter must test both.
        DynamicObject usable = save("bos_assistantdata_detail", "group", type, "createorg", org);
        save("bos_assistantdata_detail", "group", type, "createorg", newId());
        save("bos_assistantdata_detail", "group", newId(), "createorg", org);
        ListShowParameter f7 = new ListShowParameter();
        // The helper writes its filters into the F7 list parameter. Loading with those same
        // filters must return only the usable row.
        BatchUpdFieldHelper.updValF7Filter(new BeforeF7SelectEvent(f7), form);
        DynamicObject[] usables = BusinessDataServiceHelper.load("bos_assistantdata_detail", "id",
                f7.getListFilterParameter().getQFilters().toArray(new QFilter[0]));
        assertEquals(1, usables.length);
        assertEquals(usable.getPkValue(), usables[0].getPkValue());
        assertEquals(List.of("updatevaluecheckbox"), choose(form, "isquota"));
        assertEquals(List.of("purinfoctrldaypanel"), choose(form, "iscontrolday"));
        assertEquals(List.of("purinfoctrlqtypanel"), choose(form, "iscontrolqty"));
        assertEquals(List.of("updatevaluecombo"), choose(form, "supplysource"));
        BatchUpdFieldHelper.setUpdValOptions(form, model);
        // Index 1 of the supplysource options is expected to be value 2 with caption 委外.
        ComboItem item = ((ComboEdit) form.getControl("updatevaluecombo")).getComboItems().get(1);
        assertEquals("2委外", item.getValue() + item.getCaption().getLocaleValue());
        assertEquals(List.of("updatevaluemulcombo"), choose(form, "purchasemode"));
        BatchUpdFieldHelper.setUpdValOptions(form, model);
        assertEquals(3, ((ComboEdit) form.getControl("updatevaluemulcombo")).getComboItems().size());
        assertEquals(List.of("updatevalueqty"), choose(form, "minorderqty"));
        BatchUpdFieldHelper.setUpdValOptions(form, model);
        // Of the selected records' purchase units, precisions 4 and 2, the quantity field takes
        // the coarser one with precision 2.
        assertEquals(coarse.getPkValue(), ((DynamicObject) model.getValue("measureunit")).getPkValue());
        assertEquals(List.of("updatevaluef7"), choose(form, "buyer"));
        BatchUpdFieldHelper.setUpdValOptions(form, model);
        BatchUpdFieldHelper.setUpdValProp(form, model);
        // For buyer, the F7 is pointed at bos_user and set to display the number property.
        assertEquals("bos_user", model.getValue("itemclasstypefield"));
        assertEquals(Map.of("item", Map.of("dsp", "number")), form.getControlMetadata("updatevaluef7"));
        // receivedayup has no value control, so nothing becomes visible and a tip reports the
        // field type as unsupported.
        assertEquals(List.of(), choose(form, "receivedayup"));
        assertEquals(List.of("不支持的字段类型。"), form.getTipNotifications());

        // The sales form uses its own day and quantity panels for the same field keys.
        FormView salForm = batchForm(list(SAL, org, true), SAL, info(SAL, org));
        assertEquals(List.of("saleinfoctrldaypanel"), choose(salForm, "iscontrolday"));
        assertEquals(List.of("saleinfoctrlqtypanel"), choose(salForm, "iscontrolqty"));
    }

    @Test
    void updatesTheChosenFieldOnTheSelectedRecords() {
        long org = newId();
        FormView list = list(PUR, org, true);
        DynamicObject a = info(PUR, org), b = info(PUR, org);
        FormView form = batchForm(list, PUR, a, b);
        set(form.getModel().getDataEntity(), "mtpurinfocombofield", "remark", "updatevaluetext", "批改备注");

        // Writes the remark onto both records and stamps the current fixture user as modifier. The
        // log assertions below show that the operation is also written to bos_operationlog.
        BatchUpdFieldHelper.batchUpdate(form, form.getModel());

        for (DynamicObject info : BusinessDataServiceHelper.load(new Object[] {a.getPkValue(), b.getPkValue()},
                EntityMetadataCache.getDataEntityType(PUR))) {
            assertEquals("批改备注", info.getString("remark"));
            assertEquals(USER_ID, info.getLong("modifier_id"));
        }
        assertEquals(List.of("操作成功，共修改2条数据。"), list.getSuccessNotifications());
        assertTrue(form.isClosed());
        DynamicObject[] logs = BusinessDataServiceHelper.load("bos_operationlog", "id",
                new QFilter("modifycontenttag", "like", "%" + a.getPkValue() + "%").toArray());
        assertEquals("batchupdate", logs[0].getString("opname"));
        assertEquals("操作成功，共修改2条数据。", logs[0].getString("opdescription"));

        DynamicObject locked = info(PUR, org), free = info(PUR, org);
        // A bos_datamutex row with group modify marks this record as being edited, which makes
        // batchUpdate refuse it.
        save("bos_datamutex", "dataobjid", locked.getPkValue().toString(), "groupid", "modify", "entitykey", PUR);
        form = batchForm(list, PUR, locked, free);
        set(form.getModel().getDataEntity(), "mtpurinfocombofield", "iscontrolday", "iscontrolday", true,
                "receivedayup", 5, "receivedaydown", 3);
        // One record is refused and one is saved, so the operation-result form reports the counts,
        // and the error text ends each line with \r\n.
        BatchUpdFieldHelper.batchUpdate(form, form.getModel());
        FormShowParameter result = list.getShownForms().get(list.getShownForms().size() - 1);
        assertEquals("共2条数据，修改成功1条，失败1条。", result.getCustomParam("title"));
        assertEquals(locked.getString("number") + "：该基础数据正在编辑中，请稍后再试或联系系统管理员。\r\n",
                result.getCustomParam("errorMsg").toString());
        DynamicObject updated = BusinessDataServiceHelper.loadSingle(free.getPkValue(), PUR);
        // The iscontrolday panel writes all three of its fields together onto the record that was
        // not locked.
        assertEquals("true,5,3", updated.getBoolean("iscontrolday") + "," + updated.getInt("receivedayup") + ","
                + updated.getInt("receivedaydown"));
        assertEquals(false, BusinessDataServiceHelper.loadSingle(locked.getPkValue(), PUR).getBoolean("iscontrolday"));

        form = batchForm(list, PUR, a);
        // With no field chosen, batchUpdate only shows a tip. Choosing number, which is not a
        // preset product field, is refused with a second tip.
        BatchUpdFieldHelper.batchUpdate(form, form.getModel());
        form.getModel().setValue("mtpurinfocombofield", "number");
        BatchUpdFieldHelper.batchUpdate(form, form.getModel());
        assertEquals(List.of("请选择批改字段", "非出厂预置的标准产品字段，不允许批量修改。"), form.getTipNotifications());
    }
}
