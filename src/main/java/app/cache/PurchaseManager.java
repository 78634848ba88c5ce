/*
 * Keeps a catalogue of purchasable entries with their ownership rank, plus a queue of Location
 * requests at level 0 (handled by onPurchased) and level 1 (handled by onRevoked), and talks to
 * the billing client to buy, query and consume. initItems must run first, because it builds the
 * key table, the display list and the tag groups that every other method walks. refreshInventory
 * and purchase update ranks from the store, updateRequests turns entry state into queued requests,
 * and flushRequests hands them to processRequest. Asynchronous callbacks report through the
 * result, purchase, pendingItem and queryDone fields, which the calling thread polls in sleep
 * loops. State round-trips through three pairs of write/read methods as short- or int-prefixed
 * byte streams.
 */
package app.cache;

import android.content.Intent;

import app.BackupManager;
import app.billing2.BillingClient;
import app.billing2.BillingException;
import app.billing2.BillingResult;
import app.billing2.Inventory;
import app.billing2.PageOwner;
import app.billing2.SkuDetails;

import game.storage.GameUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import ralrarex.game.server.ServerApi;
import ralrarex.android.session.RalrarexService;
import ralrarex.android.ui.IApplication;
import ralrarex.android.util.DataStreams;
import ralrarex.android.util.ObfuscatedString;
import ralrarex.android.util.StringUtil;

abstract public class PurchaseManager
{
///{ 参照情報

    static protected PurchaseManager instance;

    protected PurchaseManager() {}

///}
///{ 非同期処理の結果

    PageEntry pendingItem;

    /**
     * Outcome of the latest asynchronous billing call. It is reset to null before each call and
     * polled by awaitResult, so null means still pending.
     */
    BillingResult result;

    /**
     * Owner record delivered by PurchaseCallback for the current purchase. It is cleared before
     * launching and may be replaced from the inventory on certain response codes.
     */
    PageOwner purchase;

    /**
     * Result of queryItem's consume step for pendingItem. It is reset to false before QueryTask is
     * posted and read once pendingItem goes back to null.
     */
    boolean queryDone;

    protected static ObfuscatedString emptyText = new ObfuscatedString("");

///}
///{ 共通ロジック

    public final PageEntry findItem(String label) {
        // Linear search of the display list by label. label must be non-null because equals is
        // called on it, and the first match wins if labels repeat.
        for (int i = 0; i < items.size(); i++) {
            PageEntry it = (PageEntry) items.elementAt(i);
            if (label.equals(it.getLabel())) return it;
        }
        return null;
    }
    
    /**
     * Collects the entries for which hasFlag(2) holds, in list order; writeFlags saves their
     * visibility.
     */
    protected final Vector getOwnedItems() {
        Vector ret = new Vector();
        for (int i = 0; i < items.size(); i++) {
            PageEntry it = (PageEntry) items.elementAt(i);
            if (it.hasFlag(2)) ret.addElement(it);
        }
        return ret;
    }

    public final PageEntry[] getItems() {
        // Returns the key-indexed table itself rather than a copy: 1000 slots, with null wherever
        // no entry has that key.
        return itemsById;
    }
    
    public final PageEntry getFirstItem() {
        // After initItems the table always has 1000 slots, so this returns slot 0, which is null
        // unless some entry has key 0.
        return 0 < itemsById.length ? itemsById[0] : null;
    }
    
    public final PageEntry[] getPendingItems() {
        // Sampled once per call. During reset, entries with flag 2 are included; otherwise they
        // are skipped.
        boolean afterReset = isUpdating();
        Vector vec = new Vector();
        for (int i = 0; i < items.size(); i++) {
            PageEntry it = (PageEntry)items.elementAt(i);
            // Skips entries with flag 4, flag-2 entries outside a reset, and base entries; the
            // rest are returned in list order.
            if (it.hasFlag(4)) continue;
            if (it.hasFlag(2) && !afterReset) continue;
            if (it.isBase()) continue;
            vec.add(it);
        }
        PageEntry[] ret = new PageEntry[vec.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = (PageEntry)vec.elementAt(i);
        }
        return ret;
    }

    /**
     * True if any entry is eligible for a grant request and has flag 1. These are the same two
     * tests that updateRequests uses to pick entries for a store check.
     */
    public final boolean hasPending() {
        for (int i = 0; i < items.size(); i++) {
            PageEntry it = (PageEntry)items.elementAt(i);
            if (!isEligible(it, 0)) continue;
            if (!it.hasFlag(1))     continue;
            return true;
        }
        return false;
    }

    public final Vector getRecords() {
        return records;
    }

