/*
 * Keeps one game session per process behind a static instance. init restores saved fields from a
 * byte array and builds the server base URL, start then syncs the clock with the server once, and
 * toBytes writes the same fields back in the order loadState reads them. The flags word is split
 * in two: its low 16 bits travel with toBytes and loadState, while its high 16 bits, including the
 * lock bit, travel through serializeFlags and restoreFlags. Static fetch helpers turn a request
 * path into a full URL under the base URL, add session parameters, pack the query into two
 * scrambled parameters and run the request.
 */
package ralrarex.android.session;

import android.content.Intent;

import game.storage.GameUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Vector;

import ralrarex.android.asset.HttpRequest;
import ralrarex.android.ui.IApplication;
import ralrarex.android.util.Base64Codec;
import ralrarex.android.util.ClockTime;
import ralrarex.android.util.DataStreams;
import ralrarex.android.util.LocaleStrings;
import ralrarex.android.util.Md5Hash;
import ralrarex.android.util.ObfuscatedInt;
import ralrarex.android.util.ObfuscatedNumber;
import ralrarex.android.util.ObfuscatedString;
import ralrarex.android.util.StringUtil;
import ralrarex.android.util.XorCipher;

import lombok.SneakyThrows;

public abstract class RalrarexService {

	protected int appId;
	protected int overrideId;
	/**
	 * The static fetch helpers read appId, userId and baseUrl from this instance.
	 */
	protected static RalrarexService instance;
	protected boolean initialized;
	protected boolean started;
	protected int phase;
	protected int counter;
	protected int mode;
	protected long lastTime;
	protected ObfuscatedString baseUrl;
	protected ObfuscatedString userId = new ObfuscatedString("");
	protected ObfuscatedString sessionToken = new ObfuscatedString("");
	protected int lastResult = -1;
	/**
	 * The low 16 bits are session bits saved by toBytes; bit 16 (0x10000) and above are saved only
	 * by serializeFlags.
	 */
	protected ObfuscatedInt flags = new ObfuscatedInt();
	protected Vector records = new Vector();
	protected Vector primaryEntries;
	protected Vector secondaryEntries;
	/**
	 * requireLevel raises this to 1 or 2 and never lowers it.
	 */
	public int pendingAction;
	public boolean hasError;
	public boolean active = true;
	protected boolean ready;

	/**
	 * A named signed offset, kept in the two entry lists and saved as a string plus a long.
	 */
	protected static final class Offset {
		public String name;
		public long offset;

		public Offset() {
		}

		public Offset(String pName, long pOffset) {
			name = pName;
			offset = pOffset;
		}

		@Override
		public final String toString() {
			// A non-negative offset gets an explicit plus and a negative one prints its own minus:
			// name "a" with 5 gives "a+5", with -3 gives "a-3", with 0 gives "a+0".
			return name + (offset >= 0 ? "+" : "") + offset;
		}
	}

	/**
	 * One saved record. Key, optional data and time round-trip in full, while priority, weight and
	 * extra are each written as a single byte, so only their low 8 bits survive a save.
	 */
	protected static final class Record {
		public ObfuscatedString key;
		public byte[] data;
		public long time;
		public int priority;
		public int weight;
		public int extra;
	}

	protected RalrarexService() {
	}

	protected void onInit() {
	}

	protected void onStart() throws InterruptedException {
	}

	public abstract void onReady();

	public abstract void onLoad() throws IOException;

	public static RalrarexService getInstance() {
		return instance;
	}

	public final int getId() {
		// Zero in overrideId means no override, so the value set by init (118) is used.
		return overrideId == 0 ? appId : overrideId;
	}

	public final boolean isLocked() {
		return (flags.getIntValue() & 0x10000) != 0;
	}

	/**
	 * Sets bit 16, which sits in the half written by serializeFlags, not by toBytes; setOption
	 * clears it again.
	 */
	public final void lock() {
		int mask = 0x10000;
		flags = new ObfuscatedInt(flags.getIntValue() | mask);
	}

