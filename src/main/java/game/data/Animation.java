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

/**
 * Plays a script of drawing commands. buildCommands or read fills a queue of pending steps,
 * advance starts those steps and moves running entries on by one step per call, and draw renders
 * the running entries.
 */
public final class Animation
{
  private static GameState helper = null;
  public int[][] commands;
  /**
   * Pending steps. The first element holds back the rest while it is a wait with count left.
   */
  private Vector queue;
  /**
   * Running entries. Slot 0 holds the kind: 0 is a frame loop, 1 and 2 are interpolated moves, and
   * 3 is a bezier path. The other slots depend on the kind.
   */
  private Vector playing;
  public float offsetX;
  public float offsetY;
  public float scale;
  public boolean looping = false;
  
  public int frame = -1;
  public int layer = -1;
  public int delay = -1;
  public int repeat = -1;
  public int ease = -1;
  public float speedX = 0.0F;
  public float speedY = 0.0F;
  public float speedScale = 0.0F;
  
  /**
   * Only commands is filled here. queue and playing stay null until buildCommands or read, so
   * advance, draw and write fail before then.
   */
  public static Animation load(String paramString)
  {
    if (helper == null) {
      helper = GameState.getInstance();
    }
    Tokenizer localTokenizer = new Tokenizer(paramString);
    Animation localAnimation = new Animation();
    localAnimation.commands = localTokenizer.nextIntMatrix();
    return localAnimation;
  }
  
  /**
   * Deep-copies commands only. The copy needs buildCommands before use, and its placement and
   * timing fields keep their defaults.
   */
  public final Animation copy()
  {
    Animation localAnimation = new Animation();
    localAnimation.commands = new int[this.commands.length][];
    for (int i = 0; i < this.commands.length; i++)
    {
      localAnimation.commands[i] = new int[this.commands[i].length];
      for (int j = 0; j < this.commands[i].length; j++) {
        localAnimation.commands[i][j] = this.commands[i][j];
      }
    }
    return localAnimation;
  }
  
  /**
   * Goes ahead of every pending step. advance counts the wait down before it checks it, so
   * addWait(3) holds the queue for two calls and the steps after it start on the third. A value of
   * 1 or less holds nothing.
   */
  public final void addWait(int paramInt)
  {
    this.queue.insertElementAt(new int[] { 1, paramInt }, 0);
  }
  
  public final void setPlacement(int paramInt1, int paramInt2, float paramFloat1, float paramFloat2, float paramFloat3)
  {
    this.frame = paramInt1;
    this.layer = paramInt2;
    this.offsetX = paramFloat1;
    this.offsetY = paramFloat2;
    this.scale = paramFloat3;
  }
  
  public final void setTiming(int paramInt1, int paramInt2, int paramInt3, float paramFloat1, float paramFloat2, float paramFloat3)
  {
    this.delay = paramInt1;
    this.repeat = paramInt2;
    this.ease = paramInt3;
    this.speedX = paramFloat1;
    this.speedY = paramFloat2;
    this.speedScale = paramFloat3;
  }
  
  /**
   * Field order must match write exactly. Change one and the other together, or saved data reads
   * back wrong.
   */
  public final void read(InputStream paramInputStream)
  {
    this.offsetX = Float.intBitsToFloat(DataStreams.readInt(paramInputStream));
    this.offsetY = Float.intBitsToFloat(DataStreams.readInt(paramInputStream));
    this.scale = Float.intBitsToFloat(DataStreams.readInt(paramInputStream));
    this.looping = DataStreams.readBoolean(paramInputStream);
    this.frame = DataStreams.readInt(paramInputStream);
    this.layer = DataStreams.readInt(paramInputStream);
    this.delay = DataStreams.readInt(paramInputStream);
    this.repeat = DataStreams.readInt(paramInputStream);
    this.ease = DataStreams.readInt(paramInputStream);
    this.speedX = Float.intBitsToFloat(DataStreams.readInt(paramInputStream));
    this.speedY = Float.intBitsToFloat(DataStreams.readInt(paramInputStream));
    this.speedScale = Float.intBitsToFloat(DataStreams.readInt(paramInputStream));
    int i = DataStreams.readInt(paramInputStream);
    this.queue = new Vector();
    for (int j = 0; j < i; j++) {
      this.queue.addElement(GameUtils.readIntArray(paramInputStream));
    }
    int j = DataStreams.readInt(paramInputStream);
    this.playing = new Vector();
    for (int k = 0; k < j; k++) {
      this.playing.addElement(GameUtils.readIntArray(paramInputStream));
    }
  }
  
