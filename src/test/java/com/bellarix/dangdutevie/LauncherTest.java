/*
 * Builds the launcher activity through its full lifecycle and checks that its list shows five
 * screen titles, with the Audio611181 screen's title third, and that a click on that row starts
 * the class named at the same position of activity_000_classes.
 */
package com.bellarix.dangdutevie;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void listsTheScreensByTitleAndOpensTheChosenOne() {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        // The list is the first child of the content view.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        String[] classes = launcher.getResources().getStringArray(R.array.activity_000_classes);
        assertEquals(5, list.getCount());
        assertEquals(launcher.getString(R.string.Audio611181_activity_title), list.getItemAtPosition(2));

        // Position and id are both 2; no row view is needed.
        list.performItemClick(null, 2, 2);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(classes[2], started.getComponent().getClassName());
    }
}
