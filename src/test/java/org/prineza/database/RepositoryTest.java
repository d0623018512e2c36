/*
 * Tests Repository against a SQLite file in a temporary folder. It covers adding, reading,
 * updating, deleting and archiving plans, and that data survives a reopen. It also checks that a
 * batch of updates is all or nothing, that duplicate ids are replaced, and where a plan stops
 * being valid.
 */
package org.prineza.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.prineza.classes.UserTrafficPlan;
import org.prineza.classes.UserTrafficPlanUpdate;

public class RepositoryTest {

    /**
     * Each call opens the same plans.db in dir, so a second call sees what the first one wrote.
     */
    public static Repository open(Path dir) throws Exception {
        return new Repository(new PrinezaDatabase(new SqliteConnection("plans", "jdbc:sqlite:" + dir.resolve("plans.db"))));
    }

    static UserTrafficPlan plan(String id, String username) {
        UserTrafficPlan plan = new UserTrafficPlan();
        plan.id = id;
        plan.username = username;
        // 10 MB a month, expiring far ahead, so the plan is valid while traffic stays below
        // 10485760 bytes.
        plan.trafficPerMonth = 10;
        plan.expireDate = "2099-01-01";
        plan.setPeriod(30);
        return plan;
    }

    @Test
    void plansRoundTrip(@TempDir Path dir) throws Exception {
        try (Repository repository = open(dir)) {
            // Indexes are expected to count from 1 per user: alice gets 1 and 2, and bob starts
            // again at 1.
            assertEquals(3, repository.addUserTrafficPlan(plan("a1", "alice"), plan("a2", "alice"), plan("b1", "bob")));
            List<UserTrafficPlan> alice = repository.getUserPlans("alice");
            assertEquals(1, alice.get(0).index);
            assertEquals(2, alice.get(1).index);
            assertEquals(1, repository.getUserPlans("bob").get(0).index);

            // Only trafficPerMonth is set; the checks below expect expireDate, period and traffic
            // to keep their values.
            assertEquals(1, repository.updateUserTrafficPlan(new UserTrafficPlanUpdate("a1", null, 500, null, null)));
            repository.updateTraffic(alice.get(1), 1234);
            alice = repository.getUserPlans("alice");
            assertEquals(500, alice.get(0).trafficPerMonth);
            assertEquals("2099-01-01", alice.get(0).expireDate);
            assertEquals(30, alice.get(0).getPeriod());
            assertEquals(0, alice.get(0).traffic);
            assertEquals(1234, alice.get(1).traffic);

            // The second delete of the same index finds no row and returns 0.
            assertEquals(1, repository.deleteUserTrafficPlan("alice", 2));
            assertEquals(0, repository.deleteUserTrafficPlan("alice", 2));
            // An archived plan is expected to drop out of getUserPlans.
            assertTrue(repository.archive(repository.getUserPlans("bob").get(0)));
            assertTrue(repository.getUserPlans("bob").isEmpty());
        }
        // A fresh Repository on the same file still sees the update and the delete.
        try (Repository repository = open(dir)) {
            List<UserTrafficPlan> alice = repository.getUserPlans("alice");
            assertEquals(1, alice.size());
            assertEquals(500, alice.get(0).trafficPerMonth);
        }
    }

    @Test
    void failedUpdateBatchChangesNothing(@TempDir Path dir) throws Exception {
        try (Repository repository = open(dir)) {
            repository.addUserTrafficPlan(plan("a1", "alice"));
            // The second update has no field to set
            assertThrows(SQLException.class, () -> repository.updateUserTrafficPlan(
                    new UserTrafficPlanUpdate("a1", null, 500, null, null), new UserTrafficPlanUpdate("a1", null, null, null, null)));
            // The first update of the failed batch must not have been kept, so the limit is still
            // 10.
            assertEquals(10, repository.getUserPlans("alice").get(0).trafficPerMonth);
        }
    }

    @Test
    void duplicateIdIsStoredUnderAFreshId(@TempDir Path dir) throws Exception {
        try (Repository repository = open(dir)) {
            repository.addUserTrafficPlan(plan("same", "alice"));
            // The second add with the same id still counts one row, and the two stored plans end
            // up with different ids.
            assertEquals(1, repository.addUserTrafficPlan(plan("same", "alice")));
            List<UserTrafficPlan> plans = repository.getUserPlans("alice");
            assertEquals(2, plans.size());
            assertNotEquals(plans.get(0).id, plans.get(1).id);
        }
    }

    @Test
    void planIsValidWithTrafficLeftAndBeforeItsExpireDate() {
        UserTrafficPlan plan = plan("p", "alice");
        // 10 * 1024 * 1024 - 1 = 10485759 bytes is one under the limit. One more byte makes
        // traffic equal to the limit, and the strict comparison makes the plan invalid.
        plan.traffic = 10 * 1024 * 1024 - 1;
        assertTrue(plan.isValid());
        plan.traffic++;
        assertFalse(plan.isValid());
        plan.traffic = 0;
        plan.expireDate = "2020-01-01";
        assertFalse(plan.isValid());
    }
}
