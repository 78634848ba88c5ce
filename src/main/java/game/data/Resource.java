/*
 * Models one resource. parse reads its fixed tables from a tokenized record and seeds the per-play
 * work arrays, and reset restores those arrays. readFrom and writeTo persist the work state in one
 * fixed field order that both must keep in step. Progress against total drives
 * unlockNextThreshold, and the share of built cities listed in items drives unlockNextReward,
 * drawProgress and getStatusText. The level tables feed upgrade, isFull, sumCounts and
 * getCompletion, and the slot queries filter the shared game.effects array by this resource's
 * index.
 */
package game.data;

import game.GameState;
import battle.Unit2;
import game.storage.GameUtils;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import ralrarex.android.ui.RenderCanvas;
import ralrarex.android.util.DataStreams;
import ralrarex.android.util.Tokenizer;

/*
 * 資源クラス
 */
public final class Resource extends GameObject{

	// 資源種類名
	public static String categoryNames[] = { "人口", "貿易", "財産", "交通" };
	/**
	 * Holds four entries, the same count as categoryNames.
	 */
	public static String tipTexts[] = { "観光客が増えるかも", "道具屋の仕入れが変化", "観光滞在時間が伸びる", "観光しやすくなるかも" };
	
	// 内部パラメータ
	private String label = "";  // 資源名
	public byte initialPhaseA;  // 施設A初期状態
	public byte initialPhaseB;  // 施設B初期状態
	public byte nameMode;  // 表示名区分
	public byte flagF;  // 区分F
	public byte flagG;  // 区分G
	public byte flagH;  // 区分H
	public int typeId;
	/**
	 * Indices into game.cities; the built share of these drives getOwnedPercent and getStatusText.
	 */
	public int items[];
	/**
	 * Denominator for getProgressPercent; parse raises any non-positive value to 1.
	 */
	public int total;
	/**
	 * Each row is read as [0] an item id and [1] its cost by sumCosts.
	 */
	public int costs[][];
	/**
	 * Each row is read by unlockNextThreshold as [0] a progress percent to reach and [1] the event
	 * id to trigger.
	 */
	public int thresholds[][];  // 条件スクリプト
	public int level; 
	public int posA[];  // 施設A位置
	public int posB[];  // 施設B位置
	/**
	 * levelTables[n][lv] is the row for level lv of entry n: column 0 is summed by sumCounts and
	 * column 1 names the script upgrade queues.
	 */
	public int[][][] levelTables;  // レベル表
	/**
	 * Rows as in thresholds, but compared with getOwnedPercent by unlockNextReward.
	 */
	public int[][] thresholds2;  // 条件スクリプト2
	public int capacity;
	public int[][] bonusTable;
	public int extra;
	public int[][] extraTable;

	// ワーク変数
	public int offsetX;  // 位置Xオフセット
	public int offsetY;  // 位置Yオフセット
	/**
	 * Current level per levelTables entry, also used as the row index into that table.
	 */
	public int[] levels;  // レベル状態
	public byte state;  // 起動状態
	/**
	 * One flag per thresholds2 row: 1 while the row can still fire, 0 once unlockNextReward fired
	 * it.
	 */
	public byte[] eventDone;  // 条件スクリプト2済
	/**
	 * One flag per thresholds row with the same 1/0 meaning, consumed by unlockNextThreshold.
	 */
	public byte[] doneFlags;  // 条件スクリプト管理表
	public int progress;  // 到達点
	public byte[] tags;  // 区分状態
	public byte phaseA;  // 施設A状態
	public byte phaseB;  // 施設B状態
	/**
	 * Four goal flags; a 0 marks a goal that hasPending and pendingList report.
	 */
	public byte[] goalDone;
	/**
	 * -1 is the value reset restores; readFrom replaces these four with the saved ones.
	 */
	public int savedA = -1;
	public int savedB = -1;
	public int savedC = -1;
	public int savedD = -1;
	
	/*
	 * コンストラクタ
	 */
	public Resource(){
	}
	
