/*
 * Screen where baskets are assigned to a round before picking. It hosts BasketsFragment and sends
 * every scanned code to it, from the hardware scanner or from a camera fragment opened on request.
 * Errors come back as Snackbars. A round that already has baskets at creation goes straight to
 * Picking. Leaving with back empties the round's baskets in DataHolder.
 */
package com.dalnetia.janis.picking;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.dalnetia.janis.picking.fragments.BasePickingCameraFragment;
import com.dalnetia.janis.picking.fragments.BasketsFragment;
import com.dalnetia.janis.picking.fragments.NewBasketPickingCameraFragment;
import com.dalnetia.janis.picking.fragments.PickingCameraFragment;
import com.dalnetia.janis.picking.models.Round;
import com.dalnetia.janis.picking.utils.DataHolder;
import com.dalnetia.janis.picking.utils.Utils;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

public class Baskets extends BaseActivity implements BasketsFragment.OnBasketInteractionListener, BasePickingCameraFragment.PickingCameraFragmentListener {
    private Round round;
    private BasketsFragment basketsFragment;
    private PickingCameraFragment pickingCameraFragment;


    @Override
    public void onBackPressed() {
        // Clearing the baskets before leaving means onCreate will not skip to Picking the next
        // time this screen opens.
        Round round = (Round) DataHolder.getInstance().getOrder();
        if(round != null){
            round.setBaskets(new ArrayList<>());
            DataHolder.getInstance().setOrder(round);
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baskets);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DataHolder.getInstance().sync();
        round = (Round) DataHolder.getInstance().getOrder();
        // Picking is started while this activity still finishes its setup, so this screen remains
        // underneath.
        if (round != null && !round.getBaskets().isEmpty())
            basketStartListener();
        setUI();
        // A camera that was showing when the activity was recreated is the restored one.
        pickingCameraFragment = (PickingCameraFragment) getSupportFragmentManager().findFragmentById(R.id.basketCameraFragmentContainer);
    }

    @Override
    protected boolean usesScanner() {
        return true;
    }

    @Override
    protected synchronized void checkBarcode(java.lang.String barcode) {
        Utils.log("Result: " + barcode);
        Object result = basketsFragment.checkBarCode(barcode);
        if (result instanceof Error) {
            Snackbar.make(findViewById(R.id.manual), ((Error) result).getMessage(), Snackbar.LENGTH_SHORT).show();
        }
    }

    private void setUI() {
        // A fresh fragment replaces whatever the container holds, including one restored after
        // recreation, so only one list is shown.
        basketsFragment = BasketsFragment.newInstance(BasketsFragment.TYPE_ACTIVITY, null);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragmentBaskets, basketsFragment, "baskets")
                .commit();
        ((TextView) findViewById(R.id.currentPicked)).setText("0");
        if (round != null)
            ((TextView) findViewById(R.id.totalToPick)).setText(round.getProductQty() + "");
    }

    public void editBasket(View view) {
        if (basketsFragment != null)
            basketsFragment.edit(view);
    }

    @Override
    public void basketStartListener() {
        startActivity(new Intent(this, Picking.class));
    }

    @Override
    public void basketFullListener(int adapterPosition) {
    }

    @Override
    public void openBasketPickingCameraFragment(int adapterPosition) {
        findViewById(R.id.skipPicking).setVisibility(View.GONE);
        findViewById(R.id.manualButton).setVisibility(View.GONE);
        findViewById(R.id.startRound).setVisibility(View.INVISIBLE);
        if (findViewById(R.id.camera) != null)
            findViewById(R.id.camera).setBackgroundColor(getResources().getColor(R.color.lightBlue));
        pickingCameraFragment = NewBasketPickingCameraFragment.getInstance(this, DataHolder.getInstance().getScanditKey());
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.basketCameraFragmentContainer, pickingCameraFragment)
                .commit();
    }

    @Override
    public void onBasketCodeScanned(java.lang.String data) {
        basketsFragment.setOnCameraMode(false);
        closeCameraFragment();
        checkBarcode(data);
    }

    @Override
    public void closeCameraFragment() {
        basketsFragment.setOnCameraMode(false);
        // Removes the fragment stored in pickingCameraFragment, which is either the one restored
        // in onCreate or the latest one opened.
        getSupportFragmentManager()
                .beginTransaction()
                .remove(pickingCameraFragment)
                .commit();
        findViewById(R.id.skipPicking).setVisibility(View.VISIBLE);
        findViewById(R.id.manualButton).setVisibility(View.VISIBLE);
        findViewById(R.id.startRound).setVisibility(View.VISIBLE);
        if (findViewById(R.id.camera) != null)
            findViewById(R.id.camera).setBackgroundColor(getResources().getColor(R.color.colorPrimary));
    }

    @Override
    public void onFreePickingCodeScanned(java.lang.String data) {
    }

    @Override
    public void onSingleCodeScanned(java.lang.String data) {
    }

    @Override
    public void onSubstituteCodeScanned(java.lang.String data) {
    }
}