	/**
	 * Runs at most once; later calls return before touching any state. Defaults are set and onInit
	 * runs before loadState, so saved data overrides the defaults and anything onInit set on the
	 * same fields.
	 */
	public final void init(String url, String overrideUrl, byte[] data) {
		if (initialized) {
			return;
		}
		resetStarted();

		appId = 118;
		mode = -1;
		phase = 0;
		ready = true;
		primaryEntries = new Vector();
		secondaryEntries = new Vector();
		onInit();
		// Any mode other than 0 or 1, including the default -1 when no data is saved, leaves
		// overrideUrl as the target.
		String target = overrideUrl;

		loadState(data);
		if (mode == 0) {
			target = url;
		} else if (mode == 1) {
			target = overrideUrl;
		}

		// Capped so a saved counter stops at Integer.MAX_VALUE rather than wrapping to a negative
		// value.
		if (counter < Integer.MAX_VALUE) {
			counter++;
		}
		baseUrl = new ObfuscatedString("http://" + target);
		// A target without a trailing slash gets one, so request paths appended later join after a
		// slash.
		if (!baseUrl.endsWithText("/")) {
			baseUrl = new ObfuscatedString(baseUrl + "/");
		}
		// Set before onReady, so a save done from onReady through toBytes gets real data rather
		// than the empty array returned before init.
		initialized = true;

		onReady();
	}

	protected void onOptionChanged(boolean pFlag) {
	}

	public final void setOption(boolean pFlag) {
		// Keeps only the low 16 bits, which also drops the lock bit, before the subclass hook
		// runs.
		flags = new ObfuscatedInt(flags.getIntValue() & 0xFFFF);
		onOptionChanged(pFlag);
	}

	public void resetStarted() {
		started = false;
	}

	/**
	 * Throws until init has run. started is set only after update and onStart both return, so a
	 * failed server sync or hook leaves it false and a later call tries again.
	 */
	public final void start() throws Exception {
		if (!initialized) {
			throw new Exception("RalrarexService\u304C\u521D\u671F\u5316\u3055\u308C\u3066\u3044\u307E\u305B\u3093");
		}
		if (!started) {
			update();
			onStart();
			started = true;
		}
	}

	protected void readState(InputStream stream) throws IOException {
	}

	protected void writeState(OutputStream stream) throws IOException {
	}

	/**
	 * Null or empty data leaves flags as they are. The int read is ORed over the current low 16
	 * bits, so the low half comes from session data and the high half from this block; readState
	 * then reads what the subclass wrote after it.
	 */
	public final void restoreFlags(byte[] data) throws IOException {
		if ((data == null) || (data.length == 0)) {
			return;
		}
		ByteArrayInputStream stream = null;
		try {
			stream = new ByteArrayInputStream(data);
			flags = new ObfuscatedInt(flags.getIntValue() & 0xFFFF | DataStreams.readInt(stream));
			readState(stream);
		} finally {
			if (stream != null) {
				stream.close();
			}
		}
	}

	public final byte[] serializeFlags() throws IOException {
		ByteArrayOutputStream stream = null;
		try {
			stream = new ByteArrayOutputStream();
			// Only the high half is written, matching the masking on the read side.
			DataStreams.writeInt(stream, flags.getIntValue() & 0xFFFF0000);
			writeState(stream);
			return stream.toByteArray();
		} finally {
			if (stream != null) {
				stream.close();
			}
		}
	}

	protected void readExtra(InputStream stream) throws IOException {
	}

	protected void writeExtra(OutputStream stream) throws IOException {
	}

