/*
 * Shows the trip number and coordinates passed in the launching Intent, lists the clients carried
 * in numbered extras, and records a departure or arrival for a tapped client on a remote service.
 * onCreate copies the extras into fields. Tapping a row stores the client in NoCliente, a dialog
 * sets Sclientecaptura, and DialogoAlertaCliente sends both with the trip and coordinates from a
 * worker thread. The reply is parsed back on the UI thread, where a status of 0 or 1 shows a toast
 * and closes the screen.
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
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

public class MisClientesActivity extends AppCompatActivity {

    /**
     * Number of clients, read from the "sNCLIENTES" extra; it sizes both arrays below.
     */
    int Snclientes = 0;
    /**
     * Clientes holds each row's first line and is the adapter's data, so its entries are what
     * getItemAtPosition returns; Clientesdatos holds the matching second line at the same index.
     */
    String[] Clientes;
    String[] Clientesdatos;
    TextView ViaTex;
    TextView LatTex;
    TextView LonTex;
    ListView listClientes;
    /**
     * Loop counter for reading the numbered extras; as a field it starts at 0 only because each
     * activity instance runs onCreate once.
     */
    int i = 0;

    String   Sidviaje;
    String   Slatitud;
    String   Slongitud;

    /**
     * Set by a row tap before the dialog opens, then read by the worker thread; Sclientecaptura
     * holds "Salida" or "Llegada", and Sfyhcaptura the date and time sent back by the service.
     */
    Object   NoCliente;
    String   Sclientecaptura;
    String   Sfyhcaptura;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mis_clientes);

        ViaTex = (TextView) findViewById(R.id.txtVia);
        Intent inVia = getIntent();
        Bundle bVia = inVia.getExtras();
        // The label is set only when the Intent has extras; a missing key still prints "No. de
        // Viaje: null", because string concatenation turns null into "null".
        if (bVia != null) {
            String jVia = (String) bVia.get("sIDVIAJE");
            ViaTex.setText("No. de Viaje: " + jVia);
        }
        Sidviaje=getIntent().getStringExtra("sIDVIAJE");

        LatTex = (TextView) findViewById(R.id.txtLat);
        Intent inLat = getIntent();
        Bundle bLat = inLat.getExtras();
        if (bLat != null) {
            String jLat = (String) bLat.get("sLATITUD");
            LatTex.setText("Latitud: " + jLat);
        }
        Slatitud=getIntent().getStringExtra("sLATITUD");

        LonTex = (TextView) findViewById(R.id.txtLon);
        Intent inLon = getIntent();
        Bundle bLon = inLon.getExtras();
        if (bLon != null) {
            String jLon = (String) bLon.get("sLONGITUD");
            LonTex.setText("Longitud: " + jLon);
        }
        Slongitud=getIntent().getStringExtra("sLONGITUD");

        // getInt gives 0 when the key is absent, which leaves both arrays empty and the list
        // blank.
        Snclientes = getIntent().getExtras().getInt("sNCLIENTES");

        Clientes = new String[Snclientes];
        Clientesdatos = new String[Snclientes];
        // Extras are keyed by index: with a count of 2 the loop reads "sCLIENTES0", "sCLIENTES1"
        // and the matching "sCLIENTESDATOS0", "sCLIENTESDATOS1"; a missing key stores null.
        while ( i < Snclientes )
        {
            Clientes[i] = getIntent().getStringExtra("sCLIENTES" + i);
            Clientesdatos[i] = getIntent().getStringExtra("sCLIENTESDATOS" + i);
            i++;
        }

        listClientes=(ListView) findViewById(R.id.listviewCli);
       	ArrayAdapter<String> adaptadorCli = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_2,android.R.id.text1,Clientes)
    	{
			@Override
			 public View getView(int position,
					View convertView ,
					ViewGroup parent)
			{
				// The parent fills text1 of the two-line system row; both lines are then set from
				// the parallel arrays at the same position.
				View view = super.getView(position, convertView, parent);
		            TextView text1 = (TextView) view.findViewById(android.R.id.text1);
		            TextView text2 = (TextView) view.findViewById(android.R.id.text2);
		        text1.setText(Clientes[position]);
		        text2.setText(Clientesdatos[position]);
		        return view;
		    }
  	
    	};
        listClientes.setAdapter(adaptadorCli);

        listClientes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick (AdapterView<?> parent, View view, int posicion, long id){
                // The dialog and the helper methods below belong to this anonymous listener; the
                // tapped client goes into a field because the worker thread reads it later.
                NoCliente = listClientes.getItemAtPosition(posicion);

                new AlertDialog.Builder( MisClientesActivity.this )
                        .setTitle("GUARDAR REGISTRO CLIENTE")
                        .setMessage("¿Qué concepto deseas guardar sobre el Cliente seleccionado: " + NoCliente + " ?")
                        .setPositiveButton("SALIDA", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The capture type must be stored before DialogoAlertaCliente
                                // runs, since its thread reads the field rather than a parameter.
                                Sclientecaptura = "Salida";
                                DialogoAlertaCliente();
                                dialog.cancel();
                            }
                        })
                        .setNegativeButton("LLEGADA",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Sclientecaptura = "Llegada";
                                DialogoAlertaCliente();
                                dialog.cancel();
                            }
                        })
                        .show();

            }

            public void DialogoAlertaCliente() {
                // The request runs off the main thread because Android rejects network calls
                // there; the fields are copied into locals when run starts.
                Thread tr = new Thread() {
                    @Override
                    public void run() {
                                    String viaje=Sidviaje;
                                    Object cliente=NoCliente;
                                    String captura=Sclientecaptura;
                                    String latitud=Slatitud;
                                    String longitud=Slongitud;

                                    final String resultado = enviarDatosGET(viaje, cliente, captura, latitud, longitud);
                        // Toasts and finish are handed back to the UI thread, so obtDatosJSON also
                        // writes Sfyhcaptura there, just before case 1 reads it.
                        MisClientesActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                                if (resultado == null) {
                                                    Toast.makeText(getApplicationContext(), "ERROR DE CONEXION", Toast.LENGTH_LONG).show();
                                                    return;
                                                }
                                                int success = obtDatosJSON(resultado);
                                                // Only 0 and 1 are handled. Any other status shows
                                                // nothing and keeps the screen open. An
                                                // unparsable reply also arrives here as 0.
                                                switch (success) {

                                                    case 0:
                                                        Toast.makeText(getApplicationContext(), "PRIMERO CARGA TU LOCALIZACION", Toast.LENGTH_LONG).show();
                                                        finish();
                                                        break;

                                                    case 1:
                                                        Toast.makeText(getApplicationContext(), "REGISTRO GUARDADO "+"\nViaje: "+Sidviaje+"\n"+captura+"\nCliente: "+cliente+"\nFecha y Hora: "+Sfyhcaptura+"\nLatitud: "+Slatitud+"\nLongitud: "+Slongitud, Toast.LENGTH_LONG).show();
                                                        finish();
                                                        break;
                                                }
                                            }
                                        });
                            }
                        };
                        tr.start();
            }

            public String enviarDatosGET(String VIA, Object CLI, String CAP, String LAT, String LON) {
                URL url = null;
                StringBuilder res = null;
                HttpURLConnection conection = null;
                String linea = "";
                try {
                    // Each value passes through String.valueOf before encoding, so a null trip or
                    // coordinate is sent as the text "null".
                    url = new URL("https://tracker.example/api/services/servicios.php?web=cliente&via=" + URLEncoder.encode(String.valueOf(VIA), "UTF-8")
                            + "&cli=" + URLEncoder.encode(String.valueOf(CLI), "UTF-8") + "&cap=" + URLEncoder.encode(String.valueOf(CAP), "UTF-8")
                            + "&lat=" + URLEncoder.encode(String.valueOf(LAT), "UTF-8") + "&lon=" + URLEncoder.encode(String.valueOf(LON), "UTF-8"));

                    conection = (HttpURLConnection) url.openConnection();
                    int respuesta = conection.getResponseCode();

                    // For any response code other than 200 the builder stays empty, so the caller
                    // gets "" rather than null; that fails to parse and is handled as status 0.
                    res = new StringBuilder();

                    if (respuesta == HttpURLConnection.HTTP_OK) {
                        InputStream in = new BufferedInputStream(conection.getInputStream());
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                        // readLine drops line breaks, so a multi-line body is joined into one
                        // string before JSON parsing.
                        while ((linea = reader.readLine()) != null) {
                            res.append(linea);
                        }
                        reader.close();
                    }
                } catch (Exception e) {
                    res = null;
                } finally {
                    if (conection != null) conection.disconnect();
                }
                // res is null when the request threw, and the caller shows a connection error.
                return res == null ? null : res.toString();
            }

            // Expects a JSON array of status then capture date and time: [1,"text"] returns 1 and
            // stores "text" in Sfyhcaptura. Since res is set before getString(1) runs, a reply of
            // [1] still returns 1 and leaves Sfyhcaptura unchanged.
            public int obtDatosJSON(String response) {
                int res = 0;
                try {
                    JSONArray json = new JSONArray(response);
                    res = json.getInt(0);
                    Sfyhcaptura=json.getString(1);
                }
                catch (Exception e) {}
                return res;
            }
        });
  	
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu){
		getMenuInflater().inflate(R.menu.navegador, menu);
    	return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// salir closes this screen; other items go to the default handling.
    	switch(item.getItemId()){
    	case R.id.salir:
    		finish();
    		return true;

    	default:
            return super.onOptionsItemSelected(item);
    	}
    	
    }  
}
