package org.prineza.database;

import java.sql.SQLException;
import java.util.List;

import org.prineza.classes.UserTrafficPlan;
import org.prineza.classes.UserTrafficPlanUpdate;

/**
 * Storage of per-user traffic plans. A plan is addressed by its id, or by username plus its
 * per-user index when deleting.
 */
public interface IUserTrafficPlanDao
{

    /**
     * Add single or multiple UserTrafficPlan
     *
     * @param plans UserTrafficPlan or UserTrafficPlan[]
     * @return The number of added plans
     * @throws SQLException
     */
    int addUserTrafficPlan(UserTrafficPlan... plans) throws SQLException;


    /**
     * Update single or multiple UserTrafficPlan
     *
     * @param plans UserTrafficPlanUpdate or UserTrafficPlanUpdate[]
     * @return The number of updated plans
     * @throws SQLException
     */
    int updateUserTrafficPlan(UserTrafficPlanUpdate... plans) throws SQLException;


    /**
     * Delete a UserTrafficPlan
     *
     * @param username  username
     * @param planIndex index
     * @return The number of deleted plans
     * @throws SQLException
     */
    int deleteUserTrafficPlan(String username, int planIndex) throws SQLException;

    /**
     * Update remaining traffics
     *
     * @param plan    UserTrafficPlan object
     * @param traffic new traffic balance
     * @throws SQLException
     */
    void updateTraffic(UserTrafficPlan plan, long traffic) throws SQLException;


    /**
     * Returns all of user plans that are not archived
     *
     * @param username username
     * @return List of plans
     * @throws SQLException
     */
    List<UserTrafficPlan> getUserPlans(String username) throws SQLException;

    /**
     * Archive the given UserTrafficPlan. Archived plans are not returned by getUserPlans.
     *
     * @param plan UserTrafficPlan
     * @return If success it will be True otherwise False
     * @throws SQLException
     */
    boolean archive(UserTrafficPlan plan) throws SQLException;

}
