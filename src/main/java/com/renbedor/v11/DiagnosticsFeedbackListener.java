/*
 * Click listener that opens the owner activity's feedback dialog by calling its feedback method.
 */
package com.renbedor.v11;

import android.view.View;

class DiagnosticsFeedbackListener implements View.OnClickListener {
    final DiagnosticsActivity owner;

    DiagnosticsFeedbackListener(DiagnosticsActivity currentOwner) {
        owner = currentOwner;
    }

    @Override
    public void onClick(View v) {
        owner.feedback();
    }
}
