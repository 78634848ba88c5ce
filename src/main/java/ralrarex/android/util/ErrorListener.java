package ralrarex.android.util;

/**
 * エラー受信
 */
public interface ErrorListener {
}
