/*
 * Looks up named resources either as loose files under a base path or as entries of a packed
 * archive read fully into memory. The archive header lists entry names, offsets, sizes and flags,
 * followed by one data block; each entry inside the block starts with a big-endian length. With a
 * base path, lookups try the loose resource first and fall back to the archive, while the
 * byte-array constructor leaves the base path null so only the archive is used. After release
 * every lookup reports a missing entry.
 */
package ralrarex.android.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import ralrarex.android.asset.ApiGateway;
import ralrarex.android.asset.AssetLoader;
import ralrarex.game.server.ServerApi;

/**
 * リソースアーカイブのエントリを管理する class.
 *
 */
public final class ResourceArchive {
	private String basePath;
	private String[] names;
	private int[] offsets;
	private int[] sizes;
	private byte[] flags;
	private byte[] data;
	public ResourceArchive(String basePath) throws IOException {
		this.basePath = basePath;
		// A missing trailing slash is added, so "img" and "img/" behave the same.
		if (!this.basePath.endsWith("/")) {
			this.basePath += "/";
		}
		// アーカイブファイル名を決定しておく。
		InputStream resourceStream = null;
		// For base path "img/" the candidates are "img.dat" and "img/img.dat"; the first that
		// opens is read and the loop stops, and if none opens the entry tables stay null and only
		// loose lookups can succeed.
		String base = this.basePath.substring(0, this.basePath.length() - 1) + ".dat";
		String[] bases = new String[] { base, this.basePath + base };
		for (int n = 0; n < bases.length; ++n) {
			if ((resourceStream = ResourceArchive.openResource(bases[n])) != null) {
				try {
					this.readArchive(resourceStream);
					break;
				} finally {
					if (resourceStream != null) {
						resourceStream.close();
					}
				}
			}
		}
	}
	/**
	 * バイト列に格納されたアーカイブを使用する。
	 * @param data
	 */
	public ResourceArchive(byte data[]) {
		ByteArrayInputStream bis = null;
		try {
			bis = new ByteArrayInputStream(data);
			this.readArchive(bis);
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (Exception error) {}
			}
		}
	}
	/**
	 * Layout: an unused int, the data block length, the entry count, then a length-prefixed name
	 * for each entry, all offsets, all sizes, one flag byte per entry and finally the data block;
	 * the reads must stay in this order.
	 */
	private void readArchive(InputStream stream) {
		byte[] buffer = null;

		// 先頭の int は使わない。
		DataStreams.readInt(stream);
		int length = DataStreams.readInt(stream);
		int nupk = DataStreams.readInt(stream);
		// nupk : number of entries
		this.names = new String[nupk];
		this.offsets = new int[nupk];
		this.sizes = new int[nupk];
		this.flags = new byte[nupk];
		for (int i = 0; i < nupk; i++) {
			buffer = DataStreams.readFully(stream, DataStreams.readInt(stream));
			// new String(byte[]) decodes the name with the platform default charset.
			this.names[i] = new String(buffer);
		}
		for (int i = 0; i < nupk; i++) {
			this.offsets[i] = DataStreams.readInt(stream);
		}
		for (int i = 0; i < nupk; i++) {
			this.sizes[i] = DataStreams.readInt(stream);
		}
		this.flags = DataStreams.readFully(stream, this.flags.length);
		this.data = DataStreams.readFully(stream, length);
	}
	/**
	 * The name is normalized and expanded into candidate paths; candidates are tried in order and
	 * the first case-insensitive match wins.
	 */
	private int findEntry(String name) {
		if (name == null || this.names == null) {
			return -1;
		}
		name = ServerApi.normalizeAssetName(name.trim());
		String[] names2 = AssetLoader.getCandidatePaths(name);
		for (int n = 0; n < names2.length; ++n) {
			name = names2[n];
			for (int i = 0; i < this.names.length; ++i) {
				if (name.equalsIgnoreCase(this.names[i])) {
					return i;
				}
			}
		}
		return -1;
	}
	/**
	 * リソースを開く。開けなければ null を返す。
	 * @param name
	 * @return
	 */
	private static InputStream openResource(String name) {
		// A leading slash selects the classpath through Class.getResourceAsStream, other names go
		// to AssetLoader, and any exception yields null.
		name = ServerApi.normalizeAssetName(name);
		InputStream stream = null;
		try {
			if (name.startsWith("/")) {
				stream = ResourceArchive.class.getResourceAsStream(name);
			} else {
				stream = AssetLoader.openStream(name);
			}
		} catch (Exception e) {
		}
		return stream;
	}
	/**
	 * Classpath resources are opened and closed only to test existence; other names ask
	 * AssetLoader.exists, and a failure counts as false.
	 */
	private static boolean resourceExists(String name) {
		name = ServerApi.normalizeAssetName(name);
		InputStream stream = null;
		boolean result = false;
		if (name.startsWith("/")) {
			try {
				stream = ResourceArchive.class.getResourceAsStream(name);
				if (stream != null) {
					result = true;
				}
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (Exception error) {}
				}
			}
		} else {
			try {
				result = AssetLoader.exists(name);
			} catch (Exception error) {
			}
		}
		return result;
	}

	/**
	 * A loose file under the base path takes precedence over an archive entry of the same name.
	 */
	public final InputStream openStream(final String name) {
		if (this.basePath != null) {
			InputStream stream = ResourceArchive.openResource(this.basePath + name);
			if (stream != null) {
				return stream;
			}
		}
		int index = findEntry(name);
		if (index == -1) {
			return null;
		}
		try {
			// 先頭 4 バイトはデータ長(int)。
			int len = 0;
			// Example: bytes 00 00 01 00 at the entry offset give len 256, and the payload starts
			// four bytes later.
			len |= (this.data[offsets[index] + 0] & 0xFF) << 24;
			len |= (this.data[offsets[index] + 1] & 0xFF) << 16;
			len |= (this.data[offsets[index] + 2] & 0xFF) << 8;
			len |= (this.data[offsets[index] + 3] & 0xFF) << 0;
			byte[] input = new byte[len];
			System.arraycopy(this.data, offsets[index] + 4, input, 0, len);
			// フラグの最下位ビットは圧縮されたエントリを表す。
			if ((this.flags[index] & 0x01) != 0) {
				// A compressed entry with a positive size is rejected; any throwable here,
				// including an index out of range, leaves unchecked through rethrow.
				if (sizes[index] > 0) {
					throw new Exception("JarInflater.getInputStream() 圧縮には対応していません");
				}
			}
			// The stream reads a copy, so reading it leaves the archive data untouched.
			return new ByteArrayInputStream(input);
		} catch (Throwable e) {
			throw ResourceArchive.<RuntimeException>rethrow(e);
		}
	}
	public final void release() {
		this.data = null;
		this.flags = null;
		this.sizes = null;
		this.offsets = null;
		this.names = null;
		this.basePath = null;
	}
	/**
	 * The loose lookup goes through ApiGateway.lookup and measures the returned bytes; the archive
	 * path reports the stored size, or -1 when the entry is absent.
	 */
	public final long getSize(String name) {
		if (this.basePath != null) {
			byte[] bs = ApiGateway.lookup(this.basePath + name);
			if (bs != null) {
				return bs.length;
			}
		}
		int index = findEntry(name);
		return (index == -1)
			?-1
			: this.sizes[index];
	}
	public final String getBasePath() {
		return this.basePath;
	}
	/**
	 * With a base path set, the loose resource is checked before the archive.
	 */
	public final boolean hasEntry(String name) {
		if (this.basePath != null) {
			if (ResourceArchive.resourceExists(this.basePath + name)) {
				return true;
			}
		}
		int index = findEntry(name);
		return (index != -1);
	}
	/**
	 * Loose bytes from ApiGateway.lookup are returned directly; otherwise getSize serves as an
	 * existence check before the entry stream is read in 1024-byte chunks.
	 */
	public final byte[] readBytes(String name) {
		if (this.basePath != null) {
			byte[] bs = ApiGateway.lookup(this.basePath + name);
			if (bs != null) {
				return bs;
			}
		}
		int fileSize = (int) this.getSize(name);
		if (fileSize == -1) {
			return null;
		}
		InputStream eis = this.openStream(name);
		if (eis == null) {
			return null;
		}
		byte[] buffer1 = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] b = new byte[1024]; int l;
		try {
			while ((l = eis.read(b)) >= 0) {
				bos.write(b, 0, l);
			}
			buffer1 = bos.toByteArray();
		} catch (IOException error) {
			// An IOException from reading is rethrown unchecked, and both streams are closed
			// either way.
			throw ResourceArchive.<RuntimeException>rethrow(error);
		} finally {
			try {
				bos.close();
			} catch (Exception error) {}
			if (eis != null) {
				try {
					eis.close();
				} catch (Exception error) {}
			}
		}
		return buffer1;
	}
	// 検査例外を宣言せずにそのまま投げる。
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
