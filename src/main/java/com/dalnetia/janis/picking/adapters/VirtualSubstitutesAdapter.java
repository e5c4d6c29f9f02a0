/*
 * Keeps an in-memory list of substitute products built from scanned codes and shows it in a
 * RecyclerView, one row per distinct product code. addVirtualSubstitutesByCode either raises the
 * quantity of the row with the same code or appends a new row. Each row's delete button and
 * quantity tap change that list in place. A quantity tap stores the row index in selectedPosition
 * and hands the current quantity to the Listener, and a later updateSelectedProductQuantity call
 * writes the new value back to that row. The listener is called without a null check, so
 * setListener must run before any scan or tap.
 */
package com.dalnetia.janis.picking.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnetia.janis.picking.R;
import com.dalnetia.janis.picking.models.Product;
import com.dalnetia.janis.picking.proto.ProductInfo;
import com.dalnetia.janis.picking.utils.ProductInfoHandler;
import com.dalnetia.janis.picking.utils.Utils;

import java.util.ArrayList;

public class VirtualSubstitutesAdapter extends RecyclerView.Adapter<VirtualSubstitutesAdapter.ViewHolder> {
    /**
     * Index of the row whose quantity was tapped, or -1 when no edit is pending;
     * updateSelectedProductQuantity resets it to -1.
     */
    private int selectedPosition = -1;
    private ArrayList<Product> virtualSubstitutesList = new ArrayList<>();
    private Listener listener;
    private final Context context;
    /**
     * Read once in the constructor. When false, rows show only code and quantity, and new products
     * are not filled from ProductInfoHandler.
     */
    private final boolean showAllData;
    /**
     * Passed to the client when a product code is extracted from a long code.
     */
    private String productCodeType;
    
