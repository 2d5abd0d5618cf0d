/*
 * Loads S3 data into Synapse tables through external tables, one target table per configured
 * profile. For each profile it creates the target if it is missing and reads its maximum sequence
 * watermark. It then asks Helper for the URLs at that watermark. Each URL gets a fresh external
 * table pointed at that URL's path. Rows with matching keys are deleted from the target and the
 * external rows are inserted, and the external table is dropped again. Every external table name
 * is recorded so that runCleanup can drop any that are left over.
 */
package org.ixveria.engine.steps.s32schema;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.JobTypes;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.metadata.PipeS3Profile;
import org.ixveria.messaging.metadata.AgentArg;
import org.ixveria.meta.connection.GeneralConnection;
import org.ixveria.meta.connection.GeneralConnectionProvider;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Deprecated
public class SynapseProfileLoader extends BaseStep {
	public String connection;
	public String database;
	public String schema;
	public String prefix;
	public boolean isSymlinkView=true;
	public List<PipeS3Profile> profiles = new ArrayList<PipeS3Profile>();
	GeneralConnection gc = null;
	/**
	 * Qualified external table names, added once per profile, which runCleanup drops.
	 */
	List<String> extTablesList = new ArrayList<String>();
	int loaderThreads = 4;
	/**
	 * Name of the general connection whose configuration is looked up at the start of
	 * executeDerivative.
	 */
	public String cliConnection = "";
	
	public SynapseProfileLoader(String type_input, int id, String name_input, Element step_element, Job job_input) {
		super(type_input, id, name_input, step_element, job_input);
	}
	
	@Override
	public boolean initializeDerivative() {
		this.connection = getValue("connection",this.stepDetailElement );
		this.database = getValue("database", this.stepDetailElement);
		this.schema = getValue("schema", this.stepDetailElement);
		this.prefix = getValue("prefix", this.stepDetailElement);
		this.isSymlinkView = (Helper.isTrue(getValue("isSymlinkView", this.stepDetailElement)));
		
		// Both reads share this try: if loaderThreads is missing or not an integer, the exception
		// also skips the cliConnection read, which keeps its initial value.
		try {
			this.loaderThreads = Integer.parseInt(getValue("loaderThreads", this.stepDetailElement));
			this.cliConnection = getValue("cliConnection", this.stepDetailElement);
		}catch(Exception e) {}
		
		NodeList list = stepDetailElement.getElementsByTagName("profile");
		for (int l = 0; l < list.getLength(); l++) {
			Node node = list.item(l);
			PipeS3Profile p = new PipeS3Profile(JobTypes.SYNAPSE, getValue("profileName", node) , new AgentArg(getValue("profileData", node)));
			this.profiles.add(p);
		}
		
		
		return true;
	}
	
