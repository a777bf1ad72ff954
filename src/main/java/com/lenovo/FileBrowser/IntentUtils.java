/*
 * Returns a chosen file URI, with read and write grants, to the activity that launched the
 * browser, and then ends the process.
 */
package com.lenovo.FileBrowser;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class IntentUtils{

    public static void setThirdPartyIntentResult(Uri uri,Activity mActivity){
        Intent thirdPartyIntent = new Intent();
        thirdPartyIntent.setData(uri);
        thirdPartyIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        thirdPartyIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        mActivity.setResult(Activity.RESULT_OK, thirdPartyIntent);
        mActivity.finish();
        // System.exit(0) ends the whole process right after finish, so no code after this call
        // runs.
        System.exit(0);
    }
    
}
