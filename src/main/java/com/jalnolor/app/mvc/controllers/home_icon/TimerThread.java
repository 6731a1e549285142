/*
 * Background timer that repeatedly counts a fixed number of one-second sleeps and, at the end of
 * each cycle, sends message 1 to the given handler. Its volatile fields let another thread steer
 * it. Resetting timeCounted lengthens the running cycle, skipCurrentThreadLoop suppresses one
 * cycle's message, and shouldStopThread ends the loop after the current sleep without a message.
 */
package com.jalnolor.app.mvc.controllers.home_icon;

import android.os.Handler;
import android.util.Log;

class TimerThread extends Thread{
    private final int totalSecondsToBeCounted;
    public volatile boolean skipCurrentThreadLoop;
    public volatile boolean shouldStopThread;
    public volatile int timeCounted;
    private final Handler endOfCycleResponseReceive;
    //ctor
    public TimerThread(int totalSecondsToBeCounted, Handler endOfCycleResponseReceive) {
        this.totalSecondsToBeCounted = totalSecondsToBeCounted;
        skipCurrentThreadLoop = false;
        shouldStopThread = false;
        this.endOfCycleResponseReceive = endOfCycleResponseReceive;
        timeCounted = 0;
    }

    @Override
    public void run() {
        super.run();


        while (!shouldStopThread) {
            // reset the skip flag and the counter for the new cycle
            skipCurrentThreadLoop = false;
            timeCounted = 0;


            while (timeCounted < totalSecondsToBeCounted) {
                try {
                    sleep(1000);// one second
                    timeCounted++;

                    if(shouldStopThread){
                        // Forces the inner loop to end right after this sleep.
                        timeCounted = totalSecondsToBeCounted;
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // A stop during the cycle also blocks the message, so no swipe is sent after onStop.
            if(!skipCurrentThreadLoop && !shouldStopThread) {

                //notify the handler that a cycle has ended so it can act on the UI thread
                endOfCycleResponseReceive.sendEmptyMessage(1);
            }else{

                Log.w("TimerThread", "skipped Loop execution");
            }
        }

        Log.w("TimerThread", "Killed thread");
    }
}
