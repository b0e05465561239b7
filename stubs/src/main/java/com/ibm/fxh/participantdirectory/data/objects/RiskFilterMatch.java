// Stand-in for FTM's participant directory RiskFilterMatch: what a risk filter's doesMatch() is handed
// to report a match in; FXR never reads it.
package com.ibm.fxh.participantdirectory.data.objects;

public class RiskFilterMatch {
}