    // リクエストの初期化
    public final void initItems(String[][] ent) {

        // リクエスト保持配列の準備
        requests = new Vector();
        // Fresh vectors, so each call discards any queued requests and purchase history.
        records = new Vector();

        // フラグリスト生成
        itemsById = new PageEntry[ 1000 ];
        items = new Vector();
        for (int i = 0; i < ent.length; i++) {

            String s[] = ent[i];
            // Row layout: [0] the entry number, [1] a string of '0'/'1' flag characters, then
            // strings [2]..[4], the integer [5] and the string [6], passed to PageEntry in that
            // order. A non-numeric [0] or [5] throws NumberFormatException.
            int n = Integer.parseInt(s[0]);
            
            // フラグ文字列をビットに変換
            int flags = 0;
            for (int j = 0; j < s[1].length(); j++) {
                char c = s[1].charAt(j);
                if (c == '1') {
                    // Character j sets bit j. For example "101" gives 1 | 4 = 5; any character
                    // other than '1' leaves its bit clear.
                    flags |= 1 << j;
                }
            }
            
            // getKey() indexes a 1000-slot table, so a key outside 0..999 throws
            // ArrayIndexOutOfBoundsException. A duplicate key overwrites the table slot, while
            // both entries stay in the list.
            PageEntry it = new PageEntry(n, flags, s[2], s[3], s[4], Integer.parseInt(s[5]), s[6]);

            // 検索用のテーブルと、表示用のリストを準備
            itemsById[it.getKey()] = it;
            items.addElement(it);
        }
        
        // グループリスト生成
        Vector groups = new Vector();
        // mark[i] records that list position i already belongs to a group, so each entry lands in
        // exactly one group.
        boolean[] mark = new boolean[items.size()];
        for (int i = 0; i < items.size(); i++) {

            // 処理済のフラグ
            if (mark[i]) continue;
            mark[i] = true;
            PageEntry it = (PageEntry) items.elementAt(i);

            // タグ条件に一致する集合を回収
            String tag = it.getTag();
            // Untagged entries form single-member groups.
            if (tag == null) {
                groups.addElement(new PageEntry[] {it});
                continue;
            }
            Vector tmp = new Vector();
            // The scan starts at i so the current entry is gathered first; later entries with an
            // equal tag join it wherever they sit in the list.
            for (int j = i; j < items.size(); j++) {
                PageEntry jt = (PageEntry) items.elementAt(j);
                if (!tag.equals(jt.getTag())) continue;
                
                // 処理済のフラグ
                tmp.addElement(jt);
                mark[j] = true;
            }

            PageEntry[] group = new PageEntry[tmp.size()];
            for (int j = 0; j < tmp.size(); j++) {
                group[j] = (PageEntry) tmp.elementAt(j);
            }
            
            // 順序でソート
            for (int j = 0; j < group.length - 1; j++) {
                // Bubble sort by getOrder ascending. Only strictly greater neighbours swap, so
                // ties keep list order: orders 3,1,2 become 1,2,3. Slot 0 is then the lowest-order
                // entry, which refreshInventory queries for prices on behalf of the group.
                for (int k = group.length - 1; k > j; k--) {
                    if (group[k - 1].getOrder() > group[k].getOrder()) {
                        PageEntry tt = group[k];
                        group[k] = group[k - 1];
                        group[k - 1] = tt;
                    }
                }
            }
            groups.addElement(group);
        }

        // 最終結果
        itemGroups = new PageEntry[groups.size()][];
        for (int i = 0; i < groups.size(); i++) {
            // Groups appear in the list order of their first member.
            itemGroups[i] = (PageEntry[]) groups.elementAt(i);
        }
    }

    /**
     * Lookup by key, fixed at 1000 slots.
     */
    private PageEntry[]   itemsById;
    /**
     * Entries grouped by tag, each group sorted by order; element 0 stands for the whole group in
     * price queries.
     */
    private PageEntry[][]   itemGroups;
    /**
     * All entries in input order; nearly every loop here walks this vector.
     */
    private Vector    items;
    /**
     * Queued Location requests; addRequest admits at most one request per matching pair.
     */
    private Vector requests;
    /**
     * PurchaseRecord history, matched by product id and token.
     */
    private Vector   records;

    /**
     * Saved by writeFlags, restored by readFlags and cleared by reset.
     */
    private boolean restoreDone;

///}
///{ 同期ロジック

    // 状態判定ロジック．状態判定は互いに排他的にする
    private boolean isEligible(PageEntry it, int level) {

        // Level 0 asks whether a grant request is due and level 1 whether a revoke is due. An
        // entry already queued at that level is not eligible again.
        if (it == null) return false;

        // 要求済の状態
        if (indexOfRequest(it, level) != -1) return false;

        // フラグ2の項目は更新中のみ扱う
        if (it.hasFlag(2) && !isUpdating()) return false;

        // 購入済とみなす条件
        if (level == 0) {
            // Grant case: rank 0 with locked false never qualifies; otherwise flag 1 or a hidden
            // entry qualifies. For example, rank 1 with flag 1 clear and visible true gives false.
            if (it.rank.getIntValue() == 0 && !it.locked) return false;
            return it.hasFlag(1) || !it.visible;
        }

        // 購入無効とみなす条件
        if (it.hasFlag(1)) return false;
        // Revoke case: flag 1 must be clear, rank must differ from 1, and the entry must be
        // visible.
        if (it.rank.getIntValue() == 1) return false;
        return it.visible;
    }

