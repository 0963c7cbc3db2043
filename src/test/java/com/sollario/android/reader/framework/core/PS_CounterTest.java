/*
 * Specifies PS_Counter: built with a job count and a callback, it reports exactly once, passing
 * true only if every dec before the count ran out passed true. The first test covers a zero count,
 * which reports success during construction, dec calls after the report, and a failure in the
 * middle. The second has four threads each call dec 100 times on a counter of 400 and expects one
 * report. All reports land in the heard list.
 */
package com.sollario.android.reader.framework.core;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(stubs.host.HostRunner.class)
public class PS_CounterTest {

    /**
     * Shared by every counter a test builds, so each section clears it first.
     */
    private final List<Boolean> heard = new ArrayList<Boolean>();

    private PS_Counter counter(int count) {
        return new PS_Counter(count, success -> heard.add(success));
    }

    @Test
    public void reportsOnceWhenLastJobEndsAndFailsIfAnyFailed() {
        counter(0);
        assertEquals("no jobs: success at once", List.of(true), heard);

        heard.clear();
        PS_Counter ok = counter(2);
        ok.dec(true);
        assertTrue("not before the last job", heard.isEmpty());
        ok.dec(true);
        // This third dec is past the count of 2; its false must neither change the reported result
        // nor report again.
        ok.dec(false);
        assertEquals("once, late decs ignored", List.of(true), heard);

        heard.clear();
        PS_Counter failed = counter(3);
        failed.dec(true);
        failed.dec(false);
        failed.dec(true);
        // The failure in the middle is held until the third dec ends the count, then reported as
        // false.
        assertEquals("one failure fails the lot", List.of(false), heard);
    }

    @Test
    public void concurrentDecsReportOnce() throws Exception {
        // 4 threads × 100 decs = 400, exactly the count, so only the final dec may report; a lost
        // or doubled decrement would show as no report or two.
        PS_Counter counter = counter(400);
        List<Thread> threads = new ArrayList<Thread>();
        for (int t = 0; t < 4; t++) {
            threads.add(new Thread(() -> {
                for (int i = 0; i < 100; i++) {
                    counter.dec(true);
                }
            }));
        }
        for (Thread thread : threads) {
            thread.start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        assertEquals(List.of(true), heard);
    }
}
