/*
 * Opens SQLite connections through JDBC for a database kept as a .db file in a fixed folder that
 * depends on the operating system.
 */
package org.prineza.database;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.prineza.classes.Util;

public class SqliteConnection extends DatabaseConnection
{

    public SqliteConnection(String databaseName) throws SQLException
    {
        this(databaseName, getDatabaseUrl(databaseName));
    }

    public SqliteConnection(String databaseName, String databaseUrl) throws SQLException
    {
        super(databaseName, databaseUrl);
    }

    @Override
    protected Connection loadDatabaseDriver(String databaseUrl) throws SQLException
    {
        try
        {
            // Any failure, including a missing driver, is rethrown as an SQLException with a fixed
            // message.
            return DriverManager.getConnection(databaseUrl);
        }
        catch (Exception e)
        {
            throw new SQLException("Can not create database connection");
        }
    }

    static String getDatabaseUrl(String name)
    {
        File folder;
        if (Util.isWindows())
        {
            folder = new File("D:/java/prineza/db");
        }
        else
        {
            folder = new File("/opt/prineza/db/");
        }
        //noinspection ResultOfMethodCallIgnored
        folder.mkdirs();
        // The folder is created beforehand so the driver can create the file there. With name
        // prineza on a non-Windows host the URL is jdbc:sqlite:/opt/prineza/db/prineza.db, because
        // getPath drops the trailing slash.
        return replace("jdbc:sqlite:?/?.db", new String[]{folder.getPath(), name});
    }


    private static String replace(String source, String[] args)
    {
        String text = source;
        for (String arg : args)
        {
            // Each argument replaces the first remaining "?", so arguments fill the placeholders
            // from left to right.
            int index = text.indexOf("?");
            text = text.substring(0, index) + arg + text.substring(index + 1);
        }
        return text;
    }

}
