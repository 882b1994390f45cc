package program;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import com.daltavex.bitsensorctrlcenter.bitbasic.ui.SimpleCodeDialog;

/**
 * Save button of the rule editor: hands the rule's fields to SimpleCodeDialog.confirmSave.
 */
public class SaveClickListener implements DialogInterface.OnClickListener {
    private final EditText editTextVar1;
    private final EditText editTextVar2;
    private final EditText editTextVar3;
    private final EditText editTextVal1;
    private final EditText editTextVal2;
    private final EditText editTextVal3;
    private final Activity activity;
    private final Spinner spinnerOps;

    public SaveClickListener(EditText editTextVar1, EditText editTextVar2, EditText editTextVar3,
                             EditText editTextVal1, EditText editTextVal2, EditText editTextVal3,
                             Activity activity, Spinner spinnerOps) {
        this.editTextVar1 = editTextVar1;
        this.editTextVar2 = editTextVar2;
        this.editTextVar3 = editTextVar3;
        this.editTextVal1 = editTextVal1;
        this.editTextVal2 = editTextVal2;
        this.editTextVal3 = editTextVal3;
        this.activity = activity;
        this.spinnerOps = spinnerOps;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SimpleCodeDialog.confirmSave(editTextVar1, editTextVar2, editTextVar3, editTextVal1, editTextVal2,
                editTextVal3, activity, spinnerOps, dialog, which);
    }
}
