/*
 * Tests LotCodeEntityParseHelper.buildBillTreeNodes and holds fixtures that EntityParseHelperTest
 * imports: the im_purinbill metadata, a walker that flattens a tree into id to parent|caption, and
 * an ordered lookup over that map. Each test builds a BillTreeBuildParameter, flattens the
 * resulting tree and checks which field paths appear, under which parent and caption, and which
 * are left out.
 */
package kd.bd.sbd.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.tree.TreeNode;

class LotCodeEntityParseHelperTest {

    /**
     * Loaded once from the metadata cache and reused by both test classes through static import.
     */
    static final MainEntityType PURIN = EntityMetadataCache.getDataEntityType("im_purinbill");

    /** 树下各节点：标识 -> 父节点标识|标题 */
    static Map<String, String> nodes(TreeNode parent, Map<String, String> map) {
        // Recurses depth first into the given map, so the root itself is never added, only its
        // descendants, and an id met twice keeps the parent seen last.
        for (TreeNode node : parent.getChildren()) {
            map.put(node.getId(), parent.getId() + "|" + node.getText());
            nodes(node, map);
        }
        return map;
    }

    private static Map<String, String> tree(BillTreeBuildParameter parameter) {
        return nodes(LotCodeEntityParseHelper.buildBillTreeNodes(parameter), new HashMap<>());
    }

    static List<String> get(Map<String, String> nodes, String... ids) {
        // Looks the ids up in the order given; an id missing from the tree yields null in the
        // list, which Stream.toList allows.
        return Stream.of(ids).map(nodes::get).toList();
    }

    @Test
    void billTreeHoldsHeadEntriesAndExpandedBasedata() {
        Map<String, String> nodes = tree(new BillTreeBuildParameter(PURIN));
        // Basedata fields expand into their own fields, and material.masterid nests one level
        // deeper, so material.masterid.number sits under material.masterid.
        assertEquals(List.of("im_purinbill|单据头", "billhead|单据编号", "im_purinbill|物料明细", "billentry|物料", "material|编码",
                "material.masterid|编码", "billentry|批号"), get(nodes, "billhead", "billno", "billentry", "material",
                "material.number", "material.masterid.number", "lotnumber"));
        // By default the tree omits the snentity sub-entry with its sn field, invscheme, the
        // primary key and the row sequence field.
        assertTrue(Collections.disjoint(nodes.keySet(), List.of("snentity", "sn", "invscheme", "id", "billentry.seq")));
        // For im_otherinbill the head's children must come out in exactly the order billno,
        // biztime, org.
        assertEquals(List.of("billno", "biztime", "org"), LotCodeEntityParseHelper.buildBillTreeNodes(new BillTreeBuildParameter(
                EntityMetadataCache.getDataEntityType("im_otherinbill"))).getChildren().get(0).getChildren().stream()
                .map(TreeNode::getId).toList());

        // With primary keys included, id and billentry.seq appear, each captioned with the owner's
        // caption, a dot, then the field's caption.
        BillTreeBuildParameter withPk = new BillTreeBuildParameter(PURIN);
        withPk.setIncludePKField(true);
        assertEquals(List.of("billhead|采购入库单.内码", "billentry|物料明细.内码", "billentry|物料明细.序号"),
                get(tree(withPk), "id", "billentry.id", "billentry.seq"));

        // 调整单只排除 snentity
        assertEquals(Set.of("billhead", "billno", "billentry", "lotnumber", "afterentity", "lotnumber1"),
                tree(new BillTreeBuildParameter(EntityMetadataCache.getDataEntityType("im_adjustbill"))).keySet());
    }

    @Test
    void matchesByClassOrByProperty() {
        // A property class keeps text fields plus the nodes leading to them; fields of other
        // types, such as material.enablelot and material.id, drop out.
        Map<String, String> byClass = tree(new BillTreeBuildParameter(PURIN, null, TextProp.class));
        assertTrue(byClass.keySet().containsAll(List.of("billno", "lotnumber", "material.number", "material.name")));
        assertTrue(Collections.disjoint(byClass.keySet(), List.of("material.enablelot", "material.id")));

        // A property argument cuts the tree down to exactly these three nodes; head fields and
        // material's other fields are gone.
        assertEquals(Map.of("billentry", "im_purinbill|物料明细", "material", "billentry|物料", "material.masterid",
                "material|主数据内码"), tree(new BillTreeBuildParameter(PURIN, null, PURIN.findProperty("material"))));
    }
}
