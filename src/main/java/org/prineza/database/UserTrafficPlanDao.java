/*
 * Runs the SQL for traffic plans on one JDBC connection shared by all its methods. Add and update
 * wrap their whole batch in a transaction: they remember the caller's auto-commit mode, restore it
 * afterwards, and roll back everything on the first unhandled error. Delete, traffic and archive
 * updates run as single statements. Reads return only rows whose archive flag is false, mapped
 * column by column into UserTrafficPlan objects.
 */
package org.prineza.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.prineza.classes.UserTrafficPlan;
import org.prineza.classes.UserTrafficPlanUpdate;

@SuppressWarnings({"SqlDialectInspection", "SqlNoDataSourceInspection"})
public class UserTrafficPlanDao implements IUserTrafficPlanDao
{

    private final Connection mConnection;

    public UserTrafficPlanDao(Connection connection)
    {
        mConnection = connection;
    }

    @Override
    public int addUserTrafficPlan(UserTrafficPlan... plans) throws SQLException
    {
        // The caller's auto-commit mode is saved so the finally block can put it back even after a
        // rollback.
        boolean oldCommit = mConnection.getAutoCommit();
        int count = 0;
        try
        {
            mConnection.setAutoCommit(false);
            for (int i = 0; i < plans.length; i++)
            {
                UserTrafficPlan p = plans[i];
                try
                {
                    // Values are positional and follow the table's column order: id, username,
                    // index, period, traffic, traffic per month, expire date, archive. The index
                    // is computed per user as one more than the highest index already stored,
                    // archived rows included. A user's first plan gets 1, and a user holding
                    // indexes 1 and 3 gets 4.
                    String sql = "INSERT INTO " + PrinezaDatabase.TrafficConst.TABLE_NAME
                            + " VALUES(?,?,(SELECT (COALESCE(MAX(_index),0)+1) FROM "
                            + PrinezaDatabase.TrafficConst.TABLE_NAME
                            + " WHERE " + PrinezaDatabase.TrafficConst.USERNAME + "=?),?,?,?,?,?)";

                    // username is passed twice, once for the column and once for the subquery's
                    // WHERE. New plans always start unarchived.
                    boolean success = DatabaseUtil.executeSql(mConnection, sql,
                            p.id, p.username, p.username, p.getPeriod(), p.traffic, p.trafficPerMonth, p.expireDate, false);

                    if (success) count++;
                }
                catch (SQLException e)
                {
                    // On a duplicate id retry the same plan with a fresh id
                    if (e.getMessage().contains("SQLITE_CONSTRAINT_PRIMARYKEY"))
                    {
                        p.id = UUID.randomUUID().toString();
                        // Decrementing i cancels the loop's increment, so the next pass reuses
                        // this plan. The plan is counted only when that later insert succeeds.
                        i--;
                    }
                    else throw e;
                }
            }
            mConnection.commit();
        }
        catch (SQLException e)
        {
            // Nothing of a failed batch stays
            mConnection.rollback();
            throw e;
        }
        finally
        {
            mConnection.setAutoCommit(oldCommit);
        }
        // count holds only the inserts that executeSql reported as successful.
        return count;
    }

    @Override
    public int updateUserTrafficPlan(UserTrafficPlanUpdate... plans) throws SQLException
    {
        boolean oldCommit = mConnection.getAutoCommit();
        int count = 0;
        try
        {
            mConnection.setAutoCommit(false);

            int params;
            for (UserTrafficPlanUpdate p : plans)
            {
                // Each plan gets its own statement built from only its non-null fields. params
                // counts the fields already written so that commas go between them. For example,
                // traffic 500 and period 30 give UPDATE user_plans SET traffic=500, period=30
                // WHERE _ID=?.
                params = 0;
                List<String> values = new ArrayList<>();
                StringBuilder sql = new StringBuilder("UPDATE ")
                        .append(PrinezaDatabase.TrafficConst.TABLE_NAME)
                        .append(" SET");

                if (p.getTraffic() != null)
                {
                    // Numeric fields are written into the SQL text. Only the expire date and the
                    // id are bound as parameters, in the order they are added to values.
                    sql.append(" ")
                            .append(PrinezaDatabase.TrafficConst.TRAFFIC)
                            .append("=").append(p.getTraffic());
                    params++;
                }
                if (p.getTrafficPerMonth() != null)
                {
                    if (params > 0) sql.append(",");
                    sql.append(" ")
                            .append(PrinezaDatabase.TrafficConst.TRAFFIC_PER_MONTH)
                            .append("=").append(p.getTrafficPerMonth());
                    params++;
                }
                if (p.getExpireDate() != null)
                {
                    if (params > 0) sql.append(",");
                    sql.append(" ")
                            .append(PrinezaDatabase.TrafficConst.EXPIRE_DATE)
                            .append("=?");
                    values.add(String.valueOf(p.getExpireDate()));
                    params++;
                }
                if (p.getPeriod() != null)
                {
                    if (params > 0) sql.append(",");
                    sql.append(" ")
                            .append(PrinezaDatabase.TrafficConst.PERIOD)
                            .append("=").append(p.getPeriod());
                    params++;
                }

                sql.append(" WHERE ").append(PrinezaDatabase.TrafficConst.ID)
                        .append("=?");
                // The id is always the last bound value, matching the final ? in the WHERE clause.
                values.add(String.valueOf(p.getId()));
                try (PreparedStatement statement = mConnection.prepareStatement(sql.toString()))
                {
                    for (int i = 0; i < values.size(); i++)
                    {
                        statement.setString(i + 1, values.get(i));
                    }
                    int s = statement.executeUpdate();
                    // A plan counts as updated when at least one row matched its id.
                    if (s > 0) count++;
                }
            }
            mConnection.commit();
        }
        catch (SQLException e)
        {
            // Nothing of a failed batch stays
            mConnection.rollback();
            throw e;
        }
        finally
        {
            mConnection.setAutoCommit(oldCommit);
        }
        return count;
    }