	/**
	 * Reads fields in exactly the order toBytes writes them; changing one side without the other
	 * shifts every later field. SneakyThrows lets IOException escape though the method declares
	 * none.
	 */
	@SneakyThrows
	private void loadState(byte[] data) {
		if ((data == null) || (data.length == 0)) {
			return;
		}
		ByteArrayInputStream stream = null;
		try {
			stream = new ByteArrayInputStream(data);

			// data version, not checked
			DataStreams.readByte(stream);

			userId = new ObfuscatedString(DataStreams.readString(stream));

			sessionToken = new ObfuscatedString(DataStreams.readString(stream));

			mode = DataStreams.readByte(stream);

			counter = DataStreams.readInt(stream);

			lastTime = DataStreams.readLong(stream);

			flags = new ObfuscatedInt(DataStreams.readInt(stream));

			primaryEntries = new Vector();
			// List counts are one byte, matching the single byte toBytes writes for each list
			// size.
			int count = DataStreams.readByte(stream);
			for (int i = 0; i < count; i++) {
				primaryEntries
						.addElement(new Offset(DataStreams
								.readString(stream), DataStreams
								.readLong(stream)));
			}
			secondaryEntries = new Vector();

			count = DataStreams.readByte(stream);
			for (int i = 0; i < count; i++) {
				secondaryEntries.addElement(new Offset(DataStreams
						.readString(stream), DataStreams.readLong(stream)));
			}
			records = new Vector();

			// The record count is a full int, unlike the list counts.
			int recordCount = DataStreams.readInt(stream);
			for (int i = 0; i < recordCount; i++) {
				Record record = new Record();
				record.key = ObfuscatedString.of(DataStreams
						.readString(stream));
				// A false flag leaves data null, which toBytes writes back as false.
				boolean hasData = DataStreams.readBoolean(stream);
				if (hasData) {
					record.data = DataStreams.readBytes(stream);
				}
				record.time = DataStreams.readLong(stream);
				record.priority = DataStreams.readByte(stream);
				record.weight = DataStreams.readByte(stream);
				record.extra = DataStreams.readByte(stream);
				records.addElement(record);
			}
			// Subclass data comes last, after every field of this class.
			readExtra(stream);
		} finally {
			if (stream != null) {
				stream.close();
			}
		}
	}

	@SneakyThrows
	public final byte[] toBytes() {
		// Before init there is nothing to save; the empty array is what loadState treats as no
		// saved data.
		if (!initialized) {
			return new byte[0];
		}
		ByteArrayOutputStream stream = null;
		try {
			stream = new ByteArrayOutputStream();
			final int DATA_VERSION = 0;
			stream.write(DATA_VERSION);

			DataStreams.writeString(stream, userId.toString());

			DataStreams.writeString(stream, sessionToken.toString());

			stream.write((byte) mode);

			DataStreams.writeInt(stream, counter);

			DataStreams.writeLong(stream, lastTime);

			// Only the low half of flags goes here; the high half is saved by serializeFlags.
			DataStreams.writeInt(stream, flags.getIntValue() & 0xFFFF);

			stream.write((byte) primaryEntries.size());
			for (int i = 0; i < primaryEntries.size(); i++) {
				Offset entry = (Offset) primaryEntries.elementAt(i);
				DataStreams.writeString(stream, entry.name);
				DataStreams.writeLong(stream, entry.offset);
			}

			stream.write((byte) secondaryEntries.size());
			for (int i = 0; i < secondaryEntries.size(); i++) {
				Offset entry = (Offset) secondaryEntries.elementAt(i);
				DataStreams.writeString(stream, entry.name);
				DataStreams.writeLong(stream, entry.offset);
			}

			DataStreams.writeInt(stream, records.size());
			for (int i = 0; i < records.size(); i++) {
				Record record = (Record) records.elementAt(i);
				DataStreams.writeString(stream, ObfuscatedString.toText(record.key));
				DataStreams.writeBoolean(stream, record.data != null);
				if (record.data != null) {
					DataStreams.writeBytes(stream, record.data, true);
				}
				DataStreams.writeLong(stream, record.time);
				stream.write((byte) record.priority);
				stream.write((byte) record.weight);
				stream.write((byte) record.extra);
			}
			writeExtra(stream);
			return stream.toByteArray();
		} finally {
			if (stream != null) {
				stream.close();
			}
		}
	}

