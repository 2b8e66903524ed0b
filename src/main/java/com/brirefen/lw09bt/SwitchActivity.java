/*
 * Lets the user edit the settings of two switches. Each switch is held as a mode byte and an
 * address byte, which arrive as the MODE_SW0/ADDR_SW0 and MODE_SW1/ADDR_SW1 extras of the starting
 * intent. onCreate reads those bytes, wires the spinner listeners, then has SetActivityElements
 * decode the bytes into spinner selections. The listeners enable or disable dependent spinners and
 * rebuild an address list whenever its address mode changes. Saving runs SetReturnValues to
 * re-encode the spinners and returns the four bytes with RESULT_OK, while abort and the home arrow
 * return the current field values with RESULT_CANCELED.
 */
package com.brirefen.lw09bt;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

public class SwitchActivity extends AppCompatActivity {
    /**
     * Mode bytes for switch 1 and 2: the low three bits hold a function code and bits 4 to 7 a
     * scene index. For switch 1 the code equals the function spinner position; for switch 2 it is
     * that position plus 2.
     */
    public byte m_DaliMode1;
    public byte m_DaliMode2;
    /**
     * Address bytes: 0xFE means all, bit 7 set marks a group with its index in bits 1 to 4 (0 to
     * 15), otherwise a single address with its index in bits 1 to 6 (0 to 63). Group 3 encodes as
     * (3<<1)|0x80 = 0x86.
     */
    public byte m_DaliAdr1;
    public byte m_DaliAdr2;
    private Spinner m_SpinAdr1;
    private Spinner m_SpinAdrMode1;
    private Spinner m_SpinAdr2;
    private Spinner m_SpinAdrMode2;
    private Spinner m_SpinFunction1;
    private Spinner m_SpinScene1;
    private Spinner m_SpinFunction2;
    private Spinner m_SpinScene2;
    private List<String> m_spinnerArray =  new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch);
        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_action_back);
        actionBar.setDisplayShowHomeEnabled(true);
        // Missing extras default to 0, which for switch 1 decodes as function position 0 and
        // single address 0.
        Intent data = getIntent();
        m_DaliMode1 = data.getByteExtra("MODE_SW0", (byte)0);
        m_DaliAdr1 = data.getByteExtra("ADDR_SW0", (byte)0);
        m_DaliMode2 = data.getByteExtra("MODE_SW1", (byte)0);
        m_DaliAdr2 = data.getByteExtra("ADDR_SW1", (byte)0);

        m_SpinAdr1 = (Spinner)findViewById(R.id.sw1_spinner_adr);
        m_SpinAdrMode1 = (Spinner)findViewById(R.id.sw1_spinner_adr_mode);
        m_SpinFunction1 = (Spinner)findViewById(R.id.sw1_spinner_function);
        m_SpinScene1 = (Spinner)findViewById(R.id.sw1_spinner_scene);
        m_SpinAdr2 = (Spinner)findViewById(R.id.sw2_spinner_adr);
        m_SpinAdrMode2 = (Spinner)findViewById(R.id.sw2_spinner_adr_mode);
        m_SpinFunction2 = (Spinner)findViewById(R.id.sw2_spinner_function);
        m_SpinScene2 = (Spinner)findViewById(R.id.sw2_spinner_scene);

        // Function 1 decides which controls are usable: positions 0 and 1 disable scene 1 and
        // every switch-2 control, 4 and 5 enable scene 1, and 2, 3 and 6 keep scene 1 off.
        // Whenever switch 2 is enabled, its scene spinner is turned on only if function 2 sits at
        // position 2 or 3.
        m_SpinFunction1.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                switch (position){
                    case 0: case 1:
                        m_SpinScene1.setEnabled(false);
                        m_SpinFunction2.setEnabled(false);
                        m_SpinAdrMode2.setEnabled(false);
                        m_SpinAdr2.setEnabled(false);
                        m_SpinScene2.setEnabled(false);
                        break;
                    case 2: case 3:
                        m_SpinScene1.setEnabled(false);
                        m_SpinFunction2.setEnabled(true);
                        m_SpinAdrMode2.setEnabled(true);
                        m_SpinAdr2.setEnabled(true);
                        if((m_SpinFunction2.getSelectedItemPosition() == 2) || (m_SpinFunction2.getSelectedItemPosition() == 3)){
                            m_SpinScene2.setEnabled(true);
                        }
                        break;
                    case 4: case 5:
                        m_SpinScene1.setEnabled(true);
                        m_SpinFunction2.setEnabled(true);
                        m_SpinAdrMode2.setEnabled(true);
                        m_SpinAdr2.setEnabled(true);
                        if((m_SpinFunction2.getSelectedItemPosition() == 2) || (m_SpinFunction2.getSelectedItemPosition() == 3)){
                            m_SpinScene2.setEnabled(true);
                        }
                        break;
                    case 6:
                        m_SpinScene1.setEnabled(false);
                        m_SpinFunction2.setEnabled(true);
                        m_SpinAdrMode2.setEnabled(true);
                        m_SpinAdr2.setEnabled(true);
                        if((m_SpinFunction2.getSelectedItemPosition() == 2) || (m_SpinFunction2.getSelectedItemPosition() == 3)){
                            m_SpinScene2.setEnabled(true);
                        }
                        break;
                    default:
                        break;

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
        // Position 0 (all) swaps in the one-entry "all" list and sets the address byte to 0xFE at
        // once. Positions 1 and 2 rebuild a 16- or 64-entry list and preselect the index decoded
        // from the current address byte.
        m_SpinAdrMode1.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                switch (position){
                    case 0:
                        FillSpinnerSimple(m_SpinAdr1);
                        m_SpinAdr1.setEnabled(true);
                        m_DaliAdr1 = (byte)0xFE;
                        break;
                    case 1:
                        m_SpinAdr1.setEnabled(true);

                        // Mask 0x1E keeps bits 1 to 4, so the index is 0 to 15 and fits the 16
                        // entries. Coming from all (0xFE, -2 as an int) it gives 0x1E>>1 = 15.
                        FillSpinner(16, (m_DaliAdr1&0x1E)>>1, m_SpinAdr1);
                        break;
                    case 2:
                        m_SpinAdr1.setEnabled(true);

                        // Mask 0x7E keeps bits 1 to 6, giving 0 to 63. From 0xFE it gives 63, and
                        // from group byte 0x86 it gives 3.
                        FillSpinner(64, (m_DaliAdr1&0x7E)>>1, m_SpinAdr1);
                        break;
                    default:

                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        // Scene 2 is usable only for positions 2 and 3, which store function codes 4 and 5, the
        // same codes that carry a scene on switch 1.
        m_SpinFunction2.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                switch (position){
                    case 0: case 1:
                        m_SpinScene2.setEnabled(false);
                        break;
                    case 2: case 3:
                        m_SpinScene2.setEnabled(true);
                        break;
                    case 4:
                        m_SpinScene2.setEnabled(false);
                        break;
                    default:

                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
        // Mirrors the switch-1 address mode listener, except that choosing all leaves the address
        // spinner's enabled state as it was.
        m_SpinAdrMode2.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                switch (position){
                    case 0:
                        FillSpinnerSimple(m_SpinAdr2);
                        m_DaliAdr2 = (byte)0xFE;
                        break;
                    case 1:
                        m_SpinAdr2.setEnabled(true);
                        FillSpinner(16, (m_DaliAdr2&0x1E)>>1, m_SpinAdr2);
                        break;
                    case 2:
                        m_SpinAdr2.setEnabled(true);
                        FillSpinner(64, (m_DaliAdr2&0x7E)>>1, m_SpinAdr2);
                        break;
                    default:

                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
        // Decodes the incoming bytes only after every spinner is found and every listener is
        // attached.
        SetActivityElements();
    }

    /**
     * The home arrow acts like the abort button: the fields go back with RESULT_CANCELED, and the
     * spinners are not read.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean r;
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent output = new Intent();
                output.putExtra("MODE_SW0", m_DaliMode1);
                output.putExtra("ADDR_SW0", m_DaliAdr1);
                output.putExtra("MODE_SW1", m_DaliMode2);
                output.putExtra("ADDR_SW1", m_DaliAdr2);
                setResult(RESULT_CANCELED, output);
                finish();
                r = true;
                break;

            default:
                r = super.onOptionsItemSelected(item);
                break;

        }
        return r;
    }


    /**
     * Clears the old adapter, then installs a one-entry "all" list and selects it.
     */
    private void FillSpinnerSimple(Spinner spin){
        List<String> spinnerArray =  new ArrayList<String>();
        spin.setAdapter(null);
        spinnerArray.add("all");

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_dropdown_item, spinnerArray);

        spin.setAdapter(adapter);
        spin.setSelection(0);
    }

    /**
     * Fills spin with the labels "0" to count-1 and selects sel. Callers keep sel below count by
     * masking, since setSelection takes a list position.
     */
    private void FillSpinner(int count, int sel, Spinner spin){
        List<String> spinnerArray =  new ArrayList<String>();
        spin.setAdapter(null);
        for (int i = 0; i < count; i++) {
            spinnerArray.add(Integer.toString(i));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_dropdown_item, spinnerArray);

        spin.setAdapter(adapter);
        spin.setSelection(sel);

    }

    /**
     * Rebuilds all four bytes from the spinners, zeroing the fields first so no bits of the
     * incoming values survive. Example: switch 1 in group 3 with function 5 and scene 2 gives
     * address 0x86 and mode (2<<4)|5 = 0x25.
     */
    private void SetReturnValues(){
        m_DaliAdr1=0;
        m_DaliMode1=0;
        m_DaliAdr2=0;
        m_DaliMode2=0;
        switch(m_SpinAdrMode1.getSelectedItemPosition()){
            case 1:
                m_DaliAdr1=(byte)((m_SpinAdr1.getSelectedItemPosition()<<1)|0x80); //group
                break;
            case 2:
                m_DaliAdr1=(byte)((m_SpinAdr1.getSelectedItemPosition()<<1)|0x00); //address
                break;
            // Position 0 (all) and any other unlisted position fall back to 0xFE.
            default:
                m_DaliAdr1=(byte)0xFE;//all
                break;
        }
        // Only functions 4 and 5 carry a scene. The others keep just the low three bits, so
        // position 6 stores 6.
        if((m_SpinFunction1.getSelectedItemPosition() == 4) || (m_SpinFunction1.getSelectedItemPosition() == 5)){
            m_DaliMode1 = (byte)((m_SpinScene1.getSelectedItemPosition()<<4)|m_SpinFunction1.getSelectedItemPosition());
        }else {
            m_DaliMode1 = (byte)(m_SpinFunction1.getSelectedItemPosition()&0x07);
        }
        ////////////////////////////
        switch(m_SpinAdrMode2.getSelectedItemPosition()){
            case 1:
                m_DaliAdr2=(byte)((m_SpinAdr2.getSelectedItemPosition()<<1)|0x80); //group
                break;
            case 2:
                m_DaliAdr2=(byte)((m_SpinAdr2.getSelectedItemPosition()<<1)|0x00); //address
                break;
            default:
                m_DaliAdr2=(byte)0xFE;//all
                break;
        }
        // Switch-2 positions are offset by 2 to form the code. Position 3 with scene 7 gives
        // (7<<4)|(3+2) = 0x75, and position 0 gives 2.
        if((m_SpinFunction2.getSelectedItemPosition() == 2) || (m_SpinFunction2.getSelectedItemPosition() == 3)){
            m_DaliMode2 = (byte)((m_SpinScene2.getSelectedItemPosition()<<4)|(m_SpinFunction2.getSelectedItemPosition()+2));
        }else {
            m_DaliMode2 = (byte)((m_SpinFunction2.getSelectedItemPosition()+2)&0x07);
        }
    }
    /**
     * Re-encodes from the spinners before building the result, so RESULT_OK carries what is shown
     * on screen.
     */
    public void onClickSaveBtn(View view) {
        SetReturnValues();
        Intent output = new Intent();
        output.putExtra("MODE_SW0", m_DaliMode1);
        output.putExtra("ADDR_SW0", m_DaliAdr1);
        output.putExtra("MODE_SW1", m_DaliMode2);
        output.putExtra("ADDR_SW1", m_DaliAdr2);
        setResult(RESULT_OK, output);
        finish();
    }

    /**
     * Returns the fields as they stand: the incoming bytes, unless an address-mode change to all
     * has already set an address to 0xFE.
     */
    public void onClickAbortBtn(View view) {
        Intent output = new Intent();
        output.putExtra("MODE_SW0", m_DaliMode1);
        output.putExtra("ADDR_SW0", m_DaliAdr1);
        output.putExtra("MODE_SW1", m_DaliMode2);
        output.putExtra("ADDR_SW1", m_DaliAdr2);
        setResult(RESULT_CANCELED, output);
        finish();
    }

    /**
     * Reverses SetReturnValues: selects each function from the low three bits and picks the
     * address mode from 0xFE or bit 7. It then refills the address list with the decoded index and
     * selects the scene from bits 4 to 7. Example: address 0x86 selects group mode with index 3.
     */
    public void SetActivityElements(){
        // Scene 1 is usable only for codes 4 and 5, the same rule the function-1 listener applies.
        m_SpinFunction1.setSelection(m_DaliMode1&0x07);
        if(((m_DaliMode1&0x07) == 4) || ((m_DaliMode1&0x07) == 5)){
            m_SpinScene1.setEnabled(true);
        }else{
            m_SpinScene1.setEnabled(false);
        }

        if(m_DaliAdr1==(byte)0xFE){//all
            FillSpinnerSimple(m_SpinAdr1);
            m_SpinAdrMode1.setSelection(0);
            // In all mode the switch-1 address spinner is disabled here.
            m_SpinAdr1.setEnabled(false);
        }else {
            if((m_DaliAdr1&0x80)==0x80){
                FillSpinner(16, (m_DaliAdr1&0x1E)>>1, m_SpinAdr1); // group
                m_SpinAdrMode1.setSelection(1);
                m_SpinAdr1.setEnabled(true);
            }else{
                FillSpinner(64, (m_DaliAdr1&0x7E)>>1, m_SpinAdr1); // address
                m_SpinAdrMode1.setSelection(2);
                m_SpinAdr1.setEnabled(true);
            }
        }
        // The scene is restored even when its spinner is disabled. The 0x0F mask undoes sign
        // extension: byte 0xA5 is -91, >>4 gives -6, and masking yields 10.
        m_SpinScene1.setSelection((m_DaliMode1>>4)&0x0F);
        ///////////////////////////
        m_SpinFunction2.setSelection((m_DaliMode2&0x07)-2);
        // Positions 2 and 3 here are stored codes 4 and 5, the scene-capable ones.
        if((((m_DaliMode2&0x07)-2) == 2) || ((m_DaliMode2&0x07)-2) == 3){
            m_SpinScene2.setEnabled(true);
        }else{
            m_SpinScene2.setEnabled(false);
        }

        // Unlike switch 1, the switch-2 address spinner's enabled state is not changed here.
        if(m_DaliAdr2==(byte)0xFE){//all
            FillSpinnerSimple(m_SpinAdr2);
            m_SpinAdrMode2.setSelection(0);
        }else {
            if((m_DaliAdr2&0x80)==0x80){
                FillSpinner(16, (m_DaliAdr2&0x1E)>>1, m_SpinAdr2); // group
                m_SpinAdrMode2.setSelection(1);
            }else{
                FillSpinner(64, (m_DaliAdr2&0x7E)>>1, m_SpinAdr2); // address
                m_SpinAdrMode2.setSelection(2);
            }
        }
        m_SpinScene2.setSelection((m_DaliMode2>>4)&0x0F);
    }

}
