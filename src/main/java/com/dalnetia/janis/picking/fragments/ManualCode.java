/*
 * Lets the user type a code instead of scanning it: the host activity's manual and manualExtra
 * views open an overlay with a text box, and the code is handed to the host through
 * onManualCodeSubmit. Calls run in lifecycle order: onAttach stores the activity, onViewCreated
 * finds the input and wires Done and submit, and onActivityCreated wires the opening clicks that
 * use both. Whether the keyboard is open lives in a static flag, so the activity can close it
 * through the static dismissKeyboard without holding this fragment. The host layout must contain
 * overlayKeyboard and clearFocus views.
 */
package com.dalnetia.janis.picking.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dalnetia.janis.picking.R;
import com.dalnetia.janis.picking.clients.Client;
import com.dalnetia.janis.picking.utils.ProductUtils;
import com.dalnetia.janis.picking.utils.Utils;

/*
* Maneja la activzacion / desactivacion del keyboard
* */
public class ManualCode extends Fragment {
    private OnFragmentInteractionListener mListener;
    private EditText input;
    private Activity activity;
    /**
     * Shared by all instances; showKeyboard sets it, and dismissKeyboard clears it and does
     * nothing while it is false.
     */
    private static boolean keyboardStatus = false;

    public ManualCode() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_keyboard, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Todos los click en alguno de los id se toman igual, por eso las validaciones dentro del listener
        View manual = activity.findViewById(R.id.manual);
        // Either view may be absent from a given screen, hence the null checks before wiring.
        View manualExtra = activity.findViewById(R.id.manualExtra);
        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Client client = Utils.getActiveClient(getContext());
                    // && binds tighter than ||, so text input is chosen when the client allows
                    // alphanumeric basket codes on a Picked screen, when manualExtra was pressed,
                    // or on a Login screen; every other case gets the phone keypad.
                    input.setInputType(client != null && (boolean)client.call("isAlphanumericBasketCodeInputText") && activity.getLocalClassName().endsWith("Picked")
                            || v.getId() == R.id.manualExtra
                            || activity.getLocalClassName().endsWith("Login")
                            ? InputType.TYPE_CLASS_TEXT
                            : InputType.TYPE_CLASS_PHONE);
                } catch (Exception err) {
                    // Hubo un error al intentar setear el keyboard, por ahora lo vamos a ignorar
                }

                // Runs even when setting the input type failed, so the keyboard still opens with
                // its previous type.
                toggleKeyboard();
            }
        };

        if (manual != null) manual.setOnClickListener(onClick);
        if (manualExtra != null) manualExtra.setOnClickListener(onClick);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        input = view.findViewById(R.id.inputCode);
        // A newly created view starts with the overlay hidden, so the shared flag is reset to
        // match.
        keyboardStatus = false;
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Done key and the submit button both go through submitCode; other editor
                // actions are left to the system.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitCode();
                    return true;
                }
                return false;
            }
        });

        view.findViewById(R.id.manualSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitCode();
            }
        });
    }

    public void submitCode() {
        Client client = Utils.getActiveClient(getActivity());
        String code = input.getText().toString();
        // When the client opts in and ProductUtils matches the code, one zero is prepended, so a
        // 12-character entry becomes 13 characters.
        if (client != null && (boolean)client.call("isManualInputUpcaAsEan13") && ProductUtils.isEAN13InterpretedAsUPCA(code)) {
            code = "0" + code;
        }
        // Called without a null check, so the host must implement the listener.
        mListener.onManualCodeSubmit(code);
        // Cleared so the next entry starts empty, then the overlay and keyboard are closed.
        input.setText("");
        dismissKeyboard();
    }

    public void toggleKeyboard() {
        Log.d(Utils.LOG, "Keyboard Status: " + keyboardStatus);
        if (!keyboardStatus) showKeyboard();
        else dismissKeyboard();
    }

    public void showKeyboard() {
        getActivity().findViewById(R.id.overlayKeyboard).setVisibility(View.VISIBLE);
        input.setFocusableInTouchMode(true);
        input.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(input, InputMethodManager.SHOW_FORCED);
        keyboardStatus = true;
    }

    public void dismissKeyboard() {
        ManualCode.dismissKeyboard(getActivity());
    }

    /**
     * Returns false without touching any view when the flag says closed; otherwise it hides the
     * soft keyboard from the focused window, hides the overlay and moves focus to clearFocus so
     * the input loses it.
     */
    public static boolean dismissKeyboard(FragmentActivity activity) {
        if (!keyboardStatus) return false;
        if (activity.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
        activity.findViewById(R.id.overlayKeyboard).setVisibility(View.GONE);
        activity.findViewById(R.id.clearFocus).requestFocus();
        keyboardStatus = false;
        return true;
    }

    @Override
    public void onAttach(Activity activity) {
        // Stored for onActivityCreated, which looks up the opening views in the activity.
        this.activity = activity;
        super.onAttach(activity);
        if (activity instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
    public interface OnFragmentInteractionListener {
        public void onManualCodeSubmit(String code);
    }
}
