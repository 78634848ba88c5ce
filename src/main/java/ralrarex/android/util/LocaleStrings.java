/*
 * Picks a display language once, from an override or the default locale, and maps UI text through
 * two replacement tables. setTranslations holds a flat list of pairs searched in order.
 * setLengthTable groups another list of pairs by key length, so escape looks only at keys of the
 * same length and falls back to the flat list when that length has keys but none match.
 * setTranslations and escape turn backslashes into the yen sign, and setLengthTable does so
 * outside the Japanese setting, so stored keys and looked-up text agree. Tables and language are
 * static and shared by all callers.
 */
package ralrarex.android.util;

import java.util.Locale;
import java.util.Vector;
import ralrarex.game.server.ServerApi;

public final class LocaleStrings
{
    /** キャッシュ言語番号 */
    protected static int language = -1;

    /** ロケールフォルダ名の一覧 */
    protected static final String[] lprojNames = new String[] {
        "Japanese.lproj",       // 日本語
        "English.lproj",        // 英語
    };

    /**
     * 設定言語を取得する
     *
     * @return {@link ServerApi}#languageOverride か <br>
     *          0:日本語 1:英語
     */
    public static int getLanguage() {
        // Cached after the first call, so later changes to ServerApi.languageOverride or the
        // default locale are not picked up; -1 is the unset marker.
        if (language != -1) return language;

        // 強制指定が無い時はロケールから判定
        if (ServerApi.languageOverride == -1) {
            Locale locale = Locale.getDefault();

            // Locale.equals compares language, country and variant, so only exactly ja_JP or ja
            // gives 0; en_US, or ja_JP with a variant, gives 1.
            language = Locale.JAPAN.equals(locale) ||
                       Locale.JAPANESE.equals(locale)
                     ? 0          // 日本
                     : 1;         // その他
        }
        else {
            // Stored without a range check; getLprojName indexes the two-entry lprojNames with it,
            // so the override must be 0 or 1 there.
            language = ServerApi.languageOverride;      // 強制指定
        }

        return language;
    }

    /** 翻訳テーブル */
    protected static String[][] translations = null;
    /** 文字数別の文言置き換えテーブル */
    protected static String[][][] lengthTable = null;

    /**
     * 文字列を翻訳する
     *
     * @param text 入力テキスト
     *
     * @return 翻訳文字列
     */
    public static String translate(String text) {
        if (translations == null) return text;

        // Linear scan where the first pair with an equal key wins when keys repeat; text must not
        // be null, as equals is called on it.
        for (int iii = 0; iii < translations.length; iii ++) {
            if (text.equals(translations[iii][0])) {
                return translations[iii][1];
            }
        }

        return text;
    }

    /**
     * 文字列を変換する ({@link #translate} と違い \n \t 等の置換も行う)
     *
     * @param text 入力テキスト
     * @param force タブ区切りの単語を個別に置換する場合 true
     *
     * @return 変換文字列
     */
    public static String escape(String text, boolean force) {
        // バックスラッシュを円記号に置換
        String temp = StringUtil.replace(text, "\\", "\u00a5");

        // Any \b takes this early exit: every \b is removed and no table is consulted, so "a\bb"
        // returns "ab".
        if (temp.indexOf('\b') != -1) {
            return StringUtil.replace(temp, "\b", ""); // ダミー文字(\b)を消去
        }

        String escaped;

        // With no length table only the backslash conversion applies, and the flat table is not
        // consulted either. When the text holds tabs and force is false, tabs become the
        // two-character sequence \t so the whole line is looked up as one key, then are turned
        // back.
        if (lengthTable == null) {
            // ---------------------------------------------------------------
            // テキストが長さ限定の置き換えテーブルを持っていない
            // ---------------------------------------------------------------
            escaped = temp;
        }
        else if (temp.contains("\t")) {
            // ---------------------------------------------------------------
            // テキストにタブが含まれている
            // ---------------------------------------------------------------
            if (force) {
                // 全タブ単語を置換
                String[] words = StringUtil.split(temp, "\t", true, false);
                // Each tab-separated word is looked up on its own and the results are rejoined
                // with single tabs.
                String con = "";

                for (int i = 0; i < words.length; i ++) {
                    if (i != 0) con += "\t";
                    con += lookupTranslation(words[i]);
                }
                escaped = con;
            }
            else {
                // 特殊タブを退避
                temp = StringUtil.replace(temp, "\t", "\\t");
                // 置換後にタブを復活
                escaped = StringUtil.replace(lookupTranslation(temp), "\\t", "\t");
            }
        }
        else {
            // ---------------------------------------------------------------
            // テーブル文言があるか
            // ---------------------------------------------------------------
            escaped = lookupTranslation(temp);
            // Compared by reference: on a miss lookupTranslation and translate hand back the very
            // same String, so identity means no entry matched.
            if (escaped == temp) {
                // ---------------------------------------------------------------
                // 改行文字付きの可能性があるので<br>付きのテーブルを確認
                // ---------------------------------------------------------------
                String withBr = StringUtil.replace(temp, "\n", "<br>");
                // Retry with line breaks written as <br>, so "A\nB" is looked up as "A<br>B"; on a
                // second miss the original text with its newlines is kept.
                escaped = lookupTranslation(withBr);
                if (escaped == withBr) {
                    // 見つからなかった
                    escaped = temp;
                }
            }
        }

        return escaped;
    }

