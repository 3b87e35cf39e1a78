package com.callaza.soundstage.core.video;

import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * Runs numbered tasks, either on the calling thread or across a pool of worker
 * threads.
 */
public abstract class DecodeWorkers {

    /**
     * The most threads {@link #threadsFor(int)} gives.
     */
    public static final int MAX_THREADS = 4;

    /**
     * The cores {@link #threadsFor(int)} leaves to the rest of the program.
     */
    public static final int LEFT_TO_GAME = 2;

    /**
     * How many threads to run the tasks on.
     *
     * @param processors the cores the machine has.
     * @return at least one and at most {@link #MAX_THREADS}.
     */
    public static int threadsFor(int processors) {
        // For example, 8 cores give 4 threads, 4 cores give 2, and 2 cores give 1.
        return Math.max(1, Math.min(MAX_THREADS, processors - LEFT_TO_GAME));
    }

    /**
     * Runs {@code fill} for every task, returning once all of them are done.
     *
     * @param tasks how many tasks there are.
     * @param fill  runs a single task.
     */
    public abstract void run(int tasks, IntConsumer fill);

    /**
     * @return how many tasks this can run at once.
     */
    public abstract int parallelism();

    /**
     * @return workers that run every task on the calling thread, one at a time.
     */
    public static DecodeWorkers direct() {
        return Direct.INSTANCE;
    }

    /**
     * A pool of daemon threads which is not started until it is first used;
     * {@code preparation} is run on each thread as it starts.
     */
    public static DecodeWorkers pool(String name, int threads, Consumer<Thread> preparation) {
        return new Pool(name, threads, preparation);
    }

    private static final class Direct extends DecodeWorkers {

        static final Direct INSTANCE = new Direct();

        @Override
        public void run(int tasks, IntConsumer fill) {
            for (int task = 0; task < tasks; task++) {
                fill.accept(task);
            }
        }

        @Override
        public int parallelism() {
            return 1;
        }
    }

    /**
     * One call's tasks, shared by the threads that work on them.
     */
    private static final class Batch {

        /** The next task to hand out. */
        final AtomicInteger next = new AtomicInteger();
        /** The tasks not yet finished. */
        final AtomicInteger unfinished;
        /** The first failure of any task. */
        final AtomicReference<Throwable> failure = new AtomicReference<>();
        final IntConsumer body;
        final int tasks;
        /** The thread waiting for the batch to finish. */
        final Thread caller = Thread.currentThread();

        Batch(int tasks, IntConsumer body) {
            this.tasks = tasks;
            this.body = body;
            this.unfinished = new AtomicInteger(tasks);
        }

        /**
         * Does task after task until there are none left to take.
         *
         * @return whether this call finished the batch's last task.
         */
        boolean work() {
            boolean last = false;
            int task;
            // Several workers share one batch. Each takes a distinct task number, and numbers past
            // the end just stop the loop.
            while ((task = next.getAndIncrement()) < tasks) {
                try {
                    body.accept(task);
                } catch (Throwable t) {
                    // Only the first failure is kept. The remaining tasks still run.
                    failure.compareAndSet(null, t);
                }
                // The decrement runs even after a failure. Exactly one call sees the count reach
                // zero, so the caller is unparked once.
                if (unfinished.decrementAndGet() == 0) {
                    last = true;
                }
            }
            return last;
        }

        /**
         * Whether every task has been handed out.
         */
        boolean taken() {
            return next.get() >= tasks;
        }
    }

    private static final class Pool extends DecodeWorkers {

        private final String name;
        private final int threads;
        private final Consumer<Thread> preparation;

        private final ArrayDeque<Batch> queue = new ArrayDeque<>();
        private boolean started;

        Pool(String name, int threads, Consumer<Thread> preparation) {
            this.name = name;
            this.threads = Math.max(1, threads);
            this.preparation = preparation;
        }

        @Override
        public int parallelism() {
            return threads;
        }

        @Override
        public void run(int tasks, IntConsumer fill) {
            // Nothing is queued for an empty or negative count, and the call returns at once.
            if (tasks <= 0) {
                return;
            }
            Batch batch = new Batch(tasks, fill);
            boolean interrupted = false;
            // The lock guards both the queue and the started flag, so the threads are started only
            // once.
            synchronized (queue) {
                if (!started) {
                    start();
                }
                queue.addLast(batch);
                queue.notifyAll();
            }
            // Spurious returns from park are absorbed by rechecking the count. An unpark that
            // lands before the park leaves a permit, so the wait cannot miss the last task
            // finishing.
            while (batch.unfinished.get() > 0) {
                LockSupport.park(this);
                // Clearing the flag keeps park from returning at once on every later pass. The
                // interrupt is put back once the batch is done.
                if (Thread.interrupted()) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
            Throwable failure = batch.failure.get();
            if (failure instanceof RuntimeException) {
                throw (RuntimeException) failure;
            }
            if (failure instanceof Error) {
                throw (Error) failure;
            }
            // A checked throwable is wrapped, since run declares none.
            if (failure != null) {
                throw new IllegalStateException(failure);
            }
        }

        private void start() {
            started = true;
            for (int i = 1; i <= threads; i++) {
                Thread thread = new Thread(this::loop, name + '-' + i);
                // Daemon threads do not keep the program alive when it exits.
                thread.setDaemon(true);
                thread.start();
            }
        }

        private void loop() {
            try {
                preparation.accept(Thread.currentThread());
            } catch (RuntimeException ignored) {
                // A failed preparation does not stop the thread from working.
            }
            while (true) {
                Batch batch;
                synchronized (queue) {
                    // A batch stays at the head until every task is handed out, so idle workers
                    // join the same batch.
                    while ((batch = queue.peekFirst()) == null) {
                        try {
                            queue.wait();
                        } catch (InterruptedException ignored) {
                            // An interrupt ends the worker thread for good.
                            return;
                        }
                    }
                }
                if (batch.work()) {
                    LockSupport.unpark(batch.caller);
                }
                // Another worker may already have removed the batch. Removing it again does
                // nothing, since Batch keeps identity equality.
                synchronized (queue) {
                    if (batch.taken()) {
                        queue.remove(batch);
                    }
                }
            }
        }
    }
}
