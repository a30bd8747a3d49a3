/*
 * Runs five sleeping tasks on a five-thread pool and polls a shared concurrent map every ten
 * seconds, printing which tasks have flagged themselves done. Once all have, it shuts the pool
 * down and loops until the pool reports termination. Each task sets its own map entry to true as
 * its last step, and that flag is the only signal the polling loop reads.
 */
package com.dalvaza.enovia.api.rest.client;

import com.dalvaza.papi.enovia.commons.utils.DateTimeDisplay;
import com.dalvaza.papi.enovia.commons.utils.DateTimeWrapper;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class TestThreads {
  /**
   * Runs a few sleeping tasks in a fixed thread pool and reports their status until all are done.
   */
  //@formatter:off
  public static void main(String[] args) {
    ExecutorService executorService =
        Executors.newFixedThreadPool(5);

    List<Runnable> runnables = Lists.newArrayList();
    // A concurrent map, because the pool threads write entries while the main thread iterates over
    // them.
    Map<String, Boolean> threadStatus = Maps.newConcurrentMap();
    for (int i = 1; i <= 5; i++) {
      String threadName = "Thread-"+ i;
      final int index = i;
      threadStatus.put(threadName, false);
      Runnable runnable = new Runnable() {
        @Override
        public void run() {
          // Task number index sleeps 3 + index periods of 20 seconds, so Thread-1 runs for about
          // 80 seconds and Thread-5 for about 160. Interrupts are swallowed, so the loop always
          // runs to its end.
          for (int i=0; i < 3 + index; i++) {
            try {
              TimeUnit.SECONDS.sleep(20);
            } catch (InterruptedException e) {
            }
          }
          // Set thread status to terminated
          threadStatus.put(threadName, true);
          System.out.println(threadName +" terminated");
        }
      };
      runnables.add(runnable);
      executorService.execute(runnable);
    }

    boolean isAlive = true;
    while (isAlive) {
      // Starts true and is ANDed with each flag, so it stays true only if every task has set its
      // entry.
      boolean isDead = true;
      for (Map.Entry<String, Boolean> e : threadStatus.entrySet()) {
        // Are all threads dead?
        isDead = isDead && e.getValue();
        if (e.getValue()) {
          System.out.println(e.getKey() +" is terminated");
        } else {
          System.out.println(e.getKey() +" is running");
        }
      }
      isAlive = !isDead;
      System.out.println("--------------------------");
      try {
        TimeUnit.SECONDS.sleep(10);
      } catch (InterruptedException e) {
      }
    }

    System.out.println("[" + DateTimeWrapper.now()
        .print(new DateTimeDisplay())
        + "] "
        + "waiting for tasks completions");
    // Before shutdown() both checks print, since an executor only reports terminated, and shut
    // down, after shutdown has been requested.
    if (!executorService.isTerminated()) {
      System.out.println("ThreadPool is not terminated");
    }
    if (!executorService.isShutdown()) {
      System.out.println("ThreadPool is not shutdown");
    }
    executorService.shutdown();
    if (!executorService.isTerminated()) {
      System.out.println("ThreadPool is not terminated");
    }
    if (!executorService.isShutdown()) {
      System.out.println("ThreadPool is not shutdown");
    }

    // The pool threads can still be finishing after they set their flags, so this loop polls until
    // isTerminated() turns true.
    while (!executorService.isTerminated()) {
      System.out.println("[" + DateTimeWrapper.now()
          .print(new DateTimeDisplay())
          + "] "
          + "waiting for termination");
    }
    System.out.println("[" + DateTimeWrapper.now()
        .print(new DateTimeDisplay())
        + "] "
        + "THE END");
  }
  //@formatter:on
}