	public static Resource parse( String text ) {
		// CPUキャッシュ
		if( game == null ){
			// The instance methods below read cities, effects, scripts and village through this
			// shared reference, so a parse must happen before they are used.
			game = GameState.getInstance();
		}
		
		// 資源パラメータ読み込み
		Tokenizer token = new Tokenizer( text );

		// 資源データ読み込み
		Resource resource = new Resource();
		// Tokens are consumed strictly in field order, so the record layout must match this
		// sequence exactly.
		resource.index = token.nextInt();
		resource.label = token.next();
		resource.initialPhaseA = token.nextByte();
		resource.initialPhaseB = token.nextByte();
		resource.nameMode = token.nextByte();
		resource.flagF = token.nextByte();
		resource.flagG = token.nextByte();
		resource.flagH = token.nextByte();
		resource.typeId = token.nextInt();
		resource.items = token.nextIntArray();
		resource.total = token.nextInt();
		resource.costs = token.nextIntMatrix();
		resource.thresholds = token.nextIntMatrix();
		resource.level = token.nextInt();
		resource.posA = token.nextIntArray();
		resource.posB = token.nextIntArray();
		// A count token sizes levelTables and that many matrices follow; e.g. a count of 2
		// consumes two matrices before thresholds2 is read.
		resource.levelTables = new int[token.nextInt()][][];
		for( int n = 0; n < resource.levelTables.length; n ++ ){
			resource.levelTables[n] = token.nextIntMatrix();
		}
		resource.thresholds2 = token.nextIntMatrix();
		resource.capacity = token.nextInt();
		resource.bonusTable = token.nextIntMatrix();
		resource.extra = token.nextInt();
		resource.extraTable = token.nextIntMatrix();

		// 条件スクリプト管理表初期化
		resource.doneFlags = new byte[resource.thresholds.length];
		for( int n = 0; n < resource.doneFlags.length; n ++ ){
			resource.doneFlags[n] = 1;
		}

		// 区分状態初期化
		resource.tags = new byte[5];
		for( int n = 0; n < resource.tags.length; n ++ ){
			resource.tags[n] = 1;
		}

		// レベル状態初期化
		resource.levels = new int[resource.levelTables.length];
		for( int n = 0; n < resource.levels.length; n ++ ){
			resource.levels[n] = 0;
		}

		// 条件スクリプト済フラグ初期化
		resource.eventDone = new byte[resource.thresholds2.length];
		for( int n = 0; n < resource.eventDone.length; n ++ ){
			resource.eventDone[n] = 1;
		}
		
		// 目標状態初期化
		resource.goalDone = new byte[4];
		for( int n = 0; n < resource.goalDone.length; n ++ ){
			resource.goalDone[n] = 1;
		}
		
		// 到達点補正
		if( resource.total <= 0 ){
			resource.total = 1;
		}
		
		// phaseA, phaseB and state keep their field defaults here; reset is what copies the
		// initial phases and sets state to 1.
		return resource;
	}
	
	/*
	 * 建設コスト集計
	 * 引数 list Vector 建設槽リスト
	 */
	public final int sumCosts( Vector list ) {
		// For each Integer id in list, adds the cost of every costs row whose column 0 equals it.
		// A repeated id is charged again, an id with no row adds nothing, and a null or empty list
		// gives 0; e.g. list [3, 3] with row {3, 50} gives 100.
		int sum = 0;
		if( list != null && list.size() > 0 ){
			for( int n = 0; n < list.size(); n ++ ){
				// Every element must be an Integer or the cast throws ClassCastException.
				int itemId = ((Integer)list.elementAt(n)).intValue();
				for( int t = 0; t < costs.length; t ++ ){
					if( costs[t][0] == itemId ){
						sum += costs[t][1];
					}
				}
			}
		}
		return sum;
	}
	
