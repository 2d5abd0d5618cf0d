/*
 * Builds FIREBOLT profiles from the step's profile elements in the same way as the other S3 schema
 * steps. Execution does no loading and always reports FAILED, while cleanup does nothing and
 * reports success.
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
import org.ixveria.share.Helper;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Deprecated
public class S32FireSchema extends BaseStep {
	public String connection;
	public String database;
	public String schema;
	public String prefix;
	public boolean isSymlinkView=true;
	public List<PipeS3Profile> profiles = new ArrayList<PipeS3Profile>();
	GeneralConnection gc = null;
	
	
	public S32FireSchema(String type_input, int id, String name_input, Element step_element, Job job_input) {
		super(type_input, id, name_input, step_element, job_input);
	}
	
	@Override
	public boolean initializeDerivative() {
		this.connection = getValue("connection",this.stepDetailElement );
		this.database = getValue("database", this.stepDetailElement);
		this.schema = getValue("schema", this.stepDetailElement);
		this.prefix = getValue("prefix", this.stepDetailElement);
		this.isSymlinkView = (Helper.isTrue(getValue("isSymlinkView", this.stepDetailElement)));
		
		NodeList list = stepDetailElement.getElementsByTagName("profile");
		for (int l = 0; l < list.getLength(); l++) {
			Node node = list.item(l);
			// Each profile element supplies a name and a profileData string, which is parsed into
			// an AgentArg.
			PipeS3Profile p = new PipeS3Profile(JobTypes.FIREBOLT, getValue("profileName", node) , new AgentArg(getValue("profileData", node)));
			this.profiles.add(p);
		}
		
		
		return true;
	}
	
	@Override
	public MaestroState executeDerivative() {
		// Returns FAILED without touching the profiles or any connection.
		return MaestroState.FAILED;
	}

	@Override
	public void runSpyChild(File taskFile) {
		//no need for spy
		
	}


	@Override
	public boolean runCleanup() {
		// Nothing is created during execution, so there is nothing to remove.
		return true;
	}

}
