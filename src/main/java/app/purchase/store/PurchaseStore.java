/*
 * Keeps one shared PurchaseStore that holds finalized purchase records and pending orders, and
 * persists both as two byte blobs of a SerialRecord written to record 0 of record store 2.
 * ProductCatalog uses record 1 of the same record store. restore() rebuilds both at startup: it
 * seeds empty stores when the record store is empty, loads record 0, drops pending entries that
 * already have a matching record, and saves again. refreshConfig() asks server gate 0 for version
 * text and fetches the catalog from gate 1 only when needed. It parses the catalog only when the
 * current locale's region status is "ok".
 */
package app.purchase.store;

import game.storage.GameUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Vector;

import ralrarex.android.io.RecordStorage;
import ralrarex.android.util.DataStreams;
import ralrarex.android.util.LocaleStrings;
import ralrarex.android.util.SerialRecord;
import ralrarex.android.util.StringUtil;
import ralrarex.game.server.ServerApi;

/**
 * Persistent store for completed and pending in-app purchases.
 */
public final class PurchaseStore {

	private static String defaultText = "";

	/** Singleton instance */
	private static PurchaseStore instance = null;

	public static long lastPurchaseTime = 0;
	public static long lastRestoreTime = 0;

	// ── Empty/sentinel fields ──
	public static final SerialRecord[] emptyStores = new SerialRecord[0];
	public static final SerialRecord[] noStores = new SerialRecord[0];
	private static final int[] storeInts = { 100, 0 };
	private static final long[] storeLongs = { 0, 0 };
	private static final String[] storeStrings = new String[0];
	/**
	 * Two empty blobs: saveRecords puts serialized purchase records in slot 0 and the pending list
	 * in slot 1.
	 */
	private static final byte[][] storeBytes = new byte[2][0];

	/** Persist guard */
	private static boolean saving = false;

	/** Known sandbox product IDs (used for filtering test purchases) */
	public static final String[] testProductIds = {
		"\u0061\u006e\u0064\u0072\u006f\u0069\u0064\u002e\u0074\u0065\u0073\u0074\u002e\u0070\u0075\u0072\u0063\u0068\u0061\u0073\u0065\u0064",
		"\u0061\u006e\u0064\u0072\u006f\u0069\u0064\u002e\u0074\u0065\u0073\u0074\u002e\u0063\u0061\u006e\u0063\u0065\u006c\u0065\u0064",
		"\u0061\u006e\u0064\u0072\u006f\u0069\u0064\u002e\u0074\u0065\u0073\u0074\u002e\u0072\u0065\u0066\u0075\u006e\u0064\u0065\u0064",
		"\u0061\u006e\u0064\u0072\u006f\u0069\u0064\u002e\u0074\u0065\u0073\u0074\u002e\u0069\u0074\u0065\u006d\u005f\u0075\u006e\u0061\u0076\u0061\u0069\u006c\u0061\u0062\u006c\u0065",
	};

	/** Config check lock */
	private static boolean checking = false;

	// ================================================================
	//  Fields
	// ================================================================

	private int version = 0;
	private int flags = 0;

	public int resultCode = 0;
	public boolean restored = false;
	/** Pending purchase orders not yet confirmed */
	public Vector<PendingPurchase> pendingPurchases = new Vector<PendingPurchase>();

	/** All finalized purchase records */
	private Vector<PurchaseRecord> purchaseRecords = new Vector<PurchaseRecord>();

	/** Serialized store data */
	private SerialRecord store;

	private String sessionToken = null;

	/**
	 * The store stays null until createStore or loadAll runs, and saveRecords reads store.blobs,
	 * so one of those must run before any save.
	 */
	private PurchaseStore() {
		this.store = null;
	}

	/**
	 * Creates the instance on first call; restore and peekInstance do nothing useful until this
	 * has run once.
	 */
	public static PurchaseStore getInstance() {
		if (instance == null) {
			instance = new PurchaseStore();
		}
		return instance;
	}

