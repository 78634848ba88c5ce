/*
 * Parses a text record: an index, an int array, then a count and that many tokens joined into
 * text. getFirstValue reads the first int, with -99 as the fallback.
 */
package game.data;

import game.GameState;
import ralrarex.android.util.Tokenizer;

public final class TextEntry extends GameObject
{
  private static GameState helper = null;
  public int[] values;
  public String text;
  
  public static TextEntry load(String paramString)
  {
    if (helper == null) {
      helper = GameState.getInstance();
    }
    Tokenizer localTokenizer = new Tokenizer(paramString);
    TextEntry localTextEntry = new TextEntry();
    localTextEntry.index = localTokenizer.nextInt();
    localTextEntry.values = localTokenizer.nextIntArray();
    int i = localTokenizer.nextInt();
    localTextEntry.text = "";
    for (int j = 0; j < i; j++) {
      // Tabs inside a token become newlines and each token is followed by a tab, so tokens a and b
      // give a, tab, b, tab.
      localTextEntry.text += localTokenizer.next().replace('\t', '\n') + "\t";
    }
    // Runs after joining, so commas anywhere in the joined text become semicolons.
    localTextEntry.text = localTextEntry.text.replace(',', ';');
    return localTextEntry;
  }
  
  public final int getFirstValue()
  {
    // -99 is returned both when values has no index 0 and when it holds -1.
    if ((GameState.isValidIndex(this.values, 0)) && (this.values[0] != -1)) {
      return this.values[0];
    }
    return -99;
  }
}
