/*
 * Compares two column lists once, when the object is built, into the columns both share and the
 * columns each side lacks. It records whether they match and logs the counts through the given
 * step. The stored lists then feed methods that build comma-separated Spark select expressions.
 * One method aligns either side to a common column order, padding missing columns with typed
 * nulls. The others list the right-hand columns, with or without a table alias.
 */
package org.ixveria.messaging.metadata;

import java.util.ArrayList;
import java.util.List;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.metadata.Column;
import org.ixveria.share.Helper;

public class MetaCompare
{
    /**
     * Set by the constructor: true only when both difference lists are empty.
     */
    public boolean isMatch=true;
    List<Column> leftColumns = new ArrayList<Column>();
    List<Column> rightColumns = new ArrayList<Column>();
    /**
     * Filled once by the constructor. getSelectExprSpark treats diffA as columns only the left
     * side has and diffB as columns only the right side has.
     */
    List<Column> diffA = null; List<Column> diffB = null; List<Column> equi = null;

    public MetaCompare(BaseStep step, List<Column> left_columns, List<Column> right_columns)
    {
        leftColumns = left_columns;
        rightColumns = right_columns;

        diffA = Helper.colDiff(leftColumns, rightColumns);
        diffB = Helper.colDiff(rightColumns, leftColumns);
        equi = Helper.colEqui(leftColumns, rightColumns);

        if (diffA.size()==0 && diffB.size()==0)
        {
            isMatch = true;
        }
        else
        {
            isMatch = false;
        }

        step.dbLogInfo("Column count for INPUT: "+leftColumns.size()+", TARGET: "+rightColumns.size()+", COMMON: "+equi.size()+", ADDED: "+diffA.size()+", REMOVED: "+diffB.size());
    }

    /**
     * Both branches emit the shared columns, then diffB, then diffA, so left and right expressions
     * line up by position. The side lacking a column gets a typed null under that column's name.
     * With equi [a], diffB [y] and diffA [x], the left gives a, cast(null as T) as y, x and the
     * right gives a, y, cast(null as T) as x.
     */
    public String getSelectExprSpark(boolean isLeft) throws Exception
    {
        String output="";

        // Throws when no column is shared, even if both difference lists hold columns.
        if (equi.size()==0)
        {
            throw new Exception("Zero columns are common between input and target");
        }
        else
        {
            if (isLeft)
            {
                for (Column c:equi) { if (output.length()==0) { output = Helper.tQuote(c.columnName); } else { output = output + ", " + Helper.tQuote(c.columnName); } }

                for (Column c:diffB) { if (output.length()==0) { output = "cast(null as " + c.dataType + ") as " + Helper.tQuote(c.columnName); } else { output = output + ", cast(null as " + c.dataType + ") as " + Helper.tQuote(c.columnName); } }

                for (Column c:diffA) { if (output.length()==0) { output = Helper.tQuote(c.columnName); } else { output = output + ", " + Helper.tQuote(c.columnName); } }
            }
            else
            {
                for (Column c:equi) { if (output.length()==0) { output = Helper.tQuote(c.columnName); } else { output = output + ", " + Helper.tQuote(c.columnName); } }

                for (Column c:diffB) { if (output.length()==0) { output = Helper.tQuote(c.columnName); } else { output = output + ", " + Helper.tQuote(c.columnName); } }

                for (Column c:diffA) { if (output.length()==0) { output = "cast(null as " + c.dataType + ") as " + Helper.tQuote(c.columnName); } else { output = output + ", cast(null as " + c.dataType + ") as " + Helper.tQuote(c.columnName); } }
            }
        }

        return output;
    }

    public String getRightColumnsSpark() throws Exception
    {
        String output="";
        // Uses the stored right-hand order, not the aligned order above. An empty list returns an
        // empty string.
        for (Column c:rightColumns) { if (output.length()==0) { output = Helper.tQuote(c.columnName); } else { output = output + ", " + Helper.tQuote(c.columnName); } }
        return output;
    }

    public String getRightColumnsSpark(String alias) throws Exception
    {
        String output="";
        for (Column c:rightColumns) { if (output.length()==0) { output = alias+"." + Helper.tQuote(c.columnName); } else { output = output + ", "+alias+"." + Helper.tQuote(c.columnName); } }
        return output;
    }
}