    /**
     * Position of the first request for this exact entry object (compared by identity) at this
     * level, or -1 if there is none.
     */
    private int indexOfRequest(PageEntry it, int level) {
        for (int i = 0; i < requests.size(); i++) {
            Location r = (Location) requests.elementAt(i);
            if (r.page != it) continue;
            if (r.level != level) continue;
            return i;
        }
        return -1;
    }

    /**
     * Throws if the client cannot connect or the ownership query fails. Price failures are
     * absorbed, except that a label the store does not know is reported as an IOException after
     * every group has been filled.
     */
    public final void refreshInventory(boolean inapp) throws BillingException, IOException {

        BillingClient client = connectService();

        List atomIds = new ArrayList();
        for (int i = 0; i < items.size(); i++) {
            atomIds.add(((PageEntry)items.elementAt(i)).getLabel());
        }

        // One query covers every label without prices. items and atomIds share indices, so loop
        // index i addresses both.
        Inventory inv = client.queryInventory(false, atomIds);
        boolean emit = false;
        for (int i = 0; i < atomIds.size(); i++) {
            PageEntry it = (PageEntry)items.elementAt(i);
            String id = it.getLabel();
            PageOwner owner = inv.getPurchase(id);
            if (inv.hasPurchase(id)) {
                it.setOwner(owner);
                // An entry already at rank 1 only gets its owner refreshed. A newly owned entry
                // gets rank 1, loses any queued level 1 request, gets a history record at level 0,
                // and sets emit.
                if (it.getRank() == 1) continue;
                it.setRank(1);
                // 既存のリクエストを打ち消す
                removeRequest(it, 1);
                
                recordState(it.getLabel(), 0,   it.getOwner());
                emit = true;
                continue;
            } 
            // The store no longer reports this entry, so its rank falls back to 0 and any queued
            // level 0 request is cancelled.
            if (it.getRank() == 1) {
                it.setRank(0);
                // 既存のリクエストを打ち消す
                removeRequest(it, 0);
            }
        }
        
        // 価格情報も取得する場合
        if (inapp) {
            Vector retry = new Vector();
        
            // 先頭の項目を最大20件ずつ取得，失敗時は件数を半分にする
            int base = 0;
            int size = 20;
            // Group heads are queried in batches. size starts at 20 and halves on each failed
            // query (20, 10, 5, 2, 1, 0); at 0 the loop stops and the remaining groups keep their
            // old prices.
            while (base < itemGroups.length && size > 0) {
                int count = size;
                // The last batch is trimmed; for example, 45 groups give batches of 20, 20 and 5.
                if (base + size > itemGroups.length) {
                    count = itemGroups.length - base;
                }

                atomIds = new ArrayList();
                for (int i = 0; i < count; i++) {
                    atomIds.add(itemGroups[base + i][0].getLabel());
                }
                try {
                    inv = client.queryInventory(true, atomIds);
                } catch (Exception ke) {
                    // 失敗した場合，件数を減らして再開
                    size /= 2;
                    // Retries the same base with the smaller batch size.
                    continue;
                }

                // 価格情報を収集
                for (int i = 0; i < count; i++) {
                    SkuDetails sku = inv.getSkuDetails((String)atomIds.get(i));
                    PageEntry   it = itemGroups[base + i][0];
                    // A head without details is retried on its own below.
                    if (sku == null) {
                        retry.addElement(it); /* 後でリトライ */
                        continue;
                    }
                    it.subtitle = sku.getPrice();
                    // count becomes 0 for type "inapp" and 1 for any other type.
                    it.count = sku.getType().equals("inapp") ? 0 : 1;
                }
                base += count;
            }

            // 1件ずつ取得してみる，例外が起きた場合は次へ
            String invalid = null;
            // Single-label retries. A query that throws just skips that entry, while a query that
            // returns no details marks the label invalid; only the first such label is kept for
            // the message.
            for (int i = 0; i < retry.size(); i++) {
                PageEntry it = (PageEntry) retry.elementAt(i);

                atomIds = new ArrayList();
                atomIds.add(it.getLabel());
                try {
                    inv = client.queryInventory(true, atomIds);
                } catch (Exception ke) {
                    continue;
                }

                // 登録されていないIDが存在する場合
                SkuDetails sku = inv.getSkuDetails((String)atomIds.get(0));
                if (sku == null) {
                    if (invalid == null) invalid = (String) atomIds.get(0);
                    continue;
                }
                it.subtitle = sku.getPrice();
                it.count = sku.getType().equals("inapp") ? 0 : 1;
            }
            
            // グループ内の残りにも先頭の値を設定しておく
            for (int i = 0; i < itemGroups.length; i++) {
                // Non-head members copy the head's price and count, whether or not the head was
                // updated in this call.
                for (int j = 1; j < itemGroups[i].length; j++) {
                    itemGroups[i][j].subtitle = itemGroups[i][0].subtitle;
                    itemGroups[i][j].count = itemGroups[i][0].count;
                }
            }
            
            if (invalid != null) {
                throw new IOException("存在しないサービスID:" + invalid);
            }
        }
        // The session service is notified only when some entry newly became owned; any error it
        // raises is ignored.
        if (emit) {
            RalrarexService svc = RalrarexService.getInstance();
            try {
                svc.onReady();
            } catch (Exception ke) {
            }
        }
    }

