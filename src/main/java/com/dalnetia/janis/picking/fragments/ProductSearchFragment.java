/*
 * Lets the user type a product search term and, when the keyboard's search action fires, looks up
 * matches through ProductInfoHandler and shows them in a ListView through ProductSearchAdapter.
 * The adapter receives the host's ProductSearchAdapter.Listener, which onAttach obtains by casting
 * the context, so the host must implement it. The soft keyboard is forced open when the view is
 * created and hidden after each search and when the fragment stops.
 */
package com.dalnetia.janis.picking.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dalnetia.janis.picking.R;
import com.dalnetia.janis.picking.adapters.ProductSearchAdapter;
import com.dalnetia.janis.picking.proto.ProductInfo;
import com.dalnetia.janis.picking.utils.ProductInfoHandler;

import java.util.ArrayList;
import java.util.List;

public class ProductSearchFragment extends Fragment {

    /**
     * Terms shorter than this are not looked up; they yield an empty result list, which clears the
     * shown results.
     */
    public static final int SEARCH_MIN_CHARACTERS = 3;

    private ProductSearchAdapter productSearchAdapter;
    private ListView productSearchList;
    private TextView productSearchText;
    private ProductSearchAdapter.Listener listener;

    public static ProductSearchFragment newInstance() {
        return new ProductSearchFragment();
    }

    public ProductSearchFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_product_search, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        productSearchText = view.findViewById(R.id.productSearchText);
        // The field starts empty each time the view is created, with focus, so the forced keyboard
        // types straight into it.
        productSearchText.setText("");
        productSearchText.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.showSoftInput(productSearchText, InputMethodManager.SHOW_FORCED);
        }

        productSearchList = view.findViewById(R.id.productSearchList);
        // onAttach runs before onViewCreated, so the listener is already set when the adapter is
        // built.
        productSearchAdapter = new ProductSearchAdapter(listener);
        productSearchList.setAdapter(productSearchAdapter);
        productSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is consumed; returning false for other actions leaves
                // them to the default handling.
                if( actionId == EditorInfo.IME_ACTION_SEARCH ) {
                    searchProducts();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // A host without the interface fails here with a message naming it, instead of the
            // bare cast error.
            listener = (ProductSearchAdapter.Listener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement ProductSearchAdapter.Listener");
        }
    }

    @Override
    public void onStop() {
        // Hidden before the fragment stops, so the keyboard does not stay open over the next
        // screen.
        hideSoftInput();
        super.onStop();
    }

    private void searchProducts() {
        final String searchText = productSearchText.getText().toString();
        final List<ProductInfo> searchResults = new ArrayList<>();
        // For example "ab" (2 characters) skips find, so the empty list passed to setSearchResults
        // replaces any earlier results.
        if( searchText.length() >= SEARCH_MIN_CHARACTERS )
            searchResults.addAll(
                    ProductInfoHandler.getInstance(getActivity()).find(searchText));
        hideSoftInput();
        productSearchAdapter.setSearchResults(searchResults);
        // Scrolls back to the first row so a new result set is not shown from an old scroll
        // position.
        productSearchList.setSelection(0);
    }

    private void hideSoftInput() {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding needs a window token from the focused view; with no focused view nothing is
        // hidden.
        final View focus = getActivity().getCurrentFocus();
        if( inputMethodManager != null && focus != null ) {
            inputMethodManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}
