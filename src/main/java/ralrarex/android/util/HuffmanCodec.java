/*
 * Compresses a byte array with a Huffman code built from its own byte frequencies and decodes that
 * format back. encode counts bytes, merges the two lightest nodes until one root remains, writes
 * the tree and then each byte's code as a bit stream packed least significant bit first, and
 * prefixes the total bit count as a big-endian int. decode reads that count, rebuilds the tree
 * with dcp and walks it bit by bit until the count is used up. Both share the static buffer,
 * position and work arrays, which setInput and encode reset at the start of each call.
 */
package ralrarex.android.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * ハフマン符号で圧縮・伸長する。<br />
 * 流れ的には、
 *   0. 空っぽの byte[] 入力に対してはそのまま返す。
 *   1. 入力文字を調べて頻度テーブル(ヒストグラム)を作る。
 *   2. 頻度テーブルから木を作る。
 *   3. 木の内容を一度だけ書き出す。
 *   4. 都度 0/1 のビット列を入力にあわせて書き出す。
 * 最後、バイナリのトータルビット数を int であらわし、
 * その後ろに連結したバイナリを書き出す。
 *
 */
public final class HuffmanCodec {
	/**
	 * Per-byte counts and the leaf for each byte value, both cleared at the start of every encode.
	 */
	private static int[] freq = new int[256];
	private static HuffmanNode[] nodes = new HuffmanNode[256];
	// 葉から根へたどった順に並んだ符号。書き出すときは後ろから読む。
	private static byte[] codeBuffer = new byte[256];
	// codeBuffer を消すための 0 の配列。
	private static byte[] sCodeBuffer = new byte[256];

