/*
 * Polls the admin endpoint with a Ping once per second until a non-null reply arrives or args[0]
 * milliseconds pass, then exits with 0 on a reply and 1 otherwise.
 */
package com.bradato.client;

import com.bradato.sdk.admin.Ping;
import com.bradato.sdk.admin.PingResponse;
import com.bradato.util.MessageUtils;

/**
 * Small tool that waits until the bradato server answers a ping or the given timeout runs out.
 */
public class BradatoMonitor {

	public static void main(String[] args)
	{
		int baseport = Integer.getInteger("bradato.baseport", 17000);
		long timeout   = Long.valueOf(args[0]).longValue();
		long start     = System.currentTimeMillis();
		// The admin port is three above the base port, for example 17003 with the default base
		// port of 17000.
		final String uri    = "http://localhost:" + (baseport + 3) + "/admin";
		
		int rv = 0;
		System.out.println("Waiting for " + uri + "to startup");
		while (System.currentTimeMillis() - start < timeout) {
		   System.out.println("Trying to talk to bradato");
			try {
				PingResponse resp = (PingResponse)MessageUtils.send(new Ping(null), uri);
				// Stays 1 when the reply is null, so the loop keeps polling.
				rv = 1;
				if (resp != null) {
				   System.out.println("\nrunning!");
					rv = 0;
					break;
				}
				
			} catch (Exception e) {
			   System.out.print(".");
				rv = 1;
			}

			try {Thread.sleep(1000L);} catch (Exception e) {}
		}
		System.out.println("DONE!!!!");
		System.exit(rv);
	}
}
