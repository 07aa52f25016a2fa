/*
 * Shows the trip details carried in the launching Intent's extras and lets the user record the
 * trip's departure or arrival. Each button asks for confirmation first. A background thread then
 * sends the trip id, latitude and longitude as a GET query and reads the reply body into one
 * string. The result goes back to the UI thread, which parses a JSON array holding a status code
 * and a timestamp. The fields copied from the extras in onCreate are shared with both request
 * flows, and the activity closes on status 0 or 1.
 */
package mx.com.alrevan.appservices;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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

public class MiViajeActivity extends AppCompatActivity {

    /**
     * Each TextView is bound once in onCreate to a layout label that shows one extra behind a
     * fixed Spanish prefix.
     */
    TextView LatTex, LonTex, ViaTex, StaTex, FyhTex, ElaTex, AndTex, UniTex, MarTex, ModTex, PlaTex, ChoTex, TelTex, ImpTex;
    /**
     * Slatitud, Slongitud and Sidviaje are copied from the extras in onCreate and sent with both
     * requests. Sfyhinicio and Sfyhfin stay null until a parsed server reply fills them.
     */
    String Slatitud, Slongitud, Sidviaje, Sfyhinicio, Sfyhfin;

    Button InicioGuardarBtn, FinGuardarBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must run before any findViewById call, otherwise the lookups find no
        // views and return null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mi_viaje);

        InicioGuardarBtn = (Button) findViewById(R.id.btnGuardarInicio);
        FinGuardarBtn = (Button) findViewById(R.id.btnGuardarFin);

        LatTex = (TextView)findViewById(R.id.txtLat);
        // Every block re-reads the same Intent. getExtras returns null when the Intent has no
        // extras, and the guard then leaves the label at its layout text. A bundle without the key
        // yields null, which concatenation prints as "null".
        Intent inLat = getIntent(); Bundle bLat = inLat.getExtras();
        if (bLat != null){
            String jLat = (String) bLat.get("sLATITUD"); LatTex.setText("Latitud: "+jLat);
        }
        // getStringExtra is read apart from the guard above and yields null when the key is
        // absent; this value is what the requests later send.
        Slatitud = getIntent().getStringExtra("sLATITUD");

        LonTex = (TextView)findViewById(R.id.txtLon);
        Intent inLon = getIntent(); Bundle bLon = inLon.getExtras();
        if (bLon != null){
            String jLon = (String) bLon.get("sLONGITUD"); LonTex.setText("Longitud: "+jLon);
        }
        Slongitud = getIntent().getStringExtra("sLONGITUD");

        ViaTex = (TextView)findViewById(R.id.txtVia);
        Intent inVia = getIntent(); Bundle bVia = inVia.getExtras();
        if (bVia != null){
            String jVia = (String) bVia.get("sIDVIAJE"); ViaTex.setText("No. de Viaje: "+jVia);
        }
        Sidviaje = getIntent().getStringExtra("sIDVIAJE");

        StaTex = (TextView)findViewById(R.id.txtSta);
        Intent inSta = getIntent(); Bundle bSta = inSta.getExtras();
        if (bSta != null){
            // The status is only displayed and is not kept in a field.
            String jSta = (String) bSta.get("sSTATUS"); StaTex.setText("Status Viaje: "+jSta);
        }

        FyhTex = (TextView)findViewById(R.id.txtFyh);
        Intent inFyh = getIntent(); Bundle bFyh = inFyh.getExtras();
        if (bFyh != null){
            // The request timestamp is shown as received and is not used by either request.
            String jFyh = (String) bFyh.get("sFYHSOLICITUD"); FyhTex.setText("Fecha y Hora: "+jFyh);
        }

        ElaTex = (TextView)findViewById(R.id.txtEla);
        Intent inEla = getIntent(); Bundle bEla = inEla.getExtras();
        if (bEla != null){
            String jEla = (String) bEla.get("sELABORA"); ElaTex.setText("Elaboro Solicitud: "+jEla);
        }

        AndTex = (TextView)findViewById(R.id.txtAnd);
        Intent inAnd = getIntent(); Bundle bAnd = inAnd.getExtras();
        if (bAnd != null){
            String jAnd = (String) bAnd.get("sANDEN"); AndTex.setText("No.de Anden Unidad: "+jAnd);
        }

        UniTex = (TextView)findViewById(R.id.txtUni);
        Intent inUni = getIntent(); Bundle bUni = inUni.getExtras();
        if (bUni != null){
            String jUni = (String) bUni.get("sUNIDAD"); UniTex.setText("No.de Unidad: "+jUni);
        }

        MarTex = (TextView)findViewById(R.id.txtMar);
        Intent inMar = getIntent(); Bundle bMar = inMar.getExtras();
        if (bMar != null){
            String jMar = (String) bMar.get("sMARCA"); MarTex.setText("Marca Unidad: "+jMar);
        }

