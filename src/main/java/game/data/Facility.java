/*
 * Models a facility: load parses its fixed definition and per-level table from text. state, rank,
 * active, levelIndex and durability are the progress that reset clears and readFrom and writeTo
 * save. Most getters read the Level at levelIndex, so levelIndex must stay within levels;
 * advanceLevel clamps it, but setLevelIndex and readFrom do not. Attack and bonus come from the
 * level's effect rows and read as zero while state is 1 or active is 0. reset leaves the facility
 * that way until repair sets state to 0.
 */
package game.data;

import game.GameState;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import ralrarex.android.ui.RenderCanvas;
import ralrarex.android.util.DataStreams;
import ralrarex.android.util.Tokenizer;

public final class Facility extends GameObject
{
  public int cost;
  public int attack;
  public int defense;
  public int range;
  public int power;
  public int speed;
  public String name = "";
  public String description = "";
  /**
   * 1 is the value reset restores, and it makes findAttack and findBonus return zero; repair sets
   * it to 0.
   */
  public byte state = 1;
  public byte rank = 0;
  public byte active = 1;
  public byte tier;
  private int levelIndex;
  public int durability;
  public Level[] levels;
  /**
   * Reused result buffer for findBonus, so each call overwrites what the previous call returned.
   */
  private int[] bonus = new int[2];
  
  /**
   * Returns the two values of the first effect row of type 1. It returns zeros when the level is
   * out of range, has no effects, or the facility is in state 1 or inactive.
   */
  private int[] findBonus(int level)
  {
    this.bonus[0] = 0;
    this.bonus[1] = 0;
    if ((this.state == 1) || (level >= this.levels.length) || (this.levels[level].effects == null) || (this.active == 0)) {
      return this.bonus;
    }
    for (int i = 0; i < this.levels[level].effects.length; i++)
    {
      int[] effect = this.levels[level].effects[i];
      if (effect[0] == 1)
      {
        this.bonus[0] = effect[1];
        this.bonus[1] = effect[2];
        break;
      }
    }
    return this.bonus;
  }
  
  /**
   * Same checks as findBonus, but takes the value of the first effect row of type 0, or 0 if there
   * is none.
   */
  private int findAttack(int level)
  {
    int value = 0;
    if ((this.state == 1) || (level >= this.levels.length) || (this.levels[level].effects == null) || (this.active == 0)) {
      return value;
    }
    for (int j = 0; j < this.levels[level].effects.length; j++)
    {
      int[] effect = this.levels[level].effects[j];
      if (effect[0] == 0)
      {
        value = effect[1];
        break;
      }
    }
    return value;
  }
  
  @Override
  public final void reset()
  {
    this.state = 1;
    this.rank = 0;
    this.active = 1;
    this.levelIndex = 0;
    this.durability = 0;
  }
  
  public final void setLevelIndex(int levelIndex)
  {
    this.levelIndex = levelIndex;
  }
  
  /**
   * Reads three single bytes and then two ints, in the order writeTo uses; levels are not stored
   * and must come from load.
   */
  @Override
  public final void readFrom(InputStream in)
  {
    this.state = DataStreams.readFully(in, 1)[0];
    this.rank = DataStreams.readFully(in, 1)[0];
    this.active = DataStreams.readFully(in, 1)[0];
    this.levelIndex = DataStreams.readInt(in);
    this.durability = DataStreams.readInt(in);
  }
  
  @Override
  public final void writeTo(OutputStream out)
    throws IOException
  {
    // OutputStream.write keeps only the low 8 bits, matching the one-byte reads in readFrom.
    out.write(this.state);
    out.write(this.rank);
    out.write(this.active);
    DataStreams.writeInt(out, this.levelIndex);
    DataStreams.writeInt(out, this.durability);
  }
  
  /**
   * game is set here on first use, so draw needs load to have run once. Token order: index, name,
   * six ints, description, level count, then per level a stats array, durability, effect matrix
   * and power pair.
   */
  public final void load(String source)
  {
    if (game == null) {
      game = GameState.getInstance();
    }
    Tokenizer tokenizer = new Tokenizer(source);
    this.index = tokenizer.nextInt();
    this.name = tokenizer.next();
    this.cost = tokenizer.nextInt();
    this.attack = tokenizer.nextInt();
    this.defense = tokenizer.nextInt();
    this.range = tokenizer.nextInt();
    this.power = tokenizer.nextInt();
    this.speed = tokenizer.nextInt();
    this.description = tokenizer.next();
    
    this.levels = new Level[tokenizer.nextInt()];
    for (int i = 0; i < this.levels.length; i++)
    {
      this.levels[i] = new Level();
      Level level = this.levels[i];
      level.stats = tokenizer.nextIntArray();
      level.durability = tokenizer.nextInt();
      level.effects = tokenizer.nextIntMatrix();
      level.powerPair = tokenizer.nextIntArray();
    }
  }
  
