/*
 * Wraps one Player release call as a WorkerTask. run passes the task to SafeRunnable.runSafely,
 * onRun calls Player.release on the stored player, and onError defers to WorkerTaskDefaults.
 */
package task.dispatch;

import runner.SafeRunnable;

import worker.WorkerTask;
import worker.WorkerTaskDefaults;

public final class PlayerReleaseTask implements WorkerTask {
    public final Player owner;

    public PlayerReleaseTask(Player player) {
        this.owner = player;
    }

    @Override
    public void run() {
        SafeRunnable.runSafely(this);
    }

    @Override
    public final void onRun() {
        Player.release(this.owner);
    }

    @Override
    public void onError(Throwable error) {
        WorkerTaskDefaults.onError(this, error);
    }
}