        ModTex = (TextView)findViewById(R.id.txtMod);
        Intent inMod = getIntent(); Bundle bMod = inMod.getExtras();
        if (bMod != null){
            String jMod = (String) bMod.get("sMODELO"); ModTex.setText("Modelo Unidad: "+jMod);
        }

        PlaTex = (TextView)findViewById(R.id.txtPla);
        Intent inPla = getIntent(); Bundle bPla = inPla.getExtras();
        if (bPla != null){
            String jPla = (String) bPla.get("sPLACAS"); PlaTex.setText("Placas Unidad: "+jPla);
        }

        ChoTex = (TextView)findViewById(R.id.txtCho);
        Intent inCho = getIntent(); Bundle bCho = inCho.getExtras();
        if (bCho != null){
            String jCho = (String) bCho.get("sCHOFER"); ChoTex.setText("Chofer: "+jCho);
        }

        TelTex = (TextView)findViewById(R.id.txtTel);
        Intent inTel = getIntent(); Bundle bTel = inTel.getExtras();
        if (bTel != null){
            String jTel = (String) bTel.get("sTELEFONO"); TelTex.setText("Telefono Chofer: "+jTel);
        }

        ImpTex = (TextView)findViewById(R.id.txtImp);
        Intent inImp = getIntent(); Bundle bImp = inImp.getExtras();
        if (bImp != null){
            // The amount is appended as received after a dollar sign, with no number formatting.
            String jImp = (String) bImp.get("sTOTALIMPORTE"); ImpTex.setText("Total Importe: $"+jImp);
        }

