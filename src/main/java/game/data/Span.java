package game.data;

/*
 * 複数建設データクラス
 */
public final class Span extends GameObject{

	// 内部パラメータ
	public int[] range;
	
	/*
	 * コンストラクタ
	 */
	public Span(){
	}
}
