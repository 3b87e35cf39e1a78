// Stand-in for Minecraft's BlockableEventLoop: a game thread with a task queue.
package net.minecraft.util.thread;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public abstract class BlockableEventLoop<R extends Runnable> implements Executor {
    private final String name;
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    protected volatile Thread thread;

    protected BlockableEventLoop(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == thread;
    }

    @Override
    public void execute(Runnable task) {
        // With no thread set, tasks run inline; otherwise all queue, even ones from the loop
        // thread, which Minecraft runs directly.
        if (thread == null) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    public CompletableFuture<Void> submit(Runnable task) {
        return CompletableFuture.runAsync(task, this);
    }

    /** Runs every task queued so far, on the loop's thread. */
    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }
}
