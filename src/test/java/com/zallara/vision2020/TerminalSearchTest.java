package com.zallara.vision2020;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TerminalSearchTest extends AppTestHost {

    /**
     * Terminal positions in the form at() produces, latitude and longitude to four decimals, so
     * they compare as strings with terminalMarkers and marker.
     */
    private static final String CHICAGO = "41.7943,-87.7516";
    private static final String GARY = "41.5934,-87.3464";
    private static final String JOLIET = "41.5250,-88.0817";
    private static final String MILWAUKEE = "43.0060,-87.9050";

    private final Application app = (Application) App.getContext();

    /**
     * Every test starts with fine location granted; the two tests that need it missing deny it
     * again before they start the screen.
     */
    @Before
    public void grantLocation() {
        // No last fix: the map centres on the default, 41.8781,-87.6298
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void mapShowsTheTerminalsInTheRadiusAndAMarkerTapListsThemWithCallEmailAndEquipment() throws Exception {
        // Set up ahead of the call button press further down, which this test expects to end in an
        // ACTION_CALL intent.
        shadowOf(app).grantPermissions(android.Manifest.permission.CALL_PHONE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // Opens the screen as a user would, through the navigation menu item on HomeActivity, and
        // then takes the activity that started next.
        Activity home = start(new Intent(app, HomeActivity.class));
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_terminal_search, 0);
        TerminalSearchActivity screen = (TerminalSearchActivity) startNext();
        GoogleMap map = map(screen);

        // Five markers: four terminals plus the search marker, which terminalMarkers leaves out,
        // as the four-item list two lines down confirms.
        waitFor(() -> map.getMarkers().size() == 5);
        // With no last fix the search centres on the default point with a 100-mile radius;
        // assertCircle turns miles into metres at 1609 each, so the expected radius is 160900.
        assertCircle(map, "41.8781,-87.6298", 100);
        // terminalMarkers sorts the position strings, so this order is by text ("41.5250" <
        // "41.5934" < "41.7943" < "43.0060"), not the order the app added the markers in.
        assertEquals(List.of(JOLIET, GARY, CHICAGO, MILWAUKEE), terminalMarkers(map));
        assertEquals(BitmapDescriptorFactory.fromResource(R.drawable.uv_shield), marker(map, CHICAGO).getIcon());
        assertEquals(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED), marker(map, JOLIET).getIcon());

        map.clickMarker(marker(map, JOLIET));
        // After the tap, the same marker's icon is the green default pin instead of the red one.
        assertEquals(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN), marker(map, JOLIET).getIcon());
        ListView sheet = screen.findViewById(R.id.terminalListView);
        // The sheet lists two rows for the Joliet marker: row 0 is checked by its title, row 1 by
        // its address snippet and its buttons.
        assertEquals(2, sheet.getAdapter().getCount());
        assertEquals("JOLIET IL", ((TextView) listRow(sheet, 0).findViewById(R.id.title)).getText().toString());
        View intermodal = listRow(sheet, 1);
        // The snippet is street, gate and city lines joined with newlines, with no space after the
        // comma in "Joliet,IL".
        assertEquals("300 Channahon Rd\nGate 4\nJoliet,IL 60436", ((TextView) intermodal.findViewById(R.id.snippet)).getText().toString());

        intermodal.findViewById(R.id.ibCallTerminal).performClick();
        // The call button first shows a confirm dialog that names the number; only its positive
        // button leads to the intent checked next.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Call this number (555-010-0121)?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:555-010-0121", call.getDataString());

        // Email needs no confirm: the press goes straight to ACTION_SEND with the address as a
        // one-element EXTRA_EMAIL array.
        intermodal.findViewById(R.id.ibEmailTerminal).performClick();
        Intent email = nextStarted();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[]{"joliet.intermodal@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));

        intermodal.findViewById(R.id.ibTermEquipment).performClick();
        // The equipment dialog may appear later, so the test waits until the latest dialog is no
        // longer the call confirm.
        waitFor(() -> ShadowDialog.getLatestDialog() != confirm);
        ListView equipment = ShadowDialog.getLatestDialog().findViewById(R.id.terminalEquipmentListView);
        assertEquals(1, equipment.getAdapter().getCount());
        View item = listRow(equipment, 0);
        assertEquals("30", ((TextView) item.findViewById(R.id.equipCount)).getText().toString());
        assertEquals("53' Container Chassis", ((TextView) item.findViewById(R.id.equipDescr)).getText().toString());
    }

    @Test
    public void radiusLongPressAndPlaceSearchRedrawTheSearch() throws Exception {
        TerminalSearchActivity screen = (TerminalSearchActivity) start(new Intent(app, TerminalSearchActivity.class));
        GoogleMap map = map(screen);
        waitFor(() -> map.getMarkers().size() == 5);

        screen.findViewById(R.id.clRadius).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // The radius dialog is an androidx AlertDialog, not the framework one that
        // ShadowAlertDialog tracks, so it is taken from ShadowDialog.getLatestDialog and cast.
        androidx.appcompat.app.AlertDialog radius = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) radius.findViewById(R.id.npRadius)).setValue(7);
        radius.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Picker value 7 is expected to give 200 miles: the wait is for one circle of 200 × 1609 =
        // 321800 metres, and the label must read "200 mi".
        waitFor(() -> map.getCircles().size() == 1 && map.getCircles().get(0).getRadius() == 200 * 1609);
        assertEquals("200 mi", ((TextView) screen.findViewById(R.id.tvFilterRadius)).getText().toString());
        // Widening to 200 miles brings in a fifth terminal at 39.7530,-86.2300, which sorts first.
        assertEquals(List.of("39.7530,-86.2300", JOLIET, GARY, CHICAGO, MILWAUKEE), terminalMarkers(map));

        // A long press moves the search centre to the pressed point and keeps the 200-mile radius;
        // two terminals fall inside it there.
        map.longClickMap(new LatLng(32.7767, -96.7970));
        assertCircle(map, "32.7767,-96.7970", 200);
        assertEquals(List.of("32.7900,-97.3500", "32.8140,-96.8790"), terminalMarkers(map));

        // The search view starts an autocomplete request; the test opens that activity itself,
        // types the query, presses search and hands the result back to the screen.
        screen.findViewById(R.id.actionbar_searchview).performClick();
        Intent request = nextStarted();
        Activity places = start(request);
        ((EditText) places.findViewById(AutocompleteActivity.QUERY_ID)).setText("Milwaukee");
        places.findViewById(AutocompleteActivity.SEARCH_ID).performClick();
        returnResult(places, screen);
        // The circle moves to the point found for "Milwaukee", still at 200 miles, and the four
        // original terminals are in range again.
        assertCircle(map, "43.0389,-87.9065", 200);
        assertEquals(List.of(JOLIET, GARY, CHICAGO, MILWAUKEE), terminalMarkers(map));
    }

    @Test
    public void grantingLocationRedrawsTheSearchAroundTheDevice() throws Exception {
        // With location denied, the screen first searches around the default point and shows the
        // same five markers as with no fix.
        shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        TerminalSearchActivity screen = (TerminalSearchActivity) start(new Intent(app, TerminalSearchActivity.class));
        GoogleMap map = map(screen);
        waitFor(() -> map.getMarkers().size() == 5);

        Location indianapolis = new Location(LocationManager.GPS_PROVIDER);
        indianapolis.setLatitude(39.7684);
        indianapolis.setLongitude(-86.1581);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, indianapolis);
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // A last fix is set and the permission granted before the result callback is called
        // directly, as the system would call it after a permission prompt, with request code 1.
        screen.onRequestPermissionsResult(1, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Two markers: the search marker and the one terminal within 100 miles of the device fix.
        waitFor(() -> map.getMarkers().size() == 2);
        assertCircle(map, "39.7684,-86.1581", 100);
        assertEquals(List.of("39.7530,-86.2300"), terminalMarkers(map));
    }

    @Test
    public void terminalLookupListsTheMatchesAndDoneHandsIdAndLabelToTheFilter() throws Exception {
        // The lookup below is sent to the test server, so a signed-in token is set before the
        // filter screen opens.
        signIn("tok-aagent-91bc");
        Activity filter = start(new Intent(app, TractorSearchFilterActivity.class));
        filter.findViewById(R.id.clTractorTerminal).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog lookup = ShadowAlertDialog.getLatestAlertDialog();

        ((EditText) lookup.findViewById(R.id.txtTerminal)).setText("chic");
        ListView list = lookup.findViewById(R.id.lvTerminal);
        waitFor(() -> list.getAdapter() != null);
        // The typed "chic" is sent upper-cased as "CHIC" on the terminals/lookup path.
        assertTrue(server.requests.contains("GET terminals/lookup?searchStr=CHIC"));
        assertEquals(1, list.getAdapter().getCount());
        // Rows read as id, dash, name; picking this one and pressing the positive button must put
        // the whole label on the filter and only the id, 110, in the result extra
        // mParamTerminalId.
        assertEquals("110 - CHICAGO IL", list.getAdapter().getItem(0));
        list.performItemClick(listRow(list, 0), 0, 0);
        lookup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);

        assertEquals("110 - CHICAGO IL", ((TextView) filter.findViewById(R.id.tvFilterTractorTerminal)).getText().toString());
        filter.findViewById(R.id.clApplyFilter).performClick();
        assertEquals("110", shadowOf(filter).getResultIntent().getStringExtra("mParamTerminalId"));
    }

    @Test
    public void aNewLookupAnswerDropsThePickFromTheOldList() throws Exception {
        signIn("tok-aagent-91bc");
        Activity filter = start(new Intent(app, TractorSearchFilterActivity.class));
        filter.findViewById(R.id.clTractorTerminal).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog lookup = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = lookup.findViewById(R.id.lvTerminal);

        ((EditText) lookup.findViewById(R.id.txtTerminal)).setText("j");
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        list.performItemClick(listRow(list, 1), 1, 1);
        ((EditText) lookup.findViewById(R.id.txtTerminal)).setText("jx");
        waitFor(() -> list.getAdapter().getCount() == 0);
        lookup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        // The label stays empty after the positive button, so a pick made from a list that a newer
        // answer replaced is not kept.
        assertEquals("", ((TextView) filter.findViewById(R.id.tvFilterTractorTerminal)).getText().toString());
    }

    @Test
    public void leftBeforeTheMapIsReadyTheSearchComesBackWithIt() throws Exception {
        // The first activity is resumed but never made visible, and it is destroyed with its state
        // saved before the map is asked for.
        ActivityController<TerminalSearchActivity> controller = Robolectric.buildActivity(TerminalSearchActivity.class)
                .create().start().postCreate(null).resume();
        Bundle saved = new Bundle();
        controller.pause().stop().saveInstanceState(saved).destroy(); // left before the map came
        // A fresh activity restored from that bundle and made visible must still draw the default
        // search once its map is ready.
        TerminalSearchActivity again = Robolectric.buildActivity(TerminalSearchActivity.class)
                .create(saved).start().restoreInstanceState(saved).postCreate(saved).resume().visible().get();
        GoogleMap map = map(again);
        waitFor(() -> map.getMarkers().size() == 5);
        assertCircle(map, "41.8781,-87.6298", 100);
    }

    @Test
    public void grantingLocationBeforeTheMapIsReadyDrawsTheSearchAroundTheDeviceOnceItIs() throws Exception {
        // Unlike the earlier location test, the permission result arrives before visible() and
        // before the map is fetched; the search must still centre on the device fix once the map
        // arrives.
        shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<TerminalSearchActivity> controller = Robolectric.buildActivity(TerminalSearchActivity.class)
                .create().start().postCreate(null).resume();
        Location indianapolis = new Location(LocationManager.GPS_PROVIDER);
        indianapolis.setLatitude(39.7684);
        indianapolis.setLongitude(-86.1581);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, indianapolis);
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        controller.get().onRequestPermissionsResult(1, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        GoogleMap map = map(controller.visible().get());
        waitFor(() -> map.getMarkers().size() == 2);
        assertCircle(map, "39.7684,-86.1581", 100);
    }

    private static GoogleMap map(TerminalSearchActivity screen) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null);
        return map[0];
    }

    private static String at(LatLng position) {
        // Locale.US keeps the decimal separator a dot; %.4f rounds, so for example 41.87811 gives
        // "41.8781".
        return String.format(Locale.US, "%.4f,%.4f", position.latitude, position.longitude);
    }

    /** The terminal markers' positions (the search marker left out), sorted. */
    private static List<String> terminalMarkers(GoogleMap map) {
        List<String> positions = new ArrayList<>();
        for (Marker marker : map.getMarkers())
            if (!BitmapDescriptorFactory.fromResource(R.drawable.search_loc_marker).equals(marker.getIcon()))
                positions.add(at(marker.getPosition()));
        Collections.sort(positions);
        return positions;
    }

    private static Marker marker(GoogleMap map, String position) {
        // Returns the first marker whose rounded position matches, so markers sharing a
        // four-decimal point are not told apart; the AssertionError makes a missing marker fail
        // the test.
        for (Marker marker : map.getMarkers())
            if (at(marker.getPosition()).equals(position)) return marker;
        throw new AssertionError("no marker at " + position);
    }

    private static void assertCircle(GoogleMap map, String center, int miles) {
        // Exactly one circle, its centre compared to four decimals and its radius as miles × 1609
        // with zero tolerance (100 gives 160900.0); a marker must also sit on the centre.
        assertEquals(1, map.getCircles().size());
        Circle circle = map.getCircles().get(0);
        assertEquals(center, at(circle.getCenter()));
        assertEquals(miles * 1609, circle.getRadius(), 0);
        marker(map, center); // the search marker
    }

}
