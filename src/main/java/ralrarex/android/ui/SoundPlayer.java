/*
 * Keeps a volume and a mute setting for each of two slots, pushes them to registered SoundChannel
 * listeners, and tracks up to four attached channels by index. A single instance is created lazily
 * and registers itself for ringer-mode broadcasts through the application instance. Each setter
 * stores the value first and then calls update on every listener whose slot matches. suspend stops
 * every channel in SoundChannel.all and remembers the listeners, and resume reapplies the stored
 * settings to that snapshot once the screen is unlocked and the application is in the foreground.
 */
package ralrarex.android.ui;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import ralrarex.android.util.GrowableList;

public class SoundPlayer extends BroadcastReceiver {
	private static SoundPlayer this_ = null;

	private boolean suspended;
	/**
	 * Snapshot of the listener list taken by suspend; resume reapplies settings to exactly these
	 * channels and then clears it.
	 */
	private SoundChannel[] suspendedChannels;
	/**
	 * Indexed by SoundChannel.slot, so every slot value used with this class must be 0 or 1; the
	 * same holds for mutes.
	 */
	private int[] volumes = new int[2];
	private boolean[] mutes = new boolean[2];
	private GrowableList listeners = null;
	private boolean silent = false;
	/**
	 * Four attachment slots; a null entry means the slot is free.
	 */
	private SoundChannel[] channels;

	private SoundPlayer() {
		this.listeners = new GrowableList();
		// 初期音量は 127。
		this.volumes[0] = 127;
		this.volumes[1] = 127;
		this.mutes[0] = false;
		this.mutes[1] = false;
		this.channels = new SoundChannel[4];

		// マナーモードの切り替えを受け取る。
		IApplication i = IApplication.getInstance();
		IntentFilter k = new IntentFilter();
		k.addAction("android.media.RINGER_MODE_CHANGED");
		i.registerReceiver(this, k);
		this.silent = false;
	}

	/**
	 * Any channel already in slot c is stopped and cleared before w is stored, so a slot never
	 * holds two channels.
	 */
	protected final void attachChannel(int c, SoundChannel w) {
		if (this.channels[c] != null) {
			this.releaseChannel(c);
		}
		this.channels[c] = w;
	}

	public final void applyVolume(SoundChannel w) {
		if (this.silent) {
			return;
		}
		// Passes the stored volume and mute for the channel's own slot; when silent is set,
		// nothing is applied.
		w.apply(this.volumes[w.slot], this.mutes[w.slot]);
	}

	/**
	 * Applies the stored volume to the channel attached in slot c (0 to 3), if any.
	 */
	public final void applyVolume(int c) {
		if (c >= 0 && c < this.channels.length && this.channels[c] != null) {
			this.applyVolume(this.channels[c]);
		}
	}

	/**
	 * Returns the lowest empty slot index; with all four slots filled every path ends in -1, so
	 * callers have to treat -1 as no free slot.
	 */
	protected final int findFreeChannel(int c) {
		for (int i = 0; i < this.channels.length; ++i) {
			if (this.channels[i] == null) {
				return i;
			}
		}
		for (int i = 0; i <= c; ++i) {
			for (int j = 0; j < this.channels.length; ++j) {
				if (this.channels[j].id == i) {
					return -1;
				}
			}
		}
		return -1;
	}

	/**
	 * Stores the level, then calls update on every listener in slot c with that slot's current
	 * volume and mute; listeners in the other slot are untouched.
	 */
	public final void setVolume(int c, int g) {
		this.volumes[c] = g;
		for (int i = 0; i < this.listeners.size; ++i) {
			SoundChannel w = (SoundChannel) this.listeners.items[i];
			if (c != w.slot) {
				continue;
			}
			w.update(this.volumes[c], this.mutes[c]);
		}
	}

