// Stand-in for FTM's com.ibm.icpcs.utilities.database.objects.Presentment; FXR only passes it on.
package com.ibm.icpcs.utilities.database.objects;

public class Presentment {
}
