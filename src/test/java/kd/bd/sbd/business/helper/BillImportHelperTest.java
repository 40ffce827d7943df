/*
 * Tests the BillImportHelper utilities: splitting a list into fixed-size chunks, finding the orgs
 * where a user holds a permission, resolving a base-data reference from an import row through the
 * temporary cache or the database, and wrapping list-like values for import.
 */
package kd.bd.sbd.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bd.sbd.SbdFixture;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

class BillImportHelperTest {

    @Test
    void partitionCutsChunksWithAShorterLastOne() {
        // Five items in chunks of 2 gives [1,2], [3,4], [5]. An exact multiple leaves no empty
        // tail, and an empty list yields null rather than an empty list.
        assertEquals(List.of(List.of(1, 2), List.of(3, 4), List.of(5)), BillImportHelper.partition(List.of(1, 2, 3, 4, 5), 2));
        assertEquals(List.of(List.of(1, 2), List.of(3, 4)), BillImportHelper.partition(List.of(1, 2, 3, 4), 2));
        assertNull(BillImportHelper.partition(List.of(), 2));
    }

    @Test
    void permittedOrgsOrEmptyWhenNone() {
        long user = SbdFixture.newId(), org = SbdFixture.newId();
        SbdFixture.save("perm_userorgperm", "user", user, "org", org, "app", "bd", "entity", "bd_material",
                "permitem", "47156aff000000ac");

        // The user with a saved permission row gets exactly that org. A fresh user with no rows
        // gets an empty list, not null.
        assertEquals(List.of(org), BillImportHelper.getHasPermissionOrg("bd", "bd_material", "01", user));
        assertEquals(List.of(), BillImportHelper.getHasPermissionOrg("bd", "bd_material", "01", SbdFixture.newId()));
    }

    private static DynamicObject find(Object value, QFilter[] filters, Map<String, Object> tempCache) {
        Map<String, Object> row = new HashMap<>();
        row.put("material", value);
        // The value is placed under "material", the same key passed as the field name, so the
        // helper reads it from the row.
        return BillImportHelper.getBaseDataFromCache(row, "material", "bd_material", null, filters, tempCache);
    }

    private static Map<String, Object> map(String key, Object value) {
        // Returns a mutable HashMap copy rather than the immutable Map.of result.
        return new HashMap<>(Map.of(key, value));
    }

    @Test
    void baseDataFoundByImportValueTempCacheFirst() {
        long n = SbdFixture.newId();
        DynamicObject material = SbdFixture.save("bd_material", "number", "M" + n, "name", "物料" + n);
        DynamicObject cached = SbdFixture.create("bd_material", "id", n, "number", "M" + n);
        Map<String, Object> none = new HashMap<>();

        assertEquals(material.getPkValue(), find(map("number", "M" + n), null, none).getPkValue());
        assertEquals(material.getPkValue(), find(map("name", "物料" + n), null, none).getPkValue());
        // The cache key is the field name, an underscore and the lookup value, for example
        // "material_M<n>". On a hit the cached instance itself is returned.
        assertSame(cached, find(map("number", "M" + n), null, map("material_M" + n, cached)));
        assertSame(cached, find(map("id", n), null, map("material_" + n, cached)));
        // The object with id n was only created, never saved, so an id lookup without a cache
        // entry finds nothing.
        assertNull(find(map("id", n), null, none));
        assertNull(find(map("number", "M-none" + n), null, none));

        JSONObject json = new JSONObject(map("number", "M" + n));
        // importprop names which key of the JSON object holds the lookup value, here number.
        json.put("importprop", "number");
        assertEquals(material.getPkValue(), find(json, null, none).getPkValue());
        JSONArray array = new JSONArray(List.of("M" + n));
        // For an array value, the match comes from the QFilter passed in, here number in the
        // array.
        assertEquals(material.getPkValue(),
                find(array, new QFilter[] {new QFilter("number", "in", array)}, none).getPkValue());
        // A JSONArray comes back under sourceData as a list equal to its contents, while an
        // ArrayList is passed through as the same instance.
        assertEquals(List.of("M" + n), BillImportHelper.format4ImportAndApi(array).get("sourceData"));
        ArrayList<Object> list = new ArrayList<>(array);
        assertSame(list, BillImportHelper.format4ImportAndApi(list).get("sourceData"));

        // A null row and a null field value both give null instead of throwing.
        assertNull(BillImportHelper.getBaseDataFromCache(null, "material", "bd_material", null, null, none));
        assertNull(find(null, null, none));
    }
}
