/*
 * Plays a scripted sprite animation. load parses a matrix of integer commands, and buildCommands
 * turns each row into a queued step. advance is called once per tick: it starts queued steps until
 * a wait holds the queue, then moves every playing entry forward. draw paints the playing entries
 * through the shared GameState helper, which load sets, so load must have run before any draw or
 * advance. read and write save and restore the queue, the playing list and the placement fields
 * but not commands, so a restored animation resumes mid-play.
 */
package game.data;

import app.battle.BattleForm;
import game.GameState;
import game.storage.GameUtils;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import ralrarex.android.interp.Interpolator;
import ralrarex.android.ui.RenderCanvas;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.util.DataStreams;
import ralrarex.android.util.Tokenizer;

public final class Animation
{
  /**
   * Shared GameState instance, set lazily by load and used by draw and advance for cell counts,
   * frame flags and drawing.
   */
  private static GameState helper = null;
  /**
   * Rows parsed from text; the first value of each row picks the command kind, and buildCommands
   * accepts only 0 to 5, with the rest of the row as arguments.
   */
  public int[][] commands;
  /**
   * Pending steps in order, index 0 running next; a wait step's count is decremented inside its
   * own array, so it survives between calls and across write and read.
   */
  private Vector queue;
  /**
   * Entries being shown; entry[0] is the play type (0 frame cycle, 1 moving fixed frame, 2 moving
   * cycle, 3 curve) and the layout of the rest differs per type.
   */
  private Vector playing;
  public float offsetX;
  public float offsetY;
  public float scale;
  /**
   * Cleared at the start of each advance, then set from the frame flag of a type 0 entry when one
   * steps its frame.
   */
  public boolean looping = false;
  
  public int frame = -1;
  public int layer = -1;
  public int delay = -1;
  public int repeat = -1;
  public int ease = -1;
  public float speedX = 0.0F;
  public float speedY = 0.0F;
  public float speedScale = 0.0F;
  
  public static Animation load(String source)
  {
    if (helper == null) {
      helper = GameState.getInstance();
    }
    Tokenizer tokenizer = new Tokenizer(source);
    Animation animation = new Animation();
    animation.commands = tokenizer.nextIntMatrix();
    return animation;
  }
  
  /**
   * Copies only commands, element by element, so the copy shares no row arrays with this one; its
   * queue and playing stay unset until buildCommands or read runs.
   */
  public final Animation copy()
  {
    Animation animation = new Animation();
    animation.commands = new int[this.commands.length][];
    for (int i = 0; i < this.commands.length; i++)
    {
      animation.commands[i] = new int[this.commands[i].length];
      for (int j = 0; j < this.commands[i].length; j++) {
        animation.commands[i][j] = this.commands[i][j];
      }
    }
    return animation;
  }
  
  /**
   * Puts a wait in front of the queue. With count 3, the first two advance calls stop at it and
   * the third removes it and goes on; a count of 1 or less is removed on the next advance without
   * holding.
   */
  public final void addWait(int count)
  {
    this.queue.insertElementAt(new int[] { 1, count }, 0);
  }
  
  public final void setPlacement(int frame, int layer, float offsetX, float offsetY, float scale)
  {
    this.frame = frame;
    this.layer = layer;
    this.offsetX = offsetX;
    this.offsetY = offsetY;
    this.scale = scale;
  }
  
  public final void setTiming(int delay, int repeat, int ease, float speedX, float speedY, float speedScale)
  {
    this.delay = delay;
    this.repeat = repeat;
    this.ease = ease;
    this.speedX = speedX;
    this.speedY = speedY;
    this.speedScale = speedScale;
  }
  
  /**
   * Field order must match write exactly; each list is rebuilt from a count followed by that many
   * int arrays.
   */
  public final void read(InputStream in)
  {
    this.offsetX = Float.intBitsToFloat(DataStreams.readInt(in));
    this.offsetY = Float.intBitsToFloat(DataStreams.readInt(in));
    this.scale = Float.intBitsToFloat(DataStreams.readInt(in));
    this.looping = DataStreams.readBoolean(in);
    this.frame = DataStreams.readInt(in);
    this.layer = DataStreams.readInt(in);
    this.delay = DataStreams.readInt(in);
    this.repeat = DataStreams.readInt(in);
    this.ease = DataStreams.readInt(in);
    this.speedX = Float.intBitsToFloat(DataStreams.readInt(in));
    this.speedY = Float.intBitsToFloat(DataStreams.readInt(in));
    this.speedScale = Float.intBitsToFloat(DataStreams.readInt(in));
    int queueSize = DataStreams.readInt(in);
    this.queue = new Vector();
    for (int j = 0; j < queueSize; j++) {
      this.queue.addElement(GameUtils.readIntArray(in));
    }
    int playingSize = DataStreams.readInt(in);
    this.playing = new Vector();
    for (int k = 0; k < playingSize; k++) {
      this.playing.addElement(GameUtils.readIntArray(in));
    }
  }
  
