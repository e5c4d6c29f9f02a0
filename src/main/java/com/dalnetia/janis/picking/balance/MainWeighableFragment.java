package com.dalnetia.janis.picking.balance;

/**
 * The weighing screen used without perfect picking: the base behaviour with its main layout.
 */
public class MainWeighableFragment extends BaseWeighableFragment {
}
