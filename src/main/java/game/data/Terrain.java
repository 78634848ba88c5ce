/*
 * Parses a terrain record from text: the first token becomes both index and kind, followed by move
 * cost and defense, avoid and hit bonuses. isPassable decides by kind alone.
 */
package game.data;

import ralrarex.android.util.Tokenizer;

public final class Terrain extends GameObject
{
  public int kind;
  public int moveCost = -1;
  public int defenseBonus = -1;
  public int avoidBonus = -1;
  public int hitBonus = -1;
  public static final String[] names = { "草原", "水辺", "砂浜", "雪原", "沼", "山", "密林", "砂漠", "火山", "洞窟", "海賊船", "コロシアム", "海", "空" };
  
  public static Terrain load(String paramString)
  {
    Tokenizer localTokenizer = new Tokenizer(paramString);
    Terrain localTerrain = new Terrain();
    localTerrain.kind = (localTerrain.index = localTokenizer.nextInt());
    localTerrain.moveCost = localTokenizer.nextInt();
    localTerrain.defenseBonus = localTokenizer.nextInt();
    localTerrain.avoidBonus = localTokenizer.nextInt();
    localTerrain.hitBonus = localTokenizer.nextInt();
    return localTerrain;
  }
  
  public final boolean isPassable()
  {
    // Kinds 1, 12 and 13 are impassable whatever their move cost; every other kind passes.
    return (this.kind != 1) && (this.kind != 12) && (this.kind != 13);
  }
}