    // リセット処理中
    private boolean updating;

    // 状態を解析して復元
    public final void readState(byte[] data) throws IOException {
        // Layout: a short count, then (short key, entry data) pairs; a short count of Location
        // requests; a short count of PurchaseRecords. Requests and records replace the current
        // vectors, while entries are read into the existing objects in place.
        ByteArrayInputStream r = null;
        // update[key] notes which keys appeared in the data. It is sized like the lookup table, so
        // a key of 1000 or more throws.
        boolean[] update = new boolean[itemsById.length];
        try {
            r = new ByteArrayInputStream(data);
            
            // 商品の一覧の再構築
            int n = DataStreams.readShort(r);
            for (int i = 0; i < n; i++) {

                int id = DataStreams.readShort(r);
                // A key with no entry still has its bytes consumed into a separate PageEntry, so
                // the stream stays aligned.
                PageEntry it = itemsById[id];
                if (it == null) it = new PageEntry(i, 0, "", "", "", 0, "");
                it.read(r);
                
                update[id] = true;
            }

            // リクエストの再構築
            requests = new Vector();
            n = DataStreams.readShort(r);
            for (int i = 0; i < n; i++) {
                // Requests that fail isUsable are read and then dropped.
                Location r1 = new Location();
                r1.read(r);
                
                // 不正リクエスト
                if (!r1.isUsable()) continue;

                requests.addElement(r1);
            }
            
            // レコードの再構築
            records = new Vector();
            n = DataStreams.readShort(r);
            for (int i = 0; i < n; i++) {
                PurchaseRecord r1 = new PurchaseRecord();
                r1.read(r);
                
                records.addElement(r1);
            }
        } 
        finally {
            // リーク対策
            if (r != null) r.close();

            // 読み込まれなかった項目の状態を設定し直す
            for (int j = 0; j < items.size(); j++) {
                // Runs even when reading fails: every entry whose key was not read is passed
                // through setRank with its current rank.
                PageEntry it = (PageEntry)items.elementAt(j);
                if (update[it.key]) continue;
                
                it.setRank(it.getRank());
            }
        }
    }

    /**
     * Writes the layout that readState reads; keys and counts are narrowed to short. Only requests
     * whose isAvailable() is false go here; the others are saved by writeFlags.
     */
    public final byte[] writeState() throws IOException {
        ByteArrayOutputStream w = null;
        try {
            w = new ByteArrayOutputStream();
            // 商品の一覧の出力
            DataStreams.writeShort(w, (short)items.size());
            for (int i = 0; i < items.size(); i++) {
                PageEntry it = (PageEntry)items.elementAt(i);
                DataStreams.writeShort(w, (short)it.key);
                it.write(w);
            }
            // リクエストキューの出力
            Vector requests = filterRequests(false);
            DataStreams.writeShort(w, (short)requests.size());
            for (int i = 0; i < requests.size(); i++) {
                ((Location) requests.elementAt(i)).write(w);
            }
            // 購入履歴リスト
            DataStreams.writeShort(w, (short)records.size());
            for (int i = 0; i < records.size(); i++) {
                ((PurchaseRecord)records.elementAt(i)).write(w);
            }
            return w.toByteArray();
        }
        finally {
            if (w != null) w.close();
        }
    }

