/*
 * Runs a stack of tasks one frame at a time: runFrame drops ended tasks, starts newly added ones,
 * advances the top task and then draws the scene, while addTask, insertTaskAfter, removeTask and
 * finishTask edit the stack, possibly from other threads. Each task carries an integer state that
 * this code moves 0 → 1 → 2 → 3 and back to 1, with 4 meaning ended; ended tasks are only marked,
 * and runFrame removes them on a later call. An edit from a thread other than the one last running
 * runFrame uses a handshake: the editor sets lockRequested and waits until runFrame, inside its
 * draw loop, answers with lockAcknowledged. The GameScreen title follows the topmost task that has
 * not ended.
 */
package ralrarex.android.loop;

import android.app.KeyguardManager;
import android.content.Context;

import java.util.Vector;

import app.forms.ConnectForm;

import ralrarex.android.scene.SceneController;
import ralrarex.android.scene.Sprite;
import ralrarex.android.session.RalrarexService;
import ralrarex.android.ui.GameScreen;
import ralrarex.android.ui.HapticFeedback;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.MessageDialog;
import ralrarex.android.ui.RenderCanvas;
import ralrarex.android.ui.SoundPlayer;
import ralrarex.android.util.GrowableList;

public class GameLoop implements Runnable
{
	/**
	 * The previous frame's lock and focus values, compared in runFrame so haptic events fire only
	 * on a change, not on every frame.
	 */
	protected boolean wasKeyguardLocked;
	
	/**
	 * Ordered bottom to top: the last item is the top task, the only one runFrame performs.
	 */
	protected GrowableList tasks = new GrowableList();
	
	protected boolean shutdownRequested = false;
	/**
	 * When false, drawTasks draws only the top task; every stack edit sets it, and a failed draw
	 * leaves it set.
	 */
	protected boolean dirty = true;
	protected boolean skipDraw = false;
	protected boolean needsFlush = true;
	protected boolean wasFocused = true;
	
	protected BaseTask currentTask;
	protected BaseTask backgroundTask;
	protected BaseTask overlay;
	
	protected boolean exitRequested;
	protected boolean paused;
	protected boolean redrawRequested;
	protected boolean destroyed;
	protected Thread worker;
	protected int slowFrames;
	protected int slowStepCount;
	protected long lastStepTime;
	protected long lastGcTime;
	protected long gcDuration;
	
	/**
	 * Written by the editing thread and polled by the loop thread, hence volatile.
	 */
	protected volatile boolean lockRequested;
	protected volatile boolean lockAcknowledged;
	
	/**
	 * The thread that last entered runFrame; while it is null, edits take no handshake at all.
	 */
	protected Thread lockOwner;
	/**
	 * Set when a perform cycle begins and cleared once runFrame reaches prepareFrame, so
	 * syncLastTime runs once per cycle.
	 */
	protected boolean updating;
	
	// ループ側のスレッドが停止を確認するまで待つ
	private synchronized void acquireLock()
	{
		// Waits out any handshake still in progress before starting a new one; being synchronized,
		// only one editor at a time gets past here.
		while (lockRequested || lockAcknowledged)
		{
			try { Thread.sleep(1); } catch(Exception e) { }
		}
		
		lockAcknowledged = false;
		lockRequested = true;
		
		// The loop thread sets the acknowledgement only from the draw loop in runFrame, so this
		// call blocks until runFrame gets there.
		while (!lockAcknowledged)
		{
			try { Thread.sleep(1); } catch(Exception e) { }
		}
	}
	
	public final void drawOverlay(RenderCanvas cv)
	{
		// Resets translation and clip so the overlay draws in screen coordinates whatever the
		// scene left set; failures are swallowed so the frame still completes.
		cv.translate(0, 0);
		cv.resetClip();
		
		try
		{
			// With no overlay task set, the overlay is the connecting box the game shows while it
			// waits on the server (ShopForm's busy frames).
			if (overlay == null) ConnectForm.open(cv);
			else overlay.execute(cv);
		}
		catch (Exception e)
		{
		}
	}
	
