/*
 * Holds one lineup entry parsed from an "@"-separated line: name, url, image suffix, priority and
 * "&"-separated "a,b" pairs, plus an image that LineupManager sets. getValue turns the pairs into
 * the weight used to pick an entry.
 */
package app.lineup.data;

import ralrarex.android.ui.RenderImage;
import ralrarex.android.util.StringUtil;

public final class LineupItem {
	protected int group;
	protected String name;
	protected String url;
	protected String imageSuffix;
	protected int priority;
	protected int[][] pairs;
	protected RenderImage image;

	public final String getName() {
		return this.name;
	}

	/**
	 * Needs at least five fields and numeric priority and pair parts, or it throws; for example
	 * fields[4] "3,4&79,9" gives pairs {{3,4},{79,9}}.
	 */
	public final void parse(int id, String line) {
		String[] fields = StringUtil.split(line, "@", true, false);
		this.group = id;
		this.name = fields[0];
		this.url = fields[1];
		this.imageSuffix = fields[2];
		this.priority = Integer.parseInt(fields[3]);
		String[] pairTokens = StringUtil.split(fields[4], "&", true, false);
		this.pairs = new int[pairTokens.length][2];
		for (int idx = 0; idx < pairTokens.length; idx++) {
			String[] parts = StringUtil.split(pairTokens[idx], ",", true, false);
			int a = Integer.parseInt(parts[0]);
			int b = Integer.parseInt(parts[1]);
			this.pairs[idx] = new int[] { a, b };
		}
	}

	public final String getUrl() {
		return this.url;
	}

	public final int getPriority() {
		return this.priority;
	}

	/**
	 * Group 3 with suffix "b" gives gm3b.png; with an empty suffix it gives gm3.png.
	 */
	public final String getImageName() {
		if (this.imageSuffix.length() > 0) {
			return "gm" + this.group + this.imageSuffix + ".png";
		}
		return "gm" + this.group + ".png";
	}

	public final RenderImage getImage() {
		return this.image;
	}

	/**
	 * The search for key 79 with a value other than -1 starts at index 1, and the first match
	 * wins; otherwise pairs[0][1] is used, clamped at zero. For example {{3,4},{79,9}} gives 9 and
	 * {{3,-2}} gives 0. An empty name or url, or group 79, gives 0.
	 */
	public final int getValue() {
		if (this.name.length() != 0 && this.url.length() != 0 && this.group != 79) {
			for (int idx = 1; idx < this.pairs.length; idx++) {
				if (this.pairs[idx][0] == 79 && this.pairs[idx][1] != -1) {
					return this.pairs[idx][1];
				}
			}
			int base = this.pairs[0][1];
			return base < 0 ? 0 : base;
		}
		return 0;
	}
}
