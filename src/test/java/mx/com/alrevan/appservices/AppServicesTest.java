/*
 * Runs the app under Robolectric from login through the hub to each screen, against the HTTPS
 * server that ServidorStandIn.iniciar starts before every test. The helpers chain together: entrar
 * submits login; navegador builds the hub from the intent login started and can feed it a GPS fix;
 * abrir taps a hub button and builds the screen from the recorded intent; registrar answers a
 * screen's dialog and pulls the date out of the toast; assertCapturada reopens Mis Capturas to see
 * what the server kept. Because the hub fetches on a background thread and posts its result back,
 * the helpers wait through esperar, which idles the main looper and polls.
 */
package mx.com.alrevan.appservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ServidorStandIn;

/** Drives the app from its login screen as a driver does, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AppServicesTest {

    /** Started from inside the test's sandbox, whose TLS provider the app's requests use too. */
    @Before
    public void servidor() throws Exception {
        ServidorStandIn.iniciar();
        // With the permission granted, NavegadorActivity registers for GPS updates, which the fix
        // simulated in navegador needs in order to reach onLocationChanged.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void pideElGpsAlAbrirYAvisaLaRespuesta() {
        // Denied here so that MainActivity has to ask for it when it starts, which the next lines
        // check.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        String[] gps = {Manifest.permission.ACCESS_FINE_LOCATION};
        // Passes request code 1, first with a granted answer and then a denied one, each of which
        // must give its own toast.
        main.onRequestPermissionsResult(1, gps, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("ACEPTADA SOLICITUD DE USO GPS", ShadowToast.getTextOfLatestToast());
        main.onRequestPermissionsResult(1, gps, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("RECHAZADO SOLICITUD DE USO GPS", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void entraConLaContrasenaCorrecta() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent inav = entrar(main, "1001", "ruta2026");
        assertEquals(NavegadorActivity.class.getName(), inav.getComponent().getClassName());
        assertEquals("1001", inav.getStringExtra("sEMPLEADO"));
        assertEquals("JUANITO", inav.getStringExtra("sALIAS"));
        // A successful login finishes the login screen after starting the hub.
        assertTrue(main.isFinishing());
    }

    @Test
    public void avisaLosErroresDeEntrada() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each case holds employee, password and expected toast: an empty field, an unknown
        // employee and a wrong password.
        String[][] casos = {{"", "ruta2026", "CAMPOS VACIOS"}, {"9999", "x", "USUARIO NO REGISTRADO"},
                {"1001", "mala", "CONTRASEÑA INCORRECTA"}};
        for (String[] caso : casos) {
            // The same screen is reused; entrar resets the toasts first, so the check reads this
            // attempt's text.
            assertNull(entrar(main, caso[0], caso[1]));
            assertEquals(caso[2], ShadowToast.getTextOfLatestToast());
        }
        // No failed attempt may finish the login screen.
        assertTrue(!main.isFinishing());
    }

    @Test
    public void salirCierraCadaPantalla() {
        Class<?>[] pantallas = {MainActivity.class, NavegadorActivity.class, MiViajeActivity.class,
                MisClientesActivity.class, MisFacturasActivity.class, MisCapturasActivity.class};
        for (Class<?> pantalla : pantallas) {
            // Each screen is built straight from a bare intent carrying only an empty sLATITUD, so
            // the menu is checked without logging in.
            Activity a = Robolectric.buildActivity(pantalla.asSubclass(Activity.class), new Intent().putExtra("sLATITUD", "")).setup().get();
            shadowOf(a).clickMenuItem(R.id.salir);
            assertTrue(pantalla.getSimpleName(), a.isFinishing());
        }
    }

    @Test
    public void lasCuatroPantallasMuestranElViaje() {
        NavegadorActivity nav = navegador("1001", "ruta2026", true);
        // The hub shows the simulated fix as String.valueOf(19.43).
        assertEquals("Latitud: 19.43", texto(nav, R.id.txtLat));

        Activity viaje = abrir(nav, R.id.btnMiViaje);
        assertEquals("No. de Viaje: V-501", texto(viaje, R.id.txtVia));
        // Mi Viaje shows the longitude the hub added as the sLONGITUD extra.
        assertEquals("Longitud: -99.13", texto(viaje, R.id.txtLon));
        assertEquals("Chofer: JUAN PEREZ", texto(viaje, R.id.txtCho));
        assertEquals("Total Importe: $18500.00", texto(viaje, R.id.txtImp));

        Activity clientes = abrir(nav, R.id.btnMisClientes);
        // Row 1 is the trip's second client; fila joins the row's two lines with a bar.
        assertEquals("CLI-02|FERRETERIA EL CLAVO, CALLE 5 DE MAYO 22", fila(clientes, R.id.listviewCli, 1));
        Activity facturas = abrir(nav, R.id.btnMisFacturas);
        assertEquals("FAC-9001|CLI-01 $12,000.00", fila(facturas, R.id.listviewFac, 0));
        Activity capturas = abrir(nav, R.id.btnMisCapturas);
        assertEquals("No. de Viaje: V-501", texto(capturas, R.id.txtVia));
    }

    @Test
    public void registraInicioYFinDelViaje() {
        NavegadorActivity nav = navegador("1001", "ruta2026", true);
        Activity viaje = abrir(nav, R.id.btnMiViaje);
        // Failures come first: with the network cut, each button must report ERROR DE CONEXION and
        // leave the screen open, so the same screen can still register afterwards.
        sinRed(viaje, R.id.btnGuardarInicio);
        sinRed(viaje, R.id.btnGuardarFin);
        String inicio = registrar(viaje, R.id.btnGuardarInicio, AlertDialog.BUTTON_POSITIVE);
        // registrar asserts the screen finishes after a registration, so Mi Viaje is reopened for
        // the end of the trip.
        viaje = abrir(nav, R.id.btnMiViaje);
        String fin = registrar(viaje, R.id.btnGuardarFin, AlertDialog.BUTTON_POSITIVE);
        // The date read from each toast must match the detail kept for the capture, followed by
        // the simulated coordinates.
        assertCapturada(nav, "INICIO DE VIAJE|" + inicio + " Lat: 19.43 Lon: -99.13");
        assertCapturada(nav, "FIN DE VIAJE|" + fin + " Lat: 19.43 Lon: -99.13");
    }

    @Test
    public void registraSalidaYLlegadaDeUnCliente() {
        NavegadorActivity nav = navegador("1001", "ruta2026", true);
        // Tapping the first client row and answering the dialog's positive button records a
        // Salida; the negative button below records a Llegada.
        String salida = registrar(abrir(nav, R.id.btnMisClientes), R.id.listviewCli, AlertDialog.BUTTON_POSITIVE);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("\nSalida\nCliente: CLI-01\n"));
        String llegada = registrar(abrir(nav, R.id.btnMisClientes), R.id.listviewCli, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("\nLlegada\nCliente: CLI-01\n"));
        assertCapturada(nav, "Salida CLIENTE CLI-01|" + salida + " Lat: 19.43 Lon: -99.13");
        assertCapturada(nav, "Llegada CLIENTE CLI-01|" + llegada + " Lat: 19.43 Lon: -99.13");
    }

    @Test
    public void registraLaEntregaDeUnaFactura() {
        NavegadorActivity nav = navegador("1001", "ruta2026", true);
        String entrega = registrar(abrir(nav, R.id.btnMisFacturas), R.id.listviewFac, AlertDialog.BUTTON_POSITIVE);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("\nEntregada\nFactura: FAC-9001\n"));
        assertCapturada(nav, "ENTREGA FACTURA FAC-9001|" + entrega + " Lat: 19.43 Lon: -99.13");
    }

    @Test
    public void sinLocalizacionNoRegistraNada() {
        // No fix is fed, so the hub keeps empty coordinates and passes them on.
        NavegadorActivity nav = navegador("1001", "ruta2026", false);
        assertEquals("Latitud: ", texto(nav, R.id.txtLat));
        int[][] casos = {{R.id.btnMiViaje, R.id.btnGuardarInicio}, {R.id.btnMisClientes, R.id.listviewCli},
                {R.id.btnMisFacturas, R.id.listviewFac}};
        for (int[] caso : casos) {
            Activity pantalla = abrir(nav, caso[0]);
            // Without a position, each screen must show the toast below instead of saving, which
            // leaves registrar with null, and then close.
            assertNull(registrar(pantalla, caso[1], AlertDialog.BUTTON_POSITIVE));
            assertEquals("PRIMERO CARGA TU LOCALIZACION", ShadowToast.getTextOfLatestToast());
            assertTrue(pantalla.isFinishing());
        }
    }

    @Test
    public void empleadoSinViajeNoAbrePantallas() {
        // Employee 1002 logs in but has no trip, so the hub's fetch returns status 0.
        NavegadorActivity nav = navegador("1002", "patio2026", true);
        nav.findViewById(R.id.btnMiViaje).performClick();
        esperar(ShadowToast::getTextOfLatestToast);
        assertEquals("NO TIENES VIAJE ASIGNADO", ShadowToast.getTextOfLatestToast());
        // Only the toast appears; no screen is started.
        assertNull(shadowOf(nav).getNextStartedActivity());
    }

    /** Types the employee and password and taps Entrar; the intent started, or null after a toast. */
    static Intent entrar(MainActivity main, String emp, String pas) {
        // Cleared so that a toast from an earlier attempt is not taken as this one's answer.
        ShadowToast.reset();
        ((EditText) main.findViewById(R.id.txtEmp)).setText(emp);
        ((EditText) main.findViewById(R.id.txtPas)).setText(pas);
        main.findViewById(R.id.btnEntrar).performClick();
        // The ternary turns false into null because esperar keeps polling on null; it stops once a
        // toast appears or login finishes.
        esperar(() -> ShadowToast.getTextOfLatestToast() != null || main.isFinishing() ? true : null);
        // null when login only showed a toast.
        return shadowOf(main).getNextStartedActivity();
    }

    /** Logs in and opens the hub that login starts, with a GPS fix or none. */
    static NavegadorActivity navegador(String emp, String pas, boolean conFix) {
        Intent inav = entrar(Robolectric.buildActivity(MainActivity.class).setup().get(), emp, pas);
        NavegadorActivity nav = Robolectric.buildActivity(NavegadorActivity.class, inav).setup().get();
        if (conFix) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(19.43);
            fix.setLongitude(-99.13);
            // The simulated fix goes to the registered listeners, and idling the main looper runs
            // anything posted, so the hub holds "19.43" and "-99.13" before it is returned.
            shadowOf((LocationManager) nav.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return nav;
    }

    /** Taps a hub button and opens the screen that it starts. */
    static Activity abrir(NavegadorActivity nav, int boton) {
        nav.findViewById(boton).performClick();
        // Robolectric records started intents rather than launching them, and the hub starts one
        // only after its background fetch, hence the wait.
        Intent in = esperar(() -> shadowOf(nav).getNextStartedActivity());
        try {
            // Builds the activity named in the intent and passes it that intent, so the screen
            // reads the trip extras.
            return Robolectric.buildActivity(Class.forName(in.getComponent().getClassName()).asSubclass(Activity.class), in).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps a button or a list's first row, answers the dialog, and gives the date in the toast, or null. */
    static String registrar(Activity pantalla, int vista, int respuesta) {
        ShadowToast.reset();
        // Mi Viaje's actions are buttons, while the client and invoice screens use lists.
        if (pantalla.findViewById(vista) instanceof Button) {
            pantalla.findViewById(vista).performClick();
        } else {
            // Position 0 is the first client or invoice of the trip.
            shadowOf((ListView) pantalla.findViewById(vista)).performItemClick(0);
        }
        // Which dialog button is pressed picks the action, e.g. positive for Salida and negative
        // for Llegada.
        ShadowAlertDialog.getLatestAlertDialog().getButton(respuesta).performClick();
        String toast = esperar(ShadowToast::getTextOfLatestToast);
        // DOTALL lets the first .* span lines. The anchored ending accepts only the fix that
        // navegador feeds, so any other toast leaves the match empty and gives null below.
        Matcher fyh = Pattern.compile("^REGISTRO GUARDADO .*\nFecha y Hora: (.+)\nLatitud: 19.43\nLongitud: -99.13$", Pattern.DOTALL).matcher(toast);
        // The screen must close whether the registration was saved or refused.
        assertTrue(pantalla.isFinishing());
        return fyh.matches() ? fyh.group(1) : null;
    }

    /** Taps the button and SI with the network down (a proxy on a closed port): the screen says so and stays open. */
    static void sinRed(Activity pantalla, int boton) {
        // https.proxyHost and https.proxyPort are standard Java networking properties that HTTPS
        // connections read, so the app's request goes to that proxy and cannot connect.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "9");
        try {
            ShadowToast.reset();
            pantalla.findViewById(boton).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals("ERROR DE CONEXION", esperar(ShadowToast::getTextOfLatestToast));
            assertTrue(!pantalla.isFinishing());
        } finally {
            // Cleared in finally so later requests reach the server even when an assertion above
            // fails.
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }

    /** Opens Mis Capturas from the hub and checks that it lists the capture as "text|detail". */
    static void assertCapturada(NavegadorActivity nav, String captura) {
        Activity capturas = abrir(nav, R.id.btnMisCapturas);
        ListView lista = capturas.findViewById(R.id.listviewCap);
        StringBuilder filas = new StringBuilder();
        // Gathers every row, since the trip's list can also hold earlier captures.
        for (int k = 0; k < lista.getAdapter().getCount(); k++) {
            filas.append(fila(capturas, R.id.listviewCap, k)).append('\n');
        }
        // Each row ends in a newline, so the expected capture must end where a row ends rather
        // than match only the start of a longer row.
        assertTrue(filas + " lacks " + captura, filas.toString().contains(captura + "\n"));
    }

    static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Both lines of a list's row, as "text1|text2". */
    static String fila(Activity a, int lista, int posicion) {
        ListView l = a.findViewById(lista);
        // Asks the adapter for a new row view with no view to reuse; the row must have the
        // two-line text1 and text2 ids.
        android.view.View v = l.getAdapter().getView(posicion, null, l);
        return ((TextView) v.findViewById(android.R.id.text1)).getText() + "|" + ((TextView) v.findViewById(android.R.id.text2)).getText();
    }

    /** Runs the main looper until the value is there, for up to ten seconds. */
    static <T> T esperar(Supplier<T> valor) {
        // 500 passes of 20 ms each give the ten seconds.
        for (int k = 0; k < 500; k++) {
            // Idling runs the runnables that runOnUiThread posted from background threads.
            shadowOf(Looper.getMainLooper()).idle();
            T v = valor.get();
            // Any non-null value ends the wait, so callers turn a "not yet" into null.
            if (v != null) return v;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("nothing came in ten seconds");
    }
}