	/*
	 * リソース初期化
	 */
	@Override
	public final void reset() {
		// 条件スクリプト管理表初期化
		doneFlags = new byte[thresholds.length];
		for( int n = 0; n < doneFlags.length; n ++ ){
			doneFlags[n] = 1;
		}
		// 区分状態初期化
		tags = new byte[5];
		for( int n = 0; n < tags.length; n ++ ){
			tags[n] = 1;
		}
		// レベル状態初期化
		levels = new int[levelTables.length];
		for( int n = 0; n < levels.length; n ++ ){
			levels[n] = 0;
		}
		// 条件スクリプトⅡ初期状態
		eventDone = new byte[thresholds2.length];
		for( int n = 0; n < eventDone.length; n ++ ){
			eventDone[n] = 1;
		}
		// 目標状態初期化
		goalDone = new byte[4];
		for( int n = 0; n < goalDone.length; n ++ ){
			goalDone[n] = 1;
		}
		// その他の状態復帰
		progress = 0;
		// Phases return to the parsed starting values, so isOpenA, isOpenB and isReady answer as
		// at the start of play.
		phaseA = initialPhaseA;
		phaseB = initialPhaseB;
		state = 1;
		// 資源配置待ち復帰
		savedA = -1;
		savedB = -1;
		savedC = -1;
		savedD = -1;
	}

	/*
	 * 資源データ読み込み
	 */
	@Override
	public final void readFrom( InputStream in ) {
		// Reads fields in exactly the order writeTo writes them; adding or moving a field in one
		// without the other shifts every later value.
		doneFlags = GameUtils.readByteArray( in );  // 条件スクリプト管理表
		progress = DataStreams.readInt( in );  // 到達点
		tags = GameUtils.readByteArray( in );  // 区分状態
		phaseA = DataStreams.readFully( in, 1 )[0];  // 施設A状態
		phaseB = DataStreams.readFully( in, 1 )[0];  // 施設B状態
		offsetX = DataStreams.readInt( in );  // 位置Xオフセット
		offsetY = DataStreams.readInt( in );  // 位置Yオフセット
		levels = GameUtils.readIntArray( in );  // レベル状態
		state = DataStreams.readFully( in, 1 )[0];  // 起動状態
		eventDone = GameUtils.readByteArray( in );  // 条件スクリプトⅡ済
		savedA = DataStreams.readInt( in );  // 資源配置待ちA
		savedB = DataStreams.readInt( in );  // 資源配置待ちB
		savedC = DataStreams.readInt( in );  // 資源配置待ちC
		savedD = DataStreams.readInt( in );  // 資源配置待ちD
		goalDone = GameUtils.readByteArray( in );  // 目標状態
	}
	
	/*
	 * 資源データ書き込み
	 */
	@Override
	public final void writeTo( OutputStream out ) throws IOException {
		GameUtils.writeByteArray( out, doneFlags );  // 条件スクリプト管理表
		DataStreams.writeInt( out, progress );  // 到達点
		GameUtils.writeByteArray( out, tags );  // 区分状態
		// out.write writes only the low eight bits, matching the single byte readFrom takes back
		// for this field.
		out.write( phaseA );  // 施設A状態
		out.write( phaseB );  // 施設B状態
		DataStreams.writeInt( out, offsetX );  // 位置Xオフセット
		DataStreams.writeInt( out, offsetY );  // 位置Yオフセット
		GameUtils.writeIntArray( out, levels );  // レベル状態
		out.write( state );  // 起動状態
		GameUtils.writeByteArray( out, eventDone );  // 条件スクリプトⅡ済
		DataStreams.writeInt( out, savedA );  // 資源配置待ちA
		DataStreams.writeInt( out, savedB );  // 資源配置待ちB
		DataStreams.writeInt( out, savedC );  // 資源配置待ちC
		DataStreams.writeInt( out, savedD );  // 資源配置待ちD
		GameUtils.writeByteArray( out, goalDone );  // 目標状態
	}
	
