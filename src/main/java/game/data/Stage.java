/*
 * Models one scenario made of steps, each with a required point count, a list of actions and a
 * message. parse fills this instance from a tokenized record, and the work fields track the
 * current step, its earned points and a running base added to every requirement. advance adds
 * pendingGain to progress and shows a dialog built from this stage once progress reaches getTotal.
 * complete applies the current step's actions to shared game state, queues its message script,
 * clears the points and moves on. readFrom and writeTo persist only the work fields, in the same
 * order.
 */
package game.data;

import app.battle.Dialog;
import game.GameState;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.ui.RenderCanvas;
import ralrarex.android.util.DataStreams;
import ralrarex.android.util.StringUtil;
import ralrarex.android.util.Tokenizer;

/*
 * シナリオクラス
 */
public final class Stage extends GameObject{

	// 内部パラメータ
	public String label = "";  // シナリオ名
	public byte posX;  // 座標X
	public byte posY;  // 座標Y
	public byte layout = 1;  // フラグA
	/**
	 * complete moves to the next step only when this is 1; any other value keeps the same step.
	 */
	public byte repeat = 1;  // フラグB
	/**
	 * Added to baseProgress by every complete, raising getTotal for the steps that follow.
	 */
	public int stepCount;  // フラグC
	public Step[] steps;  // 解放条件リスト
	/**
	 * Filled by the first parse; draw and complete read shared game state through it.
	 */
	private static GameState util = null;
	
	// ワーク変数
	public byte state = 1;  // 解放状態
	public int stepIndex = 0;  // 解放条件インデックス
	public int pendingGain;  // 獲得シナリオポイント
	public byte doneFlag = 0;  // 達成状態
	public int progress;  // 達成シナリオポイント
	/**
	 * Running amount added to each step's required points by getTotal.
	 */
	public int baseProgress;  // 累計シナリオ達成条件
	public byte active;  // フラグG
	
	/*
	 * コンストラクタ
	 */
	public Stage(){
	}
	
	/**
	 * Unlike the other data classes, fills this instance instead of returning a new one; tokens
	 * run index, label, posX, posY, layout, repeat, stepCount, the step count, then per step
	 * required, actions, message script index and text.
	 */
	public final void parse( String data ) {
		if( util == null ){
			util = GameState.getInstance();
		}
		
		// パラメータ読み込み
		Tokenizer token = new Tokenizer( data );

		// シナリオデータ読み込み
		index = token.nextInt();
		label = token.next();
		posX = token.nextByte();
		posY = token.nextByte();
		layout = token.nextByte();
		repeat = token.nextByte();
		stepCount = token.nextInt();
		steps = new Step[token.nextInt()];

		// 解放条件リスト読み込み
		int n = 0;
		while( n < steps.length ){
			steps[n] = new Step();
			Step step = steps[n];
			step.required = token.nextInt();  // 条件数値
			step.actions = token.nextIntMatrix();  // 解放シナリオ
			step.messageIndex = token.nextInt();  // 伝令スクリプト

			// 解放メッセージ
			String text = token.next();
			text = text.replace( '\t', '\n' );
			// Tabs first become newlines and every newline then becomes <br>, so the stored
			// message carries only <br> breaks.
			text = StringUtil.replace( text, "\n", "<br>" );
			step.message = text;  // テキスト
			n ++;
		}
	}
	
	/*
	 * シナリオ初期化復帰処理
	 */
	@Override
	public final void reset() {
		// Only the six saved work fields are cleared; parsed data and active keep their values.
		state = 1;  // 解放状態
		stepIndex = 0;  // 解放条件インデックス
		pendingGain = 0;  // 獲得シナリオポイント
		progress = 0;  // 達成シナリオポイント
		baseProgress = 0;  // 累計シナリオ達成条件
		doneFlag = 0;  // 達成状態
	}

