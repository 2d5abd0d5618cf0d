/*
 * Holds one column's name, data type, and partition and sort flags, with the flags parsed from
 * strings by Helper.isTrue. The type is returned either as stored or wrapped in backticks.
 */
package org.ixveria.messaging.metadata;

import org.ixveria.share.Helper;

public class ParquetColumn
{
    public String columnName;
    private String dataType;
    public boolean isPartition;
    public boolean isSort;

    public ParquetColumn(String column_name, String data_type, String is_partition, String is_sort)
    {
        columnName = column_name;
        dataType = data_type;
        isPartition = Helper.isTrue(is_partition);
        isSort = Helper.isTrue(is_sort);
    }

    public String getDataType()
    {
        return dataType;
    }

    /**
     * For a type int this gives `int`. The SQL variants return the same two forms.
     */
    public String getDataTypeEnclosed()
    {
        return "`"+dataType+"`";
    }

    public String getDataTypeSQL()
    {
        return dataType;
    }

    public String getDataTypeSQLEnclosed()
    {
        return "`"+dataType+"`";
    }
}
