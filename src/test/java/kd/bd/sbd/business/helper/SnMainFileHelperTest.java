/*
 * Exercises SnMainFileHelper against stored serial-number records. Each test saves product inbound
 * bills that carry serials, writes their records through saveSnMainFile, and reads them back two
 * ways: through the helper's status query and straight from bd_snmainfile. The shared helpers
 * always save the bill before writing its records, because the records take the saved entry and
 * bill ids. Each test builds its own serial prefix, so its rows stay apart from those of other
 * tests.
 */
package kd.bd.sbd.business.helper;

import static kd.bd.sbd.SbdFixture.save;
import static kd.bd.sbd.SbdFixture.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bd.sbd.SbdFixture;
import kd.bd.sbd.business.pojo.Pair;
import kd.bd.sbd.enums.SnStatusEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class SnMainFileHelperTest {

    /**
     * These are instance fields, so JUnit's default per-method instance gives each test a fresh
     * org and two fresh materials.
     */
    private final DynamicObject org = save("bos_org", "number", "ORG-" + SbdFixture.newId());

    private final DynamicObject mat1 = save("bd_material", "number", "M-" + SbdFixture.newId());

    private final DynamicObject mat2 = save("bd_material", "number", "M-" + SbdFixture.newId());

    /** 两行分录的生产入库单：第一行 mat1 批号 L1 序列号 p+1、p+2，第二行 mat2 序列号 p+3 */
    private DynamicObject bill(String p) {
        // The org goes on the bill head; saveSn later maps it into the record's invorg column.
        DynamicObject bill = SbdFixture.create("im_productinbill", "org", org);
        DynamicObject row = set(bill.getDynamicObjectCollection("billentry").addNew(), "material", mat1,
                "auxpty", "红", "lotnumber", "L1");
        set(row.getDynamicObjectCollection("snentity").addNew(), "snnumber", p + 1);
        set(row.getDynamicObjectCollection("snentity").addNew(), "snnumber", p + 2);
        row = set(bill.getDynamicObjectCollection("billentry").addNew(), "material", mat2);
        set(row.getDynamicObjectCollection("snentity").addNew(), "snnumber", p + 3);
        return saveSn(save(bill));
    }

    private static DynamicObject saveSn(DynamicObject bill) {
        // Each map pairs a record field (metadatakey) with the bill path it is copied from
        // (currentmetadatakey): the lot number comes from the entry and invorg comes from the head
        // org.
        List<Map<String, Object>> mainFields = List.of(
                Map.of("metadatakey", "lotnumber", "currentmetadatakey", "billentry.lotnumber"),
                Map.of("metadatakey", "invorg", "currentmetadatakey", "org"));
        DynamicObject[] bills = {bill};
        // Besides writing the records, saveSnMainFile must return the very array it was given. Its
        // arguments name the material field, the serial path, the auxiliary-property path, the
        // entry id path and the bill id path.
        assertSame(bills, SnMainFileHelper.saveSnMainFile(mainFields, "material", "t_im_productinbill_sn.snnumber",
                "billentry.auxpty", "billentry.id", "im_productinbill.id", bills));
        return bill;
    }

    private static List<Pair> query(DynamicObject bill, SnStatusEnum status) {
        // Takes the first map returned for the single bill and copies its values in iteration
        // order; the assertions therefore also check that the pairs come back in serial order.
        return new ArrayList<>(SnMainFileHelper.querySnMainFiles(List.of(bill.getPkValue()), status).get(0).values());
    }

    /** 本单序列号主档：序列号|物料|辅助属性|批号|库存组织|分录id|流水号id */
    private static List<String> stored(DynamicObject bill) {
        List<String> rows = new ArrayList<>();
        // The rows are filtered by billid and sorted by id, so they come back in the order the
        // records were written.
        for (DynamicObject sn : QueryServiceHelper.query("bd_snmainfile",
                "id,number,material,auxpty,lotnumber,invorg,billentryid,nowinvaccid",
                new QFilter[] {new QFilter("billid", "=", bill.getPkValue())}, "id")) {
            rows.add(String.join("|", sn.getString("number"), sn.getString("material"), sn.getString("auxpty"),
                    sn.getString("lotnumber"), sn.getString("invorg"), sn.getString("billentryid"),
                    sn.getString("nowinvaccid")));
        }
        return rows;
    }

    @Test
    void saveWritesOneRecordPerSnRowAndQueryReadsThemByStatus() {
        // Serials become p+1, p+2 and p+3, for example SN42-1, SN42-2 and SN42-3 if newId returns
        // 42.
        String p = "SN" + SbdFixture.newId() + "-";
        DynamicObject bill = bill(p);
        DynamicObject row1 = bill.getDynamicObjectCollection("billentry").get(0);
        DynamicObject row2 = bill.getDynamicObjectCollection("billentry").get(1);
        // Shared tail for both serials of the first entry: material, auxpty 红, lot L1, org, entry
        // id, and 0 for nowinvaccid, since no inventory id has been set yet.
        String head = mat1.getPkValue() + "|红|L1|" + org.getPkValue() + "|" + row1.getPkValue() + "|0";
        // The second entry has no auxpty or lot number, so those columns are empty and its row
        // reads material|||org.
        assertEquals(List.of(p + "1|" + head, p + "2|" + head,
                p + "3|" + mat2.getPkValue() + "|||" + org.getPkValue() + "|" + row2.getPkValue() + "|0"), stored(bill));
        assertEquals(List.of(new Pair(mat1.getPkValue(), p + 1), new Pair(mat1.getPkValue(), p + 2),
                new Pair(mat2.getPkValue(), p + 3)), query(bill, SnStatusEnum.TOSTOCK));
        // Newly written records are TOSTOCK only, so an INSTOCK query finds nothing.
        assertEquals(List.of(), query(bill, SnStatusEnum.INSTOCK));

        // 再次保存：替换本单原有序列号，不重复
        row1.getDynamicObjectCollection("snentity").remove(0);
        saveSn(save(bill));
        assertEquals(List.of(new Pair(mat1.getPkValue(), p + 2), new Pair(mat2.getPkValue(), p + 3)),
                query(bill, SnStatusEnum.TOSTOCK));

        // 序列号实体（billentity 指向单据）再次保存：按写入的 billid 替换，不重复
        DynamicObject snEntity = SbdFixture.create("sm_snrule_test", "billentity", bill);
        for (String no : List.of("A", "B")) {
            set(snEntity.getDynamicObjectCollection("entryentity").addNew(), "snnumber", p + no, "material", mat1,
                    "billsnentry", row1.getPkValue());
        }
        // The same entity is saved twice; each pass must leave exactly the A and B pairs, which
        // also shows the earlier p+2 and p+3 records were replaced.
        for (int i = 0; i < 2; i++) {
            // No main-field mappings are passed here, and every path is read from the entity's own
            // entry table.
            SnMainFileHelper.saveSnMainFile(null, "t_sm_snrule_entry_b.material", "t_sm_snrule_entry_b.snnumber",
                    "t_sm_snrule_entry_b.auxpty", "t_sm_snrule_entry_b.billsnentry", "billentity.id",
                    new DynamicObject[] {save(snEntity)});
            assertEquals(List.of(new Pair(mat1.getPkValue(), p + "A"), new Pair(mat1.getPkValue(), p + "B")),
                    query(bill, SnStatusEnum.TOSTOCK));
        }
    }

    @Test
    void statusInvaccIdsAndDeleteTouchOnlyTheGivenBills() {
        String p = "SN" + SbdFixture.newId() + "-";
        DynamicObject bill = bill(p);
        // A second bill with prefix p+"X" gives serials such as pX1, so its records can be told
        // apart from the first bill's.
        DynamicObject other = bill(p + "X");

        // The map goes from entry name to status value; only the passed bill's three records move
        // to INSTOCK.
        SnMainFileHelper.dealSnStatus(new DynamicObject[] {bill}, Map.of("billentry", SnStatusEnum.INSTOCK.getValue()));
        assertEquals(3, query(bill, SnStatusEnum.INSTOCK).size());
        assertEquals(List.of(), query(bill, SnStatusEnum.TOSTOCK));
        // The other bill's records stay TOSTOCK.
        assertEquals(3, query(other, SnStatusEnum.TOSTOCK).size());

        long bid = (Long) bill.getPkValue();
        // Ids 11, 12 and 13 are set on the bill's records in record order. The other bill has no
        // key in the map, so its records stay at 0 even though it is passed in.
        SnMainFileHelper.updateInvaccPk(Map.of(bid, List.of(11L, 12L, 13L)), new DynamicObject[] {bill, other});
        List<String> invacc = new ArrayList<>();
        // Keeps only the last column, nowinvaccid, of each stored row.
        stored(bill).forEach(r -> invacc.add(r.substring(r.lastIndexOf('|') + 1)));
        assertEquals(List.of("11", "12", "13"), invacc);
        assertEquals(List.of("0", "0", "0"),
                stored(other).stream().map(r -> r.substring(r.lastIndexOf('|') + 1)).toList());

        // Deleting by bill id removes all three of this bill's records and none of the other
        // bill's.
        SnMainFileHelper.deleteSnMainFile(List.of(bill.getPkValue()));
        assertEquals(List.of(), stored(bill));
        assertEquals(3, stored(other).size());
    }
}
