/*
 * Shows the trip number and coordinates handed over in the launching Intent, lists invoices
 * carried in numbered extras, and records the delivery of a tapped invoice on a remote service. A
 * tap stores the invoice in NoFactura and asks for confirmation. "SI" calls DialogoAlertaFactura,
 * which sends the trip, invoice and coordinates from a worker thread, while "NO" only dismisses
 * the dialog. Back on the UI thread the JSON reply is read, and a status of 0 or 1 shows a toast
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

public class MisFacturasActivity extends AppCompatActivity {

    /**
     * Invoice count from the "sNFACTURAS" extra; 0 when the key is missing, giving an empty list.
     */
    int  Snfacturas = 0;
    /**
     * Facturas supplies each row's first line and is the adapter's data, so getItemAtPosition
     * returns these strings; Facturasdatos supplies the second line at the same index.
     */
    String[] Facturas;
    String[] Facturasdatos;
    TextView ViaTex;
    TextView LatTex;
    TextView LonTex;
    ListView listFacturas;
    /**
     * Index for the extras loop, a field that starts at 0 once per activity instance.
     */
    int i = 0;

    String   Sidviaje;
    String   Slatitud;
    String   Slongitud;

    /**
     * Written by a row tap and read by the worker thread; Sfyhcaptura receives the date and time
     * from the service reply.
     */
    Object   NoFactura;
    String   Sfacturacaptura;
    String   Sfyhcaptura;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mis_facturas);

        ViaTex = (TextView) findViewById(R.id.txtVia);
        Intent inVia = getIntent();
        Bundle bVia = inVia.getExtras();
        // With extras present but no trip key, the label reads "No. de Viaje: null", since
        // concatenating null yields "null".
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

        Snfacturas = getIntent().getExtras().getInt("sNFACTURAS");

        Facturas = new String[Snfacturas];
        Facturasdatos = new String[Snfacturas];
        // For a count of 3 this reads "sFACTURAS0" to "sFACTURAS2" and the matching
        // "sFACTURASDATOS" keys; an absent key leaves null in that slot.
        while ( i < Snfacturas )
        {
            Facturas[i] = getIntent().getStringExtra("sFACTURAS" + i);
            Facturasdatos[i] = getIntent().getStringExtra("sFACTURASDATOS" + i);
            i++;
        }

        listFacturas=(ListView) findViewById(R.id.listviewFac);
       	ArrayAdapter<String> adaptadorFac = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_2,android.R.id.text1,Facturas)
    	{
			@Override
			 public View getView(int position,
					View convertView ,
					ViewGroup parent)
			{
				// The parent fills text1 of the two-line system row from Facturas; both lines are
				// then set directly from the parallel arrays.
				View view = super.getView(position, convertView, parent);
		            TextView text1 = (TextView) view.findViewById(android.R.id.text1);
		            TextView text2 = (TextView) view.findViewById(android.R.id.text2);
		        text1.setText(Facturas[position]);
		        text2.setText(Facturasdatos[position]);
		        return view;
		    }
  	
    	};
        listFacturas.setAdapter(adaptadorFac);

        listFacturas.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick (AdapterView<?> parent, View view, int posicion, long id){
                // Kept in a field so the thread started after confirmation can read the tapped
                // invoice.
                NoFactura = listFacturas.getItemAtPosition(posicion);
                new AlertDialog.Builder( MisFacturasActivity.this )
                        .setTitle("GUARDAR ENTREGA FACTURA")
                        .setMessage("¿Está usted seguro que quiere guardar la entrega de Factura Número: " + NoFactura + " ?")
                        .setPositiveButton("SI", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                DialogoAlertaFactura();
                                dialog.cancel();
                            }
                        }).setNegativeButton("NO",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                        .show();

            }

            public void DialogoAlertaFactura()
            {
                // Android forbids network calls on the main thread, so the request runs here, with
                // the fields copied to locals when the thread starts.
                Thread tr = new Thread() {
                    @Override
                    public void run() {
                                    String viaje=Sidviaje;
                                    Object factura=NoFactura;
                                    String latitud=Slatitud;
                                    String longitud=Slongitud;

                                    final String resultado = enviarDatosGET(viaje, factura, latitud, longitud);
                        // UI work goes back to the main thread; obtDatosJSON sets Sfyhcaptura
                        // there before case 1 builds its message.
                        MisFacturasActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                                if (resultado == null) {
                                                    Toast.makeText(getApplicationContext(), "ERROR DE CONEXION", Toast.LENGTH_LONG).show();
                                                    return;
                                                }
                                                int success = obtDatosJSON(resultado);
                                                // Statuses other than 0 and 1 do nothing and the
                                                // screen stays open. Parse failures come back as 0.
                                                switch (success) {

                                                    case 0:
                                                        Toast.makeText(getApplicationContext(), "PRIMERO CARGA TU LOCALIZACION", Toast.LENGTH_LONG).show();
                                                        finish();
                                                        break;

                                                    case 1:
                                                        Toast.makeText(getApplicationContext(), "REGISTRO GUARDADO "+"\nViaje: "+Sidviaje+"\nEntregada"+"\nFactura: "+factura+"\nFecha y Hora: "+Sfyhcaptura+"\nLatitud: "+Slatitud+"\nLongitud: "+Slongitud, Toast.LENGTH_LONG).show();
                                                        finish();
                                                        break;
                                                }
                                            }
                                        });
                            }
                        };
                        tr.start();
            }

            public String enviarDatosGET(String VIA, Object FAC, String LAT, String LON) {
                URL url = null;
                StringBuilder res = null;
                HttpURLConnection conection = null;
                String linea = "";
                try {
                    // No capture type is sent for invoices; String.valueOf turns a null argument
                    // into the text "null" before it is URL-encoded.
                    url = new URL("https://tracker.example/api/services/servicios.php?web=factura&via=" + URLEncoder.encode(String.valueOf(VIA), "UTF-8")
                            + "&fac=" + URLEncoder.encode(String.valueOf(FAC), "UTF-8")
                            + "&lat=" + URLEncoder.encode(String.valueOf(LAT), "UTF-8") + "&lon=" + URLEncoder.encode(String.valueOf(LON), "UTF-8"));

                    conection = (HttpURLConnection) url.openConnection();
                    int respuesta = conection.getResponseCode();

                    // Only a 200 response fills the builder; any other code returns "", which
                    // fails to parse and so is treated as status 0.
                    res = new StringBuilder();

                    if (respuesta == HttpURLConnection.HTTP_OK) {
                        InputStream in = new BufferedInputStream(conection.getInputStream());
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                        // Lines are appended without separators, so the whole body reaches the
                        // JSON parser as one string.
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
                // A request that threw returns null, and the caller shows a connection error.
                return res == null ? null : res.toString();
            }

            // Reads a JSON array of status then date and time: [1,"text"] yields 1 and stores
            // "text". The status is assigned before getString(1), so [0] still returns 0 with
            // Sfyhcaptura left as it was.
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
    	// The salir item closes the screen; every other item falls back to the default handler.
    	switch(item.getItemId()){
    	case R.id.salir:
    		finish();
    		return true;

    	default:
            return super.onOptionsItemSelected(item);
    	}
    	
    }  
}
