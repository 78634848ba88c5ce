/*
 * Tests the record stores, the asset archives and the HTTP layer, with TestApp.start and
 * RecordStorage.initialize run before each test. Requests reach LocalGameServer only while the
 * port system property is set. setUp and tearDown both clear that property, and tearDown stops the
 * server, so each test begins offline. The server tests start the server with 0 and put the port
 * it returns into the property.
 */
package app.battle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import app.BackupManager;
import app.purchase.store.PurchaseStore;
import game.GameState;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralrarex.android.asset.HttpException;
import ralrarex.android.asset.HttpRequest;
import ralrarex.android.io.RecordStorage;
import ralrarex.android.session.RalrarexService;
import ralrarex.android.util.DataStreams;
import ralrarex.android.util.ResourceArchive;
import ralrarex.game.server.LocalGameServer;
import ralrarex.game.server.ServerApi;
import ralrarex.android.ui.TestApp;

/** Record stores, assets and the game's HTTP requests, as the game's own callers use them. */
@RunWith(RobolectricTestRunner.class)
public class StoreAndServerTest {

    private GameState state;

    @Before
    public void setUp() {
        TestApp.start();
        RecordStorage.initialize();
        state = GameState.getInstance();
        System.clearProperty(HttpRequest.PORT_PROPERTY);
    }

    @After
    public void tearDown() {
        System.clearProperty(HttpRequest.PORT_PROPERTY);
        LocalGameServer.stop();
    }

    @Test
    public void saveRecordIsReadBackAfterTheStoreIsReopened() {
        // a fresh install has no save data; boot then adds the five records and saves the system record
        assertFalse(state.hasSaveData());
        // Five skipRecord calls on store 0 give it the five records that the last assertion
        // counts.
        RecordStorage store = RecordStorage.open(0);
        for (int i = 0; i < 5; i++) {
            store.skipRecord();
        }
        RecordStorage.close();
        state.initRecord();
        state.record.strings[2] = "島";
        state.record.ints[19] = 1;
        state.saveGame();

        // A second initRecord rebuilds the record, and the name and ints[19] set above must
        // survive it through saveGame.
        state.initRecord();
        assertTrue(state.hasSaveData());
        assertEquals("島", state.record.strings[2]);
        assertEquals(1, state.record.ints[19]);
        assertEquals(5, RecordStorage.open(0).size());
    }

    @Test
    public void resourceArchivesComeFromTheAssets() throws Exception {
        // Record 0 of store 1 is read through the static helper and record 19 through an opened
        // store; each is parsed as a ResourceArchive and read by entry name.
        ResourceArchive boot = new ResourceArchive(RecordStorage.read(1, 0));
        assertTrue(DataStreams.readAll(boot.openStream("scr.inf")).length > 0);
        ResourceArchive map = new ResourceArchive(RecordStorage.open(1).readRecord(19));
        assertTrue(new String(DataStreams.readAll(map.openStream("map.map"))).length() > 0);
    }

    @Test
    public void rankRequestReachesTheStandInThroughTheSetting() throws Exception {
        System.setProperty(HttpRequest.PORT_PROPERTY, String.valueOf(LocalGameServer.start(0)));
        // The same id 77 gives 1,1,1 and then 1,2,1, while 78 gives 2,1,2, so the server keeps
        // state between requests.
        assertEquals("1,1,1", ServerApi.fetchWeeklyRank(77));
        assertEquals("1,2,1", ServerApi.fetchWeeklyRank(77));
        assertEquals("2,1,2", ServerApi.fetchWeeklyRank(78));
    }

    @Test
    public void withoutTheSettingRequestsFailAsOffline() {
        // With the property cleared, the fetch returns null without throwing and leaves code -1
        // and a non-empty message in HttpRequest's error state.
        assertNull(ServerApi.fetchWeeklyRank(77));
        assertEquals(-1, HttpRequest.getErrorCode());
        assertTrue(HttpRequest.getErrorMessage().length() > 0);
    }

    @Test
    public void serverErrorAnswersBecomeTheCallersErrorState() throws Exception {
        System.setProperty(HttpRequest.PORT_PROPERTY, String.valueOf(LocalGameServer.start(0)));
        state.initRecord();
        BackupManager.syncTime().init("portal.example", "api.example", state.record.blobs[12]);
        // The gift body is registered for code GIFT1, and appendParam builds the query that
        // carries it.
        LocalGameServer.put("gift/GIFT1", "a1\nb2".getBytes(StandardCharsets.UTF_8));
        String url = "gift.php" + RalrarexService.appendParam("pw", "GIFT1");
        // The first fetch returns the stored body. The second fetch, with the same code, throws
        // HttpException and leaves code 210 and the server's message in the error state.
        assertEquals("a1\nb2", new String(RalrarexService.fetchData(url, false)[0], StandardCharsets.UTF_8));
        try {
            RalrarexService.fetchData(url, false);
            fail();
        } catch (HttpException e) {
            // ShopForm shows the server's message for code 210 and clears both
            assertEquals(210, HttpRequest.consumeErrorCode());
            assertEquals("This code has already been used.", HttpRequest.consumeErrorMessage());
            // The consume calls read the error state and clear it, so getErrorCode afterwards
            // gives 0.
            assertEquals(0, HttpRequest.getErrorCode());
        }
    }

    @Test
    public void saveUploadIsSentInChunksAndJoinedInOrder() throws Exception {
        System.setProperty(HttpRequest.PORT_PROPERTY, String.valueOf(LocalGameServer.start(0)));
        PurchaseStore.getInstance();
        state.initRecord();
        RecordStorage store = RecordStorage.open(0);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // The expected upload is a seven-byte header followed by the five records in order, each
        // written by DataStreams.writeBytes with its flag true.
        expected.write(new byte[]{'s', 'a', 'v', 'e', '0', 2, -1});
        for (int i = 0; i < 5; i++) {
            // Record 1 is 120000 bytes and the others are 0 to 4 bytes long. Seeding Random with i
            // makes their content the same on every run.
            byte[] record = new byte[i == 1 ? 120000 : i];
            new Random(i).nextBytes(record);
            store.write(i, record);
            DataStreams.writeBytes(expected, record, true);
        }
        SaveDataForm form = new SaveDataForm();
        form.canExecute();
        // the player picks "send all data" and answers yes: 120 KB go up in three chunks
        form.setSettingValue(131072, 4);
        // lastResult holds a Dialog answered with index 0, the yes described above, before perform
        // starts the upload.
        form.lastResult = new Dialog(1);
        form.lastResult.selectedIndex = 0;
        form.perform();
        // perform runs the upload on the private worker thread. The test reads that thread by
        // reflection and waits up to 20 seconds for it before querying the server.
        Field worker = SaveDataForm.class.getDeclaredField("worker");
        worker.setAccessible(true);
        Thread upload = (Thread) worker.get(form);
        upload.join(20000);

        String load = ServerApi.saveUrl + "&ver=118&load=save.bin";
        // size=1 asks the server for the stored length, and pos=0 with len=size fetches the whole
        // file, which must match the expected bytes byte for byte.
        int size = Integer.parseInt(new String(HttpRequest.request(load + "&size=1", null, false)));
        assertEquals(expected.size(), size);
        assertArrayEquals(expected.toByteArray(), HttpRequest.request(load + "&pos=0&len=" + size, null, false));
    }
}
