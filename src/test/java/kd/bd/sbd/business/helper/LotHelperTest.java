/*
 * Tests LotHelper.saveLotMaster and deleteLotMaster on saved bills. Field maps pair a lot master
 * field with a bill field path. Saving creates or reuses a bd_lot per lot number and material and
 * writes its id back to the row. It also rebuilds one bd_lotmovetrack per coded row, with a
 * direction taken from the bill's inventory scheme. Deleting a bill removes its tracks and any lot
 * that no other bill's track still uses.
 */
package kd.bd.sbd.business.helper;

import static kd.bd.sbd.SbdFixture.newId;
import static kd.bd.sbd.SbdFixture.save;
import static kd.bd.sbd.SbdFixture.set;
import static kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bd.sbd.SbdFixture;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class LotHelperTest {

    /**
     * MAIN copies lot number, material and produce date from entry rows into the lot master; MOVE
     * copies billno into each track.
     */
    private static final List<Map<String, Object>> MAIN = fields("number", "billentry.lotnumber", "material",
            "billentry.material", "producedate", "billentry.producedate"), MOVE = fields("billno", "billno");

    /** 字段映射：批号主档字段, 单据字段, ... */
    private static List<Map<String, Object>> fields(String... keys) {
        // keys is read in pairs, each pair becoming one map with metadatakey and
        // currentmetadatakey.
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = 0; i < keys.length; i += 2) {
            list.add(Map.of("metadatakey", keys[i], "currentmetadatakey", keys[i + 1]));
        }
        return list;
    }

    /** 物料，主数据内码指向自身 */
    private static DynamicObject material() {
        DynamicObject material = save("bd_material", "number", "M" + newId());
        // masterid can point at the material only once it has an id, hence the second save.
        return save(set(material, "masterid", material));
    }

    /** 单据：库存事务的业务方向 direction（null 时无库存事务），分录 物料, 批号, ...，生产日期为第 n 秒 */
    private static DynamicObject bill(String entity, String direction, Object... rows) {
        DynamicObject bill = SbdFixture.create(entity, "billno", "B" + newId());
        if (direction != null) {
            bill.set("invscheme", save("im_invscheme", "transceivertype", save("im_transceivertype", "bizdirection", direction)));
        }
        // Zero-based row k gets a produce date k seconds after the epoch, so row 2 carries new
        // Date(2000).
        for (int i = 0; i < rows.length; i += 2) {
            set(bill.getDynamicObjectCollection("billentry").addNew(), "material", rows[i], "lotnumber", rows[i + 1],
                    "producedate", new Date(i / 2 * 1000L));
        }
        return save(bill);
    }

    private static void saveLots(DynamicObject... bills) {
        // Walks billentry; the adjust bill test calls saveLotMaster directly to walk afterentity
        // instead.
        LotHelper.saveLotMaster(MAIN, MOVE, "billentry", false, bills);
    }

    private static DynamicObject[] load(String entity, String field, Object value) {
        return BusinessDataServiceHelper.load(entity, "id", new QFilter[] {new QFilter(field, "=", value)});
    }

    private static int lots(String number) {
        return load("bd_lot", "number", number).length;
    }

    /** 单据的轨迹：行号|方向|来源批号|批号id，按行号 */
    private static List<String> tracks(DynamicObject bill) {
        List<String> list = new ArrayList<>();
        for (DynamicObject t : load("bd_lotmovetrack", "billid", bill.getPkValue())) {
            list.add(t.get("dseq") + "|" + t.get("movedirect") + "|" + t.get("srclotnum") + "|" + t.get("lot_id"));
        }
        // Sorting gives a stable order; dseq stays single-digit here, so string order matches row
        // order.
        list.sort(null);
        return list;
    }

    private static DynamicObject row(DynamicObject bill, int row) {
        return bill.getDynamicObjectCollection("billentry").get(row);
    }

    private static long lot(DynamicObject bill, int row) {
        return row(bill, row).getLong("lot_id");
    }

    private static List<Object> values(DynamicObject obj, String... names) {
        return Stream.of(names).map(obj::get).toList();
    }

    @Test
    void savesLotsAndTracksAndReusesThemOnTheSecondSave() {
        DynamicObject m1 = material(), m2 = material();
        String number = "L" + newId();
        // Rows 0 to 2 share one number, two of them with m1; row 3 has a blank lot.
        DynamicObject bill = bill("im_purinbill", "1", m1, number, m1, number, m2, number, m1, " ");

        saveLots(bill);

        // The blank lot yields no lot id, read as 0.
        assertEquals(0, lot(bill, 3));
        // Lots are keyed by number and material, so m1's two rows share one lot and m2 gets the
        // second.
        assertEquals(2, lots(number));
        DynamicObject lot = loadSingle(lot(bill, 2), "bd_lot");
        // The m2 lot takes row 2's produce date of 2000 ms; the list also fixes the status fields
        // and the fixture user as modifier.
        assertEquals(List.of(number, m2.getPkValue(), new Date(2000), "A", "1", "C", SbdFixture.USER_ID), values(lot,
                "number", "material_id", "producedate", "lotstatus", "enable", "status", "modifier_id"));
        List<String> first = tracks(bill);
        // Only the three coded rows get tracks, all B for direction 1, and rows 1 and 2 point at
        // the same lot.
        assertEquals(List.of("1|B||" + lot(bill, 0), "2|B||" + lot(bill, 0), "3|B||" + lot(bill, 2)), first);
        DynamicObject track = load("bd_lotmovetrack", "billid", bill.getPkValue())[0];
        assertEquals(List.of("im_purinbill", bill.get("billno")), values(track, "billentity", "billno"));

        // 二次保存：批号复用，只有本单一条轨迹的批号随单据更新；轨迹重建
        row(bill, 0).set("producedate", new Date(5000));
        row(bill, 2).set("producedate", new Date(7000));
        saveLots(bill);

        // The lines match the first save while the old track record is gone, so tracks are
        // recreated rather than kept.
        assertEquals(first, tracks(bill));
        assertEquals(2, lots(number));
        // The m2 lot, tracked once by this bill, takes row 2's new date of 7000.
        assertEquals(new Date(7000), loadSingle(lot(bill, 2), "bd_lot").get("producedate"));
        // The m1 lot, tracked twice by this bill, keeps 1000 and ignores row 0's new 5000.
        assertEquals(new Date(1000), loadSingle(lot(bill, 0), "bd_lot").get("producedate"));
        assertNull(loadSingle(track.getPkValue(), "bd_lotmovetrack"));
    }

    @Test
    void directionGivesMoveDirectAndSourceLot() {
        DynamicObject m = material();
        String a = "A" + newId(), b = "B" + newId(), c = "C" + newId();
        // Direction 0 on the out bill yields A tracks, direction 1 on the in bill yields B.
        DynamicObject out = bill("im_saloutbill", "0", m, a);
        DynamicObject in = bill("im_purinbill", "1", m, b, m, a);

        saveLots(out, in);

        assertEquals(List.of("1|A||" + lot(out, 0)), tracks(out));
        // The in bill's row with a reuses the lot the out bill made for the same number and
        // material, while its first row's track records a as source lot.
        assertEquals(List.of("1|B|" + a + "|" + lot(in, 0), "2|B||" + lot(out, 0)), tracks(in));

        DynamicObject none = bill("im_purinbill", null, m, c);
        // Without an inventory scheme saving throws, and no lot is created for c.
        assertEquals("请先选择库存事务", assertThrows(KDBizException.class, () -> saveLots(none)).getMessage());
        assertEquals(0, lots(c));
    }

    @Test
    void adjustBillWalksTheAfterEntity() {
        DynamicObject m = material();
        String number = "X" + newId();
        DynamicObject bill = SbdFixture.create("im_adjustbill", "billno", "ADJ" + newId());
        DynamicObjectCollection after = bill.getDynamicObjectCollection("billentry").addNew().getDynamicObjectCollection("afterentity");
        set(after.addNew(), "material1", m, "lotnumber1", number);
        set(after.addNew(), "material1", m, "lotnumber1", "");
        save(bill);

        // Paths go through billentry.afterentity, so the lot id lands in each sub-row's lot1_id.
        LotHelper.saveLotMaster(fields("number", "billentry.afterentity.lotnumber1", "material",
                "billentry.afterentity.material1"), MOVE, "afterentity", false, new DynamicObject[] {bill});

        DynamicObject lot = load("bd_lot", "number", number)[0];
        assertEquals(m.getPkValue(), lot.get("material_id"));
        // The sub-row with an empty lot gets 0.
        assertEquals(List.of(lot.getPkValue(), 0L), List.of(after.get(0).get("lot1_id"), after.get(1).get("lot1_id")));
        // The adjust bill has no inventory scheme, yet saving succeeds and its track is A.
        assertEquals(List.of("1|A||" + lot.getPkValue()), tracks(bill));
    }

    @Test
    void deleteKeepsLotsThatAnotherBillUses() {
        DynamicObject m = material();
        String shared = "S" + newId(), own = "T" + newId();
        DynamicObject first = bill("im_purinbill", "1", m, shared, m, own);
        DynamicObject second = bill("im_purinbill", "1", m, shared);
        saveLots(first);
        saveLots(second);

        // Deleting first removes its tracks; shared survives because second's track still points
        // at it, own does not.
        LotHelper.deleteLotMaster(List.of(first.getPkValue()));

        // second's track keeps the lot id created by first, since the same number and material
        // were reused.
        assertEquals(List.of(List.of(), List.of("1|B||" + lot(first, 0))), List.of(tracks(first), tracks(second)));
        assertEquals(List.of(1, 0), List.of(lots(shared), lots(own)));
    }
}
