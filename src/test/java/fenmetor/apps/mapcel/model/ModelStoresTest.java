/*
 * Tests for the model stores on a Robolectric context. They cover the deep clone and file
 * persistence of State, and the filters and updates of DataSentDS. They also cover how
 * PointOfInterestDS keeps processed marks across resyncs, and the ordering and deletion of
 * PrecaptureDS folios. The last test covers OptionsList JSON round trips. Each store is opened
 * before use and closed at the end.
 */
package fenmetor.apps.mapcel.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ModelStoresTest {

    /**
     * 24 x 60 x 60 x 1000 = 86,400,000 ms, used to backdate records.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private final Context _ctx = RuntimeEnvironment.getApplication();

    @Test
    public void stateCloneIsDeepAndSaveLoadKeepsIt() throws Exception {
        assertNotNull(State.Load(_ctx));  // no file yet

        State state = new State();
        DataHolder dh = new DataHolder();
        dh.setCode("C1");
        dh.setLocation(new Location());
        state.getDataToReSend().add(dh);
        state.setCurrentEventData(dh);
        state.setLastSyncTime(123L);

        // Editing the clone's list, its element and that element's nested Location must leave the
        // original unchanged.
        State clone = state.Clone();
        clone.getDataToReSend().get(0).setCode("X");
        clone.getDataToReSend().get(0).getLocation().setLatitude(5);
        clone.getDataToSend().add(new DataHolder());
        assertEquals("C1", state.getDataToReSend().get(0).getCode());
        assertEquals(0d, state.getDataToReSend().get(0).getLocation().getLatitude(), 0);
        assertEquals(0, state.getDataToSend().size());
        // Cloning keeps ids, while each new DataHolder gets an id of its own.
        assertEquals(dh.getId(), clone.getCurrentEventData().getId());
        assertFalse(dh.getId().equals(new DataHolder().getId()));

        // A save followed by a load keeps the list contents and the sync time.
        state.Save(_ctx);
        State loaded = State.Load(_ctx);
        assertEquals("C1", loaded.getDataToReSend().get(0).getCode());
        assertEquals(123L, loaded.getLastSyncTime());

        // Overwrites the saved state with three bytes, so Load must fall back to a new, empty
        // State.
        try (FileOutputStream out = new FileOutputStream(new File(_ctx.getFilesDir(), "state.bin"))) {
            out.write(new byte[]{1, 2, 3});
        }
        assertEquals(0, State.Load(_ctx).getDataToReSend().size());  // unreadable -> new State
    }

    /**
     * Builds a record; type 0 (event) gets event 4 and every other type gets event 0.
     */
    private static DataSentDS.DataSent record(int type, String number, long date, boolean sent, boolean closed,
                                              boolean corrupt, boolean error) {
        DataSentDS.DataSent r = new DataSentDS.DataSent();
        r.setType(type);
        r.setEvent(type == 0 ? 4 : 0);
        r.setNumber(number);
        r.setDate(date);
        r.setSent(sent);
        r.setClosed(closed);
        r.setCorrupt(corrupt);
        r.setPosibleError(error);
        return r;
    }

    private static String numbers(ArrayList<DataSentDS.DataSent> items) {
        StringBuilder sb = new StringBuilder();
        for (DataSentDS.DataSent item : items) sb.append(item.getNumber());
        return sb.toString();
    }

    @Test
    public void dataSentFiltersPickTheRightRecords() {
        long now = System.currentTimeMillis();
        DataSentDS ds = new DataSentDS(_ctx);
        ds.Open();
        ds.Insert(record(0, "A", now - 5000, true, true, false, false));    // event sent, closed
        ds.Insert(record(0, "B", now - 4000, false, false, false, true));   // event pending, error
        ds.Insert(record(1, "C", now - 3000, true, false, true, false));    // form sent, corrupt
        // Insert returns the row id, which SetSent uses below.
        long d = ds.Insert(record(1, "D", now - 2000, false, false, false, false));
        ds.Insert(record(0, "E", now - 40 * DAY, true, false, false, false)); // too old

        // getAll is newest first. The filters keep that order: unsent gives D and B, unclosed
        // covers events only (B, and E even though it is old), corrupt gives C, and possible error
        // gives B.
        assertEquals("DCBAE", numbers(ds.getAll()));
        assertEquals("DB", numbers(ds.getNoSent()));
        assertEquals("BE", numbers(ds.getNoClosed()));
        assertEquals("C", numbers(ds.getCorrupt()));
        assertEquals("B", numbers(ds.getPosibleError()));
        // The window now-6000..now holds A at -5000 and B at -4000; E is 40 days back and falls
        // outside.
        assertEquals("AB", numbers(ds.getClosingEvents(now - 6000, now)));  // events only, oldest first

        ds.SetSent(d, true);
        ds.CloseEvent("B");
        ds.UpdateFormExternalData(new FormDataUpdate("C", "externo"));
        // Purging drops E, older than 40 days, and keeps the rest.
        ds.PurgeOldRecords();
        assertEquals("B", numbers(ds.getNoSent()));
        assertEquals("", numbers(ds.getNoClosed()));
        assertEquals("externo", ds.getCorrupt().get(0).getExternalData());
        assertEquals("DCBA", numbers(ds.getAll()));
        // Index 3 is A, the oldest left, inserted as closed.
        assertTrue(ds.getAll().get(3).getClosed() == Boolean.TRUE);
        ds.Close();
    }

    private static PointOfInterestDS.PDI pdi(int id, String code) {
        PointOfInterestDS.PDI pdi = new PointOfInterestDS.PDI();
        pdi.setId(id);
        pdi.setCode(code);
        pdi.setName("PDI " + code);
        return pdi;
    }

    /**
     * Simulates a resync of category 1: it resets, inserts the category with its order entries,
     * inserts the PDIs, then purges. Indexes count down, so ids 1,2 get indexes 2,1 and C2 sorts
     * first.
     */
    private static void sync(PointOfInterestDS ds, int... ids) {
        PointOfInterestDS.Category cat = new PointOfInterestDS.Category();
        cat.setId(1);
        cat.setName("Ruta");
        int index = ids.length;
        for (int id : ids) {
            PointOfInterestDS.PDIOrder order = new PointOfInterestDS.PDIOrder();
            order.setId(id);
            order.setIndex(index--);  // listed in reverse order
            cat.getPdis().add(order);
        }
        ds.reset();
        ds.insert(cat);
        for (int id : ids) ds.insert(pdi(id, "C" + id));
        ds.purgeProcessed();
    }

    @Test
    public void processedMarksSurviveResyncAndArePurgedOrReset() {
        PointOfInterestDS ds = new PointOfInterestDS(_ctx);
        ds.open();
        sync(ds, 1, 2);
        ds.setProcessed("C1");
        // The mark set by code survives the reset and reinsert of the same PDI.
        sync(ds, 1, 2);
        assertTrue(ds.getPDIById(0, 1).isProcessed());
        assertFalse(ds.getPDIByCode(1, "C2").isProcessed());
        assertNull(ds.getPDIByCode(9, "C1"));
        // The category's processed count reflects the one marked PDI.
        assertEquals(1, ds.getCategoryById(1).getTotalProcessed());
        assertEquals("C2", ds.getPdisByCategory(1).get(0).getCode());  // category order

        sync(ds, 2);      // PDI 1 gone: its mark is purged
        sync(ds, 1, 2);
        // After PDI 1 disappears and comes back, its earlier mark is gone.
        assertFalse(ds.getPDIById(0, 1).isProcessed());

        ds.setProcessed("C1");
        ds.setProcessed("C2");
        assertEquals(2, ds.getCategories().get(0).getTotalProcessed());
        ds.resetCategory(1);
        // resetCategory clears every mark in the category, taking the count from 2 to 0.
        assertEquals(0, ds.getCategories().get(0).getTotalProcessed());
        ds.close();

        PointOfInterestDS.PDI p = pdi(3, "C3");
        p.setCalle("Reforma");
        p.setNumero("10");
        p.setCp("06600");
        p.setEstado("CDMX");
        // Street and number, then "C.P." with the postal code, then the state, separated by
        // commas.
        assertEquals("Reforma 10, C.P. 06600, CDMX", p.getAddress());
    }

    private static PrecaptureDS.Folio folio(long id, int order) {
        PrecaptureDS.Folio folio = new PrecaptureDS.Folio();
        folio.setId(id);
        folio.setOrder(order);
        folio.setPdiCode("P" + id);
        // F2 goes in before F1, so the key order checked later shows insertion order is kept.
        folio.getValues().put("F2", "b");
        folio.getValues().put("F1", "a");
        return folio;
    }

    @Test
    public void folioOrderAndDeleteIfNotSent() {
        PrecaptureDS ds = new PrecaptureDS(_ctx);
        ds.open();
        ds.insert(folio(10, 1));
        ds.insert(folio(20, 2));
        PrecaptureDS.Folio old = folio(30, 3);
        old.setDate(System.currentTimeMillis() - 50 * DAY);
        ds.insert(old);
        ds.setFolioOrder(10, 3);
        // Folio 10 moves to 3 and 30 to 1, with 20 left at 2, so the active list reads 30, 20, 10.
        ds.setFolioOrder(30, 1);

        ArrayList<PrecaptureDS.Folio> active = ds.getActiveFolios();
        // The 50-day-old folio is still active, because age alone does not remove it.
        assertEquals(30, active.get(0).getId());
        assertEquals(10, active.get(2).getId());
        assertEquals("[F2, F1]", active.get(0).getValues().keySet().toString());

        ds.setSent(30);
        // A sent folio leaves the active list.
        assertEquals(2, ds.getActiveFolios().size());
        ds.deleteIfNotSent(20);
        ds.deleteIfNotSent(30);
        assertNull(ds.getFolio(20));
        // The unsent folio 20 is deleted, while the sent folio 30 is kept and marked inactive.
        assertFalse(ds.getFolio(30).isActive());   // sent: kept, inactive
        ds.deleteInactiveFoliosOlderThan(45);
        // Folio 30, inactive and 50 days old, is removed by the 45-day purge; folio 10 remains.
        assertNull(ds.getFolio(30));
        assertEquals(1, ds.getFoliosByPdi("P10").size());
        ds.close();
    }

    @Test
    public void optionsListRoundTrip() {
        String raw = "[{\"value\":\"1\",\"description\":\"Uno\",\"checked\":false},"
                + "{\"value\":\"2\",\"description\":\"Dos\",\"checked\":true}]";
        OptionsList list = OptionsList.fromJSON(raw);
        assertEquals("Dos", list.getItems().get(1).getDescription());
        list.getItems().get(0).setChecked(true);
        // Serialising and parsing again keeps the order, the values and the changed checked flag.
        OptionsList back = OptionsList.fromJSON(list.toJson());
        assertEquals(2, back.getItems().size());
        assertEquals("1", back.getItems().get(0).getValue());
        assertTrue(back.getItems().get(0).isChecked());
        assertTrue(back.getItems().get(1).isChecked());
    }
}
