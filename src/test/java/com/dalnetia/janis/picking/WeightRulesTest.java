/*
 * Unit tests of the weight threshold helpers. A typed weight in kilograms is compared with an
 * ordered weight in grams and a tolerance percentage, at the exact bounds and on empty or
 * half-typed input.
 */
package com.dalnetia.janis.picking;

import static com.dalnetia.janis.picking.utils.Utils.weightIsAboveThreshold;
import static com.dalnetia.janis.picking.utils.Utils.weightIsBelowThreshold;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The weight dialogs' threshold rules: typed kilograms against ordered grams and a percentage.
 */
public class WeightRulesTest {

    @Test
    public void theToleratedBoundsThemselvesAreWithinTheThreshold() {
        // 500 g with 10% gives bounds of 450 and 550 g, so 0.55 kg is within and 0.551 kg is
        // above.
        assertFalse(weightIsAboveThreshold("0.55", 500, 10));
        assertTrue(weightIsAboveThreshold("0.551", 500, 10));
        assertFalse(weightIsBelowThreshold("0.45", 500, 10));
        assertTrue(weightIsBelowThreshold("0.449", 500, 10));
        // 2.035 kg and 1.017 kg are 2035.0000000000002 g and 1016.9999999999999 g in doubles.
        assertFalse(weightIsAboveThreshold("2.035", 1850, 10));
        assertFalse(weightIsBelowThreshold("1.017", 1130, 10));
    }

    @Test
    public void anEmptyOrHalfTypedWeightIsNeitherAboveNorBelow() {
        // Neither helper may throw on these inputs; each must return false.
        for (String typed : new String[]{"", "."}) {
            assertFalse(weightIsAboveThreshold(typed, 500, 10));
            assertFalse(weightIsBelowThreshold(typed, 500, 10));
        }
    }
}
