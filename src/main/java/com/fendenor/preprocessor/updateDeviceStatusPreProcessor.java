/*
 * Request pre-processor that turns the caller's current status into the opposite device action,
 * then copies that action and the device UUID into both the outgoing request parameters and the
 * input map before the service runs.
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

/**
 * Maps the incoming status to a device status and passes it on with the device UUID; returns false
 * to stop the request when the UUID or the status is missing.
 */
public class updateDeviceStatusPreProcessor implements DataPreProcessor2{

    private static final Logger LOG = LoggerFactory.getLogger(updateDeviceStatusPreProcessor.class);

    @Override
    public boolean execute(HashMap hashMap, DataControllerRequest dataControllerRequest, DataControllerResponse dataControllerResponse, Result result) throws Exception {

        String status = dataControllerRequest.getParameter("status");
        String deviceUUID = dataControllerRequest.getParameter("deviceUUID");

        LOG.debug("status received as: {}", status);
        LOG.debug("device UUID {}", deviceUUID);
        String deviceStatus = "";
        // The comparison ignores case and is null-safe, so a missing status falls to UNBLOCK here;
        // the emptiness check below still rejects it. Example: "active" gives BLOCK, while
        // "SUSPENDED" gives UNBLOCK.
        if("ACTIVE".equalsIgnoreCase(status)){
            deviceStatus = "BLOCK";
        } else {
            deviceStatus = "UNBLOCK";
        }


        if(StringUtils.isEmpty(deviceUUID) || StringUtils.isEmpty(status)){
            LOG.error("DeviceUUID and status required to update device status");
            return false;
        }

        LOG.info("Device status set as: {}", deviceStatus);
        // Each value is written to the request and to the input map, so both carry the same pair.
        dataControllerRequest.addRequestParam_("deviceStatus",deviceStatus);
        dataControllerRequest.addRequestParam_("deviceUUID",deviceUUID);
        hashMap.put("deviceStatus",deviceStatus);
        hashMap.put("deviceUUID",deviceUUID);


        return true;
    }

}
