package org.prineza.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DatabaseUtil
{

    /**
     * Runs the statement with the values bound in order.
     *
     * @return True when a row was changed
     */
    public static boolean executeSql(Connection connection, String sql, Object... values) throws SQLException
    {
        try (PreparedStatement statement = connection.prepareStatement(sql))
        {
            for (int i = 0; i < values.length; i++)
            {
                // JDBC parameters count from 1.
                statement.setObject(i + 1, values[i]);
            }
            // Statements that change no rows return false.
            return statement.executeUpdate() > 0;
        }
    }
}