	public static boolean isActive(BaseTask task)
	{
		// State 4 is the ended state across this class.
		return (task.state != 4);
	}
	
	public final int indexOf(BaseTask task)
	{
		return tasks.indexOf(task);
	}
	
	public final void drawTasks(RenderCanvas cv)
	{
		boolean failed = false;
		try
		{
			for (int i = 0; i < tasks.size; i++)
			{
				BaseTask task = (BaseTask)tasks.items[i];
				
				// With dirty false only the top task runs; for three tasks that is index 2 alone.
				if (!dirty && i != tasks.size - 1) continue;
				
				try
				{
					currentTask = task;
					
					// Not-started (0) and ended (4) tasks are skipped; the finally still clears
					// currentTask.
					if (task.state == 0 || task.state == 4) continue;
					
					task.execute(cv);
				}
				catch (Exception e)
				{
					failed = true;
				}
				finally
				{
					currentTask = null;
				}
			}
		}
		catch (Exception e)
		{
		}
		
		// Any failing task keeps dirty set, so the next call redraws the whole stack.
		dirty = failed;
	}
	
	public final boolean replaceTask(BaseTask oldTask, BaseTask newTask)
	{
		// The old task stays in the stack; the new one is placed directly above it.
		return insertTaskAfter(oldTask, newTask);
	}
	
	public final BaseTask getTask(int index)
	{
		return (BaseTask)tasks.items[index];
	}
	
	public void stop()
	{
		// runFrame acts on this flag by asking the top task's finish() on each call until it
		// returns true.
		shutdownRequested = true;
		GameScreen gs = GameScreen.getInstance();
		
		SceneController sc = gs.getSceneController();
		if (sc != null) sc.step();
		
		gs.refresh();
	}
	
	protected GameLoop()
	{
		
	}
	
	public final boolean removeTask(BaseTask task)
	{
		if (!destroyed)
		{
			// Only an edit from a thread other than the loop owner needs the handshake; the loop
			// thread edits directly.
			boolean otherThread = (lockOwner != null && lockOwner != Thread.currentThread());
			
			if (otherThread) acquireLock();
			
			try
			{
				int i = tasks.indexOf(task);
				
				if (i != -1)
				{
					tasks.removeAt(i);
				}
				
				// Every task left in the stack is marked ended, so only the given task survives.
				for (int j = 0; j < tasks.size; j++)
				{
					BaseTask otherTask = (BaseTask)tasks.items[j];
					otherTask.state = 4;
				}
				
				// A task not already in the stack is added fresh with state 0 through
				// insertTaskAfter.
				if (i == -1)
				{
					// The handshake is released first, since insertTaskAfter takes it again.
					if (otherThread) lockRequested = false;
					otherThread = false;
					insertTaskAfter(null, task);
				}
				else
				{
					// A task already present goes back on top with its state unchanged.
					tasks.add(task);
					
					GameScreen gs = GameScreen.getInstance();
					gs.setTitle(task.title, task.message);
				}
			}
			finally
			{
				if (otherThread) lockRequested = false;
			}
		}
		
		return true;
	}
	
	public final boolean insertTaskAfter(BaseTask oldTask, BaseTask newTask)
	{
		if (!destroyed)
		{
			boolean otherThread = (lockOwner != null && lockOwner != Thread.currentThread());
			
			if (otherThread) acquireLock();
			
			try
			{
				// Removing first turns re-inserting a present task into a move, never a duplicate.
				int i = tasks.indexOf(newTask);
				
				if (i != -1)
				{
					tasks.removeAt(i);
				}
				
				int j = -1;
				
				// An anchor that is not started or has ended is ignored, and the new task goes on
				// top.
				if (oldTask != null && oldTask.state != 0 && oldTask.state != 4)
				{
					j = tasks.indexOf(oldTask);
				}
				
				// Only a task new to the stack is reset to 0; a moved one keeps its state.
				if (i == -1)
				{
					newTask.state = 0;
				}
				
				if (j != -1)
				{
					// For [A, B, C] with active anchor B, the new task N lands at index 2, giving
					// [A, B, N, C].
					tasks.insert(newTask, j + 1);
				}
				else
				{
					tasks.add(newTask);
				}
				
				this.dirty = true;
				
				if (tasks.size == 1 || ((BaseTask)tasks.items[0]).state == 4)
				{
					GameScreen.getInstance().setTitle("", "");
				}
				
				BaseTask last = getTopTask();
				
				// The title always ends up as the top task's, even when the new task was inserted
				// lower.
				GameScreen.getInstance().setTitle(last.title, last.message);
				
				newTask.listener = this;
			}
			finally
			{
				if (otherThread) lockRequested = false;
			}
		}
		
		return true;
	}
	
