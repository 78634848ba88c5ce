/*
 * Parses an index and a count from text, then reads that many integer matrices into frames, one
 * per slot.
 */
package game.data;

import ralrarex.android.util.Tokenizer;

public final class AnimationSet extends GameObject
{
  public int[][][] frames;
  
  public static AnimationSet load(String paramString)
  {
    Tokenizer localTokenizer = new Tokenizer(paramString);
    AnimationSet localAnimationSet = new AnimationSet();
    localAnimationSet.index = localTokenizer.nextInt();
    // The count token sizes the outer array before any matrix is read.
    localAnimationSet.frames = new int[localTokenizer.nextInt()][][];
    for (int i = 0; i < localAnimationSet.frames.length; i++) {
      localAnimationSet.frames[i] = localTokenizer.nextIntMatrix();
    }
    return localAnimationSet;
  }
}
