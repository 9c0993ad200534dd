/*
 * Tests the points screen reached from home: the total loaded from the server, the benefits
 * button, the movement list in DetallePuntos, the empty and server-failure dialogs, and that loads
 * interrupted by a pause run again on resume. points() opens PuntosActivity for a given registro.
 * dialog() waits until the latest AlertDialog carries exactly the given message.
 */
package alnolor.emr.com.alnolor.puntos;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import alnolor.emr.com.alnolor.Jobs;
import alnolor.emr.com.alnolor.R;
import alnolor.emr.com.alnolor.app.MainActivity;
import alnolor.emr.com.alnolor.beneficios.BeneficiosMenu;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PuntosTest {

    private static PuntosActivity points(String registro) {
        Jobs.home(registro).findViewById(R.id.btn_puntos).performClick();
        return Jobs.follow(PuntosActivity.class);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void dialog(String message) {
        // String.valueOf turns a missing message into "null" instead of throwing, so the wait just
        // keeps polling.
        Jobs.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }

    @Test // total, movements in alternating rows, benefits button
    public void showsTotalAndMovements() {
        PuntosActivity points = points("1_30111222");
        Jobs.waitFor(() -> text(points.getWindow().getDecorView(), R.id.totalPuntos).equals("350"));
        points.findViewById(R.id.btnBeneficios).performClick();
        // Only the target class of the started intent is checked; the activity is not followed.
        assertEquals(BeneficiosMenu.class.getName(), Jobs.nextStarted().getComponent().getClassName());
        points.findViewById(R.id.txtDetallePuntos).performClick();
        DetallePuntos detail = Jobs.follow(DetallePuntos.class);
        ListView list = detail.findViewById(R.id.lista);
        Jobs.waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        // Passing a null convertView makes the adapter build fresh views for both rows.
        View first = list.getAdapter().getView(0, null, list);
        View second = list.getAdapter().getView(1, null, list);
        // These assertions pin which view id holds each value: the description is read from
        // R.id.fecha, the amount from R.id.txtLinea and the date from R.id.txtTipo.
        assertEquals("Asistencia: Recital en el Anfiteatro", text(first, R.id.fecha));
        assertEquals("+100", text(first, R.id.txtLinea));
        assertEquals("12/02/25 21:10", text(first, R.id.txtTipo));
        assertEquals("Canje: Entrada 2x1 al cine", text(second, R.id.fecha));
        assertEquals("350", text(second, R.id.saldo));
        // The casts assume each row's background is a plain ColorDrawable; the two rows must
        // differ in color.
        assertNotEquals(((ColorDrawable) first.getBackground()).getColor(), ((ColorDrawable) second.getBackground()).getColor());
    }

    @Test // a person without movements sees the "none" dialog
    public void noMovements() {
        // Registro 4_AB123456 has no movements in the served data.
        points("4_AB123456").findViewById(R.id.txtDetallePuntos).performClick();
        Jobs.follow(DetallePuntos.class);
        dialog("No se encontraron movimientos");
    }

    @Test // server down: the total's toast and the movements' failure dialog
    public void serverDown() {
        MainActivity home = Jobs.home("1_30111222");
        // The server is stopped before the tap, so both the total and the movement loads fail.
        StubServer.get().stop();
        try {
            home.findViewById(R.id.btn_puntos).performClick();
            PuntosActivity points = Jobs.follow(PuntosActivity.class);
            // The expected toast text has no space after the comma and must match exactly.
            Jobs.waitFor(() -> "Error al conectarse con el servidor,verificar conexión".equals(ShadowToast.getTextOfLatestToast()));
            points.findViewById(R.id.txtDetallePuntos).performClick();
            Jobs.follow(DetallePuntos.class);
            dialog("No se pudo conectar con el servidor, intente más tarde");
        } finally {
            StubServer.start();
        }
    }

    @Test // paused while loading: both loads start again on resume
    public void pauseDuringLoadsReloadsOnResume() {
        Jobs.home("1_30111222");
        ActivityController<PuntosActivity> points;
        ActivityController<DetallePuntos> detail;
        // Holding the server object's monitor keeps both loads pending while each activity is set
        // up, paused and resumed. The pause therefore lands mid-load, and the loads finish only
        // after the block exits.
        synchronized (StubServer.get()) {
            points = Robolectric.buildActivity(PuntosActivity.class).setup().pause().resume();
            detail = Robolectric.buildActivity(DetallePuntos.class).setup().pause().resume();
        }
        ListView list = detail.get().findViewById(R.id.lista);
        Jobs.waitFor(() -> list.getAdapter() != null && text(points.get().getWindow().getDecorView(), R.id.totalPuntos).equals("350"));
        assertEquals(2, list.getAdapter().getCount());
        // No dialog from the interrupted loads is still on screen.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) assertFalse(dialog.isShowing());
    }
}