    /**
     * Reuses the newest record with this product id, also requiring the same token when a token is
     * given; with no token, the newest record for the id is reused. A new record is created only
     * when a token exists, so a tokenless call with no prior record stores nothing.
     */
    private void recordState(String id, int level, PageOwner owner) {

        String msg = "id=" + id + " state=" + level + " purchase" + owner;
        GameUtils.noop();
        String   token = owner != null ?  owner.getToken() : null;
        
        // 同じ項目を探す
        PurchaseRecord r = null;
        // Searches from the end so the latest matching record wins.
        for (int i = records.size() - 1; i >= 0; i--) {
            PurchaseRecord r1 = (PurchaseRecord) records.elementAt(i);
            if (!r1.productId.equals(id)) continue;
            
            // 同じTokenを探す
            if (token != null && !r1.token.equals(token)) continue;
            
            r = r1; /* 存在すれば上書きする */
            break;
        }
        
        // 履歴リストにない場合
        if (r == null) {
            // 記録できる条件．tokenがある場合のみ
            if (token != null) {
                r = new PurchaseRecord(id, token);
                records.addElement(r);
            }
        }
        
        // 状態を記録
        if (r != null) r.setState(level, owner);
    }
    
    /**
     * For each entry in the list, writes a short 0 when it has no details, otherwise a short 1,
     * its label and its detail data.
     */
    public final byte[] writeDetails() throws IOException {
        ByteArrayOutputStream w = null;
        try {
            w = new ByteArrayOutputStream();

            // 商品の一覧
            DataStreams.writeShort(w, (short)items.size());
            for (int i = 0; i < items.size(); i++) {
                PageEntry it = (PageEntry)items.elementAt(i);

                // 詳細情報がない場合
                if (it.info == null) {
                    DataStreams.writeShort(w, (short)0);
                    continue;
                }
                DataStreams.writeShort(w, (short)1);
                DataStreams.writeString(w, it.getLabel());
                it.info.write(w);
            }
            return w.toByteArray();
        } 
        finally {
            // リーク対策
            if (w != null) w.close();
        }
    }

    /**
     * Reads writeDetails output; empty input changes nothing. Entries are matched by label, and
     * each gets a fresh PageMeta linked back to it.
     */
    public final void readDetails(byte[] data) throws IOException {
        ByteArrayInputStream r = null;
        try {

            r = new ByteArrayInputStream(data);
            if (r.available() > 0) {
                
                int n = DataStreams.readShort(r);
                for (int i = 0; i < n; i++) {
                    
                    // 詳細情報なし
                    if (DataStreams.readShort(r) == 0) continue;
                    
                    String id = DataStreams.readString(r);
                    PageEntry it = findItem(id);
                    if (it == null) continue;
                    
                    // 詳細情報を読み取って上書き
                    PageMeta meta = new PageMeta();
                    meta.read(r);
                    meta.entry = it;
                    it.info = meta;
                }
            }
            r.close();
        } 
        finally {
            // リーク対策
            if (r != null) r.close();
        }
    }

    /**
     * Saves restoreDone, then the visibility of every hasFlag(2) entry as (int key, boolean)
     * pairs, then the requests whose isAvailable() is true. readFlags reads the same layout.
     */
    public final byte[] writeFlags() throws IOException {
        ByteArrayOutputStream w = null;
        try {
            w = new ByteArrayOutputStream();
            DataStreams.writeBoolean(w, restoreDone);

            // フラグ2の項目の表示状態を覚えておく
            Vector owned = getOwnedItems();
            DataStreams.writeInt(w, owned.size());
            for (int i = 0; i < owned.size(); i++) {
                PageEntry ot = (PageEntry) owned.elementAt(i);
                DataStreams.writeInt(w, ot.key);
                DataStreams.writeBoolean(w, ot.visible);
            }
            Vector records = filterRequests(true);
            DataStreams.writeShort(w, (short)records.size());
            for (int i = 0; i < records.size(); i++) {
                ((Location)records.elementAt(i)).write(w);
            }
            return w.toByteArray();
        }
        finally {
            if (w != null) w.close();
        }
    }

    public final void readFlags(byte[] data) throws IOException {
        ByteArrayInputStream r = null;
        try {
            r = new ByteArrayInputStream(data);
            restoreDone = DataStreams.readBoolean(r);
            
            // Existing isAvailable requests are dropped first so the saved set replaces them
            // rather than adding duplicates; other requests stay.
            for (int l = requests.size() - 1; l >= 0; l--) {
                Location r1 = (Location) requests.elementAt(l);
                if (!r1.isAvailable()) continue;
                
                // 呼び出し時点のリクエストを一度除外
                requests.removeElementAt(l);
            }
            
            // フラグリストから復元
            int n = DataStreams.readInt(r);
            for (int i = 0; i < n; i++) {
                int id = DataStreams.readInt(r);
                boolean v = DataStreams.readBoolean(r);
                // Keys beyond the table, or without an entry, are skipped after their bytes have
                // been read, so the stream stays aligned.
                if (id >= itemsById.length) continue;
                if (itemsById[id] == null)  continue;
                
                itemsById[id].visible = v;
            }
            // リクエストを復元
            n = DataStreams.readShort(r);
            for (int i = 0; i < n; i++) {
                Location r1 = new Location();
                r1.read(r);
                if (!r1.isUsable()) continue;
                
                requests.addElement(r1);
            }
        } 
        finally {
            if (r != null) r.close();
        }
    }