  public final void write(OutputStream out)
    throws IOException
  {
    DataStreams.writeFloat(out, this.offsetX);
    DataStreams.writeFloat(out, this.offsetY);
    DataStreams.writeFloat(out, this.scale);
    DataStreams.writeBoolean(out, this.looping);
    DataStreams.writeInt(out, this.frame);
    DataStreams.writeInt(out, this.layer);
    DataStreams.writeInt(out, this.delay);
    DataStreams.writeInt(out, this.repeat);
    DataStreams.writeInt(out, this.ease);
    DataStreams.writeFloat(out, this.speedX);
    DataStreams.writeFloat(out, this.speedY);
    DataStreams.writeFloat(out, this.speedScale);
    DataStreams.writeInt(out, this.queue.size());
    for (int i = 0; i < this.queue.size(); i++) {
      GameUtils.writeIntArray(out, (int[])this.queue.elementAt(i));
    }
    DataStreams.writeInt(out, this.playing.size());
    for (int i = 0; i < this.playing.size(); i++) {
      GameUtils.writeIntArray(out, (int[])this.playing.elementAt(i));
    }
  }
  
  /**
   * Entries are painted from the last added to the first, so the earliest started is painted last;
   * each position is the given x and y plus the entry's offset.
   */
  public final void draw(RenderCanvas canvas, int x, int y)
  {
    for (int k = this.playing.size() - 1; k >= 0; k--)
    {
      int[] entry = (int[])this.playing.elementAt(k);
      if (entry[0] == 0)
      {
        // Only type 0 offsets are doubled in double-scale mode; interpolated offsets of the other
        // types are used as they are.
        int zoom = 1;
        if (SpriteSet.doubleScale) {
          zoom = 2;
        }
        helper.drawFrame(canvas, x + zoom * entry[2], y + zoom * entry[3], entry[1], entry[4]);
      }
      else if (entry[0] == 1)
      {
        // Moves from (entry[4], entry[5]) to (entry[6], entry[7]) over entry[3] ticks, using tick
        // counter entry[10]; the frame drawn stays entry[2].
        int dx = Interpolator.interpolateInt(entry[4], entry[6], entry[3], entry[10], 80);
        int dy = Interpolator.interpolateInt(entry[5], entry[7], entry[3], entry[10], 80);
        helper.drawFrame(canvas, dx + x, dy + y, entry[1], entry[2]);
      }
      else if (entry[0] == 2)
      {
        int dx = Interpolator.interpolateInt(entry[3], entry[5], entry[2], entry[7], 80);
        int dy = Interpolator.interpolateInt(entry[4], entry[6], entry[2], entry[7], 80);
        helper.drawFrame(canvas, dx + x, dy + y, entry[1], entry[8]);
      }
      else if (entry[0] == 3)
      {
        // Splits the span 4096 into entry[2] steps: with 8 steps stepSize is 512, and counter 4
        // gives parameter 2048. A step count of 0 makes this division throw ArithmeticException.
        int stepSize = 4096 / entry[2];
        int[] point = Interpolator.bezierPoint(entry[3], entry[4], entry[5], entry[6], entry[7], entry[8], stepSize * entry[9], null);
        int dx = point[0];
        int dy = point[1];
        helper.drawFrame(canvas, x + dx, y + dy, entry[1], entry[10]);
      }
    }
  }
  
  /**
   * Resets queue and playing, then copies each command row into a step of the length its kind
   * needs. Rows of other kinds are dropped, and a row shorter than its kind needs throws
   * ArrayIndexOutOfBoundsException.
   */
  public final void buildCommands()
  {
    this.queue = new Vector();
    this.playing = new Vector();
    for (int i = 0; i < this.commands.length; i++)
    {
      int kind = this.commands[i][0];
      int[] row = this.commands[i];
      if (kind == 0) {
        this.queue.addElement(new int[] { 0, row[1], row[2], row[3] });
      } else if (kind == 1) {
        this.queue.addElement(new int[] { 1, row[1] });
      } else if (kind == 2) {
        this.queue.addElement(new int[] { 2, row[1], row[2], row[3], row[4], row[5], row[6], row[7] });
      } else if (kind == 3) {
        this.queue.addElement(new int[] { 3 });
      } else if (kind == 4) {
        this.queue.addElement(new int[] { 4, row[1], row[2], row[3], row[4], row[5], row[6] });
      } else if (kind == 5) {
        this.queue.addElement(new int[] { 5, row[1], row[2], row[3], row[4], row[5], row[6], row[7], row[8] });
      }
    }
  }
  
