/*
 * Loads the DPIntegrationHelper class by name at runtime and returns a fresh instance typed as
 * IDPIntegrationHelper, so callers need no compile-time dependency on it.
 */
package com.ibm.fxr.dp;

public class DPIntegrationHelperFactory {
    private static final String COPYRIGHT =
        "Licensed Materials - Property of Example Vendor " +
        "Copyright Example Vendor 2019. All Rights Reserved. " +
        "US Government Users Restricted Rights- Use, duplication or disclosure restricted by GSA ADP Schedule " +
        "Contract with Example Vendor.";

    public static IDPIntegrationHelper getHelper() {
        try {
            Class<?> cls = Class.forName("com.ibm.fxr.dp.DPIntegrationHelper");
            // Each call creates a new instance.
            return (IDPIntegrationHelper) cls.newInstance();
        }
        catch (Exception e) {
            e.printStackTrace(System.err);
        }
        // Reached when loading, instantiating or casting fails, so callers must handle null.
        return null;
    }
}
