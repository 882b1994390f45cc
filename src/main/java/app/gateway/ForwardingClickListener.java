/*
 * Turns a click on the gateway edit dialog into one call to
 * GatewayListController.submitEditDialog. The listener holds everything that call needs: the
 * dialog's input fields, the service, a flag, an extras map and the dialog itself. On a click it
 * passes all of them through, along with the clicked view.
 */
package app.gateway;

import android.view.View;
import android.widget.EditText;

import com.daltavex.bitcore.LocalService;

import java.util.HashMap;

import dialogs.AppDialog;

/**
 * Every field is final and set once by the constructor, so each click submits the same field
 * objects. What is read from them is whatever the user has typed at the moment of the click.
 */
public final class ForwardingClickListener implements View.OnClickListener {
    public final GatewayListController owner;
    public final EditText nameInput;
    public final LocalService service;
    public final EditText addressInput;
    public final EditText portInput;
    public final EditText userInput;
    public final boolean flag;
    public final HashMap extras;
    public final EditText hostInput;
    public final EditText keyInput;
    public final EditText secretInput;
    public final AppDialog dialogHelper;

    public ForwardingClickListener(GatewayListController owner, EditText nameInput, LocalService service, EditText addressInput, EditText portInput, EditText userInput, boolean flag, HashMap extras, EditText hostInput, EditText keyInput, EditText secretInput, AppDialog dialogHelper) {
        this.owner = owner;
        this.nameInput = nameInput;
        this.service = service;
        this.addressInput = addressInput;
        this.portInput = portInput;
        this.userInput = userInput;
        this.flag = flag;
        this.extras = extras;
        this.hostInput = hostInput;
        this.keyInput = keyInput;
        this.secretInput = secretInput;
        this.dialogHelper = dialogHelper;
    }

    @Override
    public final void onClick(View view) {
        // The arguments go in constructor order, with the clicked view last, so this order must
        // match submitEditDialog's parameter list.
        GatewayListController.submitEditDialog(this.owner, this.nameInput, this.service, this.addressInput, this.portInput, this.userInput, this.flag, this.extras, this.hostInput, this.keyInput, this.secretInput, this.dialogHelper, view);
    }
}
