/*
 * Accumulates, for one plan, the traffic growth reported by successive snapshots of that plan, so
 * a caller can write to storage only after enough change. addTraffic copies the newest values into
 * the held plan and adds the difference to a running cache. shouldFlush compares that cache with a
 * fixed threshold and also asks the plan whether it is still valid.
 */
package org.prineza.classes;

import java.util.Objects;

public class FlusherObject {

    /**
     * 50 * 1024 * 1024 = 52,428,800 units of traffic.
     */
    public final static long MAX_TRAFFIC_CACHE = 50 * 1024 * 1024; // 50 mb

    private final UserTrafficPlan plan;

    private long trafficCache;

    public FlusherObject(UserTrafficPlan plan) {
        this.plan = plan;
    }

    public UserTrafficPlan getPlan() {
        return plan;
    }

    public void addTraffic(UserTrafficPlan newPlan) {
        // Snapshots of a different plan id are ignored, leaving both the plan and the cache
        // untouched.
        if (!Objects.equals(newPlan.id, plan.id)) {
            return;
        }

        // The difference is taken before the stored value is overwritten: stored 100 and new 160
        // add 60 to the cache, while a smaller new value gives a negative difference that shrinks
        // the cache.
        long diff = newPlan.traffic - plan.traffic;
        plan.traffic = newPlan.traffic;

        // plan changed
        if (newPlan.trafficPerMonth != plan.trafficPerMonth) {
            plan.trafficPerMonth = newPlan.trafficPerMonth;
        }

        if (!Objects.equals(plan.expireDate, newPlan.expireDate)) {
            plan.expireDate = newPlan.expireDate;
        }

        if (plan.getPeriod() != newPlan.getPeriod()) {
            plan.setPeriod(newPlan.getPeriod());
        }

        trafficCache += diff;
    }

    public boolean shouldFlush() {
        // True once the cached growth reaches the threshold or the plan's isValid() returns false,
        // whichever comes first.
        return trafficCache >= MAX_TRAFFIC_CACHE || !plan.isValid();
    }

    public long getTrafficCache() {
        return trafficCache;
    }
}
