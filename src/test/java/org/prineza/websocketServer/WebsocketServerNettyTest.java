/*
 * Tests the server as a whole through its HTTP port and its API stub. It checks that the server
 * starts and answers, that the plan calls add, update, list and delete plans, and that shutdown
 * ends the server thread and frees the port. changePlan and getPlans are shared with
 * TrafficPlanTest and both work on one fixed username.
 */
package org.prineza.websocketServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.prineza.ApiOuterClass;
import org.prineza.classes.UserTrafficPlan;

class WebsocketServerNettyTest {

    @Test
    void startedServerAnswersOnBothPorts(@TempDir Path dir) throws Exception {
        try (TestServer server = new TestServer(dir, false)) {
            assertEquals("HTTP/1.1 406 Not Acceptable", server.refusal("GET / HTTP/1.1", "Host: 127.0.0.1"));
            // The API answers with the text "Thread count = N"; stripping the prefix leaves N,
            // which must parse and be positive.
            ApiOuterClass.Response threads = server.api.getThreadCont(ApiOuterClass.ThreadCountRequest.getDefaultInstance());
            assertTrue(threads.getSuccess());
            assertTrue(Integer.parseInt(threads.getMessage().replace("Thread count = ", "")) > 0);
        }
    }

    @Test
    void planCallsChangeListAndDeletePlans(@TempDir Path dir) throws Exception {
        try (TestServer server = new TestServer(dir, false)) {
            // Index 1 with period 30 and 100 in the traffic-per-month field; the list must echo
            // each value back.
            assertTrue(changePlan(server, 1, 30, 100, "2099-01-01").getSuccess());
            UserTrafficPlan[] plans = getPlans(server, "alice");
            assertEquals(1, plans.length);
            assertEquals(1, plans[0].index);
            assertEquals(30, plans[0].getPeriod());
            assertEquals(100, plans[0].trafficPerMonth);
            assertEquals("2099-01-01", plans[0].expireDate);

            // The same index again updates that plan in place, so the list still starts with index
            // 1 carrying the new values.
            assertEquals("plan changed", changePlan(server, 1, 31, 200, "2099-02-02").getMessage());
            // A new index adds a second plan, listed after the first.
            assertTrue(changePlan(server, 2, 7, 5, "2099-03-03").getSuccess());
            plans = getPlans(server, "alice");
            assertEquals(2, plans.length);
            assertEquals(200, plans[0].trafficPerMonth);
            assertEquals("2099-02-02", plans[0].expireDate);
            assertEquals(2, plans[1].index);

            // Deleting index 1 leaves the plan with index 2 as the only one.
            ApiOuterClass.Response deleted = server.api.deletePlan(ApiOuterClass.DeletePlanRequest.newBuilder()
                    .setUsername("alice").setIndex(1).build());
            assertTrue(deleted.getSuccess());
            plans = getPlans(server, "alice");
            assertEquals(1, plans.length);
            assertEquals(2, plans[0].index);

            // Deleting an index that no longer exists fails with its own message.
            ApiOuterClass.Response notDeleted = server.api.deletePlan(ApiOuterClass.DeletePlanRequest.newBuilder()
                    .setUsername("alice").setIndex(1).build());
            assertFalse(notDeleted.getSuccess());
            assertEquals("plan not deleted", notDeleted.getMessage());

            // An unknown user is not an error: the call succeeds with an empty JSON array.
            ApiOuterClass.Response unknown = server.api.getPlans(ApiOuterClass.GetPlansRequest.newBuilder().setUsername("nobody").build());
            assertTrue(unknown.getSuccess());
            assertEquals("[]", unknown.getMessage());
        }
    }

    @Test
    void shutdownStopsTheServer(@TempDir Path dir) throws Exception {
        try (TestServer server = new TestServer(dir, false)) {
            assertEquals("server stopped", server.api.shutdown(ApiOuterClass.ShutdownRequest.getDefaultInstance()).getMessage());
            // Waits at most 20 seconds for the server thread to end.
            server.thread.join(20000);
            assertFalse(server.thread.isAlive());
            // The closed port is given back once the event loop has run after the close.
            boolean refused = false;
            // Up to 50 tries; the 100 ms sleep runs only while a connection is still accepted.
            for (int i = 0; i < 50 && !refused; i++) {
                try (Socket socket = new Socket("127.0.0.1", server.config.port)) {
                    Thread.sleep(100);
                } catch (IOException e) {
                    refused = true;
                }
            }
            assertTrue(refused);
        }
    }

    /**
     * Always acts on the same username; index picks the plan and megabytes fills the
     * traffic-per-month field.
     */
    static ApiOuterClass.Response changePlan(TestServer server, int index, int period, int megabytes, String expireDate) {
        return server.api.changePlan(ApiOuterClass.ChangePlanRequest.newBuilder().setUsername("alice").setIndex(index)
                .setPeriod(period).setTrafficPerMoth(megabytes).setExpireDate(expireDate).build());
    }

    /**
     * Plans come back as a JSON array in the response message, parsed with Gson; an unsuccessful
     * response fails the calling test here.
     */
    static UserTrafficPlan[] getPlans(TestServer server, String username) {
        ApiOuterClass.Response response = server.api.getPlans(ApiOuterClass.GetPlansRequest.newBuilder().setUsername(username).build());
        assertTrue(response.getSuccess());
        return new Gson().fromJson(response.getMessage(), UserTrafficPlan[].class);
    }
}
