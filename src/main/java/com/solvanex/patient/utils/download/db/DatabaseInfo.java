package com.solvanex.patient.utils.download.db;

/**
 * Holds the query parts passed to SQLiteDatabase.query; null fields are simply omitted from the
 * SQL.
 */
public class DatabaseInfo {
    public String tableName;//表名
    public String whereClause;//选择的列的约束
    public String[] selectionArgs;//selection约束的具体内容
    public String groupBy;//分组(group by之后加的约束)
    public String having;//复合法则 (与groupby组合使用)
    public String orderBy;//根据那一列进行排序
    public String limit;//限制返回的记录条数，一般用于分页
}
