/*
 * Base for table classes, holding the shared _id column name.
 */
package jp.co.soltalix.esm.remix.database;

public abstract class Table {
    
    /** 共通カラムID */
    public static final String COL_ID = "_id";
}
