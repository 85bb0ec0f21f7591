package app.download;

/**
 * Re-requests an artist image after ArtistImageTask gave up for now: mode 0 after a rate limit,
 * mode 1 after a network failure. Both ask the cache again with the task's priority.
 */
public final class RefreshTask implements Runnable {
    public final ArtistImageTask task;
    public final int mode;

    public RefreshTask(ArtistImageTask task, int mode) {
        this.task = task;
        this.mode = mode;
    }

    @Override
    public final void run() {
        task.cache.requestImage(task.artistName, task.priority == 0, false);
    }
}
