/*
 * Persists MemoryData in one MySQL table, with one row for each remembered value, tagged by scope,
 * target, category and key. The constructor checks the table name, loads the JDBC driver and
 * creates the table, so a bad name, a missing driver or a failed connection all fail at
 * construction. load reads every row and merges it into the maps passed in. save replaces the
 * whole table inside a single transaction. Every operation opens its own connection through
 * DriverManager and closes it afterwards.
 */
package com.daltavex.easyplaceholders;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

/**
 * MySQL-backed memory storage.
 *
 * Data is stored in one table and grouped by scope, target, category, and key.
 * The table is overwritten in a transaction during save.
 */
public class MySqlMemoryStorage implements MemoryStorage {
    /**
     * These strings are what the scope and category columns hold, and load matches rows against
     * exactly these values; rows with any other value are ignored.
     */
    private static final String SCOPE_PLAYER = "player";
    private static final String SCOPE_GLOBAL = "global";
    private static final String CATEGORY_PLACEHOLDERS = "placeholders";
    private static final String CATEGORY_PRIORITIES = "priorities";
    private static final String CATEGORY_MATH = "math";

    private final String jdbcUrl;
    private final String username;
    private final String password;
    private final String tableName;
    /**
     * tableReference is built only from the checked table name, wrapped in backticks, and is
     * joined directly into every SQL string.
     */
    private final String tableReference;

    /**
     * The name is checked before it is quoted. createTable opens a real connection, so wrong URL
     * or credentials make construction throw.
     */
    public MySqlMemoryStorage(String jdbcUrl, String username, String password, String tableName) throws Exception {
        this.jdbcUrl = jdbcUrl;
        this.username = username;
        this.password = password;
        this.tableName = validateIdentifier(tableName);
        this.tableReference = "`" + this.tableName + "`";

        Class.forName("com.mysql.cj.jdbc.Driver");
        createTable();
    }

    @Override
    public String getName() {
        // For example, a table named ep_memory gives "mysql:ep_memory".
        return "mysql:" + tableName;
    }

