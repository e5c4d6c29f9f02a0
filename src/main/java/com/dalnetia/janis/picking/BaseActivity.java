/*
 * Sets up a full-screen picking screen and sends scanned codes to checkBarcode, which subclasses
 * override. Codes arrive from hardware key events, an optional external scanner receiver, the
 * shared ScannerWrapper and the manual-code fragment. obtainNextOrder asks the API for an order
 * and, if none comes back and the client enables it, asks for pre-picking rounds instead. On
 * success the response is stored in DataHolder and OrderSummary opens; otherwise a toast is shown
 * and the user returns to Login. Scanner listeners are attached in onResume and removed in
 * onPause.
 */
package com.dalnetia.janis.picking;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dalnetia.janis.picking.clients.Client;
import com.dalnetia.janis.picking.fragments.ManualCode;
import com.dalnetia.janis.picking.scanner.ScannerWrapper;
import com.dalnetia.janis.picking.utils.DataHolder;
import com.dalnetia.janis.picking.utils.ExternalScannerAlarmManager;
import com.dalnetia.janis.picking.utils.ExternalScannerReceiver;
import com.dalnetia.janis.picking.utils.JanisApi;
import com.dalnetia.janis.picking.utils.Utils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends AppCompatActivity implements ManualCode.OnFragmentInteractionListener, ScannerWrapper.Listener {

    /**
     * Created only when usesScanner returns true and null otherwise, which is why onResume and
     * onPause check it before setting or cancelling the alarm.
     */
    private ExternalScannerReceiver externalScannerReceiver;
    protected JanisApi api;
    protected Client client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        windowSettings();
        client = Utils.getActiveClient(this);
        // The client must be resolved first because its "getAPIUrl" call supplies the base URL;
        // the employee id is read from DataHolder once, at creation.
        api = new JanisApi(this, (String) client.call("getAPIUrl"), DataHolder.getInstance().getEmployeeId(), client);
        // usesScanner is called inside onCreate, so an override must not rely on subclass fields
        // set after super.onCreate returns.
        if (usesScanner()) setExternalScannerReceiver();
    }

    private void setExternalScannerReceiver(){
        externalScannerReceiver = new ExternalScannerReceiver();
        externalScannerReceiver.setExternalScannerListener(new ExternalScannerReceiver.ExternalScannerListener() {
            @Override
            public void onCodeScanned(String code) {
                checkBarcode(code);
            }

            @Override
            public void onWeightScanned(String weight) {
                checkWeight(weight);
                // The weight goes to checkWeight first and is then echoed in a short toast.
                Toast.makeText(BaseActivity.this,"Weight scanned: "+weight, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void windowSettings(){
        // Landscape is used only when Utils reports landscape mode and the portrait_only resource
        // is false; every other case locks portrait.
        if(Utils.inLandscapeMode(getBaseContext()) && !getResources().getBoolean(R.bool.portrait_only))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onBackPressed() {
        if(!ManualCode.dismissKeyboard(this))
            super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The superclass result is ignored and the method always returns true, so every key-down
        // counts as handled by this activity.
        super.onKeyDown(keyCode, event);
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            final String character = String.valueOf((char) event.getUnicodeChar());

            // Only keys accepted by Utils.isValidKey are passed on; Utils.readBarcode calls back
            // with a code, which goes to checkBarcode.
            if (Utils.isValidKey(keyCode)){
                Utils.readBarcode(character, new Utils.Runnable<String>() {
                    @Override
                    public void run(String code) {
                        checkBarcode(code);
                    }
                });
            }
        }
        return true;
    }

    /**
     * Both callbacks forward to handleResponse with isGetOrderRequest true. A network failure uses
     * code 17 and a JSON parse failure uses code 14; neither is the success code 1, so both lead
     * to the pre-picking fallback or to logout.
     */
    public void obtainNextOrder() {
        showLoading();
        String employeeId = DataHolder.getInstance().getEmployeeId();
        this.api.getOrder(employeeId, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                hideLoading();
                Log.d(Utils.LOG, "ERROR GETTING ORDERS AFTER PICKING: " + e.getMessage());
                handleResponse(null, 17, getString(R.string.unexpected_error), true);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                hideLoading();
                String data = null;
                String message;
                int responseCode;
                try {
                    data = response.body().string();
                    JSONObject jsonObj = new JSONObject(data);
                    responseCode = jsonObj.getInt("code");
                    message = jsonObj.getString("message");
                    Log.d(Utils.LOG, "Get-Order Response: " + data);
                    Log.d(Utils.LOG, "Get-Order Code: " + response.code());
                } catch (JSONException e) {
                    responseCode = 14;
                    Utils.log(e.getMessage());
                    message = BaseActivity.this.getResources().getString(R.string.unexpected_error);
                }
                handleResponse(data, responseCode, message, true);
                // The body is closed after handleResponse, which has already received the data as
                // a string.
                response.body().close();
            }
        });
    }

    /**
     * The loading indicator stays visible after a response: handleResponse either navigates away
     * on success or hides it before logging out. Passing false to handleResponse stops a failed
     * rounds request from triggering another fallback.
     */
    private void getPrePickingRounds() {
        showLoading();
        api.getPrePickingRounds(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                hideLoading();
                Log.d(Utils.LOG, "ERROR GETTING PRE-PICKING ROUNDS: " + e.getMessage());
                handleResponse(null, 17, getResources().getString(R.string.connection_error), false);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String data = null;
                String message;
                int responseCode;
                try {
                    data = response.body().string();
                    JSONObject jsonObj = new JSONObject(data);
                    responseCode = jsonObj.getInt("code");
                    message = jsonObj.getString("message");
                    Log.d(Utils.LOG, "Get-Pre-Picking-Rounds Response: " + data);
                    Log.d(Utils.LOG, "Get-Pre-Picking-Rounds Code: " + response.code());
                } catch (JSONException e) {
                    responseCode = 14;
                    Utils.log(e.getMessage());
                    message = getResources().getString(R.string.unexpected_error);
                } catch (Exception e) {
                    responseCode = 14;
                    Utils.log(e.getMessage());
                    message = getResources().getString(R.string.unexpected_error);
                }
                handleResponse(data, responseCode, message, false);
                response.body().close();
            }
        });
    }

    /**
     * Network callbacks call this method, and it posts its work to the UI thread. Code 1 means
     * success. Example: getOrder returns code 3 while isPrePickingRoundsEnabled is true, so
     * getPrePickingRounds runs; if that returns code 3, the message is shown as a toast and logout
     * follows.
     */
    private void handleResponse(String data, int code, final String message, final boolean isGetOrderRequest) {
        final String finalData = data;
        final int finalCode = code;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (finalCode == 1) {
                    DataHolder.getInstance().setData(finalData);
                    // The flag is true exactly when the stored data came from the pre-picking
                    // rounds request.
                    DataHolder.getInstance().setHasOnlyPrePickingRounds(!isGetOrderRequest);
                    // The scanner listener is removed before leaving, so scans during the switch
                    // do not reach this activity.
                    ScannerWrapper.getInstance(getApplicationContext()).removeListener();
                    goToOrderSummary();
                } else {
                    if (isGetOrderRequest && (boolean) client.call("isPrePickingRoundsEnabled")) {
                        getPrePickingRounds();
                    } else {
                        hideLoading();
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        logout();
                    }
                }
            }
        });
    }

    protected void goToOrderSummary() {
        Intent orderSummaryActivity = new Intent(getBaseContext(), OrderSummary.class);
        // Clearing the task means Back cannot return to this screen after the order summary opens.
        orderSummaryActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(orderSummaryActivity);
        finish();
    }

    protected void logout() {
        Intent loginActivity = new Intent(getBaseContext(), Login.class);
        loginActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The current order is cleared before the Login screen opens.
        DataHolder.getInstance().setOrder(null);
        startActivity(loginActivity);
        finish();
    }

    /**
     * Subclasses return true to get the external scanner receiver and its alarm.
     */
    protected boolean usesScanner() {
        return false;
    }

    protected void hideLoading(){}

    protected void showLoading(){}

    /**
     * The synchronized modifier is not inherited, so an override must declare it again to keep
     * calls from different sources serialized on the activity.
     */
    protected synchronized void checkBarcode(String code){}

    protected void checkWeight(String weight){}

    /**
     * Two client rules apply. With isRemoveFirstZero, only a 13-character code that starts with
     * '0' loses that one zero: "0123456789012" becomes "123456789012". With
     * canRemoveStartingZeros, every leading zero is dropped: "000450" becomes "450".
     */
    protected String removeStartingZeros(String code) {
        String returnCode = null;
        if ((boolean) client.call("isRemoveFirstZero")) {
            if (code.startsWith("0") && code.length() == 13)
                returnCode = code.substring(1);
            else
                returnCode = code;
        } else if ((boolean) client.call("canRemoveStartingZeros") && code.startsWith("0")) {
            // Iterar sobre los caracteres de la cadena
            int length = code.length();
            // The loop starts at index 1 because index 0 is known to be '0', and it stops at the
            // first non-zero character. An all-zero code such as "000" leaves returnCode null.
            for (int i = 1; i < length && returnCode==null; i++) {
                char c = code.charAt(i);
                // Verificar si el carácter no es '0'
                if (c != '0') {
                    // Aplicar substring al primer carácter no '0' encontrado
                    returnCode = code.substring(i, length);
                }
            }
        }

        // A null returnCode means no rule applied, so the input comes back unchanged.
        if(returnCode != null) {
            return returnCode;
        } else {
            return code;
        }
    }

    /**
     * Called when the manual code is submitted from the fragment.
     */
    @Override
    public void onManualCodeSubmit(String code){ checkBarcode(code); }

    /**
     * Shows the manual code fragment.
     */
    public void manualFragment(){
        // The manual-code entry opens by clicking the view with id manual; a layout without that
        // view does nothing here.
        View manualButton = findViewById(R.id.manual);
        if(manualButton != null) manualButton.performClick();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The alarm is set again on every resume and cancelled on pause, so it runs only while the
        // activity is in the foreground.
        if(externalScannerReceiver != null)
            ExternalScannerAlarmManager.setAlarm(this, externalScannerReceiver);
        // The activity registers itself on resume and removes itself on pause, so the shared
        // scanner singleton delivers scans to the foreground activity.
        ScannerWrapper.getInstance(getApplicationContext()).setListener(this);
    }

    @Override
    protected void onPause() {
        if(externalScannerReceiver != null)
            ExternalScannerAlarmManager.cancelAlarm(this);
        ScannerWrapper.getInstance(getApplicationContext()).removeListener();
        super.onPause();
    }

    @Override
    public void codeScanned(String code){
        // Scans from ScannerWrapper take the same checkBarcode path as key, external and manual
        // input.
        checkBarcode(code);
    }
}
