/*
 * Shows the employee named in login's extras and the live GPS position, and turns a tap on any of
 * four buttons into a fetch of that employee's trip. onClick runs enviarDatosGET on a new thread.
 * Back on the UI thread, obtDatosJSON parses the JSON array into the Sviaje intent, whose extras
 * are copied, together with the latest latitude and longitude, into the intent for the chosen
 * screen. onLocationChanged only refreshes Slatitud, Slongitud and their labels. Until the first
 * fix arrives, both stay empty strings and are passed on as such.
 */
package mx.com.alrevan.appservices;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;

/**
 * The hub that login opens: shows the employee and the GPS position, and at each tap fetches the
 * employee's trip and opens Mi Viaje, Mis Clientes, Mis Facturas or Mis Capturas with it.
 */
public class NavegadorActivity extends AppCompatActivity implements View.OnClickListener, LocationListener {

    /** Extras with the trip's fields, in the order of the server's answer from index 1. */
    static final String[] DATOS = {"sIDVIAJE", "sSTATUS", "sFYHSOLICITUD", "sELABORA", "sANDEN", "sUNIDAD",
            "sMARCA", "sMODELO", "sPLACAS", "sCHOFER", "sTELEFONO", "sTOTALIMPORTE"};

    TextView EmpTex, AliTex, LatTex, LonTex;
    Button MiViajeBtn, MisClientesBtn, MisFacturasBtn, MisCapturasBtn;
    /**
     * Both coordinates start as empty strings, so the labels read "Latitud: " and the screens
     * receive "" until a fix comes in.
     */
    String Sempleado, Salias, Slatitud = "", Slongitud = "";
    /**
     * Holds only extras; obtDatosJSON replaces it on each answer that parses as a JSON array, and
     * the same UI-thread runnable then copies it.
     */
    Intent Sviaje;
    LocationManager locManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navegador);

        // A missing extra gives null, which the concatenation below shows as "Empleado: null".
        Sempleado = getIntent().getStringExtra("sEMPLEADO");
        Salias = getIntent().getStringExtra("sALIAS");
        EmpTex = (TextView) findViewById(R.id.txtEmp); EmpTex.setText("Empleado: " + Sempleado);
        AliTex = (TextView) findViewById(R.id.txtAli); AliTex.setText("Alias: " + Salias);
        LatTex = (TextView) findViewById(R.id.txtLat);
        LonTex = (TextView) findViewById(R.id.txtLon);
        // Runs before any fix, so the labels show the empty initial values.
        mostrarLocalizacion();

        MiViajeBtn = (Button) findViewById(R.id.btnMiViaje); MiViajeBtn.setOnClickListener(this);
        MisClientesBtn = (Button) findViewById(R.id.btnMisClientes); MisClientesBtn.setOnClickListener(this);
        MisFacturasBtn = (Button) findViewById(R.id.btnMisFacturas); MisFacturasBtn.setOnClickListener(this);
        MisCapturasBtn = (Button) findViewById(R.id.btnMisCapturas); MisCapturasBtn.setOnClickListener(this);

        locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Without the permission no updates are registered and the position stays empty for the
        // life of this screen.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Minimum time 0 and minimum distance 0 ask for every fix the GPS provider produces.
            locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters this listener so no fix reaches a destroyed activity.
        locManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Stored as String.valueOf(double), e.g. 19.43 becomes "19.43", the text both shown and
        // passed to the next screen.
        Slatitud = String.valueOf(location.getLatitude());
        Slongitud = String.valueOf(location.getLongitude());
        mostrarLocalizacion();
    }

    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
    @Override public void onProviderEnabled(String provider) {}
    @Override public void onProviderDisabled(String provider) {}

    void mostrarLocalizacion() {
        LatTex.setText("Latitud: " + Slatitud);
        LonTex.setText("Longitud: " + Slongitud);
    }

    @Override
    public void onClick(View v) {
        // Any view that is not one of the first three buttons falls through to Mis Capturas; the
        // choice is final so the inner runnable can read it.
        final Class<?> pantalla = v == MiViajeBtn ? MiViajeActivity.class : v == MisClientesBtn ? MisClientesActivity.class
                : v == MisFacturasBtn ? MisFacturasActivity.class : MisCapturasActivity.class;
        // The request runs off the main thread, where Android does not allow network access.
        Thread tr = new Thread(){
            @Override
            public void run(){
                final String resultado = enviarDatosGET(Sempleado);
                // Toasts, parsing into Sviaje and startActivity all happen on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override public void run(){
                        if (resultado == null) {
                            Toast.makeText(getApplicationContext(), "ERROR DE CONEXION", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Only 0 and 1 are handled; any other status does nothing.
                        switch (obtDatosJSON(resultado)){
                            case 0: Toast.makeText(getApplicationContext(), "NO TIENES VIAJE ASIGNADO", Toast.LENGTH_LONG).show();
                                break;
                            case 1:
                                Intent inext = new Intent(getApplicationContext(), pantalla);
                                // Copies every trip extra, then adds the position as it stands
                                // when the answer arrives, not when the button was tapped.
                                inext.putExtras(Sviaje);
                                inext.putExtra("sLATITUD", Slatitud);
                                inext.putExtra("sLONGITUD", Slongitud);
                                startActivity(inext);
                                break;
                        }
                    }
                });
            }
        };
        tr.start();
    }

    public String enviarDatosGET(String EMP){
        URL url = null; String linea = "";
        int respuesta = 0;
        StringBuilder res = null;
        HttpURLConnection conection = null;
        try{
            // String.valueOf turns a null employee into "null"; the value is URL-encoded as UTF-8
            // before going into the query string.
            url = new URL("https://services.example/api/services/app.php?web=viaje&emp="+URLEncoder.encode(String.valueOf(EMP), "UTF-8"));
            conection = (HttpURLConnection) url.openConnection();
            // The builder exists only once a response code is read, so a failure before that
            // leaves it null; a code other than 200 yields an empty string, not null.
            respuesta = conection.getResponseCode(); res = new StringBuilder();
            if (respuesta == HttpURLConnection.HTTP_OK){
                InputStream in = new BufferedInputStream(conection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                // readLine drops line breaks, so a body split over lines is joined into one string
                // before parsing.
                while ((linea = reader.readLine())!=null){
                    res.append(linea);
                }
                reader.close();
            }
        }catch(Exception e){ res = null; }
        finally{ if (conection != null) conection.disconnect(); }
        // null is what onClick reports as a connection error.
        return res == null ? null : res.toString();
    }

    // Expects [1, idviaje, status, ..., totalimporte, clients, invoices, captures], each list an
    // array of [text, detail] pairs; the extras go into Sviaje. [0] means no trip.
    public int obtDatosJSON(String response){
        int res = 0;
        try{
            JSONArray json = new JSONArray(response);
            // The status is read first, so for "[0]" the method returns 0 even though getString(1)
            // then throws into the empty catch.
            res = json.getInt(0);
            Sviaje = new Intent();
            for (int k = 0; k < DATOS.length; k++) {
                // Field k comes from index k + 1: sIDVIAJE from index 1, sTOTALIMPORTE (k = 11)
                // from index 12.
                Sviaje.putExtra(DATOS[k], json.getString(k + 1));
            }
            // The three lists follow the twelve fields at indexes 13, 14 and 15.
            ponerLista(json.getJSONArray(13), "sNCLIENTES", "sCLIENTES");
            ponerLista(json.getJSONArray(14), "sNFACTURAS", "sFACTURAS");
            ponerLista(json.getJSONArray(15), "sNCAPTURAS", "sCAPTURAS");
        }catch(Exception e){}
        return res;
    }

    void ponerLista(JSONArray lista, String numero, String clave) throws Exception {
        // The count is stored as an int extra; two clients give sNCLIENTES = 2, sCLIENTES0,
        // sCLIENTESDATOS0, sCLIENTES1 and sCLIENTESDATOS1.
        Sviaje.putExtra(numero, lista.length());
        for (int k = 0; k < lista.length(); k++) {
            // Each entry must be an array holding at least two strings, or the exception reaches
            // obtDatosJSON's catch.
            Sviaje.putExtra(clave + k, lista.getJSONArray(k).getString(0));
            Sviaje.putExtra(clave + "DATOS" + k, lista.getJSONArray(k).getString(1));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.navegador, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.salir:
                // Closes only this activity; anything under it in the back stack remains.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