  /**
   * Returns true once nothing is queued or playing. Entries started during this call are also
   * stepped during this call.
   */
  public final boolean advance()
  {
    this.looping = false;
    // start queued commands until a pending wait or an unknown command holds the queue
    while (this.queue.size() > 0)
    {
      int[] step = (int[])this.queue.firstElement();
      int kind = step[0];
      if (kind == 0)
      {
        // Type 0 entry: set, x, y, then frame index 0 and a started flag of 0.
        this.playing.addElement(new int[] { 0, step[1], step[2], step[3], 0, 0 });
        this.queue.removeElementAt(0);
      }
      else if (kind == 1)
      {
        step[1] -= 1;
        if (step[1] > 0) {
          break;
        }
        this.queue.removeElementAt(0);
      }
      else if (kind == 2)
      {
        // Type 1 entry keeps the step's values plus a second copy of the start point, with its
        // tick counter at index 10.
        this.playing.addElement(new int[] { 1, step[1], step[2], step[3], step[4], step[5], step[6], step[7], step[4], step[5], 0 });
        this.queue.removeElementAt(0);
      }
      else if (kind == 3)
      {
        // Takes effect at once and does not hold the queue.
        BattleForm.flashFrames = 2;
        this.queue.removeElementAt(0);
      }
      else if (kind == 4)
      {
        this.playing.addElement(new int[] { 2, step[1], step[2], step[3], step[4], step[5], step[6], 0, 0 });
        this.queue.removeElementAt(0);
      }
      else if (kind == 5)
      {
        this.playing.addElement(new int[] { 3, step[1], step[2], step[3], step[4], step[5], step[6], step[7], step[8], 0, 0 });
        this.queue.removeElementAt(0);
      }
      else
      {
        // An unknown kind is never removed, so the queue stops here on every later call and
        // advance keeps returning false. Only data from read can hold one, since buildCommands
        // drops such rows.
        break;
      }
    }
    // Walking backwards lets removeElementAt(i) run without shifting entries not yet visited.
    for (int i = this.playing.size() - 1; i >= 0; i--)
    {
      int[] entry = (int[])this.playing.elementAt(i);
      if (entry[0] == 0)
      {
        // The first update only marks the entry started, so frame 0 shows for one tick. With 3
        // cells the frames shown are 0, 1, 2, and the entry is removed on the call that wraps back
        // to 0.
        if (entry[5] == 0)
        {
          entry[5] = 1;
        }
        else
        {
          int frameCount = helper.cellCount(entry[1]);
          // Reads the flag of the frame being left. With several type 0 entries, the one at the
          // lowest index is checked last and decides the result.
          this.looping = helper.isFlaggedFrame(entry[1], entry[4]);
          entry[4] = ((entry[4] + 1 + frameCount) % frameCount);
          if (entry[4] == 0) {
            this.playing.removeElementAt(i);
          }
        }
      }
      else if (entry[0] == 1)
      {
        // Kept while the counter is at most the duration: with duration 2, draw sees counter 1, 2
        // and 3, and the entry is removed on the next call.
        if (entry[3] < entry[10]) {
          this.playing.removeElementAt(i);
        } else {
          entry[10] += 1;
        }
      }
      else if (entry[0] == 2)
      {
        int frameCount = helper.cellCount(entry[1]);
        // The frame cycles without ending the entry; only the counter compared against entry[2]
        // decides removal.
        entry[8] = ((entry[8] + 1 + frameCount) % frameCount);
        if (entry[2] < entry[7]) {
          this.playing.removeElementAt(i);
        } else {
          entry[7] += 1;
        }
      }
      else if (entry[0] == 3)
      {
        int frameCount = helper.cellCount(entry[1]);
        // Same rule as type 2, with the frame at index 10 and the counter at index 9 compared
        // against the step count.
        entry[10] = ((entry[10] + 1 + frameCount) % frameCount);
        if (entry[2] < entry[9]) {
          this.playing.removeElementAt(i);
        } else {
          entry[9] += 1;
        }
      }
    }
    return (this.playing.size() == 0) && (this.queue.size() == 0);
  }
}
