// Stand-in for the Google Places SDK's AutocompleteActivity (declare it in the app's manifest as
// com.google.android.libraries.places.widget.AutocompleteActivity). The user types a place name,
// e.g. "Dallas" or "Dallas, TX" (or a state, e.g. "Texas"), and taps Search; the name is looked up
// in us_places.csv, which ships beside this class. A match answers RESULT_OK with the Place, no
// match answers RESULT_ERROR with a Status, and Back answers RESULT_CANCELED.
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.TypeFilter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

public class AutocompleteActivity extends Activity {
    /** Activity.RESULT_FIRST_USER + 1. */
    public static final int RESULT_ERROR = 2;
    /** Ids of the EditText the user types in and of the Search button. */
    public static final int QUERY_ID = 0x00fa0001;
    public static final int SEARCH_ID = 0x00fa0002;

    private EditText query;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView label = new TextView(this);
        label.setText("Search for a US city or state");
        layout.addView(label);

        query = new EditText(this);
        query.setId(QUERY_ID);
        query.setHint("City, e.g. Dallas or Dallas, TX");
        query.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        query.setSingleLine(true);
        layout.addView(query);

        Button search = new Button(this);
        search.setId(SEARCH_ID);
        search.setText("Search");
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        layout.addView(search);

        setContentView(layout);
    }

    /** An empty query does nothing; otherwise the answer is set and the activity finishes. */
    private void search() {
        String text = query.getText().toString().trim();
        if (text.isEmpty()) {
            return;
        }
        Intent answer = new Intent();
        Place place = find(text);
        if (place != null) {
            answer.putExtra(Autocomplete.EXTRA_PLACE, place);
            setResult(RESULT_OK, answer);
        } else {
            // When nothing matches, the Places SDK's widget keeps showing its list and answers
            // RESULT_ERROR only on a failure such as a bad key; here a miss ends the activity with
            // an error.
            answer.putExtra(Autocomplete.EXTRA_STATUS,
                    new Status(CommonStatusCodes.ERROR, "No place found for \"" + text + "\""));
            setResult(RESULT_ERROR, answer);
        }
        finish();
    }

    /**
     * The first row of us_places.csv (type,name,state,latitude,longitude) whose name, or for a
     * city also "name, ST" or "name ST", equals the text, ignoring case and extra spaces. States
     * are skipped under TypeFilter.CITIES; a country other than "US" finds nothing.
     */
    private Place find(String text) {
        Intent request = getIntent();
        String country = request.getStringExtra(Autocomplete.EXTRA_COUNTRY);
        if (country != null && !country.equalsIgnoreCase("US")) {
            return null;
        }
        boolean citiesOnly = TypeFilter.CITIES.name().equals(request.getStringExtra(Autocomplete.EXTRA_TYPE_FILTER));
        String wanted = normalize(text);

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                AutocompleteActivity.class.getResourceAsStream("us_places.csv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] row = line.split(",");
                boolean city = row[0].equals("city");
                if (citiesOnly && !city) {
                    continue;
                }
                String name = normalize(row[1]);
                String state = normalize(row[2]);
                // Only a whole name matches, while the Places SDK suggests places as the user
                // types and matches partial text.
                if (wanted.equals(name) || city && (wanted.equals(name + ", " + state) || wanted.equals(name + " " + state))) {
                    return answer(row[1], new LatLng(Double.parseDouble(row[3]), Double.parseDouble(row[4])));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read us_places.csv", e);
        }
        return null;
    }

    /** The place with only the fields the caller asked for; the others stay null. */
    private Place answer(String name, LatLng latLng) {
        List<String> fields = getIntent().getStringArrayListExtra(Autocomplete.EXTRA_FIELDS);
        boolean all = fields == null;
        return new Place(all || fields.contains(Place.Field.NAME.name()) ? name : null,
                all || fields.contains(Place.Field.LAT_LNG.name()) ? latLng : null);
    }

    private static String normalize(String text) {
        return text.trim().replaceAll("\\s+", " ").replaceAll("\\s*,\\s*", ", ").toLowerCase(Locale.US);
    }
}
