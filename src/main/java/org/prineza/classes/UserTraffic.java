package org.prineza.classes;

import java.util.List;

/**
 * TrafficPlanManager's record of one user: the plans not archived, ordered by index, and the
 * number of open connections. Guarded by its own lock.
 */
public class UserTraffic {
    public List<UserTrafficPlan> plans;
    /**
     * Changed by clientActivated and clientInactivated. Reaching zero writes the traffic.
     */
    public int connections;
}
