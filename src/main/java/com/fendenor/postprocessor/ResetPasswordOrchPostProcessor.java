/*
 * Post-processor that builds an account-recovery link from the tokenId result value and the
 * UNIKEN_AUTHSERVER_URL setting, and adds it to the result as url. When the machine running this
 * code supports a desktop browser, it also opens the link there.
 */
package com.fendenor.postprocessor;

import com.konylabs.middleware.common.DataPostProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.sca.util.EnvironmentConfigurationHandler;

import java.awt.Desktop;
import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResetPasswordOrchPostProcessor implements DataPostProcessor2 {
	private static final Logger LOG = LoggerFactory.getLogger(ResetPasswordOrchPostProcessor.class);

	@Override
	public Object execute(Result result, DataControllerRequest dataControllerRequest,
			DataControllerResponse dataControllerResponse) throws Exception {
		
		String token = result.getParamValueByName("tokenId");
		String server = EnvironmentConfigurationHandler.getValue("UNIKEN_AUTHSERVER_URL",dataControllerRequest);
		
		// The scheme and port 8006 are fixed; a missing server or token becomes the literal text
		// "null" inside the link.
		String url = "https://"+ server+":8006/relid/authserver/account-recovery-credential?token="+token;
	
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			Desktop.getDesktop().browse(URI.create(url));
		}
		result.addStringParam("url", url);
		
		
		return result;

	}

}
