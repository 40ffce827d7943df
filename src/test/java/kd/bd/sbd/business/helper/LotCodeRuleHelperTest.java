/*
 * Exercises LotCodeRuleHelper by saving code items and rules through SbdFixture, then generating
 * lot numbers for bill rows and serial numbers from a rule. A rule is a list of parts, each
 * pointing at a saved item of one of five types and joined by "-". Materials, or per-org inventory
 * info, carry the rule, and getLotCode returns one code per one-based row number, or an
 * ERROR-prefixed message for that row. Serial parts keep their counters between calls, so each
 * test works with fresh materials and bill numbers from newId.
 */
package kd.bd.sbd.business.helper;

import static kd.bd.sbd.SbdFixture.create;
import static kd.bd.sbd.SbdFixture.newId;
import static kd.bd.sbd.SbdFixture.save;
import static kd.bd.sbd.SbdFixture.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.exception.KDBizException;

class LotCodeRuleHelperTest {

    /**
     * Values stored in the type field of bd_lotcodeitem; the tests refer to each only by the role
     * in its constant name.
     */
    private static final String TXT = "1", DATE = "2", SEQ = "3", SERIAL = "4", CONST = "5";

    /** 编码属性；field 为 取值单据, 字段, 所在分录 */
    private static DynamicObject item(String type, Object name, String... field) {
        // Every item gets a unique number; when field is given, one entry row names the source
        // bill, the field path and the entry holding it, empty for a head field.
        DynamicObject item = create("bd_lotcodeitem", "number", "LCI" + newId(), "type", type, "name", name);
        if (field.length > 0) {
            set(item.getDynamicObjectCollection("entryentity").addNew(), "appbill", field[0], "billfieldid", field[1],
                    "entryentityid", field[2]);
        }
        return save(item);
    }

    /** 取其他入库单单号的文本属性 */
    private static DynamicObject billNo() {
        return item(TXT, "单号", "im_otherinbill", "billno", "");
    }

    /** 编码规则，各区域为 {编码属性, 属性名, 值, ...}，分隔符 "-" */
    private static DynamicObject rule(boolean matNumOnly, Object[]... parts) {
        // Saved with enable true; the errors test resaves one rule with enable false afterwards.
        DynamicObject rule = create("bd_lotcoderule", "number", "LCR" + newId(), "enable", true, "matnumonly", matNumOnly);
        // Each part becomes one entry row: part[0] is the item and the remaining elements are
        // name, value pairs handed straight to set, so they must come in an even count.
        for (Object[] part : parts) {
            set(set(rule.getDynamicObjectCollection("entryentity").addNew(), "lotprop", part[0], "entrysplitsign", "-"),
                    Arrays.copyOfRange(part, 1, part.length));
        }
        return save(rule);
    }

    private static DynamicObject material(DynamicObject rule, boolean enableLot) {
        // The same id is used as masterid, so the material is its own master record.
        long id = newId();
        return save("bd_material", "id", id, "masterid", id, "number", "M" + id, "name", "物料" + id,
                "enablelot", enableLot, "lotcoderule", rule);
    }

    /** 其他入库单，分录为 物料, 批号, ... */
    private static DynamicObject bill(String billNo, Object... rows) {
        DynamicObject bill = create("im_otherinbill", "billno", billNo, "biztime", "2024-01-05");
        // rows is read in pairs of material and lot number; an odd length would run past the end
        // at rows[i + 1].
        for (int i = 0; i < rows.length; i += 2) {
            set(bill.getDynamicObjectCollection("billentry").addNew(), "material", rows[i], "lotnumber", rows[i + 1]);
        }
        return bill;
    }

    private static Map<Integer, String> lots(DynamicObject bill) {
        // The map tells getLotCode which entry to walk, which row field holds the material and
        // which field receives the lot.
        return LotCodeRuleHelper.getLotCode(bill, Map.of("entryfield", "billentry", "material", "material", "lotmap", "lotnumber"));
    }

    @Test
    void lotCodeJoinsPartsAndSerialContinuesPerMaterialAndAccordValue() {
        // Parts in order: the constant ab upper-cased by format value 2, the bill number, biztime
        // as yyyyMMdd, the row number, and a three-digit serial starting at 1.
        DynamicObject rule = rule(true, new Object[] {item(CONST, "常量"), "settingvalue", "ab", "formatvalue", "2"},
                new Object[] {billNo(), "isnumaccord", true},
                new Object[] {item(DATE, "日期", "im_otherinbill", "biztime", ""), "format", "yyyyMMdd"},
                new Object[] {item(SEQ, "行号")},
                new Object[] {item(SERIAL, "流水号"), "settingvalue", "1", "length", 3});
        DynamicObject m1 = material(rule, true), m2 = material(rule, true);
        String no = "P" + newId(), p = "AB-" + no + "-20240105-";
        // Rows 1 and 2 use m1 and row 3 uses m2, all with empty lots so every row gets a code.
        DynamicObject bill = bill(no, m1, "", m1, "", m2, "");

        // Row 2 continues m1's serial to 002, while m2 starts its own at 001.
        assertEquals(Map.of(1, p + "1-001", 2, p + "2-002", 3, p + "3-001"), lots(bill));
        // Generating again for the same bill does not restart: m1 goes on to 003 and 004, m2 to
        // 002.
        assertEquals(Map.of(1, p + "1-003", 2, p + "2-004", 3, p + "3-002"), lots(bill));
        String other = "Q" + newId();
        // A new bill number, the part marked isnumaccord, starts a separate sequence for m1 at
        // 001.
        assertEquals(Map.of(1, "AB-" + other + "-20240105-1-001"), lots(bill(other, m1, "")));
    }

