package app.purchase.store;

import java.util.Vector;

import ralrarex.android.io.RecordStorage;
import ralrarex.android.util.LocaleStrings;
import ralrarex.android.util.SerialRecord;
import ralrarex.android.util.StringUtil;
import ralrarex.android.util.Tokenizer;

/**
 * Local cache of the product catalog for purchase info.
 * Manages version configuration, product lists, and regional status.
 */
public final class ProductCatalog {

	/** Sorted product references organized by group and rank */
	public static ProductRef[][] productsByGroup = new ProductRef[0][];
	/** Flat list of all product infos */
	public static ProductInfo[] productInfos = new ProductInfo[0];
	/** Regional status: [japan_status, english_status] */
	public static String[] statusByRegion = {"NG", "NG"};
	public static boolean loaded = false;

	public static final SerialRecord[] emptyStores = new SerialRecord[0];
	/**
	 * ints[0] is the cached catalog version, with -1 meaning none. strings[0] is the cached
	 * catalog text; when it is empty, refreshConfig fetches the catalog again.
	 */
	private static final int[] storeInts = { -1 };
	private static final long[] storeLongs = {};
	private static final String[] storeStrings = { "" };
	private static final byte[][] storeBytes = new byte[0][];
	public static SerialRecord store = null;

	/**
	 * Index 0 sets the version, index 1 sets statusByRegion[0] (Japanese) and index 2 sets
	 * statusByRegion[1] (English).
	 */
	private static final String[] configKeys = {
		"ver",
		"\u0073\u0074\u0061\u0074\u0065\u005f\u006a\u0070",
		"\u0073\u0074\u0061\u0074\u0065\u005f\u0065\u006e"
	};

	/**
	 * Find a ProductInfo by id and rank among the grouped product references.
	 */
	public static ProductInfo findProduct(int id, int rank) {
		// Returns the first ref whose info id and ref rank both match, or null. Several refs can
		// share one info, so the id alone does not identify a product.
		for (int g = 0; g < productsByGroup.length; g++) {
			ProductRef[] refs = productsByGroup[g];
			for (int i = 0; i < refs.length; i++) {
				if (refs[i].getInfo().id == id && refs[i].rank == rank) {
					return refs[i].getInfo();
				}
			}
		}
		return null;
	}

	/** Initialize both store and empty catalog. */
	public static void initialize() {
		// initStore must run first, because reset writes into store fields and would fail on a
		// null store.
		initStore();
		reset();
	}

	/**
	 * Apply version configuration from server response string.
	 * Parses key=value pairs and updates version/region fields.
	 * @return true if version changed
	 */
	public static boolean applyVersionConfig(String configStr) {
		// Both statuses are reset to "NG" first, so a response without a state line disables that
		// region. Unknown keys are ignored. A non-numeric version throws NumberFormatException.
		// Example: cached version 3 with "ver=4" returns true; with no ver line it returns false.
		boolean changed = false;
		String[] lines = StringUtil.split(configStr, "\n", true, false);
		int oldVer = store.ints[0];
		statusByRegion = new String[]{"NG", "NG"};
		for (int i = 0; i < lines.length; i++) {
			String[] kv = StringUtil.split(lines[i], "=", true, false);
			String key = kv[0];
			int keyIdx = -1;
			// Find matching key
			for (int k = 0; k < configKeys.length; k++) {
				if (configKeys[k].equals(key)) {
					keyIdx = k;
					break;
				}
			}
			if (keyIdx == 0) {
				store.ints[0] = Integer.parseInt(kv[1]);
			} else if (keyIdx == 1) {
				statusByRegion[0] = kv[1];
			} else if (keyIdx == 2) {
				statusByRegion[1] = kv[1];
			}
		}
		if (store.ints[0] != oldVer) {
			changed = true;
		}
		return changed;
	}

	/** Initialize a fresh empty store with version -1. */
	public static void initStore() {
		store = new SerialRecord(emptyStores, storeInts, storeLongs, storeStrings, storeBytes);
	}

	/**
	 * Parse the catalog string unless a catalog is already loaded.
	 * Populates productsByGroup and productInfos arrays.
	 * Products are sorted by rank within each group.
	 */
	public static void parseCatalog(String data) {
		// Parsing is skipped while both arrays are non-empty, so a new catalog takes effect only
		// after they are cleared. Expected format: an info count, that many info lines, a ref
		// count, then that many ref lines.
		boolean needsLoad = (productsByGroup == null || productsByGroup.length <= 0 ||
			productInfos == null || productInfos.length <= 0) ? true : false;
		if (needsLoad) {
			try {
				Tokenizer tok = new Tokenizer(data, "\n");
				int count = tok.nextInt();
				productInfos = new ProductInfo[count];
				for (int i = 0; i < productInfos.length; i++) {
					productInfos[i] = ProductInfo.parse(tok.next());
				}
				int refCount = tok.nextInt();
				// Collect refs by info index
				Vector[] grouped = new Vector[productInfos.length];
				for (int i = 0; i < grouped.length; i++) {
					grouped[i] = new Vector();
				}
				for (int i = 0; i < refCount; i++) {
					ProductRef ref = ProductRef.parse(tok.next());
					// Refs whose info kind is 0, or whose name is a sandbox product ID, are
					// dropped. An out-of-range infoIndex throws, which ends up in the catch below.
					if (ref.getInfo().kind != 0 && !PurchaseStore.isTestProduct(ref.name)) {
						grouped[ref.infoIndex].addElement(ref);
					}
				}
				// Bubble sort each group by rank
				for (int i = 0; i < grouped.length; i++) {
					Vector v = grouped[i];
					for (int x = 0; x < v.size() - 1; x++) {
						for (int y = v.size() - 1; y > x; y--) {
							ProductRef ra = (ProductRef)v.elementAt(x);
							ProductRef rb = (ProductRef)v.elementAt(y);
							if (ra.rank > rb.rank) {
								v.setElementAt(rb, x);
								v.setElementAt(ra, y);
							}
						}
					}
				}
				// Convert to arrays
				productsByGroup = new ProductRef[grouped.length][];
				for (int i = 0; i < grouped.length; i++) {
					Vector v = grouped[i];
					productsByGroup[i] = new ProductRef[v.size()];
					for (int j = 0; j < v.size(); j++) {
						productsByGroup[i][j] = (ProductRef)v.elementAt(j);
					}
				}
			} catch (Throwable err) {
				// On any error both arrays end empty, never partly filled.
				productInfos = new ProductInfo[0];
				productsByGroup = new ProductRef[0][];
			}
		}
	}

