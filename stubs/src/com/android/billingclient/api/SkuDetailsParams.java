// Stand-in for Google Play Billing (billingclient), which is not served here: which products to
// describe.
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
    List<String> skus;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        public Builder setSkusList(List<String> skus) {
            params.skus = skus;
            return this;
        }

        /**
         * Ignored here; Play Billing uses the type to pick products.
         */
        public Builder setType(String type) {
            return this;
        }

        public SkuDetailsParams build() {
            return params;
        }
    }
}
