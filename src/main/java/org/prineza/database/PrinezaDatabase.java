/*
 * Defines the user_plans table that stores traffic plans and hands out the data-access object that
 * reads and writes it. Table creation runs as one transaction on the connection it is given, and a
 * version change simply reruns that creation. The column constants in TrafficConst are shared by
 * the schema and by the queries built in the DAO.
 */
package org.prineza.database;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.prineza.classes.MyLog;

public class PrinezaDatabase extends Database
{

    private static MyLog logger = new MyLog(PrinezaDatabase.class);
    private UserTrafficPlanDao mUserTrafficPlanDao;

    /**
     * Column names for user_plans. The order used in createTable is also the positional order of
     * the DAO's INSERT, so adding or moving a column means changing both.
     */
    public static class TrafficConst
    {
        public static final String TABLE_NAME = "user_plans";
        public static final String ID = "_ID";
        public static final String USERNAME = "username";
        public static final String INDEX = "_index";
        public static final String TRAFFIC = "traffic";
        public static final String TRAFFIC_PER_MONTH = "traffic_per_month";
        public static final String PERIOD = "period";
        public static final String EXPIRE_DATE = "expire_date";
        public static final String ARCHIVE = "archive";
    }

    public PrinezaDatabase(DatabaseConnection connection) throws SQLException
    {
        // Defaults to schema version 1.
        this(connection, 1);
    }

    public PrinezaDatabase(DatabaseConnection connection, int version) throws SQLException
    {
        super(connection, version);
    }

    @Override
    protected void createTable(Connection connection)
    {
        try (Statement statement = connection.createStatement())
        {
            // IF NOT EXISTS makes the statement harmless when the table already exists. Any
            // SQLException is logged and swallowed, and auto-commit is set back to true afterwards
            // whatever it was before.
            connection.setAutoCommit(false);
            String trafficTableSql = "CREATE TABLE IF NOT EXISTS "
                    + TrafficConst.TABLE_NAME + " ("
                    + TrafficConst.ID + " TEXT PRIMARY KEY, "
                    + TrafficConst.USERNAME + " TEXT, "
                    + TrafficConst.INDEX + " INTEGER, "
                    + TrafficConst.PERIOD + " INTEGER, "
                    + TrafficConst.TRAFFIC + " INTEGER, "
                    + TrafficConst.TRAFFIC_PER_MONTH + " INTEGER, "
                    + TrafficConst.EXPIRE_DATE + " TEXT, "
                    + TrafficConst.ARCHIVE + " INTEGER"
                    + ")";

            statement.executeUpdate(trafficTableSql);
            connection.commit();
        }
        catch (SQLException e)
        {
            logger.getLogger().error("Error when creating table ", e);
        }
        finally
        {
            try
            {
                connection.setAutoCommit(true);
            }
            catch (SQLException e)
            {
                //Ignore exception
            }
        }

    }

    @Override
    protected void onUpgrade(Connection connection, int from, int to)
    {
        // There is no migration here: an upgrade between any two versions only makes sure the
        // table exists, so existing columns stay as they are.
        createTable(connection);
    }


    public IUserTrafficPlanDao getUserTrafficPlanDao()
    {
        // The DAO is created on the first call and then reused, so every caller shares one DAO
        // bound to the connection returned at that moment.
        if (mUserTrafficPlanDao == null)
        {
            mUserTrafficPlanDao = new UserTrafficPlanDao(getConnection());
        }
        return mUserTrafficPlanDao;
    }
}
