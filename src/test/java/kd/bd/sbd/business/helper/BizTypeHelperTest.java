/*
 * Tests BizTypeHelper on the bd_biztype edit form. fillInBillTypeEntry fills billtypeentry with
 * the bill types whose parameter data JSON lists this biz type's id under entryentity, without
 * marking the model dirty and refreshing only that entry. createLineTypeEntry adds line-type rows,
 * and delLineTypeEntry deletes the selected rows except preset ones, reporting each refusal by
 * line-type number.
 */
package kd.bd.sbd.business.helper;

import static kd.bd.sbd.SbdFixture.newId;
import static kd.bd.sbd.SbdFixture.save;
import static kd.bd.sbd.SbdFixture.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.form.FormView;
import kd.bos.form.control.EntryGrid;

class BizTypeHelperTest {

    /** 打开业务类型的编辑界面 */
    private static FormView open(DynamicObject bizType) {
        // Opens the edit form for an already saved biz type, so its pk is available for the
        // parameter match.
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("bd_biztype");
        parameter.setPkId(bizType.getPkValue());
        return FormView.open(parameter);
    }

    private static void parameter(DynamicObject billType, String data) {
        // Parameter data is written straight into t_bas_billtypeparameter on the sys route as raw
        // JSON, or as null.
        DB.execute(DBRoute.of("sys"), "insert into t_bas_billtypeparameter (fbilltypeid, fdata) values (?, ?)",
                new Object[] {billType.getPkValue(), data});
    }

    private static List<Object> column(DynamicObjectCollection rows, String field) {
        List<Object> values = new ArrayList<>();
        rows.forEach(row -> values.add(row.get(field)));
        return values;
    }

    @Test
    void fillsTheBillTypesWhoseParameterListsTheBizType() {
        DynamicObject bizType = save("bd_biztype");
        DynamicObject listed = save("bos_billtype", "number", "BT-" + newId());
        // The listed bill type's JSON includes an unrelated id alongside this biz type's id, so a
        // match on any element is enough.
        parameter(listed, "{\"entryentity\":[{\"biztypenumber_id\":" + newId() + "},{\"biztypenumber_id\":"
                + bizType.getPkValue() + "}]}");
        // These two bill types must be skipped: one lists only another id, and one has null data.
        parameter(save("bos_billtype", "number", "BT-" + newId()), "{\"entryentity\":[{\"biztypenumber_id\":" + newId() + "}]}");
        parameter(save("bos_billtype", "number", "BT-" + newId()), null);
        FormView view = open(bizType);

        BizTypeHelper.fillInBillTypeEntry(view, view.getModel());

        assertEquals(List.of(listed.getPkValue()), column(view.getModel().getEntryEntity("billtypeentry"), "billtypeid_id"));
        // Filling the entry must not mark the model as changed, and only billtypeentry is pushed
        // to the view.
        assertFalse(((FormDataModel) view.getModel()).getDataChanged());
        assertEquals(List.of("billtypeentry"), view.getUpdatedKeys());

        FormView unlisted = open(save("bd_biztype"));
        // With no matching bill type the entry stays empty and the view is not updated.
        BizTypeHelper.fillInBillTypeEntry(unlisted, unlisted.getModel());
        assertEquals(0, unlisted.getModel().getEntryEntity("billtypeentry").size());
        assertEquals(List.of(), unlisted.getUpdatedKeys());
    }

    @Test
    void deletesTheSelectedLineTypesExceptPresetOnes() {
        FormView view = open(save("bd_biztype"));
        // This is the live entry collection, so rows added by createLineTypeEntry appear in it.
        DynamicObjectCollection rows = view.getModel().getEntryEntity("linetypeentry");
        List<Object> numbers = new ArrayList<>();
        // Three rows are created, and only row 0 is marked as preset.
        for (int i = 0; i < 3; i++) {
            BizTypeHelper.createLineTypeEntry(view, view.getModel());
            numbers.add("LT-" + newId());
            set(rows.get(i), "ispresetdata", i == 0, "linetypeid", save("bd_linetype", "number", numbers.get(i)));
        }
        assertEquals(3, rows.size());

        // With nothing selected, the call only shows a tip.
        BizTypeHelper.delLineTypeEntry(view, view.getModel());
        assertEquals(List.of("请选择需要删除的数据。"), view.getTipNotifications());

        ((EntryGrid) view.getControl("linetypeentry")).selectRows(0, 1);
        // Rows 0 and 1 are selected: row 0 is refused as preset with a tip and row 1 is deleted,
        // leaving rows 0 and 2.
        BizTypeHelper.delLineTypeEntry(view, view.getModel());

        assertEquals(numbers.get(0) + ":您选择删除的数据为系统预设数据，不允许删除。", view.getTipNotifications().get(1));
        assertEquals(List.of(numbers.get(0), numbers.get(2)), column(rows, "linetypeid.number"));
    }
}