  public final void write(OutputStream paramOutputStream)
    throws IOException
  {
    DataStreams.writeFloat(paramOutputStream, this.offsetX);
    DataStreams.writeFloat(paramOutputStream, this.offsetY);
    DataStreams.writeFloat(paramOutputStream, this.scale);
    DataStreams.writeBoolean(paramOutputStream, this.looping);
    DataStreams.writeInt(paramOutputStream, this.frame);
    DataStreams.writeInt(paramOutputStream, this.layer);
    DataStreams.writeInt(paramOutputStream, this.delay);
    DataStreams.writeInt(paramOutputStream, this.repeat);
    DataStreams.writeInt(paramOutputStream, this.ease);
    DataStreams.writeFloat(paramOutputStream, this.speedX);
    DataStreams.writeFloat(paramOutputStream, this.speedY);
    DataStreams.writeFloat(paramOutputStream, this.speedScale);
    DataStreams.writeInt(paramOutputStream, this.queue.size());
    for (int i = 0; i < this.queue.size(); i++) {
      GameUtils.writeIntArray(paramOutputStream, (int[])this.queue.elementAt(i));
    }
    DataStreams.writeInt(paramOutputStream, this.playing.size());
    for (int i = 0; i < this.playing.size(); i++) {
      GameUtils.writeIntArray(paramOutputStream, (int[])this.playing.elementAt(i));
    }
  }
  
  /**
   * Runs from the last entry to the first, so the entry added earliest is drawn last, over the
   * others.
   */
  public final void draw(RenderCanvas paramRenderCanvas, int paramInt1, int paramInt2)
  {
    for (int k = this.playing.size() - 1; k >= 0; k--)
    {
      int[] arrayOfInt = (int[])this.playing.elementAt(k);
      if (arrayOfInt[0] == 0)
      {
        int m = 1;
        if (SpriteSet.doubleScale) {
          m = 2;
        }
        helper.drawFrame(paramRenderCanvas, paramInt1 + m * arrayOfInt[2], paramInt2 + m * arrayOfInt[3], arrayOfInt[1], arrayOfInt[4]);
      }
      else if (arrayOfInt[0] == 1)
      {
        int i = Interpolator.interpolateInt(arrayOfInt[4], arrayOfInt[6], arrayOfInt[3], arrayOfInt[10], 80);
        int j = Interpolator.interpolateInt(arrayOfInt[5], arrayOfInt[7], arrayOfInt[3], arrayOfInt[10], 80);
        helper.drawFrame(paramRenderCanvas, i + paramInt1, j + paramInt2, arrayOfInt[1], arrayOfInt[2]);
      }
      else if (arrayOfInt[0] == 2)
      {
        int i = Interpolator.interpolateInt(arrayOfInt[3], arrayOfInt[5], arrayOfInt[2], arrayOfInt[7], 80);
        int j = Interpolator.interpolateInt(arrayOfInt[4], arrayOfInt[6], arrayOfInt[2], arrayOfInt[7], 80);
        helper.drawFrame(paramRenderCanvas, i + paramInt1, j + paramInt2, arrayOfInt[1], arrayOfInt[8]);
      }
      else if (arrayOfInt[0] == 3)
      {
        // The path parameter grows by 4096 / steps per tick, truncated. With 10 steps it grows by
        // 409, so tick 10 reaches 4090. A step count of 0 throws ArithmeticException.
        int i = 4096 / arrayOfInt[2];
        int[] arrayOfInt2 = Interpolator.bezierPoint(arrayOfInt[3], arrayOfInt[4], arrayOfInt[5], arrayOfInt[6], arrayOfInt[7], arrayOfInt[8], i * arrayOfInt[9], null);
        int j = arrayOfInt2[0];
        int i1 = arrayOfInt2[1];
        helper.drawFrame(paramRenderCanvas, paramInt1 + j, paramInt2 + i1, arrayOfInt[1], arrayOfInt[10]);
      }
    }
  }
  
  /**
   * Rebuilds both lists from commands, which restarts playback. Queue entries are copies, so waits
   * counting down never alter commands. Unknown kinds are dropped. Rows need 4, 2, 8, 1, 7 or 9
   * values for kinds 0 to 5.
   */
  public final void buildCommands()
  {
    this.queue = new Vector();
    this.playing = new Vector();
    for (int i = 0; i < this.commands.length; i++)
    {
      int j = this.commands[i][0];
      int[] arrayOfInt = this.commands[i];
      if (j == 0) {
        this.queue.addElement(new int[] { 0, arrayOfInt[1], arrayOfInt[2], arrayOfInt[3] });
      } else if (j == 1) {
        this.queue.addElement(new int[] { 1, arrayOfInt[1] });
      } else if (j == 2) {
        this.queue.addElement(new int[] { 2, arrayOfInt[1], arrayOfInt[2], arrayOfInt[3], arrayOfInt[4], arrayOfInt[5], arrayOfInt[6], arrayOfInt[7] });
      } else if (j == 3) {
        this.queue.addElement(new int[] { 3 });
      } else if (j == 4) {
        this.queue.addElement(new int[] { 4, arrayOfInt[1], arrayOfInt[2], arrayOfInt[3], arrayOfInt[4], arrayOfInt[5], arrayOfInt[6] });
      } else if (j == 5) {
        this.queue.addElement(new int[] { 5, arrayOfInt[1], arrayOfInt[2], arrayOfInt[3], arrayOfInt[4], arrayOfInt[5], arrayOfInt[6], arrayOfInt[7], arrayOfInt[8] });
      }
    }
  }
  
