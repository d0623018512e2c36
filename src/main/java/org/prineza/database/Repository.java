/*
 * Application-wide entry point for plan storage. A lazily created shared instance wraps a
 * PrinezaDatabase and forwards every plan operation to that database's DAO. Closing it closes the
 * database and clears the shared instance, so the next getInstance call builds a fresh one.
 */
package org.prineza.database;

import java.sql.SQLException;
import java.util.List;

import org.prineza.classes.UserTrafficPlan;
import org.prineza.classes.UserTrafficPlanUpdate;

public class Repository implements IUserTrafficPlanDao, AutoCloseable
{

    private final PrinezaDatabase mDatabase;
    private static Repository INSTANCE;

    public Repository(PrinezaDatabase database)
    {
        mDatabase = database;
    }

    public static Repository getInstance() throws SQLException
    {
        // The no-argument form opens the SQLite database named "prineza" only when no instance
        // exists yet.
        if (INSTANCE != null) return INSTANCE;
        PrinezaDatabase db = new PrinezaDatabase(new SqliteConnection("prineza"));
        return getInstance(db);
    }

    public static Repository getInstance(PrinezaDatabase db)
    {
        // Once an instance exists, the given database is ignored and the existing instance is
        // returned.
        if (INSTANCE == null)
        {
            INSTANCE = new Repository(db);
        }
        return INSTANCE;
    }


    @Override
    public int addUserTrafficPlan(UserTrafficPlan... plans) throws SQLException
    {
        // Each operation asks the database for its DAO, which is created once and cached there.
        return mDatabase.getUserTrafficPlanDao().addUserTrafficPlan(plans);
    }

    @Override
    public int updateUserTrafficPlan(UserTrafficPlanUpdate... plans) throws SQLException
    {
        return mDatabase.getUserTrafficPlanDao().updateUserTrafficPlan(plans);
    }

    @Override
    public int deleteUserTrafficPlan(String username, int planIndex) throws SQLException
    {
        return mDatabase.getUserTrafficPlanDao().deleteUserTrafficPlan(username, planIndex);
    }

    @Override
    public void updateTraffic(UserTrafficPlan plan, long traffic) throws SQLException
    {
        mDatabase.getUserTrafficPlanDao().updateTraffic(plan, traffic);
    }

    @Override
    public List<UserTrafficPlan> getUserPlans(String username) throws SQLException
    {
        return mDatabase.getUserTrafficPlanDao().getUserPlans(username);
    }

    @Override
    public boolean archive(UserTrafficPlan plan) throws SQLException
    {
        return mDatabase.getUserTrafficPlanDao().archive(plan);
    }

    @Override
    public void close() throws Exception
    {
        mDatabase.close();
        // Clearing INSTANCE after closing keeps getInstance from handing out a repository whose
        // database is closed.
        INSTANCE = null;
    }
}
