/*
 * Tests OrgHelper's queries over orgs a user may use in the sbd app on im_purinbill under one
 * permission item. Orgs are saved with type flags and an enable state, and perm_userorgperm rows
 * grant the user each org, or all orgs when org is null. Results are then narrowed by permission
 * item, enable state and a required or excluded type flag.
 */
package kd.bd.sbd.business.helper;

import static kd.bd.sbd.SbdFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bd.sbd.SbdFixture;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermOrgResult;

class OrgHelperTest {

    /**
     * ITEM is the permission item passed to every query; otherItem is granted under a different
     * value to show other items are ignored.
     */
    private static final String ENTITY = "im_purinbill", ITEM = "47150e89000000ac";

    /** 组织：是否可用，再按 标志名, 值, ... */
    private static long org(boolean enable, Object... flags) {
        DynamicObject org = SbdFixture.create("bos_org", "number", "ORG-" + SbdFixture.newId(), "enable", enable);
        return (Long) save(SbdFixture.set(org, flags)).getPkValue();
    }

    private static void permit(long user, Object org, String item) {
        // A null org sets allorg, granting every org.
        save("perm_userorgperm", "user", user, "org", org, "allorg", org == null, "app", "sbd", "entity", ENTITY,
                "permitem", item);
    }

    /** 结果的组织 id，不重复 */
    private static List<Long> ids(Collection<DynamicObject> orgs) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject org : orgs) {
            ids.add(org.getLong("id"));
        }
        // Fails the test as soon as one org appears twice.
        assertEquals(ids.size(), Set.copyOf(ids).size());
        return ids;
    }

    @Test
    void permittedOrgsAreFilteredByEnableAndType() {
        long user = SbdFixture.newId();
        long inv = org(true, "fisinventory", true), disabled = org(false, "fisinventory", true);
        long purchase = org(true, "fispurchase", true), invCtrl = org(true, "fisinventory", true, "fiscontrolunit", true);
        long otherItem = org(true, "fisinventory", true);
        for (long org : new long[] {inv, disabled, purchase, invCtrl}) {
            permit(user, org, ITEM);
        }
        // Granted under another item, so it must not appear in any result below.
        permit(user, otherItem, "4715a0df000000ac");

        Set<Long> invOrgs = Set.of(inv, invCtrl);
        // Only enabled orgs with the inventory flag qualify: disabled and purchase drop out, while
        // invCtrl stays despite its extra flag.
        assertEquals(invOrgs, Set.copyOf(ids(OrgHelper.getAuzOrgByUser(user, ENTITY, ITEM, "fisinventory"))));
        assertEquals(invOrgs, Set.copyOf(OrgHelper.getAuthorizedOrgId(user, ENTITY, ITEM, "fisinventory")));
        assertEquals(invOrgs, OrgHelper.getAuthorizedOrgDOMap(user, ENTITY, ITEM, "fisinventory").keySet());

        // The raw permission result lists every org granted under ITEM, the disabled one included.
        HasPermOrgResult result = OrgHelper.ishasAllOrgPerm(user, "sbd", ENTITY, ITEM);
        assertFalse(result.hasAllOrgPerm());
        assertEquals(Set.of(inv, disabled, purchase, invCtrl), Set.copyOf(result.getHasPermOrgs()));
        // Derived from that result, the list keeps inv and purchase but drops disabled and
        // invCtrl, the org flagged fiscontrolunit.
        assertEquals(Set.of(inv, purchase), Set.copyOf(ids(OrgHelper.getAuthorizedOrg(result))));

        // Excluding the purchase flag leaves the two enabled inventory orgs; disabled is still
        // left out.
        assertEquals(invOrgs, Set.copyOf(ids(OrgHelper.getAllExcludeTypeOrg(user, "sbd", ENTITY, ITEM, "fispurchase"))));
    }

    @Test
    void allOrgPermissionGivesEveryEnabledOrgWithoutTheExcludedType() {
        long user = SbdFixture.newId();
        long plain = org(true), purchase = org(true, "fispurchase", true), disabled = org(false);
        // Only an all-org grant, with no per-org rows for this user.
        permit(user, null, ITEM);

        // The all-org grant reaches plain, while the purchase-flagged and disabled orgs are both
        // filtered out.
        List<Long> found = ids(OrgHelper.getAllExcludeTypeOrg(user, "sbd", ENTITY, ITEM, "fispurchase"));
        assertTrue(found.contains(plain));
        assertFalse(found.contains(purchase) || found.contains(disabled));
    }
}
