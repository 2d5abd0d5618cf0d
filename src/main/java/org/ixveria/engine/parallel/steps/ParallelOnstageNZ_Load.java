/*
 * Loads one file produced by the download side into the database. The constructor writes the
 * file's absolute path into the load query's $FILEPATH placeholder. execute then substitutes step
 * variables, runs the query on the named connection, and returns COMPLETE or FAILED. If the file
 * is missing, execute first gunzips a .gz file of the same name, which restores the exact path the
 * query already names. The file is deleted in finally whatever the outcome.
 */
package org.ixveria.engine.parallel.steps;

import java.io.File;

import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.steps.netezza.core.NZOnstage;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;

public class ParallelOnstageNZ_Load extends ParallelNode{
	File file = null;
	int max_console = 100;
	String connectionName = "";
	String databaseName = "";
	String query = "";
	
	public boolean isSilent = false;

	NZOnstage nzOnstage = null;
	
	public long rowCount = 0;
	
	File loadFile = null;
	
	public ParallelOnstageNZ_Load(NZOnstage base_step, String alias_name, String connection_name, String database_name, String load_query, File load_file) {
		super(base_step, alias_name);
		this.connectionName = connection_name;
		this.databaseName = database_name;
		this.nzOnstage = base_step;
		this.loadFile = load_file;
		
		this.query = load_query.replace("$FILEPATH", loadFile.getAbsolutePath());
	}
	
	boolean isCompressed = false;

	@Override
	public MaestroState execute() {
		JdbcConnection jc = null;
		
		try {
			
			// the raw file is missing, so unpack its gzipped version in place
			if(!loadFile.exists()){
				File gzipFile = new File(loadFile.getAbsolutePath() + ".gz");
				String gzip_cmd = "gunzip " + gzipFile.getAbsolutePath();
				Helper.runLocalShellSilent(gzip_cmd);
				
				isCompressed = true;
			}
			
			connectionName = step.getVarData(connectionName);
			databaseName = step.getVarData(databaseName);
			query = step.getVarData(query);
			
			jc = PG.jdbcConnectionManager.getJdbcConnection(connectionName);
			
			if(!isSilent){
				// Only the non-silent path stores the row count from execute in the public
				// rowCount.
				rowCount = jc.execute(databaseName, query);
				
				if(isCompressed)
					info("[" + loadFile.getName() + "] UnCompressed file NZLoad successful with rows: " + rowCount);
				
				else
					info("[" + loadFile.getName() + "] RAW file NZLoad successful with rows: " + rowCount);
				
				return MaestroState.COMPLETE;
			}
			else{
				jc.execute(databaseName, query);
				
				return MaestroState.COMPLETE;
			}
		} catch (Exception e) {
			try{
				// The failing query and exception text are logged against the step before the
				// generic alias-tagged error further down.
				step.dbLogErrorSQL(query, e.toString());
			}
			catch(Exception e2){}
		
			e.printStackTrace();
		} finally {
			Helper.unlock(jc);
			clean();
		}
		
		this.dbLogError("SQL Query Failed: " + query);
		return MaestroState.FAILED;
	}
	
	void clean(){
		try{
			if(this.loadFile != null){
				if(this.loadFile.exists())
					this.loadFile.delete();
			
				this.loadFile = null;
			}
		}
		catch(Exception e){}
	}
}
