package com.ralvelor.id.jsbl.uai.lib.objects;

import com.ralvelor.id.jsbl.uai.util.UAIException;

import java.util.Map;

/**
 * This interface should be implemented when an extraOptions map is to be processed
 * 
 */
public interface ExtraOptions {

    /**
     * Process the provided additional options.
     * 
     * @param extraOptions The options
     * @return true if changes were made otherwise false
     * @throws UAIException An error processing the options
     */
    public boolean processExtraOptions(final Map<String, Map<String, String[]>> extraOptions) throws UAIException;
}