	/*
	 * 資源状態描画
	 * 引数 canvas RenderCanvas 描画オブジェクト
	 * 引数 px int 資源座標X
	 * 引数 py int 資源座標Y
	 */
	public final void drawProgress( RenderCanvas canvas, int px, int py ) {
		// fieldX and fieldY subtract the same 164 and 26 that the draw calls add back, so the
		// 52x11 frame is anchored at px, py.
		int fieldX = px - 164;  // エリアX
		int fieldY = py - 26;  // エリアY
		int remain = 0;
		
		// フレーム描画
		canvas.setColor( 255,255,255 );
		canvas.drawRect( fieldX+164, fieldY+26, 52.0F, 11.0F );
		canvas.setColor( 254,191,83 );
		// The fill is inset by one pixel from the outline.
		canvas.fillRect( fieldX+165, fieldY+27, 51.0F, 10.0F );
		
		// 維持率状態描画
		remain = getOwnedPercent();
		int pos = 0;
		// Draws a full icon (frame 0) per 20 percent and a half icon (frame 1) for a remaining 10,
		// each 10 pixels apart; e.g. 70 gives three full icons then one half, and a leftover under
		// 10 draws nothing.
		while( 0 < remain ){
			if( remain - 20 >= 0 ){
				game.drawIcon( canvas, pos+166+fieldX, fieldY+28, 18, 0 );
				remain -= 20;
				pos += 10;
			} else if( remain - 10 >= 0 ){
				game.drawIcon( canvas, pos+166+fieldX, fieldY+28, 18, 1 );
				remain -= 10;
				pos += 10;
			} else {
				break;
			}
		}
		
		// 維持率状態10割達成
		if( 100 <= getOwnedPercent() ){
			game.iconBank.draw( canvas, fieldX+175, fieldY+31, 17 );
		}
	}
	
	/*
	 * レベル MAX判定
	 * 引数 index int レベルインデックス
	 * 戻値 boolean true MAX状態
	 */
	public final boolean isFull( int index ) {
		// The length comparison runs only after GameState.isValidIndex accepts index; a level at
		// or past the table's row count counts as full.
		return GameState.isValidIndex( levelTables, index ) && levelTables[index].length <= levels[index];
	}
	
	/*
	 * 維持率算出
	 */
	public final int getOwnedPercent() {
		int percent = 0;
		// Counts items whose city reports isBuilt and rounds the percent down, e.g. 2 of 3 gives
		// 66; an empty items array returns 0.
		int total = items.length;
		
		if( total != 0 ){
			int count = 0;
			for( int n = 0; n < items.length; n ++ ){
				if( game.cities[items[n]].isBuilt() ){
					count ++;
				}
			}
			percent = count * 100 / total;
			if( 100 < percent ){
				percent = 100;
			}
		}
		return percent;
	}
	
	/*
	 * 資源レベルアップ
	 * 引数 index int 資源項目インデックス
	 */
	public final void upgrade( int index ) {
		// Queues the script named in column 1 of the current level's row and then raises the
		// level; when GameState.isValidIndex rejects the current level, nothing happens.
		int level = levels[index];
		if( GameState.isValidIndex(levelTables[index], level) ){
			// スクリプト実行
			int[] table = levelTables[index][level];
			game.scripts[table[1]].enqueueCommand( -99, 0, "" );
			// レベルアップ
			levels[index] ++;
		}
	}
	
	/*
	 * 資源状況通知
	 */
	public final String getStatusText() {
		String message = "";
		int count = 0;
		// Uses the same built-city count as getOwnedPercent but reports it as text such as 2/5, or
		// the full-completion text when the counts match, including when items is empty.
		int total = items.length;
		
		// 制覇数算出
		for( int n = 0; n < items.length; n ++ ){
			if( game.cities[items[n]].isBuilt() ){
				count ++;
			}
		}

		// 通知メッセージ作成
		if( count != total ){
			message = String.valueOf(count) + "/" + String.valueOf(total) + "ｴﾘｱ制覇";
		} else {
			message = "ｴﾘｱ完全制覇";
		}
		return message;
	}
	
