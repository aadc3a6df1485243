package com.fendenor.preprocessor;

import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns the activation code into the Base64 form of its SHA-512 digest before the request goes on,
 * once an access token is present.
 */
public class verifyActivationCodePreProcessor implements DataPreProcessor2{

    private static final Logger LOG = LoggerFactory.getLogger(verifyActivationCodePreProcessor.class);

    @Override
    public boolean execute(HashMap hashMap, DataControllerRequest dataControllerRequest, DataControllerResponse dataControllerResponse, Result result) throws Exception {

        String error = dataControllerRequest.getParameter("error");
        String access_token = dataControllerRequest.getParameter("access_token");
        // An error from the token step ends the request here, and the error is copied into the
        // result so the caller sees it.
        if(StringUtils.isNotEmpty(error))
        {
            LOG.error("Unable to fetch access token with error {} : ", error);
            result.addStringParam("error", error);
            return false;
        }

        // With no access token and no error, the request goes on unchanged and nothing is added to
        // the map.
        if (StringUtils.isNotEmpty(access_token)) {
            LOG.debug("Access token received while fetching user status");
            dataControllerRequest.addRequestParam_("Authorization","Bearer " +access_token);

            String userName = dataControllerRequest.getParameter("userName");
            String actCode = dataControllerRequest.getParameter("activationCode");

            // Both the user name and the activation code must be non-empty; otherwise the request
            // stops.
            if(!StringUtils.isNotEmpty(userName) || !StringUtils.isNotEmpty(actCode)){
                LOG.error("UserName or activation code is empty");
                return false;
            }

            LOG.debug("User Name = {}",userName);
            LOG.debug("Activation Code received");

            hashMap.put("userName",userName);

            // The map gets the Base64 form of the 64-byte digest: 128 hex characters become 88
            // Base64 characters, ending in "==".
            String hashText = sha512Hex(actCode);
            LOG.debug("SHA 512 value computed");

            String base64 = getBase64FromHEX(hashText);
            LOG.debug("base 64 value computed");
            hashMap.put("activationCode",base64);

        }

        return true;
    }

    /**
     * Returns the SHA-512 digest of the input as lowercase hex, always 128 characters. The input
     * is encoded with the platform default charset.
     */
    public static String sha512Hex(String input)
    {
        try {
            // getInstance() method is called with algorithm SHA-512
            MessageDigest md = MessageDigest.getInstance("SHA-512");

            // digest() method is called
            // to calculate message digest of the input string
            // returned as array of byte
            byte[] messageDigest = md.digest(input.getBytes());

            // Convert byte array into signum representation
            BigInteger no = new BigInteger(1, messageDigest);

            // Convert message digest into hex value
            String hashtext = no.toString(16);

            // Add preceding 0s to get two hex characters per digest byte
            while (hashtext.length() < messageDigest.length * 2) {
                hashtext = "0" + hashtext;
            }

            // return the HashText
            return hashtext;
        }

        // For specifying wrong message digest algorithms
        catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Hex.decodeHex throws DecoderException on an odd length or a non-hex character; output from
     * sha512Hex always decodes.
     */
    public static String getBase64FromHEX(String input) throws DecoderException {

        byte[] decodedHex = Hex.decodeHex(input.toCharArray());
        return Base64.encodeBase64String(decodedHex);
    }
}
