/*
 * Checks BizTypeConfigHelper.getBiztype, which maps each bill to the biz type of a
 * bd_biztypeconfig for im_otheroutbill that is enabled, has status C and has a filter the bill
 * satisfies. The result has one map per bill, in bill order, holding srcObjectId and bizTypeId.
 */
package kd.bd.sbd.business.helper;

import static kd.bd.sbd.SbdFixture.create;
import static kd.bd.sbd.SbdFixture.newId;
import static kd.bd.sbd.SbdFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;

class BizTypeConfigHelperTest {

    private static final String EMPTY = "{\"filterRow\":[]}";

    /** 单据编号等于 billno 且数量大于 5 */
    private static String filter(String billno) {
        // The filter JSON has two rows joined by and: billno equal to the given value, and qty
        // greater than 5.
        return "{\"filterRow\":[{\"fieldName\":\"billno\",\"compareType\":\"=\",\"value\":[\"" + billno + "\"]},"
                + "{\"fieldName\":\"qty\",\"compareType\":\">\",\"value\":[\"5\"],\"logic\":\"and\"}]}";
    }

    /**
     * Each config gets its own new biz type, so the returned pk identifies which config was
     * chosen.
     */
    private static long config(String filter, boolean enable, String status) {
        DynamicObject bizType = save("bd_biztype");
        save("bd_biztypeconfig", "number", "CFG-" + newId(), "biztype", bizType, "srcbill", "im_otheroutbill",
                "filterstring_tag", filter, "enable", enable, "status", status);
        return (Long) bizType.getPkValue();
    }

    @Test
    void eachBillGetsTheFirstAuditedEnabledConfigWhoseFilterMatches() {
        // Registers im_otheroutbill as an entity object so that the configs' srcbill reference
        // resolves.
        save("bos_entityobject", "id", "im_otheroutbill", "number", "im_otheroutbill");
        // The first two configs match every bill but are excluded, one as disabled and one as
        // status A. The OUT-1 config matches neither bill.
        config(EMPTY, false, "C");
        config(EMPTY, true, "A");
        config(filter("OUT-1"), true, "C");
        long second = config(filter("OUT-2"), true, "C");
        long all = config(EMPTY, true, "C");
        DynamicObjectCollection bills = new DynamicObjectCollection(
                EntityMetadataCache.getDataEntityType("im_otheroutbill"), null);
        // qty 8 satisfies the OUT-2 filter and maps to second, even though the empty-filter config
        // matches it too. qty 3 fails qty > 5 and falls through to the config with no filter.
        DynamicObject big = create("im_otheroutbill", "id", newId(), "billno", "OUT-2", "qty", 8);
        DynamicObject small = create("im_otheroutbill", "id", newId(), "billno", "OUT-2", "qty", 3);
        bills.add(big);
        bills.add(small);

        List<Map<String, Long>> result = new BizTypeConfigHelper().getBiztype(bills);

        assertEquals(List.of(Map.of("srcObjectId", big.getPkValue(), "bizTypeId", second),
                Map.of("srcObjectId", small.getPkValue(), "bizTypeId", all)), result);
    }
}