    public interface Listener {
        void showVirtualSubstitutesRecycler();
        void onEmptyVirtualSubstitutes();
        void onQuantityClicked(int quantity);
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        private final TextView txtProductCode;
        private final TextView txtProductQuantity;
        private final TextView productNameTextView;
        private final TextView productPriceTextView;
        private final TextView productMuTextView;
        /**
         * Adapter position of the bound product, refreshed on every onBindViewHolder; both click
         * handlers index the list with it.
         */
        private int position;
        private ViewHolder(View itemView) {
            super(itemView);

            txtProductCode = (TextView) itemView.findViewById(R.id.freePickingCode);
            txtProductQuantity = (TextView) itemView.findViewById(R.id.freePickingQuantity);
            productNameTextView = (TextView) itemView.findViewById(R.id.freePickingName);
            productPriceTextView = (TextView) itemView.findViewById(R.id.freePickingPrice);
            productMuTextView = (TextView) itemView.findViewById(R.id.freePickingMu);

            itemView.findViewById(R.id.freePickingDelete).setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Removes the bound row; the full notifyDataSetChanged that follows rebinds
                    // every holder, so each stored position matches the shifted list.
                    virtualSubstitutesList.remove(position);
                    notifyDataSetChanged();
                    if (virtualSubstitutesList.size()==0){
                        // An emptied list is replaced by a new one, so a reference obtained
                        // earlier from getVirtualSubstitutesList or passed to
                        // setVirtualSubstitutesList no longer sees later additions.
                        virtualSubstitutesList = new ArrayList<>();
                        listener.onEmptyVirtualSubstitutes();
                    }
                }
            });

            txtProductQuantity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Remembered so that updateSelectedProductQuantity knows which row the
                    // listener's answer belongs to.
                    selectedPosition = position;
                    listener.onQuantityClicked(virtualSubstitutesList.get(position).getQuantity());
                }
            });

        }

        private void loadData(Product product) {
            txtProductCode.setText(product.getCode());
            // The quantity text is rewritten only when the view already shows text; on an empty
            // view the value appears only through the hint set below.
            if (!txtProductQuantity.getText().toString().equals(""))
                txtProductQuantity.setText(String.valueOf(product.getQuantity()));
            txtProductQuantity.setHint(String.valueOf(product.getQuantity()));
            if (!showAllData) {
                return;
            }
            productNameTextView.setVisibility(Utils.isEmpty(product.getName()) ? View.GONE : View.VISIBLE);
            productNameTextView.setText(product.getName());
            // A negative price hides the price line, although its text is still set.
            productPriceTextView.setVisibility(product.getPriceDouble() < 0 ? View.GONE : View.VISIBLE);
            productPriceTextView.setText(context.getString(R.string.price2,product.getPriceDouble()));
            productMuTextView.setVisibility(!Utils.isEmpty(product.getMeasurementUnit()) ? View.VISIBLE : View.GONE);
            productMuTextView.setText(product.getMeasurementUnit());
        }

        private void setPosition(int position) {
            this.position = position;
        }

    }

    public VirtualSubstitutesAdapter(Context context, String productCodeType){
        this.context = context;
        // The client's answer is cast and unboxed, so the call must return a Boolean.
        this.showAllData = (boolean)Utils.getActiveClient(context).call("isShowAllDataSubstituteCandidateProducts");
        this.productCodeType = productCodeType;
    }

    public void setListener(Listener listener){
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.free_picking_item,parent,false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.setPosition(position);
        holder.loadData(virtualSubstitutesList.get(position));
    }

    @Override
    public int getItemCount() {
        return virtualSubstitutesList.size();
    }

    public ArrayList<Product> getVirtualSubstitutesList() {
        return virtualSubstitutesList;
    }

    /**
     * Worked example: a 13-character barcode is used directly as the product code, while a
     * 14-character one goes to the client for code extraction and is also kept as the long code
     * lc.
     */
    public void addVirtualSubstitutesByCode(String barcode){
        String code = barcode;
        String lc = null;
        // Codes longer than 13 characters are long codes that embed the product code
        if (barcode.length()>13) {
            code = (String)Utils.getActiveClient(context).call("getProductCodeFromLongCode", barcode, productCodeType);
            lc = barcode;
        }
        double weight = 0.0;
        // With this flag on, every scan records a weight, which stays 0.0 when the scan had no
        // long code.
        boolean sendWeightFromSubstituteLongCodeEnabled = (boolean)Utils.getActiveClient(context).call("isSendWeightFromSubstituteLongCodeEnabled");
        if (sendWeightFromSubstituteLongCodeEnabled && !Utils.isEmpty(lc)) {
            // Example: a returned weight string of "0.750" parses to 0.75 and is stored below as
            // "0.75".
            weight = Double.parseDouble((String)Utils.getActiveClient(context).call("getWeightFromLongCode", lc));
        }
        // Linear search by product code. The first match gains one unit plus this scan's long code
        // and weight, and the method returns without calling showVirtualSubstitutesRecycler.
        for (int i = 0 ; i < virtualSubstitutesList.size() ; i++){
            Product product = virtualSubstitutesList.get(i);

            if (product.getCode().equals(code)){
                product.setQuantity(product.getQuantity() + 1);
                if (!Utils.isEmpty(lc))
                    product.addLongCode(lc, false);
                if (sendWeightFromSubstituteLongCodeEnabled)
                    product.addPickedWeight(String.valueOf(weight), false);
                notifyDataSetChanged();
                return;
            }
        }

        // No row has this code yet, so a new product starts at quantity 1.
        Product product = new Product();
        product.setQuantity(1);
        product.setCodes(code);
        if (!Utils.isEmpty(lc))
            product.addLongCode(lc, false);
        if (sendWeightFromSubstituteLongCodeEnabled)
            product.addPickedWeight(String.valueOf(weight), false);
        ProductInfo productInfo = ProductInfoHandler.getInstance(context).get(code);
        // Name, price and unit come from the local product info only when rows show all data;
        // otherwise the product keeps its defaults.
        if (productInfo != null && showAllData) {
            product.setName(productInfo.name);
            product.setPriceDouble(productInfo.price.doubleValue());
            product.setMeasurementUnit(productInfo.mu);
        }
        virtualSubstitutesList.add(product);
        // Tells the host the list has content; only a newly added row triggers this call.
        listener.showVirtualSubstitutesRecycler();

        notifyDataSetChanged();
    }

    /**
     * Adopts the given list itself rather than a copy, so later edits here change the caller's
     * list.
     */
    public void setVirtualSubstitutesList(ArrayList<Product> virtualSubstitutesList) {
        this.virtualSubstitutesList = virtualSubstitutesList;
        notifyDataSetChanged();
    }

    /**
     * Does nothing when no quantity was tapped. Otherwise it sets the quantity on the remembered
     * row and clears the selection, so a second call is ignored.
     */
    public void updateSelectedProductQuantity(int quantity) {
        if (selectedPosition == -1)
            return;
        Product product = virtualSubstitutesList.get(selectedPosition);
        product.setQuantity(quantity);
        selectedPosition = -1;
        notifyDataSetChanged();
    }
}
