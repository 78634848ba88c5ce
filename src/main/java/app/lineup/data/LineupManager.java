/*
 * Manages the house-ad lineup. refresh() builds a market URL template and asks the server for a
 * newer list, caching it in SharedPreferences under "lineup/" keys and falling back to the
 * archive's bundled copy. It parses the list into activeItems for the current language, then draws
 * one item by weight whose image can be loaded and stores it in selectedItems. Per-group show
 * counts live in usage; readUsage replaces that array wholesale, so calling it after refresh
 * discards the resized counts.
 */
package app.lineup.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import game.GameState;
import ralrarex.android.asset.ByteCodec;
import ralrarex.android.asset.ApiGateway;
import ralrarex.android.session.RalrarexService;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.RenderImage;
import ralrarex.android.util.DataStreams;
import ralrarex.android.util.HuffmanCodec;
import ralrarex.android.util.LocaleStrings;
import ralrarex.android.util.ResourceArchive;
import ralrarex.android.util.StringUtil;

public class LineupManager {
	protected static LineupManager instance = null;
	/**
	 * Items kept by parseItems for the chosen language column; refresh draws from them and
	 * releaseImages clears their images.
	 */
	private LineupItem[] activeItems = new LineupItem[0];
	/**
	 * Indexed by group: how many times that group has been selected.
	 */
	private int[] usage = new int[0];
	/**
	 * Empty until a refresh succeeds, then holds exactly one item.
	 */
	protected LineupItem[] selectedItems = new LineupItem[0];
	/**
	 * Template with a <0> placeholder, set in refresh before parseItems fills it with relative
	 * item urls.
	 */
	private String baseUrl;

	protected LineupManager() {
	}

	/**
	 * Null is stored as an empty array. A false result from the synchronous commit() becomes an
	 * IOException, which the callers in refresh swallow.
	 */
	private static void saveBytes(String key, byte[] value) throws IOException {
		IApplication app = IApplication.getInstance();
		String fullKey = "lineup/" + key;
		if (value == null) {
			value = new byte[0];
		}
		String encoded = ByteCodec.ByteDecoder.encode(value);
		SharedPreferences.Editor editor = app.getPreferences(Context.MODE_PRIVATE).edit();
		editor.putString(fullKey, encoded);
		if (!editor.commit()) {
			throw new IOException("commit failed");
		}
	}

	/**
	 * Returns null when the key is absent, so callers can fall back to another source.
	 */
	private static byte[] loadBytes(String key) {
		IApplication app = IApplication.getInstance();
		String fullKey = "lineup/" + key;
		SharedPreferences prefs = app.getPreferences(Context.MODE_PRIVATE);
		if (prefs.contains(fullKey)) {
			String encoded = prefs.getString(fullKey, null);
			if (encoded != null) {
				return ByteCodec.ByteDecoder.decode(encoded);
			}
		}
		return null;
	}

