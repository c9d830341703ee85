/*
 * Test activity that manages a blocking progress dialog, shows forced-update prompts and opens
 * PDFs through the inherited opener. onCreate creates the progress dialog, and show and hide do
 * nothing before that. The forced-update dialog either sends the user to the given url and closes
 * the activity, or, with no url, hides the progress dialog and lists the ForcedUpdateCheck results
 * for the app's main JSON.
 */
package com.obnomex.pdftest;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;

import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.model.ForcedUpdateCheck;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfReader;
import com.obnomex.util.gui.ProgressDialogProvider;

import java.util.ArrayList;

public class PdfTestActivity extends P4PActivity implements ProgressDialogProvider {

  private ProgressDialog mProgressDialog;

  private void forceUpdateCheckTest() {
    // Each result string becomes one line of the dialog message.
    final ArrayList<String> testResults = ForcedUpdateCheck.forceUpdateCheckTest(App.get().getState().getMainJSON());

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("ForceUpdateCheck test results");

    builder.setMessage(TextUtils.join("\n", testResults));
    builder.create().show();
  }

  public void finishFromLayout(View view) {
    finishWithoutAnim();
  }

  protected void finishWithoutAnim() {
    finish();
    // Called right after finish so the closing transition runs without animation.
    overridePendingTransition(0, 0);
  }

  @Override
  public void hideBlockingProgressDialog() {
    if (mProgressDialog == null)
      return;
    if (mProgressDialog.isShowing())
      mProgressDialog.dismiss();
  }

  @Override
  protected void launchForcedUpdateDialog(String title, String message, final String url) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    if (title != null)
      builder.setTitle(title);
    builder.setMessage(message);
    // The dialog is not cancelable, so this button is the only way to leave it.
    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (url != null && url.length() > 0) {

          Intent intent = new Intent(Intent.ACTION_VIEW);
          // NEW_TASK starts the viewer outside this activity's task, which is finished right
          // after.
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          intent.setData(Uri.parse(url));
          startActivity(intent);
          finishWithoutAnim();

        } else if (url == null || url.length() == 0) {
          hideBlockingProgressDialog();
          forceUpdateCheckTest();
        }
      }
    });
    builder.setCancelable(false);

    builder.create().show();
  }


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mProgressDialog = new ProgressDialog(this);
    mProgressDialog.setMessage(getText(R.string.loading));
    mProgressDialog.setIndeterminate(true);
    mProgressDialog.setCanceledOnTouchOutside(false);
    // Cancelling the dialog, for example with the back key, closes the activity; touches outside
    // it do not cancel.
    mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface paramDialogInterface) {
        finishWithoutAnim();
      }
    });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu, menu);
    return true;
  }

  protected boolean openPdf(PdfDocument pdfDoc, int page, boolean fullBleedInHorizontal, boolean isPortraitOfLandscape50Zoom,
      boolean isLandscapeOf2p50Zoom) {

    // Zoom flags are applied after preparation and before open, whose result is returned.
    PdfReader.Opener opener = preparePdfOpener(pdfDoc, page, fullBleedInHorizontal);
    opener.setPdfPortrait50Zoom(isPortraitOfLandscape50Zoom);
    opener.setPdfLandscape50Zoom(isLandscapeOf2p50Zoom);

    return opener.open();
  }

  @Override
  public void showBlockingProgressDialog() {
    if (mProgressDialog == null)
      return;
    mProgressDialog.show();
  }
}
