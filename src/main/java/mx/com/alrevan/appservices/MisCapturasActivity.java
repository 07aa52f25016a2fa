/*
 * Lists the captures of one trip. onCreate reads a count from the extras and then that many pairs
 * of indexed string extras into two parallel arrays. A two-line list adapter shows the first array
 * on each row's top line and the second below it.
 */
package mx.com.alrevan.appservices;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class MisCapturasActivity extends AppCompatActivity {

    TextView ViaTex;
    ListView listCapturas;
    String Sidviaje;

    String[] Capturas, Capturasdatos;

    /**
     * i is the loop counter for onCreate and is never reset, so the loop relies on each new
     * instance starting it at 0.
     */
    int Sncapturas = 0, i = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mis_capturas);

        ViaTex = (TextView)findViewById(R.id.txtVia);
        Intent inVia = getIntent(); Bundle bVia = inVia.getExtras();
        if (bVia != null){
            String jVia = (String) bVia.get("sIDVIAJE"); ViaTex.setText("No. de Viaje: "+jVia);
        }
        Sidviaje = getIntent().getStringExtra("sIDVIAJE");

        // Bundle.getInt returns 0 when the key is absent, which leaves both arrays empty and the
        // list blank.
        Sncapturas = getIntent().getExtras().getInt("sNCAPTURAS");
        Capturas = new String[Sncapturas];
        Capturasdatos = new String[Sncapturas];
        // With a count of 2 this reads sCAPTURAS0, sCAPTURASDATOS0, sCAPTURAS1 and
        // sCAPTURASDATOS1, in that order.
        while (i<Sncapturas){
            Capturas[i] = getIntent().getStringExtra("sCAPTURAS"+i);
            Capturasdatos[i] = getIntent().getStringExtra("sCAPTURASDATOS"+i);
            i++;
        }

        listCapturas = (ListView)findViewById(R.id.listviewCap);
        // Capturas is the adapter's data and sets the row count; Capturasdatos is indexed by the
        // same position, which works because both arrays are sized from the same count.
        ArrayAdapter<String> adaptadorCap = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_2, android.R.id.text1, Capturas) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                TextView text1 = (TextView)view.findViewById(android.R.id.text1);
                TextView text2 = (TextView)view.findViewById(android.R.id.text2);

                text1.setText(Capturas[position]);
                text2.setText(Capturasdatos[position]);
                return view;
            }
        };
        listCapturas.setAdapter(adaptadorCap);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.navegador, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        switch (id) {
            case R.id.salir:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
