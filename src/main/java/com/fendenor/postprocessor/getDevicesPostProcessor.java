/*
 * Post-processor that reshapes the raw responseList JSON array of devices into a Dataset named
 * devices, with one Record per device holding id, status, friendlyName and registeredOn. Missing
 * text fields become empty strings, and the registration time in epoch milliseconds is turned into
 * a readable date.
 */
package com.fendenor.postprocessor;

import com.konylabs.middleware.common.DataPostProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Dataset;
import com.konylabs.middleware.dataobject.Record;
import com.konylabs.middleware.dataobject.Result;

import java.util.Date;
import java.util.Map;

import net.minidev.json.JSONArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class getDevicesPostProcessor implements DataPostProcessor2{
	private static final Logger LOG = LoggerFactory.getLogger(getDevicesPostProcessor.class);

	@Override
	public Object execute(Result result, DataControllerRequest dataControllerRequest,
			DataControllerResponse dataControllerResponse) throws Exception {
		String responseList = result.getParamValueByName("responseList");
		Dataset deviceDataSet = new Dataset("devices");
		Long timeStamp;
		String registeredOn = "";
		String friendlyName = "";
		String deviceId = "";
		String status = "";
		
		// The string value serves only as a presence test; the records are built from the
		// parameter's object value, which must be a JSONArray.
		if(responseList != null) {
			JSONArray deviceArray = (JSONArray) result.getParamByName("responseList").getObjectValue();
			int noOfDevices = deviceArray.size(); 
			for(int i=0;i<noOfDevices;i++) {
				Map<String,String> deviceDetails = (Map<String, String>) deviceArray.get(i);
				// The three text fields are reset for each device so that values from the previous
				// element never carry over; registeredOn needs no reset because it is reassigned
				// from the map.
				deviceId = "";
				status = "";
				friendlyName = "";
				registeredOn = deviceDetails.get("registeredOn");
				// When registeredOn is absent it stays null and is added to the record as null,
				// unlike the other fields.
				if(registeredOn != null) {
		    		// For example, "0" becomes the epoch start, printed by Date.toString in the
		    		// server's default time zone; a non-numeric value throws NumberFormatException
		    		// and aborts the whole method.
		    		timeStamp = Long.parseLong(registeredOn);
					Date time = new Date(timeStamp);
					registeredOn=time.toString();
				}
				if(deviceDetails.get("id") != null) {
					deviceId = deviceDetails.get("id");
				}
				if(deviceDetails.get("status") != null) {
					status = deviceDetails.get("status");
				}
				if(deviceDetails.get("friendlyName") != null) {
					friendlyName = deviceDetails.get("friendlyName");
				}
				Record record = new Record();
				record.addParam("id", deviceId);
				record.addParam("status",status);
				record.addParam("friendlyName", friendlyName);
				record.addParam("registeredOn",registeredOn);
				deviceDataSet.addRecord(record);
				
			}
			result.addDataset(deviceDataSet);
			return result;
		}
		else
			return result;
		
	
	}

}
