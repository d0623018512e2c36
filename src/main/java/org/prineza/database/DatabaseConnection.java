/*
 * Opens one JDBC connection at construction and hands that same connection to every caller until
 * close.
 */
package org.prineza.database;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * One JDBC connection to the named database, opened by the subclass's driver.
 */
public abstract class DatabaseConnection
{

    private final Connection mConnection;

    public DatabaseConnection(String databaseName, String databaseUrl) throws SQLException
    {
        // The subclass hook runs from this constructor, before any subclass fields are set.
        mConnection = loadDatabaseDriver(databaseUrl);
    }

    protected abstract Connection loadDatabaseDriver(String databaseUrl) throws SQLException;

    public Connection getConnection()
    {
        return mConnection;
    }

    public void close() throws SQLException
    {
        mConnection.close();
    }
}