	@Override
	public MaestroState executeDerivative() {
		JdbcConnection jc = null;
		try {			
			// Column type setup must succeed for every profile before the connection is opened.
			for (PipeS3Profile p : this.profiles) {
				if(!p.initDataTypes()) return MaestroState.FAILED;
			}
			//read AWS configuration			
			gc = GeneralConnectionProvider.getGeneralConnection( this.cliConnection);
			
			
			
			
			jc = PG.jdbcConnectionManager.getJdbcConnection(this.connection);
			jc.connect(this, this.database);		
			
			
			
			for(PipeS3Profile profile : this.profiles) {
				//create External table
				String extTbl = "ext_" + profile.agentArg.getArgValue("table.name");
				String tblName = profile.agentArg.getArgValue("table.name");
				String extStagingTablePath = this.schema + "." + extTbl;
				String tablePath = this.schema + "." + tblName;
				this.extTablesList.add(extStagingTablePath);
				
				//Create Table
				if(!jc.mppTableExists(this, jc.mppCatalog, this.schema, tblName)) {
					if(!jc.executeQuery(this, this.database, profile.getCreateTableStatement(tablePath)) ) {
						dbLogError("Cannot create table: " + tablePath);
						return MaestroState.FAILED;
					}
				}
				
				
				//check if it is deltaby delta
				String XID_SEQ_TS = "0";
				// An empty target gives 0 through coalesce, so the URL lookup starts from
				// watermark 0.
				XID_SEQ_TS = jc.getQueryTuple("select coalesce(max(" + Helper.XID_SEQ_TS + "),0) from " + tablePath);
				dbLogInfo(profile.profileName +  ": XID: " + XID_SEQ_TS);
	    		List<String> urlList = Helper.getS3UrlList(profile.profileName, XID_SEQ_TS);	    		
	    		if( urlList.size() == 0) dbLogInfo(tablePath + ": " + "No new files found for watermark: " + XID_SEQ_TS);
	    		
	    		for(String url : urlList) {
	    			info(tablePath + ": " + "Transaction [start]: " + url);
	    			// Dropping first lets each URL start with a new external table even if an
	    			// earlier run left one behind.
	    			jc.dropExternalTable(job, extStagingTablePath);		    		
		    		String extCreateQuery = profile.getCreateExternalTableStatement(this, extStagingTablePath);
		    		String uriPath = "/" + getVarData("$ELTMAESTRO_PIPE_NAME" ) + url.split(getVarData("$ELTMAESTRO_PIPE_NAME"))[1];
		    		extCreateQuery = extCreateQuery.replace("$LOCATION", uriPath);
		    		
		    		if(!jc.executeQuery(this, jc.mppCatalog, extCreateQuery)) {
		    			dbLogError(tablePath + ": " + "Create external table failed");
		    			return MaestroState.FAILED;
		    		}
		    		//delete from int table
		    		if(profile.getExternalKeysCSV().length() > 1) {		    		
		    			// Removes target rows that join to a staging row on the paired internal
		    			// and external key columns. This runs only when the external key CSV is
		    			// longer than one character.
		    			String deleteSQL = "delete A from " + tablePath + " A inner join " + extStagingTablePath + " B on " + Helper.getEquiJoinKeysCondition(profile.getInternalKeysCSV(), profile.getExternalKeysCSV());
		    			if(!jc.executeQuery(this, jc.mppCatalog, deleteSQL)) {
		    				dbLogError(tablePath + ": " + "Delete sql failed");
		    				return MaestroState.FAILED;
		    			}
		    		}
		    		
		    		//insert into int table
	    			String insertSQL = "insert into " + tablePath + "(" +  profile.getInternalColumnsCSV() + ") select " + profile.getExtColumnsCSV() + " from " + extStagingTablePath;
	    			// Maps the profile's external columns onto its internal column list in order.
	    			if(!jc.executeQuery(this, jc.mppCatalog, insertSQL)) {
	    				dbLogError(tablePath + ": " + "Insert sql failed");
	    				return MaestroState.FAILED;
	    			}	    			
		    		//drop external table again
		    		jc.dropExternalTable(job, extStagingTablePath);
	    		}		    		
			}
			return MaestroState.COMPLETE;
		}catch(Exception e) {
			e.printStackTrace();			
			dbLogError(e);
		}finally {
			// Releases the connection on every exit, including the early FAILED returns.
			if(jc != null) Helper.unlock(jc);
		}
		return MaestroState.FAILED;
	}

	
	
	/**
	 * Drops every recorded external table and reports success even when connecting or dropping
	 * throws.
	 */
	@Override
	public boolean runCleanup() {		
		JdbcConnection jc = null;
		try {
			
			jc = PG.jdbcConnectionManager.getJdbcConnection(this.connection);
			jc.connect(this, this.database);		
			for(String t: this.extTablesList) {
				jc.dropExternalTable(job, t);
			}
		}catch(Exception e) {
			return true;
		}finally {
			if(jc != null) Helper.unlock(jc);
		}		
		return true;
	}

	@Override
	public void runSpyChild(File taskFile) {
		//no need for spy
		
	}

}
