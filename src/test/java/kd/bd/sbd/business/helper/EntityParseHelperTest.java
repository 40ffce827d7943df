/*
 * Checks EntityParseHelper against the im_purinbill metadata and the tree walker shared from
 * LotCodeEntityParseHelperTest. It covers three things: splitting a dotted field path into one
 * property per segment, joining segment captions with dots, and building a bill tree that is
 * flattened into an id to parent|caption map.
 */
package kd.bd.sbd.business.helper;

import static kd.bd.sbd.business.helper.LotCodeEntityParseHelperTest.PURIN;
import static kd.bd.sbd.business.helper.LotCodeEntityParseHelperTest.nodes;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;

class EntityParseHelperTest {

    @Test
    void findsPropertiesAndCaptions() {
        // Each path segment becomes one key in walk order, so the returned map must keep insertion
        // order for the list comparison below to hold.
        Map<String, IDataEntityProperty> props = EntityParseHelper.findPropertys(PURIN, "billentry.material.group.number");
        assertEquals(List.of("billentry", "material", "group", "number"), new ArrayList<>(props.keySet()));
        assertEquals("编码", props.get("number").getDisplayName().toString());

        // Once a segment cannot be found, the unresolved rest of the path is kept as a single key,
        // here nosuch.number, mapped to null instead of being split further.
        props = EntityParseHelper.findPropertys(PURIN, "billentry.material.nosuch.number");
        assertEquals(List.of("billentry", "material", "nosuch.number"), new ArrayList<>(props.keySet()));
        assertNull(props.get("nosuch.number"));

        // The chain starts with the caption of the entity that holds the first field, so a head
        // field such as invscheme begins with the head's caption.
        assertEquals("单据头.库存事务.编码", EntityParseHelper.buildPropFullCaption(PURIN, "invscheme.number"));
        assertEquals("物料明细.物料.物料分组.编码", EntityParseHelper.buildPropFullCaption(PURIN, "billentry.material.group.number"));
        // The single-property overload yields the same chain from a property alone, starting at
        // the entry that owns lotnumber.
        assertEquals("物料明细.批号", EntityParseHelper.buildPropFullCaption(PURIN.findProperty("lotnumber")));
    }

    @Test
    void treesLeaveOutEverySubEntry() {
        // Node ids are field paths, so material.number is looked up directly and must hang under
        // the material node with its own caption.
        Map<String, String> nodes = nodes(EntityParseHelper.buildBillTreeNodes(new BillTreeBuildParameter(PURIN)), new HashMap<>());
        assertEquals(List.of("im_purinbill|单据头", "material|编码"), LotCodeEntityParseHelperTest.get(nodes, "billhead", "material.number"));
        // For im_adjustbill only the head, billno, the entry and lotnumber remain, so sub-entries
        // such as afterentity are left out; the LotCode tree for the same bill keeps them.
        assertEquals(Set.of("billhead", "billno", "billentry", "lotnumber"), nodes(EntityParseHelper.buildBillTreeNodes(
                new BillTreeBuildParameter(EntityMetadataCache.getDataEntityType("im_adjustbill"))), new HashMap<>()).keySet());
    }
}
