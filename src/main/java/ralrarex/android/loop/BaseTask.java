package ralrarex.android.loop;

import ralrarex.android.task.Task;
import ralrarex.android.ui.GameScreen;
import ralrarex.android.ui.RenderCanvas;

public abstract class BaseTask implements Task {
    
    /**
     * The ID of this task.
     */
    protected int taskId;
    
    /**
     * Title and message start as empty strings rather than null.
     */
    protected String title = "";
    
    protected String message = "";
    
    /**
     * The task loop responsible for the execution of this task.
     */
    protected GameLoop listener;
    
    /**
     * The state of this task.
     */
    protected int state;
    
    /**
     * Extra state if needed.
     */
    protected int stage;

    /**
     * Constructs an abstract task with the specified identifier.
     * 
     * @param tid The task identifier.
     */
    public BaseTask(int tid) {
        taskId = tid;
    }
    
    public abstract void execute(RenderCanvas rc);
    public abstract boolean canExecute();

    /**
     * Finish this task and chain the next.
     * 
     * @param task The next task to chain to.
	 *  
     * @return True, always.
     */
    public final boolean chain(BaseTask task) {
        // Replace the task with the next task.
        if (listener != null) {
            // Without a loop this does nothing, yet it still returns true, so perform can end with
            // return chain(next).
            listener.replaceTask(this, task);
        }
        return true;
    }
    
    /**
     * Perform this task from within the task loop.
     * 
     * @return Whether or not this task was perform.
     * 
     * @throws Exception
     *             If something unfortunate happens.
     */
    public abstract boolean perform() throws Exception;
    
    public final void showMessage(String pTitle, String pMessage) {
        // A detached task neither records nor displays the message.
        if (isAttached()) {
            title = pTitle;  message = pMessage;
            GameScreen.getInstance().setTitle(pTitle, pMessage);
        }
    }
    
    public abstract boolean isCancelable();
    public abstract boolean isRetryable();
    
    /**
     * A successfully responding task calls this when finished.
     * 
     * @return
     *         True, always.
     */
    public final boolean finish() {
        // Like chain, this does nothing without a loop but still returns true.
        if (listener != null) {
            listener.finishTask(this);
        }
        return true;
    }
    
    /**
     * Returns whether this task is currently attached to a game loop.
     * 
     * @return True if attached to a game loop, false otherwise.
     */
    public final boolean isAttached() {
        // A task is attached only when a loop is set and GameLoop still reports the task as
        // active.
        return listener == null ? false : GameLoop.isActive(this);
    }
    
    /**
     * Returns the unique task identifier.
     * 
     * @return The unique task identifier.
     */
    public final int getTaskId() {
        return taskId;
    }
    
    /**
     * Returns whether this task is currently running.
     * 
     * @return True if the task state is 3, 1 or 2, otherwise false.
     */
    public final boolean isRunning() {
        // Any other state value, including the initial 0, counts as not running.
        return state == 3 || state == 1 || state == 2;
    }
}
