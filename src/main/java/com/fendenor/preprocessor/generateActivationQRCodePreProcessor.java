/*
 * Readies a bearer-token call that carries a user name, requester id and generation type. An error
 * parameter from the token fetch ends processing with false and is copied into the result. A
 * present access_token becomes the Authorization header, with apiversion set to v3, and then all
 * three inputs must be non-empty before they are copied into the input map.
 */
package com.fendenor.preprocessor;

import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class generateActivationQRCodePreProcessor implements DataPreProcessor2 {
    private static final Logger LOG = LoggerFactory.getLogger(generateActivationQRCodePreProcessor.class);

    @Override
    public boolean execute(HashMap map, DataControllerRequest dataControllerRequest, DataControllerResponse dataControllerResponse, Result result) throws Exception {

        String error = dataControllerRequest.getParameter("error");
        String access_token = dataControllerRequest.getParameter("access_token");

        // An error takes precedence over any token, so a request carrying both never gets the
        // Authorization header.
        if(StringUtils.isNotEmpty(error)){
            LOG.error("Unable to fetch access token with error {} : ", error);
            result.addStringParam("error", error);
            return false;
        }


        if(StringUtils.isNotEmpty(access_token)){
            LOG.debug("Access token received while fetching user status");

            dataControllerRequest.addRequestParam_("Authorization", "Bearer " + access_token);
            dataControllerRequest.addRequestParam_("apiversion", "v3");

            String userName = dataControllerRequest.getParameter("userName");
            String requesterId = dataControllerRequest.getParameter("requesterId");
            String generationType = dataControllerRequest.getParameter("generationType");

            // Any one of the three being null or empty fails the request, even though the
            // Authorization and apiversion parameters have already been added.
            if(!(StringUtils.isNotEmpty(userName)) || !(StringUtils.isNotEmpty(requesterId)) || !(StringUtils.isNotEmpty(generationType))){
                LOG.error("userName or requesterId code or generationType is empty");
                return false;
            }

            LOG.debug("userName = {}", userName);
            LOG.debug("requesterId is {}", requesterId);
            LOG.debug("generationType is {}", generationType);

            map.put("userName", userName);
            map.put("requesterId", requesterId);
            map.put("generationType", generationType);
        }

        // With neither an error nor a token this still returns true, unlike the device-list
        // preprocessor, and nothing is put into the map.
        return true;
    }

}
