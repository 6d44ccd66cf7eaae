/*
 * Follows a car route on the sample city's graph through the navigator. Route choice and
 * generation use GetDirectionsActivityTest's static helpers, and moveTo feeds GPS fixes that drive
 * the hints, the spoken turns, leaving the route and arriving. Turn voice is switched on through
 * Prefs before the map opens, and the spoken lines are read from the last TextToSpeech instance.
 */
package com.beldario.appid903.fragments;

import android.widget.ImageView;

import com.beldario.appid903.R;
import com.beldario.appid903.activities.SearchGlActivity;
import com.beldario.appid903.helper.Prefs;
import com.beldario.appid903.testutil.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;

import static com.beldario.appid903.activities.GetDirectionsActivityTest.chooseRoute;
import static com.beldario.appid903.activities.GetDirectionsActivityTest.generate;
import static com.beldario.appid903.activities.GetDirectionsActivityTest.moveTo;
import static com.beldario.appid903.activities.GetDirectionsActivityTest.openMap;
import static com.beldario.appid903.activities.MapScreen.click;
import static com.beldario.appid903.activities.MapScreen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Turn-by-turn guidance on the sample city's graph: from Torņa iela to the Freedom Monument by car
 * (straight on, then left into Brīvības bulvāris), fed with GPS fixes along the way.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigatorFragmentTest {

    @Test
    public void followsTheDriveAndSpeaksEachTurn() throws Exception {
        // Switched on before the map is built; the list of spoken lines checked below depends on
        // it.
        Prefs.setIsTurnEnabled(true);
        SearchGlActivity screen = openMap(56.9512, 24.1076).get();
        chooseRoute(screen, "freedom");
        generate(screen);
        // The planned trip is under one kilometre and is shown with two decimals.
        assertTrue(text(screen, R.id.navigator_total_distance), text(screen, R.id.navigator_total_distance).matches("0\\.\\d\\d km"));

        click(screen, R.id.navigator_go);
        // A fix short of the junction makes the left turn the next hint, with its distance as two
        // digits of metres.
        moveTo(56.9508, 24.1110);
        assertEquals("turn left onto Brīvības bulvāris", text(screen, R.id.navigator_next_hint_text));
        assertTrue(text(screen, R.id.navigator_next_hint_dist).matches("\\d\\d m"));
        // The hint icon must come from the left-turn drawable.
        assertEquals(R.drawable.left, shadowOf(((ImageView) screen.findViewById(R.id.navigator_hint_iv)).getDrawable()).getCreatedFromResId());
        // Both the opening instruction and the coming turn have been spoken, in that order.
        assertEquals(Arrays.asList("continue onto Torņa iela", "turn left onto Brīvības bulvāris"),
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList());

        moveTo(56.9437, 24.1160); // the market, off the route
        // Being away from the route shows the reload bar.
        assertTrue(screen.findViewById(R.id.navigator_reload_root).isShown());
        click(screen, R.id.navigator_reload);
        // The route is calculated again from here.
        assertTrue(Host.settle(() -> screen.findViewById(R.id.navigator_total_distance) != null
                && text(screen, R.id.navigator_total_distance).matches("1\\.\\d\\d km")));

        click(screen, R.id.navigator_go);
        moveTo(56.9515, 24.1133); // arrived
        // Arrival is spoken, and the navigator fragment is removed.
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList().contains("arrive at destination"));
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("navigator_fragment"));
    }
}