	/*
	 * シナリオ読み込み処理
	 */
	@Override
	public final void readFrom( InputStream in ) {
		// 各パラメータ読み込み
		state = DataStreams.readFully( in, 1 )[0];  // 解放状態
		// Must follow writeTo's order: the state byte, four ints, then the doneFlag byte.
		stepIndex = DataStreams.readInt( in );  // 解放条件インデックス
		pendingGain = DataStreams.readInt( in );  // 獲得シナリオポイント
		progress = DataStreams.readInt( in );  // 達成シナリオポイント
		baseProgress = DataStreams.readInt( in );  // 累計シナリオ達成条件
		doneFlag = DataStreams.readFully( in, 1 )[0];  // 達成状態
	}
	
	/*
	 * セーブデータ書き込み
	 */
	@Override
	public final void writeTo( OutputStream out ) throws IOException {
		// 各ワーク変数書き込み
		out.write( state );  // 解放状態
		DataStreams.writeInt( out, stepIndex );  // 解放条件インデックス
		DataStreams.writeInt( out, pendingGain );  // 獲得シナリオポイント
		DataStreams.writeInt( out, progress );  // 達成シナリオポイント
		DataStreams.writeInt( out, baseProgress );  // 累計シナリオ達成条件
		out.write( doneFlag );  // 達成状態
	}
	
	/*
	 * 達成率算出（0でなければ最低1）
	 * 引数 value int 対象ポイント
	 */
	public final int percentOf( int value ) {
		// Works in long arithmetic so 100 times the value cannot overflow int, and a non-zero
		// value too small for 1 percent still reports 1, e.g. 3 of 1000 gives 1; a getTotal of 0
		// makes the division throw ArithmeticException.
		long total = getTotal();
		long amount = value;
		int percent = (int)( 100L * amount / total );
		return percent == 0 && amount != 0L ? 1 : percent;
	}
	
	/*
	 * 描画
	 * 引数 canvas RenderCanvas 描画オブジェクト
	 * 引数 px int 描画エリアX
	 * 引数 py int 描画エリアY
	 */
	public final void draw( RenderCanvas canvas, int px, int py ) {
		// スプライト位置計算
		int[] anim = util.iconBank.sets[67].getPart(0, 0);
		// Part 0 of icon set 67 gives the image index in [1] and the cell size in [4] and [5];
		// posX and posY pick the cell, e.g. posX 2 with width 16 starts at x 32.
		int offsetX = posX * anim[4];
		int offsetY = posY * anim[5];
		
		// 描画
		canvas.drawRegion( util.iconBank.images[anim[1]],
				px, py, offsetX, offsetY, anim[4], anim[5] );
	}

	/*
	 * ステージ状態コード返却
	 * 戻値 int 状態コード
	 */
	public final int getStatusCode(){
		int state = 0;
		
		// 状態取得
		if( this.state != 1 ){
			// A stage whose state is not 1 reports 4 once stepIndex has passed the last step,
			// otherwise 0.
			if( steps.length <= stepIndex ){  // オーバーフロー
				state = 4;  // 終了状態
			} else {
				state = 0;  // 停止状態
			}
		} else {
			state = 1;  // 稼働状態
		}
		
		return state;
	}
	
	/*
	 * 終了判定
	 * 戻値 boolean 終了判定
	 */
	public final boolean isFinished() {
		// True only for state 0, while getStatusCode groups every state other than 1 together.
		return state == 0;
	}
	
	/*
	 * 未完了チェック
	 * 戻値 boolean true=未完了
	 */
	public final boolean hasPending() {
		return pendingGain > 0;
	}
	
	/*
	 * 達成率算出
	 */
	public final int getPercent() {
		// 達成率取得
		int current = progress;
		long total = getTotal();
		// Unlike percentOf there is no minimum of 1 and no cap, so progress 150 against a total of
		// 100 gives 150.
		current = (int)( 100L * current / total );
		
		return current;
	}
	
	/*
	 * 進行度算出
	 */
	public final int getPendingPercent() {
		return this.percentOf( pendingGain );
	}
	
	/*
	 * 現在ステップ取得
	 * 戻値 Step 現在ステップ
	 */
	public final Step currentStep() {
		// Throws ArrayIndexOutOfBoundsException once stepIndex has passed the last step.
		return steps[stepIndex];
	}
	