	protected void onTaskStarted()
	{
		
	}
	
	public final boolean addTask(BaseTask task)
	{
		return insertTaskAfter(null, task);
	}
	
	protected void prepareFrame()
	{
		GameScreen gs = GameScreen.getInstance();
		
		// needsFlush set to false skips one flush; it is set to true again right after.
		if (this.needsFlush) gs.flush();
		
		this.needsFlush = true;
		
		GameScreen.tickAll();
		
		gs.tick();
		
		long curTime = System.currentTimeMillis();
		// i is seconds since the last collection and j is a tenth of its duration in milliseconds:
		// a 200 ms collection gives j = 20, so the next one runs after 40 s, or after 15 s if
		// under 2 MB is free. With lastGcTime still 0, the first frame collects, and a clock
		// moving backwards (i < 0) forces one too.
		long i = (curTime - this.lastGcTime) / 1000;
		long j = this.gcDuration * 100 / 1000;
		
		if (i < 0 || i > 20 + j || i > j / 2 + 5 && Runtime.getRuntime().freeMemory() < 2048 * 1024)
		{
			long t0 = System.currentTimeMillis();
			
			System.gc();
			
			long t1 = System.currentTimeMillis();
			
			this.gcDuration = t1 - t0;
			this.lastGcTime = curTime;
		}
	}
	
	public final boolean finishTask(BaseTask task)
	{
		// An empty stack is left as is; a null task means the top task.
		if (tasks.size == 0) return true;
		
		boolean otherThread = (lockOwner != null && lockOwner != Thread.currentThread());
		
		if (otherThread) acquireLock();
		
		try
		{
			if (task == null)
			{
				task = (BaseTask)tasks.last();
			}
			
			// Only marked here; runFrame removes it later.
			task.state = 4;
			
			this.dirty = true;
			
			if (tasks.size > 1)
			{
				GameScreen gs = GameScreen.getInstance();
				
				// Scans downward for the highest task not ended, shows its title, and returns a
				// state-3 task to 1 so it is performed again.
				for (int i = tasks.size - 1; i >= 0; i--)
				{
					BaseTask nextTask = (BaseTask)tasks.items[i];
					if (nextTask.state != 4)
					{
						gs.setTitle(nextTask.title, nextTask.message);
						
						if (nextTask.state == 3)
						{
							nextTask.state = 1;
						}
						
						break;
					}
				}
			}
		}
		finally
		{
			if (otherThread) lockRequested = false;
		}
		
		return true;
	}
	
	protected void onBeforeDraw()
	{
	
	}
	
	protected void onAfterDraw()
	{
	
	}
	