    /**
     * 置き換え文字リストをテーブル化して保存する
     *
     * @param table 二次元配列 [置換対象,置き換え後]
     */
    public static void setTranslations(String[][] table) {
        // The caller's array is kept by reference and its cells are rewritten in place.
        translations = table;

        // バックスラッシュの円記号変換も事前に
        if (translations != null) {
            for (int iii = 0; iii < translations.length; iii ++) {
                // Keys get the same conversion escape applies to its input, so they can still
                // match; text passed straight to translate is not converted.
                translations[iii][0] = StringUtil.replace(translations[iii][0], "\\", "\u00a5");
                translations[iii][1] = StringUtil.replace(translations[iii][1], "\\", "\u00a5");
            }
        }
    }

    /**
     * テキストの置き換えで渡されたテキストをエスケープ処理する
     *
     * @param text テキスト
     *
     * @return エスケープされたテキスト
     */
    public static String escapeText(String text) {
        // タブ対策
        return escape(text, true);
    }

    /**
     * テーブルにある文言の文字数ごとに置き換えテーブルを分類する
     * 検索高速化の為、Vectorから2d配列に変換する
     * @param ballTable テーブル
     */
    public static void setLengthTable(String[][] ballTable) {
        // Cleared first, so passing null turns length lookups off.
        lengthTable = null;
        if(ballTable == null) return;

        // 長さのMaxを取得
        int maxLen = 0;
        // Every key must be non-null; the longest key length sizes the bucket array.
        for(int i = 0;i < ballTable.length;i++) {
            if(maxLen < ballTable[i][0].length())
                maxLen = ballTable[i][0].length();
        }

        // 長さ毎にVectorで収集
        Vector<String[]> table[] = new Vector[maxLen+1];
        for(int i = 0;i < ballTable.length;i++) {
            // Keys are bucketed by length: keys "ab" and "xyz" give a 4-slot array with entries in
            // slots 2 and 3, slots 0 and 1 left null.
            int len = ballTable[i][0].length();
            if(table[len] == null) table[len] = new Vector<String[]>();
            table[len].add(ballTable[i]);
            // The row was added before this conversion, but the bucket holds the same array and
            // sees the new strings; backslash and yen are one character each, so the key stays in
            // its bucket.
            if(!isJapanese()) {
                ballTable[i][0] = StringUtil.replace(ballTable[i][0], "\\", "\u00a5");
                ballTable[i][1] = StringUtil.replace(ballTable[i][1], "\\", "\u00a5");
            }
        }

        // 2d配列に変換
        lengthTable = new String[table.length][][];
        for(int i = 0;i < lengthTable.length;i++) {
            // Lengths with no key stay null, which lookupTranslation treats as no entries.
            if(table[i] == null) continue;
            lengthTable[i] = new String[table[i].size()][];
            for(int j = 0;j < lengthTable[i].length;j++) {
                lengthTable[i][j] = table[i].elementAt(j);
            }
        }
    }

    /**
     * 日本語か
     *
     * @return 日本語の場合 true 英語やその他の場合 false
     */
    public static boolean isJapanese() {
        return getLanguage() == 0;
    }

    /**
     * テーブル文言があったら変換して返す。無かったらそのまま返す。
     */
    private static String lookupTranslation(String text) {
        int len = text.length();
        // A length with no bucket returns the text at once without trying the flat table;
        // lengthTable must be non-null here, which escape checks before calling.
        if(lengthTable.length <= len || lengthTable[len] == null) return text;

        for(int i = 0;i < lengthTable[len].length;i++) {
            if(text.equals(lengthTable[len][i][0])) return lengthTable[len][i][1];
        }

        // Reached only when the length bucket exists but holds no equal key.
        return translate(text);
    }

    /**
     * 英語か
     *
     * @return 英語の場合 true 日本語やその他の場合 false
     */
    public static boolean isEnglish() {
        return getLanguage() == 1;
    }

    /**
     * 設定言語用のロケールフォルダ名を取得する
     *
     * @return ex) Japanese.lproj
     */
    public static String getLprojName() {
        // Relies on getLanguage returning 0 or 1.
        return lprojNames[getLanguage()];
    }
}