	/**
	 * Stores both values before notifying, so each matching listener gets one update carrying
	 * both.
	 */
	public final void setVolumeAndMute(int c, int g, boolean b) {
		this.volumes[c] = g;
		this.mutes[c] = b;
		for (int i = 0; i < this.listeners.size; ++i) {
			SoundChannel w = (SoundChannel) this.listeners.items[i];
			if (c != w.slot) {
				continue;
			}
			w.update(this.volumes[c], this.mutes[c]);
		}
	}

	public final void setMuted(int c, boolean b) {
		this.mutes[c] = b;
		for (int i = 0; i < this.listeners.size; ++i) {
			SoundChannel w = (SoundChannel) this.listeners.items[i];
			if (c != w.slot) {
				continue;
			}
			w.update(this.volumes[c], this.mutes[c]);
		}
	}

	/**
	 * A second call while suspended returns at once, so the first snapshot is kept.
	 */
	public final void suspend() {
		if (this.suspended) {
			return;
		}
		this.suspended = true;
		this.suspendedChannels = new SoundChannel[0];
		if (this.listeners != null) {
			this.suspendedChannels = new SoundChannel[this.listeners.size];
			for (int i = 0; i < this.suspendedChannels.length; ++i) {
				this.suspendedChannels[i] = (SoundChannel) this.listeners.items[i];
			}
		}
		// Each stop is caught on its own, so one failing channel does not keep the rest playing.
		for (int i = 0; i < SoundChannel.all.size; ++i) {
			SoundChannel w = (SoundChannel) SoundChannel.all.items[i];
			try {
				w.stop();
			} catch (Exception e) {
				continue;
			}
		}
	}

	final boolean isSuspended() {
		return this.suspended;
	}

	public final void resume() {
		IApplication i = IApplication.getInstance();
		KeyguardManager k = (KeyguardManager) i.getSystemService("keyguard");
		// The lock-screen and foreground checks come before the suspended check, so a blocked
		// resume leaves suspended true and a later call can still restore the channels.
		if (k.inKeyguardRestrictedInputMode() || !i.isForeground()) {
			return;
		}
		if (!this.suspended) {
			return;
		}
		this.suspended = false;
		if (this.suspendedChannels != null) {
			for (int a = 0; a < this.suspendedChannels.length; ++a) {
				SoundChannel w = this.suspendedChannels[a];
				w.apply(this.volumes[w.slot], this.mutes[w.slot]);
			}
			this.suspendedChannels = null;
		}
	}

	/**
	 * A channel already present (by == or equals) is not added again, so a setter updates it once.
	 */
	protected final void addListener(SoundChannel w) {
		if (this.listeners.contains(w)) {
			return;
		}
		this.listeners.add(w);
	}

	protected final void removeListener(SoundChannel w) {
		this.listeners.remove(w);
	}

	/**
	 * Releases every slot that holds this exact instance, compared by reference.
	 */
	protected final void detachChannel(SoundChannel w) {
		for (int i = 0; i < this.channels.length; ++i) {
			if (this.channels[i] != w) {
				continue;
			}
			this.releaseChannel(i);
		}
	}

	protected final void releaseChannel(int c) {
		if (this.channels[c] == null) {
			return;
		}
		try {
			SoundChannel w = this.channels[c];
			// The slot is cleared before stop, so it is free even when stop throws; that exception
			// is dropped.
			this.channels[c] = null;
			w.stop();
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Sends the stored values back through the setters, so listeners of both slots get update
	 * calls: volume then mute, slot 0 then slot 1.
	 */
	public final void restoreVolumes() {
		this.setVolume(0, this.volumes[0]);
		this.setMuted(0, this.mutes[0]);
		this.setVolume(1, this.volumes[1]);
		this.setMuted(1, this.mutes[1]);
	}

	@Override
	public void onReceive(Context context, Intent i) {
	}

	/**
	 * The constructor registers the receiver through IApplication.getInstance(), so the first call
	 * has to come after the application instance exists.
	 */
	public static SoundPlayer getInstance() {
		if (this_ == null) {
			SoundPlayer s = new SoundPlayer();
			this_ = s;
		}
		return this_;
	}
}
