/*
 * Holds the server settings as static fields and the HTTP helpers that use them. Rank lookups post
 * the id as a long and treat a reply containing "NG" as no result. Gate calls post the package
 * name XOR-ed with a fresh random key, and score fetches and play counts go through them. Counts
 * go to analytics, the gate, or both. initUrls must run before gameUrl or the other URL fields are
 * read; they stay null until then.
 */
package ralrarex.game.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Vector;

import analytics.AnalyticsTracker;
import ralrarex.android.asset.HttpRequest;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.MessageDialog;
import ralrarex.android.util.Base64Codec;
import ralrarex.android.util.ByteUtil;
import ralrarex.android.util.DataStreams;
import ralrarex.android.util.LocaleStrings;
import ralrarex.android.util.StringUtil;
import ralrarex.android.util.XorCipher;

public final class ServerApi {
   private static String cachedPlatform;
   public static boolean enabled = true;
   public static int stateCode = 0;
   public static String carrierName = "NULLGWDOCOMO";
   public static boolean dataEnabled = true;
   public static boolean debugMode = false;
   /** Language forced by the player: -1 follows the locale, 0 Japanese, 1 English. */
   public static int languageOverride = -1;
   /** True while the game runs without the server. */
   public static boolean offline = false;
   /** True while ads are shown (no ad-free purchase). */
   public static boolean restricted = false;
   /** Image statistics shown by DebugOverlay. */
   public static int iconCount, bitmapCount, bitmapBytes, tileCount, tileBytes, imageBytes;
   public static int screenWidth = 240;
   public static int screenHeight = 240;
   public static int gateOffset;
   public static int gateLimit;
   public static int gateRetries;
   public static String baseUrl = "http://api.games.example/android/mujin/php/";
   /**
    * Built once from baseUrl at class load; a later change to baseUrl does not update these two.
    */
   public static String counterUrl = baseUrl + "counter/";
   public static String rankBaseUrl = baseUrl + "ranking/";
   public static int gateDelay;
   public static int scoreLimit;
   public static int scoreOffset;
   public static int scoreRetries;
   public static String registerUrl;
   public static String rankingUrl;
   public static String registerScoreUrl;
   public static String getScoreUrl;
   public static String assetUrl;
   public static String gameUrl;
   public static boolean trackEnabled = true;
   public static String versionInfo;
   public static String saveUrl;
   public static String jarUrl;
   public static boolean logEnabled = false;
   public static boolean fetchEnabled = false;
   public static boolean readyFlag = false;
   public static boolean verbose = false;
   public static boolean strictMode = false;
   public static int gateCount = 0;
   public static final String[] emptyStrings = {"", "", ""};
   public static int retries = 0;
   private static boolean[] flagsCache = null;
   /**
    * Set only during callGate; a call made while it is set returns null without sending anything.
    */
   private static boolean requestBusy = false;

   public static String fetchWeeklyRank(long cognitoId) {
      return fetchRank(false, cognitoId);
   }

   public static String normalizeAssetName(String input) {
      // Swaps the .gif and .mld extensions for .png and .ogg, so a.gif becomes a.png.
      return StringUtil.replace(StringUtil.replace(input, ".gif", ".png"), ".mld", ".ogg");
   }

