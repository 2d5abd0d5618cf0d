/*
 * Reads Firebolt table settings from the first configNode element under a step's detail element:
 * six boolean flags, the primaryIndex and partition strings, and two colon-separated lists of
 * index expressions, each piece passed through Crypt.decodeStr.
 */
package org.ixveria.engine.steps.general.core;

import java.util.ArrayList;
import java.util.List;

import org.ixveria.share.Crypt;
import org.ixveria.share.Helper;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// these are firebolt specific configuration items
public class ConfigFirebolt
{
    public boolean isFact, isDim, isExt, isAll, isLatest, isDelta;
    public String primaryIndex, partition;
    /**
     * These lists are never cleared, so a second loadXML call appends to the earlier entries.
     */
    List<String> aggregatingIndexExpressions = new ArrayList<>();
    List<String> joinIndexExpressions = new ArrayList<>();
    GeneralSQLTable step;

    public boolean loadXML(GeneralSQLTable step_in, Element stepDetailElement)
    {
        step = step_in;
        NodeList configNodeList = stepDetailElement.getElementsByTagName("configNode");
        // Only the first configNode is read; any further ones are ignored.
        Node configNode = configNodeList.item(0);
        //primary
        isFact = Helper.isTrue(step.getValue("isFact", configNode));
        isDim = Helper.isTrue(step.getValue("isDim", configNode));
        isExt = Helper.isTrue(step.getValue("isExt", configNode));
        isAll = Helper.isTrue(step.getValue("isAll", configNode));
        isLatest = Helper.isTrue(step.getValue("isLatest", configNode));
        isDelta = Helper.isTrue(step.getValue("isDelta", configNode));
        // primaryIndex and partition are kept as read, without decoding.
        primaryIndex = step.getValue("primaryIndex", configNode);
        partition = step.getValue("partition", configNode);

        //secondary fields
        for (String str : step.getValue("aggregatingIndex", configNode).split(":"))
        {
            // Empty pieces from leading, trailing or doubled colons are skipped, so "a::b:" yields
            // two entries.
            if (str.length() > 0)
                aggregatingIndexExpressions.add(Crypt.decodeStr(str));
        }

        for (String str : step.getValue("joinIndex", configNode).split(":"))
        {
            if (str.length() > 0)
                joinIndexExpressions.add(Crypt.decodeStr(str));
        }

        return true;
    }
}
