/*
 * Runs a console check of the participant blocking logic against a routing file. It initialises
 * CollHelper, calls isAllowed for one nine-digit routing code as participant and TCH states
 * change, and dumps and prints the cache. It then waits for Enter and times a number of routing
 * file reloads. init must run before anything else, since it records our participant id and loads
 * the file.
 */
package com.ibm.fxr.tch.connector;

import com.ibm.broker.plugin.MbTimestamp;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;

public class CollTest {

	private static final String COPYRIGHT = "Licensed Materials - Property of IBM Copyright IBM Corporation 2017, 2021. All Rights Reserved. US Government Users Restricted Rights- Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

	private final static Integer DEFAULT_RUNS = 1;

	/**
	 * Average per run uses integer division, so 250 ms over 4 runs prints 62.
	 */
	private static void printResult(String func, long start, long runs) {
		long duration = System.currentTimeMillis() - start;
		System.out.println(func + " took: " + duration + " --> " + runs + " iterations = " + (duration / (runs)) + " ms/reload");
	}


	/**
	 * errMsg is a one-element out parameter that isAllowed fills with the reason when it blocks.
	 */
	static void checkIsAllowed (String participantCode, String type) {
		String[] errMsg = new String[1];
		System.out.print ("--> isAllowed: " + participantCode);
		if (CollHelper.isAllowed (participantCode,type,errMsg))
			System.out.println (" -- Passed!");
		else
			System.out.println(" -- Blocked: " + errMsg[0]);					
		
		return;
	}
	
	public static void main(String[] args) {
		String logDir = new String ("/Temp/TchCo");
		String cacheDumpFile = new String ("fxr_TCHConnCacheDump.txt");
		String rtfFile  = new String ("/Temp/TchCo/rtfTemp.xml");

		System.out.println("Starting....");

		// The optional first argument sets how many reloads are timed.
		int runs;
		if (args.length>0)
			runs = Integer.parseInt(args[0]) ;
		else
			runs = DEFAULT_RUNS;
		
		String logString[]=new String[1];
		
		// On failure logString holds the error and the program exits with code 12.
		if(!CollHelper.init("200000004A4",rtfFile,logString)) {
			System.out.println(logString[0]);
			System.exit(12);
		} else
			System.out.println(logString[0]);
			
		

		Timestamp testTS1 = Timestamp.valueOf("2021-10-28 15:23:46");
		Timestamp testTS2 = Timestamp.valueOf("2021-10-28 15:23:46");

		// Timestamp.after is strict, so equal times give false; once 499000000 nanos are set,
		// testTS1 is later.
		boolean test = testTS1.after(testTS2);
		testTS1.setNanos(499000000);
		test = testTS1.after(testTS2);
		
		checkIsAllowed ("111222333","pacs.008");

		CollHelper.setUnavailable("TONI", new MbTimestamp(2021,9,10,12,0,0));

		checkIsAllowed ("111222333","pacs.008");
		checkIsAllowed ("111222333","camt.029");

		// While TCH is suspended, isAllowed blocks every call before it looks at the routing code,
		// so the checks at 282 and 323 report the suspend state.
		CollHelper.setTCHSuspended();	

		checkIsAllowed ("111222333","pacs.008");

		// dump the cache to a file
		RTPCollHelper.dumpRoutingCollection(logDir, cacheDumpFile);
		// Test to print the cache
		System.out.println(RTPCollHelper.cacheToString());

		
		Set<String> avlbl = new HashSet<String>();
		Set<String> unavl = new HashSet<String>();
		Set<String> sgnon = new HashSet<String>();
		Set<String> sgnof = new HashSet<String>();
		Set<String> nrml  = new HashSet<String>();
		Set<String> susp  = new HashSet<String>();

		// Six empty sets are passed with the current time, and the cache is printed again
		// afterwards.
		RTPCollHelper.updateRoutingCollection(avlbl, unavl, sgnon, sgnof, nrml, susp,new Date());
		
		System.out.println(RTPCollHelper.cacheToString());


		Scanner scanner = new Scanner(System.in);
		System.out.println("Hit enter to start...");
		// Reads a single line and breaks, so timing starts only after Enter.
		while (true) {
			String yourinput = scanner.nextLine();
			System.out.println(yourinput);
			break;
		}
		long startTime = System.currentTimeMillis();
		for (int run=0;run<runs;run++) {
			if(!CollHelper.reloadRTF(logString)) {
				System.out.println(logString[0]);
				System.exit(12);
			}
		}
		scanner.close();
		printResult("Routing File Reloads", startTime, runs);

		
		
		RTPCollHelper.dumpRoutingCollection(logDir,cacheDumpFile);
		
		checkIsAllowed ("111222333","pacs.008");

		// set TCH back to normal
		CollHelper.setTCHNormal();
		
		checkIsAllowed ("111222333","pacs.008");

		// later timestamp so the update is accepted
		CollHelper.setAvailable("TONI", new MbTimestamp(2021,10,10,12,0,0));

		checkIsAllowed ("111222333","camt.029");

		
		// %09d pads 555 to 000000555, the nine characters isAllowed requires.
		System.out.println (String.format("%09d", 555)); 
		System.out.println("Done!");
	}

}