    @Override
    public void load(MemoryData data) throws SQLException {
        // Rows are merged into the given maps without clearing them first, so existing entries
        // stay and any key that appears in a row is overwritten.
        String sql = "SELECT scope, target, category, memory_key, string_value, number_value FROM " + tableReference;
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                String scope = resultSet.getString("scope");
                String target = resultSet.getString("target");
                String category = resultSet.getString("category");
                String key = resultSet.getString("memory_key");
                String stringValue = resultSet.getString("string_value");
                double numberValue = resultSet.getDouble("number_value");
                // getDouble returns 0 for SQL NULL, so wasNull is what tells a stored 0 apart from
                // a missing number.
                boolean numberWasNull = resultSet.wasNull();

                // Rows with a blank key are skipped in every scope.
                if (key == null || key.trim().isEmpty()) {
                    continue;
                }

                // Global rows ignore target. Player rows need a non-blank target, and rows with
                // any other scope are dropped.
                if (SCOPE_GLOBAL.equals(scope)) {
                    loadGlobal(data, category, key, stringValue, numberValue, numberWasNull);
                } else if (SCOPE_PLAYER.equals(scope) && target != null && !target.trim().isEmpty()) {
                    loadPlayer(data, target, category, key, stringValue, numberValue, numberWasNull);
                }
            }
        }
    }

    @Override
    public void save(MemoryData data) throws SQLException {
        try (Connection connection = openConnection()) {
            boolean previousAutoCommit = connection.getAutoCommit();
            // With auto-commit off, the delete and all the inserts become visible together when
            // committed, or not at all.
            connection.setAutoCommit(false);
            try (Statement delete = connection.createStatement();
                 PreparedStatement insert = connection.prepareStatement(
                         "INSERT INTO " + tableReference
                                 + " (scope, target, category, memory_key, string_value, number_value) VALUES (?, ?, ?, ?, ?, ?)")) {
                // Everything is deleted first, so entries missing from data disappear from the
                // table, and saving empty data leaves the table empty.
                delete.executeUpdate("DELETE FROM " + tableReference);

                for (var entry : data.getPlayerPlaceholderOverrides().entrySet()) {
                    // Player keys are trimmed, and blank or null ones are skipped. If two player
                    // keys trim to the same text and have a shared category and key, the rows get
                    // the same primary key, executeBatch throws, and the whole save is rolled
                    // back.
                    String playerKey = cleanKey(entry.getKey());
                    if (playerKey.isEmpty()) {
                        continue;
                    }
                    for (var value : entry.getValue().entrySet()) {
                        addString(insert, SCOPE_PLAYER, playerKey, CATEGORY_PLACEHOLDERS, value.getKey(), value.getValue());
                    }
                }

                for (var entry : data.getPlayerPriorityOverrides().entrySet()) {
                    String playerKey = cleanKey(entry.getKey());
                    if (playerKey.isEmpty()) {
                        continue;
                    }
                    for (var value : entry.getValue().entrySet()) {
                        addString(insert, SCOPE_PLAYER, playerKey, CATEGORY_PRIORITIES, value.getKey(), value.getValue());
                    }
                }

                for (var entry : data.getMathMemory().entrySet()) {
                    String playerKey = cleanKey(entry.getKey());
                    if (playerKey.isEmpty()) {
                        continue;
                    }
                    for (var value : entry.getValue().entrySet()) {
                        addNumber(insert, SCOPE_PLAYER, playerKey, CATEGORY_MATH, value.getKey(), value.getValue());
                    }
                }

                for (var entry : data.getGlobalPlaceholderOverrides().entrySet()) {
                    // Global rows get the fixed target "#GLOBAL" to fill the NOT NULL primary-key
                    // column, and load never reads it back.
                    addString(insert, SCOPE_GLOBAL, "#GLOBAL", CATEGORY_PLACEHOLDERS, entry.getKey(), entry.getValue());
                }
                for (var entry : data.getGlobalPriorityOverrides().entrySet()) {
                    addString(insert, SCOPE_GLOBAL, "#GLOBAL", CATEGORY_PRIORITIES, entry.getKey(), entry.getValue());
                }
                for (var entry : data.getGlobalMathMemory().entrySet()) {
                    addNumber(insert, SCOPE_GLOBAL, "#GLOBAL", CATEGORY_MATH, entry.getKey(), entry.getValue());
                }

                // All the rows are sent in one batch just before the commit, so a failing row
                // fails the whole save.
                insert.executeBatch();
                connection.commit();
            } catch (SQLException e) {
                // Rolling back keeps the table contents from before this save. The exception is
                // then thrown again to the caller.
                connection.rollback();
                throw e;
            } finally {
                // Auto-commit is restored whether the save succeeded or failed.
                connection.setAutoCommit(previousAutoCommit);
            }
        }
    }

    /**
     * The primary key allows one row per scope, target, category and key, compared as written, so
     * "Steve" and "steve" are two rows. updated_at is filled by the server.
     */
    private void createTable() throws SQLException {
        // Each row fills only one value column: string rows leave number_value NULL, and math rows
        // leave string_value NULL.
        String sql =
                "CREATE TABLE IF NOT EXISTS " + tableReference + " ("
                        + "scope VARCHAR(16) NOT NULL, "
                        + "target VARCHAR(128) NOT NULL, "
                        + "category VARCHAR(24) NOT NULL, "
                        + "memory_key VARCHAR(255) NOT NULL, "
                        + "string_value TEXT NULL, "
                        + "number_value DOUBLE NULL, "
                        + "updated_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP, "
                        + "PRIMARY KEY (scope, target, category, memory_key)"
                        + ") CHARACTER SET utf8mb4 COLLATE utf8mb4_bin";
        try (Connection connection = openConnection();
             Statement statement = connection.createStatement()) {
            statement.executeUpdate(sql);
        }
    }

    private Connection openConnection() throws SQLException {
        // A new connection is opened on every call, and callers close it with try-with-resources.
        return DriverManager.getConnection(jdbcUrl, username, password);
    }

    /**
     * A null string_value is stored as a null map value. Math rows without a number and unknown
     * categories are dropped.
     */
    private void loadGlobal(MemoryData data, String category, String key, String stringValue, double numberValue,
                            boolean numberWasNull) {
        if (CATEGORY_PLACEHOLDERS.equals(category)) {
            data.getGlobalPlaceholderOverrides().put(key, stringValue);
        } else if (CATEGORY_PRIORITIES.equals(category)) {
            data.getGlobalPriorityOverrides().put(key, stringValue);
        } else if (CATEGORY_MATH.equals(category) && !numberWasNull) {
            data.getGlobalMathMemory().put(key, numberValue);
        }
    }

    private void loadPlayer(MemoryData data, String target, String category, String key, String stringValue,
                            double numberValue, boolean numberWasNull) {
        if (CATEGORY_PLACEHOLDERS.equals(category)) {
            // The inner map for a player is created on that player's first row. target is used as
            // read, without trimming.
            data.getPlayerPlaceholderOverrides().computeIfAbsent(target, ignored -> new java.util.HashMap<>()).put(key, stringValue);
        } else if (CATEGORY_PRIORITIES.equals(category)) {
            data.getPlayerPriorityOverrides().computeIfAbsent(target, ignored -> new java.util.HashMap<>()).put(key, stringValue);
        } else if (CATEGORY_MATH.equals(category) && !numberWasNull) {
            data.getMathMemory().computeIfAbsent(target, ignored -> new java.util.HashMap<>()).put(key, numberValue);
        }
    }

    /**
     * The key is checked for being blank but is stored untrimmed. A null value is written as SQL
     * NULL.
     */
    private void addString(PreparedStatement insert, String scope, String target, String category, String key, String value)
            throws SQLException {
        if (key == null || key.trim().isEmpty()) {
            return;
        }
        insert.setString(1, scope);
        insert.setString(2, target);
        insert.setString(3, category);
        insert.setString(4, key);
        insert.setString(5, value);
        insert.setNull(6, Types.DOUBLE);
        insert.addBatch();
    }

    private void addNumber(PreparedStatement insert, String scope, String target, String category, String key, Double value)
            throws SQLException {
        // A null value is skipped, because setDouble needs a primitive double.
        if (key == null || key.trim().isEmpty() || value == null) {
            return;
        }
        insert.setString(1, scope);
        insert.setString(2, target);
        insert.setString(3, category);
        insert.setString(4, key);
        insert.setNull(5, Types.LONGVARCHAR);
        insert.setDouble(6, value);
        insert.addBatch();
    }

    private String cleanKey(String key) {
        // null becomes "", which the save loops treat as a key to skip.
        return key != null ? key.trim() : "";
    }

    private String validateIdentifier(String identifier) {
        // For example, "ep_memory" passes, while "ep-memory", "ep memory" or an empty string
        // throw, so the backtick-quoted name cannot contain a backtick or other SQL.
        if (identifier == null || !identifier.matches("[A-Za-z0-9_]+")) {
            throw new IllegalArgumentException("MySQL table name must contain only letters, numbers, and underscores.");
        }
        return identifier;
    }
}