	/**
	 * Indices of the lightest and second lightest nodes in the current merge step.
	 */
	private static int[] twoMin = new int[2];
	// 読み書きするビット列と、その現在位置(ビット単位)。
	private static byte[] buffer = null;
	private static int position = 0;
	/**
	 * Leaves carry the byte in value; the inner nodes encode builds always have both children.
	 */
	private static final class HuffmanNode {
		public HuffmanNode parent = null;
		public HuffmanNode left;
		public HuffmanNode right;
		public int weight;
		public int value;
		public HuffmanNode() {}
		public HuffmanNode(HuffmanNode left, HuffmanNode right, int weight, int value) {
			this.left = left;
			this.right = right;
			this.weight = weight;
			this.value = value;
		}
	}
	/**
	 * Reads a tree in the order writeTree emits it: bit 1 starts a leaf followed by eight value
	 * bits, low bit first; otherwise the left subtree follows, then a 0 bit and the right subtree.
	 */
	private static HuffmanNode dcp() {
		HuffmanNode node = new HuffmanNode();
		int b = HuffmanCodec.dcpb();
		if (b == 1) {
			// 葉なので文字バイトを 8 ビット読み出す。
			int val = 0;
			for (int i = 0; i < 8; ++i) {
				val |= (HuffmanCodec.dcpb() << i);
			}
			node.value = val;
		} else {
			if (b == 0) {
				node.left = HuffmanCodec.dcp();
				node.left.parent = node;
			}
			if (HuffmanCodec.dcpb() == 0) {
				node.right = HuffmanCodec.dcp();
				node.right.parent = node;
			}
		}
		return node;
	}
	private static void writeBit(int b) {
		// The buffer doubles once every bit is used, so 1024 bytes hold 8192 bits before the first
		// growth; new bytes start at zero, which the OR below relies on.
		if ((HuffmanCodec.buffer.length * 8) <= HuffmanCodec.position) {
			byte[] os = new byte[HuffmanCodec.buffer.length * 2];
			System.arraycopy(HuffmanCodec.buffer, 0, os, 0, HuffmanCodec.buffer.length);
			HuffmanCodec.buffer = os;
		}
		HuffmanCodec.buffer[HuffmanCodec.position / 8] =
			(byte) ((HuffmanCodec.buffer[HuffmanCodec.position / 8] & 0xFF) |
				(b << (HuffmanCodec.position % 8)));
		HuffmanCodec.position += 1;
	}
	/**
	 * Writes an inner node as 0 plus its left subtree, then 0 plus its right subtree, looping on
	 * the right child instead of recursing; a node with no children ends the loop and is written
	 * as 1 plus its eight value bits.
	 */
	private static void writeTree(HuffmanNode node) {
		while (node != null) {
			if (node.left != null) {
				HuffmanCodec.writeBit(0);
				HuffmanCodec.writeTree(node.left);
			} else if (node.right == null) {
				break;
			}
			if (node.right == null) {
				return;
			} else {
				HuffmanCodec.writeBit(0);
			}
			node = node.right;
		}
		HuffmanCodec.writeBit(1);
		// 文字バイトを一文字分出力する(8)。
		int val = node.value;
		for (int i = 0; i < 8; ++i) {
			HuffmanCodec.writeBit(((1 << i) & val) >> i);
		}
	}
	public static byte[] encode(byte[] input) throws IOException {
		// 入力を分析して頻度テーブルを作成し、各文字に対応したビット列を作成する。
		if (input == null || input.length == 0) {
			// Null or empty input is returned as is, with no header.
			return input;
		}
		DataOutputStream dos = null;
		ByteArrayOutputStream bos = null;
		byte[] goal = null;
		GrowableList ls;
		// 各文字の出現頻度を計算する。
		{
			System.currentTimeMillis();
			for (int i = 0; i < HuffmanCodec.freq.length; ++i) {
				HuffmanCodec.freq[i] = 0;
			}
			for (int i = 0; i < HuffmanCodec.nodes.length; ++i) {
				HuffmanCodec.nodes[i] = null;
			}
			// Clears the code scratch buffer by copying the zero array over it.
			System.arraycopy(HuffmanCodec.sCodeBuffer, 0, HuffmanCodec.codeBuffer, 0, HuffmanCodec.codeBuffer.length);
			for (int i = 0; i < input.length; ++i) {
				// 文字毎に出現頻度を数える。
				HuffmanCodec.freq[input[i] & 0xFF] += 1;
			}
			// 各文字の出現頻度は取ったので、木を作成する。
			ls = new GrowableList();
			for (int i = 0; i < HuffmanCodec.freq.length; ++i) {
				if (HuffmanCodec.freq[i] > 0) {
					HuffmanNode newNode = new HuffmanNode(null, null, HuffmanCodec.freq[i], i);
					ls.add(newNode);
					HuffmanCodec.nodes[i] = newNode;
				}
			}
			// 文字が一種類のときは、そのノードを左右に持つ親を根とする。
			if (ls.size == 1) {
				HuffmanNode node = (HuffmanNode) ls.items[0];
				// Both children point to the same leaf, so its code is the single bit 0 and the
				// decoder rebuilds two leaves with equal values.
				node.parent =  new HuffmanNode(node, node, (node.weight + node.weight), 0);
				ls.items[0] = node.parent;
			} else {
				while (ls.size >= 2) {
					// 頻度が 最小 と 2番目に小さい を取得する。
					int min1 = -1;
					for (int i = 0; i < ls.size; ++i) {
						// Using >= picks the last node among equal weights; for weights [3, 1, 1]
						// min1 becomes index 2 and min2 index 1.
						if (min1 == -1 || ((HuffmanNode) ls.items[min1]).weight >= ((HuffmanNode) ls.items[i]).weight) {
							min1 = i;
						}
					}
					int min2 = -1;
					for (int i = 0; i < ls.size; ++i) {
						if (i == min1) {
							continue;
						}
						if (min2 == -1 || ((HuffmanNode) ls.items[min2]).weight >= ((HuffmanNode) ls.items[i]).weight) {
							min2 = i;
						}
					}
					HuffmanCodec.twoMin[0] = min1;
					HuffmanCodec.twoMin[1] = min2;
					// 2つのノードの頻度を合算した親ノードを作成する。
					HuffmanNode right = (HuffmanNode) ls.items[HuffmanCodec.twoMin[1]];
					HuffmanNode left = (HuffmanNode) ls.items[HuffmanCodec.twoMin[0]];
					// The min2 node becomes the left child and the min1 node the right one; the
					// merged node is appended before both are removed, so the list shrinks by one
					// per pass.
					HuffmanNode newNode = new HuffmanNode(right, left, right.weight + left.weight, 0);
					right.parent = newNode;
					left.parent = newNode;
					ls.add(newNode);
					// 連結したノードをリストから削除する。
					ls.remove(right);
					ls.remove(left);
				}
			}
			System.currentTimeMillis();
			// 残った一個が根となる。
		}
		// 木と符号を書き出す。
		{
			// Starts a fresh 1024-byte output buffer at bit 0; the tree goes first so decode can
			// rebuild it before reading codes.
			HuffmanCodec.setInput(new byte[1024]);
			HuffmanCodec.writeTree((HuffmanNode) ls.items[0]);
			for (int i = 0; i < input.length; ++i) {
				int val = input[i];
				int value = (val & 0xFF);
				// 符号は、葉から根へとたどったときの [左|右] とする。
				HuffmanNode node = HuffmanCodec.nodes[value];
				int codeLength = 0;
				// Each step records which side of its parent the current node is on; the walk ends
				// at the root, whose parent is null.
				while (node.parent != null) {
					HuffmanNode parent = node.parent;
					// 左なら 0、右なら 1。
					if (parent.left == node) {
						HuffmanCodec.codeBuffer[codeLength++] = 0;
					} else if (parent.right == node) {
						HuffmanCodec.codeBuffer[codeLength++] = 1;
					}
					node = node.parent;
					parent = node.parent;
				}
				// 根の側から順に書き出す。
				for (int i2 = (codeLength - 1); i2 >= 0; --i2) {
					// Reversing makes the first bit written the one next to the root, which is the
					// first bit decode follows.
					HuffmanCodec.writeBit(HuffmanCodec.codeBuffer[i2]);
				}
				// Zeroes only the used prefix of codeBuffer.
				System.arraycopy(HuffmanCodec.sCodeBuffer, 0, HuffmanCodec.codeBuffer, 0, codeLength);
			}
			bos = null;
			dos = null;
			try {
				bos = new ByteArrayOutputStream();
				dos = new DataOutputStream(bos);
				// Rounds the bit count up to whole bytes, so 13 bits need (13 + 7) / 8 = 2 bytes;
				// the count includes the tree bits.
				byte[] bs = new byte[(HuffmanCodec.position + 8 - 1) / 8];
				System.arraycopy(HuffmanCodec.buffer, 0, bs, 0, bs.length);
				// DataOutputStream writes the count big-endian, matching ByteUtil.readInt in
				// decode.
				dos.writeInt(HuffmanCodec.position);
				dos.write(bs);
				goal = bos.toByteArray();
			} finally {
				if (dos != null) {
					dos.close();
				}
				if (bos != null) {
					bos.close();
				}
			}
		}
		return goal;
	}
	private static void setInput(byte[] bytes) {
		HuffmanCodec.buffer = bytes;
		HuffmanCodec.position = 0;
	}
	private static int dcpb() {
		// 現在位置のビットを読み、位置を一つ進める。
		int b = (HuffmanCodec.buffer[HuffmanCodec.position / 8] & 0xFF);
		// Bits are taken least significant first within each byte, matching writeBit.
		int c = (b & (1 << (HuffmanCodec.position % 8)));
		c >>= (HuffmanCodec.position % 8);
		HuffmanCodec.position += 1;
		return c;
	}
	public static byte[] decode(byte[] enc) {
		if (enc == null || enc.length == 0) {
			return enc;
		}
		// 木を復元し、記録された bit 列をデコードしたものを返す。
		HuffmanNode parent = null;
		System.currentTimeMillis();
		// bit 列を読む。
		HuffmanCodec.setInput(enc);
		// The first four bytes hold the bit count, so stop marks the bit after the last code bit
		// and the padding bits of the final byte are never read.
		int bitLength = ByteUtil.readInt(enc);
		int stop = 4 * 8 + bitLength;
		HuffmanCodec.position += 4 * 8; // bytes of Integer(bitLength)
		parent = HuffmanCodec.dcp();
		ByteArrayOutputStream bos = null;
		byte[] goal = null;
		try {
			bos = new ByteArrayOutputStream();
			// 木をもとに再構成する
			while (HuffmanCodec.position < stop) {
				HuffmanNode target = parent;
				// [0|1] に従って葉まで進む。
				while (target.left != null) {
					int b = HuffmanCodec.dcpb();
					if (b == 0) {
						target = target.left;
					} else {
						target = target.right;
					}
				}
				// 今、値は 0 .. 255 の値範囲に収まる。
				int val = target.value;
				bos.write((byte) val);
			}
			goal = bos.toByteArray();
		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (Exception error) {}
			}
		}
		return goal;
	}
}