        // The departure flow posts with web=inicioviaje and stores the server's timestamp in
        // Sfyhinicio.
        InicioGuardarBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new AlertDialog.Builder(MiViajeActivity.this)
                        .setTitle("GUARDAR SALIDA DEL VIAJE")
                        .setMessage("¿Está usted seguro que quiere guardar los datos?")
                        .setPositiveButton("SI", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The dialog is dismissed right after the thread starts, so the
                                // outcome is reported only through a later toast.
                                DialogoAlertaInicio();
                                dialog.cancel();
                            }
                        })
                        .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .show();
            }
            public void DialogoAlertaInicio() {
                // Android forbids network calls on the main thread, so the request runs on a plain
                // Thread. That thread is not tied to the activity lifecycle.
                Thread tr = new Thread()
                {
                    @Override
                    public void run() {
                        final String resultado = enviarDatosGETInicio(Sidviaje.toString(), Slatitud.toString(), Slongitud.toString());
                        // Toasts and finish() must run on the UI thread, so the reply string is
                        // handed back through runOnUiThread.
                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                // A null result means the request threw. Returning here keeps the
                                // activity open so the user can try again.
                                if (resultado == null) {
                                    Toast.makeText(getApplicationContext(), "ERROR DE CONEXION", Toast.LENGTH_LONG).show();
                                    return;
                                }
                                // A parse failure yields 0 and shows the location message. A
                                // status other than 0 or 1 matches no case, so nothing is shown
                                // and the activity stays open.
                                switch (obtDatosJSONInicio(resultado)) {
                                    case 0:
                                        Toast.makeText(getApplicationContext(), "PRIMERO CARGA TU LOCALIZACION", Toast.LENGTH_LONG).show();
                                        finish();
                                        break;
                                    case 1:
                                        // Sfyhinicio was set by obtDatosJSONInicio inside the
                                        // switch expression just above, so the toast shows the
                                        // server's timestamp.
                                        Toast.makeText(getApplicationContext(), "REGISTRO GUARDADO \nViaje: "+Sidviaje+"\nFecha y Hora: "+Sfyhinicio+"\nLatitud: "+Slatitud+"\nLongitud: "+Slongitud, Toast.LENGTH_LONG).show();
                                        finish();
                                        break;
                                }
                            }
                        });
                    }
                };
                tr.start();
            }

            // Each value is URL-encoded as UTF-8 before it is appended, so a trip id with a space
            // is sent with "+" in its place. On HTTP 200 the body lines are joined with no
            // separators, because readLine drops line breaks. Any other status returns an empty
            // string, and any exception returns null.
            public String enviarDatosGETInicio(String VIA, String LAT, String LON){
                URL url = null; String linea = "";
                int respuesta = 0;
                StringBuilder res = null;
                HttpURLConnection conection = null;
                try{
                    url = new URL("https://services.example/api/services/app.php?web=inicioviaje&via="+URLEncoder.encode(VIA, "UTF-8")+"&lat="+URLEncoder.encode(LAT, "UTF-8")+"&lon="+URLEncoder.encode(LON, "UTF-8"));
                    conection = (HttpURLConnection) url.openConnection();
                    // The builder is created only once a response code has been read, and the
                    // catch below resets it to null. Callers can therefore tell a failed
                    // connection (null) apart from a non-200 reply ("").
                    respuesta = conection.getResponseCode(); res = new StringBuilder();
                    if (respuesta == HttpURLConnection.HTTP_OK){
                        InputStream in = new BufferedInputStream(conection.getInputStream());
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                        while ((linea = reader.readLine())!=null){
                            res.append(linea);
                        }
                        reader.close();
                    }
                }catch(Exception e){ res = null; }
                finally{ if (conection != null) conection.disconnect(); }
                return res == null ? null : res.toString();
            }

            // The method expects an array whose first item is an int status and whose second is a
            // string. For example, [1,"t"] returns 1 and sets Sfyhinicio to "t". An empty or
            // non-array reply throws, and 0 is returned. If only getString(1) fails, the status
            // from getInt(0) is still returned.
            public int obtDatosJSONInicio(String response){
                int res = 0;
                try{
                    JSONArray json = new JSONArray(response);
                    res = json.getInt(0);
                    Sfyhinicio = json.getString(1);
                }catch(Exception e){}
                return res;
            }
        });

        // The arrival flow mirrors the departure flow but posts with web=finviaje and stores the
        // timestamp in Sfyhfin.
        FinGuardarBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new AlertDialog.Builder(MiViajeActivity.this)
                        .setTitle("GUARDAR LLEGADA DEL VIAJE")
                        .setMessage("¿Está usted seguro que quiere guardar los datos?")
                        .setPositiveButton("SI", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // As with departure, the confirmation dialog closes right away and
                                // the thread reports back only through toasts.
                                DialogoAlertaFin();
                                dialog.cancel();
                            }
                        })
                        .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .show();
            }

            public void DialogoAlertaFin() {
                Thread tr = new Thread()
                {
                    @Override
                    public void run() {
                        // The same three fields set in onCreate are sent, so the departure and
                        // arrival requests carry identical coordinates unless the activity is
                        // recreated with new extras.
                        final String resultado = enviarDatosGETFin(Sidviaje.toString(), Slatitud.toString(), Slongitud.toString());
                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                if (resultado == null) {
                                    Toast.makeText(getApplicationContext(), "ERROR DE CONEXION", Toast.LENGTH_LONG).show();
                                    return;
                                }
                                // A reply that fails to parse falls to case 0, and an unknown
                                // status leaves the activity open, just as in the departure flow.
                                switch (obtDatosJSONFin(resultado)) {
                                    case 0:
                                        Toast.makeText(getApplicationContext(), "PRIMERO CARGA TU LOCALIZACION", Toast.LENGTH_LONG).show();
                                        finish();
                                        break;
                                    case 1:
                                        // Sfyhfin is filled by the obtDatosJSONFin call in the
                                        // switch expression, before this toast is built.
                                        Toast.makeText(getApplicationContext(), "REGISTRO GUARDADO \nViaje: "+Sidviaje+"\nFecha y Hora: "+Sfyhfin+"\nLatitud: "+Slatitud+"\nLongitud: "+Slongitud, Toast.LENGTH_LONG).show();
                                        finish();
                                        break;
                                }
                            }
                        });
                    }
                };
                tr.start();
            }

            // This differs from enviarDatosGETInicio only in the web parameter. It still returns
            // null on an exception and "" on a non-200 status.
            public String enviarDatosGETFin(String VIA, String LAT, String LON){
                URL url = null; String linea = "";
                int respuesta = 0;
                StringBuilder res = null;
                HttpURLConnection conection = null;
                try{
                    url = new URL("https://services.example/api/services/app.php?web=finviaje&via="+URLEncoder.encode(VIA, "UTF-8")+"&lat="+URLEncoder.encode(LAT, "UTF-8")+"&lon="+URLEncoder.encode(LON, "UTF-8"));
                    conection = (HttpURLConnection) url.openConnection();
                    respuesta = conection.getResponseCode(); res = new StringBuilder();
                    if (respuesta == HttpURLConnection.HTTP_OK){
                        InputStream in = new BufferedInputStream(conection.getInputStream());
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                        while ((linea = reader.readLine())!=null){
                            res.append(linea);
                        }
                        reader.close();
                    }
                }catch(Exception e){ res = null; }
                finally{ if (conection != null) conection.disconnect(); }
                return res == null ? null : res.toString();
            }

            // The reply is parsed with the same [status, timestamp] layout as the departure reply,
            // but the timestamp goes into Sfyhfin. The result is 0 when parsing fails.
            public int obtDatosJSONFin(String response){
                int res = 0;
                try{
                    JSONArray json = new JSONArray(response);
                    res = json.getInt(0);
                    Sfyhfin = json.getString(1);
                }catch(Exception e){}
                return res;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.navegador, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        // Only the salir item is handled here, and it closes the activity. Every other item falls
        // through to the superclass.
        switch (id) {
            case R.id.salir:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
