/*
 * Robolectric tests of the push-button settings page. MainActivity opens SwitchActivity for a
 * result and passes the two buttons' mode and address bytes as MODE_SW0, ADDR_SW0, MODE_SW1 and
 * ADDR_SW1 extras. The spinners decode those bytes, and Save returns them re-encoded; MainActivity
 * then sends them to the LW09 as one frame. Tests that need a device go through
 * MainActivityTest.connect(), and finish() hands the result back through receiveResult.
 */
package com.brirefen.lw09bt;

import android.app.Activity;
import android.content.Intent;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static com.brirefen.lw09bt.MainActivityTest.connect;
import static com.brirefen.lw09bt.MainActivityTest.idle;
import static com.brirefen.lw09bt.MainActivityTest.select;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SwitchActivityTest
{
    /**
     * The order matches the positions given to assertShows: switch 1's four spinners, then switch
     * 2's.
     */
    static final int[] SPINNERS = {R.id.sw1_spinner_function, R.id.sw1_spinner_adr_mode, R.id.sw1_spinner_adr, R.id.sw1_spinner_scene,
            R.id.sw2_spinner_function, R.id.sw2_spinner_adr_mode, R.id.sw2_spinner_adr, R.id.sw2_spinner_scene};

    /** Menu Switches: the intent that MainActivity starts. */
    static ShadowActivity.IntentForResult openSwitches(MainActivity main)
    {
        shadowOf(main).clickMenuItem(R.id.action_switches);
        // Returns the intent that MainActivity passed to startActivityForResult, together with its
        // request code.
        return shadowOf(main).getNextStartedActivityForResult();
    }

    static SwitchActivity show(Intent intent)
    {
        SwitchActivity sw = Robolectric.buildActivity(SwitchActivity.class, intent).setup().get();
        idle();
        return sw;
    }

    static Spinner spinner(Activity activity, int id)
    {
        return (Spinner)activity.findViewById(id);
    }

    /** The positions of the eight spinners, switch 1 then switch 2: function, address mode, address, scene. */
    static void assertShows(SwitchActivity sw, int... positions)
    {
        // The index in the message shows which spinner failed.
        for (int i = 0; i < SPINNERS.length; i++)
            assertEquals("spinner " + i, positions[i], spinner(sw, SPINNERS[i]).getSelectedItemPosition());
    }

    /** Hands the finished SwitchActivity's result back to MainActivity. */
    static void finish(MainActivity main, ShadowActivity.IntentForResult started, SwitchActivity sw)
    {
        assertTrue(sw.isFinishing());
        // Calls MainActivity's result handling with the code and data that SwitchActivity set, as
        // the system would after the page finishes.
        shadowOf(main).receiveResult(started.intent, shadowOf(sw).getResultCode(), shadowOf(sw).getResultIntent());
    }

    @Test
    public void switchesRoundTripThroughLw09() throws Exception
    {
        MainActivity main = connect();
        ShadowActivity.IntentForResult started = openSwitches(main);
        // MainActivity must use request code 555 for this page.
        assertEquals(555, started.requestCode);
        SwitchActivity sw = show(started.intent);
        // The bytes from pair (0, 0xFE, 2, 0xFE) all show as position 0: address 0xFE means mode
        // all, and switch 2's function codes run two above its positions.
        assertShows(sw, 0, 0, 0, 0, 0, 0, 0, 0);

        select(sw, R.id.sw1_spinner_function, 4);
        select(sw, R.id.sw1_spinner_adr_mode, 1);
        select(sw, R.id.sw1_spinner_adr, 5);
        select(sw, R.id.sw1_spinner_scene, 3);
        sw.findViewById(R.id.btn_save).performClick();
        finish(main, started, sw);

        // Scene 3 and function 4 pack to 0x34, and group 5 is 0x80 | (5 << 1) = 0x8A; switch 2
        // keeps 2 and 0xFE.
        assertArrayEquals(new byte[] {64, 8, 0x34, (byte)0x8A, 2, (byte)0xFE}, Lw09StandIn.received.get(0));
        // The latest toast must show the OR of the three success flags as eight hex digits.
        assertEquals(String.format("Errorcode: 0x%08X", CustomBluetoothClass.ERRORCODE_SUCCESSWRITE
                | CustomBluetoothClass.ERRORCODE_SUCCESS | CustomBluetoothClass.SUCCESS_CONNECT), ShadowToast.getTextOfLatestToast());
        // showedToast looks at every toast shown, so the saved message may come before the
        // error-code toast.
        assertTrue(ShadowToast.showedToast(main.getString(R.string.msg_settings_saved)));

        // Reopening the page must show the saved settings for switch 1 and the defaults for switch
        // 2.
        assertShows(show(openSwitches(main).intent), 4, 1, 5, 3, 0, 0, 0, 0);
    }

    @Test
    public void spinnersDecodeAndEncodeButtonBytes()
    {
        Intent intent = new Intent();
        intent.putExtra("MODE_SW0", (byte)0x84);      // function 4, scene 8
        intent.putExtra("ADDR_SW0", (byte)0x4A);      // device 37
        intent.putExtra("MODE_SW1", (byte)0x25);      // code 5 = position 3, scene 2
        intent.putExtra("ADDR_SW1", (byte)0x86);      // group 3
        SwitchActivity sw = show(intent);

        // Switch 2's code 5 shows as position 3, and its group 3 shows as address mode 1, address
        // 3.
        assertShows(sw, 4, 2, 37, 8, 3, 1, 3, 2);
        assertTrue(spinner(sw, R.id.sw1_spinner_scene).isEnabled());
        assertTrue(spinner(sw, R.id.sw2_spinner_scene).isEnabled());

        select(sw, R.id.sw2_spinner_function, 4);
        // Function position 4 takes no scene, so switch 2's scene spinner is disabled.
        assertEquals(false, spinner(sw, R.id.sw2_spinner_scene).isEnabled());
        // Function 1 on switch 1 must disable switch 1's scene spinner and switch 2's function and
        // address spinners.
        select(sw, R.id.sw1_spinner_function, 1);
        for (int id : new int[] {R.id.sw1_spinner_scene, R.id.sw2_spinner_function, R.id.sw2_spinner_adr_mode, R.id.sw2_spinner_adr})
            assertEquals(false, spinner(sw, id).isEnabled());

        select(sw, R.id.sw2_spinner_adr_mode, 0);
        sw.findViewById(R.id.btn_save).performClick();
        Intent result = shadowOf(sw).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(sw).getResultCode());
        // Scenes of disabled spinners are left out, so switch 1 keeps only code 1 and device 0x4A.
        // Switch 2 becomes code 6 (position 4 plus 2) with no scene, and mode all encodes as 0xFE.
        assertArrayEquals(new byte[] {1, 0x4A, 6, (byte)0xFE}, new byte[] {result.getByteExtra("MODE_SW0", (byte)-1),
                result.getByteExtra("ADDR_SW0", (byte)-1), result.getByteExtra("MODE_SW1", (byte)-1), result.getByteExtra("ADDR_SW1", (byte)-1)});
    }

    @Test
    public void abortAndUpSendNothing() throws Exception
    {
        MainActivity main = connect();
        ShadowActivity.IntentForResult started = openSwitches(main);
        SwitchActivity sw = show(started.intent);
        select(sw, R.id.sw1_spinner_function, 6);
        // Abort must cancel even after a change has been made, so nothing is sent.
        sw.findViewById(R.id.btn_abort).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(sw).getResultCode());
        finish(main, started, sw);

        started = openSwitches(main);
        sw = show(started.intent);
        // android.R.id.home is the action bar's Up item.
        shadowOf(sw).clickMenuItem(android.R.id.home);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(sw).getResultCode());
        finish(main, started, sw);

        // Only writes to the frame characteristic are recorded, so an empty list shows that
        // neither cancel sent a settings frame.
        assertTrue(Lw09StandIn.received.isEmpty());
    }
}
