/*
 * Checks that the attribute id arrays in ThemeAttributes hold the app's own R.attr ids, in the
 * order given in the comments of this test. It also checks that those ids and the app name resolve
 * through the Application's Resources under Robolectric.
 */
package com.obronex.sonoapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import app.meter.ThemeAttributes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void themeAttributeIdsAreTheAttributesTheViewsRead() {
        // BigButton: left button text, right button text, main text
        assertArrayEquals(new int[] {R.attr.leftButtonText, R.attr.rightButtonText, R.attr.buttonText},
                ThemeAttributes.ATTRS_PRIMARY);
        // Header: title, left icon, right icon
        assertArrayEquals(new int[] {R.attr.headerTitle, R.attr.headerLeftIcon, R.attr.headerRightIcon},
                ThemeAttributes.ATTRS_SECONDARY);
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // Entry 2 of the primary array is the main button text, so its entry name is buttonText;
        // the full resource name adds the package and type, as package:attr/headerTitle.
        assertEquals("buttonText", res.getResourceEntryName(ThemeAttributes.ATTRS_PRIMARY[2]));
        assertEquals("com.obronex.sonoapp:attr/headerTitle", res.getResourceName(ThemeAttributes.ATTRS_SECONDARY[0]));
        assertEquals("Sono App", res.getString(R.string.app_name));
    }
}
