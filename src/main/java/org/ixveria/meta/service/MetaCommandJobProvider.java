/*
 * Picks the MetaCommandJob subclass that handles a request, based on its meta_type argument. The
 * value is compared against nine known keys in a fixed order, and the first match wins. Two short
 * keys select IsSpark and IsHadoop, and the other seven are the full class names of the commands
 * they create.
 */
package org.ixveria.meta.service;

import org.ixveria.messaging.metadata.AgentArg;
import org.ixveria.meta.service.commands.GeneralTemplate;
import org.ixveria.meta.service.commands.GetDataGrid;
import org.ixveria.meta.service.commands.GetMaestroDataObjects;
import org.ixveria.meta.service.commands.GetOnstageColumns;
import org.ixveria.meta.service.commands.GetPIDError;
import org.ixveria.meta.service.commands.GetPathName;
import org.ixveria.meta.service.commands.GetSparkColumnNames;
import org.ixveria.meta.service.commands.GetSparkDataGrid;
import org.ixveria.meta.service.commands.IsHadoop;
import org.ixveria.meta.service.commands.IsSpark;
import org.ixveria.share.Helper;

public class MetaCommandJobProvider {

    /**
     * meta_type is read again for each comparison. The returned job has not been started, so the
     * caller must call start() on it.
     */
    public static MetaCommandJob getMetaCommandJob(final AgentArg agentArg) {
        if (Helper.match(agentArg.getArgValue("meta_type"), "org.ixveria.spark")) {
            return new IsSpark(agentArg);
        } else if (Helper.match(agentArg.getArgValue("meta_type"), "org.ixveria.hadoop")) {
            return new IsHadoop(agentArg);
        } else if (Helper.match(agentArg.getArgValue("meta_type"), "org.ixveria.meta.service.commands.GetSparkColumnNames")) {
            return new GetSparkColumnNames(agentArg);
        } else if (Helper.match(agentArg.getArgValue("meta_type"), "org.ixveria.meta.service.commands.GetSparkDataGrid")) {
            return new GetSparkDataGrid(agentArg);
        } else if (Helper.match(agentArg.getArgValue("meta_type"), "org.ixveria.meta.service.commands.GetPIDError")) {
            return new GetPIDError(agentArg);
        } else if (Helper.match(agentArg.getArgValue("meta_type"), "org.ixveria.meta.service.commands.GetPathName")) {
            return new GetPathName(agentArg);
        } else if (Helper.match(agentArg.getArgValue("meta_type"), "org.ixveria.meta.service.commands.GetMaestroDataObjects")) {
            return new GetMaestroDataObjects(agentArg);
        } else if (Helper.match(agentArg.getArgValue("meta_type"), "org.ixveria.meta.service.commands.GetDataGrid")) {
            return new GetDataGrid(agentArg);
        } else if (Helper.match(agentArg.getArgValue("meta_type"), "org.ixveria.meta.service.commands.GetOnstageColumns")) {
            return new GetOnstageColumns(agentArg);
        } else {
            return new GeneralTemplate(agentArg);
        }
    }
}