    /**
     * Runs with updating set, so isEligible and getPendingItems include flag-2 entries. The
     * finally block clears updating even if the flush throws.
     */
    public final void reset(boolean simulated) {

        updating = true;
        try {
            restoreDone = false;

            // 既存のリクエストを削除
            for (int i = requests.size() - 1; i >= 0; i--) {
                Location req = ((Location) requests.elementAt(i));
                // Only isAvailable requests are cleared; all other requests survive the reset.
                if (!req.isAvailable()) continue;
                requests.removeElementAt(i);
            }

            // フラグを一度元に戻す
            for (int i = 0; i < items.size(); i++) {
                PageEntry it = (PageEntry)items.elementAt(i);
                // Flag-2 entries are hidden, which makes them grant candidates for the flush below
                // unless they are at rank 0 and unlocked.
                if (!it.hasFlag(2)) continue;

                // 一度非表示にする
                it.visible = false;

                // 詳細情報を消す
                if (it.rank.getIntValue() != 1 || simulated) continue;
                it.info = null;
            }
            
            // Flushed while updating is still true, so flushRequests also processes requests whose
            // isAvailable() is true.
            flushRequests(false);

        }
        // 例外発生の場合でも戻す
        finally { updating = false; }
    }

///}
///{ 活動制御

    public final boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any failure, including a failed connection, is reported as not handled.
        try {
            return connectService().handleActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            return false;
        }
    }

    protected boolean isUpdating() {
        return updating;
    }

    // リクエストを更新して処理する
    public final synchronized void flushRequests(boolean force) {

        // リクエスト更新前の状態を保持
        boolean reset = isUpdating();

        // Queues new requests first; force is passed on as updateRequests' simulated argument.
        updateRequests(force);

        // リクエストを処理
        for (int l = 0; l < requests.size(); l++) {
            Location req = (Location) requests.elementAt(l);
            // dirty marks a request that is being handled or already has been, so it does not run
            // twice.
            if (req.dirty) continue;

            // isAvailableのリクエストはリセット中のみ処理
            if (req.isAvailable() && !reset) continue;
            req.dirty = true;
            // Success restarts the scan at 0, because onPurchased and onRevoked remove the request
            // and shift the indices. A failed request is unmarked so a later pass can retry it.
            boolean success = processRequest(req);
            if (!success) req.dirty = false;
            
            // 処理した場合は先頭からやり直す
            if (success) l = -1;
        }
    }

    /**
     * Level 0 goes to onPurchased and level 1 to onRevoked. Any other level does nothing yet still
     * counts as handled. Subclasses may override this method.
     */
    public boolean processRequest(Location req)
    {
        if (req.level == 0) onPurchased(req);
        else if (req.level == 1) onRevoked(req);
        return true;
    }

    /**
     * Removes only the first request that matches; returns whether one was found.
     */
    private boolean removeMatching(Location req) {
        int n = -1;
        for (int i = 0; i < requests.size(); i++) {
            if (((Location) requests.elementAt(i)).matches(req)) {
                n = i; break;
            }
        }
        if (n != -1) requests.removeElementAt(n);
        
        // 結果のみ返す
        return n != -1;
    }

    public final boolean addRequest(Location req) {
        for (int l = 0; l < requests.size(); l++) {
            // 同じリクエストは1つしか挿入できないようにする
            if (((Location) requests.elementAt(l)).matches(req)) return false;
        }
        requests.addElement(req);
        return true;
    }

    /**
     * Returns whether the queue length changed. With simulated false, flag-1 entries that are due
     * for a grant are skipped entirely; with true, each one must first be confirmed through
     * queryItem.
     */
    public final synchronized boolean updateRequests(boolean simulated)
    {
        int len = requests.size();

        // 購入情報の確認が必要な項目があるか調べる
        boolean bootstrap = false;
        // A time sync is needed only if some grant-eligible flag-1 entry also has flag 2 and is
        // unlocked; the labelled break stops at the first such entry.
        search:
        if (simulated) 
        {
            for (int i = 0; i < items.size(); i++) {
                PageEntry it = (PageEntry)items.elementAt(i);

                if (!isEligible(it, 0)) continue;
                if (!it.hasFlag(1)) continue;

                if (it.hasFlag(2) && !it.locked) {
                    bootstrap = true;
                    break search;
                }
            }
        }
        // A failed time sync sets sigabrt, which blocks every store check below as well as the
        // final onLoad call.
        boolean sigabrt = false;
        if (bootstrap) {
            try {
                BackupManager.syncTime().update();
            }
            // エラーが起きたら購入情報の確認を行わない
            catch (Exception je) { sigabrt = true; }
        }
        String licencedId = null;
        purge : 
        for (int i = 0; i < items.size(); i++)
        {
            PageEntry it = (PageEntry)items.elementAt(i);
            if (isEligible(it, 0))
            {
                if (it.hasFlag(1)) {
                    if (!simulated) continue purge;

                    // locked is raised before the store check and the session service's
                    // requireLevel(false) is called. If that call throws, the entry is unlocked
                    // and skipped.
                    if (!it.locked) {
                        it.locked = true;
                        try {
                            RalrarexService.getInstance().requireLevel(false);
                        }
                        // 失敗した場合は取り消す
                        catch (Exception ke) {
                            it.locked = false;
                            continue;
                        }
                    }
                    // 購入情報を確認できなければ次へ
                    if (sigabrt || !queryItem(it)) continue;
                    // Confirmed: the rank drops to 0, a level 1 history record is written, the
                    // entry is unlocked, and it falls through to be queued for a grant.
                    it.setRank(0);
                    licencedId = it.getLabel();
                    recordState(licencedId, 1, it.getOwner());
                    
                    it.locked = false;
                    RalrarexService.getInstance().requireLevel(false);
                }
                // 処理キューに追加
                addRequest(new Location(it, 0, simulated));
            }
            else if (isEligible(it, 1))
            {
                // 取り消しの処理
                addRequest(new Location(it, 1, simulated));
            }
        }
        // History is reported only when some entry was confirmed in this call; failures are
        // ignored.
        if (licencedId != null) {
            try {
                reportRecords();
            }
            catch (Exception ke) {}
        }

        if (bootstrap && !sigabrt) {
            try {
                RalrarexService.getInstance().onLoad();
            } catch (Exception ke) {}
        }
        return len != requests.size();
    }

    /**
     * Selects requests by isAvailable(): false for writeState, true for writeFlags.
     */
    private Vector filterRequests(boolean simulated) {
        Vector records = new Vector();
        for (int l = 0; l < requests.size(); l++) {
            Location req = (Location) requests.elementAt(l);
            if (req.isAvailable() == simulated) records.addElement(req);
        }
        return records;
    }

