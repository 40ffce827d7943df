package kd.bd.sbd.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

class BillImportHelperTest {

    @Test
    void partitionCutsChunksWithAShorterLastOne() {
        assertEquals(List.of(List.of(1, 2), List.of(3, 4), List.of(5)), BillImportHelper.partition(List.of(1, 2, 3, 4, 5), 2));
        assertEquals(List.of(List.of(1, 2), List.of(3, 4)), BillImportHelper.partition(List.of(1, 2, 3, 4), 2));
        assertNull(BillImportHelper.partition(List.of(), 2));
    }
}
