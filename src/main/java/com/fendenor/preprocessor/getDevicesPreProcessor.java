/*
 * Prepares a call that lists a user's devices. A token-fetch error aborts the call, and a present
 * access_token becomes the Bearer header. The user_id is taken from the request or, failing that,
 * from the logged-in identity's UserName attribute, and is then copied into the input map.
 */
package com.fendenor.preprocessor;

import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;

import java.util.HashMap;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class getDevicesPreProcessor implements DataPreProcessor2{
    private static final Logger LOG = LoggerFactory.getLogger(getDevicesPreProcessor.class);

    @Override
    public boolean execute(HashMap map, DataControllerRequest dataControllerRequest, DataControllerResponse dataControllerResponse, Result result) throws Exception {


        String error = dataControllerRequest.getParameter("error");
        String access_token = dataControllerRequest.getParameter("access_token");

        if(StringUtils.isNotEmpty(error)){
            LOG.error("Unable to fetch access token with error {} : ", error);
            result.addStringParam("error", error);
            return false;
        }

        if(StringUtils.isNotEmpty(access_token)){
            LOG.debug("Access token received while fetching user status");
            dataControllerRequest.addRequestParam_("Authorization", "Bearer " + access_token);

            String user_id = dataControllerRequest.getParameter("user_id");
            // Objects.toString with a null default keeps a missing UserName attribute as null
            // rather than the text null, so the empty check below catches it.
            if (StringUtils.isBlank(user_id)) {
                user_id = Objects.toString(dataControllerRequest.getServicesManager().getIdentityHandler().getUserAttributes().get("UserName"), null);
            }

            if(!StringUtils.isNotEmpty(user_id)){
                LOG.error("user_id is empty");
                return false;
            }
            LOG.debug("user_id = {}", user_id);
            map.put("user_id",user_id);

            return true;
        }

        // No error and no token still fails here, because there is no header to send.
        return false;
    }
}
