/*
 * Logs an employee in against a remote service and, on success, opens NavegadorActivity with the
 * employee number and alias. onCreate asks for fine location permission and wires the button to
 * onClick. onClick runs enviarDatosGET on a background thread, then returns to the UI thread to
 * turn the reply into a status code with obtDatosJSON. That parse also fills Sempleado and Salias,
 * which the success branch reads right after, so parsing has to come before the intent is built.
 */
package mx.com.alrevan.appservices;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;

public class MainActivity extends AppCompatActivity implements View.OnClickListener  {

    EditText empTxt;
    EditText pasTxt;
    Button EntrarBtn;
    /**
     * Filled by obtDatosJSON from the second and third elements of the reply; they keep their
     * previous values when a reply lacks them.
     */
    String Sempleado, Salias;

    private static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        empTxt = (EditText) findViewById(R.id.txtEmp);
        pasTxt = (EditText) findViewById(R.id.txtPas);

        EntrarBtn = (Button) findViewById(R.id.btnEntrar);
        EntrarBtn.setOnClickListener(this);


        int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
        // The request is made only when permission is missing and the system does not ask for a
        // rationale, so after an earlier refusal this screen shows no prompt.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED &&
                !ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_FINE_LOCATION)) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION:
                // An empty grantResults array means the request was interrupted; it gets the same
                // rejection toast as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplicationContext(), "ACEPTADA SOLICITUD DE USO GPS", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), "RECHAZADO SOLICITUD DE USO GPS", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (v == EntrarBtn){
            // Android forbids network I/O on the main thread, so the request runs here; toasts and
            // the activity switch are posted back with runOnUiThread because views may only be
            // touched on the UI thread.
            Thread tr = new Thread(){
                @Override
                public void run(){
                    final String resultado = enviarDatosGET(empTxt.getText().toString(), pasTxt.getText().toString());
                    runOnUiThread(new Runnable() {
                        @Override public void run(){
                            // null means enviarDatosGET hit an exception; a non-200 reply arrives
                            // as an empty string instead and ends as status 0 below.
                            if (resultado == null) {
                                Toast.makeText(getApplicationContext(), "ERROR DE CONEXION", Toast.LENGTH_LONG).show();
                                return;
                            }
                            // Status 0 also covers any reply that is not a JSON array starting
                            // with an integer; codes outside 0 to 3 give no feedback.
                            switch (obtDatosJSON(resultado)){
                                case 0: Toast.makeText(getApplicationContext(), "CAMPOS VACIOS", Toast.LENGTH_LONG).show();
                                    break;
                                case 1:
                                    Intent inav = new Intent(getApplicationContext(), NavegadorActivity.class);
                                    inav.putExtra("sEMPLEADO", Sempleado.toString());
                                    inav.putExtra("sALIAS", Salias.toString());
                                    // finish drops the login screen so Back from NavegadorActivity
                                    // does not return to it.
                                    startActivity(inav); finish();
                                    break;
                                case 2: Toast.makeText(getApplicationContext(), "USUARIO NO REGISTRADO", Toast.LENGTH_LONG).show();
                                    break;
                                case 3: Toast.makeText(getApplicationContext(), "CONTRASEÑA INCORRECTA", Toast.LENGTH_LONG).show();
                                    break;
                            }
                        }
                    });
                }
            };
            tr.start();
        }

    }

    /**
     * Returns the body with line breaks dropped, null on any exception, and an empty string when
     * the status is not 200, because the builder is created before the status check.
     */
    public String enviarDatosGET(String EMP, String PAS){
        URL url = null; String linea = "";
        int respuesta = 0;
        StringBuilder res = null;
        HttpURLConnection conection = null;
        try{
            // URLEncoder turns spaces and "&" into "+" and "%26", so a password containing them
            // cannot split the query into extra parameters.
            url = new URL("https://services.example/api/services/app.php?web=login&emp="+URLEncoder.encode(EMP, "UTF-8")+"&pas="+URLEncoder.encode(PAS, "UTF-8"));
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

    /**
     * A reply like [1,"E17","alias"] yields 1 with Sempleado "E17" and Salias "alias". Errors are
     * swallowed: "" gives 0, while [2] yields 2 because the status is stored before getString(1)
     * throws, leaving both fields untouched.
     */
    public int obtDatosJSON(String response){
        int res = 0;
        try{
            JSONArray json = new JSONArray(response);
            res = json.getInt(0);
            Sempleado = json.getString(1);
            Salias = json.getString(2);
        }catch(Exception e){}
        return res;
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
            // The salir item closes this activity; other items get the default handling.
            case R.id.salir:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