    @Test
    void cutPadAndCaseAndRowsLeftOut() {
        // Worked trace on AbcDef: length 3 with cutstyle keeps the leading Abc and format 1 lowers
        // it to abc; without cutstyle the trailing Def is kept and format 2 gives DEF; length 8
        // pads 0 on the left to 00AbcDef; addstyle pads # on the right to AbcDef#.
        DynamicObject rule = rule(false,
                new Object[] {billNo(), "attusingmode", "B", "length", 3, "cutstyle", true, "formatvalue", "1"},
                new Object[] {billNo(), "attusingmode", "B", "length", 3, "formatvalue", "2"},
                new Object[] {billNo(), "attusingmode", "B", "length", 8, "addchar", "0"},
                new Object[] {billNo(), "attusingmode", "B", "length", 7, "addchar", "#", "addstyle", true});
        DynamicObject m = material(rule, true);

        // Only row 1 gets a code: row 2 already holds L1 and row 3's material has lots disabled,
        // so neither appears in the map.
        assertEquals(Map.of(1, "abc-DEF-00AbcDef-AbcDef#"), lots(bill("AbcDef", m, "", m, "L1", material(rule, false), "")));
    }

    @Test
    void errorsComeBackAsErrorValues() {
        // Resaving with enable false keeps the material's link to the rule while the rule is off.
        DynamicObject disabled = save(set(rule(false, new Object[] {item(SEQ, "行号")}), "enable", false));
        // billNo reads the bill number, and the bill below is given an empty one, so this part
        // finds no value.
        DynamicObject noValue = material(rule(false, new Object[] {billNo()}), true);
        DynamicObject offItem = save(set(item(SEQ, "停用属性"), "enable", false));

        // One row per failure: no rule, a disabled rule, a part without a value, a disabled item;
        // each comes back as an ERROR value naming its row or the material rather than as an
        // exception.
        Map<Integer, String> lots = lots(bill("", material(null, true), "", material(disabled, true), "", noValue, "",
                material(rule(false, new Object[] {offItem}), true), ""));

        assertEquals(Map.of(1, "ERROR第1行物料没有设置批号编码规则，请设置编码规则。",
                2, "ERROR第2行物料的供应链编码规则未启用，请启用或者手动输入。",
                3, "ERROR物料【" + noValue.getString("name") + "】的供应链编码规则，没有获取到【单号】属性。",
                4, "ERROR第4行停用属性供应链编码规则的供应链编码属性未启用。"), lots);
    }

    @Test
    void subEntryRowsReadParentFieldsFromTheParentRow() {
        // The item reads entrycomment from billentry, the parent of the afterentity rows being
        // coded.
        DynamicObject m = material(rule(false, new Object[] {item(TXT, "父行备注", "im_otherinbill", "entrycomment",
                "billentry")}), true);
        DynamicObject bill = bill("", m, "", m, "");
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("billentry");
        rows.get(0).set("entrycomment", "P1");
        rows.get(1).set("entrycomment", "P2");
        DynamicObjectCollection subRows = rows.get(1).getDynamicObjectCollection("afterentity");
        set(subRows.addNew(), "material", m);
        set(subRows.addNew(), "material", m);

        // This overload codes only the given sub-rows; with seq 2 both take P2 from the second
        // billentry row rather than P1 from the first.
        assertEquals(Map.of(1, "P2", 2, "P2"), LotCodeRuleHelper.getLotCode(bill, subRows,
                Map.of("entryfield", "afterentity", "material", "material", "lotmap", "lotnumber", "seq", "2")));
    }

    @Test
    void mftOrderTakesTheRuleOfTheRowOrgsInventoryInfo() {
        // The material itself has no rule and lots off; the rule comes only from inventory info
        // saved per org.
        DynamicObject rule = rule(true, new Object[] {item(TXT, "物料编码", "pom_mftorder", "material.number", "treeentryentity")},
                new Object[] {item(SERIAL, "流水号"), "settingvalue", "1", "length", 4});
        DynamicObject m = material(null, false);
        DynamicObject org = save("bos_org", "number", "O" + newId()), other = save("bos_org", "number", "O" + newId());
        save("bd_materialinventoryinfo", "masterid", m, "createorg", org, "enablelot", true, "lotcoderule", rule);
        // The second org's inventory info disables lots, so the row whose inwardept is other gets
        // no code.
        save("bd_materialinventoryinfo", "masterid", m, "createorg", other, "enablelot", false, "lotcoderule", rule);
        DynamicObject order = create("pom_mftorder");
        for (DynamicObject inOrg : List.of(org, other)) {
            set(order.getDynamicObjectCollection("treeentryentity").addNew(), "material", m, "inwardept", inOrg);
        }

        // Only row 1 is coded, as the material number followed by a four-digit serial starting at
        // 1.
        assertEquals(Map.of(1, m.getString("number") + "-0001"), LotCodeRuleHelper.getLotCode(order,
                Map.of("entryfield", "treeentryentity", "material", "material", "lotmap", "lotnumber")));
    }

