/*
 * Collects columns for one table and turns them into a single CREATE TABLE IF NOT EXISTS statement
 * run on the given database. Columns keep the order in which they were added. Primary-key columns
 * are also gathered into a trailing table-level PRIMARY KEY clause. A marker string lets every
 * list end with a comma that is removed at the end.
 */
package com.jalnolor.app.mvc.model.sql.tables;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

class SQLTableBuilder {

    private String tableName = "";
    /**
     * The list order is the column order in the generated SQL and in the primary-key list.
     */
    private List<SQLProperty> properties;

    SQLTableBuilder(String tableName) {
        this.tableName = tableName;
        this.properties = new ArrayList<>();
    }

    SQLTableBuilder addProperty(SQLProperty property) {
        this.properties.add(property);
        return this;
    }

    /**
     * <p>
     * Helper method that executes generated query
     * </p>
     *
     * @param database - instance of SQLiteDatabase
     */
    void createTable(SQLiteDatabase database) {
        // A builder with no properties produces an empty string, so no SQL is run. The query is
        // built twice, once for the check and once to execute it.
        if(!createSQLQuery().equals("")) {
            database.execSQL(createSQLQuery());
        }
    }

    /**
     * <p>
     * Create SQL query by combining table name and properties into a query
     * </p>
     */
    private String createSQLQuery() {
        StringBuilder query = new StringBuilder();
        if(properties.size() > 0) {
            query.append(String.format("CREATE TABLE IF NOT EXISTS %s (", this.tableName));
            for(SQLProperty property : properties) {
                query.append(property.toString()).append(",");
            }
            List<SQLProperty> primaryColumns;
            // primaryColumns is assigned inside the condition and used again below to decide on
            // the second closing parenthesis.
            if((primaryColumns = filterPrimaryKeys()).size() > 0) {
                query.append(" PRIMARY KEY (");
                for(SQLProperty property : primaryColumns) {
                    query.append(property.getPropertyName()).append(",");
                }
            }
            // marker that lets the trailing comma be stripped below
            query.append("#*;");
            // With a key, this closes the PRIMARY KEY list and the next append closes the column
            // list; without a key, this alone closes the column list.
            query.append(")");

            if(primaryColumns.size() > 0) {
                query.append(")");
            }
        }
        // For MovieReminders, the built text "(code text NOT NULL, PRIMARY KEY (code,#*;))"
        // becomes "(code text NOT NULL, PRIMARY KEY (code))"; without a key, "(a text,#*;)"
        // becomes "(a text)".
        return query.toString().replace(",#*;", "");
    }

    /**
     * <p>
     * Returns the properties marked as primary keys
     * </p>
     */
    private List<SQLProperty> filterPrimaryKeys() {
        // Keeps insertion order and leaves out auto-increment columns, because isPrimaryKey
        // returns false for them.
        List<SQLProperty> primaryColumns = new ArrayList<>();
        for(SQLProperty property : properties) {
            if(property.isPrimaryKey()) {
                primaryColumns.add(property);
            }
        }
        return primaryColumns;
    }
}
