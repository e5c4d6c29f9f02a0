/*
 * Lists packages with their name and quantity, and marks rows whose quantity is above zero through
 * the views' activated state. A tap passes the package last bound to that row to Listener. The
 * host can then pass a changed package to replacePackage, which swaps it in by equals.
 * getSelectedPackageList returns new Package objects for every package with a positive quantity,
 * and thereIsPackageQuantity only checks whether one exists.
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
import com.dalnetia.janis.picking.models.Package;

import java.util.ArrayList;
import java.util.List;

public class PackagesAdapter extends RecyclerView.Adapter {


    public interface Listener{
        void onPackageClicked(Package pakg);
    }

    /**
     * Starts empty. After setPackageList it is the caller's list itself, and getPackageList
     * returns that same list.
     */
    private List<Package> packageList;
    private Listener listener;
    private Context context;

    public PackagesAdapter(Listener listener, Context context) {
        this.context = context;
        this.listener = listener;
        packageList = new ArrayList<>();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.content_picked_recycler_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;

        viewHolder.loadData(packageList.get(position));
    }

    @Override
    public int getItemCount() {
        return packageList.size();
    }

    public void setPackageList(List<Package> packageList) {
        this.packageList = packageList;
        notifyDataSetChanged();
    }

    public List<Package> getPackageList(){
        return packageList;
    }

    /**
     * Each entry is built with new Package(pack), so the result holds new objects rather than the
     * adapter's own.
     */
    public List<Package> getSelectedPackageList(){
        List<Package> selectedPackageList = new ArrayList<>();
        for (Package pack : packageList) {
            if (pack.getQty() > 0)
                selectedPackageList.add(new Package(pack));
        }
        return selectedPackageList;
    }

    /**
     * Replaces the first entry equal to newPakg. If nothing matches, nothing changes. It doesn't
     * notify, so the caller must refresh the row.
     */
    public void replacePackage(Package newPakg){
        for (int i = 0; i < packageList.size(); i++) {
            if (newPakg.equals(packageList.get(i))) {
                packageList.set(i, newPakg);
                return;
            }
        }
    }

    /**
     * Uses the same qty > 0 test as getSelectedPackageList but builds no list.
     */
    public boolean thereIsPackageQuantity(){
        for (Package pack : packageList) {
            if (pack.getQty() > 0)
                return true;
        }
        return false;
    }

    private class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Updated on every bind, so the click listener, created once, always reports the package
         * currently shown.
         */
        private Package pakg;
        private TextView title;
        private TextView number;

        private ViewHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.package_layout_title);
            number = itemView.findViewById(R.id.package_layout_number);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onPackageClicked(pakg);
                }
            });

        }

        private void loadData(Package pakg){
            this.pakg = pakg;
            title.setText(pakg.getName());
            number.setText(pakg.getQty().toString());
            // The activated state lets state-based drawables in the layout mark packages that have
            // a quantity.
            if (pakg.getQty() > 0) {
                title.setActivated(true);
                number.setActivated(true);
            } else {
                title.setActivated(false);
                number.setActivated(false);
            }
        }

    }
}
