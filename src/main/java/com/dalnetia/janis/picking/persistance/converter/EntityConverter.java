/*
 * Converts product codes field by field between the EAN13 and Code128 models and their Room
 * entities, copying code, price, mu and name. Every single conversion maps null to null, and the
 * list conversions are built on them.
 */
package com.dalnetia.janis.picking.persistance.converter;

import com.dalnetia.janis.picking.persistance.entity.Code128Entity;
import com.dalnetia.janis.picking.persistance.entity.EANEntity;
import com.dalnetia.janis.picking.proto.Code128;
import com.dalnetia.janis.picking.proto.EAN13;

import java.util.ArrayList;
import java.util.List;

public class EntityConverter {

    public static EANEntity toEntity(final EAN13 productCode) {
        // Reads the model's public fields directly and passes them to the entity constructor in
        // the order code, price, mu, name.
        return (productCode == null ? null : new EANEntity(productCode.EAN, productCode.price, productCode.mu, productCode.name));
    }

    public static Code128Entity toEntity(final Code128 productCode) {
        return (productCode == null ? null : new Code128Entity(productCode.code, productCode.price, productCode.mu, productCode.name));
    }

    public static EAN13 toModel(final EANEntity productCode) {
        return (productCode == null ? null : new EAN13(productCode.getEAN(), productCode.getPrice(), productCode.getMu(), productCode.getName()));
    }

    public static Code128 toModel(final Code128Entity productCode) {
        return (productCode == null ? null : new Code128(productCode.getCode128(), productCode.getPrice(), productCode.getMu(), productCode.getName()));
    }

    /**
     * Returns an empty list for a null input and leaves out null elements, so a list of three
     * entities with one null yields two models.
     */
    public static List<EAN13> toV2Models(final List<EANEntity> productCodes) {
        final List<EAN13> models = new ArrayList<>();
        if (productCodes != null) {
            for (final EANEntity productCode : productCodes) {
                final EAN13 model = toModel(productCode);
                if (model != null) models.add(model);
            }
        }
        return models;
    }

    /**
     * Follows the same rules as toV2Models, applied to Code128 entities.
     */
    public static List<Code128> toV1Models(final List<Code128Entity> productCodes) {
        final List<Code128> models = new ArrayList<>();
        if (productCodes != null) {
            for (final Code128Entity productCode : productCodes) {
                final Code128 model = toModel(productCode);
                if (model != null) models.add(model);
            }
        }
        return models;
    }

}