    @Override
    public int deleteUserTrafficPlan(String username, int planIndex) throws SQLException
    {
        int count = 0;
        String sql = "DELETE FROM " + PrinezaDatabase.TrafficConst.TABLE_NAME
                + " WHERE " + PrinezaDatabase.TrafficConst.USERNAME + "=?"
                + " AND " + PrinezaDatabase.TrafficConst.INDEX + "=?";
        // Deletes by user and per-user index rather than by id. The explicit commit runs only when
        // the connection is not in auto-commit mode.
        boolean s = DatabaseUtil.executeSql(mConnection, sql, username, planIndex);
        if (s)
        {
            count++;
            if (!mConnection.getAutoCommit()) mConnection.commit();
        }
        return count;
    }

    @Override
    public void updateTraffic(UserTrafficPlan plan, long traffic) throws SQLException
    {
        String sql = "UPDATE " + PrinezaDatabase.TrafficConst.TABLE_NAME
                + " SET " + PrinezaDatabase.TrafficConst.TRAFFIC + "=?"
                + " WHERE " + PrinezaDatabase.TrafficConst.ID + "=?"
                + " AND " + PrinezaDatabase.TrafficConst.USERNAME + "=?";
        // Matches on both id and username, so a plan whose username differs from the stored row
        // changes nothing. No result is returned to the caller.
        DatabaseUtil.executeSql(mConnection, sql, traffic, plan.id, plan.username);
    }

    @Override
    public List<UserTrafficPlan> getUserPlans(String username) throws SQLException
    {
        List<UserTrafficPlan> plans = new ArrayList<>();

        UserTrafficPlan p;
        String query = "SELECT * FROM " + PrinezaDatabase.TrafficConst.TABLE_NAME
                + " WHERE " + PrinezaDatabase.TrafficConst.USERNAME + "=?"
                + " AND " + PrinezaDatabase.TrafficConst.ARCHIVE + "=?";
        try (PreparedStatement statement = mConnection.prepareStatement(query))
        {
            statement.setString(1, username);
            // Archive is compared with false, so archived plans are left out here.
            statement.setBoolean(2, false);
            try (ResultSet rs = statement.executeQuery())
            {
                while (rs.next())
                {
                    p = new UserTrafficPlan();
                    p.id = rs.getString(PrinezaDatabase.TrafficConst.ID);
                    p.username = rs.getString(PrinezaDatabase.TrafficConst.USERNAME);
                    // Columns are read by name, so their order in the table does not matter here.
                    p.index = rs.getInt(PrinezaDatabase.TrafficConst.INDEX);
                    p.setPeriod(rs.getInt(PrinezaDatabase.TrafficConst.PERIOD));
                    p.traffic = rs.getLong(PrinezaDatabase.TrafficConst.TRAFFIC);
                    p.trafficPerMonth = rs.getInt(PrinezaDatabase.TrafficConst.TRAFFIC_PER_MONTH);
                    p.expireDate = rs.getString(PrinezaDatabase.TrafficConst.EXPIRE_DATE);
                    plans.add(p);
                }
            }
        }
        return plans;
    }

    @Override
    public boolean archive(UserTrafficPlan plan) throws SQLException
    {
        // Turns auto-commit on for the shared connection before the update and leaves it on, so
        // the change is committed by itself.
        mConnection.setAutoCommit(true);
        String sql = "UPDATE " + PrinezaDatabase.TrafficConst.TABLE_NAME
                + " SET " + PrinezaDatabase.TrafficConst.ARCHIVE + "=?"
                + " WHERE " + PrinezaDatabase.TrafficConst.ID + "=?";
        return DatabaseUtil.executeSql(mConnection, sql, true, plan.id);
    }
}
