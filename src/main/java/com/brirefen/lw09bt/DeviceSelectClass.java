package com.brirefen.lw09bt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.ArrayList;

/**
 * Single-choice list dialog; the host activity receives the chosen position through
 * NoticeDialogListener.
 */
public class DeviceSelectClass extends DialogFragment
{
    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks. */
    public interface NoticeDialogListener
    {
        public void onDialogPositiveClick(int position);
        public void onDialogNegativeClick(int position);
    }

    private String          m_Title;
    private ArrayList<String> m_Array;
    private String          m_SelectedText;
    private int             m_Sel;
    NoticeDialogListener    m_Listener;

    public DeviceSelectClass()
    {
        m_Sel = 0;
    }

    // Override the Fragment.onAttach() method to instantiate the NoticeDialogListener
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try
        {
            // Instantiate the NoticeDialogListener so we can send events to the host
            m_Listener = (NoticeDialogListener) activity;
        }
        catch (ClassCastException e)
        {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
        }
    }

    public void SetDialogTitle(String title)
    {
        m_Title = title;
    }

    /**
     * Must be called before the dialog is created, because onCreateDialog reads the list.
     */
    public void SetArray(ArrayList array)
    {
        m_Array = array;
    }

    /**
     * Sets the initially checked row. It must be a valid index into the array, or -1 for no row
     * checked.
     */
    public void SetSelection(int sel)
    {
        m_Sel = sel;
    }

    public String GetSelectedText()
    {
        return  m_SelectedText;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("title", m_Title);
        outState.putStringArrayList("array", m_Array);
        outState.putInt("sel", m_Sel);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // A fragment recreated with the default constructor, e.g. on rotation, gets its title,
        // list and selection back from its saved state.
        if(savedInstanceState != null)
        {
            m_Title = savedInstanceState.getString("title");
            m_Array = savedInstanceState.getStringArrayList("array");
            m_Sel   = savedInstanceState.getInt("sel");
        }
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(m_Title);
        builder.setSingleChoiceItems(m_Array.toArray(new String[m_Array.size()]), m_Sel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Tapping a row only records it; the choice is reported when OK is
                        // pressed.
                        m_Sel = which;
                    }
                });

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Assigned before the listener runs, so GetSelectedText called inside
                        // onDialogPositiveClick returns this choice; null when no row is checked.
                        m_SelectedText = (m_Sel >= 0) ? m_Array.get(m_Sel) : null;
                        // Send the positive button event back to the host activity
                        m_Listener.onDialogPositiveClick(m_Sel);
                    }
                });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Send the negative button event back to the host activity
                        m_Listener.onDialogNegativeClick(-1);
                    }
                });

        return builder.create();
    }
}