	/*
	 * 道具屋登録
	 * 引数 itemId int 道具IDインデックス 
	 */
	public final void addEntry( int itemId ) {
		// Does nothing when game.village.messages already holds a Unit2 owned by this resource
		// with type index itemId. Otherwise it takes the first structure with that index and
		// occupied 0, builds a Unit2 for it, and adds the unit only if placeAtSpawn returns true;
		// with no free structure no unit is made.
		int unitId = -1;
		boolean mission = true;
		
		// 設定済ユニットチェック
		for (int n = 0; n < game.village.messages.size(); n ++) {
			// Every element of the list must be a Unit2 or the cast throws ClassCastException.
			Unit2 unit = (Unit2) game.village.messages.elementAt(n);
			if ((unit.ownerId == this.index) && (unit.getType().index == itemId)) {
				mission = false;
				break;
			}
		}

		if( mission ){
			// 空きユニット設定
			for( int n = 0; n < game.structures.length; n ++ ){
				Structure slot = game.structures[n];
				if( slot.index == itemId && slot.occupied == 0 ){
					unitId = n;
					break;
				}
			}

			// ユニット生成
			if( unitId != -1 ){
				Unit2 unit = new Unit2( unitId, this.index );
				if( unit.placeAtSpawn() ){
					game.village.messages.addElement( unit );
				}
			}
		}
	}

	/*
	 * 到達度判定
	 * 戻値 int 判定結果
	 */
	public final int getProgressPercent() {
		// Rounds down and caps at 100; e.g. progress 30 of total 40 gives 75, and 50 of 40 gives
		// 100.
		int judge = 0;
		if( total <= 0 ){
			judge = 0;
		} else {
			judge = progress * 100 / total;
			if( 100 < judge ){
				judge = 100;
			}
		}
		return judge;
	}

	/*
	 * 条件スクリプト実行可能チェック
	 */
	public final void unlockNextThreshold(){
		// 到達度取得
		int lv = getProgressPercent();
		// 条件スクリプト順次検査
		for( int n = 0; n < doneFlags.length; n ++ ){
			// Scans rows in table order and fires only the first unfired row whose percent is
			// reached, clearing its flag before triggerEvent; later eligible rows wait for later
			// calls. E.g. rows at 25 and 50 with progress 60 fire the 25 row now and the 50 row
			// next call.
			if( doneFlags[n] != 0 ){
				int[] table = thresholds[n];
				if( table[0] <= lv ){
					doneFlags[n] = 0;
					game.triggerEvent( table[1] );
					return;
				}
			}
		}
	}

	/*
	 * 条件スクリプトⅡ実行可能チェック
	 */
	public final void unlockNextReward(){
		// Works like unlockNextThreshold, but compares the owned-city percent against thresholds2
		// and uses the eventDone flags.
		int lv = getOwnedPercent();
		// 条件スクリプトⅡ順次検査
		for( int n = 0; n < eventDone.length; n ++ ){
			if( eventDone[n] != 0 ){
				int[] table = thresholds2[n];
				if( table[0] <= lv ){
					eventDone[n] = 0;
					game.triggerEvent( table[1] );
					return;
				}
			}
		}
	}
	
	/*
	 * 施設A開放チェック
	 * 戻値 boolean true=開放済
	 */
	public final boolean isOpenA() {
		return phaseA == 0;
	}
	
	/*
	 * 施設B開放チェック
	 * 戻値 boolean true=開放済
	 */
	public final boolean isOpenB() {
		return phaseB == 0;
	}
	
	/*
	 * 資源名取得
	 * 戻値 String 資源名文字列
	 */
	public final String getName() {
		String name = "";
		// nameMode 0 shows the village's name; any other value shows the parsed label.
		switch( nameMode ){
		case 0:
			// ユーザ名称設定
			name = game.village.villageName;
			break;
		default:
			// 資源名設定
			name = label;
			break;
		}
		return name;
	}
	
	/*
	 * 建物数取得
	 * 戻値 int 建物カウント
	 */
	public final int sumCounts() {
		int totalCount = 0;
		for (int n = 0; n < levels.length; n++) {
			int levelValue = levels[n];
			int lv = 0;
			// Adds column 0 of every level row already passed, stopping at the table end even if
			// the level is higher; e.g. level 2 over rows {3,..}, {5,..}, {7,..} gives 8.
			while( (lv < levelValue) && (lv < levelTables[n].length) ) {
				totalCount += levelTables[n][lv][0];
				lv++;
			}
		}
		return totalCount;
	}

