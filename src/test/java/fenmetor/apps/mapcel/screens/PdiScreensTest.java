/*
 * Checks the PDI detail, contact list and contact detail screens against one PDI written straight
 * into PointOfInterestDS, with no server or sync. setUp() inserts a category whose only order
 * entry points at PDI 501, and that PDI has one contact with one phone. Each test starts
 * PDIDetailActivity with an ID extra and follows the intents it starts: to a geo map view, to the
 * contacts list, to the contact detail and then to the dialer. Rows are clicked through
 * clickRow(), which builds the row view through the adapter before passing it on.
 */
package fenmetor.apps.mapcel.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import fenmetor.apps.mapcel.R;
import fenmetor.apps.mapcel.model.PointOfInterestDS;

@RunWith(RobolectricTestRunner.class)
public class PdiScreensTest {
    private Application _app;

    @Before
    public void setUp() {
        _app = RuntimeEnvironment.getApplication();

        // The phone, contact, PDI and category are built first and linked through their lists,
        // then written in a single open and close of the data source.
        PointOfInterestDS.Phone phone = new PointOfInterestDS.Phone();
        phone.setId(1);
        phone.setType("Oficina");
        phone.setLada("55");
        phone.setNumber("12345678");
        PointOfInterestDS.Contact contact = new PointOfInterestDS.Contact();
        contact.setId(7);
        contact.setName("Ana López");
        contact.setPosition("Gerente");
        contact.setDepartment("Compras");
        contact.getPhones().add(phone);

        PointOfInterestDS.PDI pdi = new PointOfInterestDS.PDI();
        pdi.setId(501);
        pdi.setCode("T001");
        pdi.setName("Farmacia Prueba");
        pdi.setLatitude(19.5);
        pdi.setLongitude(-99.25);
        pdi.setCalle("Reforma");
        pdi.setNumero("10");
        pdi.setDirExactitud(1);
        pdi.setSaldo(150.5);
        pdi.setA2("Zona norte");
        pdi.getContacts().add(contact);

        PointOfInterestDS.Category category = new PointOfInterestDS.Category();
        category.setId(1);
        category.setName("Ruta 1");
        category.setCode("R1");
        PointOfInterestDS.PDIOrder order = new PointOfInterestDS.PDIOrder();
        // The order entry uses ID 501 and index 0, so PDI 501 is the first and only member of
        // category R1.
        order.setId(501);
        order.setIndex(0);
        category.getPdis().add(order);

        PointOfInterestDS ds = new PointOfInterestDS(_app);
        ds.open();
        // The category is inserted before the PDI.
        ds.insert(category);
        ds.insert(pdi);
        ds.close();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Builds the intent that opens the detail screen for a database ID; unknown IDs lead to the
     * not-found dialog.
     */
    private static Intent detail(int id) {
        return new Intent(RuntimeEnvironment.getApplication(), PDIDetailActivity.class).putExtra("ID", id);
    }

    @Test
    public void pdiDetailShowsSyncedDataMapAndContacts() {  // J12 details / J13
        PDIDetailActivity activity = Robolectric.buildActivity(PDIDetailActivity.class, detail(501)).setup().get();
        assertEquals("Clave: T001", text(activity, R.id.pdidetail_code));
        assertEquals("Farmacia Prueba", text(activity, R.id.pdidetail_name));
        assertEquals("Dirección: Reforma 10", text(activity, R.id.pdidetail_address));
        assertEquals("Exactitud de la dirección: CF", text(activity, R.id.pdidetail_exactitud));
        // A balance of 150.5 is shown with two decimals as 150.50, and an exactness value of 1 is
        // shown as CF.
        assertEquals("Saldo: 150.50", text(activity, R.id.pdidetail_saldo));
        LinearLayout free = activity.findViewById(R.id.pdidetail_pnlFree);
        // The free-field panel gets one child per free field that has a value; only A2 is set
        // here.
        assertEquals(1, free.getChildCount());  // only the free field with a value
        assertEquals("A2: Zona norte", ((TextView) free.getChildAt(0)).getText().toString());

        activity.findViewById(R.id.pdidetail_btnMap).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // Coordinates are written with six decimals, so 19.5 becomes 19.500000, and the space in
        // the name is encoded as '+'.
        assertEquals("geo:19.500000,-99.250000?q=19.500000,-99.250000(Farmacia+Prueba)", map.getDataString());

        activity.findViewById(R.id.pdidetail_btnContacts).performClick();
        Intent contacts = shadowOf(activity).getNextStartedActivity();
        assertEquals(ListContactsActivity.class.getName(), contacts.getComponent().getClassName());
        // The contacts screen gets the same PDI ID that opened the details.
        assertEquals(501, contacts.getIntExtra("ID", 0));
    }

    @Test
    public void unknownPdiSaysSoAndCloses() {  // J13
        // ID 9999 is not in the database, so the screen shows a not-found dialog and finishes only
        // after the dialog is confirmed.
        PDIDetailActivity activity = Robolectric.buildActivity(PDIDetailActivity.class, detail(9999)).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("PDI no encontrado.", String.valueOf(shadowOf(dialog).getMessage()));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The finish runs from the dialog callback, so the looper is idled before checking it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /**
     * Passes a real row view and the adapter's item ID to the click, so a listener that reads
     * either one gets a value.
     */
    private static void clickRow(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
    }

    @Test
    public void contactDetailDialsThePhone() {  // J12 contacts
        PDIDetailActivity pdi = Robolectric.buildActivity(PDIDetailActivity.class, detail(501)).setup().get();
        pdi.findViewById(R.id.pdidetail_btnContacts).performClick();
        // The contacts screen is built from the intent the detail screen started, so it gets the
        // PDI ID from there.
        ListContactsActivity contacts = Robolectric.buildActivity(ListContactsActivity.class,
                shadowOf(pdi).getNextStartedActivity()).setup().get();
        clickRow((ListView) contacts.findViewById(R.id.lvItems), 0);
        Intent toDetail = shadowOf(contacts).getNextStartedActivity();
        assertEquals(ContactDetailActivity.class.getName(), toDetail.getComponent().getClassName());

        ContactDetailActivity activity = Robolectric.buildActivity(ContactDetailActivity.class, toDetail).setup().get();
        assertEquals("Ana López", text(activity, R.id.contactdetail_name));
        assertEquals("Puesto: Gerente", text(activity, R.id.contactdetail_position));
        assertEquals("Departamento: Compras", text(activity, R.id.contactdetail_department));
        ListView phones = activity.findViewById(R.id.contactdetail_lvPhones);
        // A phone row reads "type: area code number".
        assertEquals("Oficina: 55 12345678", String.valueOf(phones.getAdapter().getItem(0)));

        clickRow(phones, 0);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial URI joins area code and number with no space: "55" and "12345678" give
        // tel:5512345678.
        assertEquals("tel:5512345678", dial.getDataString());
    }
}
