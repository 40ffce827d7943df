/*
 * Tests TrackNumberHelper's creation, re-creation, update and deletion of bd_tracknumber records
 * for sales order rows. A row gets a track number only when its material's production strategy,
 * taken from the inventory info or from an assignment for the row's org, has the GZ001 trace way.
 * Numbers follow the rule built here, the bill number, then "-", then the row seq. On a rerun,
 * existing tracks are relinked to their rows, and ids of rows that have since been removed are
 * returned under DELTRACKNUMBER.
 */
package kd.bd.sbd.business.helper;

import static kd.bd.sbd.SbdFixture.create;
import static kd.bd.sbd.SbdFixture.newId;
import static kd.bd.sbd.SbdFixture.save;
import static kd.bd.sbd.SbdFixture.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class TrackNumberHelperTest {

    /**
     * These static fixtures are saved once when the class loads and are shared by every test, so
     * each test makes its own child org under ROOT.
     */
    private static final DynamicObject ROOT = save("bos_org", "number", "ROOT-" + newId());
    private static final DynamicObject BILLTYPE = save("bos_billtype", "number", "BT-" + newId());
    /** 追踪方式含按订单交货 GZ001 的生产策略，及不含的 */
    private static final DynamicObject MTO = strategy("GZ001");
    private static final DynamicObject MTS = strategy("GZ002");

    private static DynamicObject strategy(String traceway) {
        DynamicObject way = save("bd_traceway", "number", traceway);
        // The trace way is a multi-valued field, so it is set as a list.
        return save("bd_manustrategy", "number", "MS-" + newId(), "traceway", List.of(way));
    }

    /** 编码规则：单据编号-行号 */
    private static DynamicObject rule(boolean forTrackNumber) {
        // A type "1" item that reads field billno from sm_salorder, giving the first part of the
        // number.
        DynamicObject text = create("bd_lotcodeitem", "type", "1");
        set(text.getDynamicObjectCollection("entryentity").addNew(), "appbill", "sm_salorder", "billfieldid", "billno");
        // With forTrackNumber true, the rule can be found without passing it in, as
        // missingParamsOrNoTrackRuleGiveNull shows.
        DynamicObject rule = create("bd_lotcoderule", "useintracknumber", forTrackNumber, "enable", true);
        set(rule.getDynamicObjectCollection("entryentity").addNew(), "lotprop", save(text));
        set(rule.getDynamicObjectCollection("entryentity").addNew(), "lotprop", save("bd_lotcodeitem", "type", "3"),
                "entrysplitsign", "-");
        return save(rule);
    }

    private static DynamicObject material(DynamicObject org, DynamicObject strategy) {
        long id = newId();
        // id and masterid are set to the same value so that the inventory info can point at this
        // material as its master.
        DynamicObject material = save("bd_material", "id", id, "masterid", id, "number", "M-" + id);
        // With a null strategy the material has no inventory info, so any strategy must come from
        // an assignment.
        if (strategy != null) {
            save("bd_materialinventoryinfo", "masterid", material, "createorg", org, "manustrategy", strategy,
                    "status", "C", "enable", "1");
        }
        return material;
    }

    /** 销售订单，每行 物料, 数量 */
    private static DynamicObject bill(DynamicObject org, Object... rows) {
        DynamicObject bill = create("sm_salorder", "billno", "SO-" + newId());
        // Rows come in pairs of material and quantity, so an odd-length call would fail on rows[i
        // + 1].
        for (int i = 0; i < rows.length; i += 2) {
            set(bill.getDynamicObjectCollection("billentry").addNew(), "material", rows[i], "org", org, "qty", rows[i + 1]);
        }
        return save(bill);
    }

    private static Map<String, Object> generate(DynamicObject bill, DynamicObject rule) {
        return generateAll(rule, bill);
    }

    private static Map<String, Object> generateAll(DynamicObject rule, DynamicObject... bills) {
        return generateBy("billentry", rule, bills);
    }

    /** entryName 为空时按单据头生成 */
    private static Map<String, Object> generateBy(String entryName, DynamicObject rule, DynamicObject... bills) {
        // An empty entry name means head fields are used directly, with no "billentry." prefix.
        String prefix = entryName.isEmpty() ? "" : entryName + ".";
        Map<String, Object> params = new HashMap<>();
        params.put("entityName", "sm_salorder");
        params.put("entryName", entryName);
        params.put("materialColName", prefix + "material");
        params.put("seqColName", "seq");
        params.put("tracknumberColName", prefix + "tracknumber");
        params.put("storageorg", prefix + "org");
        params.put("billNumber", "billno");
        params.put("billType", BILLTYPE);
        // Several bills can be passed in one call; generateAll relies on this to rerun two bills
        // together.
        params.put("bills", bills);
        params.put("rule", rule);
        return TrackNumberHelper.autoGenerateTrackNumber(params);
    }

    /** 库存组织的生产策略分配：按订单交货，条件为 字段 比较 值 */
    private static void assign(DynamicObject org, DynamicObject material, String field, String compare, String value) {
        // filter_tag holds one filter row in JSON, for example
        // {"fieldName":"billentry.qty","compareType":">=","value":["10"]}, which limits the
        // assignment to matching rows.
        DynamicObject assign = create("bd_manustrassign", "createorg", org, "manustrategy", MTO, "demandsoure",
                "sm_salorder", "status", "C", "enable", "1", "filter_tag", "{\"filterRow\":[{\"fieldName\":\"" + field
                        + "\",\"compareType\":\"" + compare + "\",\"value\":[\"" + value + "\"]}]}");
        // The assignment applies only to the materials listed in its entry.
        assign.getDynamicObjectCollection("assignentry").addNew().set("material", material);
        save(assign);
    }

    private static String id(DynamicObject row) {
        return row.getPkValue().toString();
    }

    private static DynamicObject stored(Object track) {
        // Reloads from storage, so assertions see saved state rather than the object the helper
        // returned; this returns null once the record is gone.
        return BusinessDataServiceHelper.loadSingle(((DynamicObject) track).getPkValue(), "bd_tracknumber");
    }

    @Test
    void mtoEntriesGetTrackNumbersKeptRelinkedOrListedOnRerun() {
        DynamicObject org = save("bos_org", "parent", ROOT);
        DynamicObject mto = material(org, MTO);
        // The third row's material has strategy MTS, so only the first two rows get tracks.
        DynamicObject bill = bill(org, mto, 1, mto, 1, material(org, MTS), 1);
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("billentry");
        String no = bill.getString("billno");
        DynamicObject rule = rule(false);

        Map<String, Object> first = generate(bill, rule);

        // The result is keyed by entry id as a string, with the saved track object as value.
        assertEquals(Set.of(id(rows.get(0)), id(rows.get(1))), first.keySet());
        DynamicObject second = stored(first.get(id(rows.get(1))));
        // The second row's track is numbered billno-2, points back at this bill, row and seq 2,
        // carries MTO, and has track status "0" and status "C".
        assertEquals(List.of(no + "-2", no, bill.getPkValue().toString(), id(rows.get(1)), 2, MTO.getPkValue(), "0", "C"),
                List.of(second.getString("number"), second.getString("sourcebillno"), second.getString("sourcebillid"),
                        second.getString("sourcebillentryid"), second.getInt("sourcebillentryseq"),
                        second.get("manustrategy_id"), second.getString("trackstatus"), second.getString("status")));
        // Expects no parent on the track's creating org, while the row's own org has ROOT as
        // parent.
        assertNull(second.get("createorg.parent"));
        assertEquals(BILLTYPE.getPkValue(), second.get("sourcebilltype_id"));

        // 调用方回写跟踪号；第一行删除，新行（行号 4）带着它的跟踪号
        DynamicObject firstTrack = (DynamicObject) first.get(id(rows.get(0)));
        rows.get(1).set("tracknumber", first.get(id(rows.get(1))));
        String leftId = id(rows.remove(0));
        set(rows.addNew(), "material", mto, "org", org, "qty", 1, "seq", 4, "tracknumber", firstTrack);
        save(bill);

        Map<String, Object> rerun = generate(bill, rule);

        // The rerun creates nothing new; it only lists the id of the removed row.
        assertEquals(Map.of("DELTRACKNUMBER", Set.of(leftId)), rerun);
        DynamicObject relinked = stored(firstTrack);
        // The moved track is renumbered for seq 4 and relinked to the new row, which is now the
        // third row.
        assertEquals(List.of(no + "-4", id(rows.get(2)), 4), List.of(relinked.getString("number"),
                relinked.getString("sourcebillentryid"), relinked.getInt("sourcebillentryseq")));
        // Row 2's track keeps its number because its row is unchanged.
        assertEquals(no + "-2", stored(second).getString("number"));
    }

    @Test
    void entriesLeftInSeveralBillsAreAllListed() {
        DynamicObject org = save("bos_org", "parent", ROOT);
        DynamicObject mto = material(org, MTO);
        DynamicObject a = bill(org, mto, 1, mto, 1), b = bill(org, mto, 1);
        DynamicObject rule = rule(false);
        // The first run creates tracks for all three rows across both bills.
        generateAll(rule, a, b);
        String leftId = id(a.getDynamicObjectCollection("billentry").remove(0));
        save(a);

        // Only the row removed from bill a is listed; bill b is unchanged and adds nothing.
        assertEquals(Map.of("DELTRACKNUMBER", Set.of(leftId)), generateAll(rule, a, b));
    }

    @Test
    void oneMaterialInTwoOrgsTakesEachOrgsStrategy() {
        DynamicObject sz = save("bos_org", "parent", ROOT), wh = save("bos_org", "parent", ROOT);
        DynamicObject mto = material(sz, MTO);
        // The same material has strategy MTS in org wh, while org sz gives it MTO.
        save("bd_materialinventoryinfo", "masterid", mto, "createorg", wh, "manustrategy", MTS, "status", "C",
                "enable", "1");
        DynamicObject bill = bill(sz, mto, 1, mto, 1);
        // Moving the second row to wh means its strategy comes from wh, so that row gets no track.
        bill.getDynamicObjectCollection("billentry").get(1).set("org", wh);

        Map<String, Object> result = generate(save(bill), rule(false));

        String first = id(bill.getDynamicObjectCollection("billentry").get(0));
        assertEquals(Set.of(first), result.keySet());
        assertEquals(MTO.getPkValue(), stored(result.get(first)).get("manustrategy_id"));
    }

    @Test
    void assignmentFilterGivesItsStrategy() {
        DynamicObject org = save("bos_org", "parent", ROOT);
        DynamicObject plain = material(org, null);
        // The filter matches quantity 20 but not 1, so only the first row is covered by the
        // assignment.
        assign(org, plain, "billentry.qty", ">=", "10");
        DynamicObject bill = bill(org, plain, 20, plain, 1);

        Map<String, Object> result = generate(bill, rule(false));

        String big = id(bill.getDynamicObjectCollection("billentry").get(0));
        assertEquals(Set.of(big), result.keySet());
        assertEquals(MTO.getPkValue(), stored(result.get(big)).get("manustrategy_id"));
    }

    @Test
    void headerBillsTakeTheAssignmentsStrategy() {
        DynamicObject org = save("bos_org", "parent", ROOT);
        DynamicObject plain = material(org, null);
        DynamicObject bill = save(create("sm_salorder", "billno", "SO-" + newId(), "material", plain, "org", org));
        // The assignment filters on the head billno, which matches this bill.
        assign(org, plain, "billno", "=", bill.getString("billno"));

        Map<String, Object> result = generateBy("", rule(false), bill);

        // For a head-level bill, the result key is the bill's own id and the number ends in -1.
        DynamicObject track = stored(result.get(id(bill)));
        assertEquals(List.of(bill.getString("billno") + "-1", MTO.getPkValue()), List.of(track.getString("number"),
                track.get("manustrategy_id")));
    }

    @Test
    void ruleFailureIsReportedNotSwallowed() {
        DynamicObject org = save("bos_org", "parent", ROOT);
        // An empty billno makes the rule's first item fail.
        DynamicObject bill = save(set(bill(org, material(org, MTO), 1), "billno", ""));

        assertThrows(KDBizException.class, () -> generate(bill, rule(false)));
        // The failure is thrown, and no track is left saved for the bill.
        assertEquals(0, BusinessDataServiceHelper.load("bd_tracknumber", "id",
                new QFilter[] {new QFilter("sourcebillid", "=", id(bill))}).length);
    }

    @Test
    void missingParamsOrNoTrackRuleGiveNull() {
        DynamicObject org = save("bos_org", "parent", ROOT);
        DynamicObject bill = bill(org, material(org, MTO), 1);
        // Null params, and params without the rule and bill keys, both give null rather than an
        // error.
        assertNull(TrackNumberHelper.autoGenerateTrackNumber(null));
        assertNull(TrackNumberHelper.autoGenerateTrackNumber(new HashMap<>(Map.of("entityName", "sm_salorder"))));
        // With no rule passed and only a non-tracking rule saved, there is no rule to use, so the
        // result is null.
        rule(false);
        assertNull(generate(bill, null));

        // Once a rule marked for track numbers exists, a null rule falls back to it.
        rule(true);
        Object track = generate(bill, null).get(id(bill.getDynamicObjectCollection("billentry").get(0)));
        assertEquals(bill.getString("billno") + "-1", ((DynamicObject) track).getString("number"));
    }

    @Test
    void updateChangesNumberAndSeq() {
        DynamicObject org = save("bos_org", "parent", ROOT);
        DynamicObject bill = bill(org, material(org, MTO), 1);
        String row = id(bill.getDynamicObjectCollection("billentry").get(0));
        Object track = generate(bill, rule(false)).get(row);

        // The update is keyed by entry id; tnnumber sets the number, and sourcebillentryreq, given
        // as the string "7", sets the seq.
        TrackNumberHelper.updateTrackNumber(Map.of(row, Map.of("tnnumber", "TN-" + row, "sourcebillentryreq", "7")));

        assertEquals(List.of("TN-" + row, 7), List.of(stored(track).getString("number"),
                stored(track).getInt("sourcebillentryseq")));
    }

    @Test
    void deleteRemovesUnreferencedAndClosesReferenced() {
        DynamicObject org = save("bos_org", "parent", ROOT);
        DynamicObject mto = material(org, MTO);
        DynamicObject bill = bill(org, mto, 1, mto, 1);
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("billentry");
        Map<String, Object> tracks = generate(bill, rule(false));
        // Only the first row references its track, so the two tracks take different delete paths.
        rows.get(0).set("tracknumber", tracks.get(id(rows.get(0))));
        save(bill);

        // deleteTrackNumber returns null here.
        assertNull(TrackNumberHelper.deleteTrackNumber(List.of(id(rows.get(0)), id(rows.get(1)))));

        // The referenced track is kept with track status "1"; the unreferenced one is removed.
        assertEquals("1", stored(tracks.get(id(rows.get(0)))).getString("trackstatus"));
        assertNull(stored(tracks.get(id(rows.get(1)))));
    }
}
