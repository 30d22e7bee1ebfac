/*
 * Maps one result-set column's type from a source database dialect (MySQL, SQLServer or SQLite) to
 * a column type string for a target dialect. The constructor fixes the source/target pair. Each
 * getColumnConversion call picks one branch by that pair. It reads the column's type name, and
 * often its precision, from ResultSetMetaData and rewrites them into type text such as
 * VARCHAR(50). Metadata errors are printed and swallowed, so the caller gets whatever type text
 * was built before the failure.
 */
package com.lorrilia;

import java.sql.ResultSetMetaData;

public class DatabaseColumnConversion {

    /**
     * Dialect names are matched case-sensitively against "MySQL", "SQLServer" and "SQLite". Any
     * other pair matches no branch, and getColumnConversion returns an empty string.
     */
    private String source;
    private String target;

    public DatabaseColumnConversion(String source, String target) {
        this.source = source;
        this.target = target;
    }

    /**
     * Column is the JDBC 1-based index into md. Returns "" when the pair matches no branch or the
     * type name can't be read. Returns null only for an unmapped type on the MySQL to SQLite path.
     * A null source or target throws NullPointerException, because those comparisons sit outside
     * every try.
     */
    public String getColumnConversion(ResultSetMetaData md, int column) {
        String columnType = "";

        if (source.equals("MySQL") && target.equals("MySQL")) {
            try {
                columnType = md.getColumnTypeName(column);

                String columnName = md.getColumnName(column);

                // These named columns become char(255) whatever their reported type. The name
                // check runs before any type rule, so a column named issue_id never reaches the
                // VARCHAR precision tests.
                if (columnName.equals("enhancement_id")) {
                    columnType = "char(255)";
                    return columnType;
                } else if (columnName.equals("issue_id")) {
                    columnType = "char(255)";
                    return columnType;
                } else if (columnName.equals("program_property_obfuscate")) {
                    columnType = "char(255)";
                    return columnType;
                } else if (columnName.equals("program_property_actve")) {
                    columnType = "char(255)";
                    return columnType;
                } else if (columnName.equals("program_property_id")) {
                    columnType = "char(255)";
                    return columnType;
                }

                if (columnType.equals("VARCHAR")) {
                    // Only these exact precision values switch to a text type. Any other VARCHAR
                    // keeps its length, so precision 50 gives VARCHAR(50).
                    if (md.getPrecision(column) == 715827882) {
                        columnType = "longtext";
                        return columnType;
                    } else if (md.getPrecision(column) == 5592405) {
                        columnType = "mediumtext";
                        return columnType;
                    } else if (md.getPrecision(column) == 21845) {
                        columnType = "text";
                        return columnType;
                    } else if (md.getPrecision(column) == 85) {
                        columnType = "tinytext";
                        return columnType;
                    }
                    columnType += ("(" + md.getPrecision(column) + ")");
                } else if (columnType.contains("UNSIGNED")) {
                    columnType = columnType.substring(0, columnType.length() - 8);

                    columnType += ("(" + md.getPrecision(column) + ") UNSIGNED");
                } else {
                    // Every remaining type also gets its precision appended; INT with precision 11
                    // becomes INT(11).
                    columnType += ("(" + md.getPrecision(column) + ")");
                }
            } catch (Exception ex) {
                System.out.println("Error: " + ex);
            }
        } else if (source.equals("MySQL") && target.equals("SQLite")) {
            try {
                columnType = md.getColumnTypeName(column);

                // Each matched case returns at once. The checks cannot throw, so the catch only
                // follows a failed getColumnTypeName, and the method then returns "".
                if (columnType.equals("VARCHAR")) {
                    columnType = "text";
                    return columnType;
                } else if (columnType.contains("text")) {
                    columnType = "text";
                    return columnType;
                } else if (columnType.equals("integer")) {
                    columnType = "integer";
                    return columnType;
                } else if (columnType.equals("CHAR")) {
                    columnType = "text";
                    return columnType;
                } else if (columnType.equals("real")) {
                    columnType = "real";
                    return columnType;
                } else if (columnType.contains("INT")) {
                    columnType = "integer";
                    return columnType;
                } else {
                    // An unmapped type prints a warning and returns null. Other paths return the
                    // unmapped type name unchanged instead.
                    System.out.println("WARNING......");
                    System.out.println("Mapping could not be found for " + columnType);
                    System.out.println("END WARNING");
                    return null;
                }
            } catch (Exception ex) {
                System.out.println(ex);
            }
        } else if (source.equals("MySQL") && target.equals("SQLServer")) {
            try {
                columnType = md.getColumnTypeName(column);

                // Unlike the MySQL to MySQL path, UNSIGNED is stripped and not restored. VARCHAR
                // keeps its precision up to 8000 and becomes VARCHAR(MAX) above it, e.g. at 9000.
                // Types other than VARCHAR and CHAR pass through without a length.
                if (columnType.contains("UNSIGNED")) {
                    columnType = columnType.substring(0, columnType.length() - 8);
                }

                if (columnType.equals("VARCHAR")) {
                    if (md.getPrecision(column) <= 8000) {
                        columnType += ("(" + md.getPrecision(column) + ")");
                    } else {
                        columnType += "(MAX)";
                    }
                } else if (columnType.equals("CHAR")) {
                    columnType += ("(" + md.getPrecision(column) + ")");
                }
            } catch (Exception ex) {
                System.out.println(ex);
            }
        } else if (source.equals("SQLServer") && target.equals("MySQL")) {
            try {
                columnType = md.getColumnTypeName(column);

                if (columnType.equals("varchar")) {
                    // A precision below this threshold is kept as varchar(n); at or above it the
                    // column becomes mediumtext. bigint always gets (20), whatever its reported
                    // precision.
                    if (md.getPrecision(column) < 214783647) {
                        columnType += ("(" + md.getPrecision(column) + ")");
                    } else {
                        columnType = "mediumtext";
                    }
                } else if (columnType.equals("bigint")) {
                    columnType += "(20)";
                } else if (columnType.equals("char")) {
                    columnType += ("(" + md.getPrecision(column) + ")");
                }
            } catch (Exception ex) {
                System.out.println(ex);
            }
        } else if (source.equals("SQLServer") && target.equals("SQLite")) {
            try {
                columnType = md.getColumnTypeName(column);

                // The checks use contains, so nvarchar and char both become text, and bigint or
                // smallint become integer. Anything else keeps its SQL Server name.
                if (columnType.contains("char")) {
                    columnType = "text";
                } else if (columnType.contains("int")) {
                    columnType = "integer";
                } else if (columnType.contains("real")) {
                    columnType = "real";
                }
            } catch (Exception ex) {
                System.out.println(ex);
            }
        } else if (source.equals("SQLServer") && target.equals("SQLServer")) {
            try {
                columnType = md.getColumnTypeName(column);

                // Any char-like type keeps its length up to 8000, otherwise (MAX).
                if (columnType.contains("char")) {
                    if (md.getPrecision(column) <= 8000) {
                        columnType += ("(" + md.getPrecision(column) + ")");
                    } else {
                        columnType += "(MAX)";
                    }
                }
            } catch (Exception ex) {
                System.out.println(ex);
            }
        } else if (source.equals("SQLite") && target.equals("MySQL")) {
            try {
                columnType = md.getColumnTypeName(column);

                // An unmapped SQLite type prints a note and still returns its own type name.
                if (columnType.equals("integer")) {
                    columnType = "bigint(20)";
                } else if (columnType.equals("text")) {
                    columnType = "mediumtext";
                } else if (columnType.equals("real")) {
                    columnType = "real";
                } else {
                    System.out.println("No mapping found for " + columnType);
                }
            } catch (Exception ex) {
                System.out.println(ex);
            }
        } else if (source.equals("SQLite") && target.equals("SQLServer")) {
            try {
                columnType = md.getColumnTypeName(column);

                if (columnType.equals("integer")) {
                    columnType = "bigint";
                } else if (columnType.equals("text")) {
                    columnType = "VARCHAR(MAX)";
                } else if (columnType.equals("real")) {
                    columnType = "real";
                } else {
                    System.out.println("No mapping found for " + columnType);
                }
            } catch (Exception ex) {
                System.out.println(ex);
            }
        } else if (source.equals("SQLite") && target.equals("SQLite")) {
            try {
                // Same dialect on both sides: the type name passes through with no length added.
                columnType = md.getColumnTypeName(column);
            } catch (Exception ex) {
                System.out.println(ex);
            }
        }

        return columnType;
    }
}
