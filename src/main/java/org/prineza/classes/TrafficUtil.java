package org.prineza.classes;

/**
 * The traffic calls of the relay handlers, handed on to TrafficPlanManager.
 */
public class TrafficUtil {

    private static final TrafficUtil INSTANCE = new TrafficUtil();

    public static TrafficUtil getInstance() {
        return INSTANCE;
    }

    /**
     * True when the user has no active plan.
     */
    public boolean isLimitReached(String username) {
        // A user with no plans, or with every plan used up or past its date, counts as limited.
        return TrafficPlanManager.getInstance().getActiveUserPlanSync(username) == null;
    }

    public void addTraffic(String username, long bytes) {
        TrafficPlanManager.getInstance().addTraffic(username, bytes);
    }

    public void flush(String username) {
        TrafficPlanManager.getInstance().flush(username);
    }
}