	/**
	 * Builds one "&name=value" piece, or an empty string when value is null or empty, so callers
	 * can concatenate pieces without checks. The name gains a leading & and a trailing = when
	 * missing: name "pid=" with value "79" gives "&pid=79".
	 */
	public static String appendParam(String name, String value) {
		String result;
		if (value != null && value.length() != 0) {
			String cleaned = StringUtil.replace(value, "", "");
			String encoded;
			try {
				encoded = URLEncoder.encode(cleaned, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// The fallback uses the platform default encoding.
				encoded = URLEncoder.encode(cleaned);
			}
			if (!name.startsWith("&")) {
				name = "&" + name;
			}
			result = (!name.endsWith("=") ? name + "=" : name) + encoded;
		} else {
			result = "";
		}
		return result;
	}

	public static byte[][] fetch(String url) throws IOException {
		return fetchData(url, true);
	}

	/**
	 * Returns null for a null path. The path is cut down to its file name and query, session
	 * parameters are added, the result is placed under baseUrl plus "android", and
	 * HttpRequest.execute runs the request.
	 */
	public static byte[][] fetchData(String url, boolean useCookies)
			throws IOException {
		RalrarexService service = instance;
		if (url == null) {
			return null;
		}

		// An absolute URL keeps only the text after its last slash, that is, the file name plus
		// query.
		if (url.startsWith("http://")) {
			int index = url.lastIndexOf('/');
			if (index != -1) {
				url = url.substring(index + 1);
			}
		}

		String query = "";
		// The query starts at the first ? or, if there is none, at the first &, and is stored with
		// a leading &. For "get.php?a=1", url becomes "get.php" and query becomes "&a=1".
		int questionPos = url.indexOf("?");
		if (questionPos == -1) {
			questionPos = url.indexOf("&");
		}
		if (questionPos != -1) {
			query = url.substring(questionPos + 1);
			url = url.substring(0, questionPos);
			if (query.length() > 0) {
				query = "&" + query;
			}
		}

		// A parameter already in the caller's query is kept and not added twice.
		if (!query.contains("&pid=")) {
			query = query + appendParam("pid=", String.valueOf(79));
		}

		if (!query.contains("")) {
			query = query + appendParam("", String.valueOf(service.appId));
		}

		if (!query.contains("&userid=")) {
			query = query + appendParam("userid=", ObfuscatedString.toText(service.userId));
		}
		// Collapses doubled separators left by joining pieces.
		query = StringUtil.replace(query, "&&", "&");

		String actualUrl = url;
		if (query.length() > 0) {
			// substring(1) drops the leading &, so "&a=1&pid=79" is attached as "?a=1&pid=79".
			actualUrl = actualUrl + "?" + query.substring(1);
		}

		String prefix = service.baseUrl.toString() + "android";
		String fullUrl = prefix + "" + actualUrl;

		String DEVICE_IMEI = "NULLGWDOCOMO";
		String IMEI_REPLACEMENT = "android_id";

		// Replace every placeholder occurrence in the URL
		int imeiIndex;
		while ((imeiIndex = fullUrl.indexOf(DEVICE_IMEI)) != -1) {
			fullUrl = fullUrl.substring(0, imeiIndex) + IMEI_REPLACEMENT
					+ fullUrl.substring(imeiIndex + DEVICE_IMEI.length());
		}

		// The query is sent scrambled as _1 with its hash as _2
		String tag = "";
		// Everything after ? is replaced by the packed form, so the server receives only _1 and _2
		// in the query.
		int questionIndex = fullUrl.indexOf('?');
		if (questionIndex != -1) {
			String paramToProcess = fullUrl.substring(questionIndex + 1);
			fullUrl = fullUrl.substring(0, questionIndex);
			byte[] encoded = paramToProcess.getBytes();
			XorCipher.xorInPlace(encoded, new byte[] {});
			String base64 = Base64Codec.encode(encoded);
			tag = tag + "&_1=" + URLEncoder.encode(base64);
			// The hash is taken over the Base64 text before it is URL-encoded.
			tag = tag + "&_2=" + Md5Hash.md5Hex(base64.getBytes());
		}

		String extra = tag + "" + (LocaleStrings.isJapanese() ? "" : "");

		if (extra.length() > 0) {
			fullUrl = fullUrl + "?" + extra.substring(1);
		}
		byte[][] result = HttpRequest.execute(fullUrl, null, true, useCookies);
		return result;
	}

	/**
	 * Fetches the server time in seconds. A failed fetch or parse is rethrown only in the Japanese
	 * locale; otherwise the time stays 0 and the clock is set to 0. It returns true whenever it
	 * returns.
	 */
	public static boolean update() throws IOException {
		long serverTime = 0L;
		try {
			String timeString = new String(GameUtils
					.fetchServerFile("get_time.php"));
			serverTime = Long.parseLong(timeString);
		} catch (Exception ex) {
			if (LocaleStrings.isJapanese()) {
				throw ex;
			}
		}
		// Seconds to milliseconds: "120" becomes 120000.
		ClockTime.setTime(serverTime * 1000L);

		String formattedTime = GameUtils.formatDateTime(ClockTime.now() / 1000L);
		String params = "time=" + formattedTime;

		GameUtils.noop();

		return true;
	}

	public void syncLastTime() {
		// Acts only while lastTime is still 0 and the change count is positive. Once the count is
		// copied, lastTime is nonzero and later calls do nothing. Exceptions from onReady are
		// dropped.
		if ((lastTime == 0L) && (ObfuscatedNumber.getChangeCount() > 0L)) {
			lastTime = ObfuscatedNumber.getChangeCount();
			try {
				onReady();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * true asks for level 2 and false for level 1. The higher request wins, so a 2 is never
	 * downgraded to 1.
	 */
	public final void requireLevel(boolean value) {
		final int TOKEN_1 = 1;
		final int TOKEN_2 = 2;
		int newLevel = value ? TOKEN_2 : TOKEN_1;
		if (pendingAction < newLevel) {
			pendingAction = newLevel;
		}
	}

	/**
	 * Saves the session after a failed frame (pendingAction 1).
	 */
	public final void commit() {
		// Uses the same hook that init calls once loading is done.
		onReady();
	}

	/**
	 * Loads the session back after a failed frame (pendingAction 2).
	 */
	public final void rollback() throws IOException {
		onLoad();
	}

	/**
	 * Returns false here; a subclass that handles an activity result overrides it.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/**
	 * Each int keeps only its low 8 bits. The bytes are XORed, Base64-decoded and read with the
	 * platform default charset.
	 */
	private static String unpackText(int[] data) {
		byte[] buffer = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			buffer[i] = (byte) data[i];
		}
		XorCipher.xorWith(buffer, new byte[] {});
		return new String(Base64Codec.decode(buffer));
	}

	/**
	 * Makes two checks in order. First, a reflective call on a class and method named by unpacked
	 * text returns true if either of two queries gives the String "0" or "1". Second, it returns
	 * true if any unpacked path exists. An exception in the reflective part is swallowed, and the
	 * file check still runs.
	 */
	public static boolean isRooted() {
		boolean result;
		IApplication.getInstance();
		result = false;
		try {
			String checker = unpackText(new int[] {});
			Class reflectedClass = Class.forName(checker);
			Method method = reflectedClass
					.getMethod(unpackText(new int[] {}), String.class);
			Object buildFlag = method.invoke(reflectedClass,
					unpackText(new int[] {}));
			if ((buildFlag != null) && (buildFlag.equals("0"))) {
				return true;
			}
			buildFlag = method
					.invoke(
							reflectedClass,
							unpackText(new int[] {}));
			if ((buildFlag != null) && (buildFlag.equals("1"))) {
				return true;
			}
		} catch (Exception ignored) {
		}
		int[][] paths = new int[][] {};
		// Stops at the first path that exists.
		for (int i = 0; i < paths.length; i++) {
			String path = unpackText(paths[i]);
			File file = new File(path);
			if (file.exists()) {
				result = true;
				break;
			}
		}
		return result;
	}
}