	/**
	 * Returns false after a step that changed the stack or performed the top task without drawing,
	 * true after a drawn or idle frame.
	 */
	public final boolean runFrame() throws Exception
	{
		RalrarexService service = RalrarexService.getInstance();
		
		try
		{
			// Recording the owner makes edits from other threads go through the handshake.
			lockOwner = Thread.currentThread();
			
			GameScreen gs = GameScreen.getInstance();
			IApplication app = IApplication.getInstance();
			
			if (tasks.size == 0)
			{
				return true;
			}
			else if (app.isTerminating())
			{
				tasks.clear();
				return true;
			}
			
			SoundPlayer sp = SoundPlayer.getInstance();
			HapticFeedback hf = HapticFeedback.getInstance();
			
			KeyguardManager km = (KeyguardManager)app.getSystemService(Context.KEYGUARD_SERVICE);
			
			boolean isKeyguardLocked = km.inKeyguardRestrictedInputMode();
			boolean isFocused = app.isForeground();
			
			if (hf != null)
			{
				if (isKeyguardLocked != wasKeyguardLocked)
				{
					if (isKeyguardLocked) hf.onEvent(2);
				}
				
				if (isFocused != wasFocused)
				{
					if (!isFocused) hf.onEvent(1);
				}
			}
			
			wasKeyguardLocked = isKeyguardLocked;
			wasFocused = isFocused;
			
			// While the device is locked or the app is in the background, sound is suspended and
			// each call just sleeps 100 ms.
			if (isKeyguardLocked || !isFocused)
			{
				sp.suspend();
				IApplication.sleep(100);
				
				return true;
			}
			else if (!app.hasWindowFocus())
			{
				IApplication.sleep(100);
				
				return true;
			}
			else
			{
				sp.resume();
				
				SceneController sc = gs.getSceneController();
				
				if (hf != null) hf.onActive();
				
				if (shutdownRequested)
				{
					BaseTask task1 = (BaseTask) tasks.last();
					
					try
					{
						currentTask = task1;
						if (task1.finish())
						{
							shutdownRequested = false;
						}
					}
					finally
					{
						currentTask = null;
					}
					
					return false;
				}
				
				// 終了済みのタスクを取り除く
				for (int j = tasks.size - 1; j >= 0; j--)
				{
					BaseTask task2 = (BaseTask) tasks.items[j];
					
					if (task2.state != 4) continue;
					
					try
					{
						currentTask = task2;
						
						if (task2.isCancelable() && task2.state == 4)
						{
							tasks.removeAt(j);
							// The keys of this frame were the ended task's: the task below does not take them again.
							GameScreen.flush();
						}
					}
					finally
					{
						currentTask = null;
					}
					
					if (sc != null)
					{
						Vector<Sprite> sprites = sc.getSprites();
						
						for (int k = 0; k < sprites.size(); k++)
						{
							Sprite sprite = sprites.elementAt(k);
							
							if (sprite.isDirty()) sprite.update();
						}
					}
					
					gs.refresh();
					
					return false;
				}
				
				// Starts at most one waiting task per call, with input disabled while canExecute
				// runs; the state becomes 1 only if canExecute agrees and the state is still 0.
				for (int j = 0; j < tasks.size; j++)
				{
					BaseTask task2 = (BaseTask) tasks.items[j];
					if (task2.state != 0) continue;
					
					app.setInputEnabled(false);
					
					try
					{
						currentTask = task2;
						if (task2.canExecute())
						{
							if (task2.state == 0) task2.state = 1;
						}
					}
					finally
					{
						app.setInputEnabled(true);
						
						currentTask = null;
					}
					
					if (sc != null)
					{
						Vector<Sprite> sprites = sc.getSprites();
						
						for (int k = 0; k < sprites.size(); k++)
						{
							Sprite sprite = sprites.elementAt(k);
							
							if (sprite.isDirty()) sprite.update();
						}
					}
					
					gs.refresh();
					
					return false;
				}
				
				if (this.backgroundTask != null)
				{
					if (this.worker == null)
					{
						BaseTask task3 = this.backgroundTask;
						
						if (task3 != null)
						{
							try
							{
								this.backgroundTask.isCancelable();
							}
							catch (Exception e)
							{
							}
						}
					}
					
					this.backgroundTask = null;
					
					if (this.backgroundTask != null)
					{
						try
						{
							this.backgroundTask.canExecute();
						}
						catch (Exception e)
						{
						}
					}
				}
				
				if (app.isTerminating())
				{
					tasks.clear();
					return true;
				}
				else if (this.exitRequested)
				{
					this.exitRequested = false;
					
					MessageDialog md = new MessageDialog(3, "確認");
					md.setMessage("ゲームを終了します");
					
					// A result of 4 ends every task and sets destroyed, after which removeTask and
					// insertTaskAfter do nothing.
					if (md.show() == 4)
					{
						if (hf != null) hf.onEvent(8);
						
						this.destroyed = true;
						this.endAllTasks();
						
						return true;
					}
				}
				
				// Events are flushed on both sides of handling, so only events arriving in between
				// are handled.
				if (sc != null) sc.flushEvents();
				if (sc != null) sc.handleEvents();
				if (sc != null) sc.flushEvents();
				
				if (!this.paused)
				{
					if (!this.updating)
					{
						this.updating = true;
						
						BaseTask top = getTopTask();
						
						if (service != null) service.syncLastTime();
						
						// If syncLastTime changed the top task, the frame ends here and the new
						// top is dealt with on the next call.
						if (top != getTopTask()) return true;
					}
					
					// Tasks below the top get stage reset to 0; the top's stage counts its perform
					// calls.
					for (int i = 0; i < tasks.size - 1; i++)
					{
						BaseTask task = (BaseTask)tasks.items[i];
						task.stage = 0;
					}
					
					BaseTask last = (BaseTask)tasks.last();
					
					// Trace for the top task: 1 becomes 2 after onTaskStarted, perform returning
					// true makes it 3, the next call draws and resets it to 1, and the cycle
					// repeats.
					if (last.state == 1)
					{
						onTaskStarted();
						last.state = 2;
					}
					
					if (last.state == 2)
					{
						try
						{
							this.currentTask = last;
							if (last.perform())
							{
								if (last.state == 2) last.state = 3;
							}
						}
						finally
						{
							this.currentTask = null;
						}
						
						last.stage++;
						
						return false;
					}
				}
				
				if (hf != null) hf.setReady(true);
				
				this.prepareFrame();
				
				this.updating = false;
				
				if (sc != null) sc.flushEvents();
				
				// This loop only repeats after a handshake with an editing thread.
				while (true)
				{
					// 別スレッドから停止を求められている間は待つ
					if (this.lockRequested)
					{
						this.lockAcknowledged = true;
						
						while (this.lockRequested)
						{
							try
							{
								Thread.sleep(1);
							}
							catch (Exception e)
							{
							}
						}
						
						this.lockAcknowledged = false;
						
						try
						{
							Thread.yield();
							Thread.sleep(10);
						}
						catch (Exception e)
						{
						}
						
						continue;
					}
					
					// A task added during the handshake has not started, so the frame ends undrawn
					// and the next call starts it.
					for (int m = 0; m < tasks.size; m++)
					{
						if (((BaseTask)tasks.items[m]).state == 0)
						{
							return true;
						}
					}
					
					onBeforeDraw();
					
					if (sc != null) sc.step();
					
					if (!this.skipDraw)
					{
						if (sc != null) sc.prepareDraw();
						
						long t0 = System.currentTimeMillis();
						
						RenderCanvas cv = gs.lockCanvas();
						
						if (cv != null)
						{
							try
							{
							if (this.redrawRequested)
							{
								this.dirty = true;
								this.redrawRequested = false;
							}
							
							if (sc != null) sc.drawBack(cv);
							
							if (sc != null) {
								sc.drawMain(cv);
							}
							
							if (this.overlay != null)
							{
								drawOverlay(cv);
							}
							
							if (sc != null) {
								sc.drawFront(cv);
							}
							
							if (sc != null) {
								sc.drawTop(cv);
							}
							
							}
							finally
							{
								gs.unlockCanvas();
							}
							
							long t1 = System.currentTimeMillis();
							
							// A draw under 100 ms clears slowStepCount, so the 4 s interval
							// applies again instead of 60 s.
							if (t1 - t0 < 100) this.slowStepCount = 0;
							
							long maxStepTime = this.slowStepCount < 2 ? 4000 : 60000;
							
							// lastStepTime starts at 0, so the first frames pass this check; three
							// draws of 100 ms or more after the interval trigger the recovery
							// below and restart the interval.
							if (t1 - this.lastStepTime > maxStepTime)
							{
								if (t1 - t0 < 100)
								{
									this.slowFrames = 0;
								}
								else if (++this.slowFrames >= 3)
								{
									// 描画の遅いフレームが続いた時はViewのキャッシュを作り直してGCする
									try
									{
										gs.setDrawingCacheEnabled(false);
										gs.setDrawingCacheEnabled(true);
										gs.buildDrawingCache();
										gs.destroyDrawingCache();
										gs.setDrawingCacheEnabled(false);
										
										System.gc();
										Thread.sleep(50);
										
										Thread.yield();
									}
									catch (Exception e)
									{
									}
									
									this.lastStepTime = t1;
									this.slowStepCount++;
									this.slowFrames = 0;
								}
							}
						}
					}
					
					// After a drawn frame the top task returns to 1, so the next call goes through
					// onTaskStarted and perform again.
					BaseTask last = (BaseTask)tasks.last();
					if (last.state != 0 && last.state != 4)
					{
						last.state = 1;
					}
					
					this.skipDraw = false;
					this.onAfterDraw();
					if (app.isTerminating()) tasks.clear();
					if (sc != null) sc.flushEvents();
					
					return true;
				}
			}
		}
		catch (Exception | Error e)
		{
			// Marks the service as failed before rethrowing, so the finally below runs its pending
			// action.
			if (service != null && !service.hasError) service.hasError = true;
			
			throw e;
		}
		finally
		{
			if (service != null && service.hasError && service.pendingAction != 0)
			{
				// The action is cleared first so later frames do not run it again; 1 commits and 2
				// rolls back, retried up to three times with a 500 ms pause after each failure.
				int m = service.pendingAction;
				service.pendingAction = 0;
				
				for (int loop=0; loop<3; loop++)
				{
					try
					{
						if (m == 1)
						{
							service.commit();
							break;
						}
						else if (m == 2)
						{
							service.rollback();
							break;
						}
						else break;
					}
					catch (Throwable t)
					{
					}
					
					System.gc();
					Thread.sleep(500);
				}
			}
		}
		
	}
	