///}
///{ 非同期タスク

    // 購入記録をサーバへ計上する
    private void reportRecords() {

        // Each unreported record's product id is split on underscores. Ids starting with "ad" send
        // a fixed counter, and "medal_5" sends "v3_medal_5". The record is then marked reported,
        // even for other prefixes, while a throw (for example, a bare "medal" with no second part)
        // leaves it for the next call.
        for (int i = 0; i < records.size(); i++) {
            PurchaseRecord r = (PurchaseRecord) records.elementAt(i);
            if (r.reported) continue;

            try {
                String[] token = StringUtil.split(r.productId, "_", true, false);
                if (token[0].equals("ad")) {
                    ServerApi.countPlay("v3_ad_Off");
                } else
                if (token[0].equals("medal")) {
                    ServerApi.countPlay("v3_medal_" + token[1]);
                }
            }
            // 計上に失敗した場合は次へ
            catch (Exception je) { continue; }
            r.reported = true;
        }
    }

    /**
     * Sleeps in 10 ms steps, with no timeout, until a callback sets result. An unsuccessful result
     * becomes an IOException carrying the response code and message.
     */
    private void awaitResult() throws IOException {

        // status should be initialized to null in advance
        while (result == null) {
            try {
                Thread.sleep(10);
                Thread.yield();
            } catch (Exception ie) {}
        }
        if (!result.isSuccess()) throw new IOException(result.getResponse() + "," + result.getMessage());
    }

    /**
     * Returns true or throws. On success the entry is owned at rank 1, recorded and reported, and
     * the requests are flushed with force. The session service is notified and re-enabled in
     * finally, whatever the outcome.
     */
    public final boolean purchase(PageEntry item) throws BillingException, IOException, NoSuchAlgorithmException {

        RalrarexService svc = RalrarexService.getInstance();
        BillingClient client = connectService();                        /* サービスの初期化 */
        
        try {
            // 再入禁止
            svc.active = false;
            
            // 結果の初期化
            result = null;
            purchase = null;

            // The payload is "C" plus 40 characters drawn from a 63-character set; the returned
            // purchase must echo it exactly.
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
            
            // 照合用のペイロードを生成
            String    proposal = "C";
            String     charset = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_";
            
            for (int i = 0; i < 40; i++) {
                char ca = charset.charAt(random.nextInt(charset.length()));
                proposal += ca;
            }

            client.launchPurchase( IApplication.getInstance(), item.getLabel(), "inapp", new PurchaseCallback(this), proposal);

            // リスナーから購入情報が渡されるまで待つ
            item.visible = false;
            try {
                awaitResult();
                // ペイロードが一致しない場合は不正とみなす
                if (purchase != null) {
                    // A mismatched payload discards the purchase and throws, and the catch below
                    // handles that like any other failure.
                    if (!proposal.equals(purchase.getDeveloperPayload())) {
                        purchase = null;
                        throw new IOException("ILDPE");
                    }
                }
            } 
            // 特定の応答コードの場合は在庫から購入情報を取得
            catch (IOException je) {
                if (result != null) {
                    int code = result.getResponse();
                    // For response 7 or -1005 the inventory is consulted. If it shows the label as
                    // owned, that record is used and the flow continues as a success.
                    if (code == 7 ||
                        code == -1005) {
                        List skuList = new ArrayList();
                        skuList.add(item.getLabel());
                        
                        Inventory inv = client.queryInventory(false, skuList);
                        if (inv.hasPurchase(item.getLabel())) {
                            purchase = inv.getPurchase(item.getLabel());
                        }
                    }
                }
                // 購入情報がなければ例外送る
                if (purchase == null) throw je;
            }

            int cmd = item.key;

            // 購入情報を設定
            item.setOwner(purchase);
            
            item.setRank(1);
            
            // 購入済を記録として書き込み
            recordState(item.getLabel(), 0, item.getOwner());
            
            try {
                reportRecords();
            }
            catch (Exception e) {}
            
            // hidden marks a just-bought entry, so onPurchased reports history once more and then
            // clears the mark.
            item.hidden = true;
            flushRequests(true);
        }
        finally { 
            // Runs on success and failure alike; active is restored after the service has been
            // notified.
            svc.onReady();
            
            // どんな場合でも再入OK
            svc.active = true;
        }
        return true;
    }

    // 購入状態の反映
    public void onPurchased(Location req) {
        
        // Removes the first matching request, shows the entry and writes a level 2 history record.
        // The session level follows the request's isAvailable().
        removeMatching(req);
        if (req.hasPage()) {
            PageEntry it = req.page;
            it.setVisible(true);

            recordState(it.getLabel(), 2, it.getOwner());
    
            // 購入直後の項目は記録を送信
            if (it.hidden) {
                try {
                    reportRecords();
                }
                catch (Exception ke) {}
                it.hidden = false;
            }
        }
        RalrarexService.getInstance().requireLevel(req.isAvailable());
    }

    // 購入状態の取り消し
    public void onRevoked(Location req) {
        // Counterpart of onPurchased: hides the entry and writes a level 1 record only for flag-1
        // entries.
        removeMatching(req);
        if (req.hasPage()) {
            PageEntry it = req.page;
            it.setVisible(false);
            
            // フラグ1の項目は履歴に残す
            if (it.hasFlag(1)) {
                recordState(it.getLabel(), 1, it.getOwner());
            }
        }
        RalrarexService.getInstance().requireLevel(req.isAvailable());
    }

