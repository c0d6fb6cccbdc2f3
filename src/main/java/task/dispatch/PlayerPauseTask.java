/*
 * Wraps one Player pause call as a WorkerTask. run passes the task to SafeRunnable.runSafely,
 * onRun calls Player.pause on the stored player, and onError defers to WorkerTaskDefaults.
 */
package task.dispatch;

import runner.SafeRunnable;

import worker.WorkerTask;
import worker.WorkerTaskDefaults;

public final class PlayerPauseTask implements WorkerTask {
    public final Player owner;

    public PlayerPauseTask(Player player) {
        this.owner = player;
    }

    @Override
    public void run() {
        SafeRunnable.runSafely(this);
    }

    @Override
    public final void onRun() {
        Player.pause(this.owner);
    }

    @Override
    public void onError(Throwable error) {
        WorkerTaskDefaults.onError(this, error);
    }
}
