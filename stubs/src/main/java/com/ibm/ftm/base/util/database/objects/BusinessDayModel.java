// Stand-in for FTM's com.ibm.ftm.base.util.database.objects.BusinessDayModel; FXR only passes it on.
package com.ibm.ftm.base.util.database.objects;

public class BusinessDayModel {
}
