/*
 * Builds a list of substitute products for one Product passed as a serialized argument, and shows
 * that product's name, quantity and image above the list. VirtualSubstitutesAdapter holds the
 * list. It calls onEmptyVirtualSubstitutes and showVirtualSubstitutesRecycler to switch between a
 * start message and the RecyclerView, with the end button enabled only while the list is shown.
 * The manual and end buttons notify the host's Listener, and the end button passes it the
 * adapter's list. On devices with a camera, a toggle button reports camera on/off to a separately
 * set VirtualSubstitutesFragmentListener. Quantity edits open a child QuantityInputDialogFragment
 * whose result goes back to the adapter.
 */
package com.dalnetia.janis.picking.fragments;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnetia.janis.picking.R;
import com.dalnetia.janis.picking.adapters.VirtualSubstitutesAdapter;
import com.dalnetia.janis.picking.models.Product;
import com.dalnetia.janis.picking.views.QuantityInputDialogFragment;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class VirtualSubstitutesFragment extends Fragment implements VirtualSubstitutesAdapter.Listener, QuantityInputDialogFragment.Listener {

    public final static String TAG = "virtual_substitutes_fragment";

    /**
     * Bundle key for the serialized Product; newInstance writes it and onCreateView reads it.
     */
    private final static String PRODUCT_KEY = "virtual_substitutes_product_key";
    private ImageView manualButton;
    private TextView endButton;
    private LinearLayout startMessage;
    private RecyclerView recyclerView;
    private Listener listener;
    private VirtualSubstitutesAdapter adapter;
    private Product product;
    /**
     * Flipped by the camera button and settable from outside through setInCameraMode; false means
     * the normal buttons are showing.
     */
    private boolean inCameraMode = false;
    private ImageView substitutesCamera;
    /**
     * Set only through the setter, not in onAttach; the camera button calls it directly, so it
     * must be set before the first press.
     */
    private VirtualSubstitutesFragmentListener virtualSubstitutesFragmentListener;

    public interface Listener {

        void onManualPress();
        void virtualSubstitutesDone(ArrayList<Product> virtualSubstitutes);
    }

    public interface VirtualSubstitutesFragmentListener{
        void onSubstitutesCameraPressed(Product product);
        void onSubstitutesCameraReleased();
    }

    /**
     * The Product goes through putSerializable, so it is copied into the arguments, not shared by
     * reference.
     */
    public static VirtualSubstitutesFragment newInstance(Product product) {
        VirtualSubstitutesFragment fragment = new VirtualSubstitutesFragment();
        Bundle args = new Bundle();
        args.putSerializable(PRODUCT_KEY, product);
        fragment.setArguments(args);
        return fragment;
    }

    // Apenas admite o agregado de a un producto a la vez
    public void addProductByCode(String productCode){
        // The adapter is created in setUI during onCreateView, so this can be called only after
        // the view exists.
        adapter.addVirtualSubstitutesByCode(productCode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_virtual_substitutes, container, false);
        // Read before setUI, which uses product for the adapter and the header.
        product = (Product) getArguments().getSerializable(PRODUCT_KEY);
        setUI(v);
        return v;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        // Taken only if the host implements Listener; otherwise it stays null, and the manual and
        // end buttons call it directly.
        if (context instanceof Listener) listener = (Listener) context;
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        // Cleared on detach so the fragment does not keep the activity reachable.
        listener = null;
        super.onDetach();
    }

    private void setUI(View v){
        manualButton = v.findViewById(R.id.virtual_substitutes_manual_button);
        startMessage = v.findViewById(R.id.virtual_substitutes_start_message);
        recyclerView = v.findViewById(R.id.virtual_substitutes_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL,false));
        // The adapter is given the product's code type, which addVirtualSubstitutesByCode uses for
        // codes added later.
        adapter = new VirtualSubstitutesAdapter(getContext(), product.getProductCodeType());
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);

        TextView productTitle = v.findViewById(R.id.virtual_substitutes_product_title);
        productTitle.setText(product.getName());

        TextView quantity = v.findViewById(R.id.virtual_substitutes_product_quantity);
        // The quantity is inserted into the product_quantity format string.
        quantity.setText(
                String.format(
                        getString(R.string.product_quantity),
                        product.getQuantity()
                )
        );

        ImageView productImage = v.findViewById(R.id.virtual_substitutes_product_image);
        // If the image fails to load, img_not_available is shown instead.
        Picasso.get()
                .load(product.getImage())
                .error(R.drawable.img_not_available)
                .into(productImage);

        manualButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onManualPress();
            }
        });

        endButton = v.findViewById(R.id.virtual_substitutes_end_button);
        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hands over the adapter's list as it is at the moment of the press.
                listener.virtualSubstitutesDone(adapter.getVirtualSubstitutesList());
            }
        });

        // Substitutes already on the product are loaded at once; showVirtualSubstitutesRecycler
        // switches the view only while the start message is visible.
        if( product.hasVirtualSubstitutes() ){
            showVirtualSubstitutesRecycler();
            adapter.setVirtualSubstitutesList(product.getVirtualSubstituteList());
            endButton.setEnabled(true);
        }

        // Add listener to open picking camera

        PackageManager packageManager = getActivity().getPackageManager();

        // Without a camera feature the button is never looked up or shown, and substitutesCamera
        // stays null.
        if( packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)){
            substitutesCamera = v.findViewById(R.id.substitutesCamera);
            substitutesCamera.setVisibility(View.VISIBLE);

            substitutesCamera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // For example, on the first press inCameraMode is false: the manual and end
                    // buttons are hidden, the button turns lightBlue and
                    // onSubstitutesCameraPressed(product) is called; the next press reverses all
                    // of it.
                    manualButton.setVisibility(inCameraMode ? View.VISIBLE : View.GONE);
                    endButton.setVisibility(inCameraMode ? View.VISIBLE : View.GONE);
                    substitutesCamera.setBackgroundColor(
                                    getResources().getColor(
                                            inCameraMode ? R.color.colorPrimary : R.color.lightBlue
                                    )
                                );

                    if( inCameraMode )
                        virtualSubstitutesFragmentListener.onSubstitutesCameraReleased();
                    else
                        virtualSubstitutesFragmentListener.onSubstitutesCameraPressed(product);

                    // Flipped after the listener call, so the branches above act on the state held
                    // before the press.
                    inCameraMode = !inCameraMode;
                }
            });
        }
    }

    public void setVirtualSubstitutesFragmentListener(VirtualSubstitutesFragmentListener listener){
        this.virtualSubstitutesFragmentListener = listener;
    }

    /**
     * Changes only the flag; button visibility and colour stay as they are until the next camera
     * press acts on the new value.
     */
    public void setInCameraMode(boolean inCameraMode) {
        this.inCameraMode = inCameraMode;
    }

    /**
     * The adapter reports that its list became empty; the start message returns and finishing is
     * blocked.
     */
    @Override public void onEmptyVirtualSubstitutes() {
        recyclerView.setVisibility(View.GONE);
        startMessage.setVisibility(View.VISIBLE);
        endButton.setEnabled(false);
    }

    @Override public void showVirtualSubstitutesRecycler() {
        // Acts only while the start message is visible, so repeated calls after the first are
        // no-ops.
        if (startMessage.getVisibility() == View.VISIBLE) {
            startMessage.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            endButton.setEnabled(true);
        }
    }

    // QuantityInputDialogFragment Listener

    @Override
    public void onQuantityClicked(int initialQuantity) {
        // A new dialog is opened on each click, seeded with the current quantity. It reports back
        // through onQuantityInputButtonClicked, also when recreated, as it is this fragment's child.
        QuantityInputDialogFragment quantityInputDialogFragment = new QuantityInputDialogFragment();
        quantityInputDialogFragment.setInitialQuantity(initialQuantity);
        quantityInputDialogFragment.setListener(this);
        quantityInputDialogFragment.show(
                getChildFragmentManager(),
                QuantityInputDialogFragment.TAG
        );
    }

    @Override
    public void onQuantityInputButtonClicked(int newQuantity) {
        // The value from the dialog is applied to the product the adapter has marked as selected.
        adapter.updateSelectedProductQuantity(newQuantity);
    }

}
