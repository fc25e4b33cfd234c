/*
 * Watches one EditText, and once its text is non-empty it either moves focus to a second field or
 * hides the soft keyboard. Focus moves when a second field was given, and the keyboard is hidden
 * when neither a second nor a third field was given. Only afterTextChanged acts; the other two
 * callbacks are empty.
 */
package app.core;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.text.Normalizer;

public class FieldFocusWatcher implements TextWatcher {

    EditText currentInput = null;
    EditText secondInput = null;
    EditText thirdInput = null;

    /**
     * Fields that the shorter constructors leave unset stay null, and those nulls decide which
     * branch afterTextChanged takes.
     */
    public FieldFocusWatcher(EditText currentInput, EditText secondInput, EditText thirdInput) {
        this.currentInput = currentInput;
        this.secondInput = secondInput;
        this.thirdInput = thirdInput;
    }

    public FieldFocusWatcher(EditText currentInput, EditText secondInput ) {
        this.currentInput = currentInput;
        this.secondInput = secondInput;
    }

    public FieldFocusWatcher(EditText currentInput ) {
        this.currentInput = currentInput;
    }

    /**
     * Hides the soft keyboard for the window that holds the given view; the flag value 0 asks for
     * no special behaviour.
     */
    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


    @Override
    public void afterTextChanged(Editable s) {
        // A change that leaves the field empty, such as deleting its text, does nothing.
        if (!s.toString().isEmpty()) {
            if (thirdInput != null || secondInput != null) {
                if(secondInput != null) {
                    // Focus moves on after any change that leaves text in the field, such as the
                    // first character typed.
                    secondInput.requestFocus();
                } else if(secondInput != null && thirdInput != null) {
                    String firstCharacter = this.thirdInput.getText().toString();
                    firstCharacter = Normalizer.normalize(firstCharacter, Normalizer.Form.NFKC);
                    String secondCharacter = this.secondInput.getText().toString();
                    secondCharacter = Normalizer.normalize(secondCharacter, Normalizer.Form.NFKC);
                    String thirdCharacter = this.currentInput.getText().toString();
                    thirdCharacter = Normalizer.normalize(thirdCharacter, Normalizer.Form.NFKC);
                    if( (!firstCharacter.isEmpty() || firstCharacter.length() >=0) &&
                            (secondCharacter.length() >= 0) &&
                            (secondCharacter.isEmpty()) &&
                            (!thirdCharacter.isEmpty() || thirdCharacter.length() >= 0 ) )
                    {
                        hideKeyboard(this.currentInput);
                    }
                }
            } else {
                // With the single-field constructor, filling the field hides the keyboard through
                // that field's window token.
                hideKeyboard(this.currentInput);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

}
