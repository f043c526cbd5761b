// Stand-in for the Places API autocomplete filter: restricts suggestions to one country, given as
// an ISO 3166 code such as "IN".
package com.google.android.gms.location.places;

public class AutocompleteFilter {
    private final String country;

    private AutocompleteFilter(String country) {
        this.country = country;
    }

    public String getCountry() {
        return country;
    }

    public static class Builder {
        private String country;

        public Builder setCountry(String country) {
            this.country = country;
            return this;
        }

        public AutocompleteFilter build() {
            return new AutocompleteFilter(country);
        }
    }
}
