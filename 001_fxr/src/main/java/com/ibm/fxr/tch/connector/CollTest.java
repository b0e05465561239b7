/*
 * Manual console driver for the blocking code. It initialises CollHelper with a fixed participant
 * id and routing file, then prints isAllowed results for one routing code as a connection goes
 * unavailable and the network is suspended. It dumps the cache, times a number of routing-file
 * reloads, then lifts the suspension and restores the connection before checking again. A failed
 * load exits with status 12.
 */
package com.ibm.fxr.tch.connector;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;

public class CollTest {
	
	private final static String COPYRIGHT = 
		  "Licensed Materials - Property of IBM "
		+ "Copyright IBM Corporation 2017, 2022. All Rights Reserved. "
		+ "US Government Users Restricted Rights- "
		+ "Use, duplication or disclosure restricted by GSA ADP "
		+ "Schedule Contract with IBM Corp.";

	private static final Integer DEFAULT_RUNS = 1;
	
	/**
	 * The average is whole milliseconds per iteration by integer division, e.g. 2500 ms over 10
	 * loops prints 250.
	 */
	private static void printResult( String label, long start, long loops ) {
		long duration = System.currentTimeMillis()-start;
		System.out.println(label+" took: "+duration+" --> "+loops+" iterations = "+(duration/loops)+" ms/reload");
	}
	
	/**
	 * Prints Passed, or Blocked with the reason isAllowed wrote into the one-element array.
	 */
	static void checkIsAllowed( String routingCode, String msgType ) {
		String[] errMsg = new String[1];
		System.out.print("--> isAllowed: " + routingCode);
		if ( CollHelper.isAllowed( routingCode, msgType,  errMsg) ) {
			System.out.println(" -- Passed!");
		} else {
			System.out.println(" -- Blocked: " + errMsg[0] );
		}
	}
	
    public static void main( String[] args ) {
    	
		String logDir = new String("/Temp/TchCo");
		String cacheDumpFile = new String("fxr_TCHConnCacheDump.txt");
    	String rtfFile   = new String("/Temp/TchCo/rtfTemp.xml");
        System.out.println( "Starting...." );
        
		// The first argument, if given, is the number of timed reloads; a non-numeric value throws
		// NumberFormatException.
		int runs = args.length>0?Integer.parseInt(args[0]):DEFAULT_RUNS;

		
		String[] logString = new String[1];

		if ( ! CollHelper.init( "200000004A4", rtfFile, logString ) ) {
			System.out.println(logString[0]);
			System.exit(12);
		} else {
			System.out.println(logString[0]);
		}
		Timestamp ts1 = Timestamp.valueOf("2021-10-28 15:23:46");
		Timestamp ts2 = Timestamp.valueOf("2021-10-28 15:23:46");
		boolean test;
		test = ts1.after(ts2);
		ts1.setNanos( 499000000 );
		test = ts1.after( ts2 );
		
		checkIsAllowed( "111222333", "pacs.008" );
		
		CollHelper.setUnavailable( "CONNA", "2022-02-23T14:09:33" );
		
		checkIsAllowed( "111222333", "pacs.008" );
		checkIsAllowed( "111222333", "camt.029" );
		
		CollHelper.setTCHSuspended( "2022-02-23T14:09:33" );
		checkIsAllowed( "111222333", "pacs.008" );
		
		
		RTPCollHelper.dumpRoutingCollection(logDir, cacheDumpFile);
		System.out.println(RTPCollHelper.cacheToString());
		Set<String> avlbl = new HashSet<String>();
		Set<String> unavl = new HashSet<String>();
		Set<String> sgnon = new HashSet<String>();
		Set<String> sgnof = new HashSet<String>();
		Set<String> nrml = new HashSet<String>();
		Set<String> susp = new HashSet<String>();
		// All six sets are empty, so this feeds a snapshot with no unavailable, signed-off or
		// suspended ids, stamped with the current time.
		RTPCollHelper.updateRoutingCollection( avlbl, unavl, sgnon, sgnof, nrml, susp, Instant.now() );
		System.out.println(RTPCollHelper.cacheToString());
		
		
		
		//Creating a Scanner object
		Scanner scanner = new Scanner(System.in);
		
		//Prompt and wait for enter
		System.out.println("Hit enter to start...");
		// Blocks until Enter is pressed, so the reload timing starts only when the operator is
		// ready.
		String yourinput = scanner.nextLine();
		System.out.println( yourinput );
		
		long start = System.currentTimeMillis();
		for (int j=0; j<runs; ++j ) {
			if ( ! CollHelper.reloadRTF( logString ) ) {
				System.out.println(logString[0]);
				System.exit(12);
			}
		}
		scanner.close();
		CollTest.printResult("Routing File Reloads", start, runs);
		RTPCollHelper.dumpRoutingCollection(logDir, cacheDumpFile);
		
		checkIsAllowed( "111222333", "pacs.008" );
		
		// 14:19:33 is later than the 14:09:33 suspend, so updateTCHState accepts it and the next
		// check no longer fails on the network flag.
		CollHelper.setTCHNormal( "2022-02-23T14:19:33" );
		
		checkIsAllowed( "111222333", "pacs.008" );
		
		CollHelper.setAvailable( "CONNA", "2022-06-29T17:33:12" );
		checkIsAllowed( "111222333", "camt.029" );
				
		// Prints 000000555: %09d left-pads to the nine digits a routing code needs.
		System.out.println(String.format("%09d", 555));
		System.out.println( "Done!" );
	}
}
