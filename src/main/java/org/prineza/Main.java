/*
 * Accepts one TCP connection on port 3335, reads that client's lines up to the first empty line or
 * end of stream, and prints them as a list; main builds an instance and runs this listener. Two
 * private helpers work on instance state. One runs three threads over a map of per-user
 * ReentrantLocks. The other runs a network task on a one-thread pool, cancels it from a timer
 * thread, then queues a second task and shuts the pool down.
 */
package org.prineza;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.NotNull;
import org.prineza.classes.MyLog;

public class Main {
    static MyLog logger = new MyLog(Main.class);

    public static void main(String[] args) throws Exception {
        Main main = new Main();
        main.startListening();

    }

    public void startListening() throws IOException {

        // Binds port 3335 on all local addresses and blocks in accept() until one client connects;
        // only that single connection is read before the method returns.
        ServerSocket serverSocket = new ServerSocket(3335);
        Socket s = serverSocket.accept();
        // InputStreamReader without a charset decodes with the platform default, so how non-ASCII
        // bytes come out depends on the host.
        BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream()));
        List<String> lines = new ArrayList<>();
        String line = null;
        // read header lines until an empty line or end of stream
        while ((line = reader.readLine()) != null && !line.isEmpty()) {
            lines.add(line);
        }
        // List.toString prints the lines comma-separated in square brackets, e.g. the two lines
        // GET / and Host: x print as [GET /, Host: x].
        System.out.println(lines);
    }


    /**
     * Per-user locks keyed by name; startThread fills it before starting any thread, and
     * Thread.start makes those puts visible to the threads that read the map.
     */
    private Map<String, Lock> loks = new HashMap<>();

    private void startThread() throws InterruptedException {
        loks.put("userA", new ReentrantLock());
        loks.put("userB", new ReentrantLock());


        // Holds the "userA" lock for two seconds; lock() and unlock() stay inside the null check.
        Thread t = new Thread(() -> {
            var lok1 = loks.get("userA");
            try {
                if (lok1 != null) {
                    lok1.lock();
                    Thread.sleep(2000);
                    System.out.println("userA1 done");
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                if (lok1 != null) {
                    lok1.unlock();
                }
            }
        });
        t.start();

        // Shares the userA lock with t, so whichever thread locks it second has to wait; if t
        // wins, this one waits about two seconds for t's unlock.
        Thread t2 = new Thread(() -> {
            var lok = loks.get("userA");
            try {
                if (lok != null) {
                    lok.lock();
                    System.out.println("userA2 done");
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                if (lok != null) {
                    lok.unlock();
                }
            }
        });
        t2.start();

        // Uses the separate userB lock, so it runs without waiting on either userA thread.
        Thread t3 = new Thread(() -> {
            var lok = loks.get("userB");
            try {
                if (lok != null) {
                    lok.lock();
                    System.out.println("userB done");
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                if (lok != null) {
                    lok.unlock();
                }
            }
        });

        t3.start();
    }




    private LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    /**
     * One core and one maximum thread over an unbounded queue: tasks run one at a time in
     * submission order, and later ones wait in the queue.
     */
    private ThreadPoolExecutor mExecutorService = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, queue);

    private Future mFuture;

    private void startService() {


        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    System.out.println("started");
                    URLConnection connection = new URL("https://relay.example:4949").openConnection();
                    connection.connect();
                    System.out.println("connected");
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        };

        // Keeps the Future so the timer thread below can cancel it; cancel(true) also interrupts
        // the pool thread if the task is running at that moment.
        mFuture = mExecutorService.submit(r);
        // cancel the connection task after two seconds
        new Thread(() -> {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            mFuture.cancel(true);


            mExecutorService.remove(r);
        }).start();

        try {
            // get() blocks the caller until the task ends; a cancellation surfaces as
            // CancellationException and a task failure as ExecutionException, and both are caught
            // and printed the same way.
            mFuture.get();
        } catch (Exception e) {
            System.out.println("canceedl");
        }


        mExecutorService.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                System.out.println("second");
                return null;
            }
        });
        // shutdown() refuses new submissions but still runs tasks already queued, so the second
        // task still runs.
        mExecutorService.shutdown();
    }


    static class Client implements Runnable {
        private Socket mSocket;

        public Client(Socket socket) {
            mSocket = socket;
        }

        @Override
        public void run() {

        }
    }

    static class CleanExecutor implements Executor {
        @Override
        public void execute(@NotNull Runnable command) {

        }
    }
}
