// Stand-in for the Places API autocomplete widget: a single-line text field. When the typed name
// is confirmed it is looked up in the place list /places.json on the class path (the exact name
// first, then the first name containing it, ignoring case, within the filter's country) and the
// listener gets the place, or an error when none matches.
package com.google.android.gms.location.places.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class PlaceAutocompleteFragment extends Fragment {
    private EditText input;
    private AutocompleteFilter filter;
    private CharSequence hint;
    private CharSequence text;
    private PlaceSelectionListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        input = new EditText(inflater.getContext());
        input.setSingleLine(true);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setHint(hint);
        input.setText(text);
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    select(view.getText().toString());
                    return true;
                }
                return false;
            }
        });
        return input;
    }

    public void setFilter(AutocompleteFilter filter) {
        this.filter = filter;
    }

    public void setHint(CharSequence hint) {
        this.hint = hint;
        if (input != null) {
            input.setHint(hint);
        }
    }

    public void setText(CharSequence text) {
        this.text = text;
        if (input != null) {
            input.setText(text);
        }
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    private void select(String typed) {
        Place place = find(typed.trim().toLowerCase(Locale.ROOT));
        if (place == null) {
            listener.onError(new Status(CommonStatusCodes.ERROR, "No place matches \"" + typed + "\""));
        } else {
            setText(place.getName());
            listener.onPlaceSelected(place);
        }
    }

    private Place find(String query) {
        if (query.isEmpty()) {
            return null;
        }
        // The Places API limits suggestions to the filter's country itself. Here a place passes
        // only if its stored address ends with that country's English name, so with "IN" any
        // address not ending in ", India" is skipped.
        String countrySuffix = filter == null || filter.getCountry() == null ? ""
                : ", " + new Locale("", filter.getCountry()).getDisplayCountry(Locale.ENGLISH);
        JsonObject contained = null;
        for (JsonElement element : readPlaces()) {
            JsonObject place = element.getAsJsonObject();
            String name = place.get("name").getAsString().toLowerCase(Locale.ROOT);
            if (!place.get("formatted_address").getAsString().endsWith(countrySuffix)) {
                continue;
            }
            if (name.equals(query)) {
                return toPlace(place);
            }
            if (contained == null && name.contains(query)) {
                contained = place;
            }
        }
        return contained == null ? null : toPlace(contained);
    }

    private static Place toPlace(JsonObject place) {
        return new Place(place.get("name").getAsString(), place.get("formatted_address").getAsString(),
                new LatLng(place.get("lat").getAsDouble(), place.get("lng").getAsDouble()));
    }

    private static Iterable<JsonElement> readPlaces() {
        try (Reader reader = new InputStreamReader(
                PlaceAutocompleteFragment.class.getResourceAsStream("/places.json"), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(reader).getAsJsonArray();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read /places.json", e);
        }
    }
}