   private static String fetchRank(boolean isTotal, long cognitoId) {
      String rankStr = null;
      // An id of zero or below returns null without a request.
      if (cognitoId > 0L) {
         try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataStreams.writeLong(out, cognitoId);
            byte[] responseData = HttpRequest.request(
               rankBaseUrl + (isTotal ? "total/rank.php" : "weekly/weekly_rank.php"), out.toByteArray(), false
            );
            if (responseData != null) {
               String response = new String(responseData);
               // Returns null for an empty reply, a reply containing "NG", or any exception.
               if (response.indexOf("NG") == -1) {
                  rankStr = response;
               }
            }
         } catch (Exception ignored) {
         }
      }
      return rankStr;
   }

   public static void initUrls() {
      int index = "mujin_android".indexOf(95);
      if (index != -1) {
         "mujin_android".substring(0, index);
      }
      jarUrl = "http://www.games.example/j7hjT4ua/gm79/mujin_android.jar";
      // dirUrl keeps everything up to and including the last slash of the jar URL.
      String dirUrl = "http://www.games.example/j7hjT4ua/gm79/mujin_android.jar"
         .substring(0, "http://www.games.example/j7hjT4ua/gm79/mujin_android.jar".lastIndexOf('/') + 1);
      String hostUrl = dirUrl.substring(0, dirUrl.indexOf("/", 7)) + "/";
      String prefix = "" + dirUrl;
      registerUrl = prefix + "regist.php?uid=1&sid=PL91&pid=79";
      rankingUrl = prefix + "ranking.php?uid=1&sid=PL91&pid=79";
      registerScoreUrl = prefix + "regist_score.php?uid=1&sid=PL91&pid=79";
      getScoreUrl = prefix + "get_score.php?uid=1&sid=PL91&pid=79";
      assetUrl = dirUrl + "903/";
      gameUrl = hostUrl + "?uid=1&sid=PL91&from=gm79";
      saveUrl = dirUrl + "save.php?uid=1&sid=PL91&pid=79";
      jarUrl = "http://www.games.example/j7hjT4ua/gm79/mujin_android.jar";
      // This locale-dependent value replaces the gameUrl set above.
      gameUrl = LocaleStrings.isJapanese() ? "http://www.games.example/android/?pid=79&from=on50"
         : "http://www.games.example/android/en/?pid=79&from=on50";
   }

   public static byte[] requestGate(int mode) throws IOException {
      return callGate(mode, "");
   }

   // Posts the package name XOR-ed with a random key to the gate script; skipped while a request runs.
   private static byte[] callGate(int mode, String param) throws IOException {
      byte[] result = null;
      if (!requestBusy) {
         byte[] packageBytes;
         try {
            requestBusy = true;
            packageBytes = IApplication.getInstance().getPackageName().getBytes();
            // Each call makes a new 4-byte key from SecureRandom, and Math.abs is applied to each
            // byte.
            byte[] key = ByteUtil.writeInt(new SecureRandom().nextInt(), new byte[4]);

            for (int i = 0; i < key.length; i++) {
               key[i] = (byte)Math.abs((int)key[i]);
            }

            XorCipher.xorInPlace(packageBytes, key);
            String body = Base64Codec.encode(packageBytes);
            String encodedKey = URLEncoder.encode(Base64Codec.encode(key));
            // Only mode 5 appends param; sendCount uses it to pass the count name.
            if (mode == 5) {
               result = HttpRequest.request("http://api.games.example/android/mujin/php/gate.php?key=" + encodedKey + "&mode=" + mode + "&param=" + param, body.getBytes(), false);
            } else {
               result = HttpRequest.request("http://api.games.example/android/mujin/php/gate.php?key=" + encodedKey + "&mode=" + mode, body.getBytes(), false);
            }
         } finally {
            requestBusy = false;
         }
      }
      return result;
   }

   private static byte[] sendCount(String category, String name, int destination) throws IOException {
      // Destination 0 sends to both analytics and the gate, 1 only to the gate, and 2 only to
      // analytics.
      if (destination == 0 || destination == 2) {
         try {
            String path = (LocaleStrings.isEnglish() ? "en" : "ja") + "/" + category + "/" + name;
            // Analytics failures are ignored, but an IOException from the gate call reaches the
            // caller.
            AnalyticsTracker.trackPage(path);
         } catch (Exception ignored) {
         }
      }

      if (destination == 0 || destination == 1) {
         String countParam = (LocaleStrings.isEnglish() ? "en_" : "") + name;
         callGate(5, countParam);
      }
      return null;
   }

   public static long[] fetchScores(boolean isTotal) {
      long[] scores = null;
      try {
         // Mode 2 fetches total scores and mode 3 weekly ones; a busy gate returns null here.
         byte[] responseData = callGate(isTotal ? 2 : 3, "");
         if (responseData != null) {
            String response = new String(responseData);
            if (response.indexOf("NG") != -1) {
               // An "NG" reply gives an empty array only when HttpRequest reports error code 0;
               // otherwise the result stays null.
               if (HttpRequest.getErrorCode() == 0) {
                  scores = new long[0];
               }
            } else {
               String[] lines = StringUtil.split(response, "\n");
               Vector scoreList = new Vector();
               // Weekly replies skip their first line, so a weekly reply of "x\n5\n7" yields {5,
               // 7}.
               int startIndex = isTotal ? 0 : 1;
               for (int i = startIndex; i < lines.length; i++) {
                  // A line that is not a number throws, and the catch then makes the whole result
                  // null.
                  scoreList.add(new Long(Long.parseLong(lines[i])));
               }
               if (scoreList.size() == 0) {
                  scores = new long[0];
               } else {
                  scores = new long[scoreList.size()];
                  for (int i = 0; i < scores.length; i++) {
                     scores[i] = (Long)scoreList.elementAt(i);
                  }
               }
            }
         }
      } catch (Exception ignored) {
         scores = null;
      }
      return scores;
   }

   public static String getPlatform() {
      // The property is looked up once and cached; a null result is looked up again on the next
      // call.
      if (cachedPlatform == null) {
         IApplication.getInstance();
         cachedPlatform = IApplication.getProperty("microedition.platform");
      }
      return cachedPlatform;
   }

   public static String fetchTotalRank(long cognitoId) {
      return fetchRank(true, cognitoId);
   }

   public static void logInfo(String info) {
      MessageDialog dialog = new MessageDialog(1, "INFO");
      dialog.setMessage(info);
      dialog.show();
   }

   public static byte[] countPlay(String name) throws IOException {
      // Always returns null, because sendCount does.
      return sendCount("count", name, 0);
   }

   public static byte[] countOther(String name) throws IOException {
      // Uses destination 2, so only the analytics page is tracked.
      return sendCount("count", name, 2);
   }
}
