/*
 * Builds or upgrades the schema once, inside the constructor, with subclasses supplying both
 * steps; a stored version equal to or above the requested one leaves the database untouched.
 */
package org.prineza.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A database with a schema version kept in its db_version table: a new database gets createTable,
 * an older version gets onUpgrade.
 */
public abstract class Database
{

    private static final String VERSION_TABLE = "db_version";
    private final DatabaseConnection mConnection;

    public Database(DatabaseConnection connection, int version) throws SQLException
    {
        mConnection = connection;
        Connection c = getConnection();
        // Creating the table first lets the SELECT below also run on a brand-new database file.
        try (Statement statement = c.createStatement())
        {
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + VERSION_TABLE + " (version INTEGER)");
        }
        int oldVersion = 0;
        try (PreparedStatement statement = c.prepareStatement("SELECT version FROM " + VERSION_TABLE);
             ResultSet rs = statement.executeQuery())
        {
            // Only the first row is read; with no row, oldVersion stays 0 and the schema is built
            // from scratch.
            if (rs.next()) oldVersion = rs.getInt(1);
        }
        if (oldVersion == 0)
        {
            createTable(c);
            DatabaseUtil.executeSql(c, "INSERT INTO " + VERSION_TABLE + " VALUES(?)", version);
        }
        else if (oldVersion < version)
        {
            // Example: a stored 1 with version 2 calls onUpgrade(c, 1, 2), then the row is set to
            // 2.
            onUpgrade(c, oldVersion, version);
            DatabaseUtil.executeSql(c, "UPDATE " + VERSION_TABLE + " SET version=?", version);
        }
    }

    /**
     * Runs from the base constructor, so fields declared in the subclass are not yet assigned when
     * it is called.
     */
    protected abstract void createTable(Connection connection);

    protected abstract void onUpgrade(Connection connection, int from, int to);

    public Connection getConnection()
    {
        return mConnection.getConnection();
    }

    public void close() throws SQLException
    {
        mConnection.close();
    }
}