	/*
	 * 進捗更新
	 * 戻値 boolean true=次ステップ移行
	 */
	public final boolean advance(){
		// pendingGain is not cleared here, so each call adds it again until complete zeroes it.
		// The result is showDialog's answer only when the total is reached, otherwise false; e.g.
		// required 100, base 0, progress 80 and pending 30 give progress 110 and show the dialog.
		boolean nextFlag = false;

		// 条件達成判定
		if ( pendingGain > 0 &&
				stepIndex < this.steps.length ){
			
			progress += pendingGain;
			if( this.getTotal() <= progress ){
				nextFlag = GameState.showDialog( Dialog.create(this) );
			}
		}

		return nextFlag;
	}

	/*
	 * 現在ステップ判定
	 */
	public final Step activeStep(){
		return steps[stepIndex];
	}

	/*
	 * 達成必要ポイント取得
	 * 戻値 int 達成必要ポイント
	 */
	public final int getTotal(){
		// E.g. required 50 with baseProgress 20 gives 70; reading steps here fails once stepIndex
		// has passed the last step.
		return steps[stepIndex].required + baseProgress;
	}
	
	/*
	 * 完了処理
	 */
	public final void complete() {
		String message = "";
		
		// 解放先リスト検査
		for( int n = 0; n < steps[stepIndex].actions.length; n ++ ){
			// Column 0 picks the kind: 0 repairs equipment [1], 1 grows city [1], 2 adds [2] turns
			// to card [1], 3 sets card [1]'s statusFlag to 1; other kinds do nothing.
			int[] action = steps[stepIndex].actions[n];

			if( action[0] == 0 ){
				util.equipment[action[1]].repair();

				// The power after repair decides the follow-up: 10 adds one medal and plays script
				// 32, and 14 appends getPower's text and a tab to the message given to the step's
				// script.
				if( util.equipment[action[1]].power == 10 ){
					// 1日経過
					util.addMedals( 1 );
					// スクリプト実行
					util.scripts[32].play();
					
				} else if( util.equipment[action[1]].power == 14 ){
					// 通知メッセージ追加
					message += util.equipment[action[1]].getPower() + "\t";
				}
			}
			
			// ポイント付与
			if( action[0] == 1 ){
				// The level count defaults to 1, comes from the optional third column when
				// present, and is raised to 1 when that column is zero or negative.
				int count = 1;
				if( 2 < action.length ){
					count = action[2];
				}
				if( count <= 0 ){
					count = 1;
				}
				// A city whose locked flag is 0 gets a dialog with its price and index before it
				// grows.
				if( util.cities[action[1]].locked == 0 ){
					GameState.showDialog( Dialog.forCity(
							util.cities[action[1]].price,
							util.cities[action[1]].index ) );
				}
				// ポイント付与
				City city = util.cities[action[1]];
				// Grows the city by the gap between the cost for count levels above its current
				// level and its totalCost; e.g. a cost of 500 for the target level against
				// totalCost 300 grows it by 200.
				city.grow( City.costForLevels( city.level + count ) - city.totalCost );
			}

			// カウンター操作
			if( action[0] == 2 ){
				util.cards[action[1]].addTurns( action[2] );
			}
			
			// スイッチ操作
			if( action[0] == 3 ){
				util.cards[action[1]].statusFlag = 1;
			}
		}

		// 伝令スクリプトチェック
		if ( GameState.isValidIndex((Object[]) util.scripts, steps[stepIndex].messageIndex) ){
			// 伝令スクリプト登録
			util.scripts[steps[stepIndex].messageIndex].enqueueCommand( -99, 0, message );
		}
		
		// 進捗リセット
		progress = 0;
		pendingGain = 0;

		// 次ステップ設定
		if( repeat == 1 ){
			stepIndex ++;
		}
		// With repeat other than 1 the same step runs again, yet its total still grows by
		// stepCount each time.
		baseProgress += stepCount;
	}
	
	/*
	 * 解放条件クラス
	 */
	public final class Step{
		// 内部パラメータ
		public int required;  // 条件数値
		public String message;  // テキスト
		public int messageIndex;  // 伝令スクリプト
		/**
		 * Rows read by complete as [0] action kind, [1] target index and an optional [2] amount.
		 */
		public int[][] actions;  // 解放シナリオ
	}
}
