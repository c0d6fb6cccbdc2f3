/*
 * Wraps one Player attach call as a WorkerTask. run passes the task to SafeRunnable.runSafely,
 * onRun calls Player.attach with the stored player and view group, and onError defers to
 * WorkerTaskDefaults.
 */
package task.dispatch;

import android.view.ViewGroup;

import runner.SafeRunnable;

import worker.WorkerTask;
import worker.WorkerTaskDefaults;

public final class PlayerAttachTask implements WorkerTask {
    public final Player owner;

    public final ViewGroup view;

    public PlayerAttachTask(Player player, ViewGroup viewGroup) {
        this.owner = player;
        this.view = viewGroup;
    }

    @Override
    public void run() {
        SafeRunnable.runSafely(this);
    }

    @Override
    public final void onRun() {
        Player.attach(this.owner, this.view);
    }

    @Override
    public void onError(Throwable error) {
        WorkerTaskDefaults.onError(this, error);
    }
}
