package ralrarex.android.ui;

import android.media.MediaDataSource;
import android.media.MediaPlayer;

import ralrarex.android.util.GrowableList;

/**
 * One sound (an .ogg file's bytes) played through android.media.MediaPlayer. Its volume follows
 * SoundPlayer's slot: 0 for music, which loops unless marked done, and 1 for sound effects.
 */
public class SoundChannel {
	/** Every channel made, so that SoundPlayer can stop them all. */
	public static GrowableList all = new GrowableList();

	/** Volume slot of SoundPlayer: 0 music, 1 sound effects. */
	public int slot;
	/** The sound's number. */
	public int id;

	private MediaPlayer player;
	// 0: 未準備, 1: 停止中, 2: 再生中
	private int state;
	// SoundPlayer.suspend で止められ、resume で再開を待っている
	private boolean suspended;
	// 一度だけ鳴らす曲
	private boolean done;

	public SoundChannel(int id, int slot, final byte[] data) {
		this.id = id;
		this.slot = slot;
		synchronized (all) {
			all.add(this);
		}
		MediaPlayer p = new MediaPlayer();
		try {
			p.setDataSource(new MediaDataSource() {
				public int readAt(long position, byte[] buffer, int offset, int size) {
					if (position >= data.length) {
						return -1;
					}
					int n = (int) Math.min(size, data.length - position);
					System.arraycopy(data, (int) position, buffer, offset, n);
					return n;
				}

				public long getSize() {
					return data.length;
				}

				public void close() {
				}
			});
			p.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					finished();
				}
			});
			p.prepare();
			this.player = p;
			this.state = 1;
		} catch (Exception e) {
			// A sound the platform cannot decode stays silent.
			p.release();
			this.state = 0;
		}
	}

	/**
	 * 0: not playable, 1: stopped, 2: playing.
	 */
	public final int getState() {
		return this.state;
	}

	/**
	 * Music marked done plays once instead of looping.
	 */
	public void markDone() {
		this.done = true;
	}

	/**
	 * Plays from the start at the volume of the slot; false when the sound cannot be played.
	 */
	public boolean play() {
		if (this.state == 0) {
			return false;
		}
		SoundPlayer sp = SoundPlayer.getInstance();
		sp.addListener(this);
		int free = sp.findFreeChannel(this.slot);
		if (free != -1) {
			sp.attachChannel(free, this);
		}
		try {
			this.player.setLooping(this.slot == 0 && !this.done);
			this.player.seekTo(0);
			this.state = 2;
			sp.applyVolume(this);
			this.player.start();
			return true;
		} catch (Exception e) {
			finished();
			return false;
		}
	}

	/**
	 * Stops playing; the next play starts from the beginning. While SoundPlayer is suspended the
	 * sound only pauses, and apply continues it.
	 */
	public void stop() {
		if (this.state == 2) {
			try {
				this.player.pause();
			} catch (Exception e) {
			}
			if (SoundPlayer.getInstance().isSuspended()) {
				this.state = 1;
				this.suspended = true;
			} else {
				finished();
			}
		}
	}

	/**
	 * Stops the sound and frees its player; the channel leaves the list and plays no more.
	 */
	public void release() {
		stop();
		synchronized (all) {
			all.remove(this);
		}
		if (this.player != null) {
			this.player.release();
			this.player = null;
		}
		this.state = 0;
	}

	/**
	 * Sets the volume (0..255, or silence when muted); a sound paused by SoundPlayer.suspend
	 * continues.
	 */
	public void apply(int volume, boolean mute) {
		update(volume, mute);
		if (this.suspended) {
			this.suspended = false;
			try {
				this.player.start();
				this.state = 2;
			} catch (Exception e) {
				finished();
			}
		}
	}

	/**
	 * Sets the volume (0..255, or silence when muted) without starting anything.
	 */
	public void update(int volume, boolean mute) {
		if (this.player == null) {
			return;
		}
		float v = mute ? 0.0f : Math.max(0, Math.min(255, volume)) / 255.0f;
		try {
			this.player.setVolume(v, v);
		} catch (Exception e) {
		}
	}

	private void finished() {
		if (this.state == 2) {
			this.state = 1;
		}
		this.suspended = false;
		SoundPlayer sp = SoundPlayer.getInstance();
		sp.removeListener(this);
		sp.detachChannel(this);
	}
}
