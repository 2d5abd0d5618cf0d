/*
 * Joins several inputs into one result stored as a view or a table under a generated name in the
 * MPP catalog and schema. initializeDerivative reads the first source, the source aliases, the
 * join conditions and the output columns from the step XML into lists. executeDerivative builds
 * "SELECT columns FROM first-source conditions" and swaps each source alias for its metadata's
 * table path with replaceMetaVariable. It then runs the CREATE statement from getQuery. Firebolt
 * and ClickHouse jobs always get a view; other jobs choose between a view and a table by
 * downstream count.
 */
package org.ixveria.engine.steps.general.core;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.BaseMeta;
import org.ixveria.engine.metadata.JobTypes;
import org.ixveria.engine.metadata.JoinConditionData;
import org.ixveria.engine.metadata.JoinOutputColumn;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.metadata.MetaTypes;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GeneralSQLJoin extends BaseStep {

    public GeneralSQLJoin(String step_type, int step_id, String step_name, Element step_element, Job job_input) {
        super(step_type, step_id, step_name, step_element, job_input);
    }
    public String firstJoinSource = "";
    /**
     * These lists are created only when null, so a second initializeDerivative call appends to the
     * existing entries instead of replacing them.
     */
    public List<String> joinSourceList = null;
    public List<JoinConditionData> joinConditionDataList = null;
    public List<JoinOutputColumn> joinOutputColumnList = null;

    JdbcConnection jdbcConnection = null;

    /**
     * Built in executeDerivative with aliases already replaced, then wrapped by getQuery.
     */
    String joinSelectQuery = "";


    @Override
    public boolean initializeDerivative() {
        try {

            if (joinSourceList == null )
                joinSourceList = new ArrayList<String>();

            if (joinConditionDataList == null)
                joinConditionDataList = new ArrayList<JoinConditionData>();

            if ( joinOutputColumnList == null)
                joinOutputColumnList = new ArrayList<JoinOutputColumn>();

            firstJoinSource = getValue("firstJoinSource", stepDetailElement);

            NodeList joinSourceNodes = stepDetailElement.getElementsByTagName("joinSource");

            for(int i = 0; i < joinSourceNodes.getLength(); i++) {
                Node node = joinSourceNodes.item(i);
                joinSourceList.add(getValue("sourceAlias", node));
            }

            NodeList joinConditionNodes = stepDetailElement.getElementsByTagName("joinCondition");

            for(int i = 0; i < joinConditionNodes.getLength(); i++) {
                Node node = joinConditionNodes.item(i);
                JoinConditionData joinCondition = new JoinConditionData(getValue("joinType", node),  getValue("joinWith", node), 
                                                                        getValue("joinExpression", node));
                joinConditionDataList.add(joinCondition);
            }

            NodeList joinOutputColumnNodes = stepDetailElement.getElementsByTagName("joinOutputColumn");

            for(int i = 0; i < joinOutputColumnNodes.getLength(); i++) {
                Node node = joinOutputColumnNodes.item(i);
                JoinOutputColumn joinOutputColumn = new JoinOutputColumn(getValue("columnName", node), getValue("dataType", node), 
                                                                         getValue("alias", node));
                joinOutputColumnList.add(joinOutputColumn);
            }


            return true;
        }
        catch(Exception e){
            e.printStackTrace();            
            dbLogError(e);
            return false;
        }
        

    }

    @Override
    public MaestroState executeDerivative() {

        try {

            jdbcConnection = getMppConnection();

            // Every condition fragment from getConditionSQL starts with a space. For example,
            // first source "s1" with two conditions gives "SELECT cols FROM s1 c1 c2".
            joinSelectQuery = "SELECT " + getOutputSelect() + " FROM " + firstJoinSource + getConditionSQL();

            // Aliases are replaced in the order they appear in the list, each throughout the whole
            // query.
            for(String source: joinSourceList) {
                joinSelectQuery = replaceMetaVariable(source, joinSelectQuery);
            }

            // The first source is replaced here only when it is not already in the list, so it is
            // never substituted twice.
            if (!joinSourceList.contains(firstJoinSource)) {
                joinSelectQuery = replaceMetaVariable(firstJoinSource, joinSelectQuery);
            }

            // The output location is set after the SELECT text is built, but before getQuery reads
            // the target path.
            outputMeta.catalogName = jdbcConnection.mppCatalog;
            outputMeta.schemaName = jdbcConnection.mppSchema;
            outputMeta.tableOrViewName = getGuidName();

            jdbcConnection.connect(this, outputMeta.catalogName);

            boolean state = jdbcConnection.executeQuery(this,  outputMeta, getQuery());

            if (state) {
                return MaestroState.COMPLETE;
            } else {
                return MaestroState.FAILED;
            }


        } catch (Exception e) {
            e.printStackTrace();
            dbLogError(e);
            return MaestroState.FAILED;
        }
        finally {        
            Helper.unlock(jdbcConnection);
        }

    }

    @Override
    public boolean runCleanup() {
        try {
            return outputMeta.cleanDatabaseObjects(this);
        } catch (Exception e) {
            dbLogError(e);
            return false;
        }        
    }
    /**
     * With no conditions the result is an empty string, and the query becomes a plain SELECT from
     * the first source.
     */
    public String getConditionSQL()
    {
        String condition = "";
        for (JoinConditionData joinCondition: joinConditionDataList) {            
            condition = condition + " " +  joinCondition.getJoinConditionSQL();
        }

        return condition;
    }

    /**
     * Column SQL fragments are joined with ", " in list order. An empty list yields an empty
     * select list.
     */
    public String getOutputSelect()
    {
        String select = "";

        for (int i=0; i < joinOutputColumnList.size(); i++) {
            if (i > 0) {
                select = select  + ", " + joinOutputColumnList.get(i).getColumnSQL() ;
            }
            else {
                select = (joinOutputColumnList.get(i).getColumnSQL());
            }
            
        }        
        return select;
    }

    // Replaces a source alias in the query with the table path of its metadata
    public String replaceMetaVariable(String alias, String query)
    {
        try {
            // For alias "s1" with path "c.s.t", "s1.id" becomes "c.s.t.id" and " s1 " becomes "
            // c.s.t ", while "xs1.id" stays unchanged. On any exception, the query is returned as
            // it was, so the alias stays in the SQL.
            BaseMeta meta = getMetaData(alias);
    
            // Only "alias." (not preceded by an identifier character or dot) and " alias " (with
            // spaces on both sides) are replaced. An alias at
            // the very end of the query, or one touching other punctuation, is left as written.
            return query.replaceAll("(?<![\\w.])" + Pattern.quote(alias) + "\\.", Matcher.quoteReplacement(meta.getTablePath() + ".")).replace(" " + alias + " ", " "+ meta.getTablePath() + " ");
        } catch (Exception e) {
            e.printStackTrace();
            return query;
        }
     
    }

    String getQuery() {
        String SELECT_QUERY = joinSelectQuery;

        // For these two job types the materialization threshold is not checked, and the result is
        // always a temp view.
        if (job.jobType == JobTypes.FIREBOLT || job.jobType == JobTypes.CLICKHOUSE) 
        {
            outputMeta.objectType = MetaTypes.TEMP_VIEW;
            return job.jobVariables.getVariableValue("$QUERY_VIEW_CREATE").replace("$TARGET", outputMeta.getTablePath())
                                    .replace("$SELECT_QUERY", SELECT_QUERY);

        }
        

        // Materializes when the number of non-empty downstream steps exceeds the threshold.
        // $COLUMNS is the first output column quoted, so outputMeta.columnsList must hold at least
        // one column.
        if (getNonEmptyTargetStepCount() > job.jobVariables.getVariableValueInt("$SYSTEM_VIEW_MATERIALIZATION_THRESHOLD")) {
            
            outputMeta.objectType = MetaTypes.TEMP_TABLE;

            return job.jobVariables.getVariableValue("$QUERY_CTAS").replace("$COLUMNS", outputMeta.quote(outputMeta.columnsList.get(0).columnName)).replace("$TARGET", outputMeta.getTablePath())
                .replace("$SELECT_QUERY", SELECT_QUERY);
        }

        // Below or at the threshold, the join is exposed as a temp view.
        outputMeta.objectType = MetaTypes.TEMP_VIEW;

        return job.jobVariables.getVariableValue("$QUERY_VIEW_CREATE").replace("$TARGET", outputMeta.getTablePath())
                            .replace("$SELECT_QUERY", SELECT_QUERY);
    }
}
