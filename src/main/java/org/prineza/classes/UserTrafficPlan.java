package org.prineza.classes;

import java.time.LocalDate;

/**
 * One traffic plan of a user: traffic is the bytes used so far, trafficPerMonth the megabytes
 * allowed and expireDate (yyyy-MM-dd) the last day of the plan.
 */
public class UserTrafficPlan {
    public String id;
    public String username;
    public int index;
    public long traffic;
    public int trafficPerMonth;
    public String expireDate;
    private int period;

    /**
     * A separate object with the same fields, so changing it leaves the cached plan as it is.
     */
    public UserTrafficPlan copy() {
        UserTrafficPlan plan = new UserTrafficPlan();
        plan.id = id;
        plan.username = username;
        plan.index = index;
        plan.traffic = traffic;
        plan.trafficPerMonth = trafficPerMonth;
        plan.expireDate = expireDate;
        plan.period = period;
        return plan;
    }

    public boolean isValid() {
        // The long math keeps large megabyte counts from overflowing int. For example, 10 MB
        // allows traffic up to 10485759 bytes. The expire day itself is still valid.
        return traffic < trafficPerMonth * 1024L * 1024L
                && !LocalDate.now().isAfter(LocalDate.parse(expireDate));
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }
}