    @Test
    void snCodeNumContinuesAcrossCallsAndRefusesBadRules() {
        DynamicObject serial = item(SERIAL, "流水号");
        DynamicObject m = material(null, false), bill = bill("S1", m, "");
        // size asks for that many serial numbers for row seq; the map is mutable so later steps
        // can swap the rule.
        Map<String, Object> params = new HashMap<>(Map.of("entryfield", "billentry", "seq", 1, "size", 5, "material", m, "snrule",
                rule(false, new Object[] {item(CONST, "常量"), "settingvalue", "SN"},
                        new Object[] {serial, "settingvalue", "5", "length", 4, "step", 2})));

        // The serial starts at 5 and rises by step 2, padded to four digits: 5, 7, 9, 11, 13.
        assertEquals(List.of("SN-0005", "SN-0007", "SN-0009", "SN-0011", "SN-0013"), LotCodeRuleHelper.getSnCodeNum(bill, params));
        params.put("size", 1);
        // A second call continues after 13 at 15 instead of restarting at 5.
        assertEquals(List.of("SN-0015"), LotCodeRuleHelper.getSnCodeNum(bill, params));

        params.put("snrule", rule(false, new Object[] {item(CONST, "常量"), "settingvalue", "SN"}));
        // A rule without a serial part is refused with an exception, unlike the ERROR values of
        // getLotCode.
        assertEquals("编码规则未配置流水号，无法生成序列号。",
                assertThrows(KDBizException.class, () -> LotCodeRuleHelper.getSnCodeNum(bill, params)).getMessage());
        params.put("snrule", rule(false, new Object[] {item(TXT, "子分录", "im_otherinbill", "snnumber", "subentryentity")},
                new Object[] {serial, "settingvalue", "1", "length", 4}));
        params.put("subentryfield", "subentryentity");
        // A rule part reading a field of the sub-entry named by subentryfield is refused as well.
        assertEquals("当前行物料序列号编码规则包含子分录字段，请重新配置不包含子分录字段的序列号编码规则。",
                assertThrows(KDBizException.class, () -> LotCodeRuleHelper.getSnCodeNum(bill, params)).getMessage());
    }

    @Test
    void snCodeNumReadsADottedFieldOfTheCurrentEntry() {
        DynamicObject org = save("bos_org", "number", "O" + newId()), m = material(null, false);
        DynamicObject order = create("pom_mftorder");
        set(order.getDynamicObjectCollection("treeentryentity").addNew(), "material", m, "inwardept", org);
        Map<String, Object> params = Map.of("entryfield", "treeentryentity", "seq", 1, "size", 1, "material", m, "snrule",
                rule(false, new Object[] {item(TXT, "入库组织", "pom_mftorder", "inwardept.number", "treeentryentity")},
                        new Object[] {item(SERIAL, "流水号"), "settingvalue", "1", "length", 2}));

        // The dotted path inwardept.number is read from the treeentryentity row picked by seq,
        // giving the org's number before the two-digit serial 01.
        assertEquals(List.of(org.getString("number") + "-01"), LotCodeRuleHelper.getSnCodeNum(order, params));
    }

    @Test
    void exampleDataInThreeLanguages() {
        // Example data needs no bill: constant AB, serial setting 7 padded to 007, the current
        // year, and the text item's name in place of a field value.
        DynamicObjectCollection entries = rule(false, new Object[] {item(CONST, "常量"), "settingvalue", "ab", "formatvalue", "2"},
                new Object[] {item(SERIAL, "流水号"), "settingvalue", "7", "length", 3},
                new Object[] {item(DATE, "日期"), "format", "yyyy"},
                new Object[] {item(TXT, new LocaleString("批次", "Lot", "批號"))}).getDynamicObjectCollection("entryentity");
        String p = "AB-007-" + new SimpleDateFormat("yyyy").format(new Date()) + "-";

        assertEquals(p + "批次", LotCodeRuleHelper.buildExampleData(entries));
        // The multi-language variant returns one example per locale, each taking that locale's
        // text from the LocaleString name.
        assertEquals(Map.of("zh_CN", p + "批次", "en", p + "Lot", "zh_TW", p + "批號"), LotCodeRuleHelper.buildExampleDataForGL(entries));
    }

    @Test
    void isIntegerOnlyForPositiveIntegers() {
        assertTrue(LotCodeRuleHelper.isInteger("1") && LotCodeRuleHelper.isInteger("420"));
        // Zero, signs, leading zeros, decimals, the empty string and letters are all rejected.
        for (String s : new String[] {"0", "-3", "01", "1.5", "", "a1"}) {
            assertFalse(LotCodeRuleHelper.isInteger(s), s);
        }
    }
}
