/*
 * Maps the brochure and publication product types to fixed integer codes and back, with none as
 * the zero code.
 */
package de.sollazo.weekliwebwidgets.services;

public class WISDefinitions {

    public enum ProductType {
        none(0),
        WISProductTypeBrochure(1),
        WISProductTypePublication(2);

        private final int value;

        ProductType(int value) {
            this.value = value;
        }

        /**
         * Scans every constant for a matching code; an unknown value such as 7 falls back to none
         * instead of throwing.
         */
        public static ProductType fromInt(int value) {
            for (ProductType productType : ProductType.values()) {
                if (productType.getValue() == value) {
                    return productType;
                }
            }
            return ProductType.none;
        }

        public int getValue() {
            return value;
        }
    }
}
