/*
 * Wraps one drawable-apply step as a WorkerTask. run passes the task to SafeRunnable.runSafely,
 * onRun calls ModifyDrawableFactory.applyDrawable with the stored owner and drawable, and onError
 * defers to WorkerTaskDefaults.
 */
package drawable.task;

import android.graphics.drawable.Drawable;

import runner.SafeRunnable;

import worker.WorkerTask;
import worker.WorkerTaskDefaults;

public final class DrawableApplyTask implements WorkerTask {
    public final ModifyDrawableFactory owner;

    public final Drawable out;

    public DrawableApplyTask(ModifyDrawableFactory modifyDrawableFactory, Drawable drawable) {
        this.owner = modifyDrawableFactory;
        this.out = drawable;
    }

    @Override
    public void run() {
        SafeRunnable.runSafely(this);
    }

    @Override
    public final void onRun() {
        ModifyDrawableFactory.applyDrawable(this.owner, this.out);
    }

    @Override
    public void onError(Throwable error) {
        WorkerTaskDefaults.onError(this, error);
    }
}