	private void parseItems(byte[] encoded) {
		// The data is newline-separated rows, each a category id followed by tab-separated
		// columns, one per language index. A parse error anywhere leaves activeItems as it was.
		try {
			byte[] decoded = HuffmanCodec.decode(encoded);
			Vector vec = new Vector();
			String text = new String(decoded, "UTF-8");
			String[] rows = StringUtil.split(text, "\n");
			LineupItem[][] matrix = new LineupItem[rows.length][];
			for (int row = 0; row < rows.length; row++) {
				String[] cols = StringUtil.split(rows[row], "\t");
				int category = Integer.parseInt(cols[0]);
				LineupItem[] arr = new LineupItem[cols.length - 1];
				for (int col = 1; col < cols.length; col++) {
					LineupItem item = new LineupItem();
					item.parse(category, cols[col]);
					if (item.url.indexOf("http://") == -1) {
						item.url = StringUtil.fillPlaceholder(this.baseUrl, item.url);
					}
					// Items with a non-positive value leave a null slot in their column.
					if (item.getValue() > 0) {
						arr[col - 1] = item;
					}
				}
				matrix[row] = arr;
			}
			int lang = LocaleStrings.getLanguage();
			// Steps down from the current language index to 0 and uses the first column index that
			// has any item in any row. For example, with language 2, if column 2 is empty
			// everywhere but column 1 is not, column 1 is used.
			for (int i = lang; i >= 0; i--) {
				for (int r = 0; r < matrix.length; r++) {
					if (matrix[r] != null && i < matrix[r].length && matrix[r][i] != null) {
						vec.addElement(matrix[r][i]);
					}
				}
				if (vec.size() > 0) {
					break;
				}
			}
			this.activeItems = new LineupItem[vec.size()];
			for (int v = 0; v < this.activeItems.length; v++) {
				this.activeItems[v] = (LineupItem) vec.elementAt(v);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Reads a short count followed by that many single bytes, which is the layout writeUsage
	 * produces.
	 */
	public final void readUsage(byte[] blob) throws IOException {
		ByteArrayInputStream bais = null;
		try {
			bais = new ByteArrayInputStream(blob);
			int count = DataStreams.readShort(bais);
			this.usage = new int[count];
			for (int i = 0; i < this.usage.length; i++) {
				this.usage[i] = DataStreams.readByte(bais);
			}
		} finally {
			if (bais != null) {
				bais.close();
			}
		}
	}

	public final byte[] writeUsage() throws IOException {
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			DataStreams.writeShort(baos, (short) this.usage.length);
			for (int i = 0; i < this.usage.length; i++) {
				// Only the low 8 bits of each count are written.
				baos.write((byte) this.usage[i]);
			}
			return baos.toByteArray();
		} finally {
			if (baos != null) {
				baos.close();
			}
		}
	}

	public final void refresh() {
		int i;
		RalrarexService.getInstance();
		String packageName = IApplication.getInstance().getPackageName();
		// Only the last dot-separated segment of the package name goes into utm_content; for
		// example "a.b.game" gives "game".
		i = packageName.lastIndexOf('.');
		if (i != -1) {
			packageName = packageName.substring(i + 1);
		}
		this.baseUrl = "market://details?id=<0>&referrer=utm_source%3Dappli%26utm_medium%3Dhouse_ad%26utm_content%3D" + packageName + "_title%26utm_campaign%3Dbanner";
		ResourceArchive archive = null;
		byte[] data = null;
		String update = "";
		try {
			archive = new ResourceArchive(ApiGateway.lookup("lineup.dat"));
			try {
				// The stored update stamp is empty on the first run and is sent as the time
				// parameter. result[0] is cached as the list and result[1] as the new stamp.
				byte[] updateData = loadBytes("update.txt");
				if (updateData != null) {
					update = new String(updateData);
				}
			} catch (Exception e) {
			}
			try {
				byte[][] result = RalrarexService.fetch("lineup.php" + RalrarexService.appendParam("mode", "list") + RalrarexService.appendParam("time", update));
				// An empty response saves nothing, so the previously cached list is used.
				if (result.length == 0) {
					result = null;
				}
				if (result != null) {
					saveBytes("list.bin", result[0]);
					saveBytes("update.txt", result[1]);
				}
			} catch (Exception e) {
			}
			try {
				// A cached list wins over the archive's bundled list.bin. With neither, refresh
				// returns and the earlier selection stays.
				data = loadBytes("list.bin");
			} catch (Exception e) {
			}
			if (data == null) {
				try {
					data = archive.readBytes("list.bin");
				} catch (Exception e) {
				}
			}
			if (data == null) {
				return;
			}
			parseItems(data);
			int maxGroup = 0;
			for (i = 0; i < this.activeItems.length; i++) {
				if (maxGroup < this.activeItems[i].group) {
					maxGroup = this.activeItems[i].group;
				}
			}
			// usage grows to the highest group plus one and never shrinks, keeping the existing
			// counts; for example, a top group of 7 with usage length 5 gives length 8.
			maxGroup += 1;
			int[] newUsage = new int[maxGroup < this.usage.length ? this.usage.length : maxGroup];
			if (this.usage.length > 0) {
				System.arraycopy(this.usage, 0, newUsage, 0, this.usage.length);
			}
			this.usage = newUsage;
			int[] weights = new int[this.activeItems.length];
			for (i = 0; i < this.activeItems.length; i++) {
				LineupItem item = this.activeItems[i];
				weights[i] = item.getValue();
				// items never shown yet that have a priority are strongly preferred
				if (this.usage[item.group] == 0 && item.getPriority() > 0) {
					weights[i] += 10000000;
				}
			}
			Vector chosen = new Vector();
			// Roulette draw: the pick is compared with running sums of the weights, so weights
			// {3,0,5} and pick 4 select index 2. A drawn item's weight is then zeroed, so a failed
			// image load moves on to another item. The loop ends once one item has an image or the
			// weights sum to 0.
			while (chosen.size() <= 0) {
				int total = 0;
				int w;
				for (w = 0; w < weights.length; w++) {
					total += weights[w];
				}
				if (total <= 0) {
					break;
				}
				int pick = GameState.randomBelow(total);
				int accum = 0;
				int selected = -1;
				for (w = 0; w < weights.length; w++) {
					accum += weights[w];
					if (pick < accum) {
						selected = w;
						break;
					}
				}
				if (selected == -1) {
					break;
				}
				LineupItem item = this.activeItems[selected];
				try {
					// Images come from the archive first, then from the preference cache, then
					// from a server fetch whose bytes are cached under the image name.
					String imgName = item.getImageName();
					if (archive.hasEntry(imgName)) {
						item.image = RenderImage.decode(archive.readBytes(imgName));
					} else {
						IApplication app = IApplication.getInstance();
						String prefKey = "lineup/" + imgName;
						SharedPreferences prefs = app.getPreferences(Context.MODE_PRIVATE);
						if (prefs.contains(prefKey)) {
							byte[] imgData = loadBytes(imgName);
							item.image = RenderImage.decode(imgData);
						} else {
							byte[][] imgResult = RalrarexService.fetch("lineup.php" + RalrarexService.appendParam("mode", "img") + RalrarexService.appendParam("files", imgName));
							if (imgResult.length > 0) {
								saveBytes(imgName, imgResult[0]);
								item.image = RenderImage.decode(imgResult[0]);
							}
						}
					}
				} catch (Exception imgEx) {
				}
				if (item.image != null) {
					chosen.addElement(item);
				}
				weights[selected] = 0;
			}
			if (chosen.size() <= 0) {
				releaseImages();
				return;
			}
			// Only the first chosen item is kept. Raising its group's count removes the
			// never-shown bonus from later draws.
			this.selectedItems = new LineupItem[1];
			for (i = 0; i < this.selectedItems.length; i++) {
				this.selectedItems[i] = (LineupItem) chosen.elementAt(i);
				int g = this.selectedItems[i].group;
				if (g < this.usage.length) {
					this.usage[g]++;
				}
			}
		} catch (Exception e) {
		} finally {
			// Runs on every path, including the early returns.
			if (archive != null) {
				archive.release();
			}
		}
	}

	/**
	 * The selected item is one of activeItems, so its image is recycled here too.
	 */
	public final void releaseImages() {
		if (this.activeItems != null) {
			for (int i = 0; i < this.activeItems.length; i++) {
				if (this.activeItems[i] != null && this.activeItems[i].image != null) {
					this.activeItems[i].image.recycle();
					this.activeItems[i].image = null;
				}
			}
		}
	}

	public final boolean hasSelected() {
		return this.selectedItems.length > 0;
	}

	public final LineupItem[] getSelectedItems() {
		return this.selectedItems;
	}
}
