/*
 * Describes one column and renders it as the column-definition text that SQLTableBuilder puts into
 * CREATE TABLE. The setters set flags and return the same object, so a column is declared in one
 * chain, and toString turns the flags into SQL keywords. Primary-key columns are not given a key
 * clause of their own; the builder reads isPrimaryKey and lists them in a table-level key.
 */
package com.jalnolor.app.mvc.model.sql.tables;

class SQLProperty {

    private final String propertyName;
    private final String propertyType;
    /**
     * The empty string means no DEFAULT clause is written, so an empty string cannot be set as a
     * real default.
     */
    private String defaultValue = "";
    private boolean isPrimaryKey = false;
    private boolean isAutoincrement = false;
    private boolean isUnique = false;
    private boolean isDenyingNull = false;

    SQLProperty(String propertyName, String propertyType) {
        this.propertyName = propertyName;
        this.propertyType = propertyType;
    }

    public String getPropertyName() {
        return propertyName;
    }

    boolean isPrimaryKey() {
        // An auto-increment column declares its key inline, so the table-level key leaves it out.
        return isPrimaryKey && !isAutoincrement;
    }

    /**
     * A primary-key column is always made NOT NULL as well, so setAsDenyingNull after this call
     * adds nothing.
     */
    SQLProperty setAsPrimaryKey() {
        this.isPrimaryKey = true;
        return setAsDenyingNull();
    }

    /**
     * This emits an inline PRIMARY KEY on its own, so setAsPrimaryKey is not needed for this
     * column.
     */
    public SQLProperty setAsAutoincrement() {
        this.isAutoincrement = true;
        return this;
    }

    public SQLProperty setAsUnique() {
        this.isUnique = true;
        return this;
    }

    SQLProperty setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }

    SQLProperty setAsDenyingNull() {
        this.isDenyingNull = true;
        return this;
    }

    @Override
    public String toString() {
        StringBuilder propertyResult = new StringBuilder();
        propertyResult.append(this.propertyName);
        propertyResult.append(" ");
        propertyResult.append(this.propertyType);

        if(this.isAutoincrement) {
            // SQLite takes AUTOINCREMENT only right after an inline PRIMARY KEY.
            propertyResult.append(" PRIMARY KEY AUTOINCREMENT");
        }
        if(this.isDenyingNull) {
            propertyResult.append(" NOT NULL");
        }
        if(this.isUnique) {
            propertyResult.append(" UNIQUE");
        }
        if(!this.defaultValue.equals("")) {
            // The value is wrapped in double quotes exactly as given, with no escaping, so it must
            // not contain a double quote.
            propertyResult.append(" DEFAULT \"");
            propertyResult.append(this.defaultValue);
            propertyResult.append("\"");
        }

        return propertyResult.toString();
    }
}