  public final void draw(RenderCanvas canvas, int x, int y)
  {
    // Takes part (0,0) of icon set 63; attack and defense are multiplied by the part's entries 4
    // and 5, which are also passed as the last two drawRegion arguments.
    int[] part = game.iconBank.sets[63].getPart(0, 0);
    canvas.drawRegion(game.iconBank.images[part[1]], x, y, 
      this.attack * part[4], this.defense * part[5], part[4], part[5]);
  }
  
  public final int[] getBonus()
  {
    return findBonus(this.levelIndex);
  }
  
  public final int getAttack()
  {
    return findAttack(this.levelIndex);
  }
  
  public final int getDurabilityPercent()
  {
    // Current durability as a percentage of the level's maximum, truncated: 30 of 120 gives 25. A
    // maximum of 0 or less reports 100.
    return this.levels[this.levelIndex].durability <= 0 ? 100 : this.durability * 100 / this.levels[this.levelIndex].durability;
  }
  
  public final boolean isBroken()
  {
    // Tests the level's configured durability, not the current durability field.
    return this.levels[this.levelIndex].durability < 0;
  }
  
  public final int getDurability()
  {
    return this.levels[this.levelIndex].durability;
  }
  
  public final void repair()
  {
    this.state = 0;
    this.durability = this.levels[this.levelIndex].durability;
    this.active = 1;
  }
  
  /**
   * Clamped to the last level: with 3 levels, calling this at index 2 keeps index 2 but still
   * refills durability.
   */
  public final void advanceLevel()
  {
    this.levelIndex += 1;
    if (this.levelIndex >= this.levels.length) {
      this.levelIndex = (this.levels.length - 1);
    }
    this.durability = this.levels[this.levelIndex].durability;
  }
  
  public final int getLevelIndex()
  {
    return this.levelIndex;
  }
  
  /**
   * Returns a {stat index, value} pair for each positive stat of the current level, or null when
   * none is positive or levelIndex is past the table.
   */
  public final Vector getActiveSkills()
  {
    if (this.levelIndex >= this.levels.length) {
      return null;
    }
    Vector skills = new Vector();
    for (int i = 0; i < this.levels[this.levelIndex].stats.length; i++) {
      if (this.levels[this.levelIndex].stats[i] > 0) {
        skills.addElement(new int[] { i, this.levels[this.levelIndex].stats[i] });
      }
    }
    return skills.size() == 0 ? null : skills;
  }
  
  /**
   * Checks only the first level's stats, whatever levelIndex is.
   */
  public final boolean hasSkill()
  {
    boolean found = false;
    for (int i = 0; i < this.levels[0].stats.length; i++) {
      if (this.levels[0].stats[i] > 0)
      {
        found = true;
        break;
      }
    }
    return found;
  }
  
  public final String getLevelName()
  {
    // Shows the next level's number while the next index is below the last index: with 4 levels,
    // index 0 gives Lv 2, index 1 gives Lv 3, and index 2 or 3 gives Lv Max.
    return this.levelIndex + 1 < this.levels.length - 1 ? this.name + " Lv " + (this.levelIndex + 1 + 1) : new StringBuilder(String.valueOf(this.name)).append("Lv Max").toString();
  }
  
  public final String[] getLevelUpMessages()
  {
    String[] messages;
    // At the last level the result is a single empty string rather than an empty array.
    if (this.levelIndex + 1 >= this.levels.length)
    {
      messages = new String[1];
      messages[0] = "";
      return messages;
    }
    Vector messageList = new Vector();
    if (this.levels[this.levelIndex].durability < this.levels[(this.levelIndex + 1)].durability) {
      messageList.addElement(new String("耐久度があがった"));
    }
    // The second message is added at most once: a rise in attack wins, and the bonus sums are
    // compared only when attack does not rise. Each findBonus result is indexed before the next
    // call overwrites the shared buffer.
    if (findAttack(this.levelIndex) < findAttack(this.levelIndex + 1))
    {
      messageList.addElement(new String("収穫量があがった"));
    }
    else if (findBonus(this.levelIndex)[0] + findBonus(this.levelIndex)[1] < findBonus(this.levelIndex + 1)[0] + findBonus(this.levelIndex + 1)[1])
    {
      messageList.addElement(new String("収穫量があがった"));
    }
    // The array is empty when the next level raises neither durability nor attack nor the bonus
    // sum.
    messages = new String[messageList.size()];
    for (int i = 0; i < messages.length; i++) {
      messages[i] = ((String)messageList.elementAt(i));
    }
    return messages;
  }
  
  public final Level getCurrentLevel()
  {
    return this.levels[this.levelIndex];
  }
  
  public final int getPower()
  {
    // Picks a value between the current level's two power values through GameState.randomBetween.
    return GameState.randomBetween(getCurrentLevel().powerPair[0], getCurrentLevel().powerPair[1]);
  }
  
  public final class Level
  {
    public int[] stats;
    public int durability;
    public int[][] effects;
    public int[] powerPair;
    
    public Level()
    {
      // Holds a three-slot default until load replaces it with the parsed array.
      this.stats = new int[3];
    }
  }
}
