package com.belvotix.ecomes.server;

import java.util.Calendar;

/**********************************************************
 * class com.belvotix.ecomes.server.eComesTimer
 *********************************************************/
public class eComesTimer implements Runnable {

	static boolean		running   = false;
	static Thread		timerThread = null;
	static long			sleepTime = 1000*60*60;
	static boolean		initSleep = true;

	//====================================================
	// start method
	//====================================================
	synchronized void start()
	{
		if (running)
			return;
		
		timerThread = new Thread(this, "eComesTimer");
		try {
			timerThread.setDaemon(true);
		} catch (Exception e) {}
		timerThread.start();
		running = true;
	}

	//====================================================
	// stop method
	//====================================================
	synchronized void stop()
	{
		running = false;
		timerThread.interrupt();
		timerThread = null;
	}

	//====================================================
	// run method
	//====================================================
	public void run() {
		// This is the Time Mechanism for any user defined sequential execution time.
		try {
			while(running)
			{
				if (initSleep)
				{
					long msTime = System.currentTimeMillis();
					Thread.currentThread().sleep(sleepTime - (msTime % sleepTime));
					// Set the hourly loop.
					initSleep = false;
				}
				else
				{
					int iHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
					try {
						notifyAllObjects(iHour);
					} catch (RuntimeException e) {
						// A failed update is logged and the hourly loop goes on.
						eComesServerServlet.logger.log(e);
					}
					// Wait for 1 hour.
					Thread.currentThread().sleep(sleepTime);
					if (iHour==0 || 24==iHour)
					{
						initSleep = true;					
					}
				}
			}
		} catch (Exception e) { }
	}
	//====================================================
	// This function will call all the object's notify()
	//====================================================
	void notifyAllObjects(int iHour)
	{
		// Record the all the meter counter.
		MeteringManager.update(iHour);
	}
}
