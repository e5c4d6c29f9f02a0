/*
 * Shows the packages weighed for one product in a RecyclerView and turns them into priced Package
 * objects. Each row is a Product copy of the current product source, which is either a Product or
 * a free-picked ProductInfo; each setter clears the other. Weights are kept in grams in the rows,
 * while the listener exchanges kilograms. onCreateView must run first, because
 * initPackagesRecycler creates the list and adapter that the add, set and reset methods use. A
 * product source must also be set before any row is added.
 */
package com.dalnetia.janis.picking.balance;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnetia.janis.picking.Picking;
import com.dalnetia.janis.picking.R;
import com.dalnetia.janis.picking.models.Product;
import com.dalnetia.janis.picking.proto.ProductCodeWrapper;
import com.dalnetia.janis.picking.proto.ProductInfo;
import com.dalnetia.janis.picking.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class WeighablePackagesListFragment extends Fragment implements WeighableAdapter.OnDeleteItemListener, View.OnClickListener {

    private RecyclerView recyclerWeighablePackages;
    private ImageView closeList;
    private WeighableAdapter weighableAdapter;
    private ArrayList<Product> weighableConfirmedPackagesList;
    private Product productData;
    private ProductInfo freePickedProductData;
    /**
     * This field is package-private and set through the setter. After recreation,
     * onActivityCreated restores it from the activity cast to Picking. If it is null, delete and
     * close taps throw.
     */
    WeighableListFragmentListener weighableListFragmentListener;

    public WeighablePackagesListFragment() {
    }

    public interface WeighableListFragmentListener {
        void deletePackageItem(Double weight);
        void closeList();
    }

    public void setWeighableListFragmentListener(WeighableListFragmentListener weighableListFragmentListener){
        this.weighableListFragmentListener = weighableListFragmentListener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = getLayoutInflater().inflate(R.layout.fragment_weighable_packages_list, container, false);
        recyclerWeighablePackages = view.findViewById(R.id.lista_pesables);
        closeList = view.findViewById(R.id.closeWeighableListLayout);
        initPackagesRecycler();
        closeList.setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // This runs only on recreation; a fresh fragment relies on
            // setWeighableListFragmentListener having been called.
            weighableListFragmentListener = (Picking) getActivity();
        }

    }

    public void resetListFragment(){
        // Empties the current list in place rather than replacing it, then redraws the rows.
        weighableConfirmedPackagesList.clear();
        weighableAdapter.notifyDataSetChanged();
    }

    private void initPackagesRecycler(){
        weighableConfirmedPackagesList = new ArrayList<>();
        recyclerWeighablePackages.setHasFixedSize(true);
        recyclerWeighablePackages.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter gets this fragment as its delete listener, which routes row deletions to
        // onDeleteCLick.
        weighableAdapter = new WeighableAdapter(weighableConfirmedPackagesList, this);
        recyclerWeighablePackages.setAdapter(weighableAdapter);
    }

    public void setProductData(Product product){
        this.productData = product;
        this.freePickedProductData = null;
    }

    public void setFreePickedProductData(ProductInfo freePickedProductData){
        this.freePickedProductData = freePickedProductData;
        this.productData = null;
    }

    public void setWeighableList(List<String> packageCodes,  Double unitPrice, int barcodeOffset, String productCodeType) {
        // Replaces the list with a fresh one, so earlier rows are dropped, and the adapter is
        // handed the new list through updateProducts below.
        weighableConfirmedPackagesList = new ArrayList<>();
        ProductCodeWrapper wrapper = ProductCodeWrapper.getInstance(getActivity());
        for (String code : packageCodes) {
            Double totalWeight = wrapper.getWeightFromProductCode(getActivity(), code, unitPrice, barcodeOffset, productCodeType);
            // The weight decoded from each code is stored as returned, without the times-1000
            // scaling that updateConfirmedPackagesList applies.
            addWeighableItem(Double.toString(totalWeight), productCodeType);
        }
        weighableAdapter.updateProducts(weighableConfirmedPackagesList);
        weighableAdapter.notifyDataSetChanged();
    }

    public void updateConfirmedPackagesList(Double packageWeight, String productCodeType) {
        addWeighableItem(Double.toString(packageWeight * 1000), productCodeType);    // packageWeight es en kg y getWeight() en gramos
        weighableAdapter.updateProducts(weighableConfirmedPackagesList);
        weighableAdapter.notifyDataSetChanged();
    }

    public int getConfirmedPackageCount() {
        return weighableConfirmedPackagesList.size();
    }

    private String getProductName() {
        // Free-picked data wins when present. If neither setter has been called, this and the
        // other three getters throw NullPointerException on productData.
        return (this.freePickedProductData == null) ? this.productData.getName() : this.freePickedProductData.name;
    }

    private String getProductImage() {
        return (this.freePickedProductData == null) ? this.productData.getImage() : "foo.image";
    }

    private String getProductCode() {
        return (this.freePickedProductData == null) ? this.productData.getCode() : this.freePickedProductData.code;
    }

    private Double getProductPrice() {
        return (this.freePickedProductData == null) ? this.productData.getPriceDouble() : this.freePickedProductData.price.doubleValue();
    }


    public void addWeighableItem(String packageWeight, String productCodeType) {
        Product weighableProductItem = new Product();
        weighableProductItem.setImage(this.getProductImage());
        weighableProductItem.setName(this.getProductName());
        weighableProductItem.setCodes(this.getProductCode());
        weighableProductItem.setPriceDouble(this.getProductPrice());
        weighableProductItem.setWeight(Double.parseDouble(packageWeight));
        weighableProductItem.setProductCodeType(productCodeType);
        weighableConfirmedPackagesList.add(weighableProductItem);
    }

    @Override
    public void onDeleteCLick(int position) {
        // Converts the stored grams back to kilograms, so 1250.0 becomes 1.25. The row stays in
        // this list; only its weight is reported.
        Double weightToSend = weighableConfirmedPackagesList.get(position).getWeight() / 1000;
        weighableListFragmentListener.deletePackageItem(weightToSend);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){

            case R.id.closeWeighableListLayout:
                // Closing is delegated entirely to the listener; the fragment does nothing else
                // here.
                weighableListFragmentListener.closeList();
                break;
        }
    }

    public ArrayList<Package> getConfirmedPackages(){
        ArrayList<Package> packages = new ArrayList<Package>();
        ProductCodeWrapper wrapper = ProductCodeWrapper.getInstance(getActivity());

        // Rows are converted in list order, so the returned packages follow the displayed order.
        for (int i=0; i<weighableConfirmedPackagesList.size();i++){
            Product product = weighableConfirmedPackagesList.get(i);
            Double weight = Utils.round(product.getWeight(), 2);
            // The price is the unit price times grams over 1000, rounded, then times 100. For
            // example, a price of 10.0 and a weight of 1250.0 give 12.5 and then 1250.0.
            Double price = Utils.round(product.getPriceDouble()*weight/1000, 2)*100;
            // The code is built from the same rounded price and weight.
            Package newPackage = new Package(wrapper.buildProductCode(product, getActivity()), weight, price, product.getName());
            packages.add(newPackage);
        }

        return packages;

    }
}