///}
///{ サービス接続制御

    private BillingClient service;

    /**
     * Reuses the client once setup has succeeded. Otherwise it creates a client, starts setup with
     * ConnectCallback and blocks in awaitResult; a failed setup disposes the client, so the next
     * call starts over.
     */
    BillingClient connectService() throws IOException {
        if (service != null) return service;
        result   = null;
        service  = new BillingClient( IApplication.getInstance(), emptyText.getText());
        service.prepare();
        service.startSetup(new ConnectCallback(this));
        
        // 非同期処理を待機して，結果を判定．失敗したクライアントは残さない
        try {
            awaitResult();
        } catch (IOException e) {
            releaseService();
            throw e;
        }
        return service;
    }

    // 購入情報の確認をUIスレッドで行い，結果を待つ
    private boolean queryItem(final PageEntry it) {
        // Without an owner record nothing is consumed, and the entry's locked flag is returned.
        if (it.getOwner() == null) {
            return it.locked;
        }
        pendingItem = it;

        // 完了まで待機
        queryDone = false;
        // Consumption is posted to the UI handler. This thread sleeps until pendingItem is
        // cleared, then returns whatever queryDone holds.
        IApplication.getInstance().getHandler().post(new QueryTask(this));
        while (pendingItem != null) {
            try {
                Thread.sleep(10);
                Thread.yield();
            } catch (Exception ie) {}
        }
        return queryDone;
    }

    public final void releaseService() {
        // With no client this only clears the field; the next connectService call creates a new
        // client.
        if (service != null) service.dispose();
        service = null;
    }

///}
///{ リクエスト削除

    private boolean removeRequest(PageEntry updated, int g) {
        // Removes the first request for this exact entry at level g; returns false when none is
        // queued.
        int dest = indexOfRequest(updated, g);
        if (dest == -1) return false;
        requests.removeElementAt(dest);
        return true;
    }

///}
///{ インスタンス取得

    public static PurchaseManager getInstance() { return instance; }

///}

}