	public final void markDirty()
	{
		this.dirty = true;
	}
	
	public final int getTaskCount()
	{
		return this.tasks.size;
	}
	
	public final BaseTask getTopTask()
	{
		return tasks.size == 0 ? null : (BaseTask)tasks.last();
	}
	
	public final boolean endAllTasks()
	{
		for (int i = 0; i < tasks.size; i++)
		{
			BaseTask task = (BaseTask)tasks.items[i];
			// Only marks; runFrame removes the ended tasks one per call.
			task.state = 4;
		}
		
		HapticFeedback hf = HapticFeedback.getInstance();
		
		if (hf != null) hf.onEvent(8);
		
		return true;
	}
	
	public final BaseTask getCurrentTask()
	{
		// Outside a task call this falls back to the top task.
		return currentTask == null ? getTopTask() : currentTask;
	}
	
	public final void requestExit()
	{
		this.exitRequested = true;
	}
	
	public final boolean isExitRequested()
	{
		return this.exitRequested;
	}
	
	public final boolean isPaused()
	{
		return paused;
	}
	
	public final void requestRedraw()
	{
		this.redrawRequested = true;
	}
	
	/**
	 * The number of tasks not ended; 0 once the loop is shutting down, after which the callers
	 * stop their work.
	 */
	public final int checkStatus()
	{
		int n = 0;
		for (int i = 0; i < tasks.size; i++)
		{
			if (((BaseTask)tasks.items[i]).state != 4) n++;
		}
		return destroyed ? 0 : n;
	}
	
	@Override
	public void run()
	{
		// Draws the background task and any overlay every 50 ms until the field is cleared,
		// ignoring exceptions so the loop keeps going.
		BaseTask t = this.backgroundTask;
		
		while (true)
		{
			try
			{
				if (this.backgroundTask == null) break;
				
				GameScreen gs = GameScreen.getInstance();
				RenderCanvas cv = gs.lockCanvas();
				try
				{
					this.backgroundTask.execute(cv);
					if (this.overlay != null) drawOverlay(cv);
				}
				finally
				{
					if (cv != null) gs.unlockCanvas();
				}
				
				Thread.sleep(50);
			}
			catch (Exception e)
			{
				
			}
		}
		
		try
		{
			if (t != null) t.isCancelable();
		}
		catch (Exception e)
		{
		}
		
		// Cleared so runFrame can see that no worker is running.
		this.worker = null;
	}
}
