/*
 * Post-processor that adds the error message "Unable to send activation code." whenever the result
 * carries a non-empty errCode, and otherwise leaves the result as it was.
 */
package com.fendenor.postprocessor;

import com.konylabs.middleware.common.DataPostProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SCAOrchResetPasswordPostProcessor implements DataPostProcessor2 {

    private static final Logger LOG = LoggerFactory.getLogger(SCAOrchResetPasswordPostProcessor.class);

    @Override
    public Object execute(Result result, DataControllerRequest dataControllerRequest,
	    DataControllerResponse dataControllerResponse) throws Exception {

	LOG.debug("errCode is: {}", result.getParamValueByName("errCode"));
	String errCode = result.getParamValueByName("errCode");
	// Only the presence of a code is checked, not its value; null and "" both skip the message.
	if (StringUtils.isNotEmpty(errCode)) {
	    result.addErrMsgParam("Unable to send activation code.");
	}
	return result;

    }

}
