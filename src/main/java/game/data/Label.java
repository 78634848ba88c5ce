/*
 * Plain holder for a title and a text, both starting empty.
 */
package game.data;

/*
 * 呼称データクラス
 */
public final class Label extends GameObject{

	// 内部パラメータ
	public String title = "";
	public String text = "";

	/*
	 * コンストラクタ
	 */
	public Label(){
	}
}
