/*
 * Dialog that asks for a basket's location, which is typed in, read from a hardware scanner
 * through key events, or obtained from the camera flow that the host runs. Every candidate goes
 * through validateCode, which asks the active Client whether the code is a basket location. When
 * the code is valid, or when the optional omit button is used, the host Listener receives the
 * result with the basketCode, hideRemove and count values given at construction, and the dialog is
 * dismissed. The hosting context must implement Listener.
 */
package com.dalnetia.janis.picking.views;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.dalnetia.janis.picking.R;
import com.dalnetia.janis.picking.clients.Client;
import com.dalnetia.janis.picking.models.BasketLocation;
import com.dalnetia.janis.picking.utils.Utils;

public class BasketLocationInputDialog extends AlertDialog implements View.OnClickListener {

    public interface Listener {
        void onCameraButtonClicked();
        void onBasketLocationEntered(BasketLocation basketLocation, boolean hideRemove, boolean count);
    }
    private EditText locationInputText;
    private View inputViewsContainer;
    private View buttonsWrapperLayout;

    private final Client client;
    private final Listener listener;
    private final String basketCode;
    private final boolean hideRemove;
    private final boolean count;

    public BasketLocationInputDialog(Context context, String basketCode, boolean hideRemove, boolean count) {
        super(context);

        this.basketCode = basketCode;
        this.hideRemove = hideRemove;
        this.count = count;
        client = Utils.getActiveClient(getContext());
        try {
            // The cast is checked here so that a wrong host fails at construction rather than on
            // the first click.
            listener = (Listener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement BasketLocationInputDialog.Listener interface.");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.basket_location_input_dialog_layout);

        if (getWindow() != null) {
            // Clearing these flags lets the EditText take focus and bring up the soft keyboard
            // inside the AlertDialog window.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
        }
        locationInputText = (EditText) findViewById(R.id.basket_location_dialog_input_text);
        inputViewsContainer = (View) findViewById(R.id.basket_location_dialog_input_buttons);
        buttonsWrapperLayout = (View) findViewById(R.id.basket_location_dialog_buttons_wrapper);

        findViewById(R.id.basket_location_dialog_manual_input).setOnClickListener(this);
        findViewById(R.id.basket_location_dialog_camera).setOnClickListener(this);
        findViewById(R.id.basket_location_dialog_erase).setOnClickListener(this);
        findViewById(R.id.basket_location_dialog_confirm).setOnClickListener(this);

        //Allow omitting the basket location when it is optional
        if ((boolean)client.call("isOptionalBasketLocation")) {
            findViewById(R.id.button_omit_basket_location).setVisibility(View.VISIBLE);
            findViewById(R.id.button_omit_basket_location).setOnClickListener(this);
        }

    }

    @Override
    public void onClick(View v) {
        // Both the manual and the camera choice swap the choice buttons for the text field and its
        // erase and confirm buttons.
        switch (v.getId()){
            case R.id.basket_location_dialog_manual_input:
                inputViewsContainer.setVisibility(View.GONE);
                locationInputText.setVisibility(View.VISIBLE);
                buttonsWrapperLayout.setVisibility(View.VISIBLE);

                locationInputText.requestFocus();
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if(imm != null){
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
                }
                break;

            case R.id.basket_location_dialog_camera:
                inputViewsContainer.setVisibility(View.GONE);
                locationInputText.setVisibility(View.VISIBLE);
                buttonsWrapperLayout.setVisibility(View.VISIBLE);

                listener.onCameraButtonClicked();
                // Calling hide rather than dismiss keeps this instance alive, so the host can put
                // the scanned value in with setCodeFromCamera and show the dialog again.
                hide();
                break;

            case R.id.basket_location_dialog_erase:
                locationInputText.setText("");
                locationInputText.requestFocus();
                break;

            case R.id.basket_location_dialog_confirm:
            	validateCode(locationInputText.getText().toString());
                break;

            case R.id.button_omit_basket_location:
                // Omitting the location reports a BasketLocation whose code is null.
                listener.onBasketLocationEntered(new BasketLocation(basketCode, null), hideRemove, count);
                dismiss();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Each key-down character is handed to Utils.readBarcode with a callback that validates
        // whatever code it delivers. Every key event, valid or not, is reported as handled.
        super.onKeyDown(keyCode, event);
        String input = "";

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            input = String.valueOf((char) event.getUnicodeChar());
            if (Utils.isValidKey(keyCode)) {
                Utils.readBarcode(input, new Utils.Runnable<String>() {
                    @Override
                    public void run(String code) {
                        validateCode(code);
                    }
                });
            }
        }
        return true;
    }
    
    /**
     * On success, the keyboard is hidden before dismiss and the host is notified. On failure, a
     * toast is shown and the dialog stays open for another try.
     */
    public void validateCode(String code) {
        if ((boolean)client.call("isBasketLocation", code)) {
            InputMethodManager imm1 = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm1 != null && getCurrentFocus() != null){
                imm1.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }

            listener.onBasketLocationEntered(new BasketLocation(basketCode, code), hideRemove, count);
            dismiss();
        }else{
            Toast.makeText(getContext(), getContext().getString(R.string.invalid_basket_location_code), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only fills the text field, so the user still has to press confirm. Calling it before
     * onCreate finds locationInputText still null.
     */
    public void setCodeFromCamera(String code) {
        locationInputText.setText(code);
    }
}