	/**
	 * Reset the catalog to empty state.
	 */
	public static void reset() {
		// Requires store to be non-null. This changes memory only; call saveStore to persist.
		productsByGroup = new ProductRef[0][];
		productInfos = new ProductInfo[0];
		store.strings[0] = "";
		store.ints[0] = -1;
		statusByRegion = new String[]{"NG", "NG"};
		loaded = false;
	}

	/**
	 * Write the store to record slot 1.
	 */
	public static void saveStore() {
		RecordStorage rs = null;
		try {
			rs = RecordStorage.open(2);
			rs.write(1, store.toBytes());
		} finally {
			if (rs != null) {
				RecordStorage.close();
			}
		}
	}

	/**
	 * Load the store from record slot 1.
	 * @return true if loaded, false if the record store is empty or reading fails
	 */
	public static boolean loadStore() {
		// On failure, restore() calls initStore and saveStore.
		boolean ok = true;
		RecordStorage rs = null;
		try {
			rs = RecordStorage.open(2);
			if (rs.size() == 0) {
				throw new Exception("\u30ec\u30b3\u30fc\u30c9\u30b9\u30c8\u30a2\u304c\u5b58\u5728\u3057\u307e\u305b\u3093");
			}
			byte[] raw = RecordStorage.read(2, 1);
			initStore();
			store.parseFrom(raw);
		} catch (Throwable err) {
			ok = false;
		} finally {
			if (rs != null) {
				RecordStorage.close();
			}
		}
		return ok;
	}

	// ================================================================
	//  Inner: Product Info
	// ================================================================

	/**
	 * Product information including pricing and purchase settings.
	 */
	public static final class ProductInfo {
		public byte kind;
		public int id;
		public int count;
		private String nameJa;
		private String nameEn;
		private int priceJa;
		private int priceEn;
		public String productId;

		private ProductInfo() {}

		/**
		 * Convert a product type code to its integer value.
		 */
		public static int toTier(int typeCode) {
			// Codes 1-5, 101-105 and 107-111 map to the same five values, 10, 35, 100, 200 and
			// 500; for example, 103 gives 100. Every other code, including 100 and 106, gives -1.
			int value;
			if (typeCode == 1) {
				value = 10;
			} else if (typeCode == 2) {
				value = 35;
			} else if (typeCode == 3) {
				value = 100;
			} else if (typeCode == 4) {
				value = 200;
			} else if (typeCode == 5) {
				value = 500;
			} else if (typeCode == 101) {
				value = 10;
			} else if (typeCode == 102) {
				value = 35;
			} else if (typeCode == 103) {
				value = 100;
			} else if (typeCode == 104) {
				value = 200;
			} else if (typeCode == 105) {
				value = 500;
			} else if (typeCode == 107) {
				value = 10;
			} else if (typeCode == 108) {
				value = 35;
			} else if (typeCode == 109) {
				value = 100;
			} else if (typeCode == 110) {
				value = 200;
			} else if (typeCode == 111) {
				value = 500;
			} else {
				value = -1;
			}
			return value;
		}

		/**
		 * Parse a product info string.
		 */
		public static ProductInfo parse(String s) {
			// Field order: kind, id, count, Japanese name, English name, Japanese price, English
			// price, productId.
			Tokenizer tok = new Tokenizer(s);
			ProductInfo info = new ProductInfo();
			info.kind = tok.nextByte();
			info.id = tok.nextInt();
			info.count = tok.nextInt();
			info.nameJa = tok.next();
			info.nameEn = tok.next();
			info.priceJa = tok.nextInt();
			info.priceEn = tok.nextInt();
			info.productId = tok.next();
			return info;
		}

		/**
		 * Returns true for the type codes 0, 100 and 106.
		 */
		public static boolean isSupported(int typeCode) {
			return typeCode == 0 || typeCode == 100 || typeCode == 106;
		}

		/** Get the product name in the appropriate language. */
		public final String getName() {
			// Any locale other than Japanese gets the English name.
			return LocaleStrings.isJapanese() ? nameJa : nameEn;
		}

		/** Get the product price in the appropriate currency. */
		public final int getPrice() {
			return LocaleStrings.isJapanese() ? priceJa : priceEn;
		}
	}

	/**
	 * Reference to a product with group and rank info.
	 */
	public static final class ProductRef {
		public String name;
		public int infoIndex;
		public int rank;

		private ProductRef() {}

		/**
		 * Field order: name, infoIndex, rank. infoIndex is a position in productInfos.
		 */
		public static ProductRef parse(String s) {
			Tokenizer tok = new Tokenizer(s);
			ProductRef ref = new ProductRef();
			ref.name = tok.next();
			ref.infoIndex = tok.nextInt();
			ref.rank = tok.nextInt();
			return ref;
		}

		public final ProductInfo getInfo() {
			// Reads the current productInfos, so it throws or points at a different info once the
			// catalog has been reset or reparsed.
			return productInfos[infoIndex];
		}
	}
}
