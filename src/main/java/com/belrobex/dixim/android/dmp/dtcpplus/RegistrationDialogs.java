/*
 * Builds the error dialog for a finished RegistrationTask: buildMessage derives a message, a hint
 * and a diagnostic string from the result, and createDialog passes all three to
 * MessageDialogFactory. The hint and diagnostic text travel through static fields, so buildMessage
 * must run just before they are read, and each call overwrites the values of the last one.
 */
package com.belrobex.dixim.android.dmp.dtcpplus;

import android.app.Activity;
import android.content.res.Resources;

import com.belrobex.dixim.android.definitions.DiximUrls;
import com.belrobex.dixim.android.dmp.MessageDialogFactory;
import com.belrobex.dixim.android.dmp.AppResources;
import com.belrobex.dixim.android.util.MessageDialogFragment;

public class RegistrationDialogs {
    /**
     * Written by buildMessage and read by createDialog; shared by every call in the process.
     */
    private static String hint = "";
    private static String diagnosticText = "";

    private static String buildMessage(Resources resources, RegistrationTask.RegistrationResult result) {
        String message;

        // Defaults come first: an LR code from the status, the generic message and hint, and the
        // getDmp41Url value followed by the support URL for that code. Statuses without a case
        // below, such as STATUS_FAILED or STATUS_INTERRUPTED (shown as "LR-1"), keep these
        // defaults.
        diagnosticText = DiximUrls.getDmp41Url();

        String errorText = ErrorCodes.formatLrCode(result.status);
        message = resources.getString(AppResources.string.registration_error_message, errorText);

        hint = resources.getString(AppResources.string.registration_error_hint);

        diagnosticText = diagnosticText + DiximUrls.getSupportErrorUrl(errorText);

        switch (result.status) {
            case RegistrationTask.RegistrationResult.STATUS_SOAP_ERROR:
                // Only error types 3 and 2 are matched; any other type keeps the "LR5" defaults.
                switch (result.soapError.getErrorType()) {
                    case 3:
                        // For an HTTP failure the code is the HT-prefixed status, and 403 gets its
                        // own texts. For example, status 404 gives "HT404", and diagnosticText
                        // becomes the getDmp41Url value plus the support URLs for "LR5" and
                        // "HT404".
                        errorText = ErrorCodes.formatHttpCode(result.soapError.getHttpStatus());

                        if (result.soapError.getHttpStatus() == 403) {
                            errorText = ErrorCodes.formatHttpCode(result.soapError.getHttpStatus());
                            message = resources.getString(AppResources.string.registration_forbidden_error_message, errorText);
                            hint = resources.getString(AppResources.string.registration_forbidden_error_hint);
                            diagnosticText = diagnosticText + DiximUrls.getSupportErrorUrl(errorText);
                        } else {
                            message = resources.getString(AppResources.string.registration_http_error_message, errorText);
                            hint = resources.getString(AppResources.string.registration_http_error_hint);
                            diagnosticText = diagnosticText + DiximUrls.getSupportErrorUrl(errorText);
                        }
                        break;

                    case 2:
                        // For a SOAP fault the code is the SO-prefixed SOAP error code.
                        errorText = ErrorCodes.formatSoapCode(result.soapError.getSoapErrorCode());
                        message = resources.getString(AppResources.string.registration_soap_error_message, errorText);
                        hint = resources.getString(AppResources.string.registration_soap_error_hint);
                        diagnosticText = diagnosticText + DiximUrls.getSupportErrorUrl(errorText);
                        break;
                }
                break;

            case RegistrationTask.RegistrationResult.STATUS_INIT_FAILED:
                errorText = ErrorCodes.formatLrCode(result.status);
                message = resources.getString(AppResources.string.registration_init_error_message, errorText);
                hint = resources.getString(AppResources.string.registration_init_error_hint);
                diagnosticText = diagnosticText + DiximUrls.getSupportErrorUrl(errorText);
                break;

            case RegistrationTask.RegistrationResult.STATUS_REGISTER_FAILED:
                errorText = ErrorCodes.formatLrCode(result.status);
                message = resources.getString(AppResources.string.registration_register_error_message, errorText);
                hint = resources.getString(AppResources.string.registration_register_error_hint);
                diagnosticText = diagnosticText + DiximUrls.getSupportErrorUrl(errorText);
                break;

            case RegistrationTask.RegistrationResult.STATUS_BIND_FAILED:
                // Replaces all three defaults, including the URL prefix, with text that ErrorCodes
                // chooses from detailCode.
                message = ErrorCodes.getErrorTitle(resources, result.detailCode);
                hint = ErrorCodes.getErrorMessage(resources, result.detailCode);
                diagnosticText = ErrorCodes.getDiagnosticText(resources, result.detailCode);
                break;
        }
        return message;
    }

    public static MessageDialogFragment createDialog(Activity context, RegistrationTask.RegistrationResult result, String title) {
        String message = buildMessage(context.getResources(), result);
        // Reads the statics that buildMessage set on the line before.
        MessageDialogFragment dialog = MessageDialogFactory.createMessageDialog(context, context.getLayoutInflater(), message, hint, diagnosticText);
        dialog.mTitle = title;
        return dialog;
    }

}
