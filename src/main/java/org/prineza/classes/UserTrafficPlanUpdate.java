package org.prineza.classes;

/**
 * The fields to change on the plan with the given id; a null field stays as it is.
 */
public class UserTrafficPlanUpdate {
    private final String id;
    /**
     * Boxed types, so null can mean unchanged. RepositoryTest shows that an update with every
     * field null throws SQLException.
     */
    private final Long traffic;
    private final Integer trafficPerMonth;
    private final String expireDate;
    private final Integer period;

    public UserTrafficPlanUpdate(String id, Long traffic, Integer trafficPerMonth, String expireDate, Integer period) {
        this.id = id;
        this.traffic = traffic;
        this.trafficPerMonth = trafficPerMonth;
        this.expireDate = expireDate;
        this.period = period;
    }

    public String getId() {
        return id;
    }

    public Long getTraffic() {
        return traffic;
    }

    public Integer getTrafficPerMonth() {
        return trafficPerMonth;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public Integer getPeriod() {
        return period;
    }
}