	/*
	 * 所有スロット取得
	 * 戻値 Vector<Effect> 所有スロットリスト
	 */
	public final Vector listOwned() {
		Vector list = new Vector();
		for( int n = 0; n < game.effects.length; n ++ ){
			Effect slot = game.effects[n];
			// A slot belongs to this resource when its frame equals this resource's index.
			if( slot.frame == this.index ){
				list.addElement( slot );
			}
		}
		return list;
	}

	/*
	 * 未使用スロット取得
	 * 戻値 Vector<Effect> 未使用スロットリスト
	 */
	public final Vector listIdle(){
		Vector list = new Vector();
		for( int n = 0; n < game.effects.length; n ++ ){
			Effect slot = game.effects[n];
			// Owned slots narrowed to mode 0.
			if( slot.frame == this.index && slot.mode == 0 ){
				list.addElement( slot );
			}
		}
		return list;
	}
	
	/*
	 * 状態別スロット数取得
	 * 引数 flag int スロット状態(mode)
	 * 戻値 int 該当スロット数
	 */
	public final int countByFlag( int flag ){
		int count = 0;
		for( int n = 0; n < game.effects.length; n ++ ){
			// Same ownership test as listOwned, counting slots whose mode equals flag.
			if( game.effects[n].frame == this.index && game.effects[n].mode == flag ){
				count ++;
			}
		}
		return count;
	}

	/*
	 * 資源A座標取得
	 * 戻値 int 位置座標
	 */
	public final int getPositionX() {
		// Both bounds are shifted up by 1 and the upper one is widened by offsetX; posA needs at
		// least two entries.
		return GameState.randomBetween( posA[0] + 1, posA[1] + offsetX + 1 );
	}

	/*
	 * 資源B座標取得
	 * 戻値 int 位置座標
	 */
	public final int getPositionY() {
		// Unlike getPositionX, neither bound gets the extra 1.
		return GameState.randomBetween( posB[0], posB[1] + offsetY );
	}
	
	/*
	 * 目標有効判定
	 * 戻値 true=無効なし
	 */
	public final boolean hasPending() {
		boolean pendingFlag = false;
		for( int n = 0; n < goalDone.length; n ++ ){
			// Any goalDone entry of 0 makes the result true; all ones give false.
			if( goalDone[n] == 0 ){
				pendingFlag = true;
				break;
			}
		}
		return pendingFlag;
	}
	
	/*
	 * 目標リスト取得
	 * 戻値 Vector<int[]> 目標リスト
	 */
	public final Vector pendingList() {
		Vector list = new Vector();
		for( int n = 0; n < goalDone.length; n ++ ){
			if( goalDone[n] == 0 ){
				// Each pending goal index is wrapped in a one-element array, e.g. flags {1, 0, 1,
				// 0} give [{1}, {3}].
				list.addElement( new int[]{ n } );
			}
		}
		return list;
	}
	
	/*
	 * 開発可能判定
	 * 戻値 boolean true=開発可能
	 */
	public final boolean isReady() {
		// Needs both phases non-zero, which isOpenA and isOpenB treat as not open, plus a
		// non-null, non-empty items array.
		return phaseA != 0 && phaseB != 0 && items != null && items.length > 0;
	}
	
	/*
	 * 進行率算出
	 */
	public final int getCompletion() {
		// 定義レベル数算出
		int total = 0;
		// Compares all defined level rows with the sum of current levels through
		// GameState.percentOf; e.g. tables of 3 and 2 rows at levels 1 and 2 give 3 of 5.
		for( int n = 0; n < levelTables.length; n ++ ){
			total += levelTables[n].length;
		}
		// 開発済レベル数算出
		int owned = 0;
		for( int n = 0; n < levels.length; n ++ ){
			owned += levels[n];
		}
		// 進行率算出
		return GameState.percentOf( (long)owned, (long)total );
	}
}