	/**
	 * Deserialize finalized purchase records from a byte array.
	 */
	private void loadRecords(byte[] rawData) throws Exception {
		// The list is replaced before reading, so a failure partway never leaves records from an
		// earlier load mixed in.
		this.purchaseRecords = new Vector<PurchaseRecord>();
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(rawData);
			// The blob layout is an int count, then for each record orderId, purchase time,
			// details and state, in the order saveRecords writes them.
			int count = DataStreams.readInt(bais);
			for (int i = 0; i < count; i++) {
				this.purchaseRecords.add(new PurchaseRecord(
					DataStreams.readString(bais),
					DataStreams.readLong(bais),
					DataStreams.readString(bais),
					DataStreams.readInt(bais)
				));
			}
		} catch (Exception ex) {
			// A partial list is discarded and the exception rethrown, so loadAll reports the whole
			// load as failed.
			this.purchaseRecords = new Vector<PurchaseRecord>();
			throw ex;
		}
	}

	/** Check if a product ID is a known sandbox product. */
	public static boolean isTestProduct(String productId) {
		boolean matched = false;
		// Exact, case-sensitive match against each sandbox id; ProductCatalog.parseCatalog uses
		// this to drop references whose name is one of them.
		for (int i = 0; i < testProductIds.length; i++) {
			if (testProductIds[i].equals(productId)) {
				matched = true;
				break;
			}
		}
		return matched;
	}

	/**
	 * Remove a specific pending entry matching both orderId and details.
	 */
	private synchronized boolean removePending(String orderId, String details) {
		boolean found = false;
		// Walks backwards so removing index i does not shift entries not yet visited. Every entry
		// matching both fields is removed, not just the first.
		for (int i = this.pendingPurchases.size() - 1; i >= 0; i--) {
			PendingPurchase entry = this.pendingPurchases.elementAt(i);
			if (entry.orderId.equals(orderId) && entry.details.equals(details)) {
				this.pendingPurchases.removeElementAt(i);
				found = true;
			}
		}
		return found;
	}

	/** Get the singleton if already created, or null. */
	public static PurchaseStore peekInstance() {
		PurchaseStore current = PurchaseStore.instance;
		// Returns the current instance without creating it, so this is null before getInstance has
		// been called.
		return PurchaseStore.instance;
	}

	/**
	 * Deserialize pending purchases from byte array.
	 */
	private synchronized void loadPending(byte[] data) throws Exception {
		// Same all-or-nothing rule as loadRecords: an int count followed by that many entries read
		// by PendingPurchase.read.
		this.pendingPurchases = new Vector<PendingPurchase>();
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			int count = DataStreams.readInt(bais);
			for (int i = 0; i < count; i++) {
				this.pendingPurchases.add(PendingPurchase.read(bais));
			}
		} catch (Exception ex) {
			this.pendingPurchases = new Vector<PendingPurchase>();
			throw ex;
		}
	}

	/**
	 * Reload the purchase and catalog stores, creating fresh ones where loading fails,
	 * and drop pending entries that already have a purchase record.
	 */
	public static void restore() {
		// Order matters: empty stores are written first when the record store is empty, then
		// record 0 is loaded. Any Throwable is swallowed so startup continues even if storage
		// fails.
		try {
			PurchaseStore mgr = PurchaseStore.instance;
			if (mgr != null) {
				mgr.createStore();
				ProductCatalog.initialize();
				// tryLoad is true only when the record store held nothing, so fresh empty stores
				// are written just once.
				if (mgr.tryLoad()) {
					mgr.saveRecords();
					ProductCatalog.saveStore();
				}
				if (mgr.loadAll()) {
					// Drops pending orders that already finished. Example: record ("A","x") with
					// pending ("A","x") and ("A","y") leaves only ("A","y").
					for (int i = 0; i < mgr.purchaseRecords.size(); i++) {
						PurchaseRecord rec = mgr.purchaseRecords.elementAt(i);
						mgr.removePending(rec.orderId, rec.details);
					}
					mgr.saveRecords();
				} else {
					// Record 0 was missing or unreadable, so an empty store replaces it on disk.
					mgr.createStore();
					mgr.saveRecords();
				}
				if (!ProductCatalog.loadStore()) {
					ProductCatalog.initStore();
					ProductCatalog.saveStore();
				}
			}
		} catch (Throwable err) {
		}
	}

	/**
	 * Refresh the product catalog configuration.
	 * Runs at most once concurrently; returns false if already running or on failure.
	 */
	public static synchronized boolean refreshConfig() {
		boolean success = false;
		// The flag is cleared in finally, so a failed refresh never blocks later calls.
		if (!checking) {
			checking = true;
			try {
				byte[] response = ServerApi.requestGate(0);
				String body = StringUtil.fromBytes(response);
				String debugInfo = "---- ver info=" + body + " ----";
				GameUtils.noop();
				// A literal "NG" reply counts as failure; the catch then empties the catalog and
				// the method returns false.
				if (body.equals("NG")) {
					throw new Exception();
				}
				// applyVersionConfig always runs first and refreshes statusByRegion. The catalog
				// is fetched only if the version changed or no catalog text is cached. Example:
				// cached version 3 and reply "ver=4" fetches gate 1 and saves it to record 1.
				if (ProductCatalog.applyVersionConfig(body) ||
					ProductCatalog.store.strings[0].length() <= 0) {
					byte[] catalogData = ServerApi.requestGate(1);
					String catalogBody = StringUtil.fromBytes(catalogData);
					if (catalogBody.equals("NG")) {
						throw new Exception();
					}
					ProductCatalog.store.strings[0] = catalogBody;
					ProductCatalog.saveStore();
				}
				boolean regionEnabled = false;
				// Status must be exactly "ok" for the current locale; applyVersionConfig resets
				// both entries to "NG", so a missing key disables the catalog.
				if ((LocaleStrings.isJapanese() && ProductCatalog.statusByRegion[0].equals("ok")) ||
					(LocaleStrings.isEnglish() && ProductCatalog.statusByRegion[1].equals("ok"))) {
					regionEnabled = true;
				}
				if (regionEnabled) {
					// parseCatalog only parses while its arrays are empty, so a catalog already
					// parsed stays as it is.
					ProductCatalog.parseCatalog(ProductCatalog.store.strings[0]);
				} else {
					// Clearing the arrays here lets a later enabled refresh parse again; the
					// region's status text is sent to the server log.
					ProductCatalog.productsByGroup = new ProductCatalog.ProductRef[0][];
					ProductCatalog.productInfos = new ProductCatalog.ProductInfo[0];
					ServerApi.logInfo(LocaleStrings.isJapanese() ?
						ProductCatalog.statusByRegion[0] :
						ProductCatalog.statusByRegion[1]);
				}
				success = true;
			} catch (Throwable err) {
				// Any failure resets the catalog to empty with version -1, so the next refresh
				// downloads everything again.
				ProductCatalog.reset();
			} finally {
				checking = false;
			}
		}
		return success;
	}

	/**
	 * Initialize the record store if it is still empty.
	 * @return true if the store was empty and has been initialized
	 */
	private boolean tryLoad() {
		RecordStorage rs = null;
		try {
			rs = RecordStorage.open(2);
			// A non-empty record store is left untouched; finally closes storage on both paths.
			if (rs.size() != 0) {
				return false;
			}
			rs.skipRecord();
			rs.skipRecord();
			createStore();
		} finally {
			if (rs != null) {
				RecordStorage.close();
			}
		}
		return true;
	}

	/** Create a fresh empty store. */
	private void createStore() {
		this.store = new SerialRecord(noStores, storeInts, storeLongs, storeStrings, storeBytes);
	}

	/**
	 * Serialize purchase records and pending purchases and write them to record 0.
	 * Concurrent writes are held back by the persist guard.
	 */
	private synchronized void saveRecords() throws IOException {
		// Waits while another save holds the guard, then takes it. The guard is cleared in finally
		// even when writing throws.
		while (saving) {
			Thread.yield();
		}
		if (!saving) {
			saving = true;
		}
		RecordStorage rs = null;
		try {
			rs = RecordStorage.open(2);
			byte[][] blobs = this.store.blobs;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Null details are written as "", so they read back as an empty string rather than
			// null.
			DataStreams.writeInt(baos, this.purchaseRecords.size());
			for (int i = 0; i < this.purchaseRecords.size(); i++) {
				PurchaseRecord rec = this.purchaseRecords.elementAt(i);
				DataStreams.writeString(baos, rec.orderId);
				DataStreams.writeLong(baos, rec.purchaseTime);
				DataStreams.writeString(baos, rec.details == null ? "" : rec.details);
				DataStreams.writeInt(baos, rec.state);
			}
			blobs[0] = baos.toByteArray();
			this.store.blobs[1] = serializePending();
			// The whole SerialRecord, holding both blobs, is written to record 0.
			rs.write(0, this.store.toBytes());
		} finally {
			if (rs != null) {
				RecordStorage.close();
			}
			saving = false;
		}
	}

	/**
	 * Load the full store (records + pending) from record 0.
	 */
	private boolean loadAll() {
		// Returns false when the record store is empty, the data cannot be parsed, or memory runs
		// out. restore then writes a fresh store.
		boolean ok = true;
		RecordStorage rs = null;
		try {
			rs = RecordStorage.open(2);
			if (rs.size() == 0) {
				throw new Exception("\u30ec\u30b3\u30fc\u30c9\u30b9\u30c8\u30a2\u304c\u5b58\u5728\u3057\u307e\u305b\u3093");
			}
			byte[] raw = RecordStorage.read(2, 0);
			// A fresh store is built before parsing, so blobs from an earlier store never survive
			// a load.
			createStore();
			this.store.parseFrom(raw);
			loadRecords(this.store.blobs[0]);
			loadPending(this.store.blobs[1]);
		} catch (OutOfMemoryError oom) {
			ok = false;
		} catch (Exception e) {
			ok = false;
		} finally {
			if (rs != null) {
				RecordStorage.close();
			}
		}
		return ok;
	}

	/**
	 * Serialize pending purchases to byte array.
	 */
	private synchronized byte[] serializePending() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Layout is a count followed by orderId and details for each entry, which loadPending
		// reads back in the same order.
		DataStreams.writeInt(baos, this.pendingPurchases.size());
		for (int i = 0; i < this.pendingPurchases.size(); i++) {
			PendingPurchase entry = this.pendingPurchases.elementAt(i);
			DataStreams.writeString(baos, entry.orderId);
			DataStreams.writeString(baos, entry.details);
		}
		return baos.toByteArray();
	}

	/**
	 * Get a list of all finalized purchase records with PURCHASED status.
	 */
	public final Vector<PurchaseRecord> getPurchased() {
		Vector<PurchaseRecord> result = new Vector<PurchaseRecord>();
		for (int i = 0; i < this.purchaseRecords.size(); i++) {
			PurchaseRecord rec = this.purchaseRecords.elementAt(i);
			// State is compared with the enum's ordinal: PURCHASED 0, CANCELED 1, REFUNDED 2. A
			// record with state 2 is left out.
			if (rec.state == PurchaseState.TransactionStatus.PURCHASED.ordinal()) {
				result.add(rec);
			}
		}
		return result;
	}

	/**
	 * All finalized purchase records, as stored.
	 */
	public final Vector<PurchaseRecord> getRecords() {
		// Returns the live vector, not a copy, so callers changing it change what saveRecords
		// writes next.
		return this.purchaseRecords;
	}

	/**
	 * Build a human-readable purchase history string.
	 */
	public final String getPurchaseHistory() {
		// One of two fixed headers, chosen by whether any record exists.
		String header = this.purchaseRecords.size() > 0 ?
			"\u8cfc\u5165\u60c5\u5831\n" :
			"\u8cfc\u5165\u60c5\u5831\u306f\u3042\u308a\u307e\u305b\u3093";
		for (int i = 0; i < this.purchaseRecords.size(); i++) {
			PurchaseRecord rec = this.purchaseRecords.elementAt(i);
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(rec.purchaseTime);
			// Calendar fields YEAR, MONTH, DAY_OF_MONTH, HOUR_OF_DAY and MINUTE. MONTH is
			// zero-based, hence the +1, and minutes are not padded, so 9:05 prints as "9:5".
			String dateTime = cal.get(1) + "/" + (cal.get(2) + 1) + "/" +
				cal.get(5) + " " + cal.get(11) + ":" + cal.get(12);
			// Details are expected to be tab-separated, with the type first and the ID second.
			String[] parts = StringUtil.split(rec.details, "\t");
			header = header +
				rec.orderId + ":state=" + rec.state + "\n" +
				"type=" + parts[0] + " ID=" + parts[1] + " " + dateTime + "\n";
			header = header + "\n";
		}
		return header;
	}

	// ================================================================
	//  Inner classes
	// ================================================================

	/**
	 * A pending purchase that has been initiated but not yet confirmed.
	 */
	public static final class PendingPurchase {
		public String orderId = "";
		public String details = "";

		private PendingPurchase() {}

		/**
		 * Reads orderId and then details, the order serializePending writes them.
		 */
		public static PendingPurchase read(InputStream is) {
			PendingPurchase pp = new PendingPurchase();
			pp.orderId = StringUtil.fromBytes(DataStreams.readBytes(is));
			pp.details = StringUtil.fromBytes(DataStreams.readBytes(is));
			return pp;
		}
	}

	/**
	 * A stored purchase record.
	 */
	public static final class PurchaseRecord {
		public final String orderId;
		public final long purchaseTime;
		public final String details;
		/**
		 * Holds a TransactionStatus ordinal; unlike the other fields it can be changed after
		 * construction.
		 */
		public int state;

		public PurchaseRecord(String orderId, long time, String details, int state) {
			this.orderId = orderId;
			this.purchaseTime = time;
			this.details = details;
			this.state = state;
		}

		/** Split the details field into tab-delimited parts. */
		public final String[] splitDetails() {
			// Returns null for null or empty details; otherwise returns the tab-separated parts.
			return this.details != null && this.details.length() > 0 ?
				StringUtil.split(this.details, "\t", true, false) : null;
		}
	}
}