  /**
   * Returns true once nothing is pending or running. looping is cleared on every call and set
   * again only by a kind 0 entry that steps its frame.
   */
  public final boolean advance()
  {
    this.looping = false;
    // start queued commands until a pending wait or an unknown command holds the queue
    while (this.queue.size() > 0)
    {
      int[] arrayOfInt = (int[])this.queue.firstElement();
      int i = arrayOfInt[0];
      if (i == 0)
      {
        // Slot 5 marks that the entry has been stepped once; see the check below.
        this.playing.addElement(new int[] { 0, arrayOfInt[1], arrayOfInt[2], arrayOfInt[3], 0, 0 });
        this.queue.removeElementAt(0);
      }
      else if (i == 1)
      {
        arrayOfInt[1] -= 1;
        if (arrayOfInt[1] > 0) {
          break;
        }
        this.queue.removeElementAt(0);
      }
      else if (i == 2)
      {
        // Slots 8 and 9 start as copies of the start point. Slot 10 is the tick.
        this.playing.addElement(new int[] { 1, arrayOfInt[1], arrayOfInt[2], arrayOfInt[3], arrayOfInt[4], arrayOfInt[5], arrayOfInt[6], arrayOfInt[7], arrayOfInt[4], arrayOfInt[5], 0 });
        this.queue.removeElementAt(0);
      }
      else if (i == 3)
      {
        // Sets the flash and adds nothing to the running list.
        BattleForm.flashFrames = 2;
        this.queue.removeElementAt(0);
      }
      else if (i == 4)
      {
        this.playing.addElement(new int[] { 2, arrayOfInt[1], arrayOfInt[2], arrayOfInt[3], arrayOfInt[4], arrayOfInt[5], arrayOfInt[6], 0, 0 });
        this.queue.removeElementAt(0);
      }
      else if (i == 5)
      {
        this.playing.addElement(new int[] { 3, arrayOfInt[1], arrayOfInt[2], arrayOfInt[3], arrayOfInt[4], arrayOfInt[5], arrayOfInt[6], arrayOfInt[7], arrayOfInt[8], 0, 0 });
        this.queue.removeElementAt(0);
      }
      else
      {
        break;
      }
    }
    // Entries started above are stepped in this same call. Walking backwards keeps removals from
    // skipping entries.
    for (int i = this.playing.size() - 1; i >= 0; i--)
    {
      int[] arrayOfInt = (int[])this.playing.elementAt(i);
      if (arrayOfInt[0] == 0)
      {
        // The first step only sets the flag, so frame 0 survives the call that started the entry
        // and is drawn once.
        if (arrayOfInt[5] == 0)
        {
          arrayOfInt[5] = 1;
        }
        else
        {
          int j = helper.cellCount(arrayOfInt[1]);
          // With several frame loops running, the one added earliest decides, since it is visited
          // last.
          this.looping = helper.isFlaggedFrame(arrayOfInt[1], arrayOfInt[4]);
          // Adding the count keeps the remainder non-negative. Wrapping to 0 ends the entry after
          // one pass. A frame count of 0 throws ArithmeticException.
          arrayOfInt[4] = ((arrayOfInt[4] + 1 + j) % j);
          if (arrayOfInt[4] == 0) {
            this.playing.removeElementAt(i);
          }
        }
      }
      else if (arrayOfInt[0] == 1)
      {
        // The entry is stepped in the call that starts it. With a duration of 3 it is drawn at
        // ticks 1 to 4 and removed on the next call.
        if (arrayOfInt[3] < arrayOfInt[10]) {
          this.playing.removeElementAt(i);
        } else {
          arrayOfInt[10] += 1;
        }
      }
      else if (arrayOfInt[0] == 2)
      {
        int j = helper.cellCount(arrayOfInt[1]);
        // The frame keeps cycling; only the tick count ends this entry.
        arrayOfInt[8] = ((arrayOfInt[8] + 1 + j) % j);
        if (arrayOfInt[2] < arrayOfInt[7]) {
          this.playing.removeElementAt(i);
        } else {
          arrayOfInt[7] += 1;
        }
      }
      else if (arrayOfInt[0] == 3)
      {
        int j = helper.cellCount(arrayOfInt[1]);
        arrayOfInt[10] = ((arrayOfInt[10] + 1 + j) % j);
        if (arrayOfInt[2] < arrayOfInt[9]) {
          this.playing.removeElementAt(i);
        } else {
          arrayOfInt[9] += 1;
        }
      }
    }
    return (this.playing.size() == 0) && (this.queue.size() == 0);
  }
}
