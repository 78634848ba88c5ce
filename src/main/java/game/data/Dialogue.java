/*
 * Turns one tokenized record into a Dialogue, reading index, kind, text and body in that order;
 * parse also fills the static GameState cache on its first call.
 */
package game.data;

import game.GameState;
import ralrarex.android.util.Tokenizer;

/**
 * 会話データクラス
 */
public final class Dialogue extends GameObject{

	// 内部パラメータ
	public int kind;
	public String text;
	public String body;
	
	// CPUキャッシュ
	public static GameState util = null;
	
	/*
	 * コンストラクタ
	 */
	public Dialogue(){
	}
	
	public static Dialogue parse( String data ) {
		// CPUキャッシュ
		if( util == null ){
			util = GameState.getInstance();
		}
		
		// パラメータ読み込み
		Tokenizer token = new Tokenizer( data );
		
		// インデックス読み込み
		Dialogue dialogue = new Dialogue();
		dialogue.index = token.nextInt();
		
		// その他のパラメータ読み込み
		dialogue.kind = token.nextInt();
		// Tabs in the text become line breaks, while body is kept as read.
		dialogue.text = token.next().replace( '\t', '\n' );
		dialogue.body = token.next();
		
		return dialogue;
	}
}
