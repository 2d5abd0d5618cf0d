/*
 * Renders one aggregate-step expression as a select item whose alias is wrapped in the step's
 * encloser on both sides.
 */
package org.ixveria.engine.metadata;

import org.ixveria.engine.core.parts.BaseStep;

public class AggregateExpression {
	public String alias;
	public String aggregateExpression;
	public String dataType;
	public boolean isGroupBy;
	public boolean isAggregate;

	public String getSelectExpression(BaseStep step) {
		if (isAggregate) {
			// Example: expression sum(x), dataType bigint, encloser " gives cast(sum(x) as bigint)
			// as "total".
			return "cast(" + aggregateExpression + " as " + dataType + ") as " + step.getEncloser() + alias + step.getEncloser();
		} else {
			return aggregateExpression + " as " + step.getEncloser() + alias + step.getEncloser();
		}
	}
}
