package org.ixveria.engine.metadata;

import org.ixveria.share.Helper;

/**
 * One join of a join step, read from a joinCondition element.
 */
public class JoinConditionData {
    public String joinType = "";
    public String joinWith = "";
    public String joinExpression = "";

    public JoinConditionData(String join_type, String join_with, String join_expression) {
        joinType = join_type;
        joinWith = join_with;
        joinExpression = join_expression;
    }

    /**
     * "<joinType> <joinWith> ON <joinExpression>", for example "Inner Join $2 ON $1.a = $2.b".
     * Without an expression (a cross join) ON is left out. joinWith always has a space on each
     * side, so the step's " alias " replacement finds it even at the end of the query.
     */
    public String getJoinConditionSQL() {
        // A null or empty expression both count as a cross join. For example "Cross Join $2 "
        // keeps the trailing space.
        if (Helper.isNullOrEmptyStr(joinExpression))
            return joinType + " " + joinWith + " ";
        return joinType + " " + joinWith + " ON " + joinExpression;
    }
}
